/*
 * Shows one order's detail screen for the id passed in the intent. It sends "getOrderDetail" and
 * "getOrderTransit" at the same time and rebuilds views from each response. The two replies can
 * arrive in either order, so flags set by both callbacks decide when the transit row may appear.
 * bindOrderDetail turns the clamped order status into the countdown line, product rows, memo area
 * and a pair of action buttons. Those buttons hand off to OrderActions using the id, number, time
 * and product JSON kept in fields. A main-thread Handler redraws the countdown every second until
 * a rebind or onDestroy removes it.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.GlideUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.MyActivity;
import com.qh.yyw.util.MemoInputDialog;
import com.qh.yyw.util.OrderActions;
import com.braberia.cloud.UserInfoEntity;
import com.braberia.cloud.UserInfoManager;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单明细
 */
public class OrderDetailActivity extends MyActivity {
	/**
	 * Read from the "orderId" intent extra and sent with every request; getStringExtra returns
	 * null when the extra is absent, which replaces this empty default.
	 */
	private String orderId = "";
	private String orderNo = "";
	/**
	 * Holds orderTime already formatted by CommonUtils.formatTimestamp; the finished-order branch
	 * parses it back with "yyyy/MM/dd HH:mm:ss", and the score action receives it unchanged.
	 */
	private String orderTime = "";
	/**
	 * Raw "productList" string from the last detail response, passed unchanged to the transit,
	 * refund and score actions.
	 */
	private String productListJson = "";
	private String firstProductTitle = "";
	private double orderMoney = 0;
	/**
	 * Stays -1 until the first detail response arrives; afterwards holds the clamped status that
	 * the countdown runnable checks on each tick.
	 */
	private int orderStatus = -1;
	/**
	 * Formatted time that the countdown text is measured against; it is set only for the three
	 * statuses that start the countdown, and the more menu also passes it to delayReceiveTime.
	 */
	private String countdownTime;

	/**
	 * One string map per product entry, cleared and refilled on every bind whose product list is
	 * non-empty.
	 */
	private List<Map<String, String>> productItems = null;
	private TextView countdownText;
	private TextView goodsTotalText;
	private TextView totalMoneyText;
	private PopupWindow orderMorePopup;

	// 请求线程
	private HandlerThread requestThread = null;
	private LayoutInflater inflater = null;
	private LinearLayout productListLayout = null;
	private SmartRefreshLayout refreshLayout = null;
	private String buyMemo = "";
	private TextView memoText;

	private RelativeLayout transitLayout = null;

	/**
	 * Set true by the transit and detail responses respectively and reset by pull-to-refresh;
	 * updateTransitVisibility needs both.
	 */
	private boolean transitLoaded = false;
	private boolean orderLoaded = false;

	/**
	 * With transitContext, holds the first transit entry; both keep their earlier values when a
	 * later response carries an empty array.
	 */
	private String transitTime = "";

	private String transitContext = "";


	// 订单状态
	private static final int STATUS_WAIT_PAY = 1;
	private static final int STATUS_WAIT_SEND = 2;
	private static final int STATUS_WAIT_RECEIVE = 3;
	private static final int STATUS_FINISHED = 4;
	private static final int STATUS_CLOSED = 5;

	// 最大备注字数
	private static final int MAX_MEMO_LENGTH = 200;

