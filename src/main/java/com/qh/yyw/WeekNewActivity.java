/*
 * Shows a two-column grid of goods, loaded page by page from the "getWeekNew" request, under a
 * header that holds an image banner. onCreate wires up the pull-to-refresh layout, the grid with
 * its header wrapper and spacing, and the HandlerThread loader, then requests page 1 with the
 * loading view shown. Each successful response goes through bindData, which on page 1 clears the
 * goods and resizes and refills the banner, then appends the page's goods and advances pageIndex.
 * pageIndex is shared state: refresh resets it to 1, load-more sends its current value, and only a
 * successful bind moves it forward. The header view's constructor sets the banner field, and
 * onResume and onPause start and stop its auto-play.
 */
package com.qh.yyw;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.qh.utils.CommonUtils;
import com.qh.utils.GlideUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.HeaderWrapperAdapter;
import com.qh.widget.MyActivity;
import com.qh.widget.SpanSizeLookup;
import com.qh.yyw.bean.WeekNewBean;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 本周上新
 */
public class WeekNewActivity extends MyActivity {
    /**
     * Fixed page size sent as pageSize in every request; totalCount from the response, not this
     * value, decides when load-more stops.
     */
    private static final int pageSize = 10;
    /**
     * Next page to request, 1-based; pull-to-refresh resets it to 1 and bindData advances it after
     * each successful response.
     */
    private int pageIndex = 1;
    private SmartRefreshLayout refreshLayout;
    /**
     * Assigned when WeekNewHeaderView is constructed in onCreate; onResume, onPause and bindData
     * null-check it before use.
     */
    private Banner banner;
    private HandlerThread loader = null;
    private WeekNewGoodsAdapter adapter = null;
    /**
     * Most recently parsed response; banner clicks resolve against its top ad list, so they follow
     * whichever page was bound last.
     */
    private WeekNewBean data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_week_new);

        showBackTitle(getString(R.string.Title_Week_New));
        showCustomMenuTitle(null, null);

        refreshLayout = findViewById(R.id.refreshLayout);
        // Load-more stays off while the grid doesn't fill the screen, so a short first page
        // doesn't start a page-2 request on its own.
        refreshLayout.setEnableLoadmoreWhenContentNotFull(false);
        refreshLayout.setOnRefreshListener(new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Reset before requesting so the response binds as page 1, which clears the old
                // goods and rebuilds the banner.
                pageIndex = 1;
                requestList(false);
            }
        });
        refreshLayout.setOnLoadmoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                // Sends the current pageIndex, which bindData already advanced past the last page
                // received; no loading view is shown.
                requestList(false);
            }
        });
        refreshLayout.setPrimaryColorsId(R.color.white, R.color.black);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new WeekNewGoodsAdapter(WeekNewActivity.this);
        // The goods adapter is wrapped so a header view can scroll with the goods in the same
        // list.
        HeaderWrapperAdapter header = new HeaderWrapperAdapter(adapter);
        recyclerView.setAdapter(header);
        GridLayoutManager manager = new GridLayoutManager(this, 2);
        // The span lookup is built from the wrapper rather than the inner adapter, so it sees the
        // same positions the grid does.
        manager.setSpanSizeLookup(new SpanSizeLookup(header, manager.getSpanCount()));
        recyclerView.setLayoutManager(manager);
        // Adds the header only if the wrapper has none yet; constructing the header view is also
        // what assigns the banner field.
        addHeaderView(recyclerView, new WeekNewHeaderView(this));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Position 0 gets no offset. Odd positions get 14dp left and 5dp right, even ones
                // the mirror. With one full-width row ahead of the goods, goods 0, 2 and 4 land at
                // positions 1, 3 and 5 in the left column and get the wider outer margin.
                if (parent.getChildAdapterPosition(view) > 0) {
                    if (parent.getChildAdapterPosition(view) % 2 == 1) {
                        outRect.left = CommonUtils.dpToPx(WeekNewActivity.this, 14.0);
                        outRect.right = CommonUtils.dpToPx(WeekNewActivity.this, 5.0);
                    } else {
                        outRect.left = CommonUtils.dpToPx(WeekNewActivity.this, 5.0);
                        outRect.right = CommonUtils.dpToPx(WeekNewActivity.this, 14.0);
                    }
                }
            }
        });

        // The loader gets its loading layout and callback before requestList runs at the end of
        // onCreate.
        loader = new HandlerThread(this, true);
        loader.setLoadingLayout((FrameLayout) findViewById(R.id.layAll), (LinearLayout) findViewById(R.id.layDispAll));
        loader.setResponseCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject returnObj) throws Exception {
                // Both animations are ended because the callback can't tell whether refresh or
                // load-more started the request.
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadmore();
                bindData(returnObj);
            }

            @Override
            public void onFailure(int gErr, int errCode, String errMsg) {
                // Only a non-empty message is toasted; the refresh and load-more animations end
                // either way.
                if (errMsg.length() > 0) {
                    Toast.makeText(WeekNewActivity.this, errMsg, Toast.LENGTH_LONG).show();
                }
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadmore();
            }
        });

        // Only this first load shows the loading view; refresh and load-more pass false.
        requestList(true);
    }

    /**
     * Sends {"pageIndex": n, "pageSize": 10} under "getWeekNew". If a put fails, the exception is
     * only printed and the request still goes out with whatever fields were added.
     */
    private void requestList(boolean showLoading) {
        JSONObject request = new JSONObject();
        try {
            request.put("pageIndex", pageIndex);
            request.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }

        loader.requestWithLoading(showLoading, "getWeekNew", request.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Auto-play runs only while the activity is in the foreground; onPause stops it again.
        if (banner != null) {
            banner.startAutoPlay();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (banner != null) {
            banner.stopAutoPlay();
        }
    }

    /**
     * Parses returnData into WeekNewBean and stores it in data before the banner or the click
     * handlers read it.
     */
    private void bindData(JSONObject returnObject) throws Exception {
        Gson gson = new Gson();
        data = gson.fromJson(returnObject.getJSONObject("returnData").toString(), WeekNewBean.class);
        // Total number of goods across all pages, compared below with how many the adapter holds.
        int totalCount = data.getDataCount();
        if (pageIndex == 1) {
            adapter.clearGoods();
            if (banner != null) {
                double screenWidth = CommonUtils.getScreenWidth(this);
                ViewGroup.LayoutParams layoutParams = banner.getLayoutParams();
                // Height is screen width divided by topAdScale, so the scale acts as width over
                // height. For example, 1080 px with a scale of 2.0 gives a 540 px banner.
                layoutParams.height = (int) ((screenWidth) / (data.getTopAdScale()));
                banner.setLayoutParams(layoutParams);

                // URLs are kept in top ad order, so a clicked banner position maps to the same
                // index in getTopAdList.
                List<String> images = new ArrayList<>();
                for (WeekNewBean.TopAdListBean bean : data.getTopAdList()) {
                    String url = bean.getImage();
                    images.add(url);
                }
                banner.setImages(images);
                banner.start();
            }
        }

        // Incremented before the end check, so pageIndex > 2 below means at least two pages have
        // been bound.
        ++pageIndex;
        adapter.appendGoods(data.getGoodsList());
        // With totalCount 25, page 1 leaves 10 < 25 and load-more stays on. Page 3 brings the
        // count to 25, so load-more ends and pageIndex is 4, which shows the no-more toast. A
        // single page such as 7 of 7 leaves pageIndex at 2 and ends silently.
        if (adapter.getItemCount() < totalCount) {
            refreshLayout.setLoadmoreFinished(false);
        } else {
            refreshLayout.setLoadmoreFinished(true);
            if (pageIndex > 2) {
                Toast.makeText(this, getString(R.string.NoMoreDataHint), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Does nothing unless the list's adapter is a HeaderWrapperAdapter with no header yet, so
     * repeated calls can't add a second header.
     */
    void addHeaderView(RecyclerView recyclerView, View header) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (!(adapter instanceof HeaderWrapperAdapter)) {
            return;
        }
        HeaderWrapperAdapter header_adapter = (HeaderWrapperAdapter) adapter;
        if (header_adapter.getHeaderCount() == 0) {
            header_adapter.addHeaderView(header);
        }
    }

    /**
     * Accumulates goods across pages: the activity appends each page and clears the list when page
     * 1 arrives.
     */
    private class WeekNewGoodsAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;
        private ArrayList<WeekNewBean.GoodsListBean> goods = new ArrayList<>();

        WeekNewGoodsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Inserts at the old end and notifies only that range. An empty page makes addAll return
         * false, so nothing is notified.
         */
        private void appendGoods(List<WeekNewBean.GoodsListBean> newsList) {
            int position = goods.size();
            if (goods.addAll(newsList)) {
                notifyItemRangeInserted(position, newsList.size());
            }
        }

        /**
         * Notifies the removal of all previous items as one range starting at 0; goods is created
         * with the adapter.
         */
        private void clearGoods() {
            if (goods != null) {
                int count = goods.size();
                goods.clear();
                notifyItemRangeRemoved(0, count);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new WeekNewGoodsViewHolder(inflater.inflate(R.layout.list_product_home, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The item is captured as final, so the click opens the product detail for the goods
            // bound here, passing its id as the "id" extra.
            final WeekNewBean.GoodsListBean item = goods.get(position);
            WeekNewGoodsViewHolder viewHolder = (WeekNewGoodsViewHolder) holder;

            GlideUtils.loadImage(WeekNewActivity.this, item.getImage(), viewHolder.photo);
            viewHolder.title.setText(item.getTitle());
            // The price is formatted through the RMB_Money string resource.
            viewHolder.price.setText(String.format(getString(R.string.RMB_Money), item.getPrice()));

            viewHolder.iconLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String productId;
                    productId = item.getId();

                    Intent intent = new Intent(WeekNewActivity.this, ProductDetailFragmentActivity.class);
                    intent.putExtra("id", productId);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return goods.size();
        }

        private class WeekNewGoodsViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView price;
            ImageView photo;
            LinearLayout iconLayout;

            WeekNewGoodsViewHolder(View view) {
                super(view);
                iconLayout = view.findViewById(R.id.layIcon);
                photo = view.findViewById(R.id.ivPhoto);
                title = view.findViewById(R.id.tvTitle);
                price = view.findViewById(R.id.tvPrice);
            }
        }
    }

    /**
     * Inflates the banner layout into itself. Every constructor runs initBanner, which stores the
     * banner in the activity's field.
     */
    class WeekNewHeaderView extends LinearLayout {
        public WeekNewHeaderView(Context context) {
            super(context);
            initBanner(context);
        }

        public WeekNewHeaderView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initBanner(context);
        }

        public WeekNewHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initBanner(context);
        }

        public void initBanner(Context context) {
            View v = inflate(context, R.layout.layout_week_new_header, this);
            banner = v.findViewById(R.id.main_banner);
            // Slides every 3000 ms. Style, indicator gravity and animation are set once here;
            // images arrive later from bindData.
            banner.setDelayTime(3000);
            banner.setBannerStyle(1);
            banner.setIndicatorGravity(5);
            banner.setBannerAnimation(com.youth.banner.Transformer.Default);
            banner.setImageLoader(new com.youth.banner.loader.ImageLoader() {
                @Override
                public void displayImage(Context context, Object path, ImageView imageView) {
                    // Each path is one of the URL strings that bindData passed to setImages,
                    // loaded through GlideUtils.
                    String url = (String) path;
                    GlideUtils.loadImage(context, url, imageView);
                }
            });
            banner.setOnBannerListener(new com.youth.banner.listener.OnBannerListener() {
                @Override
                public void OnBannerClick(int position) {
                    // The clicked position indexes the top ad list of the last bound response, and
                    // its action string goes to WebActivity.dispatchAppUrl.
                    String appUrl = data.getTopAdList().get(position).getAction();
                    WebActivity.dispatchAppUrl(WeekNewActivity.this, appUrl);
                }
            });
        }
    }
}
