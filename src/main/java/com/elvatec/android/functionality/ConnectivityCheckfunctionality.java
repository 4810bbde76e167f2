/*
 * Reports whether an active network is connected, using the active NetworkInfo from
 * ConnectivityManager.
 */
package com.elvatec.android.functionality;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amplitude.api.Amplitude;

public final class ConnectivityCheckfunctionality {

    /**
     * Shared static result. When the lookup throws, the error is logged to Amplitude and the
     * previous call's value is returned, or null if no call has succeeded yet.
     */
    static Boolean response = null;
    private Context context;


    public ConnectivityCheckfunctionality(Context context) {
        this.context = context;
    }

    public static Boolean makeConnectivityCall(Context context) {
        try {
            ConnectivityManager cn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nf = cn.getActiveNetworkInfo();

            if (nf != null && nf.isConnected() == true) {
                response = true;
            } else {
                response = false;
            }
        } catch (Exception e) {
            Amplitude.logEvent("ConnectivityCheckfunctionality:" + e.getMessage());
        }

        return response;
    }
}
