/*
 * Shows the user's favorited products in a paged, pull-to-refresh list, with a category filter
 * popup and an edit mode for selecting and deleting rows. loadProducts sends a "getFavProductData"
 * request through the shared requestThread. Its success callback feeds parseProducts, which
 * replaces or extends the products list, rebuilds categories and advances pageIndex. Each product
 * is a map of strings whose "select", "moonSelect" and "daysType" entries are written by click
 * handlers and read by ProductAdapter to draw checkboxes and age-group headers. Deletions are sent
 * as "delFavProduct" requests and then reload from page 1, and the hosting
 * FavoriteFragmentActivity drives edit mode, select-all and batch delete through the callback
 * interface.
 */
package com.qh.yyw.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.qh.utils.GlideUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.BaseFragment;
import com.qh.widget.CategoryPopup;
import com.qh.yyw.FavoriteFragmentActivity;
import com.qh.yyw.ProductDetailFragmentActivity;
import com.qh.yyw.R;
import com.qh.yyw.util.MyAlertDialog;
import com.qh.yyw.util.ShareDialog2;
import com.qh.yyw.util.PopupHelper;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by FavoriteFragmentActivity, since many handlers cast getActivity() to it without
 * a check.
 */
public class FavoriteProductFragment extends BaseFragment implements FavoriteFragmentActivity.FavoriteFragmentCallback {
    /**
     * Sent as pageSize on every list request; products.size() is compared with totalCount to
     * decide whether more pages remain.
     */
    private static final int PAGE_SIZE = 15;
    private static final int REQUEST_CODE_DETAIL = 100;
    /**
     * Next page to request, starting at 1. parseProducts increments it after each parsed page, and
     * every full reload sets it back to 1 first so that parseProducts clears the list instead of
     * appending.
     */
    private int pageIndex = 1;
    private List<Map<String, String>> products;
    /**
     * Taken from the server's dataCount on each parse and decremented locally after deletes until
     * the next reload replaces it.
     */
    private int totalCount = 0;
    private String categoryId = "0";//商品类型，0：全部商品
    private TextView categoryNameView;  //当前商品分类
    private TextView totalNumView;      //当前商品分类收藏商品数量
    /**
     * Rebuilt only when a response carries a non-empty categoryList; its first entry is always a
     * synthetic id "0" entry, so the popup and updateCategoryTitle can find the all-products case.
     */
    private List<Map<String, String>> categories; //所有商品分类
    private ImageView arrowView;//向上、向下箭头
    /**
     * Carries every list-page request; its callback, set in onCreateView, routes responses to
     * parseProducts.
     */
    private HandlerThread requestThread = null;
    private SmartRefreshLayout refreshLayout = null;
    private ListView listView = null;
    private LinearLayout sortLayout;
    private View sortView;
    private FrameLayout emptyLayout = null;
    private RelativeLayout rootLayout;
    private View maskView;//默认商品类别POPUP遮罩层；
    /**
     * When true, row clicks toggle selection instead of opening the detail screen, long presses
     * are ignored and the adapter shows the pick boxes.
     */
    private boolean editMode = false;
    private ProductAdapter adapter;
    /**
     * These three lists are only ever emptied, through clearScratch.
     */
    List<Map<String, String>> recentMonthItems = new ArrayList<>();
    List<Map<String, String>> recentThreeMonthItems = new ArrayList<>();
    List<Map<String, String>> olderItems = new ArrayList<>();
    boolean allSelected;
    /**
     * Row index that onDeleteDone removes locally; set by a click or long press, and set to -1 by
     * batchDelete so that no extra row is removed.
     */
    private int position;//收藏商品列表位置

