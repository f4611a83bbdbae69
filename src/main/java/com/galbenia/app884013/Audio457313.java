/*
 * Shows one playlist of audio tracks in a RecyclerView, with a control bar for play, pause,
 * previous, next, shuffle, repeat and a seek bar. Playback runs in AudioService and downloads in
 * AudioCacheService; both are bound in onStart and unbound in onStop. Local broadcast receivers
 * registered in the same window update the controls and swap in playlists. The playlist comes from
 * one of two places. If it is not expandable, onCreate builds it directly from resource arrays.
 * Otherwise Audio457313_PlaylistManager loads, expands or saves it and answers with PLAYLIST_*
 * broadcasts, and the finished list is handed over through its static loaded-playlist slot.
 * CacheUpdateTask reconciles cache flags with files on disk in the background, and a per-track
 * context menu offers setting a track as a ringtone (after permission checks), sharing it, and a
 * track info dialog.
 */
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

/**
 * Three roles meet here: onClick serves the control bar buttons, onTrackClick serves row taps from
 * PlaylistAdapter, and onCreateTrackContextMenu builds the long-press menu whose choices return
 * through onContextItemSelected.
 */
public class Audio457313 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * File name the playlist manager uses for loading, saving and the reload intent in context
     * group 11, so every playlist request from this screen reads and writes the same file.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio457313_playlist.json";
    /**
     * Path prefix given to every PlaylistExpander built here, both in onCreate and in
     * expandPlaylist, so tracks resolve against the same folder either way.
     */
    private static final String WEB_ROOT_DIR = "Audio457313/playlist_884013_686881_457313";
    /**
     * 86,400,000 milliseconds, which is 24 hours. onCreate and onRestart pass it as the max age
     * for a playlist load, and onCreate passes 0 instead when a track info dialog is being
     * restored.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
    /**
     * ARGB color int: white with alpha 0xDF. It is the starting value of accentColor and textColor
     * until applyToolbarColors replaces them.
     */
    private static final int DEFAULT_TOOLBAR_COLOR = 0xDFFFFFFF;
    private static boolean enabledFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate fills it from AppInfo. The share paths use it as the source name
     * when a track gives no text.
     */
    private int defaultSourceId = -1;
    /**
     * trackInfoTitle through trackInfoDescription hold what the track info dialog (id 2) displays.
     * showTrackInfo fills them, onPrepareDialog reads them, and they go through the instance state
     * bundle so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState captures it and onPrepareDialog
     * restores it with a posted scrollTo; showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched. Context group 6 sets it before showDialog(3), and
     * onPrepareDialog then starts a lookup for it. It is cleared when the info is shown or the
     * progress dialog is cancelled, and it is saved as a parcelable so a lookup can restart after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * The lookup task currently running for pendingItem. It is cancelled when the progress dialog
     * is cancelled and in onDestroy, and set to null once results arrive.
     */
    CacheTaskRunner infoTask;
    /**
     * isNewHtml treats a uri equal to this value as not new, and onPrepareDialog then shows empty
     * station info instead of starting a stream lookup. It is carried across recreation in the
     * instance state bundle.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible. Both dialog buttons clear it. onCreate
     * uses it, together with a pending lookup, to pick a max age of 0 for the playlist load.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Background color from the palette swatch, applied to the music control bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, whether or not a view displayed it. refreshPlayerUi
     * and the receivers compare it with the no_track string to decide whether to overwrite or
     * clear the title.
     */
    private String statusText;

    private View trackInfoView;

    /**
     * The list shown in the RecyclerView. When the service already holds an equivalent list, the
     * service's instance is adopted here, so index and order changes made by the service show up
     * without copying.
     */
    private Playlist playlist;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * When true, the first track is played as soon as both the playlist and the bound service
     * exist. It is reset to false once that check has run, whether or not playback started.
     */
    private boolean startPlaybackOnLoad;
    /**
     * Decides whether the playlist goes through Audio457313_PlaylistManager. It is restored from
     * state and controls the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when refresh progress was requested before the refresh menu item existed.
     * onCreateOptionsMenu replays the request once the item is inflated.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes it when
     * this is false.
     */
    private boolean needRefresh;
    /**
     * Kept so the refresh action view can be expanded while an expansion runs and collapsed when
     * it ends.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set true when the framework asks to retain a non-configuration instance; onPause clears it.
     */
    private boolean retainingInstance;

    private int displayRotation = -1;
    /**
     * permissionItemIndex holds the sound kind (1 ringtone, 2 notification, 3 alarm) and
     * permissionGroupId holds the track position. Together they keep a set-as request alive across
     * permission screens, and -1 in both means nothing is pending.
     */
    private int permissionItemIndex = -1;
    private int permissionGroupId = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is played once when the
     * service connects or the list refreshes, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * accentColor tints the main buttons and time texts; textColor tints the shuffle and repeat
     * indicators in their inactive state.
     */
    private int accentColor = DEFAULT_TOOLBAR_COLOR;
    private int textColor = DEFAULT_TOOLBAR_COLOR;

    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested marks a bind that has
     * been started, so onStart does not bind twice; onStop clears both after unbinding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Set in cacheConnection and cleared in onStop. Code that touches the cache falls back to
     * startService intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheControl playlistBinder;

    /**
     * Visibility that the blinker will apply on its next tick; the flag flips after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed, so it posts to the main looper. showTrackInfo and
     * the info lookups use it to reach the UI thread.
     */
    private final Handler uiHandler = new Handler();

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Audio457313.CacheUpdateTask cacheTask;

    /**
     * "Audio".toLowerCase() gives "audio", so this always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any value other than the three handled
     * types throws IllegalArgumentException, so callers pass only those constants.
     */
    private String getTypeLabel(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_ALARM:
            {
                return getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return getString(R.string.notification_sound);
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * statusText is updated even if no title view can be found, so later comparisons see the
     * newest text. The view is looked up lazily because onStop and playTrack null the cached
     * reference.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Runs when the AudioService bind completes. It syncs the controls, then reconciles this
     * activity's playlist with the one the service holds, and finally runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service comes from the binder's serviceRef; the result may be null, which the
            // checks below allow for.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Refreshing first makes the controls reflect the service's state before playlists are
            // swapped or playback starts.
            refreshPlayerUi();
            // A service paused on this playlist restarts the blinking time display, the same cue
            // the Paused broadcast gives.
            if ((audioService != null) && isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds no tracks, it is given this list with its error count
                // reset and no resume pending.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                }
                else
                {
                    // the service already holds this playlist, so use its instance
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's instance means both sides share one object, so
                        // the current index, shuffle order and player state stay in step; the
                        // adapter is switched to it as well.
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // The autoplay track plays only if the service is stopped, or paused on a
                // different playlist. Example: autoPlayTrack 2 while the service is paused on this
                // same list plays nothing, and both flags are still reset.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                }
                else if (startPlaybackOnLoad)
                {
                    playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }

            // Icons come from the saved preferences, not from the service, so they match what the
            // options menu shows.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here; audioService keeps its reference, and onStop decides
            // whether to unbind.
            serviceBound = false;
        }         
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache file is set before loadAndMerge merges in this screen's own cache file,
            // and the sync starts only after both.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio457313_cache.dat");            
            // The sync needs the cache service, so it also runs here in case the playlist arrived
            // first and refreshList found no service yet.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Clears the binder reference together with the bound flag.
            playlistBinder = null;
        }         
    };

    /**
     * False when the service is not bound, or the name is null or empty; otherwise true only if a
     * file exists at the path the cache service reports for that name.
     */
    private boolean isCacheFileAccessible(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Reconciles cache states with the files on disk and with the player, off the UI thread. The
     * activity field must be set before execute, as startCacheSync does. The background pass
     * returns a Boolean telling whether any state changed, and onPostExecute then redraws the list
     * once on the UI thread.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Void, Object>
    {
        Audio457313 activity;

        @Override
        protected final Object doInBackground(Object... values)
        {
            boolean changed = false;

            // With no playlist or no cache service bound, the run does nothing and reports no
            // change.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // The storage and download policies are read once per run, so a policy change
                // takes effect on the next sync.
                boolean storageAllowed = NetworkUtils.isStorageAllowed();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // isPlaying means the service holds this playlist, not that sound is playing.
                    // When it does not, an empty item is used as the comparison target for each
                    // track.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i)
                    {
                        // Checked for each track so that cancel(true), from startCacheSync or
                        // onStop, stops a superseded run partway through.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isPlayingItem = item.matches(playingItem);

                        // check cached items
                        if (activity.audioCacheService.isItemLoaded(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached)
                            {
                                boolean accessOk = storageAllowed && activity.isCacheFileAccessible(cacheItem.fileName);
                                if (!accessOk)
                                {
                                    // clean up any files that became inaccessible
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED)
                            {
                                boolean accessOk = storageAllowed && activity.isCacheFileAccessible(cacheItem.fileName);
                                if (accessOk)
                                {
                                    // mark any files that became accessible as
                                    // cached
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                                }
                                changed = true;
                            }

                            // The state is read from the same CacheItem object fetched above,
                            // after the flag and status updates.
                            CacheItem.CacheItemState state = cacheItem.state;
                            // Queued downloads continue only while downloads are allowed, and only
                            // for cacheable items that are not live streams.
                            if (downloadAllowed && (state == CacheItem.CacheItemState.QUEUED))
                            {
                                // let a queued download continue
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheItemState.PLAYING)
                                    || (state == CacheItem.CacheItemState.STREAMING))
                            {
                                // stop items that are no longer being played
                                if (!isPlaying || !isPlayingItem)
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // if the item is currently playing, restore/update its
                        // playing state
                        if (isPlaying && isPlayingItem)
                        {
                            CacheItem.CacheItemState state;
                            if (activity.audioService.isPlaying())
                            {
                                state = activity.audioService.isStreaming() ? CacheItem.CacheItemState.STREAMING
                                        : CacheItem.CacheItemState.PLAYING;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                state = CacheItem.CacheItemState.PAUSED;
                            }
                            else
                            {
                                continue;
                            }

                            activity.audioCacheService.setItemStatus(uri, state);
                            changed = true;
                        }
                    }
                }
                else
                // audioService == null
                {
                    // mark cached items that have become inaccessible,
                    // and downloaded items, as cached or not cached
                    final int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;

                        if (activity.audioCacheService.isItemLoaded(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached)
                            {
                                boolean accessOk = storageAllowed && activity.isCacheFileAccessible(cacheItem.fileName);
                                if (!accessOk)
                                {
                                    // clean up any files that became inaccessible
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED)
                            {
                                boolean accessOk = storageAllowed && activity.isCacheFileAccessible(cacheItem.fileName);
                                if (accessOk)
                                {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The Boolean is unboxed in onPostExecute.
            return (new Boolean(changed));
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute after a cancel, and this empty body
         * means a cancelled run never redraws the list.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean changed = ((Boolean)result).booleanValue();
            // isCancelled is checked again here, in case a cancel arrived after the background
            // pass had finished.
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On API 23 and later the system's write-settings grant is checked; earlier versions return
     * true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return (Settings.System.canWrite(this));
        }
        else
        {
            return (true);
        }               
    }

    /**
     * Returns true when no TelephonyManager is available; false only when the device reports
     * PHONE_TYPE_NONE. It gates both the ringtone menu entry and setting a ringtone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyMgr == null ? true : telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
    }

    /**
     * Private shared preferences that hold REPEAT_MODE and PLAYLIST_MODE. This is a separate file
     * from the getPreferences store that holds list position and track.
     */
    private SharedPreferences getPrefs()
    {
        return (this.getSharedPreferences("com.galbenia.app884013.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * The stored name is turned back into the enum, with OFF as the default. Because valueOf
     * either returns a constant or throws, the fallback chain below runs only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return (repeatMode);
    }

    /**
     * Same scheme as getRepeatMode: PLAYLIST_MODE defaults to SEQUENTIAL, and the fallbacks to the
     * playlist, the service and SEQUENTIAL run only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (shuffleMode);
    }

    /**
     * True only when both references exist and the service's playlist isSameAs this one. Controls
     * and receivers use it to tell whether the service is working on this screen's list.
     */
    private boolean isPlaybackActive()
    {
        return (audioService != null) && (playlist != null) ? playlist.isSameAs(audioService.getPlaylist()) : false;
    }

    /**
     * Saves the pending kind and track, then asks the user. Yes opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes from there. No or
     * cancel drops the pending request.
     */
    private void requestWriteSettings(final int itemIndex, final int groupId)
    {
        permissionItemIndex = itemIndex;
        permissionGroupId = groupId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { 
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galbenia.app884013"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: // intentional fall-through
                            default:
                            {
                                permissionItemIndex = -1;
                                permissionGroupId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) { 
                        permissionItemIndex = -1;
                        permissionGroupId = -1;
                    }
                });
    }

    /**
     * Requests storage permission if needed, or performs the set-as. Permission requests use
     * itemIndex (1 to 3) as the request code, so onRequestPermissionsResult can map the answer
     * back to a sound type. Example: itemIndex 2 and groupId 5 with permission granted call
     * setAsRingtone(5, TYPE_NOTIFICATION).
     */
    private void setAsWithPermission(final int itemIndex, int groupId)
    {
        permissionItemIndex = itemIndex;
        permissionGroupId = groupId;
        // Without the storage grant, a rationale dialog is shown first when the platform suggests
        // one; otherwise the system prompt is requested directly.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { 
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Audio457313.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionItemIndex);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: // intentional fall-through
                                    default:
                                    {
                                        permissionItemIndex = -1;
                                        permissionGroupId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) { 
                                permissionItemIndex = -1;
                                permissionGroupId = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, itemIndex);
            }
        }
        else
        {
            // 1 = ringtone, 2 = notification sound, 3 = alarm sound
            switch (itemIndex)
            {
                case 1:
                {
                    setAsRingtone(groupId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsRingtone(groupId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsRingtone(groupId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                }
            }
            // The pending state is cleared only on the granted path; the request paths keep it for
            // the permission callback.
            permissionItemIndex = -1;
            permissionGroupId = -1;
        }
    }

    /**
     * Needs mounted external storage and a valid track. Live streams are refused, and the ringtone
     * type also needs phone service, while notification and alarm sounds do not. The work happens
     * in SetRingtoneService, which receives the item, the playlist folder and the type; its
     * outcome comes back as SetRingtoneReceiver broadcasts.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // cannot set a stream as a ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                    {
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.galbenia.app884013.SetRingtoneService.AUDIO_ITEM", item);
                        svc.putExtra("com.galbenia.app884013.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svc.putExtra("com.galbenia.app884013.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(svc);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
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
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The index is set on the playlist first. The item is then read through the adapter, so with
     * no adapter or no bound service nothing more happens, though the index change stays.
     * Otherwise the service gets this playlist and a play intent with the track index.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);
            // The action comes from the service itself, and the intent names its class.
            // startService keeps playback running after this activity unbinds.
            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.galbenia.app884013.extra.TRACK_INDEX", position);
            startService(svc);

            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            trackTitleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                // The same intent is reused for the bind, and bindRequested is set so onStart does
                // not bind a second time.
                bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Builds share text from the title plus whichever of artist, album and year are present.
     * Example: title T, artist A, year Y, no album gives "T (A, Y)"; a remote item then appends a
     * space and its uri. With no title the uri alone is used. Non-empty text is wrapped in the
     * listening_to string, and empty text is returned as is, so callers can substitute the source
     * name.
     */
    private String getTrackTooltipText(AudioItem item)
    {
        String result = "";
        if ((item != null) && item.title != null && (item.title.length() > 0))
        {
            String itemTitle = item.title;
            String itemArtist = item.artist;
            String itemAlbum = item.album;
            String itemYear = item.year;
            boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
            boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
            boolean hasYear = (itemYear != null) && (itemYear.length() > 0);
            if (hasArtist || hasAlbum || hasYear)
            {
                String descText = itemTitle + " (";
                if (hasArtist)
                {
                    descText += itemArtist;
                }
                if (hasAlbum)
                {
                    if (hasArtist)
                    {
                        descText += ", " + itemAlbum;
                    }
                    else
                    {
                        descText += itemAlbum;
                    }
                }
                if (hasYear)
                {
                    if (hasArtist || hasAlbum)
                    {
                        descText += ", " + itemYear;
                    }
                    else
                    {
                        descText += itemYear;
                    }
                }

                itemTitle = descText + ")";                
            }

            if (item.isRemote())
            {
                if (itemTitle.length() > 0)
                {
                    itemTitle += " ";
                }
                itemTitle += item.uri;
            }
            result = itemTitle;
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
        {
            result = item.uri;
        }
        return (result.length() > 0 ? getString(R.string.listening_to, result) : result);
    }

    /**
     * Shows the pause button only when asked to and this playlist is the one the service plays;
     * otherwise the play button shows. Both buttons are looked up lazily and skipped if they are
     * not in the layout.
     */
    private void updatePlayPauseButtons(boolean asPlayButton)
    {
        boolean reallyPlay = asPlayButton && isPlaybackActive();

        // show the pause button while playing, the play button otherwise
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (reallyPlay)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (reallyPlay)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lazily finds the elapsed-time view and tolerates its absence; setTotalTimeText below does
     * the same for the duration view.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Updates the seek bar and elapsed time every second while the service is playing. A position
     * of -1 shows "0:00". The runnable stops rescheduling once playback stops, and refreshPlayerUi
     * starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }                   
                    if (audioService.isPlaying())
                    {
                        // if the runnable is already queued, it will
                        // not be added to the queue again
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible. It runs while paused,
     * and stopBlinking ends it.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Rebuilds the control bar from the service. With no service, or a service on another
     * playlist, everything is reset and the title shows no_track. Otherwise the seek bar's max and
     * position come from the service when it is prepared, and the seek listener is installed
     * again.
     */
    private void refreshPlayerUi()
    {
        // The seek bar is looked up on every call, because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService == null) || (isPlaybackActive() == false))
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String txt = "0:00";
                setCurrentTimeText(txt);
                setTotalTimeText(txt);
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // The duration becomes the seek bar's max, so progress values and seekTo
                    // positions share its unit.
                    seekBar.setMax(audioService.getDuration());
                    
                    // since the title text might update independently,
                    // if it has not yet been set, set it to the title
                    // of the currently playing track in case there
                    // was a failure during a title update event
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        String txt = TimeFormatter.format(position);

                        seekBar.setProgress(position);
                        setCurrentTimeText(txt);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1)
                    {
                        String txt = TimeFormatter.format(total);
                        setTotalTimeText(txt);
                    }
                    else
                    {
                        String txt = "0:00";
                        setTotalTimeText(txt);
                    }

                    if (audioService.isPlaying())
                    {
                        // if the runnable is already queued, it will
                        // not be added to the queue again
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // if this change originated with the user and the
                        // service is playing, seek to the chosen position
                        if (fromUser && (audioService != null))
                        {
                            if (isPlaybackActive())
                            {
                                audioService.seekTo(progress);
                            }
                            String txt = TimeFormatter.format(progress);
                            setCurrentTimeText(txt);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // The button state follows isPlaying, so a paused or preparing service shows the
                // play button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Needs both the blinker and the view; the view is forced visible so a pause that ends
     * mid-blink does not leave the time hidden.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored before playTrack touches the playlist.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track position and its group id is the action, which is how
     * onContextItemSelected decodes the choice. An invalid index adds nothing; a null item still
     * gets the set-as and share entries, but no track info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // set the context menu header
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // add ringtone subitem if enabled
                // and the telephony service is available
                if (ringtoneMenuEnabled && hasPhoneService())
                {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                // add notification subitem if enabled
                if (notificationMenuEnabled)
                {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                // add alarm subitem if enabled
                if (alarmMenuEnabled)
                {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                // add share subitem if enabled
                if (shareMenuEnabled)
                {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Builds the screen, then picks a playlist source. While the manager is idle, an expandable
     * list is loaded through it and a fixed list is built from resources right away. While it is
     * busy, its pending broadcast delivers the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio457313_activity_title);

        // The control bar is inflated from its stub before the button lookups below, since those
        // views live in the music_controls layout. With NO_ID the inflated root keeps the id from
        // its own layout.
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null)
            {
                controls.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in later methods, so the layout must
        // provide R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultSourceId == -1)
        {
            defaultSourceId = AppInfo.getDefaultSourceId(this);
        }

        boolean isGettingTrackInfo = false;
        // The keys read here mirror those written in onSaveInstanceState; a pending lookup item
        // counts as an info request in progress.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            permissionItemIndex = savedInstanceState.getInt("PendingRequestCode", -1);
            permissionGroupId = savedInstanceState.getInt("PendingRequestTrack", -1);
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackOnLoad = false;
        // A max age of 0 is requested instead of the 24 hour limit when the track info dialog is
        // showing or being fetched.
        if (Audio457313_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio457313_track_types, R.array.Audio457313_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                boolean fresh = (showingTrackInfo || isGettingTrackInfo) == false;
                loadPlaylist(fresh ? MAX_PLAYLIST_AGE_MILLISECS : 0);
            }
            else
            {
                // A non-expandable list is built right away from the four resource arrays, with
                // the saved modes and this class's name as its id, and then bound to the list
                // view.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.pathPrefix = WEB_ROOT_DIR;
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this,
                                            R.array.Audio457313_track_files,
                                            R.array.Audio457313_track_titles,
                                            R.array.Audio457313_track_descriptions,
                                            R.array.Audio457313_track_types);
                resourceExpander.saveMode = Playlist.SaveMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {           
            // Only a fresh launch recomputes the expandable flags; after recreation the restored
            // values stay.
            if (savedInstanceState == null)
            {
                playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Audio457313_track_types, R.array.Audio457313_track_files);
            }
 
            if (Audio457313_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get the display rotation
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take colors from the toolbar theme, since no palette
        // swatch exists yet.
        applyToolbarColors(-1);
    }

    /**
     * Binds both services and registers the three local receivers. The null checks keep repeated
     * starts from registering twice, and onStop undoes each step. The final refreshPlayerUi shows
     * a reset bar until the player connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio457313.this);

        if (serviceBound == false)
        {
            if (bindRequested == false)
            {
                bindRequested = true;
                // The player is bound with its START action and player type 0, and
                // BIND_AUTO_CREATE creates the service if it is not running.
                Intent svc = new Intent("com.galbenia.app884013.audio.action.START", null, this, AudioService.class);
                svc.putExtra("com.galbenia.app884013.extra.PLAYER_TYPE", 0);
                bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound)
        {
            bindService(new Intent("com.galbenia.app884013.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galbenia.app884013.broadcast.STATE_CHANGED");
            filter.addAction("com.galbenia.app884013.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galbenia.app884013.broadcast.POSITION_CHANGED");
            filter.addAction("com.galbenia.app884013.broadcast.TRACK_CHANGED");
            filter.addAction("com.galbenia.app884013.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galbenia.app884013.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galbenia.app884013.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galbenia.app884013.Audio457313.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galbenia.app884013.Audio457313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galbenia.app884013.Audio457313.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galbenia.app884013.Audio457313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galbenia.app884013.Audio457313.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        refreshPlayerUi();
    }
    
    /**
     * With the refresh item present, its action view expands as the progress indicator and the
     * pending flag is cleared. Otherwise the flag records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        boolean requestStarted = false;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
        {
            requestStarted = true;
        }
        progressWhenReady = requestStarted;
    }

    /**
     * Collapses the progress view and cancels any progress request still waiting for the menu.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the manager service to load the playlist file if it is not older than maxAge. The
     * result comes back through PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent svc = new Intent("com.galbenia.app884013.Audio457313.PlaylistManager.action.LOAD", null, this,        
                Audio457313_PlaylistManager.class);
        svc.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        svc.putExtra("com.galbenia.app884013.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svc);
    }

    /**
     * The manager reads the list from its static slot, so setLoadedPlaylist must be called before
     * the service is started.
     */
    private void savePlaylist()
    {
        Intent svc = new Intent("com.galbenia.app884013.Audio457313.PlaylistManager.action.SAVE", null, this,        
                Audio457313_PlaylistManager.class);
        svc.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio457313_PlaylistManager.setLoadedPlaylist(playlist);
        startService(svc);
    }

    /**
     * Seeds the manager with an empty playlist that carries the current modes and this class's id,
     * then passes the resource array ids to fill it and asks for a save afterwards. The
     * application context ties the intent to the app rather than the activity. Completion arrives
     * as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent svc = new Intent("com.galbenia.app884013.Audio457313.PlaylistManager.action.EXPAND", null, getApplicationContext(),        
                Audio457313_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.pathPrefix = WEB_ROOT_DIR;
        playlistExpander.saveMode = Playlist.SaveMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = getClass().getName();
        Audio457313_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        svc.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILES_RES_ID", R.array.Audio457313_track_files);
        svc.putExtra("com.galbenia.app884013.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio457313_track_titles);
        svc.putExtra("com.galbenia.app884013.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio457313_track_descriptions);
        svc.putExtra("com.galbenia.app884013.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio457313_track_types);
        svc.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        svc.putExtra("com.galbenia.app884013.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        showRefreshProgress();
    }

    /**
     * Binds the playlist to the adapter, creating the adapter on first use, and scrolls to the
     * listIndex that savePlaybackState stored. It then restarts the cache sync and runs any
     * pending autoplay with the same stopped or paused-elsewhere test as the service connection.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // tell the PlaylistAdapter about the changes made to the playlist
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio457313));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // restore saved state for RecyclerView
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        startCacheSync();
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlaybackOnLoad = false;
            }
            else if (startPlaybackOnLoad)
            {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());

                // we previously were playing, but our service is
                // just starting back up,
                // or we have a new playlist object that we have to
                // re-attach to the service
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                {
                    playTrack(0);
                }
                startPlaybackOnLoad = false;               
            }
        }
    }

    /**
     * Cancels any earlier run first, so two syncs never race over the same items. Both the cache
     * service and the playlist must exist, which is why the cache connection and refreshList both
     * call this: whichever arrives second starts it.
     */
    private void startCacheSync()
    {
        if ((audioCacheService != null) && (playlist != null))
        {
            if (cacheTask != null)
            {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    // hands a newly loaded playlist to the audio service, keeping the current track selected
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.isDebugEnabled();
                // Callers pass the playlist field itself, so this compares the service's list with
                // that same object; index matching is needed only for a different instance.
                if (!servicePlaylist.isIdentical((Object)playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current; otherwise the new list is searched.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Share is forced into the toolbar when enabled. The refresh item is kept only when
     * needRefresh is true, and a progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleModes = shuffleItem.getSubMenu();
            if (shuffleModes != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int which = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem checkItem = shuffleModes.findItem(which);
                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatModes = repeatItem.getSubMenu();
            if (repeatModes != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int which = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                    {
                        which = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        which = R.id.repeat_mode_single;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                MenuItem checkItem = repeatModes.findItem(which);
                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share, stop, refresh and go-to-current are consumed here. The shuffle cases apply the mode
     * but still offer the item to the superclass, and the repeat cases count as handled only when
     * a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();
        switch (id)
        {
            case R.id.share:
            {
                String text = "";

                // With a prepared service, the now-playing text is shared, plus the media uri for
                // remote items; otherwise the selected track's text is used.
                if ((audioService != null) && audioService.isPrepared())
                {
                    // use the details of the track being played
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null)
                    {
                        if (playingItem.isRemote())
                        {
                            // add the direct URL to the media
                            if (text.length() > 0)
                            {
                                text = text + " ";
                            }
                            text = text + playingItem.uri;
                        }
                    }
                }
                else
                {
                    // use the details of the current selection
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = getTrackTooltipText(currentItem);
                    }
                }

                // no details for the current source, so share the source name
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getName(this, defaultSourceId));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);                        
                startActivity(sharingIntent);
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The list position and current track are saved before the playlist is rebuilt.
                savePlaybackState();
                
                // rebuild the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            default:
            {
                break;
            }
        }
        
        if (handled == false)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }

        return handled;
    }

    /**
     * Writes the first fully visible row (0 if none) and, when a playlist exists, its player state
     * and current index. These go to the activity's own preferences, where refreshList reads
     * listIndex back. commit writes synchronously, so the values are stored before onPause
     * returns.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            // save the list position and the playlist state
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs != null ? prefs.edit() : null;
            if (ed != null)
            {
                ed.putInt("listIndex", listIndex);

                // set the playlist state
                if (this.playlist != null)
                {
                    ed.putString("playerState", this.playlist.playerState.name());
                    ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                // apply the pending changes
                ed.commit();
            }
        }
    }

    /**
     * SHUFFLE only recolors the current drawable with the accent color; the other modes reset the
     * icon and use textColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. In ALL_TRACKS the second setColorFilter
     * replaces the first, so the accent color is what shows.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon and saves it under
     * REPEAT_MODE. A toast appears only for non-empty messages, which menu picks do not pass.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Shuffles this playlist, then shuffles the service's list only if its order now differs. When
     * both hold the same instance, that avoids a second shuffle of the same object. The mode is
     * saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (servicePlaylist.hasSameOrder(playlist) == false)
                    {
                        // shuffle the service playlist too if it is
                        // a different playlist instance
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (message != null && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the grant
     * now exists, the pending request continues to the storage permission step; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                // returning from request to grant WRITE_SETTINGS permission;
                // if the permission was granted, use it now, otherwise cancel
                if (canWriteSettings())
                {
                    if ((permissionItemIndex != -1) && (permissionGroupId != -1))
                    {
                        setAsWithPermission(permissionItemIndex, permissionGroupId);
                    }
                }
                else
                {
                    // reset the permission handling state variables since
                    // the user didn't grant permission
                    permissionItemIndex = -1;
                    permissionGroupId = -1;
                }
                break;
            }
            default:
            {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound kinds that setAsWithPermission used as codes, and the
     * track position comes from permissionGroupId. Any result clears the pending state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // if request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(permissionGroupId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // if request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(permissionGroupId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // if request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(permissionGroupId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionItemIndex = -1;
        permissionGroupId = -1;
    }

    /**
     * Saving here means the list position and track survive leaving the screen, even if the
     * activity is later destroyed.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * On return to the screen, an expandable list picks up the manager's last result. An EXPANDED
     * status runs the expansion again; a SAVED status reloads the saved file with the 24 hour
     * limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.onRestart();
            PlaylistStatus status = Audio457313_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is busy, stops the cache sync, unbinds both
     * services and unregisters the receivers. Cached views are dropped so the next start looks
     * them up fresh.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (Audio457313_PlaylistManager.isSavingOrExpanding(this) == false)
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that was requested but has not connected yet is also unbound, since bindService
        // already registered the connection.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            // The cache reference is dropped so cache actions fall back to service intents until
            // the next bind.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        
        hideRefreshProgress();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);        
    }
    
    /**
     * Keys match those read in onCreate. The info dialog's scroll position is read from the live
     * view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("PendingRequestCode", permissionItemIndex);
        savedInstanceState.putInt("PendingRequestTrack", permissionGroupId);

        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A primary color of -1 leaves the control bar background alone; the title color is passed on
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatchColor, int titleSwatchColor)
    {
        if (primarySwatchColor != -1)
        {
            toolbarColor = primarySwatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // update colors to contrast with the toolbar color
        applyToolbarColors(titleSwatchColor);
    }

    /**
     * The accent comes from the swatch argument, or with -1 from the toolbar theme's primary text
     * color; if the theme attribute resolves to 0, the previous accent stays. textColor is then
     * derived from the accent through the theme's secondary text color. Shuffle and repeat
     * indicators get textColor, and the other controls get the accent.
     */
    private void applyToolbarColors(int toolbarTextColor)
    {
        if (toolbarTextColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            accentColor = toolbarTextColor;
        }
        textColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            textColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }

        // update the text color for all of the controls in the toolbar
        ImageView view = findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        view = findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Ignores null or empty messages. The single Toast is created once, then retextured and shown
     * again for each message.
     */
    private void showToast(String message)
    {
        if (message != null && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves Yes and No and tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clicker, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clicker)
                .setNegativeButton(android.R.string.no, clicker).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio457313_activity_title);
    }
    
    /**
     * Play hands this playlist to the service and starts at its current index. Previous and next
     * go to the service while it holds this list; otherwise they only move the selection here and
     * redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        
        switch (view.getId())
        {
            case R.id.play:
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // 0 is sent when there is no playlist; otherwise the playlist's current index
                    // is sent as is.
                    svc.putExtra("com.galbenia.app884013.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    svc.putExtra("com.galbenia.app884013.extra.PLAYER_TYPE", 0);
                    startService(svc);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                break;
            }
            case R.id.prev:
            {
                if (isPlaybackActive())
                {
                    Intent svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next:
            {
                if (isPlaybackActive())
                {
                    Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Each tap cycles the repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
            // again, with a toast naming the new mode.
            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                    }
                }
                break;
            }
            // Any mode other than SEQUENTIAL counts as on, so a tap switches between SEQUENTIAL
            // and SHUFFLE.
            case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            default:
            {
            }
        }
    }
    
    /**
     * Receives the ringtone service's success and error broadcasts; both branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galbenia.app884013.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.galbenia.app884013.SetRingtoneService.ERROR".equals(action))
            {
            }
        }        

    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces the field, takes the saved
     * modes and is attached to the service. A missing file triggers an expansion, and an expansion
     * error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean doPlay = false;
            
            String action = intent.getAction();

            if ("com.galbenia.app884013.Audio457313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if (audioService != null)
                {
                    // doPlay is computed before the field is replaced, so it compares the
                    // service's list with the old playlist.
                    doPlay = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist);
                }
                else
                {
                    doPlay = false;
                }
                
                // set the playlist to the loaded list and refresh the list
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio457313_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    // The saved preference modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back right away, since the modes were just changed.
                    savePlaylist();

                    if (doPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // restart state changed notifications
                    refreshPlayerUi();
                    if ((audioService != null) && isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.galbenia.app884013.Audio457313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // expand and save the playlist
                expandPlaylist();
            }
            else if ("com.galbenia.app884013.Audio457313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null)
                {
                    doPlay = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist);
                }
                else
                {
                    doPlay = false;
                }
                
                // set the playlist to the expanded list and refresh the list
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();              
                Playlist loadedList = Audio457313_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);

                    // Unlike the loaded branch, no save is issued here; expansions started by this
                    // screen already pass SAVE_AFTER_EXPANDING.
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (doPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // stop the progress bar
                hideRefreshProgress();
            }
            else if ("com.galbenia.app884013.Audio457313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // do nothing
            }
            else if ("com.galbenia.app884013.Audio457313.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A local variable, so the field statusText and the shown title are not touched by
                // an error report.
                String statusText = intent.getStringExtra("com.galbenia.app884013.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // The status extra must be the name of a PlaylistStatus constant;
                    // valueOf throws for any other string. Only an expansion error needs the
                    // refresh progress stopped.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_SAVING: // intentional fall-through
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                        {
                            // do nothing                           
                        }
                    }
                }
            }
        }        
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors the player service's broadcasts in the control bar. Every broadcast is ignored
     * unless the service holds this playlist, so events for another list leave these controls
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (!isPlaybackActive())
            {
                return;
            }
                                   
            if ("com.galbenia.app884013.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.galbenia.app884013.extra.STATE");
                intent.getIntExtra("com.galbenia.app884013.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant; valueOf throws
                // for any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // refreshPlayerUi starts the once-a-second progress polling again for the
                        // new playback.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                    {
                        // do nothing
                    }
                }

                // Rows are redrawn after each state change so their play and pause markers follow
                // the service.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galbenia.app884013.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.galbenia.app884013.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String txt = TimeFormatter.format(position);
                    setCurrentTimeText(txt);
                }
            }
            else if ("com.galbenia.app884013.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String msg = intent.getStringExtra("com.galbenia.app884013.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text becomes blank while the service is
                // stopped and the last status was a real title.
                if ((msg == null) || (msg.length() == 0))
                {
                    msg = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        // when the player is stopped and our last status
                        // was something other than no track,
                        // clear the now playing text
                        msg = "";
                    }
                }
                setTrackTitle(msg);
            }
            else if ("com.galbenia.app884013.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.galbenia.app884013.broadcast.ERROR".equals(action))
            {
                String err = intent.getStringExtra("com.galbenia.app884013.extra.ERROR_MESSAGE");
                if (err != null)
                {
                    // show the error in place of the track title
                    setTrackTitle(err);
                }
            }
        }        
    }

    /**
     * The item id carries the track position and the group id the action, as set in
     * onCreateTrackContextMenu. Cases that fall through to break still return true, so only the -1
     * id and unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int itemid = item.getItemId();

        if (itemid == -1)
        {
            return super.onContextItemSelected(item);
        }
        // groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Groups 1 to 3 first need the write-settings grant. Without it, requestWriteSettings
            // saves the request and setAsWithPermission runs later from onActivityResult.
            case 1:
            {
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(1, itemid);
                    }
                    else
                    {
                        requestWriteSettings(1, itemid);
                    }
                    return true;
                }
                break;
            }

            case 2:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(2, itemid);
                    }
                    else
                    {
                        requestWriteSettings(2, itemid);
                    }
                    return true;
                }
                break;
            }

            case 3:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(3, itemid);
                    }
                    else
                    {
                        requestWriteSettings(3, itemid);
                    }
                    return true;
                }
                break;
            }
 
            case 4:
            {
                if (shareMenuEnabled)
                {
                    String text = "";
                    
                    // A missing playlist or track leaves text null, so no share intent is sent;
                    // empty text falls back to the source name.
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemid);
                        if (trackItem != null)
                        {
                            text = getTrackTooltipText(trackItem);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            text = null;
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        text = null;
                    }
                    
                    if (text != null)
                    {
                        // no details for the current source, so share the source name
                        if (text.length() == 0)
                        {
                            text = getString(R.string.listening_to, AppInfo.getName(this, defaultSourceId));
                        }
   
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);                        
                        startActivity(sharingIntent);
                        return true;
                    }
                }             
                break;
            }

            case 6:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(itemid);
                    if (trackItem != null)
                    {
                        trackItem.type.isLiveStream();
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // starts the lookup from it.
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(itemid);
                    if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                    {
                        // build the intent that starts playback of the item
                        // once its download is complete, including an intent
                        // that reloads the playlist
                        int playIntentCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = trackItem.title;
                        Intent intent = new Intent("com.galbenia.app884013.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.galbenia.app884013.extra.TRACK_INDEX", itemid);
                        intent.putExtra("com.galbenia.app884013.extra.PLAYER_TYPE", 0);
                        if (list != null)
                        {
                            intent.putExtra("com.galbenia.app884013.extra.PLAYLIST_ID", list.id);
                        }
                        intent.putExtra("com.galbenia.app884013.extra.PLAYLIST_MANAGER_PREFIX", Audio457313_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            intent.putExtra("com.galbenia.app884013.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio457313_PlaylistManager.loadIntent(this, PLAYLIST_FILE_NAME);
                        intent.putExtra("com.galbenia.app884013.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, playIntentCode, intent, 0);
                        
                        if (playIntent != null)
                        {
                            // The bound cache service is called directly; when unbound, the
                            // download goes through a DOWNLOAD intent carrying the same autoplay
                            // intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(trackItem.uri, false, true, playIntent);                                
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.galbenia.app884013.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galbenia.app884013.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.galbenia.app884013.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galbenia.app884013.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }

            case 12:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(itemid);
                    if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                    {
                        // The download starts without autoplay, directly when bound and by intent
                        // when not.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(trackItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent("com.galbenia.app884013.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galbenia.app884013.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.galbenia.app884013.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }

            case 13:
            {
                // Cancelling needs the bound cache service; when it is unbound this case breaks
                // out and still returns true.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem trackItem = playlist.getItem(itemid);
                    if (trackItem != null)
                    {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            }

            case 14: // intentional fall-through
            case 15:
            {
                playTrack(itemid);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16:
            {
                // pause the item
                if ((audioService != null) && (playlist != null))
                {
                    // Pause, stop and reset act on the player only when the service holds this
                    // list and the chosen row is its current track.
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemid);
                    if (playing)
                    {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(svc);
                        return true;
                    }
                }
                break;
            }

            case 17:
            {
                // stop the item
                if ((audioService != null) && (playlist != null))
                {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemid);
                    if (playing)
                    {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(svc);
                        return true;
                    }                   
                }
                break;
            }

            case 18:
            {
                // reset the item
                boolean handled = false;
                if ((audioService != null) && (playlist != null))
                {
                    // The current track is sought back to 0 and its cached progress reset. Any
                    // other track only has its cached progress reset, which needs the cache
                    // service.
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemid);
                    if (playing)
                    {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);

                        // seek the current item back to the start
                        audioService.seekTo(0);

                        // keep the cache service's position in sync
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(itemid), 0);
                        }
                        handled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(itemid), 0);
                        handled = true;
                    }

                    if (handled)
                    {
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            case 19:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(itemid);
                    if (trackItem != null)
                    {
                        // Deletion goes to the bound service directly, or through a DELETE intent
                        // when unbound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(trackItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent("com.galbenia.app884013.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galbenia.app884013.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The info lookup is cancelled so it cannot deliver results to a destroyed activity; the
     * service reference is released as well.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Null is never new. Otherwise the value is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * May be called from lookup callbacks, so the dialog work is posted to uiHandler. The pending
     * item and task are cleared first, then the progress dialog is removed and the info dialog
     * filled and shown.
     */
    void showTrackInfo(final AudioItem item, final LoadedResult trackInfo)
    {
        pendingItem = null;
        infoTask = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String stationInfo;
                    // LoadedResult.empty() is compared by reference as the no-data marker. With real
                    // data the title gains the song line after a blank line, e.g. item "T" and
                    // song "S" give "T", an empty line, then "S".
                    if ((trackInfo != null) && (trackInfo != LoadedResult.empty()))
                    {
                        // The platform line separator is used, so the blank line between title and
                        // song follows the device's line ending.
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? (item.title + sep + sep + trackInfo.getSongTitle()) : item.title;

                        stationInfo =  getString(trackInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + sep + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + sep + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + sep + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + sep + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        stationInfo = "";
                    }

                    trackInfoShoutcast = stationInfo;

                    // Artist, album and year are blanked, which hides those sections in
                    // onPrepareDialog; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished lookup, as showTrackInfo does before the dialog.
     */
    void resetTrackInfo()
    {
        pendingItem = null;
        infoTask = null;
    }

    /**
     * Takes the new track info in: the dialog opens at the top, as showTrackInfo does after
     * setting the fields.
     */
    void updateTrackInfoDisplay()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Stops the cache sync, which would otherwise queue downloads while the dialog is up.
     */
    void prepareTrackInfoDialog()
    {
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
    }

    /**
     * Managed dialogs: each id is created once and then refilled by onPrepareDialog on every
     * showDialog. Id 2 is the info view and id 3 the indeterminate progress shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch ((int)id) {
        case 2:
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
            // fields and scroll view.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
                            public void onClick(DialogInterface dialog, int which) { 
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) { 
                                showingTrackInfo = false;
                            }
                        })
                    .create();
         }
        case 3:
        {
            ProgressDialog progressDiag = new ProgressDialog(this);
            progressDiag.setMessage(getString(R.string.getting_track_info));
            progressDiag.setIndeterminate(true);
            // Cancelling stops the lookup, and removeDialog discards the progress dialog so the
            // next request builds a fresh one.
            progressDiag.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog)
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
            return progressDiag;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Id 2 fills the info dialog from the trackInfo fields; each section is hidden when its text
     * is empty. Id 3 starts the lookup for pendingItem each time the progress dialog is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch ((int)id)
        {
            case 2:
            {
                if (showingTrackInfo && (trackInfoView != null))
                {
                    // set or hide fields as needed
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {                               
                                // restore the saved scroll position
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }               
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3:
            {
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;

                    TrackInfoCallback callback = null;

                    // Live streams use StreamInfoTask only when the uri passes isNewHtml;
                    // otherwise empty info is shown at once.
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio457313StreamInfoListener(this, item));
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, LoadedResult.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        callback = new Audio457313TrackInfoListener(this, item);
                        if (item.isAsset())
                        {
                            FileTask assetTask = new FileTask(callback, new Audio457313TrackInfoError(this));
                            infoTask = assetTask;

                            // A playlist folder is prefixed to the asset path; for example folder
                            // music and uri a.mp3 open music/a.mp3.
                            String assetPath = item.uri;
                            String subFolder = playlist.folder;
                            if ((subFolder != null) && !"".equals(subFolder))
                            {
                                assetPath = subFolder + "/" + assetPath;
                            }
                            try
                            {
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Audio457313TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Anything that is neither a live stream nor an asset is fetched from
                            // its uri. The asset and remote tasks report the file's tags through the
                            // same callback.
                            UrlTask remoteTask = new UrlTask(callback, new Audio457313TrackInfoError(this));
                            infoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With nothing pending, as after a recreation that saved no item, the error
                    // handler is posted instead of starting a lookup.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Audio457313TrackInfoError(this));
                    }
                }
                break;
            }
        }
    }

}
