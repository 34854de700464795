// Stand-in for RongCloud IM (message.DiscussionNotificationMessage): a discussion group notice.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class DiscussionNotificationMessage extends MessageContent {
    private final String operator;

    public DiscussionNotificationMessage(String operator) {
        this.operator = operator;
    }

    public String getOperator() {
        return operator;
    }
}