    /**
     * Wires up views, the category popup, row click handlers and the list request callback; no
     * data is requested here, the first load comes from loadData.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_favour_list, null);
        refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.refreshLayout);
        listView = (ListView) view.findViewById(R.id.lvFavProduct);
        //筛选category
        categoryNameView = (TextView) view.findViewById(R.id.tv_categoryname);
        totalNumView = (TextView) view.findViewById(R.id.totalNum);
        arrowView = (ImageView) view.findViewById(R.id.arrow_down);
        sortLayout = (LinearLayout) view.findViewById(R.id.allSort);
        // The sort bar and its divider stay hidden until the first successful parseProducts makes
        // them visible.
        sortLayout.setVisibility(View.GONE);
        sortView = view.findViewById(R.id.viewSort);
        sortView.setVisibility(View.GONE);
        sortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each click from the current categories and categoryId,
                // so it reflects the latest response.
                CategoryPopup popup = new CategoryPopup(getActivity(),categories,categoryId);
                popup.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_favour_null_data));
                popup.setOnCategorySelectedListener(new CategoryPopup.OnCategorySelectedListener() {
                    @Override
                    public void onCategorySelected(Map map) {
                        String newCategoryId = map.get("id").toString();
                        // Picking the category already shown does nothing; otherwise the filter
                        // changes, pageIndex is reset so parseProducts replaces the list, edit
                        // mode is left and the activity is notified.
                        if (!categoryId.equals(newCategoryId)) {
                            categoryId = newCategoryId;
                            pageIndex = 1;
                            loadProducts(true, categoryId);
                            setEditMode(false);
                            ((FavoriteFragmentActivity)getActivity()).onFavoriteChanged();
                        }
                    }
                });
                // getMaskView returns one shared instance, so the mask added before showing is the
                // same view removed here on dismiss.
                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        rootLayout.removeView(getMaskView());
                        arrowView.setImageResource(R.mipmap.icon_arrow_down);
                    }
                });
                rootLayout.addView(getMaskView());
                arrowView.setImageResource(R.mipmap.icon_arrow_up);
                // Drops the popup just below the sort bar, offset by half a dp vertically.
                popup.showAsDropDown(sortLayout, 0, CommonUtils.dpToPx(getActivity(), 0.5));
            }
        });
        emptyLayout = (FrameLayout) view.findViewById(R.id.layAll);
        rootLayout = (RelativeLayout) view.findViewById(R.id.rl_layoutAll);
        LinearLayout viewDisp = (LinearLayout) view.findViewById(R.id.layDispAll);
        refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.refreshLayout);
        refreshLayout.setEnableLoadmoreWhenContentNotFull(false);//是否在列表不满一页时候开启上拉加载功能
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                // Pull-to-refresh starts again at page 1 without the loading view, so
                // parseProducts clears and refills the list.
                pageIndex = 1;
                loadProducts(false, categoryId);
            }
        });
        // Load-more keeps pageIndex as it is, because parseProducts already advanced it to the
        // next page after the previous response.
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener(){
            @Override
            public void onLoadmore(RefreshLayout layout) {
                loadProducts(false, categoryId);
            }
        });
        listView.setCacheColorHint(0);
        products = new ArrayList<>();
        categories = new ArrayList<>();
        // The adapter gets the same list object as products, so in-place edits show after
        // notifyDataSetChanged.
        adapter = new ProductAdapter(getActivity(), products);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection flags are the strings "0" and "1". After a toggle, updateMoonSelect
                // recomputes the header flag of this row's age group, and the activity is told to
                // enable its edit controls and whether every row is now selected.
                if (editMode) {
                    if (products.get(position).get("select").equals("0")) {
                        view.findViewById(R.id.vPick).setSelected(true);
                        products.get(position).put("select", "1");
                        updateMoonSelect(products.get(position).get("daysType"));
                        adapter.notifyDataSetChanged();
                    } else {
                        view.findViewById(R.id.vPick).setSelected(false);
                        products.get(position).put("select", "0");
                        updateMoonSelect(products.get(position).get("daysType"));
                        adapter.notifyDataSetChanged();
                    }
                    FavoriteFragmentActivity filterActivity = (FavoriteFragmentActivity) getActivity();
                    filterActivity.setEditEnabled(true);
                    filterActivity.setAllSelectedChecked(isAllSelected());
                } else {
                    // Remembered so that a RESULT_OK from the detail screen lets onDeleteDone
                    // remove this row.
                    FavoriteProductFragment.this.position = position;
                    try {
                        @SuppressWarnings("unchecked") Map<String, String> item = (Map<String, String>) parent.getItemAtPosition(position);

                        Intent intent = new Intent(FavoriteProductFragment.this.getActivity(), ProductDetailFragmentActivity.class);
                        intent.putExtra("id", item.get("id").toString());
                        // onActivityResult handles the result through REQUEST_CODE_DETAIL.
                        startActivityForResult(intent, REQUEST_CODE_DETAIL);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press even in edit mode, so no click follows
                // it.
                if (editMode) return true;

                FavoriteProductFragment.this.position = position;

                @SuppressWarnings("unchecked") Map<String, String> item = (Map<String, String>) parent.getItemAtPosition(position);
                final String productId = item.get("id").toString();

                // OK deletes this single product by id; Cancel has a null listener and only closes
                // the dialog.
                new MyAlertDialog.Builder(getActivity()).setTitle(getString(R.string.Alert_Question)).setMessage(getString(R.string.Favorite_DelProductHint)).setPositiveButton(getString(R.string.Alert_Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteProduct(productId);
                    }
                }).setNeutralButton(getString(R.string.Alert_Cancel), null).show();
                return true;
            }
        });

        requestThread = new HandlerThread(this, true);
        requestThread.bindLoadingView(emptyLayout, viewDisp);
        // Both callbacks stop the refresh and load-more indicators, whichever one started the
        // request, so a spinner never stays on after a response.
        requestThread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) throws Exception {
                parseProducts(json);
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadmore();
            }

            @Override
            public void onFailure(int errorCode, int returnCode, String message) {
                // The isAdded check keeps the toast from running while the fragment is detached
                // and getActivity() would be null; empty messages are not shown.
                if (isAdded() && message.length() > 0) {
                    Toast.makeText(FavoriteProductFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                }
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadmore();
            }
        });

        return view;
    }

    //商品分类POPUP背景色
    private View getMaskView() {
        // Created lazily and reused. Its black background with alpha 88 out of 255 gives roughly
        // 35% opacity over the list.
        if (maskView == null) {
            maskView = new View(getActivity());
            ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            maskView.setLayoutParams(mParams);
            maskView.setBackgroundColor(getActivity().getResources().getColor(R.color.black));
            maskView.getBackground().setAlpha(88);
        }
        return maskView;
    }

    /**
     * Requests category "0" with the loading view at the current pageIndex (1 on the first call),
     * without changing the categoryId field.
     */
    @Override
    public void loadData() {
        loadProducts(true, "0");
    }

