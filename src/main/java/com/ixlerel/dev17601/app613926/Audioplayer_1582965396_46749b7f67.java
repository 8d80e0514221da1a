/*
 * Shows a playlist of audio tracks in a list and drives playback through a bound audio service,
 * while a second bound cache service tracks per-track download and cache status. The playlist is
 * built from resource arrays, either directly or through a playlist manager service that loads,
 * expands and saves it and reports back through local broadcasts. Broadcasts from the audio
 * service move the play/pause buttons, seek bar, title and blinking time label, but only while
 * that service holds the same playlist as this screen. The context menu sets ringtones after a
 * two-stage permission flow, shares text, manages cached downloads and shows a track info dialog
 * whose metadata is fetched by background tasks. onStart binds both services and registers the
 * receivers, and onStop saves, cancels, unbinds and unregisters in the reverse direction.
 */
package com.ixlerel.dev17601.app613926;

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

public class Audioplayer_1582965396_46749b7f67 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Runs off the UI thread and walks every playlist row, reconciling the cache service's record
     * for that row with the file on disk and with the player's state. It returns whether any
     * record was changed, so onPostExecute redraws the list at most once per run. The caller must
     * set activity before execute(), as cacheConnection does.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Assigned by the caller between construction and execute(); doInBackground dereferences
         * it without a null check.
         */
        Audioplayer_1582965396_46749b7f67 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            // Until both the playlist and the cache service exist there is nothing to reconcile,
            // and the task returns false so no redraw happens.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a settings change made while the loop
                // runs takes effect only on the next run.
                boolean cacheEnabled = NetworkUtil.isCacheEnabled();
                boolean autoDownloadEnabled = NetworkUtil.isAutoDownloadEnabled();
                // With a bound player the loop also maps the player's state onto its current row;
                // the else branch further down only checks cached files against the disk.
                if (activity.audioService != null) {
                    // When the service is playing a different playlist, rows are compared against
                    // an empty item instead of the service's current track; the isCurrent result
                    // is only acted on together with currentlyPlaying below.
                    boolean currentlyPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem item = currentlyPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is tested before every row, so the cancel(true) issued in onStop
                    // ends the walk early instead of finishing the whole list.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem rowItem = activity.playlist.getItem(i);
                        if (rowItem != null) {
                            String rowUri = rowItem.uri;
                            boolean isCurrent = rowItem.isSameAs(item);
                            // Rows with no cache record skip reconciliation entirely but can still
                            // be marked as playing, streaming or paused by the block after this
                            // one.
                            if (activity.audioCacheService.contains(rowUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(rowUri);
                                boolean cacheFileValid = false;

                                // A row flagged as cached keeps that flag only while caching is
                                // enabled, its file name is non-empty and the file exists. For
                                // example, turning the cache setting off makes cacheEnabled false,
                                // so setCached(false) runs even though the file is still on disk.
                                if (cacheItem.cached) {
                                    cacheFileValid = cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (!cacheFileValid) {
                                        activity.audioCacheService.setCached(rowUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    cacheFileValid = cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (cacheFileValid) {
                                        activity.audioCacheService.setCached(rowUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(rowUri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED rows start downloading here when auto-download is on;
                                // local items and live streams are never passed to download by
                                // this branch.
                                CacheItem.Status cacheStatus = cacheItem.status;
                                if (autoDownloadEnabled && (cacheStatus == CacheItem.Status.QUEUED)) {
                                    if (rowItem.isRemote() && !rowItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(rowItem.uri);
                                    }
                                } else if (((cacheStatus == CacheItem.Status.PLAYING) || (cacheStatus == CacheItem.Status.STREAMING)) && (!currentlyPlaying || !isCurrent)) {
                                    activity.audioCacheService.setStatus(rowUri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // row's status untouched.
                            if (currentlyPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(rowUri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(rowUri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(rowUri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only file reconciliation runs, and rows with no cache
                    // record are skipped before their record is read.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem rowItem = activity.playlist.getItem(i);
                        if ((rowItem == null) || (!activity.audioCacheService.contains(rowItem.uri))) {
                            continue;
                        }
                        String rowUri = rowItem.uri;
                        CacheItem cacheItem = activity.audioCacheService.getItem(rowUri);
                        boolean cacheFileValid = false;
                        // A cached row whose file is still valid needs no change, so the loop
                        // continues without setting changed.
                        if (cacheItem.cached) {
                            cacheFileValid = cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                            if (cacheFileValid) {
                                continue;
                            }
                            activity.audioCacheService.setCached(rowUri, false);
                            changed = true;
                        } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                            cacheFileValid = cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                            if (cacheFileValid) {
                                activity.audioCacheService.setCached(rowUri, true);
                            } else {
                                activity.audioCacheService.setStatus(rowUri, CacheItem.Status.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            // true when at least one setter ran in this pass; false also covers the case where the
            // task was cancelled before reaching any row.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled or unchanged run skips the redraw; a single notifyDataSetChanged covers
            // every row that was updated.
            if ((!isCancelled()) && (changed) && (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev17601.app613926.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.ixlerel.dev17601.app613926.SetRingtoneService.ERROR".equals(action)) {
                    return;
                }
            }
        }
    }

    /**
     * Handles the playlist manager's local broadcasts: it swaps in a newly loaded or expanded
     * playlist, falls back to expanding from resources when nothing could be loaded, and collapses
     * the refresh spinner when expanding ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares the service against the
                // old playlist: true when the service holds no playlist or holds the one shown
                // here. Only then is the service handed the new list further down.
                boolean servicePlaylistChanged = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read before the swap so the new playlist carries the user's current
                // repeat and shuffle choice instead of the values it was built with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1582965396_46749b7f67_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter refresh so that any current
                    // index it copies from the service is already set when the rows are redrawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // A freshly loaded playlist is written back through the manager; the expanded
                    // branch below does not save because the expand request already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (servicePlaylistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshControls();
                    // When this playlist is paused in the service, the time label starts blinking
                    // again after the swap, matching what onServiceConnected does.
                    if ((audioService != null) && isCurrentlyPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays
                // through an expand request, which also shows the refresh spinner.
                launchPlaylistExpand();
            } else if ("com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as in the loaded case, again made against the playlist that is about
                // to be replaced.
                boolean servicePlaylistChanged = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1582965396_46749b7f67_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (servicePlaylistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner is collapsed whether or not the manager had an expanded playlist to
                // hand over.
                hideRefreshAction();
            } else if ("com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries a PlaylistStatus constant name; valueOf throws for any
                // string that is not one. Only ERROR_EXPANDING has a visible effect, collapsing
                // the spinner.
                String statusName = intent.getStringExtra("com.ixlerel.dev17601.app613926.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }


  /**
   * Updates the control bar from the audio service's local broadcasts. Every broadcast is dropped
   * unless the service holds this screen's playlist, so events from playback of another playlist
   * never touch these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isCurrentlyPlaying()) return;
      if ("com.ixlerel.dev17601.app613926.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.STATE");
        // valueOf throws when the state extra is missing or names no AudioService.State constant.
        AudioService.State state = AudioService.State.valueOf(stateName);
        switch (state) {
          // While a track loads, the pause button is shown and the seek bar and time label are
          // reset to zero, so the previous track's position is not shown.
          case Preparing:
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // Stopped resets progress and shows the play button; the title is blanked unless it
          // already shows the no-track text.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopTitleBlink();

            if (statusText != null) if (!statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
          // refreshControls rereads duration and position from the service and starts the progress
          // updater again.
          case Playing:
            refreshControls();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          // Paused keeps the position shown and starts the blinking time label, which
          // stopTitleBlink ends on the next Preparing, Playing or Stopped state.
          case Paused:
            updatePlayPauseButtons(false);
            startTitleBlink();
            break;
          default:
            break;
        }
        // After any state change the whole list is redrawn so that the rows reflect the new player
        // state.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.ixlerel.dev17601.app613926.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.ixlerel.dev17601.app613926.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.ixlerel.dev17601.app613926.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Missing or empty text falls back to the no-track string. While the service is stopped,
        // any other text is blanked unless the title already shows no-track, the same rule the
        // Stopped state uses.
        String nowPlayingText = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.NOW_PLAYING_TEXT");
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if ((audioService.getState() == AudioService.State.Stopped) && (statusText != null)) {
              if (!statusText.equals(getString(R.string.no_track))) nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.ixlerel.dev17601.app613926.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.ixlerel.dev17601.app613926.broadcast.ERROR".equals(action)) {
        // A missing error message leaves the current title in place; a present one replaces it.
        String errorMessage = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }


    /**
     * Keys in the activity's own preferences (getPreferences), written by saveListState: the first
     * fully visible row, the player state name and the current track index.
     */
    protected static final String LIST_INDEX_PREF = "listIndex";
    protected static final String PLAYER_STATE_PREF = "playerState";
    protected static final String CURRENT_TRACK_PREF = "currentTrack";
    /**
     * Bundle keys for onSaveInstanceState and onCreate; together they restore the track info
     * dialog contents, the title text and the refresh-spinner flags after the activity is
     * recreated.
     */
    private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
    private static final String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY_STATE = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_STATE = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_STATE = "PlaylistIsExpandable";
    /**
     * Bundle key under which lastBadHtml is saved and restored.
     */
    private static final String LAST_BAD_7 = "LastBad7Html";
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it stays
     * apart from the codes 1 to 3 that the storage permission requests use.
     */
    private static final int PERMISSION_REQUESTS = 50;

    private boolean wasRetained;
    /**
     * -1 means not looked up yet; onCreate fills it from AppInfo, and the share fallbacks use it
     * as the app's name.
     */
    protected int appTitleRes = -1;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView trackList;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
     * expands the refresh item once the menu is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is true for playlists that can be expanded.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Row index from the AutoPlayTrack extra, -1 when absent. Whichever of onServiceConnected or
     * refreshPlaylistAdapter first has both a playlist and a service plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The menu action (1 ringtone, 2 notification, 3 alarm) waiting on a permission result; -1
     * means nothing is pending. It is reset together with pendingTrackIndex on every outcome.
     */
    private int permissionRequestCode = -1;
    /**
     * Row the pending action applies to, kept across the asynchronous permission dialogs and the
     * settings screen; -1 means none.
     */
    private int pendingTrackIndex = -1;
    boolean showingTrackInfo;
    /**
     * True only between onServiceConnected and unbinding; bindRequested marks a bindService call
     * still in flight, so onStart and playTrack do not bind twice and onStop unbinds when either
     * flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds bindService's return value from onStart before the connection arrives, and is set
     * again by onServiceConnected.
     */
    private boolean cacheBound;
    /**
     * Menu switches checked when the context and options menus are built and when their items are
     * handled; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;
    private Audioplayer_1582965396_46749b7f67.SetRingtoneReceiver setRingtoneReceiver;
    private Audioplayer_1582965396_46749b7f67.PlaylistManagerReceiver playlistManagerReceiver;
    private Audioplayer_1582965396_46749b7f67.CacheStatusTask cacheStatusTask;
    private Audioplayer_1582965396_46749b7f67.AudioServiceReceiver audioServiceReceiver;
    /**
     * Visibility the blink timer applies on its next tick, flipped after every tick.
     */
    private boolean blinkVisible = false;
    private int toolbarColor;
    private int displayRotation = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    /**
     * Until applyThemeColors runs, active and inactive use the same color, so the shuffle and
     * repeat icons cannot yet look different.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * The playlist this screen shows. It is replaced on load and expand, and by the service's own
     * instance when the service already plays the same playlist, so both then share index and
     * shuffle order.
     */
    private Playlist playlist;

    /**
     * The cache service as the adapter sees it; null while the cache service is not connected.
     */
    private CacheBinding playlistCache;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose metadata is being fetched while progress dialog 3 is up. It is saved in the
     * bundle, and after recreation onPrepareDialog for dialog 3 starts the fetch again from this
     * item.
     */
    AudioItem pendingTrackInfoItem;
    MetadataTask metadataTask;
    /**
     * Uri of the last live stream whose metadata fetch failed or came back empty; isNewHtml
     * compares against it so that same stream shows basic info at once instead of being fetched
     * again.
     */
    volatile String lastBadHtml;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private PlayerType playerType = PlayerType.STREAM;

    private View trackInfoView;
    /**
     * One Toast is reused so that quickly repeated mode toggles replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Created with the activity, so it posts to the main thread; metadata callbacks use it to
     * change dialogs and fields there.
     */
    private final Handler uiHandler = new Handler();

    private static boolean initialized = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

    /**
     * On connect, this adopts the service's playlist when the service is on the same playlist,
     * hands ours over when the service has none or an empty one, and leaves a different non-empty
     * playlist playing. It then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service through serviceRef; get() can yield null, which is
            // why the steps below check audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshControls();
            if (audioService != null && isCurrentlyPlaying()
                    && audioService.getState() == AudioService.State.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist replaces ours, so the
                // list shows the service's current index and order. A different non-empty one is
                // left alone, and nothing is handed to the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so it receives ours with its
                    // error count reset and resume off.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResume(false);
                }
                // An explicit autoPlayTrack takes precedence over autoPlayPending, which would
                // start from row 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * On connect, this opens the shared cache file, asks for this screen's own cache file to be
     * merged in, gives the cache to the adapter and starts a status reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache is opened before the merge request; both file names are fixed here, so
            // every instance of this screen uses the same files.
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.requestMerge("Audioplayer_1582965396_46749b7f67_cache.dat");
            playlistCache = audioCacheService;
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) adapter.setCache(playlistCache);
            // A new task is created for each connection because an AsyncTask can execute only
            // once; onStop cancels it.
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audioplayer_1582965396_46749b7f67.this;
            cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The adapter keeps the reference it was given; only this field is cleared.
            playlistCache = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private RunnableTimer blinkTimer = new RunnableTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position to the seek bar and label, then reposts itself after 1000 ms
     * while the service is playing. Once playback pauses or stops it does not repost, so the
     * updates end by themselves.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is passed to the seek bar unchanged and the label shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

  /**
   * Before API 23 (Marshmallow) changing system settings needs no runtime grant, so this returns
   * true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a device
   * without telephony, which hides and blocks the ringtone action.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null) return true;
    return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * MEDIA_MOUNTED is the read-write state; a read-only mount does not match and blocks setting a
   * sound.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1582965396_46749b7f67_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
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
    protected void setContentView() {
        // The layout must supply the recycler, the music_controls stub and the control views that
        // onCreate and applyThemeColors look up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 means no swatch color was supplied, and the controls keep their background. titleColor is
     * passed through, and there -1 means the color comes from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimaryDark, int titleColor) {
        if (colorPrimaryDark != -1) {
            toolbarColor = colorPrimaryDark;
            LinearLayout mediaControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (mediaControlsLayout != null) {
                mediaControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart and onStop register and unregister every receiver through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1582965396_46749b7f67_activity_title);

        // The stub is inflated with NO_ID so the inflated root keeps the id from its own layout,
        // which onToolbarSwatchReady looks up to color the controls.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are kept in fields so updatePlayPauseButtons can switch visibility without
        // another lookup; this activity handles every button's clicks in onClick.
        if (playButton == null) playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // trackList is used without null checks in many methods, so the layout must contain this
        // view.
        trackList = (RecyclerView) this.findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // -1 means no subclass or earlier step set the title resource, so the app name resource is
        // looked up.
        if (appTitleRes == -1) {
            this.appTitleRes = AppInfo.getAppNameResource(this);
        }

        boolean restoringTrackInfo;
        // Restores the track info dialog contents, the title text and the refresh flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7);
            this.pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
            // A fetch that was still running when the state was saved counts as showing track
            // info, which changes the load delay chosen below.
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The saved title is shown right away, before the service connects and refreshControls
            // may replace it.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_STATE);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATE);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_STATE);
        } else {
            restoringTrackInfo = false;
        }

        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }

        // Cleared on every creation; only autoPlayTrack from the intent can start playback on its
        // own.
        autoPlayPending = false;

        // With no loaded playlist in the manager, an expandable playlist is loaded asynchronously
        // with a maximum age of DateUtils.DAY_IN_MILLIS (86,400,000 ms), or 0 while track info is
        // shown or restored. A non-expandable playlist is built here synchronously from the four
        // resource arrays.
        if (Audioplayer_1582965396_46749b7f67_PlaylistManager.getLoadedPlaylist() == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1582965396_46749b7f67_track_types, R.array.Audioplayer_1582965396_46749b7f67_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                schedulePlaylistLoad((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1582965396_46749b7f67/playlist_0";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(
                        this,
                        R.array.Audioplayer_1582965396_46749b7f67_track_files,
                        R.array.Audioplayer_1582965396_46749b7f67_track_titles,
                        R.array.Audioplayer_1582965396_46749b7f67_track_descriptions,
                        R.array.Audioplayer_1582965396_46749b7f67_track_types
                        );
                // The built playlist takes its modes from the stored preferences, so a rebuild
                // keeps the user's shuffle and repeat choice.
                trackExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();

                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flags are recomputed; on recreation the bundle
            // values restored above stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1582965396_46749b7f67_track_types, R.array.Audioplayer_1582965396_46749b7f67_track_files);
            }
            // If an expand is already running, the spinner is shown again so it stays visible
            // across recreation.
            if (Audioplayer_1582965396_46749b7f67_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
            playlist = Audioplayer_1582965396_46749b7f67_PlaylistManager.getLoadedPlaylist();
            refreshPlaylistAdapter();
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take its colors from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * With titleColor == -1, the active color comes from the toolbar theme's text color. If that
     * theme attribute is missing, the inactive color equals the active one. The shuffle and repeat
     * icons start inactive, and their update methods tint them later.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == -1) {
            int attrId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
            }
        } else {
            activeColor = titleColor;
        }
        inactiveColor = activeColor;
        int attrId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attrId), activeColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        playImageView = (ImageView) findViewById(R.id.pause);
        if (playImageView != null) playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) titleTextView.setTextColor(activeColor);
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) timeTextView.setTextColor(activeColor);
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        timeTextView = (TextView) findViewById(R.id.time_total);
        if (timeTextView != null) timeTextView.setTextColor(activeColor);
    }

    /**
     * Maps the three RingtoneManager types to the labels used in error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getSetTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Checks, in order, mounted storage, a valid row, not a live stream, and telephony when the
     * type is a ringtone; each failure shows a toast and stops. Only then is SetRingtoneService
     * started with the item, the playlist's audio folder and the type.
     */
    private void setRingtoneOrSound(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {

                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }


                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.ixlerel.dev17601.app613926.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.ixlerel.dev17601.app613926.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                ringtoneIntent.putExtra("com.ixlerel.dev17601.app613926.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtoneIntent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First permission stage: the pending action and row are recorded, then a dialog offers the
     * system write-settings screen for this package. OK opens that screen with
     * PERMISSION_REQUESTS, and onActivityResult continues from there; cancel clears the pending
     * state.
     */
    private void handleWriteSettingsPermission(final int menuType, final int position) {
        permissionRequestCode = menuType;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev17601.app613926"));
                        startActivityForResult(intent, PERMISSION_REQUESTS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second permission stage. The pending action and row are stored first because both the
     * rationale dialog and requestPermissions answer later. Once storage access is granted, the
     * action runs at once and the pending state is cleared.
     */
    private void handleStoragePermission(final int menuType, final int position) {
        permissionRequestCode = menuType;
        pendingTrackIndex = position;
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the menu type, 1 to 3, so
                                // onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Audioplayer_1582965396_46749b7f67.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // No rationale is needed, so the system prompt is requested directly, using the menu
            // type as the request code.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuType);
            return;
        }
        // 1, 2 and 3 map to ringtone, notification and alarm; any other value sets nothing and
        // only clears the pending state.
        switch (menuType) {
            case 1:
                setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // responseCode is not used; the grant is checked again with canWriteSettings. If granted,
        // the saved action moves on to the storage stage, otherwise the pending state is dropped.
        switch (requestCode) {
            case PERMISSION_REQUESTS:
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                        handleStoragePermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 come from handleStoragePermission. An empty result array, as from
        // an interrupted request, or a denial sets nothing; other codes go to super. The pending
        // state is cleared in every case.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The menu item id carries the adapter row and the group id selects the action. Groups 1–4 and
     * 6 come from onCreateItemContextMenu, groups 11–19 (cache and playback) from PlaylistAdapter.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {

            switch (item.getGroupId()) {
                case 1:
                    // Each set-sound action needs write-settings access first and storage access
                    // second; without write-settings access the flow starts with the settings
                    // dialog.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, position);
                        } else {
                            handleWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, position);
                        } else {
                            handleWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, position);
                        } else {
                            handleWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = formatTrackText(audioItem);
                                // An empty track text falls back to "listening to" plus the app
                                // name, so the share intent never carries empty text.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Download-and-play for a remote, non-live row: a PLAY intent for this row and a
                // pending load intent for the saved playlist file are packed into a PendingIntent
                // and sent along with the download request.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // which keeps the system from treating them as one PendingIntent.
                            int requestCode = RequestCodes.next();
                            Playlist audioFileList = this.playlist;
                            String title = audioItem.title;
                            String filename = "Audioplayer_1582965396_46749b7f67_playlist.json";
                            final Intent playIntent = new Intent("com.ixlerel.dev17601.app613926.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev17601.app613926.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlerel.dev17601.app613926.extra.PLAYER_TYPE", 0);
                            if (audioFileList != null) playIntent.putExtra("com.ixlerel.dev17601.app613926.extra.PLAYLIST_ID", audioFileList.id);
                            playIntent.putExtra("com.ixlerel.dev17601.app613926.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1582965396_46749b7f67_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) playIntent.putExtra("com.ixlerel.dev17601.app613926.extra.TITLE", title);
                            final Intent loadIntent = Audioplayer_1582965396_46749b7f67_PlaylistManager.buildLoadIntent(this, filename);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.ixlerel.dev17601.app613926.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlerel.dev17601.app613926.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev17601.app613926.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev17601.app613926.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlerel.dev17601.app613926.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                // A null PendingIntent from getService stops the download request
                                // and shows an error.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                // Plain download of a remote, non-live row, through the connected service or a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev17601.app613926.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev17601.app613926.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev17601.app613926.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
                // Cancelling needs the connected cache service; without it the selection does
                // nothing.
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                // Both groups play the selected row.
                case 14:
                case 15:
                    playTrack(position);
                    break;
                // Pause applies only when the row is the service's current track of this same
                // playlist; the error count and resume flag are reset before the intent is sent.
                case 16:
                    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        audioService.errorCount = 0;
                        audioService.setResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);

                    }
                    break;
                // Stop follows the same rule as pause: it acts only on the service's current row
                // of this playlist.
                case 17:
                    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        audioService.errorCount = 0;
                        audioService.setResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Restart from the beginning: the current row is also sought to 0 in the player,
                // and any row gets a saved position of 0 when the cache service is connected. The
                // list is redrawn only when something changed.
                case 18: {
                    boolean needListRefresh = false;
                    if (audioService != null && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            needListRefresh = true;
                            audioService.errorCount = 0;
                            audioService.setResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.savePosition(playlist.getItemUri(position), 0);

                        } else if (audioCacheService != null) {
                            needListRefresh = true;
                            audioCacheService.savePosition(playlist.getItemUri(position), 0);
                        }
                        if (needListRefresh) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Deletes the row's cached data, through the connected service or a DELETE intent.
                case 19: {
                    if ((playlist != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.ixlerel.dev17601.app613926.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlerel.dev17601.app613926.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                }
                break;
                // The row is stored as pending and progress dialog 3 is shown; onPrepareDialog
                // then starts the metadata fetch for it.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        // Menu items carrying NO_POSITION (-1) as their id are left to super.
        return super.onContextItemSelected(item);
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself is handed over through the
     * manager's static setLoadedPlaylist, which must happen before startService.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.action.SAVE", null, this, Audioplayer_1582965396_46749b7f67_PlaylistManager.class);
        String filename = "Audioplayer_1582965396_46749b7f67_playlist.json";
        serviceIntent.putExtra("com.ixlerel.dev17601.app613926.PlaylistManager.extra.FILENAME", filename);
        Audioplayer_1582965396_46749b7f67_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * maxAge is passed through to the manager with the LOAD action; how old a saved file may be
     * and still count is decided there.
     */
    private void schedulePlaylistLoad(long maxAge) {
        Intent serviceIntent = new Intent("com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.action.LOAD", null, this, Audioplayer_1582965396_46749b7f67_PlaylistManager.class);
        String filename = "Audioplayer_1582965396_46749b7f67_playlist.json";
        serviceIntent.putExtra("com.ixlerel.dev17601.app613926.PlaylistManager.extra.FILENAME", filename);
        serviceIntent.putExtra("com.ixlerel.dev17601.app613926.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Seeds the manager with a playlist built here without tracks, carrying the id and current
     * modes, then sends the four resource array ids. SAVE_AFTER_EXPANDING is true, so the receiver
     * does not save again on PLAYLIST_EXPANDED. The application context outlives this activity.
     */
    private void launchPlaylistExpand() {
        Intent serviceIntent = new Intent("com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1582965396_46749b7f67_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1582965396_46749b7f67/playlist_0";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1582965396_46749b7f67_PlaylistManager.setLoadedPlaylist(expander.build());
        serviceIntent.putExtra("com.ixlerel.dev17601.app613926.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1582965396_46749b7f67_track_files);
        serviceIntent.putExtra("com.ixlerel.dev17601.app613926.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1582965396_46749b7f67_track_titles);
        serviceIntent.putExtra("com.ixlerel.dev17601.app613926.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1582965396_46749b7f67_track_descriptions);
        serviceIntent.putExtra("com.ixlerel.dev17601.app613926.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1582965396_46749b7f67_track_types);
        serviceIntent.putExtra("com.ixlerel.dev17601.app613926.PlaylistManager.extra.FILENAME", "Audioplayer_1582965396_46749b7f67_playlist.json");
        serviceIntent.putExtra("com.ixlerel.dev17601.app613926.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshAction();
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called immediately before matches, each time this method compares playlists.
                Playlist.prepareComparison();
                // If the service's list already matches ours, only the player state is copied. A
                // different playlist makes the method return without touching the service.
                // Otherwise the current track is found in the new list: the service index if it
                // still points at the current item, else by item, then by uri. For example, if the
                // playing item moved from row 3 to row 5, indexOf returns 5.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range in the new list, leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's state so the rows show the same state
                // as the player.
                newPlaylist.playerState = audioService.getState();
            }
            // A service without a playlist also receives the new one here, with its error count
            // reset.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Creates the adapter once, with this activity as its click and context-menu listener, and
     * afterwards only swaps its playlist. The list then returns to the saved scroll row, and any
     * pending auto-play runs once a service exists.
     */
    private void refreshPlaylistAdapter() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1582965396_46749b7f67));
            ((PlaylistAdapter) trackList.getAdapter()).setCache(playlistCache);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // By operator precedence this plays when the service is stopped, or when it is
                // paused on a different playlist; a playing service is not interrupted.
                // autoPlayTrack is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Clears the fetch state at once and then builds the dialog text on the main thread. A null or
     * empty stream result gives just the item title; otherwise the song title follows a blank line
     * and five status lines are added, online when status is non-zero.
     */
    private void showTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before dialog 2 is shown, so both are never
                    // open together.
                    removeDialog(3);
                    if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * A null uri counts as not new, so no stream fetch starts for it.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Applies the mode to our playlist and to the service's list, shuffling each when SHUFFLE is
     * chosen. The service's list is not reshuffled when it already has the same order as ours. The
     * mode is committed synchronously under PLAYLIST_MODE, the key getShuffleMode reads back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String prefKey = "PLAYLIST_MODE";
                editor.putString(prefKey, shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then our playlist, the icon and the REPEAT_MODE preference;
     * the toast is skipped for null or empty messages, as the options menu passes null.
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
                String prefKey = "REPEAT_MODE";
                editor.putString(prefKey, repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));

                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both icons follow the stored preferences through the getters, not the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * One listener serves both buttons; its which argument tells positive from negative.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored; the single Toast is created lazily and its text replaced
     * each time.
     */
    private void showToast(String message) {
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

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button appears only when the caller reports playing and the service holds this
        // playlist; in every other case play is shown.
        boolean showPause = isPlaying && isCurrentlyPlaying();
        if (playButton == null) playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so the text still reaches the bundle
        // and the no-track checks elsewhere.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The seek bar is looked up again when onStop has cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void startTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Besides stopping the timer, the label is forced visible so a stop that falls during a hidden
     * phase doesn't leave the time hidden. Nothing happens while currentTimeView is still null.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the options menu doesn't exist yet, the request is remembered in startProgressWhenReady
     * and onCreateOptionsMenu expands the item later.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call, since onStop clears the field. When the
     * service holds this playlist the controls follow the service; otherwise they are disabled and
     * reset to zero and the no-track title.
     */
    private void refreshControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isCurrentlyPlaying()) {
                this.seekBar.setEnabled(true);
                // Before the player is prepared, duration and position are not read; only the
                // progress is reset.
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown or it shows no-track, so an
                    // error or status text set by a broadcast stays visible.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // User drags seek the player only while it holds this playlist; the time label
                // follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentlyPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            // Redraws the rows so none of them keeps showing an active player state.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A named preferences file for the modes, separate from the activity's own getPreferences file
     * used for scroll and track state.
     */
    private SharedPreferences getPrefs() {
        String prefsKey = "com.ixlerel.dev17601.app613926.AudioActivity";
        return getSharedPreferences(prefsKey, MODE_PRIVATE);
    }

    /**
     * loadRepeatModePref returns OFF when the key is absent, so the playlist, service and default
     * fallbacks apply only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored preference wins, with SEQUENTIAL as the stored
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefKey = "REPEAT_MODE";
            // valueOf throws if the stored string is not a RepeatMode constant name.
            String repeatMode = prefs.getString(prefKey, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatMode);
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefKey = "PLAYLIST_MODE";
            // valueOf throws if the stored string is not a ShuffleMode constant name.
            String playlistMode = prefs.getString(prefKey, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(playlistMode);
        }
        return null;
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether playing, paused or
     * stopped; most UI updates are gated on it.
     */
    private boolean isCurrentlyPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or row 0 when nothing was
     * saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list, is stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, listIndex);
                    // The player state name and current index are saved only when a playlist
                    // exists; the scroll row is saved regardless.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds, for example, "Intro (Band, Live)" from title "Intro", artist "Band" and album
     * "Live". A remote item gets " " plus its uri appended. Without a title, only the uri is used.
     * A non-empty result is wrapped in the listening_to string.
     */
    private String formatTrackText(AudioItem audioItem) {
        String track = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean artistOK = (artist != null && artist.length() > 0);
                boolean albumOK = (album != null && album.length() > 0);
                boolean yearOK = (year != null && year.length() > 0);

                track = audioItem.title;
                if (artistOK || albumOK || yearOK) {
                    track = track + " (";
                    if (artistOK) {
                        track = track + artist;
                        if (albumOK) {
                            track = track + ", " + album;
                        }
                        if (yearOK) {
                            track = track + ", " + year;
                        }
                    } else if (albumOK) {
                        track = track + album;
                        if (yearOK) {
                            track = track + ", " + year;
                        }
                    } else if (yearOK) {
                        track = track + year;
                    }
                    track = track + ")";
                }

                if (audioItem.isRemote()) {
                    if (track.length() > 0) {
                        track = track + " ";
                    }
                    track = track + audioItem.uri;
                }

            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                track = audioItem.uri;
            }
        }

        // The wrapper is skipped for an empty result, so callers can test length() == 0 and use
        // their own fallback.
        return (track.length() == 0) ? track : getString(R.string.listening_to, track);
    }

    /**
     * The index is set before the row is read from the adapter. Without a service only the index
     * moves; with one the playlist is handed over and PLAY is sent for this row. If not yet bound,
     * the same intent binds, otherwise the controls are refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setResume(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audioplayer_1582965396_46749b7f67.this, audioService.getClass());
                serviceIntent.putExtra("com.ixlerel.dev17601.app613926.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                // Cleared so setTrackTitle looks the view up again on its next call.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the playlist's current index, or 0 without a playlist, and hands the
            // playlist to the service first.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev17601.app613926.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev17601.app613926.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist it moves to the previous track itself;
                // otherwise only the local index moves and the list is redrawn.
                if (isCurrentlyPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it holds this playlist,
                // otherwise the index advances locally as a manual step.
                if (isCurrentlyPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from the stored
                // preference.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows the track info, dialog 3 the indeterminate progress while metadata loads;
        // any other id goes to super.
        switch (id) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the dialog by OK or cancel clears showingTrackInfo, so it is not
                        // restored after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds it anew and starts a fresh fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share icon enabled, share is always shown as a toolbar action with its own
        // icon; otherwise it is removed from the menu.
        if (shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed, and a spinner requested before the menu
        // existed is expanded now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled and the service reference dropped before super,
        // and the blink timer is stopped so it cannot touch the views afterwards.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always shows the no-current-track toast and counts as handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll row is saved before the expand, because the refreshed playlist goes
            // through refreshPlaylistAdapter, which restores that row.
            case R.id.refresh:
                saveListState();
                launchPlaylistExpand();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat options are handled only when a playlist exists; otherwise they fall
                // to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // The share text comes from the prepared service's now-playing text plus a remote
                // uri; without a prepared service it comes from the current playlist item. An
                // empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatTrackText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll row and current track are saved each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        wasRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields, hiding each section's heading, divider and
        // text when its value is null or empty. A missing title shows the no-title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling before layout would have no height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for the pending item. A live stream uses the stream task
            // unless its uri failed before, an asset uses an asset task on its file descriptor,
            // and anything else uses the url task.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(new StreamMetadataTask.Callback() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                // A null or empty result marks the uri as bad, and the dialog is
                                // still shown with what the item itself provides.
                                if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, streamInfo);
                            }

                            @Override
                            public void onError(String url, int status) {
                                // An error only records the url; no dialog is shown from this
                                // path.
                                lastBadHtml = url;
                            }
                        });
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                TrackInfoListener metadataListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackMetadata metadata) {
                        // Null metadata leaves title null, so the item's own title is used;
                        // artist, album and year then become empty and their sections are hidden.
                        final String title = metadata != null ? metadata.title : null;
                        final String artist = metadata != null ? metadata.artist : "";
                        final String album = metadata != null ? metadata.album : "";
                        final String year = metadata != null ? metadata.year : "";
                        metadataTask = null;
                        pendingTrackInfoItem = null;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    metadataTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist.audioFolder;
                        // Assets are opened under the playlist's audio folder when one is set, for
                        // example a folder "music" and uri "a.mp3" give "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlMetadataTask urlTask = new UrlMetadataTask(metadataListener);
                metadataTask = urlTask;
                urlTask.execute(audioItem.uri);
                return;
            }
            // Dialog 3 prepared without a pending item, as after its fetch was already handled, is
            // removed on the next main-thread turn.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries follow the stored modes each time the menu is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here: an EXPANDED status starts a new expand,
        // and a SAVED status schedules a load with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audioplayer_1582965396_46749b7f67_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                launchPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is running; onCreate treats its presence as
        // track info being restored.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_STATE, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_7, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);
        // The scroll position is read from the live dialog view so the restored dialog opens at
        // the same spot.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_STATE, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_STATE, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_STATE, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_STATE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts the player service with the START action through bindService, unless a bind is
        // already done or in flight. The cache service is bound, each receiver is registered once,
        // and the controls are refreshed from whatever state exists now.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev17601.app613926.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev17601.app613926.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's result is stored so onStop unbinds only after a bind that succeeded.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver field is null only when not registered, so the null checks prevent
        // registering the same receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev17601.app613926.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev17601.app613926.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev17601.app613926.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev17601.app613926.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev17601.app613926.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev17601.app613926.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev17601.app613926.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager already reports SAVED, so edits made
        // through load or expand survive the stop.
        if (playlistExpandable && (Audioplayer_1582965396_46749b7f67_PlaylistManager.getStatus(this) != PlaylistStatus.SAVED)) {
            savePlaylist();
        }
        // The status task is cancelled so it stops walking rows while the cache service is
        // unbound.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinds when a bind was requested even if it had not connected yet, then clears both
        // flags so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are cleared so they are looked up again after a restart, and any expanded
        // spinner is collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
