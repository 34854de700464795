/*
 * Shows the account screen: a header with avatar and name, five order-status badges, and entry
 * buttons that open other screens. onCreate wires views and listeners. onResume calls
 * refreshUserInfo for the current Constants.loginOk and, when logged in, loadOrderStats, whose
 * network callback stores the five counts and updates the badges. The counts and orderCountsLoaded
 * fields are shared by both methods, so refreshUserInfo can redraw badges from the last successful
 * response without a new request. While logged out, every click routed through onClick and the
 * name tap open LoginActivity, and onActivityResult redraws the header when login or settings
 * return RESULT_OK.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.GlideUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.MyActivity;
import com.qh.widget.MyChangeScrollView;
import com.qh.yyw.util.ServiceHelper;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MineActivity extends MyActivity {

	private ImageView userPhotoView;
	private TextView userNameView;
	private SmartRefreshLayout refreshLayout;
	private MyChangeScrollView scrollView;
	/**
	 * Set only by a successful getOrderStatistics callback; until then refreshUserInfo hides all
	 * five badges instead of showing the zero defaults.
	 */
	private boolean orderCountsLoaded = false; // 标志订单数量是否有有效值了
	/**
	 * Last counts received. Each is overwritten only when its key is present in returnData, so a
	 * key missing from a later response keeps the older value.
	 */
	private int payCount = 0, sendCount = 0, receiveCount = 0, scoreCount = 0, refundCount = 0;
	private TextView payCountView,sendCountView, receiveCountView, scoreCountView, refundCountView;
	private RelativeLayout titleLayout;

	/**
	 * Request codes for onActivityResult; both lead to the same header redraw.
	 */
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_SETTING = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine);

		showTitle(R.string.Title_Mine).setTextColor(0xFFFFFFFF);
		showMsgTitleBar();

		ImageButton leftButtom = (ImageButton) findViewById(R.id.btnLeftButton);
		leftButtom.setImageResource(R.mipmap.icon_mine_setting);
		leftButtom.setVisibility(View.VISIBLE);
		leftButtom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {  // 跳转到设置页
				CommonUtils.startActivityForResultWithExtras(MineActivity.this,
						SettingActivity.class, REQUEST_SETTING, new BasicNameValuePair[0]);
			}
		});

		titleLayout = (RelativeLayout) findViewById(R.id.layTitle);
		// The title bar gets a transparent background and a margin equal to the status-bar height,
		// and its own title view is hidden; scrollView drives its look while scrolling.
		titleLayout.setBackgroundColor(getResources().getColor(R.color.nil));
		int statusBarH = CommonUtils.getStatusBarHeight(this);
		CommonUtils.setViewMargins(titleLayout, 0, 0, statusBarH, 0);
		findViewById(R.id.viewTitle).setVisibility(View.GONE);

		refreshLayout = (SmartRefreshLayout)findViewById(R.id.refreshLayout);
		// Only pull-to-refresh is used, and load-more is off in every mode. Refresh is allowed
		// only while logged in, and refreshUserInfo resets this flag each time it runs.
		refreshLayout.setEnableLoadmore(false);
		refreshLayout.setEnableAutoLoadmore(false);
		refreshLayout.setEnableLoadmoreWhenContentNotFull(false);
		refreshLayout.setEnableRefresh(Constants.loginOk);
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshLayout refreshLayout) {
				// Each pull issues a new getOrderStatistics request.
				loadOrderStats();
			}
		});

		userPhotoView = (ImageView) findViewById(R.id.ivUserPhoto);
		userPhotoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		scrollView = (MyChangeScrollView) findViewById(R.id.scrollView1);
		scrollView.setupTitleView(titleLayout);// 头部渐变联动
		scrollView.setupByWhichView(userPhotoView);// 滚动监控

		payCountView = (TextView) findViewById(R.id.txtNumPay);
		sendCountView = (TextView) findViewById(R.id.txtNumSend);
		receiveCountView = (TextView) findViewById(R.id.txtNumReceive);
		scoreCountView = (TextView) findViewById(R.id.txtNumScore);
		refundCountView = (TextView) findViewById(R.id.txtNumRefund);

		// These eleven entries share this activity's onClick, which sends each of them to login
		// first while logged out.
		findViewById(R.id.btnAllOrder).setOnClickListener(this);
		findViewById(R.id.layOrderPay).setOnClickListener(this);
		findViewById(R.id.layOrderSend).setOnClickListener(this);
		findViewById(R.id.layOrderReceive).setOnClickListener(this);
		findViewById(R.id.layOrderScore).setOnClickListener(this);
		findViewById(R.id.btnRefund).setOnClickListener(this);
		findViewById(R.id.btnMyCollect).setOnClickListener(this);
		findViewById(R.id.btnUserSafe).setOnClickListener(this);
		findViewById(R.id.btnMyReceiveAddr).setOnClickListener(this);
		findViewById(R.id.btnFeedback).setOnClickListener(this);
		findViewById(R.id.btnMyCustomer).setOnClickListener(this);

		userNameView = (TextView) findViewById(R.id.tvUserName);
		// Tapping the name opens login only while logged out; while logged in it does nothing.
		userNameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Constants.loginOk) {// 未登录则登录
					Intent it = new Intent(MineActivity.this, LoginActivity.class);
					startActivityForResult(it, REQUEST_LOGIN);
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the screen is shown, so the header follows the current Constants.loginOk
		// and the counts are fetched again on every return while logged in.
		refreshUserInfo(Constants.loginOk);

		if (Constants.loginOk) { // 登录后通过网络获取订单数据
			loadOrderStats();
		}

		// The status-bar colour is applied to MainActivity.current rather than to this activity,
		// and skipped when that reference is null.
		if (MainActivity.current != null) {
			CommonUtils.setStatusBarColor(MainActivity.current, getResources().getColor(R.color.nil), true, true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes only redraw the header from Constants.loginOk; onResume, which runs
		// after this, redraws it again and may start a stats request.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_LOGIN) {
				refreshUserInfo(Constants.loginOk);
			} else if (requestCode == REQUEST_SETTING) {
				refreshUserInfo(Constants.loginOk);
			}
		}
		super.onActivityResult(requestCode,resultCode,data);
	}

	@SuppressLint("SetTextI18n")
	private void refreshUserInfo(boolean login) {

		refreshLayout.setEnableRefresh(Constants.loginOk); // 根据登录状态设置是否可刷新

		if (login) { // 已经登录
			// Constants.imageUrl must be non-null here, since equals is called on it; an empty URL
			// falls back to the bundled placeholder image.
			if (!Constants.imageUrl.equals("")) {
				GlideUtils.loadCircleImage(this, Constants.imageUrl, userPhotoView);
			} else {
				GlideUtils.loadCircleResImage(this, R.mipmap.user_no_image, userPhotoView);
			}

			// 显示名称
			if (Constants.dispName.length() > 0) {
				userNameView.setText(Constants.dispName);
			} else {
				userNameView.setText(Constants.userName);
			}

			LinearLayout layUser = (LinearLayout) findViewById(R.id.layUserCenter);
			layUser.setVisibility(View.VISIBLE);

			// Each badge hides at zero or below and caps its text: 5 shows "5", 99 shows "99", 150
			// shows "99+".
			if (orderCountsLoaded) { // 根据有效数据设置 订单角标
				payCountView.setVisibility((payCount > 0) ? View.VISIBLE : View.GONE);
				payCountView.setText((payCount > 99) ? "99+" : "" + payCount);
				sendCountView.setVisibility((sendCount > 0) ? View.VISIBLE : View.GONE);
				sendCountView.setText((sendCount > 99) ? "99+" : "" + sendCount);
				receiveCountView.setVisibility((receiveCount > 0) ? View.VISIBLE : View.GONE);
				receiveCountView.setText((receiveCount > 99) ? "99+" : "" + receiveCount);
				scoreCountView.setVisibility((scoreCount > 0) ? View.VISIBLE : View.GONE);
				scoreCountView.setText((scoreCount > 99) ? "99+" : "" + scoreCount);
				refundCountView.setVisibility((refundCount > 0) ? View.VISIBLE : View.GONE);
				refundCountView.setText((refundCount > 99) ? "99+" : "" + refundCount);
			} else { // 隐藏订单角标
				payCountView.setVisibility(View.GONE);
				sendCountView.setVisibility(View.GONE);
				receiveCountView.setVisibility(View.GONE);
				scoreCountView.setVisibility(View.GONE);
				refundCountView.setVisibility(View.GONE);
			}

			findViewById(R.id.lineFavorite).setVisibility(View.VISIBLE); // 显示 我的喜欢 收藏按钮

		} else { // 未登录
			// While logged out, scroll tracking moves from the avatar to the whole personal_header
			// layout. The logged-in branch does not call setupByWhichView, so that layout stays
			// the tracked view afterwards.
			RelativeLayout layPersonalHeader = (RelativeLayout)findViewById(R.id.personal_header);
			scrollView = (MyChangeScrollView) findViewById(R.id.scrollView1);
			scrollView.setupTitleView(titleLayout);
			scrollView.setupByWhichView(layPersonalHeader);

			GlideUtils.loadCircleResImage(this, R.mipmap.user_no_login, userPhotoView);
			userNameView.setText(getString(R.string.Mine_login));

			// 隐藏订单角标
			payCountView.setVisibility(View.GONE);
			sendCountView.setVisibility(View.GONE);
			receiveCountView.setVisibility(View.GONE);
			scoreCountView.setVisibility(View.GONE);
			refundCountView.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends getOrderStatistics with the user token through HandlerThread. The callback fills the
	 * counts and badges, and both callback paths end a running pull-refresh.
	 */
	private void loadOrderStats() {
		HandlerThread thread = new HandlerThread(this, true);
		thread.setCallback(new HandlerThread.ResponseCallback() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onSuccess(JSONObject jsonResponse) throws Exception {
				// returnData is read as a string only to test that it is non-empty. A missing key,
				// or a value that is not an object, throws out of onSuccess before the last two
				// lines run.
				if (jsonResponse.getString("returnData").length() > 0) {
					JSONObject jsonData = jsonResponse.getJSONObject("returnData");
					// Each key is optional; a missing one leaves that count and its badge
					// untouched.
					if (jsonData.has("numsPay")) {
						payCount = jsonData.getInt("numsPay");
						payCountView.setVisibility((payCount > 0) ? View.VISIBLE : View.GONE);
						payCountView.setText((payCount > 99) ? "99+" : "" + payCount);
					}
					if (jsonData.has("numsSend")) {
						sendCount = jsonData.getInt("numsSend");
						sendCountView.setVisibility((sendCount > 0) ? View.VISIBLE : View.GONE);
						sendCountView.setText((sendCount > 99) ? "99+" : "" + sendCount);
					}
					if (jsonData.has("numsReceive")) {
						receiveCount = jsonData.getInt("numsReceive");
						receiveCountView.setVisibility((receiveCount > 0) ? View.VISIBLE : View.GONE);
						receiveCountView.setText((receiveCount > 99) ? "99+" : "" + receiveCount);
					}
					if (jsonData.has("numsScore")) {
						scoreCount = jsonData.getInt("numsScore");
						scoreCountView.setVisibility((scoreCount > 0) ? View.VISIBLE : View.GONE);
						scoreCountView.setText((scoreCount > 99) ? "99+" : "" + scoreCount);
					}
					if (jsonData.has("numsRefund")) {
						refundCount = jsonData.getInt("numsRefund");
						refundCountView.setVisibility((refundCount > 0) ? View.VISIBLE : View.GONE);
						refundCountView.setText((refundCount > 99) ? "99+" : "" + refundCount);
					}
				}
				// Set even when returnData is empty, so later redraws show the stored counts,
				// which stay zero if no response has filled them.
				orderCountsLoaded = true;
				refreshLayout.finishRefresh();
			}

			@Override
			public void onFailure(int nErrCode, int nRetCode, String strMsg) {
				// Only a non-empty message is shown; strMsg must not be null.
				if (strMsg.length() > 0) {
					Toast.makeText(MineActivity.this, strMsg, Toast.LENGTH_LONG).show();
				}
				refreshLayout.finishRefresh();
			}
		});

		// The request body is a JSON string holding only the user token.
		JSONObject jsonParam = new JSONObject();
		try {
			jsonParam.put("userKey", Constants.userToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		thread.request(false, "getOrderStatistics", jsonParam.toString());
	}

	@Override
	public void onClick(View v) {

		// While logged out, any registered entry opens LoginActivity with REQUEST_LOGIN instead of
		// its own target.
		if (!Constants.loginOk) {// 未登录则登录

			Intent it = new Intent(this, LoginActivity.class);
			startActivityForResult(it, REQUEST_LOGIN);

		} else {
			switch (v.getId()) {

				// The five order entries differ only in the integer filter extra, 0 to 4, passed
				// to OrderListActivity.
				case R.id.btnAllOrder: { // 全部订单
					Intent it = new Intent(this, OrderListActivity.class);
					it.putExtra("filter", 0);
					startActivity(it);
					break;
				}
				case R.id.layOrderPay: { // 待付款订单
					Intent it = new Intent(this, OrderListActivity.class);
					it.putExtra("filter", 1);
					startActivity(it);
					break;
				}
				case R.id.layOrderSend: { // 待发货
					Intent it = new Intent(this, OrderListActivity.class);
					it.putExtra("filter", 2);
					startActivity(it);
					break;
				}
				case R.id.layOrderReceive: { // 待收货
					Intent it = new Intent(this, OrderListActivity.class);
					it.putExtra("filter", 3);
					startActivity(it);
					break;
				}
				case R.id.layOrderScore: { // 待评价
					Intent it = new Intent(this, OrderListActivity.class);
					it.putExtra("filter", 4);
					startActivity(it);
					break;
				}
				case R.id.btnRefund: { // 退货/退款

					Intent it = new Intent(this, RefundListActivity.class);
					startActivity(it);
					break;
				}
				case R.id.btnMyCollect: { // 我的喜欢

					// The extra "type" is a String "1" here but an int 1 for the address screen
					// below.
					Intent it = new Intent(this, FavoriteFragmentActivity.class);
					it.putExtra("type", "1");
					startActivity(it);
					break;
				}
				case R.id.btnUserSafe: { // 修改用户信息、修改密码

					Intent it = new Intent(this, AccountCenterActivity.class);
					startActivity(it);
					break;
				}
				case R.id.btnMyReceiveAddr: { // 收货地址

					Intent it = new Intent(this, AddressSelActivity.class);
					it.putExtra("type", 1);
					startActivity(it);
					break;
				}
				case R.id.btnFeedback: { // 意见反馈

					CommonUtils.startActivity(this,FeedbackActivity.class);
					break;
				}
				case R.id.btnMyCustomer: { // 客服

					ServiceHelper.openCustomerService(this);
					break;
				}
			}

		}
	}
}
