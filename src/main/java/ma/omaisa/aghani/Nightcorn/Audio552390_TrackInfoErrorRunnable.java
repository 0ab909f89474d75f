/*
 * Handles a failed track info lookup in Audio552390 by closing dialog 3 and showing a long toast.
 * infoTask, trackInfoItem and the trackInfo fields stay as they were.
 */
package ma.omaisa.aghani.Nightcorn;

import android.widget.Toast;

final class Audio552390_TrackInfoErrorRunnable
  implements Runnable
{
  private final Audio552390 owner;
  
  Audio552390_TrackInfoErrorRunnable(Audio552390 activity) {
    owner = activity;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Only dialog 3 is removed here, and no track-info dialog is shown. Duration 1 is
    // Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
