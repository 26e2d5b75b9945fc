/*
 * Turns network broadcasts into two flags on the activity. Overall connectivity comes from every
 * connectivity broadcast. The Wi-Fi flag is set true only by a Wi-Fi state broadcast that reports
 * a connection, and set false only by a connectivity broadcast about a disconnected Wi-Fi network.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.syvofen.nakedbrowserprolts.NakedBrowserProActivity;

public class ConnectivityReceiver extends BroadcastReceiver {
    final NakedBrowserProActivity activity;

    public ConnectivityReceiver(NakedBrowserProActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        // EXTRA_NO_CONNECTIVITY defaults to false, so a connectivity broadcast without that extra
        // counts as connected.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
            NakedBrowserProActivity.setConnectivity(activity, !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            if (networkInfo.isConnected()) NakedBrowserProActivity.setWifiState(true);
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) &&
                networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                !networkInfo.isConnected()) NakedBrowserProActivity.setWifiState(false);
    }
}
