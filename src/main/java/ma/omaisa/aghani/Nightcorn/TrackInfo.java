/*
 * Copies the title, artist, album and year tags from a MediaMetadataRetriever that already has its
 * data source set. read returns null when all four tags are absent.
 */
package ma.omaisa.aghani.Nightcorn;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file. Any of them may be null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * The tags of the retriever's data source, or null when it has none.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata returns null for a key the source does not carry.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Callers get either null or an object with at least one non-null tag.
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }
}
