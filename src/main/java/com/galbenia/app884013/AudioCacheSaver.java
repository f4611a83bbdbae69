/*
 * Persists a live cache index off the main thread. The map AudioCacheService holds under the
 * requested name is written with saveTo, and a local broadcast reports the outcome. Its
 * notification builder is shared with AudioCacheUpdater.
 */
package com.galbenia.app884013;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Saves the map registered with AudioCacheService under FILENAME to that app-private file.
 * Replies once per request with SAVED or ERROR, carrying FILENAME. It is started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheUpdater uses this value plus one, so the two workers keep separate notifications.
     */
    static final int NOTIFICATION_ID = 0x0cac4e01;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /** The notification the cache workers show while in the foreground. */
    static Notification workerNotification(android.content.Context context) {
        // Posts to the "audio_cache" channel, which is not created here.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every start command, before the intent is queued, so the service enters the
        // foreground as startForegroundService requires.
        startForeground(NOTIFICATION_ID, workerNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra("com.galbenia.app884013.extra.FILENAME") : null;
        String reply = "com.galbenia.app884013.AudioCacheSaver.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // With no registered map, nothing is written and the reply stays ERROR.
            if (map != null) {
                map.saveTo(this, filename);
                reply = "com.galbenia.app884013.AudioCacheSaver.broadcast.SAVED";
            }
        } catch (Exception e) {
            // Failures are only logged; the requester learns of them from the ERROR reply.
            e.printStackTrace();
        }
        Intent i = new Intent(reply);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.galbenia.app884013.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
