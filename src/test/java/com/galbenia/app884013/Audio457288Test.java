package com.galbenia.app884013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.galbenia.app884013.stubs.StandInServer;
import java.net.BindException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio457288Test {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        try {
            server = StandInServer.start(StandInServer.DEFAULT_PORT);
        } catch (BindException alreadyRunning) {
            server = null; // one already serves this port; it is reused and left running
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void expandsListPlaysTappedTrackAndShowsItsTags() throws Exception {
        AndroidHost host = new AndroidHost();
        host.registerMedia("Audio457288");
        Audio457288 screen = Robolectric.buildActivity(Audio457288.class).setup().get();
        host.run(1000);

        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 1280);
        // The shipped tracks, then the station playlist's tracks in its order.
        String[] expected = {"Willow Lane", "Copper Kettle", "Remote Willow", "Remote Tone", "Stand-in Station"};
        assertEquals(expected.length, list.getAdapter().getItemCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }

        list.getChildAt(1).performClick();
        host.run(1000);

        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Copper Kettle", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Track info for the first row, as its context menu's entry asks for it.
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        for (int i = 0; i < 50 && screen.trackInfoArtist == null; i++) {
            Thread.sleep(20); // the tag is read on AsyncTask's background thread
            host.run(100);
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("Ada Fernhill", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Garden Walks", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
    }
}
