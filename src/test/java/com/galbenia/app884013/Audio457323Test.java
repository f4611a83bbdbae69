package com.galbenia.app884013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Audio457323Test {

    @Test
    public void playsTappedAssetAndShowsItsTagsAsTrackInfo() throws Exception {
        AndroidHost host = new AndroidHost();
        host.registerMedia("Audio457323");
        Audio457323 screen = Robolectric.buildActivity(Audio457323.class).setup().get();
        host.run(500);

        RecyclerView list = screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio457323_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 640);

        list.getChildAt(0).performClick();
        host.run(1000);

        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(titles[0], service.getCurrentItem().title);
        assertTrue(screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);

        // Track info for the second asset, as its row's context menu entry (group 6) asks for it;
        // the tag reader runs at once and hands its result to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RoboMenuItem trackInfo = new RoboMenuItem(1);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        host.run(500);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(titles[1], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Oren Vale", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }
}
