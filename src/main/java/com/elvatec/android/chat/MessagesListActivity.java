/*
 * Shows one conversation and keeps it current by polling. load() is the only path to new data. It
 * cancels any pending refresh, skips if a load is already running, queries the messages oldest
 * first on a background thread and marks each one read. Back on the main thread it binds the
 * conversation to the sender on the first success, replaces the list when the message ids changed,
 * and schedules the next load while the screen is resumed. Sending passes the text through
 * TextSender, hands it to the bot helper, and loads again at once.
 */
package com.elvatec.android.chat;

import android.app.ActionBar;
import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calroto.atlas.messagetypes.AtlasCellFactory;
import com.calroto.atlas.messagetypes.custom.ProductCellFactory;
import com.calroto.atlas.messagetypes.text.TextSender;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.query.Predicate;
import com.calroto.sdk.query.Query;
import com.calroto.sdk.query.SortDescriptor;
import com.elvatec.android.application.GlobalApplication;
import com.elvatec.android.chat.util.Log;
import com.elvatec.android.chat.util.Util;
import com.elvatec.android.parsingobjects.Pin;

import elvatec.jsonparsing.R;
import elvatec.trending.ImageDetailedViewPagerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * One chat conversation: its messages oldest first (text, and product cards drawn by
 * ProductCellFactory), marked read as they are shown, and a field to send text. The list is
 * fetched again every few seconds while the screen is in front, so replies appear.
 *
 * Extras: layer-conversation-id (Uri), chat_user (title), referrer, object_id, and from product
 * detail obj_pin (the product the bot is asked about) and text_message (the text just sent).
 */
public class MessagesListActivity extends Activity {
    /**
     * The delay in milliseconds between the end of one load and the start of the next.
     */
    private static final long REFRESH_MILLIS = 3000;

