/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step's status is committed to shared
 * preferences by setStatus, so the static queries such as isExpanding can read it from any context
 * without a service instance. The current playlist lives in a static field that all requests
 * share: a load stores it, an expand reads it and replaces it with the expanded copy, and a save
 * writes out whatever it holds. Cancel requests reach onStartCommand on the main thread and set
 * flags that the worker checks after loading and around expanding.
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

public class Audio457313_PlaylistManager extends IntentService {

	/**
	 * Used for action and broadcast names and returned by getPrefix; the extras are built from
	 * EXTRA_PREFIX instead.
	 */
	private static final String PREFIX = "com.galbenia.app884013.Audio457313.PlaylistManager.";
	
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.galbenia.app884013.PlaylistManager.";
	
	public static final String ACTION_LOAD              = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND            = PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL            = PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE              = PREFIX + "action.SAVE";
	
	public static final String BROADCAST_PLAYLIST_LOADED     = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED      = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR               = PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME                  = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_TITLES_RES_ID             = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID              = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID        = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS         = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID               = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS                    = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Replaced on every load and save; volatile because onStartCommand and onDestroy set its state
	 * from the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader          playlistIo        = null;
	private volatile Playlist.PlaylistExpander        expander          = null;
	
	/**
	 * Set only by a cancel request in onStartCommand; the load and expand paths test it before
	 * reporting a result.
	 */
	private volatile boolean      cancelled                             = false;
	
	/**
	 * Mirrors the value last persisted by setStatus; it is what the broadcasts send as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status                              = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so a playlist loaded by one service instance is still there for an expand or save
	 * handled by a later instance.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Assigned in onCreate, before any intent is handled, and used by every broadcast.
	 */
	private LocalBroadcastManager  broadcastManager = null;
	

	// --------------------------------------------------------------
	
	static Intent loadIntent(Context ctx, String filename) {
		// A max age of 0 turns off the staleness check, because loadPlaylist only tests age when
		// maxAge is above zero. An intent without this extra would get the one-day default
		// instead.
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio457313_PlaylistManager.class);
    	intent.putExtra(Audio457313_PlaylistManager.EXTRA_FILENAME, filename);
    	intent.putExtra(Audio457313_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}
	
	// --------------------------------------------------------------
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		this.playlistIo = new Playlist.PlaylistLoader();
		
