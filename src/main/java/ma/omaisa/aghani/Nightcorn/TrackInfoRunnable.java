package ma.omaisa.aghani.Nightcorn;

/**
 * Gives the same display as TrackInfoCallback without a lookup, filling only title and
 * description. Here trackInfoItem is cleared before the fields are set, whereas the callback
 * clears it after.
 */
final class TrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio552387 audio;

	TrackInfoRunnable(Audio552387 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
