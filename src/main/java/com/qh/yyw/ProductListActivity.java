/*
 * Shows a paged, sortable and filterable product list that the starting intent seeds with a
 * seller, category, keyword and sort. Each page request goes through the shared requestThread. Its
 * callback appends rows to productList, advances pageIndex, and re-enables the sort, filter and
 * view-switch controls that loadProducts disables. A right-hand drawer holds the filter UI: a
 * price range, a minimum batch count, a category tree and attribute groups. loadFilterData builds
 * these into categoryData and filterData, and filterStage tracks which drawer page is showing so
 * the back key can step out of it. ProductAdapter draws the same productList either one product
 * per row or two per row, depending on gridMode.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.GlideUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.MyActivity;
import com.qh.widget.MyLinearLayout;
import com.qh.widget.MyGridView;
import com.qh.yyw.product.FilterAttribAdapter;
import com.qh.yyw.product.FilterGroupAdapter;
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
 * Activity behind the product search results; it also listens to an animation so it can show or
 * hide the include layout.
 */
public class ProductListActivity extends MyActivity implements Animation.AnimationListener {
    /**
     * Sort codes are sent to the server unchanged as "iSort" and also select which sort button
     * updateSortUI highlights.
     */
    public static final int SORT_DEFAULT = 0;
    public static final int SORT_HOT = 1;
    public static final int SORT_PRICE_ASC = 2;
    public static final int SORT_PRICE_DESC = 3;
    public static final int SORT_NEW = 4;
    public static final int SORT_SALE = 5;
    /**
     * Same value as SORT_SALE, so either name selects the sales sort.
     */
    public static final int SORT_SALES = 5;

    /**
     * Number of products requested per page. It is compared against the server's dataCount to
     * decide whether more pages remain.
     */
    private static final int PAGE_SIZE = 14;
    private MyLinearLayout topLayout;
    private RecyclerView filterGroupRecycler;
    private LinearLayout choseLayout;
    private TextView okButton;
    FilterGroupAdapter filterGroupAdapter;
    MyGridView attributeGrid;
    FilterAttribAdapter attributeAdapter;

    /**
     * One-based page to request next. It resets to 1 for a fresh search and is incremented by
     * onProductsLoaded after each reply that carries data.
     */
    private int pageIndex = 1;

    private String sellerId = "";
    private String inputKey = "";

    /**
     * Sent as "iFilter" with each product search and as "goodsType" with each filter request.
     */
    private int goodsType = 0;
    /**
     * A value of 0 means no bound on that side; the OK handler also clears the matching text box.
     */
    private double priceBegin = 0;
    private double priceEnd = 0;
    private int numsWholesale = 0;

    /**
     * Current sort code, one of the SORT_ constants.
     */
    private int sortType = 0;

    private TextView searchHintView = null;
    private RelativeLayout searchLayout = null;
    private FrameLayout contentLayout = null;

    private RelativeLayout sortDefaultButton = null;
    private View sortDefaultIndicator = null;
    private TextView sortDefaultText = null;
    private RelativeLayout sortNewButton = null;
    private View sortNewIndicator = null;
    private TextView sortNewText = null;
    private RelativeLayout sortSaleButton = null;
    private View sortSaleIndicator = null;
    private TextView sortSaleText = null;
    private RelativeLayout sortPriceButton = null;
    private TextView sortPriceText = null;
    private View sortPriceIndicator = null;
    private View priceHintView = null;
    private RelativeLayout filterButton = null;
    private TextView filterText = null;
    private ImageView switchViewButton = null;

    /**
     * Rows shown by ProductAdapter, one map per product with string values keyed "id", "title",
     * "image", "price", "nums", "numsBrower", "favourList", "address" and "mix".
     */
    private List<Map<String, String>> productList = null;

    /**
     * Shared request worker for product pages. Its callback is set once in onCreate and routes
     * every page reply into onProductsLoaded.
     */
    private HandlerThread requestThread = null;

    private LayoutInflater inflater = null;
    /**
     * When true, ProductAdapter packs two products into each list row.
     */
    private boolean gridMode = false;
    private SmartRefreshLayout refreshLayout = null;
    private ListView listView = null;
    private ProductAdapter productAdapter = null;

    /**
     * Category tree for the drawer. Entry 0 is a synthetic "all categories" group whose "children"
     * is an empty string; the other entries hold a List of child maps.
     */
    private List<Map<String, Object>> categoryData = null;
    /**
     * Attribute groups for the drawer, each with "name" and a "children" list. Child 0 is a
     * synthetic "all" item; a "select" value of "1" or "0" marks each child as chosen or not.
     */
    private List<Map<String, Object>> filterData = null;
    private List<Map<String, String>> filterBackup = null;
    /**
     * Index into filterData of the group the back arrow restores, or -1 while the category page is
     * showing.
     */
    private int selectedCategoryGroup = 0;
    private TextView titleView = null;

    private DrawerLayout drawerLayout = null;
    /**
     * Drawer page: 0 closed, 1 main filter page, 2 category or sub page, 3 an attribute group is
     * expanded. onKeyDown uses it to decide what the back key does.
     */
    private int filterStage = 0;

    /**
     * Category sent with each search. "0" means no category, and the adapters and reset logic
     * compare against that string.
     */
    private String categoryId = "0";
    private String categoryName = "";

    private EditText mixBeginEdit = null;
    private EditText priceBeginEdit = null;
    private EditText priceEndEdit = null;

    private CategoryExpandAdapter categoryExpandAdapter = null;

    /**
     * When set, onAnimationEnd hides includeLayout and the back-to-top handler shows it again.
     */
    private boolean hideAfterAnimation = false;
    private float scrollOffset = 0;
    private LinearLayout includeLayout = null;

    /**
     * Tracks whether the list's first visible item is item 0, so the scroll listener changes the
     * back-to-top button's visibility only on a transition.
     */
    private boolean atTop = true;
    private ImageView backToTopButton = null;

