/*
 * Forwards the stream metadata lookup for one item to Audio552390. Results go to showTrackInfo
 * with the captured item, and errors with code -3 or -1 store the message in lastBadHtml.
 */
package ma.omaisa.aghani.Nightcorn;

/**
 * Listener for a metadata fetch made for one item. It sends the result back to the owning
 * activity.
 */
final class Audio552390_StreamInfoCallback
  implements StreamMetadataFetcher.ResultListener
{
  private final Audio552390 owner;
  private final AudioItem item;
  
  Audio552390_StreamInfoCallback(Audio552390 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep the message. Other failure codes leave metadataErrorMessage
    // unchanged.
    if ((code == -3) || (code == -1)) {
      owner.lastBadHtml = message;
    }
  }
  
  @Override
  public final void onResult(StreamMetadata metadata)
  {
    // The item comes from construction, not from the metadata.
    owner.showTrackInfo(item, metadata);
  }
}
