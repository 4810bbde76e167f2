/*
 * Exercises the app's chat against an in-process backend store and a shared chat client: sign-in
 * and logout, the conversations list and the messages screen, messaging from a product page,
 * unread counts on the main menu, and conversation reuse. Tests drive real activities through
 * Robolectric. They then check the store's "conversations" and "messages" lists, read through the
 * helpers here, and the rows the list adapters draw. Most steps are asynchronous, so each
 * assertion waits through waitFor until the client or the store reaches the expected state. New
 * screens are caught with nextStarted and launched with start before the next step uses them.
 */
package com.elvatec.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.messaging.Conversation;
import com.elvatec.android.application.GlobalApplication;
import com.elvatec.android.chat.util.ChatLoginUtil;
import com.elvatec.android.chat.util.Util;
import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.functionality.LogOutFunctionality;

import elvatec.backend.BackendServer;
import elvatec.jsonparsing.R;
import elvatec.jsonparsing.SigninActivity;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;
import elvatec.testing.AppTest;
import elvatec.trending.ImageDetailedViewPagerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Chat login, conversations and messages, chat from a product and the bot's replies. */
public class ChatTest extends AppTest {

    /** The chat client outlives each test's app, as it would a sign-out: end its session. */
    @Before
    public void leaveChat() {
        new ChatLoginUtil(RuntimeEnvironment.getApplication(), null).logout();
    }

    /**
     * Read afresh on every call rather than kept in a field, so the wait conditions always check
     * the client the application currently holds.
     */
    private static LayerClient client() {
        return GlobalApplication.getLayerClient();
    }

    /**
     * The store list is looked up again on each call, so loops that call this per index see writes
     * made since the loop began.
     */
    private static JSONArray stored(String list) {
        return BackendServer.store().list(list);
    }

