/*
 * Loads a saved cache index on the IntentService worker thread and answers through
 * LocalBroadcastManager. Failures are broadcast at once from the worker thread. A loaded map goes
 * to the main thread, where it is registered before LOADED is sent synchronously, so any receiver
 * of LOADED can already fetch the map by its name.
 */
package com.galbenia.app884013;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the app-private file FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService under that name. Replies once per request with LOADED, FILE_NOT_FOUND or
 * ERROR, carrying FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Main-thread handler, created in onCreate before any intent is handled.
     */
    private Handler mainHandler;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without any reply.
        if (intent == null) return;
        final String filename = intent.getStringExtra("com.galbenia.app884013.extra.FILENAME");
        String reply = "com.galbenia.app884013.AudioCacheLoader.broadcast.ERROR";
        AudioCacheMap map = null;
        try {
            // A missing or empty name never touches the disk and ends in ERROR, with that same
            // name echoed back.
            if (filename != null && filename.length() > 0) {
                map = AudioCacheMap.loadFrom(this, filename);
                reply = "com.galbenia.app884013.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            reply = "com.galbenia.app884013.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (Exception e) {
            // Any other failure, such as an unreadable or invalid index, is logged and answered
            // with ERROR.
            e.printStackTrace();
        }
        final Intent i = new Intent(reply);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.galbenia.app884013.extra.FILENAME", filename);
        // Only echoed back, false when absent; acting on it is left to the receiver.
        i.putExtra("com.galbenia.app884013.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.galbenia.app884013.extra.MERGE_AND_DELETE", false));
        final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        if (map == null) {
            broadcaster.sendBroadcast(i);
            return;
        }
        // The map is registered and LOADED delivered in one step on the main thread, so no other
        // reply can re-register that name in between.
        final AudioCacheMap loaded = map;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioCacheService.registerCacheMap(filename, loaded);
                broadcaster.sendBroadcastSync(i);
            }
        });
    }
}
