/*
 * Handles a failed track info lookup in Audio552384. Unlike the success paths, it leaves
 * trackInfoTask, pendingTrackInfoItem and the trackInfo fields untouched.
 */
package ma.omaisa.aghani.Nightcorn;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, without opening dialog 2.
 */
final class Audio552384_TrackInfoErrorRunnable
	implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio552384_TrackInfoErrorRunnable(Audio552384 audio552384)
    {
        outer = audio552384;
    }

    final Audio552384 outer;
}
