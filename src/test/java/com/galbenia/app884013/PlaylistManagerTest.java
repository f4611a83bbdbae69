/*
 * Runs Audio457132_PlaylistManager's EXPAND, SAVE, LOAD and CANCEL actions through onHandleIntent
 * and records the broadcasts it sends. A loopback HttpServer serves /playlist.m3u in one of three
 * ways: a two-entry M3U, a bare error status, or, when hold is set, the first 16 bytes followed by
 * a wait for release. The manager's current playlist is static, so it is shared across tests.
 * setUp clears it, and expandIntent installs a freshly built one before each expansion. The two
 * latches and the volatile fields coordinate the server's handler thread with the test thread.
 */
package com.galbenia.app884013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Audio457132's playlist manager with its real track data, whose station playlist is served here
 * on the port the data names: as a list, as a failure, or held until a cancel arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names include the Audio457132 segment, while extra keys do not.
     */
    private static final String ACTION = "com.galbenia.app884013.Audio457132.PlaylistManager.action.";
    private static final String EXTRA = "com.galbenia.app884013.PlaylistManager.extra.";
    private static final String FILE = "Audio457132_playlist.json";

    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counts requests to /playlist.m3u; the load test uses it to show that loading made no second
     * fetch.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * fetching opens once the first 16 bytes are flushed; release lets a held handler send the
     * rest.
     */
    private final CountDownLatch fetching = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because the handler reads these fields on the server's thread.
     */
    private volatile int status = 200;
    private volatile boolean hold;
    private HttpServer server;
    private Audio457132_PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        // The port must match the one the track data names, because the expected URL is built on
        // it; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18457), 0);
        server.createContext("/playlist.m3u", exchange -> {
            fetches.incrementAndGet();
            // The duration -1 marks a live entry, and the relative paths are expected to be
            // resolved against this server.
            byte[] body = "#EXTM3U\n#EXTINF:2,First\n/audio/a.mp3\n#EXTINF:-1,Live\n/stream\n"
                    .getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends headers with no body, so a 404 reply is empty.
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200) {
                try (OutputStream out = exchange.getResponseBody()) {
                    // The first 16 bytes are exactly "#EXTM3U\n#EXTINF:", so a held client has
                    // begun reading but has no complete entry.
                    out.write(body, 0, 16);
                    out.flush();
                    fetching.countDown();
                    if (hold) {
                        release.await(5, TimeUnit.SECONDS);
                    }
                    out.write(body, 16, body.length - 16);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, then falls through to close the exchange.
                    Thread.currentThread().interrupt();
                }
            }
            exchange.close();
        });
        server.start();

        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.galbenia.app884013.Audio457132.PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Clears the static playlist so none carries over from an earlier test;
        // missingFileIsNotFound expects it to stay null.
        Audio457132_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(Audio457132_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        // stop(0) frees the port at once for the next test's setUp.
        server.stop(0);
    }

    private void handle(String action, Intent intent) {
        // Handles the intent on the test thread, then idles the main looper so that broadcasts
        // posted there reach the receiver.
        manager.onHandleIntent(intent.setAction(ACTION + action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void expand() {
        handle("EXPAND", expandIntent());
    }

    private Intent expandIntent() {
        Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        source.pathPrefix = "Audio457132/playlist_884013_686881_457132";
        source.playlistId = Audio457132.class.getName();
        // The expander builds the starting playlist from the folder prefix, with the screen's
        // class name as its id; EXPAND is expected to fill this current playlist.
        Audio457132_PlaylistManager.setCurrentPlaylist(source.build());
        // The four resource arrays describe the bundled tracks, and SAVE_AFTER_EXPANDING makes a
        // PLAYLIST_SAVED follow PLAYLIST_EXPANDED.
        return new Intent(ACTION + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio457132_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio457132_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio457132_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio457132_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            // Keeps the text after the last dot, so "….broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            names.add(action.substring(action.lastIndexOf('.') + 1));
        }
        return names;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void expansionListsEntryTracksInOrderAndSavesThem() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Intent intent = expandIntent();
        // The service holds the playlist from before expansion; the assertSame below expects
        // expansion to hand it the expanded one.
        service.setPlaylist(Audio457132_PlaylistManager.getCurrentPlaylist());
        handle("EXPAND", intent);

        Playlist expanded = Audio457132_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, service.getPlaylist());
        // The four tracks from the resource arrays come first, then the two M3U entries in file
        // order.
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Remote Tone", "Live Station", "First", "Live"),
                titles(expanded));
        // The relative path /audio/a.mp3 is expected to resolve against the server that supplied
        // the list.
        assertEquals("http://localhost:18457/audio/a.mp3", expanded.getUri(4));
        assertTrue(expanded.getItem(5).type.isLiveStream());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertEquals(PlaylistStatus.SAVED, Audio457132_PlaylistManager.getStatus(manager));
    }

    @Test
    public void freshSavedFileLoadsTheSamePlaylistWithoutFetching() {
        expand();
        Playlist saved = Audio457132_PlaylistManager.getCurrentPlaylist();
        // Changes made after expansion are saved, so the load must bring back the repeat mode and
        // the index as well.
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(2);
        handle("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));
        // Clearing the playlist forces LOAD to read it from the file.
        Audio457132_PlaylistManager.setCurrentPlaylist(null);

        handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE));

        Playlist loaded = Audio457132_PlaylistManager.getCurrentPlaylist();
        // The count stays at the single fetch made by expand(), so loading a fresh file does not
        // request the station list again.
        assertEquals(1, fetches.get());
        assertEquals(PlaylistStatus.FRESH, Audio457132_PlaylistManager.getStatus(manager));
        assertEquals(titles(saved), titles(loaded));
        assertEquals(saved.id, loaded.id);
        assertEquals("Audio457132/playlist_884013_686881_457132", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test
    public void missingFileIsNotFound() {
        handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "missing.json"));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio457132_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void failedFetchEndsInErrorExpanding() {
        status = 404;
        expand();

        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio457132_PlaylistManager.getStatus(manager));
    }

    @Test
    public void cancelDuringExpansionEndsCancelledWithOneError() throws Exception {
        hold = true;
        Intent intent = expandIntent();
        // onHandleIntent runs on its own thread because the held server would block it, and the
        // cancel must arrive while it waits.
        Thread worker = new Thread(() -> manager.onHandleIntent(intent));
        worker.start();
        // Waits until the manager has received the first 16 bytes, so it is in the middle of the
        // download.
        assertTrue(fetching.await(5, TimeUnit.SECONDS));

        // CANCEL goes through onStartCommand on the test thread while the worker is still inside
        // onHandleIntent.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 2);
        // Lets the download finish; the outcome must still be a cancellation.
        release.countDown();
        worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one ERROR broadcast is expected, with no PLAYLIST_EXPANDED, even though the data
        // arrived in full.
        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio457132_PlaylistManager.getStatus(manager));
    }
}
