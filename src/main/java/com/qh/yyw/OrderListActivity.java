/*
 * Shows the signed-in user's orders as a paged list with five status tabs, and sends each order's
 * actions on to OrderActions or the detail screen. Picking a tab in selectFilter resets paging,
 * locks the tabs and calls loadOrders. That posts a getOrderList request through orderThread,
 * whose success callback runs parseOrderList to fill the shared orders list, advance pageIndex and
 * refresh OrderAdapter, then unlocks the tabs. OrderAdapter builds each row from its order map and
 * picks action buttons by status; button listeners find the row again by the order id kept in the
 * view tag. onActivityResult either patches the row at selectedPosition or reloads from page one.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.BadgeView;
import com.qh.widget.MyActivity;
import com.qh.yyw.product.OrderGoodsAdapter;
import com.qh.yyw.util.OrderActions;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one orders list that OrderAdapter reads by reference, so any change to it shows on screen
 * after notifyDataSetChanged is called.
 */
public class OrderListActivity extends MyActivity implements View.OnClickListener {
    /**
     * Sent as the pageSize string on each request; whether another page exists is decided from
     * dataCount, not from this size.
     */
    private static final int PAGE_SIZE = 15;    // 每页数量
    // 界面跳转请求常量
    private static final int REQUEST_ORDER_DETAIL = 114;    // 订单详细界面
    /**
     * Any RESULT_OK coming back with this code reloads the list from page one.
     */
    private static final int REQUEST_ORDER_ACTION = 115;

    private static final int FILTER_ALL = 1;
    private static final int FILTER_PAY = 2;
    private static final int FILTER_SEND = 3;
    private static final int FILTER_RECEIVE = 4;
    private static final int FILTER_SCORE = 5;

    private BadgeView badgeView;

    private TextView noDataView = null; // 没有订单提示
    private View moreView;
    private TextView moreText;

    /**
     * Each map holds only strings: the fields copied in parseOrderList plus the client-side flags
     * "expand" and "select", each "0" or "1".
     */
    private List<Map<String, String>> orders = null;    // 订单列表
    private OrderAdapter orderAdapter = null;           // 订单列表适配器
    private List<Map<String, String>> filteredOrders = null;

    /**
     * The page the next loadOrders call asks for. parseOrderList increments it after every
     * successful response, so after page one has been shown it is 2.
     */
    private int pageIndex = 1;  // 当前显示页
    /**
     * The server's total for the current tab. It is compared with orders.size() to decide whether
     * load-more stays on.
     */
    private int dataCount = 0;  // 订单总数量
    private int orderType = 0;  // 过滤类型（0-全部，1-待付款，2-待发货，3-待收货，4-待评价）

    private ImageView payButton = null;
    private TextView filterAllText, filterPayText, filterSendText, filterReceiveText, filterScoreText;
    private View filterIndicatorView;
    private int filterItemWidth;    // 过滤按钮每项宽度
    private RelativeLayout rightLayout = null;
    private RelativeLayout bottomLayout = null; // 底部布局
    private Button batchPayButton = null;   // 合并付款按钮

    private HandlerThread orderThread = null;   // 请求订单线程对象
    private LayoutInflater inflater = null; // 布局容器
    private String orderId;

    private PopupWindow popupWindow = null;

    private SmartRefreshLayout refreshLayout = null;    // 下拉刷新布局
    private ListView listView = null;           // 订单列表

    /**
     * Row listeners set this from findOrderIndex before starting an action; -1 marks a combined
     * payment, which onActivityResult answers with a full reload.
     */
    private int selectedPosition = -1;  // 当前选项（当前列表的索引）
    private float touchDownX = 0;
    private float touchDownY = 0;

    private Boolean editMode = false;

