/*
 * Robolectric test that opens Audio457132 and expects six rows: the shipped tracks first, then the
 * tracks from the expanded station playlist, in which the remote track appears twice. Tapping row
 * 1 must leave AudioService playing that track, with the pause button visible and its title shown
 * on the screen.
 */
package com.galbenia.app884013;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio457132Test {
    private final AndroidHost host = new AndroidHost();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void listsShippedAndExpandedTracksAndPlaysTappedOne() throws Exception {
        Audio457132 screen = host.open(Audio457132.class);
        // The shipped tracks, then the station playlist's tracks in its order.
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Remote Tone", "Live Station", "Remote Tone", "Stand-in Station"),
                AndroidHost.rowTitles(screen));

        // Row 1 is tapped rather than row 0, so the checks can tell that the tapped row is the one
        // played, not simply the first.
        host.tapRow(screen, 1);
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Evening Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
