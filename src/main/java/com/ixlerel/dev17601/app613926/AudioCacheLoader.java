/*
 * Worker that turns a cache file into the map registered for it and reports the outcome by local
 * broadcast. Intents are handled one at a time on the service's worker thread.
 */
package com.ixlerel.dev17601.app613926;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-internal cache file FILENAME into an AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap and then broadcasts LOADED, or FILE_NOT_FOUND / ERROR. FILENAME
 * and MERGE_AND_DELETE are echoed in every result.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.ixlerel.dev17601.app613926.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.ixlerel.dev17601.app613926.extra.MERGE_AND_DELETE";
    static final String BROADCAST_LOADED = "com.ixlerel.dev17601.app613926.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.ixlerel.dev17601.app613926.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.ixlerel.dev17601.app613926.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR stays unless the map was registered or the file was missing, so unreadable JSON
        // (wrapped as IOException by read) reports ERROR.
        String action = BROADCAST_ERROR;
        try {
            // Registered before LOADED goes out: the service's receiver looks the map up.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        // LocalBroadcastManager delivers only to filters that list every category of the intent,
        // so receivers must register CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
