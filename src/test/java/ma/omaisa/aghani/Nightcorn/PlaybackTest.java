/*
 * Runs each test once per screen class from Screens.all. Each run launches the screen with
 * Screens.launch and checks the shared AudioService through Screens.service and the screen's
 * views. click, menu, tapRow and idleFor each end in Screens.pump, so the player's work has run
 * before any assertion. assertPlaying ties together the service state, the title view and the play
 * and pause buttons. Time moves only with the main looper's clock, so checks such as 0:02 after
 * 2000 ms follow that fake clock.
 */
package ma.omaisa.aghani.Nightcorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * The player jobs on every screen of Screens.all(), started by the launcher intent and driven
 * through the screen's views and options menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The name pattern labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.all();
    }

    private final Class<? extends Activity> screen;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    /**
     * The runner passes the one element of each Object[] from screens(), the screen class.
     */
    public PlaybackTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    /** A tapped row plays: its title, state Playing, and a time that moves. */
    @Test
    public void tappingRowPlaysThatTrack() throws Exception {
        launch(null);
        tapRow(1);
        assertPlaying("Track 2");
        // 2000 ms on the clock shows as 0:02 in the elapsed-time view.
        idleFor(2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    /** Play with no track chosen plays the first; pause keeps the position for play to resume. */
    @Test
    public void pauseResumeNextPreviousStop() throws Exception {
        launch(null);
        click(R.id.play);
        assertPlaying("Track 1");
        // After 1500 ms of play, pause and then play must resume at 1500 or later, not at zero.
        idleFor(1500);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        assertPlaying("Track 1");
        assertTrue(service().getCurrentPosition() >= 1500);
        click(R.id.next);
        assertPlaying("Track 2");
        click(R.id.prev);
        assertPlaying("Track 1");
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    /** A drag of the seek bar's thumb seeks the player and the time follows. */
    @Test
    public void seekBarSeeks() throws Exception {
        launch(null);
        click(R.id.play);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The bar's max is the track length, so progress is in milliseconds; 5000 becomes a 5000
        // position and shows as 0:05.
        assertEquals(Screens.TRACK_MILLIS, seekBar.getMax());
        // Calling the listener with fromUser true delivers what a drag of the thumb would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        Screens.pump();
        assertEquals(5000, service().getCurrentPosition());
        assertEquals("0:05", text(R.id.time_current));
    }

    /** Repeat off moves on and stops after the last track, repeat one replays; both modes are kept. */
    @Test
    public void repeatAndShuffleModes() throws Exception {
        launch(null);
        click(R.id.play);
        // With repeat off, Track 1 ends and playback moves on to Track 2.
        playToEnd();
        assertPlaying("Track 2");
        // One tap on the repeat indicator gives ONE_TRACK, stored under REPEAT_MODE, so the next
        // end replays Track 2.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        playToEnd();
        assertPlaying("Track 2");
        menu(R.id.repeat_mode_off);
        assertEquals("OFF", prefs("REPEAT_MODE"));
        // The last row is played with repeat off, so its end stops playback instead of moving on.
        tapRow(service().getPlaylist().size() - 1);
        playToEnd();
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service().getPlaylistMode());
        // The shuffle indicator toggles back from SHUFFLE, and both the preference and the
        // service's mode follow.
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service().getPlaylistMode());
    }

    /** The elapsed time blinks while paused and stays shown while playing. */
    @Test
    public void pausedTimeBlinks() throws Exception {
        launch(null);
        click(R.id.play);
        click(R.id.pause);
        boolean hidden = false;
        // Four 250 ms steps cover one second; while paused the view must be hidden at least once,
        // and while playing it must be shown at every step.
        for (int i = 0; i < 4; i++) {
            idleFor(250);
            hidden |= !shown(R.id.time_current);
        }
        assertTrue(hidden);
        click(R.id.play);
        for (int i = 0; i < 4; i++) {
            idleFor(250);
            assertTrue(shown(R.id.time_current));
        }
    }

    @Test
    public void shareTrackFromRowMenu() throws Exception {
        launch(null);
        // The share action is picked from the menu of a REMOTE row; the text joins the title with
        // the screen's URL on LocalServer.
        Screens.selectFromRowMenu(activity, 4, Screens.rowItem(activity, AudioItem.TrackType.REMOTE));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("Listening to Track 2 http://localhost:8765/" + screen.getSimpleName() + "/track_2.wav",
                intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Refresh expands an expandable playlist again, with the spinner while it runs, and the playing track
     * stays current; other screens have none.
     */
    @Test
    public void refreshExpandsAgain() throws Exception {
        launch(null);
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The screen's track types array decides: only a screen with a podcast entry has a refresh
        // item.
        String types = Arrays.toString(activity.getResources().getStringArray(
                Screens.resId(activity, "array", screen.getSimpleName() + "_track_types")));
        if (!types.contains("podcast")) {
            assertNull(refresh);
            return;
        }
        tapRow(1);
        // Row count and current index are taken before the refresh; after expanding again both
        // must be unchanged, and next must move to index 2.
        int rows = Screens.rowTitles(activity).size();
        // Cleared so that the first start recorded is the one the refresh made.
        Screens.started.clear();
        activity.onOptionsItemSelected(refresh);
        // While the refresh runs the item shows an action view, the spinner; pump lets the refresh
        // finish and remove it.
        assertNotNull(refresh.getActionView());
        Screens.pump();
        assertTrue(Screens.started.get(0).getAction().endsWith(".PlaylistManager.action.EXPAND"));
        assertNull(refresh.getActionView());
        assertEquals(rows, Screens.rowTitles(activity).size());
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        click(R.id.next);
        assertEquals(2, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void shareSharesWhatIsPlaying() throws Exception {
        launch(null);
        tapRow(1);
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 2 http://localhost:8765/" + screen.getSimpleName() + "/track_2.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackGivesItsMessage() throws Exception {
        launch(null);
        tapRow(1);
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /** On a short screen the list is scrolled to its last row before the screen is recreated. */
    @Test
    @Config(qualifiers = "h300dp")
    public void recreationKeepsListPositionAndPlayer() throws Exception {
        launch(null);
        tapRow(1);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // h300dp makes the list taller than the screen, so scrolling to the last row gives a first
        // fully visible row above 0, which recreate must keep.
        recycler.scrollToPosition(recycler.getAdapter().getItemCount() - 1);
        Screens.pump();
        int firstRow = ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(firstRow > 0);
        // recreate destroys and rebuilds the activity within the same controller, so activity and
        // every view must be looked up again.
        controller.recreate();
        activity = controller.get();
        Screens.pump();
        recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(firstRow, ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertPlaying("Track 2");
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
        // AutoPlayTrack is a zero-based index: 1 plays the second row, Track 2.
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertPlaying("Track 2");
    }

    /**
     * extras may be null, as every test but the autoplay one passes.
     */
    private void launch(Intent extras) throws Exception {
        controller = Screens.launch(screen, extras);
        activity = controller.get();
    }

    private static AudioService service() {
        return Screens.service;
    }

    /**
     * Moves the main looper's clock forward by ms and runs the tasks due in that time, then pumps
     * whatever work follows.
     */
    private void idleFor(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Screens.pump();
    }

    /** Drags the seek bar near the end and lets the track finish. */
    private void playToEnd() throws Exception {
        // Jumps to one second before the end, so the 1500 ms that follow are enough for the track
        // to end and the next step to run.
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, Screens.TRACK_MILLIS - 1000, true);
        idleFor(1500);
    }

    /**
     * Scrolls first because the recycler binds views only near visible positions, and
     * findViewHolderForAdapterPosition gives null for positions without one.
     */
    private void tapRow(int position) throws Exception {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.scrollToPosition(position);
        Screens.pump();
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        Screens.pump();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Screens.pump();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        Screens.pump();
    }

    private void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The modes are read from the preferences file named after AudioActivity, under the
     * REPEAT_MODE and PLAYLIST_MODE keys.
     */
    private String prefs(String key) {
        return activity.getSharedPreferences("ma.omaisa.aghani.Nightcorn.AudioActivity", 0).getString(key, null);
    }
}
