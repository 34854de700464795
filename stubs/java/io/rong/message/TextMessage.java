// Stand-in for RongCloud IM (message.TextMessage): a text message.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

/**
 * Text content fixed at construction; extra stays null until set.
 */
public class TextMessage extends MessageContent {
    private final String content;
    private String extra;

    public TextMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
