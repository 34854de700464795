/*
 * An Android screen for changing the login password, or setting a new one in reset mode, after
 * confirming with an SMS captcha. onCreate reads the "reset" and "phone" extras to decide whether
 * the account number can be edited and which number goes into requests. The captcha button checks
 * the number and sends "sendSmsCaptcha"; only a successful reply starts the resend countdown and
 * enables the submit button. Submitting runs the input checks, then the strength regex, then sends
 * "setUserLoginPwd" with an MD5 of the password. On success any token the server returns is saved
 * and the screen finishes.
 */
package com.qh.yyw;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.HandlerThread;
import com.qh.utils.VerifyCodeTimer;
import com.qh.widget.MyActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改/设置登录密码页面. 非重置模式下账号（手机号）不可编辑.
 */
public class ModiLoginPwdActivity extends MyActivity {
	/**
	 * Resend countdown length: 60 * 1000 = 60000 ms, ticking every 1000 ms in sendCaptcha.
	 */
	private static final int COUNTDOWN_MILLIS = 60 * 1000;
	private EditText phoneEdit;
	private TextView verifyPhoneView;// 获取验证码
	private EditText captchaEdit;// 填写验证码
	private EditText pwdEdit;// 密码
	private ImageView pwdToggle;// 密码眼睛
	private Button submitButton;
	/**
	 * Created only after a successful captcha send; cancelled and cleared in onDestroy.
	 */
	private VerifyCodeTimer countDownTimer;
	// reset = 1: 忘记登录密码 ===> 进入[设置登录密码]
	String phone = "";
	int resetMode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modi_login_pwd);
		Intent intent = getIntent();
		resetMode = intent.getIntExtra("reset", 0);
		String mobileStr = intent.getStringExtra("phone");
		if (resetMode == 1)
			showBackTitle(R.string.Title_Set_LoginPwd);
		else
			showBackTitle(R.string.Title_Modify_LoginPwd);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		phoneEdit = (EditText) findViewById(R.id.etPhone);
		verifyPhoneView = (TextView) findViewById(R.id.btnVerifyPhone);
		verifyPhoneView.setOnClickListener(this);
		captchaEdit = (EditText) findViewById(R.id.etInputCaptcha);
		pwdEdit = (EditText) findViewById(R.id.etPwd);

		// 设置密码显示模式
		pwdToggle = (ImageView) findViewById(R.id.ivPwdSetting);
		pwdToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The icon's selected state tracks whether the password is currently shown as
				// plain text.
				if (pwdToggle.isSelected()) {
					pwdToggle.setSelected(false);
					pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				} else {
					pwdToggle.setSelected(true);
					pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				// Puts the cursor back at the end of the text after the transformation is swapped,
				// so typing continues after the existing characters.
				pwdEdit.setSelection(pwdEdit.length());
			}
		});

		submitButton = (Button) findViewById(R.id.btnBottom);
		submitButton.setOnClickListener(this);
		// Submit starts disabled and greyed out; only a successful reply in sendCaptcha enables
		// it, so no password can be sent before a code is requested.
		submitButton.setSelected(false);
		submitButton.setTextColor(getResources().getColor(R.color.color70White));
		submitButton.setEnabled(false);
		submitButton.setText(getString(R.string.bind_phone_submit));
		if (resetMode == 1) {
			// A missing or empty "phone" extra falls back to Constants.mobile.
			if (mobileStr != null && mobileStr.length() > 0)
				phone = mobileStr;
			else
				phone = Constants.mobile;
			phoneEdit.setText(phone);
			phoneEdit.setEnabled(true);
			phoneEdit.requestFocus();
		} else {
			phone = Constants.mobile;
			phoneEdit.setEnabled(false);
			// The user sees only the masked number; the phone field keeps the full number for
			// requests.
			phoneEdit.setText(TextUtils.isEmpty(phone) ? "" : CommonUtils.maskPhoneNumber(phone));
			captchaEdit.requestFocus();
		}
	}

	@Override
	protected void onDestroy() {
		// 取消倒计时
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnVerifyPhone:
				// 校验手机号码输入的合法性
				if (resetMode == 1)
					phone = phoneEdit.getText().toString().trim();
				// Either a phone number or an email format is accepted as the target for the code.
				if (CommonUtils.isMobilePhone(phone) || CommonUtils.isEmailFormat(phone))
					sendCaptcha(phone);
				else
					CommonUtils.showToast(this, getResources().getString(R.string.bind_phone_input_error));
				break;
			case R.id.btnBottom:
				// 检查正确性
				if (checkPasswordInput())
					submitPassword();
				break;
		}
	}

	/** 发验证码 */
	private void sendCaptcha(String phone) {
		HandlerThread thread = new HandlerThread(this);
		thread.setCallback(new HandlerThread.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject rsp) {
				CommonUtils.showToast(ModiLoginPwdActivity.this, getString(R.string.Register_Send_captcha_success_phone));
				countDownTimer = new VerifyCodeTimer(COUNTDOWN_MILLIS, 1000, verifyPhoneView);
				countDownTimer.start();
				submitButton.setSelected(true);
				submitButton.setEnabled(true);
				submitButton.setTextColor(getResources().getColor(R.color.white));

			}

			@Override
			public void onFailure(int errorCode, int httpCode, String msg) {

			}
		});
		JSONObject req = new JSONObject();
		try {
			req.put("mobile", phone);
			req.put("smsType", "2");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		thread.request(true, "sendSmsCaptcha", req.toString());
	}

	/** 校验密码信息 true/false */
	private boolean checkPasswordInput() {
		String password = pwdEdit.getText().toString().trim();
		// The trimmed captcha must be exactly 6 characters, e.g. "12345" is rejected.
		if (captchaEdit.getText().toString().trim().length() != 6) {
			CommonUtils.showToast(this, getString(R.string.bind_phone_input_error1));
			return false;
		} else if (password.length() < 6 || password.length() > 20) {
			CommonUtils.showToast(this, getString(R.string.Account_enter_new_pwd_error));
			return false;
		} else if (CommonUtils.containsCjkChars(password)) {
			CommonUtils.showToast(this, getString(R.string.Error_Have_Chinese));
			pwdEdit.requestFocus();
			return false;
		}
		return true;
	}

	/** 提交新的登录密码 */
	public void submitPassword() {
		HandlerThread thread = new HandlerThread(this);
		thread.setCallback(new HandlerThread.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject rsp) throws Exception {
				CommonUtils.showToast(ModiLoginPwdActivity.this, getString(R.string.Account_modify_Success));
				// returnData is first read as text so that an empty value skips object parsing; a
				// non-empty value is then read as an object.
				if (rsp.getString("returnData").length() > 0) {
					JSONObject returnData = rsp.getJSONObject("returnData");
					if (returnData.has("token")) {
						Constants.userToken = returnData.getString("token");
						// The token is kept both in Constants and under "userToken" in the private
						// "data" preferences.
						SharedPreferences.Editor editor = getSharedPreferences("data", MODE_PRIVATE).edit();
						editor.putString("userToken", Constants.userToken);
						editor.apply();
					}
				}
				// Finishes after success whether or not a token came back.
				finish();
			}

			@Override
			public void onFailure(int errorCode, int httpCode, String msg) {

			}
		});
		String pwd = pwdEdit.getText().toString().trim();
		String note = "";
		// 匹配“最少6个字符，最多20个字符”+“至少包含一个数字和一个字母”
		if (!pwd.matches("^(?=.*[0-9])(?=.*[a-zA-Z])(.{6,20})$")) {
			note = getString(R.string.Account_modify_ToSimply);
		}
		// On a weak password a toast is shown and no request is sent.
		if (note.length() > 0) {
			CommonUtils.showToast(this, note);
			return;
		}
		JSONObject req = new JSONObject();
		try {
			req.put("userKey", Constants.userToken);
			// 修改不需要传手机号码（已经登录，手机号不可修改）
			if (Constants.userToken.length() <= 0)
				req.put("mobile", phone);
			else
				req.put("mobile", "");
			req.put("captcha", captchaEdit.getText().toString());
			// Only the MD5 hash of the trimmed password leaves the device.
			req.put("newPwd", CommonUtils.md5(pwd));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		thread.request(true, "setUserLoginPwd", req.toString());
	}

}
