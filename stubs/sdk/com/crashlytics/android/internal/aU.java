// Stands in for an interface of the Crashlytics SDK that the SDK's m implements.
package com.crashlytics.android.internal;

public interface aU {
    Object a(aX data);
}
