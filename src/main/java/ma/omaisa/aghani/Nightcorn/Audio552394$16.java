package ma.omaisa.aghani.Nightcorn;

final class Audio552394$16
        implements StreamMetadataFetcher.ResultListener {
    final Audio552394 this$0;
    final AudioItem val$audiocast;

    Audio552394$16(Audio552394 audio552394, AudioItem audioitem) {
        this$0 = audio552394;
        val$audiocast = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata streammetadata) {
        this$0.showTrackInfoDialog(val$audiocast, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store s in lastHtml. All other codes are ignored.
        if (i == -3 || i == -1) {
            this$0.lastHtml = s;
        }
    }
}
