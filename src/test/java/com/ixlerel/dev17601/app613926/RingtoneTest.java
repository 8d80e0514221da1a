/*
 * Checks the row menu's three sound choices: ringtone, alarm sound and notification sound. The
 * first test walks the two permission prompts in the order the screen asks for them: first the
 * system-settings grant, which comes back through an activity result, then storage, which comes
 * back through a permission result. After that it waits for the copied sound to show up in system
 * settings. The second test sets the same remote track as the alarm twice, and the third sends
 * each refusing case through the same select helper. A shared Device is built fresh for each test,
 * and external storage starts out mounted.
 */
package com.ixlerel.dev17601.app613926;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Setting a track as ringtone, notification or alarm sound from a row's menu. Robolectric's shadows
 * are the device: its media store, system settings, storage state and phone service.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private Device device;

    @Before
    public void setUp() {
        // The playlist managers keep their playlists in static state, which lives on between tests
        // in one JVM, so both are cleared before any screen is launched.
        Audioplayer_1582965396_46749b7f67_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1582966476_9f6287a80d_PlaylistManager.setCurrentPlaylist(null);
        device = new Device();
        // Storage is mounted by default, so only the test that unmounts it meets the storage
        // refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void rowMenuAsksForBothPermissionsThenMakesTheBundledTrackTheRingtone() throws IOException {
        Activity screen = device.launch(Audioplayer_1582965396_46749b7f67.class);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // With write-settings set to errored, the screen cannot change the ringtone yet, so it has
        // to show the settings prompt first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        // A rationale of true makes the screen explain storage access in a dialog, which the
        // second confirm below expects.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        assertTrue(screen.onContextItemSelected(Device.rowMenuItem(screen, "Tuning Tone", "Set as ringtone")));
        confirm("Setting a sound needs permission to change system settings.");
        // Clicking OK on the first dialog must have started the system settings screen with
        // request code 50; the result sent back below carries that code.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        // the user allows it on the system screen and comes back
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result reaches the screen only after the app op is allowed, so the screen finds the
        // grant when it checks again and goes on to the storage step.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        confirm("Saving the track as a sound needs access to storage.");
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The permission is granted in the shadow before the callback runs, so any permission
        // check the screen makes from the callback agrees with the granted result passed in.
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // The copy is not done by the time the callback returns, so the test idles until a
        // ringtone URI appears; settleUntil gives false if none appears.
        assertTrue(device.settleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        assertArrayEquals(read(screen.getAssets().open("audio/tone.wav")), read(screen.getContentResolver().openInputStream(ringtone)));
        // Only the chosen sound type is set; the alarm stays untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void remoteTrackIsDownloadedAsTheAlarmAndReplacesItsEarlierCopy() throws IOException {
        Activity screen = device.launch(Audioplayer_1582966476_9f6287a80d.class);
        // Storage is granted up front, so no permission dialog comes between the menu click and
        // the download.
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Uri first = setAlarm(screen, "Evening Song", null);
        // The first copy's bytes must equal the second element of the page entry Device serves for
        // that path.
        assertArrayEquals((byte[]) Device.pages.get("/audio/evening.mp3")[1], read(screen.getContentResolver().openInputStream(first)));
        // Passing the first URI makes setAlarm wait for a different URI, not return at once with
        // the old one.
        Uri second = setAlarm(screen, "Evening Song", first);
        // Querying the old URI gives zero rows, so the earlier media-store entry was deleted, not
        // left beside the new one.
        try (Cursor rows = screen.getContentResolver().query(first, null, null, null, null)) {
            assertEquals("the earlier copy is gone", 0, rows.getCount());
        }
        // For the second copy only the length is checked: 64 × 1024 = 65,536 bytes.
        assertEquals(64 * 1024, read(screen.getContentResolver().openInputStream(second)).length);
    }

    @Test
    public void refusedRowsGiveTheirToastAndSetNothing() {
        Activity screen = device.launch(Audioplayer_1582966476_9f6287a80d.class);
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        select(screen, Device.rowMenuItem(screen, "Local Radio", "Set as notification sound"));
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        // An item built by hand with id 99 has no matching track, so the screen falls back to its
        // could-not-get toast.
        select(screen, menuItem(3, 99));
        assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());

        // The ringtone item is taken while the phone type is still the default, because a menu
        // built after the change no longer has it.
        MenuItem ringtone = Device.rowMenuItem(screen, "Chime", "Set as ringtone");
        TelephonyManager telephony = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull("no ringtone entry without phone service", Device.rowMenuItem(screen, "Chime", "Set as ringtone"));
        // Selecting the saved item still reaches the handler, which checks phone service itself
        // and refuses.
        select(screen, ringtone);
        assertEquals("This device has no phone service, so it has no ringtone to set.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(screen, Device.rowMenuItem(screen, "Chime", "Set as alarm sound"));
        assertEquals("Can't set the alarm sound: no external storage is available.", ShadowToast.getTextOfLatestToast());

        // Settling for a while gives any stray background work the chance to set a sound before
        // the test checks that none was set.
        device.settle(300);
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
    }

    /**
     * Waits for an alarm URI that is not null and differs from before, then reads it again and
     * returns it.
     */
    private Uri setAlarm(Activity screen, String title, Uri before) {
        select(screen, Device.rowMenuItem(screen, title, "Set as alarm sound"));
        assertTrue(device.settleUntil(() -> {
            Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
            return alarm != null && !alarm.equals(before);
        }));
        return RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
    }

    private static void select(Activity screen, MenuItem item) {
        // Clearing toasts first means the latest toast comes from this selection alone; if none is
        // shown, the check that follows sees null.
        ShadowToast.reset();
        assertTrue(screen.onContextItemSelected(item));
    }

    private static MenuItem menuItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    /** Clicks OK on the dialog the screen shows, after checking its message. */
    private static void confirm(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's dismissal and any follow-up are posted to the main looper, so it is idled
        // before checking that the dialog closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }


    private static byte[] read(InputStream in) throws IOException {
        // Try-with-resources closes the stream even if reading fails.
        try (InputStream source = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = source.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
