/*
 * Stand-in for the ad service. The app's ad service is not part of this project: this class
 * shows no ad, it only hides the ad container.
 */
package ma.omaisa.aghani.Nightcorn;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {
    static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void refresh() {
        // No ads, nothing to refresh
    }
}
