/*
 * Applies a finished track info lookup to Audio552390. It removes dialog 3, clears infoTask and
 * trackInfoItem, and takes the title and description from the item. Artist, album and year come
 * from the result and are blanked when it is null, and then dialog 2 is shown.
 */
package ma.omaisa.aghani.Nightcorn;

final class Audio552390_TrackInfoCallback
  implements TrackInfoListener
{
  private final Audio552390 owner;
  private final AudioItem item;
  
  Audio552390_TrackInfoCallback(Audio552390 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.infoTask = null;
    owner.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Cleared on every path, since this item carries no value for it.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    // The flag is set before showDialog(2), so it is already true when the dialog opens.
    owner.showingTrackInfo = true;
    owner.trackInfoItem = null;
    owner.showDialog(2);
  }
}
