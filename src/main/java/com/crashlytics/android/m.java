/*
 * Callback that returns true unless there is a current activity that is not finishing and the
 * Crashlytics instance's j() is true. In that case it returns access$7100 with that activity and
 * data.c.
 */
package com.crashlytics.android;

import android.app.Activity;

import com.crashlytics.android.internal.aU;
import com.crashlytics.android.internal.aX;

final class m implements aU {
    private Crashlytics a;

    m(Crashlytics crashlytics) {
        this.a = crashlytics;
    }

    @Override
    public final Object a(aX data) {
        Activity activity;
        return (activity = com.crashlytics.android.internal.v.a().e()) != null && !activity.isFinishing() && this.a.j()?Crashlytics.access$7100(this.a, activity, data.c):true;
    }
}
