// Stand-in for RongCloud IM (imlib MessageContent): the content of one message. Not served by any
// registry; only what the app uses.
package io.rong.imlib.model;

public abstract class MessageContent {
    /** The sender's info carried with the message (set when messages carry user info). */
    private UserInfo userInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
