/*
 * Shows the regular price panel of a product detail page: one row per quantity tier from the
 * bean's price list, plus, when a flash sale is pending, a countdown line to its start. The status
 * from newInstance decides in onCreateView whether the countdown runs. Once running, it refreshes
 * once a second through the handler until the view is destroyed. Product data and the listener are
 * taken from the host activity in onAttach, so the host must be a ProductDetailFragmentActivity
 * implementing StatusListener. When the sale start is reached or nearly reached, the listener is
 * told STATUS_START.
 */
package com.qh.yyw.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProductDetailOrginalFragment extends BaseFragment {
	public static final String DATE_PATTERN = "yyyy/MM/dd HH:mm:ss";
	public static final int STATUS_NONE = 0;
	public static final int STATUS_START = 3;
	/**
	 * Set from the arguments in onCreate; it is STATUS_NONE when none were given, and that value
	 * skips the countdown setup.
	 */
	public int status;
	private LinearLayout layPriceRange;
	private StatusListener listener;
	private ProductDetailBean productDetail;
	/**
	 * Assigned only in the non-NONE branch of onCreateView and rewritten by each updateCountdown
	 * tick.
	 */
	private TextView tvLimitTime;

	public static ProductDetailOrginalFragment newInstance(int status) {
		ProductDetailOrginalFragment fragment = new ProductDetailOrginalFragment();
		Bundle args = new Bundle();
		args.putInt("status", status);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.listener = ((StatusListener) getActivity());
		this.productDetail = ((ProductDetailFragmentActivity) activity).getProductDetail();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.status = (getArguments() != null ? getArguments().getInt("status") : STATUS_NONE);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only countdown messages are dropped, which ends the loop because each tick reposts
		// itself.
		handler.removeMessages(MSG_UPDATE_COUNTDOWN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_product_detail_original, null);

		RelativeLayout layLimitBuyTip = (RelativeLayout) view.findViewById(R.id.layLimitBuyTip);
		// Any status other than STATUS_NONE fills the limit price and starts the countdown;
		// productDetail must already have been set by onAttach.
		if (this.status == STATUS_NONE) {
			layLimitBuyTip.setVisibility(8);
		} else {
			layLimitBuyTip.setVisibility(8);

			TextView tvTitle = (TextView) view.findViewById(R.id.tvFavorPrice);
			tvTitle.setText((CharSequence) productDetail.getMapLimitBuy().get("limitPrice"));

			tvLimitTime = ((TextView) view.findViewById(R.id.tvLimitTime));
			updateCountdown();
			this.handler.sendEmptyMessageDelayed(MSG_UPDATE_COUNTDOWN, 1000);
		}

		this.layPriceRange = (LinearLayout) view.findViewById(R.id.layPriceRange);
		fillPriceRange();

		return view;
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Each tick reposts itself after one second, whatever updateCountdown found. The loop
			// ends when onDestroyView removes the messages or a tick finds the activity gone and
			// returns without reposting.
			switch (msg.what) {
			case MSG_UPDATE_COUNTDOWN: // 更新倒数计时
				if (getActivity() == null)
					return;
				updateCountdown();
				handler.sendEmptyMessageDelayed(MSG_UPDATE_COUNTDOWN, 1000);
				break;
			}
		}
	};

	private static final int MSG_UPDATE_COUNTDOWN = 101;

	/**
	 * Returns the text between the first spcl1 and the first spcl2, or "" when either is absent;
	 * for "a[b]c" with "[" and "]" it returns "b".
	 */
	public String substringBetween(String str, String spcl1, String spcl2) {
		if (!str.contains(spcl1)) {
			return "";
		}
		if (!str.contains(spcl2)) {
			return "";
		}
		return str.substring(str.indexOf(spcl1) + spcl1.length(), str.indexOf(spcl2));
	}

	/**
	 * 限时更新时间
	 */
	@SuppressLint("SetTextI18n")
	private void updateCountdown() {
		// 本地时间到服务器时间的偏差毫秒数
		long offsetTime = this.productDetail.getOffsetTime();
		// 限时购 开始时间
		String timeBegin = (String) this.productDetail.getMapLimitBuy().get("timeBegin");
		// 当前的服务器时间(毫秒)
		Long long_now = new Date().getTime() + offsetTime;

		Date time_Now = new Date(long_now);

		// Before timeBegin in server time, the line shows the not-started label, three spaces and
		// the formatted remainder; otherwise the listener gets STATUS_START.
		if (time_Now.before(CommonUtils.parseDate(timeBegin, DATE_PATTERN))) {
			// 距离活动开始的时间(毫秒)
			long share_remainder = CommonUtils.parseDate(timeBegin, DATE_PATTERN).getTime() - long_now;
			this.tvLimitTime
					.setText(getActivity().getResources().getString(R.string.productDetail_limit_buy_not_start) + "   "
							+ formatCountdown(getActivity(), share_remainder));
		} else {
			this.listener.onStatusChanged(STATUS_START);
		}
	}

	/**
	 * 获取格式化的倒计时数据
	 */
	private String formatCountdown(Context context, long remainder) {
		StringBuilder builder = new StringBuilder();

		// 天
		long temp = remainder / (24 * 60 * 60 * 1000);
		remainder -= (temp * 24 * 60 * 60 * 1000);

		// 时
		long hour = remainder / (60 * 60 * 1000);
		remainder -= (hour * 60 * 60 * 1000);

		// 分
		long min = remainder / (60 * 1000);
		remainder -= (min * 60 * 1000);

		// 秒
		long sec = remainder / (1000);
		remainder -= (sec * 1000);

		int day = (int) temp;
		int hours = (int) hour;
		int mins = (int) min;
		int secs = (int) sec;
		// With days, the day count leads, followed by the day string. With only hours, hours lead.
		// Below an hour, the hour slot shows the limit_time_0 string, and below a minute the
		// minute slot does too.
		if (day > 0) {
			builder.append(day).append(context.getString(R.string.productDetail_limit_time_day));
			builder.append(padTime(hours)).append(context.getString(R.string.productDetail_limit_time_split));
			builder.append(padTime(mins)).append(context.getString(R.string.productDetail_limit_time_split));
			builder.append(padTime(secs));
		} else {
			if (hours > 0) {
				builder.append(padTime(hours)).append(context.getString(R.string.productDetail_limit_time_split));
				builder.append(padTime(mins)).append(context.getString(R.string.productDetail_limit_time_split));
				builder.append(padTime(secs));
			} else {
				if (mins > 0) {
					builder.append(context.getString(R.string.productDetail_limit_time_0))
							.append(context.getString(R.string.productDetail_limit_time_split));
					builder.append(padTime(mins)).append(context.getString(R.string.productDetail_limit_time_split));
					builder.append(padTime(secs));
				} else if (secs > 0) {
					builder.append(context.getString(R.string.productDetail_limit_time_0))
							.append(context.getString(R.string.productDetail_limit_time_split));
					builder.append(context.getString(R.string.productDetail_limit_time_0))
							.append(context.getString(R.string.productDetail_limit_time_split));
					builder.append(padTime(secs));
				} else {
					// Under one second remains, so the listener gets STATUS_START and the method
					// returns an empty string.
					this.listener.onStatusChanged(STATUS_START);
				}
			}
		}
		return builder.toString();
	}

	/**
	 * 时间补0
	 */
	private String padTime(int time) {
		// Pads single digits with a leading zero: 7 gives "07", while 15 stays "15".
		return time < 10 ? "0" + time : time + "";
	}

	/**
	 * 填充商品详情价格
	 */
	@SuppressLint({ "InflateParams", "SetTextI18n" })
	private void fillPriceRange() {
		// Clearing first keeps repeated calls from stacking duplicate tier rows.
		this.layPriceRange.removeAllViews();

		List<Map<String, String>> listPrice = this.productDetail.getListPrice();
		for (int i = 0; i < listPrice.size(); i++) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_product_detail_price, null);
			LinearLayout.LayoutParams llpwcfw = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Zero width with weight 1 makes the tier rows share the container's width equally.
			llpwcfw.width = 0;
			llpwcfw.weight = 1;
			view.setLayoutParams(llpwcfw);

			TextView tvNum = (TextView) view.findViewById(R.id.tvNum);
			// The first tier shows only its min through ProductDetail_Num_Least. Later tiers show
			// "≥min件" when max is empty, the ProductDetail_Num_More text when min equals max, or
			// else a range, such as "10-49件" for min 10 and max 49.
			if (i == 0) {
				tvNum.setText(
						String.format(getString(R.string.ProductDetail_Num_Least), listPrice.get(i).get("min")));
			} 
			else {
				String strMax = (String) ((Map<?, ?>) listPrice.get(i)).get("max");
				if (strMax.length() <= 0) {
					tvNum.setText(
							"≥" + (String) ((Map<?, ?>) listPrice.get(i)).get("min") + "件");
				} 
				else if (((String) ((Map<String, String>) listPrice.get(i)).get("min"))
						.equals(((Map<String, String>) listPrice.get(i)).get("max"))) {
					tvNum.setText(String.format(getString(R.string.ProductDetail_Num_More),
							(String) ((Map<?, ?>) listPrice.get(i)).get("min")));
				} 
				else {
					tvNum.setText((String) ((Map<?, ?>) listPrice.get(i)).get("min")
							+ "-" + (String) ((Map<?, ?>) listPrice.get(i)).get("max") + "件");
				}
			}
			// The price is shown exactly as the tier map stores it, with no formatting.
			String str = (String) ((Map<?, ?>) listPrice.get(i)).get("price");
			TextView tvPrice = (TextView) view.findViewById(R.id.tvPrice);
			tvPrice.setText(str);
			this.layPriceRange.addView(view);
		}
	}
}
