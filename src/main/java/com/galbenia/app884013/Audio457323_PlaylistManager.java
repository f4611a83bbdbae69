/*
 * Runs playlist work one intent at a time on the IntentService worker thread: it loads a playlist
 * file with an age check, expands the current playlist with tracks taken from string-array
 * resources, and saves it to a file. Each outcome is recorded as a PlaylistStatus, both in a
 * volatile field and in private shared preferences, so other components can poll it through the
 * static readStatus helpers. Each outcome is also announced with a LocalBroadcastManager intent
 * whose extras carry the filename, playlist id or status name. The static currentPlaylist links
 * the steps: a successful load or expand replaces it, and expand and save read it. Cancel intents
 * are caught on the main thread in onStartCommand, which flags and stops the running loader or
 * expander.
 */
package com.galbenia.app884013;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * One worker thread handles intents, so load, expand and save never overlap inside an instance.
 * onStartCommand and onDestroy run on the main thread and share loader, expander, cancelled and
 * status with it, all declared volatile.
 */
public class Audio457323_PlaylistManager extends IntentService {
    
    public Audio457323_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio457323_PlaylistManager");
    }
    
    /**
     * Builds an explicit intent aimed at this service, carrying the filename; the caller still has
     * to pass it to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio457323_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns a playlist only when the file opens, is not cancelled and passes the age check.
     * Otherwise it returns null, with status at ERROR_LOADING, STALE or NOT_FOUND, or still
     * LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the age is measured from the start of the load rather than
                // from after the file was opened.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // Both checks are needed because onStartCommand can mark the loader CANCELLED from
                // the main thread while open is running.
                if ((! loader.isCancelled()) && (! loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // Example: maxAge 86400000 and a timestamp 90000000 ms before now give age
                    // 90000000 > maxAge, so the result is STALE; a timestamp in the future gives a
                    // negative age, also STALE; maxAge 0 never goes stale.
                    if ((maxAge > 0) && ((age < 0) || (maxAge < age))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the last status stored by any instance, and gives UNKNOWN when none is stored yet. The
     * stored string must be a PlaylistStatus constant name, as setStatus writes, or valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = wrapper.getSharedPreferences(PlaylistManager, Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains(STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * EXPANDING counts as busy here and in isSavingOrExpanding, because an expand can end in a
     * save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Lets other code set the playlist that ACTION_EXPAND and ACTION_SAVE work on, without a prior
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename ends in ERROR_SAVING;
        // broadcastError leaves out the filename extra only when it is null.
        if ((playlist == null)
             || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls readStatus
                    // sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    Intent response = new Intent();
                    response.setAction(BROADCAST_PLAYLIST_SAVED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(response);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * The field is updated first. commit writes synchronously, so a readStatus call made after
     * this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newValue) {
        status = newValue;

        // Save to this service's private shared preferences.
        SharedPreferences sp =
                getSharedPreferences(PlaylistManager, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(STATUS, newValue.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the status field for EXTRA_STATUS, so each caller sets the status first; null filename
     * or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent response = new Intent();
        response.setAction(BROADCAST_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            response.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(response);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Last status set by this instance; broadcasts report it, and the shared-preferences copy
     * mirrors it for other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the helper in use on the worker thread, so main-thread cancel code can reach it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand; nothing here clears it, so it stays set for the rest of this
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared across service instances and with setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this instance, so it has to exist before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is busy is marked cancelled, except while a save is in progress, so a
        // write started earlier is not interrupted.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so pollers see the service as busy
                // at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority: a playlist that was already read is dropped,
                    // and currentPlaylist is left unchanged.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                                  || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            // EXTRA_STATUS tells receivers why nothing was loaded, normally STALE,
                            // NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                            Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            response.putExtra(EXTRA_STATUS, status.name());
                            response.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(response);
                        } else if (playlist != null) {
                            Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // Becomes the playlist that later ACTION_EXPAND and ACTION_SAVE
                            // intents work on.
                            currentPlaylist = playlist;
                            response.putExtra(EXTRA_FILENAME, filename);
                            response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(response);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once, so the id and fields used below come from one playlist
                // even if setCurrentPlaylist runs meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                String playlistId = playlistToExpand == null ? null : playlistToExpand.id;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The ids default to 0, so the caller must supply all four: getStringArray
                    // throws Resources.NotFoundException for an id that is not a string-array
                    // resource.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" gives false, so no save happens. A null filename passes
                    // this check, since "".equals(null) is false, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (! "".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before expansion starts ends the work here with no
                    // playlist built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if ((playlistToExpand != null) && (resources != null)) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                // The new playlist keeps the source playlist's folder as its path
                                // prefix and takes its metadata, attributes and extras.
                                currentExpander.pathPrefix = playlistToExpand.folder;
                                currentExpander.metadata = playlistToExpand.metadata;
                                currentExpander.attributes = playlistToExpand.attributes;
                                currentExpander.extras = playlistToExpand.extras;
                                playlist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel that arrives during addTracks discards the
                    // result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Order matters: receivers get PLAYLIST_EXPANDED before any saved or error
                        // broadcast, and savePlaylist writes the expanded playlist, which has just
                        // become currentPlaylist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(response);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null currentPlaylist, when nothing has been loaded or set, makes savePlaylist
                // report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread even while onHandleIntent is busy, which lets a load or expand
        // in progress see the cancel.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) { loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
            if (expander != null) { expander.cancel(); }
            // The cancel intent still goes to super below, so it is queued as well; onHandleIntent
            // takes no action for it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Every action and broadcast name starts with this prefix, which getActionPrefix returns.
     */
    private static final String
            ACTION_PREFIX = "com.galbenia.app884013.Audio457323.PlaylistManager.";
    
    private static final String
            ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
            ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
            ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String
            BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR",
            BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    /**
     * Extra keys use their own prefix, separate from ACTION_PREFIX.
     */
    private static final String
            EXTRA_FILENAME = "com.galbenia.app884013.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = "com.galbenia.app884013.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = "com.galbenia.app884013.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.galbenia.app884013.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.galbenia.app884013.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.galbenia.app884013.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.galbenia.app884013.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_PLAYLIST_ID = "com.galbenia.app884013.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_STATUS = "com.galbenia.app884013.PlaylistManager.extra.STATUS";
    
    /**
     * PlaylistManager names the shared-preferences file; STATUS is its single key.
     */
    private static final String
            PlaylistManager = "com.galbenia.app884013.Audio457323.PlaylistManager",
            STATUS = "STATUS";
    
    /**
     * 24 hours (24 × 60 × 60 × 1000 ms); used when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
}
