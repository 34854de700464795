// Stand-in for RongCloud IM (imlib RongIMClient): there is no RongCloud server here, so this client
// plays both sides. connect() takes the token the app's login returns ("rong-token:" + user id, as
// the backend stand-in issues it) and answers with that user id; each user's conversations and
// messages are kept in memory (sent, inserted, deleted, unread counts); deliverMessage() is what the
// IM server does when someone writes to the signed-in user: the message is stored and handed to the
// registered receive listener. Quiet hours are kept as set.
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RongIMClient {
    private static final String TOKEN_PREFIX = "rong-token:";
    private static final RongIMClient instance = new RongIMClient();
    private static OnReceiveMessageListener receiveListener;
    private static ConnectionStatusListener connectionStatusListener;

    /** user id -> (conversation key -> its messages, oldest first) */
    private final Map<String, Map<String, List<Message>>> stores = new HashMap<>();
    /** Messages the server holds while the user is offline; delivered at the next connect. */
    private final List<Message> offlineMessages = new ArrayList<>();
    private final List<Runnable> changeObservers = new ArrayList<>();
    private String currentUserId;
    private int lastMessageId;
    private String quietStartTime;
    private int quietSpanMinutes;

    public static RongIMClient getInstance() {
        return instance;
    }

    /** Answers on the main thread, as the IM server's reply would. */
    public static void connect(final String token, final ConnectCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null || !token.startsWith(TOKEN_PREFIX) || token.length() == TOKEN_PREFIX.length()) {
                    callback.onTokenIncorrect();
                    return;
                }
                instance.currentUserId = token.substring(TOKEN_PREFIX.length());
                callback.onSuccess(instance.currentUserId);
                if (connectionStatusListener != null)
                    connectionStatusListener.onChanged(ConnectionStatusListener.ConnectionStatus.CONNECTED);
                List<Message> waiting = new ArrayList<>(instance.offlineMessages);
                instance.offlineMessages.clear();
                for (int i = 0; i < waiting.size(); i++) {
                    instance.receive(waiting.get(i), waiting.size() - 1 - i);
                }
            }
        });
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        connectionStatusListener = listener;
    }

    /** Signs out: no more messages arrive until the next connect; the user's store stays. */
    public void logout() {
        if (currentUserId == null) return;
        currentUserId = null;
        if (connectionStatusListener != null)
            connectionStatusListener.onChanged(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
        notifyChanged();
    }

    /** Null while not connected. */
    public String getCurrentUserId() {
        return currentUserId;
    }

    /**
     * The IM server delivering a message that senderUserId wrote to the signed-in user (tests call
     * this to simulate an incoming message). Offline, it waits for the next connect.
     */
    public Message deliverMessage(Conversation.ConversationType type, String senderUserId, MessageContent content) {
        Message message = new Message(type, senderUserId, senderUserId, content);
        if (currentUserId == null) {
            offlineMessages.add(message);
        } else {
            receive(message, 0);
        }
        return message;
    }

    private void receive(Message message, int left) {
        store(message);
        if (receiveListener != null) receiveListener.onReceived(message, left);
    }

    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                            String pushContent, String pushData, SendMessageCallback callback) {
        if (currentUserId == null) {
            if (callback != null) callback.onError(null, ErrorCode.IPC_DISCONNECT);
            return;
        }
        Message message = store(new Message(type, targetId, currentUserId, content));
        if (callback != null) callback.onSuccess(message.getMessageId());
    }

    /** Adds a message to the local store only (nothing is sent). */
    public void insertMessage(Conversation.ConversationType type, String targetId, String senderUserId,
                              MessageContent content, ResultCallback<Message> callback) {
        Message message = store(new Message(type, targetId, senderUserId, content));
        if (callback != null) callback.onSuccess(message);
    }

    /** The latest count messages of the conversation, oldest first; empty when there are none. */
    public List<Message> getLatestMessages(Conversation.ConversationType type, String targetId, int count) {
        List<Message> messages = conversations().get(key(type, targetId));
        if (messages == null) return new ArrayList<>();
        return new ArrayList<>(messages.subList(Math.max(0, messages.size() - count), messages.size()));
    }

    public void deleteMessages(int[] messageIds, ResultCallback<Boolean> callback) {
        for (List<Message> messages : conversations().values()) {
            for (Iterator<Message> it = messages.iterator(); it.hasNext(); ) {
                int id = it.next().getMessageId();
                for (int messageId : messageIds) {
                    if (id == messageId) it.remove();
                }
            }
        }
        notifyChanged();
        if (callback != null) callback.onSuccess(true);
    }

    /** Empties the conversation; it stays in the list. */
    public void clearMessages(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        List<Message> messages = conversations().get(key(type, targetId));
        if (messages != null) messages.clear();
        notifyChanged();
        if (callback != null) callback.onSuccess(true);
    }

    public boolean removeConversation(Conversation.ConversationType type, String targetId) {
        boolean removed = conversations().remove(key(type, targetId)) != null;
        notifyChanged();
        return removed;
    }

    /** Marks the conversation's messages read; true when any was unread. */
    public boolean clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId) {
        boolean changed = false;
        List<Message> messages = conversations().get(key(type, targetId));
        if (messages != null) {
            for (Message message : messages) {
                changed |= !message.isRead();
                message.setRead(true);
            }
        }
        if (changed) notifyChanged();
        return changed;
    }

    /** The signed-in user's conversations, the one with the latest message first. */
    public List<Conversation> getConversationList() {
        List<Conversation> list = new ArrayList<>();
        for (Map.Entry<String, List<Message>> entry : conversations().entrySet()) {
            List<Message> messages = entry.getValue();
            int unread = 0;
            for (Message message : messages) {
                if (!message.isRead()) unread++;
            }
            String[] key = entry.getKey().split("/", 2);
            list.add(new Conversation(typeOf(key[0]), key[1], unread, messages.isEmpty() ? null : messages.get(messages.size() - 1)));
        }
        Collections.sort(list, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation a, Conversation b) {
                int idA = a.getLatestMessage() == null ? 0 : a.getLatestMessage().getMessageId();
                int idB = b.getLatestMessage() == null ? 0 : b.getLatestMessage().getMessageId();
                return idB - idA;
            }
        });
        return list;
    }

    public int getTotalUnreadCount() {
        int count = 0;
        for (Conversation conversation : getConversationList()) {
            count += conversation.getUnreadMessageCount();
        }
        return count;
    }

    /** startTime "HH:mm:ss"; spanMinutes in 1..1439. */
    public void setNotificationQuietHours(String startTime, int spanMinutes, OperationCallback callback) {
        if (startTime == null || !startTime.matches("([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d") || spanMinutes <= 0 || spanMinutes >= 1440) {
            callback.onError(ErrorCode.PARAMETER_ERROR);
            return;
        }
        quietStartTime = startTime;
        quietSpanMinutes = spanMinutes;
        callback.onSuccess();
    }

    public void removeNotificationQuietHours(OperationCallback callback) {
        quietStartTime = null;
        quietSpanMinutes = 0;
        callback.onSuccess();
    }

    /** Without quiet hours: onSuccess(null, 0). */
    public void getNotificationQuietHours(GetNotificationQuietHoursCallback callback) {
        callback.onSuccess(quietStartTime, quietSpanMinutes);
    }

    /** For the stand-in's views: observer runs on the main thread after any change of the store. */
    public void addChangeObserver(Runnable observer) {
        changeObservers.add(observer);
    }

    public void removeChangeObserver(Runnable observer) {
        changeObservers.remove(observer);
    }

    public void notifyChanged() {
        Handler handler = new Handler(Looper.getMainLooper());
        for (Runnable observer : new ArrayList<>(changeObservers)) {
            handler.post(observer);
        }
    }

    private Message store(Message message) {
        message.setMessageId(++lastMessageId);
        message.setSentTime(System.currentTimeMillis());
        message.setRead(message.getSenderUserId() != null && message.getSenderUserId().equals(currentUserId));
        String key = key(message.getConversationType(), message.getTargetId());
        List<Message> messages = conversations().get(key);
        if (messages == null) {
            messages = new ArrayList<>();
            conversations().put(key, messages);
        }
        messages.add(message);
        notifyChanged();
        return message;
    }

    private Map<String, List<Message>> conversations() {
        String userId = currentUserId == null ? "" : currentUserId;
        Map<String, List<Message>> conversations = stores.get(userId);
        if (conversations == null) {
            conversations = new LinkedHashMap<>();
            stores.put(userId, conversations);
        }
        return conversations;
    }

    private static String key(Conversation.ConversationType type, String targetId) {
        return type.getName() + "/" + targetId;
    }

    private static Conversation.ConversationType typeOf(String name) {
        for (Conversation.ConversationType type : Conversation.ConversationType.values()) {
            if (type.getName().equals(name)) return type;
        }
        return null;
    }

    public enum ErrorCode {
        IPC_DISCONNECT("未连接即时通讯服务器"), PARAMETER_ERROR("参数错误");

        private final String message;

        ErrorCode(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static abstract class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public static abstract class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }

    public static abstract class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public static abstract class SendMessageCallback {
        public abstract void onSuccess(Integer messageId);

        public abstract void onError(Integer messageId, ErrorCode errorCode);
    }

    public static abstract class GetNotificationQuietHoursCallback {
        public abstract void onSuccess(String startTime, int spanMinutes);

        public abstract void onError(ErrorCode errorCode);
    }

    public interface OnReceiveMessageListener {
        /** left: messages still to come in this batch. */
        boolean onReceived(Message message, int left);
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus {CONNECTED, DISCONNECTED, KICKED_OFFLINE_BY_OTHER_CLIENT}

        void onChanged(ConnectionStatus status);
    }
}
