/*
 * Hands out increasing int request codes from one counter shared across all threads.
 */
package ma.omaisa.aghani.Nightcorn;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    /**
     * A new request code on every call, so no two PendingIntents share one.
     */
    static int next() {
        // The first call returns 1, and later calls return 2, 3 and so on, with no duplicates
        // across threads.
        return NEXT.getAndIncrement();
    }
}
