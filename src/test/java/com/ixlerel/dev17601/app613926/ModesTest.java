/*
 * Checks shuffle and repeat modes from two sides: through the first screen's indicator buttons and
 * options menu, where a choice must reach the service's playlist and SharedPreferences and come
 * back checked in a new instance, and through Playlist directly, where shuffling changes only the
 * order next() follows. The helpers build a Playlist of numbered tracks, walk it with next() and
 * compare the rows visited with 0..n-1, so a random order can be told from a lost or repeated row.
 */
package com.ixlerel.dev17601.app613926;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Shuffle and repeat modes: the screen's buttons, menu and saved choice, then Playlist's play order. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {

    @Test
    public void buttonsSetTheModesWhichAreSavedAndCheckedInTheMenuAfterARestart() {
        // Clearing the manager's static playlist and the service's playlist makes the screen start
        // without a held list, so the modes below come only from the buttons.
        Audioplayer_1582965396_46749b7f67_PlaylistManager.setLoadedPlaylist(null);
        Device device = new Device();
        AudioService service = device.service(AudioService.class);
        service.setPlaylist(null);
        Activity screen = device.launch(Audioplayer_1582965396_46749b7f67.class);
        // The modes are read back from this preferences file, where PLAYLIST_MODE and REPEAT_MODE
        // hold the enum constants' names as strings.
        SharedPreferences prefs = screen.getSharedPreferences("com.ixlerel.dev17601.app613926.AudioActivity", Context.MODE_PRIVATE);

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        // After the second tap on repeat the toast reads "Repeating all tracks" and the saved
        // REPEAT_MODE is ALL_TRACKS.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

        // A new instance loads the saved playlist and gives it the saved modes.
        Activity restarted = device.launch(Audioplayer_1582965396_46749b7f67.class);
        // The menu is built fresh for the new instance, so its checked items can only come from
        // the saved modes.
        MenuBuilder menu = menu(restarted);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

        // Menu choices go through onOptionsItemSelected, the same path a user's selection takes,
        // and are saved at once.
        restarted.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        restarted.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        // The menu is built again because the earlier one's checked states were set before the
        // change.
        assertTrue(menu(restarted).findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shuffleReordersThePlayOrderOnlyAndNextFollowsIt() {
        // Two identical 20-track lists; the second is never shuffled and serves as the sequential
        // reference order.
        Playlist playlist = playlist(20);
        Playlist sequential = playlist(20);
        // Row 7 is current before shuffling, and the walk below starting at 7 shows the shuffle
        // keeps the current track first.
        playlist.setCurrentIndex(7);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        // Shuffling leaves getItem untouched: row n still holds "track" + n.
        for (int row = 0; row < 20; row++) {
            assertEquals("track" + row, playlist.getItem(row).title);
        }
        assertTrue(playlist.hasSameOrder(playlist));
        assertFalse(playlist.hasSameOrder(sequential));
        List<Integer> played = walk(playlist);
        assertEquals(7, (int) played.get(0));
        // A shuffled order of 20 rows equals the sorted one with odds of 1 in 20!, so this check
        // is close to certain.
        assertNotEquals(sorted(played), played);
        // Sorted equal to 0..19 shows every row was visited exactly once.
        assertEquals(sorted(played), rows(20));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The walk's 20 calls have passed the last track; with ALL_TRACKS the next call wraps to
        // the first of the shuffled order, row 7.
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals("ALL_TRACKS wraps to the first of the shuffled order", 7, playlist.getCurrentIndex());

        // SEQUENTIAL ignores the shuffled order.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Setting SEQUENTIAL alone makes the order match the unshuffled list, with no new shuffle
        // call.
        assertTrue(playlist.hasSameOrder(sequential));
        playlist.setCurrentIndex(0);
        assertEquals(rows(20), walk(playlist));
    }

    @Test
    public void aListSwitchedToShuffleThroughItsFieldPlaysInARandomOrder() {
        // The screens give a loaded or expanded list the saved mode by setting the field.
        Playlist loaded = playlist(20);
        loaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // One advance after setting the field alone; the walk then starts from the new current
        // row.
        loaded.next(Playlist.AdvanceType.MANUAL);
        List<Integer> played = walk(loaded);
        assertEquals(rows(20), sorted(played));
        assertNotEquals(rows(20), played);
    }

    private static MenuBuilder menu(Activity screen) {
        // Calling create and then prepare mirrors the framework's order, so checked states applied
        // in either method show in the returned menu.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Builds a list with id "modes": files under Device.BASE named by index, "track" + index as
     * both titles and descriptions, and every type "remote".
     */
    private static Playlist playlist(int size) {
        List<String> files = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            files.add(Device.BASE + "audio/" + i + ".mp3");
            titles.add("track" + i);
        }
        return new Playlist("modes", "Modes", files, titles, titles, Collections.nCopies(size, "remote"));
    }

    /** The rows next() visits from the current track to the end (repeat off). */
    private static List<Integer> walk(Playlist playlist) {
        List<Integer> played = new ArrayList<>();
        // Exactly size() steps, reading the current row before each advance, so a walk from the
        // order's first row lists every row once.
        for (int i = 0; i < playlist.size(); i++) {
            played.add(playlist.getCurrentIndex());
            playlist.next(Playlist.AdvanceType.MANUAL);
        }
        return played;
    }

    private static List<Integer> sorted(List<Integer> rows) {
        // Sorting a copy leaves the caller's list in played order for the comparisons.
        List<Integer> copy = new ArrayList<>(rows);
        Collections.sort(copy);
        return copy;
    }

    private static List<Integer> rows(int size) {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < size; i++) rows.add(i);
        return rows;
    }
}
