// Stand-in for RongCloud IM (imkit RongContext): the application context IM kit was initialised
// with (RongIM.init).
package io.rong.imkit;

import android.content.Context;
import android.content.ContextWrapper;

public class RongContext extends ContextWrapper {
    private static RongContext instance;

    private RongContext(Context base) {
        super(base);
    }

    static void init(Context context) {
        instance = new RongContext(context.getApplicationContext());
    }

    /** Null before RongIM.init. */
    public static RongContext getInstance() {
        return instance;
    }
}
