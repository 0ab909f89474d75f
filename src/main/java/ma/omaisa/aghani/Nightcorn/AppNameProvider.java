/*
 * Resolves the app's display name: from the label's string id when there is one, otherwise by
 * loading the label through the package manager.
 */
package ma.omaisa.aghani.Nightcorn;

import android.content.Context;

final class AppNameProvider {
    /**
     * The application label's string id, 0 when the label is not a resource.
     */
    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appNameId) {
        // Only a positive id counts as a resource. Zero, or the -1 that callers start with, falls
        // through to loadLabel.
        if (appNameId > 0) {
            return context.getString(appNameId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
