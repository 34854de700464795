/*
 * Renders the flash-sale panel of a product detail page and runs its countdown. The status passed
 * to newInstance picks one of four layouts in onCreateView. The not-started, started and sold-out
 * cases start a countdown that re-runs itself once a second through the handler, while the ended
 * case shows zeros. Product data and the status listener come from the host activity in onAttach,
 * so the host must be a ProductDetailFragmentActivity that also implements StatusListener. When a
 * countdown target time passes, the listener is told the new status and no further tick is posted.
 */
package com.qh.yyw.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qh.utils.CommonUtils;
import com.qh.widget.BaseFragment;
import com.qh.yyw.ProductDetailFragmentActivity;
import com.qh.yyw.R;
import com.qh.yyw.bean.ProductDetailBean;
import com.qh.yyw.util.ProductDetailStatus.StatusListener;
import com.qh.yyw.util.ShareDialog2;

import java.util.Date;

/**
 * 商品详情限时购
 * 
 */
public class ProductDetailLimitBuyFragment extends BaseFragment {
	/**
	 * Shared product data taken from the host activity; its limit-buy map supplies limitPrice,
	 * limitBeginNums, and timeBegin/timeEnd as strings parsed with DATE_PATTERN.
	 */
	private ProductDetailBean productDetail;
	private ShareDialog2 helper;
	private StatusListener listener;
	public static final String DATE_PATTERN = "yyyy/MM/dd HH:mm:ss";
	// 状态:活动未开始
	public static final int STATUS_NOT_START = 2;
	// 状态:活动在进行中
	public static final int STATUS_START = 3;
	// 状态:已售罄
	public static final int STATUS_SOLD_OUT = 4;
	// 状态:活动已经结束
	public static final int STATUS_ENDED = 5;
	/**
	 * One of the STATUS_ constants, read from the arguments in onCreate; falls back to
	 * STATUS_NOT_START when no arguments were set.
	 */
	private int status;


	/**
	 * The status goes into the arguments Bundle rather than a field, so the platform restores it
	 * when it re-creates the fragment.
	 */
	public static ProductDetailLimitBuyFragment newInstance(int status) {
		ProductDetailLimitBuyFragment fragment = new ProductDetailLimitBuyFragment();
		Bundle args = new Bundle();
		args.putInt("status", status);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		status = getArguments() != null ? getArguments().getInt("status") : STATUS_NOT_START;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both casts throw ClassCastException unless the host is a ProductDetailFragmentActivity
		// that implements StatusListener; onCreateView relies on productDetail being set here.
		productDetail = ((ProductDetailFragmentActivity) activity).getProductDetail();
		listener = (StatusListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_product_detail_limit_buy, null);

		LinearLayout layAll = (LinearLayout) view.findViewById(R.id.layAll);
		LinearLayout layCountDown = (LinearLayout) view.findViewById(R.id.layoutCountDown);
		TextView ivLimit = (TextView) view.findViewById(R.id.limitImage);
		TextView tvNull = (TextView) view.findViewById(R.id.layoutNull);
		RelativeLayout layPrice = (RelativeLayout) view.findViewById(R.id.layoutPrice);
		
		TextView tvPrice = (TextView) view.findViewById(R.id.tvPrice);
		tvPrice.setText((CharSequence) this.productDetail.getMapLimitBuy().get("limitPrice"));

		TextView tvOldPrice = (TextView) view.findViewById(R.id.tvOldPrice);
		tvOldPrice.setText(productDetail.getPriceOld());
		// 添加中间横线
		tvOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

		TextView tvNums = (TextView) view.findViewById(R.id.tvNums);
		tvNums.setText(String.format(getString(R.string.ProductDetail_Num_Least),
		this.productDetail.getMapLimitBuy().get("limitBeginNums")));

		TextView tvStatus = (TextView) view.findViewById(R.id.tvStatus);
		// The four countdown views are kept in fields because handler ticks keep updating them
		// after onCreateView has returned.
		tvDay = (TextView) view.findViewById(R.id.tvDay);
		tvHour = (TextView) view.findViewById(R.id.tvHour);
		tvMinute = (TextView) view.findViewById(R.id.tvMinute);
		tvSecond = (TextView) view.findViewById(R.id.tvSecond);

		// A status outside the four constants matches no case, so the layout stays as inflated and
		// no countdown starts.
		switch (status) {
		case STATUS_NOT_START:
			tvStatus.setText(getActivity().getString(R.string.productDetail_limit_buy_not_start));
			layAll.setBackgroundColor(Color.parseColor("#499E02"));
			// 倒数计时:距离活动开始
			startCountdown();
			break;
		case STATUS_START:
			tvStatus.setText(getActivity().getString(R.string.productDetail_limit_buy_start));
			layAll.setBackgroundResource(R.color.red);
			// 倒数计时:距离活动结束
			endCountdown();
			break;
		// Sold out hides the countdown row but still calls endCountdown, so the hidden timer keeps
		// ticking and reports STATUS_ENDED to the listener once timeEnd passes.
		case STATUS_SOLD_OUT:
			layAll.setBackgroundResource(R.color.red);
			tvNull.setVisibility(View.VISIBLE);
			tvNull.setText("已售罄");
			tvNull.setBackgroundResource(R.color.clProductDetailRed);
			tvNums.setBackgroundResource(R.color.clProductDetailRed);
			layCountDown.setVisibility(View.GONE);
			// 倒数计时:距离活动结束
			endCountdown();
			break;
		case STATUS_ENDED:
			ivLimit.setBackground(getResources().getDrawable(R.mipmap.limit));
			ivLimit.setTextColor(getResources().getColor(R.color.white));
			layAll.setBackgroundColor(getResources().getColor(R.color.colorGrayLine));
			tvNull.setVisibility(View.VISIBLE);
			tvNull.setText("活动已结束");
			layCountDown.setVisibility(View.GONE);
			//显示活动已结束
			resetCountdown();
			break;
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		// A null token removes every pending tick, so neither countdown keeps writing to views
		// that no longer exist.
		handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	// 限时开始时间
	private static final int MSG_COUNTDOWN_START = 101;
	// 限时结束时间
	private static final int MSG_COUNTDOWN_END = 102;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 防止页面已经销毁时,Handler的延时仍接受到消息
			if (getActivity() == null) {
				return;
			}

			switch (msg.what) {
			case MSG_COUNTDOWN_START: // 更新倒数计时-距离活动开始
				startCountdown();
				break;
			case MSG_COUNTDOWN_END: // 更新倒数计时-距离活动结束
				endCountdown();
				break;
			}
		}
	};

