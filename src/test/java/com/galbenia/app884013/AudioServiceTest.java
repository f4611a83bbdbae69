/*
 * Tests AudioService under Robolectric by calling onStartCommand with play intents and recording
 * every local broadcast it sends. setUp registers a receiver for the service's five broadcast
 * actions. It gives ShadowMediaPlayer media info for three http URIs, so that preparing them
 * succeeds, puts them into a three-item playlist and creates the service. play() and idle()
 * advance the paused main looper, which is where the player's prepare and completion callbacks
 * run. An idle longer than DURATION lets a track reach its end. states() reduces the recorded
 * broadcasts to the ordered list of STATE values that the tests compare.
 */
package com.galbenia.app884013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the intent extra keys used by these tests, e.g. EXTRA + "TRACK_INDEX" when sending
     * and EXTRA + "STATE" when reading a broadcast.
     */
    private static final String EXTRA = "com.galbenia.app884013.extra.";
    /**
     * Length in milliseconds given to every test track, so idling DURATION + 100 ms after play
     * carries the looper clock past the end of the track.
     */
    private static final int DURATION = 1000;

    /**
     * Filled by the receiver on the main looper in arrival order, so tests read it only after
     * idling.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();

        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.galbenia.app884013.broadcast." + name);
        }

        // An intent matches a filter only if all of its categories are in the filter, so this lets
        // broadcasts that carry CATEGORY_DEFAULT still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        playlist = new Playlist("com.galbenia.app884013.TestScreen", "Test");

        for (int i = 0; i < 3; i++) {
            String uri = "http://example.com/track" + i + ".mp3";

            // MediaInfo(DURATION, 10) makes the shadow player accept this URI, report a 1000 ms
            // duration and finish preparing after 10 ms of looper time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(DURATION, 10));
            playlist.add(new AudioItem(uri, "Track " + i, null, AudioItem.Type.AUDIO));
        }

        // create() runs onCreate only, so each test starts playback itself through play() or
        // onStartCommand.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private void play(int index) {
        Intent intent = new Intent(service.getPlayAction(), null, service, AudioService.class);

        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        // Calling onStartCommand directly delivers the intent synchronously on the test thread,
        // with flags 0 and start id 1.
        service.onStartCommand(intent, 0, 1);
        // 100 ms covers the 10 ms preparation delay, so the player has reached Playing before any
        // assertion runs.
        idle(100);
    }

    private void idle(long millis) {
        // Moves the main looper's clock forward and runs every message that falls due in that
        // span, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Keeps only STATE_CHANGED broadcasts, in order; one successful start gives [Preparing,
     * Playing].
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();

        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }

        return states;
    }

    @Test
    public void playStartsTheRequestedTrack() {
        service.setPlaylist(playlist);
        play(1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        // Exactly two state broadcasts are expected, with no other state between preparing and
        // playing.
        assertEquals("[Preparing, Playing]", states().toString());
    }

    @Test
    public void repeatOffStopsAtTheEndOfTheList() {
        service.setPlaylist(playlist);
        play(2);
        // Index 2 is the last of three tracks, and no repeat mode was set, so completion is
        // expected to stop playback with the index left at 2 and the position reported as -1.
        idle(DURATION + 100);

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void repeatAllWrapsToTheFirstTrack() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        // Once index 2 completes, ALL_TRACKS is expected to wrap around to index 0 and start that
        // track playing.
        idle(DURATION + 100);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(0, playlist.getCurrentIndex());
        assertSame(playlist.getItem(0), service.getCurrentItem());
    }

    @Test
    public void repeatOneReplaysTheTrack() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        idle(DURATION + 100);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, playlist.getCurrentIndex());
        // The same track is prepared again, which adds a second Preparing, Playing pair instead of
        // a stop.
        assertEquals("[Preparing, Playing, Preparing, Playing]", states().toString());
    }

    @Test
    public void aFailedSourceIsReportedAsAnError() {
        Playlist broken = new Playlist("com.galbenia.app884013.TestScreen", "Broken");
        String uri = "http://example.com/missing.mp3";

        // The shadow player throws this IOException when the URI is set as a data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("not found"));
        broken.add(new AudioItem(uri, "Missing", null, AudioItem.Type.AUDIO));
        service.setPlaylist(broken);
        play(0);

        Intent error = null;

        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".ERROR")) {
                error = intent;
            }
        }

        assertNotNull(error);
        // The error message is expected to name the item's title, "Missing".
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("Missing"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // A single failed start is expected to count as exactly one error.
        assertEquals(1, service.errorCount);
    }

    @Test
    public void aColdPlayWaitsForTheLoadedPlaylist() {
        Context context = RuntimeEnvironment.getApplication();
        Intent load = new Intent("com.galbenia.app884013.Test.PlaylistManager.action.LOAD");
        // Cold start: the service has no playlist, so the intent carries the playlist id, the
        // manager's action prefix and a PendingIntent that loads the playlist.
        Intent intent = new Intent(service.getPlayAction(), null, service, AudioService.class);

        load.setClassName(context, "com.galbenia.app884013.TestManager");
        intent.putExtra(EXTRA + "TRACK_INDEX", 2);
        intent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
        intent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", "com.galbenia.app884013.Test.PlaylistManager.");
        intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load,
                PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        idle(100);

        // Robolectric records started services instead of running them, so this checks that the
        // load was requested and that nothing plays yet.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getAction());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // Stands in for the manager's reply; once the loaded playlist is handed over, the pending
        // play of index 2 is expected to go ahead.
        AudioService.onPlaylistLoaded(playlist);
        idle(100);

        assertSame(playlist, service.getPlaylist());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2, playlist.getCurrentIndex());
    }
}
