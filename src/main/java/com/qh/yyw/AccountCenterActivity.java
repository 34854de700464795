/*
 * Account center screen: it opens the login-password and phone-binding screens and manages the
 * WeChat binding. On creation it asks the server (getThirdBind) for the binding state and keeps it
 * in bindState, which the WeChat row's click uses to choose between starting WeChat authorization
 * and confirming an unbind. Authorization registers wxLoginHandler with HandlerRegistry; a reply
 * message carrying errCode 0 starts AccessTokenTask, which trades the code for a token off the UI
 * thread and passes the union id (or open id) to bindWeixin. Each server call that succeeds
 * rewrites both bindState and the status label together.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.common.Constants;
import com.qh.common.MyApplication;
import com.qh.utils.CommonUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.MyActivity;
import com.qh.yyw.util.HandlerRegistry;
import com.qh.yyw.util.MyAlertDialog;
import com.qh.yyw.wxapi.HttpClientUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户中心
 * 
 */
public class AccountCenterActivity extends MyActivity implements
		View.OnClickListener {
	private TextView wecatStatusView;
	/**
	 * Written only by the server callbacks in loadBindStatus, bindWeixin and unbindWeixin; until
	 * the first reply arrives it stays 0, so a tap before then starts authorization.
	 */
	private int bindState = 0;//0:未绑定 1:已绑定
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_center);

		showBackTitle(R.string.Title_Account_Center);

		findViewById(R.id.layoutLoginPwd).setOnClickListener(this);
		findViewById(R.id.layoutBindPhone).setOnClickListener(this);
		findViewById(R.id.layoutBindWecat).setOnClickListener(this);
		wecatStatusView = (TextView)findViewById(R.id.tvStatusWecat);
		loadBindStatus();
	}

	/**
	 * Reads the shared Constants.mobile every time the screen comes to the front and shows it
	 * masked, or empty text when no number is stored.
	 */
	@Override
	protected void onResume() {
		TextView view = (TextView) findViewById(R.id.tvPhoneBind);
		String phone = TextUtils.isEmpty(Constants.mobile) ? ""
				: CommonUtils.maskPhoneNumber(Constants.mobile);
		view.setText(phone);
		
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.layoutLoginPwd:
			CommonUtils.startActivityWithExtras(this, ModiLoginPwdActivity.class,
					new BasicNameValuePair[0]);
			break;
		// The "type" extra tells the next screen whether a phone is already bound: "0" when
		// Constants.mobile is empty, "1" otherwise.
		case R.id.layoutBindPhone:
			if (TextUtils.isEmpty(Constants.mobile)) {
				CommonUtils.startActivityWithExtras(this, ModiBindMobileActivity.class,
						new BasicNameValuePair[]{new BasicNameValuePair("type", "0")});
			}
			else {
				CommonUtils.startActivityWithExtras(this, ModiBindMobileActivity.class,
						new BasicNameValuePair[]{new BasicNameValuePair("type", "1")});
			}
			break;
		case R.id.layoutBindWecat:
			//微信授权
			if(bindState == 0) {
				authorizeWeixin();
			}else if(bindState == 1) {
				 //弹出解绑对话框 --> 解绑
				  new MyAlertDialog.Builder(this)
                    .setTitle(getString(R.string.Alert_Question))
                    .setMessage(getString(R.string.Account_Center_unbind_weixin_tip))
                    .setPositiveButton(getResources().getString(R.string.Alert_Ok)  ,new DialogInterface.OnClickListener() {
                    	@Override
                        public void onClick(DialogInterface dialog, int which) {
                    		Log.i("tag", "which = " + which);
                    		// "0" is the same third-party type that bindWeixin sends for WeChat.
                    		unbindWeixin("0");
                        }
                    })
                    .setNegativeButton(getString(R.string.Alert_Cancel), null)
                    .setCancelable(true).show();
			}
			break;
		}
	}

	/**
	 * The handler is registered before the request is sent, so the authorization reply is routed
	 * to wxLoginHandler. The request goes out only when WeChat is installed and reports a
	 * supported API level above the constant below; otherwise a toast is shown and nothing is
	 * sent.
	 */
	private void authorizeWeixin() {
		// 注册消息处理对象
		MyApplication application = (MyApplication) getApplication();
		HandlerRegistry.getInstance().setSecondaryHandler(
				wxLoginHandler);

		IWXAPI WXApi = WXAPIFactory.createWXAPI(this,
				"YOUR_WX_APP_ID");
		if (WXApi.isWXAppInstalled() && WXApi.getWXAppSupportAPI() > 0x22000001) {
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "yywcom_wx_login";
			WXApi.sendReq(req);
		} else {
			CommonUtils
					.showToast(this, getString(R.string.OrderPayNew_WxLoadErr));
		}
	}

	/**
	 * Runs the token exchange in three steps: onPreExecute shows a progress dialog on the UI
	 * thread, doInBackground does the HTTP call, and onPostExecute hands the result to
	 * handleResult on the UI thread.
	 */
	@SuppressLint("StaticFieldLeak")
	private class AccessTokenTask extends
			AsyncTask<Void, Void, WxAuthResult> {
		private ProgressDialog progressDialog;
		private String code;

		AccessTokenTask(String code) {
			super();
			this.code = code;
		}

		@Override
		protected void onPreExecute() {
			// If showing the dialog throws, progressDialog stays null and handleResult skips the
			// dismiss.
			try {
				progressDialog = ProgressDialog.show(AccountCenterActivity.this,
						getString(R.string.wxlogin_tip),
						getString(R.string.wxlogin_getting_access_token));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		protected WxAuthResult doInBackground(Void... params) {
			return fetchAccessToken(params);
		}

		@Override
		protected void onPostExecute(WxAuthResult result) {
			handleResult(result);
		}

		/**
		 * Fills the app id, secret and authorization code into the OAuth access_token URL. A null
		 * or empty body is reported as ERR_HTTP; any other body goes to parseResponse.
		 */
		protected WxAuthResult fetchAccessToken(Void... params) {
			WxAuthResult result = new WxAuthResult();

			String url = String
					.format(Constants.wxApi + "/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
							"YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET",
							code);
			byte[] b = HttpClientUtil.get(url);
			if (b == null || b.length == 0) {
				// 网络链接错误
				result.errType = AuthErrorType.ERR_HTTP;
				return result;
			}
			// Decodes the bytes with the platform default charset.
			String response = new String(b);
			result.parseResponse(response);
			return result;
		}

		/**
		 * Picks one of three outcomes: on ERR_OK it binds the id, on ERR_HTTP it shows a network
		 * error, and otherwise it shows the server's errcode and errmsg.
		 */
		protected void handleResult(WxAuthResult result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (result.errType == AuthErrorType.ERR_OK) {
				// ERR_OK is set only after unionId has been assigned, so it is non-null here; the
				// length test still rejects an empty id.
				if (result.unionId.length() > 0) {
					String unionId = result.unionId;
					bindWeixin(unionId);
				} else {
					Toast.makeText(
							AccountCenterActivity.this,
							getString(R.string.wxlogin_openid_error),
							Toast.LENGTH_LONG).show();
				}
			} else if (result.errType == AuthErrorType.ERR_HTTP) {
				new MyAlertDialog.Builder(AccountCenterActivity.this)
						.setTitle(getString(R.string.Alert_Error))
						.setMessage(getString(R.string.wxlogin_net_error))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.Alert_Ok),
								(DialogInterface.OnClickListener) null)
						.show();
			} else {
				new MyAlertDialog.Builder(AccountCenterActivity.this)
						.setTitle(getString(R.string.Alert_Error))
						.setMessage(
								getString(R.string.wxlogin_get_access_token_fail,
										result.errCode, result.errMsg))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.Alert_Ok),
								(DialogInterface.OnClickListener) null)
						.show();
			}
		}
	}

	class WxAuthResult {
		public int errCode;
		public String errMsg;
		String unionId;

		/**
		 * Stays ERR_OTHER when the body is empty or unparsable, or when it contains no
		 * access_token.
		 */
		AuthErrorType errType = AuthErrorType.ERR_OTHER;

		void parseResponse(String response) {
			if (response != null && response.length() > 0) {
				try {
					JSONObject json = new JSONObject(response);
					if (json.has("access_token")) {
						// optString returns "" for a missing key, which triggers the openid
						// fallback. For example, {"access_token":"t","openid":"o"} gives unionId
						// "o" and ERR_OK; if openid is also missing, getString throws and errType
						// stays ERR_OTHER.
						unionId = json.optString("unionid");
						if(unionId.length() <= 0) {
							unionId = json.getString("openid");
						}
						errType = AuthErrorType.ERR_OK;
					} else {
						errCode = json.getInt("errcode");
						errMsg = json.getString("errmsg");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}
			}
		}
	};

	private enum AuthErrorType {
		ERR_OK, ERR_HTTP, ERR_OTHER
	};

	/**
	 * The no-argument Handler binds to the looper of the thread that builds this activity, so the
	 * Toasts and the AsyncTask start run on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler wxLoginHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only message code 1 is handled. Within it, errCode 0 means success, -1 means failure
			// and -2 means the user cancelled; any other code is ignored.
			switch (msg.what) {
			case 1:
				// 接收登录返回信息
				int errCode = msg.getData().getInt("errCode");
				String errMsg = msg.getData().getString("errMsg");
				String retCode = msg.getData().getString("retCode");
				// 授权成功
				if (errCode == 0) {
					// retCode carries the authorization code that AccessTokenTask exchanges for
					// the token.
					new AccessTokenTask(retCode).execute();
				}
				// 授权失败
				if (errCode == -1) {
					Toast.makeText(AccountCenterActivity.this,
							getString(R.string.wxlogin_err_hint) + errMsg,
							Toast.LENGTH_SHORT).show();
				}
				// 用户取消
				if (errCode == -2) {
					Toast.makeText(AccountCenterActivity.this,
							getString(R.string.wxlogin_cancel_hint),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	
	// 加载微信绑定状态
	private void loadBindStatus()
	{
		HandlerThread hnd = new HandlerThread(this);
		hnd.setCallback(new HandlerThread.ResponseCallback() {

			@Override
			public void onSuccess(JSONObject json) throws Exception {
				if (json.has("returnData")) {
					JSONObject data = json.getJSONObject("returnData");
					if (data.getBoolean("bindWeixin") == true) {
						bindState = 1;
						wecatStatusView.setText(getString(R.string.Account_Center_Bind));
                    }else{
                    	bindState = 0;
                    	wecatStatusView.setText(getString(R.string.Account_Center_UnBind));
                    }
				}
			}
			
			@Override
			public void onFailure(int kind, int code, String errMsg) {
			}
		});
		
		JSONObject param = new JSONObject();
		try
		{
			param.put("userKey", Constants.userToken);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		hnd.request(true, "getThirdBind", param.toString());
	}
	
	// 微信解绑
	private void unbindWeixin(String thirdType)
	{
		HandlerThread hnd = new HandlerThread(this);
		hnd.setCallback(new HandlerThread.ResponseCallback() {

			@Override
			public void onSuccess(JSONObject json) throws Exception {
				int returnCode = json.getInt("statusCode");
				if (returnCode == 1) {
					CommonUtils.showToast(AccountCenterActivity.this,
							getString(R.string.Account_Center_UnBindOk));
					bindState = 0;
					wecatStatusView.setText(getString(R.string.Account_Center_UnBind));
				} else {
					CommonUtils.showToast(AccountCenterActivity.this,
			                  getString(R.string.Account_Center_UnBindErr));
				}
			}

			@Override
			public void onFailure(int kind, int code, String errMsg) {
			}
		});
		
		JSONObject param = new JSONObject();
		try
		{
			param.put("userKey", Constants.userToken);
			param.put("thirdType", thirdType);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		hnd.request(true, "delThirdBind", param.toString());
	}
	
	// 微信绑定
	protected void bindWeixin(String thirdId)
	{
		HandlerThread hnd = new HandlerThread(this);
		hnd.setCallback(new HandlerThread.ResponseCallback() {

			@Override
			public void onSuccess(JSONObject json)
			{
				bindState = 1;
				wecatStatusView.setText(getString(R.string.Account_Center_Bind));
			}
			
			@Override
			public void onFailure(int kind, int code, String errMsg) {
			}
		});
		
		JSONObject param = new JSONObject();
		try
		{
			param.put("userKey", Constants.userToken);
			param.put("thirdId", thirdId);
			// Sent as the number 0, while unbindWeixin sends the string "0".
			param.put("thirdType", 0);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		hnd.request(true, "userThirdBind", param.toString());
	}
	
}
