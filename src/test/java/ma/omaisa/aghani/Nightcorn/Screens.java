/*
 * Lists the screen classes every parameterized test runs against, and launches each one the way
 * the launcher would, with a pre-built AudioService bound in. After launch, pump runs the service
 * starts the screen asked for. The static service and started fields are shared by all callers and
 * reset on each launch, so the row helpers and pump must be used after launch and within the same
 * test. The row helpers work on the screen's RecyclerView adapter directly rather than on drawn
 * views.
 */
package ma.omaisa.aghani.Nightcorn;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The audio screens in the build, and the host's part of starting one: a screen joins every parameterized screen
 * test by being listed in {@link #all()}.
 */
final class Screens {
    /** Duration a device would read from every track. */
    static final int TRACK_MILLIS = 60000;
    /** The AudioService the last launched screen binds to. */
    static AudioService service;
    /** The service starts run by {@link #pump()}, in order. */
    static final List<Intent> started = new ArrayList<>();

    private Screens() {
    }

    /** The screens in the build; -Dscreens=A,B narrows a run to some of them. */
    private static final String[] NAMES = {
            "Audio552369",
            "Audio552384",
            "Audio552387",
            "Audio552394",
            "Audio552390",
            "Audio552370",
    };

    static Collection<Object[]> all() {
        // The screens property defaults to every name. The result follows NAMES order, not the
        // property's order, and names absent from NAMES are ignored, so
        // -Dscreens=Audio552384,Audio552369 yields Audio552369 then Audio552384.
        List<String> only = Arrays.asList(System.getProperty("screens", String.join(",", NAMES)).split(","));
        List<Object[]> screens = new ArrayList<>();
        for (String name : NAMES) {
            if (only.contains(name)) {
                try {
                    screens.add(new Object[] {Class.forName(Screens.class.getPackage().getName() + "." + name)});
                } catch (ClassNotFoundException e) {
                    // A listed name with no class in this package fails the whole parameter setup.
                    throw new IllegalStateException(e);
                }
            }
        }
        return screens;
    }

    /** The intent the launcher starts a screen with. */
    static Intent launchIntent(Context context, Class<? extends Activity> screen) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, screen);
    }

    /**
     * Starts the screen by its launcher intent with a running AudioService to bind to, and runs what it starts.
     */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The reset comes first so that receivers registered by the new screen go to a new
        // LocalBroadcastManager.
        freshProcess();
        started.clear();
        LocalServer.start();
        // Every data source reports a 60000 ms duration and no preparation delay, so players
        // prepare at once with a known length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding to the AudioService component now hands the screen this instance's binder, so
        // the test and the screen see the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        Intent intent = launchIntent(app, screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup runs the activity through create, start, resume and visible; pump then runs the
        // service starts that these steps queued.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        pump();
        return controller;
    }

    /**
     * Gives the app a new process's LocalBroadcastManager, so that no receiver of an earlier test's screens hears
     * this one (the singleton outlives the test).
     */
    static void freshProcess() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Nulling the private static singleton makes the next getInstance call build a new
        // manager.
        instance.set(null, null);
    }

    static int resId(Context context, String type, String name) {
        // Returns 0 when the app's package has no resource of that type and name.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** The titles the screen's list shows, row by row, each bound by the list's adapter as it scrolls in. */
    static List<String> rowTitles(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Idling first lets pending adapter updates land before the count is read; a screen with
        // no adapter yields an empty list.
        shadowOf(Looper.getMainLooper()).idle();
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each row is created with view type 0 and bound on its own, so every position is
            // read, not only those that would fit on screen.
            AudioListAdapter.ViewHolder row = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(row, i);
            titles.add(((TextView) row.itemView.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The first row of that type, as the screen's adapter holds it. */
    static AudioItem rowItem(Activity activity, AudioItem.TrackType type) {
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).type == type) {
                return adapter.getItem(i);
            }
        }
        throw new AssertionError("no " + type + " row");
    }

    /** Picks the entry of that group from the item's row context menu, as the screen builds it. */
    static void selectFromRowMenu(Activity activity, int group, AudioItem item) {
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        int position = 0;
        // Matches by identity, so item must be the very object the adapter returns, as rowItem
        // gives it.
        while (adapter.getItem(position) != item) {
            position++;
        }
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((AudioListAdapter.ContextMenuListener) activity).onCreateItemContextMenu(menu, position);
        MenuItem chosen = null;
        // There is no break, so when several entries share the group, the last one is selected.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        activity.onContextItemSelected(chosen);
    }

    /**
     * Runs every service start the app asked for, as the system would, until nothing more is asked: AudioService
     * intents go to the bound instance, IntentServices handle theirs, other services start on their own.
     */
    static void pump() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // At most 50 rounds; the loop returns early once the queue is empty, and each round's
        // number doubles as the startId.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            started.add(intent);
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == AudioService.class) {
                service.onStartCommand(intent, 0, round);
            } else if (IntentService.class.isAssignableFrom(cls)) {
                Object worker = Robolectric.buildService(cls.asSubclass(IntentService.class), intent).create().get();
                // getDeclaredMethod only finds an onHandleIntent declared on the class itself. The
                // method runs synchronously on the test thread after create, not on an
                // IntentService worker thread.
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker, intent);
            } else {
                Robolectric.buildService(cls.asSubclass(android.app.Service.class), intent).create().startCommand(0, round);
            }
        }
    }
}