    /**
     * Setup order matters: the orderThread callbacks use refreshLayout, which is assigned after
     * setCallback. They only run after a request, and the first request comes from selectFilter at
     * the very end, once every view has been found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        showTitle(R.string.Mine_AllOrder);
        showBackButton();
        showCustomMenuTitle(null, null);

        orders = new ArrayList<Map<String, String>>();
        inflater = LayoutInflater.from(this);

        bottomLayout = findViewById(R.id.layButton);
        RelativeLayout rightLayout = findViewById(R.id.right);
        RelativeLayout leftLayout = findViewById(R.id.left);
        noDataView = findViewById(R.id.noData);

        orderThread = new HandlerThread(this, true);
        orderThread.bindLoadingView((FrameLayout) findViewById(R.id.layAll), (RelativeLayout) findViewById(R.id.layDispAll));
        orderThread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                // Tabs are unlocked only here or in onFailure, because selectFilter locked them
                // before it sent the request.
                parseOrderList(response);
                setFilterEnabled(true);          // 允许切换标签

                // 如果列有合并付款选项且显示了复选框，则显示合并支付按钮
                bottomLayout.setVisibility(orderType == 1 && orders.size() > 0 ? View.VISIBLE : View.GONE);

                // 停止刷新动画
                refreshLayout.finishRefresh();
                // Both finish calls are made because this one callback serves pull-down, load-more
                // and tab-switch loads alike.
                refreshLayout.finishLoadmore();
            }

            @Override
            public void onFailure(int errorCode, int bizError, String errorMsg) {
                // An empty message finishes the load without a toast.
                if (errorMsg.length() > 0)
                    Toast.makeText(OrderListActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                setFilterEnabled(true);          // 允许切换标签

                // 停止刷新动画
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadmore();
            }
        });

        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
        // Load-more is not offered while the loaded rows do not fill the screen.
        refreshLayout.setEnableLoadmoreWhenContentNotFull(false);

        // 下拉刷新响应
        refreshLayout.setOnRefreshListener(new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Resetting to 1 makes parseOrderList clear the list before adding the fresh first
                // page.
                pageIndex = 1;

                // 重新加载列表
                loadOrders(false);
            }
        });
        // 上拉刷新响应
        refreshLayout.setOnLoadmoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // pageIndex is left as the last successful parse advanced it, so this asks for the
                // next page.
                loadOrders(false);
            }
        });

        listView = findViewById(R.id.lvOrder);
        listView.setCacheColorHint(0);  // 设置不使用过渡背景
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.colorGrayLine)));

        // 初始化订单列表
        orderAdapter = new OrderAdapter(this, orders);
        listView.setAdapter(orderAdapter);
        // 监听订单项点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
                // The item is the same map held in orders, returned by OrderAdapter.getItem.
                Map<String, String> item = (Map<String, String>) parent.getItemAtPosition(position);

                // 跳转至订单详细界面
                Intent intent = new Intent(OrderListActivity.this, OrderDetailActivity.class);
                // Only the id is passed on; the detail screen's result comes back to
                // onActivityResult under REQUEST_ORDER_DETAIL.
                intent.putExtra("orderId", item.get("id"));
                startActivityForResult(intent, REQUEST_ORDER_DETAIL);
            }
        });

        batchPayButton = (Button) findViewById(R.id.btnBatchPay);
        batchPayButton.setTextColor(getResources().getColor(R.color.color70White));
        // Starts disabled; the checkbox listener in OrderAdapter enables it once any order has
        // select set to "1".
        batchPayButton.setEnabled(false);
        batchPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 合并付款
                List<Map<String, String>> selectOrders = new ArrayList<Map<String, String>>();
                // Scans every loaded order for select "1" and copies id, orderNo (under the key
                // "no") and money into a new map. PayClickListener builds the same shape for a
                // single order.
                for (int i = 0; i < orders.size(); i++) {
                    if (orders.get(i).get("select").equals("1")) {
                        Map<String, String> order = new HashMap<String, String>();
                        order.put("id", orders.get(i).get("id"));
                        order.put("no", orders.get(i).get("orderNo"));
                        order.put("money", orders.get(i).get("money"));
                        selectOrders.add(order);
                    }
                }
                selectedPosition = -1;  // 合并付款不对应单个列表项，返回后重新加载列表
                // With nothing selected, a hint toast is shown instead of starting payment.
                if (selectOrders.size() > 0)
                    OrderActions.startOrderPay(OrderListActivity.this, selectOrders);
                else
                    Toast.makeText(OrderListActivity.this, R.string.OrderList_NoSelHint, Toast.LENGTH_LONG).show();
            }
        });

        // All five tab buttons go to onClick, which maps them to filter values 0 to 4.
        findViewById(R.id.btnFilterAll).setOnClickListener(this);
        findViewById(R.id.btnFilterPay).setOnClickListener(this);
        findViewById(R.id.btnFilterSend).setOnClickListener(this);
        findViewById(R.id.btnFilterReceive).setOnClickListener(this);
        findViewById(R.id.btnFilterScore).setOnClickListener(this);
        filterAllText = (TextView) findViewById(R.id.tvFilterAll);
        filterPayText = (TextView) findViewById(R.id.tvFilterPay);
        filterSendText = (TextView) findViewById(R.id.tvFilterSend);
        filterReceiveText = (TextView) findViewById(R.id.tvFilterReceive);
        filterScoreText = (TextView) findViewById(R.id.tvFilterScore);
        filterIndicatorView = findViewById(R.id.viewFilter);

        // 设置状态标签位置
        filterItemWidth = CommonUtils.getScreenWidth(this) / 5;    // 一行五个按钮
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) filterIndicatorView.getLayoutParams();
        // The indicator is 20dp narrower than its slot. For example, a 1080-pixel-wide screen
        // gives 216-pixel slots, and the indicator is 216 pixels minus 20dp.
        lp.width = filterItemWidth - CommonUtils.dpToPx(this, 20.0);
        filterIndicatorView.setLayoutParams(lp);

        // 获取过滤条件
        orderType = getIntent().getIntExtra("filter", 0);
        // 选中过滤条件按钮
        selectFilter(orderType);
    }

    /**
     * Maps the tabs, in the order all, pay, send, receive, score, to filter values 0 to 4, which
     * also index the indicator slots.
     */
    @Override
    public void onClick(View view) {
        // 按钮点击事件
        switch (view.getId()) {
            case R.id.btnFilterAll: {
                selectFilter(0);
                break;
            }
            case R.id.btnFilterPay: {
                selectFilter(1);
                break;
            }
            case R.id.btnFilterSend: {
                selectFilter(2);
                break;
            }
            case R.id.btnFilterReceive: {
                selectFilter(3);
                break;
            }
            case R.id.btnFilterScore: {
                selectFilter(4);
                break;
            }
        }
    }

    // 设置过滤按钮是否可用
    private void setFilterEnabled(boolean bEnabled) {
        findViewById(R.id.btnFilterAll).setEnabled(bEnabled);
        findViewById(R.id.btnFilterPay).setEnabled(bEnabled);
        findViewById(R.id.btnFilterSend).setEnabled(bEnabled);
        findViewById(R.id.btnFilterReceive).setEnabled(bEnabled);
        findViewById(R.id.btnFilterScore).setEnabled(bEnabled);
    }

