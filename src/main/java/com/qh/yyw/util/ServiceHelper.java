/*
 * Asks the server for the customer service URL through a HandlerThread request named
 * getCustomService, sending the current user token, and opens that URL in WebActivity. The
 * callback is registered before the request is sent. A non-empty urlService opens the page, titled
 * with the service button text. An empty one shows the Err53Hint toast. onFailure does nothing, so
 * a failed request gives the user no feedback.
 */
package com.qh.yyw.util;

import android.content.Context;
import android.content.Intent;

import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.HandlerThread;
import com.qh.yyw.R;
import com.qh.yyw.WebActivity;

import org.json.JSONObject;

public class ServiceHelper {
    public static void openCustomerService(final Context context) {
        final HandlerThread thread = new HandlerThread(context);
        thread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObjectData) throws Exception {
                JSONObject returnData = jsonObjectData
                        .getJSONObject("returnData");
                // getJSONObject and getString throw JSONException when returnData or urlService is
                // absent, and the exception leaves onSuccess through its throws clause.
                String tempUrl = returnData.getString("urlService");
                if (!tempUrl.equals("")) {
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("title", context.getResources().getString(
                            R.string.ProductDetail_BtnServiceIm));
                    intent.putExtra("url", tempUrl);
                    context.startActivity(intent);
                } else {
                    String message = context.getString(R.string.Err53Hint);
                    CommonUtils.showToast(context, message);
                }
            }

            @Override
            public void onFailure(int code, int subCode, String errorMsg) {
            }
        });

        JSONObject json = new JSONObject();
        try {
            json.put("userKey", Constants.userToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
        thread.request(true, "getCustomService", json.toString());
    }
}
