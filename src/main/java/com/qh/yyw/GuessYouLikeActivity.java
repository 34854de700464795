/*
 * Shows a paged two-column grid of recommended goods under a banner header, loaded through the
 * "getGuessYouLike" request. onCreate sets up the refresh layout, the grid, the header and a
 * HandlerThread callback, then calls loadData(true). Each successful response goes to showData,
 * which parses "returnData" with Gson and appends the goods. On page 1 it first clears the list
 * and sizes and fills the banner. It then advances pageIndex and turns load-more on or off by
 * comparing the loaded count with the total. Tapping the banner dispatches the URL stored in its
 * tag, and tapping a goods cell opens the product detail with its id.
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
import com.qh.yyw.bean.GuessYouLikeBean;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GuessYouLikeActivity extends MyActivity {

    // 每次获取10条
    private static final int PAGE_SIZE = 10;
    /**
     * Next 1-based page to request. Pull-to-refresh resets it to 1, and showData increments it
     * only after a successful page, so load-more asks for the following page and a failed request
     * repeats the same one.
     */
    private int pageIndex = 1;

    /**
     * Created in onCreate; its success callback is the only caller of showData.
     */
    private HandlerThread dataLoader = null;

    private SmartRefreshLayout refreshLayout;
    /**
     * Assigned by HeaderView.initView through the outer instance; showData checks it for null
     * before sizing the banner.
     */
    private ImageView topAdImage = null;
    private GoodsAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guess_you_like);

        //设置标题
        showBackTitle(getString(R.string.Title_Guess_You_Link));
        showCustomMenuTitle((ArrayList) null, (MyActivity.MenuCallback) null);

        refreshLayout = findViewById(R.id.refreshLayout);
        // Keeps load-more from triggering while the list is shorter than the screen.
        refreshLayout.setEnableLoadmoreWhenContentNotFull(false);

        // 下拉刷新，上拉加载
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // With pageIndex back at 1, the next showData clears the old goods and reloads the
                // banner; false skips the full loading view because the refresh header already
                // shows progress.
                pageIndex = 1;
                loadData(false);
            }
        });
        refreshLayout.setOnLoadmoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                loadData(false);
            }
        });
        refreshLayout.setPrimaryColorsId(R.color.white, R.color.black);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new GoodsAdapter(this);
        HeaderWrapperAdapter wrapperAdapter = new HeaderWrapperAdapter(adapter);
        recyclerView.setAdapter(wrapperAdapter);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setSpanSizeLookup(new SpanSizeLookup(wrapperAdapter, layoutManager.getSpanCount()));
        recyclerView.setLayoutManager(layoutManager);

        // 设置头部控件
        addHeaderView(recyclerView, new GuessYouLikeActivity.HeaderView(this));

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Position 0 gets no offset. From position 1 on, odd positions get 14dp left and
                // 5dp right, and even ones the mirror, e.g. position 1 gets left 14/right 5 and
                // position 2 gets left 5/right 14. This parity pairs the two columns only while
                // exactly one full-width item precedes the goods.
                int position = parent.getChildAdapterPosition(view);
                if(position > 0){
                    if( parent.getChildAdapterPosition(view) % 2 == 1) {
                        outRect.left = CommonUtils.dpToPx(GuessYouLikeActivity.this, 14.0);
                        outRect.right = CommonUtils.dpToPx(GuessYouLikeActivity.this, 5.0);
                    }else{
                        outRect.left = CommonUtils.dpToPx(GuessYouLikeActivity.this, 5.0);
                        outRect.right = CommonUtils.dpToPx(GuessYouLikeActivity.this, 14.0);
                    }
                }
            }
        });

        // 注册网络请求回调
        dataLoader = new HandlerThread(this, true);
        // Loading and error states are shown inside these two layouts, as bound here.
        dataLoader.bindLoadingView(
                (FrameLayout)findViewById(R.id.layAll),
                (LinearLayout)findViewById(R.id.layDispAll) );
        dataLoader.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                // Both are finished because the callback cannot tell whether a refresh or a
                // load-more started the request.
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadmore();
                showData(response);
            }

            @Override
            public void onFailure(int status, int errorCode, String errorMsg) {
                // Only non-empty messages are toasted; the refresh indicators are stopped either
                // way.
                if(errorMsg.length() > 0){
                    Toast.makeText(GuessYouLikeActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                }
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadmore();
            }
        });

        // 开始获取网络数据
        loadData(true);
    }

    /**
     * Builds the request body from the current pageIndex and PAGE_SIZE and does not change
     * pageIndex itself.
     */
    private void loadData(boolean showLoadingView) {
        JSONObject params = new JSONObject();
        try {
            params.put("pageIndex", pageIndex); // 指定需要获取的页数
            params.put("pageSize", PAGE_SIZE); // 指定每页需要获取的商品数
        } catch (Exception e) {
            e.printStackTrace();
        }
        dataLoader.requestWithLoading(showLoadingView, "getGuessYouLike", params.toString());
    }

    private void showData(JSONObject response) throws Exception{

        // Any missing key or parse error throws out of onSuccess, so pageIndex is not advanced.
        JSONObject retObj = response.getJSONObject("returnData");
        // 使用Gson快速解析对象（ Bean是Java自己的类，存储数据）
        GuessYouLikeBean bean = (new Gson()).fromJson( retObj.toString(), GuessYouLikeBean.class);

        // Total number of goods available on the server, used below to decide whether more pages
        // exist.
        int dataCount = bean.getDataCount();
        // Page 1 means the first load or a pull-to-refresh, so the old list and banner are
        // replaced.
        if (pageIndex == 1) {
            adapter.clearGoods();

            // 获得头部广告图片
            if (topAdImage != null) {
                // Banner height is screen width divided by topAdScale, e.g. 1080 px / 2.5 gives
                // 432 px; a scale of 0 gives Infinity, which the int cast turns into
                // Integer.MAX_VALUE.
                double imgHeight = CommonUtils.getScreenWidth(this);
                imgHeight /= bean.getTopAdScale();
                // 去设置 ImageView 控件的高度
                ViewGroup.LayoutParams params = topAdImage.getLayoutParams();
                params.height = (int) imgHeight;
                topAdImage.setLayoutParams(params);

                GlideUtils.loadImage(this, bean.getTopImage(), topAdImage);
                // The action string is read back by the banner's click listener in HeaderView.
                topAdImage.setTag(R.id.tag_guess_you_like, bean.getTopAction());
            }
        }
        // Incremented only after a successful response.
        pageIndex++;
        // 在已有adapter显示的内容后添加新的数据
        adapter.appendGoods(bean.getGoodsList());

        // 判断是否已经加载完所有的数据，如果是，则标记没有更多的数据
        if(adapter.getItemCount() < dataCount){
            // getItemCount counts goods only, not the header, so it compares directly with
            // dataCount.
            refreshLayout.setLoadmoreFinished(false);
        }else{
            refreshLayout.setLoadmoreFinished(true);
            // pageIndex above 2 means at least two pages were loaded. With 8 of 8 goods on the
            // first page, pageIndex becomes 2 and no toast shows; with 10 then 5 of 15, it becomes
            // 3 and the hint appears.
            if (pageIndex > 2) {
                Toast.makeText(this, getString(R.string.NoMoreDataHint), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Does nothing unless the adapter is a HeaderWrapperAdapter, and adds the view only when no
     * header exists yet, so repeated calls never stack headers.
     */
    void addHeaderView(RecyclerView rv, View view){
        RecyclerView.Adapter rvAdapter = rv.getAdapter();
        if(!(rvAdapter instanceof HeaderWrapperAdapter) )
            return;
        HeaderWrapperAdapter adapter = (HeaderWrapperAdapter) rv.getAdapter();
        if(adapter.getHeaderCount() == 0) {
            adapter.addHeaderView(view);
        }
    }

// inner classes ///////////////////////////////////////////////////////////////////


    class HeaderView extends LinearLayout {

        // 构造方法（带attrs参数的构造方法是带xml属性的控件 必须要实现的，必须实现带 xml属性的结构，否则在xml中指出信息时会出错）
        public HeaderView(Context context) {
            // All three constructors end in initView, so each path gets the inflated header and
            // the banner reference.
            super(context); // 调用无xml属性的构造方法，给自己的CustomView提供 context参数
            initView(context); // 初始化CustomView
        }

        public HeaderView(Context context, AttributeSet attrs) {
            super(context, attrs);

            initView(context);
        }

        public HeaderView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            initView(context);
        }

        /**
         * Inflates the header layout into this view and stores the banner in the activity's
         * topAdImage, which is why showData can later size it.
         */
        public void initView(Context context) {
            View view=View.inflate(context, R.layout.layout_guess_you_like_header, (ViewGroup)this);

            // 获得头部控件
            topAdImage = view.findViewById(R.id.imgTopPhoto);
            topAdImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag stays null until showData sets it, so taps before the first
                    // successful load do nothing.
                    Object tag = view.getTag(R.id.tag_guess_you_like);
                    if (tag == null) {
                        return;
                    }
                    String url = tag.toString();
                    WebActivity.dispatchAppUrl(GuessYouLikeActivity.this, url);
                }
            });
        }
    }

    /**
     * Owns the goods list behind the header wrapper and reports exact inserted and removed ranges
     * instead of refreshing everything.
     */
    private class GoodsAdapter extends RecyclerView.Adapter {

        private ArrayList<GuessYouLikeBean.GoodsListBean> goods = new ArrayList<>();
        private LayoutInflater inflater;

        GoodsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        private void appendGoods(List<GuessYouLikeBean.GoodsListBean> data ) {
            int startPos = goods.size();
            // addAll returns false for an empty list, so no insert is notified when a page brings
            // no goods.
            boolean success = goods.addAll(data);
            if (success)
                notifyItemRangeInserted(startPos, data.size());
        }

        /**
         * Notifies removal of the whole old range 0..count so the grid drops every cell before
         * page 1 is appended.
         */
        private void clearGoods() {
            if (goods != null) {
                int count = goods.size();
                goods.clear();
                notifyItemRangeRemoved(0, count);
            }
        }

        @Override
        public int getItemCount() {
            return goods.size();
        }

        @Override
        public @NonNull
        RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new GoodsViewHolder(inflater.inflate(R.layout.list_product_home, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The position indexes goods directly.
            final GuessYouLikeBean.GoodsListBean goodsItem = goods.get(position);
            GoodsViewHolder goodsHolder = (GoodsViewHolder) holder;

            GlideUtils.loadImage(GuessYouLikeActivity.this, goodsItem.getImage(), goodsHolder.photo);
            goodsHolder.title.setText( goodsItem.getTitle() );
            // The price is placed into the RMB_Money format string.
            goodsHolder.price.setText(String.format(getString(R.string.RMB_Money), goodsItem.getPrice()));

            // The listener is replaced at every bind and captures this goodsItem, so a recycled
            // holder always opens the item it currently shows.
            goodsHolder.iconLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String productId = goodsItem.getId();

                    Intent intent = new Intent(GuessYouLikeActivity.this, ProductDetailFragmentActivity.class);
                    // The product detail screen receives the id under the "id" extra.
                    intent.putExtra("id", productId);
                    GuessYouLikeActivity.this.startActivity(intent);
                }
            });
        }

        /**
         * Caches the four views of list_product_home once per holder so binding avoids repeated
         * lookups.
         */
        private class GoodsViewHolder extends RecyclerView.ViewHolder {
            LinearLayout iconLayout;
            ImageView photo;
            TextView title;
            TextView price;

            GoodsViewHolder(View itemView) {
                super(itemView);

                iconLayout = itemView.findViewById(R.id.layIcon);
                photo = itemView.findViewById(R.id.ivPhoto);
                title = itemView.findViewById(R.id.tvTitle);
                price = itemView.findViewById(R.id.tvPrice);
            }
        }
    }
}
