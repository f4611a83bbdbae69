/*
 * Plays one playlist at a time through a single MediaPlayer on the main thread. Commands arrive as
 * start intents or through the bound setters, and every change of state, track, title, position or
 * error goes out as a local broadcast. Playback is asynchronous: play picks an index, startTrack
 * resets and prepares the player, onPrepared starts it, and onCompletion or onError move along the
 * list. The static instance lets the playlist manager's worker thread hand over lists by posting
 * to the main thread.
 */
package com.galbenia.app884013;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The audio screens bind to it for its state,
 * start it with the action intents below, and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PREFIX = "com.galbenia.app884013.audio.action.";
	private static final String BROADCAST_PREFIX = "com.galbenia.app884013.broadcast.";
	private static final String EXTRA_PREFIX = "com.galbenia.app884013.extra.";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	private static final String CHANNEL_ID = "com.galbenia.app884013.audio.PLAYBACK";
	private static final int NOTIFICATION_ID = 884013;

	/**
	 * The running service, for the static hooks the playlist managers call; null when none runs.
	 */
	private static volatile AudioService instance;

	/**
	 * Consecutive playback errors. The screens reset it before each command; once it exceeds the
	 * playlist size a failing list stops instead of skipping on forever.
	 */
	int errorCount;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Created lazily by startTrack, reset between tracks and released only in onDestroy.
	 */
	private MediaPlayer player;
	private Playlist playlist;
	/**
	 * The item loaded in the player, which may differ from the playlist's current item after the
	 * screen hands over a rebuilt list.
	 */
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * The title, or the uri when the title is empty. A stop keeps it until the next track starts.
	 */
	private String nowPlayingText = "";
	/**
	 * Kept for the screens, which always clear it; nothing here resumes playback by itself.
	 */
	private boolean resumePending;
	/**
	 * A cold PLAY waiting for the manager to load this playlist id.
	 */
	private String pendingPlaylistId;
	/**
	 * The index to play once the pending list arrives; it means something only while
	 * pendingPlaylistId is set.
	 */
	private int pendingTrackIndex;

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/**
	 * The loader's hook, on the manager's worker thread. It completes a cold PLAY waiting for this
	 * playlist; the list is handed over on the main thread, where the player lives.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		// A null list is ignored, and a cold PLAY then stays pending.
		if (loaded == null) {
			return;
		}

		// A fresh main-looper Handler, since this static hook may run when no service exists.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;

				// Only the awaited id is taken; any other load, or one arriving after the service
				// is gone, is dropped. Example: a cold PLAY for id X at index 3, then X loads,
				// giving setPlaylist(X) and play(3).
				if (service != null && service.pendingPlaylistId != null
						&& service.pendingPlaylistId.equals(loaded.id)) {
					// Cleared first, so a second load of the same id does not restart playback.
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.play(service.pendingTrackIndex);
				}
			}
		});
	}

	/**
	 * The expander's hook, on the manager's worker thread, with the expanded list. A service that
	 * holds the same playlist takes the expanded tracks on the main thread.
	 */
	static void onPlaylistExpanded(final Playlist expanded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;

				if (service != null && service.playlist != null && expanded.id.equals(service.playlist.id)) {
					// The repeat and shuffle choices on the held list win over those of the
					// expanded copy.
					expanded.repeatMode = service.playlist.repeatMode;
					expanded.shuffleMode = service.playlist.shuffleMode;
					// The player and currentItem are untouched, so the current track keeps playing
					// even if it now sits at another index.
					service.setPlaylist(expanded);
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onDestroy clears it only while it still points at this service.
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null ? intent.getAction() : null);

		if (ACTION_PLAY.equals(action)) {
			// Defaults to 0; play corrects an index outside the list.
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

			// A held playlist is used as it is, and PLAYLIST_ID is then ignored even if it names
			// another list. Without a list and without all three cold-start extras, the PLAY does
			// nothing.
			if (playlist != null) {
				play(index);
			} else if (intent.hasExtra(EXTRA_PREFIX + "PLAYLIST_ID")
					&& intent.hasExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX") && loadIntent != null) {
				// Started cold from a PendingIntent: the manager loads the saved list and hands it
				// over through onPlaylistLoaded.
				pendingPlaylistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
				pendingTrackIndex = index;

				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled intent will never load anything, so the pending request is
					// dropped.
					pendingPlaylistId = null;
					e.printStackTrace();
				}
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// A false result from next leaves playback as it is.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				// previous reports nothing back; play runs on whatever index the list then holds.
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}

		// If the system kills the process, the service is not restarted on its own.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}

		// Only this handler's callbacks are removed; the static hooks post through their own
		// Handler and then find instance null.
		handler.removeCallbacksAndMessages(null);
		stopForeground(true);

		if (player != null) {
			player.release();
			player = null;
		}

		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Only the reference changes: the loaded track keeps playing, and the list's playerState is
	 * synced to the current state.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;

		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	public void setResumePending(boolean resumePending) {
		this.resumePending = resumePending;
	}

	/**
	 * Milliseconds, the unit of getDuration(); ignored until the track is prepared.
	 */
	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);

			Intent intent = broadcastIntent("POSITION_CHANGED");

			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
			send(intent);
		}
	}

	public int getCurrentPosition() {
		return (isPrepared() ? player.getCurrentPosition() : -1);
	}

	public int getDuration() {
		return (isPrepared() ? player.getDuration() : -1);
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * The player holds a prepared track only while playing or paused.
	 */
	public boolean isPrepared() {
		return (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused));
	}

	/**
	 * True when the current track comes from the network rather than from the app's assets.
	 */
	public boolean isStreaming() {
		AudioItem item = currentItem;

		// A live stream counts even when its uri is not http or https.
		return (item != null && (item.isRemote() || (item.type != null && item.type.isLiveStream())));
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * Plays the playlist's track at index; an index outside the list falls back to the current
	 * track, then the first. A paused track resumes, and one already playing or preparing goes on.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}

		if (!playlist.isValidIndex(index)) {
			// Example: in a 5-track list whose current index 2 is valid, an index 7 that
			// isValidIndex rejects plays track 2; with the current index also invalid, it plays
			// track 0.
			index = (playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0);
		}

		AudioItem item = playlist.getItem(index);
		// Compared before setCurrentIndex, so TRACK_CHANGED goes out only when the list position
		// moves.
		boolean indexChanged = (index != playlist.getCurrentIndex());

		playlist.setCurrentIndex(index);

		if (indexChanged) {
			send(broadcastIntent("TRACK_CHANGED"));
		}

		// An identity test on the loaded item: the same object stays loaded, a paused one resumes,
		// and a preparing one is left to finish.
		if (item == currentItem && state != PlaybackState.Stopped) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}

			return;
		}

		startTrack(item);
	}

	/**
	 * Loads an item into a reset player and prepares it asynchronously; onPrepared starts it.
	 */
	private void startTrack(AudioItem item) {
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}

		// reset returns the player to the idle state that setDataSource requires, whatever it was
		// doing before.
		player.reset();
		// Set before the source is opened, so failed can name this item if the source is refused.
		currentItem = item;
		nowPlayingText = (item.title != null && item.title.length() > 0 ? item.title : item.uri);

		try {
			if (item.isAsset()) {
				String folder = (playlist != null ? playlist.folder : null);
				// Example: folder "pl1" and uri "a.mp3" open the asset "pl1/a.mp3"; without a
				// folder the uri is the asset path.
				String path = (folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
				AssetFileDescriptor fd = getAssets().openFd(path);

				try {
					// The offset and length pick this entry out of the packed asset data.
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}

			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A missing asset, an unreadable uri or a player refusing the source.
			e.printStackTrace();
			// failed reports the error and may already start the next track, so nothing below may
			// run.
			failed();

			return;
		}

		setState(PlaybackState.Preparing);

		Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");

		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
		send(intent);
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		if (player != null) {
			player.reset();
		}

		currentItem = null;
		setState(PlaybackState.Stopped);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A track that prepares ends the run of errors, so errorCount counts only consecutive
		// failures.
		errorCount = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A false result from next means the list has nothing more to play, and playback stops.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			int index = playlist.getCurrentIndex();

			// Repeating one track would otherwise find it already loaded.
			currentItem = null;
			play(index);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		failed();

		// Returning true marks the error as handled, so the player does not also call
		// onCompletion.
		return true;
	}

	/**
	 * Reports a track that could not be played and stops. While fewer errors in a row than the
	 * list has tracks have occurred, playback moves on to the next track as at its end.
	 */
	private void failed() {
		AudioItem item = currentItem;
		String name = (item == null ? "" : (item.title != null && item.title.length() > 0 ? item.title : item.uri));
		Intent intent = broadcastIntent("ERROR");

		errorCount++;

		if (player != null) {
			player.reset();
		}

		currentItem = null;
		// Stopped first: the screens clear the title on Stopped, then show the error in its place.
		setState(PlaybackState.Stopped);
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", "Unable to play " + name);
		send(intent);

		// Example: in a 3-track list where every track fails, the first two errors may move on;
		// the third leaves errorCount at 3, not below the size, so next is never asked and
		// playback stays stopped.
		if (playlist != null && errorCount < playlist.size() && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			play(playlist.getCurrentIndex());
		}
	}

	/**
	 * Records and broadcasts a state change, and keeps the service in the foreground only while a
	 * track is playing.
	 */
	private void setState(PlaybackState newState) {
		state = newState;

		if (playlist != null) {
			playlist.playerState = newState;
		}

		// Preparing leaves the foreground state as it was, so passing from one playing track to
		// the next keeps the notification up.
		if (newState == PlaybackState.Playing) {
			startForeground(NOTIFICATION_ID, buildNotification());
		} else if (newState != PlaybackState.Preparing) {
			stopForeground(true);
		}

		Intent intent = broadcastIntent("STATE_CHANGED");

		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
		send(intent);
	}

	/**
	 * An ongoing notification whose tap reopens the screen that owns the playlist: the screens name
	 * their playlists after their own class.
	 */
	private android.app.Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

			if (manager != null) {
				// Creating a channel whose id already exists adds no second channel.
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Audio playback",
						NotificationManager.IMPORTANCE_LOW));
			}
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setOngoing(true);

		if (playlist != null && playlist.id != null) {
			Intent intent = new Intent();

			// playlist.id is used as an activity class name in this package, and
			// FLAG_ACTIVITY_SINGLE_TOP reuses that screen when it is already on top.
			intent.setClassName(this, playlist.id);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("fromNotification", true);
			// FLAG_IMMUTABLE is only defined from API 23, hence the version check.
			builder.setContentIntent(PendingIntent.getActivity(this, IdGenerator.next(), intent,
					PendingIntent.FLAG_UPDATE_CURRENT
							| (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
		}

		return builder.build();
	}

	private static Intent broadcastIntent(String name) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);

		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
		// category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
