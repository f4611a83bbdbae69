/*
 * Runs the Audio456928 screen end to end through AndroidHost. The test opens it, checks its rows,
 * taps one to start playback and then reads a track's tags from the info dialog.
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
public class Audio456928Test {
    /**
     * JUnit builds a new instance for each test, so each test gets its own host and service
     * objects.
     */
    private final AndroidHost host = new AndroidHost();

    @After
    public void close() {
        // Runs after a failed test too, so the screen is closed and the server stopped every time.
        host.close();
    }

    @Test
    public void playsTappedTrackAndShowsAssetTags() throws Exception {
        Audio456928 screen = host.open(Audio456928.class);
        assertEquals(Arrays.asList("Lantern Hill", "River Stones", "Remote Lantern", "Lantern Radio"),
                AndroidHost.rowTitles(screen));

        host.tapRow(screen, 0);
        // This is the same instance the host bound for the screen, so its state is the state the
        // screen drives.
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Lantern Hill", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Lantern Hill", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        // Row 1's artist and album come from the tags in its asset audio file.
        Dialog info = host.showTrackInfo(screen, 1);
        assertEquals("Jonas Weald", AndroidHost.text(info, R.id.artist_text));
        assertEquals("Riverbank Tales", AndroidHost.text(info, R.id.album_text));
    }
}
