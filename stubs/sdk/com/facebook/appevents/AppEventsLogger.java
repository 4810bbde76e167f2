// Stands in for the Facebook Android SDK's AppEventsLogger: no events are sent anywhere.
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {

    public static void activateApp(Context context) {
    }
}
