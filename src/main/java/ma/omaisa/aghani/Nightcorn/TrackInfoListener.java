package ma.omaisa.aghani.Nightcorn;

/**
 * Receives the tags an asset or remote file lookup found, on the UI thread.
 */
interface TrackInfoListener {
    /**
     * Called once per lookup, with null when nothing was found.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
