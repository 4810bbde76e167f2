// Stands in for the chat SDK's LayerAuthenticationListener: hears the client's authentication steps.
package com.calroto.sdk.listeners;

import com.calroto.sdk.LayerClient;

public interface LayerAuthenticationListener {
    void onAuthenticated(LayerClient client, String userId);

    void onDeauthenticated(LayerClient client);

    /** Answer with client.answerAuthenticationChallenge(identity token for this nonce). */
    void onAuthenticationChallenge(LayerClient client, String nonce);

    void onAuthenticationError(LayerClient client, String error);

    /** Called on a background thread. */
    interface BackgroundThread extends LayerAuthenticationListener {
        /** Held by the client through a weak reference only. */
        interface Weak extends BackgroundThread {
        }
    }
}
