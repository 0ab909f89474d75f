package ma.omaisa.aghani.Nightcorn;

final class Audio552394$17
        implements TrackInfoListener {
    final Audio552394 this$0;
    final AudioItem val$audiocast;

    Audio552394$17(Audio552394 audio552394, AudioItem audioitem) {
        this$0 = audio552394;
        val$audiocast = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackInfoTitle = val$audiocast.title;
        // Without track info, artist, album and year are reset to empty strings, so values from an
        // earlier item never appear.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audiocast.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
