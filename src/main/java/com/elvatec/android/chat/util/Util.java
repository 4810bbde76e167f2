/*
 * Helpers for the chat feature: they fetch chat participants and support users from the backend as
 * JSON, find or create messaging conversations, and send a product card followed by a text
 * message. When a customer writes to the auto-response user, the text goes to the AI data service,
 * and any spoken reply is posted back to the backend for that conversation. Background work runs
 * in AsyncTask instances chained through their onPostExecute callbacks. For example,
 * getSupportUsers leads to createWelcomeMessage, which may lead to startNewChatConversation. Every
 * backend and messaging failure is logged or printed and never thrown to the caller.
 */
package com.elvatec.android.chat.util;

import ai.api.AIDataService;
import ai.api.AIServiceException;
import ai.api.RequestExtras;
import ai.api.model.AIContext;
import ai.api.model.AIError;
import ai.api.model.AIRequest;
import ai.api.model.AIResponse;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.elvatec.android.application.GlobalApplication;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.functionality.Postdata;
import com.elvatec.android.parsingobjects.Pin;
import com.calroto.atlas.messagetypes.text.TextSender;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.listeners.LayerProgressListener;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.ConversationOptions;
import com.calroto.sdk.messaging.Identity;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessageOptions;
import com.calroto.sdk.messaging.MessagePart;
import com.calroto.sdk.query.Predicate;
import com.calroto.sdk.query.Query;
import com.calroto.sdk.query.SortDescriptor;

import elvatec.jsonparser.ServiceHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers; each call gets the messaging client from GlobalApplication
 * rather than keeping one.
 */
public class Util {
    //<editor-fold desc="REST Service">

    /**
     * {@link InputStream} to {@link String}
     */
    public static String streamToString(InputStream stream) throws IOException {
        // Read bytes of data from the input stream
        char[] arr = new char[4 * 1024]; // read into a cbuffer, 4 kB at a time
        // The stream is decoded as UTF-8 whatever the device default charset is; this method never
        // closes the stream, so the caller still owns it.
        InputStreamReader reader = new InputStreamReader(stream, "UTF8"); // decode as UTF8
        StringWriter writer = new StringWriter();
        // Each read fills at most 4096 chars and returns -1 only at end of stream. A 10000-char
        // body therefore takes reads of 4096, 4096 and 1808 before the -1 ends the loop.
        for (; ; ) {
            int len = reader.read(arr);
            if (-1 == len) break;
            // Only the first len chars are written, because the buffer keeps stale chars from the
            // previous read past that point.
            writer.write(arr, 0, len);
        }

        return writer.toString();
    }

    /**
     * Returns the merchant's username for the pin, or every support username when the pin has no
     * merchant. Any network, parse or missing-key failure is caught and gives an empty list rather
     * than an exception.
     */
    protected static ArrayList<String> fetchSellerParticipant(Context context, String pinId) {
        ArrayList<String> participants = new ArrayList<>();
        try {
            // Starts as the empty string, so a response without "error_code" counts as success in
            // the check below.
            String errored = "";
            JSONObject jsonObj;
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();
            // Making a request to url and getting response
            String url = String.format(ElvatecSettings.APICall.ELVATEC_LAYER_GET_MERCHANT_USER, pinId);
            String jsonStr = sh.makeServiceCall(context, url, ServiceHandler.GET, null);

            jsonObj = new JSONObject(jsonStr);
            if (Log.isLoggable(android.util.Log.VERBOSE)) {
                Log.v(jsonStr);
            }

            if (jsonObj.has("error_code")) {
                errored = jsonObj.getString("error_code");
            }

            // Only a missing or empty "error_code" lets parsing go on; any non-empty code leaves
            // the list empty.
            if (errored == null || errored.length() == 0) {
                JSONObject resp = jsonObj.getJSONObject("response");
                JSONArray merchants = resp.getJSONArray("merchants");
                if (merchants.length() > 0) {
                    // Only the first merchant is used, even when the array holds several.
                    JSONObject merchantObj = merchants.getJSONObject(0);
                    String user = merchantObj.getJSONObject("user").getString("username");
                    participants.add(user);
                } else { /* in case if we didn't get merchant we will send to all admin users */
                    // Fallback case: with merchants = [] and support =
                    // [{username:"s1"},{username:"s2"}], the list becomes ["s1","s2"].
                    JSONArray support_team = resp.getJSONArray("support");
                    for (int i = 0; i < support_team.length(); i++) {
                        JSONObject support = support_team.getJSONObject(i);
                        String user = support.getString("username");
                        participants.add(user);
                    }
                }
            }
        } catch (Exception e) {
            if (Log.isLoggable(android.util.Log.ERROR)) {
                Log.e(e.getMessage(), e);
            }
        }
        return participants;
    }

