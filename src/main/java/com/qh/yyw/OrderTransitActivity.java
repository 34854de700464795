/*
 * Shows shipment tracking for either an order or a refund, chosen by whether the intent carries a
 * non-empty order number. onCreate reads the id, order number and a JSON product list, lists the
 * products, and wires pull-to-refresh and the shared requestThread callback. Both the first load
 * and each refresh go through loadTransit, which picks the request action; the callback renders
 * the reply with showTransit, or shows the error message, and ends the refresh. loadProducts keeps
 * a full list and a list with one entry per product id for OrderGoodsAdapter, and an expand toggle
 * appears only when there is more than one distinct product.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.MyActivity;
import com.qh.yyw.product.OrderGoodsAdapter;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单物流信息 Activity
 */

public class OrderTransitActivity extends MyActivity {
    /**
     * Holds an order id when orderNo is non-empty, otherwise a refund id; loadTransit uses the
     * same test to pick the request key.
     */
    private String orderOrRefundId;
    HandlerThread requestThread = null;
    /**
     * Passed as the type argument to the OrderGoodsAdapter constructor.
     */
    private static final int adapterType = 1;
    private String orderNo;
    private OrderGoodsAdapter transitAdapter = null;
    /**
     * Current state of the more/less toggle, passed to the adapter through setShowAll.
     */
    private boolean expanded = false;

