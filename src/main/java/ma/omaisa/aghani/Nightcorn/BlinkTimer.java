/*
 * Repeats a given tick on the main thread every 500 ms until stopped; the runnable reposts itself
 * after each tick, so one pending post keeps the loop alive and removing that post ends it.
 */
package ma.omaisa.aghani.Nightcorn;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread between start() and stop().
 */
final class BlinkTimer {
    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    BlinkTimer(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    void start() {
        // Removing first keeps a second start from running two loops.
        handler.removeCallbacks(loop);
        // The first tick comes one interval after start, not at once.
        handler.postDelayed(loop, INTERVAL);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