    /**
     * Adds the logged-in user's stored name to the list from fetchSellerParticipant. A merchant
     * "m1" gives ["m1", me], and a failed fetch still gives [me].
     */
    public static List<String> fetchParticipantsForPin(Context context, String pinId) {
        List<String> participants = fetchSellerParticipant(context, pinId);

        String loggedInUserName = GetOfflineData.retriveOfflineResponse("lyrLoggedInUserName", context);
        // Added last, after the merchant or support names, so the list order is the backend names
        // followed by the current user.
        participants.add(loggedInUserName);

        if (Log.isLoggable(android.util.Log.VERBOSE)) {
            Log.v("log participant count = " + Integer.toString(participants.size()));
        }
        return participants;
    }

    //</editor-fold>

    public static Conversation getOrCreateConversation(Conversation mActiveConversation, List<String> participantIds) {
        // Start a conversation
        LayerClient layerClient = GlobalApplication.getLayerClient();

        // See if one exists, otherwise create
        if (mActiveConversation == null) {
            // No conversation was passed in, so an existing one with exactly these participants is
            // looked up before a new one is made.
            mActiveConversation = queryConversations(participantIds);

            if (mActiveConversation == null) {
                // Copying into a set drops duplicate ids before the new conversation is created.
                Set<String> participants = new HashSet<>(participantIds);
                // distinct(true) asks the messaging client for the one conversation among this
                // participant set. A caller that skipped the lookup would still not get a second
                // thread for the same people.
                mActiveConversation = layerClient.newConversationWithUserIds(new ConversationOptions().distinct(true), participants);
            }
        }

        return mActiveConversation;
    }

    /**
     * Returns the newest local conversation whose participants equal the given list, or null when
     * none match.
     */
    public static Conversation queryConversations(List<String> participantIds) {
        Conversation result = null;

        LayerClient layerClient = GlobalApplication.getLayerClient();

        // The query is sorted by creation time, newest first, so that when several conversations
        // match, get(0) below picks the most recent.
        Query query = Query.builder(Conversation.class)
                .predicate(new Predicate(Conversation.Property.PARTICIPANTS, Predicate.Operator.EQUAL_TO, participantIds))
                .sortDescriptor(new SortDescriptor(Conversation.Property.CREATED_AT, SortDescriptor.Order.DESCENDING))
                .build();
        // Runs synchronously against the client's local store, which is why callers can use its
        // result straight away on the main thread.
        List<Conversation> queryResults = layerClient.executeQuery(query, Query.ResultType.OBJECTS);
        if (queryResults != null && queryResults.size() > 0) {
            result = queryResults.get(0);
        }

        return result;
    }

