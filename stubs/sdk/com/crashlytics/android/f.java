// Stands in for a class of the Crashlytics SDK whose constant E passes on: inert.
package com.crashlytics.android;

enum f {
    a
}
