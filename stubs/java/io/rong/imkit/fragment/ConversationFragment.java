// Stand-in for RongCloud IM (imkit fragment.ConversationFragment): the conversation view the app's
// conversation screen hosts. It reads rong://<package>/conversation/<type>?targetId=... from the
// activity's intent, lists the conversation's messages (a message type with a registered template is
// shown by that template) and sends what is typed in its text box. Opening it marks the messages read.
package io.rong.imkit.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one conversation with only a text box and a send button; unlike RongCloud's fragment, it
 * has no extension bar with voice, emoji or plugin entries, and the sender appears as a name
 * instead of a portrait image.
 */
public class ConversationFragment extends Fragment {
    private Conversation.ConversationType conversationType;
    private String targetId;
    private List<Message> messages = new ArrayList<>();
    private ListView listView;
    private BaseAdapter adapter;
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Uri uri = getActivity().getIntent().getData();
        targetId = uri.getQueryParameter("targetId");
        for (Conversation.ConversationType type : Conversation.ConversationType.values()) {
            if (type.getName().equals(uri.getLastPathSegment())) conversationType = type;
        }

        Context context = getActivity();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(context);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout inputBar = new LinearLayout(context);
        final EditText inputEdit = new EditText(context);
        inputEdit.setHint("输入消息");
        Button sendButton = new Button(context);
        sendButton.setText("发送");
        inputBar.addView(inputEdit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        inputBar.addView(sendButton);
        root.addView(inputBar);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputEdit.getText().toString().trim();
                if (text.length() == 0) return;
                TextMessage content = new TextMessage(text);
                if (RongIM.getInstance().getMessageAttachedUserInfo())
                    content.setUserInfo(RongIM.getInstance().getCurrentUserInfo());
                RongIMClient.getInstance().sendMessage(conversationType, targetId, content, null, null, new RongIMClient.SendMessageCallback() {
                    @Override
                    public void onSuccess(Integer messageId) {
                        inputEdit.setText("");
                    }

                    @Override
                    public void onError(Integer messageId, RongIMClient.ErrorCode errorCode) {
                        Toast.makeText(getActivity(), "发送失败：" + errorCode.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        adapter = new BaseAdapter() {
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
                return messages.get(position).getMessageId();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return makeRow(position, parent);
            }
        };
        listView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        RongIMClient.getInstance().addChangeObserver(refresher);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        RongIMClient.getInstance().removeChangeObserver(refresher);
    }

    private void refresh() {
        RongIMClient.getInstance().clearMessagesUnreadStatus(conversationType, targetId);
        // Reloads the whole conversation on every change, whereas RongCloud's fragment loads
        // history a page at a time.
        messages = RongIMClient.getInstance().getLatestMessages(conversationType, targetId, Integer.MAX_VALUE);
        adapter.notifyDataSetChanged();
        listView.setSelection(messages.size() - 1);
    }

    /** One message: the sender's name (the portrait) unless its template hides it, then its view. */
    @SuppressWarnings("unchecked")
    private View makeRow(final int position, ViewGroup parent) {
        final Context context = parent.getContext();
        final Message message = messages.get(position);
        final MessageContent content = message.getContent();
        final UIMessage uiMessage = new UIMessage(message);
        final IContainerItemProvider.MessageProvider provider = RongIM.getMessageTemplate(content.getClass());
        final String senderId = message.getSenderUserId();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(16, 8, 16, 8);
        row.setGravity(senderId != null && senderId.equals(RongIMClient.getInstance().getCurrentUserId()) ? Gravity.END : Gravity.START);

        if (provider == null || provider.getClass().getAnnotation(ProviderTag.class).showPortrait()) {
            TextView portraitView = new TextView(context);
            portraitView.setText(ConversationListFragment.getDisplayName(senderId));
            portraitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
                    if (listener != null) listener.onUserPortraitClick(context, conversationType, RongIM.getInstance().getUserInfo(senderId));
                }
            });
            portraitView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
                    return listener != null && listener.onUserPortraitLongClick(context, conversationType, RongIM.getInstance().getUserInfo(senderId));
                }
            });
            row.addView(portraitView);
        }

        View contentView;
        if (provider != null) {
            contentView = provider.newView(context, row);
            provider.bindView(contentView, position, uiMessage);
        } else {
            TextView textView = new TextView(context);
            textView.setText(ConversationListFragment.getSummary(content));
            contentView = textView;
        }
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
                // A tap anywhere on a text message passes its first link to the listener, whereas
                // RongCloud's fragment calls onMessageLinkClick only when a link inside the text
                // is tapped.
                String link = content instanceof TextMessage ? findLink(((TextMessage) content).getContent()) : null;
                if (listener != null && link != null && listener.onMessageLinkClick(context, link)) return;
                if (listener != null && listener.onMessageClick(context, v, message)) return;
                if (provider != null) provider.onItemClick(v, position, content, uiMessage);
            }
        });
        contentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
                if (listener != null && listener.onMessageLongClick(context, v, message)) return true;
                if (provider != null) provider.onItemLongClick(v, position, content, uiMessage);
                return true;
            }
        });
        row.addView(contentView);
        return row;
    }

    /** The first http(s) link in the text, up to the next blank; null when there is none. */
    private static String findLink(String text) {
        int start = text.indexOf("http");
        if (start < 0) return null;
        int end = start;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end))) end++;
        return text.substring(start, end);
    }
}
