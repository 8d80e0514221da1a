/*
 * Tests the three screens' playlist handling, each Screen pairing an activity with its
 * IntentService manager and that manager's static playlist setter and getter. The first group
 * launches screens: a first start expands the feed into a JSON file in the app's files dir, a
 * later start loads that file unless it is over a day old, and Refresh and onRestart choose
 * between loading and expanding. The second group calls the managers directly: handle runs
 * onHandleIntent on the test thread and returns the last matching entry of broadcasts, which
 * setUp's receivers fill for every screen. Device.pages and Device.chunkDelay are changed by some
 * tests and restored in tearDown.
 */
package com.ixlerel.dev17601.app613926;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Playlists: expand from the feed and save, load the saved file, Refresh, onRestart, and the managers' rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The extras' prefix is the same for all three managers, unlike action and broadcast names,
     * which start with each Screen's prefix.
     */
    private static final String EXTRA = "com.ixlerel.dev17601.app613926.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    /** A screen, its manager, and the manager's static playlist setter and getter. */
    private static final class Screen {
        final Class<? extends Activity> activity;
        final Class<? extends IntentService> manager;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final String prefix;

        Screen(Class<? extends Activity> activity, Class<? extends IntentService> manager, Consumer<Playlist> set, Supplier<Playlist> get) {
            this.activity = activity;
            this.manager = manager;
            this.set = set;
            this.get = get;
            // Built from the activity's simple name, e.g.
            // "com.ixlerel.dev17601.app613926.Audioplayer_1582965396_46749b7f67.PlaylistManager";
            // ".action." or ".broadcast." and a name follow it.
            prefix = "com.ixlerel.dev17601.app613926." + activity.getSimpleName() + ".PlaylistManager";
        }
    }

    /**
     * A uses setLoadedPlaylist and getLoadedPlaylist, while B and C use the current-playlist pair
     * of their managers.
     */
    private static final Screen A = new Screen(Audioplayer_1582965396_46749b7f67.class, Audioplayer_1582965396_46749b7f67_PlaylistManager.class,
            Audioplayer_1582965396_46749b7f67_PlaylistManager::setLoadedPlaylist, Audioplayer_1582965396_46749b7f67_PlaylistManager::getLoadedPlaylist);
    private static final Screen B = new Screen(Audioplayer_1582965906_57bccf5380.class, Audioplayer_1582965906_57bccf5380_PlaylistManager.class,
            Audioplayer_1582965906_57bccf5380_PlaylistManager::setCurrentPlaylist, Audioplayer_1582965906_57bccf5380_PlaylistManager::getCurrentPlaylist);
    private static final Screen C = new Screen(Audioplayer_1582966476_9f6287a80d.class, Audioplayer_1582966476_9f6287a80d_PlaylistManager.class,
            Audioplayer_1582966476_9f6287a80d_PlaylistManager::setCurrentPlaylist, Audioplayer_1582966476_9f6287a80d_PlaylistManager::getCurrentPlaylist);

    private Device device;
    /**
     * The original /feed.xml entry, kept so tearDown can put it back after tests that replace or
     * remove it; its second element is the body bytes.
     */
    private Object[] feed;
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager's instance would keep earlier tests' screens registered.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static instance set to null, getInstance creates a fresh manager bound to this
        // test's application.
        instance.set(null, null);
        device = new Device();
        feed = Device.pages.get("/feed.xml");
        for (Screen screen : Arrays.asList(A, B, C)) {
            screen.set.accept(null);
            IntentFilter filter = new IntentFilter();
            // Four broadcast names per screen all feed one list; last() tells them apart by the
            // action's suffix.
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(screen.prefix + ".broadcast." + name);
            }
            // The filter must list DEFAULT so broadcasts sent with that category still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent);
                }
            }, filter);
        }
    }

    @After
    public void tearDown() {
        Device.chunkDelay = 0;
        // Restores the feed page for later tests, whatever this test did to it.
        Device.pages.put("/feed.xml", feed);
    }

    // == through the screens ==

    @Test
    public void firstStartExpandsTheFeedAndSavesThePlaylistFile() throws Exception {
        for (Screen screen : Arrays.asList(A, B, C)) {
            // Counting from here, exactly one feed request must be made per first start.
            int requests = Device.requests.get();
            Activity activity = device.launch(screen.activity);
            // settleUntil's result is not asserted; reading the file below fails anyway if it was
            // never written.
            device.settleUntil(() -> file(screen).exists());
            assertTrue(Device.titles(activity).containsAll(Arrays.asList("Episode 1", "Episode 2")));
            assertEquals(1, Device.requests.get() - requests);
            JSONObject saved = new JSONObject(read(file(screen)));
            // The saved timestamp is in milliseconds and must lie within 60 s of now.
            assertTrue(Math.abs(System.currentTimeMillis() - saved.getLong("timestamp")) < 60000);
            assertTrue(saved.getJSONArray("titles").toString().contains("\"Episode 2\""));
        }
    }

    @Test
    public void nextStartLoadsTheSavedFileUnlessItIsADayOld() throws Exception {
        for (Screen screen : Arrays.asList(A, B, C)) {
            device.launch(screen.activity);
            device.settleUntil(() -> file(screen).exists());
            // Renaming "Episode 2" in the file means "Saved Episode" on screen can only have come
            // from the saved file.
            write(file(screen), read(file(screen)).replace("Episode 2", "Saved Episode"));
            // Clearing the static playlist forces the new launch to load instead of reusing the
            // held list.
            screen.set.accept(null);
            int requests = Device.requests.get();
            Activity activity = device.launch(screen.activity);
            assertTrue(screen.prefix + Device.titles(activity), Device.titles(activity).contains("Saved Episode"));
            // Zero new requests shows the list came from the file, not the feed.
            assertEquals(0, Device.requests.get() - requests);
            // A file saved more than a day ago is expanded from the feed again.
            settleManager(screen);
            // Stamped one day and one minute ago, just past the DAY limit, so the next start must
            // expand again.
            write(file(screen), new JSONObject(read(file(screen))).put("timestamp", System.currentTimeMillis() - DAY - 60000).toString());
            screen.set.accept(null);
            Activity next = device.launch(screen.activity);
            assertTrue(screen.prefix + Device.titles(next), Device.titles(next).contains("Episode 2"));
            assertTrue(Device.requests.get() > requests);
        }
    }

    @Test
    public void refreshExpandsAgainWhileTheSpinnerTurns() {
        for (Screen screen : Arrays.asList(A, C)) {
            Activity activity = device.launch(screen.activity);
            View decor = activity.getWindow().getDecorView();
            int requests = Device.requests.get();
            // Refresh is chosen through onOptionsItemSelected, the same path as a menu tap.
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            assertTrue("spinner turns", spinning(decor));
            assertTrue(screen.prefix + " spinner stops", device.settleUntil(() -> !spinning(decor)));
            assertEquals(1, Device.requests.get() - requests);
            // "Episode 1" shows once, so a refresh replaces the list rather than appending to it.
            assertEquals(1, Collections.frequency(Device.titles(activity), "Episode 1"));
            // A feed that cannot be fetched stops the spinner too.
            Device.pages.remove("/feed.xml");
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            assertTrue(spinning(decor));
            assertTrue(device.settleUntil(() -> !spinning(decor)));
            // Put back so the next screen in the loop has a feed.
            Device.pages.put("/feed.xml", feed);
        }
    }

    @Test
    public void restartReloadsOrExpandsAgainByTheSavedStatus() throws Exception {
        for (Screen screen : Arrays.asList(A, C)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen.activity,
                    new Intent(Intent.ACTION_MAIN).setClass(device.app, screen.activity)).setup().visible();
            Activity activity = controller.get();
            // Waits for both the list and the saved file before stopping the screen.
            device.settleUntil(() -> Device.titles(activity).contains("Episode 2") && file(screen).exists());
            // Stopping triggers a save; settleManager lets it finish before the file is edited.
            controller.pause().stop();
            settleManager(screen);
            // SAVED: the saved file is read again, no feed.
            write(file(screen), read(file(screen)).replace("Episode 2", "Saved Episode"));
            int requests = Device.requests.get();
            // Restarting reads the saved status, here SAVED, and loads the edited file.
            controller.restart().resume();
            assertTrue(device.settleUntil(() -> Device.titles(activity).contains("Saved Episode")));
            assertEquals(0, Device.requests.get() - requests);
            controller.pause().stop();
            settleManager(screen);
            // EXPANDED: the feed is expanded again.
            device.app.getSharedPreferences(screen.prefix, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDED").commit();
            controller.restart().resume();
            assertTrue(device.settleUntil(() -> Device.titles(activity).contains("Episode 2")));
            // requests was taken before the first restart: 0 new requests after it, then 1 after
            // this one.
            assertEquals(1, Device.requests.get() - requests);
        }
    }

    // == the managers' rules ==

    @Test
    public void loadRejectsAStaleOrMissingFileAndAcceptsOneUnderADay() throws Exception {
        for (Screen screen : Arrays.asList(A, B, C)) {
            IntentService manager = device.service(screen.manager);
            Intent load = request(screen, "LOAD", file(screen).getName());
            // A day and an hour old: past the limit, so STALE.
            write(file(screen), savedJson(System.currentTimeMillis() - DAY - 3600000L));
            assertEquals("STALE", handle(manager, load, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            // A day minus an hour old: under the limit, so it loads with the id "saved" set in
            // savedJson.
            write(file(screen), savedJson(System.currentTimeMillis() - DAY + 3600000L));
            assertEquals("saved", handle(manager, load, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            file(screen).delete();
            // With the file gone the same request reports NOT_FOUND.
            assertEquals("NOT_FOUND", handle(manager, load, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelStopsARunningExpandWithoutReplacingOrSavingThePlaylist() throws Exception {
        StringBuilder slowFeed = new StringBuilder(new String((byte[]) feed[1], StandardCharsets.UTF_8));
        // A 4096-dot comment before the first item makes the feed longer, and a chunkDelay of 400
        // slows its delivery, so the cancel arrives while the expand is running.
        slowFeed.insert(slowFeed.indexOf("<item>"), "<!--" + new String(new char[4096]).replace('\0', '.') + "-->");
        Device.pages.put("/feed.xml", new Object[]{"application/rss+xml", slowFeed.toString().getBytes(StandardCharsets.UTF_8)});
        Device.chunkDelay = 400;
        for (Screen screen : Arrays.asList(A, B, C)) {
            // onStartCommand hands requests to this manager's own worker, so the cancel below can
            // arrive while the expand runs.
            IntentService manager = Robolectric.buildService(screen.manager).create().get();
            // A playlist built with no tracks, so a replaced playlist would be a different object.
            Playlist seed = new Playlist.PlaylistExpander("seed", "Seed").build();
            screen.set.accept(seed);
            Intent expand = expandRequest(screen).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            int requests = Device.requests.get();
            manager.onStartCommand(expand, 0, 1);
            // Waits until the feed fetch has begun before cancelling.
            assertTrue(device.settleUntil(() -> Device.requests.get() > requests));
            manager.onStartCommand(request(screen, "CANCEL", null), 0, 2);
            assertTrue(device.settleUntil(() -> last("ERROR") != null));
            assertEquals("CANCELLED_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
            // The cancelled expand neither saved a file nor replaced the manager's playlist.
            assertFalse(file(screen).exists());
            assertSame(seed, screen.get.get());
            // A cancel that comes before the expand starts ends it with that one error.
            IntentService next = Robolectric.buildService(screen.manager).create().get();
            next.onStartCommand(request(screen, "CANCEL", null), 0, 1);
            // The CANCEL was handled first, so the expand run through handle ends with one ERROR
            // and sends nothing else.
            assertEquals("CANCELLED_EXPANDING", handle(next, expand, "ERROR").getStringExtra(EXTRA + "STATUS"));
            assertEquals(1, broadcasts.size());
            // Cleared so the next screen's count starts empty.
            broadcasts.clear();
        }
    }

    @Test
    public void expandHandsTheExpandedPlaylistToThePlayerThatHoldsTheOldOne() throws Exception {
        AudioService player = device.service(AudioService.class);
        for (Screen screen : Arrays.asList(A, B, C)) {
            Playlist seed = new Playlist.PlaylistExpander("seed", "Seed").build();
            screen.set.accept(seed);
            // The player holds the same object as the manager, which the expand must replace in
            // both places.
            player.setPlaylist(seed);
            handle(device.service(screen.manager), expandRequest(screen), "PLAYLIST_EXPANDED");
            assertTrue(screen.get.get().size() > 0);
            // After the expand the manager and the player hold the same new, non-empty playlist.
            assertSame(screen.prefix, screen.get.get(), player.getPlaylist());
        }
    }

    @Test
    public void saveWithoutAPlaylistOrAFilenameIsAnError() throws Exception {
        for (Screen screen : Arrays.asList(A, B, C)) {
            IntentService manager = device.service(screen.manager);
            screen.set.accept(null);
            // With no playlist, SAVE reports ERROR_SAVING.
            assertEquals("ERROR_SAVING", handle(manager, request(screen, "SAVE", file(screen).getName()), "ERROR").getStringExtra(EXTRA + "STATUS"));
            screen.set.accept(new Playlist.PlaylistExpander("saved", "Saved").build());
            // With a playlist but an empty filename, SAVE still reports ERROR_SAVING, and neither
            // attempt writes the file.
            assertEquals("ERROR_SAVING", handle(manager, request(screen, "SAVE", ""), "ERROR").getStringExtra(EXTRA + "STATUS"));
            assertFalse(file(screen).exists());
        }
    }

    // == helpers ==

    private File file(Screen screen) {
        // The screen's simple name plus "_playlist.json", in the app's files dir.
        return new File(device.app.getFilesDir(), screen.activity.getSimpleName() + "_playlist.json");
    }

    /** EXPAND with the screen's four track arrays. */
    private Intent expandRequest(Screen screen) {
        Intent expand = request(screen, "EXPAND", file(screen).getName());
        for (String list : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Names map as "FILES" → "..._track_files" and "TRACK_TYPES" → "track_types" → "types"
            // → "..._track_types"; the replace keeps "track" from appearing twice.
            expand.putExtra(EXTRA + list + "_RES_ID", device.app.getResources().getIdentifier(
                    screen.activity.getSimpleName() + "_track_" + list.toLowerCase().replace("track_", ""), "array", device.app.getPackageName()));
        }
        return expand;
    }

    private Intent request(Screen screen, String action, String filename) {
        // An explicit intent to the screen's manager with action prefix + ".action." + name;
        // filename is null for CANCEL.
        return new Intent(screen.prefix + ".action." + action, null, device.app, screen.manager).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Waits until the manager's worker has run the requests made so far (the screens save after a load and on stop). */
    private void settleManager(Screen screen) throws Exception {
        // The worker's looper is a private IntentService field, read through reflection.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        // Settling before and after idling the worker lets requests queue first and lets
        // broadcasts posted back to the main thread arrive.
        device.settle(50);
        shadowOf((Looper) looper.get(device.service(screen.manager))).idle();
        device.settle(50);
    }

    /** Runs the request on this thread and returns the last broadcast of that name it sent. */
    private Intent handle(IntentService manager, Intent request, String broadcast) throws Exception {
        // Cleared so last() can only find broadcasts from this request.
        broadcasts.clear();
        // Reflection reaches the protected onHandleIntent; getDeclaredMethod finds it only if the
        // manager's own class declares it.
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, request);
        // Idling the main looper delivers the local broadcasts the request sent.
        shadowOf(Looper.getMainLooper()).idle();
        // On failure the message lists every broadcast sent, not just the missing one.
        assertNotNull(request.getAction() + " ended with " + broadcasts, last(broadcast));
        return last(broadcast);
    }

    private Intent last(String broadcast) {
        // Scanning backward returns the newest match; matching by suffix works for any screen's
        // prefix.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(".broadcast." + broadcast)) return broadcasts.get(i);
        }
        return null;
    }

    private static String savedJson(long timestamp) {
        // A saved file written by hand: id "saved", one remote track titled "Saved Episode", and
        // the caller's timestamp.
        return "{\"timestamp\":" + timestamp + ",\"id\":\"saved\",\"files\":[\"" + Device.BASE + "audio/episode1.mp3\"],"
                + "\"titles\":[\"Saved Episode\"],\"descriptions\":[\"\"],\"trackTypes\":[\"remote\"]}";
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The refresh item's action view, an indeterminate ProgressBar, is on screen. */
    private static boolean spinning(View view) {
        if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate() && view.isShown()) return true;
        // Depth-first search over every child; views that are not ViewGroups end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (spinning(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }
}
