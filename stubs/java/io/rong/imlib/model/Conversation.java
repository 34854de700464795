// Stand-in for RongCloud IM (imlib Conversation): a conversation with one target as listed by the
// in-memory IM store.
package io.rong.imlib.model;

/**
 * Conversation record whose type, target id, unread count and latest message are all fixed by the
 * constructor; the latest message may be null.
 */
public class Conversation {
    public enum ConversationType {
        PRIVATE("private"), DISCUSSION("discussion"), GROUP("group"), SYSTEM("system"),
        APP_PUBLIC_SERVICE("app_public_service"), PUBLIC_SERVICE("public_service");

        private final String name;

        ConversationType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final ConversationType conversationType;
    private final String targetId;
    private final int unreadMessageCount;
    private final Message latestMessage;

    public Conversation(ConversationType conversationType, String targetId, int unreadMessageCount, Message latestMessage) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.unreadMessageCount = unreadMessageCount;
        this.latestMessage = latestMessage;
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    /** Null when the conversation has no messages (cleared). */
    public Message getLatestMessage() {
        return latestMessage;
    }
}