    /**
     * Greys every tab, highlights the chosen one, slides the indicator, stores the new orderType
     * and reloads page one with the loading view. For example, going from tab 1 to tab 3 with
     * 216-pixel slots animates from 216 to 648, and setFillAfter keeps the indicator there.
     */
    private void selectFilter(int filterType) {
        filterAllText.setTextColor(getResources().getColor(R.color.clColor333));
        filterPayText.setTextColor(getResources().getColor(R.color.clColor333));
        filterSendText.setTextColor(getResources().getColor(R.color.clColor333));
        filterReceiveText.setTextColor(getResources().getColor(R.color.clColor333));
        filterScoreText.setTextColor(getResources().getColor(R.color.clColor333));

        // Hidden until the new response decides whether the combined-pay bar applies.
        bottomLayout.setVisibility(RelativeLayout.GONE);

        // The buttons stay disabled until the response callback turns them back on, so no further tab switch
        // starts while this load is pending.
        setFilterEnabled(false);          // 禁止切换标签
        // A value outside 0 to 4 leaves every tab grey and the indicator where it was, yet still
        // sets orderType and loads.
        switch (filterType) {
            case 0: {
                filterAllText.setTextColor(getResources().getColor(R.color.colorMain));
                // fromX is the previous tab's slot offset, and toX is this tab's offset.
                TranslateAnimation animation = new TranslateAnimation(orderType * filterItemWidth, 0, 0, 0);
                animation.setInterpolator(new LinearInterpolator());
                animation.setDuration(200);
                animation.setFillAfter(true);
                filterIndicatorView.startAnimation(animation);
                break;
            }
            case 1: {
                filterPayText.setTextColor(getResources().getColor(R.color.colorMain));
                TranslateAnimation animation = new TranslateAnimation(orderType * filterItemWidth, filterItemWidth, 0, 0);
                animation.setInterpolator(new LinearInterpolator());
                animation.setDuration(200);
                animation.setFillAfter(true);
                filterIndicatorView.startAnimation(animation);
                break;
            }
            case 2: {
                filterSendText.setTextColor(getResources().getColor(R.color.colorMain));
                TranslateAnimation animation = new TranslateAnimation(orderType * filterItemWidth, filterItemWidth * 2, 0, 0);
                animation.setInterpolator(new LinearInterpolator());
                animation.setDuration(200);
                animation.setFillAfter(true);
                filterIndicatorView.startAnimation(animation);
                break;
            }
            case 3: {
                filterReceiveText.setTextColor(getResources().getColor(R.color.colorMain));
                TranslateAnimation animation = new TranslateAnimation(orderType * filterItemWidth, filterItemWidth * 3, 0, 0);
                animation.setInterpolator(new LinearInterpolator());
                animation.setDuration(200);
                animation.setFillAfter(true);
                filterIndicatorView.startAnimation(animation);
                break;
            }
            case 4: {
                filterScoreText.setTextColor(getResources().getColor(R.color.colorMain));
                TranslateAnimation animation = new TranslateAnimation(orderType * filterItemWidth, filterItemWidth * 4, 0, 0);
                animation.setInterpolator(new LinearInterpolator());
                animation.setDuration(200);
                animation.setFillAfter(true);
                filterIndicatorView.startAnimation(animation);
                break;
            }
        }
        // Assigned only after the switch, because every animation above needs the previous value.
        orderType = filterType;

        // 重新加载订单列表
        pageIndex = 1;
        // true shows the loading view; the pull-to-refresh and load-more handlers pass false.
        loadOrders(true);
    }

