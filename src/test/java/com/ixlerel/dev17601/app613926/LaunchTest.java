/*
 * Drives the app's screens through Robolectric as a launcher would start them, then checks the
 * parts those screens sit on: the list widget that drops its adapter, the column-count layout
 * manager and the image loader's decode format. resetManagers sets both playlist managers' static
 * playlists to null before every test, so no test sees a list left by an earlier one. Device
 * supplies launching, service lookup and waiting, and contentOfNewActivity gives the layout tests
 * a plain window to hold a RecyclerView.
 */
package com.ixlerel.dev17601.app613926;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screens as the launcher starts them, and the list classes and Glide module they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void resetManagers() {
        // Both managers hold their playlist in static state that outlives a single test, so each
        // one is cleared here and every screen starts without a held list.
        Audioplayer_1582965396_46749b7f67_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1582965906_57bccf5380_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void launcherScreenListsItsPlaylistTitles() {
        Activity activity = new Device().launch(Audioplayer_1582965396_46749b7f67.class);
        // The expectation comes from the screen's own resource arrays, read as parallel arrays
        // where index i of titles matches index i of types.
        String[] titles = activity.getResources().getStringArray(R.array.Audioplayer_1582965396_46749b7f67_track_titles);
        String[] types = activity.getResources().getStringArray(R.array.Audioplayer_1582965396_46749b7f67_track_types);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // Rows typed "podcast" are left out of the expectation; for titles {X, Y} with types
            // {remote, podcast} the expected list is [X].
            if (!"podcast".equals(types[i])) expected.add(titles[i]);
        }
        List<String> shown = Device.titles(activity);
        // retainAll keeps only expected titles, in their shown order, so extra rows are ignored
        // while the order and presence of every expected title are still compared.
        shown.retainAll(expected);
        assertEquals(expected, shown);
    }

    @Test
    public void podcastScreenShowsItsTracksAndPlaysATappedRow() {
        Device device = new Device();
        Activity activity = device.launch(Audioplayer_1582965906_57bccf5380.class);
        List<String> titles = Device.titles(activity);
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "The Interview", "Chime"), titles);
        TextView trackTitle = (TextView) activity.findViewById(R.id.track_title);
        // Before any tap the title view holds the no_track string.
        assertEquals(activity.getString(R.string.no_track), trackTitle.getText().toString());

        // The tap goes to the row of "The Interview", position 2 in the list asserted above.
        Device.list(activity).findViewHolderForAdapterPosition(titles.indexOf("The Interview")).itemView.performClick();
        AudioService service = device.service(AudioService.class);
        // The result of settleUntil is asserted, so the test fails if the service never reports
        // playing.
        assertTrue(device.settleUntil(() -> service.isPlaying()));
        assertEquals("The Interview", service.getCurrentItem().title);
        assertEquals("The Interview", trackTitle.getText().toString());

        // Pausing swaps the controls: play becomes visible and pause is gone.
        activity.findViewById(R.id.pause).performClick();
        assertTrue(device.settleUntil(() -> service.isPaused()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenTheScreenCloses() {
        Device device = new Device();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the screen through create, start and resume, and visible() attaches its
        // window so the list is laid out.
        ActivityController<Audioplayer_1582965906_57bccf5380> controller = Robolectric.buildActivity(Audioplayer_1582965906_57bccf5380.class, intent).setup().visible();
        RecyclerView list = Device.list(controller.get());
        assertTrue(list instanceof DetachingRecyclerView);
        // Waiting for a non-null adapter first means the null check after destroy shows the
        // adapter was dropped, not that it was never set.
        assertTrue(device.settleUntil(() -> list.getAdapter() != null));
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    /** A 1080-px landscape screen, minimum 2, a 1920-px list: 4 columns (the class comment's example). */
    @Test
    @Config(qualifiers = "w540dp-h360dp-land-xhdpi")
    public void columnGridPicksItsSpansOnceTheWidthIsKnown() {
        ViewGroup content = contentOfNewActivity();
        RecyclerView list = new RecyclerView(content.getContext());
        // A fixed 1920-px width makes the span count depend only on that width and the
        // configuration qualifiers.
        content.addView(list, new ViewGroup.LayoutParams(1920, ViewGroup.LayoutParams.MATCH_PARENT));
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(content.getContext(), 2);
        list.setLayoutManager(layoutManager);
        // No layout pass has run yet, so the width is 0 and the span count stays at the minimum of
        // 2.
        assertEquals("width 0: the minimum until layout", 2, layoutManager.getSpanCount());
        // Idling the main looper runs the pending layout pass that gives the list its width.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1920, list.getWidth());
        assertEquals(4, layoutManager.getSpanCount());

        // Removing and re-adding the list reattaches it at an unchanged width, and the span count
        // must stay 4.
        content.removeView(list);
        content.addView(list);
        assertEquals("attached again at the same width", 4, layoutManager.getSpanCount());
    }

    /** A 1080-px portrait phone keeps the minimum whatever the list's width. */
    @Test
    @Config(qualifiers = "w540dp-h960dp-port-xhdpi")
    public void columnGridKeepsTheMinimumWhenColumnsDoNotAdapt() {
        ViewGroup content = contentOfNewActivity();
        RecyclerView list = new RecyclerView(content.getContext());
        // Same list width as the landscape test, so only the orientation differs and the result
        // must stay at 2.
        content.addView(list, new ViewGroup.LayoutParams(1920, ViewGroup.LayoutParams.MATCH_PARENT));
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(content.getContext(), 2);
        list.setLayoutManager(layoutManager);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1920, list.getWidth());
        assertEquals(2, layoutManager.getSpanCount());
    }

    /**
     * Glide 3.7.0 keeps the builder's format in Glide's package-private getDecodeFormat() (no public
     * getter); without the manifest's module it is DecodeFormat.DEFAULT, PREFER_RGB_565.
     */
    @Test
    public void glideAppliesTheManifestModulesDecodeFormat() throws Exception {
        // Glide.get builds the shared instance from the application, which is where the manifest's
        // module is applied.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Reflection is needed because the getter is not public; setAccessible lifts the access
        // check.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        // PREFER_ARGB_8888 instead of the default shows the module's format reached the instance.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }

    /**
     * Builds a bare Activity and returns its android.R.id.content container for the layout tests;
     * assertNotNull fails early if that container is absent.
     */
    private static ViewGroup contentOfNewActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        assertNotNull(content);
        return content;
    }
}
