package ma.omaisa.aghani.Nightcorn;

final class TrackInfoListener implements TrackInfoCallback {
	final Audio552387 audio;
	final AudioItem item;

	TrackInfoListener(Audio552387 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	/**
	 * A null result still shows the track info, with artist, album and year left empty.
	 */
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio552387.clearTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The views are updated before showDialog(2), so the dialog opens with the new values.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio552387.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio552387.refreshTrackInfoState(audio);
		audio.showDialog(2);
	}
}
