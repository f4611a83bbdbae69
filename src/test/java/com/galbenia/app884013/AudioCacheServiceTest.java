/*
 * Tests AudioCacheService together with the services it starts: FileDownloader fetches a track,
 * AudioCacheSaver writes the index and AudioCacheLoader reads it. A test starts the cache service
 * with an action intent, then runs each helper by hand in the order a download needs, first the
 * downloader and then the saver. Results are read back through getCacheItem, the cached file and
 * the index file. The server serves a full track, a 404, and a slow track that pauses at 1 MiB
 * until released, which lets the cancel test interrupt a download in progress.
 */
package com.galbenia.app884013;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Drives AudioCacheService the way the system would: each service it starts is taken from the
 * started-service list, created with Robolectric and handed its intent, and the local broadcasts
 * are delivered by idling the main looper. Tracks come from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Name of the index file in app storage. Each test registers it afresh in setUp, and the saver
     * and loader work on it.
     */
    private static final String INDEX = "audio_cache.dat";
    /**
     * Prefix of every extra key used below, such as FROM_URI, TO_PATH, FILENAME, FILE and
     * ERROR_MESSAGE.
     */
    private static final String EXTRA = "com.galbenia.app884013.extra.";
    /**
     * The slow track is 6 MiB, well past the 1 MiB point where sendSlowly stops to wait.
     */
    private static final int SLOW_SIZE = 6 * 1024 * 1024;

    /**
     * The 100 KiB body is filled from Random(7) in setUp, so its bytes are the same on every run
     * and the downloaded file can be compared byte for byte.
     */
    private final byte[] body = new byte[100 * 1024];
    /**
     * The server thread counts this down once the first 1 MiB of the slow track has been flushed.
     * The cancel test waits on it so that it cancels mid-download.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Released by the cancel test after it cancels, and always in tearDown, so a server thread
     * waiting here is not left blocked for its full 20 s.
     */
    private final CountDownLatch slowProceed = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private ExecutorService executor;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new process: no LocalBroadcastManager of an earlier test, no registered maps.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AudioCacheService.registerCacheMap(INDEX, null);

        new Random(7).nextBytes(body);
        // Port 0 lets the system pick a free port, which is read back below to build base, so runs
        // never clash over a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tracks/song.mp3", exchange -> send(exchange, 200, body));
        server.createContext("/tracks/missing.mp3", exchange -> send(exchange, 404, "gone".getBytes("UTF-8")));
        server.createContext("/tracks/slow.mp3", this::sendSlowly);
        // A cached pool gives each exchange its own thread, so the slow handler blocking on
        // slowProceed does not hold up other requests.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/tracks/";
    }

    @After
    public void tearDown() {
        // The latch is released first so that a blocked slow handler can finish, and shutdownNow
        // then interrupts any handler still running.
        slowProceed.countDown();
        server.stop(0);
        executor.shutdownNow();
    }

    private static void send(HttpExchange exchange, int code, byte[] data) throws IOException {
        // The declared length is data.length, so the client reads exactly this body. Answers other
        // than 200 are sent as plain text.
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "audio/mpeg" : "text/plain");
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** 1 MiB, then waits for slowProceed, then the rest of SLOW_SIZE unless the client hangs up. */
    private void sendSlowly(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // The full 6 MiB is declared up front, so the client expects all of it even when the
        // handler stops after the first 1 MiB.
        exchange.sendResponseHeaders(200, SLOW_SIZE);
        byte[] chunk = new byte[64 * 1024];
        try (OutputStream out = exchange.getResponseBody()) {
            // Chunks are 64 KiB, so sent equals 1024*1024 exactly after 16 chunks, and the pause
            // happens once, before the 17th chunk.
            for (int sent = 0; sent < SLOW_SIZE; sent += chunk.length) {
                if (sent == 1024 * 1024) {
                    // The first 1 MiB is flushed before the latch is counted down, so it has
                    // reached the client by the time the test is told the download started.
                    out.flush();
                    slowStarted.countDown();
                    // The wait is capped at 20 s. If it times out, await returns false and the
                    // handler goes on sending.
                    slowProceed.await(20, TimeUnit.SECONDS);
                }
                out.write(chunk);
            }
        } catch (IOException | InterruptedException e) {
            // the client cancelled
        } finally {
            exchange.close();
        }
    }

    private void idle() {
        // Only the main looper is idled. Work on other threads has to be waited for separately, as
        // awaitState does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent the app started for cls; intents for other services are skipped. */
    private Intent nextStarted(Class<?> cls) {
        Intent intent;
        // Each call removes entries from the started-service list, so intents skipped here are not
        // seen by later calls. An empty list ends in fail.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (cls.getName().equals(intent.getComponent().getClassName())) return intent;
        fail("no " + cls.getSimpleName() + " was started");
        // Never reached, since fail throws; the line only satisfies the return type.
        return null;
    }

    private FileDownloader runDownloader() {
        Intent request = nextStarted(FileDownloader.class);
        // Only create() is run. onHandleIntent is called directly, so the download runs on the
        // test thread, and idle() then delivers what it posted to the main looper.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        downloader.onHandleIntent(request);
        idle();
        return downloader;
    }

    private void runSaver() {
        Intent request = nextStarted(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, request).create().get().onHandleIntent(request);
        idle();
    }

    private void runLoader() {
        Intent request = nextStarted(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, request).create().get().onHandleIntent(request);
        idle();
    }

    /**
     * Builds a cache action intent with the track URI under FROM_URI. DOWNLOAD and DELETE are the
     * actions used below.
     */
    private static Intent action(String name, String uri) {
        Intent intent = new Intent("com.galbenia.app884013.AudioCache.action." + name);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        return intent;
    }

    /** A service that has been bound and given the shared index file, as a screen does. */
    private ServiceController<AudioCacheService> startServiceWithIndex() {
        // After the service is pointed at INDEX, the loader it started is run, so the index has
        // been read before the test continues; nextStarted fails if no loader was started.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controller.get().setCurrentFile(INDEX);
        runLoader();
        return controller;
    }

    /** For work on a background thread (FileDeleteTask) that replies on the main looper. */
    private void awaitState(AudioCacheService service, String key, CacheItem.CacheItemState state) throws InterruptedException {
        // Polls up to 500 rounds of 10 ms, about 5 s. The final assertion then reports whatever
        // state was actually reached.
        for (int i = 0; i < 500 && service.getCacheItem(key).state != state; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(state, service.getCacheItem(key).state);
    }

    @Test
    public void downloadCachesTheFileAndARestartedServiceReadsTheIndexBack() throws Exception {
        String uri = base + "song.mp3";
        ServiceController<AudioCacheService> first = startServiceWithIndex();
        // The second argument of startCommand is the start id, which goes up for each command sent
        // to the same controller.
        first.withIntent(action("DOWNLOAD", uri)).startCommand(0, 1);
        runDownloader();
        runSaver();

        CacheItem item = first.get().getCacheItem(uri);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertArrayEquals(body, Files.readAllBytes(new File(item.fileName).toPath()));
        // Once the download is saved the service must have left the foreground. A repeated
        // DOWNLOAD for a URI that is already cached must not bring it back.
        assertTrue(shadowOf(first.get()).isForegroundStopped());
        first.withIntent(action("DOWNLOAD", uri)).startCommand(0, 2);
        assertTrue(shadowOf(first.get()).isForegroundStopped());
        first.destroy();

        // The registered map is cleared before the second service starts, so that service must
        // read the entry back from the file the saver wrote rather than from memory.
        AudioCacheService.registerCacheMap(INDEX, null);
        ServiceController<AudioCacheService> second = startServiceWithIndex();
        CacheItem reloaded = second.get().getCacheItem(uri);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, reloaded.state);
        assertTrue(reloaded.cached);
        assertEquals(item.fileName, reloaded.fileName);
        second.destroy();
    }

    @Test
    public void aChangeWhileSavingIsSavedAgain() throws Exception {
        String uri = base + "song.mp3";
        ServiceController<AudioCacheService> controller = startServiceWithIndex();
        controller.withIntent(action("DOWNLOAD", uri)).startCommand(0, 1);
        runDownloader();
        runSaver();

        // A save is requested, the entry is changed to READY before the saver runs, and the saver
        // then runs. The test has no assertions and passes as long as no step throws, with a saver
        // started each time, since runSaver fails otherwise.
        controller.withIntent(new Intent("com.galbenia.app884013.AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
        Thread.sleep(5);
        controller.get().setItemStatus(uri, CacheItem.CacheItemState.READY);
        Thread.sleep(5);
        runSaver();

        // Even with ONLY_IF_CHANGED set, a saver must be started, or runSaver fails.
        controller.withIntent(new Intent("com.galbenia.app884013.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 3);
        runSaver();
        controller.destroy();
    }

    @Test
    public void anotherFileCanBeLoadedAgain() throws Exception {
        ServiceController<AudioCacheService> controller = startServiceWithIndex();
        controller.withIntent(action("DOWNLOAD", base + "song.mp3")).startCommand(0, 1);
        runDownloader();
        runSaver();
        // The saved index is copied under a second name so that LOAD_CACHE has a real file to
        // read. Loading it twice checks that a repeated load of the same file still starts a
        // loader.
        Files.copy(app.getFileStreamPath(INDEX).toPath(), app.getFileStreamPath("other.dat").toPath());
        Intent load = new Intent("com.galbenia.app884013.AudioCache.action.LOAD_CACHE")
                .putExtra(EXTRA + "FILENAME", "other.dat");

        controller.withIntent(load).startCommand(0, 2);
        runLoader();
        controller.withIntent(load).startCommand(0, 3);
        runLoader();
        controller.destroy();
    }

    @Test
    public void aDownloadIntoADirectoryKeepsTheSourceName() throws Exception {
        File dir = app.getDir("tracks", Context.MODE_PRIVATE);
        // TO_PATH names a directory, so the file must be written inside it as song.mp3, the last
        // path segment of FROM_URI.
        Intent request = new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", base + "song.mp3").putExtra(EXTRA + "TO_PATH", dir.getPath());

        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);

        assertArrayEquals(body, Files.readAllBytes(new File(dir, "song.mp3").toPath()));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        String uri = base + "slow.mp3";
        // No index is set here and no loader is run; the service only has to start the download.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        controller.withIntent(action("DOWNLOAD", uri)).startCommand(0, 1);
        Intent request = nextStarted(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // The download runs on its own thread because it blocks at 1 MiB waiting on slowProceed.
        // The test thread waits up to 20 s on slowStarted before it cancels.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        assertTrue(slowStarted.await(20, TimeUnit.SECONDS));

        // cancelDownload starts FileDownloader again. That request is handed to the running
        // instance through onStartCommand, as the system would do, while onHandleIntent is still
        // blocked.
        service.cancelDownload(uri);
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        // The server is released only after the cancel has been delivered, so the downloader sees
        // the cancel while data is still arriving. The worker must then end within 20 s.
        slowProceed.countDown();
        worker.join(20000);
        assertFalse(worker.isAlive());
        idle();

        // The path comes from the service, so the checks cover the exact name it would have
        // written, and the same name with .part added.
        String path = service.getCachePath(uri);
        assertEquals(CacheItem.CacheItemState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(service.getCacheItem(uri).cached);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        controller.destroy();
    }

    @Test
    public void deleteRemovesTheFileAndItsIndexEntry() throws Exception {
        String uri = base + "song.mp3";
        ServiceController<AudioCacheService> controller = startServiceWithIndex();
        AudioCacheService service = controller.get();
        controller.withIntent(action("DOWNLOAD", uri)).startCommand(0, 1);
        runDownloader();
        runSaver();
        File file = new File(service.getCachePath(uri));
        assertTrue(file.exists());

        controller.withIntent(action("DELETE", uri)).startCommand(0, 2);
        // READY is polled for rather than read at once, because the delete finishes on a
        // background thread and replies on the main looper.
        awaitState(service, uri, CacheItem.CacheItemState.READY);
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(uri).cached);

        // A save after the delete, followed by reading the index straight from the file, shows
        // that the removal reached the stored index and not only the map in memory.
        Intent save = new Intent("com.galbenia.app884013.AudioCache.action.SAVE_CACHE");
        controller.withIntent(save).startCommand(0, 3);
        runSaver();
        assertFalse(AudioCacheMap.loadFrom(app, INDEX).isDownloaded(uri));
        controller.destroy();
    }

    private static IntentFilter errorFilter() {
        IntentFilter filter = new IntentFilter("com.galbenia.app884013.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Test
    public void aFailedDownloadReportsError() throws Exception {
        String uri = base + "missing.mp3";
        List<Intent> errors = new ArrayList<>();
        // The receiver is registered on the instance that setUp created fresh, so only this test's
        // broadcasts are counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, errorFilter());
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controller.withIntent(action("DOWNLOAD", uri)).startCommand(0, 1);
        // Only the downloader is run. The checks read the entry the service holds after idle() has
        // delivered the downloader's reply.
        runDownloader();

        AudioCacheService service = controller.get();
        assertEquals(CacheItem.CacheItemState.ERROR, service.getCacheItem(uri).state);
        assertFalse(service.getCacheItem(uri).cached);
        assertFalse(new File(service.getCachePath(uri)).exists());
        // Exactly one ERROR broadcast is expected, carrying the URI under FILE and a message. The
        // service must also have left the foreground.
        assertEquals(1, errors.size());
        assertEquals(uri, errors.get(0).getStringExtra(EXTRA + "FILE"));
        assertNotNull(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(shadowOf(service).isForegroundStopped());
        controller.destroy();
    }
}
