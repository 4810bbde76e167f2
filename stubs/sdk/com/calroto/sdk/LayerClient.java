// Stands in for the chat SDK's LayerClient: the client of the chat server, which the backend
// stand-in plays (routes under /chat/ of the elvatec.backend URL). It keeps no local copy: every
// query and send asks the server. A call made on the main thread runs on a worker and is awaited.
package com.calroto.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.calroto.sdk.listeners.LayerAuthenticationListener;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.ConversationOptions;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessageOptions;
import com.calroto.sdk.messaging.MessagePart;
import com.calroto.sdk.query.Predicate;
import com.calroto.sdk.query.Query;
import com.calroto.sdk.query.SortDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayerClient {
    public static final String TAG = "LayerClient";
    public static final String CONVERSATION_PREFIX = "layer:///conversations/";
    public static final String MESSAGE_PREFIX = "layer:///messages/";
    private static final String SERVER = System.getProperty("elvatec.backend", "http://localhost:8765/") + "chat/";
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "chat-sdk");
        t.setDaemon(true);
        return t;
    });
    private static boolean sLoggingEnabled;

    private final SharedPreferences mPrefs;
    /** Listeners, or WeakReferences to the Weak ones. */
    private final List<Object> mListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mConnected;
    private volatile String mSession;
    private volatile String mUserId;

    public static class Options {
        public enum HistoricSyncPolicy {
            FROM_LAST_MESSAGE
        }

        // The stand-in fetches history and part data from the server whenever asked, so these
        // settings change nothing.
        public Options historicSyncPolicy(HistoricSyncPolicy policy) {
            return this;
        }

        public Options autoDownloadMimeTypes(Collection<String> mimeTypes) {
            return this;
        }
    }

    /** The session survives restarts, as the SDK's does, in the context's preferences. */
    private LayerClient(Context context) {
        mPrefs = context.getSharedPreferences("calroto-sdk", Context.MODE_PRIVATE);
        mSession = mPrefs.getString("session", null);
        mUserId = mPrefs.getString("user_id", null);
    }

    public static LayerClient newInstance(Context context, String appId, Options options) {
        return new LayerClient(context);
    }

    /** Nothing to set up: the stand-in follows no app lifecycle. */
    public static void applicationCreated(Application application) {
    }

    /** Logs each exchange with the chat server. */
    public static void setLoggingEnabled(Context context, boolean enabled) {
        sLoggingEnabled = enabled;
    }

    /** Whether the last exchange with the chat server got through. */
    public boolean isConnected() {
        return mConnected;
    }

    public boolean isAuthenticated() {
        return mSession != null;
    }

    /** The authenticated user's name, or null. */
    public String getAuthenticatedUserId() {
        return mUserId;
    }

    /** The stand-in downloads every part with its message, whatever its size. */
    public void setAutoDownloadSizeThreshold(long bytes) {
    }

    public void registerAuthenticationListener(LayerAuthenticationListener listener) {
        mListeners.add(listener instanceof LayerAuthenticationListener.BackgroundThread.Weak ? new WeakReference<>(listener) : listener);
    }

    private List<LayerAuthenticationListener> listeners() {
        List<LayerAuthenticationListener> live = new ArrayList<>();
        for (Object o : mListeners) {
            Object l = o instanceof WeakReference ? ((WeakReference<?>) o).get() : o;
            if (l != null) live.add((LayerAuthenticationListener) l);
        }
        return live;
    }

    private void reportError(Exception e) {
        String error = e.getMessage() != null ? e.getMessage() : e.toString();
        for (LayerAuthenticationListener l : listeners()) l.onAuthenticationError(this, error);
    }

    /** Asks the server for a nonce and hands it to the listeners as a challenge (on a worker). */
    public void authenticate() {
        WORKERS.execute(() -> {
            try {
                String nonce = post("nonce").getString("nonce");
                for (LayerAuthenticationListener l : listeners()) l.onAuthenticationChallenge(this, nonce);
            } catch (Exception e) {
                reportError(e);
            }
        });
    }

    /** Trades an identity token for a session, then tells the listeners who is authenticated. */
    public void answerAuthenticationChallenge(String identityToken) {
        try {
            JSONObject session = post("authenticate", "identity_token", identityToken);
            setSession(session.getString("session_token"), session.getString("user_id"));
        } catch (Exception e) {
            reportError(e);
            return;
        }
        for (LayerAuthenticationListener l : listeners()) l.onAuthenticated(this, mUserId);
    }

    /** Ends the session here even when the server cannot be told. */
    public void deauthenticate() {
        try {
            if (mSession != null) post("deauthenticate");
        } catch (Exception e) {
            Log.w(TAG, "the chat server did not hear the deauthentication", e);
        }
        setSession(null, null);
        WORKERS.execute(() -> {
            for (LayerAuthenticationListener l : listeners()) l.onDeauthenticated(this);
        });
    }

    private void setSession(String session, String userId) {
        mSession = session;
        mUserId = userId;
        mPrefs.edit().putString("session", session).putString("user_id", userId).apply();
    }

    /** The authenticated user is a participant whether named or not. */
    public Conversation newConversationWithUserIds(ConversationOptions options, Set<String> userIds) {
        try {
            JSONObject conversation = post("conversations/new", "participants", new JSONArray(userIds).toString(), "distinct", String.valueOf(options.isDistinct()));
            return new Conversation(this, conversation);
        } catch (Exception e) {
            throw new IllegalStateException("could not create the conversation: " + e.getMessage(), e);
        }
    }

    public MessagePart newMessagePart(String mimeType, byte[] data) {
        return new MessagePart(mimeType, data);
    }

    public Message newMessage(MessageOptions options, List<MessagePart> parts) {
        return new Message(this, parts);
    }

    /** The conversation with that id, or null when the user has none such. */
    public Conversation getConversation(Uri id) {
        try {
            return new Conversation(this, post("conversations/get", "id", id.getLastPathSegment()));
        } catch (Exception e) {
            Log.w(TAG, "no conversation " + id, e);
            return null;
        }
    }

    /** The message with that id, or null when the user has none such. */
    public Message getMessage(Uri id) {
        try {
            return new Message(this, post("messages/get", "id", id.getLastPathSegment()));
        } catch (Exception e) {
            Log.w(TAG, "no message " + id, e);
            return null;
        }
    }

    /** The authenticated user's conversations or messages that match; empty when it fails. */
    @SuppressWarnings("unchecked")
    public <T> List<T> executeQuery(Query<T> query, Query.ResultType resultType) {
        List<T> results = new ArrayList<>();
        try {
            JSONArray found = post("query", queryFields(query, false)).getJSONArray("results");
            for (int i = 0; i < found.length(); i++) {
                JSONObject o = found.getJSONObject(i);
                results.add((T) (query.getQueryClass() == Conversation.class ? new Conversation(this, o) : new Message(this, o)));
            }
        } catch (Exception e) {
            Log.w(TAG, "query failed", e);
        }
        return results;
    }

    /** 0 when it fails. */
    public long executeQueryForCount(Query<?> query) {
        try {
            return post("query", queryFields(query, true)).getLong("count");
        } catch (Exception e) {
            Log.w(TAG, "count failed", e);
            return 0;
        }
    }

    private static String[] queryFields(Query<?> query, boolean count) throws Exception {
        List<String> fields = new ArrayList<>();
        fields.add("type");
        fields.add(query.getQueryClass().getSimpleName().toLowerCase(Locale.US));
        fields.add("count");
        fields.add(String.valueOf(count));
        Predicate predicate = query.getPredicate();
        if (predicate != null) {
            fields.add("property");
            fields.add(predicate.getProperty().name().toLowerCase(Locale.US));
            fields.add("operator");
            fields.add(predicate.getOperator().name());
            fields.add("value");
            fields.add(new JSONArray().put(jsonValue(predicate.getValue())).toString());
        }
        SortDescriptor sort = query.getSortDescriptor();
        if (sort != null) {
            fields.add("sort");
            fields.add(sort.getProperty().name().toLowerCase(Locale.US));
            fields.add("order");
            fields.add(sort.getOrder().name());
        }
        return fields.toArray(new String[0]);
    }

    private static Object jsonValue(Object value) {
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object o : (Collection<?>) value) array.put(jsonValue(o));
            return array;
        }
        if (value instanceof Conversation) return ((Conversation) value).getId().getLastPathSegment();
        return value;
    }

    /**
     * Stand-in plumbing: posts the fields (name, value, name, value…) with the session to a chat
     * server route and returns its JSON answer; an answer with "error" throws.
     */
    public JSONObject post(String route, String... fields) throws Exception {
        if (Looper.myLooper() != Looper.getMainLooper()) return exchange(route, fields);
        try {
            return WORKERS.submit(() -> exchange(route, fields)).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
            throw e;
        }
    }

    private JSONObject exchange(String route, String[] fields) throws Exception {
        StringBuilder body = new StringBuilder();
        String session = mSession;
        if (session != null) body.append("session=").append(URLEncoder.encode(session, "UTF-8"));
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        String text;
        HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + route + "/").openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) != -1; ) buf.write(b, 0, n);
            in.close();
            text = buf.toString("UTF-8");
            mConnected = true;
        } catch (Exception e) {
            mConnected = false;
            throw e;
        } finally {
            conn.disconnect();
        }
        if (sLoggingEnabled) Log.d(TAG, route + " -> " + (text.length() > 200 ? text.substring(0, 200) + "…" : text));
        JSONObject answer = new JSONObject(text);
        if (answer.has("error")) throw new IllegalStateException(answer.getString("error"));
        return answer;
    }
}
