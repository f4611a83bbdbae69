/*
 * Runs playlist work on IntentService's single worker thread. LOAD reads a stored playlist and
 * checks its age, EXPAND builds a fuller playlist from the current one and four string-array
 * resources, and SAVE writes the current playlist to a file. Results go out as local broadcasts,
 * and a loaded or expanded playlist is kept in a static field that other classes read through
 * getPlaylist. Each status change is also written to SharedPreferences, so static helpers can
 * report progress without a service instance. CANCEL is intercepted in onStartCommand on the main
 * thread, where it sets flags that the worker checks between steps.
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

public class Audio456928_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance; it is replaced only after a successful load or
   * expansion, or through setPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and change the loader's
   * or expander's state while the worker thread is using them.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Holds the last value passed to setStatus; the broadcasts take their status extra from here.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL intent and never cleared, so it stays true for the rest of this instance.
   */
  private volatile boolean cancelled;

  public Audio456928_PlaylistManager()
  {
    super("Audio456928_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While the status is SAVING the loader is left alone, so a write in progress can finish;
    // otherwise a loader that is loading or saving is marked CANCELLED.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && ((this.playlistStore.isLoading()) || (this.playlistStore.isSaving())))
      this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isStarted()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.galbenia.app884013.Audio456928.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME");
        // The default age limit is 24 hours in milliseconds; createLoadIntent sends 0, which turns
        // the age check off.
        long maxAge = intent.getLongExtra("com.galbenia.app884013.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty name skips loading and reports ERROR_LOADING.
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // Cancellation is checked after the load returns, through the service flag and the
          // loader's and expander's own states; any one of them turns the result into
          // CANCELLED_LOADING, even when a playlist was read.
          if ((!this.cancelled) && ((this.playlistStore == null) || (!this.playlistStore.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.galbenia.app884013.Audio456928.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The static playlist is replaced only once the load is known not to be cancelled.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.galbenia.app884013.Audio456928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.galbenia.app884013.Audio456928.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          // The four ids are passed straight to getStringArray, so each must name a string array
          // resource.
          int filesResId = intent.getIntExtra("com.galbenia.app884013.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.galbenia.app884013.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.galbenia.app884013.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.galbenia.app884013.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME");
          // A save is requested only when the extra is true and the file name is not empty.
          boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.galbenia.app884013.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist expandedPlaylist = null;
          // A cancel that came before the expansion is reported once, below.
          if ((!this.cancelled) && (sourcePlaylist != null))
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander expander = this.playlistExpander;
                // carry the source playlist's properties over to the expanded one
                expander.metadata = sourcePlaylist.metadata;
                expander.options = sourcePlaylist.options;
                expander.attributes = sourcePlaylist.attributes;
                expander.extras = sourcePlaylist.extras;
                expander.pathPrefix = sourcePlaylist.folder;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // This check runs after building, so a cancel that arrives during expansion discards the
          // result: the status becomes CANCELLED_EXPANDING and the static playlist keeps its old
          // value.
          if ((this.cancelled) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService hears of the expanded playlist before it becomes the static current
            // playlist and before the broadcast goes out.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.galbenia.app884013.Audio456928.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // The save runs in the same worker call, after the broadcast, so the status moves from
            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, fileName);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.galbenia.app884013.Audio456928.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current when the intent is handled; if there is none, the
        // result is ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String fileName = intent.getStringExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, fileName);
      }
      else if ("com.galbenia.app884013.Audio456928.PlaylistManager.action.CANCEL".equals(action))
      {
        // The cancel work was already done in onStartCommand, so nothing is left to do when the
        // queue reaches this intent.
        return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
    // that is still running instead of waiting behind it.
    if ((intent != null) && ("com.galbenia.app884013.Audio456928.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistStore != null)
        this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued through the superclass, and onHandleIntent then returns
    // without doing anything.
    return super.onStartCommand(intent, flags, startId);
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent loadIntent = new Intent("com.galbenia.app884013.Audio456928.PlaylistManager.action.LOAD", null, context, Audio456928_PlaylistManager.class);
    loadIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME", fileName);
    // 0 turns off the age check in loadPlaylist, so any stored copy counts as fresh.
    loadIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }

  /**
   * Opens the file, then reads it only when the loader is neither cancelled nor failed and the
   * stored timestamp is within maxAge of now. Example: now 10,000, timestamp 4,000 and maxAge
   * 5,000 give an age of 6,000, so the result is STALE; a timestamp later than now gives a
   * negative age and is stale as well.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    // Stored in the field before opening, so a cancel arriving meanwhile can mark this loader.
    this.playlistStore = new Playlist.PlaylistLoader();
    if (this.playlistStore != null)
      try
      {
        // The time is taken before opening, so the age is measured from the moment the load began.
        long now = System.currentTimeMillis();
        this.playlistStore.open(this, fileName);
        if (this.playlistStore.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.hasFailed()))
        {
          long age = now - this.playlistStore.timestamp;
          // a stored playlist older than maxAge (when maxAge is set) is stale
          if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
          {
            Playlist playlist = this.playlistStore.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent checks for cancellation.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
          }
          setStatus(PlaylistStatus.STALE);
        }
      }
      catch (FileNotFoundException notFound)
      {
        // Caught ahead of IOException, its superclass, so a missing file is reported as NOT_FOUND
        // rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    // Null means stale, not found, I/O error, cancelled or failed. A cancelled load leaves the
    // status unchanged.
    return null;
  }

  /**
   * Writes through a new loader that wraps the playlist and broadcasts PLAYLIST_SAVED; a missing
   * playlist or file name, or a write that throws, instead leads to ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Kept in the field so a cancel or onDestroy can reach the write in progress.
    this.playlistStore = new Playlist.PlaylistLoader(playlist);
    if (this.playlistStore == null)
      return;
    try
    {
      this.playlistStore.write(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      Intent savedIntent = new Intent();
      savedIntent.setAction("com.galbenia.app884013.Audio456928.PlaylistManager.broadcast.PLAYLIST_SAVED");
      savedIntent.addCategory("android.intent.category.DEFAULT");
      savedIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(savedIntent);
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * Every action and broadcast name in this class begins with this prefix.
   */
  public static String getActionPrefix()
  {
    return "com.galbenia.app884013.Audio456928.PlaylistManager.";
  }

  /**
   * Reads the status persisted by setStatus and gives UNKNOWN when nothing has been stored yet, so
   * callers need no running service.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.galbenia.app884013.Audio456928.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  /**
   * The field is updated first so that broadcasts sent right after carry the new value; commit
   * writes synchronously, so a following getStatus reads it.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.galbenia.app884013.Audio456928.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", this.status.name());
        editor.commit();
      }
    }
  }

  /**
   * Every failure path ends here; receivers tell the cases apart by the status extra, and the file
   * name and playlist id are added only when known.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.galbenia.app884013.Audio456928.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(errorIntent);
  }

  /**
   * These checks read only the persisted status, which keeps its last value after the service
   * stops.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus current = getStatus(contextWrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus current = getStatus(contextWrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }
}
