// Stands in for the Facebook Android SDK's GraphResponse.
package com.facebook;

public final class GraphResponse {

    public FacebookRequestError getError() {
        return null;
    }
}
