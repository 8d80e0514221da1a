/*
 * Persists a registered map on request. The service that owns the map starts this with a filename,
 * the worker thread writes that map's file, and the result goes back as a local broadcast. Each
 * start first raises a foreground notification; once the queue is empty the service stops and
 * onDestroy removes it.
 */
package com.ixlerel.dev17601.app613926;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME (getCacheMap) to the app-internal
 * file FILENAME, then broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Same string as AudioCacheLoader.EXTRA_FILENAME, so one key names the file for both.
     */
    static final String EXTRA_FILENAME = "com.ixlerel.dev17601.app613926.extra.FILENAME";
    static final String BROADCAST_SAVED = "com.ixlerel.dev17601.app613926.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.ixlerel.dev17601.app613926.AudioCacheSaver.broadcast.ERROR";
    /** Own notification id, apart from AudioCacheService's R.id.audio_download_notification. */
    static final int NOTIFICATION_ID = 4101;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * startForegroundService requires startForeground (API 26+) soon after every start, so it is
     * called here on the main thread rather than when the queued intent is reached.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start, even while an earlier save is still being handled; repeated calls
        // reuse the same id.
        showForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Null when nothing is registered under filename; ERROR is then sent and no file is
        // touched.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                // write serialises under the map's lock, so the saved file reflects one consistent
                // moment even while playback keeps changing the map.
                map.write(this, filename);
                action = BROADCAST_SAVED;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * On API 26+ puts service in the foreground with a quiet notification on the "audio_cache"
     * channel (the one AudioCacheService creates; created here too if missing).
     */
    static void showForeground(Service service, int notificationId) {
        // Below API 26 a started service needs no notification, so none is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = service.getString(R.string.audio_manager_notification_channel);
        if (manager.getNotificationChannel("audio_cache") == null) {
            // IMPORTANCE_LOW shows the notification without sound.
            NotificationChannel channel = new NotificationChannel("audio_cache", title, NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
          .setContentTitle(title).setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_notify_sdcard)
          .setOnlyAlertOnce(true).setShowWhen(false).build();
        // Each service passes its own id, so the saver's and updater's notifications do not
        // replace each other.
        service.startForeground(notificationId, notification);
    }
}
