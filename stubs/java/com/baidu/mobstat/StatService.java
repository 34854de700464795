/*
 * Stand-in for Baidu Mobile Statistics (mtj-sdk). The served jar (4.0.7.6) fails the JVM's byte code
 * verifier (VerifyError), so it cannot load here. This keeps the events and exceptions the app
 * records in memory, as the statistics service would count them.
 */
package com.baidu.mobstat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class StatService {
    /** Recorded events as "id|label|count", exceptions as "exception|message", pages as "resume|name". */
    public static final List<String> records = new ArrayList<>();

    public static synchronized void start(Context context) {
        records.add("start|" + context.getPackageName());
    }

    public static synchronized void onEvent(Context context, String eventId, String label, int count) {
        records.add(eventId + "|" + label + "|" + count);
    }

    public static synchronized void recordException(Context context, Throwable e) {
        records.add("exception|" + e);
    }

    public static synchronized void onResume(Context context) {
        records.add("resume|" + context.getClass().getName());
    }

    public static synchronized void onPause(Context context) {
        records.add("pause|" + context.getClass().getName());
    }
}
