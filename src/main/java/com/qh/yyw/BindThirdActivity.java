/*
 * Links a third-party login, given by the openId and thirdType extras, to an account. The user
 * either enters a phone number and an SMS captcha or an account and a password, and the mode text
 * switches between the two. In captcha mode the bind button stays disabled until sendCaptcha gets
 * a success reply, which also starts a 60-second countdown on the send button. onBindClicked
 * checks the captcha length, then submitBind posts userThirdBind, and success returns RESULT_OK
 * and finishes. One failure case hands off to BindRegisterActivity, whose RESULT_OK is forwarded
 * the same way.
 */
package com.qh.yyw;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.utils.CommonUtils;
import com.qh.utils.HandlerThread;
import com.qh.utils.VerifyCodeTimer;
import com.qh.widget.MyActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BindThirdActivity extends MyActivity
{
    /**
     * Countdown for the send-captcha button: 60 * 1000 = 60000 ms, ticked every 1000 ms by
     * VerifyCodeTimer, so sixty ticks.
     */
    private static final int COUNTDOWN_MS = 60 * 1000;
    /**
     * Request code for BindRegisterActivity, which onActivityResult matches before it forwards
     * RESULT_OK.
     */
    private static final int REGISTER_REQUEST_CODE = 100;

    private EditText phoneEdit = null;
    private EditText captchaEdit = null;
    private TextView sendCaptchaButton;
    private Button bindButton = null;
    private TextView modeSwitchText = null;
    private VerifyCodeTimer countDownTimer;
    /**
     * Set by submitBind from the trimmed field and read later by the failure callback when it
     * builds the registration intent.
     */
    private String phone = "";
    private String openId = "";
    private String thirdType = "";

    /**
     * True means phone plus SMS captcha and false means account plus password; both modes share
     * the same two EditTexts.
     */
    private boolean captchaMode = true;
    /**
     * Becomes true after the first successful captcha send and is not reset here, so switching
     * back to captcha mode later keeps bind enabled.
     */
    private boolean captchaSent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_third);

		Intent intent = this.getIntent();
		this.openId = intent.getStringExtra("openId");
		this.thirdType = intent.getStringExtra("thirdType");
		showTitleWithBack(R.string.Title_BindThird);
		this.phoneEdit = (EditText) this.findViewById(R.id.edtPhone);
		this.captchaEdit = (EditText) this.findViewById(R.id.edtCaptcha);
		this.modeSwitchText = (TextView) this.findViewById(R.id.tvCheckLogin);

		this.phoneEdit.setText("");
		this.phoneEdit.setFocusable(true);
		this.captchaEdit.setText("");

		this.sendCaptchaButton = (TextView)this.findViewById(R.id.btnSendCaptcha);
		this.sendCaptchaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				String mobile = phoneEdit.getText().toString().trim();
				// The number is checked before any SMS request is made; on a bad number only the
				// toast appears.
				if (!CommonUtils.isMobilePhone(mobile))
					CommonUtils.showToast(BindThirdActivity.this, getResources().getString(R.string.wxlogin_user_input_err));
				else
					sendCaptcha();
			}
		});

		this.modeSwitchText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				updateMode(!captchaMode);
			}
		});

		this.bindButton =  (Button)this.findViewById(R.id.btnBind);
		this.bindButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				onBindClicked();
			}
		});

		// Runs after every view is looked up, since updateMode touches all of them; the screen
		// starts in captcha mode with bind disabled.
		this.updateMode(true);
	}

	@Override
	public void onDestroy() {
		// Stops the countdown so its ticks no longer update the send button once the activity is
		// gone.
		if (this.countDownTimer != null)
		{
			this.countDownTimer.cancel();
			this.countDownTimer = null;
		}

		super.onDestroy();
	}

    /**
     * Reconfigures the shared fields for the chosen mode and clears the second field on every
     * switch, so a typed captcha is not reused as a password or the reverse. In captcha mode the
     * bind button follows captchaSent, while in password mode it is always enabled and the send
     * button is hidden.
     */
    private void updateMode(boolean captchaMode)
    {
        this.captchaMode = captchaMode;
        if (this.captchaMode)
        {
            this.phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
            this.phoneEdit.setHint(this.getString(R.string.wxlogin_user_hint));
            this.captchaEdit.setHint(this.getString(R.string.wxlogin_bind_verify_hint));
            this.captchaEdit.setInputType(InputType.TYPE_CLASS_PHONE);
            this.captchaEdit.setText("");
            this.sendCaptchaButton.setVisibility(View.VISIBLE);
            this.modeSwitchText.setText(this.getString(R.string.wxlogin_bind_user));
            this.bindButton.setBackgroundResource(this.captchaSent ? R.drawable.btn_normal_selector : R.drawable.btn_disable_selector);
            this.bindButton.setEnabled(this.captchaSent);
        }
        else
        {
            this.phoneEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            this.phoneEdit.setHint(this.getString(R.string.wxlogin_bind_user_hint));
            this.captchaEdit.setHint(this.getString(R.string.wxlogin_bind_password_hint));
            this.captchaEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            this.captchaEdit.setText("");
            this.sendCaptchaButton.setVisibility(View.GONE);
            this.modeSwitchText.setText(this.getString(R.string.wxlogin_bind_mobile));
            this.bindButton.setBackgroundResource(R.drawable.btn_normal_selector);
            this.bindButton.setEnabled(true);
        }
    }

	private void sendCaptcha()
	{
		HandlerThread handler = new HandlerThread(this);
		handler.setCallback(new HandlerThread.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject message) {
				CommonUtils.showToast(BindThirdActivity.this, BindThirdActivity.this.getString(R.string.Register_Send_captcha_success_phone));
				countDownTimer = new VerifyCodeTimer(COUNTDOWN_MS, 1000, sendCaptchaButton);
				countDownTimer.start();
				captchaSent = true;
				bindButton.setBackgroundResource(R.drawable.btn_normal_selector);
				bindButton.setEnabled(true);
			}

			// A failed send leaves captchaSent and the bind button as they were.
			@Override
			public void onFailure(int status, int code, String errorDesc) {
			}
		});

		String mobile = phoneEdit.getText().toString().trim();
		JSONObject param = new JSONObject();
		try {
			param.put("mobile", mobile);
			param.put("smsType", 4);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		handler.request(true, "sendSmsCaptcha", param.toString());
	}

	private void onBindClicked()
	{
		// Only captcha mode checks the length, and the trimmed code must be exactly 6 characters:
		// "12345" shows the error and sends nothing. Password mode goes straight to submitBind.
		if (this.captchaMode && this.captchaEdit.getText().toString().trim().length() != 6)
		{
			CommonUtils.showToast(this, this.getResources().getString(R.string.bind_phone_input_error1));
			return;
		}

		this.submitBind();
	}
	
	/**
	 * Validates both fields and sends the bind request. An empty field just
	 * takes focus, with no message. The account is trimmed, as for the captcha request; the other
	 * field is read untrimmed.
	 */
	protected void submitBind() 
	{
		this.phone = this.phoneEdit.getText().toString().trim();
		if (phone.length() <= 0)
		{
			this.phoneEdit.requestFocus();
			return;
		}		
		String captcha = this.captchaEdit.getText().toString();
		if (captcha.length() <= 0)
		{
			this.captchaEdit.requestFocus();
			return;
		}

		// Final copy for the callback below; in password mode an empty captcha is passed on to
		// registration.
		final String registerCaptcha = this.captchaMode ? captcha : "";
		HandlerThread handler = new HandlerThread(this, true);
		handler.setCallback(new HandlerThread.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject message) {
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFailure(int status, int code, String errorDesc) {
				// Status 2 with code -101 opens BindRegisterActivity with the entered user, the
				// captcha (captcha mode only) and the third-party ids. Its RESULT_OK is passed on in
				// onActivityResult.
				if (status == 2 && code == -101) {
					Intent intent = new Intent(BindThirdActivity.this, BindRegisterActivity.class);
					intent.putExtra("user", phone);
					intent.putExtra("captcha", registerCaptcha);
					intent.putExtra("openId", openId);
					intent.putExtra("openType", thirdType);
					startActivityForResult(intent, REGISTER_REQUEST_CODE);
				} else if (errorDesc.length() > 0) {
					Toast.makeText(BindThirdActivity.this, errorDesc, Toast.LENGTH_LONG).show();
				}
			}
		});

		JSONObject param = new JSONObject();
		try {
			param.put("mobile", this.phoneEdit.getText().toString().trim());
			// Each mode fills one of captcha or userPwd and sends the other as empty; the password
			// goes through CommonUtils.md5 before it is put in the request.
			if (this.captchaMode)
			{
				param.put("captcha", this.captchaEdit.getText());
				param.put("userPwd", "");
			}
			else
			{
				param.put("captcha", "");
				param.put("userPwd", CommonUtils.md5(this.captchaEdit.getText().toString()));
			}

			param.put("thirdId", this.openId);
			param.put("thirdType", this.thirdType);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		handler.request(true, "userThirdBind", param.toString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK from the registration screen closes this one; a cancelled registration
		// leaves the user here to try again.
		if (resultCode == RESULT_OK && requestCode == REGISTER_REQUEST_CODE) {
			this.setResult(RESULT_OK);
			this.finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
