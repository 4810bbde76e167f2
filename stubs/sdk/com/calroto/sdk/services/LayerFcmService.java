// Stands in for the chat SDK's FCM service: tells the chat SDK's own pushes from the app's.
package com.calroto.sdk.services;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

public final class LayerFcmService {
    /** Key that a chat push carries in its data. */
    public static final String KEY_MESSAGE_ID = "layer-message-id";

    private LayerFcmService() {
    }

    /**
     * True when the push belongs to the chat SDK, which consumes it: the client fetches messages
     * from the chat server whenever it is asked, so a chat push needs nothing more.
     */
    public static boolean handleMessageReceived(RemoteMessage message, Context context) {
        return message.getData() != null && message.getData().containsKey(KEY_MESSAGE_ID);
    }
}
