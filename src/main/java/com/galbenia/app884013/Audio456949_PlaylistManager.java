/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by intent action and reporting each outcome as a local broadcast. Every step
 * records its PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static queries can read progress from any component through a ContextWrapper. The loaded or
 * expanded playlist is kept in a static field shared by all instances, and EXPAND works on
 * whatever LOAD or setCurrentPlaylist last stored there. CANCEL is intercepted in onStartCommand
 * on the main thread, where it flags the running loader or expander; the worker checks those flags
 * after each load or expansion.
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

public class Audio456949_PlaylistManager extends IntentService
{
  /**
   * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
   * main thread, hence volatile; each load or save replaces it with a new loader.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only by a CANCEL in onStartCommand and never cleared on this instance, so once true every
   * later LOAD or EXPAND handled by it ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Assigned in onCreate, which runs before any onHandleIntent, so every broadcasting path can use
   * it.
   */
  private LocalBroadcastManager broadcaster;
  /**
   * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
   * read it, so it must be set before they run.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives a service instance that stops once its queue is empty; replaced only by
   * a successful LOAD or EXPAND, or by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;

  public Audio456949_PlaylistManager()
  {
    super("Audio456949_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.galbenia.app884013.Audio456949.PlaylistManager.action.LOAD", null, context, Audio456949_PlaylistManager.class);
    intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 turns off the staleness test in loadPlaylist, so this load accepts any
    // timestamp; if the extra were absent, onHandleIntent would use 24 hours instead.
    intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the load is cancelled, fails, is stale or throws. A cancel without an
   * exception leaves the status at LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader loader = this.playlistLoader;
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        long now = System.currentTimeMillis();
        this.playlistLoader.open(this, fileName);
        // A failed open is recorded as ERROR_LOADING; the next test then skips reading, and null
        // is returned.
        if (this.playlistLoader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
        {
          long age = now - this.playlistLoader.timestamp;
          // A negative age means the timestamp is later than now. For example, with the default
          // 86,400,000 ms, a file stamped 25 hours ago has an age of 90,000,000 ms, so it is
          // reported as STALE and not read.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.playlistLoader.read(this);
          // FRESH is set and AudioService is notified before onHandleIntent sends its broadcast,
          // so the service sees the playlist first.
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only from a catch. FileNotFoundException is caught before its parent IOException,
      // so a missing file reports NOT_FOUND rather than ERROR_LOADING.
      setStatus(failureStatus);
    }
    return playlist;
  }

  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.galbenia.app884013.Audio456949.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  public static String getActionPrefix()
  {
    return "com.galbenia.app884013.Audio456949.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist or a null or empty file name skips the write and falls through to
    // ERROR_SAVING below.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null)
        return;
      try
      {
        // lets the compiler accept the IOException handler below
        if (false)
          throw (IOException) null;
        this.playlistLoader.write(this, fileName);
        // SAVED is persisted before the broadcast goes out, so a receiver that calls getStatus
        // already sees it.
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.galbenia.app884013.Audio456949.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    // Reached after invalid arguments or an IOException from the write; the error broadcast
    // includes the file name only when it is non-null.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    // The static queries read this same file and key. commit writes synchronously on the calling
    // thread, so the value is stored before any broadcast that follows.
    SharedPreferences preferences = getSharedPreferences("com.galbenia.app884013.Audio456949.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.galbenia.app884013.Audio456949.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Reads the status field, so every caller sets the failure status first; swapping those two
    // calls would report the previous status.
    intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    // Reflects the last persisted value, not whether work is actually running: a status stays as
    // written until the next setStatus, even across process restarts.
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // During a save the loader is left alone so the write is not marked cancelled; an active load,
    // and any started or running expansion, are cancelled.
    if (this.status != PlaylistStatus.SAVING)
      if ((this.playlistLoader != null) && ((this.playlistLoader.isLoading()) || (this.playlistLoader.isSaving())))
        this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
      if ("com.galbenia.app884013.Audio456949.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME");
        // When the extra is missing, a default of 86,400,000 ms (24 hours) applies.
        long maxAgeMillis = intent.getLongExtra("com.galbenia.app884013.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation is checked after loading and replaces whatever status loadPlaylist set,
        // including FRESH.
        if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (loaded != null)
        {
          if (loaded != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.galbenia.app884013.Audio456949.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // Replaced only on success, so a failed or stale load leaves the previous playlist
            // current.
            currentPlaylist = loaded;
            loadedIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
            this.broadcaster.sendBroadcast(loadedIntent);
          }
          return;
        }
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.galbenia.app884013.Audio456949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        // STATUS is STALE, NOT_FOUND or ERROR_LOADING.
        notLoadedIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(notLoadedIntent);
        return;
      }
      if ("com.galbenia.app884013.Audio456949.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist original = currentPlaylist;
        if (original != null)
        {
          String playlistId = original.id;
          // A missing resource id defaults to 0, which is not a valid resource, so getStringArray
          // would throw Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra("com.galbenia.app884013.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.galbenia.app884013.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.galbenia.app884013.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.galbenia.app884013.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // Saving after expansion needs both the flag and a file name that is not empty.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.galbenia.app884013.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expanded;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, original.id);
            return;
          }
          else if (original != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(original.id, original.title);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander expander = this.playlistExpander;
                // The expanded playlist keeps the original's id, title, metadata, options,
                // attributes and extras, and only adds tracks from the four parallel resource
                // arrays.
                expander.metadata = original.metadata;
                expander.options = original.options;
                expander.attributes = original.attributes;
                expander.extras = original.extras;
                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // A cancel that arrives while the expander builds discards its result, even if the build
          // returned a playlist.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist before it becomes current and before the
            // broadcast goes out.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.galbenia.app884013.Audio456949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcaster.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              // savePlaylist then moves the status from EXPANDED to SAVED or ERROR_SAVING and
              // sends its own broadcast.
              savePlaylist(expanded, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // With no current playlist to expand, the error broadcast carries neither a file name nor
        // an id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.galbenia.app884013.Audio456949.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist or a missing file name ends in ERROR_SAVING through
        // savePlaylist.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancelling is handled in onStartCommand
      "com.galbenia.app884013.Audio456949.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches the
    // loader or expander that the worker is using right now, not after the queue drains.
    if ((intent != null) && ("com.galbenia.app884013.Audio456949.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    // super.onStartCommand still queues the CANCEL intent, behind any requests already waiting.
    return super.onStartCommand(intent, flags, startId);
  }
}
