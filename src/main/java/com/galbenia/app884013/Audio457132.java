/*
 * An Android screen that shows one playlist of audio tracks with play, pause, previous, next,
 * seek, shuffle and repeat controls, and drives a bound playback service and a bound
 * download-cache service. The playlist is loaded or rebuilt from resource arrays by a playlist
 * manager service, whose results come back as local broadcasts; PlaylistManagerReceiver adopts
 * each new list and hands it to the playback service. Shuffle and repeat choices are kept in
 * shared preferences and copied into both the screen's list and the service's list. A long press
 * on a track offers track info (a progress dialog, then an info dialog), setting the track as
 * ringtone, notification or alarm once write-settings and storage permissions are granted,
 * sharing, and cache actions. A background CacheSyncTask brings each cache entry's state in line
 * with the files on disk and with what the player is doing.
 */
package com.galbenia.app884013;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control buttons and as the list adapter's listener for track
 * taps and per-track context menus.
 */
@SuppressWarnings("FieldCanBeLocal")
public class Audio457132 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener {
	/**
	 * Returned as this screen's analytics type; analyticsEvent lower-cases it into "audio_event".
	 */
	private static final String ANALYTICS_EVENT = "Audio";
	/**
	 * File name given to the playlist manager for every load, save and expand request, and used to
	 * build the reload intent that cache-and-play attaches.
	 */
	private static final String SAVE_FILENAME = "Audio457132_playlist.json";
	/**
	 * Path prefix given to every playlist expander built here, so expanded lists are stored under
	 * this screen's own prefix.
	 */
	private static final String PLAYLIST_MANAGER_PREFIX = "Audio457132/playlist_884013_686881_457132";
	/**
	 * Set as the cache service's current file when it connects; a second file is then merged into
	 * it with loadAndMerge.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	private static boolean sEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBinding is set as soon as
	 * bindService is called; onStop unbinds when either is set, so a bind still in flight is also
	 * undone.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Null until the binder connects and again after onDestroy, so nearly every use checks it
	 * first.
	 */
	private AudioService audioService;
	/**
	 * The cache service and its bound flag are cleared together in onStop, which makes any later
	 * cache action fall back to starting the service with an intent.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync task runs: startCacheSync cancels the old one before making a new one, and
	 * onStop and prepareTrackInfoDialog cancel it.
	 */
	private Audio457132.CacheSyncTask cacheTask;

	/**
	 * Inflated by onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, restored with a posted scrollTo so it applies after
	 * layout; reset to 0 for newly fetched info.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the info dialog; all are written to and read back from the saved state under
	 * keys that begin with "TrackInfo".
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; it survives recreation as
	 * the parcelable "GettingTrackInfo" so the fetch can be restarted.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	CacheTaskRunner currentTask;
	/**
	 * Compared by isNewBadHtml: a live stream's server info is fetched only when its uri differs
	 * from this value.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays can be expanded by the playlist manager; it decides whether
	 * onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set false in onCreate and cleared after any auto-play attempt, so a pending auto-play fires
	 * at most once.
	 */
	private boolean autoPlayPending;
	private boolean retainedInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was asked for before the menu item existed;
	 * onCreateOptionsMenu then starts it.
	 */
	private boolean startProgress;
	/**
	 * Decides whether the refresh menu item is kept; it is true only for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * Mirror of the title view's text, compared with the no_track string to tell a placeholder
	 * from a real title.
	 */
	private String statusText;
	/**
	 * -1 means unset; onCreate replaces it with the app's default source, which names the app in
	 * share text when a track has no description.
	 */
	int sourceId = -1;
	boolean showingTrackInfo;
	/**
	 * This screen's list; isPlaybackActive compares it with the service's list by isSameAs to
	 * decide whether the controls reflect this screen.
	 */
	private Playlist playlist;
	private AudioCacheControl pendingTask;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Pending ringtone request: the code is 1, 2 or 3 for ringtone, notification or alarm, and the
	 * action is the track index; -1 in both means nothing is pending. Both survive recreation.
	 */
	private int permissionRequestCode = -1;
	private int permissionAction = -1;

	/**
	 * Read from the podcast preferences in onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private int toolbarColor;

	/**
	 * One Toast is reused so a new message replaces the one on screen rather than queuing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * Starting tints, kept until applyThemeColors replaces them; the shuffle and repeat indicators
	 * use the secondary one.
	 */
	private int tintColor = -536870913;
	private int tintColorSecondary = -536870913;

