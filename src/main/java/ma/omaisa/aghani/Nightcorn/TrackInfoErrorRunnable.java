/*
 * Closes dialog 3 on the given activity and shows a long toast saying track info could not be
 * fetched.
 */
package ma.omaisa.aghani.Nightcorn;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio552387 audio;

	TrackInfoErrorRunnable(final Audio552387 activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
