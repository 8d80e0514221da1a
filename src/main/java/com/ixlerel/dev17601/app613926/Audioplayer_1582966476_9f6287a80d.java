/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView, with play, pause, previous,
 * next, shuffle and repeat controls and a seek bar, and drives a bound AudioService and
 * AudioCacheService. onStart binds both services and registers three local broadcast receivers;
 * onStop saves the list, unbinds the services and unregisters the receivers. An expandable
 * playlist is loaded or expanded by sending intents to the playlist manager service, and
 * PlaylistManagerReceiver adopts the result; a non-expandable one is built at once from resource
 * arrays. Playback state comes back through AudioServiceReceiver and the one-second
 * progressUpdater poll into the seek bar, the time labels and the title. Shuffle and repeat modes
 * are kept in SharedPreferences and are applied to both currentPlaylist and the service's
 * playlist. The row context menu leads to track info dialogs, sharing, setting ringtones after
 * permission checks, and cache actions.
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

/**
 * The activity is its own click listener for every control button, and also its own row click and
 * context menu listener, all three handed to the PlaylistAdapter that refreshList creates.
 */
public class Audioplayer_1582966476_9f6287a80d extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Listens for the RINGTONE_SET and ERROR results of the set-ringtone flow; it is registered in
	 * onStart and removed in onStop along with the other receivers.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev17601.app613926.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if ("com.ixlerel.dev17601.app613926.SetRingtoneService.ERROR".equals(action)) {
				;
			}
		}
	}// class SetRingtoneReceiver


	/**
	 * Applies the playlist manager's results: it adopts a loaded or expanded playlist, falls back
	 * to expanding from resources when nothing was loaded, and collapses the refresh spinner when
	 * an expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev17601.app613926.Audioplayer_1582966476_9f6287a80d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasPlaying is true when a service is bound and it either has no playlist yet or
				// holds the list shown before this one. It must be computed before currentPlaylist
				// is reassigned below, because the comparison uses the old list.
				boolean wasPlaying = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				// The modes are read before the swap so the new list gets the stored preference.
				// getRepeatMode and getShuffleMode fall back to the old list's modes only when no
				// preference file is available.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list arrives through the manager's static current-playlist slot, not
				// through the intent; a null there leaves the screen as it was.
				Playlist playlist = Audioplayer_1582966476_9f6287a80d_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before the adapter redraws, so the new list has
					// already taken the service's current index and player state when the rows are
					// drawn.
					syncServicePlaylist(currentPlaylist);
					refreshList();
					updateModeIndicators();
					// The adopted list is written back through a SAVE request, which also puts
					// this exact object into the manager's static slot.
					savePlaylistToFile();
					if (wasPlaying) {
						audioService.setPlaylist(currentPlaylist);
						// The new list starts with no playback errors counted.
						audioService.errorCount = 0;
					}
					// A list that the service holds paused gets its time label blinking again,
					// matching the Paused branch of AudioServiceReceiver.
					refreshPlaybackUi();
					if ((audioService != null) && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.State.Paused) {
						startBlink();
					}
				}
			} else if ("com.ixlerel.dev17601.app613926.Audioplayer_1582966476_9f6287a80d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored copy could be used, so the list is rebuilt from the resource arrays;
				// expandPlaylist also starts the refresh spinner that the EXPANDED or ERROR branch
				// later stops.
				expandPlaylist();
	        } else if ("com.ixlerel.dev17601.app613926.Audioplayer_1582966476_9f6287a80d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            // This branch adopts the list the same way as PLAYLIST_LOADED but does not save it
	            // here, because expandPlaylist already asked the manager to save after expanding.
	            // The spinner stops whether or not a list arrived.
	            boolean wasPlaying = (audioService != null) &&
	    					((audioService.getPlaylist() == null) ||
	    					audioService.getPlaylist().isSamePlaylist(currentPlaylist));
	            Playlist.RepeatMode repeatMode = getRepeatMode();
	            Playlist.ShuffleMode shuffleMode = getShuffleMode();
	            Playlist playlist = Audioplayer_1582966476_9f6287a80d_PlaylistManager.getCurrentPlaylist();
	            if (playlist != null) {
	            	currentPlaylist = playlist;
	            	currentPlaylist.repeatMode = repeatMode;
	            	currentPlaylist.shuffleMode = shuffleMode;
	            	syncServicePlaylist(currentPlaylist);
					refreshList();
	            	updateModeIndicators();
	            	if (wasPlaying) {
	            		audioService.setPlaylist(currentPlaylist);
						audioService.errorCount = 0;
	            	}
	            }
	            stopRefreshProgress();
			} else if ("com.ixlerel.dev17601.app613926.Audioplayer_1582966476_9f6287a80d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				;
			} else if ("com.ixlerel.dev17601.app613926.Audioplayer_1582966476_9f6287a80d.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR_EXPANDING status has an effect, collapsing the spinner that
				// expandPlaylist started. A status string that is not a PlaylistStatus name makes
				// valueOf throw IllegalArgumentException.
				final String statusString = intent.getStringExtra("com.ixlerel.dev17601.app613926.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
	                switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
	                }
				}
			}
		}
	}// class PlaylistManagerReceiver


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Copies the service's broadcasts into the controls. Every action is ignored unless the
	 * service is playing the same list that this screen shows, so another screen's playback never
	 * changes these views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.ixlerel.dev17601.app613926.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.STATE");
				// valueOf throws on a missing or unknown name, so the STATE extra must hold the
				// name of an AudioService.State constant.
				AudioService.State state = AudioService.State.valueOf(stateString);
				switch (state) {
				// A new track is loading: the title is taken from the service, the pause button is
				// shown, the blink stops, and the bar and the label go back to zero.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
				}
				break;

				// On stop the title is blanked unless it already reads no_track, so the no_track
				// text stays while an older track title is cleared.
				case Stopped: {
					resetProgress();
					updatePlayPauseButtons(false);
					resetBlink();
					if ((statusText != null) && 
							!statusText.equals(Audioplayer_1582966476_9f6287a80d.this.getString(R.string.no_track))) {
						setTrackTitle("");
					}
				}
				break;

				case Playing: {
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					resetBlink();
				}
				break;

				// While paused the current time blinks; every other state calls resetBlink, which
				// stops it and leaves the label visible.
				case Paused: {
					updatePlayPauseButtons(false);
					startBlink();
				}
				break;

				default:
					break;
				}// switch (state)
				// The rows are redrawn after every state change so that each row reflects the new
				// player state.
				final RecyclerView.Adapter adapter = Audioplayer_1582966476_9f6287a80d.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev17601.app613926.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra uses the same units as the seek bar's max, which
					// refreshPlaybackUi sets from getDuration; a missing extra counts as 0.
					int position = intent.getIntExtra("com.ixlerel.dev17601.app613926.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.ixlerel.dev17601.app613926.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.NOW_PLAYING_TEXT");
				// A null or empty text falls back to no_track; any other text is shown unless the
				// stopped-player rule below blanks it.
				if ((s == null) || (s.length() == 0)) {
					s = getString(R.string.no_track);
				} else {
					// A stopped player shows no track text
					if ((audioService != null) && 
							(audioService.getState() == AudioService.State.Stopped) && 
							(statusText != null) && !statusText.equals(Audioplayer_1582966476_9f6287a80d.this.getString(R.string.no_track))) {
						s = "";
					}
				}
				setTrackTitle(s);
			} else if ("com.ixlerel.dev17601.app613926.broadcast.TRACK_CHANGED".equals(action)) {
				;
			} else if ("com.ixlerel.dev17601.app613926.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; an ERROR broadcast without a message leaves
				// the title as it is.
				final String errorMessage = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}// class AudioServiceReceiver


	// Constants
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Both keys hold enum names in the preference file that getPrefs opens. PREF_PLAYLIST_MODE
	 * stores the shuffle mode, and PREF_REPEAT_MODE stores the repeat mode.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	// Request Types
	private final static int REQUEST_SET_RINGTONE = 1;
	/**
	 * These request types also serve as the permission request codes passed to requestPermissions,
	 * and as the switch keys in requestSetSound and onRequestPermissionsResult. Code 50 is used
	 * separately for the write-settings screen.
	 */
	private final static int REQUEST_SET_NOTIFICATION = 2;
	private final static int REQUEST_SET_ALARM = 3;

	private static boolean firstLaunch = true;

	/**
	 * One helper is shared by all instances; isParentReachable asks it about the "material" key.
	 */
	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

	// Current station ID
	int stationId = -1;
	
	// Pending request because of permissions
	private int pendingType = -1;
	/**
	 * A value of -1 in these fields means no request is waiting. requestSetSound and
	 * requestWriteSettings set both fields, and each grant, denial or cancel path resets both.
	 */
	private int pendingIndex = -1;
	
	// Player type default
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Set from the palette swatch in onToolbarSwatchReady and painted as the background of the
	 * music controls bar.
	 */
	int toolbarColor;
	/**
	 * Both colors start as the same translucent white until applyToolbarColors replaces them. The
	 * shuffle and repeat indicators use activeColor for on and inactiveColor for off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	
	// UI
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshItem;
	/**
	 * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog and
	 * onSaveInstanceState to reach the dialog's text and scroll views.
	 */
	private View trackInfoView;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Holds the text last passed to setTrackTitle. Several places compare it with no_track to
	 * decide whether the title may be overwritten, and it is saved and restored with the instance
	 * state.
	 */
	String statusText;
	
	// Toast dialogs
	private Toast toast = null;
	
	// Dialogs
	boolean showingTrackInfo;
	
	// Track info
	int trackInfoScrollY;
	/**
	 * These texts fill the track info dialog. They go into the instance state so that a recreated
	 * activity can show the same dialog again.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set when the track info menu entry is chosen and
	 * cleared when the lookup ends, fails or is cancelled.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running metadata lookup. It is cancelled in onDestroy and when the progress dialog is
	 * cancelled.
	 */
	MetadataTask trackInfoTask;
	/**
	 * A URL compared in isUntriedUrl: a live stream whose URI equals it skips the stream metadata
	 * fetch and shows empty stream info instead.
	 */
	volatile String lastBadHtml;
	
	// Playlist
	private Playlist currentPlaylist;
	/**
	 * When true, track 0 is started once both a list and the service exist; onCreate clears it at
	 * start.
	 */
	private boolean pendingPlaylistRefresh;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Remembers a spinner request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; onCreate sets it only for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * The row index from the launching intent's AutoPlayTrack extra, or -1 for none. refreshList
	 * or onServiceConnected uses it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	
	private AudioCacheService audioCacheService;
	/**
	 * Set from bindService's result in onStart and cleared on disconnect and in onStop, so a
	 * failed bind is tried again on the next onStart.
	 */
	private boolean cacheBound;

	/**
	 * The sync started after the cache service connects; onStop cancels it and drops the
	 * reference.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * The cache service as the adapter sees it; it is null while the service is unbound, and the
	 * adapter receives it in cacheConnection or refreshList.
	 */
	private CacheBinding cacheApi;
	
	private LocalBroadcastManager broadcastManager;

	// Audio player
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBinding marks a bind request that is still in flight, so onStart does not bind a
	 * second time before onServiceConnected sets serviceBound.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// Audio / MediaStore integration
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * These flags decide which context menu entries are added and whether selecting them does
	 * anything.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
    /**
     * Keeps the share item in the toolbar as an always-shown icon; when false, the item is removed
     * from the menu.
     */
    private boolean showShareAction = true;

	/**
	 * Set when the framework asks the activity to retain an instance across a configuration
	 * change, and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The display rotation read in onCreate, or -1 if no display was available.
	 */
	int lastRotation = -1;

	// Current time blink
	private boolean blinkVisible = false;
	/**
	 * Each run flips the current time label between visible and invisible, and blinkVisible holds
	 * the state to apply on the next run. The pace is set by RunnableTimer.
	 */
	private RunnableTimer blinkTimer = new RunnableTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}		
	});
	
	// Position UI updates
	private final Handler handler = new Handler();
	/**
	 * Polls the service about once a second while it plays. It stops rescheduling when isPlaying
	 * turns false or the seek bar is gone, and refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getCurrentPosition();
					// A position of -1 still goes to the bar, but the label shows 0:00 instead of
					// a formatted time.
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

	// Audio Connection and Control
	private ServiceConnection audioConnection = new ServiceConnection() {
    	@Override
    	public void onServiceConnected(ComponentName className, IBinder serviceBinder)
    	{
    		// The binder carries a reference to the service, and the null checks below cover the
    		// case where that reference yields none.
    		audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
    		serviceBound = true;
    		
			// Refresh UI
			refreshPlaybackUi();
			
			if ((audioService != null) && isPlayingThisPlaylist() &&
					(audioService.getState() == AudioService.State.Paused)) {
				startBlink();
			}
			
    		// The two lists are reconciled. If the service already holds a non-empty list that is
    		// the same playlist, the screen adopts the service's own object so both share one
    		// index and state. If the service's list is missing or empty, it receives this
    		// screen's list. A different non-empty list in the service is left alone.
    		if ((currentPlaylist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
    			if ((p != null) && (p.size() != 0)) {
                    if (currentPlaylist.isSamePlaylist(p)) {
                        currentPlaylist = p;
                        audioService.errorCount = 0;
                        audioService.setResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    audioService.setResume(false);
                }
    			
    			// Play an item when needed
    			if (autoPlayTrack >= 0) {
    				playTrack(autoPlayTrack);
    	    		autoPlayTrack = -1;
    	    		pendingPlaylistRefresh = false;
    	    	} else if (pendingPlaylistRefresh) {
    	    		playTrack(0);
    	    		pendingPlaylistRefresh = false;
    	    	}
    		}
    		updateModeIndicators();
    	}
  
    	@Override
    	public void onServiceDisconnected(ComponentName name) {
    		serviceBound = false;
    	}
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
    	@Override
    	public void onServiceConnected(ComponentName className, IBinder serviceBinder)
    	{
    		audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
    		cacheBound = true;
    		// The service is asked to open audio_cache.dat and to merge in this screen's own cache
    		// file before the adapter receives the cache.
    		audioCacheService.openCache("audio_cache.dat");
    		audioCacheService.requestMerge("Audioplayer_1582966476_9f6287a80d_cache.dat");
    		cacheApi = audioCacheService;
    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    		if (adapter != null) {
    			adapter.setCache(cacheApi);
    		}
    		// The rows' cache states are brought in line with the files and the player.
    		cacheSyncTask = new CacheSyncTask();
    		cacheSyncTask.activity = Audioplayer_1582966476_9f6287a80d.this;
    		cacheSyncTask.execute();
    	}
  
		@Override
    	public void onServiceDisconnected(ComponentName name) {
    		cacheBound = false;
    		cacheApi = null;
    	}
    };
	
	/**
	 * Builds the controls, restores the saved dialog, title and menu state, then obtains the
	 * playlist. An expandable list is requested from the playlist manager unless the manager is
	 * already loading; any other list is built immediately from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1582966476_9f6287a80d_activity_title);

		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated view keeps the id from its own layout instead of taking an
			// id set on the stub.
			vs.setInflatedId(View.NO_ID); // Important!!
			View inflated = vs.inflate();
			if (inflated == null) {
				// Inflate didn't work
				vs.setVisibility(View.GONE);
			}
		}
		
		// Every control's click goes to onClick on this activity; a button missing from the layout
		// is skipped.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// This tells the RecyclerView that adapter changes never resize it, so it can skip a full
		// layout pass.
		recyclerView.setHasFixedSize(true);
		
		// use a linear layout manager
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
	
	    // Station ID
	    if (stationId == -1) {
	    	stationId = AppInfo.getAppNameResource(this);
		}
	    boolean restoringTrackInfo;
		// Restore state if needed
        if (savedInstanceState != null) {
        	// restoringTrackInfo becomes true when a track info dialog was showing or a lookup was
        	// still running at save time; it decides the age limit passed to loadPlaylist below.
        	restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = restoringTrackInfo;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	// Getting track info
        	gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
    		if (gettingTrackInfo != null) {
    			restoringTrackInfo = true;
    		}
    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	// Track info scroll position
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	// Track title
        	statusText = savedInstanceState.getString("StatusText");
        	// setTrackTitle also writes the restored text into the title view when the layout has
        	// one.
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	restoringTrackInfo = false;
        }

		// Playlist
		final Intent i = getIntent();
		if (i != null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
		}
		pendingPlaylistRefresh = false;
		// While the manager is busy loading, no new request is sent. On a fresh start only the
		// refresh flags are computed, and the spinner resumes if an expansion is in progress.
		if (!Audioplayer_1582966476_9f6287a80d_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1582966476_9f6287a80d_track_types, R.array.Audioplayer_1582966476_9f6287a80d_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Need to load, but only use the stored copy if not yet touching trackinfo
				// A maximum age of one day (86400000 ms = 24 × 60 × 60 × 1000) applies only when
				// no track info dialog is shown or pending. Otherwise the limit sent is 0.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A non-expandable list is built synchronously from the four resource arrays,
				// using this screen's id, the stored modes and the owner class name, so it is
				// ready before any service connects.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audioplayer_1582966476_9f6287a80d/playlist_2";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audioplayer_1582966476_9f6287a80d_track_files, R.array.Audioplayer_1582966476_9f6287a80d_track_titles, R.array.Audioplayer_1582966476_9f6287a80d_track_descriptions, R.array.Audioplayer_1582966476_9f6287a80d_track_types);
				loaded.updateMode = Playlist.UpdateMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				currentPlaylist = loaded.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1582966476_9f6287a80d_track_types, R.array.Audioplayer_1582966476_9f6287a80d_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audioplayer_1582966476_9f6287a80d_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}
		
		// Passing -1 makes applyToolbarColors take the text color from the toolbar theme, if there
		// is one.
		applyToolbarColors(-1);
	}

	/**
	 * Saves what onCreate reads back: the pending lookup, the dialog flag, the scroll position,
	 * the dialog texts, the refresh flags and the title. Each key must match the one read in
	 * onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle aSavedState) {
		super.onSaveInstanceState(aSavedState);
		
		// Getting track info
		if (gettingTrackInfo != null) {
			aSavedState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		aSavedState.putString("LastBad7Html", lastBadHtml);
		
		// Track info dialog
		aSavedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Track info scroll position
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				aSavedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		aSavedState.putString("TrackInfoTitle", trackInfoTitle);
		aSavedState.putString("TrackInfoAlbum", trackInfoAlbum);
		aSavedState.putString("TrackInfoArtist", trackInfoArtist);
		aSavedState.putString("TrackInfoYear", trackInfoYear);
		aSavedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		aSavedState.putString("TrackInfoDescription", trackInfoDescription);

		// Refresh button
		aSavedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	aSavedState.putBoolean("NeedRefreshAction", needRefreshAction);
    	aSavedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
    	// Track title
    	aSavedState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle aSavedState) {
		super.onRestoreInstanceState(aSavedState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Stores the first fully visible row, plus the list's player state and current track, so that
	 * restoreListPosition can scroll back later.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Binding and receiver registration happen here and are undone in onStop, so the activity
	 * listens only while it is visible. Each step is guarded, so a repeated onStart does not bind
	 * or register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Player type
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Start and bind to audio service if it isn't already
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind intent carries the START action and a player type extra of 0;
			// BIND_AUTO_CREATE creates the service if it is not running.
			Intent playIntent = new Intent("com.ixlerel.dev17601.app613926.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.ixlerel.dev17601.app613926.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service
		if (!cacheBound) {
			// A false result from bindService leaves cacheBound false, so the next onStart tries
			// again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Prep To Get Audio Playback Notification
		if (audioServiceReceiver == null) {
			IntentFilter notificationIntentFilter = new IntentFilter("com.ixlerel.dev17601.app613926.broadcast.STATE_CHANGED");
			notificationIntentFilter.addAction("com.ixlerel.dev17601.app613926.broadcast.NOW_PLAYING_TEXT_CHANGED");
			notificationIntentFilter.addAction("com.ixlerel.dev17601.app613926.broadcast.POSITION_CHANGED");
			notificationIntentFilter.addAction("com.ixlerel.dev17601.app613926.broadcast.TRACK_CHANGED");
			notificationIntentFilter.addAction("com.ixlerel.dev17601.app613926.broadcast.ERROR");
			notificationIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, notificationIntentFilter);
			}
		}

		// Prime Set Ringtone Callbacks
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.ixlerel.dev17601.app613926.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.ixlerel.dev17601.app613926.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}
		
		// Prime Playlist Manager Callbacks
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.ixlerel.dev17601.app613926.Audioplayer_1582966476_9f6287a80d.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.ixlerel.dev17601.app613926.Audioplayer_1582966476_9f6287a80d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.ixlerel.dev17601.app613926.Audioplayer_1582966476_9f6287a80d.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.ixlerel.dev17601.app613926.Audioplayer_1582966476_9f6287a80d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.ixlerel.dev17601.app613926.Audioplayer_1582966476_9f6287a80d.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}

		// Refresh playback UI
		refreshPlaybackUi();
    }

	/**
	 * The steps run in order: the playlist is saved while currentPlaylist is still set, then the
	 * cache sync is cancelled, both services are unbound and the three receivers are removed. The
	 * cached title view and seek bar are dropped so that they are looked up again.
	 */
	@Override
    public void onStop() {
		super.onStop();
    	
    	// Save playlist
		if (playlistExpandable && !Audioplayer_1582966476_9f6287a80d_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		
		// Stop cache sync
		if (cacheSyncTask != null) {
			// cancel(true) may interrupt the background loop; the loop also checks isCancelled
			// between items.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
    	
		// Unbind audio service
		if (serviceBound || serviceBinding) {
			// A bind still in flight is undone too.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unbind cache service
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Reset Playback Notification
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Release Set Ringtone Callbacks
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		// Release Playlist Manager Callbacks
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// With trackTitleView null, the next refreshPlaybackUi may overwrite the title with the
		// service's now-playing text.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
    }
    
    /**
     * A swatch color other than -1 paints the controls bar. titleColor then becomes the control
     * tint, or the theme's text color is used when titleColor is -1.
     */
    @Override
	protected void onToolbarSwatchReady(int rgb, int titleColor) {
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout cl = (LinearLayout) findViewById(R.id.music_controls);
			if (cl != null) {
				cl.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Derives two tints: activeColor for buttons, labels and indicators that are on, and
	 * inactiveColor for indicators that are off. If rgb is -1 and the theme has no toolbar
	 * override, activeColor keeps its previous value.
	 */
	private void applyToolbarColors(int rgb) {
		if (rgb == -1) {
			int themeOverride = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeOverride != 0) {
				rgb = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeOverride));
				activeColor = rgb;
			}
		} else {
			activeColor = rgb;
		}
		// inactiveColor starts equal to activeColor and is replaced only when the theme has a
		// toolbar override, so without one the on and off states look alike.
		inactiveColor = activeColor;

		int themeOverride = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (themeOverride != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeOverride), activeColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackView = (TextView) findViewById(R.id.track_title);
		if (trackView != null) {
			trackView.setTextColor(activeColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Both indicators start with the off tint; updateShuffleIndicator and
		// updateRepeatIndicator later set the tint for each mode.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(activeColor);
		}
	}

    /**
     * The list is handed over through the manager's static current-playlist slot, which is filled
     * before the service is started; the intent carries only the action and the file name.
     */
    void savePlaylistToFile() {
		Intent intent = new Intent("com.ixlerel.dev17601.app613926.Audioplayer_1582966476_9f6287a80d.PlaylistManager.action.SAVE", null, this, Audioplayer_1582966476_9f6287a80d_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev17601.app613926.PlaylistManager.extra.FILENAME", "Audioplayer_1582966476_9f6287a80d_playlist.json");
		Audioplayer_1582966476_9f6287a80d_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Cancels a running lookup, drops the service reference and stops the blink timer; the
	 * services were already unbound in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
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
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1582966476_9f6287a80d_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    
	/**
	 * Creates the adapter on first use, or else swaps its playlist, then scrolls to the saved row
	 * and starts any requested track. A requested track starts only when the service is stopped,
	 * or paused on a different list, so a session already running or paused on this list is kept.
	 * autoPlayTrack is used up whether or not it plays.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
    	if (recyclerView.getAdapter() == null) {
            PlaylistAdapter pla = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audioplayer_1582966476_9f6287a80d);
            pla.setCache(cacheApi);
	        recyclerView.setAdapter(pla);
    	} else {
    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    		if (adapter != null) {
    			adapter.setPlaylist(currentPlaylist);
    		}
    	}
    	restoreListPosition();
		// Without a list or a bound service, both requests are kept so that onServiceConnected can
		// act on them.
		if ((currentPlaylist != null) && (audioService != null)) {
	    	if (autoPlayTrack >= 0) {
	    		boolean alreadyForThis = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	    		if (audioService.isStopped() || (audioService.isPaused() && !alreadyForThis)) {
	    			playTrack(autoPlayTrack);
	    		}
	    		autoPlayTrack = -1;
	    	} else if (pendingPlaylistRefresh) {
	    		boolean alreadyForThis = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	    		if (audioService.isStopped() || (audioService.isPaused() && !alreadyForThis)) {
	    			playTrack(0);
	    		}
	    	} else {
	    		return;
	    	}
	    	pendingPlaylistRefresh = false;
		}
	}
	
	/**
	 * Asks the manager to load the saved JSON file, passing the age limit as an extra; callers
	 * pass either DAY_IN_MILLIS or 0.
	 */
	private void loadPlaylist(final long maxAgeMilliSecs) {
		Intent intent = new Intent("com.ixlerel.dev17601.app613926.Audioplayer_1582966476_9f6287a80d.PlaylistManager.action.LOAD", null, this, Audioplayer_1582966476_9f6287a80d_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev17601.app613926.PlaylistManager.extra.FILENAME", "Audioplayer_1582966476_9f6287a80d_playlist.json");
		intent.putExtra("com.ixlerel.dev17601.app613926.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * A builder without tracks, carrying this screen's id, modes and owner class, goes into the
	 * manager's static slot. The intent passes the four resource array ids for the manager to fill
	 * the list and asks for a save to the same file afterwards. The refresh spinner starts at
	 * once.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlerel.dev17601.app613926.Audioplayer_1582966476_9f6287a80d.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1582966476_9f6287a80d_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audioplayer_1582966476_9f6287a80d/playlist_2";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audioplayer_1582966476_9f6287a80d_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ixlerel.dev17601.app613926.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1582966476_9f6287a80d_track_files);
		intent.putExtra("com.ixlerel.dev17601.app613926.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1582966476_9f6287a80d_track_titles);
		intent.putExtra("com.ixlerel.dev17601.app613926.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1582966476_9f6287a80d_track_descriptions);
		intent.putExtra("com.ixlerel.dev17601.app613926.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1582966476_9f6287a80d_track_types);
		intent.putExtra("com.ixlerel.dev17601.app613926.PlaylistManager.extra.FILENAME", "Audioplayer_1582966476_9f6287a80d_playlist.json");
		intent.putExtra("com.ixlerel.dev17601.app613926.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Hands the loaded playlist to the audio service, keeping the current track when the service plays the same list.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if ((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// A service list that already matches this screen's list keeps its index. For the
				// same playlist with different contents, the index is recovered below. A different
				// playlist leaves the service untouched.
				if (!servicePlaylist.matches(currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// If audio has not yet obtained the current track...
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// Try to get current track index from the playing audio item
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that the new list cannot hold, such as -1, leaves the new list's
					// own current index unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playerState = audioService.getState();
			}
			// This step is also reached when the service had no list, so a bound service with no
			// list always receives the new one.
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
		}
	}
	
	/**
	 * A named preference file that any code using the same name shares, unlike getPreferences,
	 * which the list-position methods use and which is private to this activity.
	 */
	private SharedPreferences getPrefs() {
		String prefsFileName = "com.ixlerel.dev17601.app613926." + "AudioActivity";
		return getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins. The fallbacks apply only when loadRepeatMode returns null, which
	 * happens only if getPrefs returns null, because a missing key already reads as OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException when the stored string is not a RepeatMode name.
		return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the row stored by saveListPosition, or to row 0 when nothing was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible the index is NO_POSITION, so 0 is stored instead.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (currentPlaylist != null) {
						// The player state and current track are stored next to the scroll index
						// in this activity's own preferences.
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Dialog 2 shows the track info and dialog 3 is the progress shown while a lookup runs. Both
	 * are managed dialogs, so onPrepareDialog runs each time one is shown and fills or starts it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The OK button and a cancel both clear showingTrackInfo, so a recreated
					// activity does not reopen the dialog.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
            break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
		    progress.setMessage(getString(R.string.getting_track_info));
		    progress.setIndeterminate(true);
		    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the lookup and removes dialog 3, so the
					// next showDialog(3) builds it anew. Without a running task, the cancel only
					// closes it.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(3);
					}
				}
			});
            break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * For dialog 2, each section's heading, rule and text are shown only when the field is
	 * non-empty, and an empty title falls back to track_has_no_title. For dialog 3, preparing the
	 * dialog starts the lookup: StreamMetadataTask for a live stream with an untried URL, empty
	 * stream info for other live streams, AssetMetadataTask for assets, and UrlMetadataTask for
	 * everything else.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the scroll position of the track info
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after layout, when the
							// description's height is known.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					if (isUntriedUrl(item.uri)) {
						StreamMetadataTask task = new StreamMetadataTask(new Audioplayer_1582966476_9f6287a80d_TrackInfoMetadataCallback(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
						return;
					}
					// A live stream whose URL was already tried skips the network and shows the
					// dialog from the item alone.
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				TrackInfoListener listener = new Audioplayer_1582966476_9f6287a80d_TrackInfoResultListener(this, item);
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					trackInfoTask = task;
					try {
						String fileName = item.uri;
						String folder = currentPlaylist.audioFolder;
						// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null
						// or empty folder opens "a.mp3" as it is.
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
						task.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the lookup state is cleared and a
						// fallback runnable is posted for the item instead of a metadata task.
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfo = null;
						if (handler != null) {
							handler.post(new Audioplayer_1582966476_9f6287a80d_TrackInfoFallbackRunnable(this, item));
						}
						return;
					}
				}
				UrlMetadataTask task = new UrlMetadataTask(listener);
				trackInfoTask = task;
				task.execute(item.uri);
				return;
			}
			// With no item to look up, the progress dialog is taken down and unable_to_get_track_info shown.
			if (handler != null) {
				handler.post(new Audioplayer_1582966476_9f6287a80d_TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Clears the lookup state at once, then on the handler's thread replaces the progress dialog
	 * with a freshly filled info dialog scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * With real stream info, the title gains the song title after a blank line, and the stream
	 * statistics fill trackInfoShoutcast. With no info, only the item's title and description are
	 * used. Artist, album and year are always emptied, which hides their sections. Example: item
	 * "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;
		// info is compared with StreamInfo.empty() by reference.
		if (info != null && info != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + separator + separator + info.getSongTitle()
					: item.title;
			// A non-zero info.status reads as online and zero as offline; the remaining lines
			// format the listener counts and the bitrate from the info.
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, info.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Package-level entry point to the private showTrackInfo for code outside this class.
	 */
	static void showTrackInfo(Audioplayer_1582966476_9f6287a80d activity, AudioItem item, StreamInfo info) {
		activity.showTrackInfo(item, info);
	}

	static void clearTrackInfoState(Audioplayer_1582966476_9f6287a80d activity) {
		// The finished lookup is dropped and the six fields are blanked before the caller fills them.
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;
		activity.trackInfoTitle = activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = activity.trackInfoDescription = "";
	}

	static void prepareTrackInfoDialog(Audioplayer_1582966476_9f6287a80d activity) {
		// A new dialog starts at the top; the trackInfo* fields are left alone.
		activity.trackInfoScrollY = 0;
	}

	static void refreshTrackInfoFields(Audioplayer_1582966476_9f6287a80d activity) {
		// onPrepareDialog(2) fills the dialog view from these fields when showDialog(2) runs; here
		// missing values become "" so their sections hide and "" is what the state saves.
		activity.trackInfoTitle = (activity.trackInfoTitle != null) ? activity.trackInfoTitle : "";
		activity.trackInfoArtist = (activity.trackInfoArtist != null) ? activity.trackInfoArtist : "";
		activity.trackInfoAlbum = (activity.trackInfoAlbum != null) ? activity.trackInfoAlbum : "";
		activity.trackInfoYear = (activity.trackInfoYear != null) ? activity.trackInfoYear : "";
		activity.trackInfoShoutcast = (activity.trackInfoShoutcast != null) ? activity.trackInfoShoutcast : "";
		activity.trackInfoDescription = (activity.trackInfoDescription != null) ? activity.trackInfoDescription : "";
	}

	/**
	 * A null URL counts as already tried, so a live stream without a URI goes straight to empty
	 * info.
	 */
	private boolean isUntriedUrl(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}
	
	/**
	 * refreshItem is kept only while the refresh action exists, and a spinner requested earlier
	 * starts as soon as the item is available.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // Share Icon
        if (showShareAction) {
        	MenuItem item = menu.findItem(R.id.share);
        	if (item != null) {
        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		item.setIcon(R.drawable.ic_share_black_24dp);
        	}
        } else {
        	menu.removeItem(R.id.share);
        }
        // Refresh Icon
        if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
    		if (startProgressWhenReady) {
    			startRefreshProgress();
    		}
        } else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Checks the submenu entries that match the current modes each time the menu opens; any repeat
	 * mode other than ONE_TRACK or ALL_TRACKS checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle status
        MenuItem shuffleOptionsMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleOptionsMenu != null) {
        	SubMenu submenu = shuffleOptionsMenu.getSubMenu();
        	if (submenu != null) {
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
        		MenuItem shuffleModeOptionsMenu = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
        				R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        		if (shuffleModeOptionsMenu != null) {
        			shuffleModeOptionsMenu.setChecked(true);
        		}
        	}
        }
        // Update repeat status
        MenuItem repeatOptionsMenu = menu.findItem(R.id.repeat_mode);
        if (repeatOptionsMenu != null) {
        	SubMenu submenu = repeatOptionsMenu.getSubMenu();
        	if (submenu != null) {
        		int id;
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		switch (repeatMode) {
        		case ONE_TRACK:
        			id = R.id.repeat_mode_single;
        			break;
        		case ALL_TRACKS:
        			id = R.id.repeat_mode_all;
        			break;
        		default:
        			id = R.id.repeat_mode_off;
        			break;
        		}
        		MenuItem repeatModeOptionsMenu = submenu.findItem(id);
        		if (repeatModeOptionsMenu != null) {
					repeatModeOptionsMenu.setChecked(true);
				}
        	}
        }
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for the items handled here, and the superclass sees every item reported as
	 * unhandled, including both shuffle items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The position is saved first so that refreshList can scroll back once the expanded
			// list arrives.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		// The repeat items do nothing and go to the superclass when there is no list yet.
		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		// The share text comes from the service when it has a prepared track: listening_to around
		// its now-playing text, then the URI for a remote item. Otherwise it comes from the list's
		// current item, and failing both, listening_to with the app name. Example: now-playing
		// "Song" on a remote item gives the listening_to text for Song, a space, then the URI.
		case R.id.share: {
			String text = "";
			if ((audioService != null) && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + current.uri;
				}
			} else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
				text = getNowPlayingText(currentPlaylist.getCurrentItem());
			}
			String body = (text.length() == 0)
					? getString(R.string.listening_to, AppInfo.getAppName(this, stationId)) : text;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, body);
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
	 * Request 50 returns from the write-settings screen. If writing is now allowed, the parked
	 * request is retried through requestSetSound; otherwise it is dropped.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
            	if ((pendingType != -1) && (pendingIndex != -1)) {
                    // Can retry pending request now
                    requestSetSound(pendingType, pendingIndex);
            	}
            } else {
            	// Forget pending request
            	pendingType = -1;
            	pendingIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For an expandable list, the manager's stored status decides what happens on return: EXPANDED
     * starts a new expansion, SAVED reloads the file, and any other status does nothing. The ad
     * refresh also happens only for expandable lists.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
            PlaylistStatus status = Audioplayer_1582966476_9f6287a80d_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    			return;
    		}
			if (status == PlaylistStatus.SAVED) {
            	loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
    }

    /**
     * Sets the sound once the storage permission is granted, asking for it first when needed.
     */
    private void requestSetSound(final int requestType, int index) {
    	pendingType = requestType;
    	pendingIndex = index;
    	// Without storage permission the request stays parked in pendingType and pendingIndex. Its
    	// type becomes the permission request code, so onRequestPermissionsResult knows which
    	// sound to set.
    	if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
    			showConfirmDialog(
    				getString(R.string.file_save_permission_request),
    				new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						switch (which) {
    						case DialogInterface.BUTTON_POSITIVE:
    							ActivityCompat.requestPermissions(Audioplayer_1582966476_9f6287a80d.this,
    									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
    							break;
    						default:
    							// Forget pending request
    							pendingType = -1;
    							pendingIndex = -1;
    							break;
    						}
    					}
    				},
    				new DialogInterface.OnCancelListener() {
    					@Override
    					public void onCancel(DialogInterface dialog) {
    						pendingType = -1;
    						pendingIndex = -1;
    					}
    				}
    			);
    			return;
    		}
    		ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
    		return;
    	}
    	// Already have permissions
        switch (requestType) {
        case REQUEST_SET_RINGTONE:
        	setRingtone(index, RingtoneManager.TYPE_RINGTONE);
        	break;
        case REQUEST_SET_NOTIFICATION:
        	setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        	break;
        case REQUEST_SET_ALARM:
        	setRingtone(index, RingtoneManager.TYPE_ALARM);
        	break;
        default:
        	break;
        }
        // No longer pending
    	pendingType = -1;
    	pendingIndex = -1;
    }

    /**
     * An empty result array or a denial simply drops the parked request. Both pending fields are
     * reset for every request code, including codes passed on to the superclass.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_SET_RINGTONE:
        	if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        		setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        	}
        	break;
        case REQUEST_SET_NOTIFICATION:
        	if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        		setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        	}
        	break;
        case REQUEST_SET_ALARM:
        	if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        		setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
        	}
        	break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // No longer pending
    	pendingType = -1;
    	pendingIndex = -1;
    }

    /**
     * Explains the need first; on OK it opens the system write-settings screen for this package
     * with request code 50, while any other button or a cancel drops the parked request.
     */
    private void requestWriteSettings(final int requestType, int index) {
    	// Always ask for system settings permission
        pendingType = requestType;
    	pendingIndex = index;
    	showConfirmDialog(
    		getString(R.string.write_settings_permission_request),
        	new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			switch (which){
        			case DialogInterface.BUTTON_POSITIVE:
        				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    					intent.setData(Uri.parse("package:com.ixlerel.dev17601.app613926"));
    					Audioplayer_1582966476_9f6287a80d.this.startActivityForResult(intent, 50);
    			    	break;
        			case DialogInterface.BUTTON_NEGATIVE:
        				pendingType = -1;
        		    	pendingIndex = -1;
        				break;
        			default:
        				pendingType = -1;
        		    	pendingIndex = -1;
        				break;
        			}
        		}
    		},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
			    	pendingType = -1;
			    	pendingIndex = -1;
				}
			}
    	);
    }

    /**
     * The OK and Cancel buttons share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
    		DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }
    
	/**
	 * Play gives this screen's list to the service and starts its current track; pause and stop
	 * are sent as intents. Previous and next go to the service only when it plays this list;
	 * otherwise they move the list's own cursor and redraw the rows.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Add the track id
					intent.putExtra("com.ixlerel.dev17601.app613926.extra.TRACK_INDEX", (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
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
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if  (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if  (currentPlaylist != null) {
						currentPlaylist.next(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with
				// the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing
				// a toast for each new mode.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is set and only applies the active tint; every other mode
	 * resets the shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to this list and to the service's list, reshuffling when shuffle turns on,
	 * then updates the indicator, stores the preference and shows a non-empty message as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Don't shuffle the service playlist again when it shares the order of this one
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& ((currentPlaylist == null) || !servicePlaylist.hasSameOrder(currentPlaylist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon, while ALL_TRACKS and OFF share the repeat icon and
	 * differ in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service receives the mode even when it is playing a different list from this screen.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * False when there is no service, no list, or the service holds a different list; the
	 * receiver, the buttons and the seek bar check this before acting.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) && (currentPlaylist != null) && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * One Toast is reused, so quick toggles replace its text rather than queuing a new toast each
	 * time.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a click on a row that is no longer attached, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
	}

	/**
	 * Moves the list's cursor, then, if the adapter has an item at that index and a service is
	 * bound, hands over the list and sends a play intent with the index. When serviceBound is
	 * still false, the same intent is used to bind, and onServiceConnected refreshes the UI.
	 */
	private void playTrack(int index) {
		if  (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
    	if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(currentPlaylist);
			audioService.errorCount = 0;
			audioService.setResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlerel.dev17601.app613926.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Dropping the cached title view lets refreshPlaybackUi overwrite the title with the
			// new track's text.
			trackTitleView = null;
		    if (!serviceBound) {
				serviceBinding = true;
			    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			    return;
			}
			refreshPlaybackUi();
    	}
	}
	
	/**
	 * Before the menu exists, the request is stored in startProgressWhenReady and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Looks the seek bar up again. When the service plays this list, it sets the bar's max to the
	 * duration, updates the position and the labels, restarts polling if playing and installs a
	 * seek listener. Otherwise it shows the idle state with no_track.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when no title view is cached, no title is set,
					// or the title shows no_track, so an error or status message stays.
					if ((trackTitleView == null) ||
							(statusText == null) || 
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					// A position of -1 shows as 0 on the bar and 0:00 on the label; a duration of
					// -1 likewise shows as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// Polling restarts only while playing; progressUpdater then reschedules
						// itself each second.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service still plays this list; the
				// label follows the drag whenever a service is bound.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
	
					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}
	
					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				// No playback
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Finds the seek bar if it is not cached, then zeroes the bar and the label.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is reported and the
	 * service plays this list, so a service playing another list leaves play visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * statusText is updated even when no view exists, so later checks against no_track see the
	 * intended text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
	        trackTitleView.setText(text);
        }
	}
	
	private void setCurrentTime(String s) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(s);
		}
	}
	
	private void setTotalTime(String s) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(s);
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
    
    /**
     * Acts only once setCurrentTime has found the label; before that, the timer is left running.
     */
    private void resetBlink() {
    	if ((blinkTimer != null) && (timeCurrentView != null)) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
    }

	/**
	 * Group ids choose the action in onContextItemSelected, and the item id carries the row
	 * position: 6 for track info, 1 for ringtone (only on devices with a phone radio), 2 for
	 * notification, 3 for alarm and 4 for share.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, int position) {
		if ((currentPlaylist != null) && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * The item id is the row position, and -1 goes to the superclass. Groups 1 to 6 come from
	 * onCreateItemContextMenu; groups 11 to 19 handle cache and playback actions for the row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		// Ringtone, notification and alarm first need permission to write system settings; without
		// it, requestWriteSettings parks the request and asks the user.
		case 1:
			if (ringtoneEnabled) {
                if (canWriteSettings()) {
	            	requestSetSound(REQUEST_SET_RINGTONE, index);
                } else {
                	requestWriteSettings(REQUEST_SET_RINGTONE, index);
                }
            }
			break;
		case 2:
			if (notificationEnabled) {
                if (canWriteSettings()) {
                	requestSetSound(REQUEST_SET_NOTIFICATION, index);
                } else {
                	requestWriteSettings(REQUEST_SET_NOTIFICATION, index);
                }
            }
			break;
		case 3:
			if (alarmEnabled) {
                if (canWriteSettings()) {
                	requestSetSound(REQUEST_SET_ALARM, index);
                } else {
                	requestWriteSettings(REQUEST_SET_ALARM, index);
                }
            }
			break;
		case 4:
			if (shareEnabled) {
				Intent intent = null;
				if (currentPlaylist != null) {
					AudioItem i = currentPlaylist.getItem(index);
					if (i != null) {
						String text = getNowPlayingText(i);
						String body = (text.length() == 0)
								? getString(R.string.listening_to, AppInfo.getAppName(this, stationId)) : text;
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, body);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();		
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 6:
			if (currentPlaylist != null) {
				AudioItem i = currentPlaylist.getItem(index);
				if (i != null) {
					gettingTrackInfo = i;
					showDialog(3);
				}
			}
			break;
		// For a remote item that is not a live stream, the cache is asked to download it with a
		// pending play intent attached. That intent names the track, the list, the manager prefix
		// and a pending load intent. Without a bound cache, the same request goes out as a
		// DOWNLOAD intent with AUTOPLAY set.
		case 11:	
		{
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(index);
				if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
					// Play it from cache when cached
					final int reqCode = RequestCodes.next();
					Playlist playlist = currentPlaylist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.ixlerel.dev17601.app613926.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.ixlerel.dev17601.app613926.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.ixlerel.dev17601.app613926.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra("com.ixlerel.dev17601.app613926.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.ixlerel.dev17601.app613926.extra.PLAYLIST_MANAGER_PREFIX",
							Audioplayer_1582966476_9f6287a80d_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.ixlerel.dev17601.app613926.extra.TITLE", title);
					}
					Intent loadIntent = Audioplayer_1582966476_9f6287a80d_PlaylistManager.buildLoadIntent(this, "Audioplayer_1582966476_9f6287a80d_playlist.json");
					playIntent.putExtra("com.ixlerel.dev17601.app613926.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent playTrackIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
					if (playTrackIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, playTrackIntent);
						} else {
							Intent i = new Intent("com.ixlerel.dev17601.app613926.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.ixlerel.dev17601.app613926.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.ixlerel.dev17601.app613926.extra.AUTOPLAY", true);
							i.putExtra("com.ixlerel.dev17601.app613926.extra.AUTOPLAY_INTENT", playTrackIntent);
							startService(i);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		break;
		// Group 12 downloads a remote item that is not a live stream, without autoplay, either
		// directly or through a DOWNLOAD intent.
		case 12:	
		{
			if (currentPlaylist != null) {
				AudioItem i = currentPlaylist.getItem(index);
				if (i != null && i.isRemote() && !i.trackType.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(i.uri);
					} else {
						Intent intent = new Intent("com.ixlerel.dev17601.app613926.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlerel.dev17601.app613926.extra.FROM_URI", i.uri);
						intent.putExtra("com.ixlerel.dev17601.app613926.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
		}
		break;
		// Cancelling a download needs a bound cache service; otherwise nothing happens.
		case 13:
		{
			if ((currentPlaylist != null) && (audioCacheService != null)) {
				AudioItem i = currentPlaylist.getItem(index);
				if (i != null) {
					audioCacheService.cancelDownload(i.uri);
				}
			}
		}
		break;
		case 14:
		case 15:
		{
			playTrack(index);
		}
		break;
		// Pause and stop act only on the row that is current in the list the service is playing.
		case 16:
		{
			if ((audioService != null) && (currentPlaylist != null)
					&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
				audioService.errorCount = 0;
				audioService.setResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		break;
		case 17:
		{
			if ((audioService != null) && (currentPlaylist != null)
					&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
				audioService.errorCount = 0;
				audioService.setResume(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		break;
		// Restarts from the beginning. For the row playing in the service, it seeks to 0 and
		// stores 0 as the saved position; for any other row, only the saved position is reset,
		// which needs the cache. The rows are redrawn only if something changed.
		case 18:
		{
			if ((audioService != null) && (currentPlaylist != null)) {
				boolean changed = false;
				if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
					audioService.errorCount = 0;
					audioService.setResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.savePosition(currentPlaylist.getItemUri(index), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.savePosition(currentPlaylist.getItemUri(index), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		break;
		// Deletes the cached copy, either directly or through a DELETE intent when the cache is
		// not bound.
		case 19:
		{
			if (currentPlaylist != null) {
                AudioItem i = currentPlaylist.getItem(index);
                if (i != null) {
                	if (audioCacheService == null) {
						Intent intent = new Intent("com.ixlerel.dev17601.app613926.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlerel.dev17601.app613926.extra.FROM_URI", i.uri);
						startService(intent);
                	} else {
                		audioCacheService.delete(i.uri);
                	}
                }
			}
		}
		break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Details follow the title in parentheses in the order artist, album, year, skipping empty
	 * ones. An item without a title falls back to its URI alone, and one with neither gives an
	 * empty string.
	 */
	private String getNowPlayingText(AudioItem i) {
		String text = "";
		if (i != null) {
			String title = i.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = i.artist;
				String album = i.album;
				String year = i.year;
				boolean hasArtist = (artist != null && (artist.length() > 0));
				boolean hasAlbum = (album != null && (album.length() > 0));
				boolean hasYear = (year != null && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				if (i.isRemote()) {
					text = ((title.length() > 0) ? title + " " : title) + i.uri;
				} else {
					text = title;
				}
			} else if ((i.uri != null) && (i.uri.length() > 0)) {
				text = i.uri; 
			}
		}
		// A non-empty result is wrapped in the listening_to string. For example, title "Song",
		// artist "A" and year "1999" give "Song (A, 1999)" inside it; a web link also gets its URI
		// appended after a space.
		return (text.length() == 0) ? text : getString(R.string.listening_to, text);
	}

	/**
	 * Checks run in order: external storage mounted, a list present, a valid item, not a live
	 * stream, and a phone radio when setting a ringtone; each failure shows a toast. On success
	 * the item, the audio folder and the type go to SetRingtoneService.
	 */
	private void setRingtone(final int index, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (currentPlaylist != null) {
				AudioItem item;
				if (currentPlaylist.isValidIndex(index)) {
					item = currentPlaylist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
			        	Toast.makeText(
			        			this,
			        			getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
			        			Toast.LENGTH_LONG).show();
			        	return;
					}
					// Check phone service
					if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlerel.dev17601.app613926.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixlerel.dev17601.app613926.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.audioFolder);
					intent.putExtra("com.ixlerel.dev17601.app613926.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
        	Toast.makeText(
        			this,
        			getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
        			Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps only the three RingtoneManager types used here and throws IllegalArgumentException for
	 * any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringResId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringResId);
	}

	/**
	 * True only with a bound cache, a non-empty file name, and a file that exists at the cache
	 * path.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}
	
	/**
	 * Brings the cache status of the playlist items in line with the cache preferences and the player state.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by cacheConnection before execute; doInBackground reads the activity's fields from
		 * the worker thread.
		 */
		Audioplayer_1582966476_9f6287a80d activity;
		
		/**
		 * Returns a Boolean in an Object telling whether any cache entry changed. With a service
		 * bound, entries are also reconciled with what is playing; without one, only cached and
		 * DOWNLOADED entries are checked against the files.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if ((activity.currentPlaylist != null) && (activity.audioCacheService != null)) {
				boolean cacheEnabled = NetworkUtil.isCacheEnabled();
				boolean autoDownload = NetworkUtil.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another list is playing, the current item is AudioItem.empty(), and the
					// isPlayingThisPlaylist checks below keep the playing statuses from being set.
					AudioItem currentAudioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.currentPlaylist.size();
					for (int n = 0; (n < size) && !isCancelled(); n++) {
						AudioItem i = activity.currentPlaylist.getItem(n);
						if (i != null) {
							final String fromUri = i.uri;
							boolean isCurrentAudioItem = i.isSameAs(currentAudioItem);
							if (activity.audioCacheService.contains(fromUri)) {
								CacheItem c = activity.audioCacheService.getItem(fromUri);
								// A cached entry stays cached only when caching is on and its file
								// exists. An uncached DOWNLOADED entry becomes cached under the
								// same test, or else its status resets to NONE. Example: caching
								// off with the file present clears the cached flag.
								if (c.cached) {
									if (!(cacheEnabled && activity.isCachedFilePresent(c.fileName))) {
										activity.audioCacheService.setCached(fromUri, false);
										changed = true;
									}
								} else if (c.status == CacheItem.Status.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFilePresent(c.fileName)) {
										activity.audioCacheService.setCached(fromUri, true);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								
								CacheItem.Status status = c.status;
								// Do autodownload if queued
								if (autoDownload && (status == CacheItem.Status.QUEUED)) {
									if (i.isRemote() && !i.trackType.isLiveStream()) {
										activity.audioCacheService.download(i.uri);
									}
								} else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
										&& (!isPlayingThisPlaylist || !isCurrentAudioItem)) {
									// Handle unfinished playing/streaming
									activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// Need to set track status to playing/paused for the currently playing item
							if (isPlayingThisPlaylist && isCurrentAudioItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int size = activity.currentPlaylist.size();
					for (int n = 0; (n < size) && !isCancelled(); n++) {
						AudioItem i = activity.currentPlaylist.getItem(n);
	    				if (i != null) {
	    					String fromUri = i.uri;
							if (activity.audioCacheService.contains(fromUri)) {
								CacheItem c = activity.audioCacheService.getItem(fromUri);
								if (c.cached) {
									if (cacheEnabled && activity.isCachedFilePresent(c.fileName)) {
										continue;
									}
									activity.audioCacheService.setCached(fromUri, false);
								} else {
									if (c.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFilePresent(c.fileName)) {
										activity.audioCacheService.setCached(fromUri, true);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The rows are redrawn only when the task finished uncancelled, something changed, and
			// the list view still exists.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				// Update track statuses
		    	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
    			}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}// class CacheSyncTask

	/**
	 * Before API 23 (M), the write-settings permission comes with installation, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

    /**
     * Assumes a phone radio when no TelephonyManager is available; otherwise a phone type of NONE
     * means there is none.
     */
    private boolean hasPhoneService() {
    	boolean hasPhoneService = true;
    	TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	if (tm != null) {
	        hasPhoneService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    	}
    	return hasPhoneService;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only and other states return false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}// class Audioplayer_1582966476_9f6287a80d
