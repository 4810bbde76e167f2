// Stands in for the chat SDK's Message: parts sent by one participant into a conversation, as the
// chat server (the backend stand-in) keeps it.
package com.calroto.sdk.messaging;

import android.net.Uri;
import android.util.Base64;

import com.calroto.sdk.LayerClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {
    /** Properties a query can compare or sort by. */
    public enum Property {
        IS_UNREAD, CONVERSATION, POSITION
    }

    private final LayerClient mClient;
    private final List<MessagePart> mParts;
    private Uri mId;
    private Identity mSender;
    private Date mSentAt;
    private boolean mUnread;

    /** A message not sent yet; see LayerClient.newMessage. */
    public Message(LayerClient client, List<MessagePart> parts) {
        mClient = client;
        mParts = parts;
    }

    /** A message as the chat server answers it. */
    public Message(LayerClient client, JSONObject json) throws JSONException {
        mClient = client;
        mParts = new ArrayList<>();
        JSONArray parts = json.getJSONArray("parts");
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            mParts.add(new MessagePart(part.getString("mime_type"), Base64.decode(part.getString("data"), Base64.NO_WRAP)));
        }
        read(json);
    }

    /** Takes the id, sender and time the chat server gave the message. */
    void read(JSONObject json) throws JSONException {
        mId = Uri.parse(LayerClient.MESSAGE_PREFIX + json.getString("id"));
        JSONObject sender = json.getJSONObject("sender");
        mSender = new Identity(sender.getString("user_id"), sender.optString("display_name"));
        mSentAt = new Date(json.getLong("sent_at"));
        mUnread = json.optBoolean("is_unread");
        for (int i = 0; i < mParts.size(); i++) {
            mParts.get(i).setId(Uri.parse(mId + "/parts/" + i));
        }
    }

    /** layer:///messages/<uuid>; null until sent. */
    public Uri getId() {
        return mId;
    }

    public List<MessagePart> getMessageParts() {
        return mParts;
    }

    /** Null until sent. */
    public Identity getSender() {
        return mSender;
    }

    public Date getSentAt() {
        return mSentAt;
    }

    /** Unread by the authenticated user (never true for the user's own messages). */
    public boolean isUnread() {
        return mUnread;
    }

    public void markAsRead() {
        if (!mUnread) return;
        try {
            mClient.post("messages/read", "id", mId.getLastPathSegment());
            mUnread = false;
        } catch (Exception e) {
            android.util.Log.w(LayerClient.TAG, "could not mark " + mId + " read", e);
        }
    }

    static JSONArray partsJson(List<MessagePart> parts) {
        JSONArray json = new JSONArray();
        for (MessagePart part : parts) {
            try {
                json.put(new JSONObject().put("mime_type", part.getMimeType()).put("data", Base64.encodeToString(part.getData(), Base64.NO_WRAP)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return json;
    }
}
