/*
 * Tests AudioService's playback rules against a three-track playlist, "One", "Two", "Three", built
 * in setUp and handed to the service before every request. play and send call onStartCommand
 * directly and then idle the main looper, so each request is handled before the assertions run;
 * playToEnd also moves the looper's clock past Device.DURATION so the track reaches its end. ERROR
 * broadcasts are collected in errors by a LocalBroadcastManager receiver registered in setUp and
 * removed in tearDown.
 */
package com.ixlerel.dev17601.app613926;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playback: a tapped row plays through AudioService and the screen follows; then the service's
 * rules for advancing at the end of a track, previous/next at the ends of the list, and a track
 * that cannot be played.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The titles name the audio files under Device.BASE and are the expected item titles in
     * assertPlaying.
     */
    private static final List<String> TITLES = Arrays.asList("One", "Two", "Three");

    private Device device;
    private AudioService service;
    private Playlist playlist;
    /** The messages of the ERROR broadcasts. */
    private final List<String> errors = new ArrayList<>();
    private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the message extra is kept, so assertions compare the error texts in the order
            // they arrived.
            errors.add(intent.getStringExtra("com.ixlerel.dev17601.app613926.extra.ERROR_MESSAGE"));
        }
    };

    @Before
    public void setUp() {
        device = new Device();
        service = device.service(AudioService.class);
        List<String> files = new ArrayList<>();
        for (String title : TITLES) files.add(Device.BASE + "audio/" + title + ".mp3");
        // Empty descriptions and "remote" types; the tests here depend only on files and titles.
        playlist = new Playlist("rules", "Rules", files, TITLES, Arrays.asList("", "", ""), Arrays.asList("remote", "remote", "remote"));
        IntentFilter filter = new IntentFilter("com.ixlerel.dev17601.app613926.broadcast.ERROR");
        // A filter matches only if every category on the intent is in the filter, so adding
        // DEFAULT lets it match ERROR broadcasts sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(errorReceiver, filter);
    }

    @After
    public void tearDown() {
        // Without unregistering, the receiver would keep collecting later tests' broadcasts
        // through the shared manager instance.
        LocalBroadcastManager.getInstance(device.app).unregisterReceiver(errorReceiver);
    }

    @Test
    public void tappedRowPlaysAndTheScreenShowsIt() {
        Activity screen = device.launch(Audioplayer_1582965396_46749b7f67.class);
        String title = Device.titles(screen).get(0);

        Device.list(screen).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(device.settleUntil(() -> service.isPlaying()));
        // A further settle before reading the screen, since the title, seek bar and notification
        // are checked after the service itself.
        device.settle(100);

        assertEquals(title, service.getCurrentItem().title);
        assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(screen.findViewById(R.id.pause).isShown());
        // The seek bar's maximum equals the track length Device.DURATION.
        assertEquals(Device.DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification must carry the playing track's title.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(title, shadowOf(notification).getContentTitle().toString());
    }

    @Test
    public void endOfTrackAdvancesAsTheRepeatModeSays() {
        // OFF at row 0: the end of the track moves on to row 1.
        playToEnd(Playlist.RepeatMode.OFF, 0);
        assertPlaying(1);

        // OFF at the last row: nothing follows, so the service stops and the current index becomes
        // -1.
        playToEnd(Playlist.RepeatMode.OFF, 2);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(-1, playlist.getCurrentIndex());

        // ONE_TRACK at row 1: the same row starts again.
        playToEnd(Playlist.RepeatMode.ONE_TRACK, 1);
        assertPlaying(1);

        // ALL_TRACKS at the last row: playback wraps to row 0.
        playToEnd(Playlist.RepeatMode.ALL_TRACKS, 2);
        assertPlaying(0);
    }

    @Test
    public void previousAndNextAtTheEndsOfTheList() {
        // With OFF, previous at row 0 and next at row 2 keep the same track playing.
        play(Playlist.RepeatMode.OFF, 0);
        send(AudioService.ACTION_PREVIOUS);
        assertPlaying(0);
        play(Playlist.RepeatMode.OFF, 2);
        send(AudioService.ACTION_NEXT);
        assertPlaying(2);

        // With ALL_TRACKS both ends wrap: previous from 0 goes to 2, next from 2 goes to 0.
        play(Playlist.RepeatMode.ALL_TRACKS, 0);
        send(AudioService.ACTION_PREVIOUS);
        assertPlaying(2);
        send(AudioService.ACTION_NEXT);
        assertPlaying(0);
    }

    @Test
    public void badSourceReportsTheErrorThenMovesOnOrStops() {
        // addException makes the shadow player throw when given this source, so track "Two" fails
        // to load.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItemUri(1)), new IOException("unreadable"));

        // OFF: the error is reported for "Two" and playback moves on to "Three".
        play(Playlist.RepeatMode.OFF, 1);
        assertEquals(Arrays.asList("Unable to play Two"), errors);
        assertPlaying(2);

        errors.clear();
        // ONE_TRACK does not start the failed track again; it also moves on to "Three".
        play(Playlist.RepeatMode.ONE_TRACK, 1);
        assertEquals(Arrays.asList("Unable to play Two"), errors);
        assertPlaying(2);

        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItemUri(2)), new IOException("unreadable"));
        errors.clear();
        // OFF with the last track failing: one error, nothing after it, so the service stops with
        // errorCount 1.
        play(Playlist.RepeatMode.OFF, 2);
        assertEquals(Arrays.asList("Unable to play Three"), errors);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(1, service.errorCount);

        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItemUri(0)), new IOException("unreadable"));
        errors.clear();
        // ALL_TRACKS from row 1 with every source failing: "Two", "Three", then the wrap to "One"
        // fail in turn, and the service stops with errorCount 3 instead of looping.
        play(Playlist.RepeatMode.ALL_TRACKS, 1);
        assertEquals(Arrays.asList("Unable to play Two", "Unable to play Three", "Unable to play One"), errors);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(3, service.errorCount);
    }

    /** The way the screens start a track: their playlist, errorCount reset, a PLAY with the row. */
    private void play(Playlist.RepeatMode mode, int index) {
        // The mode is set on the playlist before it reaches the service.
        playlist.repeatMode = mode;
        service.setPlaylist(playlist);
        // Resetting errorCount before each play keeps the counts checked in
        // badSourceReportsTheErrorThenMovesOnOrStops per call.
        service.errorCount = 0;
        // The start id is fixed at 1; the returned start mode is not used.
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playToEnd(Playlist.RepeatMode mode, int index) {
        play(mode, index);
        assertPlaying(index);
        // Ten ms past Device.DURATION moves the clock beyond the track's end, so the completion
        // handling runs during the idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Device.DURATION + 10));
    }

    private void send(String action) {
        // No track index is given, so the action works on the current track.
        service.onStartCommand(new Intent(action), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertPlaying(int index) {
        // State, current index and current item title must all agree on the same row.
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(index, playlist.getCurrentIndex());
        assertEquals(TITLES.get(index), service.getCurrentItem().title);
    }
}