    /**
     * Wires every control, the drawer, the refresh layout and the request callback, then starts
     * the first search through applyIntent, which needs all of these views to exist.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_list);

        showBackTitle("");
        showBackButton();
        refreshMsgNums(null, null);

        includeLayout = findViewById(R.id.include1);

        contentLayout = findViewById(R.id.layAll);

        filterGroupRecycler = findViewById(R.id.parentList);
        choseLayout = (LinearLayout) findViewById(R.id.chose_layout);
        okButton = (TextView) findViewById(R.id.btnOk);

        backToTopButton = findViewById(R.id.iv_top);
        backToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Brings the include layout back if an animation left it hidden before jumping to
                // the top.
                if (hideAfterAnimation) {
                    hideAfterAnimation = false;
                    includeLayout.setVisibility(View.VISIBLE);
                }
                productAdapter.notifyDataSetChanged();
                // Turning stack-from-bottom on and back off makes the list lay itself out again
                // before the delayed jump to item 0.
                if (!listView.isStackFromBottom()) {
                    listView.setStackFromBottom(true);
                }
                listView.setStackFromBottom(false);
                // The 100 ms delay lets that relayout finish before the selection is set.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.requestFocusFromTouch();
                        listView.setSelection(0);
                    }
                },100);
            }
        });
        backToTopButton.setVisibility(View.INVISIBLE);

        productList = new ArrayList<Map<String, String>>();
        filterBackup = new ArrayList<Map<String,String>>();
        inflater = LayoutInflater.from(this);

        sortDefaultButton = (RelativeLayout) findViewById(R.id.btnSortDefault);
        sortDefaultText = (TextView) findViewById(R.id.txtSortDefault);
        sortDefaultIndicator = findViewById(R.id.viewSortDefault);
        sortDefaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-tapping the active sort does nothing, so no duplicate request is sent.
                if (sortType != SORT_DEFAULT) {
                    sortType = SORT_DEFAULT;

                    resetAndReload();
                }
            }
        });

        sortNewButton = (RelativeLayout) findViewById(R.id.btnSortNew);
        sortNewText = (TextView) findViewById(R.id.txtSortNew);
        sortNewIndicator = findViewById(R.id.viewSortNew);
        sortNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sortType != SORT_NEW) {
                    sortType = SORT_NEW;

                    resetAndReload();
                }
            }
        });

        sortSaleButton = (RelativeLayout) findViewById(R.id.btnSortSale);
        sortSaleText = (TextView) findViewById(R.id.txtSortSale);
        sortSaleIndicator = findViewById(R.id.viewSortSale);
        sortSaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sortType != SORT_SALE) {
                    sortType = SORT_SALE;

                    resetAndReload();
                }
            }
        });

        sortPriceButton = (RelativeLayout) findViewById(R.id.btnSortPrice);
        sortPriceText = (TextView) findViewById(R.id.txtSortPrice);
        sortPriceIndicator = findViewById(R.id.viewSortPrice);
        priceHintView = findViewById(R.id.vPriceHint);
        sortPriceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The price button toggles: from ascending it goes to descending, and from any
                // other sort, including descending, it goes to ascending.
                if (sortType == SORT_PRICE_ASC) {
                    sortType = SORT_PRICE_DESC;
                } else {
                    sortType = SORT_PRICE_ASC;
                }

                resetAndReload();
            }
        });

        filterButton = (RelativeLayout) findViewById(R.id.btnFilter);
        filterText = (TextView) findViewById(R.id.txtFilter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RtlHardcoded")
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        switchViewButton = (ImageView) findViewById(R.id.btnRightButton);
        switchViewButton.setVisibility(View.VISIBLE);
        switchViewButton.setImageResource(R.mipmap.new_icon_disp_list);
        switchViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int topPos;
                // The first visible position is converted between layouts because a grid row holds
                // two products. For example, list row 7 becomes grid row 3, which shows products 6
                // and 7, and grid row 3 maps back to list row 6.
                if (gridMode) {
                    gridMode = false;
                    switchViewButton.setImageResource(R.mipmap.new_icon_disp_list);

                    // Read before notifyDataSetChanged, while the position still refers to the old
                    // layout.
                    topPos = listView.getFirstVisiblePosition();
                    productAdapter.notifyDataSetChanged();
                    listView.setSelection(topPos * 2);
                    listView.setDividerHeight(CommonUtils.dpToPx(ProductListActivity.this,0.5));
                } else {
                    gridMode = true;
                    switchViewButton.setImageResource(R.mipmap.new_icon_disp);

                    topPos = listView.getFirstVisiblePosition();
                    productAdapter.notifyDataSetChanged();
                    listView.setSelection(topPos / 2);
                    listView.setDividerHeight(0);
                }
            }
        });


        ImageButton filterBackButton = (ImageButton) findViewById(R.id.btnFilterBack);
        titleView = (TextView) findViewById(R.id.tvFilterTitle);
        categoryData = new ArrayList<Map<String, Object>>();
        filterData = new ArrayList<Map<String, Object>>();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer stays locked closed until a page with results arrives; onProductsLoaded
        // unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // A visible back arrow means the drawer reopened on a sub page, so the stage is
                // set so that back returns to the main page.
                if (findViewById(R.id.btnFilterBack).getVisibility() == View.VISIBLE) {
                    filterStage = 2;
                } else {
                    filterStage = 1;
                }

                drawerView.setClickable(true);

                // Filter data is fetched together with the category tree only the first time, or
                // after applyIntent cleared it.
                if (filterData.size() <= 0) {
                    loadFilterData(true, categoryId);
                }
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                filterStage = 0;

                // Hides any keyboard left open by the price or quantity boxes inside the drawer.
                InputMethodManager localInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (localInputMethodManager != null)
                    localInputMethodManager.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        mixBeginEdit = (EditText) findViewById(R.id.edtMixBegin);
        priceBeginEdit = (EditText) findViewById(R.id.edtPriceBegin);
        priceEndEdit = (EditText) findViewById(R.id.edtPriceEnd);
        ((TextView) findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterStage = 0;
                drawerLayout.closeDrawers();

                // Empty or unparsable input becomes 0, which means no limit.
                numsWholesale = CommonUtils.toIntOrZero(mixBeginEdit.getText().toString());
                priceBegin = CommonUtils.toDoubleOrZero(priceBeginEdit.getText().toString());
                priceEnd = CommonUtils.toDoubleOrZero(priceEndEdit.getText().toString());
                // A reversed range is swapped, so begin 100 and end 50 becomes 50 to 100. An end
                // of 0 means no upper bound, so it never triggers the swap.
                if (priceBegin > priceEnd && priceEnd > 0) {
                    priceBegin = CommonUtils.toDoubleOrZero(priceEndEdit.getText().toString());
                    priceEnd = CommonUtils.toDoubleOrZero(priceBeginEdit.getText().toString());
                }
                // A zero bound clears its box, so the drawer never shows a literal 0.
                if (priceBegin == 0) {
                    priceBeginEdit.setText("");
                }
                if (priceEnd == 0) {
                    priceEndEdit.setText("");
                }

                // Applying filters always restarts from the first page.
                pageIndex = 1;
                loadProducts(true);
            }
        });
        ((TextView) findViewById(R.id.reset)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mixBeginEdit.setText("");
                priceBeginEdit.setText("");
                priceEndEdit.setText("");
                // The category section is visible only when the intent gave no category. Only then
                // can the category be reset, which also reloads the attribute groups for all
                // categories.
                if(findViewById(R.id.layFilterCategory).getVisibility() == View.VISIBLE){
                    if (!categoryId.equals("0")) {
                        categoryId = "0";
                        categoryName = "";
                        ((TextView) findViewById(R.id.tvCategorySel)).setText(categoryName);
                        loadFilterData(false, categoryId);
                    }
                }
                // Resets each attribute group to its "all" item at index 0, which loadProducts
                // treats as no constraint for that group.
                if(attributeGrid != null && attributeGrid.getVisibility() == View.VISIBLE) {
                    for(int i=0;i<filterData.size();i++){
                        Log.d("listPrSize", "" + ((List<Map<String, String>>) filterData.get(i).get("children")).size());
                        for(int y=0;y<((List<Map<String, String>>) filterData.get(i).get("children")).size();y++){
                            ((List<Map<String, String>>) filterData.get(i).get("children")).get(y).put("select","0");

                        }
                        ((List<Map<String, String>>) filterData.get(i).get("children")).get(0).put("select","1");
                    }
                    attributeAdapter.notifyDataSetChanged();
                    filterGroupAdapter.refreshData();
                }
            }
        });

        filterBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies each child's select flag back from filterBackup by position for the last
                // expanded group. The category page sets the index to -1 so this loop is skipped
                // there.
                if (selectedCategoryGroup >= 0) {
                    for (int c = 0; c < ((List<Map<String, String>>) filterData.get(selectedCategoryGroup).get("children")).size(); c++) {
                        ((List<Map<String, String>>) filterData.get(selectedCategoryGroup).get("children"))
                                .get(c).put("select", filterBackup.get(c).get("select"));
                    }
                }

                showFilterMainPage();
            }
        });

        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
        // Load-more stays off when the first page does not fill the screen.
        refreshLayout.setEnableLoadmoreWhenContentNotFull(false);
        refreshLayout.setOnRefreshListener(new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                // Pull-to-refresh restarts at page 1; load-more keeps the current pageIndex, which
                // already points at the next page.
                pageIndex = 1;
                loadProducts(false);
            }
        });
        refreshLayout.setOnLoadmoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout layout) {
                loadProducts(false);
            }
        });

        listView = (ListView) findViewById(R.id.lvProduct);
        productAdapter = new ProductAdapter(productList);
        listView.setAdapter(productAdapter);
        // Only list mode uses this listener, because in grid mode positions are row indexes and
        // each half of a row handles its own clicks.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Map<String, String> product;

                if (!gridMode) {
                    product = (Map<String, String>) adapterView.getItemAtPosition(i);

                    Intent intent = new Intent(ProductListActivity.this, ProductDetailFragmentActivity.class);
                    intent.putExtra("id", product.get("id").toString());
                    startActivity(intent);
                }
            }
        });

        // Shows the back-to-top button once the list scrolls past its first item.
        listView.setOnScrollListener(new BackToTopScrollListener());

        searchLayout = (RelativeLayout) findViewById(R.id.layCategorySearch);
        searchLayout.setVisibility(View.VISIBLE);
        searchHintView = (TextView) findViewById(R.id.tvSearchHint);
        // The icon is given explicit bounds because setCompoundDrawables, unlike the
        // intrinsic-bounds variant, draws nothing without them.
        Drawable drawable = getResources().getDrawable(R.mipmap.icon_title_search);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            searchHintView.setCompoundDrawables(drawable, null, null, null);
        }
        searchHintView.setVisibility(View.VISIBLE);

        // The loading view is bound to the content area so page requests can cover it while they
        // run.
        requestThread = new HandlerThread(this, true);
        requestThread.bindLoadingView(contentLayout, (LinearLayout) findViewById(R.id.layDispAll));
        requestThread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                onProductsLoaded(response);

                refreshLayout.finishRefresh();
                refreshLayout.finishLoadmore();
            }

            @Override
            public void onFailure(int returnCode, int errorCode, String msg) {
                // As after a reply, the sort buttons and view switch need products in the list.
                setSortEnabled(productList.size() > 0);
                filterButton.setEnabled(true);
                switchViewButton.setEnabled(productList.size() > 0);
                // A message containing this policy phrase replaces the list with an empty-data
                // panel showing the message. The refresh spinners are not finished on this branch.
                if (msg.contains("法律法规和政策")) {
                    findViewById(R.id.layDispAll).setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                    CommonUtils.setNullDataVisible(ProductListActivity.this, true, (LinearLayout) findViewById(R.id.layDispAll), 0, msg);
                } else {
                    if (msg.length() > 0) {
                        Toast.makeText(ProductListActivity.this, msg, Toast.LENGTH_LONG).show();
                    }

                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadmore();
                }
            }
        });

        topLayout = (MyLinearLayout) findViewById(R.id.layTop);

        // Shares setup with onNewIntent so a reused activity starts a clean search.
        applyIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        applyIntent(intent);
    }

    /**
     * Resets all search state from an intent: it clears the list, the filters and the category
     * tree, applies the new seller, category, keyword and sort, and then loads page 1 with the
     * loading view shown.
     */
    private void applyIntent(Intent intent) {
        String title = intent.getStringExtra("title");
        sellerId = intent.getStringExtra("sellerId");
        String categoryId = intent.getStringExtra("categoryId");
        inputKey = intent.getStringExtra("inputKey");

        // Sort falls back to SORT_DEFAULT when the extra is absent.
        sortType = intent.getIntExtra("sort", SORT_DEFAULT);

        pageIndex = 1;

        // Clearing filterData makes the next drawer open refetch filters and categories for the
        // new search.
        filterBackup.clear();
        filterData.clear();
        this.categoryId = "0";
        categoryName = "";
        ((TextView) findViewById(R.id.tvCategorySel)).setText(categoryName);

        productList.clear();
        if (productAdapter != null) {
            productAdapter.notifyDataSetChanged();
        }

        categoryData.clear();
        if (categoryExpandAdapter != null) {
            categoryExpandAdapter.notifyDataSetChanged();
        }

        updateSortUI(sortType);

        // The intent's category replaces the "0" set just above, so a given category hides the
        // drawer's category picker.
        this.categoryId = categoryId;
        if (!this.categoryId.equals("0")) {
            findViewById(R.id.layFilterCategory).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layFilterCategory).setVisibility(View.VISIBLE);
        }

