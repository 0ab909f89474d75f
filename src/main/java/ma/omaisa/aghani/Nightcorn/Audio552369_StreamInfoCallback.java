/*
 * Passes the outcome of a stream metadata lookup for one item to an Audio552369 screen. A result
 * goes to showTrackInfoLater, and some errors mark the stream's URI as bad on that screen.
 */
package ma.omaisa.aghani.Nightcorn;

final class Audio552369_StreamInfoCallback implements StreamMetadataFetcher.ResultListener {
    /**
     * Both references are fixed by the constructor and never reassigned.
     */
    final Audio552369 activity;
    final AudioItem item;

    @Override
    public void onResult(StreamMetadata metadata) {
        // Results go straight to the activity. Errors are recorded only for codes -3 and -1.
        activity.showTrackInfoLater(item, metadata);
    }

    @Override
    public void onError(String streamUri, int code) {
        // Any other error code leaves lastBadHtml unchanged.
        if (code == -3 || code == -1)
            activity.lastBadHtml = streamUri;
    }

    Audio552369_StreamInfoCallback(Audio552369 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
}
