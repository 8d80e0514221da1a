/*
 * Holds the application context in a static volatile field, so static helpers can check
 * connectivity and read two boolean preferences without a Context. Each reader copies the field
 * into a local once, so a single call works against one context even if init runs again meanwhile.
 * init also fixes AudioCacheMap's default directory, so it has to run before the cache uses that
 * path.
 */
package com.ixlerel.dev17601.app613926;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Network state and the cache settings, for code that has no Context at hand. init keeps the
 * application context (AudioCacheService and AndromoActivity call it in onCreate) and sets the
 * cache directory of AudioCacheMap. Before init, isAvailable is false and the settings give
 * their defaults.
 */
public final class NetworkUtil {

    private static volatile Context appContext;

    private NetworkUtil() {
    }

    public static void init(Context context) {
        // The application context is kept rather than the given one, so the static field never
        // holds an activity alive.
        appContext = context.getApplicationContext();
        File base = appContext.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and then internal
        // app storage is used instead.
        if (base == null) base = appContext.getFilesDir();
        // Only the path is stored; the folder itself is not created here.
        AudioCacheMap.defaultDirectory = new File(base, "audio_cache").getPath();
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isAvailable() {
        Context context = appContext;
        if (context == null) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, which reads as unavailable.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Default SharedPreferences "cache_enabled", true unless set. */
    public static boolean isCacheEnabled() {
        return setting("cache_enabled", true);
    }

    /** Default SharedPreferences "auto_download", false unless set. */
    public static boolean isAutoDownloadEnabled() {
        return setting("auto_download", false);
    }

    private static boolean setting(String key, boolean defaultValue) {
        Context context = appContext;
        // Without init there is no context to read preferences from, so the given default stands.
        if (context == null) return defaultValue;
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }
}
