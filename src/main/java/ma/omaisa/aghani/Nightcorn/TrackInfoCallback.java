/*
 * Receives the tags read for one AudioItem and writes them into Audio552387's track-info fields,
 * then shows dialog 2. The title and description always come from the item itself, and the tags
 * fill artist, album and year.
 */
package ma.omaisa.aghani.Nightcorn;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio552387 audio;
	final AudioItem item;

	TrackInfoCallback(Audio552387 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	/**
	 * A null result still shows the track info, with artist, album and year left empty.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed and the finished task reference cleared before the fields are
		// filled.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		// The item's title is used even when tags were found.
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			// Empty strings rather than nulls, so the dialog shows blank fields.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The views are updated before showDialog(2), so the dialog opens with the new values.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// trackInfoShoutcast is also emptied above, so no stream data shows for this file.
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}
}
