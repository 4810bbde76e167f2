// Stands in for a class of the Crashlytics SDK whose field m reads: inert.
package com.crashlytics.android.internal;

public final class aX {
    public Object c;
}
