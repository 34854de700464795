/*
 * Counts down on a TextView: it shows the remaining seconds through the login_later_send format
 * and keeps the view unclickable until the end, then restores the send-again text and
 * clickability. The view's context is cast to Activity, so the view must belong to one.
 */
package com.qh.utils;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.qh.yyw.R;

/**
 * 倒计时
 */
public class VerifyCodeTimer extends CountDownTimer {
    private TextView textView;
    private Context context;

    public VerifyCodeTimer(long millisInFuture, long countDownInterval, TextView tv) {

        super(millisInFuture, countDownInterval);
        textView = tv;
        context = textView.getContext();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (!((Activity) context).isFinishing()) {
            // The long is cast to int before dividing, so 59,800 ms shows as 59.
            textView.setText(String.format(context.getResources().getString(R.string.login_later_send), (int) millisUntilFinished / 1000));
            textView.setClickable(false);
        }
    }

    @Override
    public void onFinish() {
        textView.setText(context.getString(R.string.Register_send_verify_again));
        textView.setClickable(true);
    }
}
