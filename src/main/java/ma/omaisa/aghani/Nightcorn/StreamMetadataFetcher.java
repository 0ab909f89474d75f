/*
 * Fetches a stream server's status page on the calling thread and parses it into a StreamMetadata.
 * fetch derives the page URL from the stream URL and downloads the body. It strips tags and splits
 * the text into seven comma-separated values. Network failures propagate as IOException. A non-200
 * response, a wrong field count or a non-number returns null. ResultListener is the callback shape
 * for handing that outcome, or an error code, to a caller.
 */
package ma.omaisa.aghani.Nightcorn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of a stream's server.
 */
final class StreamMetadataFetcher {
    interface ResultListener {
        /**
         * The lookup's result, null on failure.
         */
        void onResult(StreamMetadata metadata);

        /**
         * Called before onResult(null): -1 no usable status line, -2 not an http(s) uri,
         * -3 the connection or read failed.
         */
        default void onError(String streamUri, int code) {
        }
    }

    private StreamMetadataFetcher() {
    }

    /**
     * Null when the page has no line of 7 values:
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
     */
    static StreamMetadata fetch(String streamUri) throws IOException {
        // An unknown protocol or malformed string throws MalformedURLException, an IOException.
        URL stream = new URL(streamUri);
        // Only the protocol, host and port are kept, so a stream on port 8000 at /stream maps to
        // /7.html on port 8000. A port of -1 keeps the protocol default.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            // The values are the page's text without its tags
            String text = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim();
            // The limit of 7 leaves any commas in the last field, so "12,1,40,100,9,128,Artist,
            // Song" gives the title "Artist, Song". Fewer fields return null.
            String[] parts = text.split(",", 7);
            if (parts.length != 7) {
                return null;
            }
            StreamMetadata metadata = new StreamMetadata(parts[6].trim());
            // The fields follow the page's order, with listeners first and status second. A
            // non-numeric field throws NumberFormatException, which is caught below and returns
            // null.
            metadata.currentListeners = Integer.parseInt(parts[0].trim());
            metadata.status = Integer.parseInt(parts[1].trim());
            metadata.peakListeners = Integer.parseInt(parts[2].trim());
            metadata.maxListeners = Integer.parseInt(parts[3].trim());
            metadata.uniqueListeners = Integer.parseInt(parts[4].trim());
            metadata.bitrate = Integer.parseInt(parts[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        } finally {
            // Runs on every exit, including IOException thrown while reading.
            connection.disconnect();
        }
    }
}
