/*
 * Adapts one StreamMetadataFetcher lookup for one AudioItem to Audio552387. A result, including
 * null on failure, goes to showTrackInfo with that item. The parameter named filename carries the
 * stream uri, which errors -1 and -3 store as lastFailedUrl.
 */
package ma.omaisa.aghani.Nightcorn;

final class StreamInfoCallback implements StreamMetadataFetcher.ResultListener {
	final AudioItem item;
	final Audio552387 audio;

	StreamInfoCallback(Audio552387 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(final String filename, final int status) {
		// Statuses -1 and -3 record the filename as the last failed URL. Every other status is
		// ignored.
		switch (status) {
			case -1:
			case -3: {
				audio.lastFailedUrl = filename;
				break;
			}
			default: {
				break;
			}
		}
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
}