	// 活动开始
	// 倒数计时开始:显示为距离活动开始
	private void startCountdown() {
		// 本地时间到服务器时间的偏差毫秒数
		long offsetTime = this.productDetail.getOffsetTime();
		// 限时开始时间
		String timeBegin = (String) this.productDetail.getMapLimitBuy().get("timeBegin");
		// 当前的服务器时间(毫秒)
		Long long_now = new Date().getTime() + offsetTime;

		Date d_now = new Date(long_now);
		
		// When server time is not before timeBegin, the listener gets STATUS_START and no further
		// tick is posted, which ends this loop.
		if(d_now.before(CommonUtils.parseDate(timeBegin, DATE_PATTERN))){
			// 距离活动开始的时间(毫秒)
			long remainder_begin = CommonUtils.parseDate(timeBegin, DATE_PATTERN).getTime() - long_now;
			// 启动倒计时
			updateCountdown(remainder_begin);
			// One tick per second; any pending tick is removed in onDestroyView.
			handler.sendEmptyMessageDelayed(MSG_COUNTDOWN_START, 1000);
			
		}else{
			//活动已开始
			listener.onStatusChanged(STATUS_START);
		}
	}

	// 活动未结束
	// 倒数计时开始:显示为距离活动结束
	private void endCountdown() {
		// 本地时间到服务器时间的偏差毫秒数
		long offsetTime = this.productDetail.getOffsetTime();
		// 限时结束时间
		String timeEnd = (String) this.productDetail.getMapLimitBuy().get("timeEnd");
		// 当前的服务器时间(毫秒)
		Long long_now = new Date().getTime() + offsetTime;
		
		Date d_now = new Date(long_now);
		
		// Mirrors startCountdown against timeEnd; once it is reached, STATUS_ENDED goes to the
		// listener and the loop ends.
		if(d_now.before(CommonUtils.parseDate(timeEnd, DATE_PATTERN))){
			// 剩余活动时间(毫秒)
			long remainder_start = CommonUtils.parseDate(timeEnd, DATE_PATTERN).getTime() - long_now;
			// 启动倒计时
			updateCountdown(remainder_start);
			handler.sendEmptyMessageDelayed(MSG_COUNTDOWN_END, 1000);
		}else{
			//活动已结束
			listener.onStatusChanged(STATUS_ENDED);
		}
	}
	
	// 天
	private TextView tvDay;
	// 时
	private TextView tvHour;
	// 分
	private TextView tvMinute;
	// 秒
	private TextView tvSecond;
	/**活动结束重置倒计时的时间**/
	private void resetCountdown() {
		// padTime(0) returns "00", so every field reads 00.
		tvDay.setText(padTime(0));
		tvHour.setText(padTime(0));
		tvMinute.setText(padTime(0));
		tvSecond.setText(padTime(0));
	}

	/**
	 * 更新倒计时状态
	 * 
	 * @param remainder
	 *            剩下的毫秒数
	 */
	private void updateCountdown(long remainder) {
		// 天数
		long temp = remainder / (24 * 60 * 60 * 1000);
		// The milliseconds are split by successive division and subtraction, and leftover
		// milliseconds are dropped. Example: 90061000 ms gives 1 day, leaving 3661000, which gives
		// 1 hour, leaving 61000, which gives 1 minute and 1 second, so the fields show 01 01 01
		// 01.
		remainder -= (temp * 24 * 60 * 60 * 1000);
		// 更新
		tvDay.setText(padTime(temp));

		// 小时
		temp = remainder / (60 * 60 * 1000);
		remainder -= (temp * 60 * 60 * 1000);
		// 更新
		tvHour.setText(padTime(temp));

		// 分钟
		temp = remainder / (60 * 1000);
		remainder -= (temp * 60 * 1000);
		// 更新
		tvMinute.setText(padTime(temp));

		// 秒
		temp = remainder / (1000);
		remainder -= (temp * 1000);
		// 更新
		tvSecond.setText(padTime(temp));
	}

	/**
	 * 时间补零
	 */
	private String padTime(long time) {
		// Pads single digits with a leading zero: 5 gives "05", while 12 and larger values keep
		// all their digits.
		return time < 10 ? "0" + time : time + "";
	}

	/**
	 * 取中间值
	 */
	public String substringBetween(String str, String spcl1, String spcl2) {
		// Returns the text between the first spcl1 and the first spcl2, or "" when either is
		// absent; for "a[b]c" with "[" and "]" it returns "b".
		if (!str.contains(spcl1)) {
			return "";
		}
		if (!str.contains(spcl2)) {
			return "";
		}
		return str.substring(str.indexOf(spcl1) + spcl1.length(), str.indexOf(spcl2));
	}
}
