/*
 * Drives AudioCacheService through its action intents and checks what it broadcasts, what it
 * writes to disk and the state it reports for each URI. Each test starts the service with start.
 * runNextHelper then runs the helper service the app queued, because Robolectric only records
 * started services and does not run them. await pumps the main looper until the named local
 * broadcast arrives. setUp starts LocalServer, resets process state through Screens, fakes a
 * connected Wi-Fi network and registers one receiver for every cache broadcast. tearDown destroys
 * each started service and clears both cache maps.
 */
package ma.omaisa.aghani.Nightcorn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService started by its intents, with the cache helper services it starts run as the system would
 * (files served by LocalServer, a connected Wi-Fi network).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action, extra and broadcast name built below; the built strings must equal
     * the ones the service uses, or intents and broadcasts will not match.
     */
    private static final String P = "ma.omaisa.aghani.Nightcorn.";
    private static final String TRACK = "http://localhost:8765/Audio552369/track_2.wav";
    /**
     * The file LocalServer serves for TRACK, so the downloaded copy can be compared byte for byte.
     */
    private static final File TRACK_FILE = new File(LocalServer.ROOT, "Audio552369/track_2.wav");

    private Application app;
    /**
     * Every controller made by start, kept so tearDown can destroy each one.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Filled on the main thread by receiver; await removes the match it returns, so a second await
     * for the same name needs a new broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    private IntentFilter filter;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LocalServer.start();
        Screens.freshProcess();
        // A connected Wi-Fi network is made active, because without a network the download is
        // refused, as failedDownloadReportsTheError shows.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // What AndromoActivity.onCreate does before a screen reaches the cache.
        NetworkPolicy.init(app);
        AudioCacheMap.init(app);
        filter = new IntentFilter();
        // One filter covers every cache broadcast, so one receiver collects them all in order.
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // An intent with categories matches only a filter listing all of them, so this lets
        // broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // putCacheMap is static, so these maps would otherwise carry into the next test.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio552369_cache.dat", null);
    }

    @Test
    public void downloadStoresFileMarksItCachedAndAutoplays() throws Exception {
        // The autoplay extra is a PendingIntent for AudioService; when the download ends it shows
        // up as a started AudioService with the PLAY action.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        AudioCacheService service = start(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", TRACK)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)));
        // The download runs in a helper service the cache asked for, so DOWNLOADED cannot come
        // until it is run here.
        runNextHelper();
        Intent downloaded = await("DOWNLOADED");

        // The path the service computes for the URI must be the one it broadcast and must hold the
        // served bytes.
        String path = service.getCachePath(TRACK);
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(Files.readAllBytes(TRACK_FILE.toPath()), Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isInCache(TRACK));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getCacheItem(TRACK).state);
        assertTrue(hasStatus(TRACK, "DOWNLOADED"));
        assertEquals(P + "audio.action.PLAY", nextStartedService(P + "AudioService").getAction());

        // Asked for again, the cached file is reported at once and the download notification goes.
        service.onStartCommand(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", TRACK), 0, 2);
        // Start 2 of the same service finds the file cached, and ALREADY_IN_CACHE carries the same
        // path as before.
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadReportsTheError() throws Exception {
        // The status page is text/html, a type the cache refuses.
        String page = "http://localhost:8765/7.html";
        // LocalServer serves .html as text/html, so the helper's download fails and ERROR names
        // the page and its type.
        AudioCacheService service = start(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", page));
        runNextHelper();
        Intent error = await("ERROR");

        assertEquals(page, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheItemState.ERROR, service.getCacheItem(page).state);
        assertFalse(service.isInCache(page));
        // A cache path is still computed for a failed item, but no file may be left there.
        assertFalse(new File(service.getCachePath(page)).exists());

        // With no network the download is refused, and its notification goes with it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The network is gone, so this second start must not leave a foreground notification up.
        service.onStartCommand(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", TRACK), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cacheMapIsSavedAndLoadedAgain() throws Exception {
        // START brings the service up with no download; switchTo then picks which map file is
        // current.
        AudioCacheService service = start(action("START"));
        service.switchTo("Audio552369_cache.dat");
        runNextHelper(); // loader: no file yet
        // The missing file makes the loader broadcast ERROR; the map stays empty, and the calls
        // below can still fill it.
        await("ERROR");
        // The flag, state and progress set here must all come back after the save and the merge.
        service.setItemFlag(TRACK, true);
        service.setItemStatus(TRACK, CacheItem.CacheItemState.DOWNLOADED);
        service.setProgress(TRACK, 1234);

        // Switching away saves the screen's map and starts on the shared one, which has no file.
        service.switchTo("audio_cache.dat");
        runNextHelper(); // saver
        assertEquals("Audio552369_cache.dat", await("SAVED").getStringExtra(P + "extra.FILENAME"));
        runNextHelper(); // loader
        // The shared map starts empty, so TRACK is unknown after the switch.
        assertFalse(service.isKnown(TRACK));

        // loadAndMerge pulls the saved screen map into the current shared one instead of switching
        // to it, as the getCacheMap check on audio_cache.dat confirms.
        service.loadAndMerge("Audio552369_cache.dat");
        runNextHelper(); // loader, merging
        assertEquals("Audio552369_cache.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        CacheItem item = service.getCacheItem(TRACK);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertEquals(1234, item.progress);
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isKnown(TRACK));
        // The merged file may be deleted after LOADED arrives, so the loop polls up to 100 times
        // 20 ms, two seconds, before asserting it is gone.
        File merged = app.getFileStreamPath("Audio552369_cache.dat");
        for (int i = 0; i < 100 && merged.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(merged.exists());
    }

    @Test
    public void screensDownloadAndDeleteThroughTheService() throws Exception {
        // Each screen is launched in turn; its list's row menu sends both the download and the
        // delete through the service.
        for (Object[] screen : Screens.all()) {
            @SuppressWarnings("unchecked")
            Activity activity = Screens.launch((Class<? extends Activity>) screen[0], null).get();
            // The launch gave the app a new process's broadcast manager
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
            RecyclerView list = activity.findViewById(R.id.recycler);
            AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
            int index = 0;
            // The row is found by its URI, and its index becomes the menu item's id below, so the
            // menu acts on that row.
            while (!adapter.getItem(index).uri.endsWith("/track_2.wav")) {
                index++;
            }
            String uri = adapter.getItem(index).uri;
            broadcasts.clear();

            // The menu item carries the row position as its id and a group that picks the action;
            // the request then appears as a started AudioCacheService intent, which start runs.
            activity.onContextItemSelected(menuItem(12, index));
            AudioCacheService service = start(nextStartedService(P + "AudioCacheService"));
            runNextHelper();
            await("DOWNLOADED");
            String path = service.getCachePath(uri);
            assertTrue(new File(path).exists());

            // A second group on the same row asks for deletion; that intent goes to the running
            // service as start 2.
            activity.onContextItemSelected(menuItem(19, index));
            service.onStartCommand(nextStartedService(P + "AudioCacheService"), 0, 2);
            await("DELETED");
            assertFalse(new File(path).exists());
            assertFalse(service.isInCache(uri));
        }
    }

    /**
     * An explicit intent for AudioCacheService with no data URI, so only the action and extras
     * decide what happens.
     */
    private Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    /**
     * create and startCommand run onCreate and onStartCommand with startId 1 on the test thread;
     * the controller is recorded for tearDown.
     */
    private AudioCacheService start(Intent intent) {
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class, intent);
        services.add(service);
        return service.create().startCommand(0, 1).get();
    }

    /**
     * setGroupId picks which context action the item stands for, and the id is the row position.
     */
    private static RoboMenuItem menuItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /** The next service start the app asked for with that class, skipping others. */
    private Intent nextStartedService(String className) {
        // Consumes the queue of started services and fails if the queue empties first; starts of
        // other classes are dropped, not kept.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("no start of " + className, intent);
        } while (!className.equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Starts the next cache helper service the app asked for, as the system would. */
    private void runNextHelper() throws Exception {
        // Idling first runs main-looper work that may queue the helper's start, so it is in the
        // queue when read.
        idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        // The class comes from the intent's component, so every kind of helper service is built
        // and started the same way.
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper until the service broadcasts AudioCache.broadcast.NAME. */
    private Intent await(String name) throws InterruptedException {
        // Up to 500 rounds of idle plus 20 ms, about ten seconds, so broadcasts sent from
        // background threads have time to reach the main looper.
        for (int i = 0; i < 500; i++) {
            idle();
            for (Intent intent : broadcasts) {
                if ((P + "AudioCache.broadcast." + name).equals(intent.getAction())) {
                    // The loop returns right after remove, so the list's iterator is not used
                    // again.
                    broadcasts.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + name + " broadcast, only " + broadcasts);
    }

    /**
     * Scans without removing, so it also sees broadcasts left in the list after await took
     * DOWNLOADED.
     */
    private boolean hasStatus(String key, String status) {
        for (Intent intent : broadcasts) {
            if (key.equals(intent.getStringExtra(P + "extra.FILE"))
                    && status.equals(intent.getStringExtra(P + "extra.STATUS"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs only tasks already due on the main looper; the clock does not move.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
