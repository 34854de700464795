/*
 * Edits an existing receiving address or adds a new one, depending on the int extra "type" (0
 * edits, any other value adds). In edit mode it reads the address fields from the intent and fills
 * the inputs; the region label and its three ids are replaced whenever RegionSelectDialog reports
 * a pick. Saving checks the name, phone, region and street in that order, then sends
 * edtAddrReceive or addAddrReceive. On success it returns RESULT_OK and finishes; deleteAddress
 * ends the same way after delAddrReceive.
 */
package com.qh.yyw;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.MyActivity;
import com.qh.yyw.util.RegionSelectDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressEditActivity extends MyActivity {

	private static final int REQUEST_CODE_ADDRESS = 0x0065;

	// 界面类型 0为修改地址界面, 1为添加地址界面
	private int type = 0;

	private LinearLayout regionRow = null;
	private TextView regionText = null;
	private EditText streetInput = null;
	private EditText nameInput = null;
	private EditText telInput = null;
	private CheckBox defaultCheck = null;
	String defaultFlag;
	LinearLayout defaultRow;
	
	/**
	 * Start empty, so a new address has no region until one is picked; saveAddress sends regionId,
	 * or cityId when regionId is empty.
	 */
	private String addressId = "";
	private String provinceId = "";
	private String cityId = "";
	private String regionId = "";
	boolean isDefault = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_edit);
		String regionName = "";
		String street = "";
		String name = "";
		String tel = "";

		Intent intent = getIntent();
		// A missing extra defaults to 0, which opens the screen in edit mode.
		type = intent.getIntExtra("type", 0);

		// 如果是修改地址页面, 则取得传入的用户地址信息
		if (type == 0) {
			addressId = intent.getStringExtra("id");
			provinceId = intent.getStringExtra("provinceId");
			cityId = intent.getStringExtra("cityId");
			regionId = intent.getStringExtra("regionId");
			regionName = intent.getStringExtra("regionName");
			street = intent.getStringExtra("street");
			name = intent.getStringExtra("name");
			tel = intent.getStringExtra("mobile");

		}
		// Read in both modes; only the exact string "1" counts as default, while null or any other
		// value leaves isDefault false.
		defaultFlag = intent.getStringExtra("default");
		if(defaultFlag != null) {
			isDefault = defaultFlag.equals("1");
		}
		// 页面标题
		TextView btnBackText = (TextView) findViewById(R.id.txtTitle);
		if (type == 0)
			btnBackText.setText(getString(R.string.AddressSel_TitleEdit));
		else
			btnBackText.setText(getString(R.string.AddressSel_BtnAdd));

		showBackButton();

		// 保存按钮
		TextView btnRightText = (TextView) findViewById(R.id.btnRightText);
		btnRightText.setVisibility(View.VISIBLE);
		btnRightText.setText(R.string.AddressSel_BtnSave);
		btnRightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 保存收货地址
				saveAddress();

			}
		});

		// 绑定控件
		regionText = (TextView) findViewById(R.id.txtAddrRegion);
		streetInput = (EditText) findViewById(R.id.edtAddrStreet);
		nameInput = (EditText) findViewById(R.id.edtAddrName);
		telInput = (EditText) findViewById(R.id.edtAddrTel);
		defaultCheck = (CheckBox) findViewById(R.id.chkAddrDefault);
		defaultRow = (LinearLayout)findViewById(R.id.RelativeLayout01);
		// Tapping the whole row flips the checkbox and isDefault together; saveAddress sends the
		// checkbox state, not isDefault.
		defaultRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(defaultCheck.isChecked()) {
					defaultCheck.setChecked(false);
					isDefault = false;
				}else {
					defaultCheck.setChecked(true);
					isDefault = true;
				}
				
			}
		});

		// 如果是修改页面, 将传入的地址信息载入编辑框
		if (type == 0) {
			// Each extra may be absent from the intent, so only non-null values overwrite the
			// empty inputs.
			if (regionName != null)
				regionText.setText(regionName);
			if (street != null)
				streetInput.setText(street);
			if (name != null)
				nameInput.setText(name);
			if (tel != null)
				telInput.setText(tel);
			if (defaultFlag != null)
				defaultCheck.setChecked(defaultFlag.equals("1") ? true : false);

		}

		// 绑定选择地域点击事件
		regionRow = (LinearLayout) findViewById(R.id.layAddrRegion);
		regionRow.setFocusable(true);
		// The dialog receives the currently held ids, and its callback replaces the label and all
		// three ids at once.
		regionRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//启动选择地域对话框
				RegionSelectDialog dialog = new RegionSelectDialog(AddressEditActivity.this,
						provinceId, cityId, regionId,
						new RegionSelectDialog.RegionSelectListener() {

							@Override
							public void onRegionPicked(String strName,
									String province, String city, String region) {
								regionText.setText(strName);
								provinceId = province;
								cityId = city;
								regionId = region;
							}
						});
				dialog.show();
			}
		});
	}

	// 检查输入并提交收货地址
	private void saveAddress() {
		// 检测用户信息填写完整性
		if (nameInput.getText().toString().trim().length() <= 0) {
			CommonUtils.showToast(this, getString(R.string.AddressSel_NoUserHint));
			nameInput.requestFocus();
			return;
		}
		// The trimmed phone text is checked with CommonUtils.isDigitsOfLength for length 11; a
		// false result stops the save.
		if (!CommonUtils.isDigitsOfLength(telInput.getText().toString().trim(), 11)) {
			CommonUtils.showToast(this, getString(R.string.AddressSel_NoTelHint));
			telInput.requestFocus();
			return;
		}
		// The region is checked by its displayed label, not by the stored ids.
		if (regionText.getText().toString().trim().length() <= 0) {
			CommonUtils
					.showToast(this, getString(R.string.AddressSel_NoReginHint));
			regionRow.requestFocus();
			return;
		}
		if (streetInput.getText().toString().trim().length() <= 0) {
			CommonUtils.showToast(this,
					getString(R.string.AddressSel_NoStreetHint));
			streetInput.requestFocus();
			return;
		}

		HandlerThread hnd = new HandlerThread(this);
		// 设置自定义回调对象
		hnd.setCallback(new HandlerThread.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject json) {
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFailure(int kind, int code, String errMsg) {
			}
		});

		// 设置发送的通信数据
		JSONObject param = new JSONObject();
		try {
			param.put("userKey", Constants.userToken);
			// The id is sent only in edit mode, so the add request carries no id.
			if (type == 0)
				param.put("id", addressId);
			param.put("name", nameInput.getText().toString().trim());
			param.put("mobile", telInput.getText().toString().trim());
			// For example, regionId "" with cityId "C1" sends "C1"; a non-empty regionId always
			// wins.
			param.put("regionId", regionId.length() > 0 ? regionId : cityId);
			param.put("street", streetInput.getText().toString().trim());
			param.put("default", defaultCheck.isChecked());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 开始请求
		if (type == 0)
			hnd.request(true, "edtAddrReceive", param.toString());
		else
			hnd.request(true, "addAddrReceive", param.toString());
	}

	/**
	 * Sends the held addressId as the only element of the "addressList" array to delAddrReceive;
	 * on success it returns RESULT_OK and finishes, and failures are ignored.
	 */
	private void deleteAddress() {
		HandlerThread hnd = new HandlerThread(this);
		// 设置自定义回调对象
		hnd.setCallback(new HandlerThread.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject json) {
				// 地址删除成功
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFailure(int kind, int code, String errMsg) {
			}
		});

		// 设置发送的通信数据
		JSONObject param = new JSONObject();
		try {
			param.put("userKey", Constants.userToken);
			JSONArray list = new JSONArray();
			list.put(addressId);
			param.put("addressList", list);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		hnd.request(true, "delAddrReceive", param.toString());
	}

}
