/*
 * Opens the Audio552370 track info dialog from the item alone, with no lookup result. It closes
 * DIALOG_GET_TRACK_INFO, clears pendingTask and pendingItem, takes the title and description from
 * the item, and opens DIALOG_TRACK_INFO.
 */
package ma.omaisa.aghani.Nightcorn;

final class Audio552370_TrackInfoRunnable implements Runnable {
    final Audio552370 activity;
    final AudioItem item;

    @Override
    public void run() {
        // Fills the info fields without track data: artist, album, year and shoutcast stay empty.
        // Dialog 2 is shown last.
        activity.removeDialog(Audio552370.DIALOG_GET_TRACK_INFO);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        // The scroll position restarts at 0 and infoRequested is set, as
        // Audio552370_TrackInfoCallback does after a lookup.
        activity.trackInfoScrollY = 0;
        activity.infoRequested = true;
        activity.showDialog(Audio552370.DIALOG_TRACK_INFO);
    }

    Audio552370_TrackInfoRunnable(Audio552370 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
}
