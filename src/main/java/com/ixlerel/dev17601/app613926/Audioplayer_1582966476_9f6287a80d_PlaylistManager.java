/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are handled at once on the main thread in onStartCommand. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can poll it through the static readStatus helpers. Outcomes go out as local
 * broadcasts carrying filename, playlist id or status extras. The loaded or expanded playlist is
 * kept in a static field that expand and save start from, so a load or setCurrentPlaylist must
 * come first.
 */
package com.ixlerel.dev17601.app613926;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582966476_9f6287a80d_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.ixlerel.dev17601.app613926.Audioplayer_1582966476_9f6287a80d.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Names the SharedPreferences file that holds the status; it is the action prefix without its
     * trailing dot.
     */
    private static final String SAVE_PREFIX = "com.ixlerel.dev17601.app613926.Audioplayer_1582966476_9f6287a80d.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    protected static final String BROADCAST_PREFIX = SAVE_PREFIX + ".broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * The EXPANDED and SAVED actions are built from ACTION_PREFIX rather than BROADCAST_PREFIX, so
     * their text differs in form from the other three; receivers must use these constants as they
     * are.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = "com.ixlerel.dev17601.app613926.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev17601.app613926.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev17601.app613926.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev17601.app613926.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev17601.app613926.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev17601.app613926.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev17601.app613926.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev17601.app613926.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ixlerel.dev17601.app613926.PlaylistManager.extra.STATUS";

    /**
     * The volatile fields are written on the worker thread and read or changed on the main thread
     * by onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance of the service and outlives any one of them within
     * the process.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1582966476_9f6287a80d_PlaylistManager() {
        super("Audioplayer_1582966476_9f6287a80d_PlaylistManager");
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582966476_9f6287a80d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist built by
        // this intent is accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(SAVE_PREFIX, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            // An absent key keeps UNKNOWN; a stored name matching no constant makes valueOf throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        // EXPANDING counts as loading, and below also as saving, because an expand can end in a
        // save.
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled here, so a playlist file being written is left to
        // finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isWaiting()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // ensure cancellation
                cancelled = true; // A running load or expand then reports itself as cancelled
                if (loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist p = null;
            if (ACTION_LOAD.equals(action)) {
                // Status is LOADING until loadPlaylist replaces it; a loader that fails or is
                // cancelled without an exception leaves it at LOADING.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    p = loadPlaylist(filename, maxAge);
                    // The cancel checks come before the null check, so a load cut off by the user
                    // reports CANCELLED_LOADING rather than NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Loading was stopped by user
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p == null) {
                        // Could not load
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, for example STALE when the file
                        // was older than maxAge, or NOT_FOUND.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers can fetch the playlist through
                            // getCurrentPlaylist.
                            currentPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Taken once into a local, so a setCurrentPlaylist call during the expand does not
                // change which playlist is expanded.
                Playlist toExpand = currentPlaylist;
                if (toExpand != null) {
                    final String playlistId = toExpand.id;
                    int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    p = null;
                    // A cancel that arrived before this intent was handled skips the expand
                    // entirely; no expander is created.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else if (toExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                            if (expander != null) {
                                // Each id read above must name a string array resource; the four
                                // arrays are handed to expand together.
                                String[] files = resources.getStringArray(resFiles);
                                String[] titles = resources.getStringArray(resTitles);
                                String[] descriptions = resources.getStringArray(resDescriptions);
                                String[] trackTypes = resources.getStringArray(resTrackTypes);
                                // The expander starts from only an id and a title, so the
                                // current track lists are copied over before expanding.
                                expander.files = toExpand.files;
                                expander.titles = toExpand.titles;
                                expander.descriptions = toExpand.descriptions;
                                expander.trackTypes = toExpand.trackTypes;
                                p = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }

                    // Checked after expand returns, since a cancel from onStartCommand or
                    // onDestroy can arrive while it runs.
                    if (expander != null && expander.isCancelled()) {
                        // Expanding was stopped by user
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (p != null) {
                            // EXPANDED is set before the optional save below, which then moves the
                            // status to SAVING and SAVED or ERROR_SAVING with its own broadcast.
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService and currentPlaylist both get the expanded result p.
                            AudioService.onPlaylistExpanded(p);
                            if (p != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = p;
                                i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcastManager.sendBroadcast(i);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(p, filename);
                            }
                        } else {
                            // Expanding went wrong
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No playlist to expand, so the error broadcast carries neither filename nor
                    // playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist p = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while it loads.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not add to the
                // playlist's age.
                long loadDate = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.isFailed())) {
                    long age = loadDate - loader.timestamp;
                    // A negative age means the timestamp lies in the future and is treated as
                    // invalid. Example: with maxAge of one day (86,400,000 ms) and a timestamp
                    // 90,000,000 ms before loadDate, age exceeds maxAge and the result is STALE
                    // with no playlist.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Invalid or stale playlist
                        updateStatus(PlaylistStatus.STALE);
                        p = null;
                    } else {
                        // Valid and FRESH playlist
                        p = loader.buildPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException fnf) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        // Starts true so every path that does not reach a successful save, including rejected
        // arguments, reports ERROR_SAVING.
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so a cancel request can reach the saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    error = false;
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void updateStatus(PlaylistStatus newStatus) {
        // The field serves this service's own broadcasts; the preference lets other components
        // read the status through readStatus.
        status = newStatus;
        saveStatusPref(PREF_STATUS, newStatus);
    }

    private void saveStatusPref(final String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(SAVE_PREFIX, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call after updateStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        // Extras are added only when given, so receivers must allow for either being absent.
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}
