/*
 * Connects the chat client's authentication to the app's own sign-in. The credentials and callback
 * are set from outside and held in volatile fields. A challenge nonce is sent with the user name
 * to the backend identity endpoint, and the identity token in the JSON reply answers the
 * challenge. Success and any failure are passed on through the callback. routeLogin sends users
 * who are neither authenticated nor holding credentials to the start screen.
 */
package com.elvatec.android.chat.flavor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elvatec.android.application.GlobalApplication;
import com.elvatec.android.chat.util.AuthenticationProvider;
import com.elvatec.android.chat.util.Log;
import com.calroto.sdk.LayerClient;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.HomeFlipper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Signs the app's user in to chat under the same user name: the chat client's challenge nonce is
 * traded with the backend for an identity token, which answers the challenge.
 */
public class DemoAuthenticationProvider implements AuthenticationProvider<DemoAuthenticationProvider.Credentials> {
    /**
     * volatile, so a value set on one thread is visible to a callback running on another.
     */
    private volatile Credentials mCredentials;
    private volatile Callback mCallback;

    /** Keeps no context: the identity call asks with the running application's signed-in user. */
    public DemoAuthenticationProvider(Context context) {
    }

    @Override
    public AuthenticationProvider<Credentials> setCredentials(Credentials credentials) {
        mCredentials = credentials;
        return this;
    }

    @Override
    public AuthenticationProvider<Credentials> setCallback(Callback callback) {
        mCallback = callback;
        return this;
    }

    @Override
    public boolean hasCredentials() {
        return mCredentials != null;
    }

    /**
     * Chat needs the app's sign-in first: without a chat session or credentials the user is sent to
     * the app's start screen, and true is returned.
     */
    @Override
    public boolean routeLogin(LayerClient layerClient, String layerAppId, Activity activity) {
        // false tells the caller no routing was needed.
        if (layerClient.isAuthenticated() || hasCredentials()) return false;
        Intent intent = new Intent(activity, HomeFlipper.class);
        // If the start screen is already in the task, the activities above it are closed rather
        // than another copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        return true;
    }

    @Override
    public void onAuthenticated(LayerClient layerClient, String userId) {
        if (Log.isLoggable(android.util.Log.VERBOSE)) Log.v("Chat authenticated as " + userId);
        // Copied to a local, so the null check and the call use the same callback even if
        // setCallback runs in between.
        Callback callback = mCallback;
        if (callback != null) callback.onSuccess(this, userId);
    }

    @Override
    public void onDeauthenticated(LayerClient layerClient) {
        if (Log.isLoggable(android.util.Log.VERBOSE)) Log.v("Chat deauthenticated");
    }

    @Override
    public void onAuthenticationChallenge(LayerClient layerClient, String nonce) {
        Credentials credentials = mCredentials;
        // A challenge with no user to answer for is only logged, not shown.
        if (credentials == null || credentials.getUserName() == null) {
            if (Log.isLoggable(android.util.Log.ERROR)) Log.e("No chat credentials to answer the challenge with");
            return;
        }
        try {
            List<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("user_id", credentials.getUserName()));
            parameters.add(new BasicNameValuePair("nonce", nonce));
            // A blocking network call on whichever thread delivers the challenge. A null reply is
            // reported as the service being unreachable.
            String jsonStr = new ServiceHandler().makeServiceCall(GlobalApplication.getInstance(), GlobalApplication.getLayerIdentityTokenURL(), ServiceHandler.POST, parameters);
            if (jsonStr == null) {
                onAuthenticationError(layerClient, "Could not reach the chat identity service");
                return;
            }
            JSONObject answer = new JSONObject(jsonStr);
            // An "error" field in the reply takes precedence. Without one, a missing
            // "identity_token" makes getString throw, and the catch below handles it.
            if (answer.has("error")) {
                onAuthenticationError(layerClient, answer.getString("error"));
                return;
            }
            layerClient.answerAuthenticationChallenge(answer.getString("identity_token"));
        } catch (Exception e) {
            // Any parse or network exception ends up in the same error path. String.valueOf turns
            // a null exception message into "null".
            onAuthenticationError(layerClient, String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void onAuthenticationError(LayerClient layerClient, String error) {
        if (Log.isLoggable(android.util.Log.ERROR)) Log.e("Chat authentication failed: " + error);
        Callback callback = mCallback;
        if (callback != null) callback.onError(this, error);
    }

    /**
     * Immutable once built. In this class only the user name is read, when a challenge is
     * answered.
     */
    public static class Credentials {
        private final String mLayerAppId;
        private final String mUserName;

        public Credentials(String layerAppId, String userName) {
            mLayerAppId = layerAppId;
            mUserName = userName;
        }

        public String getLayerAppId() {
            return mLayerAppId;
        }

        public String getUserName() {
            return mUserName;
        }
    }
}
