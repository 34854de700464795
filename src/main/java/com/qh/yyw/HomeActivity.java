/*
 * Runs a home screen made of a scrolling header (a top banner, mid-page ad blocks and a section
 * title) above a two-column grid of products that loads one page at a time, with pull-to-refresh
 * and load-more. Home data is first bound from a cached "getHomeData.json" file when one exists,
 * then fetched again with the "getHomeData" request. Product pages come from "getHomeTodayNew"
 * through the shared homeRequest, and pageIndex moves forward in loadTodayNew. While the list
 * scrolls, the floating title bar slides up from scrollLimit until it docks under the status bar,
 * and its backgrounds, height and margins change as it goes. hasUpdate is true when the server's
 * update time is newer than the one saved in SharedPreferences, and while it is true every image
 * load skips Glide's caches.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.qh.utils.CommonUtils;
import com.qh.utils.GlideUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.HeaderWrapperAdapter;
import com.qh.widget.MyActivity;
import com.qh.widget.SpanSizeLookup;
import com.qh.yyw.bean.HomeDataBean;
import com.qh.yyw.bean.TodayNewBean;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.youth.banner.Banner;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HomeActivity extends MyActivity {

	private SmartRefreshLayout refreshLayout;
	private RecyclerView todayNewList;
	/**
	 * One-based number of the next product page to request. Refresh resets it to 1, and each
	 * successful page load adds one.
	 */
	private int pageIndex = 1;
	/**
	 * A single request object serves both first-page and load-more requests. Its callback is set
	 * in onCreate before the first requestTodayNew call.
	 */
	private HandlerThread homeRequest = null;
	private static final int PAGE_SIZE = 10;

	// 首页广告栏
	private Banner topBanner;
	/**
	 * Set from the cache file and again by each successful getHomeData response. The banner click
	 * listener reads it by position.
	 */
	private HomeDataBean homeData;
	private int statusBarHeight = 0;
	/**
	 * Distance in pixels from the top of the screen to the title bar when the list is at its top.
	 * It stays at Integer.MAX_VALUE until bindHomeData has sized the banner.
	 */
	private int scrollLimit = Integer.MAX_VALUE;
	private LinearLayout titleLayout;

	private LinearLayout todayNewTitleLayout = null;
	private LinearLayout midAdLayout;
	private LayoutInflater inflater = null;

	private static final int TITLE_HEIGHT_MAX_DP = 60;
	/**
	 * Title bar height once it has docked under the status bar. This is also the height the
	 * undocked branch reaches when the gap closes, because 60dp - 12dp = 48dp.
	 */
	private static final int TITLE_HEIGHT_MIN_DP = 48;
	/**
	 * Scroll distance past the docking point over which the search hint and message icon shift
	 * left by up to 14dp.
	 */
	private static final int SHIFT_MAX_DP = 56;
	/**
	 * Distance above the docking point at which the gray search background starts to fade in.
	 */
	private static final int FADE_THRESHOLD_DP = 24;
	private static final int SEARCH_HEIGHT_DP = 60;

	private TodayNewAdapter todayNewAdapter = null;

	private GridLayoutManager layoutManager = null;

	private TextView inputHint = null;

	/**
	 * Last measured height of the header (adapter position 0). It is kept because the header view
	 * can no longer be found once it has scrolled off.
	 */
	private int firstItemHeight = 0;
	/**
	 * Left margin of the search hint in dp, chosen so the hint is centred on the screen.
	 */
	private int searchMarginStart = 0;
	/**
	 * Makes the scroll listener ignore its first callback.
	 */
	private boolean firstScroll = true;

	/**
	 * Last status bar colour and dark-icon flag worked out by the scroll listener. onResume
	 * applies them again.
	 */
	private int titleColor;
	private boolean titleDark = false;

	/**
	 * Update time of the last home data that was seen, stored under "homeUpdateTime" in the "data"
	 * preferences.
	 */
	private long homeUpdateTime = 0;
	private boolean hasUpdate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home);
		showHomeTitle();
		RelativeLayout layHomeSearch = (RelativeLayout) findViewById(R.id.layHomeSearch);
		layHomeSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, SearchActivity.class);
				startActivity(intent);
			}
		});

		titleLayout = (LinearLayout) findViewById(R.id.lay_home_title);
		statusBarHeight = CommonUtils.getStatusBarHeight(this);
		// Puts the title bar just below the status bar at first. bindHomeData later moves it down
		// to scrollLimit.
		CommonUtils.setViewMargins(titleLayout, 0, 0, statusBarHeight, 0);

		inflater = LayoutInflater.from(this);

		SharedPreferences preferences = getSharedPreferences("data", Context.MODE_PRIVATE);
		homeUpdateTime = preferences.getLong("homeUpdateTime", 0);

		refreshLayout = (SmartRefreshLayout) findViewById(R.id.layDispAll);
		// Keeps load-more from firing when the products do not fill the screen.
		refreshLayout.setEnableLoadmoreWhenContentNotFull(false);
		refreshLayout.setPrimaryColorsId(R.color.white, R.color.black);
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshLayout refreshlayout) {
				// A pull-to-refresh reloads the home data without the loading view, and then
				// reloads the first product page.
				loadHomeData(false);
				// Reset before requestTodayNew so that page 1 is requested, and loadTodayNew
				// then clears the old items.
				pageIndex = 1;
				requestTodayNew();
			}
		});
		refreshLayout.setOnLoadmoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadmoreListener() {
			@Override
			public void onLoadmore(RefreshLayout refreshLayout) {
				// pageIndex already points to the next page, because loadTodayNew advanced it.
				requestTodayNew();
			}
		});

		todayNewList = (RecyclerView) findViewById(R.id.rvTodayNew);
		todayNewAdapter = new TodayNewAdapter(this);
		// The wrapper puts the header at adapter position 0, and both the item decoration and the
		// scroll math rely on that.
		todayNewList.setAdapter(new HeaderWrapperAdapter(todayNewAdapter));

		layoutManager = new GridLayoutManager(HomeActivity.this, 2);
		layoutManager.setSpanSizeLookup(new SpanSizeLookup((HeaderWrapperAdapter) todayNewList.getAdapter(), layoutManager.getSpanCount()));
		todayNewList.setLayoutManager(layoutManager);

		// addHeaderView adds only one header. Any later call with a header already present does
		// nothing.
		addHeaderView(todayNewList, new HeaderView(this));

		todayNewList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// RecyclerView also calls onScrolled with zero deltas after layout. The first call
				// is skipped so the title keeps the position set by onCreate or bindHomeData.
				if (firstScroll) {
					firstScroll = false;
					super.onScrolled(recyclerView, dx, dy);
					return;
				}
				int firstOffset = todayNewList.computeVerticalScrollOffset();
				int firstPos = layoutManager.findFirstVisibleItemPosition();

				View firstItemView = layoutManager.findViewByPosition(0);
				if (firstItemView != null) {
					firstItemHeight = firstItemView.getHeight();
				}

				// Once the header has scrolled out, its last known height is added to the offset.
				if (firstPos > 0) {
					firstOffset += firstItemHeight;
				}

				// The title follows the list up but stops at the status bar. Example: with
				// scrollLimit 500 and a status bar of 60, an offset of 100 gives a margin of 400,
				// while an offset of 460 gives 40, which is clamped to 60.
				int topMargin = 0;
				if (scrollLimit - firstOffset <= statusBarHeight) {
					topMargin = statusBarHeight;
				} else {
					topMargin = scrollLimit - firstOffset;
				}

				// Skips the margin update while scrollLimit is still Integer.MAX_VALUE and the
				// offset is 0.
				if (Integer.MAX_VALUE != topMargin) {
					CommonUtils.setViewMargins(titleLayout, 0, 0, topMargin, 0);
				}

				if (MainActivity.current != null) {
					// alpha goes from 0 at rest to 255 once docked. Example: scrollLimit 500,
					// status bar 60 and topMargin 280 give 255*220/440 = 127.5. That is below 128,
					// so titleDark is true and the colour alpha rounds to 128.
					float totalLimit = scrollLimit - statusBarHeight;
					float alpha = (float) 255 * (scrollLimit - topMargin) / totalLimit;

					titleDark = (alpha < 128);
					titleColor = Color.argb(Math.round(alpha), 255, 255, 255);

					CommonUtils.setStatusBarColor(MainActivity.current, titleColor, titleDark, true);

				}

				RelativeLayout layHomeTitle = (RelativeLayout) findViewById(R.id.layHomeTitle);
				RelativeLayout layHomeSearch = (RelativeLayout) findViewById(R.id.layHomeSearch);
				View viewBackWhite = findViewById(R.id.viewBackWhite);
				View viewBackGray = findViewById(R.id.viewBackGray);
				View viewSearch = findViewById(R.id.viewTitleSearch);
				RelativeLayout layHomeMsg = (RelativeLayout) findViewById(R.id.layHomeMsg);
				ViewGroup.LayoutParams layoutParams = layHomeTitle.getLayoutParams();

				// The copy constructor chosen for a plain ViewGroup.LayoutParams keeps only the
				// width and height. The alignment rules therefore have to be added again each
				// time.
				RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(
						inputHint.getLayoutParams());
				hintParams.addRule(RelativeLayout.CENTER_VERTICAL);

				RelativeLayout.LayoutParams msgParams = new RelativeLayout.LayoutParams(
						layHomeMsg.getLayoutParams());
				msgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				msgParams.addRule(RelativeLayout.CENTER_VERTICAL);

				// Docked branch: the offset has moved past the point where topMargin clamps to the
				// status bar height.
				if (firstOffset >= scrollLimit - statusBarHeight) {
					// Pixels scrolled past docking, capped at SHIFT_MAX_DP in pixels.
					int precent = firstOffset + statusBarHeight - scrollLimit;
					if (precent > CommonUtils.dpToPx(HomeActivity.this, SHIFT_MAX_DP)) {
						precent = CommonUtils.dpToPx(HomeActivity.this, SHIFT_MAX_DP);
					}
					layoutParams.height = CommonUtils.dpToPx(HomeActivity.this, TITLE_HEIGHT_MIN_DP);
					viewBackWhite.setBackground(getResources().getDrawable(R.color.white));
					viewBackWhite.setAlpha(1);
					viewBackGray.setBackground(getResources().getDrawable(R.mipmap.bg_home_search_gray));
					viewBackGray.setAlpha(1);
					viewSearch.setVisibility(View.GONE);

					// The shift grows from 0 to 14 dp in step with precent, and the cast truncates
					// it. Example at density 2: a cap of 112px and a precent of 56 give a shift of
					// 7, so the message margin becomes 13dp and the hint margin becomes
					// searchMarginStart - 7 dp.
					int shift = (int) (14 * precent * 1.0f / CommonUtils.dpToPx(HomeActivity.this, SHIFT_MAX_DP));
					msgParams.setMargins(0, 0, CommonUtils.dpToPx(HomeActivity.this, 20 - shift), 0);
					hintParams.setMargins(CommonUtils.dpToPx(HomeActivity.this, searchMarginStart - shift), 0, 0, 0);

					String moveTip = "移动提示&信息：" + precent;
				} else {
					viewBackWhite.setBackground(getResources().getDrawable(R.mipmap.bg_home_search));
					viewBackWhite.setAlpha(0);

					msgParams.setMargins(0, 0, CommonUtils.dpToPx(HomeActivity.this, 20), 0);
					hintParams.setMargins(CommonUtils.dpToPx(HomeActivity.this, searchMarginStart), 0, 0, 0);

					// During the last 12dp before docking, the bar shrinks by the amount the gap
					// has closed. Example at density 2: a gap of 10px gives 120 - (24 - 10) =
					// 106px, and a gap of 0 gives 96px, which is the docked 48dp.
					if ((scrollLimit - statusBarHeight - firstOffset) < CommonUtils.dpToPx(HomeActivity.this,
							12)) {
						layoutParams.height = CommonUtils.dpToPx(HomeActivity.this, SEARCH_HEIGHT_DP)
								- (CommonUtils.dpToPx(HomeActivity.this, 12)
										- (scrollLimit - statusBarHeight - firstOffset));
					} else {
						layoutParams.height = CommonUtils.dpToPx(HomeActivity.this, SEARCH_HEIGHT_DP);
					}

					// Within 24dp of docking, the gray background fades in as 1 - gap/36dp. A gap
					// of 0 gives full opacity.
					if ((scrollLimit - statusBarHeight - firstOffset) < CommonUtils.dpToPx(HomeActivity.this,
							FADE_THRESHOLD_DP)) {
						int grayHeight = scrollLimit - statusBarHeight - firstOffset;
						viewSearch.setVisibility(View.GONE);
						float grayTrans = 1 - (grayHeight * 1.0f
								/ CommonUtils.dpToPx(HomeActivity.this, SEARCH_HEIGHT_DP - FADE_THRESHOLD_DP));

						viewBackGray
								.setBackground(getResources().getDrawable(R.mipmap.bg_home_search_gray));
						viewBackGray.setAlpha(grayTrans);
						String grayTip = "灰色背景:透明<->实体：" + grayHeight + " trans:" + grayTrans;

					} else {
						// Further from docking, the gap is capped at 60dp and reduced by 24dp. The
						// white background's alpha is that value over 36dp, so it is 1 when the
						// gap is at least 60dp and falls toward 0 at 24dp.
						int precent = ((scrollLimit - statusBarHeight - firstOffset) >= CommonUtils
								.dpToPx(HomeActivity.this, SEARCH_HEIGHT_DP))
										? CommonUtils.dpToPx(HomeActivity.this, SEARCH_HEIGHT_DP)
										: (scrollLimit - statusBarHeight - firstOffset);
						precent = precent - CommonUtils.dpToPx(HomeActivity.this, FADE_THRESHOLD_DP);
						viewSearch.setVisibility(View.VISIBLE);
						viewBackGray.setBackground(null);

						float whiteTrans = precent * 1.0f
								/ CommonUtils.dpToPx(HomeActivity.this, SEARCH_HEIGHT_DP - FADE_THRESHOLD_DP);
						viewBackWhite.setAlpha(whiteTrans);
						String whiteTip = "白色背景：实体<->透明：" + precent + " trans:" + whiteTrans;
					}

				}

				// All three views take their new params only after both branches have run.
				layHomeTitle.setLayoutParams(layoutParams);
				inputHint.setLayoutParams(hintParams);
				layHomeMsg.setLayoutParams(msgParams);

				super.onScrolled(recyclerView, dx, dy);
			}
		});

		// 两列商品的左右间距，头部不加
		todayNewList.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				super.getItemOffsets(outRect, view, parent, state);
				// Position 0 is the header and gets no spacing. For products, the parity of the
				// adapter position decides which side gets the wider 14dp gap.
				if (parent.getChildAdapterPosition(view) > 0) {
					if (parent.getChildAdapterPosition(view) % 2 == 1) {
						outRect.left = CommonUtils.dpToPx(HomeActivity.this, 14);
						outRect.right = CommonUtils.dpToPx(HomeActivity.this, 5);
					} else {
						outRect.left = CommonUtils.dpToPx(HomeActivity.this, 5);
						outRect.right = CommonUtils.dpToPx(HomeActivity.this, 14);
					}
				}
			}
		});

		JSONObject returnData = null;
		// A cached home response. When it is present, the header can be bound before the network
		// replies.
		String homeString = CommonUtils.readInternalFile(this, "getHomeData.json");
		if (homeString.length() > 0) {
			Gson gson = new Gson();
			try {
				returnData = new JSONObject(homeString);
				homeData = gson.fromJson(returnData.getJSONObject("returnData").toString(),
						HomeDataBean.class);
				if (homeData != null) {
					bindHomeData();
				} else {
					loadHomeData(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 首页最新产品
		homeRequest = new HandlerThread(HomeActivity.this, true);
		// Both paths end both indicators, because this object serves refresh and load-more alike.
		homeRequest.setCallback(new HandlerThread.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject returnData) throws Exception {
				loadTodayNew(returnData);
				refreshLayout.finishRefresh();
				refreshLayout.finishLoadmore();
			}

			@Override
			public void onFailure(int kind, int code, String tip) {
				if (tip.length() > 0) {
					Toast.makeText(HomeActivity.this, tip, Toast.LENGTH_LONG).show();
				}
				refreshLayout.finishRefresh();
				refreshLayout.finishLoadmore();
			}
		});

		inputHint = (TextView) findViewById(R.id.tvInputHint);
		// Text width plus 31dp on each side. Example: a 1080px screen at density 3 with 200px of
		// text gives hintWidth 386, so (1080 - 386) / 2 = 347 px, which becomes 115 dp.
		int hintWidth = (int) Layout.getDesiredWidth(inputHint.getText(), inputHint.getPaint())
				+ CommonUtils.dpToPx(HomeActivity.this, 31 + 31);
		// In dp, as the margins below convert it to pixels.
		searchMarginStart = (int) ((CommonUtils.getScreenWidth(this) - hintWidth) / 2 / getResources().getDisplayMetrics().density);

		RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(
				inputHint.getLayoutParams());
		hintParams.addRule(RelativeLayout.CENTER_VERTICAL);
		hintParams.setMargins(CommonUtils.dpToPx(this, searchMarginStart), 0, 0, 0);
		inputHint.setLayoutParams(hintParams);

		// 定义广播通知刷新界面
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.refreshHomeData");
		// Unregistered in onDestroy.
		registerReceiver(refreshReceiver, intentFilter);

		// The loading view is shown only when there was no cached data to display.
		loadHomeData(homeString.length() > 0 ? false : true);

		// 请求最新产品列表
		requestTodayNew();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(refreshReceiver);
	}

	/**
	 * Scrolls to the top, then starts an automatic refresh, which runs the refresh listener and
	 * reloads both requests.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action.refreshHomeData")) {
				todayNewList.scrollToPosition(0);
				refreshLayout.autoRefresh();
			}
		}
	};

	// 显示查询列表
	private void loadTodayNew(JSONObject returnData) throws Exception {
		// The local homeData here is a TodayNewBean and is separate from the field of the same
		// name.
		Gson gson = new Gson();
		TodayNewBean homeData = gson.fromJson(returnData.getJSONObject("returnData").toString(),
				TodayNewBean.class);
		int nTotal = homeData.getDataCount();
		// On the first page the old items are removed, and the section title is shown only if the
		// page has products.
		if (pageIndex == 1) {
			todayNewAdapter.clearItems();
			if (todayNewTitleLayout != null) {
				if (homeData.getTodayNewList().size() > 0) {
					todayNewTitleLayout.setVisibility(View.VISIBLE);
				} else {
					todayNewTitleLayout.setVisibility(View.GONE);
				}
			}
		}
		// Advanced only after a successful parse. A failed request leaves the index alone, so the
		// next load-more asks for the same page again.
		pageIndex++;

		todayNewAdapter.addItems(homeData.getTodayNewList());
		// Example: with a dataCount of 23 and pages of 10, load-more stays on after pages 1 and 2
		// and is turned off after page 3 brings the count to 23.
		if (todayNewAdapter.getItemCount() < nTotal) {
			refreshLayout.setLoadmoreFinished(false); // 显示上拉加载
		} else {
			refreshLayout.setLoadmoreFinished(true); // 隐藏上拉加载
		}
	}

	// 请求查询列表数据
	private void loadHomeData(boolean showLoading) {
		// Each call builds its own request object, bound to the loading view in layAll over the
		// refresh layout.
		HandlerThread dataRequest = new HandlerThread(HomeActivity.this, true);
		dataRequest.bindLoadingView((FrameLayout) findViewById(R.id.layAll),
				(SmartRefreshLayout) findViewById(R.id.layDispAll));
		dataRequest.setCallback(new HandlerThread.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject returnData) throws Exception {
				Gson gson = new Gson();
				homeData = gson.fromJson(returnData.getJSONObject("returnData").toString(),
						HomeDataBean.class);

				// Only a strictly newer time counts as an update. An equal or older time sets
				// hasUpdate back to false, so later image loads use the caches.
				hasUpdate = (homeData.getUpdateTime() > homeUpdateTime);
				if (hasUpdate) {
					Log.d("HomeActivity",
							"首页数据有更新，更新时间：" + CommonUtils.formatTimestamp(homeData.getUpdateTime()));
					homeUpdateTime = homeData.getUpdateTime();
					SharedPreferences preferences = getSharedPreferences("data", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putLong("homeUpdateTime", homeUpdateTime);
					editor.apply();
				}

				bindHomeData();
				// Only the refresh indicator is finished here. Load-more is finished by
				// homeRequest.
				refreshLayout.finishRefresh();
			}

			@Override
			public void onFailure(int kind, int code, String tip) {
				if (tip.length() > 0) {
					Toast.makeText(HomeActivity.this, tip, Toast.LENGTH_LONG).show();
				}
				refreshLayout.finishRefresh();
			}
		});
		dataRequest.request(showLoading, showLoading, "getHomeData", "{}");
	}

	private void requestTodayNew() {
		JSONObject data = new JSONObject();

		try {
			// JSON errors are only logged, and the request is still sent with whatever fields were
			// put.
			data.put("pageIndex", pageIndex);
			data.put("pageSize", PAGE_SIZE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		homeRequest.request(false, "getHomeTodayNew", data.toString());
	}

	@SuppressLint("InflateParams")
	private void bindHomeData() {
		// Each part is bound only if HeaderView has already supplied its view.
		if (topBanner != null) {
			// Example: a 1080px screen with topAdScale 2.4 gives a 450px banner. At density 3,
			// scrollLimit becomes 450 - 90 = 360.
			int height = (int) (CommonUtils.getScreenWidth(this) / homeData.getTopAdScale());
			ViewGroup.LayoutParams layoutParams = topBanner.getLayoutParams();
			layoutParams.height = height;
			topBanner.setLayoutParams(layoutParams);

			scrollLimit = height - CommonUtils.dpToPx(HomeActivity.this, 30);

			CommonUtils.setViewMargins(titleLayout, 0, 0, scrollLimit, 0);

			List<Object> images = new ArrayList<>();
			for (HomeDataBean.TopAdListBean topAdList : homeData.getTopAdList()) {
				images.add(topAdList.getImage());
			}
			// The image order matches getTopAdList, which the click listener indexes by position.
			topBanner.setImages(images);
			topBanner.start();
		}

		if (midAdLayout != null) {
			// The mid-ad area is rebuilt from scratch on every bind.
			midAdLayout.removeAllViews();

			for (final HomeDataBean.MidAdListBean midAdList : homeData.getMidAdList()) {
				// Type 0 with at least 4 items makes icon rows of 4. A second row appears only
				// with 8 or more items, items past the eighth are ignored, and 5 to 7 items give
				// one row.
				if (midAdList.getType() == 0 && midAdList.getDataList().size() >= 4) {
					int[] resIcon = new int[] { R.id.layIcon1, R.id.layIcon2, R.id.layIcon3,
							R.id.layIcon4 };
					int[] resPhoto = new int[] { R.id.ivPhoto1, R.id.ivPhoto2, R.id.ivPhoto3,
							R.id.ivPhoto4 };
					int[] resTitle = new int[] { R.id.tvTitle1, R.id.tvTitle2, R.id.tvTitle3,
							R.id.tvTitle4 };

					View view = inflater.inflate(R.layout.layout_home_icon_list, null);
					for (int i = 0; i < 8 && (i < 4
							|| midAdList.getDataList().size() >= 8); i++) {
						// The second row is a fresh inflate. Each row is added once its fourth
						// slot is filled, at i == 3 and i == 7.
						if (i == 4) {
							view = inflater.inflate(R.layout.layout_home_icon_list, null);
						}
						RelativeLayout layIcon = (RelativeLayout) view.findViewById(resIcon[i % 4]);
						// The click handler reads the action string back from the tag.
						layIcon.setTag(midAdList.getDataList().get(i).getAction());
						layIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String url = v.getTag().toString();
								WebActivity.dispatchAppUrl(HomeActivity.this, url);
							}
						});

						ImageView ivPhoto = (ImageView) view.findViewById(resPhoto[i % 4]);
						ViewGroup.LayoutParams layoutParams = ivPhoto.getLayoutParams();
						layoutParams.height = getResources().getDimensionPixelSize(R.dimen.home_icon_height);
						// Every icon takes its width from the first item's scale and the fixed
						// icon height.
						layoutParams.width = (int) (layoutParams.height * midAdList.getDataList().get(0).getScale());

						ivPhoto.setLayoutParams(layoutParams);
						ivPhoto.setScaleType(ImageView.ScaleType.FIT_XY);
						// When there is new data, Glide skips both its memory and disk caches so
						// the new images are fetched.
						if (hasUpdate) {
							com.bumptech.glide.Glide.with(HomeActivity.this)
									.load(midAdList.getDataList().get(i).getImage())
									.placeholder(R.mipmap.default_product).skipMemoryCache(true)
									.diskCacheStrategy(DiskCacheStrategy.NONE).into(ivPhoto);
						} else {
							com.bumptech.glide.Glide.with(HomeActivity.this).load(midAdList.getDataList().get(i).getImage())
									.placeholder(R.mipmap.default_product).into(ivPhoto);
						}

						TextView tvTitle = (TextView) view.findViewById(resTitle[i % 4]);
						tvTitle.setText(midAdList.getDataList().get(i).getTitle());

						if ((i + 1) % 4 == 0) {
							midAdLayout.addView(view);
						}
					}
				} else if (1 == midAdList.getType() && midAdList.getDataList().size() > 0) {
					// Type 1 is shown only when it has exactly 3 items.
					if (midAdList.getDataList().size() == 3) {
						int[] resPhoto = new int[] { R.id.ivThree1, R.id.ivThree2, R.id.ivThree3 };

						View view = inflater.inflate(R.layout.layout_home_ad_three, null);

						// Half of the width left after the side margins and the gap between
						// images. Its height comes from the first item's scale. Example: a 1080px
						// screen with 40px margins on each side and a 20px gap gives 490px, and a
						// scale of 1.4 gives 350px.
						int itemWidth = (CommonUtils.getScreenWidth(this)
								- getResources().getDimensionPixelSize(R.dimen.home_margin_left)
								- getResources().getDimensionPixelSize(R.dimen.home_margin_right)
								- getResources().getDimensionPixelSize(R.dimen.home_ad_three_space)) / 2;
						int itemHeight = (int) (itemWidth / midAdList.getDataList().get(0).getScale());

						LinearLayout layAdThree = (LinearLayout) view.findViewById(R.id.layAdThree);
						ViewGroup.LayoutParams layoutParams = layAdThree.getLayoutParams();
						layoutParams.height = itemHeight;
						layAdThree.setLayoutParams(layoutParams);

						for (int i = 0; i < 3; i++) {
							ImageView ivPhoto = (ImageView) view.findViewById(resPhoto[i]);
							ivPhoto.setScaleType(ImageView.ScaleType.FIT_XY);

							if (hasUpdate) {
								com.bumptech.glide.Glide.with(HomeActivity.this)
										.load(midAdList.getDataList().get(i).getImage())
										.placeholder(R.mipmap.default_product).skipMemoryCache(true)
										.diskCacheStrategy(DiskCacheStrategy.NONE)
										.into(ivPhoto);
							} else {
								com.bumptech.glide.Glide.with(HomeActivity.this).load(midAdList.getDataList().get(i).getImage())
										.placeholder(R.mipmap.default_product).into(ivPhoto);
							}

							ivPhoto.setTag(R.id.tag_home_threee, midAdList.getDataList().get(i).getAction());
							ivPhoto.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String url = v.getTag(R.id.tag_home_threee).toString();
									WebActivity.dispatchAppUrl(HomeActivity.this, url);
								}
							});
						}
						midAdLayout.addView(view);
					}
				} else if (2 == midAdList.getType() && midAdList.getDataList().size() > 0) {
					// Type 2 adds an optional title, then stacks full-width images whose height
					// comes from the first item's scale.
					if (midAdList.getTitle().length() > 0) {
						View view = inflater.inflate(R.layout.layout_home_item_title, null);
						((TextView) view.findViewById(R.id.tvTitle)).setText(midAdList.getTitle());
						midAdLayout.addView(view);
					}

					int itemWidth = CommonUtils.getScreenWidth(this)
							- getResources().getDimensionPixelSize(R.dimen.home_margin_left)
							- getResources().getDimensionPixelSize(R.dimen.home_margin_right);
					int itemHeight = (int) (itemWidth / midAdList.getDataList().get(0).getScale());
					for (int i = 0; i < midAdList.getDataList().size(); i++) {
						ImageView iconView = new ImageView(this);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemHeight);
						iconView.setLayoutParams(params);
						// Each image except the last gets the home_ad_hot_space spacing as its
						// final margin argument.
						if (i == midAdList.getDataList().size() - 1) {
							CommonUtils.setViewMargins(iconView,
									getResources().getDimensionPixelSize(R.dimen.home_margin_left),
									getResources().getDimensionPixelSize(R.dimen.home_margin_right),
									0, 0);
						} else {
							CommonUtils.setViewMargins(iconView,
									getResources().getDimensionPixelSize(R.dimen.home_margin_left),
									getResources().getDimensionPixelSize(R.dimen.home_margin_right),
									0, getResources().getDimensionPixelSize(R.dimen.home_ad_hot_space));
						}

						iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						iconView.setScaleType(ImageView.ScaleType.FIT_XY);

						if (hasUpdate) {
							com.bumptech.glide.Glide.with(HomeActivity.this)
									.load(midAdList.getDataList().get(i).getImage())
									.placeholder(R.mipmap.default_product).skipMemoryCache(true)
									.diskCacheStrategy(DiskCacheStrategy.NONE).into(iconView);
						} else {
							com.bumptech.glide.Glide.with(HomeActivity.this).load(midAdList.getDataList().get(i).getImage())
									.placeholder(R.mipmap.default_product).into(iconView);
						}

						iconView.setTag(R.id.tag_home_hot, midAdList.getDataList().get(i).getAction());
						iconView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String url = v.getTag(R.id.tag_home_hot).toString();
								WebActivity.dispatchAppUrl(HomeActivity.this, url);
							}
						});

						midAdLayout.addView(iconView);
					}
				}
			}
		}
	}

	/**
	 * Inflates the header layout into itself and hands its banner, mid-ad container and section
	 * title to the activity's fields. It is built once in onCreate, before the cache is bound.
	 */
	class HeaderView extends LinearLayout {
		public HeaderView(Context context) {
			super(context);

			initHeader(context);
		}

		public HeaderView(Context context, AttributeSet attrs) {
			super(context, attrs);

			initHeader(context);
		}

		public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);

			initHeader(context);
		}

		public void initHeader(Context context) {
			View header = inflate(context, R.layout.layout_home_header, this);

			topBanner = (Banner) header.findViewById(R.id.main_banner);
			midAdLayout = (LinearLayout) header.findViewById(R.id.layMidAdList);
			todayNewTitleLayout = (LinearLayout) header.findViewById(R.id.layTodayNewTitle);

			// Banner images load through Glide and follow the same hasUpdate cache rule. A click
			// opens the action of the top ad at that position in the current homeData.
			topBanner.setDelayTime(3000);// 设置轮播间隔时间
			topBanner.setBannerStyle(1);
			topBanner.setBannerAnimation(com.youth.banner.Transformer.Accordion);
			topBanner.setImageLoader(new ImageLoader() {
				@Override
				public void displayImage(Context context, Object path, ImageView imageView) {
					if (hasUpdate) {
						com.bumptech.glide.Glide.with(context).load((String) path)
								.placeholder(R.mipmap.default_product).skipMemoryCache(true)
								.diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
					} else {
						com.bumptech.glide.Glide.with(context).load((String) path)
								.placeholder(R.mipmap.default_product).into(imageView);
					}
				}
			});
			topBanner.setOnBannerListener(new com.youth.banner.listener.OnBannerListener() {
				@Override
				public void OnBannerClick(int position) {
					String url = homeData.getTopAdList().get(position).getAction();
					WebActivity.dispatchAppUrl(HomeActivity.this, url);
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts banner autoplay again and reapplies the status bar colour last worked out by the
		// scroll listener. Before any scroll, that colour is 0 and titleDark is false.
		if (topBanner != null) {
			topBanner.startAutoPlay();
		}

		if (MainActivity.current != null) {
			CommonUtils.setStatusBarColor(MainActivity.current, titleColor, titleDark, true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (topBanner != null) {
			topBanner.stopAutoPlay();
		}
	}

	/**
	 * Works only when the adapter is a HeaderWrapperAdapter, and adds a header only if there is
	 * none yet.
	 */
	void addHeaderView(RecyclerView recyclerView, View headView) {
		if (!(recyclerView.getAdapter() instanceof HeaderWrapperAdapter)) {
			return;
		}

		HeaderWrapperAdapter wrapperAdapter = (HeaderWrapperAdapter) recyclerView.getAdapter();
		if (wrapperAdapter.getHeadersCount() == 0) {
			wrapperAdapter.addHeaderView(headView);
		}
	}

	/**
	 * Holds the loaded products and reports inserts and removals so the list animates only the
	 * rows that changed.
	 */
	private class TodayNewAdapter extends RecyclerView.Adapter {
		private ArrayList<TodayNewBean.TodayNewListBean> items = new ArrayList<>();
		private LayoutInflater inflater;

		TodayNewAdapter(Context context) {
			super();

			inflater = LayoutInflater.from(context);
		}

		// RecyclerView 添加一个条目时更新
		private void addItems(List<TodayNewBean.TodayNewListBean> itemList) {
			int positionStart = items.size();

			// addAll returns false for an empty page, so nothing is reported.
			if (items.addAll(itemList)) {
				notifyItemRangeInserted(positionStart, itemList.size());
			}
		}

		/**
		 * Tells the list that the old items are gone, so that the next page's insert starts at 0.
		 */
		private void clearItems() {
			int count = items.size();
			items.clear();
			notifyItemRangeRemoved(0, count);
		}

		@Override
		@NonNull
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new ProductViewHolder(
					inflater.inflate(R.layout.list_product_home, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			// The position indexes items directly.
			final TodayNewBean.TodayNewListBean item = items.get(position);

			ProductViewHolder pHolder = (ProductViewHolder) holder;
			GlideUtils.loadImage(HomeActivity.this, item.getImage(), pHolder.photoView);
			pHolder.titleView.setText(item.getTitle());
			pHolder.priceView.setText(String.format(HomeActivity.this.getResources()
					.getString(R.string.RMB_Money), item.getPrice()));
			// item is captured so that a click opens the product detail screen with that product's
			// id.
			pHolder.iconLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String id = item.getId();
					Intent intent = new Intent(HomeActivity.this, ProductDetailFragmentActivity.class);
					intent.putExtra("id", id);
					startActivity(intent);
				}
			});
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		private class ProductViewHolder extends RecyclerView.ViewHolder {
			LinearLayout iconLayout;
			ImageView photoView;
			TextView titleView, priceView;

			ProductViewHolder(View itemView) {
				super(itemView);

				iconLayout = (LinearLayout) itemView.findViewById(R.id.layIcon);
				photoView = (ImageView) itemView.findViewById(R.id.ivPhoto);
				titleView = (TextView) itemView.findViewById(R.id.tvTitle);
				priceView = (TextView) itemView.findViewById(R.id.tvPrice);
			}
		}
	}
}
