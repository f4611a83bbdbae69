/*
 * Runs playlist loading, expansion and saving as an IntentService, so each request runs one at a
 * time on a worker thread. A loaded or expanded playlist is kept in one static field that the
 * static accessors and the next expand or save read. The current status is stored in shared
 * preferences, so any component can query it through the static methods. Results go out as local
 * broadcasts. A cancel request is handled on the main thread in onStartCommand, which flips flags
 * on the loader and expander that the worker checks after each step.
 */
package com.galbenia.app884013;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio457288_PlaylistManager extends IntentService {
  /**
   * Used for the action and broadcast names and for the shared preferences file; the extras use a
   * different prefix that lacks the Audio457288 part.
   */
  private static final String PREFIX = "com.galbenia.app884013.Audio457288.";
  
  /**
   * Available PlaylistManager operations.
   */
  public static final String ACTION_EXPAND = PREFIX + "PlaylistManager.action.EXPAND";

  /**
   * Reads EXTRA_FILENAME and EXTRA_MAX_AGE_MILLIS, then answers with PLAYLIST_LOADED,
   * PLAYLIST_NOT_LOADED or ERROR.
   */
  public static final String ACTION_LOAD = PREFIX + "PlaylistManager.action.LOAD";

  /**
   * Writes the current static playlist to the file named by EXTRA_FILENAME.
   */
  public static final String ACTION_SAVE = PREFIX + "PlaylistManager.action.SAVE";

  /**
   * Acts in onStartCommand before the intent is queued, so it can reach a load or expand that is
   * already running.
   */
  public static final String ACTION_CANCEL = PREFIX + "PlaylistManager.action.CANCEL";

  /**
   * Local broadcast sent after a playlist was loaded. It carries EXTRA_FILENAME and
   * EXTRA_PLAYLIST_ID.
   */
  public static final String PLAYLIST_LOADED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";

  /**
   * Carries EXTRA_STATUS and EXTRA_FILENAME.
   */
  public static final String PLAYLIST_NOT_LOADED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Carries only EXTRA_PLAYLIST_ID of the expanded playlist.
   */
  public static final String PLAYLIST_EXPANDED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  public static final String PLAYLIST_SAVED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * EXTRA_STATUS holds the status at the moment of sending; EXTRA_FILENAME and EXTRA_PLAYLIST_ID
   * are added only when known.
   */
  public static final String ERROR = PREFIX + "PlaylistManager.broadcast.ERROR";

  /**
   * The name of the playlist file to load or save.
   */
  public static final String EXTRA_FILENAME = "com.galbenia.app884013.PlaylistManager.extra.FILENAME";

  /**
   * This extra and the next three are ids of string array resources, read as parallel arrays of
   * files, titles, descriptions and track types; each is read with a default of 0.
   */
  public static final String EXTRA_FILES_RES_ID = "com.galbenia.app884013.PlaylistManager.extra.FILES_RES_ID";

  public static final String EXTRA_TITLES_RES_ID = "com.galbenia.app884013.PlaylistManager.extra.TITLES_RES_ID";

  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galbenia.app884013.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galbenia.app884013.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galbenia.app884013.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * A value of 0 or less turns off the age check; if the extra is absent, one day is used.
   */
  public static final String EXTRA_MAX_AGE_MILLIS = "com.galbenia.app884013.PlaylistManager.extra.MAX_AGE_MILLISECS";

  public static final String EXTRA_STATUS = "com.galbenia.app884013.PlaylistManager.extra.STATUS";

  public static final String EXTRA_PLAYLIST_ID = "com.galbenia.app884013.PlaylistManager.extra.PLAYLIST_ID";
  
  /**
   * The default length of time before checking for an updated playlist.
   * A single day.
   */
  protected static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
  
  /**
   * The currently loaded playlist.
   */
  private static Playlist playlist = null;
  
  /**
   * Mirrors the persisted status; volatile because onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Set on the worker thread and cancelled from the main thread in onStartCommand and onDestroy.
   */
  private volatile Playlist.PlaylistExpander expander;
  
  private volatile Playlist.PlaylistLoader loader;
  
  /**
   * Set only by ACTION_CANCEL and never cleared, so later loads and expands in the same instance
   * report as cancelled.
   */
  private volatile boolean cancelled;

  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

  public Audio457288_PlaylistManager() {
    super("Audio457288_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename) {
    final Intent result = new Intent(ACTION_LOAD, null, context, Audio457288_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 makes the load accept the file whatever its timestamp.
    result.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
    return result;
  }

  /**
   * Load the playlist in the file with the given name. Returns null if the playlist is stale,
   * cancelled or could not be loaded; the reason is kept in the status.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist result = null;

    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // The time is taken before open, so time spent opening never counts toward the file's age.
        final long now = System.currentTimeMillis();
        loader.open(this, filename);
        if (loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        // If open was cancelled, null is returned and the status is left as the caller set it.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          final long age = now - loader.timestamp;
          // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms in the past, age
          // exceeds maxAge and the result is STALE; a timestamp in the future gives a negative age
          // and is also STALE.
          if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
            setStatus(PlaylistStatus.STALE);
            result = null;
          } else {
            result = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent broadcasts and before the static playlist
            // is replaced.
            AudioService.onPlaylistLoaded(result);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // Returns UNKNOWN when no status has been stored yet, so the check is not tied to this
    // instance.
    SharedPreferences prefs = context.getSharedPreferences(PREFIX + "PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && prefs.contains("STATUS")) {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * @return the prefix of the PlaylistManager actions and broadcasts
   */
  public static String getPrefix() {
    return PREFIX + "PlaylistManager.";
  }

  /**
   * @param playlist the playlist to set
   */
  static void setCurrentPlaylist(Playlist playlist) {
    Audio457288_PlaylistManager.playlist = playlist;
  }

  /**
   * A null playlist or a null or empty filename gives ERROR_SAVING and an ERROR broadcast without
   * writing. Otherwise a new loader wraps the playlist, and the write ends in SAVED with
   * PLAYLIST_SAVED or in ERROR_SAVING with ERROR.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the load loader, so a cancel that arrives now targets this writer.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader != null) {
        try {
          loader.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, filename);
          localBroadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * commit writes the preferences synchronously, so a static status query made right after this
   * call already sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFIX + "PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("STATUS", status.name());
        edit.commit();
      }
    }
  }

  /**
   * Sends the value of the status field, so callers must call setStatus before this method.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ERROR);
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * @return the currently loaded / expanded playlist
   */
  static Playlist getCurrentPlaylist() {
    return playlist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading here and in isSavingOrExpanding.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // All broadcasts use this manager; onCreate runs before any intent is handled.
    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel loader activity, but don't interrupt a save
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    // An expander that has not yet started is cancelled too, so it stops if it runs later.
    if ((expander != null) && (!expander.isStarted() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLISECS);
        Playlist playlist = null;
        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked only after the load returns; the flag, the loader or a
          // leftover expander from an earlier expand can each trigger it.
          if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null); 
          } else {
            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {
              Intent localIntent = new Intent();
              localIntent.setAction(PLAYLIST_NOT_LOADED);
              localIntent.addCategory (Intent.CATEGORY_DEFAULT);
              localIntent.putExtra(EXTRA_STATUS, status.name());
              localIntent.putExtra(EXTRA_FILENAME, filename);
              localBroadcastManager.sendBroadcast(localIntent);
            } else {
              if (playlist != null) {
                Intent localIntent = new Intent();
                localIntent.setAction(PLAYLIST_LOADED);
                localIntent.addCategory (Intent.CATEGORY_DEFAULT);
                // The static playlist changes only on a successful load; a failed load leaves the
                // previous one in place.
                Audio457288_PlaylistManager.playlist = playlist;
                localIntent.putExtra(EXTRA_FILENAME, filename);
                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(localIntent);
              }
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist from a previous load or setCurrentPlaylist; without one
        // it fails at once.
        final Playlist current = Audio457288_PlaylistManager.playlist;
        if (current == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          final String playlistId = current.id;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int categoriesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename still sets save if the extra asks for it; savePlaylist then reports
          // ERROR_SAVING.
          final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist playlist = null;

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          } else {
            Resources resources = getResources();
            if (resources != null) {
              // The new playlist keeps the current id and title and takes its tracks from the four
              // resource arrays.
              expander = new Playlist.PlaylistExpander(current.id, current.title);
              if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] categories = resources.getStringArray(categoriesResId);
                // The metadata and asset folder of the current playlist are carried over to the expanded one.
                expander.metadata = current.metadata;
                expander.options = current.options;
                expander.attributes = current.attributes;
                expander.extras = current.extras;
                expander.pathPrefix = current.folder;
                playlist = expander.addTracks(files, titles, descriptions, categories).build();
              }
            }
          }

          // Catches a cancel that arrived during addTracks or build.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);

              AudioService.onPlaylistExpanded(playlist);

              if (playlist != null) {
                Intent localIntent = new Intent();
                localIntent.setAction(PLAYLIST_EXPANDED);
                localIntent.addCategory (Intent.CATEGORY_DEFAULT);
                Audio457288_PlaylistManager.playlist = playlist;
                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(localIntent);
              }

              // Runs after the expanded broadcast, so listeners see PLAYLIST_EXPANDED before
              // PLAYLIST_SAVED or ERROR.
              if (save) {
                savePlaylist(playlist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // savePlaylist sets SAVING again or replaces it with ERROR_SAVING if its input is invalid.
        savePlaylist(Audio457288_PlaylistManager.playlist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread, so it can flag the loader and expander while the worker is
    // busy with another intent.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
 
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if (expander != null) {
        expander.cancel();
      }

      // Asks the system to stop the service, which leads to onDestroy and its own cancel checks.
      stopSelf();
    }
    // The cancel intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
