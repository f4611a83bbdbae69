/*
 * Robolectric test for the Audio456996 screen. It expects five rows as soon as open returns, so
 * the station playlist must already have been expanded by then. Tapping row 0 must leave
 * AudioService playing that track, with pause visible and the title shown. The info dialog for row
 * 1 must show the artist, the album and the genre from that track's tags.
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
public class Audio456996Test {
    private final AndroidHost host = new AndroidHost();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void expandsListPlaysTappedTrackAndShowsAssetTags() throws Exception {
        Audio456996 screen = host.open(Audio456996.class);
        // The shipped tracks, then the station playlist's tracks in its order.
        assertEquals(Arrays.asList("Lantern Hill", "Salt Road", "Remote Lantern", "Remote Tone", "Stand-in Station"),
                AndroidHost.rowTitles(screen));

        // Row 0 is one of the shipped tracks, so the playback checks do not depend on the remote
        // entries.
        host.tapRow(screen, 0);
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Lantern Hill", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Lantern Hill", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        // Row 1 is a different track from the one playing, so the dialog has to read tags for the
        // track it was opened for.
        Dialog info = host.showTrackInfo(screen, 1);
        assertEquals("Orin Vale", AndroidHost.text(info, R.id.artist_text));
        assertEquals("Coastal Paths", AndroidHost.text(info, R.id.album_text));
        // This screen shows the tag's genre where the others show the year.
        assertEquals("Jazz", AndroidHost.text(info, R.id.year_text));
    }
}
