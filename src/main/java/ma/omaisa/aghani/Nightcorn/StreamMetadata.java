/*
 * Holds the fields of one parsed status line. StreamMetadataFetcher fills the counters after
 * construction, and the song title is fixed at construction.
 */
package ma.omaisa.aghani.Nightcorn;

/**
 * One status line of a stream server's /7.html page.
 */
public class StreamMetadata {
    /**
     * Its title is empty and all counters stay 0.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    // Non-zero when the stream is online
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    StreamMetadata(String songTitle) {
        // Null becomes "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The shared "no metadata" instance; callers compare it with ==.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}
