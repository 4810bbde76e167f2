/*
 * On a token refresh, logs the new Firebase token, forwards the refresh to
 * LayerFcmInstanceIdService, and registers the device through PushNotificationToken. The user ID
 * and token it sends are read from the local user database, not taken from the refreshed value.
 */
package com.elvatec.android.pushnotification;

import com.elvatec.android.chat.util.Log;
import com.elvatec.android.functionality.PushNotificationToken;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.calroto.sdk.services.LayerFcmInstanceIdService;

import elvatec.jsonparsing.UserDatabaseHandler;

public class FCMTokenService extends FirebaseInstanceIdService {
    /**
     * Static, so each new instance's constructor replaces the handler shared by all instances.
     */
    private static UserDatabaseHandler userdb;

    public FCMTokenService() {
        userdb = new UserDatabaseHandler(this);
    }

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.w("fcm notification - " + refreshedToken);

        LayerFcmInstanceIdService.handleTokenRefresh(this);
        new PushNotificationToken(this,userdb.Get_User().getID(), "CreateToken", userdb.Get_User().getToken());
    }
}
