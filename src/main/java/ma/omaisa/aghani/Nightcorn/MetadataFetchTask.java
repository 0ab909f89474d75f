/*
 * Fetches a live stream's metadata on a worker thread and reports it to the listener, recording a
 * negative code for the cause when there is none.
 */
package ma.omaisa.aghani.Nightcorn;

import java.io.IOException;

/**
 * Looks up a live stream's status page off the UI thread.
 */
class MetadataFetchTask extends LoadTask<String, StreamMetadata> {
    private final StreamMetadataFetcher.ResultListener listener;
    private String streamUri;
    private int errorCode;

    MetadataFetchTask(StreamMetadataFetcher.ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        // Kept for onError; lower-casing serves only the scheme check, and the original URI is the
        // one fetched.
        streamUri = params[0];
        String uri = streamUri != null ? streamUri.toLowerCase() : "";
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            // -2 means null or not http/https, -1 that fetch found nothing, -3 an IOException.
            errorCode = -2;
            return null;
        }
        try {
            StreamMetadata metadata = StreamMetadataFetcher.fetch(streamUri);
            if (metadata == null) {
                errorCode = -1;
            }
            return metadata;
        } catch (IOException e) {
            errorCode = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // Not called once the task is cancelled
        if (metadata == null) {
            // A null result is reported twice: first onError with the code, then onResult with
            // null.
            listener.onError(streamUri, errorCode);
        }
        listener.onResult(metadata);
    }
}