    /**
     * The filter is passed in rather than read from the field, so callers can request "0" without
     * changing categoryId. pageIndex and PAGE_SIZE are sent as strings, and a JSONException is
     * only printed before the request still goes out.
     */
    private void loadProducts(boolean showLoading, String categoryId) {
        JSONObject param = new JSONObject();
        try {
            param.put("userKey", Constants.userToken);
            param.put("pageIndex", String.valueOf(pageIndex));
            param.put("pageSize", String.valueOf(PAGE_SIZE));
            param.put("categoryId", categoryId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The response reaches parseProducts through the callback set in onCreateView.
        requestThread.requestWithLoading(showLoading, "getFavProductData", param.toString());
    }

    /**
     * Parses one page: page 1 replaces the list and later pages append. It adds an age group to
     * each product, refreshes categories and the title, advances pageIndex, then chooses between
     * the empty placeholder and the list and sets the load-more state. Any JSON or parse error
     * throws out of this method before pageIndex is advanced.
     */
    @SuppressLint("DefaultLocale")
    protected void parseProducts(JSONObject json) throws Exception {
        JSONObject returnObj = json.getJSONObject("returnData");

        // A reload is recognised by pageIndex still being 1, which only holds until pageIndex++
        // below.
        if (pageIndex == 1) {
            products.clear();
        }

        // A non-numeric dataCount throws NumberFormatException out of parseProducts.
        totalCount = Integer.valueOf(returnObj.getString("dataCount"));

        // getString turns an array into its JSON text, so an empty array "[]" still passes, with
        // zero iterations. Only a key holding an empty string skips getJSONArray.
        if ((totalCount > 0) && (returnObj.getString("productList").length() > 0)) {
            JSONArray productAry = returnObj.getJSONArray("productList");
            for (int i = 0; i < productAry.length(); i++) {
                JSONObject productJsonObj = (JSONObject) productAry.opt(i);
                Map<String, String> product = new HashMap<String, String>();

                product.put("id", productJsonObj.getString("id"));
                product.put("address", productJsonObj.getString("address"));
                product.put("title", productJsonObj.getString("title"));
                product.put("image", productJsonObj.getString("image"));
                product.put("price", productJsonObj.getString("price"));
                // Numbers and the boolean status are stored as strings; status true becomes "1",
                // which getView checks to pick the active or invalid layout.
                product.put("numsBegin", "" + productJsonObj.getInt("numsBegin"));
                product.put("status", productJsonObj.getBoolean("status") ? "1" : "0");
                product.put("time", CommonUtils.formatTimestamp(productJsonObj.getLong("time")));
                product.put("company", productJsonObj.getString("company"));
                product.put("nums", "" + productJsonObj.getInt("nums"));
                // Every parsed product starts unselected, so a reload drops any selection and
                // appended pages arrive unselected.
                product.put("select", "0");
                product.put("moonSelect","0");
                // Kept as raw JSON text and parsed in getView; an empty string makes getView hide
                // the tag row.
                if (productJsonObj.has("favourList")) {
                    product.put("favourList", productJsonObj.getString("favourList"));
                } else {
                    product.put("favourList", "");
                }
                // The stored time is parsed back with this pattern, so formatTimestamp must
                // produce "yyyy/MM/dd HH:mm:ss" or a ParseException ends parseProducts. The
                // current time is formatted and parsed the same way, so both dates have
                // whole-second precision.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String s = simpleDateFormat.format(new Date());
                Date data1 = simpleDateFormat.parse(product.get("time"));
                Date data2 = simpleDateFormat.parse(s);
                // The millisecond difference is divided as a double, so Math.ceil rounds any part
                // day up. For example, 129,600,000 ms (a day and a half) gives "2".
                String daysType = getTimeGroup(String.format("%d",(int) Math.ceil(((data2.getTime() - data1.getTime()) / (1000.0 * 60 * 60 * 24)))));
                // daysType holds "0", "1" or "2" from getTimeGroup and decides the header each row
                // falls under.
                product.put("daysType",daysType);
                products.add(product);
            }
        }

        // parse categories
        if (returnObj.has("categoryList") && returnObj.getString("categoryList").length() > 0) {
            categories.clear();
            Map<String, String> allCategory = new HashMap<String, String>();
            allCategory.put("id", "0");
            allCategory.put("name", "全部商品");
            // The all-products count is this response's dataCount.
            allCategory.put("nums", String.valueOf(totalCount));

            categories.add(allCategory);
            JSONArray categoryAry = returnObj.getJSONArray("categoryList");
            for (int i = 0; i < categoryAry.length(); i++) {
                JSONObject categoryJsonObj = (JSONObject) categoryAry.opt(i);
                Map<String, String> category = new HashMap<String, String>();

                category.put("id", categoryJsonObj.getString("id"));
                category.put("name", categoryJsonObj.getString("name"));
                category.put("nums", categoryJsonObj.getString("nums"));

                categories.add(category);
            }
        }
        // Shown only after a page parses without error.
        sortLayout.setVisibility(View.VISIBLE);
        sortView.setVisibility(View.VISIBLE);

        updateCategoryTitle();

        FavoriteFragmentActivity fragment = null;
        if (pageIndex == 1) {
            fragment = (FavoriteFragmentActivity) getActivity();
        }


        // Advanced after parsing; for example, after page 1 is parsed it becomes 2, which the next
        // load-more requests.
        pageIndex++;

        adapter.notifyDataSetChanged();
        refreshLayout.finishRefresh();
        refreshLayout.finishLoadmore();
        if (products.size() <= 0) {
            CommonUtils.setNullDataVisible(getActivity(), true, emptyLayout, R.mipmap.no_fav_product, getString(R.string.Favorite_NoFavorite));
            return;
        }

        CommonUtils.setNullDataVisible(getActivity(), false, emptyLayout, 0, "");
        // With totalCount 40 and 15 rows per page, the first two pages leave load-more on, and the
        // third brings products.size() to 40 and turns it off.
        if(products.size() < totalCount) {
            refreshLayout.setLoadmoreFinished(false);
        } else {
            refreshLayout.setLoadmoreFinished(true);
            // pageIndex has already been incremented, so a value above 2 means at least two pages
            // were parsed. The "no more data" toast therefore appears after a load-more, never
            // after a single-page first load.
            if (pageIndex > 2) {
                Toast.makeText(getActivity(), getString(R.string.NoMoreDataHint), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 修改当前类别名称和数量
    @SuppressLint("SetTextI18n")
    public void updateCategoryTitle() {
        // Shows the name and count of the categories entry whose id equals categoryId; when none
        // matches, both labels keep their previous text. The null guard covers calls made before
        // onCreateView creates the list.
        if (categories == null) {
            return;
        }
        for (int i = 0; i < categories.size(); i++) {
            Map<String, String> category = categories.get(i);
            if (categoryId.equals(category.get("id"))) {
                String name = category.get("name").toString();
                String nums = category.get("nums").toString();
                categoryNameView.setText(name);
                totalNumView.setText("(" + nums + ")");
                return;
            }
        }
    }

    /**
     * Turns a day count into 30-day months, rounded up, then into a group. 30 days gives 1 month
     * and "0"; 31 gives 2 and "1"; 90 gives 3 and "1"; 91 gives 4 and "2". Unparseable input
     * counts as 0 days and gives "0".
     */
    public String getTimeGroup(String daysType){
        int dataDays = 0;
        try {
            dataDays = Integer.parseInt(daysType) ;
        } catch (Exception e) {
            dataDays = 0;
        }
        //向上取整
        int month = dataDays / 30;
        // A negative count such as -5 gives 0 / 30 = 0 and a remainder of -5, which raises month
        // to 1 and so still gives "0".
        if(dataDays % 30 != 0){
            month = month + 1;
        }
        if ( month <= 1){
            //最近一个月
            return "0";
        } else if ( month <= 3){
            return "1";
        } else {
            return "2";
        }
    }


    /**
     * Sets the header flag of age group type to "1" only when every product in that group is
     * selected. The flag is written on the first product of the group in list order, the row whose
     * header getView draws. If no product has this type, nothing changes.
     */
    public void updateMoonSelect(String type){
        int flag = 1;
        Map<String,String> map = null;
        for (int i = 0; i < products.size(); i++){
            if ( products.get(i).get("daysType").equals(type)){
                // Remembers the group's first row before the early break, so the flag always lands
                // on the header row.
                if(map == null){
                    map = products.get(i);
                }
                if (products.get(i).get("select").equals("0")){
                    flag = 0;
                    break;
                }
            }
        }
        // flag is still 1 here only when the loop met no unselected member of the group.
        if(map!=null){
            map.put("moonSelect", flag == 1?"1":"0");
        }
    }

    /**
     * Deletes one product by id. On success, while attached, it shows a toast and calls
     * onDeleteDone(1), which removes the row at the position saved by the long press. Failures are
     * silently ignored.
     */
    private void deleteProduct(String productId) {
        // Uses its own HandlerThread and callback instead of requestThread, whose callback parses
        // list pages.
        HandlerThread deleteFavoriteHandlerThread = new HandlerThread(getActivity());
        deleteFavoriteHandlerThread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (isAdded()) {
                    CommonUtils.showToast(FavoriteProductFragment.this.getActivity(), FavoriteProductFragment.this.getActivity().getString(R.string.Favorite_DelSuccess));
                    onDeleteDone(1);
                }
            }

            @Override
            public void onFailure(int errorCode, int returnCode, String message) {
            }
        });

        JSONObject param = new JSONObject();
        try {
            param.put("userKey", Constants.userToken);
            JSONArray productList = new JSONArray();
            productList.put(productId);
            param.put("productList", productList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        deleteFavoriteHandlerThread.request(true, "delFavProduct", param.toString());
    }

    /**
     * Unfavorites the row at index, chosen from the row's more popup. The id is read from
     * products.get(index) when the request is built, so an out-of-range index throws before
     * anything is sent. The same index is removed when the server confirms.
     */
    public void removeFavorite(final int index) {
        HandlerThread removeFavouriteHandlerThread = new HandlerThread(getActivity());
        removeFavouriteHandlerThread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // The row is removed even when detached. Only the view updates and reload need an
                // attached fragment.
                products.remove(index);
                // A local adjustment shown in the label until the reload below replaces
                // totalCount.
                totalCount -= 1;
                if (isAdded()) {
                    // Rebinds a fresh adapter over the same products list instead of calling
                    // notifyDataSetChanged.
                    adapter = new ProductAdapter(getActivity(), products);
                    listView.setAdapter(adapter);
                    totalNumView.setText("(" + totalCount + ")");
                    setEditMode(false);
                    ((FavoriteFragmentActivity) getActivity()).onFavoriteChanged();
                    // When the list is now empty, edit controls are disabled and all products
                    // ("0") are reloaded with the loading view. The return also skips the success
                    // toast below.
                    if (products.size() == 0) {
                        ((FavoriteFragmentActivity) getActivity()).setEditEnabled(false);
                        pageIndex = 1;
                        loadProducts(true, "0");
                        return;
                    }
                    pageIndex = 1;
                    loadProducts(false, categoryId);
                }
                CommonUtils.showToast(FavoriteProductFragment.this.getActivity(), "取消收藏成功");
            }

            @Override
            public void onFailure(int errorCode, int returnCode, String message) {
                if (message.length() > 0) {
                    CommonUtils.showToast(FavoriteProductFragment.this.getActivity(), message);
                }
            }
        });
        JSONObject param = new JSONObject();
        try {
            param.put("userKey", Constants.userToken);
            JSONArray productList = new JSONArray();
            productList.put(products.get(index).get("id"));
            param.put("productList", productList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        removeFavouriteHandlerThread.request(true, "delFavProduct", param.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_DETAIL) {
            onDeleteDone(1);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Entering edit mode keeps the current flags.
        if (!editMode) {
            for (int i = 0; i < products.size(); i++) {
                products.get(i).put("select", "0");
                products.get(i).put("moonSelect","0");
                clearScratch();
                allSelected = false;
            }
        }
        clearScratch();
        if (listView != null) {
            listView.invalidateViews();
        }
    }

    /**
     * Empties the three scratch lists.
     */
    private void clearScratch() {
        recentMonthItems.clear();
        recentThreeMonthItems.clear();
        olderItems.clear();
    }

    @Override
    public void setAllSelected(boolean selected) {
        for (int i = 0; i < products.size(); i++) {
            if (selected) {
                products.get(i).put("select", "1");
                products.get(i).put("moonSelect","1");
            } else {
                products.get(i).put("select", "0");
                products.get(i).put("moonSelect","0");
            }
        }
        if (listView != null) {
            listView.invalidateViews();
        }
    }

    @Override
    public void deleteSelected() {
        int del = 0;
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).get("select").equals("1")) {
                del++;
            }
        }
        if (del > 0) {
            new MyAlertDialog.Builder(getActivity()).setTitle(getString(R.string.Alert_Question)).setMessage(getString(R.string.Favorite_DelBatchProductHint)).setPositiveButton(getResources().getString(R.string.Alert_Ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The count is taken again when OK is pressed, from the selection at that
                    // moment.
                    int del = 0;
                    for (int i = 0; i < products.size(); i++) {
                        if (products.get(i).get("select").equals("1")) {
                            del++;
                        }
                    }
                    batchDelete(del);
                }
            }).setNegativeButton(getString(R.string.Alert_Cancel), null).setCancelable(true).show();
        }
    }

    /**
     * True when no row has "select" equal to "0", which includes an empty list.
     */
    private boolean isAllSelected() {
        boolean selected = true;
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).get("select").equals("0")) {
                selected = false;
                break;
            }
        }
        return selected;
    }

    /**
     * Finishes any delete: it removes the row at position unless that is -1, subtracts deleteNum
     * from totalCount and shows the new count. For example, 20 minus a batch of 3 shows "(17)"
     * until the reload replaces it. It then reloads page 1 of the current filter without the
     * loading view and notifies the activity.
     */
    @SuppressLint("SetTextI18n")
    private void onDeleteDone(int deleteNum) {
        // batchDelete sets position to -1 because it has already removed its rows.
        if (position >= 0) {
            products.remove(position);
        }
        adapter.notifyDataSetChanged();

        totalCount -= deleteNum;

        totalNumView.setText("(" + totalCount + ")");

        // When nothing is left in this filter, the filter falls back to all products, so the
        // reload below requests category "0".
        if (totalCount == 0) {
            categoryId = "0";
        }

        pageIndex = 1;

        loadProducts(false, categoryId);

        ((FavoriteFragmentActivity) getActivity()).onFavoriteChanged();

        ((FavoriteFragmentActivity) getActivity()).onFavoriteChanged();
    }

    /**
     * Sends the ids of every selected row in one request. On success it removes those rows and
     * hands del to onDeleteDone. On failure nothing changes and the selection stays.
     */
    private void batchDelete(final int del) {
        HandlerThread deleteFavoriteHandlerThread = new HandlerThread(getActivity());
        deleteFavoriteHandlerThread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // Walking backwards keeps the unvisited indices valid; removing index 3 and then 1
                // never shifts a row not yet checked.
                for (int i = products.size() - 1; i >= 0; i--) {
                    if (products.get(i).get("select").equals("1")) {
                        products.remove(i);
                    }
                }
                FavoriteProductFragment.this.position = -1;
                onDeleteDone(del);
            }
            @Override
            public void onFailure(int errorCode, int returnCode, String message) {
            }
        });

        JSONObject param = new JSONObject();
        try {
            param.put("userKey", Constants.userToken);
            JSONArray productList = new JSONArray();

            // Ids are collected when the request is built, so they match the rows selected at
            // confirm time.
            for (int i = 0; i < products.size(); i++) {
                if (products.get(i).get("select").equals("1")) {
                    productList.put(products.get(i).get("id"));
                }
            }
            param.put("productList", productList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        deleteFavoriteHandlerThread.request(true, "delFavProduct", param.toString());
    }

    /**
     * Binds product maps to rows. Each row shows an age-group header when its daysType differs
     * from the previous row. getItemId simply returns the position.
     */
    private class ProductAdapter extends BaseAdapter {
        List<Map<String, String>> data;
        Context context;

        ProductAdapter(Context c, List<Map<String, String>> ds) {
            data = ds;
            context = c;
        }
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressLint({"SetTextI18n", "InflateParams"})
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            // Recycled views keep the previous row's state, so every visibility, text and
            // selection below is set on each call.
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.list_fav_product, null);
            } else {
                view = convertView;
            }

            final View vPick = view.findViewById(R.id.vPick);

            RelativeLayout sortPickLayout, PickLayout;

            //按时间排序
            View sortPick = view.findViewById(R.id.sortPick);
            LinearLayout layoutTime = (LinearLayout) view.findViewById(R.id.layoutTime);
            String daysType = data.get(position).get("daysType");
            TextView timeSortView = (TextView)view.findViewById(R.id.timeSort);
            // The header appears on the first row and wherever daysType changes. For rows with
            // groups "0", "0" and "1", headers show on rows 0 and 2. The tag holds the group for
            // the header's click handler.
            if (position == 0 || !(daysType.equals(data.get(position-1).get("daysType")))){
                layoutTime.setVisibility(View.VISIBLE);
                layoutTime.setTag(daysType);
                // Only "0", "1" and "2" set a label, and getTimeGroup returns nothing else.
                switch (daysType){
                    case "0":
                        timeSortView.setText("最近1个月收藏");
                        break;
                    case "1":
                        timeSortView.setText("最近3个月收藏");
                        break;
                    case "2":
                        timeSortView.setText("三个月以前收藏");
                        break;
                }
                // The header checkbox mirrors moonSelect of this row, the group's first row, where
                // updateMoonSelect writes it.
                if (products.get(position).get("moonSelect").equals("0")) {
                    sortPick.setSelected(false);
                } else {
                    sortPick.setSelected(true);
                }
                // Each header bind refreshes the activity's select-all state, which also keeps it
                // current after a header click calls notifyDataSetChanged.
                FavoriteFragmentActivity fragmentActivity = (FavoriteFragmentActivity) getActivity();
                fragmentActivity.setAllSelectedChecked(isAllSelected());
            } else {
                layoutTime.setVisibility(View.GONE);
            }

            View lineBottomProduct = view.findViewById(R.id.viewBottomProduct);
            View lineBottomTime = view.findViewById(R.id.viewBottomTime);
            // The last-position test runs first so that data.get(position + 1) is never read past
            // the end. The product divider separates rows of the same group, and the time divider
            // closes a group.
            if ((position != data.size() - 1) && daysType.equals(data.get(position +1).get("daysType"))){
                lineBottomTime.setVisibility(View.GONE);
                lineBottomProduct.setVisibility(View.VISIBLE);
            } else{
                lineBottomProduct.setVisibility(View.GONE);
                lineBottomTime.setVisibility(View.VISIBLE);
            }

            ImageView img = (ImageView) view.findViewById(R.id.imgPhoto);
            GlideUtils.loadImage(getActivity(), data.get(position).get("image"), img);
            sortPickLayout = (RelativeLayout) view.findViewById(R.id.sortPickLayout);
            PickLayout = (RelativeLayout) view.findViewById(R.id.layoutPick);
            if (products.get(position).get("select").equals("0")) {
                vPick.setSelected(false);
            } else {

                vPick.setSelected(true);
            }

            // The listener reads the row index from the tag written in this bind.
            vPick.setTag(position);
            vPick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = Integer.valueOf(v.getTag().toString());
                    if (products.get(position).get("select").equals("0")) {
                        v.setSelected(true);
                        products.get(position).put("select", "1");
                        updateMoonSelect(products.get(position).get("daysType"));
                    } else {
                        v.setSelected(false);
                        products.get(position).put("select", "0");
                        updateMoonSelect(products.get(position).get("daysType"));
                    }
                    adapter.notifyDataSetChanged();
                    FavoriteFragmentActivity filterActivity = (FavoriteFragmentActivity) getActivity();
                    filterActivity.setEditEnabled(true);
                    filterActivity.setAllSelectedChecked(isAllSelected());
                }
            });
            // Clicking a header toggles its whole group. The first matching row's moonSelect
            // flips, from "1" to "0" for example, and every row in the group gets that same value
            // as select.
            layoutTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String daysType = v.getTag().toString();
                    boolean first = true;
                    String flag = "";
                    for (int i = 0; i < data.size(); i ++){
                        // The loop depends on the first row with this daysType being the header
                        // row whose moonSelect reflects the group.
                        if (data.get(i).get("daysType").equals(daysType)) {
                            if (first){
                                flag = data.get(i).get("moonSelect").equals("1")?"0":"1";
                                data.get(i).put("moonSelect",flag);
                                first = false;
                            }
                            data.get(i).put("select",flag);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                private void applySelection(List<Map<String, String>> distinctList, boolean select) {
                    if (select) {
                        for (int i = 0; i < distinctList.size(); i++) {
                            distinctList.get(i).put("select", "1");
                        }
                        sortPick.setSelected(true);
                    } else {
                        sortPick.setSelected(false);
                        for (int i = 0; i < distinctList.size(); i++) {
                            distinctList.get(i).put("select", "0");
                        }
                    }

                    if (listView != null) {
                        listView.invalidateViews();
                    }
                    clearScratch();


                    FavoriteFragmentActivity fragmentActivity = (FavoriteFragmentActivity) getActivity();
                    fragmentActivity.setEditEnabled(true);
                    fragmentActivity.setAllSelectedChecked(isAllSelected());
                }
            });

            // Pick boxes and header checkboxes appear only in edit mode.
            if (editMode) {
                PickLayout.setVisibility(View.VISIBLE);
                sortPickLayout.setVisibility(View.VISIBLE);
            } else {
                PickLayout.setVisibility(View.GONE);
                sortPickLayout.setVisibility(View.GONE);
            }

            TextView title = (TextView) view.findViewById(R.id.txtTitle);
            title.setText(data.get(position).get("title"));

            // Status "1" shows price, minimum order, city and tags; any other value hides them and
            // shows the tvValid label instead.
            if (data.get(position).get("status").equals("1")) {
                view.findViewById(R.id.layoutNormal).setVisibility(View.VISIBLE);
                view.findViewById(R.id.city).setVisibility(View.VISIBLE);
                view.findViewById(R.id.tvValid).setVisibility(View.GONE);
                title.setTextColor(getResources().getColor(R.color.color33));

                // 价格
                TextView txtPrice = (TextView) view.findViewById(R.id.txtPrice);
                txtPrice.setText("￥" + data.get(position).get("price"));

                TextView txtLeaveNum = (TextView) view.findViewById(R.id.txtLeaveNum);
                txtLeaveNum.setText(data.get(position).get("numsBegin") + "件起批");

                ((TextView) view.findViewById(R.id.city)).setText(data.get(position).get("address"));
                //商品标签
                LinearLayout layFavourList = (LinearLayout) view.findViewById(R.id.layFavourList);
                TextView tvLimit = (TextView) view.findViewById(R.id.tvLimit);
                TextView tvDiscount = (TextView) view.findViewById(R.id.tvDiscount);
                TextView tvFavour = (TextView) view.findViewById(R.id.tvFavour);
                String favourJson = data.get(position).get("favourList");

                // Each entry's "title" is checked against the keywords in the strProductFavourList
                // resource. favourList[i] becomes 1 when any title contains keyword i; entries 0,
                // 1 and 2 show tvLimit, tvFavour and tvDiscount. For example, a match on only the
                // second keyword shows tvFavour alone.
                if (favourJson.length() > 0) {
                    try {
                        JSONArray favoualist = new JSONArray(favourJson);
                        String[] favourArray = new String[favoualist.length()];
                        for (int position1 = 0; position1 < favoualist.length(); position1++) {
                            JSONObject productJsonFavour = (JSONObject) favoualist.opt(position1);
                            favourArray[position1] = productJsonFavour.getString("title");
                        }
                        // The resource array needs at least three entries, because indices 0 to 2
                        // are read below.
                        String[] favour = context.getResources().getStringArray(R.array.strProductFavourList);
                        int[] favourList = new int[favour.length];
                        for (int iFavour = 0; iFavour < favour.length; iFavour++) {
                            for (String aFavourArray : favourArray) {
                                if (aFavourArray.contains(favour[iFavour])) {
                                    favourList[iFavour] = 1;
                                    break;
                                }
                            }
                        }
                        // Hiding all three tags first keeps a recycled row from showing the tags
                        // of the previous product.
                        tvLimit.setVisibility(View.GONE);
                        tvDiscount.setVisibility(View.GONE);
                        tvFavour.setVisibility(View.GONE);
                        if (favourList[0] == 1) {
                            tvLimit.setVisibility(View.VISIBLE);
                        }
                        if (favourList[1] == 1) {
                            tvFavour.setVisibility(View.VISIBLE);
                        }
                        if (favourList[2] == 1) {
                            tvDiscount.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        // On a parse error the trace is printed and the tag row is still made
                        // visible below.
                        e.printStackTrace();
                    }
                    layFavourList.setVisibility(View.VISIBLE);
                } else {
                    layFavourList.setVisibility(View.GONE);
                }
            } else {
                view.findViewById(R.id.layoutNormal).setVisibility(View.GONE);// 价格和起批数量
                view.findViewById(R.id.layFavourList).setVisibility(View.GONE);//标签Layout
                view.findViewById(R.id.city).setVisibility(View.GONE); //发货地址
                view.findViewById(R.id.tvValid).setVisibility(View.VISIBLE);
                title.setTextColor(getResources().getColor(R.color.colorTextMain));
            }

            final ImageView iv_favomore = (ImageView) view.findViewById(R.id.iv_favomore);
            // The position is stored as a string tag and read back with CommonUtils.toInt when the
            // more button is clicked.
            final String index = String.valueOf(position);
            iv_favomore.setTag(index);
            iv_favomore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a popup with unfavorite, share and cancel, each of which dismisses the
                    // popup first.
                    final int index = CommonUtils.toInt((String) v.getTag());
                    View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_favorite_more, null);
                    final PopupWindow popup = PopupHelper.showPopup(getActivity(), contentView);
                    View iv_collect = contentView.findViewById(R.id.iv_collect);
                    iv_collect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popup.dismiss();
                            removeFavorite(index);
                        }
                    });
                    View iv_favshare = contentView.findViewById(R.id.iv_favshare);
                    iv_favshare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popup.dismiss();
                            String productId = data.get(index).get("id");
                            String shareTitle = data.get(index).get("title");
                            // The share hint is the Share_ProductHint2 format filled with this
                            // product's id.
                            String shareHint = String.format(getString(R.string.Share_ProductHint2), productId);
                            ShareDialog2 shareDialog = new ShareDialog2(getActivity(), shareTitle, FavoriteProductFragment.this.getString(R.string.Share_ProductHint1), "", shareHint);
                            shareDialog.show();
                        }
                    });
                    View cancel_Button = contentView.findViewById(R.id.cancel_Button);
                    cancel_Button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popup.dismiss();
                        }
                    });
                }
            });
            return view;
        }
    }
}
