package ma.omaisa.aghani.Nightcorn;

import android.os.AsyncTask;

/**
 * Common type of the track info lookups, so a screen can keep and cancel any of them.
 */
abstract class LoadTask<P, R> extends AsyncTask<P, Void, R> {
}
