/*
 * Shows the progress dialog used while a request runs and returns it, so the caller can keep it
 * and later pass it to dismissDialog.
 */
package com.qh.utils;

import android.app.Dialog;
import android.content.Context;

import com.qh.yyw.util.DialogCustomProgress;

/**
 * 请求时的加载对话框
 */
public class DialogUtils {

    public static Dialog showLoadingDialog(Context context, String msg) {
        DialogCustomProgress dialog = DialogCustomProgress.create(context);
        dialog.setLoadHint(msg);
        dialog.show();
        return dialog;
    }

    /** dialog可为null；可在任意线程调用 */
    public static void dismissDialog(Dialog dialog) {
        // The isShowing check leaves an already dismissed dialog alone, so a second call does
        // nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
