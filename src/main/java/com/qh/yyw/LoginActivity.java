/*
 * Signs a user in by one of three routes: mobile number plus SMS code, username plus password, or
 * a WeChat authorization that is turned into an id and sent to the server as a third-party login.
 * Each route builds a JSON body and hands it to a HandlerThread request, and the success callbacks
 * all lead to saveUserInfo. That method fills the static Constants fields, stores them in the
 * "data" preferences and starts push and chat sessions. The WeChat result comes in as a Message
 * through the handler registered in onCreate, and LoginTask then fetches the token off the main
 * thread. Certain server error codes open binding or registration screens, whose results come back
 * through onActivityResult.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mobstat.StatService;
import com.qh.common.Constants;
import com.qh.utils.CaptchaGenerator;
import com.qh.utils.CommonUtils;
import com.qh.utils.DeviceInfoUploader;
import com.qh.utils.HandlerThread;
import com.qh.utils.VerifyCodeTimer;
import com.qh.widget.MyActivity;
import com.qh.yyw.util.HandlerRegistry;
import com.qh.yyw.util.MyAlertDialog;
import com.qh.yyw.wxapi.HttpClientUtil;
import com.braberia.cloud.RongEventHandler;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.rong.imkit.RongIM;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends MyActivity {
	/**
	 * Request codes that tell the three child screens apart in onActivityResult.
	 */
	private static final int REQUEST_BIND_REGISTER = 100;
	private static final int REQUEST_FORGET_PWD = 101;
	private static final int REQUEST_BIND_THIRD = 102;
	/**
	 * Length of the SMS resend countdown in milliseconds; sendCaptcha ticks it every 1000 ms, so
	 * it lasts 60 ticks.
	 */
	private static final int COUNTDOWN_MILLIS = 60000;
	private EditText accountEdit = null;
	private EditText pwdEdit = null;
	private EditText verifyEdit = null;
	private TextView forgetPwdView = null;
	private TextView checkLoginView = null;
	private TextView verificationView = null;
	private Button loginButton = null;
	/**
	 * Account text captured at the start of login; the failure callbacks also copy it into
	 * Constants.userName.
	 */
	private String userName = "";
	/**
	 * Together with savedMobile, keeps the account text of each mode so that setLoginMode can put
	 * it back when the user toggles modes.
	 */
	private String savedUserName = "";
	private String savedMobile = "";
	/**
	 * Count of failed logins, loaded from and written to the "msgErrorTime" preference; at 5 or
	 * more, password mode requires the image captcha.
	 */
	private int errorCount = 0;
	/**
	 * Lower-cased code of the captcha image currently shown, compared with the lower-cased entry
	 * so that case does not matter.
	 */
	private String captchaAnswer = "";
	/**
	 * openId and thirdType are kept so that a successful bind in BindThirdActivity can retry the
	 * same third-party login.
	 */
	private String openId = "";
	private String thirdType = "";
	private RelativeLayout verifyLayout;
	private ImageView verifyImage;
	/**
	 * True when the activity was started with the extra "flag" set to 1; saveUserInfo then starts
	 * MainActivity after a successful login.
	 */
	private boolean fromOtherActivity = false;
	private boolean isMobileLogin = false;
	private IWXAPI wxApi;
	private VerifyCodeTimer smsCountdown;
	private static final String WX_LOG_TAG = "MicroMsg.WXEntry";

	/**
	 * Receives WeChat auth results posted with what 1, reading errCode, errMsg and retCode from
	 * the bundle. 0 starts the token exchange with the returned code, -1 shows an error toast with
	 * the message, -2 shows a cancel toast, and any other code is ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				int err = msg.getData().getInt("errCode");
				String errMsg = msg.getData().getString("errMsg");
				String wxCode = msg.getData().getString("retCode");
				if (err == 0)
					new LoginTask(wxCode).execute();
				if (err == -1) {
					Toast.makeText(LoginActivity.this,
							getString(R.string.wxlogin_err_hint) + errMsg, Toast.LENGTH_SHORT).show();
				}
				if (err == -2) {
					Toast.makeText(LoginActivity.this,
							getString(R.string.wxlogin_cancel_hint), Toast.LENGTH_SHORT).show();
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Registering this handler lets the WeChat callback deliver its result here; onDestroy
		// clears the registry again.
		HandlerRegistry.getInstance().setSecondaryHandler(messageHandler);
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		fromOtherActivity = getIntent().getIntExtra("flag", 0) == 1;
		verificationView = findViewById(R.id.tvVerification);
		accountEdit = findViewById(R.id.etUser);
		accountEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Colours the send-code link as active only when the trimmed account text is exactly
			// 11 characters long, hinting that a code can now be requested.
			@Override
			public void afterTextChanged(Editable s) {
				if (accountEdit.getText().toString().trim().length() == 11) {
					verificationView.setTextColor(getResources().getColor(
							R.color.colorMain));
				} else {
					verificationView.setTextColor(getResources().getColor(
							R.color.colorTextMain));
				}
			}
		});

		pwdEdit = findViewById(R.id.etPwd);
		pwdEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
		pwdEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Either the IME send action or a hardware Enter key submits in the current mode;
				// returning true consumes the event so the keyboard does not also act on it.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					login(isMobileLogin, pwdEdit.getText().toString());
					return true;
				}
				return false;
			}
		});

		loginButton = findViewById(R.id.btnLogin);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login(isMobileLogin, pwdEdit.getText().toString());
			}
		});

		forgetPwdView = findViewById(R.id.btnForgetPwd);
		forgetPwdView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						ModiLoginPwdActivity.class);
				intent.putExtra("reset", 1);
				intent.putExtra("phone", accountEdit.getText().toString());
				startActivityForResult(intent, REQUEST_FORGET_PWD);
			}
		});

		checkLoginView = findViewById(R.id.tvCheckLogin);
		findViewById(R.id.checkloginway).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setLoginMode(!isMobileLogin);

					}
				});

		verificationView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// A code is requested only when the trimmed text passes the
								// eleven-digit phone check; otherwise the user sees a toast and
								// nothing is sent.
								if (!CommonUtils.isElevenDigitPhone(accountEdit
										.getText().toString().trim())) {
									CommonUtils.showToast(LoginActivity.this,
											getString(R.string.Register_UserError2));
								} else {
									sendCaptcha();
								}
							}
						});

		findViewById(R.id.imgClose).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// WeChat login is offered only when the app is installed and reports a supported
				// API level above the given threshold. The request asks for the user-info scope
				// with a fixed state string, and the outcome returns through messageHandler.
				if (wxApi.isWXAppInstalled() && wxApi.getWXAppSupportAPI() > 570425345) {
					SendAuth.Req req = new SendAuth.Req();
					req.scope = "snsapi_userinfo";
					req.state = "yywcom_wx_login";
					wxApi.sendReq(req);
				} else {
					CommonUtils.showToast(LoginActivity.this, getString(R.string.OrderPayNew_WxLoadErr));
				}
			}
		});

		// Must run before setLoginMode, because setLoginMode touches verifyLayout and, in password
		// mode, may call updateVerifyViews.
		initVerifyViews();
		// Starting in mobile mode also stores the still-empty account text in savedMobile.
		setLoginMode(true);
	}

	private void initVerifyViews() {
		verifyLayout = findViewById(R.id.rlVerify);
		verifyImage = findViewById(R.id.ivVerify);
		verifyEdit = findViewById(R.id.etVerify);
		SharedPreferences sp = this.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		// Restoring the stored failure count keeps the captcha requirement in force across
		// launches.
		errorCount = sp.getInt("msgErrorTime", 0);
		// Tapping the image draws a new captcha and replaces the expected answer, so the previous
		// code no longer matches.
		verifyImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				verifyImage.setImageBitmap(CaptchaGenerator.getInstance()
						.createBitmap());
				captchaAnswer = CaptchaGenerator.getInstance().getCode()
						.toLowerCase();
			}
		});
	}

	private void sendCaptcha() {
		// On success the user sees a toast, the 60-second countdown starts on the send link, and
		// the login button is enabled. The failure callback does nothing, so no countdown starts
		// and the link can be tapped again.
		HandlerThread handlerThread = new HandlerThread(LoginActivity.this);
		handlerThread.setCallback(new HandlerThread.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject response){
				CommonUtils.showToast(LoginActivity.this,
						getString(R.string.Register_Send_captcha_success_phone));
				smsCountdown = new VerifyCodeTimer(COUNTDOWN_MILLIS, 1000,
						verificationView);
				smsCountdown.start();
				loginButton.setSelected(true);
				loginButton.setEnabled(true);
			}

			@Override
			public void onFailure(int requestCode, int errCode, String errMessage) {

			}
		});
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("mobile", accountEdit.getText().toString());
			jsonObject.put("smsType", "1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		handlerThread.request(true,"sendSmsCaptcha", jsonObject.toString());
	}

	/**
	 * The account text is saved before the field is refilled. Traced: the user types "13800000000"
	 * in mobile mode and switches to password mode, so savedUserName takes "13800000000";
	 * savedMobile is empty, so the field shows it again. The user then changes it to "alice" and
	 * switches back, so savedMobile takes "alice" and the field shows "13800000000". Switching
	 * once more shows "alice". The second field is cleared on every switch, and its input type
	 * changes between phone digits and a hidden password.
	 */
	public void setLoginMode(boolean mobileLogin) {
		isMobileLogin = mobileLogin;
		if (isMobileLogin) {
			savedMobile = accountEdit.getText().toString();
			accountEdit.setHint(getString(R.string.login_Mobile));
			accountEdit.setInputType(InputType.TYPE_CLASS_PHONE);
			accountEdit.setText(savedUserName);
			pwdEdit.setHint(getString(R.string.login_UserVer));
			pwdEdit.setInputType(InputType.TYPE_CLASS_PHONE);
			pwdEdit.setText("");
			forgetPwdView.setVisibility(View.GONE);
			findViewById(R.id.btnLoginHint).setVisibility(View.VISIBLE);
			checkLoginView.setText(getString(R.string.login_checkUserlogin));
			verificationView.setVisibility(View.VISIBLE);
			// Mobile mode always hides the image captcha, whatever the failure count.
			verifyLayout.setVisibility(View.GONE);
		} else {
			savedUserName = accountEdit.getText().toString();
			accountEdit.setHint(getString(R.string.login_UserName));
			accountEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			if (savedMobile.length() <= 0)
				accountEdit.setText(savedUserName);
			else
				accountEdit.setText(savedMobile);
			pwdEdit.setHint(getString(R.string.login_UserPwd));
			pwdEdit.setInputType(
					InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			pwdEdit.setText("");
			forgetPwdView.setVisibility(View.VISIBLE);
			findViewById(R.id.btnLoginHint).setVisibility(View.GONE);
			verificationView.setVisibility(View.GONE);
			checkLoginView.setText(getString(R.string.login_checkMobilelogin));
			// Entering password mode with 5 or more stored failures shows a fresh captcha at once.
			if (errorCount >= 5)
				updateVerifyViews();
		}
	}

	// After five failed password logins an image captcha is shown
	public void updateVerifyViews() {
		// Shows and regenerates the captcha only when both conditions hold; in every other case it
		// hides it.
		if ((errorCount >= 5) && (!isMobileLogin)) {
			verifyLayout.setVisibility(View.VISIBLE);
			verifyImage.setImageBitmap(CaptchaGenerator.getInstance()
					.createBitmap());
			captchaAnswer = CaptchaGenerator.getInstance().getCode()
					.toLowerCase();
		} else {
			verifyLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Writes only the preference; the in-memory errorCount field is not changed here.
	 */
	public void saveErrorCount(int count) {
		SharedPreferences spfData = this.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spfData.edit();
		editor.putInt("msgErrorTime", count);
		editor.apply();
	}

	/**
	 * Checks run in order: empty account, empty password, then validateInput, then the captcha in
	 * password mode once there are 5 or more failures. Any failed check shows a toast and returns
	 * before a request is made. validateInput uses the rules of the current isMobileLogin field,
	 * not of the mobileMode argument.
	 */
	protected void login(boolean mobileMode, String password) {
		userName = accountEdit.getText().toString();
		if (userName.length() <= 0) {
			Toast.makeText(LoginActivity.this,
					getString(R.string.login_NoUsername), Toast.LENGTH_SHORT).show();
			accountEdit.requestFocus();
			return;
		}

		if (password.length() <= 0) {
			Toast.makeText(LoginActivity.this,
					getString(R.string.login_NoPassword), Toast.LENGTH_SHORT).show();
			pwdEdit.requestFocus();
			return;
		}
		if (!validateInput())
			return;

		if (!mobileMode && (errorCount >= 5)
				&& (!verifyEdit.getText().toString().toLowerCase().equals(captchaAnswer))) {
			Toast.makeText(LoginActivity.this,
					getString(R.string.login_error3), Toast.LENGTH_SHORT).show();
			return;
		}
		HandlerThread handlerThread = new HandlerThread(LoginActivity.this, true);
		handlerThread.setCallback(new HandlerThread.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject response) throws Exception {
				// Only a non-empty returnData counts as a login; the count is stored as 0 before
				// the user data is saved.
				if (response.getString("returnData").length() > 0) {
					saveErrorCount(0);
					updateVerifyViews();
					saveUserInfo(response);
				}
			}

			@Override
			public void onFailure(int responseCode, int errorCode, String errMessage) {
				// Each failure increments and stores the count. The fifth failure, for example,
				// makes it 5 and reveals the captcha if the user is in password mode. LoginOk
				// false is staged here and written by the apply call after the error-code
				// branches, so it is stored on every failure.
				if (errMessage.length() > 0) {
					Toast.makeText(LoginActivity.this, errMessage, Toast.LENGTH_LONG).show();
				}
				errorCount++;
				saveErrorCount(errorCount);
				if (errorCount >= 5)
					updateVerifyViews();
				Constants.loginOk = false;
				SharedPreferences spfData = getSharedPreferences("data", 0);
				SharedPreferences.Editor editor = spfData.edit();
				editor.putBoolean("LoginOk", Constants.loginOk);
				// Response code 2 carries a server error code. With -101 in mobile mode, the phone
				// and SMS code are passed to BindRegisterActivity; its password result comes back
				// through onActivityResult. With -121 the password field is cleared.
				if (responseCode == 2) {
					Constants.userName = userName;
					if (errorCode == -101) {
						if (mobileMode) {
							Intent intent = new Intent(LoginActivity.this,
									BindRegisterActivity.class);
							intent.putExtra("user", accountEdit.getText()
									.toString());
							intent.putExtra("captcha", pwdEdit.getText()
									.toString().trim());
							startActivityForResult(intent, REQUEST_BIND_REGISTER);
						} else {
							accountEdit.setFocusable(true);
						}
					} else if (errorCode == -121) {
						pwdEdit.setText("");
						pwdEdit.setFocusable(true);
					}
				}
				editor.apply();
				// A failed login also stops push delivery and logs out of the chat service when an
				// instance exists.
				JPushInterface.stopPush(getApplicationContext());
				if (RongIM.getInstance() != null)
					RongIM.getInstance().logout();
			}
		});
		JSONObject jsonObject = new JSONObject();
		try {
			if (mobileMode) {
				jsonObject.put("mobile", accountEdit.getText().toString());
				jsonObject.put("verifyCode", pwdEdit.getText().toString()
						.trim());
			} else {
				jsonObject.put("userName", userName);
				// The password is hashed three times before it is sent
				jsonObject.put("userPwd", CommonUtils.md5(CommonUtils
						.md5(CommonUtils.md5(password))));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The server command matches the body built above: userMobileLogin for phone and code,
		// userLogin for name and hash.
		String cmd = mobileMode ? "userMobileLogin":"userLogin";
		handlerThread.request(true, cmd, jsonObject.toString());
	}

	/**
	 * Throws JSONException when returnData is not a JSON object; the callbacks declare throws
	 * Exception and let it propagate. Each optional field overwrites Constants only when present,
	 * so a missing nickname or image keeps whatever value Constants already held.
	 */
	private void saveUserInfo(JSONObject response) throws JSONException {
		StatService.onEvent(this, "UserLogin",
				CommonUtils.getMetaDataString(this, "BaiduMobAd_CHANNEL"), 1);
		JSONObject retData = response.getJSONObject("returnData");
		if (retData.has("userName")) {
			Constants.userName = retData.getString("userName");
		} else {
			// If the server sends no userName, the account text typed for this login is used
			// instead.
			Constants.userName = userName;
		}
		if (retData.has("nickname")) {
			Constants.dispName = retData.getString("nickname");
		}
		if (retData.has("image")) {
			Constants.imageUrl = retData.getString("image");
		}
		if (retData.has("mobile")) {
			Constants.mobile = retData.getString("mobile");
		}
		if (retData.has("token")) {
			Constants.userToken = retData.getString("token");
		}
		if(retData.has("tokenRong")){
			Constants.rongToken = retData.getString("tokenRong");
			// A chat token in the reply starts the chat connection at once, using the stored
			// token.
			RongEventHandler.getInstance().connect(Constants.rongToken);
		}
		Constants.loginOk = true;
		SharedPreferences spfData = getSharedPreferences("data", 0);
		SharedPreferences.Editor editor = spfData.edit();
		editor.putString("UserName", Constants.userName);
		editor.putString("userToken", Constants.userToken);
		editor.putBoolean("LoginOk", Constants.loginOk);
		editor.putString("dispName", Constants.dispName);
		editor.putString("image", Constants.imageUrl);
		editor.putString("mobile", Constants.mobile);
		editor.putString("rongToken", Constants.rongToken);
		// The same "data" keys are read elsewhere to restore the session, so each key must keep
		// its name.
		editor.apply();
		DeviceInfoUploader.uploadDeviceInfo(LoginActivity.this);
		JPushInterface.resumePush(getApplicationContext());
		// Push is resumed and aliased to the user name, which reverses the stopPush call made on
		// failure.
		JPushInterface.setAlias(getApplicationContext(),
				Constants.userName, null);

		CommonUtils.showToast(LoginActivity.this,
				getString(R.string.login_ok));
		setResult(RESULT_OK);
		Intent intent = new Intent(LoginActivity.this, MainActivity.class);
		MainActivity.refreshCartCount();
		// The activity finishes with RESULT_OK; MainActivity is started only when this screen was
		// opened with flag 1.
		finish();
		if (fromOtherActivity){
			startActivity(intent);
		}
	}

	/**
	 * Login already rejected an empty untrimmed account, but "   " passes that check and is caught
	 * by the trimmed check here. In mobile mode the number must be 11 characters after trimming
	 * and the code at least 6 characters, counted without trimming.
	 */
	private boolean validateInput() {
		if (isMobileLogin) {
			if (accountEdit.getText().toString().trim().length() != 11) {
				CommonUtils.showToast(LoginActivity.this,
						getString(R.string.login_error1));
				accountEdit.requestFocus();
				return false;
			}

			if (pwdEdit.getText().toString().length() < 6) {
				CommonUtils.showToast(LoginActivity.this,
						getString(R.string.Forget_pwd_step1_error3));
				pwdEdit.requestFocus();
				return false;
			}
		} else {
			if (accountEdit.getText().toString().trim().equals("")) {
				CommonUtils.showToast(LoginActivity.this,
						getString(R.string.login_error4));
				accountEdit.requestFocus();
				return false;
			}
		}
		return true;
	}

	/**
	 * An empty id returns without a request. Unlike login, a failure here leaves the error count
	 * alone and does not log out of chat.
	 */
	public void thirdPartyLogin(String id, String tp) {
		if (id.length() == 0)
			return;
		openId = id;
		thirdType = tp;
		HandlerThread handlerThread = new HandlerThread(LoginActivity.this, true);
		handlerThread.setCallback(new HandlerThread.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject response) throws Exception {
				if (response.getString("returnData").length() > 0) {
					saveUserInfo(response);
				}
			}

			@Override
			public void onFailure(int responseCode, int errorCode, String errMessage) {
				if (errMessage.length() > 0) {
					Toast.makeText(LoginActivity.this, errMessage, Toast.LENGTH_LONG).show();
				}
				Constants.loginOk = false;
				SharedPreferences spfData = getSharedPreferences("data", 0);
				SharedPreferences.Editor editor = spfData.edit();
				editor.putBoolean("LoginOk", Constants.loginOk);
				if (responseCode == 2) {
					Constants.userName = userName;
					// -104 opens BindThirdActivity with the stored openId and thirdType; on
					// RESULT_OK, onActivityResult repeats this login.
					if (errorCode == -104) {
						Intent intent = new Intent(LoginActivity.this,
								BindThirdActivity.class);
						intent.putExtra("openId", openId);
						intent.putExtra("thirdType", thirdType);
						startActivityForResult(intent, REQUEST_BIND_THIRD);
					}
				}
				editor.apply();
				JPushInterface.stopPush(getApplicationContext());
			}
		});
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("thirdId", id);
			jsonObject.put("thirdType", tp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handlerThread.request(true,"userThirdLogin", jsonObject.toString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled. A bind-register result supplies a "password" extra
		// that is used for a password-mode login. A reset-password result fills the account from
		// Constants.userName and moves focus to the password field when that name is non-empty.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_BIND_REGISTER) {
				String psw = data.getStringExtra("password");
				login(false, psw);
			} else if (requestCode == REQUEST_FORGET_PWD) {
				accountEdit.setText(Constants.userName);
				if (Constants.userName.length() > 0)
					pwdEdit.requestFocus();
			} else if (requestCode == REQUEST_BIND_THIRD) {
				thirdPartyLogin(openId, thirdType);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the countdown stops its ticks from updating the send link after the activity
		// is gone.
		super.onDestroy();
		if (smsCountdown != null) {
			smsCountdown.cancel();
			smsCountdown = null;
		}
		HandlerRegistry.clearInstance();
	}

	/**
	 * onPreExecute shows a progress dialog, doInBackground requests the OAuth access token for the
	 * WeChat code, and onPostExecute passes the result to onResult on the main thread. A null or
	 * empty HTTP reply gives ERR_HTTP without any parsing.
	 */
	@SuppressLint("StaticFieldLeak")
	private class LoginTask
			extends AsyncTask<Void, Integer, LoginActivity.WxAccessTokenResult> {
		private String wxCode;

		private ProgressDialog progressDialog;

		LoginTask(String wxCode) {
			this.wxCode = wxCode;
		}

		@Override
		protected void onPreExecute() {
			try {
				this.progressDialog = ProgressDialog.show(LoginActivity.this,
						getString(R.string.wxlogin_tip),
						getString(R.string.wxlogin_getting_access_token));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected WxAccessTokenResult doInBackground(Void... voids) {
			LoginActivity.WxAccessTokenResult result = new LoginActivity.WxAccessTokenResult();
			String url = String.format(Constants.wxApi + "/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code", "YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET", wxCode);
			byte[] data = HttpClientUtil.get(url);
			if (data != null && data.length != 0) {
				result.parseResponse(new String(data));
				return result;
			} else {
				result.resultCode = LoginActivity.ResultCode.ERR_HTTP;
				return result;
			}
		}

		@Override
		protected void onPostExecute(LoginActivity.WxAccessTokenResult result) {
			onResult(result);
		}

		protected void onResult(LoginActivity.WxAccessTokenResult result) {
			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
			}

			// Success goes on to the server as third-party type "0" with the id; an empty id shows
			// an error toast instead.
			if (result.resultCode == LoginActivity.ResultCode.ERR_OK) {
				if (result.unionId.length() > 0) {
					openId = result.unionId;
					thirdPartyLogin(openId, "0");
				} else {
					Toast.makeText(LoginActivity.this,
							getString(R.string.wxlogin_openid_error),
							Toast.LENGTH_LONG).show();
				}
			} else if (result.resultCode == LoginActivity.ResultCode.ERR_HTTP) {
				MyAlertDialog.Builder builder = new MyAlertDialog.Builder(LoginActivity.this);
				builder.setTitle(getString(R.string.Alert_Error));
				builder.setMessage(getString(R.string.wxlogin_net_error));
				builder.setCancelable(false);
				builder.setPositiveButton(getString(R.string.Alert_Ok), (DialogInterface.OnClickListener) null);
				builder.show();
			} else {
				MyAlertDialog.Builder builder = new MyAlertDialog.Builder(LoginActivity.this);
				builder.setTitle(getString(R.string.Alert_Error));
				// Any other result, such as a server error or a reply that could not be parsed,
				// shows an alert with errCode and errMsg filled into the format string.
				builder.setMessage(getString(R.string.wxlogin_get_access_token_fail, result.errCode, result.errMsg));
				builder.setCancelable(false);
				builder.setPositiveButton(getString(R.string.Alert_Ok), (DialogInterface.OnClickListener) null);
				builder.show();
			}

		}
	}

	/**
	 * ERR_OTHER is the default, so every outcome not set explicitly falls under it.
	 */
	private enum ResultCode {
		ERR_OK,
		ERR_HTTP,
		ERR_OTHER
	}

	/**
	 * Starts as ERR_OTHER and becomes ERR_OK only when the reply has an access_token and an id can
	 * be read. A reply with errcode fills errCode and errMsg. Malformed JSON leaves ERR_OTHER with
	 * errCode 0 and errMsg null.
	 */
	class WxAccessTokenResult {
		LoginActivity.ResultCode resultCode;
		public int errCode;
		public String errMsg;
		String unionId;

		WxAccessTokenResult() {
			this.resultCode = LoginActivity.ResultCode.ERR_OTHER;
		}

		void parseResponse(String data) {
			if (data != null && data.length() > 0) {
				try {
					JSONObject json = new JSONObject(data);
					if (json.has("access_token")) {
						// optString returns an empty string when unionid is missing, which
						// triggers the openid fallback. If openid is also missing, getString
						// throws, the exception is caught below, and the result stays ERR_OTHER.
						unionId = json.optString("unionid");
						// Fall back to the openid when no unionid is returned
						if(unionId.length() <= 0)
							unionId = json.getString("openid");
						resultCode = LoginActivity.ResultCode.ERR_OK;
					} else {
						errCode = json.getInt("errcode");
						errMsg = json.getString("errmsg");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}
}
