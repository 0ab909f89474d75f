/*
 * Runnable posted when an info lookup cannot start. It closes the screen's progress dialog and
 * reports the failure with a long toast instead of opening the info dialog.
 */
package ma.omaisa.aghani.Nightcorn;

import android.widget.Toast;

final class Audio552369_TrackInfoErrorRunnable implements Runnable {
    final Audio552369 activity;

    @Override
    public void run() {
        // Removes dialog 3 and tells the user that track info could not be fetched.
        activity.removeDialog(Audio552369.DIALOG_GET_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio552369_TrackInfoErrorRunnable(Audio552369 activity) {
        super();
        this.activity = activity;
    }
}
