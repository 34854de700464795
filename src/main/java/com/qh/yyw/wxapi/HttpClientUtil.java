/*
 * Two static helpers for the WeChat code. get fetches a URL synchronously with OkHttp and returns
 * the body bytes. bitmapToByteArray encodes a bitmap as lossless PNG bytes and can recycle the
 * bitmap afterwards.
 */
package com.qh.yyw.wxapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 微信登录取令牌（HTTP GET）和分享缩略图转换
 */
public class HttpClientUtil {

    /** GET请求，返回响应内容；失败时返回null */
    public static byte[] get(String url) {
        try {
            // execute() blocks, so this must not run on the main thread; any exception or non-2xx
            // status gives null.
            Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
            byte[] data = response.isSuccessful() ? response.body().bytes() : null;
            response.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] bitmapToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }
}
