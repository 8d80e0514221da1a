/*
 * Keeps one in-memory AudioCacheMap of audio entries keyed by URI and drives separate loader,
 * saver, downloader and updater services through local broadcasts. Start commands and bound
 * callers ask for downloads, deletes, loads and saves. Each request starts a service and records
 * what is in flight in loadingFilename, savingFilename or pendingUris, and the matching inner
 * receiver clears that record when a result broadcast arrives, then sends an AudioCache.*
 * broadcast of its own. Status changes in the map move lastChangeTime, and a save runs once it
 * passes lastSaveTime: when downloads drain, on request, or when the service is destroyed. A
 * static filename-to-map registry lets the saver and loader share map instances with this service.
 */
package com.ixlerel.dev17601.app613926;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind hands each client a ServiceBinder wrapping this instance, so the public CacheBinding
 * methods below run on the service's own state.
 */
public class AudioCacheService extends Service implements CacheBinding {

    /**
     * Name of the cache file whose map is held in cacheMap; empty until openCache or
     * selectFilename sets it. SAVE_CACHE and LOAD_CACHE fall back to it, and download and
     * cancelDownload tag requests with it so results can be matched later.
     */
    private String currentFilename = "";
    /**
     * A load waiting for a save to end: any saver outcome loads it and clears it, and loadFile
     * also clears it when it starts the same file.
     */
    private String pendingFilename = "";
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Taken in startSaver just before the saver starts and copied into lastSaveTime only on a
     * confirmed SAVED.
     */
    private long saveStartTime;
    /**
     * Static, so the registry outlives any one service instance and is shared by all of them;
     * putCacheMap creates it on first use.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Bound client told of each status change after the broadcast, but only when non-null.
     */
    private CacheBinding.StatusListener listener;
    /**
     * Given to every map this service adopts, so a deletion that the map starts itself becomes a
     * DELETED broadcast on success or an ERROR broadcast carrying the unable_to_delete_file text
     * on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String uri, String path, boolean success) {
            if (success) {
                sendDeletedBroadcast(uri, path);
            }
            else {
                sendErrorBroadcast(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in textual order, so deleteListener above is already set here while
     * statusListener, declared near the end, is still null; onCreate attaches statusListener
     * afterwards.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(cacheSize(), deleteListener);
    LocalBroadcastManager broadcastManager;
    /**
     * Raised by showNotification once per download started and lowered by onDownloadFinished; when
     * it reaches zero the cache is saved and the foreground notification is removed.
     */
    private int downloadCount;
    /**
     * URIs with a download or background update in flight. The set is created lazily and set back
     * to null when empty, which isPending allows for.
     */
    private Set<String> pendingUris;
    /**
     * Filename of the load or save now running, or empty when idle. Both block a duplicate start
     * for the same name and filter result broadcasts so only the awaited file is reported.
     */
    private String loadingFilename, savingFilename;
    /**
     * Each receiver is registered in onCreate only while null, then unregistered and set back to
     * null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Built once and reused so every progress update changes the same notification instead of
     * building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    @Override public void onCreate() {
        super.onCreate();
        // Set up before anything calls NetworkUtil.isAvailable in download or delete.
        NetworkUtil.init(this);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; the id "audio_cache" must match the one
        // notificationBuilder uses, or progress notifications have no channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, light or vibration, so the
            // frequent progress updates stay silent.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map from the field initializer is replaced only when null or the EMPTY sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(cacheSize(), deleteListener);
        // Attached here because statusListener was still null when the field initializer built the
        // map.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev17601.app613926.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev17601.app613926.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev17601.app613926.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev17601.app613926.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev17601.app613926.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev17601.app613926.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev17601.app613926.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev17601.app613926.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save marked as running, so an old name cannot match a SAVED
                // broadcast.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev17601.app613926.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev17601.app613926.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev17601.app613926.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev17601.app613926.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for loads, so the first LOADED result is judged only against loads
                // started after this point.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev17601.app613926.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev17601.app613926.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev17601.app613926.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when clients come back after all
     * have unbound.
     */
    @Override public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. Each branch turns extras into a call on the same methods
     * that bound clients use.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do nothing here; such a command only creates the service and runs
        // onCreate.
        if (action.equals("com.ixlerel.dev17601.app613926.AudioCache.action.START")) {
        }
        else if (action.equals("com.ixlerel.dev17601.app613926.AudioCache.action.SAVE_CACHE")) {
            String cacheFilename = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFilename; if both are empty,
            // startSaver ignores the empty name and nothing is saved.
            if ((cacheFilename == null || cacheFilename.length() == 0)
              && (currentFilename != null && currentFilename.length() > 0)) {
                cacheFilename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev17601.app613926.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change or load came
            // after the last confirmed save.
            if (onlyIfChanged == false || hasChanged()) {
                saveCache(cacheFilename);
            }
        }
        else if (action.equals("com.ixlerel.dev17601.app613926.AudioCache.action.LOAD_CACHE")) {
            String cacheFilename = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.FILENAME");
            if ((cacheFilename == null || cacheFilename.length() == 0)
              && (currentFilename != null && currentFilename.length() > 0)) {
                cacheFilename = currentFilename;
            }
            // loadFile ignores an empty name and a name that is already loading.
            loadFile(cacheFilename);
        }
        else if (action.equals("com.ixlerel.dev17601.app613926.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.ixlerel.dev17601.app613926.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev17601.app613926.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev17601.app613926.extra.AUTOPLAY", false);
            PendingIntent intentAudioPlay = intent.getParcelableExtra("com.ixlerel.dev17601.app613926.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, intentAudioPlay);
        }
        else if (action.equals("com.ixlerel.dev17601.app613926.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.FROM_URI"));
        }
        // START_NOT_STICKY: the system does not restart the service with a null intent after
        // killing it.
        return Service.START_NOT_STICKY;
    }

