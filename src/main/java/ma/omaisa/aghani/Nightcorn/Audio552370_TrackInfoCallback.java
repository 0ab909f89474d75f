/*
 * Handles the outcome of a track info lookup for one item in Audio552370. It closes
 * DIALOG_GET_TRACK_INFO, clears pendingTask and pendingItem, and copies the item's title and
 * description into the activity's info fields along with the looked-up artist, album and year. It
 * then opens DIALOG_TRACK_INFO.
 */
package ma.omaisa.aghani.Nightcorn;

final class Audio552370_TrackInfoCallback implements TrackInfoListener {
    final Audio552370 activity;
    final AudioItem item;

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info fields are filled. A null trackInfo blanks artist,
        // album and year. All fields are set before dialog 2 is shown.
        activity.removeDialog(Audio552370.DIALOG_GET_TRACK_INFO);
        activity.pendingTask = null;
        activity.infoTitle = item.title;
        if(trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // The shoutcast text is emptied on both branches, so no earlier value carries into this
        // dialog.
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.infoRequested = true;
        activity.pendingItem = null;
        activity.showDialog(Audio552370.DIALOG_TRACK_INFO);
    }

    Audio552370_TrackInfoCallback(Audio552370 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
}
