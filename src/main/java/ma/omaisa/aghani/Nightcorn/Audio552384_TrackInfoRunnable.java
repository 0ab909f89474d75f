/*
 * Fills Audio552384's track info state from the item alone, without a lookup result, and shows it.
 * It reaches the same end state as Audio552384_TrackInfoCallback given a null result.
 */
package ma.omaisa.aghani.Nightcorn;

/**
 * Shows the item's own title and description with blank artist, album and year, then opens dialog
 * 2.
 */
final class Audio552384_TrackInfoRunnable
	implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Both pending references are nulled here, the same end state the lookup callback reaches.
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }

    Audio552384_TrackInfoRunnable(Audio552384 audio552384, AudioItem audioItem)
    {
        outer = audio552384;
        item = audioItem;
    }

    final AudioItem item;
    final Audio552384 outer;
}
