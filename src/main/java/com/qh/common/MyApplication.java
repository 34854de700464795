/*
 * Sets up process-wide services when the app starts and tracks which activity is in front.
 * onCreate installs the crash handler, has it restore the previous login, initialises the user
 * cache and chat event handler, and connects chat only if the restored state is logged in with a
 * chat token. It then starts push and statistics and registers a lifecycle callback that maintains
 * currentActivityName.
 */
package com.qh.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.baidu.mobstat.StatService;
import com.braberia.cloud.RongEventHandler;
import com.braberia.cloud.UserInfoManager;
import com.qh.utils.CrashHandler;

import cn.jpush.android.api.JPushInterface;

/**
 * 应用入口：初始化异常处理、用户缓存、融云事件和极光推送，恢复上次的登录信息，
 * 并记录当前显示的界面。
 */
public class MyApplication extends Application {
    private static String currentActivityName = "";

    /** 当前显示（resumed）的界面的完整类名，没有时为空串 */
    public static String getCurrentActivityName() {
        return currentActivityName;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler.getInstance().init(this);
        // Restoring must come before the check below, which reads loginOk and rongToken, and init
        // comes before getInstance is used.
        CrashHandler.getInstance().restoreLoginState();
        UserInfoManager.init(this);
        RongEventHandler.init(this);
        if (Constants.loginOk && Constants.rongToken.length() > 0) {
            RongEventHandler.getInstance().connect(Constants.rongToken);
        }
        JPushInterface.init(this);
        StatService.start(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivityName = activity.getClass().getName();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Clears the name only when the pausing activity is the recorded one, so a late
                // pause from another activity does not wipe the name of a newer one.
                if (activity.getClass().getName().equals(currentActivityName)) {
                    currentActivityName = "";
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
