/*
 * Drives AudioCacheService, FileDownloader, AudioCacheSaver and AudioCacheLoader through a Device,
 * either from a launched screen's row menus or by calling the services directly. The tests then
 * check the cache map, the files on disk, the local broadcasts and the foreground notification.
 * Downloads hit Device's loopback server, so raising chunkDelay keeps a download running long
 * enough to watch or cancel it. The in-memory map is kept per file name through putCacheMap and
 * getCacheMap; setting it to null makes the next service or loader read the saved file.
 */
package com.ixlerel.dev17601.app613926;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The offline cache: a download from a row's menu kept across a service restart, download and play
 * with the resume position, then the rules: cancel and a refused type, delete, a file gone missing,
 * and the map file's save and load.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The app writes its map under this name in its files directory, as the first test checks with
     * getFileStreamPath; it is also the key for putCacheMap and getCacheMap.
     */
    private static final String CACHE = "audio_cache.dat";
    private static final String MORNING = Device.BASE + "audio/morning.mp3";
    private static final String EVENING = Device.BASE + "audio/evening.mp3";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev17601.app613926.extra.FILENAME";

    @Before
    public void reset() {
        // Clears the static state an earlier test may have left: no map for CACHE, no loaded or
        // current playlist, and full download speed.
        AudioCacheService.putCacheMap(CACHE, null);
        Audioplayer_1582965396_46749b7f67_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1582966476_9f6287a80d_PlaylistManager.setCurrentPlaylist(null);
        Device.chunkDelay = 0;
    }

    @After
    public void restoreSpeed() {
        // chunkDelay is static and read by the server's threads, so a test that fails while slowed
        // must not slow the next one.
        Device.chunkDelay = 0;
    }

    /** The row's context menu, built as a long press builds it. */
    private static ContextMenuBuilder menu(Activity screen, int row) {
        // Idling first lets pending adapter updates bind the rows; the row must already be laid
        // out, or findViewHolderForAdapterPosition gives null.
        shadowOf(Looper.getMainLooper()).idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        Device.list(screen).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    private static List<Integer> groups(Activity screen, int row) {
        ContextMenuBuilder menu = menu(screen, row);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    private static void choose(Activity screen, int row, int group) {
        ContextMenuBuilder menu = menu(screen, row);
        // Picks the first entry of that group and hands it to the screen as the selected context
        // item; each call builds a fresh menu from the row's current state.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no menu entry of group " + group + " on row " + row + ": " + groups(screen, row));
    }

    private static String rowStatus(Activity screen, int row) {
        TextView status = (TextView) Device.list(screen).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_status);
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    /** Collects the last segment of each local broadcast with one of the given actions. */
    private static List<String> listen(Context context, String... actions) {
        // A copy-on-write list lets the test read results while broadcasts keep adding to it.
        List<String> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        // The filter holds full actions, and the receiver keeps the part after the last dot:
        // "...FileDownloader.broadcast.CANCELLED" is recorded as "CANCELLED".
        for (String action : actions) filter.addAction("com.ixlerel.dev17601.app613926." + action);
        // Filter matching needs every category of an intent to be in the filter, so adding DEFAULT
        // lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        return received;
    }

    private static AudioCacheService openedCache(Device device) {
        AudioCacheService cache = device.service(AudioCacheService.class);
        cache.openCache(CACHE);
        return cache;
    }

    @Test
    public void downloadFromTheRowMenuCachesTheFileAndTheSavedMapIsLoadedOnTheNextStart() throws Exception {
        Device device = new Device();
        Activity screen = device.launch(Audioplayer_1582965396_46749b7f67.class);
        AudioCacheService cache = device.service(AudioCacheService.class);
        // indexOf gives -1 if the title is missing, and no view holder exists for -1.
        int row = Device.titles(screen).indexOf("Morning Song");

        // A slow download: while it runs, the row says so without a share that nothing reports.
        Device.chunkDelay = 20;
        // Group 12 starts the download, as the DOWNLOADING wait below shows; at 20 ms per 1 KB
        // chunk the 64 KB body takes over a second.
        choose(screen, row, 12);
        assertTrue(device.settleUntil(() -> cache.getItem(MORNING).status == CacheItem.Status.DOWNLOADING));
        device.settle(100);
        assertEquals("Downloading", rowStatus(screen, row));
        // Waits both for the entry and for the map file, so the restart below has a saved file to
        // read.
        assertTrue(device.settleUntil(() -> cache.isCached(MORNING) && screen.getFileStreamPath(CACHE).exists()));
        String path = cache.getPath(MORNING);
        assertArrayEquals((byte[]) Device.pages.get("/audio/morning.mp3")[1], Files.readAllBytes(new File(path).toPath()));
        // The download ran in the foreground with that notification id and left the foreground
        // when done.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        assertTrue(shadowOf(cache).isForegroundStopped());
        device.settle(100);
        assertEquals("Downloaded", rowStatus(screen, row));
        assertFalse(groups(screen, row).contains(12));
        assertTrue(groups(screen, row).contains(19));

        // The next start: a new service instance reads the map back from audio_cache.dat.
        cache.onDestroy();
        // Settling after onDestroy lets any work it posted run before the in-memory map is
        // dropped.
        device.settle(100);
        AudioCacheService.putCacheMap(CACHE, null);
        // Built outside Device, so this is not the instance Device hands out to the app.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.openCache(CACHE);
        assertTrue(device.settleUntil(() -> next.isCached(MORNING)));
        assertEquals(path, next.getPath(MORNING));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileAndKeepsItsPositionUntilPlayFromTheStart() {
        Device device = new Device();
        List<DataSource> sources = new CopyOnWriteArrayList<>();
        // Records every data source the shadow player is given, so the last one shows what was
        // actually played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(Device.DURATION, 0);
        });
        Activity screen = device.launch(Audioplayer_1582966476_9f6287a80d.class);
        AudioCacheService cache = device.service(AudioCacheService.class);
        AudioService player = device.service(AudioService.class);
        int row = Device.titles(screen).indexOf("Evening Song");

        // Group 11 caches the file and starts playback, both checked below.
        choose(screen, row, 11);
        assertTrue(device.settleUntil(player::isPlaying));
        assertTrue(cache.isCached(EVENING));
        // Playback must use the cached file's path rather than the remote URL.
        assertEquals(DataSource.toDataSource(cache.getPath(EVENING)), sources.get(sources.size() - 1));

        player.seekTo(60000);
        // Group 16 pauses, and the position after the 60 s seek is stored in the cache entry.
        choose(screen, row, 16);
        device.settle(100);
        assertTrue(player.isPaused());
        assertTrue(player.getCurrentPosition() >= 60000);
        assertEquals(player.getCurrentPosition(), cache.getItem(EVENING).position);
        // Group 18 resets the stored position to 0 and is then no longer offered.
        choose(screen, row, 18);
        assertEquals(0, cache.getItem(EVENING).position);
        assertFalse(groups(screen, row).contains(18));
    }

    @Test
    public void aRefusedOrCancelledDownloadLeavesNoFileAndNoCachedEntry() {
        Device device = new Device();
        AudioCacheService cache = openedCache(device);
        List<String> results = listen(device.app, "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR");

        // The status page is served as text/html, which ends in ERROR with no file; getPath still
        // names a path, only no file exists there.
        String page = Device.BASE + "7.html";
        cache.download(page);
        assertTrue(device.settleUntil(() -> cache.getItem(page).status == CacheItem.Status.ERROR));
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getPath(page)).exists());

        // The worker sees the cancel at its next progress report and answers CANCELLED as well.
        Device.chunkDelay = 20;
        // Drops the broadcasts of the refused download so only those of the cancel are counted.
        results.clear();
        cache.download(EVENING);
        assertTrue(device.settleUntil(() -> cache.getItem(EVENING).status == CacheItem.Status.DOWNLOADING));
        cache.cancelDownload(EVENING);
        // Waits for two results, then 300 ms more so a late ERROR would still be seen.
        assertTrue(device.settleUntil(() -> results.size() >= 2));
        device.settle(300);
        assertFalse(results.toString(), results.contains("ERROR"));
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(EVENING).status);
        assertFalse(cache.isCached(EVENING));
        assertFalse(new File(cache.getPath(EVENING)).exists());

        // A cancel with no extras at all cancels whatever runs and says so.
        results.clear();
        // Calls FileDownloader directly with startId 99; exactly one CANCELLED must follow.
        device.service(FileDownloader.class).onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 99);
        device.settle(100);
        assertEquals(Collections.singletonList("CANCELLED"), results);
    }

    @Test
    public void aCachedFileIsKeptWithoutANotificationUnlessOverwriteIsAsked() throws Exception {
        Device device = new Device();
        AudioCacheService cache = openedCache(device);
        cache.download(MORNING);
        // Waits until the first download has also left the foreground, so the later check starts
        // from a stopped state.
        assertTrue(device.settleUntil(() -> cache.isCached(MORNING) && shadowOf(cache).isForegroundStopped()));
        // Every request to the loopback server raises this count, so an unchanged count proves no
        // new fetch took place.
        int requests = Device.requests.get();
        assertTrue(cache.download(MORNING));
        device.settle(100);
        assertEquals(requests, Device.requests.get());
        assertTrue("no download, no notification left", shadowOf(cache).isForegroundStopped());

        byte[] newer = "newer".getBytes("UTF-8");
        // pages is static and shared by all tests, so the old entry is put back in finally.
        Object[] old = Device.pages.put("/audio/morning.mp3", new Object[]{"audio/mpeg", newer});
        try {
            // The four-argument download with true as its second argument fetches again; the wait
            // checks that the request count rose and the service left the foreground.
            cache.download(MORNING, true, false, null);
            assertTrue(device.settleUntil(() -> Device.requests.get() > requests
                    && cache.getItem(MORNING).status == CacheItem.Status.DOWNLOADED && shadowOf(cache).isForegroundStopped()));
            assertArrayEquals(newer, Files.readAllBytes(new File(cache.getPath(MORNING)).toPath()));
        } finally {
            Device.pages.put("/audio/morning.mp3", old);
        }
    }

    @Test
    public void deleteRemovesTheFileAndAFileAlreadyGoneIsResetAtOnce() {
        Device device = new Device();
        AudioCacheService cache = openedCache(device);
        cache.download(MORNING);
        cache.download(EVENING);
        assertTrue(device.settleUntil(() -> cache.isCached(MORNING) && cache.isCached(EVENING)));
        File morning = new File(cache.getPath(MORNING));

        // Deleting a present file finishes in the background, hence the wait, and leaves the entry
        // READY.
        assertTrue(cache.delete(MORNING));
        assertTrue(device.settleUntil(() -> !cache.isCached(MORNING)));
        assertFalse(morning.exists());
        assertEquals(CacheItem.Status.READY, cache.getItem(MORNING).status);

        // The file is removed behind the service's back; delete then resets the entry at once,
        // with no wait.
        assertTrue(new File(cache.getPath(EVENING)).delete());
        assertTrue(cache.delete(EVENING));
        assertFalse(cache.isCached(EVENING));
        assertEquals(CacheItem.Status.READY, cache.getItem(EVENING).status);

        // A delete still running when the service is destroyed still clears the entry.
        cache.download(MORNING);
        assertTrue(device.settleUntil(() -> cache.isCached(MORNING)));
        // The map is fetched before onDestroy, so the check can still read the entry after the
        // service is gone.
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE);
        assertTrue(cache.delete(MORNING));
        cache.onDestroy();
        assertTrue(device.settleUntil(() -> !map.isCached(MORNING)));
    }

    @Test
    public void aChangeMadeWhileTheMapIsBeingSavedIsSavedAgain() throws Exception {
        Device device = new Device();
        AudioCacheService cache = openedCache(device);
        device.settle(100);
        List<String> saved = listen(device.app, "AudioCacheSaver.broadcast.SAVED");
        // The SAVE_CACHE action routes this intent to the map save; the same intent is reused with
        // an extra below.
        Intent save = new Intent("com.ixlerel.dev17601.app613926.AudioCache.action.SAVE_CACHE", null, device.app, AudioCacheService.class);
        cache.savePosition(MORNING, 1000);
        cache.onStartCommand(save, 0, 1);
        // A short pause so the save is under way before the second change arrives.
        Thread.sleep(5);
        cache.savePosition(MORNING, 2000);
        // Only one SAVED so far; the change to 2000 made during that save must leave the map
        // marked as changed.
        assertTrue(device.settleUntil(() -> saved.size() == 1));
        // With ONLY_IF_CHANGED a second SAVED shows the change made during the first save was not
        // lost.
        cache.onStartCommand(new Intent(save).putExtra("com.ixlerel.dev17601.app613926.extra.ONLY_IF_CHANGED", true), 0, 2);
        assertTrue(device.settleUntil(() -> saved.size() == 2));
    }

    @Test
    public void theStatusTaskClearsAnEntryWhoseFileIsMissing() {
        Device device = new Device();
        device.launch(Audioplayer_1582965396_46749b7f67.class);
        AudioCacheService cache = device.service(AudioCacheService.class);
        cache.download(MORNING);
        assertTrue(device.settleUntil(() -> cache.isCached(MORNING)));
        assertTrue(new File(cache.getPath(MORNING)).delete());

        // The screen started again finds its playlist loaded when the cache service connects.
        Activity screen = device.launch(Audioplayer_1582965396_46749b7f67.class);
        assertTrue(device.settleUntil(() -> !cache.isCached(MORNING)));
        device.settle(100);
        int row = Device.titles(screen).indexOf("Morning Song");
        // The row shows no status and offers group 12 again, as for a file that was never cached.
        assertEquals("", rowStatus(screen, row));
        assertTrue(groups(screen, row).contains(12));
    }

    @Test
    public void theSaverWritesWhatTheLoaderReadsBackWithInterruptedStatesSettled() {
        Device device = new Device();
        String played = Device.BASE + "audio/episode1.mp3";
        // A map built by hand with the service's size and null, holding one finished entry and two
        // interrupted ones.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        map.setPath(MORNING, "/cache/1_morning.mp3");
        map.setCached(MORNING, true);
        map.setStatus(MORNING, CacheItem.Status.DOWNLOADED);
        map.setPosition(MORNING, 42000);
        map.setStatus(EVENING, CacheItem.Status.DOWNLOADING);
        map.setStatus(played, CacheItem.Status.PAUSED);
        // Registered under round.dat so the saver started with that name has this map to write.
        AudioCacheService.putCacheMap("round.dat", map);
        List<String> results = listen(device.app, "AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND");

        device.app.startService(new Intent(device.app, AudioCacheSaver.class).putExtra(EXTRA_FILENAME, "round.dat"));
        assertTrue(device.settleUntil(() -> results.contains("SAVED")));
        // Dropping the map makes the loader's result come from the file alone.
        AudioCacheService.putCacheMap("round.dat", null);
        device.app.startService(new Intent(device.app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "round.dat"));
        assertTrue(device.settleUntil(() -> results.contains("LOADED")));

        AudioCacheMap loaded = AudioCacheService.getCacheMap("round.dat");
        CacheItem morning = loaded.getItem(MORNING);
        assertTrue(morning.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, morning.status);
        assertEquals("/cache/1_morning.mp3", morning.path);
        assertEquals("1_morning.mp3", morning.fileName);
        assertEquals(42000, morning.position);
        // An entry left DOWNLOADING comes back QUEUED and a PAUSED entry comes back STOPPED.
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus(EVENING));
        assertEquals(CacheItem.Status.STOPPED, loaded.getStatus(played));

        device.app.startService(new Intent(device.app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "none.dat"));
        assertTrue(device.settleUntil(() -> results.contains("FILE_NOT_FOUND")));
        assertNull(AudioCacheService.getCacheMap("none.dat"));
    }
}
