// Stand-in for RongCloud IM (imlib Message): one message of a conversation as the in-memory IM
// store keeps it.
package io.rong.imlib.model;

public class Message {
    private int messageId;
    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final String senderUserId;
    private final MessageContent content;
    private long sentTime;
    /** Received messages stay unread until their conversation is opened. */
    private boolean read;

    public Message(Conversation.ConversationType conversationType, String targetId, String senderUserId, MessageContent content) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.senderUserId = senderUserId;
        this.content = content;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public MessageContent getContent() {
        return content;
    }

    /** The content's type name. */
    public String getObjectName() {
        return content.getClass().getSimpleName();
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
