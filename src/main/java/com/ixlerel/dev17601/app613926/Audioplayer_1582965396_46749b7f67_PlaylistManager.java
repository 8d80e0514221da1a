/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and records each phase
 * as a PlaylistStatus both in a field and in private SharedPreferences, so other components can
 * query it through the static isLoading, isSaving and isExpanding helpers. onHandleIntent
 * dispatches by action. A load reads a file through Playlist.PlaylistLoader and checks its age. An
 * expand merges string-array resources into the statically held playlist through
 * Playlist.PlaylistExpander. A save writes that static playlist out. Results go out as local
 * broadcasts carrying a filename, playlist id or status name, while the playlist object itself
 * passes through the static loadedPlaylist field. Cancel is handled on the main thread in
 * onStartCommand by flagging and cancelling the current loader or expander, and the worker checks
 * for this after its step returns.
 */
package com.ixlerel.dev17601.app613926;

import static com.ixlerel.dev17601.app613926.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582965396_46749b7f67_PlaylistManager extends IntentService {

	/**
	 * Actions run by onHandleIntent; ACTION_CANCEL is also acted on earlier, in onStartCommand.
	 */
	private static final String ACTION_SAVE = "com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.ixlerel.dev17601.app613926.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev17601.app613926.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev17601.app613926.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixlerel.dev17601.app613926.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev17601.app613926.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev17601.app613926.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev17601.app613926.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev17601.app613926.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev17601.app613926.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preference key under which setStatus stores the status name.
	 */
	private static final String KEY_STATUS = "STATUS";

	private static final String PREFS_NAME = "com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager";

	/**
	 * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String ACTION_PLAYLIST_SAVED = "com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED = "com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so it outlives a single service instance; it links a load to a later expand or save,
	 * and to readers of getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Set only by the cancel action and read by the load and expand branches after their work
	 * step.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Equals the common start of each ACTION_ constant; the EXTRA_ keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager.";
	}

	/**
	 * Max age 0 means loadPlaylist accepts any age; the one-day default in onHandleIntent applies
	 * only when this extra is absent.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582965396_46749b7f67_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audioplayer_1582965396_46749b7f67_PlaylistManager() {
		super(Audioplayer_1582965396_46749b7f67_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created once per service instance before any intent is handled; all broadcast helpers
		// use it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING, so a write in progress is not
		// marked cancelled; a running or waiting expander is cancelled whatever the status.
		if (status != SAVING) {
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
				loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isWaiting())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so a caller of getStatus on another thread sees the new
		// value once this returns.
		saveStatus(KEY_STATUS, status);
	}

	/**
	 * Returns UNKNOWN if nothing was ever stored. Because the value persists, the status left by
	 * an earlier run is reported until overwritten, and valueOf throws if the stored name matches
	 * no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_STATUS)) {
			String name = prefs.getString(KEY_STATUS, UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving for these two queries.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == LOADING) || (status == EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == SAVING) || (status == EXPANDING);
	}

	/**
	 * Returns null when the playlist is stale, missing or unreadable, and sets the matching
	 * status. With maxAgeMillis 86400000 and timestamp 25 h before the start, age is 90000000, so
	 * the result is STALE. A negative age, meaning timestamp is after the start, is also STALE. A
	 * maxAgeMillis of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Stored in the field before loading so a cancel from onStartCommand can mark it.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {

			try {
				// The start time is taken before load, so time spent loading does not add to the
				// age.
				long started = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader reports failed or cancelled, nothing is built and the status
				// stays LOADING.
				if (!loader.isFailed() && !loader.isCancelled()) {
					long age = started - loader.timestamp;
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						this.setStatus(STALE);
					} else {
						result = loader.buildPlaylist(this);
						this.setStatus(FRESH);
						// AudioService is told before onHandleIntent broadcasts the load.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(ERROR_LOADING);
			}

		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, or a null or empty filename, ends at ERROR_SAVING with an error
		// broadcast and no write.
		if (playlist == null || TextUtils.isEmpty(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(SAVING);

		// Replaces the loader field so a cancel during the save reaches this loader; success is
		// assumed when save returns without throwing.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Holds the result of the last successful load or expand, across service instances.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	// == IntentService methods == //////////////////////////////////////////////////////////////////////////////////////

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handling here just for the cancel action, the rest in onHandleIntent
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread because intents passed to onHandleIntent
			// queue behind the running one and would arrive only after the work finished.
			if (ACTION_CANCEL.equals(action)) {
				// cancel user initiated action
				this.cancelled = true;

				// loading or saving
				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
				// expanding
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still queued, so it also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a missing filename then
				// moves it to ERROR_LOADING.
				setStatus(LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A null or empty filename skips loading and sends an error broadcast.
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// A cancelled loader or expander counts as a cancel, like the flag.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((this.expander != null) && this.expander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {

						// the playlist itself is shared through a static field, the broadcast only carries its id
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before sending, so a receiver calling
							// getLoadedPlaylist gets this playlist.
							Audioplayer_1582965396_46749b7f67_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
						// loader failed without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);

				// Expands whatever the last load or expand left; with none, the status becomes
				// ERROR_EXPANDING and the error carries no id.
				Playlist expandPlaylist = Audioplayer_1582965396_46749b7f67_PlaylistManager.getLoadedPlaylist();
				if (expandPlaylist != null) {
					final String playlistId = expandPlaylist.id;

					// All four ids should be supplied; a missing one reads as 0, which is never a
					// valid resource id, so getStringArray would throw.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; if the flag is set, savePlaylist then
					// rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(expandFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// A cancel flagged before this point stops the expand before any resources are
					// read.
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, expandPlaylist.id);
						return;
					} else if (expandPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {

							// Stored in the field before expanding so a cancel from onStartCommand
							// can reach it.
							expander = new Playlist.PlaylistExpander(expandPlaylist.id, expandPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Seeds the expander with the current playlist's arrays before
								// expand combines them with the resource arrays.
								expander.files = expandPlaylist.files;
								expander.titles = expandPlaylist.titles;
								expander.descriptions = expandPlaylist.descriptions;
								expander.trackTypes = expandPlaylist.trackTypes;

								Playlist tempPlaylist = expander.expand(files, titles, descs, trackTypes).build();
								if (tempPlaylist != null) {
									expandedPlaylist = tempPlaylist;
								}
							}
						}
					}

					// Checked after expand returns, since a cancel may arrive while it runs.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(EXPANDED);

							// AudioService gets the expanded playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Later save and expand intents now work on the expanded playlist.
								Audioplayer_1582965396_46749b7f67_PlaylistManager.setLoadedPlaylist(expandedPlaylist); // overwrite previously loaded
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs after the broadcast, moving the status from EXPANDED
							// to SAVING, then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, expandFilename);
							}
						} else {
							setStatus(ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);

				// Saves the playlist from the last load or expand; if there is none, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = Audioplayer_1582965396_46749b7f67_PlaylistManager.getLoadedPlaylist();

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// already handled in onStartCommand
			}
		}
	}
}
