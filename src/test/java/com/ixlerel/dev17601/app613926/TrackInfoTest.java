/*
 * Checks the track-info flow and the status-page parser. Each lookup goes through trackInfo, which
 * requires the progress dialog to show at once and then waits for the info dialog. Tags come from
 * metadata registered in the retriever shadow before launch, and stream status comes from pages
 * Device serves and counts. One test removes a served page to make a status fetch fail, then
 * checks the screen's trackInfo fields and lastBadHtml.
 */
package com.ixlerel.dev17601.app613926;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info from the row menu: progress dialog 3, the lookup, then info dialog 2.
 * Robolectric's showDialog prepares a managed dialog only when it creates it, so a dialog 2 shown
 * a second time is checked through the screen's fields rather than its views.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The stream's URL; after a failed status fetch the screen stores it in lastBadHtml.
     */
    private static final String STREAM = Device.BASE + "stream";
    private Device device;

    @Test
    public void rowMenuShowsTheTagsOfARemoteFile() {
        device = new Device();
        // Tags are registered for the track's URL before launch, so the retriever shadow returns
        // them when the screen reads that file.
        tag(Device.BASE + "audio/morning.mp3", "Morning Tag", "The Band", "Mornings", "2001");
        Audioplayer_1582965396_46749b7f67 screen = device.launch(Audioplayer_1582965396_46749b7f67.class);

        Dialog info = trackInfo(screen, "Morning Song");

        // The title section shows the tag's title, not the row's "Morning Song".
        assertSection(info, R.id.title_text, "Morning Tag");
        assertSection(info, R.id.artist_text, "The Band");
        assertSection(info, R.id.album_text, "Mornings");
        assertSection(info, R.id.year_text, "2001");
        // A file that is not a stream has no status section.
        assertSection(info, R.id.shoutcast_text, null);
        assertSection(info, R.id.description_text, "A song to download and keep");
    }

    @Test
    public void liveStreamReadsItsStatusPageAndSkipsOneThatFailed() {
        device = new Device();
        Audioplayer_1582966476_9f6287a80d screen = device.launch(Audioplayer_1582966476_9f6287a80d.class);

        Dialog info = trackInfo(screen, "Local Radio");
        // The screen joins lines with the platform separator, so the expected text uses it too.
        String nl = System.getProperty("line.separator");
        // For a stream, the title is the station name, a blank line, then the song named on the
        // status page.
        assertSection(info, R.id.title_text, "Local Radio" + nl + nl + "Live Song");
        assertSection(info, R.id.shoutcast_text, "Stream is online" + nl + "Listeners: 3 (2 unique)" + nl
                + "Peak listeners: 10" + nl + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps");
        assertSection(info, R.id.artist_text, null);
        // A successful fetch leaves lastBadHtml unset.
        assertNull(screen.lastBadHtml);
        // button1 is the dialog's positive button; clicking it closes this info dialog before the
        // next lookup.
        info.findViewById(android.R.id.button1).performClick();

        // Device.pages is static and shared, so the removed page is put back in a finally block
        // even if the lookup throws.
        Object[] statusPage = Device.pages.remove("/7.html");
        int requests = Device.requests.get();
        try {
            trackInfo(screen, "Local Radio");
        } finally {
            Device.pages.put("/7.html", statusPage);
        }
        // The failing lookup makes exactly one request.
        assertEquals(requests + 1, Device.requests.get());
        assertEquals(STREAM, screen.lastBadHtml);
        // With no status, the screen keeps an empty status text and the bare station name as the
        // title.
        assertEquals("", screen.trackInfoShoutcast);
        assertEquals("Local Radio", screen.trackInfoTitle);

        trackInfo(screen, "Local Radio");
        // The page is back, yet the count stays at requests + 1: the screen does not fetch status
        // again for the stream held in lastBadHtml, and the status stays empty.
        assertEquals("the failed status page is asked again", requests + 1, Device.requests.get());
        assertEquals("", screen.trackInfoShoutcast);
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void helpersOfTheSmallScreenShowTagsThenOnlyTitleAndDescription() {
        device = new Device();
        tag(Device.BASE + "audio/interview.mp3", "Interview Tag", "The Host", "Talks", "1999");
        Audioplayer_1582965906_57bccf5380 screen = device.launch(Audioplayer_1582965906_57bccf5380.class);

        Dialog info = trackInfo(screen, "The Interview");
        // This screen shows the row's title, not the tag's "Interview Tag", while the other tags
        // still come through.
        assertSection(info, R.id.title_text, "The Interview");
        assertSection(info, R.id.artist_text, "The Host");
        assertSection(info, R.id.album_text, "Talks");
        assertSection(info, R.id.year_text, "1999");
        assertSection(info, R.id.description_text, "A talk to download and keep");
        info.findViewById(android.R.id.button1).performClick();

        // a bundled asset has no tags the device knows of
        info = trackInfo(screen, "Chime");
        // With no registered metadata, only the title and description sections are shown.
        assertSection(info, R.id.title_text, "Chime");
        assertSection(info, R.id.artist_text, null);
        assertSection(info, R.id.album_text, null);
        assertSection(info, R.id.year_text, null);
        assertSection(info, R.id.shoutcast_text, null);
        assertSection(info, R.id.description_text, "A short chime bundled with the app");
    }

    @Test
    public void statusPageParserRejectsMalformedLines() {
        // Each page is wrong in one way: empty, six fields instead of seven, a word where a number
        // goes, an empty number, or semicolons instead of commas.
        String[] pages = {"", "3,1,10,100,2,128", "3,1,ten,100,2,128,Song", "3,1,10,100,2,,Song", "3;1;10;100;2;128;Song"};
        for (String page : pages) {
            try {
                StreamInfo.parse(page);
                fail("parsed: " + page);
            } catch (IllegalArgumentException expected) {
                // the task reports it as a page in the wrong format
            }
        }
    }

    private static void tag(String url, String title, String artist, String album, String year) {
        DataSource source = DataSource.toDataSource(url);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Long-presses the row, picks "Track info" from its menu and waits for the info dialog. */
    private Dialog trackInfo(Activity screen, String title) {
        MenuItem trackInfo = Device.rowMenuItem(screen, title, "Track info");
        // Clearing the shadow's dialogs first means the latest dialog is one shown for this
        // selection.
        ShadowDialog.reset();
        assertTrue(screen.onContextItemSelected(trackInfo));
        // The progress dialog must be showing as soon as the selection returns, before any lookup
        // finishes.
        assertTrue("progress dialog 3", ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        // The lookup finishes off the main thread, so the test idles until an AlertDialog becomes
        // the latest dialog.
        assertTrue("info dialog 2", device.settleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        return ShadowDialog.getLatestDialog();
    }

    /** null: the section (its heading too) is hidden. */
    private static void assertSection(Dialog dialog, int textId, String text) {
        TextView view = (TextView) dialog.findViewById(textId);
        // The resource entry name labels each assertion message, so a failure names the section.
        String name = view.getResources().getResourceEntryName(textId);
        if (text == null) {
            assertEquals(name + " hidden", View.GONE, view.getVisibility());
            return;
        }
        assertEquals(name + " shown", View.VISIBLE, view.getVisibility());
        assertEquals(name, text, view.getText().toString());
    }
}
