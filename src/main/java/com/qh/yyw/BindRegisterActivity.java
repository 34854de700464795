/*
 * Finishes phone registration by taking a password and registering the user. When an openId extra
 * is present it also binds that third-party account. The mobile and captcha come from the
 * launching intent. checkPasswordInput must pass before submitRegister sends the MD5 of the
 * password. On success the result is RESULT_OK, and outside bind mode the plain password is
 * included for the caller.
 */
package com.qh.yyw;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.qh.utils.HandlerThread;
import com.qh.utils.CommonUtils;
import com.qh.widget.MyActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BindRegisterActivity extends MyActivity {

	private String mobile = "";
	private String captcha = "";
	private String openId = "";
	private String openType = "0";
	/**
	 * Derived only from whether an openId extra exists, which sets the title, the request fields
	 * and the endpoint.
	 */
	private boolean bindMode = true;	// 缺省是绑定模式，如果不是则是单一注册模式

	private EditText passwordEdit;
	private ImageView passwordToggle;		// 密码显隐切换按钮

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_register);

		mobile = getIntent().getStringExtra("user");
		captcha = getIntent().getStringExtra("captcha");
		openId = getIntent().getStringExtra("openId");
		openType = getIntent().getStringExtra("openType");
		bindMode = (openId != null);

		if (bindMode)
			showBackTitle(R.string.Title_BindRegister);
		else
			showBackTitle(R.string.Title_Register);

		passwordEdit = (EditText)findViewById(R.id.etPwd);

		passwordToggle = (ImageView)findViewById(R.id.ivPwdSetting);
		passwordToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (passwordToggle.isSelected()) {
					passwordToggle.setSelected(false);
					// 设置EditText文本为隐藏的
					passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				} else {
					passwordToggle.setSelected(true);
					// 设置EditText文本为可见的
					passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}

				// Changing the transformation method moves the cursor to the start, so it is put
				// back at the end of the text.
				passwordEdit.setSelection(passwordEdit.length());
			}
		});

		findViewById(R.id.btnRegisterAndLogin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (checkPasswordInput())
					submitRegister();
			}
		});
	}

	// 输入限制
	private boolean checkPasswordInput() {
		// Trimmed, so a password of spaces around "abc12" counts as 5 characters and is rejected.
		String pwd = passwordEdit.getText().toString().trim();

		// 密码不为空,而且不少于6位
		if (pwd.equals("") || pwd.length() < 6) {
			CommonUtils.showToast(this, getString(R.string.Register_PwdErr1));
			return false;
		}

		// 密码必须由数字和字母组成
		if (!CommonUtils.isAlphanumericMix(pwd)) {
			CommonUtils.showToast(this, getString(R.string.Forget_PwdErr4));
			passwordEdit.requestFocus();
			return false;
		}

		return true;
	}

	// 提交注册信息
	private void submitRegister() {
		final String password = passwordEdit.getText().toString().trim();

		// This check runs in submitRegister after checkPasswordInput, so a password with CJK
		// characters is stopped here before any request is sent.
		if (CommonUtils.containsCjkChars(password)) {
			Toast.makeText(this, R.string.Error_Have_Chinese, Toast.LENGTH_SHORT).show();
			passwordEdit.requestFocus();
			return;
		}

		HandlerThread requestThread = new HandlerThread(this);
		requestThread.setCallback(new HandlerThread.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				// Outside bind mode the caller gets the typed password back, not its MD5.
				if (!bindMode) {
					Intent intent = new Intent();
					intent.putExtra("password", password);
					setResult(RESULT_OK, intent);
				} else {
					setResult(RESULT_OK);
				}
				finish();
			}

			@Override
			public void onFailure(int kind, int statusCode, String info) {
			}
		});

		JSONObject objParam = new JSONObject();
		try {
			objParam.put("mobile", mobile);
			objParam.put("captcha", captcha);
			// Bind mode sends the hash as userPwd along with the third-party id and type. Plain
			// registration sends the hash as password.
			if (bindMode) {
				objParam.put("userPwd", CommonUtils.md5(password));
				objParam.put("thirdId", openId);
				objParam.put("thirdType", openType);
			} else {
				objParam.put("password", CommonUtils.md5(password));
			}
			// The channel is read from the manifest meta-data entry named BaiduMobAd_CHANNEL.
			objParam.put("channel", CommonUtils.getMetaDataString(this, "BaiduMobAd_CHANNEL"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestThread.request(true, bindMode ? "userThirdRegisterBind" : "userRegister", objParam.toString());
	}
}
