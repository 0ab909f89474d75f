package ma.omaisa.aghani.Nightcorn;

/**
 * Passes the chooser's results for an audio item back to the activity.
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
    public final void onError(String s, int i)
    {
        // Only the neutral and positive buttons store the string in lastHtml. Any other code
        // leaves it unchanged.
        switch(i)
        {
        default:
            return;

        case -3: // neutral button
        case -1: // positive button
            outer.lastHtml = s;
            break;
        }
    }

    @Override
    public final void onResult(StreamMetadata filechoice)
    {
        // Forwards the choice together with the item captured when the listener was created.
        outer.showTrackInfo(item, filechoice);
    }

    final AudioItem item;
    final Audio552384 outer;
}
