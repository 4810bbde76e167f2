/*
 * Callable that captures a date, a thread and a throwable when it is built. When called, it hands
 * them with its owner to v.access$7000 and always returns null.
 */
package com.crashlytics.android;

import java.util.Date;
import java.util.concurrent.Callable;

final class N implements Callable {
    private v d;
    private Date a;
    private Thread b;
    private Throwable c;

    N(v owner, Date date, Thread thread, Throwable throwable) {
        this.d = owner;
        this.a = date;
        this.b = thread;
        this.c = throwable;
    }

    @Override
    public final Object call() throws Exception {
        v.access$7000(this.d, this.a, this.b, this.c);
        return null;
    }
}
