/*
 * Shows the user's receiving addresses and either returns one of them to the caller (select mode,
 * type 0) or lets the user manage them (manage mode, type 1). loadAddressList sends a request on
 * the shared requestThread, whose success callback passes the reply to handleAddressList. In
 * select mode that method moves the chosen address into a list header, and every other address
 * goes into addressList, which AddressAdapter renders. Deleting an address, or getting RESULT_OK
 * back from an edit or manage screen, reloads the list. Leaving by the back button or the back key
 * calls returnSelectedAddress to set the result.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.common.Constants;
import com.qh.utils.HandlerThread;
import com.qh.utils.CommonUtils;
import com.qh.widget.MyActivity;
import com.qh.yyw.util.MyAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressSelActivity extends MyActivity {

	private static final int REQUEST_CODE = 101;
	/**
	 * The same list instance is handed to AddressAdapter, so clearing or adding here changes the
	 * rows once notifyDataSetChanged runs. In select mode it leaves out the address shown in the
	 * header.
	 */
	private List<Map<String, String>> addressList; // 地址列表

	private HandlerThread requestThread = null;

	private AddressAdapter adapter = null;
	private ListView listView = null;
	/**
	 * Any value other than 0 behaves as manage mode, because every check compares against 0 or 1
	 * and the item click only acts on 0.
	 */
	private int type = 0; // 0:选择地址，1：管理地址
	/**
	 * handleAddressList may overwrite this when the previously chosen address no longer comes back
	 * from the server.
	 */
	private String selectedId = ""; // 当前已选的地址ID
	private View headerView = null;
	/**
	 * Only set in select mode, because handleAddressList assigns it only when type is 0.
	 */
	private Map<String, String> selectedAddress = null; // 当前已选的地址

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_sel);

		addressList = new ArrayList<>();

		Intent intent = getIntent();
		type = intent.getIntExtra("type", 0);
		// In manage mode selectedId stays "", so no row can match it by id.
		if (type == 0)
			selectedId = intent.getStringExtra("id");

		// 添加标题栏事件
		this.showBackTitle(R.string.Title_AddressReceive);
		ImageButton btnLeft = (ImageButton) findViewById(R.id.btnLeftButton);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result has to be set before finish so the caller still gets an address when
				// the user leaves without tapping a row.
				if (type == 0)
					returnSelectedAddress();

				finish();
			}
		});

		TextView btnRight = (TextView) findViewById(R.id.btnRightText);
		btnRight.setVisibility(View.GONE);
		// The button is hidden, but its listener would open a second copy of this screen in manage
		// mode.
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddressSelActivity.this, AddressSelActivity.class);
				intent.putExtra("type", 1);
				startActivityForResult(intent, REQUEST_CODE);
			}
		});

		findViewById(R.id.ll_addAddress).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddressSelActivity.this, AddressEditActivity.class);
				// Type 1 opens the editor with no address fields, whereas the edit buttons pass
				// type 0 together with the fields of the address.
				intent.putExtra("type", 1);
				startActivityForResult(intent, REQUEST_CODE);
			}
		});

		listView = (ListView) findViewById(R.id.lvAddrReceive);
		listView.setDivider(new ColorDrawable(getResources().getColor(R.color.colorNormalBack)));

		adapter = new AddressAdapter(addressList);
		listView.setAdapter(adapter);

		// 响应列表的点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (type == 0) {
					// In select mode the header sits at position 0, so rows are shifted by one:
					// position 3 reads addressList index 2.
					if (position == 0) return;

					Bundle data = new Bundle();
					data.putString("id", addressList.get(position - 1).get("id"));
					data.putString("name", addressList.get(position - 1).get("name"));
					data.putString("tel", addressList.get(position - 1).get("mobile"));
					data.putString("addr", addressList.get(position - 1).get("address"));
					data.putString("default", addressList.get(position - 1).get("default"));
					// Here "addr" comes from the "address" field, whereas returnSelectedAddress
					// builds it from regionName plus street.
					setResult(RESULT_OK, getIntent().putExtras(data));

					finish();
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
				// In select mode an empty addressList means only the header address is left, so
				// the delete is refused.
				if (type == 0 && addressList.size() < 1) {
					// 最后一个不能删除
					CommonUtils.showToast(AddressSelActivity.this, getString(R.string.AddressSel_LastNotDelHint));
				} else {                        // 否则删除
					(new MyAlertDialog.Builder(AddressSelActivity.this))
							.setTitle(getString(R.string.Alert_Question))
							.setMessage(getString(R.string.AddressSel_DeleteHint))
							.setPositiveButton(getString(R.string.Alert_Ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Position 0 in select mode is the header, which has no
									// adapter item, so its id comes from selectedId. Any other
									// position goes through getItemAtPosition, and ListView's
									// header-aware adapter maps it past the header.
									if (type == 0 && position == 0) {
										deleteAddress(selectedId);
									} else {
										@SuppressWarnings("unchecked")
										Map<String, Object> map = (Map<String, Object>)parent.getItemAtPosition(position);
										deleteAddress(map.get("id").toString());
									}
								}
							})
							.setNegativeButton(getString(R.string.Alert_Cancel), null)
							.show();
				}

				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;
			}
		});

		// This thread is bound to the loading views and is used only for the list request. Its
		// success callback is the sole path into handleAddressList.
		requestThread = new HandlerThread(this);
		requestThread.bindLoadingView((FrameLayout) findViewById(R.id.layAll),
				(LinearLayout) findViewById(R.id.layDispAll));
		requestThread.setCallback(new HandlerThread.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject json) throws Exception {
				AddressSelActivity.this.handleAddressList(json);
			}

			@Override
			public void onFailure(int errCode, int responseCode, String responseMessage) {
			}
		});

		// The list was created empty a few lines above, so the first load always runs here.
		if (addressList.size() <= 0)
			loadAddressList();
	}

	@SuppressLint("InflateParams")
	private void fillHeader(String name, String tel, String isDefault, String addr) {
		/* 添加列表头部View */
		if (headerView == null && type == 0) {
			headerView = getLayoutInflater().inflate(R.layout.list_address_header, null);
			listView.addHeaderView(headerView);
		}

		TextView view = (TextView) headerView.findViewById(R.id.tv_name);
		view.setText(name);

		view = (TextView) headerView.findViewById(R.id.tv_phone);
		view.setText(tel);

		view = (TextView) headerView.findViewById(R.id.tv_default);
		view.setVisibility(isDefault.equals("1") ? View.VISIBLE : View.GONE);

		view = (TextView) headerView.findViewById(R.id.tv_address);
		view.setText(addr);

		view = (TextView) headerView.findViewById(R.id.btnEdit);
		// The listener reads selectedAddress when it is clicked, so it edits whatever address the
		// header holds at that moment.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddressSelActivity.this, AddressEditActivity.class);
				intent.putExtra("type", 0);
				intent.putExtra("id", selectedAddress.get("id"));
				intent.putExtra("provinceId", selectedAddress.get("provinceId"));
				intent.putExtra("cityId", selectedAddress.get("cityId"));
				intent.putExtra("regionId", selectedAddress.get("regionId"));
				intent.putExtra("regionName", selectedAddress.get("regionName"));
				intent.putExtra("street", selectedAddress.get("street"));
				intent.putExtra("name", selectedAddress.get("name"));
				intent.putExtra("mobile", selectedAddress.get("mobile"));
				intent.putExtra("zip", selectedAddress.get("zip"));
				intent.putExtra("default", selectedAddress.get("default"));
				startActivityForResult(intent, REQUEST_CODE);
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the ACTION_DOWN of back is handled, so the result is set once before the default
		// dispatch closes the activity.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (type == 0)
				returnSelectedAddress();
		}

		return super.dispatchKeyEvent(event);
	}

	// 获取收货地址列表
	protected void loadAddressList() {
		// Emptying the rows before the request means stale addresses are not shown while the reply
		// is loading.
		addressList.clear();
		adapter.notifyDataSetChanged();

		JSONObject objParam = new JSONObject();
		try {
			objParam.put("userKey", Constants.userToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		requestThread.requestWithLoading(true, "getAddrReceiveList", objParam.toString());
	}

	/**
	 * If returnData or addressList is an empty string, the list stays as loadAddressList left it,
	 * which is empty. It also keeps the previous selectedAddress in that case.
	 */
	protected void handleAddressList(JSONObject jsonObject) throws Exception {
		if (jsonObject.getString("returnData").length() > 0) {
			jsonObject = jsonObject.getJSONObject("returnData");
			if (jsonObject.getString("addressList").length() > 0) {
				JSONArray addressArray = jsonObject.getJSONArray("addressList");
				// Cleared so the header is rebuilt from this reply rather than from an earlier
				// one.
				selectedAddress = null;

				for (int i = 0; i < addressArray.length(); i++) {
					JSONObject addressJson = (JSONObject) addressArray.opt(i);
					Map<String, String> map = new HashMap<>();
					map.put("id", addressJson.getString("id"));
					map.put("name", addressJson.getString("name"));
					map.put("mobile", addressJson.getString("mobile"));
					map.put("address", addressJson.getString("address"));
					map.put("provinceId", addressJson.getString("provinceId"));
					map.put("cityId", addressJson.getString("cityId"));
					map.put("regionId", addressJson.getString("regionId"));
					map.put("regionName", addressJson.getString("regionName"));
					map.put("street", addressJson.getString("street"));
					map.put("zip", addressJson.getString("zip"));
					// The boolean is stored as "1" or "0" because the header and the adapter
					// compare against "1".
					map.put("default", addressJson.getBoolean("default") ? "1" : "0");

					// For example, with ids 5, 7, 9 and selectedId "7", address 7 goes to the
					// header and addressList holds 5 and 9.
					if (map.get("id").equals(selectedId) && type == 0) {
						selectedAddress = map;
					} else {
						addressList.add(map);
					}
				}

				if (selectedAddress != null) {
					fillHeader(selectedAddress.get("name"), selectedAddress.get("mobile"),
							selectedAddress.get("default"), selectedAddress.get("address"));
				} else if (addressList.size() > 0 && type == 0) {
					// 当前已选地址已经被删除，则设置第一条地址为当前已选地址
					selectedAddress = addressList.get(0);
					addressList.remove(0);
					selectedId = selectedAddress.get("id");
					fillHeader(selectedAddress.get("name"), selectedAddress.get("mobile"),
							selectedAddress.get("default"), selectedAddress.get("address"));
				}
			}
		}

		adapter.notifyDataSetChanged();

		// The no-address layout replaces the list only when there is neither a row nor a header
		// address.
		if (addressList.size() <= 0 && selectedAddress == null) {
			listView.setVisibility(View.GONE);
			findViewById(R.id.layNoAddress).setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			findViewById(R.id.layNoAddress).setVisibility(View.GONE);
		}
	}

	private void deleteAddress(String id) {
		// This uses its own HandlerThread, not bound to the loading views, so the delete runs
		// without the list's loading overlay. Its success triggers a fresh list load.
		HandlerThread htr = new HandlerThread(this);
		htr.setCallback(new HandlerThread.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject json) {
				Toast.makeText(AddressSelActivity.this, getString(R.string.AddressSel_DeleteOkHint), Toast.LENGTH_SHORT).show();
				addressList.clear();
				loadAddressList();
				// RESULT_OK tells the caller that the address set changed, so a select-mode caller
				// reloads in onActivityResult.
				setResult(RESULT_OK);
			}

			@Override
			public void onFailure(int errCode, int responseCode, String responseMessage) {
			}
		});

		JSONObject objParam = new JSONObject();
		try {
			objParam.put("userId", Constants.userName);
			JSONArray array = new JSONArray();
			array.put(id);
			// The server takes an array of ids, but only the single address passed in is sent.
			objParam.put("addressList", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		htr.request(true, "delAddrReceive", objParam.toString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any child that returns RESULT_OK with this request code triggers a reload. In manage
		// mode the result is passed on so the selecting screen that opened it reloads as well.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
			loadAddressList();

			if (type == 1)
				setResult(RESULT_OK);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets the activity result to the header address, or to a row matching selectedId, or to the
	 * first row. An empty result is set when nothing is loaded. "addr" is regionName followed by
	 * street.
	 */
	protected void returnSelectedAddress() {
		int selected = 0;

		// With nothing loaded, the caller receives empty strings and "0" for default, so it can
		// tell that no address exists.
		if (addressList.size() <= 0 && selectedAddress == null) {
			Bundle data = new Bundle();
			data.putString("id", "");
			data.putString("name", "");
			data.putString("tel", "");
			data.putString("addr", "");
			data.putString("default", "0");
			setResult(RESULT_OK, getIntent().putExtras(data));
			return;
		}

		// 查找已选中的地址
		if (selectedAddress != null && selectedAddress.get("id").equals(selectedId)) {
			Bundle data = new Bundle();
			data.putString("id", selectedAddress.get("id"));
			data.putString("name", selectedAddress.get("name"));
			data.putString("tel", selectedAddress.get("mobile"));
			data.putString("addr", selectedAddress.get("regionName") + selectedAddress.get("street"));
			data.putString("default", selectedAddress.get("default"));

			setResult(RESULT_OK, getIntent().putExtras(data));
			return;
		}

		// If no row matches, selected keeps its value of 0 and the first row is returned.
		for (int n = 0; n < addressList.size(); n++) {
			if (addressList.get(n).get("id").equals(selectedId)) {
				selected = n;
				break;
			}
		}

		Bundle data = new Bundle();
		data.putString("id", addressList.get(selected).get("id"));
		data.putString("name", addressList.get(selected).get("name"));
		data.putString("tel", addressList.get(selected).get("mobile"));
		data.putString("addr", addressList.get(selected).get("regionName") + addressList.get(selected).get("street"));
		data.putString("default", addressList.get(selected).get("default"));
		setResult(RESULT_OK, getIntent().putExtras(data));
	}

	/* ListView数据适配器类 */
	private class AddressAdapter extends BaseAdapter {
		LayoutInflater inflater = LayoutInflater.from(AddressSelActivity.this);
		/**
		 * This is the activity's addressList itself, so getItem and getCount follow its changes.
		 */
		List<Map<String, String>> addresses;

		AddressAdapter(List<Map<String, String>> lt) {
			addresses = lt;
		}

		public int getCount() {
			return addresses.size();
		}

		public Object getItem(int position) {
			return addresses.get(position);
		}

		public long getItemId(int position) {
			// The id is just the position. The delete handler reads the address map through
			// getItemAtPosition instead.
			return position;
		}

		@SuppressLint({"InflateParams", "SetTextI18n"})
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_address_receive, null);
			}

			// A default address swaps viewItem for viewDefault and shows the default label.
			boolean isDefaultAddr = addresses.get(position).get("default").equals("1");

			// 姓名、电话
			((TextView) convertView.findViewById(R.id.tvName)).setText(addresses.get(position).get("name"));
			((TextView) convertView.findViewById(R.id.tvMobile)).setText(addresses.get(position).get("mobile"));

			TextView tv = (TextView) convertView.findViewById(R.id.tvDefault);
			if (isDefaultAddr) {
				tv.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.viewItem).setVisibility(View.GONE);
				convertView.findViewById(R.id.viewDefault).setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
				convertView.findViewById(R.id.viewItem).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.viewDefault).setVisibility(View.GONE);
			}

			// The highlighted background marks the row whose id equals selectedId in select mode,
			// or the default address in manage mode.
			if ((type == 0 && addresses.get(position).get("id").equals(selectedId)) ||
					(type == 1 && isDefaultAddr)) {
				convertView.findViewById(R.id.layInfor).setBackgroundColor(getResources().getColor(R.color.colorDefaultAddress));
			} else {
				convertView.findViewById(R.id.layInfor).setBackgroundColor(getResources().getColor(R.color.white));
			}

			// 地址
			((TextView) convertView.findViewById(R.id.tvAddress)).setText(
					getString(R.string.AddressSel_AddressHint) + addresses.get(position).get("address"));

			/* 响应编辑按钮事件 */
			TextView textView = (TextView) convertView.findViewById(R.id.btnEdit);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AddressSelActivity.this, AddressEditActivity.class);
					intent.putExtra("type", 0);
					// addressList is the same list as addresses, so position indexes the row being
					// drawn.
					intent.putExtra("id", addressList.get(position).get("id"));
					intent.putExtra("provinceId", addressList.get(position).get("provinceId"));
					intent.putExtra("cityId", addressList.get(position).get("cityId"));
					intent.putExtra("regionId", addressList.get(position).get("regionId"));
					intent.putExtra("regionName", addressList.get(position).get("regionName"));
					intent.putExtra("street", addressList.get(position).get("street"));
					intent.putExtra("name", addressList.get(position).get("name"));
					intent.putExtra("mobile", addressList.get(position).get("mobile"));
					intent.putExtra("zip", addressList.get(position).get("zip"));
					intent.putExtra("default", addressList.get(position).get("default"));
					startActivityForResult(intent, REQUEST_CODE);
				}
			});

			return convertView;
		}
	}
}
