/*
 * Asks the package manager which of the app's own activities answer the launcher intent, launches
 * each through Device so its playlist has loaded, then prints its title and row titles and renders
 * its window into a PNG. The Config qualifiers fix screen size and density, so the screenshots
 * keep the same size from run to run. The assertion only stops the run when the manifest declares
 * no launcher activity.
 */
package com.ixlerel.dev17601.app613926;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start command (README): starts every launcher screen the manifest declares, as the
 * launcher does, prints its title and track titles and writes a screenshot to target/screenshots.
 * It is a run, not a test: surefire leaves it out unless -Dtest=AppStart names it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Device device = new Device();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(device.app.getPackageName());
        List<ResolveInfo> launchers = device.app.getPackageManager().queryIntentActivities(main, 0);
        assertFalse("no launcher activity in the manifest", launchers.isEmpty());
        File folder = new File("target/screenshots");
        folder.mkdirs();
        for (ResolveInfo launcher : launchers) {
            // The manifest supplies the class name; asSubclass throws ClassCastException if that
            // class is not an Activity.
            Activity activity = device.launch(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class));
            System.out.println("== " + activity.getTitle() + " (" + launcher.activityInfo.name + ")");
            for (String title : Device.titles(activity)) {
                System.out.println("   " + title);
            }
            View view = activity.getWindow().getDecorView();
            // The decor view's size comes from the layout done when launch made the activity
            // visible; a zero width or height would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // Only the simple class name is kept, so a.b.Main writes Main.png, replacing the file
            // from an earlier run.
            File file = new File(folder, launcher.activityInfo.name.substring(launcher.activityInfo.name.lastIndexOf('.') + 1) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screenshot: " + file.getPath());
        }
    }
}
