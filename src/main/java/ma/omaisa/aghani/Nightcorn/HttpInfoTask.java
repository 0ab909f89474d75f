/*
 * Reads a remote track's tags on a worker thread with MediaMetadataRetriever and gives the
 * listener a TrackInfo, or null when the source cannot be read.
 */
package ma.omaisa.aghani.Nightcorn;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its url.
 */
class HttpInfoTask extends LoadTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    HttpInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on success and failure alike, so the retriever's native resources are
                // freed.
                retriever.release();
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