    /** The stored conversations with exactly these participants. */
    private static List<JSONObject> conversations(String... names) throws Exception {
        // Participants match as a set: sizes must be equal and every name present, in any order.
        // Stored [alice, support, bot] matches ("bot", "alice", "support") but not ("alice",
        // "support"), because 3 ≠ 2. Returns an empty list when nothing matches.
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < stored("conversations").length(); i++) {
            JSONObject c = stored("conversations").getJSONObject(i);
            JSONArray p = c.getJSONArray("participants");
            List<String> have = new ArrayList<>();
            for (int j = 0; j < p.length(); j++) have.add(p.getString(j));
            if (have.size() == names.length && have.containsAll(Arrays.asList(names))) found.add(c);
        }
        return found;
    }

    /** The stored messages of a conversation, oldest first. */
    private static List<JSONObject> messages(JSONObject conversation) throws Exception {
        // Matches on the conversation's "id" against each message's "conversation" field and keeps
        // store order; throws if the given object has no "id".
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < stored("messages").length(); i++) {
            JSONObject m = stored("messages").getJSONObject(i);
            if (m.getString("conversation").equals(conversation.getString("id"))) found.add(m);
        }
        return found;
    }

    /** Signs the user in and opens the main tabs, which log in to chat and make the welcome conversation. */
    private PageTitleStripFragmentActivity mainScreen(String username) throws Exception {
        signIn(username);
        // setup() runs the activity through create, start and resume, which is what starts the
        // chat login and the welcome conversation.
        PageTitleStripFragmentActivity main = Robolectric.buildActivity(PageTitleStripFragmentActivity.class).setup().get();
        // Waits for two things together: chat authenticated as this user and the three-party
        // support conversation stored. The JSON checked exceptions are wrapped because the
        // condition lambda cannot throw them.
        waitFor(() -> {
            try {
                return username.equals(client().getAuthenticatedUserId()) && !conversations(username, "elvatec_support", "elvatec_bot").isEmpty();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return main;
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The rows of a list once it has so many, each drawn as the list draws it. */
    private static View[] rows(Activity activity, int id, int count) {
        ListView list = (ListView) activity.findViewById(id);
        // Waits for the exact count, not a minimum. Each row is drawn by getView with no view to
        // recycle, so it is a fresh detached view whose text reflects the adapter's current data.
        waitFor(() -> list.getAdapter().getCount() == count);
        View[] rows = new View[count];
        for (int i = 0; i < count; i++) rows[i] = list.getAdapter().getView(i, null, list);
        return rows;
    }

    @Test
    public void signInLogsInToChatWithTheWelcomeAndLogoutEndsIt() throws Exception {
        // Signs in through the real sign-in form rather than signIn, so the test covers the path
        // from the button click to chat login.
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        ((EditText) signin.findViewById(R.id.editTextUserNameToLogin)).setText("alice");
        ((EditText) signin.findViewById(R.id.editTextPasswordToLogin)).setText("alice123");
        signin.findViewById(R.id.buttonSignIn).performClick();
        // Exactly one message means only the welcome has been written by the time chat reports the
        // user authenticated.
        waitFor(() -> "alice".equals(client().getAuthenticatedUserId()) && stored("messages").length() == 1);
        JSONObject welcome = stored("messages").getJSONObject(0);
        assertEquals("elvatec_support", welcome.getString("sender"));
        assertEquals(welcome.getString("conversation"), conversations("alice", "elvatec_support", "elvatec_bot").get(0).getString("id"));
        // The support users are also cached in offline storage as the list's string form.
        assertEquals("[elvatec_support, elvatec_bot]", GetOfflineData.retriveOfflineResponse("support_users_data", signin));

        // the identity service answers only for the signed-in user
        new ChatLoginUtil(signin, "bob").login();
        // Asking to log bob in while alice is the signed-in user ends in this toast instead of a
        // session.
        waitFor(() -> "sign in as bob first".equals(ShadowToast.getTextOfLatestToast()));

        // Logging out must also drop the chat client's authentication and every stored chat
        // session.
        LogOutFunctionality.logout_user(signin);
        assertFalse(client().isAuthenticated());
        assertEquals(0, BackendServer.store().db.getJSONObject("chat_sessions").length());
    }

    @Test
    public void chatItemListsTheConversationsAndOpensOneToReadAndAnswer() throws Exception {
        PageTitleStripFragmentActivity main = mainScreen("alice");
        // The chat menu item starts the conversations list, and start launches that intent.
        shadowOf(main).clickMenuItem(R.id.action_chat);
        ConversationsListActivity chats = start(nextStarted());
        View row = rows(chats, R.id.chat_conversations_list, 1)[0];
        assertEquals("Elvatec Support, Elvatec Bot", text(row, R.id.chat_conversation_title));
        assertTrue(text(row, R.id.chat_conversation_last_message).startsWith("Hi Alice, welcome to Elvatec Support!"));
        // The single unread message is the welcome. The application-wide count agrees with the row
        // badge.
        assertEquals("1", text(row, R.id.chat_conversation_unread));
        assertEquals(1, GlobalApplication.getChatUnreadCount());

        ListView rows = (ListView) chats.findViewById(R.id.chat_conversations_list);
        // Clicking the row starts the messages screen for that conversation, titled with the other
        // participants' display names.
        rows.performItemClick(row, 0, 0);
        MessagesListActivity messages = start(nextStarted());
        assertEquals("Elvatec Support, Elvatec Bot", messages.getActionBar().getTitle());
        View[] shown = rows(messages, R.id.chat_messages_list, 1);
        assertTrue(text(shown[0], R.id.chat_message_text).startsWith("Hi Alice"));
        JSONObject welcome = conversations("alice", "elvatec_support", "elvatec_bot").get(0);
        // Opening the conversation marks the welcome read: alice is appended after the sender in
        // "read_by".
        assertEquals("[\"elvatec_support\",\"alice\"]", messages(welcome).get(0).getJSONArray("read_by").toString());

        ((EditText) messages.findViewById(R.id.chat_message_field)).setText("Do you have mugs?");
        messages.findViewById(R.id.chat_message_send).performClick();
        // Three rows: the welcome, the sent text shown as from "You", and the bot's product
        // suggestion.
        shown = rows(messages, R.id.chat_messages_list, 3);
        assertEquals("Do you have mugs?", text(shown[1], R.id.chat_message_text));
        assertEquals("You", text(shown[1], R.id.chat_message_sender));
        assertEquals("Elvatec Bot", text(shown[2], R.id.chat_message_sender));
        assertEquals("You may like: Elvatec coffee mug (100 points).", text(shown[2], R.id.chat_message_text));
    }

    /** Opens the product page and sends the text from its message box. */
    private static ImageDetailedViewPagerActivity messageFromProduct(String productId, String text) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailedViewPagerActivity.class).putExtra("product_id", productId);
        ImageDetailedViewPagerActivity product = Robolectric.buildActivity(ImageDetailedViewPagerActivity.class, intent).setup().get();
        // The message box is looked up by waiting because the product page fills in after the
        // product loads.
        waitFor(() -> product.findViewById(R.id.msg_text) != null);
        ((EditText) product.findViewById(R.id.msg_text)).setText(text);
        product.findViewById(R.id.send_msg_txt).performClick();
        return product;
    }

    @Test
    public void messageToTheMerchantShowsWithItsProductCardWhoseBuyOpensTheBuySheet() throws Exception {
        mainScreen("alice");
        // The trailing space is trimmed before sending, so the message shows as "Is it cotton?"
        // further down.
        messageFromProduct("1", "Is it cotton? ");
        Intent[] next = new Intent[1];
        // A one-element array is used because the lambda can only capture effectively final
        // locals. The assignment inside the condition keeps the intent that satisfied it.
        waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals("fabstore", next[0].getStringExtra("chat_user"));
        List<JSONObject> sent = messages(conversations("alice", "fabstore").get(0));
        // A message sent from a product stores two messages: the product card first, then the
        // text.
        assertEquals(2, sent.size());
        // The card's first part holds Base64 of UTF-8 JSON; decoding it gives the product fields,
        // such as the stock flag.
        String sentCard = new String(Base64.getDecoder().decode(sent.get(0).getJSONArray("parts").getJSONObject(0).getString("data")), "UTF-8");
        assertTrue(new JSONObject(sentCard).getBoolean("product_instock"));

        MessagesListActivity messages = start(next[0]);
        View[] shown = rows(messages, R.id.chat_messages_list, 2);
        View card = shown[0];
        assertEquals("Indigo cotton kurta", text(card, R.id.card_product_name));
        assertEquals("₹ 899", text(card, R.id.card_product_price));
        assertEquals("Is it cotton?", text(shown[1], R.id.chat_message_text));
        // The screen's own message field starts empty; the product-page text went out without it.
        assertEquals("", ((TextView) messages.findViewById(R.id.chat_message_field)).getText().toString());

        // The card's green button opens the product with "call_from_chat_message" set. The
        // cash-on-delivery button then appears in the buy sheet.
        card.findViewById(R.id.card_green_button).performClick();
        Intent buy = nextStarted();
        assertEquals("1", buy.getStringExtra("product_id"));
        assertTrue(buy.getBooleanExtra("call_from_chat_message", false));
        Activity product = start(buy);
        waitFor(() -> product.findViewById(R.id.btnCOD) != null);
    }

    @Test
    public void redeemableProductGoesToSupportWhereTheBotAnswersTheProductThenTheText() throws Exception {
        mainScreen("alice");
        // This product is redeemable, so the message goes to the support conversation, not to a
        // merchant. Five rows: the welcome, the card with a "Redeem" button, the text, the bot's
        // answer about the product and the bot's answer to the text.
        messageFromProduct("13", "Can I get it?");
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals("Elvatec Support", next[0].getStringExtra("chat_user"));
        MessagesListActivity messages = start(next[0]);
        View[] shown = rows(messages, R.id.chat_messages_list, 5);
        assertEquals("Redeem", text(shown[1], R.id.card_green_button));
        assertEquals("Can I get it?", text(shown[2], R.id.chat_message_text));
        assertEquals("Elvatec coffee mug is 100 points, and in stock. Ask us about sizes, delivery or anything else.", text(shown[3], R.id.chat_message_text));
        assertEquals("Thanks for asking! Our team will get back to you here shortly.", text(shown[4], R.id.chat_message_text));
        assertEquals("Elvatec Bot", text(shown[4], R.id.chat_message_sender));
        // The existing support conversation is reused rather than a second one created.
        assertEquals(1, conversations("alice", "elvatec_support", "elvatec_bot").size());
    }

    @Test
    public void aSentMessageCountsUnreadForTheMerchantOnTheMainMenusChatBadge() throws Exception {
        PageTitleStripFragmentActivity main = mainScreen("alice");
        // Alice messages the merchant and logs out, so the merchant can then sign in on the same
        // client.
        messageFromProduct("1", "Is it cotton?");
        waitFor(() -> nextStarted() != null);
        LogOutFunctionality.logout_user(main);

        main = mainScreen("fabstore");
        shadowOf(main).clickMenuItem(R.id.action_chat);
        ConversationsListActivity chats = start(nextStarted());
        View[] rows = rows(chats, R.id.chat_conversations_list, 2);
        assertEquals("Elvatec Support, Elvatec Bot", text(rows[0], R.id.chat_conversation_title));
        assertEquals("Alice Rao", text(rows[1], R.id.chat_conversation_title));
        assertEquals("Is it cotton?", text(rows[1], R.id.chat_conversation_last_message));
        // The card and the text both count as unread for the merchant, giving 2. The total of 3
        // adds the merchant's own unread welcome.
        assertEquals("2", text(rows[1], R.id.chat_conversation_unread));
        assertEquals(3, GlobalApplication.getChatUnreadCount());
        // A new main activity is built so its options menu is created with the unread count
        // already known. The count turns the chat icon green.
        main = Robolectric.buildActivity(PageTitleStripFragmentActivity.class).setup().get();
        assertEquals(R.drawable.chat_green, shadowOf(shadowOf(main).getOptionsMenu().findItem(R.id.action_chat).getIcon()).getCreatedFromResId());
    }

    @Test
    public void oneConversationPerParticipantsAndTheMerchantsOwnProductOffersSupport() throws Exception {
        mainScreen("fabstore");
        // Asking twice for the same participants returns the same conversation, and other
        // participants give a different one. Only one conversation is stored for the pair.
        Conversation first = Util.getOrCreateConversation(null, Arrays.asList("alice", "fabstore"));
        assertEquals(first.getId(), Util.getOrCreateConversation(null, Arrays.asList("alice", "fabstore")).getId());
        assertFalse(first.getId().equals(Util.getOrCreateConversation(null, Arrays.asList("bob", "fabstore")).getId()));
        assertEquals(1, conversations("alice", "fabstore").size());

        // A merchant messaging about their own product gets a dialog offering support instead of a
        // chat with themselves.
        messageFromProduct("1", "Hello");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_chat_with_support), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals("Elvatec Support", next[0].getStringExtra("chat_user"));
        // Accepting leads to the merchant's support conversation holding three stored messages,
        // and no conversation exists with the merchant alone.
        assertEquals(3, messages(conversations("fabstore", "elvatec_support", "elvatec_bot").get(0)).size());
        assertTrue(conversations("fabstore").isEmpty());
    }
}
