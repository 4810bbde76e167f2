// Stands in for the Facebook Android SDK's GraphRequest. The "me" request answers, on the main
// looper, the local profile: the JSON in the system property elvatec.facebook.profile. An empty
// profile answers as a failed request (an expired token, no network).
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
    private static final String DEFAULT_PROFILE = "{\"id\":\"10001\",\"email\":\"farah@example.com\","
            + "\"first_name\":\"Farah\",\"last_name\":\"Khan\",\"name\":\"Farah Khan\"}";

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final GraphJSONObjectCallback callback;

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void executeAsync() {
        final JSONObject profile;
        final String json = System.getProperty("elvatec.facebook.profile", DEFAULT_PROFILE);
        try {
            profile = json.isEmpty() ? null : new JSONObject(json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(profile, new GraphResponse(json.isEmpty() ? new FacebookRequestError() : null));
            }
        });
    }
}
