/*
 * An Android screen for asking to close an order with a reason chosen from a dropdown popup.
 * onCreate reads the order id and wires the cause row and the OK button. The popup's five reason
 * buttons write the shared closeCause field and its label. OK refuses an empty cause, asks for
 * confirmation and then sends "setOrderClose". On success it returns RESULT_OK with the orderId
 * and finishes.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.MyActivity;
import com.qh.yyw.util.MyAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 申请关闭页面
 */
public class OrderCloseActivity extends MyActivity {
	/**
	 * Read from the "id" extra; sent in the request and handed back in the result.
	 */
	private String orderId = "";
	/**
	 * Empty until a reason is picked; the OK button checks its length before going further.
	 */
	private String closeCause = "";
	private LayoutInflater inflater = null;
	private TextView causeText = null;
	private ImageView arrowIcon = null;
	private RelativeLayout causeSelectLayout = null;
	/**
	 * Built on the first open and reused afterwards.
	 */
	private PopupWindow causePopup = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_close);
		showBackTitle(R.string.Title_OrderClose);
		setRightButton(null, null);

		Intent intent = getIntent();
		orderId = intent.getStringExtra("id");
		inflater = LayoutInflater.from(this);
		causeText = (TextView) findViewById(R.id.tvCloseCause);
		arrowIcon = (ImageView) findViewById(R.id.ivPopupExpand);
		causeSelectLayout = (RelativeLayout) findViewById(R.id.btnSelectCause);
		causeSelectLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCausePopup();
			}
		});
		Button okBut = (Button) findViewById(R.id.btnOk);
		okBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no cause picked a toast is shown and no dialog or request follows.
				if (closeCause.length() <= 0)
					Toast.makeText(OrderCloseActivity.this, getString(R.string.OrderClose_CloseMustHint), Toast.LENGTH_SHORT).show();
				else
					new MyAlertDialog.Builder(OrderCloseActivity.this).setTitle(getString(R.string.Title_OrderClose)).setMessage(getString(R.string.OrderClose_CloseDelHint))
						.setPositiveButton(getString(R.string.Alert_Ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								HandlerThread thread = new HandlerThread(OrderCloseActivity.this);
								thread.setCallback(new HandlerThread.ResponseCallback() {
									@Override
									public void onSuccess(JSONObject object) {
										Bundle bundle = new Bundle();
										bundle.putString("orderId", orderId);
										// The result reuses the launching intent with orderId
										// added, so the caller gets its original extras plus the
										// id.
										setResult(RESULT_OK, getIntent().putExtras(bundle));
										OrderCloseActivity.this.finish();
									}

									@Override
									public void onFailure(int errorCode, int httpCode, String msg) {

									}
								});
								JSONObject req = new JSONObject();
								try {
									req.put("userKey", Constants.userToken);
									req.put("orderId", orderId);
									req.put("causeClose", closeCause);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								thread.request(true, "setOrderClose", req.toString());
							}
						}).setNegativeButton(getString(R.string.Alert_Cancel), null).show();
			}
		});
	}

	/**
	 * 展示下拉列表
	 */
	protected void showCausePopup() {
		// Only the first call inflates the view and wires the listeners; later calls reuse the
		// same popup.
		if (causePopup == null) {
			final View popupView = inflater.inflate(R.layout.dialog_order_close_cause, null);
			popupView.findViewById(R.id.btnCloseCause1).setOnClickListener(new CauseSelectListener());
			popupView.findViewById(R.id.btnCloseCause2).setOnClickListener(new CauseSelectListener());
			popupView.findViewById(R.id.btnCloseCause3).setOnClickListener(new CauseSelectListener());
			popupView.findViewById(R.id.btnCloseCause4).setOnClickListener(new CauseSelectListener());
			popupView.findViewById(R.id.btnCloseCause5).setOnClickListener(new CauseSelectListener());
			popupView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				@SuppressLint("ClickableViewAccessibility")
				public boolean onTouch(View v, MotionEvent event) {
					int y = (int) event.getY();
					if (event.getAction() == MotionEvent.ACTION_UP) {
						int[] location = new int[2];
						popupView.findViewById(R.id.layOrderTypeList).getLocationOnScreen(location);
						int height = popupView.findViewById(R.id.layOrderTypeList).getHeight();
						// Compares the touch y, relative to the popup view, with the list's screen
						// top minus its height. For example, a top of 400 and a height of 300 give
						// a threshold of 100, so releasing at y 150 dismisses. Returning true
						// consumes the touch.
						if (y > location[1] - height)
							OrderCloseActivity.this.causePopup.dismiss();
					}
					return true;
				}
			});
			// The popup is as wide as the cause row, wraps its height and takes focus.
			causePopup = new PopupWindow(popupView, this.causeSelectLayout.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		}
		causePopup.setFocusable(true);
		causePopup.setOutsideTouchable(true);
		// Applied on every open together with focus and outside-touch settings; the transparent
		// colour means nothing visible is drawn.
		ShapeDrawable popupBackground = new ShapeDrawable(new OvalShape());
		popupBackground.getPaint().setColor(getResources().getColor(android.R.color.transparent));
		causePopup.setBackgroundDrawable(popupBackground);
		// Makes the row a toggle: tapping while the popup is open only closes it.
		if (causePopup.isShowing()) {
			causePopup.dismiss();
			return;
		}
		// The arrow shows the "close" icon while open and reverts on any dismissal, including
		// after a reason is picked.
		causePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				arrowIcon.setBackgroundResource(R.mipmap.icon_more_open);
			}
		});
		arrowIcon.setBackgroundResource(R.mipmap.icon_more_close);
		// Shown 8 dp below the cause row.
		causePopup.showAsDropDown(causeSelectLayout, 0, CommonUtils.dpToPx(this, 8.0));
	}

	/**
	 * One listener class serves all five reason buttons and maps each button id to its reason
	 * string.
	 */
	private class CauseSelectListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnCloseCause1:
					closeCause = getString(R.string.OrderClose_CloseCause1);
					break;
				case R.id.btnCloseCause2:
					closeCause = getString(R.string.OrderClose_CloseCause2);
					break;
				case R.id.btnCloseCause3:
					closeCause = getString(R.string.OrderClose_CloseCause3);
					break;
				case R.id.btnCloseCause4:
					closeCause = getString(R.string.OrderClose_CloseCause4);
					break;
				case R.id.btnCloseCause5:
					closeCause = getString(R.string.OrderClose_CloseCause5);
					break;
			}
			// An id outside the five cases leaves closeCause unchanged, but the popup still closes
			// and the label is refreshed.
			causePopup.dismiss();
			causeText.setText(closeCause);
		}
	}
}