    // 读取订单列表
    private void loadOrders(boolean withLoadingView) {
        // Every value is sent as a string. If put throws, the trace is printed and the request
        // still goes out with whatever fields were set.
        JSONObject request = new JSONObject();
        try {
            request.put("userKey", Constants.userToken);
            request.put("orderType", String.valueOf(orderType));
            request.put("pageIndex", String.valueOf(pageIndex));   // 指定页码
            request.put("pageSize", String.valueOf(PAGE_SIZE));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The reply arrives in the ResponseCallback set in onCreate, which runs parseOrderList.
        orderThread.requestWithLoading(withLoadingView, "getOrderList", request.toString());
    }

    // 解析订单列表
    @SuppressLint("DefaultLocale")
    protected void parseOrderList(JSONObject response) throws Exception {
        if (response.getString("returnData").length() > 0) {
            // 如果从第一页开始显示，则清空列表
            if (pageIndex == 1)
                orders.clear();

            // 解析订单集合（分页）
            JSONObject returnData = response.getJSONObject("returnData");
            // dataCount arrives as a string field; a non-numeric value throws out of this method.
            dataCount = Integer.valueOf(returnData.getString("dataCount"));
            // An empty orderList string skips parsing even when dataCount is positive.
            if (dataCount > 0 && returnData.getString("orderList").length() > 0) {
                JSONArray ordersJson = returnData.getJSONArray("orderList");

                for (int i = 0; i < ordersJson.length(); i++) {
                    JSONObject orderJson = (JSONObject) ordersJson.opt(i);
                    Map<String, String> order = new HashMap<String, String>();
                    order.put("id", orderJson.getString("id"));
                    order.put("name", orderJson.getString("name"));
                    // Numbers are stored as strings so each order fits the Map<String, String>
                    // shape the adapter reads.
                    order.put("nums", "" + orderJson.getInt("nums"));  // 总数量
                    // Two decimals in the default locale, for example 12.5 becomes "12.50".
                    order.put("money", String.format("%.2f", orderJson.getDouble("money")));   // 总金额
                    // Kept as raw JSON text; getView parses it again on every bind.
                    order.put("productList", orderJson.getString("productList"));
                    order.put("status", "" + orderJson.getInt("status"));
                    order.put("score", "" + orderJson.getInt("score"));
                    order.put("mnyTransit", String.format("%.2f", orderJson.getDouble("mnyTransit")));    // 运费
                    order.put("image", "");
                    order.put("title", "");
                    order.put("orderNo", orderJson.getString("orderNo"));
                    // getView later parses orderTime with the pattern "yyyy/MM/dd HH:mm:ss", so
                    // formatTimestamp's output has to match that pattern for the after-sales check
                    // to work.
                    order.put("orderTime", CommonUtils.formatTimestamp(orderJson.getLong("orderTime")));
                    order.put("sendTime", CommonUtils.formatTimestamp(orderJson.getLong("sendTime")));
                    order.put("confirmTime", CommonUtils.formatTimestamp(orderJson.getLong("confirmTime")));
                    // The boolean is stored as "1" or "0", to match the string checks in getView.
                    order.put("freeze", orderJson.getBoolean("freeze") ? "1" : "0");
                    // Both flags are client-side and are reset to "0" on every reload.
                    order.put("expand", "0");
                    order.put("select", "0");     // 默认未选中
                    orders.add(order);
                }
            }
        }

        // 显示下一页订单
        pageIndex++;
        orderAdapter.notifyDataSetChanged();

        // 加载第一页后，列表滚到首项
        if (pageIndex == 2) {
            // The 100 ms delay lets the list take in the adapter change before it jumps to the
            // first row.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.requestFocusFromTouch();
                    listView.setSelection(0);   // 强制跳转到首项
                }
            }, 100);
        }

        // 当列表为空时，显示无订单提示，不显示空列表
        if (dataCount <= 0) {
            listView.setVisibility(ListView.GONE);
            noDataView.setVisibility(TextView.VISIBLE);
        } else {
            listView.setVisibility(ListView.VISIBLE);
            noDataView.setVisibility(TextView.GONE);
        }

        // 如果列表项没有满足总数
        if (orders.size() < dataCount) {
            refreshLayout.setLoadmoreFinished(false);     // 切换刷新模式为“允许加载”
        } else {
            refreshLayout.setLoadmoreFinished(true);    // 切换刷新模式为“禁止加载”

            // Requires at least two loaded pages, so a list that fits in one short first page
            // shows no toast.
            if (pageIndex > 2)
                Toast.makeText(OrderListActivity.this, getString(R.string.NoMoreDataHint), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 104) {
            pageIndex = 1;
            loadOrders(true);
        } else if (resultCode == RESULT_OK)    // 结果正常
        {
            if (requestCode == REQUEST_ORDER_DETAIL)  // 订单详细操作跳转
            {
                // 刷新订单列表
                pageIndex = 1;
                loadOrders(true);
            } else if (requestCode == REQUEST_ORDER_ACTION || (requestCode == OrderActions.REQUEST_ORDER_PAY && selectedPosition < 0)) {
                // 刷新订单列表
                pageIndex = 1;
                loadOrders(true);
            } else if (selectedPosition >= 0)    // 操作项位置有效时，操作被选项
            {
                if (requestCode == 101) {
                    // Only a returned orderOk extra equal to "1" changes the row.
                    if (data != null && data.getExtras().getString("orderOk").equals("1"))  // 付款完成
                    {
                        if (orderType == 0)
                            orders.get(selectedPosition).put("status", "2");
                        else
                            orders.remove(selectedPosition);    // 当前列表为不可付款状态，则移除当前项
                    }
                }
                if (requestCode == 102) {
                    // Status "5" selects the delete-only button set in getView.
                    if (orderType == 0)
                        orders.get(selectedPosition).put("status", "5");
                    else
                        orders.remove(selectedPosition);    // 当前列表为不可确认收货状态，则移除当前项
                }
                if (requestCode == 103) {
                    if (orderType == 0)
                        orders.get(selectedPosition).put("score", "1");    // 将列表项设为“已评价”
                    else
                        orders.remove(selectedPosition);    // 当前列表为不可评价状态，则移除当前项
                }

                // 刷新订单列表项
                orderAdapter.notifyDataSetChanged();
                if (orders.size() == 0) {
                    noDataView.setVisibility(TextView.VISIBLE);
                    listView.setVisibility(ListView.GONE);
                } else {
                    noDataView.setVisibility(TextView.GONE);
                    listView.setVisibility(ListView.VISIBLE);
                }
            }
        }
        // Runs after this screen's own handling for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 根据订单ID查询订单索引
    public int findOrderIndex(String orderId) {
        int order = -1;
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i).get("id").equals(orderId)) {
                order = i;
                break;
            }
        }
        return order;
    }

    // 解析订单集合中的首个订单标题
    public String parseFirstTitle(String goodsJson) {
        String title = "";
        try {
            JSONArray goodsArray = new JSONArray(goodsJson);
            if (goodsArray.length() > 0)
                title = ((JSONObject) goodsArray.opt(0)).getString("title");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return title;
    }

    // 显示更多弹出窗口
    private void showMorePopup(View parentView, final String orderId) {
        // 加载候选项布局
        View morePopupMenuView = LayoutInflater.from(this).inflate(R.layout.order_more, null);
        // 创建弹出窗口组件
        final PopupWindow morePopup = new PopupWindow(morePopupMenuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置可以获得焦点
        morePopup.setFocusable(true);
        //设置弹窗外可点击
        morePopup.setOutsideTouchable(true);

        // 延长收货
        TextView btnExpand = morePopupMenuView.findViewById(R.id.btnExpand);
        // The id is put in the tag and looked up again on click, so the position comes from the
        // orders list as it is at tap time.
        btnExpand.setTag(orderId);
        btnExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is dismissed first, so it closes even when the order is no longer
                // found.
                morePopup.dismiss();    // 隐藏菜单

                // 选中订单
                selectedPosition = findOrderIndex(view.getTag().toString());
                if (selectedPosition >= 0) {
                    // 调用延长收货的方法
                    OrderActions.delayReceiveTime(OrderListActivity.this, orderId, orders.get(selectedPosition).get("confirmTime"), false, null);
                }
            }
        });

        // 申请退款
        TextView btnRefund = morePopupMenuView.findViewById(R.id.btnRefund);
        btnRefund.setTag(orderId);
        btnRefund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                morePopup.dismiss();    // 隐藏菜单

                // 选中订单
                selectedPosition = findOrderIndex(view.getTag().toString());
                // The boolean argument is true only when the order's status is 3.
                if (selectedPosition >= 0) // 查询退货（不能申请售后）
                    OrderActions.startRefund(OrderListActivity.this, CommonUtils.toIntOrZero(orders.get(selectedPosition).get("status")) == 3, orders.get(selectedPosition).get("id"), orders.get(selectedPosition).get("productList"));
            }
        });

        // 测量窗口位置
        morePopupMenuView.measure(0, 0);
        int popViewHeight = morePopupMenuView.getMeasuredHeight();   // 取得窗口高度值
        int popViewWidth = morePopupMenuView.getMeasuredWidth();    // 取得窗口宽度值

        // 自定义获取弹出显示的X、Y坐标
        int[] location = new int[2];
        // The popup is centred over the anchor with its bottom at the anchor's top. For example,
        // with the anchor at x=800 and 120 wide and the popup 200 wide, x = 800 + 60 - 100 = 760.
        parentView.getLocationOnScreen(location);

        // 弹出菜单
        morePopup.showAtLocation(parentView, Gravity.NO_GRAVITY, location[0] + parentView.getWidth() / 2 - popViewWidth / 2, location[1] - popViewHeight);
    }

    // 申请退款按钮处理
    private class RefundClickListener implements View.OnClickListener {
        /**
         * Like the row listeners below, this reads the order id from the tag set in getView,
         * stores the found index in selectedPosition for onActivityResult, and does nothing when
         * that id is no longer loaded.
         */
        @Override
        public void onClick(View view) {
            // 选中订单
            selectedPosition = findOrderIndex(view.getTag().toString());
            // Same call as the popup's refund entry: true is passed only when the status is 3.
            if (selectedPosition >= 0) // 申请退货或售后
                OrderActions.startRefund(OrderListActivity.this, CommonUtils.toIntOrZero(orders.get(selectedPosition).get("status")) == 3, orders.get(selectedPosition).get("id"), orders.get(selectedPosition).get("productList"));
        }
    }

    // 取消（删除）订单按钮处理
    private class CancelClickListener implements View.OnClickListener {
        /**
         * Passes the shared list, adapter, list view and empty view along with the index.
         */
        @Override
        public void onClick(View view) {
            // 选中订单
            selectedPosition = findOrderIndex(view.getTag().toString());
            if (selectedPosition >= 0) {
                String orderId = orders.get(selectedPosition).get("id");

                // 取消订单
                OrderActions.deleteOrder(OrderListActivity.this, orderId, true, selectedPosition, orders, orderAdapter, listView, noDataView);
            }
        }
    }

    // 去评价按钮处理
    private class ScoreClickListener implements View.OnClickListener {
        /**
         * Sends the order's id, orderNo, orderTime and raw productList strings.
         */
        @Override
        public void onClick(View view) {
            // 选中订单
            selectedPosition = findOrderIndex(view.getTag().toString());
            if (selectedPosition >= 0) {
                OrderActions.startOrderScore(OrderListActivity.this, orders.get(selectedPosition).get("id"), orders.get(selectedPosition).get("orderNo"), orders.get(selectedPosition).get("orderTime"), orders.get(selectedPosition).get("productList"));
            }
        }
    }

    // 确认收货按钮处理
    private class ReceiveClickListener implements View.OnClickListener {
        /**
         * Passes the current orderType and the index, together with the shared list and adapter.
         */
        @Override
        public void onClick(View view) {
            // 选中订单
            selectedPosition = findOrderIndex(view.getTag().toString());
            if (selectedPosition >= 0) {
                OrderActions.confirmReceive(OrderListActivity.this, orders.get(selectedPosition).get("id"), true, orderType, selectedPosition, orders, orderAdapter, null);
            }
        }
    }

    // 提醒发货按钮处理
    private class SendClickListener implements View.OnClickListener {
        /**
         * selectedPosition is updated here too, although this action only sends a reminder.
         */
        @Override
        public void onClick(View view) {
            // 选中订单
            selectedPosition = findOrderIndex(view.getTag().toString());
            if (selectedPosition >= 0) {
                String orderId = orders.get(selectedPosition).get("id");

                // 提醒商家发货（没有跳转）
                OrderActions.remindSellerSend(OrderListActivity.this, orderId);
            }
        }
    }

    // 物流查询按钮处理
    private class TransitClickListener implements View.OnClickListener {
        /**
         * Sends id, orderNo and the raw productList.
         */
        @Override
        public void onClick(View view) {
            // 选中订单
            selectedPosition = findOrderIndex(view.getTag().toString());
            if (selectedPosition >= 0)
                OrderActions.startOrderTransit(OrderListActivity.this, orders.get(selectedPosition).get("id"), orders.get(selectedPosition).get("orderNo"), orders.get(selectedPosition).get("productList"));
        }
    }

    // 关闭按钮处理
    private class CloseClickListener implements View.OnClickListener {
        /**
         * Only the order id is passed.
         */
        @Override
        public void onClick(View view) {
            // 选中订单
            selectedPosition = findOrderIndex(view.getTag().toString());
            if (selectedPosition >= 0)
                OrderActions.startOrderClose(OrderListActivity.this, orders.get(selectedPosition).get("id"));
        }
    }

    // 付款按钮处理
    private class PayClickListener implements View.OnClickListener {
        /**
         * Builds a one-element list with the same keys as the combined payment, so startOrderPay
         * gets one shape for both routes.
         */
        @Override
        public void onClick(View view) {
            // 选中订单
            selectedPosition = findOrderIndex(view.getTag().toString());
            if (selectedPosition >= 0) {
                List<Map<String, String>> payList = new ArrayList<Map<String, String>>();
                Map<String, String> payOrder = new HashMap<String, String>();
                payOrder.put("id", orders.get(selectedPosition).get("id"));
                payOrder.put("no", orders.get(selectedPosition).get("orderNo"));
                payOrder.put("money", orders.get(selectedPosition).get("money"));
                payList.add(payOrder);
                OrderActions.startOrderPay(OrderListActivity.this, payList);
            }
        }
    }

    /**
     * Reads the activity's orders list by reference; getView rebuilds the goods list, totals,
     * checkbox and action buttons on every bind.
     */
    public class OrderAdapter extends BaseAdapter {
        private int imageWidth = (int) getResources().getDimensionPixelSize(R.dimen.order_list_image_width);
        private int itemPadding = CommonUtils.dpToPx(OrderListActivity.this, 10.0);
        /**
         * Shadows the activity's field, but both point at the same list, because onCreate passes
         * it in.
         */
        List<Map<String, String>> orders;

        OrderAdapter(Context context, List<Map<String, String>> orders) {
            this.orders = orders;
        }

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int position) {
            return orders.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids do not stay the same across reloads or removals.
            return position;
        }

        @SuppressLint({"DefaultLocale", "SetTextI18n", "InflateParams"})
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // 获得当前项
            View view = convertView == null ? inflater.inflate(R.layout.list_order, null) : convertView;
            final String clickOrderId = orders.get(position).get("id");

            // 状态过滤
            int orderStatus = CommonUtils.toIntOrZero(orders.get(position).get("status"));
            // Status values below 1 or above the number of status strings are replaced by that
            // number. For example, with 6 strings, a status of 0 or 9 becomes 6.
            orderStatus = (orderStatus < 1 || orderStatus > getResources().getStringArray(R.array.strOrderStatusHint).length) ? getResources().getStringArray(R.array.strOrderStatusHint).length : orderStatus;
            final boolean orderScored = orders.get(position).get("score").equals("1");
            // 冻结订单
            final boolean orderFreeze = orders.get(position).get("freeze").equals("1");

            // 解析商品列表
            List<Map<String, String>> goodsList = new ArrayList<Map<String, String>>(); // 商品信息
            // Holds the same map objects as goodsList at first; the loop further down removes
            // repeated product ids from this list only.
            List<Map<String, String>> goodsSkuList = new ArrayList<Map<String, String>>(); // 按商品ID去重后的商品
            try {
                // If parsing fails partway, the entries added before the failure stay in both
                // lists.
                JSONArray goodsArray = new JSONArray(orders.get(position).get("productList"));
                for (int i = 0; i < goodsArray.length(); i++) {
                    JSONObject goodsObject = (JSONObject) goodsArray.opt(i);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("id", goodsObject.getString("id"));
                    map.put("title", goodsObject.getString("title"));
                    map.put("image", goodsObject.getString("image"));
                    // The JSON field "nums" is stored under "num", the key the totals loop reads.
                    map.put("num", goodsObject.getString("nums"));
                    map.put("money", goodsObject.getString("money"));
                    map.put("goodsNo", goodsObject.getString("goodsNo"));
                    map.put("attribId", goodsObject.getString("attribId"));
                    map.put("status", goodsObject.getString("status"));
                    map.put("numsAll", goodsObject.getString("numsAll"));
                    map.put("statusAttrib", goodsObject.getString("statusAttrib")); // 商品属性状态
                    goodsList.add(map);
                    goodsSkuList.add(map);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 设置商家名称信息
            final TextView txtCompanyName = (TextView) view.findViewById(R.id.txtCompanyName);
            txtCompanyName.setText(orders.get(position).get("name"));

            // 设置商品合计数量
            int kindCount = goodsList.size();
            int itemCount = 0;
            for (int i = 0; i < goodsList.size(); i++)
                itemCount += Integer.valueOf(goodsList.get(i).get("num")).intValue();

            TextView sumNum = (TextView) view.findViewById(R.id.sumNum);
            sumNum.setText(String.format(getString(R.string.OrderList_ProductNums), kindCount, itemCount));
            // 设置商品合计
            TextView sumPrice = (TextView) view.findViewById(R.id.priceSum);
            sumPrice.setText(String.format("￥%.2f", CommonUtils.toDoubleOrZero(orders.get(position).get("money"))));
            // 设置运费
            TextView transitPrice = (TextView) view.findViewById(R.id.trait);
            transitPrice.setText(orders.get(position).get("mnyTransit"));
            transitPrice.setText(String.format("￥%.2f", CommonUtils.toDoubleOrZero(orders.get(position).get("mnyTransit"))));

            // For each i, scans backwards from the end and removes later entries with the same id;
            // going backwards keeps the unvisited indexes valid after a removal. For example, ids
            // A, B, A, C, B become A, B, C.
            for (int i = 0; i < goodsSkuList.size() - 1; i++) {
                for (int j = goodsSkuList.size() - 1; j > i; j--) {
                    if (goodsSkuList.get(j).get("id").equals(goodsSkuList.get(i).get("id"))) {
                        goodsSkuList.remove(j);
                    }
                }
            }
            RecyclerView recycle = (RecyclerView) view.findViewById(R.id.recyclerView);
            // A new layout manager and a new goods adapter are attached on every bind.
            recycle.setLayoutManager(new LinearLayoutManager(OrderListActivity.this));
            recycle.setNestedScrollingEnabled(false);

            // 初始化订单商品信息
            final OrderGoodsAdapter goodsAdapter = new OrderGoodsAdapter(OrderListActivity.this, goodsSkuList, goodsList, 3, orders.get(position).get("expand").equals("1"));
            recycle.setAdapter(goodsAdapter);


            final LinearLayout layDispMore = (LinearLayout) view.findViewById(R.id.layDispMore);
            final TextView tvDispMore = (TextView) view.findViewById(R.id.tvDispMore);
            final View viewDispMore = (View) view.findViewById(R.id.viewDispMore);
            // The toggle appears only when there are more than three distinct products.
            if (goodsSkuList.size() <= 3) {
                layDispMore.setVisibility(View.GONE);
                viewDispMore.setVisibility(View.GONE);
            } else {
                layDispMore.setVisibility(View.VISIBLE);
                viewDispMore.setVisibility(View.VISIBLE);

                if (orders.get(position).get("expand").equals("0")) {
                    tvDispMore.setText(getString(R.string.OrderList_more_open));
                    Drawable drawablebg = getResources().getDrawable(R.mipmap.icon_more_open);
                    drawablebg.setBounds(0, 0, drawablebg.getMinimumWidth(), drawablebg.getMinimumHeight());
                    tvDispMore.setCompoundDrawables(null, null, drawablebg, null);
                } else {
                    tvDispMore.setText(getString(R.string.OrderList_more_close));
                    Drawable drawablebg = getResources().getDrawable(R.mipmap.icon_more_close);
                    drawablebg.setBounds(0, 0, drawablebg.getMinimumWidth(), drawablebg.getMinimumHeight());
                    tvDispMore.setCompoundDrawables(null, null, drawablebg, null);
                }

                // The position goes in the tag. On click, the expand flag is flipped and
                // notifyDataSetChanged rebinds the row, so the goods adapter is rebuilt with the
                // new flag.
                layDispMore.setTag(Integer.valueOf(position));
                layDispMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = CommonUtils.toIntOrZero(view.getTag().toString());
                        if (orders.get(position).get("expand").equals("0")) {
                            orders.get(position).put("expand", "1");
                            tvDispMore.setText(getString(R.string.OrderList_more_close));
                            Drawable drawablebg = getResources().getDrawable(R.mipmap.icon_more_close);
                            drawablebg.setBounds(0, 0, drawablebg.getMinimumWidth(), drawablebg.getMinimumHeight());
                            tvDispMore.setCompoundDrawables(null, null, drawablebg, null);
                        } else {
                            orders.get(position).put("expand", "0");
                            tvDispMore.setText(getString(R.string.OrderList_more_open));
                            Drawable drawablebg = getResources().getDrawable(R.mipmap.icon_more_open);
                            drawablebg.setBounds(0, 0, drawablebg.getMinimumWidth(), drawablebg.getMinimumHeight());
                            tvDispMore.setCompoundDrawables(null, null, drawablebg, null);
                        }
                        orderAdapter.notifyDataSetChanged();
                    }
                });
            }

            // 商品项点击处理
            goodsAdapter.setOnItemClickListener(new OrderGoodsAdapter.OnGoodsClickListener() {
                @Override
                public void onGoodsClick(View view) {
                    // 跳转到订单详情
                    Intent intent = new Intent(OrderListActivity.this, OrderDetailActivity.class);
                    intent.putExtra("orderId", orders.get(position).get("id"));
                    startActivityForResult(intent, REQUEST_ORDER_DETAIL);
                }

                @Override
                public void onGoodsLongClick(View view) {
                }
            });

            // 显示复选项
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.chkSel);
            // Checkboxes appear only on tab 1, the same tab where onSuccess shows the combined-pay
            // bar.
            if (orderType == 1) // 当查询待付款时，可以操作合并付款
            {
                // 设置公司名称位置
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) txtCompanyName.getLayoutParams();
                lp.leftMargin = 0;
                txtCompanyName.setLayoutParams(lp);

                checkBox.setVisibility(CheckBox.VISIBLE);
                checkBox.setTag(Integer.valueOf(position));
                // The checked state is restored from the row's select flag before this row's
                // listener is set.
                checkBox.setChecked(orders.get(position).get("select").equals("1"));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int pos = Integer.parseInt(buttonView.getTag().toString());
                        if (isChecked)
                            orders.get(pos).put("select", "1");
                        else
                            orders.get(pos).put("select", "0");

                        // 如果有合并付款订单，则启用合并支付按钮
                        int selects = 0;
                        for (int i = 0; i < orders.size(); i++) {
                            if (orders.get(i).get("select").equals("1"))
                                selects++;
                        }
                        if (selects > 0) {
                            batchPayButton.setTextColor(getResources().getColor(R.color.white));
                            batchPayButton.setEnabled(true);
                        } else {
                            batchPayButton.setTextColor(getResources().getColor(R.color.color70White));
                            batchPayButton.setEnabled(false);
                        }
                    }
                });
            } else {
                // 设置公司名称位置
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) txtCompanyName.getLayoutParams();
                // Without a checkbox, the company name gets a 10dp left margin.
                lp.leftMargin = CommonUtils.dpToPx(OrderListActivity.this, 10.0);
                txtCompanyName.setLayoutParams(lp);

                checkBox.setVisibility(CheckBox.GONE);
            }
            // 显示订单交易状态
            TextView status = (TextView) view.findViewById(R.id.txtStatus);
            // Uses the range-limited status together with the scored and frozen flags.
            status.setText(OrderActions.getOrderStatusText(OrderListActivity.this, orderStatus, orderScored, orderFreeze));

            // 按钮（2个）
            final String orderTime = orders.get(position).get("orderTime");
            final LinearLayout layButton = (LinearLayout) view.findViewById(R.id.layButton);
            layButton.setVisibility(View.VISIBLE);
            final TextView button1 = (TextView) view.findViewById(R.id.button1);
            final TextView button2 = (TextView) view.findViewById(R.id.button2);
            final TextView moreButton = (TextView) view.findViewById(R.id.more);
            moreButton.setVisibility(View.GONE);
            // A frozen order hides both buttons but leaves layButton visible; the more button
            // stays hidden.
            if (orderFreeze) {
                button1.setVisibility(View.GONE);
                button2.setVisibility(View.GONE);
            } else {
                if (orderStatus == 1)       // 交易未支付：关闭订单、我要付款
                {
                    // 关闭订单
                    button1.setText(R.string.OrderList_BtnClose);
                    button1.setTag(clickOrderId);
                    button1.setOnClickListener(new CloseClickListener());
                    button1.setVisibility(View.VISIBLE);
                    // 我要付款
                    button2.setText(R.string.OrderList_BtnPay);
                    button2.setTag(clickOrderId);
                    button2.setOnClickListener(new PayClickListener());
                    button2.setVisibility(View.VISIBLE);
                } else if (orderStatus == 2)      // 交易未发货：申请退款、提醒发货
                {
                    // 申请退款
                    button1.setText(getString(R.string.OrderList_BtnRefund));
                    button1.setTag(clickOrderId);
                    button1.setOnClickListener(new RefundClickListener());
                    button1.setVisibility(View.VISIBLE);
                    // 提醒发货
                    button2.setText(R.string.OrderList_BtnSend);
                    button2.setTag(clickOrderId);
                    button2.setOnClickListener(new SendClickListener());
                    button2.setVisibility(View.VISIBLE);
                } else if (orderStatus == 3)      // 交易待收货：物流查询、确认收货
                {
                    // The more button, with its extend and refund popup, is shown only for status
                    // 3.
                    moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showMorePopup(moreButton, clickOrderId);
                        }
                    });
                    moreButton.setVisibility(TextView.VISIBLE);
                    // 物流查询
                    button1.setText(R.string.OrderList_BtnTransit);
                    button1.setTag(clickOrderId);
                    button1.setOnClickListener(new TransitClickListener());
                    button1.setVisibility(View.VISIBLE);
                    // 确认收货
                    button2.setText(R.string.OrderList_BtnReceive);
                    button2.setTag(clickOrderId);
                    button2.setOnClickListener(new ReceiveClickListener());
                    button2.setVisibility(View.VISIBLE);
                } else if (orderStatus == 4) {
                    // 根据下单时间判断是否可以售后
                    boolean bWarrant = true;  // 是否可以在90天内售后
                    // A failed parse keeps bWarrant true. Locale.ENGLISH fixes how the pattern is
                    // read, whatever the device locale.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
                    try {
                        Date orderDate = formatter.parse(orderTime);
                        Date currDate = new Date();
                        GregorianCalendar gcOrderDate = new GregorianCalendar();
                        GregorianCalendar gcCurrDate = new GregorianCalendar();
                        gcOrderDate.setTime(orderDate);
                        gcCurrDate.setTime(currDate);

                        // 下单时间超过90天则不可售后
                        int days = (int) ((gcCurrDate.getTimeInMillis() - gcOrderDate.getTimeInMillis()) / (24 * 60 * 60 * 1000));
                        bWarrant = days <= 90;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Four outcomes: within the window and not yet scored shows transit plus
                    // score; scored shows transit only; past the window shows score if not scored,
                    // otherwise nothing.
                    if (bWarrant)     // 可以售后：物流查询、去评价
                    {
                        if (!orderScored) {
                            // 物流查询
                            button1.setText(R.string.OrderList_BtnTransit);
                            button1.setTag(clickOrderId);
                            button1.setOnClickListener(new TransitClickListener());
                            button1.setVisibility(View.VISIBLE);
                            // 订单未评价：可以评价
                            button2.setText(R.string.OrderList_BtnScore);
                            button2.setTag(clickOrderId);
                            button2.setOnClickListener(new ScoreClickListener());
                            button2.setVisibility(View.VISIBLE);
                        } else {
                            // 订单已评价：直接显示物流查询
                            button1.setVisibility(View.GONE);
                            // 物流查询
                            button2.setText(R.string.OrderList_BtnTransit);
                            button2.setTag(clickOrderId);
                            button2.setOnClickListener(new TransitClickListener());
                            button2.setVisibility(View.VISIBLE);
                        }
                    } else    // 过期不售后：只显示去评价
                    {
                        if (!orderScored) {
                            button1.setVisibility(View.GONE);
                            // 订单未评价：可以评价
                            button2.setText(R.string.OrderList_BtnScore);
                            button2.setTag(clickOrderId);
                            button2.setOnClickListener(new ScoreClickListener());
                            button2.setVisibility(View.VISIBLE);
                        } else    // 已评价：不显示按钮
                        {
                            button1.setVisibility(View.GONE);
                            button2.setVisibility(View.GONE);
                        }
                    }
                } else if (orderStatus == 5) {
                    // Status 5 shows only the delete button, wired to CancelClickListener.
                    button1.setVisibility(View.GONE);

                    button2.setText(R.string.OrderList_BtnDelete);
                    button2.setTag(clickOrderId);
                    button2.setOnClickListener(new CancelClickListener());
                    button2.setVisibility(View.VISIBLE);
                } else
                    layButton.setVisibility(View.GONE);
            }

            // 再次采购按钮
            final TextView btnBuyAgain = (TextView) view.findViewById(R.id.btnBuyAgain);
            // The label is set in code rather than from resources, and this button is wired on
            // every row whatever its status or freeze flag.
            btnBuyAgain.setText("再次采购");
            btnBuyAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the order id captured for this row when it was bound.
                    OrderActions.buyAgain(OrderListActivity.this, clickOrderId);
                }
            });

            return view;
        }
    }
}
