// Stands in for a class of the Crashlytics SDK that tracks the current activity: there is none.
package com.crashlytics.android.internal;

import android.app.Activity;

public final class v {
    private static final v instance = new v();

    public static v a() {
        return instance;
    }

    public Activity e() {
        return null;
    }
}
