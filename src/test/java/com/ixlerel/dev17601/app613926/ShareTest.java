/*
 * Checks the share text built from a row's menu and from the toolbar, and the toast the options
 * menu's "Go to current track" gives when nothing is playing. Row shares go through Device's row
 * menu, and toolbar items come from an options menu the test inflates itself.
 */
package com.ixlerel.dev17601.app613926;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Share from a row's menu and from the toolbar, and the options menu's "Go to current track". */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Before
    public void resetManagers() {
        // Static playlists are cleared so each launch starts from the screen's own list.
        Audioplayer_1582965396_46749b7f67_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1582966476_9f6287a80d_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void rowMenuSharesTitleWithTagsAndARemoteTracksUrl() {
        Activity screen = new Device().launch(Audioplayer_1582965396_46749b7f67.class);
        // The adapter item at the title's row index is the same object the share reads, so setting
        // its tags here changes the sent text.
        AudioItem song = (AudioItem) adapter(screen).getItem(Device.titles(screen).indexOf("Morning Song"));
        song.artist = "The Band";
        song.album = "Mornings";
        song.year = "2001";

        Intent sent = share(screen, "Morning Song");
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The expected text is "Listening to", the title, then artist, album and year in
        // parentheses, and for a remote track its URL built from Device.BASE.
        assertEquals("Listening to Morning Song (The Band, Mornings, 2001) " + Device.BASE + "audio/morning.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
        // a bundled track without tags: its title alone, no location
        assertEquals("Listening to Tuning Tone", share(screen, "Tuning Tone").getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void toolbarShareWithNothingPlayingNamesTheAppAndGoToCurrentTrackSaysSo() {
        Activity screen = new Device().launch(Audioplayer_1582966476_9f6287a80d.class);
        // A MenuBuilder gives a real Menu for onCreateOptionsMenu to fill, so findItem can return
        // the inflated items.
        Menu toolbar = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(toolbar);

        assertTrue(screen.onOptionsItemSelected(toolbar.findItem(R.id.share)));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // With no track playing, the share names the app in place of a track.
        assertEquals("Listening to Audio Player", sent.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(screen.onOptionsItemSelected(toolbar.findItem(R.id.goto_current_track)));
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    private static PlaylistAdapter adapter(Activity screen) {
        return (PlaylistAdapter) Device.list(screen).getAdapter();
    }

    /** Long-presses the row, picks "Share" from its menu and returns the intent the screen started. */
    private static Intent share(Activity screen, String title) {
        MenuItem share = Device.rowMenuItem(screen, title, "Share");
        assertTrue(screen.onContextItemSelected(share));
        // The share intent is read as the next activity started directly, so its action and extras
        // are those the screen built.
        return shadowOf(screen).getNextStartedActivity();
    }
}
