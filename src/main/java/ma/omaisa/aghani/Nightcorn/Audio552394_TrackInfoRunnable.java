/*
 * Opens dialog 2 for an item from the item's own title and description, without any lookup result.
 */
package ma.omaisa.aghani.Nightcorn;

final class Audio552394_TrackInfoRunnable
        implements Runnable {
    final Audio552394 activity;
    final AudioItem item;

    Audio552394_TrackInfoRunnable(Audio552394 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the path without track info: every field except title and description is
        // blanked.
        activity.removeDialog(3);
        activity.pendingTask = null;
        // Here pendingItem is cleared before the fields are set, the reverse of the listener path.
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // All fields are written before showDialog(2) is called, the same order the listener path
        // keeps.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
