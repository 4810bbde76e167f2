// Stands in for the chat UI kit's TextSender: sends typed text as a text/plain message.
package com.calroto.atlas.messagetypes.text;

import android.content.Context;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.MessageOptions;
import com.calroto.sdk.messaging.MessagePart;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class TextSender {
    private LayerClient mLayerClient;
    private Conversation mConversation;

    public void init(Context context, LayerClient layerClient) {
        mLayerClient = layerClient;
    }

    public void setConversation(Conversation conversation) {
        mConversation = conversation;
    }

    /** False, sending nothing, for blank text or no conversation; else the text is handed to the conversation. */
    public boolean requestSend(String text) {
        if (mConversation == null || text == null || text.trim().isEmpty()) return false;
        MessagePart part = mLayerClient.newMessagePart("text/plain", text.getBytes(StandardCharsets.UTF_8));
        mConversation.send(mLayerClient.newMessage(new MessageOptions(), Collections.singletonList(part)));
        return true;
    }
}
