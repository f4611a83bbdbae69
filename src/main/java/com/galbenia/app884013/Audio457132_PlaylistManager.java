/*
 * Runs playlist loading, expansion and saving as queued background work and reports each outcome
 * through local broadcasts. Requests arrive as intents: onStartCommand acts on CANCEL at once,
 * while LOAD, EXPAND and SAVE are handled one at a time in onHandleIntent, which calls
 * loadPlaylist or savePlaylist and builds expansions inline. Each step records its PlaylistStatus
 * through setStatus, which keeps it in a field and in shared preferences, so the static status
 * helpers can read it from any component. The playlist last loaded or expanded sits in a static
 * field that EXPAND and SAVE read, so they only have something to work on after a LOAD, an EXPAND
 * or setCurrentPlaylist.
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

public class Audio457132_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and the static accessors; the service replaces it only after a
     * successful LOAD or EXPAND, and it stays set after the service stops, within the same
     * process.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Assigned in onCreate; all result and error broadcasts go through it and stay within the
     * app's process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Loader of the current load or save. It is written on the worker thread and read from
     * onStartCommand and onDestroy on the main thread, hence volatile, so a cancel can flag its
     * state.
     */
    private volatile Playlist.PlaylistLoader playlistFile = null;
    /**
     * Expander of the current EXPAND, shared across threads the same way as the loader above.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast take the STATUS extra from here rather than from preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand and never cleared, so any later LOAD or EXPAND handled by
     * this instance ends as cancelled.
     */
    private volatile boolean cancelled = false;

    public Audio457132_PlaylistManager() {
        super("Audio457132_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for this service. Its max-age extra of 0 switches off the staleness
     * check in loadPlaylist, which applies only to values above 0, whereas an intent lacking the
     * extra gets the 24-hour default in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                "com.galbenia.app884013.Audio457132.PlaylistManager.action.LOAD",
                null,
                context,
                Audio457132_PlaylistManager.class
        );
        loadIntent.putExtra(
                "com.galbenia.app884013.PlaylistManager.extra.FILENAME", filename
        );
        loadIntent.putExtra(
                "com.galbenia.app884013.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L
        );

        return loadIntent;
    }

    /**
     * Returns null on a stale file, missing file, read error, or when open reports cancellation or
     * failure. On a cancellation the status is left as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;

        // Each call replaces the shared loader, so a CANCEL arriving from now on flags this load.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            // Open the file and check its age
            try {
                // Taken before open, so time spent opening doesn't add to the age. Example:
                // timestamp 10,000 and now 15,000 give an age of 5,000; with a max age of 3,000
                // the file is STALE and is not read.
                long now = System.currentTimeMillis();

                playlistFile.open(this, filename);
                // Only failure sets a status here; the check below then returns null for failure
                // and cancellation alike.
                if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    return result;
                }
                long ageMilliseconds = now - playlistFile.timestamp;
                // A max age of 0 or below skips the age check entirely.
                if (maxAgeMilliseconds > 0) {
                    // A negative age (clock set back) also counts as stale
                    if ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                }

                // FRESH is set only after read returns; a read that throws gets NOT_FOUND or
                // ERROR_LOADING from the catches instead. AudioService is handed the playlist
                // here, before onHandleIntent checks for cancellation.
                result = playlistFile.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // first for NOT_FOUND to be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status persisted by setStatus, needing no running service, and returns UNKNOWN
     * when nothing has been stored. The stored string comes from name() in setStatus, so valueOf
     * maps it back to the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("com.galbenia.app884013.Audio457132.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Gives other code the shared prefix of the preference file name and of this service's action
     * and broadcast names, but not of its extra keys.
     */
    public static String getPathPrefix() {
        return("com.galbenia.app884013.Audio457132.PlaylistManager.");
    }

    /**
     * Lets other code install a playlist for later EXPAND or SAVE requests without loading it from
     * a file.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // No playlist or a null or empty filename fails at once with ERROR_SAVING; the error
        // broadcast carries a FILENAME extra only when the filename isn't null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is stored before writing so isSavingOrExpanding reports it, and so onDestroy
            // leaves the loader's state unflagged during the write.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    // SAVED and the PLAYLIST_SAVED broadcast follow only a write that returned
                    // without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.galbenia.app884013.Audio457132.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    );
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.galbenia.app884013.PlaylistManager.extra.FILENAME", filename
                    );
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set first because broadcastError reads it; commit writes synchronously, so a
     * getStatus call made after this returns already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                "com.galbenia.app884013.Audio457132.PlaylistManager", Context.MODE_PRIVATE
        );
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", newStatus.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast whose STATUS extra is the current status field, so callers set the
     * failure status before calling; FILENAME and PLAYLIST_ID are added only when not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.galbenia.app884013.Audio457132.PlaylistManager.broadcast.ERROR"
        );
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.galbenia.app884013.PlaylistManager.extra.STATUS", status.name()
        );
        if (filename != null) {
            broadcastIntent.putExtra(
                    "com.galbenia.app884013.PlaylistManager.extra.FILENAME", filename
            );
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(
                    "com.galbenia.app884013.PlaylistManager.extra.PLAYLIST_ID", playlistID
            );
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the two checks below read the persisted status, so they reflect the last setStatus
     * even when called from another component.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every branch of onHandleIntent may
        // broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone; otherwise a loader still loading or
        // saving is flagged cancelled as the service goes down.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isLoading() || playlistFile.isSaving()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // An expander that has started or is still running is told to cancel, as onStartCommand
        // does for CANCEL.
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.galbenia.app884013.Audio457132.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so a missing filename goes
                // straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.galbenia.app884013.PlaylistManager.extra.FILENAME"
                );
                // The default of 24*60*60*1000 = 86,400,000 ms fits in an int and applies only
                // when the extra is absent; buildLoadIntent sets 0.
                final long maxAgeMilliSeconds = intent.getLongExtra(
                        "com.galbenia.app884013.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        (24 * 60 * 60 * 1000) // 24 hours
                );
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
                    // Cancellation is tested before the result, so a playlist read while a CANCEL
                    // arrived is dropped and currentPlaylist stays unchanged, though loadPlaylist
                    // has already passed it to AudioService. An expander cancelled during an
                    // earlier EXPAND also counts here.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Announce that the playlist has been loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.galbenia.app884013.Audio457132.PlaylistManager.broadcast.PLAYLIST_LOADED"
                            );
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "com.galbenia.app884013.PlaylistManager.extra.FILENAME", filename
                            );
                            broadcastIntent.putExtra(
                                    "com.galbenia.app884013.PlaylistManager.extra.PLAYLIST_ID", playlist.id
                            );
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING. The STATUS extra tells receivers which
                        // one occurred.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.galbenia.app884013.Audio457132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        );
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                "com.galbenia.app884013.PlaylistManager.extra.STATUS", status.name()
                        );
                        broadcastIntent.putExtra(
                                "com.galbenia.app884013.PlaylistManager.extra.FILENAME", filename
                        );
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename; the error broadcast then has no
                    // FILENAME extra when it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.galbenia.app884013.Audio457132.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so the whole expansion works on one playlist even if
                // setCurrentPlaylist changes the field meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistID = sourcePlaylist.id;
                    // Each of these extras names a string array resource; 0 is what a missing
                    // extra yields.
                    int filesID = intent.getIntExtra(
                            "com.galbenia.app884013.PlaylistManager.extra.FILES_RES_ID", 0
                    );
                    int titlesID = intent.getIntExtra(
                            "com.galbenia.app884013.PlaylistManager.extra.TITLES_RES_ID", 0
                    );
                    int descriptionsID = intent.getIntExtra(
                            "com.galbenia.app884013.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
                    );
                    int trackTypesID = intent.getIntExtra(
                            "com.galbenia.app884013.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
                    );
                    String filename = intent.getStringExtra(
                            "com.galbenia.app884013.PlaylistManager.extra.FILENAME"
                    );
                    // An empty filename turns saving off; a null one passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    "com.galbenia.app884013.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
                            );

                    // Only proceed with actually expanding the playlist if it has not been cancelled
                    if (!cancelled) {
                        if (sourcePlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(
                                        sourcePlaylist.id,
                                        sourcePlaylist.title
                                );
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesID);
                                    String[] titles = res.getStringArray(titlesID);
                                    String[] descriptions = res.getStringArray(descriptionsID);
                                    String[] trackTypes = res.getStringArray(trackTypesID);

                                    // The new playlist keeps the source's id, title, metadata,
                                    // options, attributes and extras, and the source's folder
                                    // becomes the expander's path prefix.
                                    expander.metadata = sourcePlaylist.metadata;
                                    expander.options = sourcePlaylist.options;
                                    expander.attributes = sourcePlaylist.attributes;
                                    expander.extras = sourcePlaylist.extras;
                                    expander.pathPrefix = sourcePlaylist.folder;

                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel before the build, or one that reached the expander during it, ends
                    // here with a single error broadcast, and a built playlist is discarded.
                    if (cancelled || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        // EXPANDED is stored and AudioService notified before the broadcast and
                        // any save, so a failed save afterwards replaces EXPANDED with
                        // ERROR_SAVING in the stored status.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Announce that the playlist has been expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.galbenia.app884013.Audio457132.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            );
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source before saving, so
                            // savePlaylist below writes the expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "com.galbenia.app884013.PlaylistManager.extra.PLAYLIST_ID", playlist.id
                            );
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // playlist is still null here, as when getResources returned null or build
                        // produced nothing.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // No current playlist exists, so the error broadcast has neither a filename
                    // nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.galbenia.app884013.Audio457132.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(
                        "com.galbenia.app884013.PlaylistManager.extra.FILENAME"
                );

                // With no current playlist or no filename, savePlaylist turns this into
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.galbenia.app884013.Audio457132.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // Runs on the main thread as each intent arrives, before it is queued for onHandleIntent,
        // so a CANCEL takes effect at once rather than waiting behind queued work.
        if (intent != null) {
            String action = intent.getAction();

            if (
                    "com.galbenia.app884013.Audio457132.PlaylistManager.action.CANCEL".equals(action)
                ) {
                // Flagging the shared loader and expander reaches the job running on the worker
                // thread; stopSelf then ends the service, whose onDestroy repeats the cancellation
                // checks.
                cancelled = true;
                // Cancel any load, save or expansion in progress
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on and queued; onHandleIntent does
        // nothing with CANCEL.
        return(super.onStartCommand(intent, flags, startID));
    }
}
