// Stand-in for RongCloud IM (message.ContactNotificationMessage): a contact (friend request) notice.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

/**
 * Contact notice whose text and extra string are both fixed at construction.
 */
public class ContactNotificationMessage extends MessageContent {
    private final String message;
    private final String extra;

    public ContactNotificationMessage(String message, String extra) {
        this.message = message;
        this.extra = extra;
    }

    public String getMessage() {
        return message;
    }

    public String getExtra() {
        return extra;
    }
}
