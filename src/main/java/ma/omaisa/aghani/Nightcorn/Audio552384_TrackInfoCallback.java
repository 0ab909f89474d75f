/*
 * Completes a track info lookup in Audio552384. It removes dialog 3 and clears trackInfoTask and
 * pendingTrackInfoItem. It then copies the title and description from the item and the artist,
 * album and year from the result, and finally opens dialog 2.
 */
package ma.omaisa.aghani.Nightcorn;

/**
 * Fills the track info fields from a lookup result, then closes dialog 3 and opens dialog 2.
 */
final class Audio552384_TrackInfoCallback
	implements TrackInfoListener
{
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // Title and description always come from the item. A null result leaves artist, album and
        // year blank.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // trackInfoShoutcast is blanked on both branches, so it never keeps a value from an
        // earlier item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // trackInfoShowing is set before showDialog(2), so the flag is already true when the
        // dialog opens.
        outer.trackInfoShowing = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
    }

    Audio552384_TrackInfoCallback(Audio552384 audio552384, AudioItem audioItem)
    {
        outer = audio552384;
        item = audioItem;
    }

    final AudioItem item;
    final Audio552384 outer;
}
