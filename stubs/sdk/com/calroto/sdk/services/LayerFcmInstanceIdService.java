// Stands in for the chat SDK's FCM instance id service.
package com.calroto.sdk.services;

import android.content.Context;

public final class LayerFcmInstanceIdService {
    private LayerFcmInstanceIdService() {
    }

    /** The stand-in chat server sends no pushes, so there is no token to register with it. */
    public static void handleTokenRefresh(Context context) {
    }
}