    private LayerClient layerClient;
    private Uri conversationId;
    /**
     * Stays null until the first successful load. Until then the send button is disabled and the
     * sender has no conversation.
     */
    private Conversation conversation;
    private Pin pin;
    private String textMessage;
    private final List<Message> messages = new ArrayList<>();
    /**
     * Checked in order, and the first factory that can bind a message draws it. A factory's index
     * also decides the row view type.
     */
    private final List<AtlasCellFactory> cellFactories = new ArrayList<>();
    private MessagesAdapter adapter;
    private EditText field;
    private Button send;
    private TextSender textSender;
    private final Handler handler = new Handler();
    /**
     * resumed decides whether a finished load schedules another. loading stops two queries from
     * running at once. Both are changed only on the main thread.
     */
    private boolean resumed;
    private boolean loading;
    /**
     * Posted to the handler and removed in onPause and at the start of load, so no more than one
     * refresh is ever pending.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            load();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_messages_list);

        conversationId = getIntent().getParcelableExtra("layer-conversation-id");
        // Null when the screen is not opened from product detail. It is passed to the bot helper
        // as it is.
        pin = (Pin) getIntent().getSerializableExtra("obj_pin");
        textMessage = getIntent().getStringExtra("text_message");
        Log.d("chat opened from " + getIntent().getStringExtra("referrer") + " about " + getIntent().getStringExtra("object_id"));

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(R.drawable.back);
        // The title from the extra wins. When the extra is missing or empty, the title is computed
        // on the first load instead.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("chat_user"))) actionBar.setTitle(getIntent().getStringExtra("chat_user"));

        layerClient = GlobalApplication.getLayerClient();
        // The only factory registered, so every message that is not a product card is shown as a
        // plain text row.
        cellFactories.add(new ProductCellFactory(this, ImageDetailedViewPagerActivity.class, GlobalApplication.getPicasso()));
        textSender = new TextSender();
        textSender.init(this, layerClient);

        adapter = new MessagesAdapter();
        ((ListView) findViewById(R.id.chat_messages_list)).setAdapter(adapter);
        field = (EditText) findViewById(R.id.chat_message_field);
        send = (Button) findViewById(R.id.chat_message_send);
        // Enabled in onPostExecute once the conversation is found and given to textSender.
        send.setEnabled(false);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so "  hi " is sent as "hi". If requestSend returns false, the
                // field keeps its text and nothing else happens.
                String text = field.getText().toString().trim();
                if (textSender.requestSend(text)) {
                    field.setText("");
                    // The bot answers a customer in a conversation it is part of.
                    Util.validateApiAiCall(MessagesListActivity.this, pin, text, conversation);
                    // Loads at once so the sent message shows without waiting for the next poll.
                    load();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before load, so that load's completion schedules the next refresh.
        resumed = true;
        load();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Stops polling. A load already running still finishes, but it does not reschedule because
        // resumed is false.
        handler.removeCallbacks(refresh);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void load() {
        // If a load is in flight, this call returns early and that load schedules the next refresh
        // itself, so polling carries on.
        handler.removeCallbacks(refresh);
        if (loading) return;
        loading = true;
        new AsyncTask<Void, Void, List<Message>>() {
            private Conversation found;

            @Override
            protected List<Message> doInBackground(Void... params) {
                // Once found, the conversation field is reused. Otherwise it is looked up by the
                // id from the extras.
                found = conversation != null ? conversation : layerClient.getConversation(conversationId);
                // A null result leads to a toast and no rescheduling, so polling stops until the
                // next resume.
                if (found == null) return null;
                Query<Message> query = Query.builder(Message.class)
                        .predicate(new Predicate(Message.Property.CONVERSATION, Predicate.Operator.EQUAL_TO, found))
                        .sortDescriptor(new SortDescriptor(Message.Property.POSITION, SortDescriptor.Order.ASCENDING))
                        .build();
                List<Message> result = layerClient.executeQuery(query, Query.ResultType.OBJECTS);
                // Every returned message is marked read on each poll, so whatever this screen
                // shows counts as read.
                for (Message message : result) message.markAsRead();
                return result;
            }

            @Override
            protected void onPostExecute(List<Message> result) {
                loading = false;
                if (result == null) {
                    Toast.makeText(MessagesListActivity.this, R.string.chat_no_conversation, Toast.LENGTH_LONG).show();
                    return;
                }
                // True only on the first successful load, because conversation is assigned just
                // below.
                boolean first = conversation == null;
                if (first) {
                    conversation = found;
                    textSender.setConversation(conversation);
                    send.setEnabled(true);
                    if (TextUtils.isEmpty(getIntent().getStringExtra("chat_user"))) {
                        // Used only when no title came with the intent. It uses the same
                        // participant-name helper as the conversations list.
                        getActionBar().setTitle(ConversationsListActivity.title(layerClient, conversation));
                    }
                }
                // The list is rebound only when the ids or their order change. For example, going
                // from 5 to 6 messages differs in size and triggers a swap.
                if (!sameMessages(result)) {
                    messages.clear();
                    messages.addAll(result);
                    adapter.notifyDataSetChanged();
                }
                // Text from product detail that did not reach the conversation goes back in the field.
                if (first && !TextUtils.isEmpty(textMessage) && !sentByMe(textMessage)) field.setText(textMessage);
                // The next poll is scheduled only while resumed. A null result returned earlier
                // without reaching this line.
                if (resumed) handler.postDelayed(refresh, REFRESH_MILLIS);
            }
        }.execute();
    }

    /**
     * Compares ids position by position. A message whose content changed but whose id did not
     * change counts as the same.
     */
    private boolean sameMessages(List<Message> result) {
        if (result.size() != messages.size()) return false;
        for (int i = 0; i < result.size(); i++) {
            if (!result.get(i).getId().equals(messages.get(i).getId())) return false;
        }
        return true;
    }

    /**
     * Matches the extra against the user's own messages after trimming both. For example, "In
     * stock?" matches a sent "In stock? ", and then the field stays empty.
     */
    private boolean sentByMe(String text) {
        for (Message message : messages) {
            if (isMe(message) && text.trim().equals(ConversationsListActivity.text(this, message).trim())) return true;
        }
        return false;
    }

