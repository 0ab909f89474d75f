/*
 * Starts Audio552369_PlaylistManager with LOAD, EXPAND, SAVE and CANCEL intents. Each test checks
 * the local broadcast a run ends with, the status getStatus reads back and the shared playlist the
 * manager holds. Playlists are built with Playlist.PlaylistExpander the way a screen builds them,
 * written or read with PlaylistLoader, and compared field by field in assertSamePlaylist. Feed
 * fetches go to LocalServer unless routeFeedThrough sets a default ProxySelector pointing at a
 * server of the test, which lets a test hold a request or fail it. tearDown restores the selector,
 * stops that server and clears the static shared playlist.
 */
package ma.omaisa.aghani.Nightcorn;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio552369_PlaylistManager started by its intents: LOAD, EXPAND (a podcast feed), SAVE and CANCEL, with their
 * broadcasts and the status kept in its preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts carry the screen-specific prefix, while extras use the generic
     * PlaylistManager one; a name built with the wrong prefix will not match.
     */
    private static final String MANAGER = "ma.omaisa.aghani.Nightcorn.Audio552369.PlaylistManager.";
    private static final String EXTRA = "ma.omaisa.aghani.Nightcorn.PlaylistManager.extra.";
    private static final String FILE = "Audio552369_playlist.json";
    /**
     * Folder on LocalServer that the expanded feed URIs start with.
     */
    private static final String FEED = "http://localhost:8765/Audio552384/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Read once per test instance, so tearDown can put back whatever routeFeedThrough replaced.
     */
    private final ProxySelector directProxy = ProxySelector.getDefault();
    private ServiceController<Audio552369_PlaylistManager> manager;
    private HttpServer feedProxy;

    @Before
    public void setUp() throws IOException {
        LocalServer.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (manager != null) {
            manager.destroy();
        }
        ProxySelector.setDefault(directProxy);
        if (feedProxy != null) {
            feedProxy.stop(0);
        }
        Audio552369_PlaylistManager.setSharedPlaylist(null);
    }

    @Test
    public void loadOfFreshFileBroadcastsLoaded() throws Exception {
        Playlist saved = screenPlaylist();
        // The file is written just before LOAD and no max age is passed, and the test expects
        // FRESH.
        new Playlist.PlaylistLoader(saved).save(app, FILE);

        start(action("LOAD").putExtra(EXTRA + "FILENAME", FILE));

        assertEquals(FILE, await("PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertStatus(PlaylistStatus.FRESH);
        assertSamePlaylist(saved, Audio552369_PlaylistManager.getSharedPlaylist());
    }

    @Test
    public void loadOfStaleFileBroadcastsNotLoaded() throws Exception {
        new Playlist.PlaylistLoader(screenPlaylist()).save(app, FILE);
        // The sleep makes the file older than the 10 ms MAX_AGE_MILLISECS passed next, so LOAD
        // must find it STALE.
        Thread.sleep(20);

        start(action("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));

        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertStatus(PlaylistStatus.STALE);
    }

    @Test
    public void loadOfMissingFileBroadcastsNotFound() throws Exception {
        start(action("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));

        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertStatus(PlaylistStatus.NOT_FOUND);
    }

    @Test
    public void expandPutsFeedEpisodesInPlaceAndSaves() throws Exception {
        Audio552369_PlaylistManager.setSharedPlaylist(sourcePlaylist());

        // SAVE_AFTER_EXPANDING makes the run also write FILE, so PLAYLIST_SAVED follows
        // PLAYLIST_EXPANDED.
        start(expandIntent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        await("PLAYLIST_EXPANDED");
        Playlist expanded = Audio552369_PlaylistManager.getSharedPlaylist();
        List<String> uris = new ArrayList<>();
        for (AudioItem item : expanded.items) {
            uris.add(item.uri);
        }
        // The whole URI list is compared in order; index 4 is the second feed episode, checked
        // field by field below.
        assertEquals(java.util.Arrays.asList("track_1.wav", FEED + "track_2.wav", FEED + "stream",
                FEED + "episode_1.wav", FEED + "episode_2.wav"), uris);
        AudioItem episode = expanded.getItem(4);
        assertEquals("Episode 2", episode.title);
        assertEquals("The second episode", episode.description);
        assertEquals(AudioItem.TrackType.REMOTE, episode.type);
        // The folder comes from the path set in sourcePlaylist.
        assertEquals("Audio552384/playlist_994601_532887_552384", expanded.folder);
        await("PLAYLIST_SAVED");
        assertStatus(PlaylistStatus.SAVED);
        // readBack loads what was written to FILE, which must give the same playlist as the one in
        // memory.
        assertSamePlaylist(expanded, readBack());
    }

    @Test
    public void saveWritesThePlaylistThatReadsBack() throws Exception {
        Playlist playlist = screenPlaylist();
        Audio552369_PlaylistManager.setSharedPlaylist(playlist);

        start(action("SAVE").putExtra(EXTRA + "FILENAME", FILE));

        assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertStatus(PlaylistStatus.SAVED);
        assertSamePlaylist(playlist, readBack());
    }

    @Test
    public void cancelDuringExpansionEndsAsCancelled() throws Exception {
        // fetching tells the test that the proxy got the request; cancelled holds the response
        // back until CANCEL has been sent, so the cancel comes while the worker waits on the
        // fetch.
        CountDownLatch fetching = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        routeFeedThrough(exchange -> {
            fetching.countDown();
            try {
                cancelled.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Once released, the fetch fails with 502 anyway; the status must still be
            // CANCELLED_EXPANDING, not ERROR_EXPANDING.
            exchange.sendResponseHeaders(502, -1);
            exchange.close();
        });
        Audio552369_PlaylistManager.setSharedPlaylist(sourcePlaylist());
        start(expandIntent());
        assertTrue("the feed was never asked for", fetching.await(10, TimeUnit.SECONDS));

        // Called on the test thread with startId 2 while EXPAND is still waiting on the worker
        // thread.
        manager.get().onStartCommand(action("CANCEL"), 0, 2);
        cancelled.countDown();

        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertStatus(PlaylistStatus.CANCELLED_EXPANDING);
    }

    @Test
    public void cancelBeforeExpansionEndsAsCancelledOnce() throws Exception {
        Audio552369_PlaylistManager.setSharedPlaylist(sourcePlaylist());
        // Built and created with no start command, so nothing runs until the two calls below.
        manager = Robolectric.buildService(Audio552369_PlaylistManager.class).create();
        // CANCEL comes first with nothing running; the EXPAND after it must still end as
        // cancelled.
        manager.get().onStartCommand(action("CANCEL"), 0, 1);
        manager.get().onStartCommand(expandIntent(), 0, 2);

        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        // Waits and idles again so a late second broadcast would be caught; the ERROR must be the
        // only one.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertStatus(PlaylistStatus.CANCELLED_EXPANDING);
    }

    @Test
    public void feedThatCannotBeFetchedEndsAsError() throws Exception {
        // The proxy answers 404, so the feed cannot be fetched and EXPAND must end with
        // ERROR_EXPANDING.
        routeFeedThrough(exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        Audio552369_PlaylistManager.setSharedPlaylist(sourcePlaylist());

        start(expandIntent());

        assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertStatus(PlaylistStatus.ERROR_EXPANDING);
    }

    /** A playlist as a screen builds it from its arrays, with a current track and carried properties. */
    private Playlist screenPlaylist() {
        // Builds the playlist from the screen's resource arrays, then sets the properties the
        // saved file must keep; current index 1 checks that the current track survives the round
        // trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio552369/playlist_994601_532887_552369";
        expander = expander.fromResources(app, R.array.Audio552369_track_files, R.array.Audio552369_track_titles,
                R.array.Audio552369_track_descriptions, R.array.Audio552369_track_types);
        expander.title = "Songs";
        expander.author = "Someone";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.activityClassName = Audio552369.class.getName();
        Playlist playlist = expander.build();
        playlist.setCurrentIndex(1);
        return playlist;
    }

    /** The empty playlist a screen hands the manager before EXPAND. */
    private Playlist sourcePlaylist() {
        // Only the path is set, so the playlist is empty until EXPAND fills it from the arrays
        // named in expandIntent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio552384/playlist_994601_532887_552384";
        return expander.build();
    }

    private Intent expandIntent() {
        // The resource ids go in as extras, so the manager reads the track arrays itself.
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio552384_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio552384_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio552384_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio552384_track_types);
    }

    private Intent action(String name) {
        return new Intent(MANAGER + "action." + name, null, app, Audio552369_PlaylistManager.class);
    }

    /** Starts the manager as the system does: its intent reaches onHandleIntent on the service's worker thread. */
    private void start(Intent intent) {
        // The controller is kept so CANCEL can reach the same instance and tearDown can destroy
        // it.
        manager = Robolectric.buildService(Audio552369_PlaylistManager.class, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper until the manager's broadcast arrives. */
    private Intent await(String name) throws InterruptedException {
        // Up to 200 rounds of 50 ms, ten seconds; the match is not removed, so a later await for
        // the same name returns the same intent.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(MANAGER + "broadcast." + name)) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        fail("no " + name + " broadcast; got " + broadcasts);
        // fail always throws; the return is there only for the method's return type.
        return null;
    }

    /** The feed's address answered by the given handler, through an HTTP proxy of this test. */
    private void routeFeedThrough(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which the selector below reads back through
        // getAddress.
        feedProxy = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        feedProxy.createContext("/", handler);
        feedProxy.start();
        // Every URI, not only the feed's, goes through this proxy while it is set, which is why
        // tearDown restores directProxy.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, feedProxy.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    private void assertStatus(PlaylistStatus status) {
        assertEquals(status, Audio552369_PlaylistManager.getStatus(app));
    }

    /**
     * A fresh loader reads FILE from storage, apart from the manager's shared playlist.
     */
    private Playlist readBack() throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        return loader.readPlaylist(app);
    }

    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        // Besides isIdentical, each field and each item's title, description and type are
        // compared; the loop runs over expected's size, so actual must have at least that many
        // items.
        assertTrue(actual.isIdentical(expected));
        assertEquals(expected.id, actual.id);
        assertEquals(expected.folder, actual.folder);
        assertEquals(expected.title, actual.title);
        assertEquals(expected.author, actual.author);
        assertEquals(expected.activityClassName, actual.activityClassName);
        assertEquals(expected.playlistMode, actual.playlistMode);
        assertEquals(expected.repeatMode, actual.repeatMode);
        assertEquals(expected.getCurrentIndex(), actual.getCurrentIndex());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.getItem(i).title, actual.getItem(i).title);
            assertEquals(expected.getItem(i).description, actual.getItem(i).description);
            assertEquals(expected.getItem(i).type, actual.getItem(i).type);
        }
    }
}
