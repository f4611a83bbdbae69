/*
 * Keeps an in-memory map of audio cache items bound to a named cache file, and drives separate
 * download, save, load and update services through Intents. Four local broadcast receivers,
 * registered in onCreate and removed in onDestroy, take those services' replies; each result is
 * re-sent as this service's own local broadcast. savingFile and loadingFile hold the name of the
 * save or load in flight, so repeated requests and unmatched replies are dropped. pendingDownloads
 * and activeDownloads track started downloads: while any run the service stays in the foreground,
 * and when the count reaches zero it saves changed items and leaves the foreground.
 */
package com.galbenia.app884013;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder around this instance. Started clients send action Intents that
 * onStartCommand routes to the same public methods.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Static registry, shared by every instance, that maps a cache file name to its map. It is a
     * ConcurrentHashMap created on the first registration, so getCacheMap returns null until then.
     */
    private static Map<String, AudioCacheMap>cacheMaps;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or "" when none. startSaving skips a request for this same name,
     * and saver replies for any other name are ignored.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the plain load in flight, or "" when none. loadFile skips a repeat request for it.
     * Merge loads from loadAndMerge never set it.
     */
    private String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys of downloads this service started or saw begin. The set is created lazily and set back
     * to null whenever it becomes empty, so isPending must check for null.
     */
    private Set<String>pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by download() that have not yet ended. Each terminal reply for a
     * pending key lowers it; it is clamped at zero so unmatched replies cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * Value of savingMillis for the last save that completed; compared against lastChangeMillis by
     * hasChangedSinceSave.
     */
    private long lastSaveMillis;
    /**
     * Time the save in flight was started, copied into lastSaveMillis only when that save's SAVED
     * reply arrives.
     */
    private long savingMillis;
    /**
     * Time of the latest item status change or completed load. A save is only due while this is
     * later than lastSaveMillis.
     */
    private long lastChangeMillis;
    LocalBroadcastManager broadcaster;
    private String currentFileName = "";
    /**
     * When non-empty, the saver receiver loads this file as soon as the save in flight ends,
     * whether it succeeded, was cancelled or failed; loadFile clears it once that file is
     * requested.
     */
    private String nextFileName = "";
    /**
     * Given to every map this service adopts, so a delete reported by the map becomes a DELETED
     * broadcast on success or an ERROR broadcast carrying the path on failure.
     */
    private AudioCacheMap.DeleteListener cacheCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built when the instance is constructed; onCreate replaces it if it is null or the shared
     * emptyMap, and switchToFile or a merge load can swap in another map later.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheCallback);
    /**
     * Optional further listener; when non-null it receives every status change after the broadcast
     * has been sent.
     */
    private AudioCacheControl.StatusListener listener;
    /**
     * Stamps lastChangeMillis so the next saveIfChanged writes the file, then broadcasts
     * STATUS_CHANGE with the state's enum name and the item key before forwarding to listener.
     */
    private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.CacheItemState status) {
            lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.galbenia.app884013.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.galbenia.app884013.extra.STATUS", status.name());
            intent.putExtra("com.galbenia.app884013.extra.FILE", file);
            broadcaster.sendBroadcast(intent);
            if (listener!=null)
                listener.onStatusChanged(file, status);
        }
    };

    /**
     * A null or empty name is ignored. A null map removes the entry for the name instead of
     * storing a null value, which ConcurrentHashMap would refuse.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName!=null && fileName.length()>0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(fileName, map);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when no map is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return (fileName!=null && fileName.length()>0 && cacheMaps!=null)
                ? cacheMaps.get(fileName) : null;
    }

    /**
     * Starts a save of the current map under currentFileName only if a change came after the last
     * completed save began; startSaving then still drops it when the name is empty or a save of
     * that name is already running.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            long now = System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Stores a notfound_ flag for the file in the private preferences named AudioCacheService;
     * loadAndMerge reads this flag and never asks for a flagged file again. apply writes the
     * change in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename!=null && filename.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs!=null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor!=null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service, so clients call its methods
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The local broadcaster must exist before any receiver is registered and before the first
        // status change is broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // From API 26 a notification needs a channel; this one uses the id "audio_cache", the same
        // id the builder uses, with low importance.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen, with no badge, lights or vibration, so download progress
            // stays silent.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Ensures status changes land in a map owned by this service instead of the shared
        // emptyMap.
        if (cacheMap==null || cacheMap==AudioCacheMap.emptyMap)
            cacheMap = new AudioCacheMap(cacheCallback);
        // Connects the map to statusListener, so each item change stamps lastChangeMillis and is
        // broadcast.
        cacheMap.statusListener = statusListener;
        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters all four and nulls the fields, so a later onCreate registers them again.
        if (downloaderReceiver==null) {
            IntentFilter ifilter = new IntentFilter("com.galbenia.app884013.FileDownloader.broadcast.DOWNLOADED");
            ifilter.addAction("com.galbenia.app884013.FileDownloader.broadcast.DOWNLOADING");
            ifilter.addAction("com.galbenia.app884013.FileDownloader.broadcast.PROGRESS");
            ifilter.addAction("com.galbenia.app884013.FileDownloader.broadcast.CANCELLED");
            ifilter.addAction("com.galbenia.app884013.FileDownloader.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null)
                broadcaster.registerReceiver(downloaderReceiver, ifilter);
        }
        if (saverReceiver==null) {
            IntentFilter sfilter = new IntentFilter("com.galbenia.app884013.AudioCacheSaver.broadcast.SAVED");
            sfilter.addAction("com.galbenia.app884013.AudioCacheSaver.broadcast.CANCELLED");
            sfilter.addAction("com.galbenia.app884013.AudioCacheSaver.broadcast.ERROR");
            sfilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, sfilter);
                // Clears the save guard so the first save request is not mistaken for a repeat.
                savingFile = "";
            }
        }
        if (loaderReceiver==null) {
            IntentFilter lfilter = new IntentFilter("com.galbenia.app884013.AudioCacheLoader.broadcast.LOADED");
            lfilter.addAction("com.galbenia.app884013.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            lfilter.addAction("com.galbenia.app884013.AudioCacheLoader.broadcast.CANCELLED");
            lfilter.addAction("com.galbenia.app884013.AudioCacheLoader.broadcast.ERROR");
            lfilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                broadcaster.registerReceiver(loaderReceiver, lfilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver==null) {
            IntentFilter ufilter = new IntentFilter("com.galbenia.app884013.AudioCacheUpdater.broadcast.SAVED");
            ufilter.addAction("com.galbenia.app884013.AudioCacheUpdater.broadcast.CANCELLED");
            ufilter.addAction("com.galbenia.app884013.AudioCacheUpdater.broadcast.ERROR");
            ufilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null)
                broadcaster.registerReceiver(updaterReceiver, ufilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing here. SAVE_CACHE and LOAD_CACHE fall back to
        // currentFileName when no file name extra is given.
        String action = intent.getAction();
        if (action.equals("com.galbenia.app884013.AudioCache.action.START")) {

        }
        else
        if (action.equals("com.galbenia.app884013.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.galbenia.app884013.extra.FILENAME");
            if ((filename==null || filename.length()==0)
                    && currentFileName!=null && currentFileName.length()>0)
                filename = currentFileName;
            // With ONLY_IF_CHANGED set, the save is requested only after a change newer than the
            // last save start; without it the save is always requested.
            if (!intent.getBooleanExtra("com.galbenia.app884013.extra.ONLY_IF_CHANGED", false)
                    || hasChangedSinceSave())
                saveCache(filename);
        }
        else
        if (action.equals("com.galbenia.app884013.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.galbenia.app884013.extra.FILENAME");
            if ((filename==null || filename.length()==0)
                    && currentFileName!=null && currentFileName.length()>0)
                filename = currentFileName;
            loadFile(filename);
        }
        else
        if (action.equals("com.galbenia.app884013.AudioCache.action.SET_ITEM")) {

        }
        else
        if (action.equals("com.galbenia.app884013.AudioCache.action.DOWNLOAD")) {
            String file = intent.getStringExtra("com.galbenia.app884013.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.galbenia.app884013.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.galbenia.app884013.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.galbenia.app884013.extra.AUTOPLAY_INTENT");
            download(file, overwrite, autoplay, pendingIntent);
        }
        else
        if (action.equals("com.galbenia.app884013.AudioCache.action.DELETE")) {
            String file = intent.getStringExtra("com.galbenia.app884013.extra.FROM_URI");
            deleteCached(file);
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null Intent.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all had
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so replies that arrive later are no longer handled.
        if (downloaderReceiver!=null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver!=null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver!=null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a final save of unsaved changes under currentFileName. Its SAVED reply is not
        // handled, because the saver receiver is already gone.
        saveIfChanged();
        // Detaching both listeners stops the map from calling back into this destroyed service.
        if (cacheMap!=null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener= null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Example: a change at 1000 ms and a save started at 1200 ms give lastSaveMillis 1200 once
     * SAVED arrives; a change at 1300 ms then makes this true again.
     */
    private boolean hasChangedSinceSave() { return lastChangeMillis>lastSaveMillis; }

    /**
     * Built once and then reused; download and the PROGRESS handler only change the text and
     * progress on this same builder, and the notification id stays the same.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name; the same guards as startSaving apply.
     */
    private void saveCache(String fileName) { startSaving(fileName, cacheMap); }

    /**
     * Needs a non-empty name, a map, and no save of the same name already running; a save of a
     * different name replaces savingFile, and the earlier save's reply is then ignored.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename!=null && filename.length()>0 && map!=null && !filename.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, so it can be found by
            // that name through getCacheMap.
            registerCacheMap(filename, map);
            saverIntent.putExtra("com.galbenia.app884013.extra.FILENAME", filename);
            savingFile = filename;
            // Taking the time at the start means any change during the save still counts as
            // unsaved once SAVED arrives.
            savingMillis = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Merges another cache file into the current map: it skips a name flagged notfound or equal to
     * currentFileName, otherwise it starts the loader with MERGE_AND_DELETE, and the LOADED reply
     * does the merge. The name must not be null.
     */
    public void loadAndMerge(String filename) {
        if (filename.length()>0) {
            boolean notFound = false;
            if (filename.length()>0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs!=null)
                    notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.galbenia.app884013.extra.FILENAME", filename);
                // This flag routes every loader reply to the merge branches, which leave
                // loadingFile and plain loads untouched.
                loaderIntent.putExtra("com.galbenia.app884013.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * When no map is registered for the name, an empty map (with merge, the current map) is
     * registered and becomes current right away, and the file is loaded in the background. The
     * LOADED reply calls this method again and then finds the registered map.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map==null) {
            // Without merge, or without a current map, a fresh map replaces the current one. With
            // merge, the current map is kept and registered under the new name, so its items carry
            // over.
            if (!merge || cacheMap==null)
                cacheMap = new AudioCacheMap(cacheCallback);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else {
            // The registered map gets this service's listeners, so its deletes and status changes
            // are reported here.
            map.deleteListener = cacheCallback;
            map.statusListener = statusListener;
            // Items of the current map are merged into the registered map before it becomes
            // current; nothing is merged when both are the same map.
            if (merge && cacheMap!=null && map!=cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }
        currentFileName = filename;
    }

    /**
     * Switching files works as follows: the same name returns at once; with a current name, the
     * current map is registered and saved under the old name, then switchToFile(new, false); with
     * no current name, switchToFile(new, true) keeps the unsaved items; with no map,
     * switchToFile(new, false). An empty name is ignored.
     */
    public void setCurrentFile(String filename) {
        if (filename.length()>0) {
            if (cacheMap!=null) {
                if (filename.equals(currentFileName)) return;
                // Registering again before saving makes sure the saver finds the map under the old
                // name even if the registry entry was removed.
                if (currentFileName != null && currentFileName.length()>0) {
                    registerCacheMap(currentFileName, cacheMap);
                    saveCache(currentFileName);
                }
                else {
                    // The first file chosen takes over the items gathered while no file was
                    // current.
                    switchToFile(filename, true);
                    return;
                }
            }
            switchToFile(filename, false);
        }
    }

    /**
     * Starts the loader for a non-empty name unless that same name is already loading. A load of a
     * different name replaces loadingFile, and the earlier load's cancel or error reply is then
     * ignored.
     */
    final void loadFile(String filename) {
        if (filename!=null && filename.length()>0 && !filename.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.galbenia.app884013.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loaderIntent);
            // A requested file no longer needs the load queued after the current save.
            if (filename.equals(nextFileName))
                nextFileName = "";
        }
    }

    /**
     * This and the two setters below do nothing while there is no map, for example after
     * onDestroy.
     */
    public void setItemStatus(String key, CacheItem.CacheItemState status) {
        if (cacheMap!=null)
            cacheMap.setStatus(key, status);
    }

    public void setItemFlag(String key, boolean flag) {
        if (cacheMap!=null)
            cacheMap.setFlag(key, flag);
    }

    public void setItemProgress(String key, int progress) {
        if (cacheMap!=null)
            cacheMap.setProgress(key, progress);
    }

    /**
     * The set absorbs duplicates, so repeated DOWNLOADING replies for one key add it only once.
     */
    private void addPending(String key) {
        if (pendingDownloads==null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or when no download is tracked.
     */
    final boolean isPending(String key) { return pendingDownloads!=null && key!=null && pendingDownloads.contains(key); }

    public boolean downloadFile(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, is already cached with its file on disk, or
     * its download was started. Returns false with no map, an empty key, or no network.
     */
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A repeat request for a running download neither starts a second one nor raises
        // activeDownloads.
        if (isPending(key)) return true;
        if (cacheMap!=null && key!=null && key.length()>0) {
            // An item marked downloaded whose file is gone falls through and is downloaded again.
            // Passing overwrite skips this check.
            if (!overwrite && cacheMap.isDownloaded(key)) {
                String path = cacheMap.getPath(key);
                if (new File(path).exists()) {
                    cacheMap.setStatus(key, CacheItem.CacheItemState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.galbenia.app884013.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.galbenia.app884013.extra.FROM_URI", key);
                    intent.putExtra("com.galbenia.app884013.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(intent);
                    return true;
                }
            }
            // With no network nothing is queued and the item status is left unchanged.
            if (NetworkUtils.isNetworkAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Raised before going to the foreground; the DOWNLOADED, CANCELLED and ERROR
                // handlers of both receivers lower it again.
                ++activeDownloads;
                // Each new download calls startForeground again with the same notification id, so
                // a single notification covers all downloads.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(key, CacheItem.CacheItemState.QUEUED);
                // The result of mkdirs is not checked; a directory that already exists is left as
                // it is.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // A path is created and stored for the key before the downloader starts, and the
                // downloader is given the stored path.
                String path = cacheMap.createPath(key);
                cacheMap.setPath(key, path);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.galbenia.app884013.extra.FROM_URI", key);
                downloaderIntent.putExtra("com.galbenia.app884013.extra.TO_PATH", cacheMap.getPath(key));
                downloaderIntent.putExtra("com.galbenia.app884013.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.galbenia.app884013.extra.AUTOPLAY", autoplay);
                // The cache file name comes back in every downloader reply, and the receiver
                // compares it with currentFileName to see whether the reply belongs to this map.
                downloaderIntent.putExtra("com.galbenia.app884013.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.galbenia.app884013.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null)
                    downloaderIntent.putExtra("com.galbenia.app884013.extra.AUTOPLAY_INTENT", pendingIntent);
                // The downloader always gets false here; the overwrite argument only decides
                // whether the cached-copy check above is skipped.
                downloaderIntent.putExtra("com.galbenia.app884013.extra.OVERWRITE", false);

                // Responses typed text/html are listed as unacceptable, so such a response is not
                // stored as audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.galbenia.app884013.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                startService(downloaderIntent);
                // Added after the start request, so the key counts as pending from now on.
                addPending(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever the key is marked downloaded, even when its path is empty and nothing
     * is done. Deleting an existing file runs as a background task, and its result arrives later
     * through the listener.
     */
    public boolean deleteCached(String key) {
        if (cacheMap!=null && key!=null && key.length()>0 && cacheMap.isDownloaded(key)) {
            String path = cacheMap.getPath(key);
            if (path!=null && path.length()>0) {
                // A file already missing from disk is just unflagged and set READY, and no DELETED
                // broadcast is sent.
                if (new File(path).exists()) {
                    FileDeleteTask dtask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                cacheMap.setFlag(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheItemState.READY);
                                broadcastDeleted(key, path);
                            }
                            else
                                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    // On success the item is unflagged, set READY and DELETED is broadcast; on
                    // failure an ERROR broadcast names the path.
                    dtask.execute(path);
                } else {
                    cacheMap.setFlag(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheItemState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The pending set and the count are updated
     * later, when the downloader's CANCELLED broadcast arrives.
     */
    public void cancelDownload(String key) {
        if (cacheMap!=null && key!=null && key.length()>0) {
            CacheItem.CacheItemState status = cacheMap.getStatus(key);
            if (status==CacheItem.CacheItemState.QUEUED || status==CacheItem.CacheItemState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.galbenia.app884013.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.galbenia.app884013.extra.FROM_URI", key);
                cancelIntent.putExtra("com.galbenia.app884013.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.galbenia.app884013.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // The cancel carries the same cache file name as the download, so the reply is
                // matched the same way.
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns CacheItem.empty() without going to any map while there is no map.
     */
    public CacheItem getCacheItem(String key) {
        return (cacheMap!=null) ? cacheMap.getItem(key)
                : CacheItem.empty();
    }

    public boolean isItemLoaded(String key) { return (cacheMap!=null) ? cacheMap.isLoaded(key) : false; }

    public boolean isItemDownloaded(String key) { return (cacheMap!=null) ? cacheMap.isDownloaded(key) : false; }

    /**
     * Returns "" while there is no map.
     */
    public String getCachePath(String key) { return (cacheMap!=null) ? cacheMap.getPath(key) : ""; }

    /**
     * Every broadcast helper below sends on the local broadcaster with the DEFAULT category, which
     * matches receivers registered for that category.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galbenia.app884013.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galbenia.app884013.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Despite its parameter name, callers pass the item key, which goes out as the FILE extra next
     * to the message.
     */
    final void broadcastFileError(String filename, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.galbenia.app884013.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galbenia.app884013.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.galbenia.app884013.extra.FILE", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Generic error with FILE set to "" and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.galbenia.app884013.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galbenia.app884013.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galbenia.app884013.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galbenia.app884013.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The second argument goes out under TO_PATH; every caller passes the downloaded file path.
     */
    final void broadcastDownloaded(String key, String timestamp) {
        Intent intent = new Intent();
        intent.setAction("com.galbenia.app884013.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galbenia.app884013.extra.FROM_URI", key);
        intent.putExtra("com.galbenia.app884013.extra.TO_PATH", timestamp);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.galbenia.app884013.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galbenia.app884013.extra.FROM_URI", key);
        intent.putExtra("com.galbenia.app884013.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Handles downloader replies. A reply counts as current when its cache file name equals
     * currentFileName; otherwise it is only applied when the key is already loaded in the current
     * map. Each action is checked with its own if, and an Intent carries only one action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.galbenia.app884013.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while file "a" was current, with the reply arriving
            // after a switch to "b", gives false here.
            boolean isCurrent = filename!=null && filename.equals(currentFileName);
            if ("com.galbenia.app884013.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.galbenia.app884013.extra.FROM_URI");
                // A reply for another file whose key is not loaded in this map is dropped.
                if (key!=null && key.length()>0 && (isCurrent || cacheMap.isLoaded(key))) {
                    String path = intent.getStringExtra("com.galbenia.app884013.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.CacheItemState.DOWNLOADING);
                    // Marked pending even if the download started elsewhere, so its later terminal
                    // reply is matched through isPending.
                    addPending(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.galbenia.app884013.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.galbenia.app884013.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.galbenia.app884013.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(downloadingIntent);
                }

            }
            // A completed download is applied to the current map when it matches, and separately
            // handed to the updater when it belongs to another cache file; both can happen for one
            // reply.
            if ("com.galbenia.app884013.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.galbenia.app884013.extra.FROM_URI");
                if (key!=null && key.length()>0) {
                    if (isCurrent || cacheMap.isLoaded(key)) {
                        String path = intent.getStringExtra("com.galbenia.app884013.extra.TO_PATH");
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.galbenia.app884013.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.galbenia.app884013.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }
                        // Read before the key is removed below, so it decides whether this
                        // download is counted down.
                        boolean isPending = isCurrent || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // Example: downloads A and B give a count of 2; A finishing leaves 1, and
                        // B finishing leaves 0, which saves changes and removes the notification.
                        if (isPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map was already updated above, because the key
                    // may also be loaded in this map.
                    if (!isCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.galbenia.app884013.extra.TO_PATH");
                        if (filename != null && filename.length() > 0
                                && key != null && key.length() > 0
                                && path != null && path.length() > 0) {
                            // Every downloader extra is copied over, then the cache file name, key
                            // and path are set under the updater's own names.
                            Intent updaterIntent = new Intent("com.galbenia.app884013.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent!=null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.galbenia.app884013.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.galbenia.app884013.extra.KEY", key);
                            updaterIntent.putExtra("com.galbenia.app884013.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.galbenia.app884013.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.galbenia.app884013.extra.FROM_URI");
                if (key!=null && key.length()>0) {
                    // The status becomes CANCELLED on every matched reply, repeats included.
                    if (isCurrent || cacheMap.isLoaded(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheItemState.CANCELLED);
                        // A matched cancel is reported twice; only the first, while the key is
                        // still pending, lowers the count.
                        if (isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Updates only the shared notification; item status and the pending set are untouched.
            if ("com.galbenia.app884013.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.galbenia.app884013.extra.FROM_URI");
                if (key!=null && key.length()>0 && (isCurrent || cacheMap.isLoaded(key))) {
                    long progress = intent.getLongExtra("com.galbenia.app884013.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.galbenia.app884013.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.galbenia.app884013.extra.TO_PATH");
                    // Example: a path "/data/cache/song.mp3" shows as "song.mp3"; a path with
                    // neither '/' nor '\\' is shown whole.
                    String filePart = "";
                    if (path != null) {
                        int slashPos = path.lastIndexOf('/');
                        if (slashPos < 0)
                            slashPos = path.lastIndexOf('\\');
                        filePart = (slashPos >= 0) ? path.substring(slashPos + 1) : path;
                    }
                    // Missing byte extras default to 0, and both values are cast to int for
                    // setProgress.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filePart)
                            .setProgress((int)totalBytes, (int)progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // A failed download marks the item ERROR and is reported before the pending and count
            // bookkeeping.
            if ("com.galbenia.app884013.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.galbenia.app884013.extra.FROM_URI");
                if (key!=null && key.length()>0) {
                    if (isCurrent || cacheMap.isLoaded(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheItemState.ERROR);
                        // A non-empty message is forwarded with the key as FILE; otherwise the
                        // generic error without a message is sent.
                        String errorMessageKey = intent.getStringExtra("com.galbenia.app884013.extra.ERROR_MESSAGE");
                        if (errorMessageKey != null && errorMessageKey.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.galbenia.app884013.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.galbenia.app884013.extra.ERROR_MESSAGE", errorMessageKey);
                            errorIntent.putExtra("com.galbenia.app884013.extra.FILE", key);
                            broadcaster.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();
                        // Counted down when the reply belongs to the current file or the key was
                        // pending, as for DOWNLOADED.
                        if (isCurrent || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies, acting only on the one whose name matches savingFile. Each matched
     * outcome clears savingFile and then loads nextFileName when one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galbenia.app884013.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.galbenia.app884013.extra.FILENAME");
                // Replies for a save that another request has since replaced are ignored, so
                // lastSaveMillis is not moved.
                if (filename!=null && filename.equals(savingFile)) {
                    // The save time is when the save started, so a change made while it ran is
                    // saved again.
                    lastSaveMillis = savingMillis;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.galbenia.app884013.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.galbenia.app884013.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(savedIntent);
                    savingFile = "";
                    // The queued load starts only after the save ends, so the file is not read
                    // while it is still being written.
                    if (nextFileName!=null && nextFileName.length()>0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else
            if ("com.galbenia.app884013.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galbenia.app884013.extra.FILENAME");
                if (filename!=null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (nextFileName!=null && nextFileName.length()>0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else
            if ("com.galbenia.app884013.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galbenia.app884013.extra.FILENAME");
                if (filename!=null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (nextFileName!=null && nextFileName.length()>0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. Merge loads started by loadAndMerge and plain loads started by
     * loadFile follow separate paths, told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galbenia.app884013.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.galbenia.app884013.extra.FILENAME");
                if (filename!=null && filename.length()>0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.galbenia.app884013.extra.MERGE_AND_DELETE", false);
                    // A merge reply for the current file, or for a name with no registered map,
                    // does nothing and broadcasts nothing.
                    if (mergeAndDelete) {
                        boolean success = false;
                        // The map registered under the merged name takes in the current items and
                        // becomes the current map.
                        if (filename.length()>0 && !filename.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map!=null) {
                                map.deleteListener = cacheCallback;
                                map.statusListener = statusListener;
                                if (map!=cacheMap && cacheMap!=null)
                                    map.merge(cacheMap);
                                cacheMap = map;
                                // Registered under the current file name, so the merged result is
                                // what the next save writes.
                                registerCacheMap(currentFileName, cacheMap);
                                // The merged file is no longer needed
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask dtask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    dtask.execute(path);
                                }
                                // Flagged so loadAndMerge never asks for this file again, and
                                // removed from the registry because its items now live in the
                                // current map.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length()>0 && cacheMaps!=null)
                                    cacheMaps.remove(filename);
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamped as a change so the merged items are saved by the next
                            // saveIfChanged.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    if (filename.equals(currentFileName)) {
                        // A plain load for the current file merges the current items into the
                        // loaded map and adopts it. A load for any other name only clears
                        // loadingFile when it matches.
                        switchToFile(filename, true);
                        if (filename.equals(nextFileName))
                            nextFileName = "";
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                    else
                    if (filename.equals(loadingFile))
                        loadingFile = "";
                }
            }
            else
            if ("com.galbenia.app884013.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galbenia.app884013.extra.FILENAME");
                if (filename!=null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else
            if ("com.galbenia.app884013.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.galbenia.app884013.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.galbenia.app884013.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged so it is not requested again; this is not
                // reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else
            if ("com.galbenia.app884013.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galbenia.app884013.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.galbenia.app884013.extra.MERGE_AND_DELETE", false);
                // Errors on merge loads are dropped, and plain loads report only when they match
                // loadingFile.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updater replies for downloads that were recorded in another cache file. SAVED fires
     * any autoplay intent and broadcasts DOWNLOADED; all three outcomes count the key down when it
     * is pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galbenia.app884013.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.galbenia.app884013.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.galbenia.app884013.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.galbenia.app884013.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.galbenia.app884013.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }
                    // isPending being true means pendingDownloads is non-null here.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        // The key came off the pending set above, so this counts down once per
                        // download.
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else
            if ("com.galbenia.app884013.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error replies only do bookkeeping: nothing is broadcast, and a key
                // that is not pending is ignored.
                String key = intent.getStringExtra("com.galbenia.app884013.extra.KEY");
                if (key!=null && key.length()>0 && isPending(key)) {
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads<=0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else
            if ("com.galbenia.app884013.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same bookkeeping as a cancel: remove the pending key, lower the count, and at
                // zero save and leave the foreground.
                String key = intent.getStringExtra("com.galbenia.app884013.extra.KEY");
                if (key!=null && key.length()>0 && isPending(key)) {
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads<=0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
