package com.galbenia.app884013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.galbenia.app884013.stubs.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio457313Test {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = AndroidHost.startStandInServer();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void playsTappedAssetAndShowsItsTagsAsTrackInfo() throws Exception {
        AndroidHost host = new AndroidHost();
        host.registerMedia("Audio457313");
        Audio457313 screen = Robolectric.buildActivity(Audio457313.class).setup().get();
        host.run(1000);

        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 1280);
        assertEquals(4, list.getAdapter().getItemCount());

        list.getChildAt(1).performClick();
        host.run(1000);

        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Hill Wind", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Track info for the first row, as its context menu item (group 6, id = row) gives it.
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        // The tag is read by an AsyncTask on a background thread.
        for (int i = 0; i < 50 && !screen.showingTrackInfo; i++) {
            Thread.sleep(50);
            host.run(100);
        }
        host.run(200);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("Marta Lindqvist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Coastal Sketches", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
    }
}
