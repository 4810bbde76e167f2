// Stands in for the chat UI kit's Util: participants' names and signing out of chat.
package com.calroto.atlas.util;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.messaging.Identity;

public class Util {
    public interface DeauthenticationCallback {
        void onDeauthenticationSuccess(LayerClient client);

        void onDeauthenticationFailed(LayerClient client, String reason);
    }

    /** The identity's display name, or its user id when it has none. */
    public static String getDisplayName(Identity identity) {
        String name = identity.getDisplayName();
        return name == null || name.trim().isEmpty() ? identity.getUserId() : name;
    }

    /** Ends the chat session; the client forgets it even when the server cannot be reached. */
    public static void deauthenticate(LayerClient layerClient, DeauthenticationCallback callback) {
        if (layerClient == null) {
            callback.onDeauthenticationFailed(null, "no chat client");
            return;
        }
        layerClient.deauthenticate();
        callback.onDeauthenticationSuccess(layerClient);
    }
}
