/*
 * Runnable that still opens the track info dialog when an item's tags could not be read, filling
 * the fields from the item alone. It also clears the pending lookup, so the screen treats it as
 * finished.
 */
package ma.omaisa.aghani.Nightcorn;

final class Audio552369_TrackInfoRunnable implements Runnable {
    final Audio552369 activity;
    final AudioItem item;

    @Override
    public void run() {
        // Fills the info fields without track data: artist, album, year and comment stay empty.
        // Dialog 2 is shown last.
        activity.removeDialog(Audio552369.DIALOG_GET_TRACK_INFO);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll is reset so the dialog opens at the top, not at an earlier item's position.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio552369.DIALOG_TRACK_INFO);
    }

    Audio552369_TrackInfoRunnable(Audio552369 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
}
