// Stand-in for the QQ SDK's com.tencent.tauth.Tencent (the QQ SDK is not served by Maven Central):
// a plain share service. With QQ (com.tencent.mobileqq) installed the share goes to QQ as a send
// intent and its result comes back through onActivityResultData; with no QQ the listener is told
// the share failed.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.connect.share.QQShare;

import java.io.File;

public class Tencent {
    public static final int REQUEST_QQ_SHARE = 10103;
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static IUiListener pendingListener;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(new UiError(-6, "QQ is not installed", appId));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE);
        if (params.getInt(QQShare.SHARE_TO_QQ_KEY_TYPE) == QQShare.SHARE_TO_QQ_TYPE_IMAGE) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(params.getString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL))));
        } else {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, params.getString(QQShare.SHARE_TO_QQ_TITLE));
            intent.putExtra(Intent.EXTRA_TEXT, params.getString(QQShare.SHARE_TO_QQ_SUMMARY) + " "
                    + params.getString(QQShare.SHARE_TO_QQ_TARGET_URL));
        }
        try {
            activity.startActivityForResult(intent, REQUEST_QQ_SHARE);
            pendingListener = listener;
        } catch (RuntimeException e) {
            listener.onError(new UiError(-1, e.toString(), null));
        }
    }

    /** Hands QQ's answer to the share's listener (or to `listener` when given). */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE || (listener == null && pendingListener == null))
            return false;
        IUiListener l = listener != null ? listener : pendingListener;
        pendingListener = null;
        if (resultCode == Activity.RESULT_OK)
            l.onComplete(data == null ? null : data.getExtras());
        else
            l.onCancel();
        return true;
    }
}
