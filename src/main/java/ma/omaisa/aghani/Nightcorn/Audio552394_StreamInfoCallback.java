/*
 * Relays a stream metadata lookup for one item to Audio552394. onResult passes the metadata and
 * the item fixed at construction to showTrackInfoDialog, and onError records streamUri in
 * lastFailedStreamUri for codes -3 and -1.
 */
package ma.omaisa.aghani.Nightcorn;

final class Audio552394_StreamInfoCallback
        implements StreamMetadataFetcher.ResultListener {
    final Audio552394 activity;
    final AudioItem item;

    Audio552394_StreamInfoCallback(Audio552394 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        activity.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(String streamUri, int code) {
        // Only codes -3 and -1 store streamUri in lastFailedStreamUri. All other codes are ignored.
        if (code == -3 || code == -1) {
            activity.lastFailedStreamUri = streamUri;
        }
    }
}
