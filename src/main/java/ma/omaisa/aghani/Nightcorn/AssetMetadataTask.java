/*
 * Reads an asset's tags in doInBackground and hands the result, or null, to a TrackInfoListener in
 * onPostExecute. The caller opens the AssetFileDescriptor and passes it to the task, which always
 * closes it.
 */
package ma.omaisa.aghani.Nightcorn;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset from its file descriptor, then closes it.
 */
class AssetMetadataTask extends LoadTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read. Any further arguments are ignored.
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because an asset descriptor points into the package
            // file. Without them the retriever would read from the start of that file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // Any retriever failure becomes a null result, which the listener receives as no tags.
            return null;
        } finally {
            // Runs on every path, including the return above, so both the retriever and the
            // descriptor are released.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