    /**
     * A message counts as the user's when its sender's user id equals the signed-in user id.
     */
    private boolean isMe(Message message) {
        return message.getSender().getUserId().equals(layerClient.getAuthenticatedUserId());
    }

    /**
     * Returns null for a message no factory can bind, which the adapter draws as plain text.
     */
    private AtlasCellFactory cellFactory(Message message) {
        for (AtlasCellFactory factory : cellFactories) {
            if (factory.isBindable(message)) return factory;
        }
        return null;
    }

    /**
     * Kept in the row view's tag, so a recycled row skips findViewById and keeps the cell holder
     * created for it.
     */
    private static class MessageRow {
        LinearLayout row;
        TextView sender;
        TextView text;
        FrameLayout cell;
        TextView time;
        AtlasCellFactory.CellHolder cellHolder;
    }

    private class MessagesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /** Rows differ by cell factory (or plain text) and by side. */
        @Override
        public int getViewTypeCount() {
            // Two sides for each factory plus two for plain text. With the single product factory
            // that makes 4 types.
            return 2 * (cellFactories.size() + 1);
        }

        @Override
        public int getItemViewType(int position) {
            Message message = messages.get(position);
            // For plain text, indexOf(null) is -1, giving types 0 (others) and 1 (the user). The
            // product factory at index 0 gives types 2 and 3. The list recycles views only within
            // a type, so a recycled cellHolder matches its factory and side.
            return 2 * (cellFactories.indexOf(cellFactory(message)) + 1) + (isMe(message) ? 1 : 0);
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            Message message = messages.get(position);
            boolean isMe = isMe(message);
            AtlasCellFactory factory = cellFactory(message);
            MessageRow holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(MessagesListActivity.this);
                convertView = inflater.inflate(R.layout.chat_message_item, parent, false);
                holder = new MessageRow();
                holder.row = (LinearLayout) convertView.findViewById(R.id.chat_message_row);
                holder.sender = (TextView) convertView.findViewById(R.id.chat_message_sender);
                holder.text = (TextView) convertView.findViewById(R.id.chat_message_text);
                holder.cell = (FrameLayout) convertView.findViewById(R.id.chat_message_cell);
                holder.time = (TextView) convertView.findViewById(R.id.chat_message_time);
                // The cell holder is created only when a row is first inflated, and only for
                // factory rows. Plain-text rows leave it null.
                if (factory != null) holder.cellHolder = factory.createCellHolder(holder.cell, isMe, inflater);
                convertView.setTag(holder);
            } else {
                holder = (MessageRow) convertView.getTag();
            }

            holder.row.setGravity(isMe ? Gravity.END : Gravity.START);
            holder.sender.setText(isMe ? getString(R.string.chat_you) : com.calroto.atlas.util.Util.getDisplayName(message.getSender()));
            holder.time.setText(DateUtils.getRelativeTimeSpanString(message.getSentAt().getTime()));
            if (factory != null) {
                holder.text.setVisibility(View.GONE);
                holder.cell.setVisibility(View.VISIBLE);
                AtlasCellFactory.CellHolderSpecs specs = new AtlasCellFactory.CellHolderSpecs();
                specs.isMe = isMe;
                specs.position = position;
                // A cell is limited to three quarters of the screen width in both directions. For
                // example, 1080 px gives 810 by 810.
                specs.maxWidth = getResources().getDisplayMetrics().widthPixels * 3 / 4;
                specs.maxHeight = specs.maxWidth;
                factory.bindCellHolder(holder.cellHolder, factory.getParsedContent(layerClient, message), message, specs);
            } else {
                holder.cell.setVisibility(View.GONE);
                holder.text.setVisibility(View.VISIBLE);
                holder.text.setText(ConversationsListActivity.text(MessagesListActivity.this, message));
                // Two fixed background colors mark the user's messages apart from everyone else's.
                holder.text.setBackgroundColor(isMe ? 0xFFDCEDC8 : 0xFFEEEEEE);
            }
            return convertView;
        }
    }
}
