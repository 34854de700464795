/*
 * Shows the refunds fetched for the user token in Constants as a scrolling list, loaded page by
 * page through the "getRefundList" request. Pulling down restarts at page one, and pulling up
 * loads the next page. Each response becomes one map per refund, each holding a list of product
 * maps tagged with isFirst and isEnd flags, appended to refundList, which the activity shares with
 * RefundAdapter. The adapter flattens that nested list into rows, one per run of consecutive
 * same-id products within a refund, and uses the flags to place a refund's header and footer.
 * Tapping a row opens that refund's detail screen, and an OK result from it reloads the list.
 */
package com.qh.yyw;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.GlideUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.MyActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefundListActivity extends MyActivity {

    /**
     * Ties the detail screen's result back to onActivityResult, where RESULT_OK triggers a reload.
     */
    private static final int REQUEST_REFUND_DETAIL = 1002;
    private static final int PAGE_SIZE = 15;
    /**
     * Next page to request, counting from 1. Pull-to-refresh resets it to 1, and each parsed
     * response raises it by one, so load-more asks for the page after the last one received.
     */
    private int pageIndex = 1;
    private SmartRefreshLayout refreshLayout = null;

    private RefundAdapter adapter;
    /**
     * The same instance is handed to the adapter, so it is cleared and appended in place rather
     * than replaced, and the adapter picks up changes on notifyDataSetChanged.
     */
    private ArrayList refundList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_list);
        showBackTitle(getString(R.string.Title_Refund_List));
        refundList = new ArrayList();

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayout.VERTICAL, false));
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
        // Load-more is not offered while the rows do not fill the screen.
        refreshLayout.setEnableLoadmoreWhenContentNotFull(false);
        refreshLayout.setOnRefreshListener(new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // A pull-down restarts at page one, and parseRefundList drops the old rows when it
                // sees page one.
                pageIndex = 1;
                loadRefundList(false);
            }
        });
        refreshLayout.setOnLoadmoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // No reset here: pageIndex already points past the last page received.
                loadRefundList(false);
            }
        });

        adapter = new RefundListActivity.RefundAdapter(this, refundList);
        adapter.setOnItemClickListener(new RefundListActivity.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(RefundListActivity.this, RefundDetailActivity.class);
                // The flat row position is mapped back to its refund, so every product row of one
                // refund opens the same detail.
                Map item = adapter.getOrderAt(position);
                intent.putExtra("id", (String)item.get("id"));
                startActivityForResult(intent, REQUEST_REFUND_DETAIL);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        recyclerView.setAdapter(adapter);

        // Only this first load passes true.
        loadRefundList(true);
    }

    /**
     * Builds the page request and hands the response to parseRefundList. The ani flag goes
     * straight to requestWithLoading. Both callbacks stop the refresh and load-more indicators, so
     * whichever gesture started the request is ended.
     */
    private void loadRefundList(boolean ani) {
        HandlerThread handlerThread = new HandlerThread(this, true);
        handlerThread.bindLoadingView((FrameLayout)findViewById(R.id.layAll), (LinearLayout)findViewById(R.id.layDispAll));
        handlerThread.setCallback(new HandlerThread.ResponseCallback(){
            @Override
            public void onSuccess(JSONObject info) throws Exception{
                parseRefundList(info);
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadmore();
            }
            @Override
            public void onFailure(int type, int index, String msg) {
                // An empty failure message shows no toast.
                if (msg.length() > 0)
                    Toast.makeText(RefundListActivity.this, msg, Toast.LENGTH_LONG).show();
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadmore();
            }
        });
        JSONObject param = new JSONObject();
        try {
            param.put("userKey", Constants.userToken);
            // pageIndex is sent as a string and pageSize as a number.
            param.put("pageIndex", String.valueOf(pageIndex));
            param.put("pageSize", PAGE_SIZE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handlerThread.requestWithLoading(ani, "getRefundList", param.toString());
    }

    /**
     * Reads returnData into refund maps, updates the empty-state view, and opens or closes
     * load-more. It does nothing if returnData is an empty string, and then pageIndex stays
     * unchanged.
     */
    private void parseRefundList(JSONObject info) throws Exception {
        if (info.getString("returnData").length() > 0) {
            JSONObject returnData = info.getJSONObject("returnData");

            // Page one replaces the list; later pages append to it.
            if (pageIndex == 1) {
                refundList.clear();
            }

            // Total number of refunds across all pages, compared below with the number held so
            // far.
            int dataCount = Integer.valueOf(returnData.getString("dataCount"));
            if (dataCount > 0) {
                if (returnData.getString("refundList").length() > 0) {
                    JSONArray refundList_ = returnData.getJSONArray("refundList");

                    for (int i = 0; i < refundList_.length(); ++i) {
                        JSONObject refund = (JSONObject) refundList_.opt(i);

                        Map map = new HashMap();
                        map.put("id", refund.getString("id"));
                        map.put("orderId", refund.getString("orderId"));
                        map.put("serial", refund.getString("serial"));
                        map.put("status", refund.getString("status"));
                        // Seller fields are stored under the user* keys that the rest of the
                        // screen reads.
                        map.put("userId", refund.getString("sellerId"));
                        map.put("userLoginName", refund.getString("sellerLoginName"));
                        map.put("userName", refund.getString("sellerName"));
                        map.put("mnyOrder", refund.getString("mnyOrder"));
                        map.put("mnyRefund", refund.getString("mnyRefund"));
                        map.put("time", CommonUtils.formatTimestamp(refund.getLong("time")));
                        JSONArray jsonArry  = refund.getJSONArray("productList");
                        List productList = new ArrayList();
                        // endIndex ends at the start of the final run of ids equal to the last
                        // product's id. For ids [x, y, y] it walks back from 2 to 1 and stops
                        // because index 0 is x; for [x] it stays 0.
                        JSONObject endjson = (JSONObject) jsonArry.opt(jsonArry.length() - 1);
                        String endjsonid = endjson.getString("id");
                        int endIndex = jsonArry.length() - 1;
                        while (endIndex > 0 && ((JSONObject) jsonArry.opt(endIndex - 1)).getString("id").equals(endjsonid)) {
                            --endIndex;
                        }
                        Log.i("tag", "jsonArry1 = " + jsonArry.toString() + "endjson = " + endjson.toString());
                        for (int j = 0; j < jsonArry.length(); ++j) {
                            JSONObject groups = (JSONObject) jsonArry.opt(j);

                            Map map1 = new HashMap();
                            map1.put("id", groups.getString("id"));
                            map1.put("title", groups.getString("title"));
                            map1.put("attribVal", groups.getString("attribVal"));
                            map1.put("image", groups.getString("image"));
                            map1.put("price", groups.getString("price"));
                            map1.put("nums", groups.getString("nums"));
                            // Only the first product of a refund is flagged, so the adapter shows
                            // the refund header once per refund.
                            if(j == 0){
                                map1.put("isFirst", "1");
                            }else {
                                map1.put("isFirst", "0");
                            }
                            // Matched at the start of the final run rather than the last index,
                            // because a row always shows the first product of a run. For [x, y, y]
                            // the row for y is the product at index 1, which still has to carry isEnd.
                            if(j == endIndex){
                                map1.put("isEnd", "1");
                            }else {
                                map1.put("isEnd", "0");
                            }

                            productList.add(map1);
                        }


                    map.put("productList", productList);
                        refundList.add(map);
                    }
                    // Runs once per page, after all refunds of the page are appended.
                    adapter.notifyDataSetChanged();
                }
            }

            // Raised after any parsed response, including one whose dataCount is zero.
            ++pageIndex;

            // With no refunds at all, the refresh layout is hidden and the no-data message takes
            // its place inside layDispAll.
            if (refundList.size() > 0) {
                CommonUtils.setNullDataVisible(RefundListActivity.this, false, (LinearLayout) findViewById(R.id.layDispAll), 0, "");
                refreshLayout.setVisibility(View.VISIBLE);
            } else {
                refreshLayout.setVisibility(View.GONE);
                CommonUtils.setNullDataVisible(RefundListActivity.this, true, (LinearLayout) findViewById(R.id.layDispAll), 0, getString(R.string.RefundList_NoData));
            }
            refreshLayout.finishRefresh();
            // Load-more closes once the list holds dataCount refunds. With dataCount 20, page one
            // gives 15 and load-more stays open; page two reaches 20, closes it, and since
            // pageIndex is then 3 the hint shows. If one page holds everything, pageIndex is 2 and
            // no hint appears.
            if (refundList.size() >= dataCount ) {
                refreshLayout.setLoadmoreFinished(true);
                if (pageIndex > 2) {
                    Toast.makeText(this, getString(R.string.NoMoreDataHint), Toast.LENGTH_SHORT).show();
                }
            } else {
                refreshLayout.setLoadmoreFinished(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_REFUND_DETAIL:
                if (resultCode == RESULT_OK) {
                    // Starts a pull-down refresh, which resets to page one through the refresh
                    // listener.
                    refreshLayout.autoRefresh();
                }
                break;
        }
    }

    /**
     * Positions passed here are flat row positions, to be mapped with getOrderAt or getProductAt.
     */
    public interface ItemClickListener {

        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Shows refunds as flat rows: each refund contributes one row per run of consecutive products
     * with the same id. Every lookup walks data from the start to turn a row position into its
     * refund and product.
     */
    public static class RefundAdapter extends RecyclerView.Adapter<RefundAdapter.RefundViewHolder> {

        private Context context;
        /**
         * Shared with the activity, which fills it; the adapter only reads it.
         */
        private ArrayList data;
        private ItemClickListener listener;

        RefundAdapter(Context context, ArrayList data) {
            this.context = context;
            this.data = data;
        }

        void setOnItemClickListener(ItemClickListener listener) {
            this.listener = listener;
        }
        @Override
        @NonNull
        public RefundViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_refund_list, parent, false);
            RefundViewHolder refundViewHolder = new RefundViewHolder(view);
            return refundViewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull final RefundViewHolder holder, int position) {
            // A position past the last row gives null from both lookups, and the holder is then
            // left unchanged.
            Map product = getProductAt(position);

            Map order = getOrderAt(position);
            if (product == null || order == null) {
                Log.i("error", "error postion = " + position);
                return;
            }
            // The header shows only on a refund's first product row, and the footer only on the
            // row flagged isEnd.
            String i = (String) product.get("isFirst");
            if(i.equals("1")){
                holder.topView.setVisibility(View.VISIBLE);
            }else {
                holder.topView.setVisibility(View.GONE);
            }
            String end = (String)product.get("isEnd");
            if(end.equals("1")){
                holder.bottomView.setVisibility(View.VISIBLE);
            }else {
                holder.bottomView.setVisibility(View.GONE);
            }

            holder.refundIdText.setText(String.format(context.getString(R.string.refund_list_refund_id), order.get("serial")));
            holder.statusText.setText((String) order.get("status"));
            GlideUtils.loadImage(context, (String) product.get("image"), holder.productImage);
            holder.productNameText.setText((String) product.get("title"));
            holder.productPriceText.setText(String.format(context.getString(R.string.RMB_Money), CommonUtils.toDoubleOrZero((String) product.get("price"))));
            holder.totalMoneyText.setText(String.format(context.getString(R.string.refund_list_total_money), (String) order.get("mnyOrder")));
            holder.refundMoneyText.setText(String.format(context.getString(R.string.refund_list_refund_money), (String) order.get("mnyRefund")));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Read at click time rather than captured at bind, so it follows rows that
                        // moved after binding.
                        final int position = holder.getAdapterPosition();
                        listener.onItemClick(holder.itemView, position);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        final int position = holder.getAdapterPosition();
                        listener.onItemLongClick(holder.itemView, position);
                    }
                    // Returning true consumes the long press, so it does not also fire the click
                    // listener.
                    return true;
                }
            });
        }

        // One row per distinct product, across all refunds
        @Override
        public int getItemCount() {
            if (data == null) {
                return 0;
            }
            // Sums the row counts of all refunds, so each call rescans every product.
            int count = 0;
            for (int i = 0 ; i < getOrderCount(); ++i) {
                count += getProductCount(i);
            }
            return count;
        }

        int getOrderCount() {
            return data.size();
        }

        /**
         * Counts id changes along one refund's products. For [x, y, y, x] it gives 3, because only
         * consecutive repeats merge into one row.
         */
        int getProductCount(int groupPosition) {
            Map order = (Map)data.get(groupPosition);
            List products = (List)order.get("productList");
            String productId = "";
            int count = 0;
            for (int i = 0; i < products.size(); ++i) {
                Map product = (Map)products.get(i);
                if (!product.get("id").equals(productId)) {
                    productId = (String) product.get("id");
                    ++count;
                }
            }
            return count;
        }

        /**
         * Walks the refunds in order and lowers position at each product that starts a new row,
         * returning the product that starts row zero. For refunds A [x, y] and B [z], position 2
         * passes x and y in A and returns z.
         */
        Map getProductAt(int position) {
            for (int i = 0; i < data.size(); ++i) {
                Map order = (Map)data.get(i);
                List products = (List)order.get("productList");
                String productId = "";
                for (int j = 0; j < products.size(); ++j) {
                    Map product = (Map)products.get(j);
                    if (position == 0 && !product.get("id").equals(productId)) {
                        return product;
                    }

                    if (!product.get("id").equals(productId)) {
                        productId = (String) product.get("id");
                        --position;
                    }
                }
            }

            return null;
        }

        /**
         * Same walk as getProductAt but returns the enclosing refund map, so for any position the
         * two lookups match.
         */
        Map getOrderAt(int position) {
            for (int i = 0; i < data.size(); ++i) {
                Map order = (Map)data.get(i);
                List products = (List)order.get("productList");
                String productId = "";
                for (int j = 0; j < products.size(); ++j) {
                    Map product = (Map)products.get(j);
                    if (position == 0 && !product.get("id").equals(productId)) {
                        return order;
                    }

                    if (!product.get("id").equals(productId)) {
                        productId = (String) product.get("id");
                        --position;
                    }
                }
            }

            return null;
        }

        /**
         * One row's views. topView and bottomView are toggled per row, and the text fields are
         * refilled on every bind.
         */
        public class RefundViewHolder extends RecyclerView.ViewHolder {

            LinearLayout topView;
            TextView refundIdText;
            TextView statusText;

            ImageView productImage;
            TextView productNameText;
            TextView productPriceText;

            TextView totalMoneyText;
            TextView refundMoneyText;

            RelativeLayout bottomView;

            public RefundViewHolder(View view) {
                super(view);
                // Child views are looked up once per holder and reused whenever the holder is
                // bound again.
                topView = (LinearLayout)view.findViewById(R.id.ll_topView);
                refundIdText = (TextView)view.findViewById(R.id.tv_refundId);
                statusText = (TextView)view.findViewById(R.id.tv_refundState);
                productImage = (ImageView)view.findViewById(R.id.iv_imageIcon);
                productNameText = (TextView)view.findViewById(R.id.tv_productName);
                productPriceText = (TextView)view.findViewById(R.id.tvProductPrice);
                refundMoneyText = (TextView)view.findViewById(R.id.tv_refundNumer);
                totalMoneyText = (TextView)view.findViewById(R.id.tv_totalNumer);
                bottomView = (RelativeLayout)view.findViewById(R.id.rl_bottomView);
            }
        }

    }
}
