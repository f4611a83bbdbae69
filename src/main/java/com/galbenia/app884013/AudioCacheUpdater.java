/*
 * Applies one finished download to a cache index that need not be loaded, then rewrites that
 * index. The reply echoes every extra of the request, so the receiver can act on KEY, PATH and the
 * autoplay extras without keeping its own record of the request.
 */
package com.galbenia.app884013;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a download that finished for a cache file other than the current one (action
 * SET_DOWNLOADED): the KEY item of AUDIO_CACHE_FILENAME gets PATH, its flag and DOWNLOADED, and
 * the file is saved. The registered map of that name is used, else the file is read. Replies once
 * per request with SAVED or ERROR, carrying the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT among them). It is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One above AudioCacheSaver's id, so the two workers' notifications stay apart.
        startForeground(AudioCacheSaver.NOTIFICATION_ID + 1, AudioCacheSaver.workerNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped with no reply, unlike a request that is missing its extras.
        if (intent == null) return;
        String filename = intent.getStringExtra("com.galbenia.app884013.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.galbenia.app884013.extra.KEY");
        String path = intent.getStringExtra("com.galbenia.app884013.extra.PATH");
        String reply = "com.galbenia.app884013.AudioCacheUpdater.broadcast.ERROR";
        try {
            if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                    && path != null && path.length() > 0) {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // A registered map is changed in place, so its status listener, if set, hears of
                // the change; otherwise the file is read.
                if (map == null) {
                    try {
                        map = AudioCacheMap.loadFrom(this, filename);
                    } catch (FileNotFoundException e) {
                        // With no file yet, a fresh map holding just this item becomes the new
                        // index.
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(key, path);
                map.setFlag(key, true);
                // Status is set last, so a listener called here finds the path and flag already
                // recorded.
                map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
                map.saveTo(this, filename);
                reply = "com.galbenia.app884013.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent i = new Intent(reply);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) i.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
