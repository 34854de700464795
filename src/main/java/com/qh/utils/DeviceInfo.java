/*
 * Builds a JSON object describing the device and app build: serial, brand, model, Android release,
 * SDK level, app version and the channel string read from the manifest meta-data key shown.
 */
package com.qh.utils;

import android.content.Context;
import android.os.Build;

import com.qh.yyw.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录后上传的设备信息
 */
public class DeviceInfo {

    public static JSONObject getDeviceInfo(Context context) {
        JSONObject info = new JSONObject();
        // A JSONException from any put is only logged, so the keys put before it stay and the
        // partly filled object is still returned; the method never returns null.
        try {
            info.put("devSerial", CommonUtils.getDeviceSerial(context));
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("os", "Android " + Build.VERSION.RELEASE);
            info.put("sdk", Build.VERSION.SDK_INT);
            info.put("appVersion", AppConfig.VERSION_NAME);
            info.put("channel", CommonUtils.getMetaDataString(context, "BaiduMobAd_CHANNEL"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }
}
