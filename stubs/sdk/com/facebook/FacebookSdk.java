// Stands in for the Facebook Android SDK's FacebookSdk (sign-in service): nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
