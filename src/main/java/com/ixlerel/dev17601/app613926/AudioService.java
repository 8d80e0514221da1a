/*
 * Plays the tracks of one playlist through a single MediaPlayer and keeps the screens informed
 * about them. Work comes in as action intents through onStartCommand or as direct calls from bound
 * screens. play() drops the old player, chooses a source (cached file, bundled asset or URL) and
 * prepares the new one asynchronously. onPrepared then starts playback and enters the foreground,
 * and onCompletion and playbackFailed choose the next index. Every state change goes through
 * setState, which also writes it to the playlist and broadcasts it. The playlist managers' worker
 * threads reach the service through the static instance, and their calls are posted to the main
 * thread, where all fields are used. Resume positions are saved on pause, stop and completion and
 * read back by play() from the cache map's entries.
 */
package com.ixlerel.dev17601.app613926;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it and send it the
 * audio.action.* intents; it reports through local broadcasts (category DEFAULT). The screens poll
 * getCurrentPosition() themselves, so POSITION_CHANGED is only sent after a seekTo.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play() until onPrepared; Stopped is the initial state and the state
     * after stop or a failure; setState copies each change to the playlist's playerState.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PACKAGE = "com.ixlerel.dev17601.app613926";
    private static final String ACTION = PACKAGE + ".audio.action.";
    public static final String ACTION_PLAY = ACTION + "PLAY";
    public static final String ACTION_PAUSE = ACTION + "PAUSE";
    public static final String ACTION_STOP = ACTION + "STOP";
    public static final String ACTION_PREVIOUS = ACTION + "PREVIOUS";
    public static final String ACTION_NEXT = ACTION + "NEXT";
    private static final String BROADCAST = PACKAGE + ".broadcast.";
    private static final String EXTRA = PACKAGE + ".extra.";
    public static final String EXTRA_TRACK_INDEX = EXTRA + "TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA + "PLAYLIST_LOAD_INTENT";
    /**
     * One cache map name is shared by setDataSource, cachedItem and savePosition, so the source
     * choice and the resume positions come from the same map.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio";

    /** The running instance, for the managers' static calls; set in onCreate, cleared in onDestroy. */
    private static volatile AudioService instance;

    /** Consecutive playback errors; the screens reset it before a play. */
    int errorCount;

    /**
     * Bound to the main looper so post() can move playlists from the managers' worker threads onto
     * the thread that uses every other field.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; pause, stop, seekTo,
     * getCurrentPosition and getDuration check it before touching the player.
     */
    private boolean prepared;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * A one-shot flag that play() consumes and then sets back to true; false makes the next track
     * start at 0 instead of its saved position.
     */
    private boolean resume = true;
    private int resumePosition;
    /**
     * Describes a PLAY that waits for another playlist to load; adoptPlaylist consumes it, and a
     * cancelled load intent clears the id.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The static post() finds the service through this field; it is volatile because worker
        // threads read it.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only when it still points here, so a newer instance created before this teardown
        // stays reachable.
        if (instance == this) instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action not listed below changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // With no playlist, PREVIOUS and NEXT are ignored; if the move leaves an invalid
            // index, play() stops the service.
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service after killing it; playback resumes only on a new
        // PLAY.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY for another playlist (from a cache PendingIntent) has the manager load that playlist
     * first; onPlaylistLoaded then plays the remembered index.
     */
    private void handlePlay(Intent intent) {
        // A play button sends the playlist's index, which is -1 after the end of the list.
        int index = Math.max(0, intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0));
        // An id is present only when the sender names a playlist, as the cache PendingIntents do.
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // For a different playlist the PLAY is only deferred and nothing plays now; with no load
        // intent the request is dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    // The pending request is recorded only after send() succeeds, so a cancelled
                    // intent leaves no request for a later load to match.
                    loadIntent.send();
                    pendingPlaylistId = playlistId;
                    pendingIndex = index;
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        if (playlist == null) return;
        // Continues the paused player in place, keeping its position, only when the requested
        // index still holds the paused item; any other case rebuilds the player through play().
        if (state == State.Paused && prepared && playlist.isValidIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(State.Playing);
            // pause() left the foreground, so the service enters it again here.
            startForeground(R.id.audio_notification, buildNotification());
            return;
        }
        play(index);
    }

    private void play(int index) {
        // An invalid index, such as the -1 left after the end of the list, stops the whole
        // service.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        // Releasing first keeps at most one player alive and resets prepared before the new source
        // is set.
        releasePlayer();
        currentItem = playlist.getItem(index);
        CacheItem cacheItem = cachedItem(currentItem);
        // For example, a cached track paused at 42000 ms gets resumePosition 42000 and onPrepared
        // seeks there; after setResume(false) or a ONE_TRACK repeat it is 0.
        resumePosition = (resume && cacheItem != null) ? cacheItem.position : 0;
        resume = true;
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        // Each callback compares its MediaPlayer with player, so events from a released player are
        // ignored.
        player.setOnErrorListener(this);
        try {
            setDataSource(player, currentItem);
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            playbackFailed();
            return;
        }
        setState(State.Preparing);
        sendNowPlayingText();
        broadcastManager.sendBroadcast(event("TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
        player.prepareAsync();
    }

    /** A cached copy first, then a bundled asset, else the track's URL. */
    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        // A cache entry is used only if its file still exists on disk; otherwise the asset or URL
        // branch is used.
        String cachedPath = (cacheMap != null && cacheMap.isCached(item.uri)) ? cacheMap.getPath(item.uri) : null;
        if (cachedPath != null && new File(cachedPath).exists()) {
            mp.setDataSource(cachedPath);
        } else if (item.isAsset()) {
            String folder = playlist.audioFolder;
            // For example, folder "music" and uri "a.mp3" give the asset path "music/a.mp3"; with
            // no folder the uri is used as it is.
            String path = (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                // MediaPlayer does not need the descriptor after setDataSource returns, so it is
                // closed in finally even if the call throws.
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
        } else {
            mp.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) return;
        prepared = true;
        // A successful prepare ends the run of consecutive errors that playbackFailed counts.
        errorCount = 0;
        // A saved position is used only if it falls inside the track; 42000 ms in a 30000 ms track
        // starts at 0.
        if (resumePosition > 0 && resumePosition < mp.getDuration()) mp.seekTo(resumePosition);
        mp.start();
        setState(State.Playing);
        startForeground(R.id.audio_notification, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        // Resets the finished track's saved position so its next play starts from the beginning.
        savePosition(0);
        releasePlayer();
        if (playlist == null) {
            stop();
            return;
        }
        // ONE_TRACK plays the same index again from 0, because resume is turned off first.
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            resume = false;
            play(playlist.getCurrentIndex());
            return;
        }
        // At the end of the list this may leave an invalid index, and play() then stops the
        // service.
        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        play(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) playbackFailed();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Reports the failed track (Stopped first, so the screens keep the error text), then moves on
     * to the next track in play order (ONE_TRACK does not retry it; the end of the list wraps only
     * under ALL_TRACKS) while fewer tracks than the playlist holds have failed in a row.
     */
    private void playbackFailed() {
        errorCount++;
        String title = (currentItem == null) ? "" : (currentItem.title == null || currentItem.title.isEmpty()) ? currentItem.uri : currentItem.title;
        releasePlayer();
        setState(State.Stopped);
        stopForeground(true);
        broadcastManager.sendBroadcast(event("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, title)));
        // With 3 tracks that all fail, errorCount reaches 1 and 2 and playback moves on each time;
        // at the third failure 3 < 3 is false and the service stops. It also stops when next()
        // lands on an invalid index or on the failed one.
        if (playlist != null && errorCount < playlist.size()) {
            int failed = playlist.getCurrentIndex();
            playlist.next(Playlist.AdvanceType.MANUAL);
            if (playlist.isValidIndex(playlist.getCurrentIndex()) && playlist.getCurrentIndex() != failed) {
                play(playlist.getCurrentIndex());
                return;
            }
        }
        stopSelf();
    }

    private void pause() {
        if (state != State.Playing || !prepared) return;
        player.pause();
        // Only tracks in the cache keep a position, because savePosition ignores all others.
        savePosition(player.getCurrentPosition());
        setState(State.Paused);
        stopForeground(true);
    }

    private void stop() {
        // The player may be missing or still preparing, and then no position is read.
        if (prepared) savePosition(player.getCurrentPosition());
        releasePlayer();
        setState(State.Stopped);
        sendNowPlayingText();
        stopForeground(true);
        // Screens still bound keep the service alive after stopSelf until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        broadcastManager.sendBroadcast(event("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void sendNowPlayingText() {
        broadcastManager.sendBroadcast(event("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private static Intent event(String name) {
        // The screens' filters add CATEGORY_DEFAULT, so every event carries it to match them.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /** The cache entry of a downloaded track (it holds the saved resume position), else null. */
    private static CacheItem cachedItem(AudioItem item) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        if (item == null || cacheMap == null || !cacheMap.isCached(item.uri)) return null;
        return cacheMap.getItem(item.uri);
    }

    /** Records the resume position on the map's own entry (getItem hands out copies). */
    private void savePosition(int position) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        if (currentItem != null && cacheMap != null && cacheMap.isCached(currentItem.uri)) cacheMap.setPosition(currentItem.uri, position);
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; the channel is created once and reused after that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (playlist != null && playlist.title != null) builder.setContentText(playlist.title);
        if (playlist != null && playlist.ownerClassName != null && !playlist.ownerClassName.isEmpty()) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            // FLAG_IMMUTABLE exists only from API 23, so older devices get just
            // FLAG_UPDATE_CURRENT.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        return builder.build();
    }

    // Called by the playlist managers from their worker threads.
    public static void onPlaylistLoaded(Playlist p) {
        post(p);
    }

    public static void onPlaylistExpanded(Playlist p) {
        post(p);
    }

    private static void post(final Playlist p) {
        // Reads instance once into a local, so the check and the post use the same service.
        final AudioService service = instance;
        if (service == null || p == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.adoptPlaylist(p);
            }
        });
    }

    /** Plays a pending PLAY's track, or swaps in the new copy of the held playlist, keeping its track. */
    private void adoptPlaylist(Playlist p) {
        // A playlist that answers a deferred PLAY is adopted and its remembered index played, with
        // the error count reset.
        if (p.id != null && p.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(p);
            errorCount = 0;
            play(pendingIndex);
        } else if (playlist != null && playlist != p && playlist.isSamePlaylist(p)) {
            // A new copy of the playlist already held: the current track is looked up by item,
            // because indexes can shift.
            int index = (currentItem != null) ? p.indexOf(currentItem) : -1;
            // If the track is gone while the service is not Stopped, the old copy is kept so the
            // current index still matches the playing item; when Stopped the copy is taken anyway.
            if (index == -1 && state != State.Stopped) return;
            if (p.isValidIndex(index)) p.setCurrentIndex(index);
            setPlaylist(p);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        // The new playlist gets the current state, because setState wrote only to the old one.
        if (p != null) p.playerState = state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        // Reports a live stream only while it is actually playing.
        return isPlaying() && currentItem != null && currentItem.trackType.isLiveStream();
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public String getNowPlayingText() {
        // When Stopped the text is empty, so the screens fall back to their own placeholder.
        if (state == State.Stopped || currentItem == null) return "";
        return (currentItem.title == null || currentItem.title.isEmpty()) ? currentItem.uri : currentItem.title;
    }

    public int getCurrentPosition() {
        // Returns -1 until prepared, which also covers the time the player is missing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (!prepared) return;
        player.seekTo(position);
        // Only seeks are broadcast, because the screens poll the position themselves.
        broadcastManager.sendBroadcast(event("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist or no mode set, these report OFF and SEQUENTIAL.
        return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null && playlist.shuffleMode != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
