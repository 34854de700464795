/*
 * Shows one refund request, fetched by the id passed in the starting intent, and offers the
 * actions its current status allows. Each onResume cancels any running countdown and calls
 * loadRefundDetail, whose response goes through the HandlerThread callback into showRefundDetail.
 * That method rebuilds the shared refundInfo map, fills every view, picks the status text and
 * buttons, and starts a RefundCountDownTimer for states with a deadline. Button clicks are
 * dispatched by their label text, so the labels set in showRefundDetail decide what each button
 * does. countProductNum and the edit action both read refundInfo, so they work only after a
 * successful load.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.GlideUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.MyActivity;
import com.qh.yyw.util.MyAlertDialog;
import com.qh.yyw.util.ServiceHelper;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefundDetailActivity extends MyActivity {

	/**
	 * Parsed refund fields, all stored as strings except imageList and productList; it is cleared
	 * and refilled on every load and passed whole to the edit screen as the refundMap extra.
	 */
	private Map<String, Object> refundInfo;
	private String refundId;
	
	/**
	 * The three action buttons are reused for different actions; onClick tells them apart only by
	 * their current text, not by their id.
	 */
	public RelativeLayout bottomView;
	public Button firstButton;
	public Button secondButton;
	public Button thirdButton;
	/**
	 * Request helper for the detail load; it is bound to the loading views so the screen shows a
	 * loading state during the request.
	 */
	private HandlerThread requestThread = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refund_detail);
		showBackTitle(getString(R.string.Title_Refund_Detail));
		initTitleButtons(null, null);
		refundId = getIntent().getStringExtra("id");
		refundInfo = new HashMap<String, Object>();
		bottomView = (RelativeLayout) findViewById(R.id.rl_bottomView);
		firstButton = (Button) findViewById(R.id.btn_01);
		secondButton = (Button) findViewById(R.id.btn_02);
		thirdButton = (Button) findViewById(R.id.btn_03);
		firstButton.setOnClickListener(this);
		secondButton.setOnClickListener(this);
		thirdButton.setOnClickListener(this);
		
		
		requestThread = new HandlerThread(this);
		requestThread.bindLoadingView((FrameLayout) findViewById(R.id.layAll),(RelativeLayout) findViewById(R.id.layDispAll));
		// A successful response is handed straight to showRefundDetail, which parses and renders
		// it.
		requestThread.setCallback(new HandlerThread.ResponseCallback(){
			@Override
			public void onSuccess(JSONObject response) {
				showRefundDetail(response);
			}

			@Override
			public void onFailure(int kind, int code, String responseString) {
				
			}
		});
		
		
		
	}
	
	
	
	/**
	 * Rewrites a TextView as prefix + remaining time + suffix, with the time part coloured white,
	 * so the deadline text counts down on screen.
	 */
	public class RefundCountDownTimer extends CountDownTimer {
	    private TextView countdownText;
	    private Context context;
	    private String prefix;
	    private String suffix;
	    RefundCountDownTimer(long millisInFuture, long countDownInterval,TextView view,String aPrefix,String aSuffix) {
	        super(millisInFuture, countDownInterval);
	        countdownText = view;
	        context = view.getContext();
	        this.prefix = aPrefix;
	        this.suffix = aSuffix;
	        
	        // A CountDownTimer with no time left finishes without ticking, so the text is written
	        // once here; formatDurationText turns any non-positive value into "0天0时0分".
	        if(millisInFuture <= 0) {
	        	String remaining = formatDurationText(millisInFuture / 60 / 1000);
	            String message = String.format(this.prefix + "%s" + this.suffix, remaining);
	            // The span offsets are measured on the prefix and the duration text before
	            // conversion, so they line up only while the conversion keeps the character count.
	            SpannableString s = new SpannableString(CommonUtils.convertFullWidthToHalf(message));
	    	    s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.white)),
	    	    		this.prefix.length(), this.prefix.length() + remaining.length(),
	    	    		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	    countdownText.setText(s);
	        }
	    }

	    @Override
	    public void onTick(long millisUntilFinished) {
	    	// isFinishing belongs to the enclosing activity, so ticks that arrive while it is
	    	// closing leave the view untouched.
	    	if(!isFinishing()) {
	    		// Milliseconds are truncated to whole minutes, e.g. 90,500 ms gives 1 minute and
	    		// "00天00时01分".
	    		String remaining = formatDurationText(millisUntilFinished / 60 / 1000);
	            String message = String.format(this.prefix + "%s" + this.suffix, remaining);
	            SpannableString s = new SpannableString(CommonUtils.convertFullWidthToHalf(message));
	    	    s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.white)),
	    	    		this.prefix.length(), this.prefix.length() + remaining.length(),
	    	    		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	    countdownText.setText(s);
	    	}
	    }

	    @Override
	    public void onFinish() {
	        // DO nothing
	    }
	}
	 
	 /**
	  * At most one timer is kept; showRefundDetail replaces it and onResume or onDestroy cancel
	  * it.
	  */
	 private RefundCountDownTimer countDownTimer;

	@Override
    protected void onResume() {
        super.onResume();
        // The old timer is cancelled before reloading so it stops writing into tvContentTime while
        // a new one is started for the fresh data.
        if(countDownTimer != null){
        	countDownTimer.cancel();
        	countDownTimer = null;
        }
        loadRefundDetail();
    }

    @Override
    public void onDestroy() {
    	// Cancelling here stops further ticks after the activity is destroyed.
    	if(countDownTimer != null) {
    		countDownTimer.cancel();
    		countDownTimer = null;
    	}
        super.onDestroy();
    }
	
	
	/**
	 * Sends the user token and refund id as a JSON string to "getRefundDetail"; the reply arrives
	 * in the callback set in onCreate.
	 */
	private void loadRefundDetail() {
		JSONObject data = new JSONObject();
		try {
			data.put("userKey", Constants.userToken);
			data.put("refundId", refundId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestThread.requestWithLoading(true, "getRefundDetail", data.toString());
	}


	/**
	 * Parses returnData into refundInfo, then fills the status area, detail fields, evidence
	 * images and goods list. Any missing key, wrong type or bad number throws into the single
	 * catch at the end, so rendering stops at that point and refundInfo may stay partly filled.
	 */
	@SuppressLint({ "InflateParams", "SetTextI18n" }) private void showRefundDetail(JSONObject response) {
		List<Map<String, Object>> productList = new ArrayList<Map<String,Object>>();
		// Clearing keeps values from an earlier load from surviving when this response is parsed.
		refundInfo.clear();
	    
		try {
			JSONObject returnData = response.getJSONObject("returnData");
			// Status is stored as a string so the switch below can match it against string labels.
			refundInfo.put("status", returnData.getInt("status")+"");
			refundInfo.put("orderId", returnData.getString("orderId"));
			refundInfo.put("content", returnData.getString("content"));
			refundInfo.put("type", returnData.getString("type"));
			// Boolean flags are kept as "1"/"0", and the type and goodsStatus checks below compare
			// against "1".
			refundInfo.put("goodsStatus", returnData.getBoolean("receive")?"1":"0");
			refundInfo.put("money", returnData.getString("money"));
			refundInfo.put("reason", returnData.getString("reason"));
			refundInfo.put("memo", returnData.getString("memo"));
			refundInfo.put("serial", returnData.getString("serial"));
			refundInfo.put("time", CommonUtils.formatTimestamp(returnData.getLong("time")));
			refundInfo.put("timeout", returnData.getString("timeout"));
			refundInfo.put("canFreight", returnData.getBoolean("canFreight")?"1":"0");
			refundInfo.put("canService", returnData.getBoolean("canService")?"1":"0");
			refundInfo.put("timeBegin", returnData.getString("timeBegin"));
			// Seller fields are stored under user* keys; these are the keys the edit screen
			// receives in refundMap.
			refundInfo.put("userId", returnData.getString("sellerId"));
			refundInfo.put("userLoginName", returnData.getString("sellerLoginName"));
			refundInfo.put("userName", returnData.getString("sellerName"));
			refundInfo.put("refundNum", returnData.getString("refundNum"));
			
			List<Map<String, Object>> imageList = new ArrayList<Map<String,Object>>();
			JSONArray images = returnData.getJSONArray("imageList");
			for(int i = 0; i < images.length(); i++){
				Map<String, Object> hMap = new HashMap<String, Object>();
				// Each image entry is read as a plain URL string and wrapped in a map under
				// imgUrl.
				hMap.put("imgUrl", (String) images.opt(i));
				imageList.add(hMap);
			}
			
			refundInfo.put("imageList", imageList);
			
			//商品列表...........................................
			JSONArray returnList = returnData.getJSONArray("productList");
			for(int i = 0; i < returnList.length(); i++){
				JSONObject product =(JSONObject) returnList.opt(i);
				Map<String, Object> pMap = new HashMap<String, Object>();
				pMap.put("id", product.getString("id"));
				pMap.put("image", product.getString("image"));
				pMap.put("price", product.getString("price"));
				pMap.put("title", product.getString("title"));
				
				List<Map<String, Object>> attribList = new ArrayList<Map<String,Object>>();
				JSONArray returnListAttrib =  product.getJSONArray("attribList");
				for(int j = 0; j < returnListAttrib.length(); j++){
					JSONObject returnListAttribData =(JSONObject) returnListAttrib.opt(j);
					Map<String, Object> paMap = new HashMap<String, Object>();
					
					// The attribute's attribVal is kept as attribId, and the shown attribVal
					// becomes colour and size joined by two spaces.
					paMap.put("attribId", returnListAttribData.getString("attribVal"));
					paMap.put("attribVal", returnListAttribData.getString("color") + "  " + returnListAttribData.getString("size"));
					paMap.put("nums", returnListAttribData.getString("nums"));
					// Only the first attribute of each product is flagged, so the goods list shows
					// the product header once per product.
					paMap.put("isFirst", j == 0?"1":"0");
					
					attribList.add(paMap);
				}
				pMap.put("attribList", attribList);
				
				
				productList.add(pMap);
			}
			refundInfo.put("productList", productList);
			
			TextView tv_orderStatus = (TextView) findViewById(R.id.tv_orderStatus);
			TextView tvContentTip = (TextView) findViewById(R.id.tvContentTip);
			TextView tvContentTime = (TextView) findViewById(R.id.tvContentTime);
			TextView tv_refundType = (TextView) findViewById(R.id.tv_refundType);
			TextView tv_orderType = (TextView) findViewById(R.id.tv_orderType);
			TextView tv_refundNum = (TextView) findViewById(R.id.tv_refundNum);
			TextView tv_refundReason = (TextView) findViewById(R.id.tv_refundReason);
			TextView tv_refundId = (TextView) findViewById(R.id.tv_refundId);
			TextView tv_applyTime = (TextView) findViewById(R.id.tv_applyTime);
			RelativeLayout rl_findhistory = (RelativeLayout) findViewById(R.id.rl_findhistory);
			TextView companyName = (TextView) findViewById(R.id.companyName);
			LinearLayout ll_imageList = (LinearLayout) findViewById(R.id.ll_imageList);
			List<View> views = new ArrayList<View>();
			views.add(findViewById(R.id.iv_product1));
			views.add(findViewById(R.id.iv_product2));
			views.add(findViewById(R.id.iv_product3));
			views.add(findViewById(R.id.iv_product4));
			views.add(findViewById(R.id.iv_product5));
			
			// These values feed the status switch: content with carriage returns turned into
			// newlines, and the timeout in minutes formatted for display.
			String status = refundInfo.get("status").toString();
			String content = refundInfo.get("content").toString();
			content = content.replace("\r", "\n");
			String timeoutS = (String) refundInfo.get("timeout");
			// A non-numeric timeout throws here and skips everything below through the catch.
			String timeout = formatDurationText(Integer.parseInt(timeoutS));
			
			// Elapsed milliseconds since the apply time; e.g. timeout "1440" with 3,600,000 ms
			// elapsed leaves 86,400,000 − 3,600,000 = 82,800,000 ms, shown as "00天23时00分".
			long time = elapsedSince((String) refundInfo.get("time"));
			// milliseconds left until the timeout (in minutes) runs out
			String countDownTime = String.valueOf(Long.parseLong(timeoutS) * 60 * 1000 - time);
			// All buttons are made visible first; each status case then hides the ones it does not
			// use.
			firstButton.setVisibility(View.VISIBLE);
			secondButton.setVisibility(View.VISIBLE);
			thirdButton.setVisibility(View.VISIBLE);
			// Statuses 10/20 wait for the seller, 12/22/25 ask for an edit, 21 asks for return
			// shipping, 23 waits for the seller to receive goods, and 11/24 or -1/other end
			// without a timer.
			switch(status){
			case "-1"://关闭
				tv_orderStatus.setText("退款关闭");
			    tvContentTip.setText(content);
			    tvContentTime.setVisibility(View.GONE);
				bottomView.setVisibility(View.GONE);
				break;
		// Offers cancel and edit, plus a countdown to automatic approval.
		case "10": //等待卖家处理
		{
			tv_orderStatus.setText("等待卖家处理");
			tvContentTip.setText(content);
			tvContentTime.setVisibility(View.VISIBLE);

			// The first text shows the full timeout; the timer's ticks then replace it with the
			// remaining time.
			String message = String.format("如果卖家在%s内未处理，申请自动达成", timeout);
			message = CommonUtils.convertFullWidthToHalf(message);

			SpannableString s = new SpannableString(message);
			s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), "如果卖家在".length(),
					"如果卖家在".length()+ timeout.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvContentTime.setText(s);

			// A negative remaining time is handled by the timer constructor, which shows the zero
			// duration.
			countDownTimer = new RefundCountDownTimer(Long.parseLong(countDownTime), 1000, tvContentTime, "如果卖家在", "内未处理，申请自动达成");
			countDownTimer.start();

			bottomView.setVisibility(View.VISIBLE);
		    firstButton.setText(getString(R.string.RefundDetail_BtnCancel));
		    secondButton.setText(getString(R.string.RefundDetail_BtnEdit));
	      	thirdButton.setVisibility(View.GONE);
		}
			break;
			case "11": //退款成功
				tv_orderStatus.setText("退款成功");
				tvContentTip.setText(content);
				tvContentTime.setVisibility(View.GONE);
				bottomView.setVisibility(View.GONE);
				break;
			// Offers service, cancel and edit, with a countdown to the deadline for changing the
			// request.
			case "12": //卖家已拒绝，请修改申请
			{
				tv_orderStatus.setText("卖家已拒绝，请修改申请");
				tvContentTip.setText(content);
				tvContentTime.setVisibility(View.VISIBLE);
				String message = String.format("请在%s内修改退款申请，逾期未修改申请将关闭", timeout);
				message = CommonUtils.convertFullWidthToHalf(message);

				SpannableString s = new SpannableString(message);
				s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), "请在".length(), "请在".length()+ timeout.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvContentTime.setText(s);

				countDownTimer = new RefundCountDownTimer(Long.parseLong(countDownTime), 1000, tvContentTime, "请在", "内修改退款申请，逾期未修改申请将关闭");
				countDownTimer.start();
				bottomView.setVisibility(View.VISIBLE);
				firstButton.setText(getString(R.string.RefundDetail_BtnService));
				secondButton.setText(getString(R.string.RefundDetail_BtnCancel));
				thirdButton.setText(getString(R.string.RefundDetail_BtnEdit));
			}
				break;
			
			case "20": //等待卖家处理
			{
				tv_orderStatus.setText("等待卖家处理");
				tvContentTip.setText(content);
				tvContentTime.setVisibility(View.VISIBLE);

				/*拼接字符串样式*/
				String message = String.format("如果卖家在%s内未处理，申请自动达成", timeout);
				message = CommonUtils.convertFullWidthToHalf(message);

				SpannableString s = new SpannableString(message);
				s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), "如果卖家在".length(),
						"如果卖家在".length()+ timeout.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvContentTime.setText(s);

				countDownTimer = new RefundCountDownTimer(Long.parseLong(countDownTime), 1000, tvContentTime, "如果卖家在", "内未处理，申请自动达成");
				countDownTimer.start();

				bottomView.setVisibility(View.VISIBLE);
				firstButton.setText(getString(R.string.RefundDetail_BtnCancel));
				secondButton.setText(getString(R.string.RefundDetail_BtnEdit));
				thirdButton.setVisibility(View.GONE);

			}
				break;

			// Offers service, cancel and entering return shipping, with a countdown to the
			// shipping deadline.
			case "21": //请退货
			{
				tv_orderStatus.setText("请退货");
				tvContentTip.setText(content);
				tvContentTime.setVisibility(View.VISIBLE);

				String message = String.format("请在%s内填写退货物流信息，逾期未填申请将关闭", timeout);
				message = CommonUtils.convertFullWidthToHalf(message);

				SpannableString s = new SpannableString(message);
				s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), "请在".length(),
						"请在".length() + timeout.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvContentTime.setText(s);

				countDownTimer = new RefundCountDownTimer(Long.parseLong(countDownTime), 1000, tvContentTime, "请在", "内填写退货物流信息，逾期未填申请将关闭");
				countDownTimer.start();

				bottomView.setVisibility(View.VISIBLE);
				firstButton.setText(getString(R.string.RefundDetail_BtnService));
				secondButton.setText(getString(R.string.RefundDetail_BtnCancel));
				thirdButton.setText(getString(R.string.RefundDetail_BtnInputTransit));
			}
				break;
			case "22": //卖家已拒绝，请修改申请
			{
				tv_orderStatus.setText("卖家已拒绝，请修改申请");
				tvContentTip.setText(content);
              

				tvContentTime.setVisibility(View.VISIBLE);
              
				String message = String.format("请在%s内修改退款申请，逾期未修改申请将关闭", timeout);
				message = CommonUtils.convertFullWidthToHalf(message);

				SpannableString s = new SpannableString(message);
				s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), "请在".length(),
						"请在".length() + timeout.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvContentTime.setText(s);

				countDownTimer = new RefundCountDownTimer(Long.parseLong(countDownTime), 1000, tvContentTime, "请在", "内修改退款申请，逾期未修改申请将关闭");
				countDownTimer.start();
				bottomView.setVisibility(View.VISIBLE);
				firstButton.setText(getString(R.string.RefundDetail_BtnService));
				secondButton.setText(getString(R.string.RefundDetail_BtnCancel));
				thirdButton.setText(getString(R.string.RefundDetail_BtnEdit));
				break;
			}
			// Only the first button, for viewing shipping, stays visible in this state.
			case "23": //等待卖家收货并退款
			{
				tv_orderStatus.setText("等待卖家收货并退款");
				{
					tvContentTip.setText(content);
				}
				tvContentTime.setVisibility(View.VISIBLE);
				
				String message = String.format("如果卖家在%s内未处理，系统将自动退款给您", timeout);
				message = CommonUtils.convertFullWidthToHalf(message);
				
				SpannableString s = new SpannableString(message);
				s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), "如果卖家在".length(),
						"如果卖家在".length() + timeout.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvContentTime.setText(s);
				
				countDownTimer = new RefundCountDownTimer(Long.parseLong(countDownTime), 1000, tvContentTime, "如果卖家在", "内未处理，系统将自动退款给您");
				countDownTimer.start();
				
				bottomView.setVisibility(View.VISIBLE);
				firstButton.setText(getString(R.string.RefundDetail_BtnLookTransit));
				firstButton.setVisibility(View.VISIBLE);
				secondButton.setText(getString(R.string.RefundDetail_BtnCancel));
				secondButton.setVisibility(View.GONE);
				thirdButton.setVisibility(View.GONE);
			}
				break;
			case "24": //退款成功
				tv_orderStatus.setText("退款成功");
				tvContentTip.setText(content);
				tvContentTime.setVisibility(View.GONE);
				bottomView.setVisibility(View.GONE);
				break;
			case "25": //请修改退款申请
			{
				tv_orderStatus.setText("卖家已拒绝，请修改申请");
				tvContentTip.setText(content);
				tvContentTime.setVisibility(View.VISIBLE);
				
				String message = String.format("请在%s内修改退款申请，逾期未修改申请将关闭", timeout);
				message = CommonUtils.convertFullWidthToHalf(message);
				
				SpannableString s = new SpannableString(message);
				s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), "请在".length(),
						"请在".length() + timeout.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvContentTime.setText(s);
				
				countDownTimer = new RefundCountDownTimer(Long.parseLong(countDownTime), 1000, tvContentTime, "请在", "内修改退款申请，逾期未修改申请将关闭");
				countDownTimer.start();
				bottomView.setVisibility(View.VISIBLE);
				firstButton.setText(getString(R.string.RefundDetail_BtnService));
				secondButton.setText(getString(R.string.RefundDetail_BtnCancel));
				thirdButton.setText(getString(R.string.RefundDetail_BtnEdit));
			}
				break;
			// Unknown statuses are shown as closed with no buttons; tvContentTip and tvContentTime
			// are left as they were.
			default:
				tv_orderStatus.setText("退款关闭");
				bottomView.setVisibility(View.GONE);
				break;
			}
			
			// Type "1" means goods and money are refunded, and any other value means money only;
			// goodsStatus "1" means the goods were received.
			tv_refundType.setText(refundInfo.get("type").equals("1")?getString(R.string.RefundType_RefundGoodsAndMoney):getString(R.string.RefundType_RefundMoney));
			tv_orderType.setText(refundInfo.get("goodsStatus").equals("1")?getString(R.string.RefundApply_ReceiveGoods):getString(R.string.RefundApply_NoReceiveGoods));
			tv_refundNum.setText("¥"+refundInfo.get("money"));
			tv_refundId.setText((String)refundInfo.get("serial"));
			tv_refundReason.setText((String)refundInfo.get("reason"));
			tv_applyTime.setText((String)refundInfo.get("timeBegin"));
			companyName.setText((String)refundInfo.get("userName"));
			
			// There are five fixed image slots. The first imageList.size() slots get an image and
			// a click handler, and the rest become invisible, so the row keeps its layout. Images
			// past the fifth are not shown but are still passed to the album.
			for (int i = 0; i < views.size(); i++) {
				if (i < imageList.size()) {
					ImageView iv = (ImageView) views.get(i);
					iv.setVisibility(View.VISIBLE);
					GlideUtils.loadImage(this, (String)imageList.get(i).get("imgUrl"), iv);
					// The slot index is stored as a string tag and read back on click as the album
					// start position.
					iv.setTag(R.id.tag_refund_detail_image,""+i);
					final List<Map<String, Object>> imageListR = imageList;
					iv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent it = new Intent(RefundDetailActivity.this,DisplayAlbumActivity.class);
							it.putExtra("pos", CommonUtils.toIntOrZero(v.getTag(R.id.tag_refund_detail_image).toString()));
							List<Map<String, String>> lData = new ArrayList<Map<String, String>>();
							for(int i = 0; i < imageListR.size(); i++){
								Map<String, String> hitem = new HashMap<String, String>();
								hitem.put("image", (String)imageListR.get(i).get("imgUrl"));
								lData.add(hitem);
							}
							// The album receives every image URL under the key "image", not only
							// the ones shown.
							it.putExtra("AlbumData", (Serializable) lData);
							startActivity(it);
						}
					});
				}else{
					ImageView iv = (ImageView) views.get(i);
					iv.setVisibility(View.INVISIBLE);
				}
			}
			// The whole image row is hidden when there are no images.
			if (imageList.size() == 0) {
				ll_imageList.setVisibility(View.GONE);
			}else {
				ll_imageList.setVisibility(View.VISIBLE);
			}
			
			// Opens the history screen for the same refund id.
			rl_findhistory.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RefundDetailActivity.this,RefundHistoryActivity.class);
					intent.putExtra("id", refundId);
					startActivity(intent);
				}
			});
			
			
			
			LinearLayout layGoodsList = (LinearLayout) findViewById(R.id.layGoodsList);
			// Clearing the list keeps rows from piling up, since this method runs again on every
			// resume.
			layGoodsList.removeAllViews();
			
			List<Map<String, Object>> productL = (List<Map<String, Object>>) refundInfo.get("productList");
			for (int i = 0; i < productL.size(); i++) {
				final List<Map<String, Object>> attribs = (List<Map<String, Object>>) productL.get(i).get("attribList");
				// One row is added per attribute, so a product with three colour/size entries
				// gives three rows that share one header.
				for (int j = 0; j < attribs.size(); j++) {
					// The row is inflated without a parent and then added to layGoodsList.
					View itemView = LayoutInflater.from(this).inflate(R.layout.item_refund_detail, null);
					//判断是否要显示 
					RelativeLayout rl_topContent = (RelativeLayout) itemView.findViewById(R.id.rl_topContent);
					ImageView iv_imageIcon = (ImageView) itemView.findViewById(R.id.iv_imageIcon);
					TextView tv_productName = (TextView) itemView.findViewById(R.id.tv_productName);
					TextView tvProductPrice = (TextView) itemView.findViewById(R.id.tvProductPrice);
					TextView tvProductNums = (TextView) itemView.findViewById(R.id.tvProductNums);
					TextView tvColorSize = (TextView) itemView.findViewById(R.id.tvColorSize);
					TextView tvNums = (TextView) itemView.findViewById(R.id.tvNums);
					LinearLayout layProduct = (LinearLayout) itemView.findViewById(R.id.layProduct);
					// The product id is stored on the row so the click handler can open that
					// product's detail.
					layProduct.setTag(productL.get(i).get("id"));
					layProduct.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(RefundDetailActivity.this,ProductDetailFragmentActivity.class);
							intent.putExtra("id",v.getTag().toString());
							startActivity(intent);
						}
					});
					tv_productName.setText((String) productL.get(i).get("title"));
					GlideUtils.loadImage(this, (String) productL.get(i).get("image"), iv_imageIcon);
					tvProductPrice.setText(String.format(getString(R.string.RMB_Money), CommonUtils.toDoubleOrZero((String)productL.get(i).get("price"))));	
					// The header count is the total over all attributes of products with this id;
					// countProductNum reads productList, which was stored above.
					tvProductNums.setText("x" + countProductNum((String) productL.get(i).get("id")));
					// Only rows flagged isFirst show the image, title, price and count header.
					rl_topContent.setVisibility(attribs.get(j).get("isFirst").equals("1")?View.VISIBLE:View.GONE);
					tvColorSize.setText((CharSequence) attribs.get(j).get("attribVal"));
					tvNums.setText((String)attribs.get(j).get("nums") + getString(R.string.ShoppingCart_ProductUnit));
					
					layGoodsList.addView(itemView);
				}
				
			}
			
			RelativeLayout layGotoOrderDetail = (RelativeLayout) findViewById(R.id.layGotoOrderDetail);
			// Opens the order detail for the orderId of the last successful load.
			layGotoOrderDetail.setOnClickListener(new View.OnClickListener() {
				
				@Override 
				public void onClick(View v) {
					Intent it = new Intent(RefundDetailActivity.this, OrderDetailActivity.class);
					it.putExtra("orderId", (String)refundInfo.get("orderId"));
					startActivity(it);
				}
			});
			
		} catch (Exception e) {
			// Parse and view errors end up here and are only printed; the screen keeps whatever
			// was already filled.
			e.printStackTrace();
		}

	}


	

	/**
	 * Uses its own HandlerThread with no loading views bound. On success it shows a toast, sets
	 * RESULT_OK and closes the screen.
	 */
	private void cancelRefund(String refundId){
		HandlerThread requestThread = new HandlerThread(this);
		requestThread.setCallback(new HandlerThread.ResponseCallback(){
			@Override
			public void onSuccess(JSONObject response) {
				CommonUtils.showToast(RefundDetailActivity.this, getString(R.string.refund_cancel_refund_success));
				RefundDetailActivity.this.setResult(Activity.RESULT_OK);
				finish();
			}

			@Override
			public void onFailure(int kind, int code, String responseString) {
				
			}
		});
		
		JSONObject data = new JSONObject();
		try {
			data.put("userKey", Constants.userToken);
			data.put("refundId", refundId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The request body matches the detail load: user token plus refund id.
		requestThread.request(true, "setCancelRefund", data.toString());
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The three case labels fall through into one shared block, so every button runs the same
		// text checks.
		switch(v.getId()){
		case R.id.btn_01 : ;
		case R.id.btn_02 : ;
		case R.id.btn_03 : ;
		{
			Button btn = (Button) v;
			// The action comes from the label, e.g. the button showing RefundDetail_BtnCancel
			// cancels no matter which of the three it is.
			String text = btn.getText().toString();
			if (text.equals(getString(R.string.RefundDetail_BtnInputTransit))) {
				Intent it = new Intent(this, RefundTransitActivity.class);
				it.putExtra("id", refundId);
				startActivity(it);
			}
			
			// Cancelling asks for confirmation first; only the positive button calls cancelRefund.
			if (text.equals(getString(R.string.RefundDetail_BtnCancel))) {
				new MyAlertDialog.Builder(this).setTitle(getString(R.string.Alert_Question)).setMessage(getString(R.string.RefundDetail_CancelHint))
				.setPositiveButton(getString(R.string.Alert_Ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelRefund(refundId);
					}
				}).setNegativeButton(getString(R.string.Alert_Cancel), null).show();
			}
			
			if (text.equals(getString(R.string.RefundDetail_BtnEdit))) {
				Intent it = new Intent(this, RefundApplyActivity.class);
				it.putExtra("orderId", (String) refundInfo.get("orderId"));
				it.putExtra("refundId", refundId);
				// The current refundInfo is passed whole, with refundFlag "1", to the apply screen
				// for editing.
				it.putExtra("refundMap", (java.io.Serializable)refundInfo);
				it.putExtra("refundFlag", "1");
				startActivity(it);
			}
			
			// Shipping view gets the refund id, with empty orderNo and productList.
			if (text.equals(getString(R.string.RefundDetail_BtnLookTransit))) {
				Intent it = new Intent(this, OrderTransitActivity.class);
				it.putExtra("id", refundId);
				it.putExtra("orderNo", "");
				it.putExtra("productList", "");
				startActivity(it);
			}

			if (text.equals(getString(R.string.RefundDetail_BtnService))) {
				ServiceHelper.openCustomerService(this);
			}
			
		}
		break;
		}
	}
	 
	/**
	 * Adds up the nums of every attribute of every product whose id matches, e.g. attributes with
	 * "2" and "3" give 5; duplicate product entries with the same id are summed together. It needs
	 * productList in refundInfo, so it only runs after showRefundDetail has stored it.
	 */
	private int countProductNum(String id){
		int cnt = 0;
		List<Map<String, Object>> productL = (List<Map<String, Object>>) refundInfo.get("productList");
		for (int i = 0; i < productL.size(); i++) {
			if(productL.get(i).get("id").equals(id)){
				List<Map<String, Object>> attribs = (List<Map<String, Object>>) productL.get(i).get("attribList");
				for (int j = 0; j < attribs.size(); j++) {
					cnt += CommonUtils.toIntOrZero((String)attribs.get(j).get("nums"));
				}
			}
		}
		return cnt;
	}
	
	@SuppressLint("DefaultLocale")
	public String formatDurationText(long duration) {
		// Zero or negative minutes give the unpadded "0天0时0分".
		if (duration <= 0) {
			return "0天0时0分";
		}
		// Splits minutes into days, hours and minutes, e.g. 1500 gives 1500/1440 = 1 day,
		// (1500%1440)/60 = 1 hour, 1500%60 = 0 minutes, so "01天01时00分".
		return String.format("%02d天%02d时%02d分",
				duration / (24 * 60),
				duration % (24 * 60) / 60,
				duration % 60);
	}
	

	@SuppressLint("SimpleDateFormat")
	public long elapsedSince(String time) {
		// The time must be in this pattern for the elapsed time to be measured; the stored apply
		// time comes from CommonUtils.formatTimestamp.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date dt = null;
        long msec;
		try {
			dt = sdf.parse(time);
			Date cur = new Date(System.currentTimeMillis());
			msec = cur.getTime() - dt.getTime();
        } catch (ParseException e) {
        	e.printStackTrace();
        	// An unparsable time counts as zero elapsed, so the countdown starts from the full
        	// timeout.
        	return 0;
        }
		return msec;
	}
 
}
