/*
 * Takes the tags read for one item and writes them into an Audio552369 screen's track info fields,
 * then replaces the progress dialog with the info dialog. The item supplies title and description,
 * and the tags supply artist, album and year.
 */
package ma.omaisa.aghani.Nightcorn;

final class Audio552369_TrackInfoCallback implements TrackInfoListener {
    final Audio552369 activity;
    final AudioItem item;

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info fields are filled. A null trackInfo blanks artist,
        // album and year. All fields are set before dialog 2 is shown.
        activity.removeDialog(Audio552369.DIALOG_GET_TRACK_INFO);
        // Clearing pendingTask here and pendingItem below marks the lookup as finished on the
        // screen.
        activity.pendingTask = null;
        activity.trackInfoTitle = item.title;
        if(trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Tags carry no stream statistics, so the stream section is always emptied.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Each new result opens the dialog at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(Audio552369.DIALOG_TRACK_INFO);
    }

    Audio552369_TrackInfoCallback(Audio552369 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
}
