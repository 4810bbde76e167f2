// Stands in for the Crashlytics SDK (crash reporting): inert, nothing is reported.
package com.crashlytics.android;

import android.app.Activity;
import android.content.Context;

public final class Crashlytics {

    public static void start(Context context) {
    }

    boolean j() {
        return false;
    }

    static boolean access$7100(Crashlytics crashlytics, Activity activity, Object data) {
        return true;
    }
}