	/**
	 * Each flag gates one entry of the track context menu and also its handling in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;

	private boolean shareAllowed = true;
	private boolean showShareItem = true;

	/**
	 * Flipped on each blink run so the current-time view alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean timeBlinkVisible = false;
	private BlinkController blinker = new BlinkController(new Runnable() {

		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((timeBlinkVisible ? View.VISIBLE : View.INVISIBLE));
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * Created on the thread that builds the activity; fetch results post dialog changes through
	 * it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" launch extra, or -1 when none; it is consumed by
	 * refreshList or the service connection.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text. With title "Song", artist "A", no album and year "1999", this gives
	 * "Song (A, 1999)", and a remote item adds a space and its uri. An item without a title falls
	 * back to its uri, and a null item to an empty description. A non-empty result is wrapped in
	 * listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				description = item.title;

				// The parenthesised part holds whichever of artist, album and year are present,
				// comma-separated in that order; with only a year, "Song" becomes "Song (1999)".
				if (haveArtist || haveAlbum || haveYear) {
					description += " (";

					if (haveArtist) {
						description += artist;

						if (haveAlbum) {
							description += ", " + album;

						}

						if (haveYear) {
							description += ", " + year;

						}
					} else if (haveAlbum) {
						description += album;

						if (haveYear) {
							description += ", " + year;

						}
					} else if (haveYear) {
						description += year;

					}

					description += ")";
				}

				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";

					}

					description += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				description = item.uri;

			}
		}

		// An empty result is returned unwrapped so callers can test its length and fall back to
		// the app name.
		return (description.length() > 0 ? getString(R.string.listening_to, description) : description);
	}

	/**
	 * Request codes 1, 2 and 3 match those passed by setRingtoneWithPermission; permissionAction
	 * still holds the track index chosen from the menu.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionAction, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionAction, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionAction, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				break;
		}

		// The pending request is cleared in every case, whether the permission was granted, denied
		// or the code was not one of this screen's.
		permissionRequestCode = -1;
		permissionAction = -1;
	}

	/**
	 * Reads "REPEAT_MODE", defaulting to OFF; a stored name that is not a RepeatMode constant
	 * makes valueOf throw. The playlist and service fallbacks apply only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode result = (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name())) : null);

		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;

			} else if (audioService != null) {
				result = audioService.getRepeatMode();

			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Same lookup as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode result = (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;

			} else if (audioService != null) {
				result = audioService.getShuffleMode();

			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Asks the playlist manager to load the saved list no older than the given age; the outcome
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast for PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent intent = new Intent("com.galbenia.app884013.Audio457132.PlaylistManager.action.LOAD", null, this,
				Audio457132_PlaylistManager.class);

		intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME", SAVE_FILENAME);
		intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	// Fills the track info fields from an item and, for live streams, its server metadata.
	private void setTrackInfo(AudioItem item, LoadedResult info) {
		String shoutcast;

		// With server info the title becomes the item title, two line breaks and the current song,
		// e.g. "Radio", blank line, "Song"; the status line reads online when serverStatus is
		// nonzero and offline when it is 0.
		if (info != null && info != LoadedResult.empty()) {
			String newline = System.getProperty("line.separator");

			trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle()
					: item.title);
			shoutcast = new StringBuilder()
					.append(getString(info.serverStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							info.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							info.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate, info.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always emptied here, so onPrepareDialog hides those three
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then on the handler swaps progress dialog 3 for info dialog
	 * 2, starting scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final LoadedResult result) {
		currentTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				public void run() {
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Forgets the finished fetch, as showTrackInfo does before the dialog.
	 */
	void resetTrackInfo() {
		currentTask = null;
		pendingItem = null;
	}

	/**
	 * The new info opens at the top of the dialog.
	 */
	void updateTrackInfoDisplay() {
		trackInfoScrollY = 0;
	}

