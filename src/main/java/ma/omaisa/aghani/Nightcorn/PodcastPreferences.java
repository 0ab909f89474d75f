/*
 * Reads how the player should play tracks from the default shared preferences, by storing a
 * PlayerMode's name as a string.
 */
package ma.omaisa.aghani.Nightcorn;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    /**
     * The "player_mode" default preference, STREAM when not set.
     */
    static PlayerMode getPlayerMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_mode", PlayerMode.STREAM.name());
        // A stored string that is not exactly a PlayerMode constant name makes valueOf throw
        // IllegalArgumentException.
        return PlayerMode.valueOf(mode);
    }
}
