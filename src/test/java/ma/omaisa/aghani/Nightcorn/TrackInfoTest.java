/*
 * Opens the track info entry from each screen's row context menu and checks the resulting dialog
 * for live streams, assets and remote files, including failed lookups, cancellation and activity
 * recreation. AsyncTask work is captured in background instead of running, so each test decides
 * when lookups run through finishLookups. finishLookups alternates between that queue and the main
 * looper until both are empty. Metadata is registered with ShadowMediaMetadataRetriever under the
 * data source the screen is expected to use, and the view helpers read from whichever dialog was
 * shown last.
 */
package ma.omaisa.aghani.Nightcorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Track info (row context menu) on each screen, started by its launcher intent.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final Class<? extends Activity> screen;
    // The lookups' background work, run by the test when it chooses
    private final List<Runnable> background = new ArrayList<>();
    private ActivityController<? extends Activity> controller;

    public TrackInfoTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void launch() throws Exception {
        // Installed before launch so that every AsyncTask the screen starts, including during
        // launch, is only queued.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        controller = Screens.launch(screen, null);
    }

    @Test
    public void liveStreamShowsStatusLines() {
        showInfo(item(AudioItem.TrackType.LIVE_STREAM));
        String status = text(R.id.shoutcast_text);
        assertTrue(status, status.contains("Stream is online"));
        assertTrue(status, status.contains("Current listeners: 12 (unique: 30)"));
        assertTrue(status, status.contains("Peak listeners: 40"));
        assertTrue(status, status.contains("Maximum listeners: 100"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
        assertTrue(text(R.id.title_text).endsWith("Night Drive - Live Set"));
    }

    @Test
    public void assetShowsItsMetadata() {
        // What the device would read from the asset's file descriptor
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every file-descriptor data source becomes the key "asset", so the metadata below answers
        // whatever descriptor the screen opens for the asset.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        AudioItem item = item(AudioItem.TrackType.ASSET);
        showInfo(item);
        assertEquals(item.title, text(R.id.title_text));
        assertEquals("Asset Artist", text(R.id.artist_text));
        assertEquals("Asset Album", text(R.id.album_text));
        assertEquals("2019", text(R.id.year_text));
    }

    @Test
    public void remoteFileShowsItsMetadata() {
        AudioItem item = item(AudioItem.TrackType.REMOTE);
        // The key is the URI with an empty header map, which must equal the data source the screen
        // sets for the metadata to be found. No album is registered, so the album line must be
        // hidden.
        DataSource remote = DataSource.toDataSource(item.uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        showInfo(item);
        assertEquals(item.title, text(R.id.title_text));
        assertEquals("Remote Artist", text(R.id.artist_text));
        assertEquals("2021", text(R.id.year_text));
        assertEquals(View.GONE, view(R.id.album_text).getVisibility());
    }

    @Test
    public void failedLookupStillShowsTheItem() {
        AudioItem item = item(AudioItem.TrackType.REMOTE);
        // The registered failure makes the metadata read throw; the dialog must still show the
        // item's own title and description and hide the artist line.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item.uri, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        showInfo(item);
        assertEquals(item.title, text(R.id.title_text));
        assertEquals(item.description, text(R.id.description_text));
        assertEquals(View.GONE, view(R.id.artist_text).getVisibility());
    }

    @Test
    public void streamThatGaveNoStatusIsNotAskedAgain() throws Exception {
        AudioItem item = item(AudioItem.TrackType.LIVE_STREAM);
        int closedPort;
        // Binding port 0 and then closing the socket yields a local port with nothing listening,
        // so the stream's status request fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        item.uri = "http://127.0.0.1:" + closedPort + "/stream";
        showInfo(item);
        assertEquals(item.title, text(R.id.title_text));
        assertEquals(View.GONE, view(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // Choosing info again must queue no background task, and the info dialog must show once
        // the looper runs.
        selectInfo(item);
        assertTrue("a second lookup was started", background.isEmpty());
        finishLookups();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(item.title, text(R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        AudioItem item = item(AudioItem.TrackType.REMOTE);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item.uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        selectInfo(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Cancelled before the lookup runs; running the queued work afterwards must show no newer
        // dialog, and the progress dialog stays closed.
        progress.cancel();
        finishLookups();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void openInfoDialogSurvivesRecreation() {
        AudioItem item = item(AudioItem.TrackType.REMOTE);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item.uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        showInfo(item);
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric keeps managed dialogs out of the saved state, so the platform's re-showing
        // of the open dialog (id 2) is done here; the screen fills it from its restored state.
        controller.get().showDialog(2);
        assertEquals(item.title, text(R.id.title_text));
        assertEquals("Remote Artist", text(R.id.artist_text));
        assertEquals(item.description, text(R.id.description_text));
    }

    @Test
    public void assetLookupSurvivesRecreationBeforeThePlaylistIsBack() {
        AudioItem item = item(AudioItem.TrackType.ASSET);
        // Only queued here, so the lookup is still pending when the activity is recreated.
        selectInfo(item);
        controller.recreate();
        // The platform re-shows the open progress dialog (id 3) before the playlist's LOAD is answered.
        controller.get().showDialog(3);
        // Running the pending lookups after recreation must still end in the info dialog for the
        // item.
        finishLookups();
        assertEquals(item.title, text(R.id.title_text));
    }

    private AudioItem item(AudioItem.TrackType type) {
        return Screens.rowItem(controller.get(), type);
    }

    /** Picks "Track info" from the row's context menu. */
    private void selectInfo(AudioItem item) {
        // Group 6 is the track info entry of the row menu.
        Screens.selectFromRowMenu(controller.get(), 6, item);
    }

    private void showInfo(AudioItem item) {
        selectInfo(item);
        finishLookups();
        assertTrue("no info dialog", ShadowDialog.getLatestDialog().isShowing());
    }

    /** Runs the queued background work, then the main looper, until both are done. */
    private void finishLookups() {
        // The first idle lets work the menu pick posted to the main looper run, such as starting
        // its tasks.
        shadowOf(Looper.getMainLooper()).idle();
        while (!background.isEmpty()) {
            // The queue is copied and cleared before running because a task, or the main-looper
            // callbacks after it, can queue new work, which the next round picks up.
            List<Runnable> run = new ArrayList<>(background);
            background.clear();
            for (Runnable runnable : run) {
                runnable.run();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View view(int id) {
        // Always the most recently shown dialog, so the checks read the info dialog only when
        // nothing was shown after it.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
