package com.galbenia.app884013;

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

public class Audio456949
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
  private static boolean debug = true;
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Text shown by info dialog 2. fillTrackInfo fills these fields and onPrepareDialog copies them
   * into the dialog's views. onSaveInstanceState and onCreate carry them across a restart.
   */
  String infoAlbum;
  String infoArtist;
  /**
   * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it only while the
   * dialog shows, it is reset to 0 for each new item, and onPrepareDialog applies it with a posted
   * scrollTo.
   */
  int infoScrollY;
  String infoShoutcast;
  String infoTitle;
  String infoYear;
  String infoDescription;
  /**
   * Uri that hasChangedHtml compares against: a live stream whose uri equals it skips the metadata
   * fetch and gets empty stream info. It is saved under the LastBad7Html key, and volatile makes a
   * write from any thread visible to later reads.
   */
  volatile String lastBadHtml;
  private boolean ringtoneEnabled = true;
  /**
   * True while info dialog 2 is meant to be on screen. showTrackInfo sets it, and the dialog's OK
   * button and cancel clear it. It is saved in the bundle, and in onCreate it makes the playlist
   * load use a maximum age of 0 instead of one day.
   */
  boolean showingTrackInfo;
  private ImageButton playButton;
  private int toolbarColor;
  private ImageButton pauseButton;
  /**
   * -1 means not resolved yet, and onCreate fills it from AppInfo.getDefaultSourceId. It is only
   * used to name the app in share text when no track text can be built.
   */
  int brandId = -1;
  /**
   * Metadata fetch started by onPrepareDialog for progress dialog 3. Keeping it lets the dialog's
   * cancel listener and onDestroy call cancel(true). showTrackInfo and resetTrackInfo null it once
   * a result is in.
   */
  CacheTaskRunner infoTask;
  /**
   * Item whose details are being fetched. onContextItemSelected sets it before showDialog(3), and
   * onPrepareDialog reads it to choose the fetch. It is parcelled under GettingTrackInfo, so a
   * restarted activity knows a fetch was under way.
   */
  AudioItem pendingItem;
  /**
   * Permission flow state: the request code (1 ringtone, 2 notification, 3 alarm) and the track
   * index. Both are kept while a rationale dialog, the write-settings screen or the system prompt
   * is up, and -1 in either means nothing is pending. Both go into the bundle, so the flow can
   * finish after a restart.
   */
  private int pendingPermissionRequest = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int accentColor = -536870913;
  private int iconColor = -536870913;
  /**
   * Switches for the context menu entries and the share action. onCreateTrackContextMenu adds an
   * entry only when its flag is set, and onContextItemSelected checks the same flag again before
   * acting.
   */
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;
  private SeekBar progressBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. Comparing it with
   * the no_track string tells updateControls and the broadcast receiver whether the title still
   * shows the placeholder.
   */
  private String statusText;
  private boolean statusVisible = false;
  /**
   * Created while the activity is constructed, on the main thread, so runnables posted to it, such
   * as showTrackInfo's dialog switch, run on the UI thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  
  /**
   * Content view of info dialog 2, inflated in onCreateDialog. onPrepareDialog fills its children
   * and onSaveInstanceState reads its ScrollView offset. It stays null until the dialog is first
   * created.
   */
  private View infoView;
  
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
   * once, in onServiceConnected or in refreshPlaylistAdapter, by whichever of them runs when both
   * the playlist and the service are present.
   */
  private int autoPlayTrack = -1;
  
  /**
   * serviceBinding is set before bindService, so a second onStart does not bind again while the
   * connection is pending. onStop unbinds when either flag is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  
  /**
   * Null until onServiceConnected and again after onDestroy.
   */
  private AudioService playerService;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver playerReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Connection to AudioService. onStart binds with it, and so does playTrackAt when no binding
   * exists yet.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      // The service instance is taken from the binder's serviceRef; the steps below still test it
      // for null before use.
      playerService = ((AudioService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get());
      serviceBound = true;
      updateControls();
      if ((playerService != null) && (isPlayingPlaylist()) && (playerService.getState() == AudioService.PlaybackState.Paused)) {
        startStatusBlink();
      }
      // Reconciles the two playlists. If the service already holds a non-empty playlist that
      // isSameAs this one, the activity adopts the service's instance, so both share one current
      // index and state, and the adapter is pointed at it. If the service holds nothing or an
      // empty list, it is given this playlist. A different playlist in the service is left as it
      // is.
      if ((playlist != null) && (playerService != null))
      {
        Playlist localPlaylist = playerService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (playlist.isSameAs(localPlaylist))
          {
            playlist = localPlaylist;
            playerService.errorCount = 0;
            playerService.setResumePending(false);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)playlistView.getAdapter();
            if (localPlaylistAdapter != null) {
              localPlaylistAdapter.setPlaylist(localPlaylist);
            }
          }
        }
        else
        {
          playerService.setPlaylist(playlist);
          playerService.errorCount = 0;
          playerService.setResumePending(false);
        }
        // Autoplay starts only when the service is stopped, or paused on another playlist, so a
        // track already playing or paused here is not restarted. The request is dropped either
        // way, so it runs at most once.
        if (autoPlayTrack >= 0)
        {
          if (playerService.isStopped() || (playerService.isPaused() && !playlist.isSameAs(playerService.getPlaylist())))
          {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          pendingAutoRefresh = false;
        }
        else if (pendingAutoRefresh)
        {
          playTrackAt(0);
          pendingAutoRefresh = false;
        }
      }
      // Indicators are redrawn from the saved modes once the service is available.
      updateModeIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      serviceBound = false;
    }
  };
  private boolean playlistExpandable;
  // Blinks the current time while playback is paused.
  private BlinkController statusBlinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        TextView textView;
        int visibility;
        // Alternates VISIBLE and INVISIBLE. INVISIBLE keeps the view's space, so the
        // controls do not shift while it blinks.
        if (statusVisible)
        {
          textView = currentTimeView;
          visibility = View.VISIBLE;
        }
        else
        {
          textView = currentTimeView;
          visibility = View.INVISIBLE;
        }
        textView.setVisibility(visibility);
        statusVisible = (!statusVisible);
      }
    }
  });
  /**
   * Keeps the seek bar and time in step while playing. Each run reads the position and reposts
   * itself after 1000 ms through the seek bar. The chain ends on the first run that finds the
   * service not playing. A position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((playerService != null) && (progressBar != null))
      {
        int i = playerService.getCurrentPosition();
        if (i != -1)
        {
          progressBar.setProgress(i);
          setCurrentTimeText(TimeFormatter.format(i));
        }
        else
        {
          progressBar.setProgress(i);
          setCurrentTimeText("0:00");
        }
        if (playerService.isPlaying()) {
          progressBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };
  /**
   * Connection to AudioCacheService. On connect the service first gets its current data file, then
   * merges this screen's own cache file, and only then does startCacheSync run with the service in
   * place. On disconnect the bound flag and cacheTask are dropped.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      cacheService = ((AudioCacheService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get());
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadAndMerge("Audio456949_cache.dat");
      startCacheSync();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      cacheBound = false;
      cacheTask = null;
    }
  };
  private boolean pendingAutoRefresh;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean configChanging;
  private AudioCacheControl cacheTask;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * refreshItem is the refresh menu entry; it is null before the menu is built or when the entry
   * was removed. refreshSpinning remembers a spin asked for before the item existed.
   * onCreateOptionsMenu replays that spin, and the flag is saved under
   * StartProgressWhenActionReady.
   */
  private MenuItem refreshItem;
  private boolean refreshSpinning;
  /**
   * Whether the refresh entry stays in the options menu; it is set when the playlist is expandable
   * from its resource arrays.
   */
  private boolean needRefresh;
  /**
   * The list this screen shows. It is replaced when the playlist manager reports a load or an
   * expansion. It may be the very instance the player service holds, so changes to its index or
   * modes can reach the service directly.
   */
  private Playlist playlist;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * At most one sync runs: startCacheSync cancels the previous task before starting a new one, and
   * onStop and prepareTrackInfoDialog cancel it too.
   */
  private CacheSyncTask cacheSyncTask;
  
  /**
   * Builds share text for one item, wrapped in the listening_to string. With title T, artist A,
   * album B and year Y the text is "T (A, B, Y)". With only B and Y it is "T (B, Y)", and with
   * none of the three it is just "T". A remote item gets its uri after a space. With no title the
   * uri alone is used. With neither, the text is empty.
   */
  private String buildNowPlayingText(AudioItem paramAudioItem)
  {
    String result = "";
    if (paramAudioItem != null)
    {
      String title = paramAudioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = paramAudioItem.artist;
        String album = paramAudioItem.album;
        String year = paramAudioItem.year;
        int hasArtist;
        if ((artist != null) && (artist.length() > 0)) {
          hasArtist = 1;
        } else {
          hasArtist = 0;
        }
        int hasAlbum;
        if ((album != null) && (album.length() > 0)) {
          hasAlbum = 1;
        } else {
          hasAlbum = 0;
        }
        boolean hasYear;
        if ((year != null) && (year.length() > 0)) {
          hasYear = true;
        } else {
          hasYear = false;
        }
        if ((hasArtist != 0) || (hasAlbum != 0) || (hasYear))
        {
          String titleWithDetails = title + " (";
          if (hasArtist != 0)
          {
            titleWithDetails = titleWithDetails + artist;
            if (hasAlbum != 0) {
              titleWithDetails = titleWithDetails + ", " + album;
            }
            if (hasYear) {
              titleWithDetails = titleWithDetails + ", " + year;
            }
          }
          else if (hasAlbum == 0)
          {
            // With no artist and no album, the outer check guarantees a year here, so the text is
            // "T (Y)".
            if (hasYear) {
              titleWithDetails = titleWithDetails + year;
            }
          }
          else
          {
            // Album without artist gives "T (B)" or "T (B, Y)".
            titleWithDetails = titleWithDetails + album;
            if (hasYear) {
              titleWithDetails = titleWithDetails + ", " + year;
            }
          }
          title = titleWithDetails + ")";
        }
        if (paramAudioItem.isRemote()) {
          result = (title.length() > 0 ? title + " " : title) + paramAudioItem.uri;
        } else {
          result = title;
        }
      }
      else
      {
        String uri = paramAudioItem.uri;
        if ((uri != null) && (uri.length() > 0)) {
          result = paramAudioItem.uri;
        }
      }
    }
    // Only non-empty text is wrapped in listening_to. An empty result stays empty, so the share
    // handler can detect it and fall back to the app name.
    return result.length() > 0 ? getString(R.string.listening_to, result) : result;
  }
  
  private void setAsSoundWithPermission(int requestCode, int trackIndex)
  {
    // The request is recorded first because both the rationale dialog and the system prompt finish
    // later in other callbacks, which read these fields back.
    pendingPermissionRequest = requestCode;
    pendingTrackIndex = trackIndex;
    int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
    {
      // The platform answers true after an earlier refusal without never-ask-again; the
      // explanation dialog then comes before the next request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int which)
          {
            // Only the positive button goes on
            // to the system request, and the pending fields stay set for
            // onRequestPermissionsResult.
            switch (which)
            {
            default: 
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Audio456949.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
              break;
            case DialogInterface.BUTTON_NEGATIVE: 
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The answer arrives in onRequestPermissionsResult under the same code, which maps it back
      // to a ringtone type and clears the pending fields.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // With the permission already held, the code picks the type directly: 1 ringtone, 2
    // notification, 3 alarm, the same numbers as the context menu groups.
    switch (requestCode)
    {
    case 1: 
      setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2: 
      setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3: 
      setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default: 
      break;
    }
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }
  
  private void loadPlaylist(long maxAgeMilliseconds)
  {
    // Asks the playlist manager service to read the saved JSON playlist, passing the age limit in
    // milliseconds; callers pass 86400000 (one day) or 0. The answer comes back as a
    // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, which falls
    // back to expandPlaylist on the latter.
    Intent localIntent = new Intent("com.galbenia.app884013.Audio456949.PlaylistManager.action.LOAD", null, this, Audio456949_PlaylistManager.class);
    localIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME", "Audio456949_playlist.json");
    localIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(localIntent);
  }
  
  private void fillTrackInfo(AudioItem paramAudioItem, LoadedResult info)
  {
    String shoutcastText;
    // LoadedResult.empty() is compared by identity here. Both it and null mean no stream metadata,
    // which leaves only the item's own title.
    if ((info != null) && (info != LoadedResult.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      // A stream song title goes under the item title after a blank line: "Radio", two line
      // separators, then "Song".
      if (info.getSongTitle().length() > 0) {
        infoTitle = paramAudioItem.title + lineSeparator + lineSeparator + info.getSongTitle();
      } else {
        infoTitle = paramAudioItem.title;
      }
      // Five lines: online or offline, current and unique listeners, peak, maximum, bitrate.
      shoutcastText = new StringBuilder()
        .append(getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, info.bitrate))
        .toString();
    }
    else
    {
      infoTitle = paramAudioItem.title;
      shoutcastText = "";
    }
    infoShoutcast = shoutcastText;
    // Artist, album and year are always cleared, so onPrepareDialog hides those sections; only
    // title, stream text and description can show.
    infoArtist = "";
    infoAlbum = "";
    infoYear = "";
    infoDescription = paramAudioItem.description;
  }
  
  void showTrackInfo(final AudioItem paramAudioItem, final LoadedResult info)
  {
    // Clears the fetch state at once, then switches dialogs on the handler's thread.
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog discards progress dialog 3 instead of hiding it, so the next
          // showDialog(3) recreates it through onCreateDialog.
          removeDialog(3);
          fillTrackInfo(paramAudioItem, info);
          // A new item starts the info dialog at the top; onPrepareDialog applies this offset.
          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasChangedHtml(paramAudioItem.uri);
        }
      });
    }
  }
  
  /**
   * Forgets the finished fetch, as showTrackInfo does before the dialog.
   */
  void resetTrackInfo()
  {
    infoTask = null;
    pendingItem = null;
  }
  
  void updateTrackInfoDisplay()
  {
    infoScrollY = 0;
  }
  
  /**
   * Stops the cache sync, which would otherwise queue downloads while the dialog is up.
   */
  void prepareTrackInfoDialog()
  {
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
  }
  
  private void applyShuffleMode(Playlist.ShuffleMode paramShuffleMode, String message)
  {
    // The screen's playlist is updated first and reshuffled when shuffle is turned on.
    if (playlist != null)
    {
      playlist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist localPlaylist;
    if (playerService != null) {
      localPlaylist = playerService.getPlaylist();
    } else {
      localPlaylist = null;
    }
    // The service's playlist is reshuffled only when its order differs from the one just produced,
    // or when there is no screen playlist. When both fields hold one instance, as after
    // onServiceConnected adopts it, that list is not shuffled a second time.
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramShuffleMode;
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !localPlaylist.hasSameOrder(playlist) : true)) {
        localPlaylist.shuffle();
      }
    }
    updateShuffleIndicator(paramShuffleMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        // Stored by name in the getPrefs file, where getShuffleMode reads it; commit writes
        // synchronously.
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    // Toolbar buttons pass a message, while options menu choices pass null and show no toast.
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  private void updateShuffleIndicator(Playlist.ShuffleMode paramShuffleMode)
  {
    ImageButton localImageButton = findViewById(R.id.indicator_shuffle);
    if (localImageButton != null) {
      // Shuffle on only tints the current icon with the accent color. Any other mode restores the
      // shuffle drawable in iconColor.
      switch (paramShuffleMode)
      {
      default: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        break;
      case SEQUENTIAL: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE: 
        localImageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  private void applyRepeatMode(Playlist.RepeatMode paramRepeatMode, String message)
  {
    // Both the service and the screen's playlist get the mode, because the two may be different
    // instances.
    if (playerService != null) {
      playerService.setRepeatMode(paramRepeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = paramRepeatMode;
    }
    updateRepeatIndicator(paramRepeatMode);
    SharedPreferences localSharedPreferences = getPrefs();
    SharedPreferences.Editor localEditor;
    if (localSharedPreferences != null)
    {
      localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  private void updateRepeatIndicator(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = findViewById(R.id.indicator_repeat);
    if (localImageView != null) {
      // One-track repeat swaps in the repeat-one drawable. One-track and all-tracks are tinted
      // with the accent color, and off with iconColor.
      switch (paramRepeatMode)
      {
      default: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        localImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      case OFF: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary));
        localImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  private void showPermissionDialog(String message, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    // One listener serves both buttons and tells them apart by its which argument. Cancelling the
    // dialog goes to the cancel listener instead.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, paramOnClickListener)
      .setNegativeButton(android.R.string.no, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }
  
  /**
   * Pause shows only while playing and while the service is on this playlist; otherwise play
   * shows. Exactly one of the two is visible, and GONE lets it take the other's space.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // The flag counts only when the service is on this playlist, so playback of another playlist
    // leaves the play button showing here.
    if ((isPlaying) && (isPlayingPlaylist())) {
      isPlaying = true;
    } else {
      isPlaying = false;
    }
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  private boolean isCachedFileAvailable(String fileName)
  {
    // True only with a bound cache service, a non-empty file name and a file that exists at the
    // service's cache path. CacheSyncTask calls this from its background thread, so the disk check
    // runs there.
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(cacheService.getCachePath(fileName)).exists());
  }
  
  private boolean hasChangedHtml(String uri)
  {
    // True for any non-null uri that differs from lastBadHtml. With lastBadHtml null, every
    // non-null uri counts as changed, and a null uri never does.
    return (uri != null) && (!uri.equals(lastBadHtml));
  }
  
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    // Same pending fields as the storage flow, so onActivityResult can continue with them.
    pendingPermissionRequest = requestCode;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int which)
      {
        switch (which)
        {
        default: 
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE: 
          // On API 23 and up, writing system settings is granted on a system screen rather than
          // through the runtime prompt. The package: uri opens that screen for this app, and
          // request code 50 routes the return to onActivityResult.
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.galbenia.app884013"));
          startActivityForResult(localIntent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE: 
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramAnonymousDialogInterface)
      {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    });
  }
  
  // Moves the service onto the given playlist, keeping the track it is currently on.
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    if ((playerService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = playerService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.isDebugEnabled();
        // If the service already holds this screen's current playlist instance, the index is
        // already shared and relocating is skipped. Otherwise only a playlist that isSameAs the
        // new one is migrated; any other returns here, and the service keeps its own list.
        if (!localPlaylist.isIdentical((Object)playlist))
        {
          if (!localPlaylist.isSameAs(paramPlaylist)) {
            return;
          }
          int i = localPlaylist.getCurrentIndex();
          // If the old list's current index points at the item the service is playing, that index
          // is reused as is. Otherwise the playing item is looked up in the new list, first as an
          // item and then by uri. A playing item found at index 5 of the new list makes 5 its
          // current index.
          if ((i == -1) || (!AudioItem.areSame(localPlaylist.getItem(i), playerService.getCurrentItem())))
          {
            AudioItem localAudioItem = playerService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1) {
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
              }
            }
            else
            {
              i = -1;
            }
          }
          // A result of -1 or out of range leaves the new list's own current index.
          if (paramPlaylist.isValidIndex(i)) {
            paramPlaylist.setCurrentIndex(i);
          }
        }
        // The service's state is copied, so savePlaybackState records it with the track.
        paramPlaylist.playerState = playerService.getState();
      }
      // Also reached when the service held no playlist, so the new list is handed over in that
      // case too.
      playerService.setPlaylist(paramPlaylist);
      playerService.errorCount = 0;
    }
  }
  
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      // One Toast is created lazily and reused; each call replaces its text and shows it again.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  private void applyThemeColors(int color)
  {
    Object controlView;
    // -1 means no swatch color, and the primary text color of the toolbar theme is used instead.
    // If the theme attribute is missing, accentColor keeps its previous value.
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        accentColor = color;
      }
    }
    else
    {
      accentColor = color;
    }
    // Mode indicators use iconColor, the toolbar theme's secondary text color derived from the
    // accent. The play controls, the title and the times use the accent itself. Without a toolbar
    // theme both colors are the same.
    iconColor = accentColor;
    int toolbarTheme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
    if (0 != toolbarTheme) {
      iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
    }
    controlView = (ImageView)findViewById(R.id.play);
    if (controlView != null) {
      ((ImageView)controlView).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    controlView = (ImageView)findViewById(R.id.pause);
    if (controlView != null) {
      ((ImageView)controlView).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    controlView = (TextView)findViewById(R.id.track_title);
    if (controlView != null) {
      ((TextView)controlView).setTextColor(accentColor);
    }
    controlView = (TextView)findViewById(R.id.time_current);
    if (controlView != null) {
      ((TextView)controlView).setTextColor(accentColor);
    }
    controlView = (ImageView)findViewById(R.id.prev);
    if (controlView != null) {
      ((ImageView)controlView).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    controlView = (ImageView)findViewById(R.id.next);
    if (controlView != null) {
      ((ImageView)controlView).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    controlView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (controlView != null) {
      ((ImageView)controlView).setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    controlView = (ImageView)findViewById(R.id.indicator_repeat);
    if (controlView != null) {
      ((ImageView)controlView).setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    controlView = (TextView)findViewById(R.id.time_total);
    if (controlView != null) {
      ((TextView)controlView).setTextColor(accentColor);
    }
  }
  
  /**
   * Checks run in this order: external storage mounted, a playlist, a valid item, not a live
   * stream, telephony for a ringtone. Each failure shows a long toast and stops. The type must
   * be 1, 2 or 4 because the failure messages go through getRingtoneTypeLabel.
   */
  private void setAsSound(int trackIndex, int ringtoneType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem localAudioItem;
        if (playlist.isValidIndex(trackIndex)) {
          localAudioItem = playlist.getItem(trackIndex);
        } else {
          localAudioItem = null;
        }
        if (localAudioItem != null)
        {
          if (localAudioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The work is left to SetRingtoneService, which gets the item, the playlist folder and
          // the RingtoneManager type. Its RINGTONE_SET and ERROR broadcasts are the ones
          // SetRingtoneReceiver listens for.
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.galbenia.app884013.SetRingtoneService.AUDIO_ITEM", localAudioItem);
          localIntent.putExtra("com.galbenia.app884013.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          localIntent.putExtra("com.galbenia.app884013.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(localIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
  }
  
  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
  
  private void playTrackAt(int trackIndex)
  {
    // The index is set on the screen's playlist first, because that playlist is what the service
    // receives below.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)playlistView.getAdapter();
    // Nothing happens unless the adapter has an item at that index and the service is connected.
    if (((localPlaylistAdapter != null) ? (AudioItem)localPlaylistAdapter.getItem(trackIndex) : null) != null) {
      if (playerService != null)
      {
        playerService.setPlaylist(playlist);
        playerService.errorCount = 0;
        playerService.setResumePending(false);
        Intent localIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
        localIntent.putExtra("com.galbenia.app884013.extra.TRACK_INDEX", trackIndex);
        startService(localIntent);
        // Clearing the cached title view makes updateControls take the service's now-playing text
        // again instead of keeping the old title.
        trackTitleView = null;
        // When no binding exists yet, onServiceConnected refreshes the controls once it is
        // connected.
        if (!serviceBound)
        {
          serviceBinding = true;
          // The same intent both starts and binds the service.
          bindService(localIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          updateControls();
        }
      }
    }
  }
  
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  private String getRingtoneTypeLabel(int ringtoneType)
  {
    int labelId;
    // Only the three RingtoneManager types have labels; any other value throws
    // IllegalArgumentException.
    switch (ringtoneType)
    {
    default: 
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    case RingtoneManager.TYPE_ALARM: 
      labelId = R.string.alarm_sound;
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      labelId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_RINGTONE: 
      labelId = R.string.ringtone;
    }
    return getString(labelId);
  }
  
  private void setTrackTitle(String text)
  {
    // statusText is updated even when the view is missing, so it can be saved and reapplied in
    // onCreate.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }
  
  private void expandPlaylist()
  {
    // Rebuilds the playlist from the resource arrays through the playlist manager service. The
    // builder's result is placed with setCurrentPlaylist before startService, so it is in the
    // manager's slot before the request is sent.
    Intent localIntent = new Intent("com.galbenia.app884013.Audio456949.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio456949_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.pathPrefix = "Audio456949/playlist_884013_686881_456949";
    localPlaylistExpander.saveMode = Playlist.SaveMode.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getShuffleMode();
    localPlaylistExpander.repeatMode = getRepeatMode();
    localPlaylistExpander.playlistId = getClass().getName();
    Audio456949_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456949_track_files);
    localIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456949_track_titles);
    localIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456949_track_descriptions);
    localIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456949_track_types);
    localIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME", "Audio456949_playlist.json");
    // The SAVE_AFTER_EXPANDING extra asks the manager to save the result. It comes back as
    // PLAYLIST_EXPANDED, whose handler hides the spinner started below.
    localIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    showRefreshSpinner();
  }
  
  private void refreshPlaylistAdapter()
  {
    if (playlistView == null) {
      return;
    }
    // The adapter is created once, with this activity as click and menu listener; later calls only
    // swap its playlist.
    if (playlistView.getAdapter() == null)
    {
      playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio456949));
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)playlistView.getAdapter();
      if (localPlaylistAdapter != null) {
        localPlaylistAdapter.setPlaylist(playlist);
      }
    }
    SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      // Restores the list position that savePlaybackState stored as listIndex, or 0 if none was
      // stored.
      int listIndex = localSharedPreferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // The sync is restarted because the items to reconcile may have changed.
    startCacheSync();
    if ((playlist != null) && (playerService != null))
    {
      boolean samePlaylist;
      // Same autoplay rule as onServiceConnected, for when the playlist arrives after the service:
      // start only if the service is stopped or paused on another playlist, then drop the request.
      if (autoPlayTrack >= 0)
      {
        samePlaylist = playlist.isSameAs(playerService.getPlaylist());
        if ((playerService.isStopped()) || ((playerService.isPaused()) && (!samePlaylist))) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (pendingAutoRefresh)
      {
        samePlaylist = playlist.isSameAs(playerService.getPlaylist());
        if ((playerService.isStopped()) || ((playerService.isPaused()) && (!samePlaylist))) {
          playTrackAt(0);
        }
      }
      else
      {
        return;
      }
      pendingAutoRefresh = false;
    }
  }
  
  private void startCacheSync()
  {
    // Needs both the bound cache service and a playlist. cacheConnection and
    // refreshPlaylistAdapter both call it, and the one that runs second starts the sync.
    if ((cacheService != null) && (playlist != null))
    {
      if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }
  
  /**
   * This file holds the repeat and shuffle modes; scroll and track state
   * go to getPreferences instead.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.galbenia.app884013.AudioActivity", Context.MODE_PRIVATE);
  }
  
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    Playlist.RepeatMode localRepeatMode;
    if (localSharedPreferences != null) {
      // A missing key gives OFF. A stored name that is not a RepeatMode constant makes valueOf
      // throw IllegalArgumentException.
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      localRepeatMode = null;
    }
    // The playlist and service fallbacks apply only when no preferences object comes back;
    // otherwise the stored or default mode always wins.
    if (localRepeatMode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (playerService != null) {
        return playerService.getRepeatMode();
      }
      localRepeatMode = Playlist.RepeatMode.OFF;
    }
    return localRepeatMode;
  }
  
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    Playlist.ShuffleMode localShuffleMode;
    if (localSharedPreferences != null) {
      // Same scheme as getRepeatMode, with SEQUENTIAL as the default under PLAYLIST_MODE.
      localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      localShuffleMode = null;
    }
    if (localShuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (playerService != null) {
        return playerService.getShuffleMode();
      }
      localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }
  
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      // The first fully visible row, or 0 when none is fully visible (-1); refreshPlaylistAdapter
      // scrolls back to it.
      int i = layoutManager.findFirstCompletelyVisibleItemPosition();
      int j = i;
      if (i == -1) {
        j = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", j);
          if (playlist != null)
          {
            // Player state and current index go to the same per-activity preferences as the list
            // position.
            localEditor.putString("playerState", playlist.playerState.name());
            localEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }
  
  private boolean isPlayingPlaylist()
  {
    // True only when the service holds a playlist that isSameAs this screen's. Controls, seeking
    // and broadcast handling use it to ignore another playlist's playback.
    return (playerService != null) && (playlist != null) && (playlist.isSameAs(playerService.getPlaylist()));
  }
  
  private boolean canWriteSettings()
  {
    // Before API 23 this permission is granted at install time, so there is nothing to check.
    if (Build.VERSION.SDK_INT < 23) {
      return true;
    }
    return Settings.System.canWrite(this);
  }
  
  /**
   * PHONE_TYPE_NONE is e.g. a Wi-Fi-only tablet. A missing manager counts as having
   * telephony.
   */
  private boolean hasTelephony()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    if (localTelephonyManager != null) {
      return localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return true;
  }
  
  private void showRefreshSpinner()
  {
    boolean bool;
    // If the menu item exists, it is expanded now and nothing is deferred. Otherwise the spin is
    // remembered for onCreateOptionsMenu.
    if (refreshItem != null)
    {
      MenuItemCompat.expandActionView(refreshItem);
      bool = false;
    }
    else
    {
      bool = true;
    }
    refreshSpinning = bool;
  }
  
  private void resetProgress()
  {
    if (progressBar == null) {
      progressBar = findViewById(R.id.seekbar);
    }
    if (progressBar != null) {
      progressBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  
  private void hideRefreshSpinner()
  {
    // Collapses the item and also drops a deferred spin.
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshSpinning = false;
  }
  
  private void updateControls()
  {
    // The seek bar is looked up on every call rather than taken from the field, which onStop
    // clears.
    progressBar = findViewById(R.id.seekbar);
    if (progressBar != null) {
      if ((playerService != null) && (isPlayingPlaylist()))
      {
        progressBar.setEnabled(true);
        // Max is set to the duration, so values from getCurrentPosition map directly onto the bar.
        if (playerService.isPrepared())
        {
          progressBar.setMax(playerService.getDuration());
          // The service's now-playing text replaces the title only when the title is unset, shows
          // the no_track placeholder, or its view was just cleared. A title set by a broadcast
          // therefore stays.
          if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(playerService.getNowPlayingText());
          }
          int i = playerService.getCurrentPosition();
          if (i != -1)
          {
            progressBar.setProgress(i);
            setCurrentTimeText(TimeFormatter.format(i));
          }
          else
          {
            progressBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          i = playerService.getDuration();
          if (i != -1) {
            setTotalTimeText(TimeFormatter.format(i));
          } else {
            setTotalTimeText("0:00");
          }
          // Starts the progress chain, which stops itself when playback stops.
          if (playerService.isPlaying()) {
            progressBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          progressBar.setProgress(0);
        }
        // Seeking reacts only to user drags (fromUser), so the updater's setProgress calls never
        // become seekTo calls. The time text follows a drag even when another playlist is playing.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar paramAnonymousSeekBar, int progress, boolean fromUser)
          {
            if ((fromUser) && (playerService != null))
            {
              if (isPlayingPlaylist()) {
                playerService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {}
        });
        updatePlayPauseButtons(playerService.isPlaying());
      }
      else
      {
        // With the service absent or on another playlist, everything resets to the empty state and
        // the list is redrawn.
        progressBar.setEnabled(false);
        progressBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopStatusBlink();
        RecyclerView.Adapter localAdapter = playlistView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  private void savePlaylist()
  {
    // The playlist is handed over through the manager's static slot before the SAVE request; the
    // result comes back as PLAYLIST_SAVED.
    Intent localIntent = new Intent("com.galbenia.app884013.Audio456949.PlaylistManager.action.SAVE", null, this, Audio456949_PlaylistManager.class);
    localIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME", "Audio456949_playlist.json");
    Audio456949_PlaylistManager.setCurrentPlaylist(playlist);
    startService(localIntent);
  }
  
  private void startStatusBlink()
  {
    if (statusBlinker != null) {
      statusBlinker.start();
    }
  }
  
  private void stopStatusBlink()
  {
    if ((statusBlinker != null) && (currentTimeView != null))
    {
      // The blinker may have stopped on its invisible phase, so visibility is restored after
      // stopping.
      statusBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }
  
  @Override
  public final void onTrackClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }
  
  @Override
  public final void onCreateTrackContextMenu(ContextMenu paramContextMenu, int trackIndex)
  {
    // Group ids carry the action and item ids carry the track index, and onContextItemSelected
    // reads both back. The groups added here are 6 track info, 1 ringtone (which also needs
    // telephony), 2 notification, 3 alarm and 4 share. The header falls back to a generic title
    // when the item is missing.
    if ((playlist != null) && (playlist.isValidIndex(trackIndex)))
    {
      AudioItem localAudioItem = playlist.getItem(trackIndex);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneEnabled) && (hasTelephony())) {
        paramContextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        paramContextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        paramContextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        paramContextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio456949_activity_title);
  }
  
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent paramIntent)
  {
    // Code 50 comes back from the write-settings screen. If the permission is now held, the flow
    // continues into the storage permission step with the stored code and track; otherwise the
    // pending request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings())
      {
        if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
          setAsSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
        }
      }
      else
      {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, paramIntent);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View paramView)
  {
    if (paramView != null)
    {
      int i = paramView.getId();
      // Play hands this playlist to the service and starts at its current index, or at 0 without a
      // playlist.
      if (i == R.id.play)
      {
        if (playerService != null)
        {
          playerService.setPlaylist(playlist);
          playerService.errorCount = 0;
          Intent localIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
          localIntent.putExtra("com.galbenia.app884013.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          localIntent.putExtra("com.galbenia.app884013.extra.PLAYER_TYPE", 0);
          startService(localIntent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (i == R.id.pause)
      {
        if (playerService != null) {
          startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
        }
      }
      else if (i == R.id.stop)
      {
        if (playerService != null) {
          startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
        }
      }
      else if (i == R.id.prev)
      {
        // When the service plays this playlist, it moves to the previous track itself. Otherwise
        // only the screen's index moves and the list is redrawn.
        if (isPlayingPlaylist())
        {
          startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
          return;
        }
        if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter localAdapter = playlistView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (i == R.id.next)
      {
        if (isPlayingPlaylist())
        {
          startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
          return;
        }
        if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter localAdapter = playlistView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (i == R.id.indicator_shuffle)
      {
        // Toggles between sequential and shuffle, taking the saved mode as the current one.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (i == R.id.indicator_repeat)
      {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
        switch (getRepeatMode())
        {
        case OFF: 
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK: 
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS: 
          applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default: 
          break;
        }
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    // The item id is the track index set in onCreateTrackContextMenu; -1 goes to the superclass.
    int itemId = paramMenuItem.getItemId();
    if (itemId != -1)
    {
      int groupId = paramMenuItem.getGroupId();
      if (groupId != 6)
      {
        Intent localIntent = null;
        int changed = 0;
        // The label lets inner cases leave both switches with break menuSwitch, which ends at the
        // final return true. A plain break in the inner switch stops there instead and reaches the
        // return true right after it. Only the inner default hands an unknown group to the
        // superclass.
        menuSwitch: switch (groupId)
        {
        // Groups 1 to 3 check write-settings first. Without it, the settings screen comes first
        // and onActivityResult resumes the flow.
        case 1: 
          if (ringtoneEnabled)
          {
            if (canWriteSettings())
            {
              setAsSoundWithPermission(1, itemId);
              return true;
            }
            requestWriteSettingsPermission(1, itemId);
            return true;
          }
          break;
        case 2: 
          if (notificationEnabled)
          {
            if (canWriteSettings())
            {
              setAsSoundWithPermission(2, itemId);
              return true;
            }
            requestWriteSettingsPermission(2, itemId);
            return true;
          }
          break;
        case 3: 
          if (alarmEnabled)
          {
            if (canWriteSettings())
            {
              setAsSoundWithPermission(3, itemId);
              return true;
            }
            requestWriteSettingsPermission(3, itemId);
            return true;
          }
          break;
        case 4: 
          if (shareEnabled)
          {
            if (playlist != null)
            {
              AudioItem localAudioItem = playlist.getItem(itemId);
              if (localAudioItem != null)
              {
                String nowPlayingText = buildNowPlayingText(localAudioItem);
                // When the item yields no text, the share names the app instead.
                String shareText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AppInfo.getName(this, brandId)) : nowPlayingText;
                localIntent = new Intent("android.intent.action.SEND");
                localIntent.setType("text/plain");
                localIntent.putExtra("android.intent.extra.TEXT", shareText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (localIntent != null)
            {
              startActivity(localIntent);
              return true;
            }
          }
          break;
        default: 
          switch (groupId)
          {
          // Download and then play. The play request is wrapped in a PendingIntent and given to
          // the download as its autoplay intent. It carries a second PendingIntent that loads the
          // saved playlist JSON.
          case 11: 
            if (playlist != null)
            {
              AudioItem localAudioItem = playlist.getItem(itemId);
              if ((localAudioItem != null) && (localAudioItem.isCacheable()) && (!localAudioItem.type.isLiveStream()))
              {
                // Each PendingIntent gets its own IdGenerator request code. With flags 0,
                // getService returns an existing PendingIntent that matches in request code and
                // intent, keeping its old extras, so distinct codes keep each track's extras.
                int requestCode = IdGenerator.next();
                Playlist localPlaylist = playlist;
                String title = localAudioItem.title;
                Intent localPlayIntent = new Intent("com.galbenia.app884013.audio.action.PLAY", null, this, AudioService.class);
                localPlayIntent.putExtra("com.galbenia.app884013.extra.TRACK_INDEX", itemId);
                localPlayIntent.putExtra("com.galbenia.app884013.extra.PLAYER_TYPE", 0);
                if (localPlaylist != null) {
                  localPlayIntent.putExtra("com.galbenia.app884013.extra.PLAYLIST_ID", localPlaylist.id);
                }
                localPlayIntent.putExtra("com.galbenia.app884013.extra.PLAYLIST_MANAGER_PREFIX", Audio456949_PlaylistManager.getActionPrefix());
                if ((title != null) && (!title.isEmpty())) {
                  localPlayIntent.putExtra("com.galbenia.app884013.extra.TITLE", title);
                }
                Intent localLoadIntent = Audio456949_PlaylistManager.createLoadIntent(this, "Audio456949_playlist.json");
                localPlayIntent.putExtra("com.galbenia.app884013.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), localLoadIntent, 0));
                PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode, localPlayIntent, 0);
                if (localPendingIntent != null)
                {
                  // A bound cache service takes the request directly. Otherwise AudioCacheService
                  // is started with a DOWNLOAD intent carrying the same uri and autoplay intent.
                  if (cacheService != null)
                  {
                    cacheService.download(localAudioItem.uri, false, true, localPendingIntent);
                    break;
                  }
                  Intent localDownloadIntent = new Intent("com.galbenia.app884013.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  localDownloadIntent.putExtra("com.galbenia.app884013.extra.FROM_URI", localAudioItem.uri);
                  localDownloadIntent.putExtra("com.galbenia.app884013.extra.AUTOPLAY", true);
                  localDownloadIntent.putExtra("com.galbenia.app884013.extra.AUTOPLAY_INTENT", localPendingIntent);
                  startService(localDownloadIntent);
                  break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
            break menuSwitch;
          // Download only, with autoplay off; same bound-or-started choice as group 11.
          case 12: 
            if (playlist != null)
            {
              AudioItem localAudioItem = playlist.getItem(itemId);
              if ((localAudioItem != null) && (localAudioItem.isCacheable()) && (!localAudioItem.type.isLiveStream()))
              {
                if (cacheService != null)
                {
                  cacheService.downloadFile(localAudioItem.uri);
                  return true;
                }
                Intent localDownloadIntent = new Intent("com.galbenia.app884013.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                localDownloadIntent.putExtra("com.galbenia.app884013.extra.FROM_URI", localAudioItem.uri);
                localDownloadIntent.putExtra("com.galbenia.app884013.extra.AUTOPLAY", false);
                startService(localDownloadIntent);
                return true;
              }
            }
            break menuSwitch;
          // Cancelling needs the bound cache service; without it the selection is consumed and
          // nothing happens.
          case 13: 
            if ((playlist != null) && (cacheService != null))
            {
              AudioItem localAudioItem = playlist.getItem(itemId);
              if (localAudioItem != null)
              {
                cacheService.cancelDownload(localAudioItem.uri);
                return true;
              }
            }
            break menuSwitch;
          // Both groups play the chosen track.
          case 14: 
          case 15: 
            playTrackAt(itemId);
            break;
          // Pause here, and stop in group 17, act only when the chosen track is the current one of
          // this playlist in the service.
          case 16: 
            if ((playerService != null) && (playlist != null) && (playlist.isSameAs(playerService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
            {
              playerService.errorCount = 0;
              playerService.setResumePending(false);
              startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
              return true;
            }
            break menuSwitch;
          case 17: 
            if ((playerService != null) && (playlist != null) && (playlist.isSameAs(playerService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
            {
              playerService.errorCount = 0;
              playerService.setResumePending(false);
              startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
              return true;
            }
            break menuSwitch;
          // Start over. For the current track the player seeks to 0 and its saved progress is
          // reset. For any other track only the saved progress is reset, which needs the cache
          // service. The list is redrawn when something changed.
          case 18: 
            if ((playerService != null) && (playlist != null))
            {
              if ((playlist.isSameAs(playerService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
              {
                playerService.errorCount = 0;
                playerService.setResumePending(false);
                playerService.seekTo(0);
                if (cacheService != null) {
                  cacheService.setItemProgress(playlist.getUri(itemId), 0);
                }
                changed = 1;
              }
              else if (cacheService != null)
              {
                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                changed = 1;
              }
              if (changed != 0)
              {
                RecyclerView.Adapter localAdapter = playlistView.getAdapter();
                if (localAdapter != null)
                {
                  localAdapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break menuSwitch;
          // Deletes the cached copy, either directly or through a DELETE intent when the cache
          // service is unbound.
          case 19: 
            if (playlist != null)
            {
              AudioItem localAudioItem = playlist.getItem(itemId);
              if (localAudioItem != null)
              {
                if (cacheService != null)
                {
                  cacheService.deleteCached(localAudioItem.uri);
                  return true;
                }
                Intent localDeleteIntent = new Intent("com.galbenia.app884013.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                localDeleteIntent.putExtra("com.galbenia.app884013.extra.FROM_URI", localAudioItem.uri);
                startService(localDeleteIntent);
                return true;
              }
            }
            break menuSwitch;
          default: 
            return super.onContextItemSelected(paramMenuItem);
          }
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      else if (playlist != null)
      {
        // Track info: the item is remembered and progress dialog 3 is shown, and onPrepareDialog
        // starts the fetch.
        AudioItem localAudioItem = playlist.getItem(itemId);
        if (localAudioItem != null)
        {
          localAudioItem.type.isLiveStream();
          pendingItem = localAudioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(paramMenuItem);
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // The broadcast manager must exist before onStart registers the receivers.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio456949_activity_title);
    ViewStub localViewStub = findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated root with the id from its own layout.
      localViewStub.setInflatedId(View.NO_ID);
      if (localViewStub.inflate() == null) {
        localViewStub.setVisibility(View.GONE);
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
    ImageButton localPrevButton = findViewById(R.id.prev);
    if (localPrevButton != null) {
      localPrevButton.setOnClickListener(this);
    }
    ImageButton localNextButton = findViewById(R.id.next);
    if (localNextButton != null) {
      localNextButton.setOnClickListener(this);
    }
    ImageButton localShuffleButton = findViewById(R.id.indicator_shuffle);
    if (localShuffleButton != null) {
      localShuffleButton.setOnClickListener(this);
    }
    ImageButton localRepeatButton = findViewById(R.id.indicator_repeat);
    if (localRepeatButton != null) {
      localRepeatButton.setOnClickListener(this);
    }
    playlistView = findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);
    if (brandId == -1) {
      brandId = AppInfo.getDefaultSourceId(this);
    }
    boolean restoringInfo;
    // Restores the state that onSaveInstanceState wrote under the same keys. A parcelled pending
    // item means a fetch was running, which counts as restoring the info dialog.
    if (paramBundle != null)
    {
      restoringInfo = paramBundle.getBoolean("ShowingTrackInfo");
      pendingPermissionRequest = paramBundle.getInt("PendingRequestCode", -1);
      pendingTrackIndex = paramBundle.getInt("PendingRequestTrack", -1);
      showingTrackInfo = restoringInfo;
      lastBadHtml = paramBundle.getString("LastBad7Html");
      pendingItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (pendingItem != null) {
        restoringInfo = true;
      }
      infoTitle = paramBundle.getString("TrackInfoTitle");
      infoAlbum = paramBundle.getString("TrackInfoAlbum");
      infoArtist = paramBundle.getString("TrackInfoArtist");
      infoYear = paramBundle.getString("TrackInfoYear");
      infoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      infoDescription = paramBundle.getString("TrackInfoDescription");
      infoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      statusText = paramBundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshSpinning = paramBundle.getBoolean("StartProgressWhenActionReady");
      needRefresh = paramBundle.getBoolean("NeedRefreshAction");
      playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringInfo = false;
    }
    // AutoPlayTrack asks for a track to start once both the playlist and the service are ready.
    Intent localIntent = getIntent();
    if (localIntent != null)
    {
      autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoRefresh = false;
    // If the manager is not busy, the playlist is started here. Otherwise the running load or
    // expansion reports through PlaylistManagerReceiver, and only the spinner is restored.
    if (!Audio456949_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio456949_track_types, R.array.Audio456949_track_files);
      if (playlistExpandable)
      {
        needRefresh = true;
        // A one-day limit (86400000 ms) applies on a fresh start, and 0 while the info dialog is
        // showing or being restored.
        loadPlaylist((!showingTrackInfo) && (!restoringInfo) ? 86400000L : 0L);
      }
      else
      {
        // A playlist that is not expandable is built synchronously from the resource arrays with
        // the saved modes and shown at once.
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.pathPrefix = "Audio456949/playlist_884013_686881_456949";
        Playlist.PlaylistExpander localResourceExpander = localPlaylistExpander.addTracks(this, R.array.Audio456949_track_files, R.array.Audio456949_track_titles, R.array.Audio456949_track_descriptions, R.array.Audio456949_track_types);
        localResourceExpander.saveMode = Playlist.SaveMode.AUTOMATIC;
        localResourceExpander.shuffleMode = getShuffleMode();
        localResourceExpander.repeatMode = getRepeatMode();
        localResourceExpander.playlistId = getClass().getName();
        playlist = localResourceExpander.build();
        refreshPlaylistAdapter();
      }
    }
    else
    {
      if (paramBundle == null) {
        // After a restore these flags came from the bundle; on a fresh start they are worked out
        // from the resources.
        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio456949_track_types, R.array.Audio456949_track_files);
      }
      if (Audio456949_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }
    // The volume keys adjust playback volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      displayRotation = localDisplay.getRotation();
    }
    // -1 makes applyThemeColors use the toolbar theme colors until a swatch arrives in
    // onToolbarSwatchReady.
    applyThemeColors(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    // Info dialog: its OK button and cancel both clear showingTrackInfo, so the flag stays set
    // only while the dialog is shown.
    case 2: 
      infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
    // Indeterminate progress while fetching. Cancelling it stops the fetch and removes the dialog,
    // so the next request builds it afresh; with no task running, cancel only closes it.
    case 3: 
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          if (infoTask != null)
          {
            infoTask.cancel(true);
            infoTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    default: 
      return super.onCreateDialog(id);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    // When enabled, share is pinned as an action with its icon; otherwise it is removed.
    if (shareActionEnabled)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // The refresh entry is kept only for expandable playlists, and keeping a reference to it lets
    // a deferred spin start now.
    if (needRefresh)
    {
      refreshItem = paramMenu.findItem(R.id.refresh);
      if (refreshSpinning) {
        showRefreshSpinner();
      }
    }
    else
    {
      refreshItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void onDestroy()
  {
    // Stops a running fetch; unbinding and receiver removal have already happened in onStop.
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    playerService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    int i;
    // i records whether the item was handled here; 0 passes the item on to the superclass.
    switch (paramMenuItem.getItemId())
    {
    // Only ever shows a no_current_track toast.
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      i = 1;
      break;
    // The list position is saved before rebuilding, so refreshPlaylistAdapter can scroll back to
    // it.
    case R.id.refresh: 
      savePlaybackState();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      i = 1;
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        i = 1;
        break;
      }
      i = 0;
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.OFF, null);
        i = 1;
        break;
      }
      i = 0;
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        i = 1;
        break;
      }
      i = 0;
      break;
    case R.id.share: 
      // Prefers the service's now-playing text when it has a prepared track, adding the uri for a
      // remote item. Otherwise the text comes from the screen's current item. Empty text falls
      // back to the app name.
      String text = "";
      if ((playerService != null) && (playerService.isPrepared()))
      {
        String nowPlayingText = playerService.getNowPlayingText();
        if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlayingText);
        }
        AudioItem localAudioItem = playerService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isRemote()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + localAudioItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        text = buildNowPlayingText(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getName(this, brandId)) : text;
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(localIntent);
      i = 1;
      break;
    // These set the mode but leave i at 0, so the superclass also gets the item.
    case R.id.shuffle_mode_off: 
      applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      i = 0;
      break;
    case R.id.shuffle_mode_on: 
      applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      i = 0;
      break;
    case R.id.stop: 
      if (playerService != null) {
        startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
      }
      i = 1;
      break;
    default: 
      i = 0;
      break;
    }
    if (i == 0)
    {
      if (super.onOptionsItemSelected(paramMenuItem)) {
        return true;
      }
      return false;
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Scroll and track state are saved on every pause.
    savePlaybackState();
    configChanging = false;
  }
  
  private void showInfoSection(View paramHeading, View paramLine, TextView paramText, String paramValue)
  {
    // Heading, line and text appear together for a non-empty value and are all GONE otherwise, so
    // an empty field leaves no gap.
    if ((paramValue != null) && (paramValue.length() > 0))
    {
      if (paramHeading != null) {
        paramHeading.setVisibility(View.VISIBLE);
      }
      if (paramLine != null) {
        paramLine.setVisibility(View.VISIBLE);
      }
      if (paramText != null)
      {
        paramText.setText(paramValue);
        paramText.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (paramHeading != null) {
        paramHeading.setVisibility(View.GONE);
      }
      if (paramLine != null) {
        paramLine.setVisibility(View.GONE);
      }
      if (paramText != null) {
        paramText.setVisibility(View.GONE);
      }
    }
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog paramDialog)
  {
    super.onPrepareDialog(id, paramDialog);
    if (id == 2)
    {
      // Runs before each showing of dialog 2 and fills it from the info fields. Nothing changes
      // unless showingTrackInfo is set and the view exists.
      if ((showingTrackInfo) && (infoView != null))
      {
        TextView localTitleView = infoView.findViewById(R.id.title_text);
        if (localTitleView != null) {
          localTitleView.setText((infoTitle != null) && (infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
        }
        showInfoSection(infoView.findViewById(R.id.artist_heading), infoView.findViewById(R.id.artist_line), (TextView)infoView.findViewById(R.id.artist_text), infoArtist);
        showInfoSection(infoView.findViewById(R.id.album_heading), infoView.findViewById(R.id.album_line), (TextView)infoView.findViewById(R.id.album_text), infoAlbum);
        showInfoSection(infoView.findViewById(R.id.year_heading), infoView.findViewById(R.id.year_line), (TextView)infoView.findViewById(R.id.year_text), infoYear);
        showInfoSection(infoView.findViewById(R.id.shoutcast_heading), infoView.findViewById(R.id.shoutcast_line), (TextView)infoView.findViewById(R.id.shoutcast_text), infoShoutcast);
        View localDescriptionHeading = infoView.findViewById(R.id.description_heading);
        View localDescriptionLine = infoView.findViewById(R.id.description_line);
        TextView localDescriptionText = infoView.findViewById(R.id.description_text);
        showInfoSection(localDescriptionHeading, localDescriptionLine, localDescriptionText, infoDescription);
        if ((infoDescription != null) && (infoDescription.length() > 0) && (localDescriptionText != null))
        {
          // The saved offset is applied through a post, so it runs after this method has filled in
          // the text.
          final ScrollView localScrollView = infoView.findViewById(R.id.scrollview);
          if (localScrollView != null) {
            localScrollView.post(new Runnable()
            {
              @Override
              public final void run()
              {
                localScrollView.scrollTo(0, infoScrollY);
              }
            });
          }
        }
      }
    }
    else if (id == 3)
    {
      // Dialog 3 starts a fetch each time it is prepared.
      final AudioItem localAudioItem = pendingItem;
      if (localAudioItem != null)
      {
        if (localAudioItem.type.isLiveStream())
        {
          // For a live stream, metadata is fetched unless the uri matches lastBadHtml. In that
          // case the dialog switches straight to empty stream info.
          if (hasChangedHtml(localAudioItem.uri))
          {
            pendingItem = localAudioItem;
            DownloadCallbacks.DownloadListener localShoutcastListener = new Audio456949StreamInfoListener(this, localAudioItem);
            StreamInfoTask localShoutcastInfoTask = new StreamInfoTask(localShoutcastListener);
            infoTask = localShoutcastInfoTask;
            localShoutcastInfoTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          showTrackInfo(localAudioItem, LoadedResult.empty());
          return;
        }
        pendingItem = localAudioItem;
        TrackInfoCallback localFileListener = new Audio456949TrackInfoListener(this, localAudioItem);
        // Assets are opened relative to the playlist folder: folder music and uri a.mp3 give
        // music/a.mp3, and an empty folder uses the uri alone. Other files go through a UrlTask.
        if (localAudioItem.isAsset())
        {
          FileTask localAssetInfoTask = new FileTask(localFileListener, new Audio456949TrackInfoError(this));
          infoTask = localAssetInfoTask;
          try
          {
            String uri = localAudioItem.uri;
            String folder = playlist.folder;
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            localAssetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException localIOException)
          {
            // If the asset cannot be opened, the progress dialog closes and the item's own title and
            // description are shown.
            localIOException.printStackTrace();
            infoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Audio456949TrackInfoFallback(this, localAudioItem));
            }
            return;
          }
        }
        UrlTask localStreamInfoTask = new UrlTask(localFileListener, new Audio456949TrackInfoError(this));
        infoTask = localStreamInfoTask;
        localStreamInfoTask.execute(new String[] { localAudioItem.uri });
        return;
      }
      // With no pending item, e.g. after a restore, the progress dialog closes with a toast.
      if (handler != null) {
        handler.post(new Audio456949TrackInfoError(this));
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    // Each time the menu is shown, the submenu entries matching the saved shuffle and repeat modes
    // are checked.
    MenuItem localShuffleItem = paramMenu.findItem(R.id.shuffle_mode);
    if (localShuffleItem != null)
    {
      SubMenu localSubMenu = localShuffleItem.getSubMenu();
      if (localSubMenu != null)
      {
        MenuItem localCheckedItem = localSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (localCheckedItem != null) {
          localCheckedItem.setChecked(true);
        }
      }
    }
    MenuItem localRepeatItem = paramMenu.findItem(R.id.repeat_mode);
    if (localRepeatItem != null)
    {
      SubMenu localSubMenu = localRepeatItem.getSubMenu();
      if (localSubMenu != null)
      {
        int i = R.id.repeat_mode_off;
        switch (getRepeatMode())
        {
        case ONE_TRACK: 
          i = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          i = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem localCheckedItem = localSubMenu.findItem(i);
        if (localCheckedItem != null) {
          localCheckedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1 to 3 come from setAsSoundWithPermission. An interrupted request gives an empty
    // result array, hence the length check. The pending state is cleared
    // for every code.
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only an expandable playlist is refreshed. An EXPANDED status expands again, SAVED reloads
    // with the one-day limit, and other statuses leave it alone.
    if (playlistExpandable)
    {
      AdHelper.onRestart();
      PlaylistStatus localPlaylistStatus = Audio456949_PlaylistManager.getStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks a configuration change; onPause clears the flag.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    // The keys match those read in onCreate.
    paramBundle.putInt("PendingRequestCode", pendingPermissionRequest);
    paramBundle.putInt("PendingRequestTrack", pendingTrackIndex);
    if (pendingItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", pendingItem);
    }
    paramBundle.putString("LastBad7Html", lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog shows. Otherwise no
    // offset is saved and onCreate restores 0.
    if ((showingTrackInfo) && (infoView != null))
    {
      View localView = infoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        infoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", infoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", infoTitle);
    paramBundle.putString("TrackInfoAlbum", infoAlbum);
    paramBundle.putString("TrackInfoArtist", infoArtist);
    paramBundle.putString("TrackInfoYear", infoYear);
    paramBundle.putString("TrackInfoShoutcast", infoShoutcast);
    paramBundle.putString("TrackInfoDescription", infoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    paramBundle.putBoolean("NeedRefreshAction", needRefresh);
    paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    paramBundle.putString("StatusText", statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds with a START intent. serviceBinding keeps a second onStart from binding again before
    // the connection arrives.
    if ((!serviceBound) && (!serviceBinding))
    {
      serviceBinding = true;
      Intent localIntent = new Intent("com.galbenia.app884013.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.galbenia.app884013.extra.PLAYER_TYPE", 0);
      bindService(localIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent("com.galbenia.app884013.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only when its field is null, and onStop unregisters
    // and clears it, keeping registration paired with start and stop.
    if (playerReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.galbenia.app884013.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("com.galbenia.app884013.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("com.galbenia.app884013.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("com.galbenia.app884013.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("com.galbenia.app884013.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      playerReceiver = new AudioServiceReceiver();
      if (playerReceiver != null) {
        broadcastManager.registerReceiver(playerReceiver, localIntentFilter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.galbenia.app884013.SetRingtoneService.RINGTONE_SET");
      localIntentFilter.addAction("com.galbenia.app884013.SetRingtoneService.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, localIntentFilter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.galbenia.app884013.Audio456949.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("com.galbenia.app884013.Audio456949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("com.galbenia.app884013.Audio456949.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("com.galbenia.app884013.Audio456949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("com.galbenia.app884013.Audio456949.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, localIntentFilter);
      }
    }
    // Shows the controls for the state known now; onServiceConnected refreshes them again once
    // bound.
    updateControls();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving or expanding.
    if ((playlistExpandable) && (!Audio456949_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds even while a bind is still pending, since bindService has already registered the
    // connection.
    if (serviceBound || serviceBinding)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheService = null;
    }
    if (playerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playerReceiver);
      playerReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped, so the next updateControls and setTrackTitle look them up again.
    trackTitleView = null;
    progressBar = null;
    hideRefreshSpinner();
  }
  
  @Override
  protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarTextSwatchColor)
  {
    // -1 means no swatch; the controls bar keeps its background, but text colors are still
    // applied.
    if (toolbarSwatchColor != -1)
    {
      toolbarColor = toolbarSwatchColor;
      LinearLayout localLinearLayout = findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(toolbarTextSwatchColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      boolean updateService = true;
      if ("com.galbenia.app884013.Audio456949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // The loaded list is handed to the service only when the service holds no playlist or one
        // that isSameAs the current one, so playback of another playlist is left alone.
        if ((playerService == null) || ((playerService.getPlaylist() != null) && (!playerService.getPlaylist().isSameAs(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        Playlist.ShuffleMode localShuffleMode = getShuffleMode();
        Playlist localPlaylist = Audio456949_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          // The saved repeat and shuffle modes replace whatever modes the loaded list carried.
          playlist = localPlaylist;
          playlist.repeatMode = localRepeatMode;
          playlist.shuffleMode = localShuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIndicators();
          // The list is written back through the manager right after loading.
          savePlaylist();
          if (updateService)
          {
            playerService.setPlaylist(playlist);
            playerService.errorCount = 0;
          }
          // updateControls picks up the new list, and a paused service starts the blinking time.
          updateControls();
          if ((playerService != null) && (isPlayingPlaylist()) && (playerService.getState() == AudioService.PlaybackState.Paused)) {
            startStatusBlink();
          }
        }
        return;
      }
      // With no saved playlist, it is rebuilt from the resource arrays.
      if ("com.galbenia.app884013.Audio456949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      // Same steps as a load but without the save and the controls refresh; the spinner is hidden
      // in every case.
      if ("com.galbenia.app884013.Audio456949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((playerService == null) || ((playerService.getPlaylist() != null) && (!playerService.getPlaylist().isSameAs(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        Playlist.ShuffleMode localShuffleMode = getShuffleMode();
        Playlist localPlaylist = Audio456949_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          playlist = localPlaylist;
          playlist.repeatMode = localRepeatMode;
          playlist.shuffleMode = localShuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIndicators();
          if (updateService)
          {
            playerService.setPlaylist(playlist);
            playerService.errorCount = 0;
          }
        }
        hideRefreshSpinner();
        return;
      }
      // Errors carry a PlaylistStatus name, and only an expansion error needs action, hiding the
      // spinner. Saved broadcasts need nothing.
      if ((!"com.galbenia.app884013.Audio456949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.galbenia.app884013.Audio456949.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = paramIntent.getStringExtra("com.galbenia.app884013.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            hideRefreshSpinner();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!"com.galbenia.app884013.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.galbenia.app884013.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      // Broadcasts are ignored unless the service is on this playlist.
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.galbenia.app884013.broadcast.STATE_CHANGED".equals(action))
      {
        String state = paramIntent.getStringExtra("com.galbenia.app884013.extra.STATE");
        paramIntent.getIntExtra("com.galbenia.app884013.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows pause at once and zeroes the time.
        case Preparing: 
          if (playerService != null) {
            setTrackTitle(playerService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopStatusBlink();
          if (progressBar != null) {
            progressBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        // Stopped blanks the title unless it already shows the no_track placeholder.
        case Stopped: 
          resetProgress();
          updatePlayPauseButtons(false);
          stopStatusBlink();
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        // updateControls also restarts the progress chain.
        case Playing: 
          updateControls();
          updatePlayPauseButtons(true);
          stopStatusBlink();
          break;
        case Paused: 
          updatePlayPauseButtons(false);
          startStatusBlink();
          break;
        default: 
          break;
        }
        // Rows are redrawn after every state change.
        RecyclerView.Adapter localAdapter = playlistView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.galbenia.app884013.broadcast.POSITION_CHANGED".equals(action))
      {
        if (progressBar != null)
        {
          int position = paramIntent.getIntExtra("com.galbenia.app884013.extra.SEEK_POSITION", 0);
          progressBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.galbenia.app884013.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = paramIntent.getStringExtra("com.galbenia.app884013.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the placeholder. While the service is stopped, new text is blanked
        // unless the title shows the placeholder, which keeps the blank title set on Stopped.
        if ((text != null) && (text.length() != 0))
        {
          if ((playerService != null) && (playerService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            text = "";
          }
        }
        else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      // Errors replace the title with their message; TRACK_CHANGED needs nothing here.
      if ((!"com.galbenia.app884013.broadcast.TRACK_CHANGED".equals(action)) && ("com.galbenia.app884013.broadcast.ERROR".equals(action)))
      {
        String message = paramIntent.getStringExtra("com.galbenia.app884013.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {}
  }
  
  // Brings the cache states of the playlist's items in line with the files on disk and the player.
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio456949 activity;
    
    @Override
    protected final Object doInBackground(Object[] paramVarArgs)
    {
      // Runs on a background thread and reads the activity's fields directly.
      Playlist localPlaylist = activity.playlist;
      boolean changed = false;
      if ((localPlaylist != null) && (activity.cacheService != null))
      {
        // cacheUsable decides whether cached files count, and downloadAllowed whether queued items
        // start downloading.
        boolean cacheUsable = NetworkUtils.isStorageAllowed();
        boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
        if (activity.playerService != null)
        {
          boolean samePlaylist = activity.playlist.isSameAs(activity.playerService.getPlaylist());
          // The current item counts only when the service is on this playlist.
          AudioItem currentItem = samePlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.uri;
              boolean isCurrent = localAudioItem.matches(currentItem);
              // Only items the cache service already tracks are reconciled.
              if (activity.cacheService.isItemLoaded(uri))
              {
                CacheItem localCacheItem = activity.cacheService.getCacheItem(uri);
                // A cached flag without a usable file is cleared. A DOWNLOADED item without the
                // flag gets it when the file is there and goes back to NONE otherwise. A file
                // deleted from the cache folder thus turns its cached flag off, and the row is
                // redrawn.
                if (localCacheItem.cached)
                {
                  if (!(cacheUsable && activity.isCachedFileAvailable(localCacheItem.fileName)))
                  {
                    activity.cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheItemState.DOWNLOADED)
                {
                  if (cacheUsable && activity.isCachedFileAvailable(localCacheItem.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheItemState state = localCacheItem.state;
                // Queued items start downloading when downloads are allowed. A row still marked
                // PLAYING or STREAMING that is not the service's current item is set to STOPPED.
                if ((downloadAllowed) && (state == CacheItem.CacheItemState.QUEUED))
                {
                  if ((localAudioItem.isCacheable()) && (!localAudioItem.type.isLiveStream())) {
                    activity.cacheService.downloadFile(localAudioItem.uri);
                  }
                }
                else if (((state == CacheItem.CacheItemState.PLAYING) || (state == CacheItem.CacheItemState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.STOPPED);
                  changed = true;
                }
              }
              // The current item takes the service's state: STREAMING or PLAYING while playing,
              // PAUSED when paused, and unchanged when stopped.
              if ((samePlaylist) && (isCurrent))
              {
                AudioCacheService service;
                CacheItem.CacheItemState newState;
                if (activity.playerService.isPlaying())
                {
                  if (activity.playerService.isStreaming())
                  {
                    service = activity.cacheService;
                    newState = CacheItem.CacheItemState.STREAMING;
                  }
                  else
                  {
                    service = activity.cacheService;
                    newState = CacheItem.CacheItemState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.playerService.isPaused()) {
                    continue;
                  }
                  service = activity.cacheService;
                  newState = CacheItem.CacheItemState.PAUSED;
                }
                service.setItemStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the player service, only the file checks run.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.uri;
              if (activity.cacheService.isItemLoaded(uri))
              {
                CacheItem localCacheItem = activity.cacheService.getCacheItem(uri);
                if (localCacheItem.cached)
                {
                  if (cacheUsable && activity.isCachedFileAvailable(localCacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (localCacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheUsable && activity.isCachedFileAvailable(localCacheItem.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.cacheService;
      }
      // changed tells onPostExecute whether to redraw.
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean localBoolean = (Boolean)result;
      // Redraws only when something changed and the task was not cancelled in the meantime.
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (activity.playlistView != null))
      {
        RecyclerView.Adapter localAdapter = activity.playlistView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
