// Stands in for the chat UI kit's MessagePartRequestHandler: lets Picasso load a message part's
// bytes by its id, layer:///messages/<uuid>/parts/<index>.
package com.calroto.atlas.util.picasso.requesthandlers;

import android.net.Uri;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.messaging.Message;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Accepts layer URIs whose path is messages/<id>/parts/<index> and loads that part's bytes through
 * the client; a missing message or too large index throws IOException.
 */
public class MessagePartRequestHandler extends RequestHandler {
    private final LayerClient mLayerClient;

    public MessagePartRequestHandler(LayerClient layerClient) {
        mLayerClient = layerClient;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        Uri uri = data.uri;
        if (uri == null || !"layer".equals(uri.getScheme())) return false;
        List<String> segments = uri.getPathSegments();
        return segments.size() == 4 && "messages".equals(segments.get(0)) && "parts".equals(segments.get(2));
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        List<String> segments = request.uri.getPathSegments();
        Message message = mLayerClient.getMessage(Uri.parse(LayerClient.MESSAGE_PREFIX + segments.get(1)));
        int index = Integer.parseInt(segments.get(3));
        if (message == null || index >= message.getMessageParts().size()) throw new IOException("no message part " + request.uri);
        return new Result(new ByteArrayInputStream(message.getMessageParts().get(index).getData()), Picasso.LoadedFrom.NETWORK);
    }
}
