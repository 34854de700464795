/*
 * Compile-time build constants; the application id here is also the prefix that Permissions uses
 * to build its push permission name.
 */
package com.qh.yyw;

public final class AppConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.qh.yyw";
  public static final String BUILD_TYPE = "release";
  public static final String CHANNEL_SUFFIX = "_Tencent";
  public static final int VERSION_CODE = 181230;
  public static final String VERSION_NAME = "1.0.0";
}