		if (this.playlistIo != null) {
			try {
				long now = System.currentTimeMillis();
				this.playlistIo.open(this, filename);
				// A cancelled open that has not failed leaves the status at LOADING, and
				// onHandleIntent then reports the cancellation.
				if (this.playlistIo.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (this.playlistIo.isCancelled() || this.playlistIo.hasFailed())
					return playlist;
				
				// Detect stale playlist
				long age = now - this.playlistIo.timestamp;
				// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the age
				// exceeds maxAge and the playlist is STALE. A timestamp later than now gives a
				// negative age, which is also STALE.
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
				else {
					playlist = this.playlistIo.read(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist before onHandleIntent stores it in
					// loadedPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
						
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	// --------------------------------------------------------------
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// Returns UNKNOWN when no status has been stored yet; valueOf throws if the stored text
		// does not name a PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
				ctx.getSharedPreferences("com.galbenia.app884013.Audio457313.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) 
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	// --------------------------------------------------------------
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	// ----------------------------------------------------------------------
	
	static void setLoadedPlaylist(com.galbenia.app884013.Playlist playlist) {
		loadedPlaylist = playlist;
	}

	// ----------------------------------------------------------------------
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Starts true, so any path that does not finish a write, including a null playlist or an
		// empty filename, ends in ERROR_SAVING.
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistIo = new Playlist.PlaylistLoader(playlist);
			if (this.playlistIo != null) {
				try {
					this.playlistIo.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					error = false;

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Audio457313_PlaylistManager.EXTRA_FILENAME, filename);
					// Sent only after SAVED has been committed, so a receiver that calls
					// readStatus sees the final state.
					this.broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The filename may be null here; broadcastError then leaves the extra out.
			broadcastError(filename, null);
		}
	}
	
	// ----------------------------------------------------------------------
	
    private void setStatus(PlaylistStatus status) {
    	// commit writes synchronously, so readStatus sees the new value as soon as this returns.
    	// The preferences file is the same one readStatus opens.
    	this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.galbenia.app884013.Audio457313.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor ed = sharedPrefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
    }
    
    // --------------------------------------------------------------
    
    private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can tell failures apart by this status, for example CANCELLED_LOADING against
		// ERROR_SAVING.
		intent.putExtra(Audio457313_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) 
			intent.putExtra(Audio457313_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(Audio457313_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		this.broadcastManager.sendBroadcast(intent);
    }
    
    
    // ----------------------------------------------------------------------
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	// --------------------------------------------------------------
	
	static boolean isExpanding(ContextWrapper ctx) {
		// Reads the persisted status, so it works from any context, even while no service instance
		// exists.
		return PlaylistStatus.EXPANDING == readStatus(ctx);
	}
	
	// --------------------------------------------------------------
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		// True while a load or an expand request is in progress, as recorded in preferences.
		PlaylistStatus status = readStatus(ctx);
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}
	
	// --------------------------------------------------------------
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		// True while a save or an expand request is in progress, as recorded in preferences.
		PlaylistStatus status = readStatus(ctx);
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}
	
	// --------------------------------------------------------------
	    
    public Audio457313_PlaylistManager() {
        super("Audio457313_PlaylistManager");
    }
   
	// --------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	// --------------------------------------------------------------
    
    @Override
    public void onDestroy() {
    	
    	// Stop any load still in progress
    	if (this.status != PlaylistStatus.SAVING &&
    			this.playlistIo != null && (this.playlistIo.isLoading() || this.playlistIo.isSaving())) {
    		// Leaves an active save running when the status is SAVING. Otherwise the loader is
    		// marked cancelled, and the worker thread sees this through isCancelled.
    		this.playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	
    	// Stop any expansion still in progress
    	if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
    		// The expander reports this later through isCancelled, which the expand path checks
    		// after building.
    		this.expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
	// --------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform can deliver a null intent when it restarts the service; it is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
    			// Written first so that isLoadingOrExpanding reports true for the whole load.
    			setStatus(PlaylistStatus.LOADING);
    			
    			String filename = intent.getStringExtra(Audio457313_PlaylistManager.EXTRA_FILENAME);
    			// Defaults to one day
    			long maxAge = intent.getLongExtra(Audio457313_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
    			// A null or empty filename fails at once with ERROR_LOADING and never opens a
    			// file.
    			if (filename != null && !"".equals(filename)) {
    			
	    			Playlist playlist = loadPlaylist(filename, maxAge);
	    			
	    			// Cancellation may come from the flag, from the loader state or from the
	    			// expander state, each set in onStartCommand or onDestroy. It is tested before
	    			// the result, so a playlist that was read still counts as cancelled.
	    			if (cancelled || (this.playlistIo != null && this.playlistIo.isCancelled()) ||
	    					(this.expander != null && this.expander.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	    				return;
	    			}
	    			
	    			if (playlist != null) {
		            	if (playlist != null) {
		    				Intent loadedBroadcast = new Intent();
		    				loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		    				loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    				// Stored before the broadcast is sent, so a receiver that calls
		    				// getLoadedPlaylist gets this playlist.
		    				loadedPlaylist = playlist;
		    				loadedBroadcast.putExtra(Audio457313_PlaylistManager.EXTRA_FILENAME, filename);
		    				loadedBroadcast.putExtra(Audio457313_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		    				this.broadcastManager.sendBroadcast(loadedBroadcast);
		            	}
	    			  
		    		}
	    			else {
	    				Intent notLoadedBroadcast = new Intent();
	    				notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    				notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    				// Here the status is STALE, NOT_FOUND or ERROR_LOADING, which tells
	    				// receivers why nothing was loaded.
	    				notLoadedBroadcast.putExtra(Audio457313_PlaylistManager.EXTRA_STATUS, this.status.name());
	    				notLoadedBroadcast.putExtra(Audio457313_PlaylistManager.EXTRA_FILENAME, filename);
	    				this.broadcastManager.sendBroadcast(notLoadedBroadcast);
	    			}
	    			
    			}
    			else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    				
    			}
            }
            else if (ACTION_EXPAND.equals(action)) {
    			// Written before the loaded playlist is checked, so the expand queries report true
    			// at once.
    			setStatus(PlaylistStatus.EXPANDING);
    			Playlist playlist = getLoadedPlaylist();
    			if (playlist != null) {
    				String playlistID = playlist.id;
	    			Playlist newPlaylist = null;
	        		int filesResID = intent.getIntExtra(Audio457313_PlaylistManager.EXTRA_FILES_RES_ID, 0);
	        		int titlesResID = intent.getIntExtra(Audio457313_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResID = intent.getIntExtra(Audio457313_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResID = intent.getIntExtra(Audio457313_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
	        		String filename = intent.getStringExtra(Audio457313_PlaylistManager.EXTRA_FILENAME);
	    			// An empty filename turns saving off. A null filename still reads the flag,
	    			// and savePlaylist then rejects it with ERROR_SAVING.
	    			boolean saveAfterExpand = ("".equals(filename) ?
	    					false : intent.getBooleanExtra(Audio457313_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
	    			// A cancel that arrived before expansion starts ends the request without
	    			// building anything.
	    			if (cancelled) {
	    				newPlaylist = null;
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlist.id);
	    				return;
	    			}
	    			else if (playlist != null) {
		    			Resources res = this.getResources();
		    			if (res != null) {
				        	// The expander keeps the current playlist's id and title and is given
				        	// its metadata, options, attributes and extras, so the expanded
				        	// playlist carries them over.
				        	this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		    				if (this.expander != null) {
						        String[] filesArray = res.getStringArray(filesResID);
						        String[] titlesArray = res.getStringArray(titlesResID);
						        String[] descriptionsArray = res.getStringArray(descriptionsResID);
						    	String[] trackTypesArray = res.getStringArray(trackTypesResID);
						    	this.expander.metadata = playlist.metadata;
						    	this.expander.options = playlist.options;
						    	this.expander.attributes = playlist.attributes;
						    	this.expander.extras = playlist.extras;
						    	
						        // The four arrays are passed together as parallel lists of track
						        // data.
						        newPlaylist = this.expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
		    				}
		    			}
	    			}
	    			
	    			// Catches a cancel that arrived while the tracks were being built.
	    			if (this.expander != null && this.expander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistID);
	    				return;
	    			}
	    			
	    			if (newPlaylist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				
	    				// AudioService is notified before the expanded playlist replaces the
	    				// stored one and is broadcast.
	    				AudioService.onPlaylistExpanded(newPlaylist);
	    				
	    				if (newPlaylist != null) {
	    					Intent expandedBroadcast = new Intent();
	        				expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        				expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    					// Replacing the shared playlist means a later SAVE request writes the
	    					// expanded version.
	    					loadedPlaylist = newPlaylist;
	        				expandedBroadcast.putExtra(Audio457313_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
	        				this.broadcastManager.sendBroadcast(expandedBroadcast);
	    				}
	    				
	    				// The save runs on the same worker thread, so SAVED or ERROR_SAVING
	    				// follows EXPANDED.
	    				if (saveAfterExpand) 
	    					savePlaylist(newPlaylist, filename);
	    			}
	    			else {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, playlistID);
	    			}
    			}
    			else {
    				// No playlist is loaded, so the error broadcast carries neither a filename nor
    				// an id.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
            }
            else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			String filename = intent.getStringExtra(Audio457313_PlaylistManager.EXTRA_FILENAME);
    			// Saves whatever the static field holds; if it is null, savePlaylist reports
    			// ERROR_SAVING.
    			savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }
    
    // ----------------------------------------------------------------
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy.
        if (intent != null) {
	        String action = intent.getAction();
	        
	        if (ACTION_CANCEL.equals(action)) {
	        	// NOTE: Canceling the Service does not cancel the thread it spawned. So need to flag it ourselves
	        	this.cancelled = true;
	        	if (this.playlistIo != null) 
	        		this.playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        	if (this.expander != null) 
	        		this.expander.cancel();
	        	// Stopping the service also runs onDestroy, which repeats the cancellation for any
	        	// loader or expander still active.
	        	stopSelf();
	        }
        }
        
        // Every intent, a cancel included, is still passed on to the queue; a queued cancel does
        // nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
