package ma.omaisa.aghani.Nightcorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.net.BindException;
import java.time.Duration;
import java.util.Collection;

/**
 * The player jobs on every screen of Screens.all(), driven through the screen's views and menu.
 * The test is the host: it runs the main looper and hands the intents the screen starts to the
 * services, the bound AudioService among them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    private static final int DURATION_MS = 10000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final Class<? extends Activity> screen;
    private Application app;
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public PlaybackTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        try {
            LocalServer.start();
        } catch (BindException e) {
            // Another run serves the same stubs on the port
        }
        // A file descriptor is named without reflection on java.io
        DataSource.setFileDescriptorTransform((fd, offset) -> fd + "@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        app = RuntimeEnvironment.getApplication();
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @Test
    public void tappingRowPlaysThatTrack() {
        launch(Screens.launchIntent(app, screen));
        tapRow(1);
        assertPlaying("Track 2");
        idleFor(2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseResumeNextPreviousStop() {
        launch(Screens.launchIntent(app, screen));
        click(R.id.play);
        assertPlaying("Track 1");
        idleFor(1500);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        assertPlaying("Track 1");
        assertTrue(service.getCurrentPosition() >= 1500);
        click(R.id.next);
        assertPlaying("Track 2");
        click(R.id.prev);
        assertPlaying("Track 1");
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seekBarSeeks() {
        launch(Screens.launchIntent(app, screen));
        click(R.id.play);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(DURATION_MS, seekBar.getMax());
        // What a drag of the thumb reports
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        run();
        assertEquals(5000, service.getCurrentPosition());
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleModes() {
        launch(Screens.launchIntent(app, screen));
        click(R.id.play);
        idleFor(DURATION_MS + 500);
        assertPlaying("Track 2");
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        idleFor(DURATION_MS + 500);
        assertPlaying("Track 2");
        menu(R.id.repeat_mode_off);
        assertEquals("OFF", prefs("REPEAT_MODE"));
        tapRow(service.getPlaylist().size() - 1);
        idleFor(DURATION_MS + 500);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
    }

    @Test
    public void shareSharesWhatIsPlaying() {
        launch(Screens.launchIntent(app, screen));
        tapRow(1);
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 2 http://localhost:8765/" + screen.getSimpleName() + "/track_2.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackGivesItsMessage() {
        launch(Screens.launchIntent(app, screen));
        tapRow(1);
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationKeepsListPositionAndPlayer() {
        launch(Screens.launchIntent(app, screen));
        tapRow(1);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.scrollToPosition(recycler.getAdapter().getItemCount() - 1);
        run();
        int firstRow = ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        System.out.println("DEBUG before h=" + recycler.getHeight() + " rowh=" + recycler.getChildAt(0).getHeight() + " first=" + firstRow);
        controller.recreate();
        activity = controller.get();
        run();
        recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        System.out.println("DEBUG after h=" + recycler.getHeight() + " listIndex=" + activity.getPreferences(0).getInt("listIndex", -5) + " first=" + ((LinearLayoutManager) recycler.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals(firstRow, ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertPlaying("Track 2");
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        launch(Screens.launchIntent(app, screen).putExtra("AutoPlayTrack", 1));
        assertPlaying("Track 2");
    }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        run();
    }

    /**
     * Runs the main looper and starts the services the screen asked for, until nothing is left.
     */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                serviceController.withIntent(intent).startCommand(0, 1);
            } else {
                startOther(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Another service runs once for the intent; an IntentService handles it on this thread.
     */
    private void startOther(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service other = Robolectric.buildService(type, intent).create().get();
            if (other instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(other, intent);
            } else {
                other.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        run();
    }

    private void tapRow(int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.scrollToPosition(position);
        run();
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        run();
    }

    private void assertPlaying(String title) {
        System.out.println("DEBUG title=" + text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String prefs(String key) {
        return activity.getSharedPreferences("ma.omaisa.aghani.Nightcorn.AudioActivity", 0).getString(key, null);
    }
}
