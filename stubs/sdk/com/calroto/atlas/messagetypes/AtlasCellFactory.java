// Stands in for the chat UI kit's AtlasCellFactory: makes and fills the view of one kind of
// message inside a messages list, caching what it parsed from each message.
package com.calroto.atlas.messagetypes;

import android.net.Uri;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.messaging.Message;

public abstract class AtlasCellFactory<Tholder extends AtlasCellFactory.CellHolder, Tcache extends AtlasCellFactory.ParsedContent> {
    private final LruCache<Uri, Tcache> mCache;

    /** cacheBytes bounds the sum of the cached contents' sizeOf. */
    public AtlasCellFactory(int cacheBytes) {
        mCache = new LruCache<Uri, Tcache>(cacheBytes) {
            @Override
            protected int sizeOf(Uri key, Tcache value) {
                return value.sizeOf();
            }
        };
    }

    public abstract boolean isBindable(Message message);

    /** Inflates the cell's views into cellView. */
    public abstract Tholder createCellHolder(ViewGroup cellView, boolean isMe, LayoutInflater layoutInflater);

    public abstract Tcache parseContent(LayerClient layerClient, Message message);

    public abstract void bindCellHolder(Tholder cellHolder, Tcache cached, Message message, CellHolderSpecs specs);

    /** parseContent's result, parsed once per message. */
    public Tcache getParsedContent(LayerClient layerClient, Message message) {
        Tcache cached = mCache.get(message.getId());
        if (cached == null) {
            cached = parseContent(layerClient, message);
            mCache.put(message.getId(), cached);
        }
        return cached;
    }

    public abstract static class CellHolder {
    }

    public interface ParsedContent {
        int sizeOf();
    }

    /** Where a cell is bound: whose message, its list position and the largest size it may take. */
    public static class CellHolderSpecs {
        public boolean isMe;
        public int position;
        public int maxWidth;
        public int maxHeight;
    }
}