    /**
     * Used for pull-to-refresh only; load-more is turned off below.
     */
    private SmartRefreshLayout refreshLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_transit);
        showBackTitle(R.string.Title_OrderTransit);

        setRightButton(null, null);

        Intent it = getIntent();
        orderOrRefundId = it.getStringExtra("id");
        orderNo = it.getStringExtra("orderNo");
        String strProduct = it.getStringExtra("productList");

        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setEnableAutoLoadmore(false);
        refreshLayout.setEnableLoadmoreWhenContentNotFull(false);
        refreshLayout.setOnRefreshListener(new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Refresh passes false, while the first load in onCreate passes true; the flag
                // goes to requestWithLoading.
                loadTransit(false);
            }
        });

        // An empty order number marks a refund, which has no order number row.
        if (orderNo.length() > 0) {
            ((TextView) findViewById(R.id.txtOrderNo)).setText(orderNo);
        } else {
            findViewById(R.id.layOrderNo).setVisibility(View.GONE);
        }

        // Without a product list the product block is hidden and viewTransit is shown instead.
        if (strProduct.length() > 0) {
            loadProducts(strProduct);
        } else {
            findViewById(R.id.layTransitProduct).setVisibility(View.GONE);
            findViewById(R.id.viewTransit).setVisibility(View.VISIBLE);
        }

        // requestThread must exist before loadTransit runs, which onCreate calls last and the
        // refresh listener calls later.
        requestThread = new HandlerThread(this, true);
        requestThread.bindLoadingView((FrameLayout) findViewById(R.id.layAll), (LinearLayout) findViewById(R.id.layDispAll));
        requestThread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                // finishRefresh comes after showTransit, so it is reached only when showTransit
                // completes without throwing.
                showTransit(jsonObject);
                refreshLayout.finishRefresh();
            }

            @Override public void onFailure(int statuscode, int errorcode, String msg) {
                // An empty message shows no toast, but the refresh spinner is still stopped.
                if (msg.length()>0) {
                    Toast.makeText(OrderTransitActivity.this, msg, Toast.LENGTH_LONG).show();
                }
                refreshLayout.finishRefresh();
            }
        });

        loadTransit(true);
    }

    private void loadTransit(boolean autoLoading) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userKey", Constants.userToken);
            // Example: orderNo "A1" sends orderId with the "getOrderTransit" action; an empty
            // orderNo sends refundId with "getRefundTransit".
            if (orderNo.length() > 0) {
                jsonObject.put("orderId", orderOrRefundId);
            } else {
                jsonObject.put("refundId", orderOrRefundId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestThread.requestWithLoading(autoLoading, (orderNo.length() > 0) ? "getOrderTransit" : "getRefundTransit", jsonObject.toString());
    }

    /**
     * Both lists hold the same map objects: productAll keeps every entry and productUnique ends
     * with the first entry per id. The "nums" value is stored under "num". Every listed key must
     * be present, or getString throws and parsing stops with the entries read so far.
     */
    private void loadProducts(String strProduct) {
        List<Map<String, String>> productAll = new ArrayList<Map<String, String>>();
        List<Map<String, String>> productUnique = new ArrayList<Map<String, String>>();
        try {
            JSONArray jaProduct = new JSONArray(strProduct);
            Map<String, String> mapProduct;
            JSONObject joProduct;
            for (int i = 0; i < jaProduct.length(); i++) {
                joProduct = (JSONObject) jaProduct.opt(i);
                mapProduct = new HashMap<String, String>();
                mapProduct.put("id", joProduct.getString("id"));
                mapProduct.put("title", joProduct.getString("title"));
                mapProduct.put("image", joProduct.getString("image"));
                mapProduct.put("num", joProduct.getString("nums"));
                mapProduct.put("money", joProduct.getString("money"));
                mapProduct.put("goodsNo", joProduct.getString("goodsNo"));
                mapProduct.put("attribId", joProduct.getString("attribId"));
                mapProduct.put("status",joProduct.getString("status"));
                mapProduct.put("numsAll",joProduct.getString("numsAll"));
                mapProduct.put("statusAttrib",joProduct.getString("statusAttrib"));

                productAll.add(mapProduct);
                productUnique.add(mapProduct);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //剔除重复的商品规格或商品ID
        for (int k = 0; k < productUnique.size() - 1; k++)
            for (int j = productUnique.size() - 1; j > k; j--) {
                // Same backward scan as in the rating screen: ids A, B, A become A, B, and
                // productAll still holds all three.
                if (productUnique.get(j).get("id").equals(productUnique.get(k).get("id"))) {
                    productUnique.remove(j);
                }
            }

        // The more/less row appears only for two or more distinct product ids; otherwise the
        // adapter keeps its initial display.
        if (productUnique.size() > 1) {
            LinearLayout layTransitProduct = (LinearLayout) findViewById(R.id.layDispMore);
            layTransitProduct.setVisibility(View.VISIBLE);

            final LinearLayout layDispMore = layTransitProduct;
            final TextView moreText = (TextView) findViewById(R.id.tvDispMore);
            layDispMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!expanded) {
                        expanded = true;
                        moreText.setText(getString(R.string.OrderList_more_close));
                        Drawable rightDrawable = getResources().getDrawable(R.mipmap.icon_more_close);
                        // setCompoundDrawables draws with the drawable's own bounds, so the bounds
                        // are set to its minimum size first or the icon would not show.
                        rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
                        moreText.setCompoundDrawables(null, null, rightDrawable, null);
                    } else {
                        expanded = false;
                        moreText.setText(getString(R.string.OrderList_more_open));
                        Drawable rightDrawable = getResources().getDrawable(R.mipmap.icon_more_open);
                        rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
                        moreText.setCompoundDrawables(null, null, rightDrawable, null);
                    }
                    // transitAdapter is assigned further down, but this runs only on a later tap,
                    // when it already exists.
                    transitAdapter.setShowAll(expanded);
                    transitAdapter.notifyDataSetChanged();
                }
            });
        }

        //初始化商品项对应的Recyclerview控件
        RecyclerView mRecyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setNestedScrollingEnabled(false);

        // The adapter gets both the distinct and the full product lists; false is its last
        // constructor argument.
        transitAdapter = new OrderGoodsAdapter(this, productUnique, productAll, adapterType,false);
        mRecyclerView.setAdapter(transitAdapter);
        // Both callbacks are empty, so tapping or long-pressing a product does nothing here.
        transitAdapter.setOnItemClickListener(new OrderGoodsAdapter.OnGoodsClickListener() {
            @Override
            public void onGoodsClick(View view) {
            }

            @Override
            public void onGoodsLongClick(View view) {
            }

        });
    }

    @SuppressLint("InflateParams")
    protected void showTransit(JSONObject jsonObject) throws Exception {
        // An empty returnData leaves the whole screen as it was, including the previous event
        // list.
        if (jsonObject.getString("returnData").length() > 0) {
            JSONObject joData = jsonObject.getJSONObject("returnData");

            final TextView unitText = (TextView) findViewById(R.id.txtTransitUnit);
            final TextView noText = (TextView) findViewById(R.id.txtTransitNo);
            // Tapping the carrier name opens a web search for carrier plus tracking number, but
            // only when both texts are non-empty. These listeners are set again on every refresh,
            // replacing the previous ones.
            unitText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (unitText.getText().toString().length()>0 && noText.getText().toString().length()>0) {
                        Uri uri = Uri.parse("https://www.baidu.com/s?ie=UTF-8&wd=" + unitText.getText().toString() + " " + noText.getText().toString());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
            });
            noText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String strNo = ((TextView) v).getText().toString();
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text", strNo);
                    clipboard.setPrimaryClip(clip);
                    // Tapping the tracking number copies it to the clipboard and confirms with a
                    // toast.
                    Toast.makeText(OrderTransitActivity.this, "单号：" + strNo + " 已经复制到粘贴板.", Toast.LENGTH_SHORT).show();
                }
            });

            // An absent field leaves the text shown before, e.g. from an earlier refresh.
            if (joData.has("transitUnit")) {
                unitText.setText(joData.getString("transitUnit"));
            }
            if (joData.has("transitNo")) {
                noText.setText(joData.getString("transitNo"));
            }

            // A missing or empty data field shows the single error row. A data value that is not a
            // JSON array makes getJSONArray throw out of showTransit.
            if (joData.has("data") && joData.getString("data").length() > 0) {
                JSONArray jaData;
                LinearLayout layList = (LinearLayout) findViewById(R.id.layTransitList);
                // Old rows are cleared first, so a refresh replaces the list instead of appending
                // to it.
                layList.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(this);
                View viewTransit;
                TextView txtStatus;
                TextView txtTime;
                View viewTransitTop;
                ImageView ivTransitIcon;
                jaData = joData.getJSONArray("data");
                if (jaData.length() > 0) {
                    for (int i = 0; i < jaData.length(); i++) {
                        JSONObject joTransit = (JSONObject) jaData.opt(i);
                        viewTransit = inflater.inflate(R.layout.layout_order_transit, null);
                        layList.addView(viewTransit);
                        txtStatus = (TextView) viewTransit.findViewById(R.id.txtStatus);
                        txtStatus.setText(joTransit.getString("context"));
                        txtTime = (TextView) viewTransit.findViewById(R.id.txtTime);
                        // The event time is read as a long and formatted by formatTimestamp.
                        txtTime.setText(CommonUtils.formatTimestamp(joTransit.getLong("time")));
                        viewTransitTop = viewTransit.findViewById(R.id.viewTransitTop);
                        ivTransitIcon = (ImageView) viewTransit.findViewById(R.id.ivTransitIcon);

                        // Row 0 is styled as the newest event: no top connector, the "new" icon
                        // and the main colour; all other rows use the normal icon and grey text.
                        if (i == 0) {
                            viewTransitTop.setVisibility(View.INVISIBLE);
                            ivTransitIcon.setBackgroundResource(R.mipmap.icon_transit_new);
                            txtStatus.setTextColor(getResources().getColor(R.color.colorMain));
                            txtTime.setTextColor(getResources().getColor(R.color.colorMain));
                        } else {
                            viewTransitTop.setVisibility(View.VISIBLE);
                            ivTransitIcon.setBackgroundResource(R.mipmap.icon_transit_normal);
                            txtStatus.setTextColor(getResources().getColor(R.color.color33));
                            txtTime.setTextColor(getResources().getColor(R.color.clColor666));
                        }

                        // The last row hides viewTransitInfo; with a single event, row 0 gets both
                        // the newest styling and this.
                        if (i == jaData.length() - 1) {
                            viewTransit.findViewById(R.id.viewTransitInfo).setVisibility(View.GONE);
                        }
                    }
                } else {
                    showTransitError();
                }
            } else {
                showTransitError();
            }
        }
    }

    /**
     * Replaces the list with one row styled like the newest event, carrying the error hint and
     * no time.
     */
    private void showTransitError() {
        LinearLayout layList = (LinearLayout) findViewById(R.id.layTransitList);
        layList.removeAllViews();
        View viewTransit;
        TextView txtStatus;
        TextView txtTime;
        View viewTransitTop;
        ImageView ivTransitIcon;

        LayoutInflater inflater = LayoutInflater.from(this);
        viewTransit = inflater.inflate(R.layout.layout_order_transit, null);
        layList.addView(viewTransit);
        txtStatus = (TextView) viewTransit.findViewById(R.id.txtStatus);
        txtStatus.setText(R.string.OrderTransit_ErrHint);
        txtTime = (TextView) viewTransit.findViewById(R.id.txtTime);
        txtTime.setVisibility(View.GONE);
        viewTransitTop = viewTransit.findViewById(R.id.viewTransitTop);
        viewTransitTop.setVisibility(View.INVISIBLE);
        ivTransitIcon = (ImageView) viewTransit.findViewById(R.id.ivTransitIcon);
        ivTransitIcon.setBackgroundResource(R.mipmap.icon_transit_new);
        txtStatus.setTextColor(getResources().getColor(R.color.colorMain));

        // INVISIBLE here, unlike GONE on the last normal row, keeps the view's space in the
        // layout.
        viewTransit.findViewById(R.id.viewTransitInfo).setVisibility(View.INVISIBLE);
    }
}
