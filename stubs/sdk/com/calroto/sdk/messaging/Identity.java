// Stands in for the chat SDK's Identity: a chat user, named by the app's user name.
package com.calroto.sdk.messaging;

public class Identity {
    private final String mUserId;
    private final String mDisplayName;

    public Identity(String userId, String displayName) {
        mUserId = userId;
        mDisplayName = displayName;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identity && ((Identity) o).mUserId.equals(mUserId);
    }

    @Override
    public int hashCode() {
        return mUserId.hashCode();
    }
}
