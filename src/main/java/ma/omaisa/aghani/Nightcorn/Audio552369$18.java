package ma.omaisa.aghani.Nightcorn;

final class Audio552369$18 implements Runnable {
    final Audio552369 activity;
    final AudioItem item;

    @Override
    public void run() {
        // Fills the info fields without track data: artist, album, genre and comment stay empty.
        // Dialog 2 is shown last.
        activity.removeDialog(3);
        Audio552369.access$5400(activity);
        Audio552369.access$5600(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audio552369.access$5100(activity);
        activity.infoRequested = true;
        activity.showDialog(2);
    }

    Audio552369$18(Audio552369 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
}
