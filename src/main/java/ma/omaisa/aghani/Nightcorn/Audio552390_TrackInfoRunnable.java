/*
 * Fills Audio552390's track info fields from the item alone and opens dialog 2 after removing
 * dialog 3. It reaches the same state as Audio552390_TrackInfoCallback given a null result.
 */
package ma.omaisa.aghani.Nightcorn;

/**
 * Shows the track-info dialog without looked-up details. Only the title and description come from
 * the item, and the other fields are emptied so earlier values do not remain.
 */
final class Audio552390_TrackInfoRunnable
  implements Runnable
{
  private final Audio552390 owner;
  private final AudioItem item;
  
  Audio552390_TrackInfoRunnable(Audio552390 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // infoTask and trackInfoItem are nulled before the dialog opens, as on the lookup callback
    // path.
    owner.infoTask = null;
    owner.trackInfoItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
