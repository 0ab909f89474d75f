/*
 * Holds the cache state of one audio entry: whether its file is present, its path, its state and a
 * saved playback position.
 */
package ma.omaisa.aghani.Nightcorn;

/**
 * A snapshot of one entry of the audio cache.
 */
public class CacheItem {
    public enum CacheItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    // The downloaded file is present.
    public boolean cached;
    // Absolute path of the cached file, "" when none.
    public String fileName = "";
    public CacheItemState state = CacheItemState.NONE;
    // Saved playback position in ms.
    public int progress;

    public static CacheItem empty() {
        // Every call returns the same instance: not cached, empty path, state NONE, progress 0.
        return EMPTY;
    }
}
