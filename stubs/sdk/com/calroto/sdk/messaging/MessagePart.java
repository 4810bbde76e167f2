// Stands in for the chat SDK's MessagePart: a MIME type and its bytes. The stand-in fetches every
// part's bytes with its message, so a part's content is always ready.
package com.calroto.sdk.messaging;

import android.net.Uri;

public class MessagePart {
    private Uri mId;
    private final String mMimeType;
    private final byte[] mData;

    public MessagePart(String mimeType, byte[] data) {
        mMimeType = mimeType;
        mData = data;
    }

    /** layer:///messages/<uuid>/parts/<index>; null until its message is sent. */
    public Uri getId() {
        return mId;
    }

    void setId(Uri id) {
        mId = id;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public byte[] getData() {
        return mData;
    }

    public long getSize() {
        return mData.length;
    }

    public boolean isContentReady() {
        return true;
    }
}
