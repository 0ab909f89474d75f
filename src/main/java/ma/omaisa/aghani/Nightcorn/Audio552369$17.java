package ma.omaisa.aghani.Nightcorn;

final class Audio552369$17 implements TrackInfoListener {
    final Audio552369 activity;
    final AudioItem item;

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info fields are filled. A null trackInfo blanks artist,
        // album and genre. All fields are set before dialog 2 is shown.
        activity.removeDialog(3);
        Audio552369.access$5400(activity);
        activity.infoTitle = item.title;
        if(trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audio552369.access$5100(activity);
        activity.infoRequested = true;
        Audio552369.access$5600(activity);
        activity.showDialog(2);
    }

    Audio552369$17(Audio552369 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
}
