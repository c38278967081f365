/*
 * Maps the active network to one of three int codes. It returns not connected when there is no
 * active network or it is not connected, Wi-Fi when the network type is Wi-Fi, and mobile for
 * every other connected type, such as Ethernet.
 */
package com.belbefen.music.playrv2.Network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
    }
}
