/*
 * Robolectric test for the Audio457288 screen. It expects five rows right after opening: the
 * shipped tracks, then those from the expanded station playlist. Tapping row 1 must leave
 * AudioService playing that track, with pause visible and its title shown. The info dialog for row
 * 0 must show the artist and album from that track's tags.
 */
package com.galbenia.app884013;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio457288Test {
    private final AndroidHost host = new AndroidHost();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void expandsListPlaysTappedTrackAndShowsItsTags() throws Exception {
        Audio457288 screen = host.open(Audio457288.class);
        // The shipped tracks, then the station playlist's tracks in its order.
        assertEquals(Arrays.asList("Willow Lane", "Copper Kettle", "Remote Willow", "Remote Tone", "Stand-in Station"),
                AndroidHost.rowTitles(screen));

        host.tapRow(screen, 1);
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Copper Kettle", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Copper Kettle", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        // The dialog is opened for row 0 while row 1 is playing, so the tags must belong to the
        // row asked for and not to the current track.
        Dialog info = host.showTrackInfo(screen, 0);
        assertEquals("Ada Fernhill", AndroidHost.text(info, R.id.artist_text));
        assertEquals("Garden Walks", AndroidHost.text(info, R.id.album_text));
    }
}
