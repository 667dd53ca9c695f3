/*
 * Robolectric tests for setting a track of Audio506233 as ringtone, notification sound or alarm,
 * for the permission steps before that, and for sharing. Context menu items are faked, with the
 * group id naming the action (1 ringtone, 2 notification, 3 alarm, 4 share, as the tests use them)
 * and the item id naming the row. Each result is read from the system default for that kind and
 * from the answers SetRingtoneService broadcasts locally, which open starts collecting. setUp
 * mounts external storage and grants storage writing, and single tests take that back.
 */
package com.galvolix.kumpulanlaguminang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RingtoneAndShareTest {

    /**
     * Prefix of the service's broadcast actions and extras, as in RINGTONE_SET, ERROR and
     * ERROR_MESSAGE.
     */
    private static final String SERVICE = "com.galvolix.kumpulanlaguminang.SetRingtoneService.";

    private SystemPart system;
    private Audio506233 activity;

    @Before
    public void setUp() {
        system = new SystemPart();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(system.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The service's answers, as the screen's receiver gets them. */
    private final List<Intent> answers = new CopyOnWriteArrayList<>();

    private void open() {
        activity = Robolectric.buildActivity(Audio506233.class).setup().get();
        // The receiver is registered only after the screen is set up and settled, so answers holds
        // replies to actions taken afterwards.
        system.settle();
        final IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    /**
     * The row becomes the item id and the group the action, as these tests read them.
     */
    private static MenuItem contextItem(final int group, final int row) {
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private Uri defaultOf(final int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(system.app, type);
    }

    private void setCanWriteSettings(final boolean canWrite) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package; MODE_ERRORED stands for
        // refused.
        shadowOf((AppOpsManager) system.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), system.app.getPackageName(),
                canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Rows: Tone A (asset, artist and year), a live stream, a file that is missing. */
    private void writePlaylist() throws Exception {
        // Saved under the screen's playlist file name so that open loads these rows instead of the
        // shipped ones; the third uri points into the files directory, where no such file is
        // written.
        final Playlist playlist = new Playlist.PlaylistBuilder("com.galvolix.kumpulanlaguminang.Audio506233", "Test")
                .addTracks(new String[] { "tone_a.wav", "http://127.0.0.1:9/live", system.app.getFilesDir() + "/gone.wav" },
                        new String[] { "Tone A", "Live", "Gone" }, new String[] { "", "", "" },
                        new String[] { "asset", "stream", "file" })
                .build();
        // Artist and year on row 0 show up in the share text checked in the last test.
        playlist.itemAt(0).artist = "Band";
        playlist.itemAt(0).year = "1999";
        new Playlist.PlaylistLoader(playlist).save(system.app, "Audio506233_playlist.json");
    }

    @Test
    public void eachEntryMakesItsTrackTheDefaultOfItsKind() throws Exception {
        open();
        final int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        final String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        for (int row = 0; row < 3; row++) {
            final int type = types[row];
            // Group row + 1 picks ringtone, notification and alarm in turn, so row 0 pairs with
            // TYPE_RINGTONE and row 2 with TYPE_ALARM.
            activity.onContextItemSelected(contextItem(row + 1, row));
            system.settleUntil(() -> defaultOf(type) != null);

            // The default's URI is a media store entry; its columns are read by index 0 to 5 in
            // this order.
            try (Cursor entry = system.app.getContentResolver().query(defaultOf(type), new String[] {
                    MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.Audio.Media.IS_RINGTONE,
                    MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM,
                    MediaStore.MediaColumns.IS_PENDING }, null, null, null);
                 InputStream asset = system.app.getAssets().open("tone_" + "ace".charAt(row) + ".wav")) {
                assertTrue(entry.moveToFirst());
                final File copy = new File(entry.getString(0));
                // The copy lies in the public directory named for its kind, e.g. the notifications
                // directory for row 1, and holds the asset's exact bytes.
                assertEquals(dirs[row], copy.getParentFile().getName());
                assertArrayEquals(readAll(asset), Files.readAllBytes(copy.toPath()));
                assertEquals("Tone " + "ACE".charAt(row), entry.getString(1));
                for (int kind = 0; kind < 3; kind++) {
                    // Columns 2 to 4 are the ringtone, notification and alarm flags; only the one
                    // matching the row's kind is 1.
                    assertEquals(kind == row ? 1 : 0, entry.getInt(2 + kind));
                }
                // IS_PENDING 0: the entry is expected to be finished, not pending.
                assertEquals(0, entry.getInt(5));
            }
        }
        // One RINGTONE_SET answer per kind set, three in all, and none of them is an ERROR.
        system.settleUntil(() -> answers.size() == 3);
        for (Intent answer : answers) {
            assertEquals(SERVICE + "RINGTONE_SET", answer.getAction());
        }
    }

    private static byte[] readAll(final InputStream in) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int count;
        // Reads in 4096-byte chunks until read returns -1 at the end of the stream.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    @Test
    public void writeSettingsPermissionIsExplainedThenRefusedOrGranted() {
        setCanWriteSettings(false);
        open();
        // Group 2, row 1 asks for a notification sound while settings writing is refused, so an
        // explanation dialog comes first.
        activity.onContextItemSelected(contextItem(2, 1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining starts no settings screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Returning from the settings screen after a refusal sets nothing.
        setCanWriteSettings(true);
        // Even with the permission granted by now, this result comes after a refusal and starts no
        // service.
        activity.onActivityResult(50, 0, null);
        assertNull(shadowOf(system.app).peekNextStartedService());

        setCanWriteSettings(false);
        activity.onContextItemSelected(contextItem(2, 1));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setCanWriteSettings(true);
        // The result code is RESULT_CANCELED, yet the notification default gets set, so the screen
        // goes by the permission itself rather than by the result code.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        system.settleUntil(() -> defaultOf(RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    /** Answers the pending permission request as the system does, through its activity result. */
    private void answerStoragePermission(final boolean granted) {
        final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The storage request is expected under request code 3.
        assertEquals(3, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { granted ? 0 : -1 }));
        system.settle();
    }

    @Test
    public void storagePermissionDeniedOrGranted() {
        shadowOf(system.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // Group 3, row 2 asks for an alarm; with storage writing denied this starts the system
        // request at once, and a denial leaves no alarm default.
        activity.onContextItemSelected(contextItem(3, 2));
        answerStoragePermission(false);
        assertNull(defaultOf(RingtoneManager.TYPE_ALARM));

        // With a rationale to give, the explanation comes first; its OK asks the system.
        shadowOf(system.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.onContextItemSelected(contextItem(3, 2));
        // With a rationale due, no system request is started until the dialog's OK is pressed.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answerStoragePermission(true);
        system.settleUntil(() -> defaultOf(RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void streamsMissingFilesAndPhonesWithoutRadioAreRefused() throws Exception {
        writePlaylist();
        open();
        activity.onContextItemSelected(contextItem(2, 1));
        // Row 1 is the live stream, refused at once with a toast.
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        // Row 2 points to a file that does not exist; the service answers ERROR with a message
        // naming the track and kind, and no default is set.
        activity.onContextItemSelected(contextItem(2, 2));
        system.settleUntil(() -> !answers.isEmpty());
        assertEquals(SERVICE + "ERROR", answers.get(0).getAction());
        final String error = answers.get(0).getStringExtra(SERVICE + "ERROR_MESSAGE");
        assertTrue(error, error.startsWith("Unable to set Gone as notification sound: "));
        assertNull(defaultOf(RingtoneManager.TYPE_NOTIFICATION));

        // With no phone radio, the menu for row 0 leaves out the ringtone group but keeps the
        // notification group.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.populateContextMenu(menu, 0);
        assertEquals(-1, menu.findGroupIndex(1));
        assertTrue(menu.findGroupIndex(2) >= 0);
        // Picking the ringtone action anyway is still refused with a toast.
        activity.onContextItemSelected(contextItem(1, 0));
        assertEquals("This device has no phone, so a ringtone cannot be set", ShadowToast.getTextOfLatestToast());
        system.settle();
        assertNull(defaultOf(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheTrackOrTheAppAndGotoCurrentTrackSaysThereIsNone() throws Exception {
        writePlaylist();
        open();
        // Group 4 shares row 0: the text joins the title, the artist and year in parentheses, and
        // the uri.
        activity.onContextItemSelected(contextItem(4, 0));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Tone A (Band, 1999) tone_a.wav", send.getStringExtra(Intent.EXTRA_TEXT));

        // The options menu share sends a line naming the app instead of a track.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Kumpulan Lagu Minang", send.getStringExtra(Intent.EXTRA_TEXT));

        // Right after opening no track is current, so this only shows a toast.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }
}
