/*
 * Shows one type of message as a paged, pull-to-refresh list, opens a tapped message, and offers a
 * selection mode for deleting messages or marking them read. Each message is a string map with id,
 * image, name, profile, time, read, url and check keys, held in messages, which the adapter
 * renders and every action edits or rebuilds. loadMessages posts the current pageIndex to
 * getMessageData through dataLoader, whose callback appends the page, advances pageIndex and
 * settles the load-more state. Delete and mark-read send the checked ids, then on success clear
 * the list and reload from page 1. The read and check flags are the strings "0" and "1", and every
 * comparison depends on that.
 */
package com.qh.yyw.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.GlideUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.BaseFragment;
import com.qh.widget.MapListAdapter;
import com.qh.yyw.MessageDetailActivity;
import com.qh.yyw.OrderDetailActivity;
import com.qh.yyw.R;
import com.qh.yyw.RefundDetailActivity;
import com.qh.yyw.WebActivity;
import com.qh.yyw.util.MyAlertDialog;
import com.qh.yyw.util.ViewHolder;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息Fragment
 * fragment_message、list_message_system
 */

public class MessageFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Rows asked for per request; the server's dataCount, not this value, decides when load-more
	 * stops.
	 */
	private static final int PAGE_SIZE = 15;

	/**
	 * Category given to newInstance and sent as the type parameter on every list request.
	 */
	private int messageType;
	/**
	 * Row last tapped; the click handler sets it before building the mark-read request.
	 */
	private int clickedPosition;
	/**
	 * Next page to request, counting from 1. It is reset to 1 before a full reload and incremented
	 * after each successful response, so after pages 1 and 2 have loaded it holds 3.
	 */
	private int pageIndex = 1;
	/**
	 * True while the checkboxes and the button bar are shown; bindView reads it to show or hide
	 * each row's checkbox.
	 */
	private boolean selectMode = false;
	private SmartRefreshLayout refreshLayout = null;
	private ListView listView = null;
	private RelativeLayout emptyLayout = null;
	private RelativeLayout buttonLayout = null;
	private CheckBox selectAllBox = null;
	private Button deleteButton = null;

	/**
	 * Backing list shared with the adapter; rows are edited in place, so the adapter must be
	 * notified after each change.
	 */
	private List<Map<String, String>> messages;
	private MessageAdapter adapter;
	/**
	 * Loader for the message list, created once and reused by the first load, refresh, load-more
	 * and every reload after an action.
	 */
	private HandlerThread dataLoader;


	/**
	 * Passes the type through the arguments bundle, where onCreate reads it back.
	 */
	public static MessageFragment newInstance(int type) {
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		MessageFragment page = new MessageFragment();
		page.setArguments(bundle);
		return page;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		assert getArguments() != null;
		messageType = getArguments().getInt("type");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_message, null);

		FrameLayout allView = (FrameLayout) rootView.findViewById(R.id.layAll);
		emptyLayout = (RelativeLayout) rootView.findViewById(R.id.layDispAll);
		buttonLayout = (RelativeLayout) rootView.findViewById(R.id.layButton);
		refreshLayout = (SmartRefreshLayout) rootView.findViewById(R.id.refreshLayout);
		// While the list does not fill the screen, load-more stays off, so a short first page does
		// not trigger a second request at once.
		refreshLayout.setEnableLoadmoreWhenContentNotFull(false);
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {		// 刷新
			@Override
			public void onRefresh(RefreshLayout refreshlayout) {
				// A refresh restarts from the first page; the success callback then clears the old
				// rows before adding the new ones.
				pageIndex = 1;
				loadMessages(false);
			}
		});
		refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {			// 加载更多
			@Override
			public void onLoadmore(RefreshLayout refreshlayout) {
				// Load-more keeps the current pageIndex, which already points past the last page
				// loaded.
				loadMessages(false);
			}
		});
		listView = (ListView) rootView.findViewById(R.id.lvMessage);

		// 列表数据
		messages = new ArrayList<Map<String, String>>();
		messages.clear();
		adapter = new MessageAdapter(getActivity(), messages);
		listView.setAdapter(adapter);
		// An unread row is first reported as read to the server, then opened at once without
		// waiting for that reply.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				clickedPosition = position;

				// 未读消息，先试图设置为已读
				if (messages.get(clickedPosition).get("read").equals("0")) {
					// Keeps the map itself rather than its index, because the list may be rebuilt
					// before the reply arrives; indexOf then finds the row only if that same map
					// object is still in the list.
					final Map<String, String> clickedMessage = messages.get(clickedPosition);
					HandlerThread handler = new HandlerThread(MessageFragment.this);
					handler.setCallback(new HandlerThread.ResponseCallback() {
						@Override
						public void onSuccess(JSONObject result) {
							clickedMessage.put("read", "1");
							int index = messages.indexOf(clickedMessage);
							if (index >= 0) {
								// Rebinds only this row's visible view instead of notifying the
								// whole list.
								adapter.refreshItemAt(index);
							}
						}
						@Override
						public void onFailure(int errType, int errCode, String errMsg) {
							// 已读不成功，不处理，仍可继续访问URL
						}
					});
					JSONObject params = new JSONObject();
					try {
						params.put("userId", Constants.userName);
						JSONArray messageArray = new JSONArray();
						messageArray.put(messages.get(clickedPosition).get("id"));
						params.put("msgList", messageArray);
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.request(false, "setMessageRead", params.toString());
				}

				// 链接响应
				String url = messages.get(position).get("url");
				if (url.trim().length() > 0) {
					if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
						Intent intent = new Intent(getActivity(), WebActivity.class);
						intent.putExtra("title", messages.get(position).get("name"));
						intent.putExtra("url", url);
						startActivity(intent);
					} else if (url.toLowerCase().startsWith("order://")) {
						// 跳转到订单 order://orderId
						String orderId = url.substring("order://".length());
						CommonUtils.startActivityWithExtras(getActivity(), OrderDetailActivity.class,
								new BasicNameValuePair[]{new BasicNameValuePair("orderId", orderId)});
					} else if (url.toLowerCase().startsWith("refund://")) {
						// 跳转到退货详情页面 refund://id
						String id = url.substring("refund://".length());
						CommonUtils.startActivityWithExtras(getActivity(), RefundDetailActivity.class,
								new BasicNameValuePair[]{new BasicNameValuePair("id", id)});
					} else {
						// 未定义的链接格式
						CommonUtils.showToast(getActivity(), getString(R.string.Message_LinkUrl_UnDefine));
					}
				} else {
					// 没有链接，转到消息详细信息界面
					Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
					intent.putExtra("title", messages.get(position).get("name"));
					intent.putExtra("content", messages.get(position).get("profile"));
					intent.putExtra("time", messages.get(position).get("time"));
					startActivity(intent);
				}
			}
		});
		// A long press turns on selection mode but does not check the pressed row; returning true
		// consumes the press, so no normal click follows.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int i, long l) {
				if (!selectMode) {
					selectMode = true;
					buttonLayout.setVisibility(View.VISIBLE);
				}
				// Rebinds every row so that its checkbox appears.
				adapter.notifyDataSetChanged();
				updateDeleteButton();
				return true;
			}
		});
		// The button bar starts hidden and appears only in selection mode.
		buttonLayout.setVisibility(View.GONE);

		// 全选、删除、标记已读按键
		selectAllBox = (CheckBox) rootView.findViewById(R.id.chkSelAll);
		selectAllBox.setOnClickListener(this);
		deleteButton = (Button) rootView.findViewById(R.id.btnDel);
		deleteButton.setOnClickListener(this);
		Button readButton = (Button) rootView.findViewById(R.id.btnReaded);
		readButton.setOnClickListener(this);

		this.dataLoader = new HandlerThread(this, true);
		this.dataLoader.bindLoadingView(allView, emptyLayout);
		this.dataLoader.setCallback(new HandlerThread.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject result) throws Exception {
				// An empty returnData string counts as no page: the list and pageIndex stay as
				// they are, and only the refresh indicators are stopped below.
				if (result.getString("returnData").length() > 0) {
					// A first-page response replaces the list; later pages are appended.
					if (pageIndex == 1) {
						messages.clear(); // 首页，清空列表
					}

					JSONObject responseData = result.getJSONObject("returnData");
					// dataCount is the total across all pages; it is compared with the rows held
					// to decide whether more pages exist.
					int count = Integer.valueOf(responseData.getString("dataCount"));
					if (count > 0 && responseData.getString("messageList").length() > 0) {
						JSONArray messageArray = responseData.getJSONArray("messageList");
						for (int i = 0; i < messageArray.length(); i++) {
							JSONObject message = messageArray.getJSONObject(i);
							Map<String, String> messageItem = new HashMap<String, String>();
							messageItem.put("id", message.getString("id"));
							messageItem.put("image", message.getString("image"));
							messageItem.put("name", message.getString("name"));
							messageItem.put("profile", message.getString("profile"));
							messageItem.put("time", message.getString("time"));
							// The boolean read flag is stored as "1" or "0", and every new row
							// starts unchecked, so selections do not carry over to reloaded rows.
							messageItem.put("read", message.getBoolean("read") ? "1" : "0");
							messageItem.put("url", message.getString("url"));
							messageItem.put("check", "0");
							messages.add(messageItem);
						}
					}
					// Advanced even when the page held no rows.
					pageIndex++;
					// With no rows at all, the refresh layout itself is hidden and the full-screen
					// empty message is shown.
					if (messages.size() <= 0) {
						// 页无数据，全屏显示空内容提示
						refreshLayout.setVisibility(View.GONE);
						CommonUtils.setNullDataVisible(getActivity(), true,
								emptyLayout, R.mipmap.no_message, getString(R.string.Message_NoMessage));
					} else {
						// 页有数据，隐藏空内容提示界面
						CommonUtils.setNullDataVisible(getActivity(), false,
								emptyLayout, R.mipmap.no_message, "");
						refreshLayout.setVisibility(View.VISIBLE);
					}
					adapter.notifyDataSetChanged();

					// New rows arrive unchecked, so the select-all box is recomputed.
					updateSelectAllState();
					// Example with dataCount 40: 15 rows after page 1 and 30 after page 2 keep
					// load-more open; once page 3 brings the total to 40, it is closed.
					if (messages.size() < count) {
						refreshLayout.setLoadmoreFinished(false);
					} else {
						refreshLayout.setLoadmoreFinished(true);
						// pageIndex above 2 means at least two pages have loaded, so the
						// no-more-data toast appears only when the end is reached by loading more,
						// not when everything fits on the first page.
						if (pageIndex > 2) {
							Toast.makeText(getActivity(), getString(R.string.NoMoreDataHint), Toast.LENGTH_SHORT).show();
						}
					}
				}
				// Both indicators are stopped whichever gesture started the request.
				refreshLayout.finishRefresh();          			// 结束刷新
				refreshLayout.finishLoadmore(); 							// 结束加载更多
			}
			@Override
			public void onFailure(int errType, int errCode, String errMsg) {
				// Only a non-empty error message is shown; the list keeps its current rows.
				if (errMsg.length() > 0) {
					Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
				}
				refreshLayout.finishRefresh();				// 结束刷新
				refreshLayout.finishLoadmore();				// 结束加载更多
			}
		});

		// The first load starts from page 1 with the loading view shown and selection mode off.
		pageIndex = 1;
		selectMode = false;
		loadMessages(true);

		return rootView;
	}

	/**
	 * 获取消息列表数据
	 */
	private void loadMessages(boolean showLoadingView) {
		// Builds the request from the stored token, the type, the current pageIndex and PAGE_SIZE;
		// callers set pageIndex before calling.
		JSONObject params = new JSONObject();
		try {
			params.put("userKey", Constants.userToken);
			params.put("type", messageType);
			params.put("pageIndex", pageIndex);
			params.put("pageSize", PAGE_SIZE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// showLoadingView is true for the first load and for reloads after an action, and false
		// for pull gestures, which show their own indicators.
		this.dataLoader.requestWithLoading(showLoadingView, "getMessageData", params.toString());
	}

	@Override
	public void onClick(View v) {
		// The three controls in the bottom bar share this handler.
		switch (v.getId()) {
			case R.id.btnDel:
				// 删除消息
				if (countChecked(false) > 0) {
					showDeleteDialog();
				} else {
					CommonUtils.showToast(getActivity(), getString(R.string.Message_NoDelHint));
				}
				break;
			case R.id.btnReaded:
				// 标记为已读
				if (countChecked(true) > 0) {
					markSelectedRead();
				} else {
					CommonUtils.showToast(getActivity(), getString(R.string.Message_NoUnreadHint));
				}
				break;
			case R.id.chkSelAll:
				// 全选复选框
				CheckBox checkAll = (CheckBox) v;
				// isChecked already holds the state after the click, and every row's check flag is
				// set to match it.
				boolean allSelect = checkAll.isChecked();
				for (int i = 0; i < messages.size(); i++) {
					if (allSelect) {
						messages.get(i).put("check", "1");
						checkAll.setChecked(true);
					} else {
						messages.get(i).put("check", "0");
						checkAll.setChecked(false);
					}
				}
				adapter.notifyDataSetChanged();
				updateDeleteButton();
				break;
		}
	}

	/**
	 * 统计选中的数据数量
	 */
	private int countChecked(boolean readOnly) {
		// Walks every loaded row, and rows whose check is not "1" are never counted. Example:
		// three checked rows with one of them unread give 3 for false and 1 for true.
		int nCount = 0;
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).get("check").equals("1")) {
				if (readOnly) {
					// 只统计未读的消息数量
					if (messages.get(i).get("read").equals("0")) {
						nCount++;
					}
				} else {
					nCount++;
				}
			}
		}
		return nCount;
	}

	/**
	 * 更新全选CheckBox
	 */
	private void updateSelectAllState() {
		// The box ends up checked only if no row has check "0"; a single unchecked row clears it.
		boolean allSelected = true;
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).get("check").equals("0")) {
				allSelected = false;
				break;
			}
		}
		selectAllBox.setChecked(allSelected);
	}

	/**
	 * 更新删除按键显示内容
	 */
	private void updateDeleteButton() {
		// Counts the checked rows and formats that number into the delete button's label.
		int checkedCount = 0;
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).get("check").equals("1")) {
				checkedCount++;
			}
		}
		deleteButton.setText(String.format(getString(R.string.Message_DeletelHint), checkedCount));
	}

	/**
	 * 弹出提示框
	 */
	private void showDeleteDialog() {
		// The delete request is sent only after the user confirms.
		new MyAlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.Alert_Question))
				.setMessage(getString(R.string.Message_DelSelQuery))
				.setPositiveButton(getString(R.string.Alert_Ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						HandlerThread handler = new HandlerThread(MessageFragment.this);
						handler.setCallback(new HandlerThread.ResponseCallback() {
							@Override
							public void onSuccess(JSONObject result) {
								// On success the list and selection are reset and the first page
								// is reloaded, so the rows shown come from the server rather than
								// from local edits; selection mode and the button bar stay as they
								// were.
								messages.clear();
								selectAllBox.setChecked(false);
								updateDeleteButton();
								pageIndex = 1;
								loadMessages(true);
							}
							@Override
							public void onFailure(int errType, int errCode, String errMsg) {
							}
						});
						JSONObject params = new JSONObject();
						try {
							params.put("userId", Constants.userName);
							JSONArray messageArray = new JSONArray();
							// Ids are collected when the user confirms, from the rows checked at
							// that moment.
							for (int i = 0; i < messages.size(); i++) {
								if (messages.get(i).get("check").equals("1")) {
									messageArray.put(messages.get(i).get("id"));
								}
							}
							params.put("msgList", messageArray);
						} catch (Exception e) {
							e.printStackTrace();
						}
						handler.request(true, "delMessage", params.toString());
					}
				})
				.setNegativeButton(getString(R.string.Alert_Cancel), null).show();
	}

	/**
	 * 选中的消息标记为已读
	 */
	private void markSelectedRead() {
		HandlerThread handler = new HandlerThread(MessageFragment.this);
		handler.setCallback(new HandlerThread.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject result) {
				// Same reset and reload as after a delete.
				messages.clear();
				selectAllBox.setChecked(false);
				updateDeleteButton();
				pageIndex = 1;
				loadMessages(true);
			}
			@Override
			public void onFailure(int errType, int errCode, String errMsg) {
			}
		});
		JSONObject params = new JSONObject();
		try {
			params.put("userId", Constants.userName);
			JSONArray messageArray = new JSONArray();
			for (int i = 0; i < messages.size(); i++) {
				// Only rows that are both checked and unread are sent; read rows in the selection
				// are left out.
				if (messages.get(i).get("read").equals("0") && messages.get(i).get("check").equals("1")) {
					messageArray.put(messages.get(i).get("id"));
				}
			}
			params.put("msgList", messageArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		handler.request(true, "setMessageRead", params.toString());
	}

	/**
	 * 退出消息删除模式
	 */
	public boolean exitSelectMode() {
		// Returns true only when selection mode was on and has now been left, so the caller can
		// tell whether anything changed.
		if (selectMode) {
			for (int i = 0; i < messages.size(); i++) {
				// Clears every check flag, so selection mode starts again with nothing selected.
				messages.get(i).put("check", "0");
			}
			selectAllBox.setChecked(false);
			updateDeleteButton();
			selectMode = false;
			buttonLayout.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			return true;
		}
		return false;
	}

	/**
	 * 进入消息删除模式
	 */
	public void enterSelectMode() {
		// Unlike exitSelectMode, this keeps the existing check flags, and the button label is
		// refreshed from them.
		selectMode = true;
		updateDeleteButton();
		buttonLayout.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 消息列表是否有数据
	 */
	public boolean hasMessages() {
		// Counts only the rows loaded so far.
		return messages.size() > 0;
	}

	/**
	 * 消息列表适配器
	 */
	private class MessageAdapter extends MapListAdapter {

		MessageAdapter(Context context, List<Map<String, String>> items) {
			super(context, items);
		}

		/**
		 * Turns an adapter position into a ListView child index, so position 12 with first visible
		 * 10 is child 2. A negative index or a missing child means the row is off screen, and it
		 * is skipped, since getView binds it when it scrolls back in.
		 */
		void refreshItemAt(int position) {
			int index = position - listView.getFirstVisiblePosition();
			if (index >= 0) {
				View view = listView.getChildAt(index);
				if (view != null) {
					// Rebinds in place through the ViewHolder stored as the row's tag.
					bindView(((ViewHolder) view.getTag()), position);
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = ViewHolder.from(context, convertView, parent, R.layout.list_message_system);
			bindView(holder, position);
			return holder.getRootView();
		}

		private void bindView(ViewHolder holder, final int pos) {
			ImageView defaultImage = (ImageView) holder.findView(R.id.ivDefaultImg);
			String imagePath = items.get(pos).get("image");
			GlideUtils.loadImage(context, imagePath, defaultImage);

			// 名称
			TextView nameText = (TextView) holder.findView(R.id.tvTitle);
			nameText.setText(items.get(pos).get("name"));

			// 消息时间
			TextView timeText = (TextView) holder.findView(R.id.tvTime);
			timeText.setText(items.get(pos).get("time"));

			//消息简介
			TextView profileText = (TextView) holder.findView(R.id.tvContent);
			profileText.setText(items.get(pos).get("profile"));

			// 未读/已读
			ImageView newFlag = (ImageView) holder.findView(R.id.ivNew);
			// A read value that is neither "1" nor "0" leaves the flag as the recycled view had
			// it.
			if (items.get(pos).get("read").equals("1")) {
				newFlag.setVisibility(View.INVISIBLE);
			} else if (items.get(pos).get("read").equals("0")) {
				newFlag.setVisibility(View.VISIBLE);
			}

			// 是否选中
			final ImageView selectFlag = (ImageView) holder.findView(R.id.ivCheckbox);
			if (items.get(pos).get("check").equals("1")) {
				selectFlag.setSelected(true);
			} else {
				selectFlag.setSelected(false);
			}
			// The tag stores the position, so the listener acts on the row this view shows now,
			// even after the view is recycled.
			selectFlag.setTag(pos);
			selectFlag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips both the image state and the map flag, then refreshes the button label
					// and the select-all box without rebinding the list.
					int i = Integer.valueOf(v.getTag().toString());
					if (v.isSelected()) {
						v.setSelected(false);
						items.get(i).put("check", "0");
					} else {
						v.setSelected(true);
						items.get(i).put("check", "1");
					}
					updateDeleteButton();
					updateSelectAllState();
				}
			});

			// 选择框显示状态控制
			if (selectMode) {
				selectFlag.setVisibility(View.VISIBLE);
			} else {
				selectFlag.setVisibility(View.GONE);
			}
		}
	}
}
