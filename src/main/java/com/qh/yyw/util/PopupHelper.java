/*
 * Shows a view as a focusable, full-width popup at the bottom of an activity and dims the
 * activity's window behind it. It returns the popup so the caller can dismiss it. The dismiss
 * listener restores full alpha and clears the dim flag.
 */
package com.qh.yyw.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.qh.yyw.R;

public class PopupHelper {
    /**
     * 显示popup,并将屏幕转灰
     */
    public static PopupWindow showPopup(Activity activity,View view){
        PopupWindow popupWindow = new PopupWindow(view,WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT,true);
        popupWindow.setContentView(view);
        popupWindow.setAnimationStyle(R.style.animBottonUp);
        // Registered before showing, so the window is restored however the popup closes: by
        // dismiss() or by a touch outside, which the focusable popup allows.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.alpha = 1f;
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                activity.getWindow().setAttributes(lp);
            }
        });
        activity.getCurrentFocus();//获取当前获取焦点的view
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM,0,0);//显示popupWindow

        // Setting alpha 0.3 with FLAG_DIM_BEHIND gives the grey screen while the popup is up. The
        // dismiss listener undoes exactly these two changes.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 0.3f;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(lp);
        return popupWindow;
    }

}
