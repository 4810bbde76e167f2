// Stands in for the chat SDK's LayerProgressListener: the progress of a message part's transfer.
package com.calroto.sdk.listeners;

import com.calroto.sdk.messaging.MessagePart;

public interface LayerProgressListener {
    enum Operation {
        UPLOAD
    }

    void onProgressStart(MessagePart part, Operation operation);

    void onProgressUpdate(MessagePart part, Operation operation, long bytes);

    void onProgressComplete(MessagePart part, Operation operation);

    void onProgressError(MessagePart part, Operation operation, Throwable e);
}