        // Search hint: with a category and a title, the title is formatted into a hint string;
        // with a category but no title, the category name is fetched; with no category, the title
        // is shown as is.
        if (!categoryId.equals("0")) {
            if (title == null) {
                loadCategoryName(categoryId);
            } else {
                searchHintView.setText(String.format(getString(R.string.Search_SearchHint1), title));
            }
        } else {
            searchHintView.setText(title);
        }
        // Tapping the search bar opens the search screen with the current keyword.
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProductListActivity.this, SearchActivity.class);
                intent.putExtra("inputKey", inputKey);
                startActivity(intent);
            }
        });

        // The price and quantity limits, and their boxes, go back to empty before the first
        // request.
        priceBegin = 0;
        priceEnd = 0;
        numsWholesale = 0;
        mixBeginEdit.setText("");
        priceBeginEdit.setText("");
        priceEndEdit.setText("");
        loadProducts(true);
    }

    /**
     * Fetches the full category list with its own request worker and shows the name of the
     * category whose id matches, checking top-level categories first and then each one's children.
     */
    protected void loadCategoryName(final String categoryId) {
        HandlerThread requestThread = new HandlerThread(this, true);
        requestThread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                JSONObject data;

                // An empty returnData or categoryList leaves the hint unchanged.
                if (response.getString("returnData").length() > 0) {
                    data = response.getJSONObject("returnData");
                    if (data.getString("categoryList").length() > 0) {
                        JSONArray categoryArray = data.getJSONArray("categoryList");
                        JSONObject category;
                        JSONArray childArray;
                        JSONObject child;
                        for (int i = 0; i < categoryArray.length(); i++) {
                            category = (JSONObject) categoryArray.opt(i);
                            // The first match ends the search; an empty name leaves the previous
                            // hint in place.
                            if (category.getString("id").equals(categoryId)) {
                                String name = category.getString("name");
                                if (name.length() > 0) {
                                    searchHintView.setText(name);
                                }
                                return;
                            }

                            childArray = category.getJSONArray("children");
                            for (int c = 0; c < childArray.length(); c++) {
                                child = (JSONObject) childArray.opt(c);
                                if (child.getString("id").equals(categoryId)) {
                                    String name = child.getString("name");
                                    if (name.length() > 0) {
                                        searchHintView.setText(name);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(int returnCode, int errorCode, String msg) {
                if (msg.length() > 0) {
                    Toast.makeText(ProductListActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        });

        JSONObject json = new JSONObject();
        try {
            json.put("userId", Constants.userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The own worker here is not bound to the page's loading view, so this lookup does not
        // interfere with the product request.
        requestThread.request(true, "getCategoryData", json.toString());
    }

    /**
     * Enables or disables all four sort buttons together.
     */
    private void setSortEnabled(boolean enabled) {
        sortDefaultButton.setEnabled(enabled);
        sortNewButton.setEnabled(enabled);
        sortSaleButton.setEnabled(enabled);
        sortPriceButton.setEnabled(enabled);
    }

    /**
     * Returns the drawer to its main page: it hides the back arrow and the attribute area, shows
     * the price and quantity section and the OK button, and sets filterStage to 1.
     */
    protected void showFilterMainPage() {
        filterStage = 1;
        titleView.setText(R.string.ProductList_TitleBut);               //这里修改箭头后的标题
        findViewById(R.id.btnFilterBack).setVisibility(View.GONE);  //这里为把抽屉的箭头给隐藏掉
        findViewById(R.id.layProductAttrib).setVisibility(View.GONE);
        choseLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.layProductFliter).setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);

    }

    /**
     * Passes every touch to the normal dispatch but always reports it as not consumed to the
     * caller.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);

        return false;
    }

    /**
     * Keeps the back-to-top button in step with the list's first visible position.
     */
    private class BackToTopScrollListener implements AbsListView.OnScrollListener{
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {

        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            Log.i("tag", "!!!!i = " + i + "i1 = " + i1);
            // Visibility changes only on a transition into or out of the top; atTop prevents
            // repeating them on every scroll callback.
            if (i > 0 && atTop) {
                backToTopButton.setVisibility(View.VISIBLE);
                atTop = false;
            } else if (i == 0 && !atTop){
                backToTopButton.setVisibility(View.INVISIBLE);
                atTop = true;
            }
        }
    }


    /**
     * Builds the search request from the current page, seller, category, keyword, price, quantity,
     * sort and attribute selections and sends it on the shared worker. The sort, filter and switch
     * controls stay disabled until the callback re-enables them.
     */
    private void loadProducts(boolean withLoading) {
        setSortEnabled(false);
        filterButton.setEnabled(false);
        switchViewButton.setEnabled(false);

        JSONObject json = new JSONObject();
        try {
            json.put("userName", Constants.userName);

            json.put("pageIndex", pageIndex);
            json.put("pageSize", PAGE_SIZE);

            // A null sellerId is left out of the request, while a null inputKey is stored back as
            // an empty string and sent.
            if (sellerId != null) {
                json.put("sellerId", sellerId);
            }
            json.put("sellerLoginName", "");

            json.put("categoryId", categoryId);
            if (inputKey == null) {
                inputKey = "";
            }
            json.put("keyInput", inputKey);

            json.put("iFilter", goodsType);
            json.put("priceBegin", priceBegin);
            json.put("priceEnd", priceEnd);
            json.put("numsWholesale", numsWholesale);
            json.put("iSort", sortType);
            // Attribute filters: a group whose "all" child is still selected is skipped. Otherwise
            // the group is sent as its name plus the ids of its selected children from index 1
            // onward.
            JSONArray filterArray=new JSONArray();
            for(int i=0;i<filterData.size();i++) {
                String item=((List<Map<String, String>>) filterData.get(i).get("children")).get(0).get("select");
                if(!item.equals("1")){
                    JSONObject row=new JSONObject();
                    row.put("name",filterData.get(i).get("name").toString());
                    JSONArray childArray=new JSONArray();

                    for(int y=1;y<((List<Map<String, String>>) filterData.get(i).get("children")).size();y++){
                        if(((List<Map<String, String>>) filterData.get(i).get("children")).get(y).get("select").equals("1")){
                            childArray.put(((List<Map<String, String>>) filterData.get(i).get("children")).get(y).get("id"));
                        }
                    }
                    row.put("children",childArray);
                    filterArray.put(row);
                }

            }
            json.put("filterList",filterArray);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The worker's callback set in onCreate receives the reply; withLoading is passed through
        // unchanged.
        requestThread.requestWithLoading(withLoading, "searchProductData", json.toString());
    }

    /**
     * Turns one page reply into rows, then updates the scroll position, the empty state, the
     * drawer lock and load-more. An empty returnData leaves everything as it was, including the
     * disabled controls.
     */
    protected void onProductsLoaded(JSONObject response) throws Exception {
        if (response.getString("returnData").length() > 0) {
            // Page 1 replaces the list and later pages append; the check happens before pageIndex
            // is advanced.
            if (pageIndex == 1) {
                productList.clear();
            }

            JSONObject data = response.getJSONObject("returnData");
            // dataCount is the total across all pages. It decides the empty state and whether
            // load-more continues.
            int totalCount = Integer.valueOf(data.getString("dataCount"));
            if (totalCount > 0) {
                if (data.getString("productList").length() > 0) {
                    JSONArray products = data.getJSONArray("productList");
                    JSONObject product;
                    for (int i = 0; i < products.length(); i++) {
                        product = (JSONObject) products.opt(i);

                        Map<String, String> newProduct = new HashMap<>();
                        newProduct.put("id", product.getString("id"));
                        newProduct.put("title", product.getString("title"));
                        newProduct.put("image", product.getString("image"));
                        newProduct.put("price", product.getString("price"));
                        newProduct.put("nums", product.getString("nums"));                          //销量
                        // The view count, promotion list and city are optional in the reply and
                        // default to "0", "" and "" when absent.
                        if (product.has("numsBrower")) {
                            newProduct.put("numsBrower", product.getString("numsBrower"));
                        } else {
                            newProduct.put("numsBrower", "0");
                        }                                     //浏览量
                        if (product.has("favourList")) {
                            newProduct.put("favourList", product.getString("favourList"));
                        } else {
                            newProduct.put("favourList", "");
                        }                                     //优惠活动
                        if (product.has("address")) {
                            newProduct.put("address", product.getString("address"));
                        } else {
                            newProduct.put("address", "");
                        }                                           //城市

                        newProduct.put("mix", product.getString("mix"));                          //混批
                        productList.add(newProduct);
                    }
                }
            }
            // Advanced even when the page held no products, so the next load-more asks for the
            // following page.
            pageIndex++;

            productAdapter.notifyDataSetChanged();

            // A value of 2 means page 1 was just loaded, so the list is scrolled back to the top
            // for the new results.
            if (pageIndex == 2) {
                listView.requestFocusFromTouch();
                listView.setSelection(0);
            }

            // Results unlock the drawer and re-enable sorting. With a total of zero, an empty-data
            // message replaces the list and sorting stays disabled.
            if (totalCount > 0) {
                CommonUtils.setNullDataVisible(ProductListActivity.this, false, contentLayout, 0, "");
                refreshLayout.setVisibility(View.VISIBLE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                setSortEnabled(true);
                switchViewButton.setEnabled(productList.size() > 0);
            } else {
                refreshLayout.setVisibility(View.GONE);
                CommonUtils.setNullDataVisible(ProductListActivity.this, true, contentLayout, 0, getString(R.string.ProductList_NoData));
            }
            filterButton.setEnabled(true);
            // For example, with a total of 30 and 14 per page, the list holds 14 and then 28, so
            // load-more stays open; after page 3 it holds 30, load-more closes, and since
            // pageIndex is now 4 the no-more-data toast appears.
            if (productList.size() < totalCount) {
                refreshLayout.setLoadmoreFinished(false);
            } else {
                refreshLayout.setLoadmoreFinished(true);
                if (pageIndex > 2) {
                    Toast.makeText(ProductListActivity.this, getString(R.string.NoMoreDataHint), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Paints every sort label and the filter label gray and sets the neutral price arrow, then
     * highlights only the label that matches sortType.
     */
    protected void updateSortUI(int sortType) {
        sortDefaultIndicator.setVisibility(View.GONE);
        sortDefaultText.setTextColor(getBaseContext().getResources().getColorStateList(R.color.color66));                      //修改筛选器默认颜色

        sortNewIndicator.setVisibility(View.GONE);
        sortNewText.setTextColor(getBaseContext().getResources().getColorStateList(R.color.color66));

        sortSaleIndicator.setVisibility(View.GONE);
        sortSaleText.setTextColor(getBaseContext().getResources().getColorStateList(R.color.color66));

        sortPriceIndicator.setVisibility(View.GONE);
        sortPriceText.setTextColor(getBaseContext().getResources().getColorStateList(R.color.color66));
        priceHintView.setBackgroundResource(R.mipmap.sort_button_sort_up_down);

        filterText.setTextColor(getBaseContext().getResources().getColorStateList(R.color.color66));


        // The price arrow shows up for ascending and down for descending.
        if (sortType == SORT_PRICE_DESC) {
            sortPriceIndicator.setVisibility(View.GONE);
            priceHintView.setBackgroundResource(R.mipmap.sort_button_sort_down);
            sortPriceText.setTextColor(getResources().getColor(R.color.colorMain));
        } else if (sortType == SORT_PRICE_ASC) {
            sortPriceIndicator.setVisibility(View.GONE);
            priceHintView.setBackgroundResource(R.mipmap.sort_button_sort_up);
            sortPriceText.setTextColor(getResources().getColor(R.color.colorMain));
        } else if (sortType == SORT_SALE) {
            sortSaleIndicator.setVisibility(View.GONE);
            sortSaleText.setTextColor(getBaseContext().getResources().getColorStateList(R.color.colorMain));
            sortSaleText.setTextColor(getResources().getColor(R.color.colorMain));
        } else if (sortType == SORT_NEW) {
            sortNewIndicator.setVisibility(View.GONE);
            sortNewText.setTextColor(getBaseContext().getResources().getColorStateList(R.color.colorMain));
            sortNewText.setTextColor(getResources().getColor(R.color.colorMain));
        } else if (sortType == SORT_DEFAULT) {
            sortDefaultIndicator.setVisibility(View.GONE);
            sortDefaultText.setTextColor(getBaseContext().getResources().getColorStateList(R.color.colorMain));
            sortDefaultText.setTextColor(getResources().getColor(R.color.colorMain));
        }
    }

    /**
     * Restarts the search at page 1 after a sort change, with the loading view shown.
     */
    private void resetAndReload() {
        pageIndex = 1;
        topLayout.setInterceptEvent(false);

        updateSortUI(sortType);

        loadProducts(true);
    }

    /**
     * Requests attribute filters, and the category tree as well when withCategory is true, for the
     * given category and the current keyword. It rebuilds filterData, and categoryData when asked,
     * then rebinds the drawer's group list.
     */
    protected void loadFilterData(final boolean withCategory, final String categoryId) {

        // Uses its own worker, so a filter reload does not replace the product callback.
        HandlerThread requestThread = new HandlerThread(this);
        requestThread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                JSONObject data;

                if (response.getString("returnData").length() > 0) {
                    // Cleared only once a reply arrives, so the old groups stay visible while the
                    // request is running.
                    filterData.clear();

                    data = response.getJSONObject("returnData");
                    if (withCategory) {
                        JSONArray dataArray;
                        JSONObject childData;
                        categoryData.clear();
                        // The synthetic first category has id "0" and an empty-string "children".
                        // The category adapter uses that to give it no children and to show a
                        // check mark instead of an arrow.
                        Map<String, Object> categoryMap = new HashMap<>();
                        categoryMap.put("id", "0");
                        categoryMap.put("name", getString(R.string.ProductFilter_AllCategoryHint));
                        categoryMap.put("children", "");
                        categoryData.add(categoryMap);
                        if (data.getString("categoryList").length() > 0) {
                            JSONArray categorys = data.getJSONArray("categoryList");
                            Log.d("lengh", "" + categorys.length());
                            for (int j = 0; j < categorys.length(); j++) {
                                childData = (JSONObject) categorys.opt(j);
                                Map<String, Object> map = new HashMap<>();
                                map.put("id", childData.getString("id"));
                                map.put("name", childData.getString("name"));

                                List<Map<String, String>> list = new ArrayList<Map<String, String>>();

                                // The outer childData variable is reused inside this loop, but the
                                // category map already holds its id and name.
                                dataArray = childData.getJSONArray("children");
                                Log.d("childLength", "" + dataArray.length());
                                for (int k = 0; k < dataArray.length(); k++) {
                                    childData = (JSONObject) dataArray.opt(k);
                                    Map<String, String> itemMap = new HashMap<>();
                                    itemMap.put("id", childData.getString("id"));
                                    itemMap.put("name", childData.getString("name"));
                                    list.add(itemMap);
                                }
                                map.put("children", list);
                                categoryData.add(map);
                                Log.d("listProductCatetory", categoryData.toString());
                            }


                        }

                        ((RelativeLayout) findViewById(R.id.btnFilterCategory)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // -1 tells the back arrow there is no attribute group to restore
                                // on the category page.
                                selectedCategoryGroup = -1;

                                filterStage = 2;
                                titleView.setText(R.string.ProductFilter_AllCategoryHint);
                                choseLayout.setVisibility(View.GONE);
                                findViewById(R.id.layProductFliter).setVisibility(View.GONE);
                                findViewById(R.id.btnFilterBack).setVisibility(View.VISIBLE);
                                findViewById(R.id.layProductAttrib).setVisibility(View.VISIBLE);

                                final ExpandableListView view = (ExpandableListView) findViewById(R.id.elvCategory);
                                view.setVisibility(View.VISIBLE);
                                view.setGroupIndicator(null);

                                categoryExpandAdapter = new CategoryExpandAdapter(categoryData);
                                view.setAdapter(categoryExpandAdapter);
                                // Expanding one category collapses all others, so at most one
                                // stays open.
                                view.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                                    @Override
                                    public void onGroupExpand(int groupPosition) {
                                        for (int i = 0; i < categoryData.size(); i++) {
                                            if (groupPosition != i) {
                                                view.collapseGroup(i);
                                            }
                                        }
                                    }
                                });

                                view.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                    @Override
                                    public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long l) {
                                        // Tapping "all categories" clears any chosen category and
                                        // reloads filters without the tree. Tapping it when no
                                        // category is chosen does nothing.
                                        if (groupPosition == 0) {
                                            if (!ProductListActivity.this.categoryId.equals("0")) {
                                                ProductListActivity.this.categoryId = "0";
                                                categoryName = "";
                                                categoryExpandAdapter.notifyDataSetChanged();
                                                showFilterMainPage();

                                                ((TextView) findViewById(R.id.tvCategorySel)).setText(categoryName);
                                                loadFilterData(false, ProductListActivity.this.categoryId);
                                            }
                                        }

                                        return false;
                                    }
                                });

                                view.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                                    @Override
                                    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                                        // A child tap selects that subcategory; the label shown in
                                        // the drawer is "group/child".
                                        ProductListActivity.this.categoryId = ((List<Map<String, String>>) categoryData.get(groupPosition)
                                                .get("children")).get(childPosition).get("id");

                                        categoryName = categoryData.get(groupPosition).get("name") + "/" + ((List<Map<String, String>>) categoryData.get(groupPosition)
                                                .get("children")).get(childPosition).get("name");
                                        categoryExpandAdapter.notifyDataSetChanged();
                                        showFilterMainPage();

                                        ((TextView) findViewById(R.id.tvCategorySel)).setText(categoryName);
                                        loadFilterData(false, ProductListActivity.this.categoryId);

                                        return false;
                                    }
                                });

                                // When the page opens, the group holding the chosen child is
                                // expanded. With no category chosen, the first real group at index
                                // 1 is expanded.
                                if (categoryData.size() > 0) {
                                    if (ProductListActivity.this.categoryId.equals("0")) {
                                        view.expandGroup(1);
                                    } else {
                                        for (int i = 1; i < categoryData.size(); i++) {
                                            Log.d("childrensize", "" + ((List<Map<String, String>>) categoryData.get(i)
                                                    .get("children")).size());
                                            for (int j = 0; j < ((List<Map<String, String>>) categoryData.get(i)
                                                    .get("children")).size(); j++) {
                                                if (((List<Map<String, String>>) categoryData.get(i)
                                                        .get("children")).get(j).get("id").equals(ProductListActivity.this.categoryId)) {
                                                    view.expandGroup(i);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }

                    JSONArray filters;
                    JSONArray attribs;
                    JSONObject item;
                    JSONObject attrib;
                    // Groups with no attributes are dropped. Each kept group gets an "all" item
                    // first, selected, followed by its attributes, all unselected.
                    if (data.getString("filterList").length() > 0) {
                        filters = data.getJSONArray("filterList");
                        for (int i = 0; i < filters.length(); i++) {
                            item = (JSONObject) filters.opt(i);
                            attribs = item.getJSONArray("children");
                            if (attribs.length() > 0) {
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("name", item.getString("name"));

                                List<Map<String, String>> list = new ArrayList<Map<String, String>>();

                                Map<String, String> defaultItem = new HashMap<String, String>();
                                defaultItem.put("id", "");
                                defaultItem.put("name", getString(R.string.ProductFilter_AllHint));
                                defaultItem.put("select", "1");
                                list.add(defaultItem);

                                for (int j = 0; j < attribs.length(); j++) {
                                    attrib = (JSONObject) attribs.opt(j);

                                    Map<String, String> childMap = new HashMap<String, String>();
                                    childMap.put("id", attrib.getString("id"));
                                    childMap.put("name", attrib.getString("name"));
                                    childMap.put("select", "0");
                                    list.add(childMap);
                                }

                                map.put("children", list);

                                filterData.add(map);
                            }
                        }
                    }



                        // A new adapter is created on every reload, so the expand listener and its
                        // attribute grid are attached again each time.
                        filterGroupRecycler = (RecyclerView) findViewById(R.id.parentList);
                        LinearLayoutManager manager = new LinearLayoutManager(ProductListActivity.this);
                        filterGroupRecycler.setLayoutManager(manager);
                        Log.d("children", filterData.toString());
                        filterGroupAdapter = new FilterGroupAdapter(ProductListActivity.this, filterData);
                        filterGroupRecycler.setAdapter(filterGroupAdapter);
                        filterGroupAdapter.setOnGroupExpandListener(new FilterGroupAdapter.OnGroupExpandListener() {
                            @Override
                            public void onGroupExpand(int groupPosition) {
                                // Expanding a group shows its attribute grid inside that group's
                                // row and sets filterStage to 3.
                                View groupItem = filterGroupRecycler.getLayoutManager().findViewByPosition(groupPosition);
                                filterStage = 3;
                                filterBackup.clear();
                                findViewById(R.id.elvCategory).setVisibility(View.GONE);
                                attributeGrid = (MyGridView) groupItem.findViewById(R.id.lvAttribute);
                                attributeGrid.setSelector(new ColorDrawable(0));
                                attributeGrid.setVisibility(View.VISIBLE);
                                final List<Map<String, String>> list = (List<Map<String, String>>) filterData.get(groupPosition).get("children");
                                attributeAdapter = new FilterAttribAdapter(ProductListActivity.this, list);
                                attributeGrid.setAdapter(attributeAdapter);
                                attributeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // Tapping "all" selects it and clears every other choice;
                                        // tapping it again while it is already selected changes
                                        // nothing.
                                        if (position == 0) {
                                            if (list.get(0).get("select").equals("0")) {
                                                list.get(0).put("select", "1");
                                                for (int c = 1; c < list.size(); c++) {
                                                    list.get(c).put("select", "0");
                                                }
                                            }
                                        } else {
                                            // Clearing the last specific choice falls back to
                                            // "all", so a group is never left with nothing
                                            // selected.
                                            if (list.get(position).get("select").equals("1")) {
                                                list.get(position).put("select", "0");

                                                if (countSelected(list) == 0) {
                                                    list.get(0).put("select", "1");
                                                }
                                            } else {
                                                // A sixth specific choice is refused with a toast.
                                                // The count cannot include "all" here, because
                                                // selecting any specific item clears it.
                                                if (countSelected(list) >= 5) {
                                                    Toast.makeText(ProductListActivity.this,
                                                            String.format(getString(R.string.ProductFilter_MaxSelNumsHint), 5),
                                                            Toast.LENGTH_LONG).show();
                                                    return;
                                                }
                                                list.get(position).put("select", "1");

                                                list.get(0).put("select", "0");
                                            }
                                        }

                                        // Both adapters refresh so the grid and the group row's
                                        // summary show the new selection.
                                        attributeAdapter.notifyDataSetChanged();
                                        filterGroupAdapter.refreshData();
                                    }
                                });
                            }
                        });

                        filterGroupAdapter.refreshData();
                    }
                }


            @Override
            public void onFailure(int returnCode, int errorCode, String msg) {
            }
        });

        JSONObject json = new JSONObject();
        try {
            // goodsType is sent as a string here, while loadProducts sends it as a number.
            json.put("goodsType", String.valueOf(goodsType));
            json.put("categoryId", categoryId);
            json.put("keyInput", inputKey);
            json.put("getCategory", withCategory);
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestThread.request(true, "getSearchFilterData", json.toString());
    }

    /**
     * Counts the children of one attribute group whose "select" is "1", including the "all" item
     * at index 0.
     */
    private int countSelected(List<Map<String, String>> list) {
        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).get("select").equals("1")) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps out of the drawer one level at a time: from a sub page or an expanded group
        // to the main page, and from the main page to closed. Only when the drawer is closed does
        // it fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && filterStage > 0) {
            if (filterStage >= 2) {
                showFilterMainPage();
            } else {
                filterStage = 0;
                drawerLayout.closeDrawers();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Drives the drawer's category tree from categoryData. Check marks and selection icons are
     * derived by comparing ids with the activity's current categoryId.
     */
    private class CategoryExpandAdapter extends BaseExpandableListAdapter {
        List<Map<String, Object>> groups;

        CategoryExpandAdapter(List<Map<String, Object>> groups) {
            this.groups = groups;
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int i) {
            // A list holding only the synthetic "all" entry has no children anywhere.
            if (groups.size() <= 1) {
                return 0;
            }

            // The string test separates the synthetic entry, whose "children" is an empty string,
            // from real groups, whose List prints as at least "[]".
            if (groups.get(i).get("children").toString().length() > 0) {
                return ((List<Map<String, String>>) groups.get(i).get("children")).size();
            }

            return 0;
        }

        @Override
        public Object getGroup(int i) {
            return groups.get(i);
        }


        @Override
        public Object getChild(int i, int i1) {
            return ((List<Map<String, String>>) groups.get(i).get("children")).get(i1);
        }

        /**
         * Group 0 gets a check mark when no category is chosen. Other groups show an up or down
         * arrow by expand state, and only if they have a child list.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getGroupView(int i, boolean isExpand, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflater.inflate(R.layout.list_product_filter_category1, null);
            }
            ((TextView) view.findViewById(R.id.tvCategoryName1)).setText(groups.get(i).get("name").toString());
            ImageView arrowView = (ImageView) view.findViewById(R.id.ivArrowRight);
            if (i == 0) {
                if (categoryId.equals("0")) {
                    arrowView.setVisibility(View.VISIBLE);
                    arrowView.setBackgroundResource(R.mipmap.icon_check);
                } else {
                    arrowView.setVisibility(View.GONE);
                }
            } else {
                if (groups.get(i).get("children").toString().length() > 0) {
                    arrowView.setVisibility(View.VISIBLE);
                    if (isExpand) {
                        arrowView.setBackgroundResource(R.mipmap.icon_arrow_up);
                    } else {
                        arrowView.setBackgroundResource(R.mipmap.icon_arrow_down);
                    }
                } else {
                    arrowView.setVisibility(View.GONE);
                }
            }

            return view;
        }

        /**
         * Shows a child's name and marks it when its id equals the chosen categoryId.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflater.inflate(R.layout.list_product_filter_category2, null);
            }
            ((TextView) view.findViewById(R.id.tvCategoryName2)).setText(((List<Map<String, String>>) groups.get(i).get("children")).get(i1).get("name"));
            ImageView selectedIcon = (ImageView) view.findViewById(R.id.ivCategorySel);
            if (((List<Map<String, String>>) groups.get(i).get("children")).get(i1).get("id").equals(categoryId)) {
                selectedIcon.setVisibility(View.VISIBLE);
            } else {
                selectedIcon.setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public long getChildId(int i, int i1) {
            return i1;
        }

        @Override
        public long getGroupId(int i) {
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            return true;
        }
    }

    /**
     * Renders productList as single-product rows in list mode or as rows of two in grid mode. The
     * activity's gridMode is read at draw time, so toggling it needs notifyDataSetChanged.
     */
    private class ProductAdapter extends BaseAdapter {
        List<Map<String, String>> products;

        ProductAdapter(List<Map<String, String>> products) {
            this.products = products;
        }

        @Override
        public int getCount() {
            int count = products.size();
            if (gridMode) {
                // Grid rows round up, so 5 products give 3 rows.
                count = (int) Math.ceil(count / 2.0f);
            }

            return count;
        }

        /**
         * Returns a product by flat index. That matches rows only in list mode, which is the only
         * mode whose item clicks use it.
         */
        @Override
        public Object getItem(int i) {
            return products.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressLint({"DefaultLocale", "InflateParams"})
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // An empty list returns no view.
            if(products.size() <= 0) {
                return null;
            }

            if (gridMode) {
                // A recycled view is reused only if it has the layout for the current mode,
                // checked by looking for a view id unique to that layout.
                if (view == null || view.findViewById(R.id.imgPhoto1) == null) {
                    view = inflater.inflate(R.layout.list_product_icon, null);
                }

                // Grid row i shows products 2i and 2i+1. For example, with 5 products, row 2 shows
                // product 4 and hides the second slot.
                int index1 = i * 2;
                if (index1 >= products.size()) {
                    return view;
                }

                ImageView image = view.findViewById(R.id.imgPhoto1);
                GlideUtils.loadImage(ProductListActivity.this, products.get(index1).get("image"), image);
                ((TextView) view.findViewById(R.id.txtTitle1)).setText(products.get(index1).get("title"));
                ((TextView) view.findViewById(R.id.txtPrice1)).setText(String.format(getString(R.string.RMB_Money), CommonUtils.toDoubleOrZero(products.get(index1).get("price"))));
                ((TextView) view.findViewById(R.id.txtNums1)).setText(products.get(index1).get("nums"));                    //grid模式下销量
                RelativeLayout layoutIcon = view.findViewById(R.id.layIcon1);
                // Each slot stores its product id as a tag, so its click listener opens the right
                // detail page even after the view is recycled.
                layoutIcon.setTag(products.get(index1).get("id"));
                layoutIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ProductListActivity.this, ProductDetailFragmentActivity.class);
                        intent.putExtra("id", v.getTag().toString());
                        startActivity(intent);
                    }
                });

                RelativeLayout layoutIcon2 = view.findViewById(R.id.layIcon2);
                int index2 = index1 + 1;
                if (index2 < products.size()) {
                    layoutIcon2.setVisibility(View.VISIBLE);

                    image = (ImageView) view.findViewById(R.id.imgPhoto2);
                    GlideUtils.loadImage(ProductListActivity.this, products.get(index2).get("image"), image);
                    ((TextView) view.findViewById(R.id.txtTitle2)).setText(products.get(index2).get("title"));
                    ((TextView) view.findViewById(R.id.txtPrice2)).setText(String.format(getString(R.string.RMB_Money), CommonUtils.toDoubleOrZero(products.get(index2).get("price"))));
                    ((TextView) view.findViewById(R.id.txtNums2)).setText(products.get(index2).get("nums"));               //grid模式下销量

                    layoutIcon2.setTag(products.get(index2).get("id"));
                    layoutIcon2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ProductListActivity.this, ProductDetailFragmentActivity.class);
                            intent.putExtra("id", v.getTag().toString());
                            startActivity(intent);
                        }
                    });
                } else {
                    // INVISIBLE rather than GONE keeps the lone product at half width.
                    layoutIcon2.setVisibility(View.INVISIBLE);
                }
            } else {
                if (view == null || view.findViewById(R.id.imgPhoto) == null) {
                    view = inflater.inflate(R.layout.list_product, null);
                }

                ImageView image = view.findViewById(R.id.imgPhoto);
                GlideUtils.loadImage(ProductListActivity.this, products.get(i).get("image"), image);
                ((TextView) view.findViewById(R.id.txtTitle)).setText(products.get(i).get("title"));
                ((TextView) view.findViewById(R.id.txtCity)).setText(products.get(i).get("address"));
                TextView mixLabel = view.findViewById(R.id.tvMix);                                                //混批布局标签
                // The mixed-batch label shows only when "mix" is exactly "1".
                if(products.get(i).get("mix").equals("1") ){                         //设置混批标签隐藏显示
                    mixLabel.setVisibility(View.VISIBLE);
                } else {
                    mixLabel.setVisibility(View.GONE);
                }
                LinearLayout layout = view.findViewById(R.id.layFavourList);                                   //优惠活动布局

                String favourListString = products.get(i).get("favourList");                        //String favourListString-优惠活动
                // favourList holds a JSON array of strings. Each of the first three entries in the
                // strProductFavourList resource is checked by substring against every string, and
                // a match turns on the matching label.
                if (favourListString.length() > 0) {

                    try {
                        JSONArray array = new JSONArray(favourListString);
                        String[] favourTexts = new String[array.length()];
                        for (int o = 0; o < array.length(); o++) {
                            favourTexts[o] = (String) array.opt(o);

                        }

                        String[] favourString = getResources().getStringArray(R.array.strProductFavourList);

                        // index[y] becomes 1 when any promotion text contains the y-th resource
                        // string; the inner loop stops at the first hit.
                        int[] index=new int[favourString.length];
                        for(int y=0;y<favourString.length;y++){
                            for(int k=0;k<favourTexts.length;k++){
                                if(favourTexts[k].contains(favourString[y])){
                                    index[y]=1;
                                    break;
                                }
                            }
                        }

                        TextView limitLabel = view.findViewById(R.id.tvLimit);
                        // All three labels are hidden first, because a recycled row may still show
                        // labels from another product.
                        limitLabel.setVisibility(View.GONE);                        //限时主动盖住
                        TextView discountLabel = view.findViewById(R.id.tvDiscount);
                        discountLabel.setVisibility(View.GONE);                        //优惠主动盖住
                        TextView favourLabel= view.findViewById(R.id.tvFavour);
                        favourLabel.setVisibility(View.GONE);                        //多少件主动盖住

                        if(index[0] == 1){
                            limitLabel.setVisibility(View.VISIBLE);
                        }
                        if(index[1] == 1){
                            discountLabel.setVisibility(View.VISIBLE);
                        }
                        if(index[2] == 1){
                            favourLabel.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The promotion row is shown whenever the string is non-empty, even if no
                    // label matched or parsing failed.
                    layout.setVisibility(View.VISIBLE);
                } else {
                    layout.setVisibility(View.GONE);
                }

                ((TextView) view.findViewById(R.id.txtPrice)).setText(String.format(getString(R.string.RMB_Money), CommonUtils.toDoubleOrZero(products.get(i).get("price"))));
                ((TextView) view.findViewById(R.id.txtNums)).setText(products.get(i).get("nums"));              //list列表视图模式下，销量
            }
            return view;
        }
    }

    /**
     * The include layout is made visible when any animation this activity listens to starts.
     */
    @Override
    public void onAnimationStart(Animation animation) {
        includeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * It is hidden at the end only while hideAfterAnimation is set; the back-to-top handler clears
     * that flag.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (hideAfterAnimation) {
            includeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
