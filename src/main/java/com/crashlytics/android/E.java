/*
 * Runnable that feeds access$7200(owner, f.a) back into the owner's a method.
 */
package com.crashlytics.android;

final class E implements Runnable {
    private v a;

    E(v owner) {
        this.a = owner;
    }

    @Override
    public final void run() {
        this.a.a(v.access$7200(this.a, f.a));
    }
}
