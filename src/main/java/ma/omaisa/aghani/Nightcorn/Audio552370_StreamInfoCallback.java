/*
 * Relays a stream metadata lookup for one audio item back to the Audio552370 activity. A result
 * goes to showTrackInfoLater, and codes -3 and -1 record the stream uri in lastBadStreamUri.
 */
package ma.omaisa.aghani.Nightcorn;

final class Audio552370_StreamInfoCallback implements StreamMetadataFetcher.ResultListener {
    final Audio552370 activity;
    /**
     * The item captured when the listener is built. onResult passes it on unchanged, so the
     * activity shows info for the item the lookup was started for.
     */
    final AudioItem item;

    @Override
    public void onResult(StreamMetadata metadata) {
        // Results go straight to the activity. Errors are recorded only for codes -3 and -1.
        activity.showTrackInfoLater(item, metadata);
    }

    @Override
    public void onError(String streamUri, int code) {
        // Any other error code leaves lastBadStreamUri unchanged.
        if (code == -3 || code == -1)
            activity.lastBadStreamUri = streamUri;
    }

    Audio552370_StreamInfoCallback(Audio552370 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
}
