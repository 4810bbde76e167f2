// Stands in for the chat SDK's Conversation: participants and their messages, kept by the chat
// server (the backend stand-in).
package com.calroto.sdk.messaging;

import android.net.Uri;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.listeners.LayerProgressListener;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conversation {
    /** Properties a query can compare or sort by. */
    public enum Property {
        PARTICIPANTS, CREATED_AT, LAST_MESSAGE_RECEIVED_AT
    }

    private final LayerClient mClient;
    private final Uri mId;
    private final Set<Identity> mParticipants = new LinkedHashSet<>();
    private final Date mCreatedAt;
    private final Message mLastMessage;
    private final int mUnreadCount;

    /** A conversation as the chat server answers it. */
    public Conversation(LayerClient client, JSONObject json) throws JSONException {
        mClient = client;
        mId = Uri.parse(LayerClient.CONVERSATION_PREFIX + json.getString("id"));
        JSONArray participants = json.getJSONArray("participants");
        for (int i = 0; i < participants.length(); i++) {
            JSONObject p = participants.getJSONObject(i);
            mParticipants.add(new Identity(p.getString("user_id"), p.optString("display_name")));
        }
        mCreatedAt = new Date(json.getLong("created_at"));
        mLastMessage = json.isNull("last_message") ? null : new Message(client, json.getJSONObject("last_message"));
        mUnreadCount = json.optInt("unread_count");
    }

    /** layer:///conversations/<uuid>. */
    public Uri getId() {
        return mId;
    }

    /** Including the authenticated user. */
    public Set<Identity> getParticipants() {
        return mParticipants;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    /** As it was when this conversation was fetched; null for none. */
    public Message getLastMessage() {
        return mLastMessage;
    }

    /** Messages unread by the authenticated user when this conversation was fetched. */
    public Integer getTotalUnreadMessageCount() {
        return mUnreadCount;
    }

    public void send(Message message) {
        send(message, null);
    }

    /** Hands the message to the chat server; a failure reaches the listener (or the log), not the caller. */
    public void send(Message message, LayerProgressListener listener) {
        if (listener != null) {
            for (MessagePart part : message.getMessageParts()) listener.onProgressStart(part, LayerProgressListener.Operation.UPLOAD);
        }
        try {
            JSONObject sent = mClient.post("messages/new", "conversation", mId.getLastPathSegment(), "parts", Message.partsJson(message.getMessageParts()).toString());
            message.read(sent);
        } catch (Exception e) {
            if (listener == null) {
                android.util.Log.w(LayerClient.TAG, "could not send into " + mId, e);
            } else {
                for (MessagePart part : message.getMessageParts()) listener.onProgressError(part, LayerProgressListener.Operation.UPLOAD, e);
            }
            return;
        }
        if (listener != null) {
            for (MessagePart part : message.getMessageParts()) {
                listener.onProgressUpdate(part, LayerProgressListener.Operation.UPLOAD, part.getSize());
                listener.onProgressComplete(part, LayerProgressListener.Operation.UPLOAD);
            }
        }
    }
}
