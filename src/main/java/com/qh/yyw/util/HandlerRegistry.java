/*
 * Keeps one shared registry of two Android Handlers so one screen can store a Handler and another
 * can fetch it later. getInstance creates the registry lazily on first call, and both slots start
 * as null. clearInstance drops the registry, so the next getInstance returns a fresh one with both
 * handlers null again.
 */
package com.qh.yyw.util;

import android.os.Handler;

/**
 * Handler注册表，在不同的界面传递Handler。
 *
 */
public class HandlerRegistry {
    private Handler primaryHandler = null;
    private Handler secondaryHandler = null;

    /**
     * Holds both handler slots, so anything set survives until clearInstance or until the field is
     * overwritten.
     */
    private static HandlerRegistry instance;

    private HandlerRegistry() {
    }

    public static HandlerRegistry getInstance() {
        if (instance == null) {
            instance = new HandlerRegistry();
        }
        return instance;
    }

    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * 设置主handler，一般用于主页面。
     * @param handler 主Handler。
     */
    public void setPrimaryHandler(Handler handler) {
        primaryHandler = handler;
    }

    /**
     * 取得主handler。
     * @return 主Handler。
     */
    public Handler getPrimaryHandler() {
        return primaryHandler;
    }

    /**
     * 设置这个handler，一般用于界面之间的传递。
     * @param handler 传递时使用的Handler。
     */
    public void setSecondaryHandler(Handler handler) {
        secondaryHandler = handler;
    }

    /**
     * 取得界面或线程之间传递时的handler。
     * @return 传递时使用的Handler。
     */
    public Handler getSecondaryHandler() {
        return secondaryHandler;
    }
}
