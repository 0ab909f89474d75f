/*
 * Answers connectivity questions through the ConnectivityManager of a stored application context;
 * until init has run there is no context, so every check gives false.
 */
package ma.omaisa.aghani.Nightcorn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the cache may use the network. Every answer is false before init.
 */
final class NetworkPolicy {
    private static Context appContext;

    private NetworkPolicy() {
    }

    static void init(Context context) {
        // Keeps the application context rather than the caller's, so an activity passed in is not
        // held.
        appContext = context.getApplicationContext();
    }

    // The active network is connected and is Wi-Fi.
    static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        // TYPE_WIFI only; Ethernet or any other link answers false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // A network is connected and it is not metered.
    static boolean isDownloadAllowed() {
        ConnectivityManager manager = getManager();
        // Metering is judged by the system for the active network, so a mobile connection or a
        // metered Wi-Fi both refuse downloads.
        return isAllowed() && manager != null && !manager.isActiveNetworkMetered();
    }

    // A network is connected.
    static boolean isAllowed() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    private static ConnectivityManager getManager() {
        Context context = appContext;
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = getManager();
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
