/*
 * Handles one SET_DOWNLOADED request at a time on its worker thread. It picks the map for the
 * named file, updates the downloaded entry through the map's setters, writes the file and reports
 * back. Because it uses the registered map when there is one, the in-memory state and the file
 * agree, and that map's statusListener sees the changes. Like AudioCacheSaver, it runs in the
 * foreground while started.
 */
package com.ixlerel.dev17601.app613926;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one: SET_DOWNLOADED
 * marks KEY cached and DOWNLOADED with path PATH in the map of AUDIO_CACHE_FILENAME (the
 * registered one, else read from its file, else a new map) and saves that file. Broadcasts SAVED
 * with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.ixlerel.dev17601.app613926.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.ixlerel.dev17601.app613926.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.ixlerel.dev17601.app613926.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlerel.dev17601.app613926.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.ixlerel.dev17601.app613926.extra.KEY";
    static final String EXTRA_PATH = "com.ixlerel.dev17601.app613926.extra.PATH";
    static final String EXTRA_AUTOPLAY = "com.ixlerel.dev17601.app613926.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.ixlerel.dev17601.app613926.extra.AUTOPLAY_INTENT";
    static final int NOTIFICATION_ID = 4102;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        boolean saved = false;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, which the write below creates; it has no
                    // delete listener, so evictions go unreported.
                    map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                }
            }
            // AudioCacheService autoplays a DOWNLOADED result itself when the uri is in the
            // map it is using. An entry already DOWNLOADED and cached at this path means that
            // map (or an earlier update) recorded and played this download, so AUTOPLAY goes
            // back false. A new download leaves the entry QUEUED or DOWNLOADING until then.
            if (map.getStatus(key) == CacheItem.Status.DOWNLOADED && map.isCached(key)
              && path.equals(map.getPath(key))) autoplay = false;
            // Path and cached flag are set before the status, so a listener reacting to DOWNLOADED
            // finds both in place; each setter notifies only on a real change.
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Serialised with AudioCacheSaver through write's class-wide lock, so the two never
            // write a file at once.
            map.write(this, filename);
            saved = true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // KEY goes out on both results so the receiver can match the reply to its request.
        Intent result = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_KEY, key);
        // PATH, AUTOPLAY and the pending intent are added only on success.
        if (saved) {
            result.putExtra(EXTRA_PATH, path);
            result.putExtra(EXTRA_AUTOPLAY, autoplay);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) result.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
