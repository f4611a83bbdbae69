/*
 * Robolectric tests for the Audio457313 screen. The first test checks its four rows and that
 * tapping row 1 makes AudioService play it, with pause visible and its title shown. It also checks
 * that the info dialog for row 0 shows that track's artist and album. The second test opens the
 * screen with an AutoPlayTrack extra of 1, pauses, recreates the activity and expects the service
 * to stay paused, so recreating must not start the launch track again.
 */
package com.galbenia.app884013;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio457313Test {
    private final AndroidHost host = new AndroidHost();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void playsTappedTrackAndShowsAssetTags() throws Exception {
        Audio457313 screen = host.open(Audio457313.class);
        assertEquals(Arrays.asList("Harbour Bell", "Hill Wind", "Remote Tone", "Live Station"),
                AndroidHost.rowTitles(screen));

        host.tapRow(screen, 1);
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Hill Wind", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Hill Wind", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        Dialog info = host.showTrackInfo(screen, 0);
        assertEquals("Marta Lindqvist", AndroidHost.text(info, R.id.artist_text));
        assertEquals("Coastal Sketches", AndroidHost.text(info, R.id.album_text));
    }

    @Test
    public void recreatingLeavesThePausedLaunchTrackPaused() throws Exception {
        // The extra alone starts row 1 at launch, as the title check shows, with no tap needed.
        Audio457313 screen = host.open(Audio457313.class, new Intent().putExtra("AutoPlayTrack", 1));
        AudioService service = host.service(AudioService.class);
        assertEquals("Hill Wind", service.getCurrentItem().title);
        screen.findViewById(R.id.pause).performClick();
        // host.run(200) lets the pause take effect before the activity is recreated.
        host.run(200);

        host.recreate();

        assertEquals(AudioService.PlaybackState.Paused, service.getState());
    }
}
