/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * file, expanding it with tracks from string-array resources, and saving it to a file.
 * onHandleIntent chooses the job by intent action. Each step records a PlaylistStatus in the
 * volatile field and in a private SharedPreferences file, so static helpers such as getStatus and
 * isLoadingOrExpanding can read progress without a reference to the service. Results go out as
 * local broadcasts carrying the filename, the playlist id or the status name. The static
 * currentPlaylist links the steps: a successful load or expand sets it, and expand and save
 * requests read it, so they work only after a playlist has been loaded or passed to
 * setCurrentPlaylist. A cancel intent is handled in onStartCommand on the main thread, which flags
 * the running loader and expander.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio456996_PlaylistManager extends IntentService
{
          /**
           * Name of the private preferences file holding the last status, shared by setStatus and
           * the static getStatus.
           */
          private final static String PREFS_FILENAME = "com.galbenia.app884013.Audio456996.PlaylistManager";
          /**
           * Key under which the status enum's name() is stored; getStatus turns it back into an
           * enum with valueOf.
           */
          private final static String STATUS = "STATUS";

          /**
           * Actions that onHandleIntent dispatches on; each starts with the text returned by
           * actionPrefix(). ACTION_CANCEL does its work in onStartCommand, before the worker
           * thread sees it.
           */
          private static final String ACTION_LOAD = "com.galbenia.app884013.Audio456996.PlaylistManager.action.LOAD";
          private static final String ACTION_EXPAND = "com.galbenia.app884013.Audio456996.PlaylistManager.action.EXPAND";
          private static final String ACTION_SAVE = "com.galbenia.app884013.Audio456996.PlaylistManager.action.SAVE";
          private static final String ACTION_CANCEL = "com.galbenia.app884013.Audio456996.PlaylistManager.action.CANCEL";

          /**
           * Extra holding the playlist file name for load and save requests; the result broadcasts
           * also carry it.
           */
          private static final String EXTRA_FILENAME = "com.galbenia.app884013.PlaylistManager.extra.FILENAME";

          /**
           * Extra holding the maximum file age in milliseconds; a value of zero or less turns off
           * the age check in loadPlaylist, and onHandleIntent uses one day when the extra is
           * absent.
           */
          private static final String EXTRA_MAX_AGE_MILLISECS = "com.galbenia.app884013.PlaylistManager.extra.MAX_AGE_MILLISECS";

          /**
           * Extras holding the resource ids of the four string arrays read during expansion; each
           * reads as 0 when absent.
           */
          private static final String EXTRA_FILES_RES_ID = "com.galbenia.app884013.PlaylistManager.extra.FILES_RES_ID";
          private static final String EXTRA_TITLES_RES_ID = "com.galbenia.app884013.PlaylistManager.extra.TITLES_RES_ID";
          private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galbenia.app884013.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
          private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galbenia.app884013.PlaylistManager.extra.TRACK_TYPES_RES_ID";

          /**
           * Local broadcast actions, sent with the default category; BROADCAST_ERROR carries the
           * status name plus whichever of filename or playlist id is known.
           */
          private static final String BROADCAST_PLAYLIST_LOADED = "com.galbenia.app884013.Audio456996.PlaylistManager.broadcast.PLAYLIST_LOADED";
          private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galbenia.app884013.Audio456996.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
          private static final String BROADCAST_PLAYLIST_SAVED = "com.galbenia.app884013.Audio456996.PlaylistManager.broadcast.PLAYLIST_SAVED";
          private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galbenia.app884013.Audio456996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
          private static final String BROADCAST_ERROR = "com.galbenia.app884013.Audio456996.PlaylistManager.broadcast.ERROR";

          /**
           * Extra carrying PlaylistStatus.name() in error and not-loaded broadcasts.
           */
          private static final String EXTRA_STATUS = "com.galbenia.app884013.PlaylistManager.extra.STATUS";

          private static final String EXTRA_PLAYLIST_ID = "com.galbenia.app884013.PlaylistManager.extra.PLAYLIST_ID";

          /**
           * Boolean extra that, together with a non-empty filename, makes an expand request save
           * its result afterwards.
           */
          private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galbenia.app884013.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

          /**
           * Last status of this instance; volatile because onDestroy reads it on the main thread
           * while the worker thread writes it.
           */
          private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
          /**
           * Set by a cancel intent on the main thread and checked by the worker after a load and
           * before an expansion; nothing on this instance resets it.
           */
          private volatile boolean cancelled;

          /**
           * Static, so it outlives the service instance; load and expand write it, and expand and
           * save read it.
           */
          private static Playlist currentPlaylist;

          /**
           * Kept in fields so that onStartCommand and onDestroy can mark them cancelled while the
           * worker thread is using them.
           */
          private volatile Playlist.PlaylistLoader loader;
          private volatile Playlist.PlaylistExpander expander;

          /**
           * Assigned in onCreate; every result broadcast goes through it, so results stay inside
           * this app's process.
           */
          private android.support.v4.content.LocalBroadcastManager broadcastManager;

          /**
           * Creates an intent that asks this service to load a playlist file.
           * @param context the calling context
           * @param filename playlist filename
           */
          static Intent createLoadIntent(Context context, final String filename)
          {
                    {
                              // A maximum age of 0 turns off the staleness check in loadPlaylist,
                              // so a load started this way accepts a file of any age, unlike the
                              // one-day default used when the extra is absent.
                              Intent intent = new Intent(ACTION_LOAD, null, context, Audio456996_PlaylistManager.class);
                              intent.putExtra(EXTRA_FILENAME, filename);
                              intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
                              return intent;
                    }
          }

          /**
           * Opens the file, gives up if the open failed or was cancelled, checks the file's age,
           * then reads it; it returns null on every failure and leaves the reason in the status.
           * For example, with maxAgeMillis 86400000 and a file stamped 90000000 ms before now,
           * fileAge is over the limit, so the status becomes STALE and nothing is read. A
           * timestamp in the future gives a negative age and is also STALE.
           */
          private Playlist loadPlaylist(final String filename, long maxAgeMillis)
          {
                    Playlist result = null;
                    // Stored in the field before use, so a cancel arriving during the open or read
                    // can flag this loader.
                    loader = new Playlist.PlaylistLoader();
                    if(loader!=null)
                    {
                              try 
                              {
                                        // The time is taken before opening, so time spent opening
                                        // does not count toward the file's age.
                                        long currentTime = System.currentTimeMillis();
                                        loader.open(this, filename);
                                        // A failed open is recorded as ERROR_LOADING here; a
                                        // cancelled open returns null with the status still
                                        // LOADING, and onHandleIntent then reports the cancel.
                                        if (loader.hasFailed())
                                            setStatus(PlaylistStatus.ERROR_LOADING);
                                        if(loader.isCancelled() || loader.hasFailed())
                                        {
                                                  return null;
                                        }
                                        long fileAge = currentTime - loader.timestamp;
                                        // A maxAgeMillis of zero or less skips this check
                                        // entirely.
                                        if( (maxAgeMillis > 0)&& (fileAge < 0 || fileAge > maxAgeMillis) )
                                        {
                                                  setStatus(PlaylistStatus.STALE);
                                                  return null;
                                        }
                                        result = loader.read(this);
                                        setStatus(PlaylistStatus.FRESH);
                                        // AudioService hears about the new playlist before
                                        // onHandleIntent sends the loaded broadcast.
                                        AudioService.onPlaylistLoaded(result);
                              }
                              catch (FileNotFoundException e)
                              {                                              
                                        // A missing file gets its own status, so the not-loaded
                                        // broadcast can tell it apart from a read error.
                                        setStatus(PlaylistStatus.NOT_FOUND);
                              }
                              catch (IOException e)
                              {   			
                                        e.printStackTrace();
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                              }
                    }
                    return result;
          }

          /**
           * Reads the status saved by setStatus from any context, so callers do not need the
           * service to be running; the result is UNKNOWN when nothing has been saved yet. valueOf
           * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
           */
          static PlaylistStatus getStatus(ContextWrapper context)
          {
                    PlaylistStatus status = PlaylistStatus.UNKNOWN;

                    SharedPreferences settings = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
                    if(settings != null && settings.contains(STATUS))
                    {
                              String statusStr = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                              status = PlaylistStatus.valueOf(statusStr);
                    }
                    return status;
          }

          /**
           * Prefix shared by the action strings, so receivers can match this service's actions by
           * prefix.
           */
          public static String actionPrefix()
          {
                    return "com.galbenia.app884013.Audio456996.PlaylistManager.";
          }

          /**
           * Lets other code supply the playlist that the next expand or save request will use.
           */
          static void setCurrentPlaylist(Playlist playlist)
          {
                    currentPlaylist = playlist;
          }

          /**
           * Writes the playlist through a loader built around it, then broadcasts PLAYLIST_SAVED
           * with the filename. A null playlist, a null or empty filename, or an IOException all
           * end in ERROR_SAVING and an error broadcast; the return after the success broadcast
           * keeps the error path from running as well.
           */
          private void savePlaylist(Playlist playlist, final String filename)
          {       
                    if(playlist != null && filename != null && !"".equals(filename))
                    {
                              {
                                        // While the status is SAVING, onDestroy does not flag this
                                        // loader as cancelled, so a write in progress is not
                                        // stopped.
                                        setStatus(PlaylistStatus.SAVING);
                                        loader = new Playlist.PlaylistLoader(playlist);
                                        if(loader != null)
                                        {
                                                  try {
                                                            loader.write(this, filename);
                                                            setStatus(PlaylistStatus.SAVED);
                                                            //broadcast that the playlist was saved succesfully
                                                            Intent intent = new Intent();
                                                            intent.setAction(BROADCAST_PLAYLIST_SAVED);
                                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                            intent.putExtra(EXTRA_FILENAME, filename);
                                                            broadcastManager.sendBroadcast(intent);
                                                            return;
                                                  } catch(IOException ioEx) {
                                                            ioEx.printStackTrace();
                                                  }
                                        }
                              }
                    }
                    //if we are here something wrong happened, broadcast this
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
          }

          /**
           * Creates the IntentService; the name labels its worker thread.
           */
          public Audio456996_PlaylistManager() 
          {
                    super("Audio456996_PlaylistManager");
          }

          /**
           * Updates the field and saves the name to the preferences file. commit() writes
           * synchronously, so by the time the next broadcast goes out, getStatus in a receiver
           * already returns the new value.
           */
          private void setStatus(PlaylistStatus status)
          {
                    this.status = status;
                    SharedPreferences settings = this.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
                    if(settings!=null)
                    {
                              SharedPreferences.Editor editor = settings.edit();
                              if(editor!=null)
                              {
                                        editor.putString(STATUS, status.name());
                                        editor.commit();
                              }
                    }
          }

          @Override
          public void onCreate()
          {
                    super.onCreate();
                    // Fetched here because broadcasts are sent from onHandleIntent on the worker
                    // thread, which runs only after onCreate.
                    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
          }

          @Override
          public void onDestroy()
          {
                    // During a save the loader is left alone so the write can finish; otherwise an
                    // active load or save is flagged CANCELLED. An expander that has started or is
                    // running is cancelled in both cases.
                    if(status != PlaylistStatus.SAVING)
                    {
                              if(loader != null && (loader.isLoading() || loader.isSaving()) )
                              {
                                        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                              }
                    }
                    if(expander != null && (expander.isStarted() || expander.isRunning()) )
                    {
                              expander.cancel();
                    }
                    super.onDestroy();
          }

          /**
           * The error broadcast carries the current status name so receivers can tell which step
           * failed; filename and id are added only when they are non-null.
           */
          private void broadcastError(final String filename, final String playlistId)
          {       
                    {
                              Intent intent = new Intent();
                              intent.setAction(BROADCAST_ERROR);
                              intent.addCategory(Intent.CATEGORY_DEFAULT);
                              intent.putExtra(EXTRA_STATUS, status.name());
                              if(filename!=null)
                              {
                                        intent.putExtra(EXTRA_FILENAME, filename);
                              }
                              if(playlistId != null)
                              {
                                        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                              }
                              broadcastManager.sendBroadcast(intent);
                    }
          }

          @Override
          public int onStartCommand(Intent intent, int flags, int startId) 
          {
                    // onStartCommand runs on the main thread before the intent is queued, so a
                    // cancel takes effect at once even while the worker is busy with an earlier
                    // request. The cancel intent still goes to super and reaches onHandleIntent,
                    // where it does nothing.
                    if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
                    {
                              cancelled = true;
                              if(loader != null)
                              {
                                        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                              }
                              if(expander != null)
                              {
                                        expander.cancel();
                              }
                              // stopSelf() with no start id stops the service at once; the
                              // IntentService then shuts down its worker looper, so queued
                              // requests that have not started are dropped, and onDestroy here
                              // flags the loader and expander.
                              this.stopSelf();
                    }
                    return super.onStartCommand(intent, flags, startId);
          }

          /**
           * The IntentService calls this method from the default worker thread with
           * the intent that started the service. When this method returns, IntentService
           * stops the service, as appropriate.
           */
          @Override
          protected void onHandleIntent(Intent intent) 
          {
                    {
                              if (intent != null) 
                              {
                                        final String action = intent.getAction();
                                        if (ACTION_LOAD.equals(action)) 
                                        {    	
                                                  Playlist playlist = null;   	
                                                  // LOADING is saved first, so isLoadingOrExpanding
                                                  // returns true for the whole load.
                                                  setStatus(PlaylistStatus.LOADING);

                                                  final String filename = intent.getStringExtra(EXTRA_FILENAME);
                                                  // Default: 1 day
                                                  final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

                                                  // A missing or empty filename fails at once with
                                                  // ERROR_LOADING, without touching any file.
                                                  if(filename == null || "".equals(filename) )
                                                  {
                                                            setStatus(PlaylistStatus.ERROR_LOADING);
                                                            broadcastError(filename, null);
                                                            return;
                                                  }

                                                  playlist = loadPlaylist(filename, maxAgeMillis);

                                                  // Cancellation overrides the result: even if a
                                                  // playlist was read, a cancel flag set in the
                                                  // meantime leads to CANCELLED_LOADING. The expander
                                                  // checked here can be one left over from an earlier
                                                  // expand on this instance.
                                                  if( cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()) )
                                                  {
                                                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                                                            broadcastError(filename, null);
                                                  }
                                                  else if( playlist==null )
                                                  {
                                                            //Broadcast the fact that the playlist was not loaded
                                                            Intent intent_ = new Intent();
                                                            // status.name() here is the reason set by
                                                            // loadPlaylist, such as NOT_FOUND, STALE or
                                                            // ERROR_LOADING, or LOADING if the open reported
                                                            // neither failure nor cancel.
                                                            intent_.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                                            intent_.addCategory(Intent.CATEGORY_DEFAULT);
                                                            intent_.putExtra(EXTRA_STATUS, status.name());
                                                            intent_.putExtra(EXTRA_FILENAME, filename);
                                                            broadcastManager.sendBroadcast(intent_);
                                                  }
                                                  else
                                                  {
                                                            if(playlist != null)
                                                            {
                                                                      Intent intent_ = new Intent();
                                                                      intent_.setAction(BROADCAST_PLAYLIST_LOADED);
                                                                      intent_.addCategory(Intent.CATEGORY_DEFAULT);
                                                                      // currentPlaylist changes only on success, so after
                                                                      // a failed load, later expand or save requests still
                                                                      // use the previous playlist.
                                                                      currentPlaylist = playlist;
                                                                      intent_.putExtra(EXTRA_FILENAME, filename);                    	
                                                                      intent_.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                                                                      broadcastManager.sendBroadcast(intent_);
                                                            }
                                                  }
                                                  return;
                                        }
                                        if (ACTION_EXPAND.equals(action)) 
                                        {
                                                  setStatus(PlaylistStatus.EXPANDING);
                                                  Playlist playlist = null;

                                                  // A local copy of the static field, so the playlist
                                                  // in use stays the same if setCurrentPlaylist is
                                                  // called from another thread during expansion.
                                                  Playlist unexpandedPlaylist = currentPlaylist;

                                                  if(unexpandedPlaylist != null)
                                                  {
                                                            String oldPlaylistId = unexpandedPlaylist.id;
                                                            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                                            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                                            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                                            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                                                            String filename = intent.getStringExtra(EXTRA_FILENAME);
                                                            // A null filename passes the empty check, so the
                                                            // boolean extra alone decides whether to save;
                                                            // savePlaylist then rejects a null filename with
                                                            // ERROR_SAVING.
                                                            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                                                            // A cancel received before this point stops the
                                                            // expansion before any resources are read.
                                                            if(cancelled)
                                                            {
                                                                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                                      broadcastError(null, unexpandedPlaylist.id);
                                                                      return;
                                                            }
                                                            else
                                                            {
                                                                      if(unexpandedPlaylist != null)
                                                                      {
                                                                                Resources resources = this.getResources();
                                                                                if(resources!=null)
                                                                                {
                                                                                          // The expander starts from the old playlist's id and
                                                                                          // title and is kept in the field so a cancel can
                                                                                          // reach it during addTracks.
                                                                                          this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                                                                                          if(expander != null)
                                                                                          {
                                                                                                    // The four arrays are looked up by the resource ids
                                                                                                    // from the intent and passed to addTracks together,
                                                                                                    // in this order.
                                                                                                    String[] queryResultFiles = resources.getStringArray(filesResId); 
                                                                                                    String[] queryResultTitles = resources.getStringArray(titlesResId);
                                                                                                    String[] queryResultDescriptions = resources.getStringArray(descriptionsResId);
                                                                                                    String[] queryResultTrackTypes = resources.getStringArray(trackTypesResId);

                                                                                                    // The metadata and asset folder of the current playlist
                                                                                                    // are carried over to the expanded one.
                                                                                                    expander.metadata = unexpandedPlaylist.metadata;
                                                                                                    // Options, attributes and extras are carried over as
                                                                                                    // well, and all of them are assigned before
                                                                                                    // addTracks and build run.
                                                                                                    expander.options = unexpandedPlaylist.options;
                                                                                                    expander.attributes = unexpandedPlaylist.attributes;
                                                                                                    expander.extras = unexpandedPlaylist.extras;
                                                                                                    expander.pathPrefix = unexpandedPlaylist.folder;

                                                                                                    // build() returns the new playlist; its id is the
                                                                                                    // one broadcast and stored below.
                                                                                                    playlist = expander.addTracks(queryResultFiles,
                                                                                                            queryResultTitles, queryResultDescriptions, queryResultTrackTypes).build(); 
                                                                                          }
                                                                                }
                                                                      }
                                                            }

                                                            // A cancel during expansion throws away the result;
                                                            // oldPlaylistId names the playlist that was being
                                                            // expanded.
                                                            if(expander != null && expander.isCancelled())
                                                            {
                                                                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                                      broadcastError(null, oldPlaylistId);
                                                            }
                                                            else
                                                            {
                                                                      if(playlist != null)
                                                                      {
                                                                                // AudioService receives the expanded playlist before
                                                                                // the broadcast. A requested save runs after the
                                                                                // broadcast in the same call, moving the status from
                                                                                // EXPANDED to SAVING and then to SAVED or
                                                                                // ERROR_SAVING.
                                                                                setStatus(PlaylistStatus.EXPANDED);
                                                                                AudioService.onPlaylistExpanded(playlist);

                                                                                if(playlist!=null)
                                                                                {
                                                                                          Intent intent_ = new Intent();
                                                                                          intent_.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                                                                          intent_.addCategory(Intent.CATEGORY_DEFAULT);
                                                                                          currentPlaylist = playlist;
                                                                                          intent_.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                                                                                          broadcastManager.sendBroadcast(intent_);
                                                                                }
                                                                                if(saveAfterExpanding)
                                                                                {
                                                                                          savePlaylist(playlist, filename);
                                                                                }
                                                                      }
                                                                      else
                                                                      {
                                                                                // A null result without a cancel is reported as an
                                                                                // expansion error, naming the playlist that was
                                                                                // being expanded.
                                                                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                                                                broadcastError(null, oldPlaylistId);
                                                                      }
                                                            }
                                                  }
                                                  else
                                                  {
                                                            // With no current playlist there is nothing to
                                                            // expand, so the error broadcast carries neither a
                                                            // filename nor an id.
                                                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                                                            broadcastError(null, null);
                                                  }
                                                  return;
                                        }
                                        if (ACTION_SAVE.equals(action)) 
                                        {     
                                                  // The status is set before savePlaylist, which sets
                                                  // SAVING again and then a final SAVED or
                                                  // ERROR_SAVING.
                                                  setStatus(PlaylistStatus.SAVING);	
                                                  Playlist playlist = currentPlaylist;
                                                  final String filename = intent.getStringExtra(EXTRA_FILENAME);
                                                  // Saves whatever playlist is current; if it is null,
                                                  // savePlaylist reports ERROR_SAVING.
                                                  savePlaylist(playlist, filename);
                                                  return;
                                        }
                                        if (ACTION_CANCEL.equals(action)) 
                                        {
                                                  // The cancel was already acted on in onStartCommand,
                                                  // so nothing is left to do on the worker thread.
                                                  return;
                                        }
                              }
                    }
          }

          /**
           * Returns the shared playlist, which stays null until a load succeeds or
           * setCurrentPlaylist is called.
           */
          static Playlist getCurrentPlaylist()
          {
                    return currentPlaylist;
          }

          /**
           * These checks read the saved status, so they reflect the last recorded step even when
           * the service is not running.
           */
          static boolean isExpanding(ContextWrapper context)
          {
                    return getStatus(context) == PlaylistStatus.EXPANDING;
          }

          /**
           * True while a load or an expansion is in progress, judged by the saved status alone.
           */
          static boolean isLoadingOrExpanding(ContextWrapper context)
          {
                    PlaylistStatus status = getStatus(context);
                    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
          }
          /**
           * Counts EXPANDING as well as SAVING, because an expand request can end in a save.
           */
          static boolean isSavingOrExpanding(ContextWrapper context)
          {
                    PlaylistStatus status = getStatus(context);
                    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
          }
}
