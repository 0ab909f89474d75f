/*
 * Declares the callback through which cache maps report an entry's state after each change.
 */
package ma.omaisa.aghani.Nightcorn;

/**
 * What the audio cache offers its users; implemented by AudioCacheService.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemState state);
    }
}
