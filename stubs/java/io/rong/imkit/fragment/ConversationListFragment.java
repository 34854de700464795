// Stand-in for RongCloud IM (imkit fragment.ConversationListFragment): lists the signed-in user's
// conversations of the types named in its uri (rong://<package>/conversationlist?private=false&...):
// title, latest message and unread count. A tap goes to the app's conversation listener, else opens
// the conversation; a long press goes to the app's listener.
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the signed-in user's conversations as two-line rows: a title with the unread count, and a
 * summary of the latest message. Unlike RongCloud's list, the rows show no portraits or times.
 */
public class ConversationListFragment extends Fragment {
    private Uri uri;
    private final List<Conversation> conversations = new ArrayList<>();
    private BaseAdapter adapter;
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        ListView listView = new ListView(getActivity());
        TextView emptyView = new TextView(getActivity());
        emptyView.setText("暂无会话");
        emptyView.setGravity(Gravity.CENTER);
        root.addView(listView);
        root.addView(emptyView);
        listView.setEmptyView(emptyView);

        adapter = new BaseAdapter() {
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
                View view = convertView != null ? convertView
                        : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
                Conversation conversation = conversations.get(position);
                int unread = conversation.getUnreadMessageCount();
                ((TextView) view.findViewById(android.R.id.text1)).setText(
                        getDisplayName(conversation.getTargetId()) + (unread > 0 ? " (" + unread + ")" : ""));
                ((TextView) view.findViewById(android.R.id.text2)).setText(conversation.getLatestMessage() == null
                        ? "" : getSummary(conversation.getLatestMessage().getContent()));
                return view;
            }
        };
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Conversation conversation = conversations.get(position);
                RongIM.ConversationListBehaviorListener listener = RongIM.getConversationListBehaviorListener();
                if (listener == null || !listener.onConversationClick(getActivity(), view, new UIConversation(conversation))) {
                    RongIM.getInstance().startConversation(getActivity(), conversation.getConversationType(),
                            conversation.getTargetId(), getDisplayName(conversation.getTargetId()));
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                RongIM.ConversationListBehaviorListener listener = RongIM.getConversationListBehaviorListener();
                if (listener != null) listener.onConversationLongClick(getActivity(), view, new UIConversation(conversations.get(position)));
                return true;
            }
        });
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
        conversations.clear();
        for (Conversation conversation : RongIMClient.getInstance().getConversationList()) {
            // A type is listed whenever its name appears in the uri, whatever the value. So
            // "true", which in RongCloud's list gathers that type's conversations into one row,
            // here still lists each conversation on its own.
            if (uri == null || uri.getQueryParameter(conversation.getConversationType().getName()) != null) {
                conversations.add(conversation);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /** The user's name as the app's user info provider knows it, else the id. */
    public static String getDisplayName(String userId) {
        UserInfo userInfo = RongIM.getInstance().getUserInfo(userId);
        return userInfo != null && userInfo.getName() != null && userInfo.getName().length() > 0 ? userInfo.getName() : userId;
    }

    /** One line telling what a message holds; a registered template gives its own. */
    @SuppressWarnings("unchecked")
    public static CharSequence getSummary(MessageContent content) {
        IContainerItemProvider.MessageProvider provider = RongIM.getMessageTemplate(content.getClass());
        if (provider != null) {
            CharSequence summary = provider.getContentSummary(content);
            return summary == null ? "" : summary;
        }
        if (content instanceof TextMessage) return ((TextMessage) content).getContent();
        if (content instanceof RichContentMessage) return "[图文消息] " + ((RichContentMessage) content).getTitle();
        if (content instanceof ImageMessage) return "[图片]";
        if (content instanceof VoiceMessage) return "[语音]";
        if (content instanceof InformationNotificationMessage) return ((InformationNotificationMessage) content).getMessage();
        return "[其他消息]";
    }
}
