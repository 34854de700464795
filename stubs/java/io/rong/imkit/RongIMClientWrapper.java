// Stand-in for RongCloud IM (imkit RongIMClientWrapper): imkit's access to the client's listeners.
package io.rong.imkit;

import io.rong.imlib.RongIMClient;

public class RongIMClientWrapper {
    public static void setConnectionStatusListener(RongIMClient.ConnectionStatusListener listener) {
        RongIMClient.setConnectionStatusListener(listener);
    }
}
