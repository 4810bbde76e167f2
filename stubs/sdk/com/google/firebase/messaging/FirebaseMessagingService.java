// Stands in for Firebase Cloud Messaging's FirebaseMessagingService (push service). Nothing
// delivers here by itself: a test or run constructs the service and calls onMessageReceived,
// as the push service would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
