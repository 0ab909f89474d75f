/*
 * Ends a failed track info lookup in Audio552370 by closing DIALOG_GET_TRACK_INFO and showing a
 * long toast. The info fields, pendingTask and pendingItem are left as they were.
 */
package ma.omaisa.aghani.Nightcorn;

import android.widget.Toast;

final class Audio552370_TrackInfoErrorRunnable implements Runnable {
    final Audio552370 activity;

    @Override
    public void run() {
        // Removes dialog 3 and tells the user that track info could not be fetched.
        activity.removeDialog(Audio552370.DIALOG_GET_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio552370_TrackInfoErrorRunnable(Audio552370 activity) {
        super();
        this.activity = activity;
    }
}
