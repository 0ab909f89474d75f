/*
 * Handles a failed track info lookup on the activity: it dismisses dialog 3 and shows a long toast
 * instead of dialog 2.
 */
package ma.omaisa.aghani.Nightcorn;

import android.widget.Toast;

final class Audio552394_TrackInfoErrorRunnable
        implements Runnable {
    final Audio552394 activity;

    Audio552394_TrackInfoErrorRunnable(Audio552394 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
