/*
 * Verifies a phone number by SMS captcha and binds it to the account, in one or two stages chosen
 * by the "type" intent extra. With type "1", the stored number is shown masked and locked, the
 * captcha is sent to it with smsType "3", and checkCaptcha checks it; on success the screen resets
 * and bindType becomes "0". In stage "0" the user types a new number and gets a captcha with
 * smsType "4". bindMobile then sends both, saves the number to Constants and preferences, and
 * closes. onClick routes both buttons by bindType, and submit stays disabled until the first
 * captcha send succeeds.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.HandlerThread;
import com.qh.utils.VerifyCodeTimer;
import com.qh.widget.MyActivity;
import com.qh.yyw.util.ServiceHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改、绑定手机号
 */
public class ModiBindMobileActivity extends MyActivity {

    /**
     * Countdown length for the resend button: 60000 ms with a 1000 ms tick passed to
     * VerifyCodeTimer, so 60 ticks.
     */
    private static final int COUNTDOWN_MILLIS = 60000;

    private EditText phoneInput;
    private TextView sendCaptchaButton;
    private EditText captchaInput;
    private VerifyCodeTimer countDownTimer;
    private Button submitButton;
    /**
     * The caller must supply this extra, since onCreate, sendCaptcha and onClick call equals on
     * it; checkCaptcha changes it from "1" to "0".
     */
    private String bindType;  //0:绑定邮箱或手机号   1：更换绑定
    private TextView bindTipView;

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modi_bind_mobile);

        bindType = getIntent().getStringExtra("type");

        // Keeps the soft keyboard visible on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        phoneInput = (EditText) findViewById(R.id.edtPhone);
        sendCaptchaButton = (TextView) findViewById(R.id.btnSendCaptcha);
        sendCaptchaButton.setOnClickListener(this);
        captchaInput = (EditText) findViewById(R.id.etVefiryPhone);
        captchaInput.requestFocus();
        submitButton = (Button) findViewById(R.id.btnBottom);
        submitButton.setOnClickListener(this);

        // Submit starts disabled and dimmed; only a successful sendCaptcha enables it and sets its
        // text to white.
        submitButton.setSelected(false);
        submitButton.setEnabled(false);
        submitButton.setTextColor(getResources().getColor(R.color.color70White));

        bindTipView = (TextView) findViewById(R.id.tvBindAccountTip);
        SpannableString spannableContent = new SpannableString(CommonUtils.convertFullWidthToHalf(getString(R.string.bind_phone_replace_tip)));
        // After full-width to half-width conversion, the last four characters of the tip get the
        // colour span and a click span that opens customer service. The string needs at least four
        // characters, or the start index goes negative.
        spannableContent.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.clCallKefu)), spannableContent.length() - 4, spannableContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableContent.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                ServiceHelper.openCustomerService(ModiBindMobileActivity.this);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Drops the default link underline so the span shows only its colour.
                ds.setUnderlineText(false);
            }
        }, spannableContent.length() - 4, spannableContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        bindTipView.setText(spannableContent);
        // LinkMovementMethod lets the ClickableSpan receive taps in a TextView.
        bindTipView.setMovementMethod(LinkMovementMethod.getInstance());

        if (bindType.equals("1")) {
            String currMobilePhone = Constants.mobile;
            showTitle(getString(R.string.Title_BindPhoneReplace));
            submitButton.setText(getString(R.string.bind_phone_next_step));
            // The real number is kept in the tag because the field shows only the masked form;
            // onClick reads the tag in this mode.
            phoneInput.setTag(currMobilePhone);
            phoneInput.setHint(R.string.bind_old_phone_hint);
            phoneInput.setText((TextUtils.isEmpty(currMobilePhone) ? "" : CommonUtils.maskPhoneNumber(currMobilePhone)));
            phoneInput.setEnabled(false);
            bindTipView.setVisibility(View.VISIBLE);
        } else {
            showTitle(getString(R.string.Title_BindPhone));
            phoneInput.setEnabled(true);
            phoneInput.setHint(R.string.bind_new_phone_hint);
            phoneInput.requestFocus();
            submitButton.setText(getString(R.string.bind_phone_submit));
            bindTipView.setVisibility(View.GONE);
        }

        ImageButton backButton = (ImageButton) findViewById(R.id.btnLeftButton);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Stops the countdown when the screen closes.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Requests an SMS captcha for the given number. smsType depends on bindType at call time, so
     * after checkCaptcha switches modes the same method sends "4" for the new number.
     */
    private void sendCaptcha(String mobile) {
        HandlerThread thread = new HandlerThread(this);
        thread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {

                CommonUtils.showToast(ModiBindMobileActivity.this, getString(R.string.Register_Send_captcha_success_phone));

                // A new 60-second timer drives sendCaptchaButton's countdown, and the focus moves
                // to the captcha field.
                countDownTimer = new VerifyCodeTimer(COUNTDOWN_MILLIS, 1000, sendCaptchaButton);
                countDownTimer.start();
                submitButton.setSelected(true);
                submitButton.setEnabled(true);
                submitButton.setTextColor(getResources().getColor(R.color.white));
                captchaInput.requestFocus();
            }

            @Override
            public void onFailure(int nErrCode, int nRetCode, String strMsg) {

            }
        });

        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("mobile", mobile);
            if (bindType.equals("1")) {
                jsonParam.put("smsType", "3");   // 原手机号验证码
            } else {
                jsonParam.put("smsType", "4");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        thread.request(true, "sendSmsCaptcha", jsonParam.toString());
    }

    /**
     * Checks the captcha sent to the old number. On success it does not bind anything; it switches
     * the screen to new-number mode.
     */
    public void checkCaptcha(String mobile) {
        HandlerThread thread = new HandlerThread(this);
        thread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                showTitle(getString(R.string.Title_BindPhone));
                bindTipView.setVisibility(View.GONE);
                phoneInput.setEnabled(true);
                phoneInput.setText("");
                phoneInput.setHint(R.string.bind_new_phone_hint);
                phoneInput.requestFocus();

                // The old countdown is cancelled and the send button reset, so a captcha can be
                // requested for the new number at once.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                sendCaptchaButton.setText(R.string.login_getCode);
                sendCaptchaButton.setClickable(true);
                // Clears the old captcha so the six-digit check in onClick needs a new one.
                captchaInput.setText("");

                submitButton.setText(getString(R.string.bind_phone_submit));
                // From now on submit calls bindMobile, and sending uses smsType "4".
                bindType = "0";

            }

            @Override
            public void onFailure(int nErrCode, int nRetCode, String strMsg) {

            }
        });

        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("userKey", Constants.userToken);
            jsonParam.put("mobile", mobile);
            jsonParam.put("captcha", captchaInput.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        thread.request(true, "checkSmsCaptcha", jsonParam.toString());
    }

    /**
     * 绑定手机号
     */
    private void bindMobile() {
        // Binds the number currently typed in phoneInput with the typed captcha; both are read
        // when the request is built.
        HandlerThread thread = new HandlerThread(this);
        thread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                CommonUtils.showToast(ModiBindMobileActivity.this, getString(R.string.bind_phone_success));
                // The saved value is the trimmed field text when the response arrives. It is written to
                // Constants and to the "data" preferences under "mobile".
                Constants.mobile = phoneInput.getText().toString().trim();
                SharedPreferences.Editor editor = getSharedPreferences("data", Context.MODE_PRIVATE).edit();
                editor.putString("mobile", Constants.mobile);
                editor.apply();
                finish();
            }

            @Override
            public void onFailure(int nErrCode, int nRetCode, String strMsg) {

            }
        });

        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("userKey", Constants.userToken);
            jsonParam.put("mobile", phoneInput.getText().toString().trim());
            jsonParam.put("captcha", this.captchaInput.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        thread.request(true, "bindAccountMobile", jsonParam.toString());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBottom:
                // In replace mode the number comes from the tag, not from the masked text shown in
                // the field.
                String mobile = phoneInput.getText().toString().trim();
                if (bindType.equals("1")) {
                    mobile = phoneInput.getTag().toString();
                }
                // Only the trimmed captcha length is checked: "123456" passes, while "12345" or
                // "1234567" shows an error and sends nothing.
                if (captchaInput.getText().toString().trim().length() != 6) {
                    CommonUtils.showToast(this, getResources().getString(R.string.bind_phone_input_error1));
                    return;
                }
                if (bindType.equals("1")) {
                    checkCaptcha(mobile);
                } else {
                    bindMobile();
                }
                break;
            case R.id.btnSendCaptcha:
                // Same source rule as submit: typed text in bind mode, the tag in replace mode.
                String currMobile = phoneInput.getText().toString().trim();
                if (bindType.equals("1")) {
                    currMobile = phoneInput.getTag().toString();
                }
                // Either a phone number or an email format passes; anything else shows an error
                // and sends no request.
                if (!CommonUtils.isMobilePhone(currMobile) && !CommonUtils.isEmailFormat(currMobile)) {
                    CommonUtils.showToast(this, getResources().getString(R.string.bind_phone_input_error));
                    return;
                }
                sendCaptcha(currMobile);
                break;
        }
    }
}
