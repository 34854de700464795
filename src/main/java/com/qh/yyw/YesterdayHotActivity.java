/*
 * Shows a header list of top products, each with rank, volume, image, title and tiered prices,
 * above a two-column grid of goods loaded page by page from the "getYesterdayHot" request.
 * onCreate gives the title bar white text on a transparent background and wires up
 * pull-to-refresh, the grid with its header wrapper and spacing, a scroll listener that swaps the
 * header titles, and the HandlerThread loader, then requests page 1. bindData parses each response
 * into data. On page 1 it clears the goods and rebuilds the top rows into topListLayout, calling
 * addPriceList for each row; on every page it then appends goods and advances pageIndex. The
 * header view's constructor fills topListLayout, and bindData fills data before addPriceList reads
 * it.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.qh.utils.CommonUtils;
import com.qh.utils.GlideUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.HeaderWrapperAdapter;
import com.qh.widget.MyActivity;
import com.qh.widget.SpanSizeLookup;
import com.qh.yyw.bean.YesterdayHotBean;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 昨日爆款
 */
public class YesterdayHotActivity extends MyActivity {
    /**
     * Fixed page size sent as pageSize in every request; the end of paging is decided by the
     * response's dataCount.
     */
    private static final int pageSize = 10;
    /**
     * Next page to request, 1-based; pull-to-refresh resets it to 1 and bindData advances it after
     * each successful response.
     */
    private int pageIndex = 1;
    private SmartRefreshLayout refreshLayout;
    private HandlerThread loader = null;
    /**
     * Last parsed response. addPriceList reads the top list from here by index, so bindData
     * assigns it before building any row.
     */
    private YesterdayHotBean data = null;
    /**
     * Assigned by YesterdayHotHeaderView when it is constructed in onCreate; bindData empties and
     * refills it on page 1.
     */
    private LinearLayout topListLayout = null;
    private YesterdayHotGoodsAdapter adapter = null;
    /**
     * Kept as a field so the scroll listener can ask for the first visible position.
     */
    private GridLayoutManager layoutManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yesterday_hot);

        // White title text and back icon sit over a title background whose alpha is 0, so the
        // content shows through.
        showBackTitle(getString(R.string.Title_Yesterday_Hot)).setTextColor(getResources().getColor(R.color.white));
        ((ImageButton) findViewById(R.id.btnLeftButton)).setImageResource(R.mipmap.icon_title_back_white);
        showMenuTitleBar();
        ((RelativeLayout) findViewById(R.id.layTitle)).setBackgroundColor(Color.argb(0, 255, 255, 255));

        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setEnableLoadmoreWhenContentNotFull(false);
        refreshLayout.setOnRefreshListener(new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Reset before requesting so the response binds as page 1, which clears the goods
                // and rebuilds the top rows.
                pageIndex = 1;
                requestList(false);
            }
        });
        refreshLayout.setOnLoadmoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                // Sends the current pageIndex, which bindData already advanced past the last page
                // received.
                requestList(false);
            }
        });
        refreshLayout.setPrimaryColorsId(R.color.white, R.color.black);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new YesterdayHotGoodsAdapter(this);
        HeaderWrapperAdapter header = new HeaderWrapperAdapter(adapter);
        recyclerView.setAdapter(header);
        layoutManager = new GridLayoutManager(this, 2);
        // The span lookup is built from the wrapper, so it sees the same positions the grid does.
        layoutManager.setSpanSizeLookup(new SpanSizeLookup(header, layoutManager.getSpanCount()));
        recyclerView.setLayoutManager(layoutManager);
        // Constructing the header view assigns topListLayout; this happens before the first
        // response can reach bindData.
        addHeaderView(recyclerView, new YesterdayHotHeaderView(this));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Position 0 gets no offset. Odd positions get 14dp left and 5dp right, even ones
                // the mirror, so goods at positions 1, 3 and 5 get the wider left margin and 2, 4
                // and 6 the wider right margin.
                if (parent.getChildAdapterPosition(view) > 0) {
                    if (parent.getChildAdapterPosition(view) % 2 == 1) {
                        outRect.left = CommonUtils.dpToPx(YesterdayHotActivity.this, 14.0);
                        outRect.right = CommonUtils.dpToPx(YesterdayHotActivity.this, 5.0);
                    } else {
                        outRect.left = CommonUtils.dpToPx(YesterdayHotActivity.this, 5.0);
                        outRect.right = CommonUtils.dpToPx(YesterdayHotActivity.this, 14.0);
                    }
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                TextView tvTitle1 = findViewById(R.id.tvTitle1);
                TextView tvTitle2 = findViewById(R.id.tvTitle2);
                // This runs on every scroll callback and looks both titles up each time. When
                // layoutManager.findFirstVisibleItemPosition() returns 0, the top-three hint and the second line show.
                // Otherwise the month tip shows and the second line is removed.
                if (layoutManager.findFirstVisibleItemPosition() == 0) {
                    tvTitle2.setVisibility(View.VISIBLE);
                    tvTitle1.setText(getString(R.string.YesterdayHot_Top3Hint1));
                } else {
                    tvTitle2.setVisibility(View.GONE);
                    tvTitle1.setText(getString(R.string.YesterdayHot_MonthTip));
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
                // Both animations are ended because the callback can't tell which gesture started
                // the request.
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadmore();
                bindData(returnObj);
            }

            @Override
            public void onFailure(int gErr, int errCode, String errMsg) {
                // Only a non-empty message is toasted; the refresh and load-more animations end
                // either way.
                if (errMsg.length() > 0) {
                    Toast.makeText(YesterdayHotActivity.this, errMsg, Toast.LENGTH_LONG).show();
                }
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadmore();
            }
        });

        // Only this first load shows the loading view; refresh and load-more pass false.
        requestList(true);
    }

    @SuppressLint("InflateParams")
    private void bindData(JSONObject returnObject) throws Exception {
        Gson gson = new Gson();
        data = gson.fromJson(returnObject.getJSONObject("returnData").toString(), YesterdayHotBean.class);
        int totalCount = data.getDataCount();
        if (pageIndex == 1) {
            // Page 1 replaces both the goods and the top rows; later pages only append goods and
            // leave the top rows as built.
            adapter.clearGoods();
            topListLayout.removeAllViews();
            for (int i = 0; i < data.getTopList().size(); i++) {
                // Rows are inflated without a parent, so topListLayout supplies their layout
                // params when each row is added.
                View top_list_item_view = LayoutInflater.from(this).inflate(R.layout.layout_yesterday_hot, null);

                LinearLayout layGoodsTop = top_list_item_view.findViewById(R.id.layGoodsTop);
                TextView tvTopNoHint1 = top_list_item_view.findViewById(R.id.tvTopNoHint1);
                TextView tvTopNoHint2 = top_list_item_view.findViewById(R.id.tvTopNoHint2);
                TextView tvTopTitle = top_list_item_view.findViewById(R.id.tvTopTitle);
                ImageView imgTopPhoto = top_list_item_view.findViewById(R.id.imgTopPhoto);
                LinearLayout layPriceRange = top_list_item_view.findViewById(R.id.layPriceRange);

                // Only the last row gets an 8dp bottom padding (14, 4, 14, 8 dp for left, top,
                // right, bottom).
                if (i == data.getTopList().size() - 1) {
                    layGoodsTop.setPadding(CommonUtils.dpToPx(this, 14.0), CommonUtils.dpToPx(this, 4.0), CommonUtils.dpToPx(this, 14.0), CommonUtils.dpToPx(this, 8.0));
                }

                // The product id is stored as the row's tag and read back on click, so the
                // listener doesn't capture the loop index.
                layGoodsTop.setTag(data.getTopList().get(i).getId());
                layGoodsTop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String productId;
                        productId = v.getTag().toString();
                        Intent intent = new Intent(YesterdayHotActivity.this, ProductDetailFragmentActivity.class);
                        intent.putExtra("id", productId);
                        startActivity(intent);
                    }
                });
                // Rank is shown 1-based, so the first entry reads as 1; the second hint shows the
                // entry's volume.
                tvTopNoHint1.setText(String.format(getString(R.string.YesterdayHot_Top3NoHint1), (i + 1)));
                tvTopNoHint2.setText(String.format(getString(R.string.YesterdayHot_Top3NoHint2), data.getTopList().get(i).getVolume()));
                GlideUtils.loadImage(this, data.getTopList().get(i).getImage(), imgTopPhoto);
                tvTopTitle.setText(data.getTopList().get(i).getTitle());
                // Fills this row's price strip from top list entry i of data.
                addPriceList(layPriceRange, i);

                topListLayout.addView(top_list_item_view);
            }
        }

        // Incremented before the end check, so pageIndex > 2 below means at least two pages have
        // been bound.
        ++pageIndex;
        adapter.appendGoods(data.getGoodsList());
        // With totalCount 25, pages of 10 keep load-more on until page 3 brings the count to 25;
        // pageIndex is then 4, so the no-more toast shows. A single complete page leaves pageIndex
        // at 2 and ends silently.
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
     * Sends {"pageIndex": n, "pageSize": 10} under "getYesterdayHot". If a put fails, the
     * exception is only printed and the request is still sent.
     */
    private void requestList(boolean showLoading) {
        JSONObject request = new JSONObject();
        try {
            request.put("pageIndex", pageIndex);
            request.put("pageSize", pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }

        loader.requestWithLoading(showLoading, "getYesterdayHot", request.toString());
    }

    /**
     * Inflates the top-list header into itself. Every constructor runs initHeader, which stores
     * the row container in the activity's topListLayout.
     */
    class YesterdayHotHeaderView extends LinearLayout {
        public YesterdayHotHeaderView(Context context) {
            super(context);
            initHeader(context);
        }

        public YesterdayHotHeaderView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initHeader(context);
        }

        public YesterdayHotHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initHeader(context);
        }

        public void initHeader(Context context) {
            View v = inflate(context, R.layout.layout_yesterday_hot_header, this);
            topListLayout = v.findViewById(R.id.layTopList);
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
    private class YesterdayHotGoodsAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;
        private ArrayList<YesterdayHotBean.GoodsListBean> goods = new ArrayList<>();

        YesterdayHotGoodsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Inserts at the old end and notifies only that range. An empty page makes addAll return
         * false, so nothing is notified.
         */
        private void appendGoods(List<YesterdayHotBean.GoodsListBean> newsList) {
            int position = goods.size();
            if (goods.addAll(newsList)) {
                notifyItemRangeInserted(position, newsList.size());
            }
        }

        /**
         * Notifies the removal of all previous items as one range starting at 0.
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
            return new YesterdayHotGoodsViewHolder(inflater.inflate(R.layout.list_product_home, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The item is captured as final, so the click opens the product detail for the goods
            // bound here, passing its id as the "id" extra.
            final YesterdayHotBean.GoodsListBean item = goods.get(position);
            YesterdayHotGoodsViewHolder viewHolder = (YesterdayHotGoodsViewHolder) holder;

            GlideUtils.loadImage(YesterdayHotActivity.this, item.getImage(), viewHolder.photo);
            viewHolder.title.setText(item.getTitle());
            viewHolder.price.setText(String.format(getString(R.string.RMB_Money), item.getPrice()));

            viewHolder.iconLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String productId;
                    productId = item.getId();

                    Intent intent = new Intent(YesterdayHotActivity.this, ProductDetailFragmentActivity.class);
                    intent.putExtra("id", productId);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return goods.size();
        }

        private class YesterdayHotGoodsViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView price;
            ImageView photo;
            LinearLayout iconLayout;

            YesterdayHotGoodsViewHolder(View view) {
                super(view);
                iconLayout = view.findViewById(R.id.layIcon);
                photo = view.findViewById(R.id.ivPhoto);
                title = view.findViewById(R.id.tvTitle);
                price = view.findViewById(R.id.tvPrice);
            }
        }
    }

    @SuppressLint({"DefaultLocale", "SetTextI18n", "InflateParams"})
    private void addPriceList(LinearLayout layout, int index) {
        layout.removeAllViews();
        for (int i = data.getTopList().get(index).getPriceList().size() - 1; i >= 0; i--) {
            int minNum = data.getTopList().get(index).getPriceList().get(i).getMinNums();
            int maxNum = data.getTopList().get(index).getPriceList().get(i).getMaxNums();
            double price = data.getTopList().get(index).getPriceList().get(i).getPrice();

            View price_item_view = LayoutInflater.from(this).inflate(R.layout.layout_yesterday_price, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.width = 0;
            layoutParams.weight = 1.0f;
            price_item_view.setLayoutParams(layoutParams);

            TextView tvNum = price_item_view.findViewById(R.id.tvNum);
            // Tier 0 uses the Num_Least format with minNum. Any other tier with maxNum ≤ 0 gets an
            // open-ended label built from minNum, and equal bounds use Num_More. Otherwise the
            // label is a range: for example, 10 and 49 give "10-49" followed by a fixed suffix.
            if (i == 0) {
                tvNum.setText(String.format(getString(R.string.ProductDetail_Num_Least), "" + minNum));
            } else {
                if (maxNum <= 0) {
                    tvNum.setText("\u2265" + minNum + "\u4ef6");
                } else {
                    if (minNum == maxNum) {
                        tvNum.setText(String.format(getString(R.string.ProductDetail_Num_More), "" + minNum));
                    } else {
                        tvNum.setText(minNum + "-" + maxNum + "\u4ef6");
                    }
                }
            }
            TextView tvPrice = price_item_view.findViewById(R.id.tvPrice);
            // The last tier, which is the first cell added, gets colorMain; every other tier gets
            // colorTextMain.
            if (i == data.getTopList().get(index).getPriceList().size() - 1) {
                tvPrice.setTextColor(getResources().getColor(R.color.colorMain));
            } else {
                tvPrice.setTextColor(getResources().getColor(R.color.colorTextMain));
            }
            // A whole price such as 12.0 prints as 12. For 12.5, price_ten is 125.0, a whole
            // number, so one decimal prints; for 12.34 it is 123.4, so two decimals print.
            if (price == Math.round(price)) {
                tvPrice.setText(String.format("\uffe5%d", (int) price));
            } else {
                double price_ten = Math.round(price * 100) / 10.0;
                if (price_ten == Math.round(price_ten))
                    tvPrice.setText(String.format("\uffe5%.1f", price));
                else
                    tvPrice.setText(String.format("\uffe5%.2f", price));
            }

            // Cells are appended in loop order, so they read left to right from the last tier down
            // to tier 0.
            layout.addView(price_item_view);
        }
    }
}
