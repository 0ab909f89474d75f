/*
 * Drives each screen's row context menu to set a track as ringtone, notification sound or alarm,
 * then checks whether SetRingtoneService gets started and, by running that service, what it
 * reports and writes. Every test launches the screen through Screens with external storage mounted
 * and storage permission granted, then changes only the condition it checks. Row picks go through
 * select, which idles the main looper so dialogs, toasts and service starts appear.
 * startedSetRingtone consumes queued service starts to find the ringtone one, and run executes
 * that intent and waits for the service's local broadcast.
 */
package ma.omaisa.aghani.Nightcorn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Set as ringtone, notification sound or alarm (row context menu) on each screen, started by its
 * launcher intent.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix shared by the service's extra keys and its reported actions, so EXTRA +
     * "RINGTONE_TYPE" names an extra and EXTRA + "ERROR" an action; run strips it to give the bare
     * action name.
     */
    private static final String EXTRA = "ma.omaisa.aghani.Nightcorn.SetRingtoneService.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final Class<? extends Activity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    public RingtoneTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void launch() throws Exception {
        // Set before launch so that every test passes the storage checks by default; tests that
        // need a refusal undo one of these after launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Screens.launch(screen, null).get();
    }

    @Test
    public void ringtoneItemSetsTheAssetAsRingtone() throws Exception {
        // Group 1 is the ringtone entry; for an asset the expected bytes are read from folder +
        // "/" + uri in the app's assets, with the folder taken from the started intent's
        // AUDIO_FOLDER extra.
        assertSoundSet(1, AudioItem.TrackType.ASSET, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void notificationItemSetsTheRemoteFileAsNotificationSound() throws Exception {
        // Group 2 is the notification entry; a remote track's expected bytes come from the locally
        // served file.
        assertSoundSet(2, AudioItem.TrackType.REMOTE, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void permissionStepsAskAndContinue() {
        // Three stages in order: the write-settings dialog opens system settings for a result,
        // that result leads to a storage permission request, and a granted request starts the
        // service with the notification type. Each grant is changed before the answer that follows
        // it is delivered.
        allowWriteSettings(false);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(2, item(AudioItem.TrackType.ASSET));
        answer(app.getString(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The default of 0 when the extra is missing is not TYPE_NOTIFICATION, so a missing extra
        // fails the check.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, startedSetRingtone().getIntExtra(EXTRA + "RINGTONE_TYPE", 0));
    }

    @Test
    public void refusedPermissionsStop() {
        // First half: write settings is refused and the dialog declined, so no settings screen may
        // start. Group 3 is the alarm entry.
        allowWriteSettings(false);
        select(3, item(AudioItem.TrackType.ASSET));
        answer(app.getString(R.string.write_settings_permission_request), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Second half: write settings is allowed but storage is denied, so the screen asks for
        // storage directly, and the denied answer must not start the service. startedSetRingtone
        // drains the starts from both halves.
        allowWriteSettings(true);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(3, item(AudioItem.TrackType.ASSET));
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(startedSetRingtone());
    }

    @Test
    public void liveStreamIsRefused() {
        // A live stream is refused with a toast that names the chosen sound type, and no service
        // is started.
        select(1, item(AudioItem.TrackType.LIVE_STREAM));
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNull(startedSetRingtone());
    }

    @Test
    public void missingExternalStorageIsRefused() {
        // Set after launch, so only this choice sees storage removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(2, item(AudioItem.TrackType.ASSET));
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(startedSetRingtone());
    }

    @Test
    public void failedDownloadReportsErrorAndKeepsTheSound() throws Exception {
        AudioItem item = item(AudioItem.TrackType.REMOTE);
        // The test expects the service to report ERROR for this URL, and the default notification
        // URI read beforehand must be unchanged afterwards.
        item.uri = "http://localhost:8765/missing.wav";
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        select(2, item);
        assertEquals("ERROR", run(startedSetRingtone()));
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    private void assertSoundSet(int group, AudioItem.TrackType trackType, int type, String column) throws Exception {
        AudioItem item = item(trackType);
        select(group, item);
        Intent started = startedSetRingtone();
        assertEquals("RINGTONE_SET", run(started));

        // The last insert into the content resolver is taken as the service's new media entry, and
        // its type flag column, such as IS_RINGTONE, must be true.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        assertTrue(inserts.get(inserts.size() - 1).getContentValues().getAsBoolean(column));
        // The default sound of that type is the copy, with the track's bytes
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Opening the default URI through the resolver reads the stored copy, which must equal the
        // source byte for byte.
        try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(source(item, started.getStringExtra(EXTRA + "AUDIO_FOLDER")), copy.readAllBytes());
        }
    }

    /** The bytes of the track: the asset, or the served file. */
    private byte[] source(AudioItem item, String folder) throws Exception {
        if (item.isAsset()) {
            try (InputStream in = app.getAssets().open(folder + "/" + item.uri)) {
                return in.readAllBytes();
            }
        }
        return Files.readAllBytes(new File(LocalServer.ROOT, new URL(item.uri).getPath()).toPath());
    }

    /** Starts the service with the screen's intent; the action it reports, or null. */
    private String run(Intent intent) throws Exception {
        List<String> reports = new ArrayList<>();
        IntentFilter filter = new IntentFilter(EXTRA + "RINGTONE_SET");
        filter.addAction(EXTRA + "ERROR");
        // An intent matches a filter only if all its categories are in the filter, so a report
        // sent with the default category needs this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent report) {
                reports.add(report.getAction().substring(EXTRA.length()));
            }
        }, filter);
        // The report can arrive after startCommand returns, so the loop below waits for it.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Up to 1000 rounds of 10 ms, about 10 seconds in total; each round idles the main looper
        // so that a broadcast posted there reaches the receiver. null means no report arrived in
        // that time.
        for (int i = 0; i < 1000 && reports.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        return reports.isEmpty() ? null : reports.get(0);
    }

    private Intent startedSetRingtone() {
        // Each call removes the starts it reads from the shadow queue, including other services'
        // starts, so a second call never sees the same intent; the result is null once the queue
        // empties without a match.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the write-settings app op for this app's uid and package: MODE_ERRORED acts as a
        // refusal, MODE_ALLOWED as a grant.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Checks the screen's permission dialog says this, and presses the button. */
    private void answer(String message, int button) {
        // Takes the most recently shown dialog, so it must be called right after the step that
        // opens it; idling after the click lets whatever the button's listener posts run.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    private AudioItem item(AudioItem.TrackType type) {
        return Screens.rowItem(activity, type);
    }

    /** Picks the item of that group (1 ringtone, 2 notification, 3 alarm) from the row's context menu. */
    private void select(int group, AudioItem item) {
        // Idling after the pick lets toasts, dialogs and service starts queued on the main looper
        // appear before the test checks them.
        Screens.selectFromRowMenu(activity, group, item);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
