package com.galbenia.app884013;

import static org.junit.Assert.assertEquals;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Audio456949Test {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = AndroidHost.startStandInServer();
        // The track info tasks run at once, so their results reach the main looper that host.run idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void playsTappedTrackAndShowsAssetTags() throws Exception {
        AndroidHost host = new AndroidHost();
        host.registerMedia("Audio456949");
        Audio456949 screen = Robolectric.buildActivity(Audio456949.class).setup().get();
        host.run(1000);

        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 1280);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Harbour Dawn", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        list.getChildAt(0).performClick();
        host.run(1000);

        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Harbour Dawn", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Track info (group 6) for the second asset track, as its row's context menu offers it.
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        host.run(1000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Night Ferry", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tomas Keel", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Crossings", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
    }
}
