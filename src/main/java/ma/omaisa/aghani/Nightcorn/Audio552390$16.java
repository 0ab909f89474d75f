package ma.omaisa.aghani.Nightcorn;

/**
 * Listener for a metadata fetch made for one item. It sends the result back to the owning
 * activity.
 */
final class Audio552390$16
  implements StreamMetadataFetcher.ResultListener
{
  private final Audio552390 owner;
  private final AudioItem item;
  
  Audio552390$16(Audio552390 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }
  
  @Override
  public final void onFailure(String message, int code)
  {
    // Only codes -3 and -1 keep the message. Other failure codes leave metadataErrorMessage
    // unchanged.
    if ((code == -3) || (code == -1)) {
      owner.metadataErrorMessage = message;
    }
  }
  
  @Override
  public final void onSuccess(StreamMetadata metadata)
  {
    Audio552390.access$3300(owner, item, metadata);
  }
}
