/*
 * Each value names a playlist manager's state while loading, expanding or saving a playlist, or
 * the result of that step; UNKNOWN covers the state before any of them.
 */
package ma.omaisa.aghani.Nightcorn;

/**
 * What a playlist manager is doing or last did. The names are stored in preferences and sent in
 * the managers' STATUS extra, so keep them as they are.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
