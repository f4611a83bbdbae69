/*
 * Robolectric tests of what the Audio457132 screen does once it is open. They cover the transport
 * buttons and the repeat indicator, a playback failure, the track info dialog and its failure
 * path, setting tracks as system sounds, caching and deleting a remote track, refreshing the
 * playlist, and sharing. Each test gets a new screen from open(), and close() releases the host
 * afterwards. Context menu items are reached through select(group, row). Results are read from
 * AudioService, AudioCacheService, shadow toasts, dialogs and system settings, and host.run lets
 * queued work run between steps.
 */
package com.galbenia.app884013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio457132's jobs after it has listed its tracks (rows: 0 and 1 assets, 2 remote file, 3 live
 * stream), driven through its buttons, its rows' context menu items and its services.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio457132JobsTest {
    private final AndroidHost host = new AndroidHost();
    /**
     * Set in open() before every test, so no test sees a screen left over from another.
     */
    private Audio457132 screen;

    @Before
    public void open() throws Exception {
        // The storage state is set before the screen is opened, so it already holds while the
        // screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = host.open(Audio457132.class);
    }

    @After
    public void close() {
        host.close();
    }

    private void select(int group, int row) throws Exception {
        host.select(screen, group, row);
    }

    /**
     * The service is fetched again on each call rather than kept in a field, so every assertion
     * reads the service the host holds at that moment.
     */
    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void controlsPauseResumeAndMoveTheTrack() throws Exception {
        // With nothing chosen, play starts at row 0, as the title check shows. Each click is
        // followed by host.run(500) so queued work can run before the state is read.
        screen.findViewById(R.id.play).performClick();
        host.run(500);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Morning Tone", service().getCurrentItem().title);

        // After a pause the play button must be visible again, and it is that button the next step
        // clicks to resume.
        screen.findViewById(R.id.pause).performClick();
        host.run(500);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.run(500);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());

        // Next moves from row 0 to row 1 and keeps playing, and prev then moves back to row 0.
        screen.findViewById(R.id.next).performClick();
        host.run(500);
        assertEquals("Evening Tone", service().getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());

        screen.findViewById(R.id.prev).performClick();
        host.run(500);
        assertEquals("Morning Tone", service().getCurrentItem().title);
        // The total time is read after moving back, so it must show the length of the first track
        // (0:03), not the length of the second.
        assertEquals("0:03", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
    }

    @Test
    public void repeatIndicatorCyclesModesAndKeepsThem() throws Exception {
        // The first click switches to repeating the current song and announces it in a toast. The
        // second click moves on to ALL_TRACKS, which must be both the service's mode and the value
        // stored under REPEAT_MODE in the screen's preferences.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.galbenia.app884013.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void failedMediaSourceShowsTheErrorAsTitle() throws Exception {
        // The shadow player's static state is cleared first, and playing the remote file at row 2
        // is then expected to fail. The screen must show the error text in place of the title, and
        // the service must be stopped.
        ShadowMediaPlayer.resetStaticState();
        screen.onTrackClick(2);
        host.run(500);

        String title = ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
        assertTrue(title, title.startsWith("Unable to play"));
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
    }

    @Test
    public void trackInfoShowsAssetTagsAndStationStatus() throws Exception {
        // Row 0 is an asset, so its tags are read from the shipped file. Row 3 is the live stream,
        // whose station status is checked through trackInfoShoutcast rather than through the tag
        // fields.
        Dialog info = host.showTrackInfo(screen, 0);
        assertEquals("Test Ensemble", AndroidHost.text(info, R.id.artist_text));
        assertEquals("2019", AndroidHost.text(info, R.id.year_text));

        // The first dialog is dismissed before the second one is opened.
        info.dismiss();
        host.showTrackInfo(screen, 3);
        // The dialog shows this field as the station's section.
        String status = screen.trackInfoShoutcast;
        // The status must start with the online text and must contain the bitrate text formatted
        // with 128.
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void failedTrackInfoClosesProgressAndSaysSo() throws Exception {
        // With the host's server stopped, the info request for row 2 cannot succeed. The loop
        // polls up to 50 times, sleeping 50 ms and running the host for 100 ms each time, until a
        // toast appears. The sleep gives work outside the main looper time to finish.
        host.stopServer();
        select(6, 2);
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            host.run(100);
        }

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Dialog id 3 is used as it stands. It must be gone and showingTrackInfo must be cleared,
        // so the failure does not leave the progress dialog open.
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void assetBecomesTheAlarmSound() throws Exception {
        // WRITE_EXTERNAL_STORAGE is granted before selecting, so setting row 1 as the alarm sound
        // can go ahead. The default alarm URI must then point into the media store.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(3, 1);

        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
        assertNotNull(alarm);
        assertTrue(alarm.toString(), alarm.toString().startsWith("content://media/"));
    }

    @Test
    public void liveStreamIsRefusedAsSound() throws Exception {
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is the live stream. The toast must name the notification sound kind, and the
        // default notification URI must stay unset.
        select(2, 3);

        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusedPermissionSetsNothing() throws Exception {
        // No permission is granted here. The test answers the request itself, with request code 1
        // and a denial, and the default ringtone must stay null.
        select(1, 0);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        host.run(200);

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void remoteTrackIsCachedPlayedOnceDownAndDeleted() throws Exception {
        String uri = "http://localhost:18457/audio/remote1.mp3";
        // Selecting row 2 caches the remote file. The loop waits up to 50 rounds for its entry to
        // reach DOWNLOADED, and a further 500 ms lets the playback that follows the download
        // start.
        select(11, 2);
        AudioCacheService cache = host.service(AudioCacheService.class);
        for (int i = 0; i < 50 && cache.getCacheItem(uri).state != CacheItem.CacheItemState.DOWNLOADED; i++) {
            Thread.sleep(50);
            host.run(100);
        }
        host.run(500);

        CacheItem item = cache.getCacheItem(uri);
        assertTrue(item.cached);
        assertTrue(new File(item.fileName).isFile());
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Remote Tone", service().getCurrentItem().title);

        // A second selection on the same row deletes the cached copy: the file must be gone and
        // the entry no longer marked cached.
        select(19, 2);
        host.run(500);
        assertFalse(new File(item.fileName).exists());
        assertFalse(cache.getCacheItem(uri).cached);
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerWhileItRuns() throws Exception {
        // refreshItem is private, so reflection is used to read the menu item the screen keeps for
        // its refresh action.
        Field field = Audio457132.class.getDeclaredField("refreshItem");
        field.setAccessible(true);
        MenuItem refresh = (MenuItem) field.get(screen);
        assertNotNull(refresh);
        // The held playlist is cleared first, so the six entries checked below must come from this
        // refresh.
        Audio457132_PlaylistManager.setCurrentPlaylist(null);

        screen.onOptionsItemSelected(refresh);
        // The expanded action view is the spinner. It must show right after the selection and must
        // be collapsed once host.run(1000) has let the refresh finish.
        assertTrue(refresh.isActionViewExpanded());
        host.run(1000);

        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio457132_PlaylistManager.getStatus(screen));
        assertEquals(6, Audio457132_PlaylistManager.getCurrentPlaylist().size());

        // Without the station the expansion fails: the spinner stops and the list stays.
        host.stopServer();
        screen.onOptionsItemSelected(refresh);
        host.run(1000);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio457132_PlaylistManager.getStatus(screen));
        assertEquals(6, AndroidHost.rowTitles(screen).size());
    }

    @Test
    public void shareSendsTheDescribedTrack() throws Exception {
        // Row 2 is the remote file. The shared text is listening_to filled with the track's title
        // and its URI, separated by a space.
        select(4, 2);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Remote Tone http://localhost:18457/audio/remote1.mp3"),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
