/*
 * Runs playlist work off the main thread as an IntentService: it loads a playlist file, expands
 * the in-memory playlist with tracks from string-array resources, saves it, or cancels. Each step
 * writes a PlaylistStatus both to a volatile field and to private SharedPreferences, so other
 * components can poll it through readStatus and the isX helpers. Results go out as local
 * broadcasts carrying the filename, playlist id or status name, and AudioService is told when a
 * load or expand succeeds. The static currentPlaylist links the actions: a successful load or
 * expand replaces it, and expand and save work on whatever it holds.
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

public class Audio456986_PlaylistManager extends IntentService {
	
	private static final String PREFS_NAME = "com.galbenia.app884013.Audio456986.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	public static final String ACTION_LOAD_PLAYLIST = "com.galbenia.app884013.Audio456986.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.galbenia.app884013.Audio456986.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.galbenia.app884013.Audio456986.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL_OPERATION = "com.galbenia.app884013.Audio456986.PlaylistManager.action.CANCEL";
	
	public static final String PARAM_PLAYLIST_FILENAME = "com.galbenia.app884013.PlaylistManager.extra.FILENAME";
	
	// Defaults to expiring after 24 hrs.
	public static final String EXTRA_PLAYLIST_MAX_AGE		= "com.galbenia.app884013.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * NOT_LOADED and ERROR carry the status name under PARAM_PLAYLIST_STATUS, LOADED and EXPANDED
	 * carry the playlist id, and LOADED and SAVED carry the filename.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galbenia.app884013.Audio456986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED		= "com.galbenia.app884013.Audio456986.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED	= "com.galbenia.app884013.Audio456986.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED			= "com.galbenia.app884013.Audio456986.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR										= "com.galbenia.app884013.Audio456986.PlaylistManager.broadcast.ERROR";

	public static final String PARAM_PLAYLIST_ID				= "com.galbenia.app884013.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PARAM_PLAYLIST_STATUS			= "com.galbenia.app884013.PlaylistManager.extra.STATUS";

	/**
	 * Ids of four string-array resources read during expand; a missing extra gives id 0.
	 */
	public static final String PARAM_FILES_RES_ID				= "com.galbenia.app884013.PlaylistManager.extra.FILES_RES_ID";
	public static final String PARAM_TRACK_TYPES_RES_ID	= "com.galbenia.app884013.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PARAM_TITLES_RES_ID			= "com.galbenia.app884013.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PARAM_DESCRIPTIONS_RES_ID= "com.galbenia.app884013.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String PARAM_SAVE_AFTER_EXPAND	= "com.galbenia.app884013.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Local broadcaster. */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * A null sentinel: results are compared to it to tell "no playlist" from success.
	 */
	private static final Playlist DEFAULT_PLAYLIST = null;

	/**
	 * Static, so it outlives a single service instance; it is what getCurrentPlaylist returns and
	 * what expand and save operate on.
	 */
	private static Playlist currentPlaylist = DEFAULT_PLAYLIST;

	/** Default status. */
	private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;

	/** Current status. */
	private volatile PlaylistStatus status = DEFAULT_STATUS;

	/** File loader for long running operation. */
	private volatile Playlist.PlaylistLoader loader;

	/** File expander for long running operation. */
	private volatile Playlist.PlaylistExpander expander;

	/** Flag to signal that the active operation was cancelled and should stop. */
	private volatile boolean cancelled;

	public Audio456986_PlaylistManager() {
		super("Audio456986_PlaylistManager");
	}
	/**
	 * Sets max age to 0, which makes loadPlaylist skip its age check, so a load started through
	 * this helper accepts a file of any age; without the extra, onHandleIntent would use 24 hours.
	 */
	static Intent createLoadIntent(Context me, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, me, Audio456986_PlaylistManager.class);
		intent.putExtra(PARAM_PLAYLIST_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_MAX_AGE, (long) 0);

		return intent;
	}

	/**
	 * Returns null if the file is missing, stale, cancelled, failed or unreadable; the status
	 * records which. A loader that is cancelled without throwing leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = Audio456986_PlaylistManager.DEFAULT_PLAYLIST;

		// Kept in the field, not a local, so onStartCommand and onDestroy can mark it cancelled
		// from the main thread while open or read runs.
		loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long loadedAt = loader.timestamp;
					long age = now - loadedAt;
					// Example: with the 24-hour limit of 86,400,000 ms and a file stamped
					// 90,000,000 ms ago, age exceeds the limit and the result is STALE; a
					// timestamp later than now gives a negative age and is also STALE.
					if (maxAgeMillisecs > 0) {
						if (age < 0 || age > maxAgeMillisecs) {
							// Too old
							setStatus(PlaylistStatus.STALE);
							return Audio456986_PlaylistManager.DEFAULT_PLAYLIST;
						}
					}
					// Only this path returns a non-null playlist; FRESH is set before AudioService
					// is notified.
					result = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught ahead of IOException, its superclass, or
				// this NOT_FOUND branch could never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns the status last persisted by setStatus, or UNKNOWN when none was stored; the stored
	 * string is a constant's name(), so valueOf maps it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper me)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = me.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	/**
	 * Returns the preferences name with a trailing dot appended, not the exact name that
	 * readStatus and setStatus open.
	 */
	public static String getPrefsName()
			{
				return String.format("%s.", PREFS_NAME);
			}
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips writing and falls to the ERROR_SAVING
		// path below, as does an IOException from write.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The writer takes over the loader field, which onDestroy and onStartCommand inspect.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null){
				return;
			}

			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra(PARAM_PLAYLIST_FILENAME, filename);

				broadcaster.sendBroadcast(intent);

				// Only a completed write reaches here; returning skips the error path.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);

		// The error broadcast reports ERROR_SAVING, since setStatus ran first.
		sendError(filename, null);
	}

	/**
	 * commit writes synchronously on the calling thread, so a receiver that calls readStatus after
	 * a later broadcast sees the status set before it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers set the failing status first; a null filename or id is
	 * left out of the intent.
	 */
	private void sendError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(PARAM_PLAYLIST_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(PARAM_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * isLoading and isSaving both count EXPANDING, so during expansion all three helpers report
	 * true.
	 */
	static boolean isLoading(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster needs the service as a Context, which is ready by the time onCreate
		// runs.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// On teardown a loader still loading or saving is marked CANCELLED unless the status is
		// SAVING; an expander that is running or not yet started is cancelled.
		if (!(this.status == PlaylistStatus.SAVING || this.loader == null)) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (!(this.expander == null)) {
			if (expander.isRunning() || !expander.isStarted()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PARAM_PLAYLIST_FILENAME);
				// An absent extra means 24 × 60 × 60 × 1000 = 86,400,000 ms; an explicit 0 from
				// createLoadIntent turns off the age check.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE, (long) 24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loading, because loadPlaylist returns normally when its loader was
				// cancelled; this reports CANCELLED_LOADING even if a playlist was read.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}
				if (playlist != DEFAULT_PLAYLIST) {
					if (playlist != DEFAULT_PLAYLIST) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// The loaded playlist becomes the shared current playlist before the
						// broadcast goes out, so receivers calling getCurrentPlaylist get it.
						Audio456986_PlaylistManager.currentPlaylist = playlist;

						broadcast.putExtra(PARAM_PLAYLIST_FILENAME, filename);
						broadcast.putExtra(PARAM_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// The status is NOT_FOUND, STALE, ERROR_LOADING, or still LOADING after a
					// silent cancel.
					broadcast.putExtra(PARAM_PLAYLIST_STATUS, status.name());
					broadcast.putExtra(PARAM_PLAYLIST_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the current playlist, so a load or setCurrentPlaylist must
				// come first; with none it ends in ERROR_EXPANDING.
				Playlist pl = Audio456986_PlaylistManager.currentPlaylist;

				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}

				String playlistId = pl.id;

				playlist = DEFAULT_PLAYLIST;

				final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
				final int descrsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(PARAM_PLAYLIST_FILENAME);
				boolean saveAfterExpand = false;
				// A null filename also passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpand = intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPAND, false);
				}

				// The flag set by onStartCommand on the main thread is checked once, before any
				// resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, pl.id);
					return;
				} else if (pl != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander copies the source playlist's metadata, options, attributes,
						// extras and folder, then appends tracks from the four parallel arrays
						// before build.
						expander = new Playlist.PlaylistExpander(pl.id, pl.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descrs = resources.getStringArray(descrsResId);
							String[] types = resources.getStringArray(typesResId);

							expander.metadata = pl.metadata;
							expander.options = pl.options;
							expander.attributes = pl.attributes;
							expander.extras = pl.extras;
							expander.pathPrefix = pl.folder;
							playlist = expander.addTracks(files, titles, descrs, types).build();
						}
					}
				}
				// Checked after build, so a cancel during addTracks or build is reported as
				// CANCELLED_EXPANDING whatever build returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
					return;
				}

				// Status order on success: EXPANDED, then, with saveAfterExpand, SAVING and then
				// SAVED or ERROR_SAVING.
				if (playlist != DEFAULT_PLAYLIST) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != DEFAULT_PLAYLIST) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						Audio456986_PlaylistManager.currentPlaylist = playlist;

						broadcast.putExtra(PARAM_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					if (saveAfterExpand) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);

					return;
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever playlist is current; if there is none, the result is
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(PARAM_PLAYLIST_FILENAME);

				savePlaylist(Audio456986_PlaylistManager.currentPlaylist, filename);

				return;
			} else if (ACTION_CANCEL_OPERATION.equals(action)) {
			}
		}
	}

  /**
   * Runs on the main thread for each delivered intent, before IntentService queues it. Cancel is
   * handled here because onHandleIntent takes one intent at a time on its worker, so a queued
   * cancel would run only after the operation it meant to stop; that is why its cancel branch is
   * empty.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL_OPERATION.equals(action)) {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null)
          expander.cancel();
        // stopSelf asks the service to stop; onDestroy then cancels any loader or expander still
        // active.
        stopSelf();
      }
    }

    // Every intent, cancel included, is still passed on to be queued.
    return super.onStartCommand(intent, flags, startId);
  }

}
