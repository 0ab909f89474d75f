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
    public final void onResult(StreamMetadata streammetadata) {
        activity.showTrackInfoDialog(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store s in lastHtml. All other codes are ignored.
        if (i == -3 || i == -1) {
            activity.lastHtml = s;
        }
    }
}
