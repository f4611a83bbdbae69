/*
 * Runs the screen for one audio playlist: a track list, a bar of play controls, a track info
 * dialog, and per-track actions such as setting a ringtone, sharing, downloading, caching and
 * deleting cached copies. The playlist either comes from resource arrays or is loaded and expanded
 * by Audio457323_PlaylistManager, and results come back as local broadcasts. The shared `playlist`
 * instance feeds the PlaylistAdapter, the bound AudioService and the CacheSyncTask. Player and
 * cache events reach the controls through AudioServiceReceiver and the two bindings, which change
 * the seek bar, the title and the row states. onStart binds the services and registers the
 * receivers, and onStop saves, cancels and unbinds them in turn, so most state is only live
 * between those two calls.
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
import android.graphics.drawable.Drawable;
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
 * Serves as the click listener for the control buttons and as the row click and context menu
 * listener that PlaylistAdapter calls with a row index.
 */
public class Audio457323 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Brings the cache states of the playlist items in line with the files on disk and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the worker thread reads the activity's playlist,
         * services and recycler view through it.
         */
        Audio457323 activity;

        /**
         * Runs on the AsyncTask worker thread and returns whether any cache flag or state was
         * changed. Between items it checks isCancelled, so cancel(true) from startCacheSync,
         * prepareTrackInfoDialog or onStop ends the loop at the next item.
         */
        @Override
        protected final Object doInBackground(Object aobj[]) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // With no cache service bound there is nothing to sync, and the task returns false, so
            // no redraw follows.
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both policy checks are read once per run, so a change while the loop runs takes
                // effect on the next sync.
                boolean keepCached = NetworkUtils.isStorageAllowed();
                boolean keepFollowing = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays a different list, currentTrack is the empty item, so
                    // no row of this list counts as the current track.
                    boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String s = track.uri;
                            boolean isCurrentTrack = track.matches(currentTrack);
                            // Rows whose URI the cache service has not loaded are skipped
                            // entirely, including the play-state update below.
                            if (activity.cacheService.isItemLoaded(s)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(s);
                                if (cacheItem.cached) {
                                    // A cached row keeps its flag only while storage is allowed
                                    // and its file has a non-empty name and exists under the cache
                                    // path; if any of these fails the flag is cleared.
                                    boolean keepFile = keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (!keepFile) {
                                        activity.cacheService.setItemFlag(s, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // A DOWNLOADED row that is not yet flagged is flagged when its
                                    // file exists, or reset to NONE when it does not; either way
                                    // it counts as a change.
                                    boolean keepFile = keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (keepFile)
                                        activity.cacheService.setItemFlag(s, true);
                                    else
                                        activity.cacheService.setItemStatus(s, CacheItem.CacheItemState.NONE);
                                    changed = true;
                                }
                                // The state is read from the CacheItem fetched above, not looked
                                // up again after the setItemStatus calls.
                                CacheItem.CacheItemState cacheItemState = cacheItem.state;
                                // Queued rows start downloading only while downloads are allowed,
                                // and never for non-cacheable items or live streams.
                                if (keepFollowing && cacheItemState == CacheItem.CacheItemState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream())
                                        activity.cacheService.downloadFile(track.uri);
                                } else if (cacheItemState == CacheItem.CacheItemState.PLAYING || cacheItemState == CacheItem.CacheItemState.STREAMING)
                                    if (!playingCurrent || !isCurrentTrack) {
                                        // A row still marked PLAYING or STREAMING that the player
                                        // is no longer on is dropped to STOPPED, so only one row
                                        // shows playback.
                                        activity.cacheService.setItemStatus(s, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                            }
                            // The current track mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused; in any other player state its status
                            // is left unchanged.
                            if (playingCurrent && isCurrentTrack)
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(s, CacheItem.CacheItemState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(s, CacheItem.CacheItemState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(s, CacheItem.CacheItemState.PAUSED);
                                        changed = true;
                                }
                        }
                    }

                } else {
                    // Without a bound player the play states cannot be known, so only the
                    // file-presence checks run here.
                    int i = activity.playlist.size();
                    for (int j = 0; j < i && !isCancelled(); j++) {
                        AudioItem track = activity.playlist.getItem(j);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isItemLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean keepFile = keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (!keepFile) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean keepFile = keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (keepFile)
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }

                }
            } else if (activity.playlist != null) {
                AudioCacheService audiocacheservice = activity.cacheService;
            }
            // Boxed because the raw AsyncTask passes an Object to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // A cancelled run never redraws; otherwise the adapter is refreshed on the UI thread
            // only when something changed.
            if (!isCancelled() && changed.booleanValue()) {
                RecyclerView recyclerview = activity.recyclerView;
                if (recyclerview != null) {
                    RecyclerView.Adapter adapter = recyclerview.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created in onCreate; savePlaybackState reads the first fully visible row from it and
     * refreshList scrolls it back.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    // Dialogs
    private View trackInfoView;

    // Broadcast Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart at most once while its field is null, and
     * unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts only, so these receivers hear events from the app's own services.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Non-null only between onServiceConnected of cacheConnection and onStop; every use checks for
     * null first.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The binder carries a reference to the service object, so calls below go straight to
            // it.
            cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is made current before the activity's own file is merged into
            // it; swapping the two calls would merge into whichever file was current before.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio457323_cache.dat");
            // The first sync runs as soon as the cache is reachable; if the playlist is not built
            // yet, startCacheSync does nothing and refreshList starts it later.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            // The listener is dropped together with the binding.
            cacheListener = null;
        }
    };
    /**
     * Guards onStart from binding the cache twice and onStop from unbinding a connection that was
     * never made.
     */
    private boolean cacheBound;
    /**
     * At most one sync runs at a time because startCacheSync cancels the previous task before
     * starting a new one.
     */
    private CacheSyncTask cacheTask;

    /**
     * The list shown in the rows; playerConnection may swap it for the service's instance when
     * both describe the same list, so both then share one object.
     */
    private Playlist playlist;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedInstance;
    /**
     * Stays -1 until onCreate fills it from AppInfo.getDefaultSourceId; it is passed to
     * AppInfo.getName for the share fallback text.
     */
    int accentColor = -1;
    /**
     * The track info fields hold what dialog 2 shows; onPrepareDialog reads them and
     * onSaveInstanceState stores them so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; it also gates the refill in
     * onPrepareDialog and the scroll capture on save.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; it is parcelled into the bundle, so a recreated
     * activity restarts the fetch when dialog 3 is prepared again.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    CacheTaskRunner pendingTask;
    /**
     * Volatile because it is read here on the UI thread and may be written from a fetch callback;
     * a live stream whose URI equals it is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * The vertical scroll of the info dialog, captured on save and restored by a posted scrollTo
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    private AudioCacheControl cacheListener;

    /**
     * Set from the inflated menu only while a refresh action exists; its expanded action view
     * stands in for a progress indicator.
     */
    private  MenuItem refreshItem;
    /**
     * True when the resource track list needs expanding by the playlist manager; it decides
     * between loading JSON and building in place, and whether onStop saves.
     */
    private boolean playlistExpandable;
    private static boolean defaultEnabled = true;
    /**
     * Handles the player binding: on connect it syncs the controls and the playlist with the
     * service, then acts on any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            // Set before refreshControls so later calls see the binding; serviceStarting stays as
            // onStart set it until onStop clears both.
            serviceBound = true;
            refreshControls();
            // A reconnect that finds this list paused restarts the blinking time label that
            // onStop's teardown left behind.
            if (audioService != null && isPlayingCurrent() && audioService
                    .getState() == AudioService.PlaybackState.Paused && blinkController != null)
                blinkController.start();
            if (playlist != null && audioService != null) {
                Playlist audioServicePlayList = audioService.getPlaylist();
                if (audioServicePlayList != null && audioServicePlayList
                        .size() != 0) {
                    // When the service already plays an equal list, this activity adopts the
                    // service's instance so index and state changes are seen by both sides.
                    if (playlist.isSameAs(audioServicePlayList)) {
                        playlist = audioServicePlayList;
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlayList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                }
                // An autoplay index from the launching intent plays only if the service is
                // stopped, or paused on another list, so a paused track of this same list is not
                // restarted; the request is consumed either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                }
            }
            // Indicators follow the stored preferences, which getShuffleMode and getRepeatMode
            // read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }
    };
    /**
     * Cleared in onCreate and by every path that acts on it, so the first row is played at most
     * once per request.
     */
    private boolean playFirstPending;
    /**
     * Remembers a refresh progress that was asked for before the menu existed; onCreateOptionsMenu
     * applies it and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * True when the options menu should offer refresh; saved across recreation as
     * NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Set from the toolbar swatch and used as the control bar background.
     */
    private int toolbarColor;

    /**
     * Builds the share text. Example: title "Song", artist "B" and album "A" give "Song (B, A)",
     * and with only an album "Song (A)". A URL item then gets a space and its URI appended.
     * Without a title the URI alone is used, and a null item fills the template with an empty
     * string.
     */
    private String getListeningText(AudioItem audioItem) {
        // Starts empty, so a null item or an item with neither title nor URI gives an empty
        // result.
        String audioTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String albumStr = audioItem.album;
                String artistStr = audioItem.artist;
                String yearStr = audioItem.year;

                boolean albumValid = albumStr != null && albumStr.length() > 0;
                boolean artistValid = artistStr != null && artistStr.length() > 0;
                boolean yearVaild = yearStr != null && yearStr.length() > 0;
                // The bracket is added only when at least one of artist, album or year is present,
                // so a bare title stays bare.
                if (albumValid || artistValid || yearVaild) {
                    title += " (";
                    if (artistValid) {
                        title += artistStr;
                        if (albumValid)
                            title += ", " + albumStr;
                        if (yearVaild)
                            title += ", " + yearStr;
                    } else if (albumValid) {
                        title += albumStr;
                        if (yearVaild)
                            title += ", " + yearStr;
                    } else if (yearVaild)
                        title += yearStr;
                    title += ")";
                }
                // Remote items get their URI after the text; local items do not.
                if (audioItem.isRemote())
                    audioTitle = title + (title.length() <= 0 ? "" : " ") + audioItem.uri;
                else
                    audioTitle = title;
            } else {
                String uriStr = audioItem.uri;
                if (uriStr != null && uriStr.length() > 0)
                    audioTitle = audioItem.uri;
            }
        }
        // An empty result is returned as is rather than wrapped; the callers then substitute the
        // app name text.
        return (audioTitle.length() > 0 ? getString(R.string.listening_to, audioTitle) : audioTitle);
    }

    /**
     * soundKind (1 ringtone, 2 notification, 3 alarm) doubles as the permission
     * request code. Both it and trackIndex are parked in the pending fields so a permission
     * result or the settings screen can resume the same request.
     */
    private void setSoundWithPermission(int soundKind, int trackIndex) {
        // Parked before any dialog so that all later callbacks, including onActivityResult and
        // onRequestPermissionsResult, can resume or clear the same request.
        pendingRequestCode = soundKind;
        pendingCommand = trackIndex;
        boolean writeExternalStoragePermissionEnabled = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") ==
                PackageManager.PERMISSION_GRANTED;

        boolean showRationale;

        // Without storage permission the method returns early; the sound is then set later from
        // onRequestPermissionsResult, or never if the user declines.
        if (!writeExternalStoragePermissionEnabled) {
            showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            // When Android says a rationale is due, the request is explained first and made only
            // after the positive button.
            if (showRationale) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener () {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            // Declining clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingCommand = -1;
                                return;
                            // The stored request code is reused so
                            // onRequestPermissionsResult can tell which sound kind was asked for.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio457323.this, new String[] {
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRequestCode);

                                return;
                            // Any other button value counts as a refusal and clears the parked
                            // request.
                            default:
                                pendingRequestCode = -1;
                                pendingCommand = -1;
                                return;
                        }
                    }

                };
                // Backing out of the dialog also clears the request, so a stale request code
                // cannot fire later.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingCommand = -1;
                    }

                };
                showConfirmDialog(rationale, onClickListener, onCancelListener);
                return;
            } else {
                // No rationale needed: the system prompt appears straight away, and its answer
                // arrives with the same code.
                ActivityCompat.requestPermissions(this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, pendingRequestCode);

                return;
            }
        }

        // Maps the menu's sound kinds 1, 2 and 3 onto the RingtoneManager ringtone, notification
        // and alarm types; any other kind sets nothing but still clears the request below.
        switch (soundKind) {
            case 1:
                int ringtoneCode = RingtoneManager.TYPE_RINGTONE;
                setRingtoneFromItem(trackIndex, ringtoneCode);
                break;
            case 2:
                int notificationCode = RingtoneManager.TYPE_NOTIFICATION;
                setRingtoneFromItem(trackIndex, notificationCode);
                break;
            case 3:
                int alarmCode = RingtoneManager.TYPE_ALARM;
                setRingtoneFromItem(trackIndex, alarmCode);
                break;
        }

        // Once the sound has been handed on, the request is finished and is cleared so a later
        // result cannot repeat it.
        pendingRequestCode = -1;
        pendingCommand = -1;

    }

    /**
     * Asks the playlist manager service to read the saved JSON list; l is passed on as the maximum
     * age in milliseconds, 0 from onCreate while track info is restoring, otherwise one day. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long l) {
        Intent playlistIntent = new Intent(
                "com.galbenia.app884013.Audio457323.PlaylistManager.action.LOAD", null, this,
                Audio457323_PlaylistManager.class);
        playlistIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME",
                "Audio457323_playlist.json");

        playlistIntent.putExtra("com.galbenia.app884013.PlaylistManager.extra.MAX_AGE_MILLISECS", l);

        startService(playlistIntent);
    }

    /**
     * Called by the fetch listeners with the result or LoadedResult.empty(). The fetch is
     * forgotten first, and the dialog work is posted to the main-thread handler, which is then
     * needed for view changes.
     */
    void showTrackInfo(AudioItem audioItem, LoadedResult trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog before the info dialog opens.
                    removeDialog(3);
                    String metadata = "";
                    // The empty result is compared by identity, so only the shared empty object
                    // counts as no data.
                    if (trackInfo != null && trackInfo != LoadedResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title from the stream is placed under the item title after a
                        // blank line.
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;

                        // A non-zero serverStatus reads as online; the listener, peak, maximum and
                        // bitrate lines follow, one per line.
                        metadata = getString(trackInfo.serverStatus !=
                                0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        metadata = metadata + lineSeparator;

                        metadata = metadata + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);

                        metadata = metadata + lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        metadata = metadata + lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        metadata = metadata + lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = metadata;
                    // This path has no artist, album or year, so those fields are blanked and
                    // their rows are hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) calls onPrepareDialog, which fills the views from the fields
                    // set just above.
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished fetch, as showTrackInfo does before the dialog, so a recreation does
     * not restart it.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * The views are filled by onPrepareDialog from the fields; the new info opens at the top.
     */
    void updateTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /**
     * Stops the cache sync, which would otherwise change the rows while the dialog is up.
     */
    void prepareTrackInfoDialog() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
    }

    /**
     * Returns false for a null URI or for the URI stored in lastBadHtml; onPrepareDialog then
     * shows the item without fetching.
     */
    private boolean isNewHtml(String s) {
        boolean flag = true;
        if (s == null || s.equals(lastBadHtml))
            flag = false;
        return flag;
    }

    /**
     * Used when the app may not change system settings. It parks the request, asks the user, and
     * opens the system write-settings screen with request code 50; onActivityResult then resumes
     * the parked request if access was granted.
     */
    private void requestWriteSettingsPermission(int soundKind, int trackIndex) {
        pendingRequestCode = soundKind;
        pendingCommand = trackIndex;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingCommand = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI makes the settings screen open on this app's entry.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galbenia.app884013"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingCommand = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingCommand = -1;
            }
        };
        showConfirmDialog(rationale, onClickListener, onCancelListener);
    }

    /**
     * Hands the new playlist to the player, keeping the service's current track selected when it plays the same list.
     */
    private void applyServiceState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's list is the same object as the current playlist, the index
                // remapping below is skipped.
                if (!servicePlaylist.isIdentical((Object) playlist)) {
                    // A service list that is not an equal list makes the method return without
                    // handing the new list over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when its item is the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // as an item and then by URI. Example: a reload that moved the playing track
                    // from row 2 to row 5 gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is not valid, such as -1 when the track is gone, leaves the
                    // new list's index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player's state, so the rows show the right play
                // status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, redraws the indicator,
     * persists the mode, and shows s as a toast when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s) {
        Playlist audioServicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when its order differs from the local one;
                // when the orders already match, such as with one shared instance, the single
                // shuffle above is kept.
                boolean flag = playlist == null ? true : !audioServicePlaylist.hasSameOrder(playlist);
                if (flag)
                    audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences shuffleModePrefs = getPrefs();
        if (shuffleModePrefs != null) {
            android.content.SharedPreferences.Editor editor = shuffleModePrefs.edit();
            if (editor != null) {
                // Stored by name, which getShuffleMode turns back with valueOf, so the stored text
                // must stay a constant name.
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color; the other modes
     * reset the icon and tint it with the icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton imgButton = findViewById(R.id.indicator_shuffle);
        int color;
        if (imgButton != null) {
            Drawable iconImg;
            switch (shufflemode) {
                case SEQUENTIAL:
                    iconImg = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imgButton.setImageDrawable(iconImg);
                    color = iconColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    iconImg = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imgButton.setImageDrawable(iconImg);
                    color = iconColor;
                    break;
            }
            imgButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the local list, updates the indicator, persists the
     * mode by name, and shows s as a toast when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            android.content.SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; the final
     * SRC_IN filter decides the tint, primary color for the two active modes and icon color for
     * off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imgView = findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            int iconColor;
            Drawable iconDrawable;

            switch (repeatMode) {
                case OFF:
                    iconDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imgView.setImageDrawable(iconDrawable);
                    iconColor = this.iconColor;
                    break;

                case ONE_TRACK:
                    iconDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imgView.setImageDrawable(iconDrawable);
                    iconColor = this.primaryColor;
                    break;

                case ALL_TRACKS:
                    iconDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imgView.setImageDrawable(iconDrawable);
                    int attrColor = ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary);
                    imgView.setColorFilter(attrColor);
                    iconColor = this.primaryColor;
                    break;

                default:
                    iconDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imgView.setImageDrawable(iconDrawable);
                    iconColor = this.iconColor;
                    break;

            }

            imgView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The same click listener gets both buttons, so it must tell them apart by the button
     * constant, as the permission listeners above do.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(s).setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * A true argument means playing. It is ANDed with isPlayingCurrent, so playback of another
     * list still shows the play button; the two buttons are shown in opposite states, and the
     * views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playButton) {
        playButton = (playButton && isPlayingCurrent());
        int visibility;

        if (playButtonView == null) {
            playButtonView = findViewById(R.id.play);
        }
        if (playButtonView != null) {
            if (playButton) {
                visibility = android.view.View.GONE;
            }
            else {
                visibility = android.view.View.VISIBLE;
            }
            playButtonView.setVisibility(visibility);
        }
        if (pauseButtonView == null) {
            pauseButtonView = findViewById(R.id.pause);
        }
        if (pauseButtonView == null) {
            return;
        }
        if (playButton) {
            // The opposite of the play button.
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        pauseButtonView.setVisibility(visibility);

    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Takes an explicit color, or -1 to derive the primary text color from the toolbar theme; if
     * that theme attribute is missing, primaryColor keeps its value. The icon color is the theme's
     * secondary text color derived from the primary one, and the play controls and times take the
     * primary color.
     */
    private void applyThemeColors(int i) {
        int iColor = i;
        if (iColor == -1) {
            int l = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
            if (l != 0) {
                iColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, l));
                primaryColor = iColor;
            }
        } else {
            primaryColor = iColor;
        }
        iconColor = primaryColor;
        int themeRes = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeRes), primaryColor);
        }

        ImageView img = findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        img = findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView tv = findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(primaryColor);
        tv = findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(primaryColor);
        img = findViewById(R.id.prev);
        if (img != null)
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        img = findViewById(R.id.next);
        if (img != null)
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        img = findViewById(R.id.indicator_shuffle);
        if (img != null)
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        img = findViewById(R.id.indicator_repeat);
        if (img != null)
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        tv = findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(primaryColor);
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream, then starts SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type. Each failure shows its own toast.
     */
    private void setRingtoneFromItem(int i, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                boolean validTrackId = playlist.isValidIndex(i);

                AudioItem item = null;
                if (validTrackId) {
                    item = playlist.getItem(i);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(ringtoneType);
                        String warningMessage = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, warningMessage, Toast.LENGTH_LONG).show();
                    } else if (isNotGsmPhone() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galbenia.app884013.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galbenia.app884013.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galbenia.app884013.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(ringtoneType);
            String warningMessage = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, warningMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setTotalTimeText(String s) {
        if (timeTotalView == null)
            timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(s);
    }

    /**
     * Makes row i current and starts it on the player. The item is read from the adapter, so the
     * recycler view must already have one; without an item or a player nothing is sent.
     */
    private void playTrack(int i) {
        if (playlist != null)
            playlist.setCurrentIndex(i);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);
            // The play action and class come from the service instance, and the track index rides
            // in the intent.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galbenia.app884013.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes the next refreshControls take the now-playing
            // text as the title.
            trackTitleView = null;
            // If the binding has not come up, it is started here; playerConnection then refreshes
            // the controls.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    private void setCurrentTimeText(String s) {
        if (timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(s);
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the RingtoneManager types 1 (ringtone), 2 (notification) and 4 (alarm) to display
     * names; any other value, 3 included, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int j) {
        int i;
        switch (j) {
            case 1:
                i = R.string.ringtone;
                break;

            case 2:
                i = R.string.notification_sound;
                break;

            case 4:
                i = R.string.alarm_sound;
                break;

            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + j);
        }
        return getString(i);
    }

    private void setTitleText(String s) {
        // statusText is kept even when no view exists, so it can be saved and compared with the
        // no-track text.
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Registers an empty playlist built with the current modes as the manager's current playlist,
     * then asks the manager to fill it from the four resource arrays and save it afterward. The
     * result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.galbenia.app884013.Audio457323.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio457323_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.pathPrefix = "Audio457323/playlist_884013_686881_457323";
        playlistExpander.saveMode = Playlist.SaveMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = getClass().getName();
        Audio457323_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio457323_track_files);

        intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio457323_track_titles);
        intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio457323_track_descriptions);
        intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio457323_track_types);
        intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME",
                "Audio457323_playlist.json");
        intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshItem();
    }

    /**
     * Binds the current playlist to the rows, creating the adapter the first time, restores the
     * saved scroll row (0 when none is stored) and restarts the cache sync. It then acts on a
     * pending autoplay the same way playerConnection does.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio457323);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        startCacheSync();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                // Reads as stopped, or paused on another list. Example: paused on this same list
                // with autoPlayTrack 3 does not restart, but the request is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !same)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // With no autoplay and no play-first request, the method ends here and
                // playFirstPending keeps its value.
                if (!playFirstPending)
                    return;
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same)
                    playTrack(0);
            }
            playFirstPending = false;
        }
    }

    /**
     * A new task object is made each time, since an AsyncTask can be executed once; the old one is
     * cancelled so only the newest result redraws the rows.
     */
    private void startCacheSync() {
        if (cacheService != null && playlist != null) {
            if (cacheTask != null)
                cacheTask.cancel(true);
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Shared by name for the shuffle and repeat modes, separate from the activity's
     * getPreferences(0) file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galbenia.app884013.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode, with SEQUENTIAL when none is stored; only when no preferences object
     * is returned does it fall back to the playlist, then the service, then SEQUENTIAL. valueOf
     * throws if a stored name matches no constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.ShuffleMode shufflemode = null;
        if (sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(
                    sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shufflemode == null)
            if (playlist != null)
                shufflemode = playlist.shuffleMode;
            else if (audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        return shufflemode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the stored default and final fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.RepeatMode repeatmode = null;
        if (sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(
                    sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatmode == null)
            if (playlist != null)
                repeatmode = playlist.repeatMode;
            else if (audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;
        return repeatmode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
     * playlist's player state and index, in the activity's own preferences. Nothing is stored
     * before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int i = 0;
            int firstCompletelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisiblePosition != -1)
                i = firstCompletelyVisiblePosition;
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null) {
                android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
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
     * True only when a player is bound, a playlist exists, and the service's list is the same list
     * as this one.
     */
    private boolean isPlayingCurrent() {
        boolean isPlaying = true;
        if (audioService == null || playlist == null ||
                !playlist.isSameAs(audioService.getPlaylist())) {
            isPlaying = false;
        }
        return isPlaying;
    }

    /**
     * Before API 23 there is no runtime switch for system settings, so access counts as granted.
     */
    private boolean canWriteSettings() {
        boolean isWriteable = true;
        if (Build.VERSION.SDK_INT >= 23) {
            isWriteable = Settings.System.canWrite(this);
        }

        return isWriteable;
    }

    /**
     * True when no TelephonyManager is returned or the phone type is not PHONE_TYPE_NONE; this
     * gates the ringtone entry and the ringtone type.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise progressPending records
     * the request, and onCreateOptionsMenu calls back here once the item is found.
     */
    private void updateRefreshItem() {
        boolean flag;

        flag = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            flag = false;
        }
        progressPending = flag;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * Rebuilds the control bar from the player. The seek bar is looked up again each time, so a
     * null one after onStop is restored; without playback of this list everything resets to zero
     * and no title.
     */
    private void refreshControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService == null || !isPlayingCurrent()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }
        seekBar.setEnabled(true);
        String s = null;
        String totalTime = null;
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced with the now-playing text only when no title view is cached,
            // or no status is set, or the status still shows the no-track text, so a title set by
            // a broadcast is kept.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                setTitleText(audioService.getNowPlayingText());
            int i = audioService.getCurrentPosition();
            // -1 from the service means no position, shown as 0:00.
            if (i != -1) {
                seekBar.setProgress(i);
                s = TimeFormatter.format(i);
            } else {
                seekBar.setProgress(0);
                s = "0:00";
            }
            setCurrentTimeText(s);
            i = audioService.getDuration();
            if (i != -1)
                totalTime = TimeFormatter.format(i);
            else
                totalTime = "0:00";
            setTotalTimeText(totalTime);
            // The progress updater starts only while playing and then reschedules itself each
            // second.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int i, boolean flag) {
                // Only user drags seek, and only while this list is the one playing; the time
                // label follows the drag either way.
                if (flag && audioService != null) {
                    if (isPlayingCurrent()) {
                        audioService.seekTo(i);
                    }
                    setCurrentTimeText(TimeFormatter.format(i));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekbar) {
            }

        });

        updatePlayPauseButtons(audioService.isPlaying());


    }

    /**
     * Registers the current list as the manager's current playlist, then asks the manager to write
     * it to the JSON file; PLAYLIST_SAVED is the reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent (
                "com.galbenia.app884013.Audio457323.PlaylistManager.action.SAVE", null, this, Audio457323_PlaylistManager.class);
        intent.putExtra("com.galbenia.app884013.PlaylistManager.extra.FILENAME",
                "Audio457323_playlist.json");
        Audio457323_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The label is made visible after stopping, since the blink may have left it invisible.
     */
    private void stopBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int i) {
        // A negative position from the adapter is ignored.
        if (i < 0) {
            return;
        }
        playTrack(i);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries for row i, using each entry's item id to carry the row index and its group id
     * for the action; onContextItemSelected reads both. The info entry is offered only for a
     * non-null item, and the ringtone entry only when isNotGsmPhone is true.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextmenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                contextmenu.setHeaderTitle(item.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isNotGsmPhone())
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio457323_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission; on
        // success the parked request goes on to the storage permission step, otherwise it is
        // cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingCommand != -1)
                    setSoundWithPermission(pendingRequestCode, pendingCommand);
            } else {
                pendingRequestCode = -1;
                pendingCommand = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Each button sends the matching player action; prev and next act on the service only when
        // it plays this list, and otherwise just move the local index and redraw the rows.
        if (view != null) {
            int i = view.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    // The current list goes to the player first, so play starts this list at its
                    // current index, or row 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        i = playlist.getCurrentIndex();
                    } else {
                        i = 0;
                    }
                    intent.putExtra("com.galbenia.app884013.extra.TRACK_INDEX", i);
                    intent.putExtra("com.galbenia.app884013.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.prev) {
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.next) {
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with any non-sequential mode
                // counting as on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else {
                Playlist.RepeatMode mode;
                if (i == R.id.indicator_repeat) {
                    mode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the row index given by onCreateTrackContextMenu, and the group id picks the
     * action; -1 means no row and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        int i;
        Intent intent;
        intent = null;
        i = 0;
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a sound. With write-settings access they go straight to the
            // storage permission step; otherwise they first request that access, with the sound
            // kind parked for the result.
            case 1:
                if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            case 4:
                // The share text comes from getListeningText, or the app name text when that is
                // empty; failures show a toast and still report the item as handled.
                if (shareEnabled) {
                    intent = null;
                    String title;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            title = getListeningText(track);
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                            Intent sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", title);
                            intent = sendIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            // The info entry parks the item and shows progress dialog 3; onPrepareDialog then
            // starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                return true;

            // Downloads a cacheable, non-live track, then plays it through a pending play intent.
            // The intent carries the index, playlist id, manager prefix and a pending load intent,
            // so the service can reload the list before playing.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // A fresh request code per pending intent keeps Android from reusing an
                        // earlier pending intent with equal contents.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent(
                                "com.galbenia.app884013.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galbenia.app884013.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.galbenia.app884013.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galbenia.app884013.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galbenia.app884013.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio457323_PlaylistManager.getActionPrefix());
                        if (title != null && title.isEmpty() == false) {
                            playIntent.putExtra("com.galbenia.app884013.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio457323_PlaylistManager.createLoadIntent(this, "Audio457323_playlist.json");


                        playIntent.putExtra("com.galbenia.app884013.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent autoDownloadIntent = new Intent(
                                        "com.galbenia.app884013.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                autoDownloadIntent.putExtra("com.galbenia.app884013.extra.FROM_URI", track.uri);
                                autoDownloadIntent.putExtra("com.galbenia.app884013.extra.AUTOPLAY", true);
                                autoDownloadIntent.putExtra("com.galbenia.app884013.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(autoDownloadIntent);
                            }
                            // Break leads to the analytics calls after the switch; the other cases
                            // return directly.
                            break;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }

                return true;
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Group 12 downloads without autoplay, through the binding when present or
                        // through a service intent when not.
                        if (cacheService != null) {
                            cacheService.downloadFile(track.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.galbenia.app884013.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galbenia.app884013.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.galbenia.app884013.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                return true;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            // Groups 14 and 15 play the row through playTrack.
            case 15:
                playTrack(index);
                break;
            // Pause and stop (groups 16 and 17) act only when the row is the current track of the
            // list the service plays; otherwise nothing is sent.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        i = 1;
                    }
                    if (i != 0) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        i = 1;
                    }
                    if (i != 0) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            // Group 18 resets the saved progress to 0; for the current track of the playing list
            // the player also seeks to the start. With no cache service and a track that is not
            // current, nothing changes.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    boolean isCurrentTrack = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        isCurrentTrack = true;
                    }
                    if (isCurrentTrack) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        progressReset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Group 19 deletes the cached copy, through the binding when bound or through a DELETE
            // service intent.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(track.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.galbenia.app884013.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.galbenia.app884013.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the control bar, wires the buttons and rows, restores saved state, then either
     * loads or builds the playlist depending on whether the manager is busy and whether the track
     * list needs expanding. Theme colors are applied last, once the views exist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean restoredShowingTrackInfo = false;
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio457323_activity_title);
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            // A failed inflate hides the stub.
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }
        if (playButtonView == null)
            playButtonView = findViewById(R.id.play);
        if (playButtonView != null)
            playButtonView.setOnClickListener(this);
        if (pauseButtonView == null)
            pauseButtonView = findViewById(R.id.pause);
        if (pauseButtonView != null)
            pauseButtonView.setOnClickListener(this);
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler);
        // Lets the RecyclerView skip re-measuring itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
            accentColor = AppInfo.getDefaultSourceId(this);
        boolean bool_pendingVar = false;
        if (bundle != null) {
            // Dialog, permission and title state come back from the bundle; the dialogs themselves
            // are reshown by the framework, which calls onPrepareDialog again.
            restoredShowingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            pendingRequestCode = bundle.getInt("PendingRequestCode", -1);
            pendingCommand = bundle.getInt("PendingRequestTrack", -1);
            showingTrackInfo = restoredShowingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A parcelled pending item means a fetch was in flight at save time.
                bool_pendingVar = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launcher asked for no autoplay; refreshList or playerConnection consume
            // it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // Starts playlist work only when the manager is not already loading or expanding, so a
        // recreation does not start a second request.
        if (!Audio457323_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio457323_track_types,
                    R.array.Audio457323_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age is 0 when track info is being restored, otherwise one day: 24 * 60 * 60
                // * 1000 = 86,400,000 ms.
                loadPlaylist(restoredShowingTrackInfo || bool_pendingVar ? 0L : 24L * 60L * 60L * 1000L);
            } else {
                // A track list that needs no expanding is built straight from the resource arrays
                // with the stored modes and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.pathPrefix = "Audio457323/playlist_884013_686881_457323";
                playlistExpander = playlistExpander.addTracks(this,
                        R.array.Audio457323_track_files,
                        R.array.Audio457323_track_titles,
                        R.array.Audio457323_track_descriptions,
                        R.array.Audio457323_track_types);

                playlistExpander.saveMode = Playlist.SaveMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.playlistId = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start works out whether refresh is offered; a
            // recreation keeps the flags from the bundle.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio457323_track_types,
                        R.array.Audio457323_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Progress is shown for a running expansion; its PLAYLIST_EXPANDED broadcast hides it
            // again.
            if (Audio457323_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // The volume keys adjust music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The window service is looked up by its name string; the rotation is stored once here.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the progress shown during a fetch. The
     * framework caches each dialog, so its contents are filled in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Both closing paths clear showingTrackInfo, so a later save does not
                        // restore the dialog.
                        showingTrackInfo = false;
                    }

                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }

                };
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClickListener).setOnCancelListener(onCancelListener).create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelOnClickListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        // Cancelling the progress dialog also cancels the fetch and forgets the
                        // item, and removeDialog drops the cached dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                };
                progressDialog.setOnCancelListener(cancelOnClickListener);
                return progressDialog;

            default:
                return super.onCreateDialog(i);
        }
    }

    /**
     * Share stays as an action button only when enabled; refresh is kept only when refreshNeeded,
     * and its stored progress request is applied once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        int id;
        if (refreshNeeded) {
            id = R.id.refresh;
            refreshItem = menu.findItem(id);
            if (progressPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            id = R.id.refresh;
            menu.removeItem(id);
        }
        // Uses the superclass overload that takes the inflater; its return value decides whether
        // the menu shows.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so its callback does not run after the activity is
        // gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * flag marks items handled here; anything else, including the shuffle items, also reports
     * whatever the superclass returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean flag = false;
        switch (menuitem.getItemId()) {
            default:
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                flag = true;
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shufflemode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shufflemode, null);
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode sequentialMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sequentialMode, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items take effect only when a playlist exists.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    flag = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    flag = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    flag = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                flag = true;
                break;

            // Refresh saves the list position first, since expanding replaces the playlist and
            // refreshList restores that row.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                flag = true;
                break;
            case R.id.share:
                String text = "";
                Intent share;
                // With a prepared player the text is the now-playing text, unless it is empty or
                // the no-track text, plus the URI for remote items. Otherwise it is the current
                // row's listening text, and the app name text when both are empty.
                if (audioService != null &&
                        audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlayingText);
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (text.length() > 0)
                            text = (new StringBuilder()).append(text).append(" ").toString();
                        text = (new StringBuilder()).append(text).append(item.uri).toString();
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", text);
                startActivity(share);
                flag = true;
                break;
        }
        if (flag || super.onOptionsItemSelected(menuitem)) {
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The position is saved on every pause, so a later refreshList can scroll back.
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * For dialog 2, each section is filled from its field and hidden with its heading and line
     * when empty. For dialog 3, a fetch is started for the parked item, with the method picked by
     * the item's kind.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        View artistLine;
        TextView textview;
        android.widget.ScrollView scrollview;
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textview = trackInfoView.findViewById(R.id.title_text);
                if (textview != null) {
                    String s = trackInfoTitle;
                    // An empty title shows the no-title text rather than a blank line.
                    if (s == null || s.length() <= 0)
                        s = getString(R.string.track_has_no_title);
                    textview.setText(s);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                String artist = trackInfoArtist;
                int visibility;
                if (artist != null && artist.length() > 0) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                if (artistHeading != null) {
                    artistHeading.setVisibility(visibility);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(visibility);
                }
                if (artistText != null) {
                    if (visibility == View.VISIBLE)
                        artistText.setText(trackInfoArtist);
                    artistText.setVisibility(visibility);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                String album = trackInfoAlbum;
                if (album != null && album.length() > 0) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                if (albumHeading != null) {
                    albumHeading.setVisibility(visibility);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(visibility);
                }
                if (albumText != null) {
                    if (visibility == View.VISIBLE)
                        albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(visibility);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                String year = trackInfoYear;
                if (year != null && year.length() > 0) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                if (yearHeading != null) {
                    yearHeading.setVisibility(visibility);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(visibility);
                }
                if (yearText != null) {
                    if (visibility == View.VISIBLE)
                        yearText.setText(trackInfoYear);
                    yearText.setVisibility(visibility);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                String shoutcast = trackInfoShoutcast;
                if (shoutcast != null && shoutcast.length() > 0) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(visibility);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(visibility);
                }
                if (shoutcastText != null) {
                    if (visibility == View.VISIBLE)
                        shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(visibility);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                String description = trackInfoDescription;
                if (description != null && description.length() > 0) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(visibility);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(visibility);
                }
                if (descriptionText != null) {
                    if (visibility == View.VISIBLE) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(visibility);
                        scrollview = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling now would use the old height.
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    } else {
                        descriptionText.setVisibility(visibility);
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use a StreamInfoTask unless the URI matches lastBadHtml, in which
                // case the dialog opens with no stream data.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        DownloadCallbacks.DownloadListener callback = new Audio457323StreamInfoListener(this, item);
                        StreamInfoTask caller = new StreamInfoTask(callback);
                        pendingTask = caller;
                        String uriStr = item.uri;
                        caller.execute(new String[] {
                                uriStr
                        });
                    } else {
                        showTrackInfo(item, LoadedResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new Audio457323TrackInfoListener(this, item);
                    // Asset items are opened from the app assets under the playlist folder.
                    // Example: folder "music" with URI "a.mp3" opens "music/a.mp3", and an empty
                    // folder opens "a.mp3".
                    if (item.isAsset()) {
                        FileTask task = new FileTask(callback, new Audio457323TrackInfoError(this));
                        pendingTask = task;
                        try {
                            String uriStr = item.uri;
                            String playlistFolder = (playlist != null ? playlist.folder : null);
                            String pendingItemUri;
                            if (playlistFolder != null && !"".equals(playlistFolder))
                                pendingItemUri = (new StringBuilder()).append(playlistFolder).append("/").append(uriStr).toString();
                            else
                                pendingItemUri = uriStr;
                            android.content.res.AssetFileDescriptor afd = getAssets().openFd(pendingItemUri);
                            task.execute(new AssetFileDescriptor[] {
                                    afd
                            });
                        } catch (IOException error) {
                            // If the asset cannot be opened, the fetch is dropped and a fallback
                            // is posted to the main thread so the dialog still appears.
                            error.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                                if (handler != null)
                                    handler.post(new Audio457323TrackInfoFallback(this, item));
                        }

                    } else {
                        // Other items are fetched from their URI by a UrlTask, with the same
                        // listener and error handler.
                        UrlTask task = new UrlTask(callback, new Audio457323TrackInfoError(this));
                        pendingTask = task;
                        String uriStr = item.uri;
                        task.execute(new String[]{
                                uriStr
                        });
                    }
                }
            } else if (handler != null) {
                // With nothing parked, the progress dialog is removed and the failure is told.
                handler.post(new Audio457323TrackInfoError(this));
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes; an unknown repeat
     * mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        int shuffleMenuId = -1;
        if (shuffleMenuItem != null) {
            SubMenu sub = shuffleMenuItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuId = R.id.shuffle_mode_off;
                } else {
                    shuffleMenuId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = sub.findItem(shuffleMenuId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        shuffleMenuItem = menu.findItem(R.id.repeat_mode);
        if (shuffleMenuItem != null) {
            SubMenu sub = shuffleMenuItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int offRepeatMode = R.id.repeat_mode_off;
                int res;

                switch (repeatMode) {
                    case OFF:
                        res = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        res = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        res = R.id.repeat_mode_all;
                        break;
                    default:
                        res = offRepeatMode;
                        break;
                }
                MenuItem item = sub.findItem(res);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int position;
        // Request codes 1 to 3 are the sound kinds used by setSoundWithPermission; a grant sets
        // the parked row's sound, and a denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    position = pendingCommand;
                    requestCode = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromItem(position, requestCode);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    position = pendingCommand;
                    requestCode = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromItem(position, requestCode);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    position = pendingCommand;
                    requestCode = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromItem(position, requestCode);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingCommand = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. A finished expansion is repeated, and a saved list is
        // reloaded if it is at most one day old (86,400,000 ms).
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audio457323_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("PendingRequestCode", pendingRequestCode);
        bundle.putInt("PendingRequestTrack", pendingCommand);
        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View scrollview;
        // The scroll is captured only while the info dialog is showing, so an older value in the
        // field is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player and the cache service and registers the three receivers, each only if not
     * already done. refreshControls then brings the bar up to date with whatever is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting stops a second bind while the first is still pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent audiobtn_intent = new Intent("com.galbenia.app884013.audio.action.START", null, this, AudioService.class);
            audiobtn_intent.putExtra("com.galbenia.app884013.extra.PLAYER_TYPE", 0);
            // The service is created if it is not running.
            bindService(audiobtn_intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent("com.galbenia.app884013.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.galbenia.app884013.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.galbenia.app884013.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.galbenia.app884013.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.galbenia.app884013.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.galbenia.app884013.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.galbenia.app884013.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.galbenia.app884013.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter startFilter = new IntentFilter("com.galbenia.app884013.Audio457323.PlaylistManager.broadcast.PLAYLIST_LOADED");
            startFilter.addAction("com.galbenia.app884013.Audio457323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            startFilter.addAction("com.galbenia.app884013.Audio457323.PlaylistManager.broadcast.PLAYLIST_SAVED");
            startFilter.addAction("com.galbenia.app884013.Audio457323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            startFilter.addAction("com.galbenia.app884013.Audio457323.PlaylistManager.broadcast.ERROR");
            startFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, startFilter);
            }
        }
        refreshControls();
    }

    /**
     * The mirror of onStart: the list is saved if the manager is idle, the sync is cancelled, both
     * services are unbound and the receivers unregistered. The cached views are dropped so the
     * next refreshControls looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio457323_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStarting is included because bindService was already called even if the
        // connection has not arrived.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Nulling the service makes the CacheSyncTask, refreshList and the context menu fall
            // back to service intents until the next bind.
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        TextView obj = null;
        trackTitleView = obj;
        seekBar = null;
        // Collapses the refresh progress; progressPending is cleared too, so it is not re-expanded
        // on the next menu.
        hideRefreshProgress();
    }

    /**
     * i is the toolbar color for the control bar background, skipped when -1; j goes to
     * applyThemeColors, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j) {
        if (i != -1) {
            toolbarColor = i;
            android.widget.LinearLayout linearlayout = findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(j);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Replaced in onStart with the stored player preference.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop clears it.
     */
    private boolean serviceStarting = false;
    private boolean blinkOn = false;
    /**
     * Made on the main thread when the activity is constructed, so posted work runs there.
     */
    private final Handler handler = new Handler();
    private Toast toast = null;
    private boolean shareMenuEnabled = true;
    private ImageButton playButtonView;
    private ImageButton pauseButtonView;
    /**
     * primaryColor and iconColor hold this starting value until applyThemeColors replaces them.
     */
    private int primaryColor = -536870913;
    private int iconColor = -536870913;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private String statusText;
    // Toggles the current time label on and off while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the label's space so the layout does not
                    // shift while blinking.
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each run makes the label alternate between shown and hidden on
                // each tick.
                blinkOn = !blinkOn;
            }
        }
    });
    private int displayRotation = -1;
    /**
     * -1 means no autoplay; any other value is a row index from the launching intent.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 means nothing is parked; otherwise it holds the sound kind (1 to 3), and pendingCommand
     * holds the row index. Both survive recreation through the bundle.
     */
    private int pendingRequestCode = -1;
    private int pendingCommand = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galbenia.app884013.SetRingtoneService.RINGTONE_SET".equals(action)) ;
            else if (!"com.galbenia.app884013.SetRingtoneService.ERROR".equals(action)) ;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        /**
         * LOADED and EXPANDED both install the manager's current playlist with the user's stored
         * modes, hand it to the service, redraw and update the indicators. NOT_LOADED falls back
         * to expanding from resources, and an expanding error hides the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galbenia.app884013.Audio457323.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // `same` is worked out before the playlist is replaced. The service is then handed
                // the new instance when it had no list or an equal one; with no service, same
                // stays false.
                boolean same = false;
                if (audioService != null)
                    same = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist audioPlaylist = Audio457323_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    applyServiceState(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is written back at once, through the manager's save
                    // action.
                    savePlaylist();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // After a load, blinking resumes if the player is paused on this list.
                    refreshControls();
                    if (audioService != null && isPlayingCurrent()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused && blinkController != null)
                            blinkController.start();
                    }
                }
            } else if ("com.galbenia.app884013.Audio457323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.galbenia.app884013.Audio457323.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean same = false;
                if (audioService != null) {
                    same = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist audioPlaylist = Audio457323_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    applyServiceState(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Progress ends here whether or not a playlist came back.
                hideRefreshProgress();
            } else if ("com.galbenia.app884013.Audio457323.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) ;
            else if ("com.galbenia.app884013.Audio457323.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.galbenia.app884013.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws if the status text matches no constant; a status other than
                    // the three error kinds ends the method.
                    switch (PlaylistStatus.valueOf(s)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this activity's list, so another
            // list's events never touch these controls.
            boolean isPlaying = isPlayingCurrent();
            if (!isPlaying) {
                return;
            }

            AudioService.PlaybackState state;
            if ("com.galbenia.app884013.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galbenia.app884013.extra.STATE");
                intent.getIntExtra("com.galbenia.app884013.extra.PLAYER_TYPE", 0);
                // The state travels by name; a name that matches no constant makes valueOf throw.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopping resets the bar and clears the title, unless the title already shows
                    // the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    // Playing rebuilds the bar through refreshControls, which also restarts the
                    // progress updater.
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so their play icons follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.galbenia.app884013.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int i = intent.getIntExtra("com.galbenia.app884013.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.format(i));
                }
            } else if ("com.galbenia.app884013.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.galbenia.app884013.extra.NOW_PLAYING_TEXT");
                // An empty text shows no-track. When the player is stopped and the title shows
                // something other than no-track, the title is blanked rather than updated.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            } else if ("com.galbenia.app884013.broadcast.TRACK_CHANGED".equals(action)) ;
            else if ("com.galbenia.app884013.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.galbenia.app884013.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }

        }
    }

    /**
     * Runs on the seek bar's handler each second while the service is playing. Each run moves the
     * bar and the time label to the current position and schedules the next run only if playback
     * continues; it stops when the service is gone or the seek bar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            } else if (seekBar != null) {
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    String curTime = TimeFormatter.format(position);
                    setCurrentTimeText(curTime);
                } else {
                    String curTime = "0:00";
                    seekBar.setProgress(position);
                    setCurrentTimeText(curTime);
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }
        }
    };
}
