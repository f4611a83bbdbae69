package com.galbenia.app884013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio457132Test {

    @Test
    public void listsShippedTracksAndPlaysTappedOne() throws Exception {
        AndroidHost host = new AndroidHost();
        host.registerMedia("Audio457132");
        Audio457132 screen = Robolectric.buildActivity(Audio457132.class).setup().get();
        host.run(500);

        RecyclerView list = screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio457132_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 640);
        assertEquals(titles[1], ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());

        list.getChildAt(1).performClick();
        host.run(1000);

        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertTrue(screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(titles[1], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
