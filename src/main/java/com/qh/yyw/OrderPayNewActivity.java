/*
 * Shows the orders passed in through the intent with their summed amount and lets the user pay for
 * them all at once with WeChat or Alipay. On start it fetches the allowed pay types, hides
 * disabled options and checks a default; confirming sends the order ids to the server for a trade
 * token, which goes either to the WeChat SDK or to an Alipay PayTask on a worker thread. Both SDK
 * results come back through Handlers, and a success starts a progress dialog that polls the server
 * once a second until every order reports paid or the poll cap is reached. The activity ends with
 * RESULT_OK and an "orderOk" extra of "1" or "0", or with RESULT_CANCELED when the user backs out.
 * The two checkboxes, pollCount and selectedPayName are shared between these callbacks.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.baidu.mobstat.StatService;
import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.MyActivity;
import com.qh.yyw.util.DialogCustomProgress;
import com.qh.yyw.util.HandlerRegistry;
import com.qh.yyw.util.MyAlertDialog;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for both pay checkboxes, which keeps them mutually exclusive.
 */
public class OrderPayNewActivity extends MyActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private IWXAPI wxApi;

	/**
	 * Each map is read for its "money" key when summing and its "id" key when building request
	 * order lists.
	 */
	private List<Map<String, String>> orders = null; // 订单列表

	private double totalAmount = 0; // 合计支付金额
	
	private CheckBox alipayCheckBox = null;
	private CheckBox weixinCheckBox = null;

	private static final int payRequestCode = 100;
	private static final int payPendingCode = 101;

	private static final int maxRetryCount = 5;
	/**
	 * Caps pollCount; with the 1000 ms interval this gives roughly 15 seconds of status checks
	 * before the timeout dialog.
	 */
	private static final int maxPollCount = 15;
	
	private static final int pollIntervalMs = 1000;
	
	private DialogCustomProgress loadingDialog = null;
	/**
	 * Reset to 0 by startPolling, raised once a second by pollRunnable, and forced to maxPollCount
	 * when a status check finds every order paid.
	 */
	private int pollCount = 0;
	/**
	 * Holds the pay name the server marks as default; left empty, applyDefaultPayType falls back
	 * to the Alipay name.
	 */
	private String selectedPayName = "";
	/**
	 * Both the poll clock and the delayed status queries are posted here, so onDestroy can cancel
	 * them together.
	 */
	Handler uiHandler = new Handler();

	@SuppressWarnings("unchecked")
	@SuppressLint("DefaultLocale")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_pay_new);

		// 标题栏
		showBackTitle(R.string.Title_OrderPayNew);
		ImageButton btnLeftButton = (ImageButton) findViewById(R.id.btnLeftButton);
		btnLeftButton.setVisibility(View.VISIBLE);
		btnLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the OK button leaves with RESULT_CANCELED; the Cancel button has a null
				// listener and just closes the dialog.
				new MyAlertDialog.Builder(OrderPayNewActivity.this)
						.setTitle(getString(R.string.Alert_Question))
						.setMessage(getString(R.string.OrderPayNew_CancelHint))
						.setPositiveButton(getString(R.string.Alert_Ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										setResult(RESULT_CANCELED);
										finish();
									}
								})
						.setNegativeButton(getString(R.string.Alert_Cancel), null)
						.show();
			}
		});

		// 待支付的订单列表
		orders = new ArrayList<Map<String, String>>();
		// Replaces the empty list built on the line above; the loops below call size() on it, so
		// callers are expected to supply a serializable "orderList" extra.
		orders = (List<Map<String, String>>) getIntent().getSerializableExtra("orderList");
		
		weixinCheckBox = (CheckBox)findViewById(R.id.chkPayWeixin);
		// Registered before loadPayTypes runs, so the setChecked calls made from its response pass
		// through onCheckedChanged.
		weixinCheckBox.setOnCheckedChangeListener(this);
		
		alipayCheckBox = (CheckBox)findViewById(R.id.chkPayAlipay);
		alipayCheckBox.setOnCheckedChangeListener(this);

		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		// Registers wxResultHandler with the shared registry so WeChat pay results can reach it;
		// onDestroy clears that registry.
		HandlerRegistry.getInstance().setPrimaryHandler(wxResultHandler); // 监听微信支付结果

		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onConfirmPay();
			}
		});

		TextView tvOrderNumHint = (TextView) findViewById(R.id.tvOrderNumHint);
		// 计算合计支付金额
		for (int i = 0; i < orders.size(); i++) {
			// Example: orders with money "12.50" and "7.5" give 20.0, which the format below shows
			// as ￥20.00.
			totalAmount += CommonUtils
					.toDoubleOrZero(orders.get(i).get("money"));
		}
		// Two or more orders get the count-formatted hint; a single order, or an empty list, gets
		// the one-order text.
		if (orders.size() > 1) {
			tvOrderNumHint.setText(String.format(
					getString(R.string.OrderPayNew_MoreOrderHint),
					orders.size()));
		} else {
			tvOrderNumHint.setText(getString(R.string.OrderPayNew_OneOrderHint));
		}
		((TextView) findViewById(R.id.tvAllMoney)).setText(String.format("\uffe5%.2f", totalAmount));
		
		// Runs last, after the checkboxes and views it configures have been looked up and wired.
		loadPayTypes();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes pollRunnable and any pending delayed status query so neither fires after the
		// activity is gone.
		uiHandler.removeCallbacksAndMessages(null);
		HandlerRegistry.clearInstance();
	}

	/**
	 * 读取支付方式限制
	 */
	private void loadPayTypes() {
		// Each request builds its own HandlerThread; this one is tied to the page layouts so they
		// act as its loading view.
		HandlerThread handlerThd = new HandlerThread(this, true);
		handlerThd.bindLoadingView(
				(FrameLayout) findViewById(R.id.layAll),
				(RelativeLayout) findViewById(R.id.layDispAll));
		handlerThd.setCallback(new HandlerThread.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject result) throws Exception {
				JSONArray tmpJSONArr;
				JSONObject tmpJSONObj;
				boolean hasUse = false;
				
				// Without "returnData" no option is hidden or checked and applyDefaultPayType is
				// not called.
				if (result.has("returnData")) {
					JSONObject resultObj = result.getJSONObject("returnData");
					// The value is first read as text so an empty payList is skipped before it is
					// parsed as an array.
					if (resultObj.getString("payList").length() > 0) {
						tmpJSONArr = resultObj.getJSONArray("payList");
						
						for (int i = 0; i < tmpJSONArr.length(); i++) {
							tmpJSONObj = (JSONObject) tmpJSONArr.opt(i);
							
							String tName = tmpJSONObj.getString("name");
							String tMemo = tmpJSONObj.getString("memo");
							final String tUrl = tmpJSONObj.getString("url");

							boolean tDefault = false;
							// "default" and "use" are optional: a missing "default" means not
							// default, and a missing "use" means usable.
							if (tmpJSONObj.has("default")) {
								tDefault = tmpJSONObj.getString("default").equals("1");
							}
							// Later entries overwrite earlier ones, so the last entry marked
							// default wins.
							if (tDefault) { // 设置默认选中的支付应用
								selectedPayName = tName;
							}
							
							boolean tUse = true;
							if (tmpJSONObj.has("use")) {
								tUse = tmpJSONObj.getString("use").equals("1");
							}
							if (!hasUse) {
								hasUse = tUse;
							}
							
							// Entries are matched by their localized display name; entries
							// matching neither pay name change nothing on screen.
							if (tName.equals(getString(R.string.OrderPayNew_PayWeiXinHint1))) { // 微信支付的设置
								if (!tUse) { // 隐藏不可用的
									// A GONE button is what applyDefaultPayType and onConfirmPay
									// later test to treat WeChat as unavailable.
									findViewById(R.id.btnPayWeiXin).setVisibility(View.GONE);
								} else {
									if (tMemo.length() > 0) { // 前置提示信息
										((TextView) findViewById(R.id.tvHintWx)).setText(tMemo);
									}
									if (tUrl.length() > 0) { // 支付说明
										TextView tvLimitWx = (TextView) findViewById(R.id.tvLimitWx);
										tvLimitWx.setVisibility(View.VISIBLE);
										
										// tUrl is final so this listener can capture it; the page
										// title is the pay name followed by the limit hint.
										tvLimitWx.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent mIntent = new Intent(OrderPayNewActivity.this, WebActivity.class);
												mIntent.putExtra("title", getString(R.string.OrderPayNew_PayWeiXinHint1)+getString(R.string.OrderPayNew_LimitHint));
												mIntent.putExtra("url", tUrl);
												startActivity(mIntent);
											}
										});
									}
								}
							}
							if (tName.equals(getString(R.string.OrderPayNew_PayAlipayHint1))) { // 支付宝支付的设置
								if (!tUse) { // 隐藏不可用的
									findViewById(R.id.btnPayAlipay).setVisibility(View.GONE);
								} else {
									if (tMemo.length() > 0) { // 前置提示信息
										((TextView) findViewById(R.id.tvHintAlipay)).setText(tMemo);
									}
									// Alipay is checked here as soon as it is the default. A
									// WeChat default is applied later in applyDefaultPayType.
									if (tDefault) { // 设置默认选支付方式
										alipayCheckBox.setChecked(true);
									}
									if (tUrl.length() > 0) { // 支付说明
										TextView tvLimitAlipay = (TextView) findViewById(R.id.tvLimitAlipay);
										tvLimitAlipay.setVisibility(View.VISIBLE);
										
										tvLimitAlipay.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent mIntent = new Intent(OrderPayNewActivity.this, WebActivity.class);
												mIntent.putExtra("title", getString(R.string.OrderPayNew_PayAlipayHint1)+getString(R.string.OrderPayNew_LimitHint));
												mIntent.putExtra("url", tUrl);
												startActivity(mIntent);
											}
										});
									}
								}
							}
						}
					}
					// Runs once after every entry has been applied, and also when payList is
					// empty.
					applyDefaultPayType();
				}
			}

			@Override
			public void onFailure(int errorCode, int httpRspStatusCode, String errorMsg) {
				// The alert cannot be dismissed by back or outside touch, and its OK button
				// finishes the activity.
				showAlert(
						OrderPayNewActivity.this,
						getString(R.string.Title_OrderPayNew),
						getString(R.string.OrderPayNew_GetLimitErr),
						false, true);
			}
		});
		handlerThd.requestWithLoading(true, "getPayTypeData", "{}",
				getString(R.string.OrderPayNew_GetLimitWaitting));
	}
	
	protected void applyDefaultPayType() {
		// If both options were hidden there is nothing to pay with, so a non-cancelable alert
		// closes the page on OK.
		if ((findViewById(R.id.btnPayAlipay).getVisibility() == View.GONE) && (findViewById(R.id.btnPayWeiXin).getVisibility() == View.GONE)) {
			showAlert(OrderPayNewActivity.this,
					getString(R.string.Title_OrderPayNew),
					getString(R.string.OrderPayNew_NoOnlinePay),
					false, true);
		} else {
			if (selectedPayName.length() <= 0) { // 若没有指定默认支付方式，则默认支付宝支付
				selectedPayName = getString(R.string.OrderPayNew_PayAlipayHint1);
			}
			// Example: the server defaults to WeChat but marks it unusable, so WeChat is GONE and
			// the Alipay checkbox is checked if Alipay is visible.
			if ((findViewById(R.id.btnPayWeiXin).getVisibility() == View.VISIBLE) 
					&& selectedPayName.equals(getString(R.string.OrderPayNew_PayWeiXinHint1))) {
				weixinCheckBox.setChecked(true);
			} else if (findViewById(R.id.btnPayAlipay).getVisibility() == View.VISIBLE) {
				alipayCheckBox.setChecked(true);
			}
		}
	}

	/**
	 * 提交支付数据
	 * 
	 * @param payType
	 */
	@SuppressLint("DefaultLocale")
	protected void submitPay(int payType) {
		// Posts "setOrderPay" with the order ids; the response carries the trade token for the
		// chosen SDK.
		HandlerThread handlerThd = new HandlerThread(this, true);
		handlerThd.setCallback(new HandlerThread.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject result) throws Exception {
				String mTn = ""; // 支付交易号
				// An empty returnData string means no token came back, so the generic pay error is
				// shown.
				if (result.getString("returnData").length() > 0) {
					mTn = result.getJSONObject("returnData").getString("tn");
					
					// The SDK is chosen by which checkbox is checked when the response arrives,
					// not by the payType argument.
					if (weixinCheckBox.isChecked()) { // 微信支付
						launchWeixinPay(mTn);
					} else if (alipayCheckBox.isChecked()) { // 支付宝支付
						launchAlipayPay(mTn);
					} else {
						showAlert(OrderPayNewActivity.this,
								getString(R.string.Title_OrderPayNew),
								getString(R.string.OrderPayNew_OrderPayErr1),
								true, false);
					}
				} else {
					showAlert(OrderPayNewActivity.this,
							getString(R.string.Title_OrderPayNew),
							getString(R.string.OrderPayNew_OrderPayErr1),
							true, false);
				}
			}

			@Override
			public void onFailure(int errorCode, int httpRspStatusCode,
					String errorMsg) {
				// Code 1 shows the generic error, code 2 shows the server's own message, and any
				// other code shows a toast only when a message is present; none of these alerts
				// finish the page.
				if (errorCode == 1) {
					showAlert(OrderPayNewActivity.this,
							getString(R.string.Title_OrderPayNew),
							getString(R.string.OrderPayNew_OrderPayErr1),
							true, false);
				} else if (errorCode == 2) {
					showAlert(OrderPayNewActivity.this,
							getString(R.string.Title_OrderPayNew), errorMsg,
							true, false);
				} else {
					if (errorMsg.length() > 0) {
						Toast.makeText(OrderPayNewActivity.this, errorMsg,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		JSONObject requestData = new JSONObject();
		try {
			requestData.put("userKey", Constants.userToken);
			// Sent as the string "1" or "2", matching the values passed from onConfirmPay.
			requestData.put("payType", String.valueOf(payType)); // 支付方式(1.微信支付，2.支付宝支付)
			JSONArray orderListArr = new JSONArray(); // ：待支付的订单号列表
			for (int i = 0; i < orders.size(); i++) {// 订单号
				orderListArr.put(orders.get(i).get("id"));
			}
			requestData.put("orderList", orderListArr);
			requestData.put("devSerial", CommonUtils.getDeviceMacAddress(this)); // 手机串号（后台记录）
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handlerThd.request(true, "setOrderPay", requestData.toString(),
				getString(R.string.OrderPayNew_PayWaitting));
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only checking a box clears the other; unchecking leaves both unchecked, and the nested
		// setChecked(false) re-enters here with isChecked false, so nothing loops.
		switch (buttonView.getId()) {
		case R.id.chkPayAlipay:
			if (isChecked) {
				weixinCheckBox.setChecked(false);
			}
			break;

		case R.id.chkPayWeixin:
			if (isChecked) {
				alipayCheckBox.setChecked(false);
			}
			break;
			
		default:
			break;
		}
	}

	/**
	 * 点击"确认支付"按钮
	 */
	private void onConfirmPay() {
		// An option counts only when its button is visible and its box is checked; with neither,
		// the user is told to pick a pay type.
		if ((findViewById(R.id.btnPayWeiXin).getVisibility() == View.VISIBLE)
				&& weixinCheckBox.isChecked()) {
			// 先判断手机中是否安装了微信，没有安装微信，则提示
			if (wxApi.isWXAppInstalled() 
					&& wxApi.getWXAppSupportAPI() > 570425345) {
				// Reached only when WeChat is installed and reports an API level above the
				// required threshold; otherwise an alert explains the problem.
				submitPay(1); // 微信支付
			} else {
				showAlert(
						OrderPayNewActivity.this,
						getString(R.string.Title_OrderPayNew),
						getString(R.string.OrderPayNew_WxLoadErr),
						true, false);
			}
		} else if ((findViewById(R.id.btnPayAlipay).getVisibility() == View.VISIBLE)
				&& alipayCheckBox.isChecked()) {
			submitPay(2); // 支付宝支付
		} else {
			showAlert(
					OrderPayNewActivity.this,
					getString(R.string.Title_OrderPayNew),
					getString(R.string.OrderPayNew_NoPayTypeHint),
					true, false);
		}
	}

	/**
	 * 发送轮询检查的请求
	 */
	private void queryOrderStatus() {
		// Sends one "getOrderPayStatus" request; further requests are only chained from
		// scheduleRetry.
		HandlerThread handlerThd = new HandlerThread(this, true);
		handlerThd.setCallback(new HandlerThread.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject result) throws Exception {
				JSONObject returnData;
				JSONArray orderList;
				JSONObject tmpJSONObj;
				boolean allOk = true;

				if (result.getString("returnData").length() > 0) {
					returnData = result.getJSONObject("returnData");
					if (returnData.getString("orderList").length() > 0) {
						orderList = returnData.getJSONArray("orderList");
						if (orderList.length() > 0) {
							for (int i = 0; i < orderList.length(); i++) {
								tmpJSONObj = (JSONObject) orderList.opt(i);
								// Once one order reports false, allOk stays false; example:
								// statuses true, false, true give false and another retry.
								if (allOk) {
									allOk = tmpJSONObj.getBoolean("status");
								}
							}

							if (allOk) {
								// Pushing pollCount to the cap also stops pollRunnable from
								// rescheduling itself.
								pollCount = maxPollCount; // 设置为最大次数
								if (loadingDialog != null) {
									loadingDialog.dismiss();
								}
								finishPay(1);
								return;
							}
						}
					}
				}

				// An empty returnData, an empty orderList or any unpaid order all lead to another
				// try.
				scheduleRetry();
			}

			@Override
			public void onFailure(int errorCode, int httpRspStatusCode,
					String errorMsg) {
				scheduleRetry();
			}
			
			private void scheduleRetry() {
				// A response can arrive after the activity is destroyed; returning here avoids
				// posting work or dialogs for it.
				if (isDestroyed()) {
					return;
				}
				// This method never changes pollCount; pollRunnable advances it, so retries
				// continue until about 15 one-second ticks have passed.
				if (pollCount < maxPollCount) {
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							queryOrderStatus();
						}
					}, pollIntervalMs);
				} else {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					// The timeout dialog cannot be cancelled, and its OK button ends the page with
					// orderOk "0".
					new MyAlertDialog.Builder(OrderPayNewActivity.this)
					.setTitle(getString(R.string.Title_OrderPayNew))
					.setMessage(getString(R.string.OrderPayNew_GetPayStatusErr))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.Alert_Ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finishPay(0);
								}
							})
					.show();
				}
			}
		});

		JSONObject requestData = new JSONObject();
		try {
			requestData.put("userKey", Constants.userToken);
			JSONArray orderListArr = new JSONArray(); // ：待支付的订单号列表
			for (int i = 0; i < orders.size(); i++) {// 订单号
				orderListArr.put(orders.get(i).get("id"));
			}
			requestData.put("orderList", orderListArr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// No loading hint is passed because startPolling's progress dialog already covers the
		// screen.
		handlerThd.request(false, "getOrderPayStatus", requestData.toString());
	}

	/**
	 * 提示信息
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param cancelable
	 * @param finishOnOk
	 */
	private void showAlert(final Context context, String title, String message,
			Boolean cancelable, final Boolean finishOnOk) {
		// When finishOnOk is true, context is cast to Activity and finished, so callers must pass
		// an Activity; every caller here passes this one.
		new MyAlertDialog.Builder(OrderPayNewActivity.this)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(cancelable)
				.setPositiveButton(getString(R.string.Alert_Ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (finishOnOk) {
									((Activity)context).finish();
								}
							}
						}).show();
	}

	/**
	 * 后退事件
	 */
	@Override
	public void onBackPressed() {
		// Unlike the title bar's back button, the hardware back button leaves at once without
		// asking.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	// 轮询计数
	Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (pollCount < maxPollCount) {
					uiHandler.postDelayed(this, pollIntervalMs);
					pollCount++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * 启动轮询查询支付状态
	 */
	private void startPolling() {
		// The progress dialog is created once and reused if polling starts again.
		if (loadingDialog == null) {
			loadingDialog = DialogCustomProgress.create(OrderPayNewActivity.this);
			loadingDialog.setLoadHint(getString(R.string.OrderPayNew_GetPayStatus));
		}
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();
		// 轮询方式
		pollCount = 0;
		uiHandler.postDelayed(pollRunnable, pollIntervalMs);
		queryOrderStatus();
	}

	/**
	 * 支付结束
	 * 
	 * @param orderOk
	 *            订单支付成功
	 */
	private void finishPay(int orderOk) {
		// Logs a statistics event labelled with the app's channel metadata on every finish,
		// whether the orders are paid or polling timed out.
		StatService.onEvent(OrderPayNewActivity.this, "OrderPay", CommonUtils.getMetaDataString(this, "BaiduMobAd_CHANNEL"), 1);
		if (orderOk == 1) {
			CommonUtils.showToast(this, getString(R.string.OrderPayNew_PayOkHint));
		}
		Bundle bundle = new Bundle();
		bundle.putString("orderOk", String.valueOf(orderOk));
		// The result reuses the launching intent with an "orderOk" string extra of "1" for paid
		// and "0" for timed out.
		setResult(RESULT_OK, getIntent().putExtras(bundle));
		finish();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler wxResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The error text may be null, which decides between the generic alert and the detailed
			// toast below.
			String errStr = (String) msg.obj; // 错误信息

			// what carries the WeChat result code; 0 is the SDK's success code, and codes other
			// than the three cases here are ignored.
			switch (msg.what) {
			// 支付完成回调
			case 0:
				startPolling(); // 启动轮询查询支付状态
				break;
			case BaseResp.ErrCode.ERR_COMM:
				if (errStr == null) {
					showAlert(OrderPayNewActivity.this,
							getString(R.string.Title_OrderPayNew),
							getString(R.string.OrderPayNew_WxOtherErr),
							true, false);
				} else {
					Toast.makeText(OrderPayNewActivity.this,
							getString(R.string.OrderPayNew_WxPayErrHint)
									+ errStr, Toast.LENGTH_LONG).show();
				}
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				Toast.makeText(OrderPayNewActivity.this,
						getString(R.string.OrderPayNew_WxPayCancelHint),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * 微信支付跳转
	 * 
	 * @param tradeNo
	 */
	void launchWeixinPay(String tradeNo) {
		try {
			// tradeNo must be JSON with the signed request fields; a missing field throws, is only
			// printed, and no request is sent.
			JSONObject jsonObject = new JSONObject(tradeNo);
			PayReq req = new PayReq();
			req.appId = jsonObject.getString("appid");
			req.partnerId = jsonObject.getString("partnerid");
			req.prepayId = jsonObject.getString("prepayid");
			req.nonceStr = jsonObject.getString("noncestr");
			req.timeStamp = jsonObject.getString("timestamp");
			req.packageValue = jsonObject.getString("package");
			req.sign = jsonObject.getString("sign");
			req.extData = "app data";
			wxApi.sendReq(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler alipayResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case alipayResultWhat:
				String resultInfo = ""; // 错误说明
				String resultStatus = ""; // 交易状态

				// 判断resultStatus 为“9000”则代表支付成功
				@SuppressWarnings("unchecked")
				Map<String, String> resultObj = (Map<String, String>) msg.obj;
				
				Set<String> keySet = resultObj.keySet();
				// Only the "resultStatus" and "memo" entries are read; if a key is absent its
				// value stays empty.
				for (String key : keySet) {  
					if (TextUtils.equals(key, "resultStatus")) {
						resultStatus = resultObj.get(key);
					} else if (TextUtils.equals(key, "memo")) {
						resultInfo = resultObj.get(key);
					}
				}
				
				if (TextUtils.equals(resultStatus, "9000")) {
					startPolling(); // 启动轮询查询支付状态
				} else {
					// 判断resultStatus 非“9000”则代表错误，根据结果提示错误
					if (resultInfo.length() <= 0) {
						showAlert(OrderPayNewActivity.this,
								getString(R.string.Title_OrderPayNew),
								getString(R.string.OrderPayNew_AlipayOtherErr),
								true, false);
					} else {
						Toast.makeText(OrderPayNewActivity.this,
								getString(R.string.OrderPayNew_PayErrAlipayHint)
										+ resultInfo + "(" + resultStatus + ")",
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * A compile-time constant, so it can serve as the case label in the handler declared above it.
	 */
	private static final int alipayResultWhat = 102;
	
	/**
	 * 跳转到支付宝
	 * 
	 * @param tradeNo
	 */
	private void launchAlipayPay(final String tradeNo) {
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// payV2 blocks until the Alipay flow returns, which is why it runs on a new thread
				// and posts its result map back through alipayResultHandler.
				PayTask alipay = new PayTask(OrderPayNewActivity.this);
				Map<String, String> result = alipay.payV2(tradeNo, true);
				
				Message msg = new Message();
				msg.what = alipayResultWhat;
				msg.obj = result;
				alipayResultHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

}