	/**
	 * Wires the views and the shared detail request thread, then fires the transit and detail
	 * requests without waiting for either.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		this.showBackTitle(R.string.Title_OrderDetail);
		showCustomMenuTitle(null, null);

		Intent intent = getIntent();
		this.orderId = intent.getStringExtra("orderId");

		this.inflater = LayoutInflater.from(this);

		productItems = new ArrayList<>();
		// 商品列表
		productListLayout = (LinearLayout) findViewById(R.id.layProductList);
		countdownText = (TextView) findViewById(R.id.last_time);
		goodsTotalText = (TextView) findViewById(R.id.tvSumGoods);
		totalMoneyText = (TextView) findViewById(R.id.tvFactAllMoney);
		transitLayout = (RelativeLayout) findViewById(R.id.layTransit);
		// The listener reads the fields at tap time, so it uses the orderNo and product JSON from
		// the latest bind.
		transitLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderActions.startOrderTransit(OrderDetailActivity.this, OrderDetailActivity.this.orderId, OrderDetailActivity.this.orderNo, OrderDetailActivity.this.productListJson);
			}
		});

		refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
		refreshLayout.setEnableLoadmore(false);
		refreshLayout.setEnableAutoLoadmore(false);
		refreshLayout.setEnableLoadmoreWhenContentNotFull(false);
		// Both flags are cleared before reloading so that whichever new response returns first
		// cannot show the transit row by itself.
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshLayout refreshlayout) {

				transitLoaded = false;
				loadTransit();
				orderLoaded = false;
				loadOrderDetail();
			}
		});

		final TextView buyAgain = (TextView) (findViewById(R.id.btnBuyAgain));
		buyAgain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderActions.buyAgain(OrderDetailActivity.this, orderId);
			}
		});

		// Bound to the loading overlay and reused for every detail request, including reloads from
		// onActivityResult; its callback is the only caller of bindOrderDetail, and it is also
		// handed to confirmReceive and delayReceiveTime.
		requestThread = new HandlerThread(OrderDetailActivity.this, true);
		requestThread.bindLoadingView((FrameLayout) findViewById(R.id.layAll),
				(RelativeLayout) findViewById(R.id.layDispAll));
		requestThread.setCallback(new HandlerThread.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject jsonMsg) throws Exception {
				// The refresh indicator is stopped here and in onFailure; the transit request
				// never stops it.
				refreshLayout.finishRefresh();

				bindOrderDetail(jsonMsg);
			}

			@Override
			public void onFailure(int code, int sub_code, String sub_msg) {
				// Only non-empty server messages are toasted; the refresh still finishes either
				// way.
				if (sub_msg.length() > 0) {
					Toast.makeText(OrderDetailActivity.this, sub_msg, Toast.LENGTH_LONG).show();
				}

				refreshLayout.finishRefresh();
			}
		});

		loadTransit();

		// 加载订单详情
		loadOrderDetail();
	}

	/**
	 * Each call builds its own HandlerThread with no loading view bound, so it runs alongside the
	 * detail request. "returnData.data" is a string holding a JSON array, and only its first
	 * element is read. A failure does nothing, which leaves transitLoaded false and the row
	 * hidden.
	 */
	private void loadTransit(){
		HandlerThread handler = new HandlerThread(OrderDetailActivity.this, true);
		handler.setCallback(new HandlerThread.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject jsonMsg) throws Exception {

				JSONObject jsonReturnData =jsonMsg.getJSONObject("returnData");

				// transitLoaded becomes true whenever "data" exists, even for an empty array; in
				// that case the context and time from an earlier load stay in place.
				if(jsonReturnData.has("data")){

					JSONArray array = new JSONArray(jsonReturnData.getString("data"));

					if(array.length() > 0){

						JSONObject obj = (JSONObject)array.opt(0);

						OrderDetailActivity.this.transitContext = ((JSONObject)array.opt(0)).getString("context");
						OrderDetailActivity.this.transitTime = CommonUtils.formatTimestamp(((JSONObject)array.opt(0)).getLong("time"));
					}

					OrderDetailActivity.this.transitLoaded = true;

					updateTransitVisibility();

				}
			}

			@Override
			public void onFailure(int code, int sub_code, String sub_msg) {
			}
		});

		// A JSONException from put is only logged, so the request still goes out with whatever
		// keys were added.
		JSONObject jsonRequest = new JSONObject();

		try {

			jsonRequest.put("userKey", Constants.userToken);
			jsonRequest.put("orderId", orderId);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		handler.requestWithLoading(false, "getOrderTransit", jsonRequest.toString());
	}

	/**
	 * Called from both response callbacks, so the row appears after whichever response arrives
	 * second. For example, if the transit reply comes first with text, nothing shows until the
	 * detail reply sets orderLoaded. An empty context or time keeps the row hidden.
	 */
	private void updateTransitVisibility(){
		if(transitLoaded && orderLoaded && this.transitContext.length() > 0 && this.transitTime.length() > 0){
			transitLayout.setVisibility(View.VISIBLE);

			((TextView) this.findViewById(R.id.tvTransitContext)).setText(this.transitContext);
			((TextView) this.findViewById(R.id.tvTransitTime)).setText(this.transitTime);

		}else{

			transitLayout.setVisibility(View.GONE);

		}
	}

	// 请求订单详情
	protected void loadOrderDetail() {
		// 拼装发送数据
		JSONObject jsonRequest = new JSONObject();

		// As in loadTransit, a failed put is only logged. Passing true here shows the loading
		// views bound in onCreate.
		try {

			jsonRequest.put("userKey", Constants.userToken);
			jsonRequest.put("orderId", orderId);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		requestThread.requestWithLoading(true, "getOrderDetail", jsonRequest.toString());
	}

	/**
	 * Created on the thread that constructs the activity, which is the main thread, so the
	 * runnable can update views directly.
	 */
	Handler handler = new Handler();
	/**
	 * Each run redraws the text from countdownTime and reschedules itself one second later, so it
	 * runs until stopCountdown removes it. STATUS_WAIT_SEND formats the difference with the false
	 * flag into OrderTimeDisp; the other countdown statuses use the true flag and CountdownDisp.
	 */
	private Runnable countdownRunnable = new Runnable() {
		@Override
		public void run() {
			if(orderStatus == STATUS_WAIT_SEND){
				countdownText.setText(String.format(getString(R.string.OrderDetail_OrderTimeDisp),
						CommonUtils.formatTimeDifference(false, countdownTime)));
			}else{
				countdownText.setText(String.format(getString(R.string.OrderDetail_CountdownDisp),
						CommonUtils.formatTimeDifference(true, countdownTime)));
			}

			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Removing pending posts first keeps a single chain alive; without it each call would add
	 * another self-reposting chain and multiply the updates per second.
	 */
	private void startCountdown() {
		stopCountdown();
		handler.post(countdownRunnable);
	}

	// 停止倒计时
	private void stopCountdown() {
		handler.removeCallbacks(countdownRunnable);
	}

	/**
	 * Removes the self-reposting runnable, which holds a reference to this activity and would
	 * otherwise keep running after destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopCountdown();
	}

	// 订单详情数据加载
	@SuppressLint({"SetTextI18n", "InflateParams", "SimpleDateFormat"})
	protected void bindOrderDetail(JSONObject orderDetailResult) throws Exception {
		// 判断返回的数据是否有数据;
		String orderDetailReturnData = orderDetailResult.getString("returnData");

		// Rebuilds every section from "returnData"; if that value reads as an empty string,
		// nothing is changed. Most rows are hidden or reset before each status branch enables only
		// what applies, so rebinding with a new status leaves no stale rows.
		if (orderDetailReturnData.length() > 0) {
			JSONObject jsonOrderDetail = orderDetailResult.getJSONObject("returnData");

			int orderStatusValue = CommonUtils.toIntOrZero(jsonOrderDetail.getString("orderStatus"));
			// Statuses outside 1 to the length of strOrderStatusHint are clamped to that length.
			// With a five-entry array, a missing or non-numeric status read as 0 becomes 5, which
			// is STATUS_CLOSED.
			if ((orderStatusValue < 1) || (orderStatusValue > getResources().getStringArray(R.array.strOrderStatusHint).length)) {
				orderStatusValue = getResources().getStringArray(R.array.strOrderStatusHint).length;
			}

			this.orderStatus = orderStatusValue;

			// An orderScore above 0 counts as scored. A freezeStatus of "1" marks the order
			// frozen, which later hides both action buttons but leaves their container visible.
			boolean hasScored = jsonOrderDetail.getInt("orderScore") > 0;
			boolean isOrderFrozen = jsonOrderDetail.getString("freezeStatus").equals("1");

			// Setting the flag before the rest of the binding lets a transit reply that is already
			// stored show its row right away.
			orderLoaded = true;

			updateTransitVisibility();

			// 更新订单状态
			((TextView)findViewById(R.id.txtOrderStatus)).setText(OrderActions.getOrderStatusText(this, orderStatusValue, hasScored, isOrderFrozen));
			// The time row is hidden and the countdown stopped first, and the branches below
			// switch back on only what applies. STATUS_FINISHED and STATUS_CLOSED show fixed text
			// and never restart the countdown.
			LinearLayout lastTimeLayout = (LinearLayout) findViewById(R.id.layLastTime);
			lastTimeLayout.setVisibility(View.GONE);
			stopCountdown();
			TextView tvHint = (TextView) findViewById(R.id.tvAutoHint);

			// 待付款
			// 需要处理倒计时
			if (orderStatusValue == STATUS_WAIT_PAY) {
				lastTimeLayout.setVisibility(View.VISIBLE);
				countdownTime = CommonUtils.formatTimestamp(jsonOrderDetail.getLong("confirmTime"));
				tvHint.setText(getString(R.string.OrderDetail_AutoHintClose));
				tvHint.setVisibility(View.VISIBLE);
				startCountdown();
			}
			if (orderStatusValue == STATUS_WAIT_SEND) {
				lastTimeLayout.setVisibility(View.VISIBLE);
				countdownTime = CommonUtils.formatTimestamp(jsonOrderDetail.getLong("payTime"));
				tvHint.setVisibility(View.GONE);
				startCountdown();
			}

			if (orderStatusValue == STATUS_WAIT_RECEIVE) {
				lastTimeLayout.setVisibility(View.VISIBLE);
				countdownTime = CommonUtils.formatTimestamp(jsonOrderDetail.getLong("confirmTime"));
				tvHint.setText(getString(R.string.OrderDetail_AutoHintReceive));
				tvHint.setVisibility(View.VISIBLE);
				startCountdown();
			}
			if (orderStatusValue == STATUS_CLOSED) {
				tvHint.setVisibility(View.GONE);
				// Without a closeTime key, a closed order keeps the time row hidden.
				if (jsonOrderDetail.has("closeTime")) {
					lastTimeLayout.setVisibility(View.VISIBLE);
					countdownText.setText(String.format(getString(R.string.OrderDetail_CloseHint),
							CommonUtils.formatTimestamp(jsonOrderDetail.getLong("closeTime"))));
				}
			}
			if(orderStatusValue == STATUS_FINISHED){
				tvHint.setVisibility(View.GONE);
				lastTimeLayout.setVisibility(View.VISIBLE);
				countdownText.setText(R.string.OrderDetail_OkHint);
			}

			// Stored even when empty, so the actions then receive an empty string and the product
			// block below is skipped.
			productListJson = jsonOrderDetail.getString("productList");
			// 商品清单
			if (jsonOrderDetail.getString("productList").length() > 0) {
				// One try covers the whole loop: entries added before a malformed one are kept,
				// later ones are dropped, and sorting and rendering still run.
				productItems.clear();
				try {
					JSONArray arrayFromServer = new JSONArray(productListJson);
					// 遍历订单商品
					for (int i = 0; i < arrayFromServer.length(); i++) {
						JSONObject jsonOrderProduct = (JSONObject) arrayFromServer.opt(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("id", jsonOrderProduct.getString("id"));
						map.put("itemId", jsonOrderProduct.getString("itemId"));
						map.put("title", jsonOrderProduct.getString("title"));
						map.put("image", jsonOrderProduct.getString("image"));
						// Line breaks are removed and each semicolon becomes two spaces; for
						// example "Color:Red;Size:L" becomes "Color:Red  Size:L".
						map.put("attribVal", jsonOrderProduct.getString("attribVal").replaceAll("(\r\n|\r|\n|\n\r)", "")
								.replaceAll(";", "  "));
						map.put("nums", jsonOrderProduct.getInt("nums") + "");
						map.put("money", jsonOrderProduct.getDouble("money") + "");
						map.put("refund", jsonOrderProduct.getInt("refund") + "");
						if (jsonOrderProduct.has("refundId")) {
							map.put("refundId", jsonOrderProduct.getString("refundId"));
						} else {
							map.put("refundId", "");
						}

						if (jsonOrderProduct.has("favour")) {
							map.put("favour", jsonOrderProduct.getString("favour"));
						} else {
							map.put("favour", "");
						}

						// Booleans are stored as "1"/"0" and numbers as their decimal text; a
						// missing refundId or favour is stored as an empty string, which the
						// rendering below relies on.
						map.put("cancel", jsonOrderProduct.getBoolean("cancel") ? "1" : "0");
						map.put("attribId", jsonOrderProduct.getString("attribId"));
						map.put("status", jsonOrderProduct.getBoolean("status") ? "1" : "0");
						map.put("numsAll", jsonOrderProduct.getInt("numsAll") + "");
						map.put("statusAttrib", jsonOrderProduct.getBoolean("statusAttrib") ? "1" : "0");
						productItems.add(map);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Despite its name, the comparator sorts ids in ascending string order, so equal
				// ids end up next to each other.
				Collections.sort(productItems, new IdDescComparator());
				int sumGoods = productItems.size();
				// Buyer name, phone and address are updated only inside this non-empty-products
				// block. The phone has every "--" removed, so "12--34" shows as "1234".
				if (jsonOrderDetail.has("buyName"))
					((TextView) findViewById(R.id.txtBuyName)).setText(jsonOrderDetail.getString("buyName"));
				if (jsonOrderDetail.has("buyTel"))
					((TextView) findViewById(R.id.txtBuyTel))
							.setText(jsonOrderDetail.getString("buyTel").replace("--", ""));
				if (jsonOrderDetail.has("buyAddress")) {
					((TextView) findViewById(R.id.txtBuyAddress)).setText(jsonOrderDetail.getString("buyAddress"));
				}

				// Old rows are removed first so a refresh replaces the list instead of appending
				// to it.
				productListLayout.removeAllViews();
				// 清空商品列表

				// 遍历商品，更新商品列表
				for (int i = 0; i < productItems.size(); i++) {

					// 获取商品列表项的view
					View toAddView = inflater.inflate(R.layout.layout_order_detail_goods, null);
					LinearLayout layProduct = (LinearLayout) toAddView.findViewById(R.id.layProduct);
					// The product id travels in the tag and is read when the row is tapped.
					layProduct.setTag(productItems.get(i).get("id"));
					layProduct.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(OrderDetailActivity.this, ProductDetailFragmentActivity.class);
							intent.putExtra("id", v.getTag().toString());
							startActivity(intent);
						}
					});
					productListLayout.addView(toAddView);

					// 数组中如果有重复项，不再显示
					boolean isDupl = false;
					// A row whose id matches any earlier row is still added, but its image, name
					// and price block is hidden. With ids [7, 7], for example, the second row
					// shows only its attribute, count, refund and favour lines.
					for (int j = 0; j < i; j++) {
						if (productItems.get(j).get("id").equals(productItems.get(i).get("id"))) {
							isDupl = true;
							break;
						}

					}

					// 获取控件
					RelativeLayout layDetail = (RelativeLayout) toAddView.findViewById(R.id.layDetail);
					View viewProduct = toAddView.findViewById(R.id.viewProduct);
					View viewAttribute = toAddView.findViewById(R.id.viewAttribute);

					if (!isDupl) {
						layDetail.setVisibility(View.VISIBLE);
						// The divider appears above every non-duplicate row except the first.
						if (i > 0) {
							viewProduct.setVisibility(View.VISIBLE);
						} else {
							viewProduct.setVisibility(View.GONE);
						}

						// 商品图片
						ImageView imgProduct = (ImageView) toAddView.findViewById(R.id.imgProduct);
						GlideUtils.loadImage(this, productItems.get(i).get("image"), imgProduct);

						// 商品名称
						((TextView) toAddView.findViewById(R.id.txtProductName))
								.setText(productItems.get(i).get("title"));

						// Takes the title of the first non-duplicate row; the field is never
						// cleared, so later refreshes keep the first value it got.
						if (firstProductTitle.length() <= 0) {
							firstProductTitle = productItems.get(i).get("title");
						}

						// 价格
						((TextView) toAddView.findViewById(R.id.txtPrice))
								.setText(String.format(getString(R.string.RMB_Money),
										CommonUtils.toDoubleOrZero(productItems.get(i).get("money"))));

					} else {
						layDetail.setVisibility(View.GONE);
						viewProduct.setVisibility(View.GONE);
					}

					// 商品交易状态、退款状态
					TextView tvRefundHint = (TextView) toAddView.findViewById(R.id.tvRefundHint);
					// A cancelled item shows the cancel text and gets no refund tag or click
					// listener.
					if (productItems.get(i).get("cancel").equals("1")) {
						tvRefundHint.setText(R.string.OrderDetail_ProductCancel);
						tvRefundHint.setVisibility(View.VISIBLE);
					} else {
						switch (productItems.get(i).get("refund")) {
							case "1":
								tvRefundHint.setText(R.string.OrderDetail_ProductRefundHint);
								tvRefundHint.setVisibility(View.VISIBLE);
								break;
							case "2":
								tvRefundHint.setText(R.string.OrderDetail_ProductRefundOkHint);
								tvRefundHint.setVisibility(View.VISIBLE);
								break;
							case "3":
								tvRefundHint.setText(R.string.OrderDetail_ProductRefundCloseHint);
								tvRefundHint.setVisibility(View.VISIBLE);
								break;
							default:
								tvRefundHint.setVisibility(View.GONE);
								break;
						}

						// The tag and listener are set even when the hint is hidden, but they can
						// only be tapped for refund codes 1 to 3. Request code 104 makes
						// onActivityResult reload the detail whatever result comes back.
						tvRefundHint.setTag(productItems.get(i).get("refundId"));
						tvRefundHint.setClickable(true);
						tvRefundHint.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								String refundId = v.getTag().toString();
								Intent intent = new Intent(OrderDetailActivity.this, RefundDetailActivity.class);
								intent.putExtra("id", refundId);
								startActivityForResult(intent, 104);
							}
						});
					}

					TextView tvColorSize = (TextView) toAddView.findViewById(R.id.tvColorSize);
					// The attribute text is capped at the screen width minus 162 dp when the
					// refund hint shows, or minus 82 dp when it does not. On a 1080 px screen at
					// density 3, that gives 1080 − 486 = 594 px or 1080 − 246 = 834 px.
					int reduce = 162;
					if (tvRefundHint.getVisibility() == View.GONE) {
						reduce = 82;
					}

					tvColorSize.setMaxWidth(CommonUtils.getScreenWidth(this) - CommonUtils.dpToPx(this, reduce));
					tvColorSize.setText(productItems.get(i).get("attribVal"));
					// 购买数量
					((TextView) toAddView.findViewById(R.id.txtProductNums))
							.setText(String.format(getString(R.string.OrderConfirm_ProductNumsHint),
									CommonUtils.toIntOrZero(productItems.get(i).get("nums"))));

					TextView tvFavour = (TextView) toAddView.findViewById(R.id.txtProductFavour);
					if (productItems.get(i).get("favour").length() > 0) {
						tvFavour.setText(productItems.get(i).get("favour"));
						tvFavour.setVisibility(View.VISIBLE);
					} else {
						tvFavour.setVisibility(View.GONE);
					}

				}

			}
			// 卖家
			TextView tvCompanyName = (TextView) findViewById(R.id.tvCompanyName);
			tvCompanyName.setText(jsonOrderDetail.getString("sellerDispName"));
			tvCompanyName.setTag(jsonOrderDetail.getString("sellerId"));
			tvCompanyName.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(OrderDetailActivity.this, SellerHomeActivity.class);
					intent.putExtra("id", v.getTag().toString());
					startActivity(intent);

				}
			});

			// get() followed by toString() turns non-string values into text; like getString, it
			// throws JSONException when the key is missing.
			final String sellerLoginName = jsonOrderDetail.get("sellerLoginName").toString();
			final String sellerDispName = jsonOrderDetail.getString("sellerDispName");
			final String sellerImage = jsonOrderDetail.get("sellerImage").toString();

			// 开启聊天
			LinearLayout btnSellerRong = (LinearLayout) findViewById(R.id.btnSellerRong);
			// Chat opens only for a non-empty login name. The seller is then saved locally and
			// pushed into RongIM's user cache so the chat shows the name and portrait.
			btnSellerRong.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 判断目标账号是否为空
					if (sellerLoginName.length() > 0) {
						RongIM.getInstance().startPrivateChat(OrderDetailActivity.this, sellerLoginName, sellerDispName);

						UserInfoEntity userInfoEntity = new UserInfoEntity();
						userInfoEntity.setUserId(sellerLoginName);
						userInfoEntity.setName(sellerDispName);
						userInfoEntity.setPortraitUri(sellerImage);
						if (UserInfoManager.getInstance() != null) {
							UserInfoManager.getInstance().saveUser(userInfoEntity);
						}

						UserInfo userInfo = new UserInfo(sellerLoginName, sellerDispName, Uri.parse(sellerImage));
						RongIM.getInstance().refreshUserInfoCache(userInfo);

					}
				}
			});

			final RelativeLayout orderMemoLayout = (RelativeLayout) findViewById(R.id.layOrderMemo);
			final TextView appendMemo = (TextView) findViewById(R.id.appendMessage);
			memoText = (TextView) findViewById(R.id.tvOrderMemo);

			// The add-memo link starts hidden and is shown below only for the waiting-pay and
			// waiting-send statuses.
			appendMemo.setVisibility(View.GONE);

			buyMemo = jsonOrderDetail.getString("buyMemo");


			// 点击增加备注
			appendMemo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The limit is worked out on each tap from the current buyMemo: with a
					// 150-character memo, 200 − 150 = 50 characters remain, and a 51-character
					// input is rejected with a toast.
					final int remainingChars = MAX_MEMO_LENGTH - buyMemo.length();
					MemoInputDialog memoInput = new MemoInputDialog(OrderDetailActivity.this, remainingChars);
					memoInput.show();
					memoInput.setListener(new MemoInputDialog.MemoConfirmListener() {
						@Override
						public void onConfirm(String input) {
							// The dialog is given the limit as well, but the length is checked
							// again here before the request is sent.
							if (input.length() > remainingChars) {
								Toast.makeText(OrderDetailActivity.this, "您输入留言字数已经超过限制", Toast.LENGTH_LONG).show();
							} else {
								appendMemo(input);
							}
						}
					});

				}
			});

			// An empty memo shows the MemoNone hint instead of text.
			if (buyMemo.length() > 0) {
				memoText.setText(buyMemo);
			} else {
				memoText.setHint(getString(R.string.OrderDetail_MemoNone));
			}

			// For waiting-pay and waiting-send orders the memo row always shows so a memo can be
			// added; for other statuses it shows only when a memo exists.
			if (orderStatusValue == STATUS_WAIT_PAY || orderStatusValue == STATUS_WAIT_SEND) {
				orderMemoLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.viewOrderMemo).setVisibility(View.VISIBLE);
				appendMemo.setVisibility(View.VISIBLE);
			} else {
				if (buyMemo.length() > 0) {
					orderMemoLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.viewOrderMemo).setVisibility(View.VISIBLE);

				} else {
					orderMemoLayout.setVisibility(View.GONE);
					findViewById(R.id.viewOrderMemo).setVisibility(View.GONE);
				}
			}

			// 订单号/下单时间
			if (jsonOrderDetail.has("orderNo")) {
				orderNo = jsonOrderDetail.getString("orderNo");
				((TextView) findViewById(R.id.tvOrderNo)).setText(orderNo);
				((TextView) findViewById(R.id.copy)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						ClipData mClipData = ClipData.newPlainText("text",orderNo);
						cmb.setPrimaryClip(mClipData);

						Toast.makeText(OrderDetailActivity.this, "复制成功", Toast.LENGTH_LONG).show();
					}

				});
			}

			// Kept as formatted text because the finished branch and the score action both use
			// this string form.
			orderTime = CommonUtils.formatTimestamp(jsonOrderDetail.getLong("orderTime"));
			((TextView) findViewById(R.id.tvOrderTime)).setText(CommonUtils.formatTimestamp(jsonOrderDetail.getLong("orderTime")));

			LinearLayout layPayTime = (LinearLayout) findViewById(R.id.layPayTime);
			// Each time row shows only for a positive timestamp; 0 hides it.
			if (jsonOrderDetail.getLong("payTime") > 0) {
				((TextView) findViewById(R.id.tvPayTime))
						.setText(CommonUtils.formatTimestamp(jsonOrderDetail.getLong("payTime")));
				layPayTime.setVisibility(View.VISIBLE);

			} else {
				layPayTime.setVisibility(View.GONE);
			}

			LinearLayout laySendTime = (LinearLayout) findViewById(R.id.laySendTime);
			if (jsonOrderDetail.getLong("sendTime") > 0) {
				((TextView) findViewById(R.id.tvSendTime))
						.setText(CommonUtils.formatTimestamp(jsonOrderDetail.getLong("sendTime")));
				laySendTime.setVisibility(View.VISIBLE);

			} else {
				laySendTime.setVisibility(View.GONE);
			}

			LinearLayout layReceiveTime = (LinearLayout) findViewById(R.id.layReceiveTime);
			if (jsonOrderDetail.getLong("receiveTime") > 0) {
				((TextView) findViewById(R.id.tvReceiveTime))
						.setText(CommonUtils.formatTimestamp(jsonOrderDetail.getLong("receiveTime")));
				layReceiveTime.setVisibility(View.VISIBLE);

			} else {
				layReceiveTime.setVisibility(View.GONE);
			}

			LinearLayout layPayType = (LinearLayout) findViewById(R.id.layPayType);
			if (jsonOrderDetail.has("payType") && (jsonOrderDetail.getString("payType").length() > 0))  {
				((TextView) findViewById(R.id.tvPayType)).setText(jsonOrderDetail.getString("payType"));
				layPayType.setVisibility(View.VISIBLE);
			} else {
				layPayType.setVisibility(View.GONE);
			}

			if (jsonOrderDetail.has("tansitMoney")) {

				TextView tvAllMoney = (TextView) findViewById(R.id.tvAllMoneyHint);

				if(orderStatusValue == STATUS_WAIT_PAY||orderStatusValue == STATUS_CLOSED){
					tvAllMoney.setText(String.format(getResources().getString(R.string.RMB_Money),
							CommonUtils.toDoubleOrZero(jsonOrderDetail.getString("tansitMoney"))));
				}else{
					tvAllMoney.setText(String.format(getResources().getString(R.string.RMB_Money),
							CommonUtils.toDoubleOrZero(jsonOrderDetail.getString("tansitMoney"))));
				}
			}

			RelativeLayout layFavour = (RelativeLayout) findViewById(R.id.SellerFavourLayout);
			TextView tvFavourHint = (TextView) findViewById(R.id.tvSellerFavour);

			layFavour.setVisibility(View.GONE);
			findViewById(R.id.viewSellerFavour).setVisibility(View.GONE);
			// The favour row is hidden first and shown again only when the value reads as above
			// zero.
			if (jsonOrderDetail.has("favourMoney")) {
				double doubleFavourMoney = CommonUtils.toDoubleOrZero(jsonOrderDetail.getString("favourMoney"));
				if (doubleFavourMoney > 0) {
					tvFavourHint.setText(String.format(getString(R.string.RMB_Money), doubleFavourMoney));
					layFavour.setVisibility(View.VISIBLE);
					findViewById(R.id.viewSellerFavour).setVisibility(View.VISIBLE);
				}
			}

			// The goods total is orderMoney minus tansitMoney. For example, an orderMoney of
			// 105.50 with a tansitMoney of 5.00 shows 100.50 as goods and 105.50 as the total. The
			// stored orderMoney is what PayClickListener sends.
			if (jsonOrderDetail.has("orderMoney")) {
				orderMoney = CommonUtils.toDoubleOrZero(jsonOrderDetail.getString("orderMoney"));
				goodsTotalText.setText(getString(R.string.RMB_Money, orderMoney - CommonUtils.toDoubleOrZero(jsonOrderDetail.getString("tansitMoney"))));
				totalMoneyText.setText(getString(R.string.RMB_Money, orderMoney));
			}

			// The refund entry and the "more" link are hidden on every bind; only the waiting-send
			// and waiting-receive branches show them again.
			LinearLayout layRefund = (LinearLayout) findViewById(R.id.btnRefund);
			layRefund.setVisibility(View.GONE);
			View viewRefund = findViewById(R.id.viewRefund);
			viewRefund.setVisibility(View.GONE);

			LinearLayout layButton = (LinearLayout) findViewById(R.id.layButton);
			layButton.setVisibility(View.VISIBLE);
			final TextView tvReceiveMore = (TextView) findViewById(R.id.more);
			tvReceiveMore.setVisibility(View.GONE);
			TextView btn1 = (TextView) findViewById(R.id.button1);
			TextView btn2 = (TextView) findViewById(R.id.button2);

			// A frozen order hides both buttons but still shows the refund row and the "more"
			// link, since those stay hidden here.
			if (isOrderFrozen) {
				btn1.setVisibility(View.GONE);
				btn2.setVisibility(View.GONE);
			} else {
				if (orderStatusValue == STATUS_WAIT_PAY) {
					// 待付款
					btn1.setText(R.string.OrderList_BtnClose);
					btn1.setTag(orderId);
					btn1.setOnClickListener(new CloseClickListener());
					btn1.setVisibility(View.VISIBLE);
					btn2.setText(R.string.OrderList_BtnPay);
					btn2.setTag(orderId);
					btn2.setOnClickListener(new PayClickListener());
					btn2.setVisibility(View.VISIBLE);
				} else if (orderStatusValue == STATUS_WAIT_SEND) {
					layRefund.setVisibility(View.VISIBLE);
					viewRefund.setVisibility(View.VISIBLE);
					layRefund.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							OrderActions.startRefund(OrderDetailActivity.this, false, orderId, productListJson);

						}
					});
					// 提醒发货
					btn1.setText(getString(R.string.OrderList_BtnRefund));
					btn1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							OrderActions.startRefund(OrderDetailActivity.this, false, orderId,productListJson);

						}
					});
					btn1.setVisibility(View.VISIBLE);
					btn2.setText(R.string.OrderList_BtnSend);
					btn2.setTag(orderId);
					btn2.setOnClickListener(new SendClickListener());
					btn2.setVisibility(View.VISIBLE);
				} else if (orderStatusValue == STATUS_WAIT_RECEIVE) {
					layRefund.setVisibility(View.VISIBLE);
					viewRefund.setVisibility(View.VISIBLE);
					layRefund.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							OrderActions.startRefund(OrderDetailActivity.this, true, orderId,productListJson);

						}
					});
					tvReceiveMore.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							showMoreMenu(tvReceiveMore);

						}
					});
					tvReceiveMore.setVisibility(View.VISIBLE);
					// 确认收货
					btn1.setText(R.string.OrderList_BtnTransit);
					btn1.setTag(orderId);
					btn1.setOnClickListener(new TransitClickListener());
					btn1.setVisibility(View.VISIBLE);
					btn2.setText(R.string.OrderList_BtnReceive);
					btn2.setTag(orderId);
					btn2.setOnClickListener(new ReceiveClickListener());
					btn2.setVisibility(View.VISIBLE);
				} else if (orderStatusValue == STATUS_FINISHED) {

					// Locale.ENGLISH keeps parsing independent of the device language. The pattern
					// must match formatTimestamp's output, and a ParseException leaves
					// isInThreeMonth true.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
					Date orderDate;

					boolean isInThreeMonth = true;

					try {

						orderDate = formatter.parse(orderTime);
						Date curDate = new Date();
						GregorianCalendar orderDateCal = new GregorianCalendar();
						GregorianCalendar curDateCal = new GregorianCalendar();

						orderDateCal.setTime(orderDate);
						curDateCal.setTime(curDate);

						long curTime = curDateCal.getTimeInMillis();
						long orderTime = orderDateCal.getTimeInMillis();

						// The millisecond gap is divided by 86,400,000, so this value holds whole
						// days. For example, 91 days gives 91, which is over 90 and
						// removes the in-three-months buttons.
						int diffDays = (int) ((curTime - orderTime) / (1000 * 60 * 60 * 24));

						if (diffDays > 90) {
							isInThreeMonth = false;
						}

					} catch (ParseException e) {
						e.printStackTrace();
					}

					// Within 90 days, an unscored order gets transit and score buttons, and a
					// scored one gets only transit. After that, an unscored order gets only score,
					// and a scored one gets no buttons.
					if (isInThreeMonth) {
						// 表示还在三个时间内
						if (!hasScored) {
							// 未评分
							// 运送卖家，评价
							btn1.setText(R.string.OrderList_BtnTransit);
							btn1.setTag(orderId);
							btn1.setOnClickListener(new TransitClickListener());
							btn1.setVisibility(View.VISIBLE);
							btn2.setText(R.string.OrderList_BtnScore);
							btn2.setTag(orderId);
							btn2.setOnClickListener(new ScoreClickListener());
							btn2.setVisibility(View.VISIBLE);
						} else {
							// 已评分
							// 运送卖家
							btn1.setVisibility(View.GONE);
							btn2.setText(R.string.OrderList_BtnTransit);
							btn2.setTag(orderId);
							btn2.setOnClickListener(new TransitClickListener());
							btn2.setVisibility(View.VISIBLE);
						}
					} else {
						if (!hasScored) {
							// 未评分
							// 评价
							btn1.setVisibility(View.GONE);
							btn2.setText(R.string.OrderList_BtnScore);
							btn2.setTag(orderId);
							btn2.setOnClickListener(new ScoreClickListener());
							btn2.setVisibility(View.VISIBLE);
						} else {
							// 确认收货状态
							btn1.setVisibility(View.GONE);
							btn2.setVisibility(View.GONE);
						}
					}

				} else if (orderStatusValue == STATUS_CLOSED) {
					btn1.setVisibility(View.GONE);
					btn2.setText(R.string.OrderList_BtnDelete);
					btn2.setTag(orderId);
					btn2.setOnClickListener(new DeleteClickListener());
					btn2.setVisibility(View.VISIBLE);
				} else {
					layButton.setVisibility(View.GONE);
				}
			}
		}
	}


	/**
	 * These listeners read the activity's fields at click time, so they act on the values from the
	 * latest bind rather than those present when they were attached.
	 */
	private class TransitClickListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			OrderActions.startOrderTransit(OrderDetailActivity.this, orderId, orderNo, productListJson);
		}
	}

	private class CloseClickListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			OrderActions.startOrderClose(OrderDetailActivity.this, orderId);
		}
	}

	private class DeleteClickListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			OrderActions.deleteOrder(OrderDetailActivity.this, orderId, false, 0, null, null, null, null);
		}
	}

	/**
	 * Builds a one-order list for payment. The money is formatted to two decimals in the default
	 * locale, so 99.5 becomes "99.50".
	 */
	@SuppressLint("DefaultLocale")
	private class PayClickListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			List<Map<String, String>> orders = new ArrayList<>();
			Map<String, String> map = new HashMap<>();
			map.put("id", orderId);
			map.put("no", orderNo);
			map.put("money", String.format("%.2f", orderMoney));
			orders.add(map);

			OrderActions.startOrderPay(OrderDetailActivity.this, orders);
		}
	}

	private class SendClickListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			OrderActions.remindSellerSend(OrderDetailActivity.this, orderId);
		}
	}

	private class ReceiveClickListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			// Passes the shared detail request thread along with the order id.
			OrderActions.confirmReceive(OrderDetailActivity.this, orderId, false, 0, 0, null, null, requestThread);
		}
	}

	private class ScoreClickListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			OrderActions.startOrderScore(OrderDetailActivity.this, orderId, orderNo, orderTime, productListJson);
		}
	}



	/**
	 * Builds a new popup on every tap. Because it is focusable and outside-touchable, a tap
	 * outside dismisses it, and both entries also dismiss it before acting.
	 */
	private void showMoreMenu(final View anchor){
		View moreView = LayoutInflater.from(OrderDetailActivity.this).inflate(R.layout.order_more, null);
		final PopupWindow popupWindow = new PopupWindow(moreView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);

		TextView btnExpand = (TextView) moreView.findViewById(R.id.btnExpand);
		btnExpand.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();

				OrderActions.delayReceiveTime(OrderDetailActivity.this, orderId, countdownTime, true, requestThread);
			}
		});

		TextView btnRefund = (TextView)moreView.findViewById(R.id.btnRefund);
		btnRefund.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				OrderActions.startRefund(OrderDetailActivity.this, true, orderId, productListJson);
			}
		});

		// Measuring with UNSPECIFIED gives the popup's natural size before it is shown. That size
		// is used to centre it horizontally over the anchor and place it just above. For example,
		// an anchor at x=800 with width 100 and y=1700, and a popup of 200×150, puts it at (750,
		// 1550).
		moreView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		int measuredHeight = moreView.getMeasuredHeight();
		int measuredWidth = moreView.getMeasuredWidth();

		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, (location[0] + anchor.getWidth() /2) - measuredWidth / 2,
				location[1] - measuredHeight);

	}


	/**
	 * -1 is Activity.RESULT_OK. Request code 104 (refund detail) always marks the result OK and
	 * reloads; any other request reloads only when it returned OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 104){
			setResult(-1);
			loadOrderDetail();
		}else if (resultCode == -1) {
			setResult(-1);
			loadOrderDetail();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uses its own HandlerThread and request() rather than requestWithLoading(). On success the
	 * memo returned by the server replaces the shown text, and buyMemo is read back from it so the
	 * next limit counts the full stored memo.
	 */
	private void appendMemo(final String input) {
		HandlerThread addMemoHander = new HandlerThread(OrderDetailActivity.this, true);
		addMemoHander.setCallback(new HandlerThread.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject jsonMsg) throws JSONException {
				Toast.makeText(OrderDetailActivity.this, "添加成功", Toast.LENGTH_LONG).show();

				JSONObject jsonReturnData = jsonMsg.getJSONObject("returnData");

				memoText.setText(jsonReturnData.getString("buyMemo"));

				buyMemo = memoText.getText().toString();
			}

			@Override
			public void onFailure(int code, int sub_code, String sub_msg) {
				if (sub_msg.length() > 0) {
					Toast.makeText(OrderDetailActivity.this, sub_msg, Toast.LENGTH_LONG).show();
				}
			}
		});

		// 拼装发送数据
		JSONObject jsonRequest = new JSONObject();

		try {

			jsonRequest.put("userKey", Constants.userToken);
			jsonRequest.put("orderId", orderId);
			jsonRequest.put("buyMemo", input);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		addMemoHander.request(true, "appendOrderMemo", jsonRequest.toString());

	}


	// 订单列表中的item比对器
	static class IdDescComparator implements Comparator {
		/**
		 * Raw Comparator: both arguments are cast to string maps unchecked, so a list of any other
		 * type fails with ClassCastException.
		 */
		public int compare(Object a, Object b) {

			return compareIds((Map<String, String>) a, (Map<String, String>) b);
		}

		/**
		 * Negating bId.compareTo(aId) gives ascending string order: "10" sorts before "9" because
		 * the comparison is character by character. A null bId makes the pair compare as equal.
		 */
		public int compareIds(Map<String, String> a, Map<String, String> b) {
			String aId = a.get("id");
			String bId = b.get("id");
			if (bId != null) {
				return bId.compareTo(aId) * -1;
			} else {

				return 0;
			}
		}
	}


}
