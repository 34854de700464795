package com.qh.common;

/**
 * 全局登录状态和服务器地址
 */
public class Constants {
    /** 服务器地址，HttpRequestThread 向 url + "\\" + 命令 发送请求；可用系统属性 yyw.server 覆盖 */
    public static String url = System.getProperty("yyw.server", "http://127.0.0.1:8086/yyw");
    /** 微信令牌服务地址，LoginActivity、AccountCenterActivity 向它取 access_token；可用系统属性 yyw.wxapi 覆盖 */
    public static String wxApi = System.getProperty("yyw.wxapi", "https://api.weixin.qq.com");

    public static boolean loginOk = false;
    public static String userToken = "";
    public static String userName = "";
    public static String mobile = "";
    public static String dispName = "";
    public static String imageUrl = "";
    public static String rongToken = "";
}
