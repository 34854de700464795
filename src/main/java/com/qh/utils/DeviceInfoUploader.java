/*
 * Sends the user token and the result of DeviceInfo.getDeviceInfo to the setDeviceMsg command
 * through HandlerThread, and both callbacks ignore the reply. If building the JSON throws, the
 * request still goes out with whatever keys were put before the error.
 */
package com.qh.utils;

import android.content.Context;

import com.qh.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoUploader {

    public static void uploadDeviceInfo(Context context) {
        final HandlerThread httpr=new HandlerThread(context, Boolean.valueOf(true));
        JSONObject jb = new JSONObject();
        try {
            jb.put("userKey", Constants.userToken);
            jb.put("deviceMsg",DeviceInfo.getDeviceInfo(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpr.request(Boolean.valueOf(false),"setDeviceMsg",jb.toString());
        httpr.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject rtnObj) {
            }

            @Override
            public void onFailure(int errorCode, int statusCode, String errorMsg) {
            }
        });
    }
}
