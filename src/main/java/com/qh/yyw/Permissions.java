/*
 * Builds the push message permission name by appending a fixed suffix to AppConfig's application
 * id.
 */
package com.qh.yyw;

public final class Permissions {
    public static final class PushPermissions {
        public static final String MESSAGE = AppConfig.APPLICATION_ID + ".permission.JPUSH_MESSAGE";
    }
}