    /**
     * Each call counts one download and calls startForeground again with the same id as the
     * PROGRESS notifications, so all of them update a single notification.
     */
    private void showNotification(Notification notification) {
        ++downloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Adopts a map the loader registered under another filename. merge is called on that loaded
     * map with the current map as argument, and the loaded map then becomes current and is
     * registered under currentFilename. The old file is then deleted in the background, marked not
     * found and dropped from the registry. It returns true only when a registered map exists for a
     * non-empty fromFilename that differs from currentFilename.
     */
    private boolean mergeCache(String fromFilename) {
        if (fromFilename != null && fromFilename.length() > 0
          && (fromFilename.equals(currentFilename) == false)) {
            AudioCacheMap fromCacheMap = getCacheMap(fromFilename);
            if (fromCacheMap != null) {
                fromCacheMap.deleteListener = deleteListener;
                fromCacheMap.statusListener = statusListener;
                // Skipped when both are the same instance, so a map is never merged into itself.
                if ((fromCacheMap != cacheMap) && (cacheMap != null))  {
                    fromCacheMap.merge(cacheMap);
                }
                cacheMap = fromCacheMap;
                // With an empty currentFilename, putCacheMap ignores the call and the adopted map
                // stays unregistered.
                putCacheMap(currentFilename, cacheMap);
                File file = getFileStreamPath(fromFilename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The callback ignores the result, because the old file is already considered
                    // merged.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                        }
                    });
                    task.execute(path);
                }
                // Marking the file lets requestMerge skip it from now on, even though the delete
                // may still be running.
                markNotFound(this, fromFilename);
                // forget the redundant cache map
                if (fromFilename != null && fromFilename.length() > 0) {
                    if (cacheMaps != null) cacheMaps.remove(fromFilename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * An empty or null name is ignored; a null map removes that name's entry, since
     * ConcurrentHashMap refuses null values.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, and while no map has been registered
     * yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * Passed as the first constructor argument to every AudioCacheMap this class creates.
     */
    static int cacheSize() {
        return 1024;
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Writes the flag "notfound_" plus the filename into the private "AudioCacheService"
            // preferences, which requestMerge reads. apply updates memory at once and writes to
            // disk in the background.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A plain load comes from loadFile and is tracked by
     * loadingFilename. A merge load comes from requestMerge, carries MERGE_AND_DELETE and is not
     * tracked, so a merge and a plain load can run at the same time.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev17601.app613926.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev17601.app613926.extra.MERGE_AND_DELETE", false);
                    // A merge result is reported only when mergeCache found a registered map for
                    // the file.
                    if (mergeAndDelete) {
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoadedBroadcast(filename);
                        }
                    }
                    else {
                        // A plain load is applied only when the file is still the current one; a
                        // result for a file switched away from is not applied.
                        if (filename.equals(currentFilename)) {
                            // selectFilename runs while loadingFilename still holds this name. If
                            // no map is registered for it, the loadFile call inside is skipped as
                            // a duplicate instead of starting the same load again. loadingFilename
                            // is cleared only afterwards.
                            selectFilename(filename, true);
                            if (filename.equals(pendingFilename)) pendingFilename = "";
                            // Moving lastChangeTime makes hasChanged true, so the loaded or merged
                            // content is written by the next conditional save.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoadedBroadcast(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev17601.app613926.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.sendCancelledBroadcast(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.ixlerel.dev17601.app613926.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev17601.app613926.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only marked, so requestMerge stops asking for it; no
                // error reaches clients.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.sendErrorBroadcast();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.ixlerel.dev17601.app613926.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev17601.app613926.extra.MERGE_AND_DELETE", false);
                // Merge failures stay silent, and only the plain load being waited for reports an
                // error.
                if (mergeAndDelete == false) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.sendErrorBroadcast();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Any outcome for the filename being saved clears savingFilename and starts a load queued in
     * pendingFilename. Only SAVED advances lastSaveTime, to the time that save started, so a change
     * made during the save or after a cancelled or failed one keeps hasChanged true and the next
     * saveIfChanged retries.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev17601.app613926.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    AudioCacheService.this.sendSavedBroadcast(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // savingFilename is already empty here, so a loaded file that triggers a
                        // save later is not blocked by this one.
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.ixlerel.dev17601.app613926.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.sendCancelledBroadcast(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.ixlerel.dev17601.app613926.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.sendErrorBroadcast();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from FileDownloader. Every request carries the cache filename that was
     * current when it was made. isCurrentCache is true when that file is still open, and otherwise
     * a result counts only if the current map holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename =
              intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache =
              audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            // Marks the entry DOWNLOADING and adds it to pendingUris, which keeps a single copy if
            // download already added it.
            if ("com.ixlerel.dev17601.app613926.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                  && (isCurrentCache || cacheMap.contains(fromUri))) {
                    String path = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPending(fromUri);
                    AudioCacheService.this.sendDownloadingBroadcast(fromUri, path);
                }
            }
            // DOWNLOADED is tested with its own if; since DOWNLOADING has already matched or
            // failed by now, the actions still cannot overlap.
            if ("com.ixlerel.dev17601.app613926.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.TO_PATH");
                        // Both setters go through the map, whose status change reaches
                        // statusListener and moves lastChangeTime.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev17601.app613926.extra.AUTOPLAY", false);
                        // A playback PendingIntent its creator has already cancelled is ignored.
                        if (autoplay) {
                            PendingIntent intentAudioPlay = intent.getParcelableExtra("com.ixlerel.dev17601.app613926.extra.AUTOPLAY_INTENT");
                            if (intentAudioPlay != null) {
                                try {
                                    intentAudioPlay.send();
                                }
                                catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Read before removePending, which would otherwise make isPending false
                        // and skip onDownloadFinished. If the request came from another cache file
                        // and the URI is absent from the current map, this block is skipped
                        // entirely. The URI then stays pending until the updater receiver counts
                        // the download down.
                        boolean pending = isCurrentCache || AudioCacheService.this.isPending(fromUri);
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.sendDownloadedBroadcast(fromUri, path);
                        if (pending) AudioCacheService.this.onDownloadFinished();
                    }
                    // For a download requested under another cache file, AudioCacheUpdater is
                    // started to record the path in that file's cache. The updater gets all the
                    // original extras plus the cache filename, KEY and PATH.
                    if (isCurrentCache == false) { // update background cache map
                        String path =
                          intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.isEmpty() == false
                          && fromUri != null && fromUri.isEmpty() == false
                          && path != null && path.isEmpty() == false) {
                            Intent intentUpdater =
                              new Intent("com.ixlerel.dev17601.app613926.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                intentUpdater.putExtras(intent.getExtras());
                            intentUpdater.putExtra("com.ixlerel.dev17601.app613926.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            intentUpdater.putExtra("com.ixlerel.dev17601.app613926.extra.KEY", fromUri);
                            intentUpdater.putExtra("com.ixlerel.dev17601.app613926.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, intentUpdater);
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev17601.app613926.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                  && (isCurrentCache || cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.ixlerel.dev17601.app613926.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev17601.app613926.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.TO_PATH");
                    // Only the last path segment is shown, via fileName.
                    String filename = toPath != null ? fileName(toPath) : "";
                    Notification notification =
                      notificationBuilder()
                      .setContentText(filename)
                      .setProgress((int)totalBytes, (int)progressBytes, false)
                      .build();
                    // The same id as startForeground, so this replaces the foreground
                    // notification's content.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.ixlerel.dev17601.app613926.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                  && (isCurrentCache || cacheMap.contains(fromUri))) {
                    // A cancelled download still ends its count, so downloadCount can reach zero
                    // and the save can run.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrentCache || AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            }
            else if ("com.ixlerel.dev17601.app613926.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                  && (isCurrentCache || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is sent in the FILE extra of an ERROR
                    // broadcast; otherwise the generic error with an empty FILE is sent.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ixlerel.dev17601.app613926.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ixlerel.dev17601.app613926.extra.FILE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        AudioCacheService.this.sendErrorBroadcast();
                    }
                    if (isCurrentCache || AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
     * current one. The download is counted finished only while its URI is still pending, which is
     * the case when the downloader receiver skipped it for not being in the current map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev17601.app613926.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev17601.app613926.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent intentAudioPlay = intent.getParcelableExtra("com.ixlerel.dev17601.app613926.extra.AUTOPLAY_INTENT");
                        if (intentAudioPlay != null) {
                            try {
                                intentAudioPlay.send();
                            }
                            catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        // A SAVED result always sends DOWNLOADED; only the pending case also
                        // counts the download finished.
                        AudioCacheService.this.sendDownloadedBroadcast(key, path);
                        AudioCacheService.this.onDownloadFinished();
                    }
                    else {
                        AudioCacheService.this.sendDownloadedBroadcast(key, path);
                    }
                }
            }
            else if ("com.ixlerel.dev17601.app613926.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            }
            else if ("com.ixlerel.dev17601.app613926.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * The receivers are unregistered first, so results that arrive later never reach a destroyed
     * instance. The saver receiver is already gone when saveIfChanged runs, so this instance never
     * records that final save.
     */
    @Override public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            // The listeners are detached because the map may stay in the static registry, where
            // startSaver put it, and must not call back into this service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // After this, the public getters return their empty defaults and download and delete
        // return false.
        cacheMap = null;
        super.onDestroy();
    }

    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Makes filename current. If no map is registered for it, a fresh map is registered and its
     * load is started. Otherwise that map is adopted with this service's listeners and, when merge
     * is true, the previous map is merged into it. currentFilename changes in every case.
     */
    private void selectFilename(String filename, boolean merge) {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(cacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = statusListener;
            if (merge && cacheMap != null && newCacheMap != cacheMap)  {
                newCacheMap.merge(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * lastChangeTime moves on status changes and loads; lastSaveTime moves only on a confirmed
     * SAVED, to the time that save started. For example, a change at 1000 ms and a save started at
     * 1500 ms give false, and a later change at 1600 ms gives true. A fresh service has both at 0
     * and reports false.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Does nothing for an empty name, a null map, or a save already running for that name. The
     * saver gets only the filename, so the map is registered under it before the start.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0
          && cacheMap != null) {
            if (filename.equals(savingFilename) == false) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.putCacheMap(filename, cacheMap);
                intent.putExtra("com.ixlerel.dev17601.app613926.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * If the name is already current, nothing happens. If no file is open yet, it switches with
     * merge, so entries gathered before any file was open are kept. Otherwise the current map is
     * registered and saved under its own name, and it switches without merge. With no map, after
     * onDestroy, it only selects the file.
     */
    public final void openCache(String cacheFilename) {
        if (cacheFilename.length() > 0) {
            if (cacheMap != null) {
                if (cacheFilename.equals(currentFilename)) return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectFilename(cacheFilename, true);
                    return;
                }
                putCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            selectFilename(cacheFilename, false);
        }
    }

    /**
     * Every AudioCache.* broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so
     * only receivers in this process get it.
     */
    void sendDownloadingBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17601.app613926.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17601.app613926.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev17601.app613926.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloadedBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17601.app613926.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17601.app613926.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev17601.app613926.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeletedBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17601.app613926.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17601.app613926.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev17601.app613926.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17601.app613926.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17601.app613926.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendAlreadyInCacheBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17601.app613926.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17601.app613926.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev17601.app613926.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17601.app613926.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17601.app613926.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelledBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17601.app613926.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17601.app613926.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error: FILE is empty and no ERROR_MESSAGE is set.
     */
    final void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17601.app613926.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17601.app613926.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The delete paths pass a URI as filename, so FILE then holds that URI.
     */
    final void sendErrorBroadcast(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17601.app613926.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17601.app613926.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev17601.app613926.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        else {
            return "";
        }
    }

    /**
     * The path of fileName (a CacheItem.fileName) inside getCacheDirectory().
     */
    public final String getCacheFilePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Stores the resume position (ms) on the uri's entry; the map reports the change, so it is
     * saved with the cache.
     */
    public final void savePosition(String uri, int position) {
        if (cacheMap != null) cacheMap.setPosition(uri, position);
    }

    /**
     * Same as a request without overwrite or autoplay.
     */
    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns false when there is no map, the URI is empty, the network is unavailable or the
     * entry is not cached. Otherwise it returns true at once, and the result of a real file delete
     * arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean delete(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkUtil.isAvailable()
              && cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The map is kept here: onDestroy clears the field while a delete may run.
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    // The status change reaches statusListener, so the deletion
                                    // counts as a change for the next save.
                                    map.setCached(fromUri, false);
                                    map.setStatus(fromUri, CacheItem.Status.READY);
                                    sendDeletedBroadcast(fromUri, path);
                                }
                                else {
                                    sendErrorBroadcast(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // An entry whose file is already gone is reset right away, with no DELETED
                        // broadcast.
                        cacheMap.setCached(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader for filename unless that same name is already loading.
     * loadingFilename is set before the start so a repeat call during the load is skipped.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(loadingFilename) == false) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev17601.app613926.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingFilename)) pendingFilename = "";
            }
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\\' when there is no '/'. For
     * example "/data/cache/a.mp3" gives "a.mp3", "x\\b.ogg" gives "b.ogg", a name without
     * separators is returned as is, and null gives "".
     */
    static String fileName(String value) {
        final String fileName;

        if (value == null) {
            fileName = "";
        }
        else {
            int separatorIndex = value.lastIndexOf('/');
            if (separatorIndex < 0) separatorIndex = value.lastIndexOf('\\');
            fileName = separatorIndex >= 0 ?
              value.substring(separatorIndex + 1) : value;
        }

        return fileName;
    }

    /**
     * These delegates act on the current map and return an empty default when there is none, as
     * after onDestroy.
     */
    public final void setProgress(String uri, int progressPercent) {
        if (cacheMap != null) cacheMap.setProgress(uri, progressPercent);
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setStatus(uri, status);
    }

    public final void setProgress(String uri, int progressPercent, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setProgress(uri, progressPercent, status);
    }

    public final void setCached(String uri, boolean cached) {
        if (cacheMap != null) cacheMap.setCached(uri, cached);
    }

    /**
     * With no map, CacheItem.empty() is returned in place of null.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) return cacheMap.getItem(uri);
        return CacheItem.empty();
    }

    public final boolean contains(String uri) {
        boolean existsInMap = false;
        if (cacheMap != null) existsInMap = cacheMap.contains(uri);
        return existsInMap;
    }

    public final boolean isCached(String uri) {
        boolean existsInCache = false;
        if (cacheMap != null) existsInCache = cacheMap.isCached(uri);
        return existsInCache;
    }

    public final String getPath(String uri) {
        String path = "";
        if (cacheMap != null) path = cacheMap.getPath(uri);
        return path;
    }

    public final String getFilename(String uri) {
        String filename = "";
        if (cacheMap != null) filename = cacheMap.getFilename(uri);
        return filename;
    }

    /**
     * The ArraySet keeps a single copy, so DOWNLOADING arriving after download has already added
     * the URI changes nothing.
     */
    private void addPending(String fromUri) {
        if (pendingUris == null) pendingUris = new android.support.v4.util.ArraySet<>();
        pendingUris.add(fromUri);
    }

    void removePending(String fromUri) {
        if (pendingUris != null) {
            pendingUris.remove(fromUri);
            // Dropped when empty so that isPending only has to check for null.
            if (pendingUris.isEmpty()) pendingUris = null;
        }
    }

    final boolean isPending(String fromUri) {
        return pendingUris != null && fromUri != null && pendingUris.contains(fromUri);
    }

    /**
     * Clamped at zero: for example, with a count of 1, two finish calls give 0 and then -1, which
     * is reset to 0. Once the count is at zero, changes are saved and stopForeground(true) removes
     * the notification.
     */
    private void onDownloadFinished() {
        --downloadCount;
        if (downloadCount <= 0) {
            downloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * onlyAlertOnce keeps repeated progress updates from alerting again, and ongoing keeps the
     * notification from being dismissed while downloads run.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The request is tagged with the current
     * cache filename, and the CANCELLED broadcast that follows updates the status and the count.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() == 0) return;
        CacheItem.Status status = cacheMap.getStatus(fromUri);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.ixlerel.dev17601.app613926.FileDownloader.action.CANCEL", null,
              getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.ixlerel.dev17601.app613926.extra.FROM_URI", fromUri);
            intent.putExtra("com.ixlerel.dev17601.app613926.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.ixlerel.dev17601.app613926.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Checks are made in order. A URI already pending returns true. A null map or empty URI
     * returns false. Without overwrite, a cached entry whose file exists is set READY, announced
     * as already in cache and returns true; a cached entry whose file is missing is downloaded
     * again. Otherwise the download starts only when the network is available; if not, it returns
     * false.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
      PendingIntent intentAudioPlay) {
        // already being downloaded
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap == null || fromUri == null || fromUri.length() == 0)
            return false;
        if (overwrite == false && cacheMap.isCached(fromUri)) {
            String path = cacheMap.getPath(fromUri);
            File file = new File(path);
            if (file.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                sendAlreadyInCacheBroadcast(fromUri, path);
                return true;
            }
        }
        if (NetworkUtil.isAvailable()) {
            // Counted only when the downloader starts, whose result ends the count.
            showNotification(notificationBuilder().setContentText("").build());
            cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
            // The directory is created before createPath builds a path inside it.
            File dir = new File(cacheMap.getDirectory());
            dir.mkdirs();
            String path = cacheMap.createPath(fromUri);
            // The path is stored in the map first, and TO_PATH is read back from the map.
            cacheMap.setPath(fromUri, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.ixlerel.dev17601.app613926.extra.FROM_URI", fromUri);
            intent.putExtra("com.ixlerel.dev17601.app613926.extra.TO_PATH", cacheMap.getPath(fromUri));
            intent.putExtra("com.ixlerel.dev17601.app613926.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.ixlerel.dev17601.app613926.extra.AUTOPLAY", autoplay);
            // Results that carry this filename are treated as belonging to the open cache, even
            // after the user switches files.
            intent.putExtra("com.ixlerel.dev17601.app613926.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.ixlerel.dev17601.app613926.extra.TIMESTAMP", System.currentTimeMillis());
            if (intentAudioPlay != null)
                intent.putExtra("com.ixlerel.dev17601.app613926.extra.AUTOPLAY_INTENT", intentAudioPlay);
            intent.putExtra("com.ixlerel.dev17601.app613926.extra.OVERWRITE", overwrite);
            // text/html is sent as an unacceptable type to the downloader.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.ixlerel.dev17601.app613926.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            // Added only after the downloader starts, so an early return never leaves a URI
            // pending.
            addPending(fromUri);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Asks the loader to read another cache file so it can be merged into the current one. Files
     * marked not found and the current file are skipped. The result is handled by the loader
     * receiver's MERGE_AND_DELETE branch.
     */
    public final void requestMerge(String filename) {
        if (filename.length() > 0 && filename.equals(currentFilename) == false) {
            boolean fileMarkedNotFound = false;
            if (filename != null && filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) fileMarkedNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (fileMarkedNotFound == false) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev17601.app613926.extra.FILENAME", filename);
                intent.putExtra("com.ixlerel.dev17601.app613926.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Every status change reported by a map this service adopted moves lastChangeTime, which makes
     * hasChanged true. It then sends a broadcast and tells the bound listener.
     */
    private CacheBinding.StatusListener statusListener = new CacheBinding.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.sendStatusChangedBroadcast(uri, status);
            if (AudioCacheService.this.listener != null) AudioCacheService.this.listener.onStatusChanged(uri, status);
        }
    };

    /**
     * The status is sent as its enum constant name.
     */
    void sendStatusChangedBroadcast(String uri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev17601.app613926.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev17601.app613926.extra.STATUS", status.name());
        intent.putExtra("com.ixlerel.dev17601.app613926.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }
}
