// Stands in for the Facebook Android SDK's CallbackManager. The stand-in LoginManager delivers
// its result itself, so no activity result is needed here.
package com.facebook;

import android.content.Intent;

public final class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
