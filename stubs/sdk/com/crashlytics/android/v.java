// Stands in for a class of the Crashlytics SDK that the SDK's E and N call: inert.
package com.crashlytics.android;

import java.util.Date;

final class v {

    void a(Object report) {
    }

    static Object access$7200(v owner, f kind) {
        return null;
    }

    static void access$7000(v owner, Date date, Thread thread, Throwable throwable) {
    }
}
