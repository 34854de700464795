// Stand-in for RongCloud IM (message.RichContentMessage): a card with title, text, image and link.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

/**
 * Card whose title, text, image URL and link are fixed at construction; only extra can be set
 * later, and it is null until then.
 */
public class RichContentMessage extends MessageContent {
    private final String title;
    private final String content;
    private final String imgUrl;
    private final String url;
    private String extra;

    public RichContentMessage(String title, String content, String imgUrl, String url) {
        this.title = title;
        this.content = content;
        this.imgUrl = imgUrl;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
