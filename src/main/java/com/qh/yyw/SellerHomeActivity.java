/*
 * Shows one seller's products in a two-column grid with pull-to-refresh, load-more paging and four
 * sort tabs. Each load goes through loadGoods, which sends a "searchProductData" request built
 * from the seller, pageIndex and sortType. The dataLoader callback passes the reply to
 * handleGoodsResponse, which fills goodsList, advances pageIndex and updates the refresh layout.
 * goodsList is the same list object the GoodsAdapter reads, so rows change only after
 * notifyDataSetChanged. Refreshing and every sort tab reset pageIndex to 1 before loading, so the
 * next reply replaces the list instead of appending to it.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.GlideUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.MyActivity;
import com.qh.widget.NullDataLayout;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SellerHomeActivity extends MyActivity {

    /**
     * Sort codes sent unchanged as the request's iSort field; togglePriceSort alternates between
     * the two price codes.
     */
    public static final int SORT_DEFAULT = 0;
    public static final int SORT_PRICE_UP = 2;
    public static final int SORT_PRICE_DOWN = 3;
    public static final int SORT_NEW = 4;
    public static final int SORT_SALE = 5;

    /**
     * Products asked for per page; handleGoodsResponse compares the list size with dataCount to
     * decide whether more pages remain.
     */
    private static final int PAGE_SIZE = 14;

    LinearLayoutManager layoutManager;

    private GoodsAdapter adapter;
    private String sellerId = "";
    private String sellerLoginName = "";

    /**
     * 1-based page for the next request. handleGoodsResponse adds 1 after each reply with data,
     * and a refresh or sort change resets it to 1.
     */
    private int pageIndex = 1;
    private List<Map<String, String>> goodsList = null;
    private HandlerThread dataLoader = null;

    private SmartRefreshLayout refreshLayout = null;
    private int sortType = SORT_DEFAULT;

    /**
     * Tab labels and their indicator views share one order (default, new, sales, price), so an
     * index from 0 to 3 in highlightSortTab picks the same tab in both arrays.
     */
    private TextView[] sortTextViews;
    private View[] sortIndicatorViews;
    private View priceHintView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller_home);

        TextView title = showBackTitle(getString(R.string.Title_SellerHome));
        title.setTextColor(getResources().getColor(R.color.white));

        ImageButton btnLeftButton = (ImageButton) findViewById(R.id.btnLeftButton);
        btnLeftButton.setImageResource(R.mipmap.icon_title_back_white);

        showMenuTitleBar();

        RelativeLayout topTitle = (RelativeLayout) findViewById(R.id.layTitle);

        // Alpha 0 makes the title bar background fully transparent.
        topTitle.setBackgroundColor(Color.argb(0x00, 0xff, 0xff, 0xff));

        Intent intent = getIntent();

        sellerId = intent.getStringExtra("id");

        // Missing extras become empty strings so loadGoods can call length() on them; there, a
        // non-empty login name takes priority over the id.
        if (sellerId == null) {
            sellerId = "";
        }

        sellerLoginName = intent.getStringExtra("loginName");

        if (sellerLoginName == null) {
            sellerLoginName = "";
        }

        goodsList = new ArrayList<>();

        RelativeLayout btnSortDefault = (RelativeLayout) findViewById(R.id.btnSortDefault);
        TextView txtSortDefault = (TextView) findViewById(R.id.txtSortDefault);

        RelativeLayout btnSortNew = (RelativeLayout) findViewById(R.id.btnSortNew);
        RelativeLayout btnSortSale = (RelativeLayout) findViewById(R.id.btnSortSale);
        RelativeLayout btnSortPrice = (RelativeLayout) findViewById(R.id.btnSortPrice);
        priceHintView = findViewById(R.id.vPriceHint);

        sortTextViews = new TextView[] {
                txtSortDefault,
                (TextView) findViewById(R.id.txtSortNew),

                (TextView) findViewById(R.id.txtSortSale),
                (TextView) findViewById(R.id.txtSortPrice)
        };

        sortIndicatorViews = new View[] {
                findViewById(R.id.viewSortDefault),
                findViewById(R.id.viewSortNew),

                findViewById(R.id.viewSortSale),
                findViewById(R.id.viewSortPrice)
        };

        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);

        // Load-more is not offered while the loaded items do not fill the view.
        refreshLayout.setEnableLoadmoreWhenContentNotFull(false);

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Reloads page 1, which handleGoodsResponse treats as a replacement of goodsList.
                pageIndex = 1;
                loadGoods(false);
            }
        });

        refreshLayout.setOnLoadmoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // pageIndex is not reset here because it already points past the last page
                // received, so this asks for the next page.
                loadGoods(false);
            }
        });

        btnSortDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This tab is handled inline; it does not touch priceHintView itself, but
                // highlightSortTab hides the hint anyway.
                sortType = SORT_DEFAULT;
                pageIndex = 1;

                highlightSortTab(0);

                loadGoods(false);
            }
        });

        btnSortNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortByNew();
            }
        });

        btnSortSale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortBySales();
            }
        });

        btnSortPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePriceSort();
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // Two columns; the item decoration below relies on even adapter positions landing in the
        // left column.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        adapter = new GoodsAdapter(goodsList, this);
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                // Each item gets 14dp on one side and 5dp on the other, swapped by the parity of
                // parent.getChildAdapterPosition(view).
                if (parent.getChildAdapterPosition(view) % 2 == 0) {
                    // Left-column items get 14dp outside and 5dp toward the middle, and
                    // right-column items get the mirror image. Both outer edges therefore have
                    // 14dp and the two columns sit 10dp apart.
                    outRect.left = CommonUtils.dpToPx(SellerHomeActivity.this, 14.0);
                    outRect.right = CommonUtils.dpToPx(SellerHomeActivity.this, 5.0);
                } else {
                    outRect.left = CommonUtils.dpToPx(SellerHomeActivity.this, 5.0);
                    outRect.right = CommonUtils.dpToPx(SellerHomeActivity.this, 14.0);
                }
            }
        });

        dataLoader = new HandlerThread(this, true);
        dataLoader.bindLoadingView((FrameLayout) findViewById(R.id.layAll), (LinearLayout) findViewById(R.id.layDispAll));

        dataLoader.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result) throws Exception {
                handleGoodsResponse(result);
            }

            @Override
            public void onFailure(int code, int subCode, String message) {
                // A failure message containing this phrase is shown in the no-data panel in place
                // of the grid. Any other failure shows a non-empty message as a toast and stops
                // both the refresh and load-more indicators.
                if (message.contains("法律法规和政策")) {
                    findViewById(R.id.layDispAll).setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);

                    showNoData(true, message);
                } else {
                    if (message.length() > 0) {
                        Toast.makeText(SellerHomeActivity.this, message, Toast.LENGTH_LONG).show();
                    }

                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadmore();
                }
            }
        });

        // Only this first load passes true; refresh, load-more and the sort tabs all pass false.
        loadGoods(true);
    }

    /**
     * Shows or hides the empty-state panel inside layDispAll. An existing layNullData view is
     * reused, otherwise a new NullDataLayout is added. Its tvTip gets the message with the seller
     * icon above it, and btnNoData is shown.
     */
    private void showNoData(boolean isNoData, String message) {
        LinearLayout layMain = (LinearLayout) findViewById(R.id.layDispAll);
        View layNoData = findViewById(R.id.layNullData);

        if (isNoData) {
            if (layNoData != null) {
                layNoData.setVisibility(View.VISIBLE);
            } else {
                layNoData = new NullDataLayout(this);
                layNoData.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                layMain.addView(layNoData);
            }

            TextView tvMessage = (TextView)layNoData.findViewById(R.id.tvTip);

            tvMessage.setText(message);

            Drawable icon = getResources().getDrawable(R.mipmap.icon_seller_no_goods);
            // A drawable needs bounds before setCompoundDrawables can draw it; here the bounds are
            // its minimum size.
            icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());

            tvMessage.setCompoundDrawables(null, icon, null, null);

            Button btnNoData = (Button)layNoData.findViewById(R.id.btnNoData);

            btnNoData.setVisibility(View.VISIBLE);
            btnNoData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SellerHomeActivity.this, MainActivity.class);
                    // CLEAR_TOP removes the activities above an existing MainActivity in the task,
                    // so going back does not return to this screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        } else {
            // Hiding does nothing when the panel has never been created.
            if (layNoData != null) {
                layNoData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Highlights tab 1 and reloads page 1 with SORT_NEW; sortBySales below does the same with tab
     * 2 and SORT_SALE.
     */
    void sortByNew() {
        highlightSortTab(1);

        if (sortType != SORT_NEW) {
            sortType = SORT_NEW;
        }

        pageIndex = 1;

        loadGoods(false);
    }

    void sortBySales() {
        highlightSortTab(2);

        if (sortType != SORT_SALE) {
            sortType = SORT_SALE;
        }

        pageIndex = 1;

        loadGoods(false);
    }

    /**
     * Tapping the price tab again flips between SORT_PRICE_UP and SORT_PRICE_DOWN; coming from any
     * other sort it starts at SORT_PRICE_UP. Example: three taps in a row send 2, 3, then 2. The
     * hint arrow is set after highlightSortTab because that call hides it.
     */
    void togglePriceSort() {
        highlightSortTab(3);

        if (sortType == SORT_PRICE_UP) {
            sortType = SORT_PRICE_DOWN;

            priceHintView.setVisibility(View.VISIBLE);
            priceHintView.setBackgroundResource(R.mipmap.sort_button_sort_down);
        } else {
            sortType = SORT_PRICE_UP;

            priceHintView.setVisibility(View.VISIBLE);
            priceHintView.setBackgroundResource(R.mipmap.sort_button_sort_up);
        }

        pageIndex = 1;

        loadGoods(false);
    }

    /**
     * Colors the chosen tab with colorMain and marks it selected, and resets every other tab; all
     * indicator views end up hidden either way. The loop always reaches index 2, so priceHintView
     * is hidden on every call, and a caller that wants the hint must show it afterwards.
     */
    private void highlightSortTab(int index) {
        for (int i = 0; i < sortTextViews.length; i++) {
            if (i == index) {
                sortTextViews[i].setTextColor(getResources().getColor(R.color.colorMain));
                sortTextViews[i].setSelected(true);

                sortIndicatorViews[i].setVisibility(View.GONE);
                sortIndicatorViews[i].setSelected(true);

                if (i == 2) {
                    priceHintView.setVisibility(View.GONE);
                }
            } else {
                sortTextViews[i].setTextColor(getResources().getColor(R.color.color33));
                sortTextViews[i].setSelected(false);

                sortIndicatorViews[i].setVisibility(View.GONE);
                sortIndicatorViews[i].setSelected(false);

                if (i == 2) {
                    priceHintView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds the request from the seller, page and sort, with category, keyword, price range and
     * filters at fixed values; filterList is sent as the text "[]", not as a JSON array. If a put
     * fails, the exception is printed and the request still goes out with the fields added so far.
     */
    private void loadGoods(boolean isShowLoading) {
        JSONObject root = new JSONObject();

        try {
            root.put("userName", Constants.userName);
            root.put("pageIndex", pageIndex);
            root.put("pageSize", PAGE_SIZE);

            if (sellerLoginName.length() > 0) {
                root.put("sellerId", "");
                root.put("sellerLoginName", sellerLoginName);
            } else {
                root.put("sellerId", sellerId);
                root.put("sellerLoginName", "");
            }

            root.put("categoryId", "0");
            root.put("keyInput", "");
            root.put("iFilter", 0);
            root.put("priceBegin", 0);
            root.put("priceEnd", 0);
            root.put("numsWholesale", 0);
            root.put("iSort", sortType);
            root.put("filterList", "[]");
        } catch (Exception e) {
            e.printStackTrace();
        }

        dataLoader.requestWithLoading(isShowLoading, "searchProductData", root.toString());
    }

    /**
     * Only a non-empty returnData string is handled; otherwise nothing changes, not even the
     * refresh indicators. dataCount is the total across all pages and is read as a string, so a
     * non-numeric value throws out of this method.
     */
    protected void handleGoodsResponse(JSONObject result) throws Exception {
        if (result.getString("returnData").length() > 0) {
            if (pageIndex == 1) {
                // Page 1 replaces the list, whether it came from the first load, a refresh or a
                // sort change.
                goodsList.clear();
            }

            JSONObject responseData = result.getJSONObject("returnData");

            int dataCount = Integer.valueOf(responseData.getString("dataCount"));

            if (dataCount > 0) {
                if (responseData.getString("productList").length() > 0) {
                    JSONArray array = responseData.getJSONArray("productList");

                    for (int i = 0; i < array.length(); i++) {
                        // id, title, image, price, nums, address and mix are required, and
                        // getString throws on a missing one. numsBrower and favourList fall back
                        // to "0" and an empty string.
                        JSONObject item = (JSONObject) array.opt(i);

                        Map<String, String> map = new HashMap<>();

                        map.put("id", item.getString("id"));
                        map.put("title", item.getString("title"));
                        map.put("image", item.getString("image"));
                        map.put("price", item.getString("price"));
                        map.put("nums", item.getString("nums"));

                        if (item.has("numsBrower")) {
                            map.put("numsBrower", item.getString("numsBrower"));
                        } else {
                            map.put("numsBrower", "0");
                        }

                        if (item.has("favourList")) {
                            map.put("favourList", item.getString("favourList"));
                        } else {
                            map.put("favourList", "");
                        }

                        map.put("address", item.getString("address"));
                        map.put("mix", item.getString("mix"));

                        goodsList.add(map);
                    }
                }

                // Advances after any reply whose dataCount is above 0, even when productList is
                // empty.
                pageIndex += 1;

                adapter.notifyDataSetChanged();

                // Example with dataCount 30: successive pages bring the list to 14, 28, then 30
                // items. setLoadmoreFinished gets false twice, then true, and pageIndex 4 triggers the
                // toast. When everything fits on page 1, pageIndex is 2 and no toast appears.
                if (goodsList.size() < dataCount) {
                    refreshLayout.setLoadmoreFinished(false);
                } else {
                    refreshLayout.setLoadmoreFinished(true);

                    if (pageIndex > 2) {
                        Toast toast = Toast.makeText(this, getString(R.string.NoMoreDataHint), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            } else {
                // With no products at all, the sort bar and grid are hidden and the empty-state
                // panel takes their place.
                findViewById(R.id.sort_buttons).setVisibility(View.GONE);
                refreshLayout.setVisibility(View.GONE);

                showNoData(true, getString(R.string.SellerHome_NoGoods));
            }

            // Runs for every handled reply, so whichever indicator is spinning stops.
            refreshLayout.finishRefresh();
            refreshLayout.finishLoadmore();
        }
    }

    /**
     * Opens the product detail screen for the tapped item's id; it expects the AdapterView's items
     * to be these product maps.
     */
    public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long arg3) {
            Map<String, String> map = (Map<String, String>) adapterView.getItemAtPosition(pos);
            Intent intent = new Intent(SellerHomeActivity.this, ProductDetailFragmentActivity.class);

            intent.putExtra("id", map.get("id").toString());

            startActivity(intent);
        }
    };

    /**
     * Binds goodsList maps to item_new_goods cards. The list is the activity's own goodsList
     * object, so new or cleared data shows after notifyDataSetChanged without passing in a new
     * list.
     */
    public class GoodsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private List<Map<String, String>> goodsList;
        /**
         * Holder most recently created or bound; each create or bind call overwrites it.
         */
        private GoodsViewHolder currentHolder;
        
        class GoodsViewHolder extends RecyclerView.ViewHolder {
            private ImageView photoView;
            private TextView titleView;
            private TextView priceView;

            RelativeLayout iconLayout;

            ImageView topIconView;
            ImageView bottomIconView;

            LinearLayout bottomLayout;

            /**
             * Finds the photo, title, price and clickable icon area in the inflated card.
             */
            GoodsViewHolder(View itemView) {
                super(itemView);

                photoView = (ImageView)itemView.findViewById(R.id.imgPhoto);
                titleView = (TextView)itemView.findViewById(R.id.txtTitle);
                priceView = (TextView)itemView.findViewById(R.id.txtPrice);
                iconLayout = (RelativeLayout)itemView.findViewById(R.id.layIcon1);
            }
        }

        GoodsAdapter(List<Map<String, String>> list, Context context) {
            goodsList = list;
            this.context = context;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            currentHolder = new GoodsViewHolder(LayoutInflater.from(context).inflate(R.layout.item_new_goods, viewGroup, false));
            return currentHolder;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            if (holder instanceof GoodsViewHolder) {
                currentHolder = (GoodsViewHolder)holder;

                // Tapping the icon area opens the product detail for the position captured when
                // this holder was bound.
                currentHolder.iconLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.putExtra("id", goodsList.get(position).get("id"));
                        intent.setClass(context, ProductDetailFragmentActivity.class);
                        context.startActivity(intent);
                    }
                });

                GlideUtils.loadImage(context, goodsList.get(position).get("image"), currentHolder.photoView);

                currentHolder.titleView.setText(goodsList.get(position).get("title"));

                // Formats the converted price with two decimals in the default locale, so the
                // decimal separator follows the device language.
                currentHolder.priceView.setText(String.format("%.2f",
                        CommonUtils.toDoubleOrZero(goodsList.get(position).get("price"))));
            }
        }

        @Override
        public int getItemCount() {
            // Counts the shared list, so the grid size follows goodsList directly.
            return goodsList.size();
        }
    }
}
