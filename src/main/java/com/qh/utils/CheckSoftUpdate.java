/*
 * Asks the server whether a newer app build exists, then drives the update prompt and download.
 * checkUpdate sends the platform and current version code as getAppVersion through HandlerThread.
 * On a newer build it stores apkUrl in this instance, reports 0 and shows the dialog. From the
 * dialog the user either downloads at once or first goes to the unknown-sources setting.
 * startDownload relies on apkUrl from an earlier successful check on this same instance; until
 * then it is an empty string.
 */
package com.qh.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.qh.yyw.AppConfig;
import com.qh.yyw.util.MyAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查新版本：向服务器请求最新版本（getAppVersion），比 AppConfig.VERSION_CODE 新时提示用户并用 ApkDownloader 下载。
 * 回调结果：0 有新版本，1 不需要更新，2 检查出错。
 */
public class CheckSoftUpdate {
    /** MainActivity、SettingActivity 的 onActivityResult 收到此请求码（允许安装未知应用）后调用 startDownload */
    public static final int REQUEST_INSTALL_PERMISSION = 100;

    public interface UpdateCallback {
        void onResult(int code);
    }

    private Activity activity;
    private String apkUrl = "";

    public CheckSoftUpdate(Activity activity) {
        this.activity = activity;
    }

    public void checkUpdate(final UpdateCallback callback) {
        HandlerThread thread = new HandlerThread(activity, true);
        thread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("returnData");
                    // Example: a server versionCode of 12 against a VERSION_CODE of 12 gives 1 and
                    // no dialog, while 13 gives 0. A missing key in returnData throws
                    // JSONException and reports 2.
                    if (data.getInt("versionCode") <= AppConfig.VERSION_CODE) {
                        if (callback != null) callback.onResult(1);
                        return;
                    }
                    apkUrl = data.getString("apkUrl");
                    if (callback != null) callback.onResult(0);
                    showUpdateDialog(data.getString("versionName"), data.optString("memo", ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) callback.onResult(2);
                }
            }

            @Override
            public void onFailure(int kind, int code, String msg) {
                if (callback != null) callback.onResult(2);
            }
        });
        JSONObject param = new JSONObject();
        try {
            param.put("platform", "android");
            // A failed put is only logged; the request is still sent with whatever the object
            // holds.
            param.put("versionCode", AppConfig.VERSION_CODE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        thread.request(false, "getAppVersion", param.toString());
    }

    private void showUpdateDialog(String versionName, String memo) {
        new MyAlertDialog.Builder(activity)
                .setTitle("发现新版本 " + versionName)
                .setMessage(memo)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // From API 26 on, installing a downloaded package needs this app's
                        // unknown-sources permission. Without it, the settings screen for this
                        // package opens instead of the download.
                        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())), REQUEST_INSTALL_PERMISSION);
                        } else {
                            startDownload();
                        }
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    /** 下载新版本安装包 */
    public void startDownload() {
        new ApkDownloader(activity, apkUrl);
    }
}