    /**
     * Sends the pin as a product-card part first and then the plain text, so the card comes before
     * the message in the conversation. The AI step follows only when the text send is accepted.
     */
    public static void sendProductCardWithMessage(Context context, Conversation mActiveConversation, String strMessage, Pin pin, String username, int reedeemPointsDifference) {
        try {
            LayerClient layerClient = GlobalApplication.getLayerClient();
            TextSender mTextSender = new TextSender();
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("product_id", pin.getId());
            jsonobj.put("product_name", pin.getProductName());
            jsonobj.put("product_desc", pin.getProductDesc());
            jsonobj.put("product_image_url", pin.getProductUrlhd());
            jsonobj.put("product_image_height", pin.getProductHdHeight());
            jsonobj.put("product_image_width", pin.getProductHdWidth());
            // The stock flag is inverted from the pin's out-of-stock field, so true means
            // available.
            jsonobj.put("product_instock", !pin.getOut_of_stock());
            jsonobj.put("product_redeem", pin.isRedeemable());
            // The caller's points difference is sent as the card's redeem value, apart from the
            // price field below.
            jsonobj.put("product_redeem_points", reedeemPointsDifference);
            jsonobj.put("chat_message", strMessage);
            jsonobj.put("chat_from_product_detail", true);
            jsonobj.put("user_name", username);
            // Redeemable pins show required points as their price. Other pins show getPrice()
            // without its first two characters.
            if (pin.isRedeemable()) {
                jsonobj.put("product_price", pin.getRequired_points());
            } else {
                jsonobj.put("product_price", pin.getPrice().substring(2));
            }

            // The card travels as a JSON byte payload under a custom product MIME type, so the
            // receiving side must parse that type.
            MessagePart mpartProduct = layerClient.newMessagePart(ElvatecSettings.MIME_TYPE_PRODUCT, jsonobj.toString().getBytes());
            Message msgProduct = layerClient.newMessage(new MessageOptions(), Arrays.asList(mpartProduct));

            // With a null conversation the JSON is built but nothing is sent and the AI step never
            // runs.
            if (mActiveConversation != null) {
                mActiveConversation.send(msgProduct, new MyProgressListener());
                mTextSender.init(context, layerClient);
                mTextSender.setConversation(mActiveConversation);
                // The message is trimmed before sending, but validateApiAiCall still gets the
                // untrimmed strMessage.
                if (mTextSender.requestSend(strMessage.trim())) {
                    validateApiAiCall(context, pin, strMessage, mActiveConversation);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards chat text to the AI service only when a customer, not a support user, is talking
     * with the auto-response user.
     */
    public static void validateApiAiCall(Context context, Pin pin, String strMessage, Conversation mActiveConversation) {
        // Boolean.valueOf gives true only for the text "true" in any case, so a missing or other
        // stored value counts as not a support user.
        boolean is_support_user = Boolean.valueOf(GetOfflineData.retriveOfflineResponse("is_support_user", context));
        boolean contains_support_user = false;

        for (Identity participant : mActiveConversation.getParticipants()) {
            if (participant.getUserId().equals(ElvatecSettings.CHAT_AUTO_RESPONSE_USERNAME)) {
                contains_support_user = true;
                break;
            }
        }

        // Both conditions must hold: a support user's own messages and chats without the
        // auto-response user are never sent to the AI service.
        if (!is_support_user && contains_support_user) {
            // The conversation id string is cut from index 23 on, and that suffix is the id sent
            // with the reply to the backend.
            String convid = mActiveConversation.getId().toString().substring(23);
            Log.d("apiai pin - " + pin);
            if (pin != null) {
                Log.d("apiai pin if - " + pin.getId());
                // With a pin present the pin id is sent as a query first, and the typed message
                // follows 1000 ms later. The two queries reach the service in that order.
                callApiai(context, pin, pin.getId(), convid);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callApiai(context, pin, strMessage, convid);
                    }
                }, 1000);
            } else {
                Log.d("apiai pin else - " + strMessage);
                // Without a pin only the message is sent, straight away.
                callApiai(context, pin, strMessage, convid);
            }
        }
    }

    /**
     * Sends strMessage to the AI data service on a background thread. A successful response goes
     * to onApiaiResult on the main thread, and a null or empty message sends nothing.
     */
    public static void callApiai(final Context context, final Pin pin, final String strMessage, final String conversationid) {
        Log.d("apiai - " + context.toString());

        try {
            AIDataService aiDataService = new ai.api.android.AIDataService(context, GlobalApplication.getApiAiConfig());

            if (!TextUtils.isEmpty(strMessage)) {
                AsyncTask<String, Void, AIResponse> task = new AsyncTask<String, Void, AIResponse>() {

                    // Set on the background thread when the request throws and read in
                    // onPostExecute; AsyncTask orders those two steps, so the value is visible
                    // there.
                    private AIError aiError;

                    @Override
                    protected AIResponse doInBackground(final String... params) {
                        final AIRequest request = new AIRequest();
                        // The parameters are positional: index 0 is the query text and index 1 an
                        // optional context name, matching the execute call below.
                        String query = params[0];
                        String contextString = params[1];

                        if (!TextUtils.isEmpty(query))
                            request.setQuery(query);

                        RequestExtras requestExtras = null;
                        // A non-empty context name is wrapped as the single AI context for this
                        // request; otherwise the request has no extras.
                        if (!TextUtils.isEmpty(contextString)) {
                            final List<AIContext> contexts = Collections.singletonList(new AIContext(contextString));
                            requestExtras = new RequestExtras(contexts, null);
                        }

                        try {
                            return aiDataService.request(request, requestExtras);
                        } catch (final AIServiceException e) {
                            aiError = new AIError(e);
                            // A null return stands for failure, and onPostExecute uses it to
                            // choose between the result and the error log.
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(final AIResponse response) {
                        if (response != null) {
                            onApiaiResult(context, pin, strMessage, response, conversationid);
                        } else {
                            Log.d("apiai error" + aiError.getMessage());
                        }
                    }
                };
                // An empty context string is passed, so requests from this method never carry an
                // AI context.
                task.execute(strMessage, "");
            }
        } catch (final Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Acts only on a 200 status with non-empty fulfillment speech, posting that speech to the
     * backend on a background thread. Any other status or empty speech does nothing.
     */
    private static void onApiaiResult(final Context context, Pin pin, String strMessage, AIResponse response, final String conversationid) {
        try {
            final ai.api.model.Status status = response.getStatus();
            android.util.Log.i("apiai response", status.toString());
            android.util.Log.i("apiai code", status.getCode().toString());

            if (status.getCode() == 200) {
                // An empty reply means the agent has nothing to say, so no backend post is made.
                if (!response.getResult().getFulfillment().getSpeech().equals("")) {
                    final ai.api.model.Result result = response.getResult();
                    android.util.Log.i("apiai speech", result.getFulfillment().getSpeech());
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                JSONObject messageText = new JSONObject();
                                messageText.put("response_text", result.getFulfillment().getSpeech());

                                // Runs off the main thread because postapiaiResponse makes a
                                // blocking network call.
                                postapiaiResponse(context, result.getFulfillment().getSpeech().toString(), conversationid);
                            } catch (Exception e) {
                                if (Log.isLoggable(android.util.Log.ERROR)) {
                                    Log.e(e.getMessage(), e);
                                }
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void ret) {
                        }
                    }.execute(null, null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the AI reply text and the conversation id suffix to the backend as form parameters. It
     * blocks, so it must run off the main thread, and errors are only logged.
     */
    private static void postapiaiResponse(final Context context, String response, final String conversationid) {
        try {
            JSONObject jsonObj;
            String errored = "";

            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();
            List<NameValuePair> parameters = new ArrayList<>();

            Log.d("create conv objmetadat " + response.toString());

            parameters.add(new BasicNameValuePair("response_text", response));
            parameters.add(new BasicNameValuePair("conversation_uuid", conversationid));

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(context, ElvatecSettings.APICall.ELVATEC_LAYER_POST_APIAIRESPONSE, ServiceHandler.POST, parameters);

            jsonObj = new JSONObject(jsonStr);
            if (Log.isLoggable(android.util.Log.VERBOSE)) {
                Log.v("apiai backend postresp" + jsonStr);
            }

            if (jsonObj.has("error_code")) {
                errored = jsonObj.getString("error_code");
            }

            if (errored != null && errored.length() > 0) {
                //error in processing
            }
        } catch (Exception e) {
            if (Log.isLoggable(android.util.Log.ERROR)) {
                Log.e(e.getMessage(), e);
            }
        }
    }

    /**
     * Blocking GET that returns every support username in the response's "support" array. A
     * non-empty error_code or any failure gives an empty list.
     */
    public static List<String> fetchSupportUsers(Context context) {
        List<String> participants = new ArrayList<>();
        try {
            String errored = "";
            JSONObject jsonObj;
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();
            List<NameValuePair> parameters;
            // The request carries the shared parameters built by Postdata, unlike the merchant
            // lookup, which sends none.
            parameters = Postdata.getPostData(context, null);

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(context, ElvatecSettings.APICall.ELVATEC_LAYER_GET_SUPPORT_USERS, ServiceHandler.GET, parameters);

            jsonObj = new JSONObject(jsonStr);
            if (Log.isLoggable(android.util.Log.VERBOSE)) {
                Log.v(jsonStr);
            }

            if (jsonObj.has("error_code")) {
                errored = jsonObj.getString("error_code");
            }

            if (errored == null || errored.length() == 0) {
                JSONObject resp = jsonObj.getJSONObject("response");
                JSONArray support_team = resp.getJSONArray("support");
                for (int i = 0; i < support_team.length(); i++) {
                    JSONObject support = support_team.getJSONObject(i);
                    String user = support.getString("username");
                    participants.add(user);
                }
            }
        } catch (Exception e) {
            if (Log.isLoggable(android.util.Log.ERROR)) {
                Log.e(e.getMessage(), e);
            }
        }
        return participants;
    }

    //  Async Progress Listener
    public static class MyProgressListener implements LayerProgressListener {
        @Override
        public void onProgressStart(MessagePart part, Operation operation) {
            System.out.println("chat Message part started " + operation.toString());
        }

        @Override
        public void onProgressUpdate(MessagePart part, Operation operation, long bytes) {
            // The float cast keeps the division from truncating. The printed value is a fraction,
            // not a percentage: 512 of 2048 bytes prints 0.25.
            float pctComplete = (float) bytes / part.getSize();
            System.out.println(operation.toString() + " Percent Complete: " + pctComplete);
        }

        @Override
        public void onProgressComplete(MessagePart part, Operation operation) {
            System.out.println("chat Message part finished " + operation.toString());
        }

        @Override
        public void onProgressError(MessagePart part, Operation operation, Throwable e) {
            System.out.println("chat Message part error " + operation.toString());
            System.out.println(e);
        }
    }

    /**
     * Blocking POST that asks the backend to create a conversation, sending the metadata JSON as
     * one "metadata" form field. Failures are only logged.
     */
    public static void createChatConversation(Context context, JSONObject objMetadata) {
        try {
            JSONObject jsonObj;
            String errored = "";

            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();
            List<NameValuePair> parameters = new ArrayList<>();

            Log.d("create conv objmetadat " + objMetadata.toString());

            parameters.add(new BasicNameValuePair("metadata", objMetadata.toString()));

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(context, ElvatecSettings.APICall.ELVATEC_LAYER_CREATE_CONVERSATION, ServiceHandler.POST, parameters);

            jsonObj = new JSONObject(jsonStr);
            if (Log.isLoggable(android.util.Log.VERBOSE)) {
                Log.v("create conv " + jsonStr);
            }

            if (jsonObj.has("error_code")) {
                errored = jsonObj.getString("error_code");
            }

            if (errored != null && errored.length() > 0) {
                //error in processing
            }
        } catch (Exception e) {
            if (Log.isLoggable(android.util.Log.ERROR)) {
                Log.e(e.getMessage(), e);
            }
        }
    }

    /**
     * Starts the welcome chain: it fetches support users in the background and caches them, then
     * passes them to createWelcomeMessage on the main thread.
     */
    public static void getSupportUsers(final android.content.Context activity) {
        new AsyncTask<Void, Void, Void>() {
            // Stays an empty list when the fetch fails, so createWelcomeMessage then looks for a
            // conversation holding only the current user.
            List<String> support_users = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    support_users = fetchSupportUsers(activity);
                    // The cached value is the list's toString form, such as "[s1, s2]", so readers
                    // of this key must parse that format.
                    GetOfflineData.saveOfflineResponse("support_users_data", support_users.toString(), activity);
                } catch (Exception e) {
                    if (Log.isLoggable(android.util.Log.ERROR)) {
                        Log.e(e.getMessage(), e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void ret) {
                createWelcomeMessage(activity, support_users);
            }
        }.execute(null, null, null);
    }

    /**
     * Checks whether a conversation already exists between the support users and the current user.
     * Only when none is found does it ask the backend to create the welcome conversation.
     */
    public static void createWelcomeMessage(final android.content.Context activity, final List<String> support_participants) {
        new AsyncTask<Void, Void, Void>() {
            // Copies the given list so that adding the current user never changes the caller's
            // list.
            List<String> participantIds = new ArrayList<>(support_participants);

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String loggedInUserName = GetOfflineData.retriveOfflineResponse("lyrLoggedInUserName", activity);
                    // The current user is added last, and the participant query below compares
                    // against this exact list.
                    participantIds.add(loggedInUserName);
                } catch (Exception e) {
                    if (Log.isLoggable(android.util.Log.ERROR)) {
                        Log.e(e.getMessage(), e);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void ret) {
                // Runs on the main thread after doInBackground, so the lookup sees the list with
                // the current user already added.
                Conversation mActiveConversation = queryConversations(participantIds);
                if (mActiveConversation == null) {
                    Log.d("create conv YESSSS");
                    startNewChatConversation(activity);
                } else {
                    Log.d("create conv NOOOOO");
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Sends welcome-type metadata with the conversation name to createChatConversation in the
     * background. The backend, not the local messaging client, creates this conversation.
     */
    public static void startNewChatConversation(final android.content.Context activity) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    JSONObject objMetadata = new JSONObject();
                    // Type and name come from settings constants, so the backend's handling of a
                    // welcome conversation depends on those values.
                    objMetadata.put("type", ElvatecSettings.paramTypeConvWelcome);
                    objMetadata.put("conversationName", ElvatecSettings.paramTypeConvName);
                    createChatConversation(activity, objMetadata);
                } catch (Exception e) {
                    if (Log.isLoggable(android.util.Log.ERROR)) {
                        Log.e(e.getMessage(), e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void ret) {

            }
        }.execute(null, null, null);
    }

}
