/*
 * Relays the stream metadata lookup for one item to Audio552384. onResult hands the metadata and
 * the captured item to showTrackInfo, and onError records the stream uri in lastFailedStreamUri
 * for selected codes.
 */
package ma.omaisa.aghani.Nightcorn;

/**
 * Passes the stream lookup's results for an audio item back to the activity.
 */
final class Audio552384_StreamInfoCallback
	implements StreamMetadataFetcher.ResultListener
{
    Audio552384_StreamInfoCallback(Audio552384 audio552384, AudioItem audioItem)
    {
        outer = audio552384;
        item = audioItem;
    }

    @Override
    public final void onError(String streamUri, int code)
    {
        // Only codes -3 and -1 store the stream uri in lastFailedStreamUri. Any other code
        // leaves it unchanged.
        switch(code)
        {
        default:
            return;

        case -3:
        case -1:
            outer.lastFailedStreamUri = streamUri;
            break;
        }
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        // Forwards the metadata together with the item captured when the listener was created.
        outer.showTrackInfo(item, metadata);
    }

    /**
     * Set once in the constructor and never reassigned, so every result is reported for the item
     * the listener was built for.
     */
    final AudioItem item;
    final Audio552384 outer;
}
