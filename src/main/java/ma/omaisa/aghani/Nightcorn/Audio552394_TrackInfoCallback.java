/*
 * Copies the result of a track info lookup for one playlist item into the activity's track info
 * fields, then opens dialog 2 with them. Title and description always come from the item. Artist,
 * album and year come from the result when there is one.
 */
package ma.omaisa.aghani.Nightcorn;

final class Audio552394_TrackInfoCallback
        implements TrackInfoListener {
    final Audio552394 activity;
    final AudioItem item;

    Audio552394_TrackInfoCallback(Audio552394 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.trackInfoTitle = item.title;
        // Without track info, artist, album and year are reset to empty strings, so values from an
        // earlier item never appear.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast text is blank on this path, and the scroll goes back to zero, so the
        // dialog opens at its start.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
