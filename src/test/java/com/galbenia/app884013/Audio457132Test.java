package com.galbenia.app884013;

import static org.junit.Assert.assertEquals;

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

@RunWith(RobolectricTestRunner.class)
public class Audio457132Test {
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
    public void listsShippedAndExpandedTracksAndPlaysTappedOne() throws Exception {
        AndroidHost host = new AndroidHost();
        host.registerMedia("Audio457132");
        Audio457132 screen = Robolectric.buildActivity(Audio457132.class).setup().get();
        host.run(1000);

        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 1280);
        // The shipped tracks, then the station playlist's tracks in its order.
        String[] expected = {"Morning Tone", "Evening Tone", "Remote Tone", "Live Station", "Remote Tone",
                "Stand-in Station"};
        assertEquals(expected.length, list.getAdapter().getItemCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }

        list.getChildAt(1).performClick();
        host.run(1000);

        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Evening Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
