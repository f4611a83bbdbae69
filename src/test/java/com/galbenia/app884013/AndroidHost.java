/*
 * Drives a Robolectric test of the app's screens. The constructor sets the static Robolectric
 * hooks and binds AudioService and AudioCacheService to the instances that service() creates, so a
 * test sees the same objects the app uses. open starts StandInServer, registers the screen's media
 * and then builds the activity. After that, run moves time forward in 100 ms steps while
 * delivering started-service intents, and tapRow, select and showTrackInfo act on the screen and
 * then call run. close tears the screen down and stops the server.
 */
package com.galbenia.app884013;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.galbenia.app884013.stubs.StandInServer;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Android's part under Robolectric, which records started and bound services without running
 * them: this creates each service once, hands it the intents the app starts it with, binds the
 * playback service, lets the loopers run, and registers the media that a screen's data names
 * with Robolectric's MediaPlayer (assets by their place in the package, the rest by uri).
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one service instance per class name for the host's whole life, so repeated look-ups
     * and every delivered intent reach the same object.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Goes up with each delivered intent, giving onStartCommand a distinct start id each time.
     */
    private int startId;
    /**
     * Null when the server was already running and this host did not start it.
     */
    private StandInServer server;
    private ActivityController<? extends Activity> screenController;

    AndroidHost() {
        // Background tasks run as they are handed over, so each test's steps come in one order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Asset sources are keyed by their start offset in the package, for example "asset@4096",
        // so a source set from an asset's file descriptor matches the one registerAssets
        // registered.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The binder is taken from the created service before any screen binds, so binding to
        // AudioService returns that binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        // The cache service is registered for its START action intent, so only a bind with an
        // equal intent gets this binder.
        Intent cache = new Intent("com.galbenia.app884013.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
    }

    /**
     * Starts the stand-in server on the port the app's data names; null when one already runs.
     */
    static StandInServer startStandInServer() throws IOException {
        try {
            // A BindException means the port is already taken, taken here to be another running
            // StandInServer.
            return StandInServer.start(StandInServer.DEFAULT_PORT);
        } catch (BindException alreadyRunning) {
            return null;
        }
    }

    /**
     * Starts the stand-in server, then the screen with its media registered, and lets it load.
     */
    <T extends Activity> T open(Class<T> screenClass) throws Exception {
        return open(screenClass, null);
    }

    <T extends Activity> T open(Class<T> screenClass, Intent intent) throws Exception {
        // The server starts and the media is registered before setup, so whatever the screen loads
        // while it is being set up is already served and registered.
        server = startStandInServer();
        registerMedia(screenClass.getSimpleName());
        ActivityController<T> controller = Robolectric.buildActivity(screenClass, intent).setup();
        screenController = controller;
        // Running for 1000 ms gives the screen's services and loopers time to finish loading.
        run(1000);
        return controller.get();
    }

    /**
     * Recreates the screen, as a rotation would, and lets the new one bind and load.
     */
    Activity recreate() throws Exception {
        // recreate destroys the activity and builds a new one from its saved state.
        screenController.recreate();
        run(500);
        return screenController.get();
    }

    /**
     * Closes the screen, as leaving it would, and stops the stand-in server.
     */
    void close() {
        if (screenController != null) {
            // The screen is paused, stopped and destroyed in that order, as leaving it would do.
            screenController.pause().stop().destroy();
            screenController = null;
        }

        stopServer();
    }

    /**
     * Stops the stand-in server, if this host started it.
     */
    void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Lays out the screen's list and gives the title of each row.
     */
    static List<String> rowTitles(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();

        // Measuring and laying out at 360 by 1280 makes the list create its row views. Only the
        // rows that fit become children, so the list of titles can be shorter than the playlist.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 1280);

        for (int i = 0; i < list.getChildCount(); i++) {
            // Child order follows row order.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }

        return titles;
    }

    /**
     * Taps a row of the screen's list, as rowTitles laid it out.
     */
    void tapRow(Activity screen, int row) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        // After the click, run delivers any service intents the tap started.
        run(1000);
    }

    /**
     * Chooses a context menu item of a row (the item's group is the action, its id the row).
     */
    void select(Activity screen, int group, int row) throws Exception {
        RoboMenuItem item = new RoboMenuItem(row);

        item.setGroupId(group);
        // The method is called directly, with no context menu shown, so the screen's menu listener
        // is never called.
        screen.onContextItemSelected(item);
        run(200);
    }

    /**
     * Asks for a row's track info and waits for the info dialog, whose fetch runs on a background
     * thread.
     */
    Dialog showTrackInfo(Activity screen, int row) throws Exception {
        select(screen, 6, row);

        // Tries up to 50 times, each time sleeping 50 ms of real time for the background thread
        // and running 100 ms of looper time. The dialog is returned even if it never showed, and
        // it may be null.
        for (int i = 0; i < 50 && !isShowing(shadowOf(screen).getDialogById(2)); i++) {
            Thread.sleep(50);
            run(100);
        }

        return shadowOf(screen).getDialogById(2);
    }

    private static boolean isShowing(Dialog dialog) {
        return (dialog != null && dialog.isShowing());
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // A service is created on first request, with create() already called.
        return (T) services.computeIfAbsent(serviceClass.getName(),
                name -> Robolectric.buildService(serviceClass).create().get());
    }

    /**
     * Registers the screen's tracks: its asset folder's files and the uris of its track files.
     */
    void registerMedia(String screen) throws IOException {
        Resources res = app.getResources();
        // getIdentifier returns 0 when the screen has no such array, and getStringArray then
        // throws Resources.NotFoundException.
        int files = res.getIdentifier(screen + "_track_files", "array", app.getPackageName());

        registerAssets(screen);

        for (String file : res.getStringArray(files)) {
            // Only entries with a scheme are registered by uri here; other entries rely on
            // registerAssets.
            if (file.contains("://")) {
                // A uri ending in "/stream" gets a duration of 3600000 ms and any other one 3000
                // ms, each with a 100 ms preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file),
                        new ShadowMediaPlayer.MediaInfo(file.endsWith("/stream") ? 3600000 : 3000, 100));
            }
        }
    }

    /**
     * Walks the asset folder depth first. A name whose own listing is non-empty is treated as a
     * folder, and each file is registered by its descriptor's offset and length.
     */
    private void registerAssets(String path) throws IOException {
        String[] names = app.getAssets().list(path);

        for (String name : names) {
            String child = path + "/" + name;

            if (app.getAssets().list(child).length > 0) {
                registerAssets(child);
            } else {
                try (AssetFileDescriptor afd = app.getAssets().openFd(child)) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength()), new ShadowMediaPlayer.MediaInfo(3000, 100));
                }
            }
        }
    }

    /**
     * Runs for the given time, handing each started service its intents as they come.
     */
    void run(long millis) throws ClassNotFoundException {
        // The loop runs millis / 100 + 1 times, so a call with 1000 makes 11 passes and moves the
        // main looper on by 1100 ms.
        for (long waited = 0; waited <= millis; waited += 100) {
            Intent intent;

            // Drains every intent queued since the last pass, including ones started while earlier
            // ones were handled.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // The class is taken from the intent's component name.
                @SuppressWarnings("unchecked")
                Class<? extends Service> serviceClass =
                        (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());

                service(serviceClass).onStartCommand(intent, 0, ++startId);
                // The loopers are idled after each intent, so the work it posted runs before the
                // next intent is delivered.
                idleLoopers();
            }

            idleLoopers();
            // idleFor moves the main looper's clock forward and runs the messages that fall due in
            // those 100 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void idleLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The main looper is left until the end, and loopers whose threads have ended are
            // skipped.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }

        shadowOf(Looper.getMainLooper()).idle();
    }
}
