// Stands in for the chat SDK's ConversationOptions.
package com.calroto.sdk.messaging;

public class ConversationOptions {
    private boolean mDistinct;

    /** A distinct conversation is the one conversation among its participants: creating it again returns it. */
    public ConversationOptions distinct(boolean distinct) {
        mDistinct = distinct;
        return this;
    }

    public boolean isDistinct() {
        return mDistinct;
    }
}
