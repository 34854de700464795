/*
 * Shows one product's detail page. It requests the product JSON and the server clock side by side,
 * and holds the product reply until the clock offset is known or the clock request fails. It then
 * fills the banner, prices, specs, safeguards, seller offers and limit-buy status, and wires the
 * favorite, share, chat, cart and buy actions to that data. Buying runs chooseSpec, then a login
 * if needed, then ProductAttribDialog, which writes its choices back into buyList, specColors and
 * specSizes and starts the fly-to-cart animation. Actions that need a login start LoginActivity
 * with their own request code and resume in onActivityResult. A two-page scroll container switches
 * between the product page and an HTML intro page that is built on first use.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.GlideUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.DrawableFader;
import com.qh.widget.FragmentViewPagerAdapter;
import com.qh.widget.MyFragmentActivity;
import com.qh.widget.NoScrollViewPager;
import com.qh.widget.NotifyingScrollView;
import com.qh.widget.ScrollViewContainer;
import com.qh.yyw.product.AssureAdapter;
import com.qh.yyw.bean.ProductDetailBean;
import com.qh.yyw.fragment.ProductDetailIntroFragment;
import com.qh.yyw.util.AssureDialog;
import com.qh.yyw.util.MyAlertDialog;
import com.qh.yyw.util.ProductParamDialog;
import com.qh.yyw.util.ProductAttribDialog;
import com.qh.yyw.util.ProductDetailStatus;
import com.qh.yyw.util.ReduceDialog;
import com.qh.yyw.util.SellerFavourDialog;
import com.qh.yyw.util.ShareDialog;
import com.qh.yyw.util.ShareDialog2;
import com.qh.yyw.util.ShoppingCartAnimationView;
import com.braberia.cloud.GoodsLinkMessage;
import com.braberia.cloud.UserInfoEntity;
import com.braberia.cloud.UserInfoManager;
import com.tencent.tauth.Tencent;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailFragmentActivity extends MyFragmentActivity implements ProductDetailStatus.StatusListener {
    /**
     * Lets the static refreshCartCount reach the live page. It is set in onCreate and set back to
     * null in onDestroy.
     */
    @SuppressLint("StaticFieldLeak")
    public static ProductDetailFragmentActivity instance;
    /**
     * Internal-storage file written by saveBrowseHistory and read by readBrowseHistory. It holds
     * {"productList":[...]} with every string field URL-encoded.
     */
    private static final String HISTORY_FILE = "hisBrower.json";
    /**
     * The what value posted to pendingHandler to release a parked detail reply. Both the success
     * and the failure callback of the server-time request post it.
     */
    private static final int MSG_REFRESH_TIME = 99;
    /**
     * Each action that needs a login starts LoginActivity with its own code, so onActivityResult
     * can resume exactly the interrupted action: the buy dialog, the cart, the transit result, a
     * favorite toggle or the seller chat.
     */
    private static final int REQUEST_BUY_LOGIN = 100;
    private static final int REQUEST_CART_LOGIN = 101;
    private static final int REQUEST_TRANSIT = 102;
    private static final int REQUEST_FAVORITE_LOGIN = 103;
    private static final int REQUEST_SERVICE_LOGIN = 104;
    /**
     * Cap on stored history entries. When the file already holds this many and a new product is
     * viewed, the last, oldest entry is overwritten instead of the list growing.
     */
    private static final int MAX_HISTORY = 15;

    private TextView tabProduct;
    private TextView tabDetail;
    private View swipeLeft;
    private View swipeRight;
    private LinearLayout colorLayout;
    private LinearLayout sizeLayout;
    private TextView colorText;
    private TextView sizeText;
    private RelativeLayout assuranceLayout;
    private RecyclerView safeRecycler;
    private NotifyingScrollView scrollView;
    private ScrollViewContainer scrollContainer;
    private String productId = "";
    /**
     * Read from the intent with a default of 0 and passed unchanged to ProductDetailStatus.
     */
    private int productType = 0;
    private ShareDialog2 specHelper;
    private TextView cartBadge;

    /**
     * The parsed state of the current product, shared by every handler on the page.
     * showProductDetail fills it field by field, initServerTime stores the clock offset in it, and
     * the share, buy, favorite and chat handlers read it later.
     */
    private ProductDetailBean productDetail;
    /**
     * Created anew each time showProductDetail runs. showBuyDialog and onStatusChanged dereference
     * it, so they rely on a detail having been shown first.
     */
    private ProductDetailStatus limitBuyController;
    /**
     * Optional "codeString" from the detail reply, passed to the share dialog. It stays null when
     * the key is absent.
     */
    private String productCode;
    /**
     * One inflated page per banner image, rebuilt by showBanner and served by ViewPagerAdapter.
     */
    private List<View> bannerViews;
    /**
     * Null until the detail page is first opened; initIntroPage creates it, and showProductTab
     * checks for null before using it.
     */
    private ProductDetailIntroFragment introFragment;

    /**
     * True when the detail reply came before the server time and was parked. The time callbacks
     * then post MSG_REFRESH_TIME to pendingHandler.
     */
    private boolean timeSyncPending;
    /**
     * Non-null only after a detail reply was parked. Its closure holds that reply until the time
     * request finishes.
     */
    private Handler pendingHandler;
    /**
     * Set when the time request fails, so a detail reply that arrives later is shown without
     * waiting for an offset.
     */
    private boolean timeSyncFailed;

    private TextView transitInfo = null;
    private TextView transitPath = null;

    private TextView productTitle = null;
    private TextView buyCartButton = null;
    /**
     * One row per product variant (id, color, size, numsAll, numsBuy, limit). It is built once in
     * showBuyDialog and then replaced by whatever ProductAttribDialog hands back, so the dialog
     * reopens with the earlier quantities.
     */
    private List<Map<String, String>> buyList = null;

    /**
     * The colors and sizes last chosen in the attribute dialog. Each new dialog gets them as its
     * starting selection, and the summary labels show them.
     */
    private List<String> specColors = new ArrayList<>();
    private List<String> specSizes = new ArrayList<>();
    /**
     * The lowest price from getMinPrice, kept as a string and sent in the goods link message when
     * chatting with the seller.
     */
    private String priceText = "";
    private String title = "";
    /**
     * URL of the first banner image, or empty when there are no images. It is used for the history
     * entry and the chat link.
     */
    private String productImage = "";

    /**
     * True when the buy-now button opened the chooser and false for the cart button. The
     * color/size row does not set it, so it keeps whichever value was set last.
     */
    private boolean buyFromSpec = false;
    /**
     * Set from outside through setQuickBuy and passed to the dialog's setLimitOverride. onCreate
     * resets it to false.
     */
    private boolean quickBuy;

    /**
     * Binds the static views and tab clicks, then fires the time request and the detail request
     * one after the other. Which reply arrives first decides whether the detail is shown at once
     * or parked (see loadProductDetail).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        instance = this;

        buyList = new ArrayList<Map<String, String>>();
        productDetail = new ProductDetailBean();
        productDetail.setProductId(productId);
        quickBuy = false;

        // 获取启动参数
        productId = getIntent().getStringExtra("id");
        // The type defaults to 0 when the extra is absent. The id is sent as "productId" in the
        // detail request and reused by the favorite, share, history and chat actions.
        productType = getIntent().getIntExtra("type", 0);

        showPage("");
        setTitleButton(null, null);
        findViewById(R.id.layProductDetail).setVisibility(View.VISIBLE);

        tabProduct = (TextView) findViewById(R.id.tab_product);
        tabDetail = (TextView) findViewById(R.id.tab_detail);
        swipeLeft = findViewById(R.id.tab_SwipeLeft);
        swipeRight = findViewById(R.id.tab_SwipeRight);
        colorLayout = (LinearLayout) findViewById(R.id.laySelColor);
        sizeLayout = (LinearLayout) findViewById(R.id.laySelSize);
        colorText = (TextView) findViewById(R.id.color);
        sizeText = (TextView) findViewById(R.id.size);
        assuranceLayout = (RelativeLayout) findViewById(R.id.layAssurance);
        safeRecycler = (RecyclerView) findViewById(R.id.recyclerViewSafe);
        scrollView = (NotifyingScrollView) findViewById(R.id.scrollView1);
        scrollContainer = (ScrollViewContainer) findViewById(R.id.scrollViewContainer);

        cartBadge = (TextView) findViewById(R.id.vShopCartNum);
        // Hidden until refreshCartNums reports a count above zero.
        cartBadge.setVisibility(View.GONE);
        productTitle = (TextView) findViewById(R.id.tvProductTitle);
        RelativeLayout titleLay = (RelativeLayout) findViewById(R.id.layTitle);
        // Tapping the title bar does the same as tapping the first tab: it scrolls back to the top
        // of the product page.
        titleLay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showProductTab();
            }
        });
        // The title bar's background fades in while the 360dp banner scrolls away.
        new DrawableFader(titleLay, titleLay.getBackground(), scrollView).setMaxScroll(CommonUtils.dpToPx(this, 360));

        buyCartButton = (TextView) findViewById(R.id.ivBuyList);
        // When not logged in, the login is started with REQUEST_CART_LOGIN, and onActivityResult
        // opens the cart once the login returns RESULT_OK.
        buyCartButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (!Constants.loginOk) {
                    Intent loginIntent = new Intent(ProductDetailFragmentActivity.this, LoginActivity.class);
                    startActivityForResult(loginIntent, REQUEST_CART_LOGIN);
                } else
                    openShoppingCart();
            }
        });

        this.tabProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProductTab();
            }
        });

        this.tabDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetailTab();
            }
        });

        // The time request goes out first, but the detail callback handles either order of
        // replies.
        initServerTime();
        loadProductDetail(false);
    }

    /**
     * Re-queries the cart count whenever the user comes back to this page, so cart changes made on
     * other screens show on the badge.
     */
    @Override
    protected void onRestart() {
        refreshCartNums();
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference so refreshCartCount is not used after this page is gone.
        if (instance != null) instance = null;
    }

    /**
     * Static hook that lets other screens refresh this page's badge. It dereferences instance
     * directly, so it relies on a detail page being alive.
     */
    public static void refreshCartCount() {
        instance.refreshCartNums();
    }

    /**
     * Requests "getProductDetail" with the user name and product id and ties the loading view to
     * layAll and layDispAll. bContactSeller is passed through to showProductDetail, so a chat
     * opened after a login starts only once the reloaded seller data is in place.
     */
    private void loadProductDetail(final boolean bContactSeller) {
        HandlerThread getProductDetailThread = new HandlerThread(this, true);

        final FrameLayout layAll = (FrameLayout) findViewById(R.id.layAll);
        final RelativeLayout layDispAll = (RelativeLayout) findViewById(R.id.layDispAll);
        getProductDetailThread.bindLoadingView(layAll, layDispAll);

        getProductDetailThread.setCallback(new HandlerThread.ResponseCallback() {

            @SuppressLint("HandlerLeak")
            @Override
            public void onSuccess(final JSONObject response) throws Exception {
                // Records one "ProductDetail" event with Baidu Mobile Stats for each detail reply
                // received.
                StatService.onEvent(ProductDetailFragmentActivity.this,
                        "ProductDetail", "", 1);

                // The detail is shown only after the server time offset is known, because the
                // limit-buy countdown below depends on it. An offset of exactly 0 is treated as
                // "not received yet", so the response is parked in a handler until initServerTime
                // signals MSG_REFRESH_TIME or the time request fails.
                if (productDetail.getOffsetTime() != 0 || timeSyncFailed) {
                    showProductDetail(response, bContactSeller);
                } else {
                    // 等待服务器时间返回后再显示
                    timeSyncPending = true;
                    // A Handler built with no arguments binds to the looper of the thread running
                    // onSuccess. The response and bContactSeller are captured by the closure, so
                    // the empty message only needs to carry the what code.
                    pendingHandler = new Handler() {

                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == MSG_REFRESH_TIME) {
                                try {
                                    // On this delayed path, exceptions from showProductDetail are
                                    // only printed. On the direct path they propagate out of
                                    // onSuccess to the HandlerThread.
                                    showProductDetail(response, bContactSeller);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    };
                }
            }

            @Override
            public void onFailure(int rc, int rsc, final String errMsg) {
                // Return code 2 shows the message and closes the page. Any other failure keeps the
                // page open and shows a long toast only when the message is not empty.
                if (rc == 2) {
                    CommonUtils.showToast(ProductDetailFragmentActivity.this,
                            errMsg);
                    finish();
                } else {
                    if (errMsg.length() > 0)
                        Toast.makeText(ProductDetailFragmentActivity.this, errMsg, Toast.LENGTH_LONG).show();
                }
            }
        });

        // If a put fails, the exception is printed and the request still goes out with the fields
        // added so far.
        JSONObject json = new JSONObject();
        try {
            json.put("userName", Constants.userName);
            json.put("productId", productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getProductDetailThread.requestWithLoading(true, "getProductDetail",
                json.toString());
    }

    private void initServerTime() {
        HandlerThread getServerTimeThread = new HandlerThread(this);
        getServerTimeThread.setCallback(new HandlerThread.ResponseCallback() {

            @Override
            public void onSuccess(JSONObject response) throws Exception {
                // If the reply has no "time" key, neither the offset nor the failure flag changes,
                // so a parked detail stays parked.
                JSONObject data = response.getJSONObject("returnData");
                if (data.has("time")) {
                    // Offset is the server "time" (seconds) in milliseconds minus local milliseconds.
                    // For example, server 1,000 and local 999,500 give 500. It is later passed to the limit-buy
                    // status so it can count against server time.
                    productDetail.setOffsetTime((data
                            .getLong("time")) * 1000 - (new Date()).getTime());
                    // Posts only when a detail reply is already parked. If the detail has not
                    // arrived yet, loadProductDetail sees the nonzero offset and shows it
                    // directly.
                    if (timeSyncPending) {
                        pendingHandler.sendEmptyMessage(MSG_REFRESH_TIME);
                    }
                }
            }

            @Override
            public void onFailure(int rc, int rsc, final String errMsg) {
                // The offset stays 0 on failure. A parked detail is released now, and any later
                // detail is shown at once, with the limit-buy status counting against the local
                // clock.
                timeSyncFailed = true;
                if (timeSyncPending) {
                    pendingHandler.sendEmptyMessage(MSG_REFRESH_TIME);
                }
            }
        });

        JSONObject json = new JSONObject();
        getServerTimeThread.request(false, "getServerTime", json.toString());
    }

    /**
     * Fills every section from returnData in a fixed order, because later steps read bean fields
     * set by earlier ones. setMapSeller comes before the seller offer requests and contactSeller,
     * setMapLimitBuy before the status controller, and setListSpec before the spec rows and the
     * share text. The method runs again after a chat login, so the view lists are cleared and the
     * click listeners replaced rather than added to. Missing required keys such as priceOld,
     * title, status, content or timeBegin throw JSONException out of the method.
     */
    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void showProductDetail(JSONObject response, boolean bContactSeller)
            throws Exception {
        JSONObject data = response.getJSONObject("returnData");

        if (data.toString().length() <= 0)
            return;

        // For example, priceType "0" with tier prices "12.5" and "10" gives "10.0". Any other
        // price type takes limitPrice instead.
        priceText = String.valueOf(getMinPrice(data));

        if (data.has("codeString"))
            productCode = data.getString("codeString");

        // The page-swipe listener is attached only here, so tab highlighting follows swipes only
        // after a detail has been shown.
        bindScrollListener();

        // The history entry saved near the end of this method uses this id.
        String oldProductId = productId;
        // 显示图片
        productDetail.setListImage(data);
        // showBanner also stores the first image in the bean, which is why getProductImage is read
        // only after this call.
        showBanner(productDetail.getListImage());
        productImage = productDetail.getProductImage();

        // 市场价
        TextView otherPrice = (TextView) findViewById(R.id.txtOtherPrice);
        // Shown with two decimals followed by the currency flag string, for example "99.9" becomes
        // "99.90" plus the flag.
        otherPrice.setTextColor(getResources().getColorStateList(R.color.black));
        otherPrice.setText(String.format("%.2f",
                CommonUtils.toDoubleOrZero(data.getString("priceOld")))
                + getString(R.string.RMB_CHINESE_Flag));
        String strPriceOld = data.getString("priceOld");

        productDetail.setPriceOld(strPriceOld);
        // 报价
        productDetail.setListPrice(data);

        // 标题
        title = data.getString("title");
        productDetail.setProductTitle(title);

        // 收藏
        productDetail.setbProductFavorited(data);
        // A false status marks a product that is no longer sold. It hides sharing below and later
        // disables the cart and buy controls.
        productDetail.setProductStatus(data.getBoolean("status"));
        // 产品信息
        productDetail.setMapTransit(data);

        productDetail.setListAttrib(data);

        // Opens the chooser with whatever buyFromSpec value was set last.
        findViewById(R.id.layColorSize).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chooseSpec();
            }
        });
        // 品类
        productDetail.setListSpec(data);

        // HTML KEY - CONTENT
        productDetail.setHtmlContent(data.getString("content"));
        // 显示标题
        productTitle.setText(title);

        // 收藏
        RelativeLayout layFavorite = (RelativeLayout) findViewById(R.id.layFavorite);
        ImageView ivFavorite = (ImageView) findViewById(R.id.ivFavorite);
        // fav
        if (productDetail.isbProductFavorited()) {
            ivFavorite.setImageResource(R.mipmap.product_collected_yes);
        } else {
            ivFavorite.setImageResource(R.mipmap.product_collected_no);
        }
        // When not logged in, the login is started with REQUEST_FAVORITE_LOGIN, and
        // onActivityResult runs the toggle after a successful login.
        layFavorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Constants.loginOk) {
                    Intent loginIntent = new Intent(ProductDetailFragmentActivity.this, LoginActivity.class);
                    startActivityForResult(loginIntent, REQUEST_FAVORITE_LOGIN);
                } else {
                    toggleFavorite(productId);
                }
            }
        });

        // 分享
        RelativeLayout layShare = (RelativeLayout) findViewById(R.id.layShare);
        // Sharing is hidden for products no longer sold. The listener below is still attached.
        if (!productDetail.getProductStatus()) {
            layShare.setVisibility(View.GONE);
        }

        layShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The price is worked out at tap time from the bean's price list. It is the lowest
                // tier price, or Double.MAX_VALUE if the list is empty, formatted with RMB_Money.
                List<Map<String, String>> listPrice = productDetail.getListPrice();
                double dMinPrice = Double.MAX_VALUE;
                for (int i = 0; i < listPrice.size(); i++) {
                    double dPrice = CommonUtils.toDoubleOrZero(listPrice.get(i).get("price"));
                    if (dPrice < dMinPrice)
                        dMinPrice = dPrice;
                }

                // Builds one "name：value" line per spec entry, for example "Weight：2kg\n", as the
                // share text.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < productDetail.getListSpec().size(); i++) {
                    sb.append(productDetail.getListSpec().get(i).get("name"));
                    sb.append("：");
                    sb.append(productDetail.getListSpec().get(i).get("value"));
                    sb.append("\n");
                }
                ShareDialog sd = new ShareDialog(ProductDetailFragmentActivity.this, productId, title,
                        String.format(getString(R.string.RMB_Money), dMinPrice),
                        productCode, sb.toString(), productDetail.getListImage());

                sd.show();
            }
        });

        // 规格
        LinearLayout layAttr = (LinearLayout) findViewById(R.id.layAttribList);
        // Cleared first so a reload does not duplicate the rows. Tapping the block opens
        // ProductParamDialog with the full spec list.
        layAttr.removeAllViews();
        layAttr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ProductParamDialog(ProductDetailFragmentActivity.this, productDetail.getListSpec()).show();
            }
        });
        for (int i = 0; i < productDetail.getListSpec().size(); i++) {
            View layItemSpec = LayoutInflater.from(this).inflate(R.layout.item_product_spec, null);
            TextView n1 = (TextView) layItemSpec.findViewById(R.id.tvInfo1);
            TextView n2 = (TextView) layItemSpec.findViewById(R.id.tvInfo2);
            n1.setText(productDetail.getListSpec().get(i).get("name"));
            n2.setText(productDetail.getListSpec().get(i).get("value"));
            layAttr.addView(layItemSpec);
        }

        // Must come before the seller offer requests and contactSeller, which read sellerId and
        // sellerLoginName from this map.
        productDetail.setMapSeller(data);

        // The three requests run in parallel. The favour and reduce callbacks both toggle the
        // shared vDivFavour divider, so its final visibility depends on which reply arrives last.
        refreshCartNums();
        showSafeguards(data);
        loadSellerFavours();
        loadSellerReduces();

        // When not logged in, the login is started with REQUEST_SERVICE_LOGIN. After a successful
        // login the whole detail is reloaded with the contact flag set, instead of opening the
        // chat directly.
        RelativeLayout layServiceIm = (RelativeLayout) findViewById(R.id.layServiceIm);
        layServiceIm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Constants.loginOk) {
                    Intent loginIntent = new Intent(ProductDetailFragmentActivity.this, LoginActivity.class);
                    startActivityForResult(loginIntent, REQUEST_SERVICE_LOGIN);
                } else
                    contactSeller();
            }
        });

        // Each optional field updates its label only when the key is present. Otherwise the label
        // keeps its layout text.
        if (data.has("weight"))
            ((TextView) findViewById(R.id.txtOtherWeight)).setText(data
                    .getString("weight"));

        if (data.has("moneyTransit"))
            ((TextView) findViewById(R.id.txtOtherTransit)).setText(data
                    .getString("moneyTransit"));

        if (data.has("numsBrower"))
            ((TextView) findViewById(R.id.txtOtherBrowers)).setText(data
                    .getString("numsBrower"));

        findViewById(R.id.layGoodsMix).setVisibility(View.GONE);

        // 规格更新
        TextView specs1 = (TextView) findViewById(R.id.tvColor);
        TextView specs2 = (TextView) findViewById(R.id.tvSize);

        // Every variant's color is joined with commas, but sizes come only from the first variant
        // whose sizeList is not empty, because sbSizes is no longer empty after that. For example,
        // [{red,[S,M]},{blue,[M,L]}] gives "颜色: red,blue" and "尺码: S,M".
        if (!data.has("attribList")) {
            specs1.setText("");
            specs2.setText("");
        } else {
            JSONArray attribList = (JSONArray) data.get("attribList");
            StringBuilder sbColors = new StringBuilder();
            StringBuilder sbSizes = new StringBuilder();
            for (int i = 0; i < attribList.length(); i++) {
                JSONObject attribItem = (JSONObject) attribList.get(i);
                sbColors.append(attribItem.getString("color"));
                sbColors.append(",");
                JSONArray sizeList = (JSONArray) attribItem.get("sizeList");
                if (sbSizes.length() <= 0) {
                    for (int j = 0; j < sizeList.length(); j++) {
                        JSONObject sizeItem = (JSONObject) sizeList.get(j);
                        sbSizes.append(sizeItem.getString("size"));
                        sbSizes.append(",");
                    }
                }
            }
            // Drops the trailing comma. An empty builder is kept as it is, leaving the label
            // prefix with nothing after it.
            StringBuilder strColors;
            if (sbColors.length() > 0)
                strColors = new StringBuilder(sbColors.substring(0, sbColors.length() - 1));
            else
                strColors = sbColors;
            StringBuilder strSizes;
            if (sbSizes.length() > 0)
                strSizes = new StringBuilder(sbSizes.substring(0, sbSizes.length() - 1));
            else
                strSizes = sbSizes;
            specs1.setText("颜色: " + strColors);
            specs2.setText("尺码: " + strSizes);
        }

        // 购物车
        TextView viewShoppingCart = (TextView) findViewById(R.id.btnShoppingCart);
        viewShoppingCart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Records which button opened the chooser. showBuyDialog passes the flag to
                // ProductAttribDialog.
                buyFromSpec = false;
                chooseSpec();
            }
        });
        // 立即购买
        Button btnProductBuy = (Button) findViewById(R.id.btnProductBuy);
        btnProductBuy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                buyFromSpec = true;
                chooseSpec();
            }
        });
        // A stopped product gets a hidden cart, a disabled spec row and a gray, disabled buy
        // button with the stop-sell text. The else branch restores all of these, so a reload after
        // a status change updates the buttons in both directions.
        if (!data.getBoolean("status")) {
            findViewById(R.id.viewShoppingCart).setVisibility(View.GONE);
            viewShoppingCart.setVisibility(View.GONE);
            findViewById(R.id.layColorSize).setEnabled(false);

            btnProductBuy.setText(R.string.ProductDetail_StopSellHint);
            btnProductBuy.setBackgroundColor(getResources().getColor(R.color.colorGrayLine));
            btnProductBuy.setEnabled(false);
        } else {
            findViewById(R.id.viewShoppingCart).setVisibility(View.VISIBLE);
            viewShoppingCart.setVisibility(View.VISIBLE);
            findViewById(R.id.layColorSize).setEnabled(true);

            btnProductBuy.setText(R.string.ProductBuy_BuyNow);
            btnProductBuy.setBackgroundColor(getResources().getColor(R.color.colorMain));
            btnProductBuy.setEnabled(true);
        }


        // 限量购信息
        productDetail.setMapLimitBuy(data);

        // 限量购初始化
        limitBuyController = new ProductDetailStatus(this, productType, R.id.layContainer, viewShoppingCart, btnProductBuy);
        limitBuyController.updateStatus("", "", 0, 0);

        if (!data.getString("timeBegin").equals("")) {
            limitBuyController.updateStatus(
                    productDetail.getMapLimitBuy().get("timeBegin"),
                    productDetail.getMapLimitBuy().get("timeEnd"),
                    productDetail.getOffsetTime(),
                    CommonUtils.toIntOrZero(productDetail.getMapLimitBuy().get(
                            "limitBuyNums")));
        }

        // When the activity is already finishing, the status fragment, the button setup, the
        // history write and the chat are all skipped.
        if (isFinishing())
            return;

        limitBuyController.showStatusFragment();
        limitBuyController.setupActionButton();

        // Every successful show moves this product to the front of the stored browse history.
        if (oldProductId.length() > 0)
            saveBrowseHistory(oldProductId, title, productImage, strPriceOld);

        // The chat opens last, so the seller map, title, image and price it sends are already set.
        if (bContactSeller)
            contactSeller();
    }
    /**
     * 加载保证
     *
     * @param data 服务器返回的数据
     */
    @SuppressWarnings("Convert2Lambda")
    private void showSafeguards(final JSONObject data) {
        List<Map<String, String>> safeList = new ArrayList<Map<String,String>>();

        JSONArray safeguardList;
        try {
            safeguardList = data.getJSONArray("safeguardList");
            if (safeguardList.length() > 0) {
                for (int i = 0; i < safeguardList.length(); i++) {
                    JSONObject safeguardItem = (JSONObject) safeguardList.opt(i);
                    Map<String, String> itemMap = new HashMap<>();
                    itemMap.put("id", safeguardItem.getString("id"));
                    itemMap.put("title", safeguardItem.getString("title"));
                    itemMap.put("description", safeguardItem.getString("description"));

                    safeList.add(itemMap);
                }

                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                safeRecycler.setLayoutManager(layoutManager);

                final List<Map<String, String>> safeguards = safeList;
                AssureAdapter assureAdapter = new AssureAdapter(this, safeguards,1);
                safeRecycler.setAdapter(assureAdapter);
                // Freezing keeps the strip fixed, so the full list is reached through the dialog
                // opened by the block's click listener.
                safeRecycler.setLayoutFrozen(true);

                assuranceLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AssureDialog dlg = new AssureDialog(ProductDetailFragmentActivity.this, safeguards);
                        dlg.show();
                    }
                });
            } else {
                assuranceLayout.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when sellerLoginName is empty. Otherwise it opens a private chat with the
     * seller, then caches the seller's name and portrait in UserInfoManager and the RongIM user
     * cache so the chat can show them. Finally it inserts a GoodsLinkMessage with this product's
     * id, image, title and priceText into that conversation. It relies on the seller map set by
     * showProductDetail.
     */
    protected void contactSeller() {
        String sellerId = productDetail.getMapSeller().get("sellerLoginName");
        String sellerName = productDetail.getMapSeller().get("sellerName");

        if (sellerId.length() > 0) {
            String sellerImage = productDetail.getMapSeller().get("sellerImage");

            RongIM.getInstance().startPrivateChat(this, sellerId, sellerName);

            // 缓存用户信息
            UserInfoEntity sellerInfo = new UserInfoEntity();
            sellerInfo.setUserId(sellerId);
            sellerInfo.setName(sellerName);
            sellerInfo.setPortraitUri(sellerImage);
            if (UserInfoManager.getInstance() != null)
                UserInfoManager.getInstance().saveUser(sellerInfo);

            UserInfo uiTarget = new UserInfo(sellerId, sellerName, Uri.parse(sellerImage));
            RongIM.getInstance().refreshUserInfoCache(uiTarget);
            // 插入商品链接消息
            GoodsLinkMessage goodsMsg = new GoodsLinkMessage(sellerId, productId, productImage, title, priceText);
            if (RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null) {
                RongIMClient.getInstance().insertMessage(Conversation.ConversationType.PRIVATE,
                        sellerId, Constants.userName, goodsMsg, null);
            }
        }
    }

    /**
     * Moves productId to the front of the stored history and rewrites the whole file. Entries are
     * shifted by copying field values between the existing maps. The local buyList shadows the
     * field of the same name, which this method does not touch.
     */
    public void saveBrowseHistory(String productId, String title, String image, String price) {
        List<Map<String, String>> buyList = readBrowseHistory(HISTORY_FILE);
        boolean bFound = false;
        int i;
        for (i = 0; i < buyList.size(); i++) {
            if (buyList.get(i).get("id").equals(productId)) {
                bFound = true;
                break;
            }
        }
        // When the product is not found, i points at the last entry, which the shift below
        // overwrites. Below the cap, that entry is first copied to a new slot at the end. For
        // example, [A,B,C] viewing D gives [A,B,C,C] and then [D,A,B,C]. With 15 entries nothing
        // is copied, so the last entry is lost.
        if (!bFound)
            i = buyList.size() - 1;

        if (!bFound && buyList.size() > 0 && buyList.size() < MAX_HISTORY) {
            Map<String, String> buyItem1 = new HashMap<String, String>();
            buyItem1.put("id", buyList.get(i).get("id"));
            buyItem1.put("title", buyList.get(i).get("title"));
            buyItem1.put("image", buyList.get(i).get("image"));
            buyItem1.put("price", buyList.get(i).get("price"));
            buyList.add(buyItem1);
        }
        // 将记录后移一位，最新浏览的放在首位
        while (i > 0) {
            // Each slot from i down to 1 takes its predecessor's fields. When the product is found
            // at i, this closes the gap it leaves: [A,B,C] viewing B gives i=1, slot 1 becomes A,
            // and slot 0 is rewritten as B, so the result is [B,A,C].
            buyList.get(i).put("id", buyList.get(i - 1).get("id"));
            buyList.get(i).put("title", buyList.get(i - 1).get("title"));
            buyList.get(i).put("image", buyList.get(i - 1).get("image"));
            buyList.get(i).put("price", buyList.get(i - 1).get("price"));
            i--;
        }

        // With an empty history, i is -1, so nothing was copied or shifted and the first entry is
        // added here.
        if (buyList.size() <= 0) {
            Map<String, String> buyItem1 = new HashMap<String, String>();
            buyItem1.put("id", productId);
            buyItem1.put("title", title);
            buyItem1.put("image", image);
            buyItem1.put("price", price);
            buyList.add(buyItem1);
        } else {
            buyList.get(0).put("id", productId);
            buyList.get(0).put("title", title);
            buyList.get(0).put("image", image);
            buyList.get(0).put("price", price);
        }

        // The JSON is built by hand with every value URL-encoded, so quotes or backslashes in
        // titles cannot break the string. readBrowseHistory decodes them again.
        StringBuilder writeBuilder = new StringBuilder();
        writeBuilder.append("{\"productList\":[");

        for (i = 0; i < buyList.size(); i++) {
            try {
                writeBuilder.append("{\"id\":\"");
                writeBuilder.append(URLEncoder.encode(buyList.get(i).get("id"), "UTF-8"));
                writeBuilder.append("\",\"title\":\"");
                writeBuilder.append(URLEncoder.encode(buyList.get(i).get("title"), "UTF-8"));
                writeBuilder.append("\",\"image\":\"");
                writeBuilder.append(URLEncoder.encode(buyList.get(i).get("image"), "UTF-8"));
                writeBuilder.append("\",\"price\":\"");
                writeBuilder.append(URLEncoder.encode(buyList.get(i).get("price"), "UTF-8"));
                writeBuilder.append("\"}");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (i < buyList.size() - 1)
                writeBuilder.append(",");
        }
        writeBuilder.append("]}");
        CommonUtils.writeInternalFile(this, HISTORY_FILE, writeBuilder.toString());
    }

    /**
     * Any failure, such as a missing file, invalid JSON or a missing field, is printed and returns
     * the entries parsed so far, possibly none. saveBrowseHistory then builds on that list.
     */
    private List<Map<String, String>> readBrowseHistory(String strName) {
        List<Map<String, String>> buyList = new ArrayList<>();

        String strData = CommonUtils.readInternalFile(this, strName);
        try {
            JSONObject json = new JSONObject(strData);
            if (json.getString("productList").length() > 0) {
                JSONArray productList = json.getJSONArray("productList");
                for (int i = 0; i < productList.length(); i++) {
                    JSONObject productItem = (JSONObject) productList.opt(i);
                    Map<String, String> buyItem = new HashMap<>();

                    buyItem.put("id", URLDecoder.decode(productItem.getString("id"), "UTF-8"));

                    buyItem.put("title", URLDecoder.decode(productItem.getString("title"), "UTF-8"));
                    buyItem.put("image", URLDecoder.decode(productItem.getString("image"), "UTF-8"));
                    buyItem.put("price", URLDecoder.decode(productItem.getString("price"), "UTF-8"));

                    buyList.add(buyItem);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return buyList;
    }

    /************************************************************
     * 商家优惠
     ***********************************************************/
    // 优惠
    private void loadSellerFavours() {
        // Requests "getSellerFavourList" with the user name and the seller's id. The reply goes
        // into the bean, which then drives a short inline list plus a dialog with every entry.
        HandlerThread htReduceAll = new HandlerThread(this, true);
        htReduceAll.setCallback(new HandlerThread.ResponseCallback() {

            @Override
            public void onSuccess(final JSONObject result) throws Exception {
                JSONObject returnData = result.getJSONObject("returnData");
                productDetail.setListFavour(returnData);
                if (productDetail.getListFavour().size() > 0) {
                    findViewById(R.id.layFavour).setVisibility(View.VISIBLE);
                    LinearLayout layReduceList = (LinearLayout) findViewById(R.id.layFavourList);
                    layReduceList.removeAllViews();
                    // Shows at most three entries inline, each built from ShoppingCart_FavourTitle
                    // with mnyLimit and mnyFavour. For example, five favours give three lines, and
                    // the dialog opened by tapping lists all five.
                    for (int i = 0; i < Math.min(3, productDetail.getListFavour()
                            .size()); i++) {
                        TextView textReduce = new TextView(ProductDetailFragmentActivity.this);

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);

                        lp.setMargins(CommonUtils.dpToPx(ProductDetailFragmentActivity.this, 23), 0, 0, 0);
                        lp.gravity = Gravity.CENTER_VERTICAL;

                        textReduce.setLayoutParams(lp);
                        textReduce.setTextColor(getResources().getColor(R.color.clColor333));
                        textReduce.setTextSize(12f);
                        textReduce.setText(String.format(
                                getString(R.string.ShoppingCart_FavourTitle), productDetail
                                        .getListFavour().get(i).get("mnyLimit"),
                                productDetail.getListFavour().get(i).get("mnyFavour")));
                        layReduceList.addView(textReduce);
                    }

                    findViewById(R.id.layFavour).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            SellerFavourDialog dlg = new SellerFavourDialog(
                                    ProductDetailFragmentActivity.this, productDetail
                                    .getListFavour());
                            dlg.show();
                        }
                    });
                    findViewById(R.id.vDivFavour).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.layFavour).setVisibility(View.GONE);
                    findViewById(R.id.vDivFavour).setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int rc, int rsc, final String errMsg) {
                if (errMsg.length() > 0)
                    Toast.makeText(ProductDetailFragmentActivity.this,
                            errMsg, Toast.LENGTH_LONG).show();
                // On failure this hides the favour block and the reduce divider, vDivReduceAll.
                findViewById(R.id.layFavour).setVisibility(View.GONE);
                findViewById(R.id.vDivReduceAll).setVisibility(View.GONE);
            }
        });

        JSONObject json = new JSONObject();
        try {
            json.put("userName", Constants.userName);
            // sellerId comes from the seller map set by showProductDetail before this call.
            json.put("sellerId", productDetail.getMapSeller().get("sellerId"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        htReduceAll.request(false, "getSellerFavourList", json.toString());
    }

    /**
     * Requests "getSellerReduceList" with only the seller id. Each entry keeps its money fields,
     * and its begin and end timestamps are formatted with CommonUtils.formatTimestamp. The first
     * rows are shown inline, with a dialog for the full list.
     */
    private void loadSellerReduces() {
        HandlerThread htReduceAll = new HandlerThread(this, true);
        htReduceAll.setCallback(new HandlerThread.ResponseCallback() {

            @Override
            public void onSuccess(final JSONObject result) throws Exception {
                JSONObject returnData = result.getJSONObject("returnData");

                // A reply without reduceList throws JSONException out of onSuccess before any view
                // changes.
                JSONArray reduceList = returnData.getJSONArray("reduceList");
                if (reduceList.length() > 0) {
                    LinearLayout layReduceList = (LinearLayout) findViewById(R.id.layReduceMain);
                    ImageView ivArrow = (ImageView) findViewById(R.id.ivArrowReduce);

                    findViewById(R.id.vDivReduceAll).setVisibility(View.VISIBLE);
                    // 优惠列表
                    LinearLayout layReduceAll = (LinearLayout) findViewById(R.id.layReduceAll);

                    final List<Map<String, String>> reduces = new ArrayList<>();
                    for (int i = 0; i < reduceList.length(); i++) {
                        JSONObject jsReduce = (JSONObject) reduceList.get(i);
                        Map<String, String> reduce = new HashMap<>();
                        reduce.put("mnyLimit", jsReduce
                                .getString("mnyLimit"));
                        reduce.put("mnyFavour", jsReduce
                                .getString("mnyFavour"));
                        reduce.put("timeEnd", CommonUtils.formatTimestamp(reduceList.getJSONObject(i).getLong("timeEnd")));
                        reduce.put("timeBegin", CommonUtils.formatTimestamp(reduceList.getJSONObject(i).getLong("timeBegin")));
                        reduces.add(reduce);
                    }

                    // Caps the inline rows at two: one entry gives 1 row, two give 2, five give 2
                    // plus the arrow.
                    int countTemp = reduces.size();
                    if (countTemp >= 2) {
                        countTemp = 2;
                    } else {
                        countTemp = reduces.size();
                    }

                    layReduceList.removeAllViews();
                    for (int i = 0; i < countTemp; i++) {
                        addReduceRow(layReduceList, reduces.get(i).get("mnyLimit"), reduces.get(i).get("mnyFavour"));
                    }

                    // The arrow and the dialog listener are added only when more than two entries
                    // exist.
                    if (reduces.size() > 2) {
                        ivArrow.setVisibility(View.VISIBLE);
                        layReduceAll.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ReduceDialog dlg = new ReduceDialog(ProductDetailFragmentActivity.this, reduces);
                                dlg.show();
                            }
                        });
                    }

                    findViewById(R.id.layReduceAll).setVisibility(View.VISIBLE);
                    findViewById(R.id.vDivFavour).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.layReduceAll).setVisibility(View.GONE);
                    findViewById(R.id.vDivFavour).setVisibility(View.GONE);
                    findViewById(R.id.vDivReduceAll).setVisibility(View.GONE);
                }
            }

            // Each row is full width with a 5dp bottom margin, and its text is
            // productDetail_reduce_info filled with the threshold and the discount.
            private void addReduceRow(LinearLayout layReduceList,
                    String mnyLimit, String mnyFavour) {
                // 加入底列表
                TextView textReduce = new TextView(ProductDetailFragmentActivity.this);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                lp.setMargins(0, 0, 0, CommonUtils.dpToPx(
                        ProductDetailFragmentActivity.this, 5));
                textReduce.setLayoutParams(lp);
                textReduce.setTextColor(getResources().getColor(
                        R.color.clColor333));
                textReduce.setTextSize(12f);
                textReduce.setText(getString(
                        R.string.productDetail_reduce_info, mnyLimit,
                        mnyFavour));
                layReduceList.addView(textReduce);
            }

            @Override
            public void onFailure(int rc, int rsc, final String errMsg) {
                if (errMsg.length() > 0)
                    Toast.makeText(ProductDetailFragmentActivity.this,
                            errMsg, Toast.LENGTH_LONG).show();
                // On failure this hides the reduce block and vDivFavour but leaves vDivReduceAll
                // unchanged.
                findViewById(R.id.layReduceAll).setVisibility(View.GONE);
                findViewById(R.id.vDivFavour).setVisibility(View.GONE);
            }
        });

        JSONObject json = new JSONObject();
        try {
            json.put("sellerId", productDetail.getMapSeller().get("sellerId"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        htReduceAll.request(false, "getSellerReduceList", json.toString());
    }

    // 搜藏产品
    @SuppressWarnings("Convert2Lambda")
    public void toggleFavorite(String productId) {
        // Sends delFavProduct or addFavProduct depending on the current flag. The flag and the
        // icon flip only in onSuccess, so a failed request leaves both as they were. The channel
        // from the BaiduMobAd_CHANNEL meta-data is sent only when adding.
        HandlerThread favThread = new HandlerThread(this, true);
        favThread.setCallback(new HandlerThread.ResponseCallback() {

            @Override
            public void onSuccess(JSONObject result) {
                ImageView ivFavorite = (ImageView) findViewById(R.id.ivFavorite);
                // The icon and the toast are chosen from the state before the flip, which is
                // stored on the last line of onSuccess.
                if (productDetail.isbProductFavorited()) {
                    ivFavorite.setImageResource(R.mipmap.product_collected_no);
                    CommonUtils.showToast(ProductDetailFragmentActivity.this, getString(R.string.ProductDetail_FavoriteDelOkHint));
                } else {
                    ivFavorite.setImageResource(R.mipmap.product_collected_yes);
                    CommonUtils.showToast(ProductDetailFragmentActivity.this, getString(R.string.ProductDetail_FavoriteAddOkHint));
                }
                productDetail.setProductFavorited(!productDetail.isbProductFavorited());
            }

            @Override
            public void onFailure(int rc, int rsc, final String errMsg) {
                // For return code 2, the message is prefixed with the add-failed or delete-failed
                // hint that matches the action attempted.
                if (rc == 2) {
                    if (productDetail.isbProductFavorited()) {
                        CommonUtils.showToast(ProductDetailFragmentActivity.this, getString(R.string.ProductDetail_FavoriteDelFailHint) + errMsg);
                    } else {
                        CommonUtils.showToast(ProductDetailFragmentActivity.this, getString(R.string.ProductDetail_FavoriteAddFailHint) + errMsg);
                    }
                } else {
                    if (errMsg.length() > 0)
                        Toast.makeText(ProductDetailFragmentActivity.this, errMsg, Toast.LENGTH_LONG).show();
                }
            }
        });

        JSONObject json = new JSONObject();
        try {
            json.put("userKey", Constants.userToken);
            JSONArray products = new JSONArray();
            products.put(productId);
            json.put("productList", products);
            if(!productDetail.isbProductFavorited()){
                json.put("channel",CommonUtils.getMetaDataString(this,"BaiduMobAd_CHANNEL"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (productDetail.isbProductFavorited()) {
            favThread.request(true, "delFavProduct", json.toString());
        } else {
            favThread.request(true, "addFavProduct", json.toString());
        }
    }

    /**
     * Lets ProductAttribDialog hand back its edited buy list. showBuyDialog stores it in the
     * buyList field.
     */
    public interface OnBuyListChangedListener {
        void onBuyListChanged(List<Map<String, String>> buyList);
    }

    /**
     * Lets ProductAttribDialog report the chosen colors and sizes, which drive the summary labels.
     */
    public interface OnSpecSelectedListener {
        void onSpecSelected(List<String> specColors, List<String> specSizes);
    }

    /**
     * 选择产品规格
     */
    public void chooseSpec() {
        // A product with no variants only gets an error alert, with no login prompt. Otherwise a
        // logged-out user goes to the login with REQUEST_BUY_LOGIN, and onActivityResult opens the
        // dialog after it.
        if (productDetail.getListAttrib().size() <= 0) {
            MyAlertDialog.Builder mbConfirm = new MyAlertDialog.Builder(this);
            mbConfirm.setTitle(getString(R.string.Alert_Error));
            mbConfirm.setMessage(getString(R.string.ProductDetail_BuyNoAttrib));
            mbConfirm.setPositiveButton(getString(R.string.Alert_Ok), (DialogInterface.OnClickListener) null);
            mbConfirm.setCancelable(false);
            mbConfirm.show();
        } else {
            if (!Constants.loginOk) {
                Intent loginIntent = new Intent(this, LoginActivity.class);
                startActivityForResult(loginIntent, REQUEST_BUY_LOGIN);
            } else {
                showBuyDialog();
            }
        }
    }

    /**
     * 打开购物车
     */
    private void openShoppingCart() {
        Intent shoppingCartIntent = new Intent(this, ShoppingCartActivity.class);
        // The cart activity is started with the extra "noHome" set to 1.
        shoppingCartIntent.putExtra("noHome", 1);
        startActivity(shoppingCartIntent);
    }


    @SuppressWarnings("Convert2Lambda")
    private void showBuyDialog() {
        // Status 3 from limitBuyController selects the limit-buy branch: one price tier from
        // limitBeginNums to limitBuyNums at limitPrice, with stock capped at the limit. Any other
        // status uses the normal tiers and stock.
        List<Map<String, String>> priceMapList = new ArrayList<>();
        List<Map<String, String>> attrMapList = new ArrayList<>();
        if (limitBuyController.getStatus() == 3) {
            // 限量购产品
            Map<String, String> limitMap = new HashMap<>();
            limitMap.put("min", productDetail.getMapLimitBuy().get(
                    "limitBeginNums"));
            limitMap.put("max", productDetail.getMapLimitBuy().get(
                    "limitBuyNums"));
            limitMap.put("price", productDetail.getMapLimitBuy()
                    .get("limitPrice"));
            priceMapList.add(limitMap);

            // addAll copies references, so the cap below writes into the bean's own variant maps.
            // For example, nums "50" with limit "5" becomes "5", while "3" stays "3".
            attrMapList.addAll(productDetail.getListAttrib());
            for (Map<String, String> attrTemp : attrMapList) {
                if (CommonUtils.toIntOrZero(attrTemp.get("nums")) >= CommonUtils
                        .toIntOrZero(productDetail.getMapLimitBuy().get(
                                "limitBuyNums")
                                + "")) {
                    attrTemp.put("nums", productDetail.getMapLimitBuy().get(
                            "limitBuyNums")
                            + "");
                }
            }
        } else {
            // 其他产品
            priceMapList.addAll(productDetail.getListPrice());
            attrMapList.addAll(productDetail.getListAttrib());
        }
        // 初始化购买列表
        if (buyList.size() <= 0) {
            // Built only while buyList is empty: one row per variant, with numsBuy "0", numsAll
            // from stock and limit from limitBuyNums. Later calls reuse the rows the dialog
            // returned, so choices carry over between openings.
            for (int i = 0; i < attrMapList.size(); i++) {
                Map<String, String> specMap = new HashMap<>();
                specMap.put("id", attrMapList.get(i).get("id"));
                specMap.put("color", attrMapList.get(i).get("color"));
                specMap.put("size", attrMapList.get(i).get("size"));
                specMap.put("numsAll", attrMapList.get(i).get("nums"));
                specMap.put("numsBuy", "0");
                specMap.put("limit", productDetail.getMapLimitBuy().get("limitBuyNums"));
                buyList.add(specMap);
            }
        }

        ProductDetailFragmentActivity.OnBuyListChangedListener buyListener = new OnBuyListChangedListener() {

            @Override
            public void onBuyListChanged(List<Map<String, String>> buyList) {
                // Keeps the dialog's list so the next showBuyDialog passes it back in.
                ProductDetailFragmentActivity.this.buyList = buyList;
            }
        };

        ProductDetailFragmentActivity.OnSpecSelectedListener selectListener = new OnSpecSelectedListener() {

            @Override
            public void onSpecSelected(List<String> specColors, List<String> specSizes) {
                ProductDetailFragmentActivity.this.specColors = specColors;
                ProductDetailFragmentActivity.this.specSizes = specSizes;

                // An empty color choice hides both labels. Otherwise each list's toString, such as
                // "[red, blue]", is trimmed to "red, blue".
                if (specColors.size() > 0) {
                    // 规格标签设置
                    sizeLayout.setVisibility(View.VISIBLE);
                    colorLayout.setVisibility(View.VISIBLE);

                    String strColor = extractBetween(specColors.toString(), "[", "]");
                    String strSize = extractBetween(specSizes.toString(), "[", "]");
                    colorText.setText(strColor);
                    sizeText.setText(strSize);
                } else {
                    sizeLayout.setVisibility(View.GONE);
                    colorLayout.setVisibility(View.GONE);
                }
            }
        };

        // The dialog gets the product id, the buyFromSpec flag, the shared buyList, both listeners
        // and the last choices. Its point callback starts the cart animation from the point it
        // reports.
        ProductAttribDialog dlg = new ProductAttribDialog(this, productId,
                buyFromSpec, buyList, buyListener, new ProductAttribDialog.PointCallback() {
            @Override
            public void onPointReady(Point point) {
                playCartAnimation(point);
            }
        }, selectListener, specColors, specSizes, 0);

        // quickBuy is passed as the dialog's limit override.
        dlg.setLimitOverride(quickBuy);
        dlg.show();
    }

    /**
     * 产品详情购物车动画部分
     */
    private void playCartAnimation(Point point) {
        // A main ball flies from the given point to the cart icon, offset by 15dp across and 12dp
        // down. When it ends, five small balls start 20dp across and 15dp down from the icon's
        // corner and fly to x offsets of -28, -33, -25, +25 and +35 dp, landing 0 to 9 dp lower.
        // All of them are added to the window's decor view so they draw over the whole layout.
        ShoppingCartAnimationView cartAnim = new ShoppingCartAnimationView(this,
                12, 1100, 100, new ShoppingCartAnimationView.AnimationEndListener() {

            @Override
            public void onFinished() {
                int[] cartLocation = new int[2];
                int[] targetPoints = {0, 0, 0, 0, 0};

                buyCartButton.getLocationInWindow(cartLocation);
                cartLocation[0] += CommonUtils.dpToPx(ProductDetailFragmentActivity.this, 20);
                cartLocation[1] += CommonUtils.dpToPx(ProductDetailFragmentActivity.this, 15);

                targetPoints[0] = cartLocation[0] - CommonUtils.dpToPx(ProductDetailFragmentActivity.this, 28);
                targetPoints[1] = cartLocation[0] - CommonUtils.dpToPx(ProductDetailFragmentActivity.this, 33);
                targetPoints[2] = cartLocation[0] - CommonUtils.dpToPx(ProductDetailFragmentActivity.this, 25);
                targetPoints[3] = cartLocation[0] + CommonUtils.dpToPx(ProductDetailFragmentActivity.this, 25);
                targetPoints[4] = cartLocation[0] + CommonUtils.dpToPx(ProductDetailFragmentActivity.this, 35);

                for (int i = 0; i < 5; i++) {
                    ShoppingCartAnimationView flyBall = new ShoppingCartAnimationView(
                            ProductDetailFragmentActivity.this, 4, (int) (Math.random() * 200) + 800, 50, null);

                    flyBall.setStartPosition(new Point(cartLocation[0], cartLocation[1]));
                    int newY = cartLocation[1]
                            + CommonUtils.dpToPx(ProductDetailFragmentActivity.this, (int) (Math.random() * 10));
                    flyBall.setEndPosition(new Point(targetPoints[i], newY));

                    // 将小球加到当前Activity根视图中
                    ViewGroup anim_mask_layout = (ViewGroup) getWindow()
                            .getDecorView();
                    anim_mask_layout.addView(flyBall);
                    flyBall.runFlyAnimation();
                }
            }
        });

        cartAnim.setStartPosition(point);

        int[] endLocation = new int[2];

        buyCartButton.getLocationInWindow(endLocation);

        endLocation[0] += CommonUtils.dpToPx(this, 15);
        endLocation[1] += CommonUtils.dpToPx(this, 12);

        cartAnim.setEndPosition(new Point(endLocation[0], endLocation[1]));

        // 将动画图层加到当前Activity根视图中
        ViewGroup animMaskLayout = (ViewGroup) getWindow().getDecorView();
        animMaskLayout.addView(cartAnim);
        cartAnim.runFlyAnimation();
    }

    /**
     * 提取两个标记之间的字符串
     *
     * @param str    源字符串
     * @param strBef 起始标记
     * @param strEnd 结束标记
     * @return 标记之间的内容
     */
    public String extractBetween(String str, String strBef, String strEnd) {
        // Uses the first occurrence of each marker and returns "" when either is missing. The end
        // marker must come after the first start marker, or substring throws. For example, "[a,
        // b]" with "[" and "]" gives "a, b".
        if (!str.contains(strBef)) {
            return "";
        } else if (!str.contains(strEnd)) {
            return "";
        } else {
            return str.substring(str.indexOf(strBef) + strBef.length(),
                    str.indexOf(strEnd));
        }

    }


    /**
     * 重置标签颜色
     */
    void resetTabColors() {
        // Clears both highlights so onReachEnd can then mark only the detail tab.
        swipeLeft.setVisibility(View.INVISIBLE);
        swipeRight.setVisibility(View.INVISIBLE);
        tabProduct.setTextColor(getResources().getColor(R.color.clColor333));
        tabDetail.setTextColor(getResources().getColor(R.color.clColor333));
    }

    /**
     * 设置滚动容器的翻页回调
     */
    @SuppressWarnings("Convert2Lambda")
    private void bindScrollListener() {
        // onReachEnd highlights the detail tab and builds the intro page on first use.
        // onPageChanged treats page 0 as the product tab and any other page as the detail tab.
        scrollContainer
                .setListener(new ScrollViewContainer.PageListener() {

                    @Override
                    public void onReachEnd() {
                        resetTabColors();
                        tabDetail.setTextColor(getResources().getColor(R.color.colorMain));
                        swipeRight.setVisibility(View.VISIBLE);
                        // first time load the intro page
                        if (scrollContainer.getTag() == null) {
                            // A null container tag means the intro page has not been built yet.
                            // initIntroPage sets the tag, so the page is built only once.
                            initIntroPage();
                        }
                    }

                    @Override
                    public void onPageChanged(int page) {
                        updateTabColors(page == 0);
                    }
                });
    }

    /**
     * Scrolls the intro page to the top if it exists, then the outer scroll view, then switches
     * the container to page 0.
     */
    private void showProductTab() {
        updateTabColors(true);
        if (introFragment != null) {
            introFragment.scrollToTop();
        }
        scrollView.fullScroll(View.FOCUS_UP);
        scrollContainer.setCurrentPageIndex(0);
    }

    /**
     * Builds the intro page first so page 1 has content before the switch.
     */
    private void showDetailTab() {
        // first time load the intro page
        if (scrollContainer.getTag() == null) {
            initIntroPage();
        }
        updateTabColors(false);
        scrollView.fullScroll(View.FOCUS_DOWN);
        scrollContainer.setCurrentPageIndex(1);
    }

    /**
     * 根据页面状态聚焦在标签上
     */
    private void updateTabColors(boolean forTab1) {
        // true highlights the product tab with the left indicator; false highlights the detail tab
        // with the right indicator.
        tabProduct.setTextColor(forTab1 ? getResources().getColor(R.color.colorMain) : getResources().getColor(R.color.clColor333));
        tabDetail.setTextColor(forTab1 ? getResources().getColor(R.color.clColor333) : getResources().getColor(R.color.colorMain));
        swipeRight.setVisibility(forTab1 ? View.INVISIBLE : View.VISIBLE);
        swipeLeft.setVisibility(forTab1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 在该滚动容器内部初始化详情页
     */
    private void initIntroPage() {
        // The pager is set to wrap its content. The fragment gets the HTML content stored in the
        // bean at this moment, and because the tag then blocks rebuilding, a later reload does not
        // update it. The adapter instance is not kept.
        NoScrollViewPager vpager = (NoScrollViewPager) findViewById(R.id.viewpager1);

        vpager.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        introFragment = new ProductDetailIntroFragment();
        introFragment.setHtmlContent(productDetail.getHtmlContent());
        introFragment.setScrollContainer(scrollContainer);

        List frags = new ArrayList<>();
        frags.add(introFragment);
        new FragmentViewPagerAdapter(getSupportFragmentManager(), vpager, frags);

        // Marks the intro page as built for the null checks in bindScrollListener and
        // showDetailTab.
        scrollContainer.setTag(1);
    }

    /**
     * 更新购车物物品Nums
     */
    @SuppressWarnings("Convert2Lambda")
    public void refreshCartNums() {
        // When logged out, no request is sent and the badge keeps its current state.
        if (!Constants.loginOk)
            return;

        HandlerThread sct = new HandlerThread(this);
        sct.setCallback(new HandlerThread.ResponseCallback() {

            @SuppressLint("SetTextI18n")
            @Override
            public void onSuccess(JSONObject result) throws Exception {
                JSONObject data = result.getJSONObject("returnData");
                if (data.has("nums")) {
                    int nums = data.getInt("nums");
                    // For example, 5 shows "5", 120 shows "99+", and 0 hides the badge. A reply
                    // without "nums" leaves the badge unchanged, and failures are ignored.
                    if (nums > 0) {
                        cartBadge.setVisibility(View.VISIBLE);
                        cartBadge.setBackground(getResources().getDrawable(R.drawable.bg_message_round));
                        if (nums > 99) {
                            cartBadge.setText("99+");
                        } else {
                            cartBadge.setText("" + nums);
                        }
                    } else {
                        cartBadge.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(int rc, int rsc, String errMsg) {
            }
        });

        JSONObject json = new JSONObject();

        try {
            json.put("userKey", Constants.userToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sct.request(false, "getShoppingCartNums", json.toString());
    }


    /**
     * 显示产品视图
     *
     * @param productImgList 图片链接
     */
    @SuppressWarnings({"Convert2Lambda", "RedundantTypeArguments", "RedundantCast"})
    private void showBanner(final List<Map<String, String>> productImgList) {
        // Builds one page per image plus a row of dots with the first dot selected. Tapping a page
        // opens DisplayAlbumActivity at that page's index with the full image list. An empty list
        // shows the default image and hides the dots. The bean's product image is set to the first
        // URL or "".
        final ViewPager viewpager = (ViewPager) findViewById(R.id.viewpager);
        LinearLayout viewGroup = (LinearLayout) findViewById(R.id.viewGroup);
        viewGroup.setVisibility(View.GONE);
        LinearLayout layBannerTag = (LinearLayout) findViewById(R.id.layBannerTag);
        layBannerTag.removeAllViews();
        if (productImgList.size() > 0) {
            bannerViews = new ArrayList<>();
            // 加入底圈圈点
            final ImageView[] radiobuttons = new ImageView[productImgList.size()];
            layBannerTag.setVisibility(View.VISIBLE);
            bannerViews.clear();
            for (int i = 0; i < productImgList.size(); i++) {
                View view = getLayoutInflater().inflate(
                        R.layout.list_album_home, null);
                ImageView imgBanner = (ImageView) view
                        .findViewById(R.id.image1);
                // Each image stores its index in a tag, so its click listener knows which position
                // to open.
                imgBanner.setTag(R.id.tag_product_detail, i);
                imgBanner.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ProductDetailFragmentActivity.this,
                                DisplayAlbumActivity.class);
                        intent.putExtra("pos",
                                Integer.parseInt(v.getTag(R.id.tag_product_detail).toString()));
                        intent.putExtra("AlbumData", (Serializable) productImgList);
                        startActivity(intent);
                    }
                });
                GlideUtils.loadImage(this, productImgList.get(i).get("image"), imgBanner);
                bannerViews.add(view);

                // dots
                ImageView radioImg = new ImageView(this);
                LinearLayout.LayoutParams radioLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Every dot after the first gets a 6dp left margin and the unselected drawable.
                if(i>0){
                    radioImg.setImageResource(R.drawable.banner_circle_un);
                    radioLp.leftMargin = CommonUtils.dpToPx(this, 6);
                } else {
                    radioImg.setImageResource(R.drawable.banner_circle_sel);
                }
                radioImg.setLayoutParams(radioLp);
                radiobuttons[i] = radioImg;

                layBannerTag.addView(radioImg);
            }
            viewpager.setAdapter(new ViewPagerAdapter());
            viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int pos) {
                    // Only the dot at the selected index gets the selected drawable.
                    for (int i = 0; i < radiobuttons.length; i++) {
                        if (i == pos) {
                            radiobuttons[i].setImageResource(R.drawable.banner_circle_sel);
                        } else {
                            radiobuttons[i].setImageResource(R.drawable.banner_circle_un);
                        }
                    }
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });
            viewpager.setCurrentItem(0);
        } else {
            ImageView ivDefaultImage = (ImageView) findViewById(R.id.ivGoodDetailDefault);
            ivDefaultImage.setVisibility(View.VISIBLE);
            layBannerTag.setVisibility(View.GONE);
        }
        if (productImgList.size() > 0) {
            productDetail.setProductImage(productImgList.get(0).get("image"));
        } else {
            productDetail.setProductImage("");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to Tencent.onActivityResultData before the result code is checked.
        Tencent.onActivityResultData(requestCode, resultCode, data, null);

        // Only RESULT_OK resumes the interrupted action. A cancelled login drops it.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_BUY_LOGIN:
                    showBuyDialog();
                    break;
                case REQUEST_CART_LOGIN:
                    openShoppingCart();
                    break;
                case REQUEST_TRANSIT:
                    // Stores the returned city, transit list and buy count in the bean, then shows
                    // the route and the shipping fee text.
                    String strSendAddrDetail = data.getStringExtra("name"); // 配送方式
                    String strMoneyTransit = data.getStringExtra("money"); // 运费
                    String strCityName = data.getStringExtra("cityName"); // 城市
                    productDetail.getMapTransit().put("cityName", strCityName);

                    List<Map<String, String>> listTransitInfo = (List<Map<String, String>>) data
                            .getSerializableExtra("transitList");
                    productDetail.setListTransitInfo(listTransitInfo);
                    productDetail.getMapTransit().put("buyNum", data.getIntExtra("buyNum", 0) + "");

                    // 这里显示运费及配送方式
                    transitPath.setText(String.format(getString(R.string.ProductDetail_TransitPath), productDetail.getMapTransit()
                            .get("sendAddr"), strCityName));
                    transitInfo.setText(String.format(getString(R.string.ProductDetail_TransitInfo3), strSendAddrDetail,
                            strMoneyTransit));
                    break;
                case REQUEST_FAVORITE_LOGIN:
                    toggleFavorite(productId);
                    break;
                case REQUEST_SERVICE_LOGIN:
                    // Reloads the detail with the contact flag, so the chat opens once the fresh
                    // detail is shown.
                    loadProductDetail(true);
                    break;
                default:
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Turns a price-tier JSON array into minNums/maxNums/price maps. A parse error is printed and
     * the tiers read so far are returned.
     */
    private List<Map<String, String>> parsePriceList(String strPriceList) {
        List<Map<String, String>> ret = new ArrayList<>();

        try {
            JSONArray arrayList = new JSONArray(strPriceList);
            for (int i = 0; i < arrayList.length(); i++) {
                JSONObject itemObj = (JSONObject) arrayList.opt(i);
                Map<String, String> item = new HashMap<String, String>();
                item.put("minNums", itemObj.getString("minNums"));
                item.put("maxNums", itemObj.getString("maxNums"));
                item.put("price", itemObj.getString("price"));
                ret.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * toString() makes both the string "0" and a numeric 0 select the tier list. An empty tier
     * list, or a JSONException, leaves Double.MAX_VALUE as the result. For example, tiers "12.5"
     * and "10" give 10.0.
     */
    private double getMinPrice(JSONObject data) {
        double dFirstPrice = Double.MAX_VALUE;
        try {
            if (data.get("priceType").toString().equals("0")) {
                // 多价格规则，取最低报价
                List<Map<String, String>> listPrice = parsePriceList(data.get(
                        "priceList").toString());
                for (int i = 0; i < listPrice.size(); i++) {
                    double dPrice = CommonUtils.toDoubleOrZero(listPrice.get(i).get("price"));
                    if (dPrice < dFirstPrice)
                        dFirstPrice = dPrice;
                }
            } else {
                dFirstPrice = CommonUtils.toDoubleOrZero(data.get("limitPrice").toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return dFirstPrice;
    }

    /**
     * Here equals is called on the raw value, so only the string "0" selects the tiers. With tiers
     * the result is the smallest minNums, or 999999 when there are none. Otherwise it is
     * limitBeginNums, with 0 raised to 1.
     */
    private int getMinNums(JSONObject data) {
        int iMinNums = 999999;
        try {
            // 起批量
            if (data.get("priceType").equals("0")) {
                // 多价格规则
                List<Map<String, String>> listPrice = parsePriceList(data.get("priceList").toString());
                for (int i = 0; i < listPrice.size(); i++) {
                    int iTemp = CommonUtils.toIntOrZero(listPrice.get(i).get("minNums"));
                    if (iTemp < iMinNums)
                        iMinNums = iTemp;
                }
            } else {
                // 限量购产品
                iMinNums = CommonUtils.toIntOrZero(data.get("limitBeginNums").toString());
                if (iMinNums == 0)
                    iMinNums = 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return iMinNums;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets RESULT_OK only when the product is not a favorite at that moment. Otherwise
        // the result stays as before, which for an activity defaults to RESULT_CANCELED.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // post a result code
            if (!productDetail.isbProductFavorited()) {
                setResult(Activity.RESULT_OK);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Serves the views in bannerViews. Each page's key object is the view itself, so
     * isViewFromObject is a plain identity check.
     */
    public class ViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return bannerViews.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View argo, @NonNull Object arg1) {
            return argo == arg1;
        }

        @Override
        public void destroyItem(@NonNull View container, int position,
                                @NonNull Object object) {
            ((ViewPager) container).removeView(bannerViews.get(position));
        }

        /**
         * Adds the prebuilt view at index 0 of the pager and returns that same view as the page
         * key.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull View container, int position) {
            ((ViewPager) container).addView(bannerViews.get(position), 0);
            return bannerViews.get(position);
        }
    }

    /**
     * Returns the live bean, not a copy, so callers share its state with this page.
     */
    public ProductDetailBean getProductDetail() {
        return productDetail;
    }

    /**
     * Called by ProductDetailStatus when the limit-buy state changes. It stores the new status,
     * then rebuilds the status fragment and the action button, the same two steps that end
     * showProductDetail.
     */
    @Override
    public void onStatusChanged(int status) {
        limitBuyController.setStatus(status);
        limitBuyController.showStatusFragment();
        limitBuyController.setupActionButton();
    }

    /**
     * Takes effect the next time showBuyDialog opens the attribute dialog.
     */
    public void setQuickBuy(boolean quickBuy) {
        this.quickBuy = quickBuy;
    }
}
