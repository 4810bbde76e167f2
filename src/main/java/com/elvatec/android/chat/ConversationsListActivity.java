/*
 * Lists the chat conversations, reloading them in a background query on every resume, sorted by
 * last received message, newest first. The results replace the shared list on the main thread, the
 * adapter draws rows from that list, and the sum of unread counts is pushed to the application.
 * Tapping a row opens MessagesListActivity with the conversation id, a computed title and a
 * referrer. The static helpers title and text are reused by that screen for its title and for
 * turning messages into text.
 */
package com.elvatec.android.chat;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calroto.atlas.messagetypes.custom.ProductCellFactory;
import com.calroto.atlas.util.Util;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Identity;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessagePart;
import com.calroto.sdk.query.Query;
import com.calroto.sdk.query.SortDescriptor;
import com.elvatec.android.application.GlobalApplication;

import elvatec.jsonparsing.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's chat conversations, the most recently active first, each with the other
 * participants' names, its last message and its unread count. A tap opens the conversation.
 */
public class ConversationsListActivity extends Activity {
    /**
     * Sent as the "referrer" extra. MessagesListActivity writes it to its log when it opens.
     */
    public static final String REFERRER = "conversations_list";

    private LayerClient layerClient;
    /**
     * Final and shared by the adapter and the click listener, so a row position indexes straight
     * into it. It is changed only in onPostExecute, on the main thread.
     */
    private final List<Conversation> conversations = new ArrayList<>();
    private ConversationsAdapter adapter;
    private TextView empty;
    private ProgressBar progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_conversations_list);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(R.drawable.back);
        actionBar.setTitle(R.string.chat_title_conversations);

        layerClient = GlobalApplication.getLayerClient();
        empty = (TextView) findViewById(R.id.chat_conversations_empty);
        progress = (ProgressBar) findViewById(R.id.chat_conversations_progress);
        ListView list = (ListView) findViewById(R.id.chat_conversations_list);
        adapter = new ConversationsAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Conversation conversation = conversations.get(position);
                Intent intent = new Intent(ConversationsListActivity.this, MessagesListActivity.class);
                // These extras are the keys MessagesListActivity reads. Passing the title saves
                // that screen from having to work it out again.
                intent.putExtra("layer-conversation-id", conversation.getId());
                intent.putExtra("chat_user", title(layerClient, conversation));
                intent.putExtra("referrer", REFERRER);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so conversations read meanwhile lose their unread mark.
        new AsyncTask<Void, Void, List<Conversation>>() {
            @Override
            protected List<Conversation> doInBackground(Void... params) {
                // Sorting descending by last message received time puts the most recently active
                // conversation in position 0.
                Query<Conversation> query = Query.builder(Conversation.class)
                        .sortDescriptor(new SortDescriptor(Conversation.Property.LAST_MESSAGE_RECEIVED_AT, SortDescriptor.Order.DESCENDING))
                        .build();
                // Runs on the background thread. The result is handed to onPostExecute on the main
                // thread.
                return layerClient.executeQuery(query, Query.ResultType.OBJECTS);
            }

            @Override
            protected void onPostExecute(List<Conversation> result) {
                // The list is final and shared with the adapter, so its contents are replaced in
                // place before the adapter is notified.
                conversations.clear();
                conversations.addAll(result);
                adapter.notifyDataSetChanged();
                progress.setVisibility(View.GONE);
                // The progress bar is hidden either way. The empty note shows only when the query
                // returned no conversations.
                empty.setVisibility(conversations.isEmpty() ? View.VISIBLE : View.GONE);
                // Summed as a long. For example, conversations with 2, 0 and 5 unread publish 7 to
                // the application.
                long unread = 0;
                for (Conversation conversation : conversations) unread += conversation.getTotalUnreadMessageCount();
                GlobalApplication.setChatUnreadCount(unread);
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The other participants' names, or the user's own in a conversation with nobody else. */
    static String title(LayerClient layerClient, Conversation conversation) {
        StringBuilder names = new StringBuilder();
        String me = layerClient.getAuthenticatedUserId();
        for (Identity participant : conversation.getParticipants()) {
            // The user is skipped only when someone else is present. If no user is signed in, me
            // is null, equals never matches, and every participant is listed.
            if (participant.getUserId().equals(me) && conversation.getParticipants().size() > 1) continue;
            if (names.length() > 0) names.append(", ");
            names.append(Util.getDisplayName(participant));
        }
        return names.toString();
    }

    /** A message as one line of text: a product card's message, the text, or a note for other content. */
    static String text(Context context, Message message) {
        // A product card is checked first and previewed by its factory, before any text parts are
        // looked at.
        if (ProductCellFactory.isType(message)) return ProductCellFactory.getMessagePreview(context, message);
        StringBuilder text = new StringBuilder();
        for (MessagePart part : message.getMessageParts()) {
            // Every text/plain part is decoded as UTF-8 and joined with no separator, so parts
            // "Hi" and " there" give "Hi there". startsWith also matches MIME types that carry
            // parameters after "text/plain".
            if (part.getMimeType().startsWith("text/plain")) text.append(new String(part.getData(), StandardCharsets.UTF_8));
        }
        // A message with no text parts, or only empty ones, falls back to the string resource.
        return text.length() > 0 ? text.toString() : context.getString(R.string.chat_other_content);
    }

    private class ConversationsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public Object getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. Every view below is set each time, so a recycled row keeps
            // nothing from its previous conversation.
            if (convertView == null) {
                convertView = LayoutInflater.from(ConversationsListActivity.this).inflate(R.layout.chat_conversation_item, parent, false);
            }
            Conversation conversation = conversations.get(position);
            Message last = conversation.getLastMessage();
            int unread = conversation.getTotalUnreadMessageCount();

            TextView title = (TextView) convertView.findViewById(R.id.chat_conversation_title);
            TextView lastMessage = (TextView) convertView.findViewById(R.id.chat_conversation_last_message);
            TextView time = (TextView) convertView.findViewById(R.id.chat_conversation_time);
            TextView unreadCount = (TextView) convertView.findViewById(R.id.chat_conversation_unread);

            title.setText(title(layerClient, conversation));
            // The title and the last-message line are bold only while the conversation has unread
            // messages.
            title.setTypeface(null, unread > 0 ? Typeface.BOLD : Typeface.NORMAL);
            lastMessage.setText(last == null ? "" : text(ConversationsListActivity.this, last));
            lastMessage.setTypeface(null, unread > 0 ? Typeface.BOLD : Typeface.NORMAL);
            // Uses the last message's sent time, or the conversation's creation time when it has
            // no messages yet.
            time.setText(DateUtils.getRelativeTimeSpanString((last == null ? conversation.getCreatedAt() : last.getSentAt()).getTime()));
            unreadCount.setText(String.valueOf(unread));
            // The unread badge is hidden at zero rather than showing "0".
            unreadCount.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
