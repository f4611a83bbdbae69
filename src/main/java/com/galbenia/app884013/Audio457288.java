/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls that drive a bound
 * AudioService, and uses a bound AudioCacheService to keep each track's cached state up to date.
 * onStart binds both services and registers local broadcast receivers. onStop saves the playlist
 * when needed, unbinds, unregisters and drops cached views. The playlist is either built directly
 * from resource arrays or loaded, expanded and saved through Audio457288_PlaylistManager. That
 * manager shares the list through a static holder that PlaylistManagerReceiver reads, then hands
 * to the audio service and the adapter. Shuffle and repeat modes persist in a private preferences
 * file. Track context-menu actions set a track as a system sound, share it, cache it or fetch
 * track info, which is shown through managed dialogs.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is its own click listener for the transport buttons and its own track click and
 * menu listener for PlaylistAdapter. The adapter therefore reports a row index back through
 * onTrackClick and onCreateTrackContextMenu.
 */
public class Audio457288 extends AndromoActivity implements View.OnClickListener,
   PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
   /**
    * Both modes are stored as enum names and read back with valueOf in getShuffleMode and
    * getRepeatMode. A stored name that no longer matches a constant would throw when it is read.
    */
   private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
   private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
   private static final String PREF_NAME = "com.galbenia.app884013.AudioActivity";

   /**
    * Keys for the instance-state Bundle written in onSaveInstanceState and read in onCreate. They
    * let the track-info dialog, its scroll position and the refresh spinner come back after the
    * activity is recreated.
    */
   private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
   private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String KEY_TRACK_INFO_SHOUTCAST_ICY = "TrackInfoShoutcast";
   private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String KEY_REFRESH_ANIMATION_WHEN_AVAILABLE = "StartProgressWhenActionReady";
   private static final String KEY_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
   private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
   private static final String KEY_STATUS_TEXT = "StatusText";

   /**
    * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog each time
    * showDialog is called with them.
    */
   private static final int DIALOG_SHOW_TRACK_INFO = 2;
   private static final int DIALOG_PROGRESS = 3;

   /**
    * Request code for the system write-settings screen; onActivityResult matches it to resume the
    * sound request saved in pendingRequestCode and pendingRequestType.
    */
   private static final int PICK_WRITE_SETTINGS_REQUEST = 50;

   // requestCode for each type of sound.
   private static final int REQUEST_CONTEXT_MENU_RINGTONE = 1;
   /**
    * These also serve as runtime-permission request codes, and onRequestPermissionsResult maps
    * each one back to its RingtoneManager type.
    */
   private static final int REQUEST_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
   private static final int REQUEST_CONTEXT_MENU_ALARM_SOUND = 3;

   // Context menu group ids; the item id is the track index.
   private static final int CONTEXT_MENU_RINGTONE_ID = 1;
   private static final int CONTEXT_MENU_NOTIFICATION_SOUND_ID = 2;
   private static final int CONTEXT_MENU_ALARM_SOUND_ID = 3;
   private static final int CONTEXT_MENU_SHARE_ID = 4;
   private static final int CONTEXT_MENU_TRACK_INFO_ID = 6;
   /**
    * The cache, play, pause, stop, rewind and delete groups are decoded in onContextItemSelected.
    * onCreateTrackContextMenu in this class adds only the info, ringtone, notification, alarm and
    * share groups.
    */
   private static final int CONTEXT_MENU_ADD_TO_CACHE_ID = 11;
   private static final int CONTEXT_MENU_MARK_FOR_CACHE_ID = 12;
   private static final int CONTEXT_MENU_CANCEL_TRACK_DOWNLOAD_OR_MARK_ID = 13;
   private static final int CONTEXT_MENU_PLAY_ID = 14;
   private static final int CONTEXT_MENU_RESUME_ID = 15;
   private static final int CONTEXT_MENU_PAUSE_TRACK_ID = 16;
   private static final int CONTEXT_MENU_STOP_TRACK_ID = 17;
   private static final int CONTEXT_MENU_REWIND_TRACK_ID = 18;
   private static final int CONTEXT_MENU_DELETE_TRACK_FROM_CACHE_ID = 19;

   private static boolean initialized = true;

   /**
    * One checker is shared by all instances and used only by isParentReachable.
    */
   private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

   private int swatchColor;
   /**
    * Last text passed to setTrackTitle, kept even when the view is absent. It is saved in instance
    * state and compared with the no_track string to decide whether a later update may replace the
    * title.
    */
   private String statusText;
   /**
    * Set in onServiceConnected and cleared in onDestroy. The bind is asynchronous, so nearly every
    * use checks it for null first.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * At most one sync task is referenced; startCacheSync cancels the previous task before it
    * starts a new one, and onStop and prepareTrackInfoDialog cancel it.
    */
   private PlaylistCacheSyncTask metadataTask;

   // track info
   private View trackInfoView;
   /**
    * The track-info fields are filled by setTrackInfo, rendered by onPrepareDialog and saved in
    * instance state, so a reopened dialog shows the same text and scroll offset.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched for the progress dialog. A non-null value is saved in
    * instance state, and onPrepareDialog starts the fetch from it.
    */
   AudioItem pendingTrackItem;
   /**
    * The running info fetch. It is cancelled when the progress dialog is cancelled or the activity
    * is destroyed, and cleared by showTrackInfo and resetTrackInfo.
    */
   CacheTaskRunner infoTask;
   /**
    * hasNewHtml compares a uri with this value, and it is saved in instance state. A live stream
    * whose uri equals it skips the network fetch and shows empty info.
    */
   volatile String lastBadHtml;

   /**
    * True when the resource arrays describe a playlist that goes through the playlist manager. It
    * gates saving in onStop, reloading in onRestart and the refresh menu item.
    */
   private boolean playlistExpandable;
   /**
    * Requests that track 0 be played once both the playlist and the service are ready. onCreate
    * sets it to false, and refreshList and onServiceConnected clear it after use.
    */
   private boolean autoPlayPending;
   private boolean retainingInstance;
   protected RecyclerView trackList;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh menu item. It stays null until onCreateOptionsMenu runs, and is null again when the
    * menu has no refresh item.
    */
   private MenuItem refreshItem;
   /**
    * Set when the refresh spinner was asked for before the menu existed. onCreateOptionsMenu then
    * starts it, and the flag survives recreation through instance state.
    */
   private boolean refreshAnimating;
   private boolean refreshNeeded;
   boolean showingTrackInfo;
   private Playlist playlist;
   private AudioCacheControl pendingCacheTask;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 until onCreate fills it from AppInfo. The share actions use it to name the app when a
    * track yields no text.
    */
   int appIconResId = -1;
   /**
    * -1 means no request is pending. pendingRequestType holds the track index, not a sound type.
    * The pair survives the settings screen, the permission dialog and recreation through instance
    * state.
    */
   private int pendingRequestCode = -1;
   private int pendingRequestType = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Both colors are replaced by applyTheme, first from onCreate and again when the toolbar swatch
    * is ready.
    */
   private int accentColor = 0xdfffffff;
   private int iconColor = 0xdfffffff;
   /**
    * serviceBinding is set as soon as bindService is called, before the connection arrives. This
    * stops onStart from binding twice and lets onStop unbind a bind that is still pending.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private boolean ringtoneAllowed = true;
   private boolean notificationAllowed = true;
   private boolean alarmAllowed = true;
   private boolean shareAllowed = true;
   private boolean shareMenuVisible = true;
   private boolean blinkOn = false;
   /**
    * Created with the activity, so posted runnables run on that thread. Dialog work from info
    * fetches goes through it.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
    * once by whichever of refreshList or onServiceConnected finds both playlist and service ready.
    */
   private int autoPlayTrack = -1;

   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder carries a reference to the service, and the null checks below allow for it
         // being empty.
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;

         // Refresh the start and end times, the title, etc.
         refreshPlaybackUi();

         // A service already paused on this list gets the blinking time at once, just as a Paused
         // broadcast would.
         if ((audioService != null) && isPlayingThisPlaylist() &&
            (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
         }

         // When the service holds a non-empty list that isSameAs this one, the activity adopts the
         // service's instance, which carries the live index and state. With an empty or absent
         // service list the activity's list is pushed instead. A non-empty different list is left
         // alone.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
               if (playlist.isSameAs(servicePlaylist)) {
                  // Keep the status that the audio service indicates.
                  playlist = servicePlaylist;
                  audioService.errorCount = 0;
                  audioService.setResumePending(false);
                  PlaylistAdapter adapter = ((PlaylistAdapter) trackList.getAdapter());
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {
               audioService.setPlaylist(playlist);
               audioService.errorCount = 0;
               audioService.setResumePending(false);
            }

            // Auto-play happens only when the service is stopped, or paused on another list, so a
            // track already playing is not restarted. For example, with autoPlayTrack 3 and the
            // service playing this list, nothing is played and the index is still reset to -1.
            if (autoPlayTrack >= 0) {
               if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }

         // The indicators are refreshed here because the getters can fall back to the service's
         // modes when preferences are unavailable.
         updateModeIndicators();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         // The current cache file is set before merging the per-activity file into it, and
         // startCacheSync runs last because the sync task reads audioCacheService.
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheServiceBound = true;
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.loadAndMerge("Audio457288_cache.dat");
         startCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheServiceBound = false;
         // A pending cache task is tied to this connection, so it is dropped when the service goes
         // away.
         pendingCacheTask = null;
      }
   };

   // Toggles the visibility of the current time while paused.
   private BlinkController progressBlinker = new BlinkController(new Runnable() {
      // Each tick sets the visibility from blinkOn before flipping it. Starting from false, the
      // first tick hides the time, the second shows it, and so on.
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
         }
      }
   });

   /**
    * It re-posts itself every 1000 ms only while the service reports playing, so the loop ends by
    * itself on pause or stop. It also ends once onStop nulls seekBar. A position of -1 shows 0:00.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public void run() {
         if (audioService != null && seekBar != null) {
            // Show the time progress.
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
               seekBar.setProgress(pos);
               setCurrentTimeText(TimeFormatter.format(pos));
            }
            else {
               seekBar.setProgress(pos);
               setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
               seekBar.postDelayed(Audio457288.this.progressRunnable, 1000L);
            }
         }
      }
   };

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio457288_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * The layout must provide the ids looked up later, among them recycler, music_controls, play,
    * pause and seekbar. onCreate dereferences the recycler without a null check.
    */
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Formats an item for sharing through the listening_to string. For example, title "Song", album
    * "A", year "1999" and uri "u" give "Song (A, 1999) u". A title with only artist "B" gives
    * "Song (B)". With no title the uri alone is used, and a null item gives an empty text, which
    * is not wrapped.
    */
   private String buildNowPlayingText(AudioItem item) {
      String result = "";
      if ((item != null)) {
         String title = item.title;
         if ((title != null) && (title.length() > 0)) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));

            // Show track name, artist and album if available.
            if ((hasAlbum) || (hasArtist) || (hasYear)) {
               title += " (";
               if (hasArtist) {
                  title += artist;

                  if (hasAlbum) {
                     title += ", " + album;
                  }

                  if (hasYear) {
                     title += ", " + year;
                  }
               }
               else if (hasAlbum) {
                  title += album;

                  if (hasYear) {
                     title += ", " + year;
                  }
               }
               else if (hasYear) {
                  title += year;
               }

               title += ")";
            }

            if (item.isRemote()) {
               if (title.length() > 0) {
                  title += " ";
               }

               title += item.uri;
            }

            result = title;
         }
         else {
            String stationUrl = item.uri;
            if ((stationUrl != null) && (stationUrl.length() > 0)) {
               result = item.uri;
            }
         }
      }

      // Only non-empty text is wrapped in the listening_to string, so callers test for length 0 to
      // choose their own fallback.
      return (result.length() > 0 ? getString(R.string.listening_to, result) : result);
   }

   /**
    * Accepts only the three RingtoneManager types and throws for any other. Every caller passes
    * one of the REQUEST_* mappings.
    */
   private String getSoundTypeName(int type) {
      String typeName;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE: {
            typeName = getString(R.string.ringtone);
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION: {
            typeName = getString(R.string.notification_sound);
            break;
         }
         case RingtoneManager.TYPE_ALARM: {
            typeName = getString(R.string.alarm_sound);
            break;
         }
         default: {
            throw new IllegalArgumentException("Invalid type: " + type);
         }
      }

      return typeName;
   }

   /**
    * The code and track are stored first so the rationale dialog and onRequestPermissionsResult
    * can pick them up later. The method ends in one of three ways: a rationale dialog, a system
    * request, or setAsSound at once when the permission is already granted. Only that last path
    * and a declined dialog clear the pending pair here.
    */
   private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
      pendingRequestCode = requestCode;
      pendingRequestType = trackIndex;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Explain why the permission is needed before requesting it again.
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener clickListener =
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int buttonId) {
                     switch (buttonId) {
                        case DialogInterface.BUTTON_POSITIVE: {
                           // The field is read rather than the parameter, so the code saved above
                           // is used even if the dialog outlives this call.
                           ActivityCompat.requestPermissions(Audio457288.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                           break;
                        }
                        default: {
                           pendingRequestCode = -1;
                           pendingRequestType = -1;
                           break;
                        }
                     }
                  }
               };

            showConfirmDialog(message, clickListener,
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                     pendingRequestCode = -1;
                     pendingRequestType = -1;
                  }
               });
            return;
         }

         // The result will be received in onRequestPermissionsResult().
         ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         return;
      }

      // Permission is already granted.
      switch (requestCode) {
         case REQUEST_CONTEXT_MENU_RINGTONE: {
            setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         }
         case REQUEST_CONTEXT_MENU_NOTIFICATION_SOUND: {
            setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         }
         case REQUEST_CONTEXT_MENU_ALARM_SOUND: {
            setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         }
         // An unknown code sets nothing but still clears the pending pair below.
         default: {
            break;
         }
      }

      pendingRequestCode = -1;
      pendingRequestType = -1;
   }

   /**
    * Asks the playlist manager service to load the saved JSON list, passing an age limit. onCreate
    * passes one day, or 0 while track info is being restored, and onRestart passes one day. The
    * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts are handled by PlaylistManagerReceiver.
    */
   private void loadPlaylist(long maxAgeMilliseconds) {
      Intent intent = new Intent("com.galbenia.app884013.Audio457288.PlaylistManager.action.LOAD",
         null,
         this,
         Audio457288_PlaylistManager.class);

      intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME", "Audio457288_playlist.json");
      intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAgeMilliseconds);

      startService(intent);
   }

   /**
    * Fills the fields shown by the track info dialog. Artist, album and year are always cleared,
    * so the dialog hides those sections. LoadedResult.empty() is compared by identity and handled
    * like null. With a stream title, the dialog title is the item title, a blank line, then the
    * stream title.
    */
   private void setTrackInfo(AudioItem item, LoadedResult info) {
      String shoutcastText;
      if ((info != null) && (info != LoadedResult.empty())) {
         String lineSep = System.getProperty("line.separator");
         trackInfoTitle = info.getSongTitle().length() > 0 ?
            item.title + lineSep + lineSep + info.getSongTitle() : item.title;
         // A nonzero serverStatus selects the online text. The listener counts and bitrate follow,
         // one per line, formatted through string resources.
         shoutcastText = getString(info.serverStatus != 0 ?
            R.string.metadata_status_online : R.string.metadata_status_offline)
            + lineSep + getString(R.string.metadata_current_listeners,
            info.currentListeners,
            info.uniqueListeners)
            + lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners)
            + lineSep + getString(R.string.metadata_max_listeners, info.maxListeners)
            + lineSep + getString(R.string.metadata_bitrate, info.bitrate);
      }
      else {
         trackInfoTitle = item.title;
         shoutcastText = "";
      }

      trackInfoShoutcast = shoutcastText;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * The fetch state is cleared at once, so a cancel arriving later finds no task. The dialog
    * calls are posted to the handler, which runs them on the thread that created it. The progress
    * dialog is removed before the info dialog is shown, and the scroll offset is reset so the new
    * text opens at the top.
    */
   void showTrackInfo(final AudioItem item, final LoadedResult info) {
      infoTask = null;
      pendingTrackItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_PROGRESS);
               setTrackInfo(item, info);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_SHOW_TRACK_INFO);
               hasNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Forgets the finished fetch, as showTrackInfo does before the dialog.
    */
   void resetTrackInfo() {
      infoTask = null;
      pendingTrackItem = null;
   }

   /**
    * A fresh result always opens scrolled to the top.
    */
   void updateTrackInfoDisplay() {
      trackInfoScrollY = 0;
   }

   /**
    * Stops the cache sync, which would otherwise queue downloads while the dialog is up.
    */
   void prepareTrackInfoDialog() {
      if (metadataTask != null) {
         metadataTask.cancel(true);
         metadataTask = null;
      }
   }

   /**
    * SEQUENTIAL restores the plain shuffle drawable with the icon tint. SHUFFLE keeps the current
    * drawable and applies the accent tint, so only the tint marks shuffle as on.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         int overlayColor;
         switch (shuffleMode) {
            case SEQUENTIAL: {
               shuffleButton.setImageDrawable(
                  getResources().getDrawable(
                     R.drawable.ic_shuffle_black_24dp));
               overlayColor = iconColor;
               break;
            }
            case SHUFFLE: {
               overlayColor = accentColor;
               break;
            }
            default: {
               shuffleButton.setImageDrawable(
                  getResources().getDrawable(
                     R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }

         shuffleButton.setColorFilter(overlayColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The mode is written to the activity's list and to the service's list. The service list is
    * reshuffled only when there is no activity list or hasSameOrder reports that its order differs
    * from the freshly shuffled activity list. The mode is then saved with a synchronous commit and
    * shown as a toast when a message is given.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      else {
         servicePlaylist = null;
      }

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
            ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
            servicePlaylist.shuffle();
         }
      }

      updateShuffleIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PREF_KEY_SHUFFLE_MODE, mode.name());
            editor.commit();
         }
      }

      if ((message != null) && (message.length() > 0)) {
         showToast(message);
      }
   }

   /**
    * OFF and ALL_TRACKS share the repeat drawable and differ by tint. ONE_TRACK switches to the
    * repeat-one drawable. The shared setColorFilter at the end applies the chosen tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView repeatButton = findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         int overlayColor;
         switch (repeatMode) {
            case OFF: {
               repeatButton.setImageDrawable(
                  getResources().getDrawable(
                     R.drawable.ic_repeat_black_24dp));
               overlayColor = iconColor;
               break;
            }
            case ONE_TRACK: {
               repeatButton.setImageDrawable(
                  getResources().getDrawable(
                     R.drawable.ic_repeat_one_black_24dp));
               overlayColor = accentColor;
               break;
            }
            case ALL_TRACKS: {
               repeatButton.setImageDrawable(
                  getResources().getDrawable(
                     R.drawable.ic_repeat_black_24dp));
               // This single-argument filter is replaced by the accent SRC_IN filter set after the
               // switch.
               repeatButton.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary));
               overlayColor = accentColor;
               break;
            }
            default: {
               repeatButton.setImageDrawable(
                  getResources().getDrawable(
                     R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }

         repeatButton.setColorFilter(overlayColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The service is updated first so playback follows the new mode even when the activity has no
    * list. Menu callers pass a null message, which skips the toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Yes and no share one click listener, which tells them apart by buttonId. Dismissing with back
    * or outside touch goes to the cancel listener instead, so callers must clear pending state in
    * both.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.yes, clickListener)
         .setNegativeButton(android.R.string.no, clickListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Pause shows and play hides only when the service plays this very list. With another list
    * playing, this screen shows play. The buttons are looked up lazily because onStop does not
    * keep them.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean displayingAudioController = ((isPlaying) && (isPlayingThisPlaylist()));
      if (playButton == null) {
         playButton = findViewById(R.id.play);
      }

      if (playButton != null) {
         if (displayingAudioController) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         if (displayingAudioController) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Returns false when the cache service is unbound or the name is null or empty. Otherwise it
    * checks that the resolved cache path exists on disk.
    */
   private boolean isCachedFileAvailable(String fileName) {
      return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
         new File(audioCacheService.getCachePath(fileName)).exists();
   }

   /**
    * With lastBadHtml null, any non-null uri counts as new. A uri equal to the stored value makes
    * onPrepareDialog skip the stream fetch.
    */
   private boolean hasNewHtml(String html) {
      return ((html != null) && (!html.equals(lastBadHtml)));
   }

   /**
    * Used when Settings.System.canWrite is false. The positive button opens the system screen for
    * this package, and onActivityResult continues to the storage-permission step. The pending pair
    * stays set across that round trip and is cleared on no or cancel.
    */
   private void requestWriteSettingsPermission(int requestId, int trackIndex) {
      pendingRequestCode = requestId;
      pendingRequestType = trackIndex;

      // Explain why the permission is needed before opening the system settings.
      String message = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener clickListener =
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int buttonId) {
               switch (buttonId) {
                  case DialogInterface.BUTTON_POSITIVE: {
                     // Request permission from the user to modify the system settings.
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.galbenia.app884013"));
                     startActivityForResult(intent, PICK_WRITE_SETTINGS_REQUEST);
                     break;
                  }
                  default: {
                     pendingRequestCode = -1;
                     pendingRequestType = -1;
                     break;
                  }
               }
            }
         };

      showConfirmDialog(message, clickListener,
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
               pendingRequestCode = -1;
               pendingRequestType = -1;
            }
         });
   }

   /**
    * Hands the loaded playlist to the audio service, keeping the track that the
    * service is currently playing selected.
    */
   private void syncServicePlaylist(Playlist loadedPlaylist) {
      if (audioService != null && loadedPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.isDebugEnabled();
            // isIdentical is checked first. When the service already holds the activity's current
            // instance, the index work is skipped. Otherwise a service list that is not isSameAs
            // the loaded one is left untouched and the method returns.
            if (!servicePlaylist.isIdentical(playlist)) {
               if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                  return;
               }

               // The service's index is trusted only when it points at the item the service is
               // playing. Otherwise the item is searched in the loaded list, first by equality and
               // then by uri. For example, a service playing uri u that sits at row 4 of the
               // loaded list gives index 4.
               int index = servicePlaylist.getCurrentIndex();
               if ((index == -1) ||
                  !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem serviceItem = audioService.getCurrentItem();
                  if (serviceItem != null) {
                     index = loadedPlaylist.indexOf(serviceItem);
                     if (index == -1) {
                        index = loadedPlaylist.indexOfUri(serviceItem.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }

               // An index of -1 from the search leaves the loaded list's own current index
               // unchanged.
               if (loadedPlaylist.isValidIndex(index)) {
                  loadedPlaylist.setCurrentIndex(index);
               }
            }

            // The loaded list takes the service's player state, so the adapter shows the right row
            // status. This step is reached even when the service has no list yet.
            loadedPlaylist.playerState = audioService.getState();
         }

         audioService.setPlaylist(loadedPlaylist);
         audioService.errorCount = 0;
      }
   }

   /**
    * One Toast is created on first use and reused with new text for each message. Null or empty
    * messages return without showing anything.
    */
   private void showToast(String message) {
      // Do not toast if message is empty.
      if ((message != null) && (message.length() > 0)) {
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
    * -1 means derive the accent from the toolbar theme's primary text color; with no toolbar theme
    * the previous accent stays. The icon color starts as the accent and becomes the theme's
    * secondary text color for that accent when a toolbar theme exists. The accent goes to play,
    * pause, prev, next and the texts, and the icon color to the two mode indicators.
    */
   private void applyTheme(int color) {
      if (color == -1) {
         int toolbarThemeResId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
         if (toolbarThemeResId != 0) {
            color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
            accentColor = color;
         }
      }
      else {
         accentColor = color;
      }

      iconColor = accentColor;
      int toolbarThemeResId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
         iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), accentColor);
      }

      ImageView playButton = findViewById(R.id.play);
      if (playButton != null) {
         playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseButton = findViewById(R.id.pause);
      if (pauseButton != null) {
         pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitleText = findViewById(R.id.track_title);
      if (trackTitleText != null) {
         trackTitleText.setTextColor(accentColor);
      }

      TextView currentTimeText = findViewById(R.id.time_current);
      if (currentTimeText != null) {
         currentTimeText.setTextColor(accentColor);
      }

      ImageView prevButton = findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextButton = findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatButton = findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTimeText = findViewById(R.id.time_total);
      if (totalTimeText != null) {
         totalTimeText.setTextColor(accentColor);
      }
   }

   /**
    * The checks run in order: external storage mounted, a playlist, a valid index, not a live
    * stream, and telephony for ringtones. For example, a device without a phone that asks for a
    * ringtone only gets the wifi toast. When all pass, SetRingtoneService receives the item, the
    * playlist folder and the type.
    */
   private void setAsSound(int trackIndex, int ringtoneType) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
               item = playlist.getItem(trackIndex);
            }

            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(ringtoneType)),
                     Toast.LENGTH_LONG)
                     .show();
               }
               else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                  Toast.makeText(this,
                     R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG)
                     .show();
               }
               else {
                  // Set the track as a ringtone, notification or alarm sound in the background.
                  Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                  ringtoneIntent.putExtra("com.galbenia.app884013.SetRingtoneService.AUDIO_ITEM", item);
                  ringtoneIntent.putExtra("com.galbenia.app884013.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  ringtoneIntent.putExtra("com.galbenia.app884013.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(ringtoneIntent);
               }
            }
            else {
               Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG)
                  .show();
            }
         }
         else {
            Toast.makeText(this,
               R.string.error_no_playlist,
               Toast.LENGTH_LONG)
               .show();
         }
      }
      else {
         Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage,
               getSoundTypeName(ringtoneType)),
            Toast.LENGTH_LONG)
            .show();
      }
   }

   private void setTotalTimeText(String text) {
      if (totalTimeView == null) {
         totalTimeView = findViewById(R.id.time_total);
      }

      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   /**
    * The current index is set on the list, but the item is read through the adapter, so with no
    * adapter nothing plays. The list is handed to the service before the play intent so the index
    * refers to it. When not yet bound, the same intent is used to bind and the UI refresh waits
    * for onServiceConnected.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = ((PlaylistAdapter) trackList.getAdapter());
      AudioItem item = null;
      if (adapter != null) {
         item = ((AudioItem) adapter.getItem(index));
      }

      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.errorCount = 0;
         audioService.setResumePending(false);
         Intent intent = new Intent(audioService.getPlayAction(),
            null,
            this,
            audioService.getClass());
         intent.putExtra("com.galbenia.app884013.extra.TRACK_INDEX", index);
         startService(intent);

         // Clearing the cached view makes refreshPlaybackUi treat the title as missing and load
         // the new now-playing text.
         trackTitleView = null;
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         refreshPlaybackUi();
      }
   }

   private void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = findViewById(R.id.time_current);
      }

      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   /**
    * Returns the name of the event to log.
    */
   private static String getEventName() {
      // Evaluates to "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * statusText is recorded even if the view cannot be found, so the saved state and the no_track
    * comparisons stay in step with what should be shown.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = findViewById(R.id.track_title);
      }

      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   /**
    * Stages an empty playlist that carries the current modes and the activity class name as id. It
    * then asks the manager to expand the four resource arrays into it and save the result to the
    * JSON file. The spinner started here is stopped by the PLAYLIST_EXPANDED or ERROR_EXPANDING
    * broadcast.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.galbenia.app884013.Audio457288.PlaylistManager.action.EXPAND",
         null,
         getApplicationContext(),
         Audio457288_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.pathPrefix = "Audio457288/playlist_884013_686881_457288";
      expander.saveMode = Playlist.SaveMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.playlistId = getClass().getName();
      // The list is staged in the manager's static holder before startService is called.
      Audio457288_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio457288_track_files);
      intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio457288_track_titles);
      intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio457288_track_descriptions);
      intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio457288_track_types);
      intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME", "Audio457288_playlist.json");

      // Save the expanded list to the file.
      intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      startRefreshAnimation();
   }

   /**
    * Needs both the bound cache service and a playlist. It is called from the cache connection and
    * from refreshList, so whichever of the two becomes ready second does the actual sync.
    */
   private void startCacheSync() {
      if (audioCacheService != null && playlist != null) {
         if (metadataTask != null) {
            metadataTask.cancel(true);
         }
         metadataTask = new PlaylistCacheSyncTask();
         // The task reads everything through this field in doInBackground, so it must be set
         // before execute.
         metadataTask.activity = this;
         metadataTask.execute();
      }
   }

   /**
    * The adapter is created on first use and later only given the new list. The scroll position
    * comes from listIndex in the activity's own preferences, which savePlaybackState writes and
    * which is a separate file from getPrefs. The auto-play rules match onServiceConnected: play
    * only when the service is stopped, or paused on another list.
    */
   private void refreshList() {
      if (trackList == null) {
         return;
      }

      if (trackList.getAdapter() == null) {
         trackList.setAdapter(new PlaylistAdapter(this,
            this,
            this,
            playlist,
            R.layout.audio_list_row_audio457288));
      }
      else {
         PlaylistAdapter adapter = ((PlaylistAdapter) trackList.getAdapter());
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // Restore the list position.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      startCacheSync();

      // If a track was explicitly selected (through an intent), play the track.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
               playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
         }
         else {
            // Without a requested track or pending auto-play there is nothing left to do, and
            // autoPlayPending keeps its value.
            if (!autoPlayPending) {
               return;
            }

            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
               playTrack(0);
            }
         }

         autoPlayPending = false;
      }
   }

   private SharedPreferences getPrefs() {
      return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
   }

   /**
    * The default name OFF keeps a first run working. Enum.valueOf throws on an unknown name
    * instead of returning null, so the playlist and service fallbacks run only when getPrefs
    * returns null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         repeatMode = Playlist.RepeatMode.valueOf(
            prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
      }
      else {
         repeatMode = null;
      }

      if (repeatMode == null) {
         if (playlist != null) {
            return playlist.repeatMode;
         }

         if (audioService != null) {
            return audioService.getRepeatMode();
         }

         repeatMode = Playlist.RepeatMode.OFF;
      }

      return repeatMode;
   }

   /**
    * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and final fallback.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(
            prefs.getString(PREF_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      else {
         shuffleMode = null;
      }

      if (shuffleMode == null) {
         if (playlist != null) {
            return playlist.shuffleMode;
         }

         if (audioService != null) {
            return audioService.getShuffleMode();
         }

         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   /**
    * Saves the first fully visible row, with -1 for an empty or unlaid list stored as 0. The
    * player state and current track go to the same activity preferences. Nothing is saved before
    * the layout manager exists.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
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
    * Compares lists with isSameAs, not identity, so a reloaded copy of the same list still counts
    * as this playlist.
    */
   private boolean isPlayingThisPlaylist() {
      return ((audioService != null) &&
         (playlist != null) &&
         (playlist.isSameAs(audioService.getPlaylist())));
   }

   /**
    * Returns true if the user is able to modify the system settings, or if
    * the current OS version doesn't require such permission.
    */
   private boolean canWriteSettings() {
      // Below API 23 no runtime grant exists for writing system settings, so true is returned.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   /**
    * A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE removes the
    * ringtone option and blocks setting a ringtone.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager =
         ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
      return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
   }

   private void startRefreshAnimation() {
      // If the menu item isn't available yet, start the animation once it is.
      if (refreshItem != null) {
         // The flag is cleared once the item is expanded, so onCreateOptionsMenu does not start it
         // again.
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         refreshAnimating = false;
      }
      else {
         refreshAnimating = true;
      }
   }

   /**
    * The bar is looked up lazily because onStop drops the cached reference.
    */
   private void resetSeekBar() {
      if (seekBar == null) {
         seekBar = findViewById(R.id.seekbar);
      }

      if (seekBar != null) {
         seekBar.setProgress(0);
      }

      setCurrentTimeText("0:00");
   }

   private void stopRefreshAnimation() {
      if (refreshItem != null) {
         // The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
         // restart a finished spinner.
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }

      refreshAnimating = false;
   }

   /**
    * The seek bar is re-found on every call because onStop nulls it. When the service plays this
    * list, the bar is enabled and filled from the service, and the progress loop starts if
    * playing. Otherwise every control is reset to the idle no_track state.
    */
   private void refreshPlaybackUi() {
      seekBar = findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
               // Before the player is prepared no duration is available, so max and the times are
               // set only in this branch.
               seekBar.setMax(audioService.getDuration());

               // The title is replaced only when nothing has been shown or the idle text is up.
               // This keeps a newer title from a broadcast or an error message from being
               // overwritten.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               String time;
               int pos = audioService.getCurrentPosition();
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  time = TimeFormatter.format(pos);
               }
               else {
                  seekBar.setProgress(0);
                  time = "0:00";
               }

               setCurrentTimeText(time);

               int duration = audioService.getDuration();
               // A duration of -1 shows 0:00 rather than a formatted negative time.
               setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            }
            else {
               seekBar.setProgress(0);
            }

            // A new listener is installed on each active refresh. A user drag seeks only while
            // this list is playing, but the label always follows the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                     }

                     // Whether or not a seek is actually performed, show the
                     // position that was selected.
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
         }

         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setTrackTitle(getString(R.string.no_track));
         stopBlinking();
         // trackList is assumed set here, since onCreate assigns it before any refresh can run.
         RecyclerView.Adapter adapter = trackList.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Stages the current list in the manager's holder before asking the manager to write it to the
    * same JSON file that loadPlaylist reads.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.galbenia.app884013.Audio457288.PlaylistManager.action.SAVE",
         null,
         this,
         Audio457288_PlaylistManager.class);
      intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME", "Audio457288_playlist.json");
      Audio457288_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void startBlinking() {
      if (progressBlinker != null) {
         progressBlinker.start();
      }
   }

   private void stopBlinking() {
      // The time is forced visible because the blinker may have left it hidden. Nothing happens
      // while the time view has not been looked up yet.
      if (progressBlinker != null && currentTimeView != null) {
         progressBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void updateModeIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   @Override
   public void onTrackClick(int index) {
      // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
      if (index < 0) {
         return;
      }

      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int index) {
      // The group id names the action and the item id carries the track index, which
      // onContextItemSelected decodes. Track info is offered only for a real item, and the
      // ringtone entry only on devices with telephony.
      if (playlist != null && playlist.isValidIndex(index)) {
         AudioItem item = playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO_ID, index, Menu.NONE, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneAllowed && hasTelephony()) {
            menu.add(CONTEXT_MENU_RINGTONE_ID, index, Menu.NONE, R.string.audio_context_menu_ringtone);
         }

         if (notificationAllowed) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_ID, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
         }

         if (alarmAllowed) {
            menu.add(CONTEXT_MENU_ALARM_SOUND_ID, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }

         if (shareAllowed) {
            menu.add(CONTEXT_MENU_SHARE_ID, index, Menu.NONE, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      return (activityHelper.isReachable(this, "material"));
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
      // After the settings screen the grant is checked again rather than trusting resultCode. For
      // example, a ringtone request for track 5 that is now allowed continues as
      // requestStoragePermissionAndSet(1, 5); a refusal clears the pending pair.
      if (requestCode == PICK_WRITE_SETTINGS_REQUEST) {
         if (canWriteSettings()) {
            if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
               requestStoragePermissionAndSet(pendingRequestCode, pendingRequestType);
            }
         }
         else {
            pendingRequestCode = -1;
            pendingRequestType = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, resultData);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      if (view == null) {
         return;
      }

      int viewId = view.getId();
      // Play gives the service this list and its current index, or 0 without a list, so play also
      // switches the service over from another list.
      if (viewId == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            Intent intent = new Intent(audioService.getPlayAction(),
               null,
               this,
               audioService.getClass());
            intent.putExtra("com.galbenia.app884013.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.galbenia.app884013.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (viewId == R.id.pause) {
         if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      }
      else if (viewId == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      }
      else if (viewId == R.id.prev) {
         // When another list or nothing is playing, prev and next only move this list's selection
         // and redraw the rows. The next Play then starts from the selected row.
         if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
         }
         else if (playlist != null) {
            playlist.previous();

            // Move the track indicator in the list to the selected row.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (viewId == R.id.next) {
         if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
         }
         else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (viewId == R.id.indicator_shuffle) {
         // Toggle shuffle mode.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (viewId == R.id.indicator_repeat) {
         // Cycle through the repeat modes.
         Playlist.RepeatMode repeatMode = getRepeatMode();
         switch (repeatMode) {
            case OFF: {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            }
            case ONE_TRACK: {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            }
            case ALL_TRACKS: {
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            }
            default: {
               break;
            }
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The groupId identifies the operation. The itemId indicates the index of the track.
      int index = item.getItemId();
      // An item id of -1 carries no track index, so the base class handles it.
      if (index == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      switch (groupId) {
         // Only the item is recorded before the progress dialog is shown; onPrepareDialog for
         // DIALOG_PROGRESS starts the actual fetch.
         case CONTEXT_MENU_TRACK_INFO_ID: {
            if (playlist != null) {
               AudioItem trackItem = playlist.getItem(index);
               if (trackItem != null) {
                  trackItem.type.isLiveStream();
                  pendingTrackItem = trackItem;
                  showDialog(DIALOG_PROGRESS);
               }
            }

            break;
         }

         case CONTEXT_MENU_RINGTONE_ID: {
            if (ringtoneAllowed) {
               // A sound request first needs permission to write system settings (API 23 and
               // later), then storage permission. Each step stores the pending code and track so
               // the flow can resume from a callback.
               if (canWriteSettings()) {
                  requestStoragePermissionAndSet(REQUEST_CONTEXT_MENU_RINGTONE, index);
               }
               else {
                  requestWriteSettingsPermission(REQUEST_CONTEXT_MENU_RINGTONE, index);
               }
            }

            break;
         }

         case CONTEXT_MENU_NOTIFICATION_SOUND_ID: {
            if (notificationAllowed) {
               if (canWriteSettings()) {
                  requestStoragePermissionAndSet(REQUEST_CONTEXT_MENU_NOTIFICATION_SOUND, index);
               }
               else {
                  requestWriteSettingsPermission(REQUEST_CONTEXT_MENU_NOTIFICATION_SOUND, index);
               }
            }

            break;
         }

         case CONTEXT_MENU_ALARM_SOUND_ID: {
            if (alarmAllowed) {
               if (canWriteSettings()) {
                  requestStoragePermissionAndSet(REQUEST_CONTEXT_MENU_ALARM_SOUND, index);
               }
               else {
                  requestWriteSettingsPermission(REQUEST_CONTEXT_MENU_ALARM_SOUND, index);
               }
            }

            break;
         }

         case CONTEXT_MENU_SHARE_ID: {
            if (shareAllowed) {
               Intent shareIntent = null;
               if (playlist != null) {
                  AudioItem currentItem = playlist.getItem(index);
                  if (currentItem != null) {
                     // The share text comes from buildNowPlayingText. For example, an item with no
                     // title and an empty uri yields an empty string, so the app name is used
                     // instead.
                     String trackInfo = buildNowPlayingText(currentItem);
                     if (trackInfo.length() == 0) {
                        trackInfo = getString(R.string.listening_to,
                           AppInfo.getName(this, appIconResId));
                     }

                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                  }
                  else {
                     Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
                  }
               }
               else {
                  Toast.makeText(this,
                     R.string.error_no_playlist,
                     Toast.LENGTH_LONG)
                     .show();
               }

               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
            }

            break;
         }

         case CONTEXT_MENU_ADD_TO_CACHE_ID: {
            if (playlist != null) {
               AudioItem currentItem = playlist.getItem(index);
               // Downloads the track and then plays it. The play request is wrapped in a
               // PendingIntent that the cache service fires on completion. It carries the playlist
               // id, the manager prefix, the title and a second PendingIntent that loads the saved
               // playlist first.
               if ((currentItem != null) && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                  // Download the track to the cache and play it when done.
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist = playlist;
                  String currentTitle = currentItem.title;

                  Intent intent = new Intent("com.galbenia.app884013.audio.action.PLAY",
                     null,
                     this,
                     AudioService.class);
                  intent.putExtra("com.galbenia.app884013.extra.TRACK_INDEX", index);
                  intent.putExtra("com.galbenia.app884013.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null) {
                     intent.putExtra("com.galbenia.app884013.extra.PLAYLIST_ID", currentPlaylist.id);
                  }

                  intent.putExtra("com.galbenia.app884013.extra.PLAYLIST_MANAGER_PREFIX",
                     Audio457288_PlaylistManager.getPrefix());
                  if ((currentTitle != null) && (!currentTitle.isEmpty())) {
                     intent.putExtra("com.galbenia.app884013.extra.TITLE", currentTitle);
                  }

                  // Lets the audio service reload the playlist before playing.
                  Intent loadIntent = Audio457288_PlaylistManager.createLoadIntent(this,
                     "Audio457288_playlist.json");
                  intent.putExtra("com.galbenia.app884013.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                  PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                  if (pendingIntent == null) {
                     Toast.makeText(this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG)
                        .show();
                     return true;
                  }

                  // A bound cache service is called directly. Otherwise the same download with
                  // autoplay is sent as a DOWNLOAD intent to AudioCacheService.
                  if (audioCacheService != null) {
                     audioCacheService.download(currentItem.uri, false, true, pendingIntent);
                  }
                  else {
                     Intent cacheIntent = new Intent("com.galbenia.app884013.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                     cacheIntent.putExtra("com.galbenia.app884013.extra.FROM_URI", currentItem.uri);
                     cacheIntent.putExtra("com.galbenia.app884013.extra.AUTOPLAY", true);
                     cacheIntent.putExtra("com.galbenia.app884013.extra.AUTOPLAY_INTENT", pendingIntent);
                     startService(cacheIntent);
                  }

                  getEventName();
                  getActivityTitleForAnalytics();
               }
            }

            break;
         }

         case CONTEXT_MENU_MARK_FOR_CACHE_ID: {
            if (playlist != null) {
               AudioItem currentItem = playlist.getItem(index);
               // Marks the track for download without auto-play, through the bound service when
               // available or else through a DOWNLOAD intent with AUTOPLAY false.
               if ((currentItem != null) && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.downloadFile(currentItem.uri);
                     return true;
                  }

                  Intent cacheIntent = new Intent("com.galbenia.app884013.AudioCache.action.DOWNLOAD",
                     null,
                     getApplicationContext(),
                     AudioCacheService.class);
                  cacheIntent.putExtra("com.galbenia.app884013.extra.FROM_URI", currentItem.uri);
                  cacheIntent.putExtra("com.galbenia.app884013.extra.AUTOPLAY", false);
                  startService(cacheIntent);
                  return true;
               }
            }

            break;
         }

         case CONTEXT_MENU_CANCEL_TRACK_DOWNLOAD_OR_MARK_ID: {
            // Cancelling needs the bound cache service; without it the action falls through to the
            // final return of true.
            if ((playlist != null) && (audioCacheService != null)) {
               AudioItem currentItem = playlist.getItem(index);
               if (currentItem != null) {
                  audioCacheService.cancelDownload(currentItem.uri);
                  return true;
               }
            }

            break;
         }

         case CONTEXT_MENU_PLAY_ID:
         case CONTEXT_MENU_RESUME_ID: {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
         }

         case CONTEXT_MENU_PAUSE_TRACK_ID: {
            // Pause and stop apply only when the service plays this list and the chosen row is its
            // current track, so a menu on another row cannot stop playback.
            if (audioService != null && playlist != null &&
               playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
               audioService.errorCount = 0;
               audioService.setResumePending(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               return true;
            }

            break;
         }

         case CONTEXT_MENU_STOP_TRACK_ID: {
            if (audioService != null && playlist != null &&
               playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
               audioService.errorCount = 0;
               audioService.setResumePending(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               return true;
            }

            break;
         }

         case CONTEXT_MENU_REWIND_TRACK_ID: {
            if (audioService != null && playlist != null) {
               boolean modified = false;
               // On the playing track the player is also rewound. On any other track only the
               // stored progress is reset, and that needs the cache service.
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.errorCount = 0;
                  audioService.setResumePending(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setItemProgress(playlist.getUri(index), 0);
                  }

                  modified = true;
               }
               else if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getUri(index), 0);
                  modified = true;
               }

               if (modified) {
                  RecyclerView.Adapter adapter = trackList.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
            }

            break;
         }

         case CONTEXT_MENU_DELETE_TRACK_FROM_CACHE_ID: {
            // Deletion goes through the bound cache service when it is available, and otherwise as
            // a DELETE intent; either way the selection is reported as handled.
            if (playlist != null) {
               AudioItem currentItem = playlist.getItem(index);
               if (currentItem != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteCached(currentItem.uri);
                     return true;
                  }

                  Intent cacheIntent = new Intent("com.galbenia.app884013.AudioCache.action.DELETE",
                     null,
                     getApplicationContext(),
                     AudioCacheService.class);
                  cacheIntent.putExtra("com.galbenia.app884013.extra.FROM_URI", currentItem.uri);
                  startService(cacheIntent);
                  return true;
               }
            }

            break;
         }

         default: {
            return super.onContextItemSelected(item);
         }
      }

      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Created first because onStart registers every receiver with it.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      // Sets the activity title in the toolbar or action bar.
      setToolbarTitle(R.string.Audio457288_activity_title);

      ViewStub stub = findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated controls keep the id from their own layout.
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) {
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

      ImageButton prevButton = findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      trackList = findViewById(R.id.recycler);
      trackList.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      trackList.setLayoutManager(layoutManager);

      if (appIconResId == -1) {
         appIconResId = AppInfo.getDefaultSourceId(this);
      }

      boolean trackInfoPending;
      // Restores pending permission work, track-info state, the title and the refresh flags. A
      // pending info item counts as a pending dialog even when the info dialog itself was not
      // showing.
      if (savedInstanceState != null) {
         trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
         pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
         pendingRequestType = savedInstanceState.getInt("PendingRequestTrack", -1);
         showingTrackInfo = trackInfoPending;
         lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
         pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
         if (pendingTrackItem != null) {
            trackInfoPending = true;
         }

         trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST_ICY);
         trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

         statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         refreshAnimating = savedInstanceState.getBoolean(KEY_REFRESH_ANIMATION_WHEN_AVAILABLE);
         refreshNeeded = savedInstanceState.getBoolean(KEY_REFRESH_ACTION_NEEDED);
         playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
      }
      else {
         trackInfoPending = false;
      }

      Intent intent = getIntent();
      if (intent != null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // When the manager is not already loading, the list goes one of two ways. An expandable list
      // is loaded from its saved file with the refresh item enabled. Any other list is built at
      // once from the four resource arrays with the stored modes.
      if (!Audio457288_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio457288_track_types,
            R.array.Audio457288_track_files);

         if (playlistExpandable) {
            refreshNeeded = true;
            // 86400000 ms is 24 × 60 × 60 × 1000, one day. The limit drops to 0 when track info is
            // showing or pending.
            loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         }
         else {
            // Build the playlist directly from the resources.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.pathPrefix = "Audio457288/playlist_884013_686881_457288";
            Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
               R.array.Audio457288_track_files,
               R.array.Audio457288_track_titles,
               R.array.Audio457288_track_descriptions,
               R.array.Audio457288_track_types);
            resourceExpander.saveMode = Playlist.SaveMode.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = getRepeatMode();
            resourceExpander.playlistId = getClass().getName();
            playlist = resourceExpander.build();
            refreshList();
         }
      }
      else {
         // A load is already running, so the result arrives by broadcast. A fresh start still
         // works out expandability; after recreation it came from the Bundle.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio457288_track_types,
               R.array.Audio457288_track_files);
            refreshNeeded = playlistExpandable;
         }

         // An expansion still running keeps the refresh spinner going.
         if (Audio457288_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies real
      // swatch colors.
      applyTheme(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case DIALOG_SHOW_TRACK_INFO: {
            // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
            // reach its text and scroll views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                     // Clearing the flag on OK or cancel keeps onSaveInstanceState from reopening
                     // the dialog after recreation.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                     showingTrackInfo = false;
                  }
               }).create());
         }
         case DIALOG_PROGRESS: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  // Only a running fetch is cancelled. removeDialog discards the managed dialog so
                  // the next showDialog builds and prepares a fresh one.
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingTrackItem = null;
                     removeDialog(DIALOG_PROGRESS);
                  }
               }
            });
            return progressDialog;
         }
         default: {
            return (super.onCreateDialog(id));
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Enable or disable the share button.
      if (shareMenuVisible) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // The refresh item exists only for expandable playlists. A spinner asked for before this
      // point starts now.
      if (refreshNeeded) {
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshAnimating) {
            startRefreshAnimation();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return (super.onCreateOptionsMenu(inflater, menu, false));
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy() {
      // The fetch is cancelled and the service reference dropped before super, so no late callback
      // finds a live task or service here.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }

      pendingTrackItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean itemSelected;
      switch (item.getItemId()) {
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            itemSelected = true;
            break;
         }
         case R.id.refresh: {
            // The scroll position is saved before expanding again, so refreshList can restore it
            // once the PLAYLIST_EXPANDED broadcast arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            itemSelected = true;
            break;
         }
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               itemSelected = true;
               break;
            }
            itemSelected = false;
            break;
         }
         case R.id.repeat_mode_off: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               itemSelected = true;
               break;
            }
            itemSelected = false;
            break;
         }
         case R.id.repeat_mode_single: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               itemSelected = true;
               break;
            }
            itemSelected = false;
            break;
         }
         case R.id.share: {
            String trackInfo = "";
            // When the service has a prepared player, its now-playing text is shared, even if it
            // belongs to another list, with the uri added for remote items. Otherwise the list's
            // current item is formatted, and with nothing at all the app name is used.
            if (audioService != null && audioService.isPrepared()) {
               String title = audioService.getNowPlayingText();
               if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                  trackInfo = getString(R.string.listening_to, title);
               }

               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  if (trackInfo.length() > 0) {
                     trackInfo += " ";
                  }

                  trackInfo += currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               trackInfo = buildNowPlayingText(playlist.getCurrentItem());
            }

            String shareText = trackInfo.length() == 0 ?
               getString(R.string.listening_to, AppInfo.getName(this, appIconResId)) : trackInfo;

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            itemSelected = true;
            break;
         }
         case R.id.shuffle_mode_off: {
            // Both shuffle items report false, so after the mode is set the item is also passed to
            // super.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            itemSelected = false;
            break;
         }
         case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            itemSelected = false;
            break;
         }
         case R.id.stop: {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            itemSelected = true;
            break;
         }
         default: {
            itemSelected = false;
            break;
         }
      }

      return ((itemSelected) ? true : super.onOptionsItemSelected(item));
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Save the list position and the playback state.
      savePlaybackState();
      retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Runs on every showDialog. Each section, with its heading, divider and text, is shown only
      // when its field is non-empty. An empty title shows the track_has_no_title string.
      if (id == DIALOG_SHOW_TRACK_INFO) {
         if ((showingTrackInfo) && (trackInfoView != null)) {
            TextView tv = trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
               tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                  trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View hdr = trackInfoView.findViewById(R.id.artist_heading);
            View div = trackInfoView.findViewById(R.id.artist_line);
            tv = trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
               if (hdr != null) {
                  hdr.setVisibility(View.VISIBLE);
               }
               if (div != null) {
                  div.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoArtist);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (hdr != null) {
                  hdr.setVisibility(View.GONE);
               }
               if (div != null) {
                  div.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            hdr = trackInfoView.findViewById(R.id.album_heading);
            div = trackInfoView.findViewById(R.id.album_line);
            tv = trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
               if (hdr != null) {
                  hdr.setVisibility(View.VISIBLE);
               }
               if (div != null) {
                  div.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoAlbum);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (hdr != null) {
                  hdr.setVisibility(View.GONE);
               }
               if (div != null) {
                  div.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            hdr = trackInfoView.findViewById(R.id.year_heading);
            div = trackInfoView.findViewById(R.id.year_line);
            tv = trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
               if (hdr != null) {
                  hdr.setVisibility(View.VISIBLE);
               }
               if (div != null) {
                  div.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoYear);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (hdr != null) {
                  hdr.setVisibility(View.GONE);
               }
               if (div != null) {
                  div.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            hdr = trackInfoView.findViewById(R.id.shoutcast_heading);
            div = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
               if (hdr != null) {
                  hdr.setVisibility(View.VISIBLE);
               }
               if (div != null) {
                  div.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoShoutcast);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (hdr != null) {
                  hdr.setVisibility(View.GONE);
               }
               if (div != null) {
                  div.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            hdr = trackInfoView.findViewById(R.id.description_heading);
            div = trackInfoView.findViewById(R.id.description_line);
            tv = trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
               if (hdr != null) {
                  hdr.setVisibility(View.VISIBLE);
               }
               if (div != null) {
                  div.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoDescription);
                  tv.setVisibility(View.VISIBLE);

                  // Restore the scroll position once the text is laid out.
                  final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (hdr != null) {
                  hdr.setVisibility(View.GONE);
               }
               if (div != null) {
                  div.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == DIALOG_PROGRESS) {
         final AudioItem item = pendingTrackItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               if (hasNewHtml(item.uri)) {
                  pendingTrackItem = item;
                  DownloadCallbacks.DownloadListener streamListener = new Audio457288StreamInfoListener(this, item);
                  StreamInfoTask task = new StreamInfoTask(streamListener);
                  infoTask = task;
                  task.execute(item.uri);
                  return;
               }

               showTrackInfo(item, LoadedResult.empty());
               return;
            }

            pendingTrackItem = item;
            TrackInfoCallback taskListener = new Audio457288TrackInfoListener(this, item);

            if (item.isAsset()) {
               FileTask task = new FileTask(taskListener, new Audio457288TrackInfoError(this));
               infoTask = task;
               try {
                  String fileName = item.uri;
                  String folder = (playlist != null ? playlist.folder : null);
                  // An asset path is prefixed with the playlist folder when one is set. For
                  // example, folder "music" and file "a.mp3" give "music/a.mp3", and an empty
                  // folder gives "a.mp3".
                  String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
                  task.execute(getAssets().openFd(path));
                  return;
               }
               catch (IOException e) {
                  // An asset that cannot be opened closes the progress dialog and shows the item's own
                  // title and description.
                  e.printStackTrace();
                  infoTask = null;
                  pendingTrackItem = null;
                  if (handler != null) {
                     handler.post(new Audio457288TrackInfoFallback(this, item));
                  }
                  return;
               }
            }

            UrlTask task = new UrlTask(taskListener, new Audio457288TrackInfoError(this));
            infoTask = task;
            task.execute(item.uri);
            return;
         }

         // With no pending item, the progress dialog is closed and a toast tells that no info came.
         if (handler != null) {
            handler.post(new Audio457288TrackInfoError(this));
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Checks the radio items from the stored modes each time the menu opens, so they match
      // changes made through the indicator buttons.
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu optionsMenu = shuffleItem.getSubMenu();
         if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
               R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu optionsMenu = repeatItem.getSubMenu();
         if (optionsMenu != null) {
            Playlist.RepeatMode savedRepeatMode = getRepeatMode();
            int repeatResId = R.id.repeat_mode_off;
            switch (savedRepeatMode) {
               case ONE_TRACK: {
                  repeatResId = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS: {
                  repeatResId = R.id.repeat_mode_all;
                  break;
               }
               default: {
                  break;
               }
            }

            MenuItem item = optionsMenu.findItem(repeatResId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      return (super.onPrepareOptionsMenu(menu));
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case REQUEST_CONTEXT_MENU_RINGTONE: {
            // The track index comes from pendingRequestType, saved before the request. A denial or
            // an empty result does nothing but still clears the pending pair below, as do codes
            // passed to super.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case REQUEST_CONTEXT_MENU_NOTIFICATION_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case REQUEST_CONTEXT_MENU_ALARM_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      pendingRequestCode = -1;
      pendingRequestType = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // Only expandable lists react. A manager status of EXPANDED expands again, SAVED reloads
      // with a one-day limit, and any other status leaves the list as it is.
      if (playlistExpandable) {
         AdHelper.onRestart();
         PlaylistStatus playlistStatus = Audio457288_PlaylistManager.getStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }

         if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Set when the framework asks for retained state during recreation; onPause resets it.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt("PendingRequestCode", pendingRequestCode);
      outState.putInt("PendingRequestTrack", pendingRequestType);
      if (pendingTrackItem != null) {
         outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
      }

      outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
      outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
      // The scroll offset is read from the live view only while the dialog shows; otherwise the
      // last stored value is saved.
      if (showingTrackInfo && trackInfoView != null) {
         View sv = trackInfoView.findViewById(R.id.scrollview);
         if (sv != null) {
            trackInfoScrollY = sv.getScrollY();
            outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
         }
      }

      outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(KEY_TRACK_INFO_SHOUTCAST_ICY, trackInfoShoutcast);
      outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
      outState.putBoolean(KEY_REFRESH_ANIMATION_WHEN_AVAILABLE, refreshAnimating);
      outState.putBoolean(KEY_REFRESH_ACTION_NEEDED, refreshNeeded);
      outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
      outState.putString(KEY_STATUS_TEXT, statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();

      // Read on each start; the intents here still send PLAYER_TYPE 0.
      playerType = PodcastPreferences.getPlayerType(this);

      // Binding with the START action also creates the service because of BIND_AUTO_CREATE.
      // serviceBinding keeps later starts from binding again while the connection is pending.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent intent = new Intent("com.galbenia.app884013.audio.action.START",
            null,
            this,
            AudioService.class);
         intent.putExtra("com.galbenia.app884013.extra.PLAYER_TYPE", 0);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheServiceBound) {
         bindService(new Intent("com.galbenia.app884013.AudioCache.action.START", null, this,
            AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Receivers are created only when null, and onStop unregisters and nulls them, so each start
      // registers each receiver once.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.galbenia.app884013.broadcast.STATE_CHANGED");
         filter.addAction("com.galbenia.app884013.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.galbenia.app884013.broadcast.POSITION_CHANGED");
         filter.addAction("com.galbenia.app884013.broadcast.TRACK_CHANGED");
         filter.addAction("com.galbenia.app884013.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.galbenia.app884013.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.galbenia.app884013.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter(
            "com.galbenia.app884013.Audio457288.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.galbenia.app884013.Audio457288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.galbenia.app884013.Audio457288.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.galbenia.app884013.Audio457288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.galbenia.app884013.Audio457288.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // Shows the idle state until onServiceConnected refreshes the UI again with the bound
      // service.
      refreshPlaybackUi();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // An expandable list is saved on stop unless the manager is already saving or expanding, so
      // a write in progress is not overlapped.
      if (playlistExpandable && !Audio457288_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (metadataTask != null) {
         metadataTask.cancel(true);
         metadataTask = null;
      }

      // Unbinds even when the connection has not arrived yet, which also stops a pending bind.
      if (serviceBound || serviceBinding) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      if (cacheServiceBound) {
         unbindService(cacheServiceConnection);
         cacheServiceBound = false;
         audioCacheService = null;
      }

      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Cached views are dropped so they are looked up again on the next start. With seekBar null,
      // a queued progress tick does nothing and ends the loop.
      trackTitleView = null;
      seekBar = null;

      // Stop the progress indicator for the refresh menu item.
      stopRefreshAnimation();
   }

   @Override
   protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarTextSwatchColor) {
      // A swatch of -1 leaves the controls background alone. The text swatch still goes to
      // applyTheme, where -1 means derive the colors from the toolbar theme.
      if (toolbarSwatchColor != -1) {
         swatchColor = toolbarSwatchColor;
         LinearLayout musicControlsContainer =
            findViewById(R.id.music_controls);
         if (musicControlsContainer != null) {
            musicControlsContainer.setBackgroundColor(swatchColor);
         }
      }

      applyTheme(toolbarTextSwatchColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.galbenia.app884013.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.galbenia.app884013.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Handles the playlist manager's broadcasts. LOADED and EXPANDED replace the list with the
    * staged one, apply the stored modes and sync the service. NOT_LOADED falls back to expanding
    * from resources. Only an ERROR_EXPANDING error stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean serviceUsesThisPlaylist = true;
         if ("com.galbenia.app884013.Audio457288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before the list is replaced, by comparing the service's list with the old
            // one. No service counts as not using it, while a service with no list counts as using
            // it.
            if ((audioService == null) ||
               ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
               serviceUsesThisPlaylist = false;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Load the staged playlist.
            Playlist loadedPlaylist = Audio457288_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               updateModeIndicators();
               // The loaded list is written back at once, so the file reflects the modes just
               // applied.
               savePlaylist();

               if (serviceUsesThisPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.errorCount = 0;
               }

               refreshPlaybackUi();
               if ((audioService != null) && isPlayingThisPlaylist() &&
                  (audioService.getState() == AudioService.PlaybackState.Paused)) {
                  startBlinking();
               }
            }
            return;
         }

         if ("com.galbenia.app884013.Audio457288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
            return;
         }

         if ("com.galbenia.app884013.Audio457288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if ((audioService == null) ||
               ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
               serviceUsesThisPlaylist = false;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Load the staged playlist.
            Playlist expandedPlaylist = Audio457288_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               // No save here, because expandPlaylist asked the manager to save after expanding;
               // the spinner stops whether or not a list was staged.
               refreshList();
               updateModeIndicators();

               if (serviceUsesThisPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.errorCount = 0;
               }
            }

            stopRefreshAnimation();
            return;
         }

         if (!"com.galbenia.app884013.Audio457288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
            "com.galbenia.app884013.Audio457288.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.galbenia.app884013.PlaylistManager.extra.STATUS");
            if (status != null) {
               // The STATUS extra must name a PlaylistStatus constant, since valueOf throws on any
               // other text.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
                  case ERROR_SAVING:
                  case ERROR_LOADING: {
                     break;
                  }
                  case ERROR_EXPANDING: {
                     stopRefreshAnimation();
                     break;
                  }
                  default: {
                     break;
                  }
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Receives the state, position and now-playing broadcasts from the AudioService.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Do not handle any broadcasts unless the service is playing this list.
         if (!isPlayingThisPlaylist()) {
            return;
         }

         if ("com.galbenia.app884013.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.galbenia.app884013.extra.STATE");
            intent.getIntExtra("com.galbenia.app884013.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlaybackState.valueOf(state)) {
               // Preparing shows the pause button and the new title at once and resets the
               // progress to zero before the duration is known.
               case Preparing: {
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");
                  break;
               }
               case Stopped: {
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  // On stop the title is blanked unless the idle no_track text is already shown.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               }
               case Playing: {
                  // Playing runs a full refresh, which sets the duration, times and title and
                  // starts the progress loop.
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               }
               case Paused: {
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               }
               default: {
                  break;
               }
            }

            // Update the list indicator for the currently-playing row.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         if ("com.galbenia.app884013.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // The position comes with the broadcast, so seeks made elsewhere move the bar
               // without polling the service.
               int seekPosition = intent.getIntExtra("com.galbenia.app884013.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
            return;
         }

         if ("com.galbenia.app884013.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.galbenia.app884013.extra.NOW_PLAYING_TEXT");
            // Empty text shows no_track. Non-empty text is blanked when the service is stopped and
            // the title is not already no_track. For example, a late title sent after stop shows
            // as "".
            if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
               if ((audioService != null) &&
                  (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                  (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            }
            else {
               nowPlayingText = getString(R.string.no_track);
            }

            setTrackTitle(nowPlayingText);
            return;
         }

         // Together these conditions match only the ERROR action, whose message replaces the
         // title.
         if (!"com.galbenia.app884013.broadcast.TRACK_CHANGED".equals(action) &&
            "com.galbenia.app884013.broadcast.ERROR".equals(action)) {
            String msg = intent.getStringExtra("com.galbenia.app884013.extra.ERROR_MESSAGE");
            if (msg != null) {
               setTrackTitle(msg);
            }
         }
      }
   }

   /**
    * Brings the cache state of each playlist item in line with the files on disk
    * and the playback state of the audio service.
    */
   final class PlaylistCacheSyncTask extends AsyncTask {
      /**
       * Set by startCacheSync before execute. The task reads the activity's playlist and services
       * through it from the background thread.
       */
      Audio457288 activity;

      /**
       * With the audio service bound, each track's cached flag is checked against the file on
       * disk. Queued downloads start when allowed, and stale PLAYING or STREAMING marks become
       * STOPPED. The current item then takes its state from the service. Without the service only
       * the flag check runs.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;
         if (currentPlaylist != null && activity.audioCacheService != null) {
            boolean storageAvailable = NetworkUtils.isStorageAllowed();
            boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
            if (activity.audioService != null) {
               boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service plays another list, AudioItem.empty() is used as the comparison
               // item for matches.
               AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               changed = false;
               // Cancellation is checked on each pass, so cancel(true) from onStop or
               // startCacheSync ends the loop early.
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem track = activity.playlist.getItem(i);
                  if (track != null) {
                     String uri = track.uri;
                     boolean isCurrent = track.matches(currentItem);
                     if (activity.audioCacheService.isItemLoaded(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.cached) {
                           // A cached flag survives only when storage is allowed and the cached
                           // file still exists; otherwise the flag is cleared.
                           if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                              activity.audioCacheService.setItemFlag(uri, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                           if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                              activity.audioCacheService.setItemFlag(uri, true);
                           }
                           else {
                              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheItemState cacheState = cacheItem.state;
                        // Queued items start downloading only when downloads are allowed and the
                        // track is cacheable and not a live stream.
                        if (downloadAllowed && cacheState == CacheItem.CacheItemState.QUEUED) {
                           if (track.isCacheable() && !track.type.isLiveStream()) {
                              activity.audioCacheService.downloadFile(track.uri);
                           }
                        }
                        else if ((cacheState == CacheItem.CacheItemState.PLAYING || cacheState == CacheItem.CacheItemState.STREAMING) &&
                           (!playingThisList || !isCurrent)) {
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.STOPPED);
                           changed = true;
                        }
                     }

                     if (playingThisList && isCurrent) {
                        CacheItem.CacheItemState playState;
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              playState = CacheItem.CacheItemState.STREAMING;
                           }
                           else {
                              playState = CacheItem.CacheItemState.PLAYING;
                           }
                        }
                        else {
                           // A current item that is neither playing nor paused keeps its cache
                           // state, and the loop moves on.
                           if (!activity.audioService.isPaused()) {
                              continue;
                           }
                           playState = CacheItem.CacheItemState.PAUSED;
                        }

                        activity.audioCacheService.setItemStatus(uri, playState);
                        changed = true;
                     }
                  }
               }
            }
            else {
               int count = activity.playlist.size();
               changed = false;
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem track = activity.playlist.getItem(i);
                  if (track != null) {
                     String uri = track.uri;
                     // Without the audio service only the flag check runs. changed is set for
                     // every loaded item that is not skipped by the continue statements.
                     if (activity.audioCacheService.isItemLoaded(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.cached) {
                           if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                              continue;
                           }
                           activity.audioCacheService.setItemFlag(uri, false);
                        }
                        else {
                           if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                              continue;
                           }
                           if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                              activity.audioCacheService.setItemFlag(uri, true);
                           }
                           else {
                              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null) {
            AudioCacheService service = activity.audioCacheService;
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         // The rows are redrawn only for a task that was not cancelled and changed something, and
         // only while the list view exists.
         if (!isCancelled() && changed && activity.trackList != null) {
            RecyclerView.Adapter adapter = activity.trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
