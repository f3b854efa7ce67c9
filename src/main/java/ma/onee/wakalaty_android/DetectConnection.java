/*
 * Tells whether the connectivity service of a given Context reports an active, connected network.
 */
package ma.onee.wakalaty_android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DetectConnection {
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, as when offline, gives false instead of a null dereference.
        return networkInfo != null && networkInfo.isConnected();
    }
}
