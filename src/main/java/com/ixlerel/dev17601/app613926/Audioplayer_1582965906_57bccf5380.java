/*
 * Player screen that lists one playlist and hands playback to AudioService. onCreate chooses the
 * source. An expandable list is loaded by its PlaylistManager service, or taken from the manager
 * in onStart if it is already held, and if no stored copy exists a NOT_LOADED broadcast leads to
 * expandPlaylist. Otherwise the list is built at once from resource arrays. onStart registers the
 * receiver and binds the service and onStop undoes both, so audioService is set only while the
 * screen is started and connected. Track info moves through fields: a row menu sets
 * gettingTrackInfo and shows dialog 3, whose onPrepareDialog starts a lookup. Its result fills the
 * trackInfo* fields and swaps dialog 3 for dialog 2, and those fields survive recreation through
 * the saved state.
 */
package com.ixlerel.dev17601.app613926;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Player screen for playlist_1. The playlist is loaded, or expanded and saved, by its
 * PlaylistManager; a tapped row is played by AudioService, and the row menu shows the track's
 * info (dialog 3 while it is fetched, then dialog 2). The music controls show the track playing
 * and send play, pause, previous and next to AudioService.
 */
public class Audioplayer_1582965906_57bccf5380 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

	/**
	 * Set as the id of every playlist this screen builds, which is the id AudioService compares
	 * for a PLAY that names a playlist.
	 */
	private static final String PLAYLIST_ID = "Audioplayer_1582965906_57bccf5380/playlist_1";
	private static final String PLAYLIST_FILE = "Audioplayer_1582965906_57bccf5380_playlist.json";
	/**
	 * Passed to the manager's load intent as EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long PLAYLIST_MAX_AGE_MS = DateUtils.DAY_IN_MILLIS;

	private static final String SHOWING_TRACK_INFO_STATE = "showingTrackInfo";
	private static final String TRACK_INFO_TITLE_STATE = "trackInfoTitle";
	private static final String TRACK_INFO_ARTIST_STATE = "trackInfoArtist";
	private static final String TRACK_INFO_ALBUM_STATE = "trackInfoAlbum";
	private static final String TRACK_INFO_YEAR_STATE = "trackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_STATE = "trackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_STATE = "trackInfoDescription";
	private static final String LAST_BAD_HTML_STATE = "lastBadHtml";
	/**
	 * Keys for the lookup state saved in onSaveInstanceState and read back in onCreate.
	 */
	private static final String GETTING_TRACK_INFO_STATE = "gettingTrackInfo";

	private static final AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

	/**
	 * The trackInfo* fields hold the text of dialog 2; they are package-private so the TrackInfo*
	 * helpers and the lookup paths can fill them.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showTrackInfo until dialog 2 is closed by OK or cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * Uri of a stream whose status page failed; a lookup for the same uri skips the network and
	 * shows empty stream info.
	 */
	volatile String lastBadHtml;
	/**
	 * The item that dialog 3 is fetching info for; it is cleared by a cancel or by clearTrackInfo.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running lookup; it is cancelled when dialog 3 is cancelled or the screen is destroyed.
	 */
	MetadataTask trackInfoTask;

	/**
	 * Created on the UI thread; the lookup results posted to it are dropped in onDestroy.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private RecyclerView recyclerView;
	private View trackInfoView;
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * Holds the bindService result, so onStop unbinds only a bind that succeeded.
	 */
	private boolean serviceBound;

	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service, so this screen calls its methods
			// directly instead of sending intents for queries.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// The title comes from the service only when it holds this screen's playlist;
			// otherwise "No track" stays.
			if (isCurrentlyPlaying()) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			updatePlayPauseButtons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audioplayer_1582965906_57bccf5380_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
					|| Audioplayer_1582965906_57bccf5380_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				// Both a load and an expand end with the manager holding the list, so the screen
				// reads it from there.
				showPlaylist(Audioplayer_1582965906_57bccf5380_PlaylistManager.getCurrentPlaylist());
			} else if (Audioplayer_1582965906_57bccf5380_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// No stored playlist could be loaded, so the screen builds it from the resource
				// arrays instead.
				expandPlaylist();
			} else if ("com.ixlerel.dev17601.app613926.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				if (isCurrentlyPlaying()) {
					setTrackTitle(intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.NOW_PLAYING_TEXT"));
				}
			} else if ("com.ixlerel.dev17601.app613926.broadcast.STATE_CHANGED".equals(action)) {
				updatePlayPauseButtons();
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1582965906_57bccf5380_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1582965906_57bccf5380_activity_title);
		((ViewStub) findViewById(R.id.music_controls)).inflate();
		// Shuffle and repeat are the other screens' modes; this screen plays its list in order.
		findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
		findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
		// The icons are black; they take the title's colour from the controls' dark theme.
		int color = ((TextView) findViewById(R.id.track_title)).getCurrentTextColor();
		// The four controls get the same tint and all route to onClick.
		for (int id : new int[]{R.id.prev, R.id.play, R.id.pause, R.id.next}) {
			ImageView button = (ImageView) findViewById(id);
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			button.setOnClickListener(this);
		}
		// Shows "No track" until the service connects and reports its text.
		setTrackTitle(null);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Restores the info dialog's text and lookup state after a recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE);
			// Restored before the managed dialogs are, so a restored dialog 3 looks it up again.
			gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
		}

		// Expandable lists go through the manager and its file; any other list is built here at
		// once.
		if (Playlist.isExpandable(this, R.array.Audioplayer_1582965906_57bccf5380_track_types, R.array.Audioplayer_1582965906_57bccf5380_track_files)) {
			// A playlist the manager already holds in this process is taken in onStart.
			if (!hasManagedPlaylist()) {
				// The manager loads PLAYLIST_FILE and answers with a LOADED or NOT_LOADED
				// broadcast.
				Intent loadIntent = Audioplayer_1582965906_57bccf5380_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
				loadIntent.putExtra(Audioplayer_1582965906_57bccf5380_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MS);
				startService(loadIntent);
			}
		} else {
			// This path never goes through the manager, so hasManagedPlaylist stays false for it.
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this).addTracks(this,
					R.array.Audioplayer_1582965906_57bccf5380_track_files,
					R.array.Audioplayer_1582965906_57bccf5380_track_titles,
					R.array.Audioplayer_1582965906_57bccf5380_track_descriptions,
					R.array.Audioplayer_1582965906_57bccf5380_track_types);
			// The id lets AudioService and isSamePlaylist compare this list with the one it plays.
			expander.id = PLAYLIST_ID;
			showPlaylist(expander.build());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter(Audioplayer_1582965906_57bccf5380_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1582965906_57bccf5380_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1582965906_57bccf5380_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction("com.ixlerel.dev17601.app613926.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.ixlerel.dev17601.app613926.broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(receiver, filter);
		// BIND_AUTO_CREATE creates the service if needed; onBind returns the ServiceBinder that
		// onServiceConnected unwraps.
		serviceBound = bindService(new Intent("com.ixlerel.dev17601.app613926.audio.action.START", null, this, AudioService.class),
				playerConnection, Context.BIND_AUTO_CREATE);
		// Covers a recreation, and a load that finished while this screen was stopped.
		if (playlist == null && hasManagedPlaylist()) {
			// A playlist loaded while the receiver was unregistered would otherwise never be
			// shown.
			showPlaylist(Audioplayer_1582965906_57bccf5380_PlaylistManager.getCurrentPlaylist());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unregistered here because onStart registers the receiver again on every start.
		broadcastManager.unregisterReceiver(receiver);
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
		}
		// Cleared by hand, because unbinding does not call onServiceDisconnected.
		audioService = null;
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			// Cancelled so no result arrives for a destroyed screen.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// Drops posted lookup results that would otherwise open dialogs on a destroyed screen.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);
		outState.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
		outState.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
		outState.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
		outState.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_STATE, trackInfoDescription);
		outState.putString(LAST_BAD_HTML_STATE, lastBadHtml);
		// The item is saved as a Parcelable so a restored dialog 3 can start its lookup again.
		outState.putParcelable(GETTING_TRACK_INFO_STATE, gettingTrackInfo);
	}

	/** A non-empty playlist is held by the manager (loaded or expanded in this process). */
	private boolean hasManagedPlaylist() {
		Playlist current = Audioplayer_1582965906_57bccf5380_PlaylistManager.getCurrentPlaylist();
		// The empty seed from expandPlaylist does not count, so onStart waits for the EXPANDED
		// broadcast instead of showing an empty list.
		return current != null && current.size() > 0;
	}

	/** No stored playlist: seed the manager with an empty one and expand it from the arrays. */
	private void expandPlaylist() {
		// An empty playlist that carries only the id.
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(this);
		seed.id = PLAYLIST_ID;
		// The manager holds the seed before expanding starts, so the expanded list is built on a
		// playlist with this id.
		Audioplayer_1582965906_57bccf5380_PlaylistManager.setCurrentPlaylist(seed.build());
		Intent intent = new Intent(Audioplayer_1582965906_57bccf5380_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1582965906_57bccf5380_PlaylistManager.class);
		intent.putExtra(Audioplayer_1582965906_57bccf5380_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_1582965906_57bccf5380_track_files);
		intent.putExtra(Audioplayer_1582965906_57bccf5380_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audioplayer_1582965906_57bccf5380_track_titles);
		intent.putExtra(Audioplayer_1582965906_57bccf5380_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1582965906_57bccf5380_track_descriptions);
		intent.putExtra(Audioplayer_1582965906_57bccf5380_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1582965906_57bccf5380_track_types);
		intent.putExtra(Audioplayer_1582965906_57bccf5380_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		// Saving to PLAYLIST_FILE lets the next launch load the list instead of expanding it
		// again.
		intent.putExtra(Audioplayer_1582965906_57bccf5380_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showPlaylist(Playlist newPlaylist) {
		// A broadcast can arrive while the manager holds no playlist; that case is ignored.
		if (newPlaylist == null) {
			return;
		}
		playlist = newPlaylist;
		// The adapter is created once, and later lists are swapped into it.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1582965906_57bccf5380));
		} else {
			adapter.setPlaylist(playlist);
		}
	}

	/** Shows the track playing above the controls; null or empty shows "No track". */
	private void setTrackTitle(String text) {
		((TextView) findViewById(R.id.track_title)).setText(text != null && text.length() > 0 ? text : getString(R.string.no_track));
	}

	/** The service is bound and holds this screen's playlist. */
	private boolean isCurrentlyPlaying() {
		// Comparing playlists, not just checking the bind, keeps this screen from showing or
		// controlling another screen's playback.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** Pause shows while this playlist plays or prepares, play otherwise. */
	private void updatePlayPauseButtons() {
		// Preparing counts as playing, so pause shows while a track buffers.
		boolean playing = isCurrentlyPlaying() && (audioService.isPlaying() || audioService.getState() == AudioService.State.Preparing);
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/** Play (re)starts the list's current track; pause, previous and next act on this playlist only. */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.play) {
			if (playlist != null) {
				// After the end of the list the index is -1, and Math.max restarts it at track 0.
				onItemClick(Math.max(0, playlist.getCurrentIndex()));
			}
		} else if (isCurrentlyPlaying()) {
			String action = id == R.id.pause ? audioService.getPauseAction()
					: id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
			startService(new Intent(action, null, this, AudioService.class));
		}
	}

	@Override
	public void onItemClick(int position) {
		// Needs a bound service, because the playlist is handed to it directly.
		if (audioService == null || playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		// The playlist is handed over first, so the PLAY below carries only an index and
		// handlePlay never takes its load branch.
		audioService.setPlaylist(playlist);
		// Resets the failure count so playbackFailed can try every track again.
		audioService.errorCount = 0;
		startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
				.putExtra("com.ixlerel.dev17601.app613926.extra.TRACK_INDEX", position));
		// Shows the tapped title at once; the service's NOW_PLAYING_TEXT broadcast replaces it
		// later.
		setTrackTitle(getString(R.string.listening_to, playlist.getItem(position).title));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The item id is the row position, which onContextItemSelected reads back.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The index is checked again because the playlist may have been swapped while the menu was
		// open.
		if (item.getGroupId() == 6 && playlist != null && playlist.isValidIndex(item.getItemId())) {
			gettingTrackInfo = playlist.getItem(item.getItemId());
			// showDialog(3) creates the dialog the first time and then calls onPrepareDialog,
			// which starts the lookup.
			showDialog(3);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			// Kept in a field so updateTrackInfoViews and prepareTrackInfo can reach the views; it
			// is inflated only when dialog 2 is created.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing dialog 2 ends the state that onSaveInstanceState records.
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
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// No late result opens the info dialog after a cancel.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
					}
					trackInfoTask = null;
					gettingTrackInfo = null;
					// Removed rather than dismissed, so the next showDialog(3) builds it again.
					removeDialog(3);
				}
			});
			return progress;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs on every showDialog, so dialog 2 is refilled and a new lookup
		// starts each time.
		if (id == 2) {
			updateTrackInfoViews();
		} else if (id == 3) {
			startTrackInfoLookup();
		}
	}

	/**
	 * Runs on every showDialog(3) (and when a restored dialog 3 is prepared). Results come back
	 * through the TrackInfo* helpers; a result known at once is posted, because dialog 3 is still
	 * being shown here.
	 */
	private void startTrackInfoLookup() {
		// A final copy, because the posted runnable needs it after gettingTrackInfo may be
		// cleared.
		final AudioItem item = gettingTrackInfo;
		if (item == null) {
			// No item, as in a restored dialog 3 with nothing to look up, ends in the error path.
			handler.post(new TrackInfoErrorRunnable(this));
		} else if (item.trackType.isLiveStream()) {
			if (!item.uri.equals(lastBadHtml)) {
				StreamMetadataTask task = new StreamMetadataTask(new TrackInfoMetadataCallback(this, item));
				trackInfoTask = task;
				task.execute(item.uri);
			} else {
				// this stream's status page failed last time
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Empty stream info leaves only the title and description in dialog 2.
						showTrackInfo(item, StreamInfo.empty());
					}
				});
			}
		} else if (item.isAsset()) {
			// The same folder rule as AudioService.setDataSource, so the tags come from the file
			// that plays.
			String folder = playlist != null ? playlist.audioFolder : null;
			String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
			try {
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				AssetMetadataTask task = new AssetMetadataTask(new TrackInfoResultListener(this, item));
				trackInfoTask = task;
				task.execute(descriptor);
			} catch (IOException e) {
				// An asset that cannot be opened still gets dialog 2 with its title and
				// description.
				handler.post(new TrackInfoFallbackRunnable(this, item));
			}
		} else if (item.isRemote()) {
			// A remote file is read through its URL.
			UrlMetadataTask task = new UrlMetadataTask(new TrackInfoResultListener(this, item));
			trackInfoTask = task;
			task.execute(item.uri);
		} else {
			// nothing to read tags from: title and description only
			handler.post(new TrackInfoFallbackRunnable(this, item));
		}
	}

	/** Shows a live stream's info: the song playing after the item's title, and the server's figures. */
	void showTrackInfo(AudioItem item, StreamInfo info) {
		// Also clears trackInfoTask and gettingTrackInfo, which marks the lookup as finished.
		clearTrackInfo();
		trackInfoTitle = item.title;
		// Compared by identity with the shared empty value, which stands for "no stream data".
		if (info != StreamInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				// For example, item title "Radio" and song "Song" give "Radio", a blank line, then
				// "Song".
				trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
			}
			// Any non-zero status reads as online.
			trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		trackInfoDescription = item.description;
		prepareTrackInfo();
		// Dialog 3 is removed before dialog 2 is shown, whose onPrepareDialog fills it from the
		// fields set above.
		removeDialog(3);
		// Set before showDialog so a recreation during the dialog records it.
		showingTrackInfo = true;
		showDialog(2);
	}

	/** Blanks the info fields and forgets the lookup. */
	void clearTrackInfo() {
		// Empty strings, not null, so every section starts hidden.
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	/** Scrolls the info dialog back to the top for the next track; the fields are left alone. */
	void prepareTrackInfo() {
		if (trackInfoView != null) {
			trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
		}
	}

	/** Fills the info dialog from the fields; a section with no text is hidden. */
	void updateTrackInfoViews() {
		// Nothing to fill until dialog 2 has been created once.
		if (trackInfoView == null) {
			return;
		}
		TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
		// An empty title shows a placeholder instead of a blank line.
		titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
	}

	private void showSection(int headingId, int lineId, int textId, String text) {
		// The heading, the divider line and the text are shown or hidden together.
		int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}
}