	/**
	 * Stops the cache sync, which would otherwise queue downloads while the dialog is up.
	 */
	void prepareTrackInfoDialog() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the cache service maps it to.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return (cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists());
	}

	// Hands a newly loaded playlist to the audio service, keeping the track it is currently on.
	private void adoptPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();

			if (currentPlaylist != null) {
				Playlist.isDebugEnabled();

				// If the service's list is not identical to this screen's and isSameAs says it is
				// another playlist, the method returns and the service keeps its own list.
				if (!currentPlaylist.isIdentical((Object)playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The stored index is trusted only while it still points at the item the
					// service is playing; otherwise that item is found in the new list by item and
					// then by uri, e.g. an item at 4 becomes 5 if one track was inserted before
					// it.
					int index = currentPlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// A result of -1 or out of range leaves the new list's own current index in
					// place.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied so the new list shows the current track
				// as playing or paused.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			// Like every hand-over in this screen, the service's error count starts again at 0.
			audioService.errorCount = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Yes and No share one listener, which tells them apart by the button id it receives; a
	 * back-press or outside tap goes to the cancel listener.
	 */
	@SuppressWarnings("SameParameterValue")
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
																DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared Toast is created once and its text
	 * replaced.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Playback counts only when the service is playing this screen's list, so a track from another
	 * list shows Play here; exactly one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = (playing && isPlaybackActive());

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility((playing ? View.GONE : View.VISIBLE));
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility((playing ? View.VISIBLE : View.GONE));
		}
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml, including every non-null uri while
	 * lastBadHtml is null.
	 */
	private boolean isNewBadHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Remembers the pending request, then asks to open the system write-settings screen; Yes
	 * starts it with request code 50 and onActivityResult continues, while No or cancel clears the
	 * pending request.
	 */
	private void requestWriteSettings(int requestCode, int action) {
		permissionRequestCode = requestCode;
		permissionAction = action;

		String message = getString(
				R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						// The package uri makes the settings screen open for this app.
						intent.setData(Uri.parse("package:com.galbenia.app884013"));
						startActivityForResult(intent, 50);

						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionAction = -1;

						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionAction = -1;
			}
		});
	}

	/**
	 * Code 50 means the user came back from the write-settings screen; the result code does not
	 * say whether access was given, so it is checked again before going on to the storage
	 * permission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionAction != -1) {
					setRingtoneWithPermission(permissionRequestCode, permissionAction);
				}
			} else {
				permissionRequestCode = -1;
				permissionAction = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * A swatch of -1 means none: the tint then comes from the toolbar theme's primary text color,
	 * or stays unchanged if that theme attribute is not set. The secondary tint is derived from it
	 * and is used only for the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int themeResId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);

			if (themeResId != 0) {
				tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
			}
		} else {
			tintColor = swatchColor;
		}

		tintColorSecondary = tintColor;
		int themeResId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);

		if (themeResId != 0) {
			tintColorSecondary = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId),
					tintColor);
		}

		ImageView imageView = findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(tintColor);
		}

		textView = findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(tintColor);
		}

		imageView = findViewById(R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			imageView.setColorFilter(tintColorSecondary, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(tintColorSecondary, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}

	/**
	 * Before Android 6.0 there is no runtime grant for writing system settings, so it counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Second gate after write settings: storage permission. If it is missing, the user may see a
	 * rationale dialog first, and the answer arrives in onRequestPermissionsResult under the same
	 * code; if granted, the ringtone is set at once and the pending request cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int action) {
		permissionRequestCode = requestCode;
		permissionAction = action;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		if (ContextCompat.checkSelfPermission(this,
				permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(
						R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the field set on entry, which holds the same code as the
								// parameter unless another request replaced it while the dialog
								// was open.
								ActivityCompat.requestPermissions(Audio457132.this, new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, permissionRequestCode);

								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionAction = -1;

								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionAction = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {
						permission
				}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setRingtone(action, RingtoneManager.TYPE_RINGTONE);

					break;

				case 2:
					setRingtone(action, RingtoneManager.TYPE_NOTIFICATION);

					break;

				case 3:
					setRingtone(action, RingtoneManager.TYPE_ALARM);

					break;
			}

			permissionRequestCode = -1;
			permissionAction = -1;
		}
	}

	/**
	 * A device reporting PHONE_TYPE_NONE has no voice radio; a missing TelephonyManager is treated
	 * as a phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@SuppressWarnings("deprecation")
	private void setRingtone(int action, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = (playlist.isValidIndex(action) ? playlist.getItem(action) : null);

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();

						return;
					}

					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();

						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.galbenia.app884013.SetRingtoneService.AUDIO_ITEM",
							audioItem);
					intent.putExtra("com.galbenia.app884013.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.galbenia.app884013.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gives "audio_event"; callers discard the value.
	 */
	private static String analyticsEvent() {
		return ANALYTICS_EVENT.toLowerCase() + "_" + "event";
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;

		if (v != null) {
			switch (v.getId()) {
				// The screen's list is handed to the service before PLAY so the service plays this
				// list, from its current index or 0 when there is no list.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
						intent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());

						int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);

						intent.putExtra("com.galbenia.app884013.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.galbenia.app884013.extra.PLAYER_TYPE", 0);
						startService(intent);
						analyticsEvent();
						getActivityTitleForAnalytics();
					}

					return;

				case R.id.pause:
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}

					return;

				case R.id.stop:
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}

					return;

				// While the service plays this list it moves to the previous track; otherwise only
				// the list's cursor moves and the rows redraw, and nothing starts playing.
				case R.id.prev:
					if (isPlaybackActive()) {
						intent = new Intent(audioService.getPreviousAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					return;

				case R.id.next:
					if (isPlaybackActive()) {
						intent = new Intent(audioService.getNextAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					return;

				// Toggles between the two shuffle modes and announces the new one in a toast.
				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}

					return;

				// Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getRepeatMode();

					switch (repeatMode) {
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));

							break;

						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));

							break;
					}

					return;
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
			analyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(
						R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();

		if (trackIndex != -1) {
			final String TEXT_PLAIN = "text/plain";
			int group = item.getGroupId();
			Intent intent = null;

			switch (group) {
				// Groups 1 to 3 first need write-settings access, asked for when missing, then the
				// storage permission in setRingtoneWithPermission.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, trackIndex);
						} else {
							requestWriteSettings(1, trackIndex);
						}
					}

					return true;

				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, trackIndex);
						} else {
							requestWriteSettings(2, trackIndex);
						}
					}

					return true;

				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, trackIndex);
						} else {
							requestWriteSettings(3, trackIndex);
						}
					}

					return true;

				// Shares describeTrack's text, or "listening to" plus the app name when the track
				// yields no text.
				case 4:
					if (shareAllowed) {
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(trackIndex);

							if (shareItem != null) {
								String description = describeTrack(shareItem);

								if (description.length() == 0) {
									description = getString(R.string.listening_to,
											AppInfo.getName(this, sourceId));

								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType(TEXT_PLAIN);
								intent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}

					return true;

				// Stores the item and shows progress dialog 3; the fetch itself starts in
				// onPrepareDialog for that dialog.
				case 6:
					if (playlist != null) {
						AudioItem trackInfoItem = playlist.getItem(trackIndex);

						if (trackInfoItem != null) {
							trackInfoItem.type.isLiveStream();
							pendingItem = trackInfoItem;
							showDialog(3);
						}
					}

					return true;

				// Cache and play: builds a PendingIntent that plays this track in AudioService
				// once the download finishes, carrying the index, the list id, the manager's path
				// prefix, the title and a nested PendingIntent that reloads the saved playlist.
				case 11:
					if (playlist != null) {
						AudioItem cacheAndPlayItem = playlist.getItem(trackIndex);

						if (cacheAndPlayItem != null && cacheAndPlayItem.isCacheable()
								&& !cacheAndPlayItem.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from IdGenerator, so
							// the play and reload intents do not match and replace each other.
							int requestId = IdGenerator.next();
							final Playlist cacheAndPlayList = playlist;
							final String cacheAndPlayTitle = cacheAndPlayItem.title;
							int playerType = 0;
							Intent playIntent = new Intent("com.galbenia.app884013.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.galbenia.app884013.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.galbenia.app884013.extra.PLAYER_TYPE", playerType);

							if (cacheAndPlayList != null) {
								playIntent.putExtra("com.galbenia.app884013.extra.PLAYLIST_ID",
										cacheAndPlayList.id);
							}

							playIntent.putExtra("com.galbenia.app884013.extra.PLAYLIST_MANAGER_PREFIX",
									Audio457132_PlaylistManager.getPathPrefix());

							if (cacheAndPlayTitle != null && !cacheAndPlayTitle.isEmpty()) {
								playIntent.putExtra("com.galbenia.app884013.extra.TITLE", cacheAndPlayTitle);
							}

							String fileName = Audio457132.SAVE_FILENAME;
							Intent checkPlaylistIntent = Audio457132_PlaylistManager.buildLoadIntent(
									this, fileName);

							playIntent.putExtra("com.galbenia.app884013.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), checkPlaylistIntent,
											0));

							PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

							if (playPendingIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// download is requested by starting the service with the autoplay
								// extras.
								if (cacheService != null) {
									cacheService.download(cacheAndPlayItem.uri, false, true, playPendingIntent);
								} else {
									Intent cacheIntent = new Intent(
											"com.galbenia.app884013.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.galbenia.app884013.extra.FROM_URI",
											cacheAndPlayItem.uri);
									cacheIntent.putExtra("com.galbenia.app884013.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.galbenia.app884013.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									startService(cacheIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();

								return true;
							}

							// This break leads to the analytics step after the switch, which only
							// this case and the play cases reach.
							break;
						}
					}

					return true;

				// Queues a plain download without autoplay, for cacheable items that are not live
				// streams.
				case 12:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(trackIndex);

						if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadFile(cacheItem.uri);
							} else {
								Intent cacheIntent = new Intent(
										"com.galbenia.app884013.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.galbenia.app884013.extra.FROM_URI", cacheItem.uri);
								cacheIntent.putExtra("com.galbenia.app884013.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}

					return true;

				// Cancelling needs the bound cache service; without it the choice does nothing.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem cancelItem = playlist.getItem(trackIndex);

						if (cancelItem != null) {
							cacheService.cancelDownload(cancelItem.uri);
						}
					}

					return true;

				case 14:
				case 15:
					playTrack(trackIndex);

					break;

				// Pauses only when this track is the current one in the list the service is
				// playing, and clears any pending resume first.
				case 16:
					if (audioService != null && playlist != null) {
						boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex));

						if (isPlaying) {
							audioService.errorCount = 0;
							audioService.setResumePending(false);
							intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}

					return true;

				case 17:
					if (audioService != null && playlist != null) {
						boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex));

						if (isPlaying) {
							audioService.errorCount = 0;
							audioService.setResumePending(false);
							intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}

					return true;

				// Restart: when this track is playing it seeks to 0; in any case a bound cache has
				// its stored progress for the track reset to 0, and the rows redraw if anything
				// changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;

						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.errorCount = 0;
							audioService.setResumePending(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							}

							changed = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					return true;

				// Removes the cached file through the bound service, or by starting the cache
				// service with the DELETE action.
				case 19:
					if (playlist != null) {
						AudioItem deleteItem = playlist.getItem(trackIndex);
						Intent deleteIntent = null;

						if (deleteItem != null) {
							if (cacheService != null) {
								cacheService.deleteCached(deleteItem.uri);
							} else {
								deleteIntent = new Intent("com.galbenia.app884013.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.galbenia.app884013.extra.FROM_URI", deleteItem.uri);
								startService(deleteIntent);
							}
						}
					}

					return true;

				default:
					return super.onContextItemSelected(item);
			}

			// Reached only through a break, that is after cache-and-play of a cacheable track or
			// after cases 14 and 15.
			analyticsEvent();
			getActivityTitleForAnalytics();

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Registered in onStart for the ringtone service's set and error broadcasts and unregistered
	 * in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galbenia.app884013.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.galbenia.app884013.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Registered in onStart for the playlist manager's loaded, not-loaded, saved, expanded and
	 * error broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Taken before the list is replaced: true when the service has no list or is on the
			// old one, in which case it is also given the new list below.
			boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService
					.getPlaylist().isSameAs(playlist)));

			// The modes from preferences override those in the loaded file, and the loaded list is
			// saved again straight away; the time starts blinking if the service is paused on it.
			if ("com.galbenia.app884013.Audio457132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio457132_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshList();
					updateModeIcons();
					savePlaylist();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updateControls();

					if (audioService != null && isPlaybackActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.galbenia.app884013.Audio457132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When loading fails the list is rebuilt from the resource arrays, whose result
				// returns as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.galbenia.app884013.Audio457132.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio457132_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshList();
					updateModeIcons();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				stopRefreshSpinner();
			} else if ("com.galbenia.app884013.Audio457132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.galbenia.app884013.Audio457132.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.galbenia.app884013.PlaylistManager.extra.STATUS");
				// The status name must match a PlaylistStatus constant; only an expanding error
				// has an effect, stopping the spinner.
				final PlaylistStatus status = (statusString != null ? PlaylistStatus.valueOf(statusString) : null);

				if (status != null) {
					switch (status) {
						case ERROR_LOADING:

						case ERROR_SAVING:

							break;

						case ERROR_EXPANDING:
							stopRefreshSpinner();

							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this screen's list, so another
			// list's playback never drives these controls.
			if (!isPlaybackActive()) {
				return;
			}

			if ("com.galbenia.app884013.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.galbenia.app884013.extra.STATE");
				intent.getIntExtra("com.galbenia.app884013.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
					// Paused shows Play and starts the time blinking; Preparing puts the new title
					// up and resets the time to 0:00.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}

						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						break;

					// The title is cleared on stop unless it already shows the no_track
					// placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();

						if (statusText != null && !statusText.equals(getString(
								R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					// updateControls reads duration and position again and restarts the
					// once-a-second progress polling.
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();

						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// Moves the seek bar and time text to the broadcast position; nothing happens
				// before the seek bar has been looked up.
				if ("com.galbenia.app884013.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int newPosition = intent.getIntExtra("com.galbenia.app884013.extra.SEEK_POSITION", 0);

						seekBar.setProgress(newPosition);
						setCurrentTime(TimeFormatter.format(newPosition));
					}
				} else if ("com.galbenia.app884013.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.galbenia.app884013.extra.NOW_PLAYING_TEXT");

					// Empty text becomes the no_track placeholder; real text is blanked while the
					// service is stopped and the title is not the placeholder.
					if (!(text == null || text.length() == 0)) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(
										getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}

					setTrackTitle(text);
				} else if ("com.galbenia.app884013.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.galbenia.app884013.broadcast.ERROR".equals(action)) {
					String errorText = intent.getStringExtra("com.galbenia.app884013.extra.ERROR_MESSAGE");

					if (errorText != null) {
						setTrackTitle(errorText);
					}
				}
			}
		}
	}

	/**
	 * Runs on a background thread, reading the activity's fields directly, so activity must be set
	 * before execute. It reconciles each playlist track's cache entry and returns true when any
	 * entry changed, which redraws the list.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	final class CacheSyncTask extends AsyncTask {
		Audio457132 activity = null;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean isChanged = false;

			// Needs both a playlist and a bound cache service; without them nothing changes and
			// false is returned.
			if (activity.playlist != null && activity.cacheService != null) {
				// First flag: whether a cached file may count as present; second: whether queued
				// items may start downloading.
				boolean isWifi = NetworkUtils.isStorageAllowed();
				boolean keepMediumFiles = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null) {
					// audioStarted is true when the service plays this list; otherwise the
					// comparison item is AudioItem.empty().
					boolean audioStarted = activity.playlist.isSameAs(
							activity.audioService.getPlaylist());
					AudioItem currentItem = (audioStarted ? activity.audioService.getCurrentItem() :
							AudioItem.empty());
					int itemCount = activity.playlist.size();

					// The loop checks for cancellation before each track, so a cancelled sync
					// stops part-way.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);

							if (activity.cacheService.isItemLoaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								// A persistent entry stays persistent only while the cache
								// storage is usable and while its file still exists. A downloaded entry becomes
								// persistent under the same test, or drops back to NONE.
								if (cacheItem.cached) {
									boolean isCached = (isWifi && activity.isCachedFileAvailable(cacheItem.fileName));

									if (!isCached) {
										activity.cacheService.setItemFlag(uri, false);
										isChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
									boolean isCached = (isWifi && activity.isCachedFileAvailable(cacheItem.fileName));

									if (isCached) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
									}

									isChanged = true;
								}

								// Queued entries start downloading when allowed; a PLAYING or
								// STREAMING mark on a track that is not the service's current one
								// becomes STOPPED.
								CacheItem.CacheItemState state = cacheItem.state;

								if (keepMediumFiles && state == CacheItem.CacheItemState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if (state == CacheItem.CacheItemState.PLAYING ||
										state == CacheItem.CacheItemState.STREAMING) {
									if (!audioStarted || !isCurrentItem) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.STOPPED);
										isChanged = true;
									}
								}
							}

							// The current track's status follows the live player: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged when
							// stopped.
							if (audioStarted && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.PLAYING);
									}

									isChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.PAUSED);
									isChanged = true;
								}
							}
						}
					}
				} else {
					// With no playback service only the cached-file checks run, since there is no
					// current track to compare.
					int itemCount = activity.playlist.size();

					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (activity.cacheService.isItemLoaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								if (cacheItem.cached) {
									boolean isCached = (isWifi && activity.isCachedFileAvailable(cacheItem.fileName));

									if (!isCached) {
										activity.cacheService.setItemFlag(uri, false);
										isChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
									boolean isCached = (isWifi && activity.isCachedFileAvailable(cacheItem.fileName));

									if (isCached) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
									}

									isChanged = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;

			}

			return new Boolean(isChanged);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean boolResult = (Boolean)result;

			if (!isCancelled() && boolResult && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
		LinearLayout controlsLayout;

		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			controlsLayout = findViewById(R.id.music_controls);

			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(swatchColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_EVENT;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio457132_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared checker with "material" as the name it tests.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	/**
	 * The seek bar is looked up again on every call because onStop drops it. With active playback
	 * it is enabled and synced; otherwise every control resets to 0:00 and the no_track title.
	 */
	private void updateControls() {
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (!(audioService == null || !isPlaybackActive())) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is set from the service only when none, or the placeholder, is
					// shown, so a status or error text already on screen is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(
					 R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();

					// A position or duration of -1 is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts progressRunnable, which posts itself again each second for as
						// long as the service keeps playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// Only user drags reach the service; setProgress from the poll reports
					// fromUser false, so updates never loop back as seeks.
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaybackActive()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Named file holding the shuffle and repeat modes; the list scroll position goes to the
	 * activity's own preferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.galbenia.app884013.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Gives the display name for a RingtoneManager type; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String result = "";

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);

				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);

				break;

			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);

				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return result;
	}

	/**
	 * Applies the mode to the local list and the service's list. The service's list is shuffled
	 * separately only when there is no local list or its order differs from the freshly shuffled
	 * local one. The mode is committed to preferences, and a toast appears only when a message is
	 * given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on the service, the local list, the icon and preferences, in that order.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleImage = findViewById(R.id.indicator_shuffle);

		if (shuffleImage != null) {
			int color;

			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColorSecondary;

					break;

				case SHUFFLE:
					color = tintColor;

					break;

				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(tintColorSecondary, PorterDuff.Mode.SRC_IN);

					return;
			}

			shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = findViewById(R.id.indicator_repeat);

		if (repeatImage != null) {
			int color;

			switch (repeatMode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColorSecondary;

					break;

				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = tintColor;

					break;

				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary));
					color = tintColor;

					break;

				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(tintColorSecondary, PorterDuff.Mode.SRC_IN);

					return;
			}

			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Moves the list's cursor, then looks the row up in the adapter; nothing plays unless both the
	 * row and the service exist.
	 */
	private void playTrack(int position) {
		PlaylistAdapter adapter = null;
		AudioItem item = null;

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		adapter = (PlaylistAdapter)recyclerView.getAdapter();

		if (adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		}

		if (item != null && audioService != null) {
			// The list goes to the service before PLAY, so the index in the intent refers to this
			// list.
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setResumePending(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.galbenia.app884013.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropped so the title view is looked up again on the next write.
			trackTitleView = null;

			// When not yet bound, binding makes onServiceConnected sync the controls; otherwise
			// they are synced at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Seeds the manager's current playlist with an empty list carrying this screen's modes, prefix
	 * and id, then asks it to fill that list from the four resource arrays and save the result;
	 * the refresh spinner shows until PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist() {
		int fileArrayResId = R.array.Audio457132_track_files;
		int titleArrayResId = R.array.Audio457132_track_titles;
		int descArrayResId = R.array.Audio457132_track_descriptions;
		int typeArrayResId = R.array.Audio457132_track_types;
		Intent intent = new Intent("com.galbenia.app884013.Audio457132.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio457132_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.pathPrefix = PLAYLIST_MANAGER_PREFIX;
		playlistExpander.saveMode = Playlist.SaveMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.playlistId = getClass().getName();
		Audio457132_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILES_RES_ID", fileArrayResId);
		intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.TITLES_RES_ID", titleArrayResId);
		intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descArrayResId);
		intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.TRACK_TYPES_RES_ID", typeArrayResId);
		intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME", SAVE_FILENAME);
		intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenu();
	}

	/**
	 * Creates the adapter the first time and later only swaps in the current list, then restores
	 * the scroll position saved by savePlaylistState and restarts the cache sync.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio457132);

			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		startCacheSync();

		if (playlist != null && audioService != null) {
			// An explicit auto-play track wins over a pending one. Either plays only when the
			// service is stopped, or paused on another list; both flags are cleared afterwards, so
			// a launch with track 2 while paused on this list plays nothing.
			if (autoPlayTrack >= 0) {
				boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Brings the cache's entries in step with this list once both the cache and the list are there.
	 */
	private void startCacheSync() {
		if (cacheService != null && playlist != null) {
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}

			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * Clearing startProgress keeps a later onCreateOptionsMenu from starting the spinner again.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgress = false;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the player state
	 * and current track; nothing is saved before the layout manager exists.
	 */
	private void savePlaylistState() {
		int listIndex = 0;

		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The manager reads the list from its static current playlist, so that is set before the SAVE
	 * request is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.galbenia.app884013.Audio457132.PlaylistManager.action.SAVE",
				null, this, Audio457132_PlaylistManager.class);

		intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME", SAVE_FILENAME);
		Audio457132_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True only while the service exists and its list isSameAs this screen's; it says nothing
	 * about whether audio is sounding.
	 */
	private boolean isPlaybackActive() {
		return (!(audioService == null || playlist ==
				null || !playlist.isSameAs(audioService.getPlaylist())));
	}

	/**
	 * Expands the spinner when the menu item exists, otherwise leaves a flag for
	 * onCreateOptionsMenu.
	 */
	private void updateRefreshMenu() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgress = false;
		} else {
			startProgress = true;
		}
	}

	/**
	 * The blink can stop on an invisible phase, so the time view is forced visible.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		// The service instance comes from the binder's reference. The controls are synced and the
		// time blinks if this list is paused.
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef
					.get();
			serviceBound = true;
			updateControls();

			if (audioService != null && isPlaybackActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();

				// A non-empty service list matching this one replaces the local instance, bringing
				// the service's current index and state; an empty or missing service list is
				// replaced by the local one; a different non-empty list is left alone on both
				// sides.
				if (newPlaylist != null && newPlaylist.size() != 0) {
					if (playlist.isSameAs(newPlaylist)) {
						playlist = newPlaylist;
						audioService.errorCount = 0;
						audioService.setResumePending(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setResumePending(false);
				}

				// An explicit track plays only when the service is stopped or paused on another
				// list, but a pending auto-play starts track 0 without that check.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared; the service reference stays until onDestroy.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// The current cache file must be set before the other file is merged into it; the sync
		// then runs against the merged entries.
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)
					((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile(CACHE_FILENAME);
			cacheService.loadAndMerge("Audio457132_cache.dat");
			startCacheSync();

		}

		// Clears the bound flag and the pending cache task.
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingTask = null;
		}
	};
	/**
	 * Moves the seek bar to the service's position and posts itself again a second later while the
	 * service keeps playing; a paused or stopped service ends the loop.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: controls are inflated and wired, the list view is set up, saved state
		// is restored, then the playlist is loaded, built or awaited, and the theme tint is
		// applied last.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio457132_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id it was given in its own file.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = findViewById(R.id.prev);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(R.id.next);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(R.id.indicator_shuffle);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(R.id.indicator_repeat);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		sourceId = (sourceId == -1 ? AppInfo.getDefaultSourceId(this) : sourceId);

		final String TRACK_INFO_PREFIX = "TrackInfo";
		final String GETTING_TRACK_INFO = "GettingTrackInfo";
		// These keys must match the ones written in onSaveInstanceState.
		final String LAST_BAD7_HTML = "LastBad7Html";
		final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
		final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			permissionRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
			permissionAction = savedInstanceState.getInt("PendingRequestTrack", -1);
			// True when the info dialog was open or a fetch was pending; either one makes the
			// playlist load ask for a maximum age of 0 rather than a day.
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);

			if (pendingItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_PREFIX + "Title");
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_PREFIX + "Album");
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_PREFIX + "Artist");
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_PREFIX + "Year");
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_PREFIX + "Shoutcast");
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_PREFIX + "Description");
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_PREFIX + "ScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is already loading or expanding, its result comes later by broadcast; the
		// expandable flag is worked out here only on a fresh start, since saved state already
		// holds it.
		if (!(Audio457132_PlaylistManager.isLoadingOrExpanding(this))) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio457132_track_types, R.array.Audio457132_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				long maxDesiredAge = ((!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0);
				loadPlaylist(maxDesiredAge);
			} else {
				// A list that cannot be expanded is built directly from the arrays and shown at
				// once, with no manager round trip.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.pathPrefix = PLAYLIST_MANAGER_PREFIX;
				playlistExpander = playlistExpander.addTracks(this,
						R.array.Audio457132_track_files, R.array.Audio457132_track_titles,
						R.array.Audio457132_track_descriptions, R.array.Audio457132_track_types);
				playlistExpander.saveMode = Playlist.SaveMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.playlistId = getClass().getName();
				playlist = playlistExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio457132_track_types, R.array.Audio457132_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio457132_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 applies the theme's tint before any toolbar swatch arrives.
		applyThemeColors(-1);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * The share entry is forced onto the toolbar, and the refresh entry stays only when
	 * needRefresh is set; a spinner requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareItem) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgress) {
				updateRefreshMenu();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes; any repeat mode other than ONE_TRACK
	 * or ALL_TRACKS checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				boolean shuffle = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
				int id = (shuffle ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				item = submenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;

						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;

						break;
				}

				item = submenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean result = true;

		switch (itemId) {
			case R.id.share:
				String description = "";
				AudioItem currentItem = null;

				// A prepared service gives its now-playing text, plus the uri for remote items;
				// otherwise the local current track is described, and with no text at all the app
				// name is used.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);

					}

					currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote()) {
						if (description.length() > 0) {
							description += " ";

						}

						description += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					currentItem = playlist.getCurrentItem();
					description = describeTrack(currentItem);
				}

				if (description.length() == 0) {
					description = getString(R.string.listening_to, AppInfo
							.getName(this, sourceId));

				}

				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);

				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;

			// Saves the scroll position first, then rebuilds the list from the resource arrays.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				analyticsEvent();
				getActivityTitleForAnalytics();

				break;

			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = (itemId == R.id.shuffle_mode_on ?
						Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);

				setShuffleMode(shuffleMode, null);

				// Returning false from the switch lets the superclass also see these items.
				result = false;

				break;

			case R.id.repeat_mode_all:
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				switch (itemId) {
					case R.id.repeat_mode_all:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;

						break;

					case R.id.repeat_mode_off:
						repeatMode = Playlist.RepeatMode.OFF;

						break;

					case R.id.repeat_mode_single:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;

						break;
				}

				// Without a playlist the repeat choice is not applied and goes to the superclass.
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
				} else {
					result = false;
				}

				break;

			case R.id.stop:

				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());

					startService(stopIntent);
				}

				break;

			default:
				result = false;

				break;
		}

		if (!result) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Binds the playback and cache services unless already bound or binding, registers each
	 * receiver only when none is held, and syncs the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.galbenia.app884013.audio.action.START", null, this,
					AudioService.class);

			intent.putExtra("com.galbenia.app884013.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent("com.galbenia.app884013.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galbenia.app884013.broadcast.STATE_CHANGED");
			filter.addAction("com.galbenia.app884013.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galbenia.app884013.broadcast.POSITION_CHANGED");
			filter.addAction("com.galbenia.app884013.broadcast.TRACK_CHANGED");
			filter.addAction("com.galbenia.app884013.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galbenia.app884013.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galbenia.app884013.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.galbenia.app884013.Audio457132.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galbenia.app884013.Audio457132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galbenia.app884013.Audio457132.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galbenia.app884013.Audio457132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galbenia.app884013.Audio457132.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is still saving or expanding.
		if (playlistExpandable && !(Audio457132_PlaylistManager.isSavingOrExpanding(
				this))) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds, unregisters and drops view references in the reverse of onStart, so the next
		// onStart binds and registers again from scratch.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		// A fetch still running is cancelled so it does not post back to a destroyed screen.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the scroll position and current track each time the screen leaves the foreground;
	 * retainedInstance stays true only until the next pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainedInstance = false;
	}

	/**
	 * When the screen comes back, an EXPANDED status triggers a new expand and a SAVED status a
	 * load of at most a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.onRestart();

			PlaylistStatus status = Audio457132_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Marks that the screen is being kept across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("PendingRequestCode", permissionRequestCode);
		outState.putInt("PendingRequestTrack", permissionAction);
		final String TRACK_INFO_PREFIX = "TrackInfo";
		final String GETTING_TRACK_INFO = "GettingTrackInfo";
		final String LAST_BAD7_HTML = "LastBad7Html";
		final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
		final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}

		outState.putString(LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read only while the info dialog is showing; otherwise the key is
		// missing and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			if ((trackInfoView.findViewById(R.id.scrollview)) != null) {
				trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
				outState.putInt(TRACK_INFO_PREFIX + "ScrollY", trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_PREFIX + "Title", trackInfoTitle);
		outState.putString(TRACK_INFO_PREFIX + "Album", trackInfoAlbum);
		outState.putString(TRACK_INFO_PREFIX + "Artist", trackInfoArtist);
		outState.putString(TRACK_INFO_PREFIX + "Year", trackInfoYear);
		outState.putString(TRACK_INFO_PREFIX + "Shoutcast", trackInfoShoutcast);
		outState.putString(TRACK_INFO_PREFIX + "Description", trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Dialog 2 shows the track info, dialog 3 a spinner while it is fetched; any other id goes to
	 * the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;

		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);

				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(
						R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					// Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
					// builds it fresh; with no fetch running, nothing is done.
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;

				break;

			default:
				dialog = super.onCreateDialog(id);

				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			// Each section has a heading, a divider and a text view, all shown when the text is
			// non-empty and all hidden otherwise.
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					View view = null;
					TextView textView = null;
					View layout = trackInfoView;

					textView = layout.findViewById(R.id.title_text);

					if (textView != null) {
						String trackTitle = (trackInfoTitle != null &&
								trackInfoTitle.length() > 0 ? trackInfoTitle : getString(
										R.string.track_has_no_title));

						textView.setText(trackTitle);
					}

					view = layout.findViewById(R.id.artist_heading);
					View heading = view;
					view = layout.findViewById(R.id.artist_line);
					View line = view;
					textView = layout.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = layout.findViewById(R.id.album_heading);
					heading = view;
					view = layout.findViewById(R.id.album_line);
					line = view;
					textView = layout.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = layout.findViewById(R.id.year_heading);
					heading = view;
					view = layout.findViewById(R.id.year_line);
					line = view;
					textView = layout.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = layout.findViewById(R.id.shoutcast_heading);
					heading = view;
					view = layout.findViewById(R.id.shoutcast_line);
					line = view;
					textView = layout.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = layout.findViewById(R.id.description_heading);
					heading = view;
					view = layout.findViewById(R.id.description_line);
					line = view;
					textView = layout.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so it applies after the dialog's layout gives
							// the scroll view its height.
							final ScrollView scrollView =
									layout.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {

									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				break;

			// Starts the fetch for the pending item: a live stream gets a stream info task unless
			// its uri equals lastBadHtml, which shows the dialog with an empty result; an asset is
			// read through a FileTask; anything else goes through a UrlTask.
			case 3:
				if (pendingItem != null) {
					final AudioItem item = pendingItem;

					if (item.type.isLiveStream()) {
						boolean getInfo = isNewBadHtml(item.uri);

						if (getInfo) {
							pendingItem = item;

							DownloadCallbacks.DownloadListener listener = new Audio457132StreamInfoListener(this, item);

							StreamInfoTask task = new StreamInfoTask(listener);

							currentTask = task;
							task.execute(new String[] {
									item.uri
							});
						} else {
							showTrackInfo(item, LoadedResult.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoCallback listener = new Audio457132TrackInfoListener(this, item);

						if (item.isAsset()) {
							FileTask task = new FileTask(listener, new Audio457132TrackInfoError(this));

							currentTask = task;

							try {
								String filename = item.uri;
								String folderName = (playlist != null ? playlist.folder : null);

								// With folder "music" and uri "a.mp3" the asset opened is
								// "music/a.mp3"; a null or empty folder leaves the uri as is.
								if (folderName != null && !"".equals(folderName)) {
									filename = folderName + "/" + filename;
								}

								AssetFileDescriptor afd = getAssets().openFd(filename);

								task.execute(new AssetFileDescriptor[]{
										afd
								});
							} catch (IOException e) {
								// If the asset cannot be opened the fetch state is cleared and a
								// fallback runnable is posted instead.
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Audio457132TrackInfoFallback(this, item));
								}
							}
						} else {
							UrlTask task = new UrlTask(listener, new Audio457132TrackInfoError(this));

							currentTask = task;
							task.execute(new String[] {
									item.uri
							});
						}
					}
				} else if (handler != null) {
					// With no pending item, as after cancelling, an error runnable is posted.
					handler.post(new Audio457132TrackInfoError(this));
				}

				break;
		}
	}
}
