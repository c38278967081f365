/*
 * Relays each connectivity broadcast inside the app. It reads the status from NetworkUtil and
 * sends it as the int extra "network_state" of a local "network_state_changed" intent, then
 * compares it with the wifi, mobile and not-connected types.
 */
package com.belbefen.music.playrv2.Network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        int status = NetworkUtil.getConnectivityStatus(context);
        Intent networkStateIntent = new Intent("network_state_changed");
        networkStateIntent.putExtra("network_state", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(networkStateIntent);
        if(status == NetworkUtil.TYPE_WIFI){

        }
        else if(status == NetworkUtil.TYPE_MOBILE){

        }
        else if(status == NetworkUtil.TYPE_NOT_CONNECTED) {

        }
    }
}
