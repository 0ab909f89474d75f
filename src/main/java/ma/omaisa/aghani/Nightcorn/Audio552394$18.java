package ma.omaisa.aghani.Nightcorn;

final class Audio552394$18
        implements Runnable {
    final Audio552394 this$0;
    final AudioItem val$audiocast;

    Audio552394$18(Audio552394 audio552394, AudioItem audioitem) {
        this$0 = audio552394;
        val$audiocast = audioitem;
    }

    @Override
    public final void run() {
        // This is the path without track info: every field except title and description is
        // blanked.
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        // Here access$5600 runs before the fields are set, the reverse of the listener path.
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$audiocast.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audiocast.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
