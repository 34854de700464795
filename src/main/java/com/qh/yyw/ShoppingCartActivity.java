/*
 * Shows the user's shopping cart and lets them pick rows to check out, delete or move to
 * favourites, and change quantities, all through server requests made with HandlerThread.
 * parseCart flattens the getShoppingCart response into cartItems, one list of string maps. Type
 * "1" rows are seller headers and type "2" rows hold one product spec each; invalid rows come
 * last, under copies of their headers. CartAdapter draws that same list, and every flag is stored
 * as a "0"/"1" string. A selection change runs in a fixed order: write the checks, then
 * refreshMixTotals, refreshCheckStates, notifyDataSetChanged and refreshSummary. Browse mode
 * checks out, edit mode deletes, and each mode keeps its own selection snapshot across mode
 * switches and reloads.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.qh.yyw.util.MyAlertDialog;
import com.qh.yyw.util.ProductAttribDialog;
import com.qh.yyw.util.SellerFavourDialog;
import com.qh.yyw.util.SellerReduceDialog;
import com.qh.yyw.util.SellerReduceDialog2;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCartActivity extends MyActivity{
    /**
     * The action type is set just before a delete or favourites request and read in its success
     * path. removeDeleted and removeAfterDelete choose the result toast from it, and deleteProduct
     * uses ACTION_LAPSE to send every item id of a product instead of the single id it was given.
     */
    private static final int ACTION_NORMAL=0;       // 普通删除
    private static final int ACTION_LAPSE=1;        // 删除失效
    private static final int ACTION_MOVE_FAV=2;     // 移入关注

    /**
     * Held in a field only so the dialog built by showSpecDialog keeps a reference; each call
     * replaces it with a new dialog.
     */
    ProductAttribDialog specDialog;
    private TextView titleView=null;
    /**
     * Shared request thread for cart loads, bound in onCreate to the loading views.
     * syncServerTime, deletes, favourites and quantity changes each create their own local
     * HandlerThread instead.
     */
    private HandlerThread requestThread=null;
    /**
     * Backing list for CartAdapter, which holds this same reference, so every change here shows
     * after notifyDataSetChanged. Header rows carry companyId, sellerCheck, sellerError, the mix
     * totals and the seller offer lists. Product rows carry one spec's itemId, quantities, checks
     * and error codes, plus copies of the seller data.
     */
    private List<Map<String,String>> cartItems;
    /**
     * Every invalid product row from the last load, including the repeated rows of one product
     * that parseCart drops from cartItems, plus the invalid header copies. deleteItems and the
     * delete-invalid footer read it to send all item ids of an invalid product.
     */
    private List<Map<String,String>> invalidItems;
    private CartAdapter cartAdapter=null;
    private LayoutInflater inflater = null;
    /**
     * The quantity view last edited. modifyNums reads its tag as the row index when the server
     * answers, so it must be set before a quantity request is sent.
     */
    private TextView editingNumsView=null;

    private CheckBox selectAllBox=null;             // 全选CheckBox
    private TextView moveFavButton=null;            // 移入关注按钮
    private Button buyOrDelButton=null;             // 购买/删除按钮
    private boolean editMode=false;                 // 当前是否编辑模式
    private TextView editToggleView =null;          // 编辑切换按钮

    private TextView buyNumsView=null;
    private TextView totalMoneyView=null;

    private int actionType =ACTION_NORMAL;          // 删除动作:普通/删除失效/移入关注
    private ListView listView;
    private View invalidFooter;
    protected View statusBarView;
    /**
     * Milliseconds added to the device clock to estimate server time: a server time field of 100
     * seconds read at local 95000 ms gives 5000. It stays 0 until syncServerTime succeeds and is
     * read only by isLimitActive; the offer parsers compare against the plain device clock.
     */
    private long serverTimeOffset =0;               // 服务器时间与客户端时间的偏移量
    /**
     * Selection snapshots keyed by itemId. editSnapshot holds the edit-mode checks and
     * browseSnapshot the browse-mode checks, so each mode keeps its own selection across mode
     * switches and reloads.
     */
    private List<Map<String,String>> editSnapshot;
    private List<Map<String,String>> browseSnapshot;
    private SmartRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_shopping_cart);
        // A noHome extra of 0, or no extra at all, hides the back button below and, on Lollipop
        // and later, inserts the status bar placeholder view. Any other value keeps the back
        // button and skips the placeholder.
        int noBack = getIntent().getIntExtra("noHome", 0);
        if (noBack==0&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            //透明状态栏，使背景可以填充到表体状态栏位置
            if (statusBarView==null){
                // The placeholder is given the screen width and the status bar height and is added
                // as the first child of layMain, so the rest of the content starts below the
                // status bar area. The null check keeps it from being added twice.
                statusBarView=new View(this);
                int screenWidth = CommonUtils.getScreenWidth(this);
                int statusbarheight= CommonUtils.getStatusBarHeight(this);
                ViewGroup.LayoutParams layoutParams =new ViewGroup.LayoutParams(screenWidth,statusbarheight);
                statusBarView.setLayoutParams(layoutParams);
                statusBarView.requestLayout();
                //重点:使背景内容扩展到表体状态栏部分
                LinearLayout mContentView = findViewById(R.id.layMain);
                mContentView.addView(statusBarView,0);
            }
        }
        // The returned title view is kept because refreshSummary, onResume and the empty-cart
        // paths rewrite it with row counts.
        this.titleView=this.showTitle(getString(R.string.Title_ShoppingCart));

        ArrayList<String> titleList=null;
        this.showCustomMenuTitle(titleList, null);

        // Both lists and both snapshots are created before the adapter and the listeners that read
        // them are set up.
        this.cartItems=new ArrayList<Map<String,String>>();
        this.invalidItems=new ArrayList<Map<String,String>>();
        this.browseSnapshot=new ArrayList<>();
        this.editSnapshot=new ArrayList<>();
        this.inflater = LayoutInflater.from(this);

        this.buyNumsView =(TextView)this.findViewById(R.id.txtBuyNums);
        this.totalMoneyView =(TextView)this.findViewById(R.id.txtAllMoney);
        this.moveFavButton=(TextView)this.findViewById(R.id.btnMoveFav);
        this.buyOrDelButton=(Button)this.findViewById(R.id.btnBuyOrDel);

        ImageButton btnLeft = this.showBackButton();
        if (noBack==0){
            btnLeft.setVisibility(View.GONE);
        }

        // 编辑/完成按钮
        this.editToggleView =(TextView)this.findViewById(R.id.btnRightText);
        // Mode switch. The selection of the mode being left is saved before editMode flips, and
        // the snapshot of the mode being entered is applied afterwards, so each mode gets its own
        // checks back. refreshCheckStates with empty ids then rebuilds every header and product
        // check, the select-all box and the error flags from the restored row checks. Mix totals
        // are not recomputed on this path.
        editToggleView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                RelativeLayout layAllCount = (RelativeLayout) findViewById(R.id.layAllCount);
                if (editMode){
                    // 备份当前的选择状态
                    backupSelection(true);

                    // 从编辑状态退出进入浏览状态
                    editMode=false;
                    // 恢复采购车上次浏览时的选择状态
                    restoreSelection(false);
                    // Leaving edit mode hides the move-to-favourites button, shows the totals area
                    // and turns the main button back into checkout.
                    moveFavButton.setVisibility(View.GONE);
                    layAllCount.setVisibility(View.VISIBLE);
                    editToggleView.setText(R.string.AddressSel_BtnEdit);
                    editToggleView.setTextColor(getResources().getColor(R.color.color33));
                    buyOrDelButton.setText(R.string.ShoppingCart_BtnBalance);
                } else{
                    // 备份当前的选择状态
                    backupSelection(false);

                    // 切入编辑模式
                    editMode=true;

                    // 恢复上次编辑模式切换到浏览模式之前的选择状态
                    restoreSelection(true);
                    // Entering edit mode hides the totals area, since refreshSummary only updates
                    // those totals in browse mode, and turns the main button into delete.
                    layAllCount.setVisibility(View.GONE);
                    editToggleView.setText(R.string.ShoppingCart_BtnDone);
                    editToggleView.setTextColor(getResources().getColor(R.color.colorMain));
                    moveFavButton.setVisibility(View.VISIBLE);
                    buyOrDelButton.setText(R.string.ShoppingCart_BtnDel);
                }

                // 计算各商家Header内CheckBox的选中状态和商品是否适合显示错误信息
                refreshCheckStates("", "");

                cartAdapter.notifyDataSetChanged();

                // 刷新底部合计
                refreshSummary();
            }
        });

        // 去登陆按钮
        Button btnLogin=(Button)this.findViewById(R.id.btnLogin);
        // Request code 1 is the one onActivityResult answers by reloading the cart after a
        // successful login.
        btnLogin.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(ShoppingCartActivity.this, LoginActivity.class);
                ShoppingCartActivity.this.startActivityForResult(intent, 1);
            }
        });

        // 选中适合参与的商品
        this.selectAllBox=(CheckBox)this.findViewById(R.id.chkSelAll);
        selectAllBox.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // loadCart disables buyOrDelButton until a load succeeds, so a click during a load
                // only undoes the checkbox toggle and leaves the rows as they are.
                if (!buyOrDelButton.isEnabled()){
                    selectAllBox.setChecked(!selectAllBox.isChecked());
                    return;
                }

                boolean bChecked=((CheckBox)v).isChecked();
                // A checked but hidden select-all box counts as unchecked, so every row is cleared
                // in that case.
                if (bChecked==true){
                    // 全选框不可见时视为未选中
                    if (v.getVisibility()==View.VISIBLE){
                        bChecked=true;
                    } else{
                        bChecked=false;
                    }
                }
                // Writes header and product checks directly. A header becomes "1" only if it is
                // valid, and a product row only if isSelectable allows it, so browse mode leaves
                // invalid or out-of-stock rows unchecked while edit mode checks every row. The
                // refreshCheckStates call below passes "-1" ids that match no seller or product,
                // so these values stay and only the select-all box and the error flags are
                // recomputed.
                for (int i=0; i<ShoppingCartActivity.this.cartItems.size(); i++){
                    if (cartItems.get(i).get("type").equals("1")){
                        // 商家标题的"商家选中"字段
                        cartItems.get(i).put("sellerCheck",(bChecked==true&&cartItems.get(i).get("invalid").equals("0"))?"1":"0");
                    } else{
                        // 选中适合参与的商品
                        cartItems.get(i).put("productCheck",(bChecked==true&&isSelectable(i))?"1":"0");
                        cartItems.get(i).put("attribCheck",(bChecked==true&&isSelectable(i))?"1":"0");
                    }
                }

                // 计算各商家的凑单金额和件数
                refreshMixTotals("");

                // 计算各商家Header内CheckBox的选中状态和商品是否适合显示错误信息
                refreshCheckStates("-1", "-1");

                cartAdapter.notifyDataSetChanged();

                // 刷新底部合计
                refreshSummary();
            }
        });

        // 移入关注按钮
        moveFavButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is visible only in edit mode. Its request removes the moved rows from
                // the cart once the server accepts them.
                moveSelectedToFav();
            }
        });

        // 购买/删除按钮
        this.buyOrDelButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // In edit mode the main button deletes the checked rows as a normal delete; in
                // browse mode it validates the selection and checks out.
                if (editMode==true){
                    // 编辑状态
                    actionType =ACTION_NORMAL;
                    deleteSelected();
                } else {
                    // 浏览模式
                    checkout();
                }
            }
        });

        // 设置刷新控件
        this.refreshLayout = findViewById(R.id.refreshLayout);
        // Only pull-to-refresh is used. Whether it is enabled is read from the login flag once
        // here, so logging in later does not switch it on.
        this.refreshLayout.setEnableLoadmore(false);
        this.refreshLayout.setEnableAutoLoadmore(false);
        this.refreshLayout.setEnableLoadmoreWhenContentNotFull(false);
        this.refreshLayout.setEnableRefresh(Constants.loginOk);
        // A pull first saves the checks of the current mode, so parseCart's restoreSelection puts
        // them back on the reloaded rows. It then reloads with loadCart(false), which also shows
        // the list area at once.
        this.refreshLayout.setOnRefreshListener(new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                // 备份当前的选择状态
                backupSelection(editMode);

                loadCart(false);
            }
        });

        //配置列表适配器
        this.listView=(ListView)this.findViewById(R.id.listView);
        // The adapter gets the cartItems reference itself, not a copy, so the list must be changed
        // in place and never replaced.
        this.cartAdapter = new CartAdapter(this.cartItems);
        this.listView.setAdapter(this.cartAdapter);
        // A long press deletes one spec row after a confirmation. Footer rows give a null item,
        // which the null check skips, and header rows are ignored. For an invalid row only that
        // row's own item id is sent, not the hidden duplicates kept in invalidItems. Returning
        // false leaves the event unconsumed.
        this.listView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int i,
                                           long id) {
                Map<String, String> obj = (Map<String, String>) parent.getItemAtPosition(i);
                if(obj != null && obj.get("type").equals("2")) {
                    final String itemId = obj.get("itemId").toString();
                    new MyAlertDialog.Builder(ShoppingCartActivity.this)
                            .setTitle(getString(R.string.Alert_Question))
                            .setMessage(getString(R.string.ShoppingCart_DeleteHint))
                            .setPositiveButton(getString(R.string.Alert_Ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            actionType =ACTION_NORMAL;
                                            deleteItems(itemId);
                                        } })
                            .setNegativeButtonText(getString(R.string.Alert_Cancel), null)
                            .show();
                }
                return false;
            }
        });

        // 下载采购车数据
        this.requestThread=new HandlerThread(this, true);
        this.requestThread.bindLoadingView((FrameLayout)findViewById(R.id.layAll), (RelativeLayout)findViewById(R.id.layDispAll));
        this.requestThread.setCallback(new HandlerThread.ResponseCallback(){
            @Override
            public void onSuccess(JSONObject jsonRoot) throws Exception {
                parseCart(jsonRoot);
                refreshLayout.finishRefresh();
                // 加载完数据后恢复按钮
                editToggleView.setEnabled(true);
                buyOrDelButton.setEnabled(true);
            }

            @Override
            public void onFailure(int errorType, int responseCode, String errorMsg) {
                if (errorMsg.length() > 0) {
                    Toast.makeText(ShoppingCartActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                }
                findViewById(R.id.layDispAll).setVisibility(View.GONE);
                refreshLayout.finishRefresh();
            }
        });

        // 同步服务器时间
        syncServerTime();
    }

    /**
     * Asks the server for its time with an empty request body and stores the difference to the
     * device clock in serverTimeOffset. The time field is in seconds, so it is scaled by 1000
     * before the device milliseconds are subtracted. A missing field or a failed request leaves
     * the offset as it was.
     */
    private void syncServerTime(){
        HandlerThread requestThread=new HandlerThread(this);
        requestThread.setCallback(new HandlerThread.ResponseCallback(){
            @Override
            public void onSuccess(JSONObject jsonRoot) throws Exception {
                JSONObject jsobjTmp=jsonRoot.getJSONObject("returnData");
                if (jsobjTmp.has("time")==true){
                    // 计算服务器时间与客户端时间的偏移量（time 为秒）
                    serverTimeOffset = jsobjTmp.getLong("time") * 1000 - new Date().getTime();
                }
            }

            @Override
            public void onFailure(int errorType, int responseCode, String errorMsg) {}
        });

        // 创建Json请求数据
        JSONObject jsobjRoot=new JSONObject();
        // 请求服务器时间
        requestThread.request(false, "getServerTime", jsobjRoot.toString());
    }

    // 加载采购车数据
    private void loadCart(boolean bAlert){
        // Both buttons stay disabled until the shared request thread's success callback enables
        // them again; the select-all handler reads this state to ignore clicks during a load.
        editToggleView.setEnabled(false);
        buyOrDelButton.setEnabled(false);

        // 创建Json请求数据
        JSONObject jsobjRoot=new JSONObject();
        try {
            jsobjRoot.put("userKey", Constants.userToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without a login no request is sent, and the buttons stay as they were set above.
        if(Constants.loginOk) {
            // 请求采购车数据
            this.requestThread.requestWithLoading(bAlert, "getShoppingCart", jsobjRoot.toString());
        }
        // With bAlert false the list area is shown right away instead of after the response.
        if(!bAlert){
            (ShoppingCartActivity.this.findViewById(R.id.layDispAll)).setVisibility(View.VISIBLE);
        }
    }
    
    // 解析采购车
    @SuppressLint("InflateParams")
    protected void parseCart(JSONObject jsonRoot) throws Exception{
        // getString on the returnData object gives its JSON text, so an empty returnData leaves
        // both lists untouched; otherwise both are rebuilt from scratch. itemList gathers the
        // invalid rows, each seller's rows preceded by a copy of its header. It is appended to
        // cartItems at the end, so all invalid rows sit after the valid sellers.
        if (jsonRoot.getString("returnData").length()>0){
            if (this.cartItems.size()>0){
                this.cartItems.clear();
            }
            if (this.invalidItems.size()>0){
                this.invalidItems.clear();
            }
            List<Map<String,String>> itemList=new ArrayList<Map<String,String>>();
            boolean oneProductIsFail=false;
            JSONObject jsobjTmp=jsonRoot.getJSONObject("returnData");
            // 采购车列表
            if (jsobjTmp.getString("companyList").length()>0){
                JSONArray jsarrCompanyList=jsobjTmp.getJSONArray("companyList");
                for (int i=0; i< jsarrCompanyList.length(); i++){
                    // Each seller first gets its header row in cartItems; whether the header stays
                    // depends on the products read below.
                    JSONObject jsobjSeller = (JSONObject) jsarrCompanyList.opt(i);
                    Map<String, String> seller=new HashMap<>();
                    seller.put("type","1");         // 1表示商家标题行
                    seller.put("companyId", jsobjSeller.getString("id"));
                    seller.put("companyName", jsobjSeller.getString("name"));
                    seller.put("mixSetMoney", jsobjSeller.getString("mixMoney"));
                    seller.put("mixSetNums", ""+ jsobjSeller.getInt("mixNums"));
                    seller.put("mixBuyMoney", "0.00");
                    seller.put("mixBuyNums", "0");
                    seller.put("reduceList", jsobjSeller.getString("reduceList"));
                    // The offer lists are parsed without a time filter and written back through
                    // toJsonString. The stored string therefore holds formatted times and "1"/"0"
                    // flags, and later parses read that form.
                    seller.put("reduceList",
                            this.toJsonString(this.parseReduceList(seller.get("reduceList"), false)));
                    seller.put("favourSeller",jsobjSeller.getString("favourList"));
                    seller.put("favourSeller",
                            this.toJsonString(this.parseFavourSeller(seller.get("favourSeller"), false, false)));
                    seller.put("sellerCheck", "0");     // "0":未选中；"1":选中
                    seller.put("sellerError", "0");     // "0":无错误；"1":有错误；
                    seller.put("invalid", "0");         // "0":有效;"1":失效
                    this.cartItems.add(seller);

                    // The invalid header copy is taken now, while its mix totals are still zero,
                    // and is marked invalid so refreshCheckStates and checkout can tell it from
                    // the valid header.
                    Map<String, String> invalidSeller=new HashMap<>(seller);
                    invalidSeller.put("invalid", "1");         // "0":有效;"1":失效
                    itemList.add(invalidSeller);

                    JSONArray jsarrProductList=jsobjSeller.getJSONArray("productList");
                    boolean hasInvalid=false;
                    boolean noValid=true;
                    // A product can have several bought specs in buyList. Each becomes its own
                    // type "2" row that shares productId and the product-level fields and has its
                    // own itemId, attribId, colour:size text, spec status and quantity.
                    for (int j=0; j<jsarrProductList.length(); j++){
                        JSONObject jsobjProductSaleAttrib=(JSONObject)jsarrProductList.opt(j);
                        JSONArray jsarrProductAttribInv=jsobjProductSaleAttrib.getJSONArray("buyList");
                        for (int m=0; m<jsarrProductAttribInv.length(); m++){
                            JSONObject jsobjProductAttribInv=(JSONObject)jsarrProductAttribInv.opt(m);
                            Map<String, String> product=new HashMap<>();
                            product.put("type","2");         // 2表示商品行
                            product.put("companyId", seller.get("companyId"));
                            product.put("mixSetMoney",seller.get("mixSetMoney"));
                            product.put("mixSetNums",seller.get("mixSetNums"));
                            // The mix totals copied from the header are still zero here;
                            // refreshMixTotals fills in the real values after loading.
                            product.put("mixBuyMoney",seller.get("mixBuyMoney"));
                            product.put("mixBuyNums",seller.get("mixBuyNums"));
                            product.put("productId", jsobjProductSaleAttrib.getString("id"));
                            product.put("productName", jsobjProductSaleAttrib.getString("title"));
                            product.put("image", jsobjProductSaleAttrib.getString("image"));
                            product.put("attribList", jsobjProductSaleAttrib.getString("attribList"));
                            // 商品属性库存
                            product.put("itemId", jsobjProductAttribInv.getString("itemId"));
                            product.put("attribVal", jsobjProductAttribInv.getString("color")+":"+jsobjProductAttribInv.getString("size"));
                            product.put("statusAttrib", jsobjProductAttribInv.getBoolean("status")==true?"1":"0");  // 颜色尺寸状态
                            product.put("attribId", jsobjProductAttribInv.getString("attribId"));
                            product.put("numsBuy", ""+jsobjProductAttribInv.getInt("nums"));  // 购买件数
                            product.put("priceList", jsobjProductSaleAttrib.getString("priceList"));
                            product.put("status", jsobjProductSaleAttrib.getBoolean("status")==true?"1":"0");      // 商品状态:有效/失效
                            product.put("supportMix", jsobjProductSaleAttrib.getBoolean("supportMix")==true?"1":"0");       // 是否支持凑单
                            product.put("favourProduct", jsobjProductSaleAttrib.getString("favourList"));
                            // Times are stored as formatted text; parseFavourProduct and
                            // isLimitActive parse them back with the pattern yyyy/MM/dd HH:mm:ss.
                            product.put("timeBegin", CommonUtils.formatTimestamp(jsobjProductSaleAttrib.getLong("timeBegin")));
                            product.put("timeEnd", CommonUtils.formatTimestamp(jsobjProductSaleAttrib.getLong("timeEnd")));
                            product.put("limitPrice", jsobjProductSaleAttrib.getString("limitPrice"));
                            product.put("limitBeginNums", ""+jsobjProductSaleAttrib.getInt("limitBeginNums"));
                            product.put("limitBuyNums", ""+jsobjProductSaleAttrib.getInt("limitBuyNums"));
                            product.put("reduceList", seller.get("reduceList"));
                            product.put("favourSeller", seller.get("favourSeller"));
                            product.put("limit", "0");      // "0":普通商品;"1":存在厂商限时优惠
                            // 解析厂商优惠
                            List<Map<String, String>> productFavours = this.parseFavourProduct(product.get("favourProduct"),
                                    product.get("timeBegin"), product.get("timeEnd"));
                            // favourProduct is replaced by the list that passed
                            // parseFavourProduct's time filter. The product counts as limited only
                            // if it is on sale and at least one type "0" offer survived. The
                            // adapter recomputes this limit flag every time the row is drawn.
                            product.put("favourProduct", this.toJsonString(productFavours));
                            // 判断是否存在厂商限时优惠
                            if (product.get("status").equals("1")&&this.hasOrderFavour(productFavours)){
                                product.put("limit", "1");
                            }
                            product.put("numsBegin", "1");
                            // For a normal product the start quantity is the smallest positive
                            // minNums among the price tiers: tiers with min 0, 10 and 50 give 10.
                            // With no positive min it stays Integer.MAX_VALUE. The available
                            // quantity is the stock of this spec's attribId in attribList, or 0
                            // when it is not found.
                            if (product.get("limit").equals("0")){
                                // 价格区间列表
                                List<Map<String,String>> priceList = this.parsePriceList(
                                        jsobjProductSaleAttrib.getString("priceList"));
                                int nBegin=Integer.MAX_VALUE;
                                for (int k=0; k<priceList.size(); k++){
                                    int nMin = CommonUtils.toIntOrZero(priceList.get(k).get("min"));
                                    if (nMin<=0){
                                        continue ;
                                    }
                                    if (nMin<nBegin){
                                        nBegin=nMin;
                                    }
                                }
                                product.put("numsBegin", ""+String.valueOf(nBegin));       // 最小购买件数
                                // 该规格的库存量
                                product.put("numsAll",""
                                        +getStockNums(jsobjProductSaleAttrib.getJSONArray("attribList").toString(),jsobjProductAttribInv.getString("attribId")));
                            } else {
                                // A limited product takes its start quantity from limitBeginNums
                                // and uses limitBuyNums as its available quantity instead of
                                // stock.
                                product.put("numsBegin", ""+jsobjProductSaleAttrib.getInt("limitBeginNums"));       // 最小购买件数
                                product.put("numsAll", ""+jsobjProductSaleAttrib.getInt("limitBuyNums"));
                            }
                            product.put("productCheck", "0");   // "0":未选中;"1":选中
                            product.put("attribCheck", "0");   // "0":未选中;"1":选中
                            product.put("productError", "0");   // "0":无错误;"1":有错误
                            product.put("attribError", "0");   // "0":无错误;其它为错误类型

                            // 判断该商品是否失效，如果失效则拆分商家
                            if (product.get("status").equals("0")||product.get("numsAll").equals("0")||product.get("statusAttrib").equals("0")){
                                // The row is invalid because the product is off sale, its
                                // available quantity is "0" or its spec is off. Invalid rows go to
                                // itemList and set both flags; valid rows join the seller in
                                // cartItems and clear noValid.
                                product.put("invalid", "1");   // "0":有效;1:失效
                                itemList.add(product);
                                hasInvalid=true;
                                oneProductIsFail=true;
                            } else{
                                product.put("invalid", "0");   // "0":有效;"1":失效
                                this.cartItems.add(product);
                                noValid=false;
                            }
                        }
                    }

                    // No valid row was added after this seller's header, so the header is still
                    // the last element of cartItems and is removed.
                    if(noValid){
                        this.cartItems.remove(this.cartItems.size()-1);
                    }

                    // Likewise, when this seller had no invalid row its header copy is the last
                    // element of itemList and is removed.
                    if (!hasInvalid){
                        itemList.remove(itemList.size()-1);
                    }
                }
                // invalidItems gets the full invalid list before de-duplication, so it still holds
                // every item id of each invalid product.
                this.invalidItems.addAll(itemList);
                String strLastProductId="";
                // Keeps only the first row of each run of the same productId, so each invalid
                // product shows once: A-header, P1, P1, P2 becomes A-header, P1, P2. Header rows
                // are skipped without resetting the last id, so a run can continue across a
                // header.
                for (int j=0;j<itemList.size();j++){
                    if (itemList.get(j).get("type").equals("1")){
                        continue;
                    }
                    if (!strLastProductId.equals(itemList.get(j).get("productId"))){
                        strLastProductId=itemList.get(j).get("productId");
                    }else {
                        // Stepping back after the removal keeps the row that moved into this index
                        // from being skipped.
                        itemList.remove(j);
                        j--;
                    }
                }
                this.cartItems.addAll(itemList);
                // The old footer is removed before a new one may be added, so reloads never stack
                // two footers.
                if(invalidFooter!=null){
                    listView.removeFooterView(invalidFooter);
                    invalidFooter=null;
                }
                // The footer is added only when this load found an invalid row. Its confirm action
                // collects every invalid product row from invalidItems, hidden duplicates
                // included, and sends them as a lapse delete.
                if (oneProductIsFail){
                    //创建一个删除失效商品的view
                    invalidFooter = inflater.inflate(R.layout.delete_invalid_product, null);
                    TextView center= invalidFooter.findViewById(R.id.deleteAll);
                    center.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new MyAlertDialog.Builder(ShoppingCartActivity.this)
                                    .setTitle(getString(R.string.Alert_Information))
                                    .setMessage("您确定要清除所有失效商品?")
                                    .setPositiveButton(getString(R.string.Alert_Ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    List<Map<String, String>> selectProduct=new ArrayList<>();
                                                    for (int j = 0; j< invalidItems.size(); j++) {
                                                        if (invalidItems.get(j).get("type").equals("2")&&invalidItems.get(j).get("invalid").equals("1")) {
                                                            selectProduct.add(invalidItems.get(j));
                                                        }
                                                    }
                                                    actionType =ACTION_LAPSE;
                                                    sendDelete(selectProduct);
                                                }
                                            })
                                    .setNegativeButton(getString(R.string.Alert_Cancel), null)
                                    .show();
                        }
                    });
                    listView.addFooterView(invalidFooter);
                }
            }

            // 恢复所有行的选择状态
            restoreSelection(editMode);
            // 计算各商家的凑单金额和件数
            refreshMixTotals("");
            // 计算各商家Header内CheckBox的选中状态和商品是否适合显示错误信息
            refreshCheckStates("", "");
            // By this point the saved checks of the current mode have been restored, then the mix
            // totals have been computed from those checks, then the header checks and error flags
            // have been derived from both. The order matters because each step reads the result of
            // the one before.
            cartAdapter.notifyDataSetChanged();
            this.refreshSummary();
        }
        // This test also runs when returnData was empty and nothing was parsed; in that case it
        // reads the rows from before.
        if (this.cartItems.size()<=0){
            editToggleView.setVisibility(View.GONE);
            titleView.setText(R.string.Title_ShoppingCart);
            // 隐藏采购车列表
            findViewById(R.id.layDispAll).setVisibility(View.GONE);
            // 显示空采购车布局
            findViewById(R.id.layNoLogin).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.ivNoLogin)).setImageResource(R.mipmap.icon_shop_cart_null);
            ((TextView) findViewById(R.id.tvNoData)).setText(this.getString(R.string.ShoppingCart_NoData));
            Button btnLogin=(Button)findViewById(R.id.btnLogin);
            btnLogin.setText(this.getString(R.string.ShoppingCart_BtnLogin));
            // In the empty state the button leads to the main screen instead of the login screen.
            btnLogin.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    MainActivity.launch(ShoppingCartActivity.this);
                }
            });
        } else {
            // 显示采购车列表
            findViewById(R.id.layDispAll).setVisibility(View.VISIBLE);
            editToggleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scans every colour's sizeList for the entry whose id equals the given attribId and returns
     * its nums. No match, or any parse error, gives 0, which parseCart treats as out of stock.
     */
    private int getStockNums(String json,String id){
        int nums=0;
        try {
            JSONArray jsonArray = new JSONArray(json);
            for(int i=0;i<jsonArray.length();i++){
                JSONObject obj = (JSONObject) jsonArray.opt(i);
                JSONArray jsonArray1 = obj.getJSONArray("sizeList");
                for(int k=0;k<jsonArray1.length();k++){
                    JSONObject obj1 = (JSONObject) jsonArray1.opt(k);
                    if(obj1.get("id").equals(id)){
                        nums = obj1.getInt("nums");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nums;
    }
    
    // 结算采购车
    @SuppressLint("DefaultLocale")
    protected void checkout(){
        // 判断是否选择商品
        String strLastCompanyId="";
        // First pass: counts the checked rows that isSelectable accepts; with none, checkout stops
        // with a hint.
        int nTotal=0;
        for (int i=0; i< this.cartItems.size(); i++){
            if (this.cartItems.get(i).get("type").equals("1")){
                // 处理商家标头

                // 判断当前商家中是否有选中的商品
                int nTmp=this.countCompanyItems(cartItems.get(i).get("companyId"));
                if (nTmp>0){
                    // 处理商家变动
                    if (strLastCompanyId.length()<=0){
                        strLastCompanyId=this.cartItems.get(i).get("companyId");
                    } else{
                        if (!this.cartItems.get(i).get("companyId").equals(strLastCompanyId)){
                            strLastCompanyId=this.cartItems.get(i).get("companyId");
                        }
                    }
                }
            } else{
                // 处理商品body
                if (this.cartItems.get(i).get("attribCheck").equals("1")){
                    if (this.isSelectable(i)){
                        nTotal++;
                    }
                }
            }
        }

        if (nTotal<=0){
            // 没有选中的商品
    		new MyAlertDialog.Builder(ShoppingCartActivity.this)
	            .setTitle(this.getString(R.string.Alert_Information))
	            .setMessage(this.getString(R.string.ShoppingCart_NoSelHint))
	            .setPositiveButton(this.getString(R.string.Alert_Ok), (DialogInterface.OnClickListener) null)
	            .show();
            return ;
        }

        // 检查起购件数
        boolean bNumsInventoryOk=true;
        // Second pass over the checked, selectable rows. Each flag starts true and only ever turns
        // false, so one failing row blocks checkout; bNumsBeginOk is recomputed for every row. A
        // mix product of a seller with both mix thresholds above zero fails only when it reaches
        // neither the seller mix nor its own start quantity. Other normal products fail below the
        // start quantity, and limited products fail below limitBeginNums.
        boolean bNumsMixOk=true;
        boolean bNumsBeginOk=true;
        boolean bMixNumsOk=true;
        for (int i=0; i< this.cartItems.size(); i++){
            if (this.cartItems.get(i).get("type").equals("1")){
                continue;
            }

            // 只处理已经选中的商品
            if (!this.cartItems.get(i).get("attribCheck").equals("1")){
                continue;
            }
            if (this.isSelectable(i)==false){
                continue;
            }

            if (this.cartItems.get(i).get("limit").equals("0")){
                // 普通商品
                double fMixMoneyFull=CommonUtils.toDoubleOrZero(cartItems.get(i).get("mixSetMoney"));
                int nMixNumsFull = CommonUtils.toIntOrZero(cartItems.get(i).get("mixSetNums"));
                // The seller mix is met when either total reaches its threshold. With mixSetMoney
                // 500 and mixSetNums 20, a checked mix total of 520.0 in 12 pieces passes on money
                // alone.
                boolean bMixMoneyOk=(CommonUtils.toDoubleOrZero(cartItems.get(i).get("mixBuyMoney")) >= fMixMoneyFull)
                        || CommonUtils.toIntOrZero(cartItems.get(i).get("mixBuyNums")) >= nMixNumsFull;
                int nBegin=CommonUtils.toIntOrZero(this.cartItems.get(i).get("numsBegin"));
                // The bought quantity is summed over all checked specs of the product, so start
                // quantities apply per product: specs of 4 and 6 pieces together meet a start
                // quantity of 10.
                int nBuyNums = countBuyNums(this.cartItems.get(i).get("productId"), true);
                if (nBuyNums>=nBegin){
                    bNumsBeginOk=true;
                } else{
                    bNumsBeginOk=false;
                }

                // 单品凑单
                if (fMixMoneyFull>0&&nMixNumsFull>0&&this.cartItems.get(i).get("supportMix").equals("1")){
                    if (!bMixMoneyOk&&!bNumsBeginOk){
                        bNumsMixOk=false;
                    }
                } else{
                    if (!bNumsBeginOk){
                        bNumsInventoryOk=false;
                    }
                }
            } else {
                // 限购商品
                int nBegin=CommonUtils.toIntOrZero(this.cartItems.get(i).get("numsBegin"));
                int nBuyNums = countBuyNums(this.cartItems.get(i).get("productId"), true);
                if (nBuyNums>=nBegin){
                    bNumsBeginOk=true;
                } else{
                    bNumsBeginOk=false;
                }
                if (!bNumsBeginOk){
                    bMixNumsOk=false;
                }
            }
        }

        // 购买件数>库存量的商品数
        int nNumsNG=0;
        // Stock is checked before the start quantities, so a row with more pieces than its
        // available quantity shows the stock message even if other rules also fail.
        for (int i=0; i< this.cartItems.size(); i++){
            if (this.cartItems.get(i).get("type").equals("1")){
                continue;
            }

            // 购买件数>库存量
            if (this.cartItems.get(i).get("attribCheck").equals("1")&&this.isSelectable(i)){
                if (CommonUtils.toIntOrZero(this.cartItems.get(i).get("numsBuy"))
                        >CommonUtils.toIntOrZero(this.cartItems.get(i).get("numsAll"))){
                    nNumsNG++;
                }
            }
        }
        if (nNumsNG>0){
            Toast.makeText(ShoppingCartActivity.this, this.getString(R.string.ShoppingCart_NumsNoHint),
                    Toast.LENGTH_LONG).show();
        	return ;
        }

        // 购买件数是否满足起购
        if (!bNumsInventoryOk||!bNumsMixOk||!bMixNumsOk){
            // 弹出不足起购的提示框
            Toast.makeText(ShoppingCartActivity.this, this.getString(R.string.ShoppingCart_NumsNoBegin),
                    Toast.LENGTH_LONG).show();
            return ;
        }

        // 遍历所有选中的商家和商品
        List<Map<String,Object>> sellerList=new ArrayList<Map<String,Object>>();
        // Builds the flat list for the order screen in cart order: a seller map before that
        // seller's checked rows, then one map per checked, selectable row. Scanning stops at the
        // first invalid header, since only invalid rows follow it.
        for (int i=0; i< this.cartItems.size(); i++){
            if (this.cartItems.get(i).get("type").equals("1")){
                // 处理商家标头
                if (this.cartItems.get(i).get("invalid").equals("1")){
                    // 之后都是失效商品，不再处理
                    break ;
                }
                // A header is emitted only if some checked, selectable row has the same companyId;
                // the inner scan covers the whole list because one match is enough.
                boolean bHasItem=false;
                // 遍历所有选中的商品
                for (int j=0; j< this.cartItems.size(); j++){
                    if (!this.cartItems.get(j).get("type").equals("2")){
                        continue;
                    }
                    if (!this.cartItems.get(j).get("attribCheck").equals("1")){
                        continue;
                    }
                    if (this.isSelectable(j)==false){
                        continue;
                    }
                    if (!this.cartItems.get(j).get("companyId").equals(this.cartItems.get(i).get("companyId"))){
                        // 跳过另外其它商家的商品
                        continue;
                    }
                    bHasItem=true;
                    break;
                }
                if (bHasItem==true){
                    Map<String,Object> seller=new HashMap<String,Object>();
                    seller.put("type","1");         // 1表示商家标header
                    seller.put("companyId", this.cartItems.get(i).get("companyId"));
                    seller.put("companyName", this.cartItems.get(i).get("companyName"));
                    seller.put("transitId", "0");       // 物流公司的ID
                    seller.put("transitMoney", "0.0");      // 物流费用
                    seller.put("memo", "");     // 买家留言
                    seller.put("ok", "1");
                    List<Map<String,String>> sellerFree=new ArrayList<Map<String,String>>();
                    // Seller reduce offers (type "1") and member offers (type "2") are filtered
                    // here by the current device time, member offers also by an active status, and
                    // merged into one list.
                    List<Map<String,String>> reduceList=this.parseReduceList(this.cartItems.get(i).get("reduceList"), true);
                    for (int j=0; j<reduceList.size(); j++){
                        Map<String,String> reduce=new HashMap<String,String>();
                        reduce.put("type", "1");    // 1:卖家满立减
                        reduce.put("id", reduceList.get(j).get("id"));
                        reduce.put("name", reduceList.get(j).get("name"));
                        reduce.put("mnyLimit", reduceList.get(j).get("mnyLimit"));
                        reduce.put("mnyFavour", reduceList.get(j).get("mnyFavour"));
                        sellerFree.add(reduce);
                    }
                    List<Map<String,String>> favourList=this.parseFavourSeller(this.cartItems.get(i).get("favourSeller"), true, true);
                    for (int j=0; j<favourList.size(); j++){
                        Map<String,String> reduce=new HashMap<String,String>();
                        reduce.put("type", "2");    // 2:卖家会员优惠
                        reduce.put("id", favourList.get(j).get("id"));
                        reduce.put("name", favourList.get(j).get("name"));
                        reduce.put("mnyLimit", favourList.get(j).get("mnyLimit"));
                        reduce.put("mnyFavour", favourList.get(j).get("mnyFavour"));
                        sellerFree.add(reduce);
                    }
                    // Both keys point to the same list object.
                    seller.put("sellerFavourOld",sellerFree);
                    seller.put("sellerFavourDisp", sellerFree);     // 商品行显示的商家优惠
                    seller.put("favour", 0.0F);        // 商家优惠总额
                    seller.put("reduceId", "");     // 满立减ID
                    seller.put("favourId", "");
                    seller.put("favourNo", "-1");
                    sellerList.add(seller);
                }
            } else{
                // 处理商品body
                if (this.cartItems.get(i).get("attribCheck").equals("1")&&this.isSelectable(i)){
                    // price is the unit price the order uses, limit price included; priceOld is
                    // the tier price with the limit flag ignored; priceLimit is the limit price to
                    // two decimals, or "0.00" when none is set.
                    Map<String,Object> product=new HashMap<String,Object>();
                    product.put("type", "2");             // 2表示商品行
                    product.put("companyId", this.cartItems.get(i).get("companyId"));
                    product.put("productId", this.cartItems.get(i).get("productId"));
                    product.put("image", this.cartItems.get(i).get("image"));
                    product.put("productName", this.cartItems.get(i).get("productName"));
                    product.put("itemId", this.cartItems.get(i).get("itemId"));  // 采购车记录的ID
                    product.put("attribVal", this.cartItems.get(i).get("attribVal"));
                    product.put("attribId", this.cartItems.get(i).get("attribId"));
                    product.put("numsBuy", this.cartItems.get(i).get("numsBuy"));     // 购买件数
                    product.put("price", String.format("%.2f", this.getUnitPrice(i, false)));
                    product.put("supportMix", this.cartItems.get(i).get("supportMix"));
                    product.put("favourProduct",
                            this.parseFavourProduct(this.cartItems.get(i).get("favourProduct"), this.cartItems.get(i).get("timeBegin"), this.cartItems.get(i).get("timeEnd")));
                    product.put("priceOld",  String.format("%.2f", this.getUnitPrice(i, true)));
                    if (this.cartItems.get(i).get("limitPrice").length()>0){
                        product.put("priceLimit", String.format("%.2f", CommonUtils.toDoubleOrZero(this.cartItems.get(i).get("limitPrice"))));
                    } else{
                        product.put("priceLimit", "0.00");
                    }
                    product.put("favourId", "");
                    product.put("favourNo", "-1");
                    product.put("postage", "0");
                    product.put("limit", this.cartItems.get(i).get("limit"));
                    // beginNums is an Integer from getMinNums, which, unlike parseCart, also
                    // counts tiers whose min is zero or less.
                    product.put("beginNums",getMinNums(i));       // 最小起购件数
                    sellerList.add(product);
                }
            }
        }

        Intent intentBuy=new Intent(ShoppingCartActivity.this, OrderConfirmActivity.class);
        // The whole list goes to the order screen as one Serializable extra.
        intentBuy.putExtra("productList", (Serializable)sellerList);
        this.startActivity(intentBuy);
    }
    
    // 显示商品规格选择对话框
    @SuppressLint("DefaultLocale")
    private void showSpecDialog(String strProductId){
        // Opens the spec dialog for one product, filling it with every spec the product offers,
        // the quantities already in the cart and the price tiers that apply now.
        List<Map<String,String>> saleList=new ArrayList<>();
        List<Map<String,String>> priceList=new ArrayList<>();
        List<Map<String,String>> validRows=new ArrayList<>();
        int nIndex=0;
        // Gathers the valid rows of the product. nIndex ends at the last of them, and that row
        // supplies the product-level data read below (attribList, priceList, limit fields), which
        // all rows of the product share.
        for (int i=0; i<this.cartItems.size(); i++){
            if (!this.cartItems.get(i).get("type").equals("2")){
                continue;
            }
            if (!this.cartItems.get(i).get("productId").equals(strProductId)){
                continue;
            }
            if (!this.cartItems.get(i).get("invalid").equals("0")){
                continue;
            }
            validRows.add(this.cartItems.get(i));
            nIndex=i;
        }

        // Flattens attribList into one entry per colour and size with its stock; colours without a
        // sizeList are skipped.
        List<Map<String,String>> attribSpecs=new ArrayList<>();
        try {
            JSONArray jsarrData=new JSONArray(this.cartItems.get(nIndex).get("attribList"));
            for (int i=0;i<jsarrData.length();i++){
                JSONObject jsobjColor = (JSONObject) jsarrData.opt(i);
                if (jsobjColor.has("sizeList")==false){
                    continue;
                }
                JSONArray jsobjSize = jsobjColor.getJSONArray("sizeList");
                for (int j=0;j<jsobjSize.length();j++){
                    JSONObject jsobjTmp = (JSONObject) jsobjSize.opt(j);
                    Map<String,String> productAttribSize =new HashMap<>();
                    productAttribSize.put("id", jsobjTmp.getString("id"));
                    productAttribSize.put("color", jsobjColor.getString("color"));
                    productAttribSize.put("size", jsobjTmp.getString("size"));
                    productAttribSize.put("nums", jsobjTmp.getString("nums"));
                    attribSpecs.add(productAttribSize);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Every spec the product offers goes into the dialog list with its stock and the cart
        // quantity of the matching row, 0 when the spec is not in the cart. A spec already in the
        // cart also gets that row's itemId.
        for(int i = 0;i<attribSpecs.size();i++) {
            Map<String, String> productAttrib = new HashMap<>();
            productAttrib.put("id", attribSpecs.get(i).get("id"));
            productAttrib.put("color", attribSpecs.get(i).get("color"));
            productAttrib.put("size", attribSpecs.get(i).get("size"));
            productAttrib.put("numsAll", attribSpecs.get(i).get("nums"));
            productAttrib.put("numsBuy", "0");  // 购买件数
            productAttrib.put("limit", this.cartItems.get(nIndex).get("limitBuyNums"));
            for (int j = 0; j < validRows.size(); j++) {
                if (productAttrib.get("id").equals(validRows.get(j).get("attribId"))) {
                    productAttrib.put("numsBuy", validRows.get(j).get("numsBuy")); // 购买件数
                    productAttrib.put("itemId",validRows.get(j).get("itemId"));
                    break;
                }
            }
            saleList.add(productAttrib);
        }
        //设置价格区间
        if (this.isLimitActive(this.cartItems.get(nIndex).get("timeBegin"),this.cartItems.get(nIndex).get("timeEnd"),serverTimeOffset,CommonUtils.toIntOrZero(this.cartItems.get(nIndex).get("limitBuyNums")))){
            // While the limit is active, a single tier from limitBeginNums to limitBuyNums at
            // limitPrice is shown. Otherwise the server tiers are used, with a maxNums of -1 shown
            // as an open upper bound.
            Map<String, String> price=new HashMap<>();
            price.put("min",this.cartItems.get(nIndex).get("limitBeginNums"));
            price.put("max",this.cartItems.get(nIndex).get("limitBuyNums"));
            price.put("price",this.cartItems.get(nIndex).get("limitPrice"));
            priceList.add(price);
        }else {
            try {
                JSONArray jsonArray = new JSONArray(this.cartItems.get(nIndex).get("priceList"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = (JSONObject) jsonArray.opt(i);
                    Map<String, String> price = new HashMap<>();
                    price.put("min", obj.getString("minNums"));
                    if (obj.getInt("maxNums") == -1) {
                        price.put("max", "");
                    } else {
                        price.put("max", obj.getString("maxNums"));
                    }
                    price.put("price", String.format("%.2f", CommonUtils.toDoubleOrZero(obj.getString("price"))));
                    priceList.add(price);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // After the dialog changes the buy list, the cart is reloaded quietly and the list scrolls
        // to the top. The current checks are not saved first, so restoreSelection applies whatever
        // snapshot the mode last had.
        ProductDetailFragmentActivity.OnBuyListChangedListener buyListChangedListener = new ProductDetailFragmentActivity.OnBuyListChangedListener(){
            @Override
            public void onBuyListChanged(List<Map<String,String>> buyList) {
                loadCart(false);
                listView.setSelection(0);
            }
        };

        ArrayList<String> colorArr = new ArrayList<>();
        ArrayList<String> sizeArr = new ArrayList<>();
        specDialog =new ProductAttribDialog(this, strProductId,false,saleList,buyListChangedListener,null,null, colorArr, sizeArr,1);
        specDialog.show();
    }

    /**
     * True only while the server-adjusted time is before timeEnd and limitBuyNums is above zero.
     * An empty timeEnd gives false, and timeBegin is not checked. With an offset of 5000 ms the
     * test uses a clock five seconds ahead of the device.
     */
    boolean isLimitActive(String timeBegin, String timeEnd, long timeOffset,int limitBuyNums){
        boolean bTimeOk=false;
        if (TextUtils.isEmpty(timeEnd) == false) {
            // 判断活动是否过期
            Long currentNow = new Date().getTime()+timeOffset;// 服务器时间
            Date currentDate = new Date(currentNow);
            Date dateTimeEnd = CommonUtils.parseDate(timeEnd, "yyyy/MM/dd HH:mm:ss");
            if (currentDate.before(dateTimeEnd)){
                // 未过期
                if (limitBuyNums>0){
                    bTimeOk=true;
                }
            }
        }
        return bTimeOk;
    }
    
    // 统计指定商家中选中的商品数量
    private int countCompanyItems(String strCompanyId){
        // Counts the checked product rows of one seller, valid or not, without the isSelectable
        // test; checkout calls it for each header.
        int nTotal=0;
        for (int i=0; i< this.cartItems.size(); i++){
            if (!this.cartItems.get(i).get("type").equals("2")){
                // 跳过商家标题
                continue;
            }
            // 只计算选中的商品
            if (!this.cartItems.get(i).get("attribCheck").equals("1")){
                continue;
            }
            if (!this.cartItems.get(i).get("companyId").equals(strCompanyId)){
                continue;
            }
            nTotal++;
        }
        return nTotal;
    }
    
    // 删除勾选中的商品
    protected void deleteSelected() {
        // Counts every checked product row, invalid rows in the cart included, and shows the same
        // count in the confirmation text.
        if (countItems(true)<=0){
            new MyAlertDialog.Builder(ShoppingCartActivity.this)
                .setTitle(this.getString(R.string.Alert_Information))
                .setMessage(this.getString(R.string.ShoppingCart_NoSelHint))
                .setPositiveButton(this.getString(R.string.Alert_Ok), (DialogInterface.OnClickListener) null)
                .show();
        } else {
            new MyAlertDialog.Builder(ShoppingCartActivity.this)
                .setTitle(getString(R.string.Alert_Question))
                .setMessage("你确定要删除这"+countItems(true)+"件商品吗?")
                .setPositiveButton(getString(R.string.Alert_Ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 删除商品操作
                            deleteItems("");
                        } })
                .setNegativeButtonText(getString(R.string.Alert_Cancel), null)
                .show();
        }
    }

    /**
     * An empty itemId deletes every checked product row. A checked invalid row stands for all rows
     * of its product, most of them hidden by parseCart, so it expands to one minimal map per
     * matching row in invalidItems; valid rows are passed on as they are. A non-empty itemId
     * deletes just that item.
     */
    private void deleteItems(String itemId){
        List<Map<String,String>> selectProduct=new ArrayList<>();
        if (itemId.length()<=0){
            for (int j = 0; j< this.cartItems.size(); j++) {
                if (this.cartItems.get(j).get("type").equals("2")&&this.cartItems.get(j).get("attribCheck").equals("1")) {
                    // 失效商品需删除其所有同名商品记录
                    if (this.cartItems.get(j).get("invalid").equals("1")) {
                        Map<String, String> invalidItem=this.cartItems.get(j);
                        for (int i = 0; i < this.invalidItems.size(); i++) {
                            Map<String, String> item = this.invalidItems.get(i);
                            if(item.get("type").equals("2")&&invalidItem.get("productId").equals(item.get("productId"))){
                                Map<String, String> product = new HashMap<>();
                                product.put("type", "2");
                                product.put("itemId", item.get("itemId"));
                                selectProduct.add(product);
                            }
                        }
                    } else {
                        selectProduct.add(this.cartItems.get(j));
                    }
                }
            }
        }else {
            // 删除指定的记录
            Map<String, String> product=new HashMap<>();
            // A single id is wrapped in the same minimal map shape that removeDeleted matches on.
            product.put("type", "2");
            product.put("itemId", itemId);
            selectProduct.add(product);
        }
        //发送删除
        sendDelete(selectProduct);
    }

    /**
     * Sends the item ids of the given rows as productList. On success the main screen's cart count
     * is refreshed and removeDeleted updates the local lists; the failure callback does nothing.
     * removeDeleted takes entries out of the very list it is given.
     */
    private void sendDelete(final List<Map<String,String>> selectProduct){
        HandlerThread requestThread=new HandlerThread(this);
        requestThread.setCallback(new HandlerThread.ResponseCallback(){
            @Override
            public void onSuccess(JSONObject jsonRoot) {
                MainActivity.refreshCartCount();
                removeDeleted(selectProduct);
            }

            @Override
            public void onFailure(int errorType, int responseCode, String errorMsg) {
            }
        });

        // 创建Json请求数据
        JSONObject jsobjRoot=new JSONObject();
        try {
            jsobjRoot.put("userKey", Constants.userToken);
            JSONArray jsarrItems=new JSONArray();
            for (int j=0; j<selectProduct.size(); j++){
                jsarrItems.put(selectProduct.get(j).get("itemId"));
            }
            // productList holds item ids here, although addFavProduct uses the same key for
            // product ids.
            jsobjRoot.put("productList", jsarrItems);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 发送删除采购车商品通知
        requestThread.request(true, "delShoppingCartItem", jsobjRoot.toString());
    }
    
    // 删除商品
    private void deleteProduct(final String strProductId){
        // Deletes cart items after a favourites request. With ACTION_LAPSE the argument is a
        // productId and every row of that product contributes its itemId; otherwise the argument
        // itself is sent as an item id. Success hands the same argument to removeAfterDelete.
        HandlerThread requestThread=new HandlerThread(this);
        requestThread.setCallback(new HandlerThread.ResponseCallback(){
            @Override
            public void onSuccess(JSONObject jsonRoot) {
                MainActivity.refreshCartCount();

                // 删除本地记录
                removeAfterDelete(strProductId);
            }

            @Override
            public void onFailure(int errorType, int responseCode, String errorMsg) {
            }
        });

        // 创建Json请求数据
        JSONObject jsobjRoot=new JSONObject();
        try {
            jsobjRoot.put("userKey", Constants.userToken);
            JSONArray jsarrItems=new JSONArray();
            if (this.actionType ==ACTION_LAPSE){
                // 查找同名商品的ID
                for (int j=0; j< this.cartItems.size(); j++){
                    if (this.cartItems.get(j).get("type").equals("2")){
                        if (this.cartItems.get(j).get("productId").equals(strProductId)){
                            jsarrItems.put(this.cartItems.get(j).get("itemId"));
                        }
                    }
                }
            } else {
                jsarrItems.put(strProductId);
            }
            jsobjRoot.put("productList", jsarrItems);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 发送删除采购车商品通知
        requestThread.request(true, "delShoppingCartItem", jsobjRoot.toString());
    }
    
    // 删除商品后进行List的同步处理
    protected void removeDeleted(List<Map<String,String>> selectProduct) {

        // 删除采购车商品
        for (int i=this.cartItems.size()-1; i>=0; i--){
            // Walks cartItems backwards so that removals do not shift rows still to be checked.
            // Each matched entry is also taken out of selectProduct, so every id removes at most
            // one row; ids of hidden duplicates with no row here simply remain.
            if (this.cartItems.get(i).get("type").equals("2")){
                for (int j=0; j<selectProduct.size(); j++){
                    if (selectProduct.get(j).get("type").equals("2")){
                        if (this.cartItems.get(i).get("itemId").equals(selectProduct.get(j).get("itemId"))){
                            // 匹配到则删除之
                            this.cartItems.remove(i);
                            selectProduct.remove(j);
                            break;
                        }
                    }
                }
            }
        }

        // 筛选失效商品
        this.collectInvalid();
        // 消除为空的商家
        this.removeEmptySellers();
        // 重新计算各商家的凑单金额和件数
        this.refreshMixTotals("");
        // 判断是否存在失效商品
        boolean bHasInvalid=false;
        // Before this test, invalidItems was pruned to products still listed, empty headers were
        // dropped and mix totals were recomputed. The footer is removed when no invalid product
        // row is left. Header and product checks are not recomputed on this path.
        for (int i=0; i<this.cartItems.size(); i++){
            if (this.cartItems.get(i).get("type").equals("2")){
                if (this.cartItems.get(i).get("invalid").equals("1")){
                    bHasInvalid=true;
                    break;
                }
            }
        }
        if (!bHasInvalid&&invalidFooter!=null){
            listView.removeFooterView(invalidFooter);
        }
        this.cartAdapter.notifyDataSetChanged();

        // A non-empty cart only needs its totals refreshed. An empty one switches to the empty
        // layout, whose button starts the main screen with NEW_TASK and CLEAR_TOP.
        if (this.cartItems.size()>0){
            this.refreshSummary();
        } else{
            editToggleView.setVisibility(View.GONE);
            titleView.setText(R.string.Title_ShoppingCart);

            // 隐藏采购车列表
            findViewById(R.id.layDispAll).setVisibility(View.GONE);

            // 显示空采购车布局
            findViewById(R.id.layNoLogin).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.ivNoLogin)).setImageResource(R.mipmap.icon_shop_cart_null);
            ((TextView) findViewById(R.id.tvNoData)).setText(this.getString(R.string.ShoppingCart_NoData));
            Button btnLogin=(Button)findViewById(R.id.btnLogin);
            btnLogin.setText(this.getString(R.string.ShoppingCart_BtnLogin));
            btnLogin.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ShoppingCartActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }

        // 显示操作结果提示
        if (this.actionType ==ACTION_MOVE_FAV){
            // 显示关注成功提示
            Toast.makeText(ShoppingCartActivity.this, this.getString(R.string.ShoppingCart_DelMoveFavOkHint),
                    Toast.LENGTH_SHORT).show();
        }else if (this.actionType ==ACTION_LAPSE){
            // 显示删除成功提示
            Toast.makeText(ShoppingCartActivity.this, this.getString(R.string.ShoppingCart_DelLapseOkHint),
                    Toast.LENGTH_SHORT).show();
        } else {
            // 显示删除成功提示
            Toast.makeText(ShoppingCartActivity.this, this.getString(R.string.ShoppingCart_DelNormalOkHint),
                    Toast.LENGTH_SHORT).show();
        }
    }
    
    // 删除商品后进行List的同步处理
    protected void removeAfterDelete(String strProductId) {
        // For a non-empty argument under ACTION_LAPSE, the argument is a productId and every row
        // of that product is removed. Otherwise it is an itemId, and only the last row with that
        // id is removed. The seller of the removed row is remembered so its header can go when no
        // product row of it remains.
        if (strProductId.length()>0){
            // 处理指定的商品
            String strLastCompanyId="";
            for (int i=this.cartItems.size()-1; i>=0; i--){
                if (this.cartItems.get(i).get("type").equals("2")){
                    if (this.actionType ==ACTION_LAPSE){
                        if (this.cartItems.get(i).get("productId").equals(strProductId)){
                            strLastCompanyId=this.cartItems.get(i).get("companyId");
                            this.cartItems.remove(i);
                        }
                    } else {
                        if (this.cartItems.get(i).get("itemId").equals(strProductId)){
                            strLastCompanyId=this.cartItems.get(i).get("companyId");
                            // 删除商品行
                            this.cartItems.remove(i);
                            break;
                        }
                    }
                }
            }

            // 判断该商家是否还有其它商品
            int nCount=0;
            // When no product row of the seller remains, the first row with its companyId, which
            // by then can only be a header, is removed.
            for (int i=0; i<this.cartItems.size(); i++){
                if (this.cartItems.get(i).get("companyId").equals(strLastCompanyId)){
                    if (this.cartItems.get(i).get("type").equals("2")){
                        nCount++;
                    }
                }
            }
            if (nCount<=0){
                // 删除商家标头
                for (int i=0; i<this.cartItems.size(); i++){
                    if (this.cartItems.get(i).get("companyId").equals(strLastCompanyId)){
                        this.cartItems.remove(i);
                        break;
                    }
                }
            }
        } else {
            // 处理选中的商品
            for (int i=this.cartItems.size()-1; i>=0; i--){
                if (this.cartItems.get(i).get("attribCheck").equals("1")){
                    this.cartItems.remove(i);
                }
            }
        }

        // 重新计算各商家的凑单金额和件数
        this.refreshMixTotals("");
        // 判断是否存在失效商品
        boolean bHasInvalid=false;
        // Only the footer is updated here; invalidItems is not pruned on this path.
        for (int i=0; i<this.cartItems.size(); i++){
            if (this.cartItems.get(i).get("type").equals("2")){
                if (this.cartItems.get(i).get("invalid").equals("1")){
                    bHasInvalid=true;
                    break;
                }
            }
        }
        if (!bHasInvalid&&invalidFooter!=null){
            listView.removeFooterView(invalidFooter);
        }
        this.cartAdapter.notifyDataSetChanged();

        if (this.cartItems.size()>0){
            this.refreshSummary();
        } else{
            editToggleView.setVisibility(View.GONE);
            titleView.setText(R.string.Title_ShoppingCart);

            // 隐藏采购车列表
            findViewById(R.id.layDispAll).setVisibility(View.GONE);
            // 显示空采购车布局
            findViewById(R.id.layNoLogin).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.ivNoLogin)).setImageResource(R.mipmap.icon_shop_cart_null);
            ((TextView) findViewById(R.id.tvNoData)).setText(this.getString(R.string.ShoppingCart_NoData));
            Button btnLogin=(Button)findViewById(R.id.btnLogin);
            btnLogin.setText(this.getString(R.string.ShoppingCart_BtnLogin));
            btnLogin.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ShoppingCartActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }

        // 显示操作结果提示
        if (this.actionType ==ACTION_MOVE_FAV){
            // 显示关注成功提示
            Toast.makeText(ShoppingCartActivity.this, this.getString(R.string.ShoppingCart_DelMoveFavOkHint),
                    Toast.LENGTH_SHORT).show();
        }else if (this.actionType ==ACTION_LAPSE){
            // 显示删除成功提示
            Toast.makeText(ShoppingCartActivity.this, this.getString(R.string.ShoppingCart_DelLapseOkHint),
                    Toast.LENGTH_SHORT).show();
        } else {
            // 显示删除成功提示
            Toast.makeText(ShoppingCartActivity.this, this.getString(R.string.ShoppingCart_DelNormalOkHint),
                    Toast.LENGTH_SHORT).show();
        }
    }
    
    // 加入关注
    protected void addToFavourites(String strProductId, final String strCartProductId) {
        // Adds one product to favourites; the second argument is the cart id removed afterwards.
        // Success marks the action as a favourites move before deleteProduct runs, so its id
        // handling and toast follow that type.
        HandlerThread requestThread=new HandlerThread(this);
        requestThread.setCallback(new HandlerThread.ResponseCallback(){
            @Override
            public void onSuccess(JSONObject jsonRoot) {
                // 加入关注成功后，删除采购车的商品
                actionType = ACTION_MOVE_FAV;
                deleteProduct(strCartProductId);
            }

            @Override
            public void onFailure(int errorType, int responseCode, String errorMsg) {
            }
        });

        // 创建Json请求数据
        JSONObject jsobjRoot=new JSONObject();
        try {
            jsobjRoot.put("userKey", Constants.userToken);
            JSONArray jsarrItems=new JSONArray();
            jsarrItems.put(strProductId);
            jsobjRoot.put("productList", jsarrItems);
            jsobjRoot.put("channel", CommonUtils.getMetaDataString(this, "BaiduMobAd_CHANNEL"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 发送关注通知
        requestThread.request(true, "addFavProduct", jsobjRoot.toString());
    }

    // 选中的商品移入关注
    protected void moveSelectedToFav() {
        // Favourites are per product, so the request lists each checked, on-sale product's id once
        // and skips rows whose status is not "1". On success deleteItems("") removes every checked
        // row from the cart, including rows of products that were not sent.
        if (countItems(true)<=0){
            new MyAlertDialog.Builder(this)
                    .setTitle(this.getString(R.string.Alert_Information))
                    .setMessage(this.getString(R.string.ShoppingCart_NoSelHint))
                    .setPositiveButton(this.getString(R.string.Alert_Ok), (DialogInterface.OnClickListener) null)
                    .show();
        } else {
            HandlerThread requestThread=new HandlerThread(this);
            requestThread.setCallback(new HandlerThread.ResponseCallback(){
                @Override
                public void onSuccess(JSONObject jsonRoot) {
                    // 加入关注成功后，删除采购车的商品
                    actionType = ACTION_MOVE_FAV;
                    deleteItems("");
                }

                @Override
                public void onFailure(int errorType, int responseCode, String errorMsg) {
                }
            });

            // 创建Json请求数据
            JSONObject jsobjRoot=new JSONObject();
            try {
                jsobjRoot.put("userKey", Constants.userToken);
                JSONArray jsarrItems=new JSONArray();

                for (int i=0; i<this.cartItems.size(); i++){
                    if (!this.cartItems.get(i).get("type").equals("2")){
                        continue;
                    }
                    // 只处理选中的商品
                    if (!this.cartItems.get(i).get("attribCheck").equals("1")){
                        continue;
                    }
                    if (!this.cartItems.get(i).get("status").equals("1")){
                        continue;
                    }

                    // 跳过已经添加过的
                    boolean bHasProduct=false;
                    // A linear search over the ids already added keeps each productId once.
                    for (int j=0; j<jsarrItems.length(); j++){
                        if (((String)jsarrItems.opt(j)).equals(this.cartItems.get(i).get("productId"))){
                            bHasProduct=true;
                            break;
                        }
                    }
                    if (bHasProduct==false){
                        jsarrItems.put(this.cartItems.get(i).get("productId"));
                    }
                }
                jsobjRoot.put("productList", jsarrItems);
                jsobjRoot.put("channel", CommonUtils.getMetaDataString(this, "BaiduMobAd_CHANNEL"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 发送关注通知
            requestThread.request(true, "addFavProduct", jsobjRoot.toString());
        }
    }
    
    // 更改购买件数
    protected void modifyNums(final String itemId,final int nums) {
        // The server answers with the quantity it stored. When that matches the request, a success
        // toast is shown and the row is checked; otherwise the server message, if any, is shown.
        // Either way the returned quantity goes into the edited view and numsBuy, and the seller's
        // mix totals and the bottom totals are refreshed: asking for 12 and getting 10 leaves 10
        // in the row.
        HandlerThread requestThread=new HandlerThread(this);
        requestThread.setCallback(new HandlerThread.ResponseCallback(){
            @Override
            public void onSuccess(JSONObject jsonRoot) throws Exception {
                JSONObject jsobjTmp=jsonRoot.getJSONObject("returnData");
                int nNewNums=jsobjTmp.getInt("nums");
                if (nNewNums==nums){
                    Toast.makeText(ShoppingCartActivity.this, ShoppingCartActivity.this.getString(R.string.ShoppingCart_ModiNumsOkHint),
                            Toast.LENGTH_SHORT).show();
                    // The row index comes from editingNumsView's tag, so the rows must not shift
                    // while the request is pending.
                    int nIndex = Integer.parseInt(editingNumsView.getTag().toString());
                    cartItems.get(nIndex).put("attribCheck", "1");
                }else {
                    if(jsonRoot.has("message")){
                        String nMessage = jsonRoot.getString("message");
                        if(nMessage.length()>0){
                            Toast.makeText(ShoppingCartActivity.this,
                                    String.format(ShoppingCartActivity.this.getString(R.string.ShoppingCart_ModiNumsFailHint), nMessage),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                if (editingNumsView!=null){
                    // 设置新的购买件数
                    editingNumsView.setText(String.valueOf(nNewNums));
                    // 更新本地缓冲
                    int nIndex= Integer.parseInt(editingNumsView.getTag().toString());
                    // numsBuy takes the server's value, not the requested one.
                    cartItems.get(nIndex).put("numsBuy", String.valueOf(nNewNums));
                    // 更新本商家凑单金额和件数
                    refreshMixTotals(cartItems.get(nIndex).get("companyId"));
                }
                // 刷新Body
                cartAdapter.notifyDataSetChanged();
                // 刷新底部合计
                refreshSummary();
            }

            @Override
            public void onFailure(int errorType, int responseCode, String errorMsg) {
            }
        });

        // 创建Json请求数据
        JSONObject jsobjRoot=new JSONObject();
        try {
            jsobjRoot.put("userKey", Constants.userToken);
            jsobjRoot.put("itemId", itemId);
            jsobjRoot.put("nums", String.valueOf(nums));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 发送更改商品件数通知
        requestThread.request(true, "setProductNums", jsobjRoot.toString());
    }
    
    // 判断指定的商品是否适合购买
    protected boolean isSelectable(int nIndex){
        // In edit mode every row is selectable, invalid ones included, so they can be checked for
        // deletion. In browse mode a row needs product and spec on sale and an available quantity
        // above zero. The single & evaluates both status tests; for booleans the result matches
        // &&.
        boolean bSelectable=false;
        if (this.editMode==true){
            bSelectable=true;
        } else{
            bSelectable= (this.cartItems.get(nIndex).get("status").equals("1")
                    & this.cartItems.get(nIndex).get("statusAttrib").equals("1"))
                    && CommonUtils.toIntOrZero(this.cartItems.get(nIndex).get("numsAll")) > 0;
        }
        return bSelectable ;
    }
    
    // 解析价格区间列表到map的list中
    private List<Map<String, String>> parsePriceList(String strPriceList) {
        List<Map<String, String>> priceList =new ArrayList<Map<String, String>>();
        try {
            JSONArray jsobjPriceList =new JSONArray(strPriceList);
            for (int j=0; j<jsobjPriceList.length(); j++){
                JSONObject jsobjTmp=(JSONObject)jsobjPriceList.opt(j);
                Map<String,String> price =new HashMap<String,String>();
                price.put("min", jsobjTmp.getString("minNums"));
                price.put("max", jsobjTmp.getString("maxNums"));
                price.put("price", jsobjTmp.getString("price"));
                priceList.add(price);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return priceList;
    }

    /**
     * Smallest min over all tiers, zero and negative values included, unlike parseCart, which
     * skips non-positive mins: tiers with min 0 and 10 give 0 here. No tiers give
     * Integer.MAX_VALUE.
     */
    private int getMinNums(int nIndex){
        List<Map<String, String>> priceList =this.parsePriceList(this.cartItems.get(nIndex).get("priceList"));
        int nBegin=Integer.MAX_VALUE;
        for (int j=0; j< priceList.size(); j++){
            int nMin=CommonUtils.toIntOrZero(priceList.get(j).get("min"));
             if(nMin<=nBegin){
                 nBegin=nMin;
             }
        }
        return  nBegin;
    }
    
    // 根据价格区间和交易件数获取单价，bOriginal为true时忽略限时价格
    private double getUnitPrice(int nIndex, boolean bOriginal) {
        // The tier is chosen by the product's total checked quantity across its specs, not by this
        // row alone. A max of zero or less means no upper bound, a later matching tier overrides
        // an earlier one, and no match falls back to the highest price. Tiers 1-9 at 10.00, 10-49
        // at 8.00 and 50 up at 6.00 give 8.00 for 12 pieces and 10.00 when nothing is checked.
        double fPrice=0;
        if (bOriginal||this.cartItems.get(nIndex).get("limit").equals("0")){
            List<Map<String, String>> priceList =this.parsePriceList(this.cartItems.get(nIndex).get("priceList"));
            int nBuyNums=countBuyNums(this.cartItems.get(nIndex).get("productId"), true);
            double fTmp=0, fMax=0;
            for (int j=0; j< priceList.size(); j++){
                int nMin=CommonUtils.toIntOrZero(priceList.get(j).get("min"));
                int nMax=CommonUtils.toIntOrZero(priceList.get(j).get("max"));
                if (nMax<=0){
                    nMax=Integer.MAX_VALUE;
                }
                if (nBuyNums>=nMin&&nBuyNums<=nMax){
                    fTmp= CommonUtils.toDoubleOrZero(priceList.get(j).get("price"));
                }
                if (CommonUtils.toDoubleOrZero(priceList.get(j).get("price"))>fMax){
                    fMax= CommonUtils.toDoubleOrZero(priceList.get(j).get("price"));
                }
            }
            fPrice=fTmp;
            // 没有匹配的区间时取最高单价
            if (fPrice==0){
                fPrice=fMax;
            }
        } else{
            // A limited row uses its limit price unless bOriginal asks for the tier price.
            fPrice= CommonUtils.toDoubleOrZero(this.cartItems.get(nIndex).get("limitPrice"));
        }
        return fPrice;
    }

    // 获取价格范围
    @SuppressLint("DefaultLocale")
    private String getPriceRangeText(int nIndex){
        // Shows the lowest and highest tier price, or a single price when they are equal, so the
        // row has a price before anything is checked; limited rows show their limit price.
        String strRet="";
        if (this.cartItems.get(nIndex).get("limit").equals("0")){
            List<Map<String, String>> priceList =this.parsePriceList(this.cartItems.get(nIndex).get("priceList"));
            int nBuyNums=this.countBuyNums(this.cartItems.get(nIndex).get("productId"), true);
            double fMin=Integer.MAX_VALUE, fMax=0;
            for (int j=0; j< priceList.size(); j++){
                int nMin=CommonUtils.toIntOrZero(priceList.get(j).get("min"));
                int nMax=CommonUtils.toIntOrZero(priceList.get(j).get("max"));
                double fPrice= CommonUtils.toDoubleOrZero(priceList.get(j).get("price"));
                if (fPrice<fMin){
                    fMin=fPrice;
                }
                if (fPrice>fMax){
                    fMax= CommonUtils.toDoubleOrZero(priceList.get(j).get("price"));
                }
            }
            if (fMin!=fMax){
                strRet=String.format("￥%.2f - ￥%.2f", fMin, fMax);
            } else{
                strRet=String.format("￥%.2f", fMin);
            }
        } else{
            strRet=String.format("￥%.2f", CommonUtils.toDoubleOrZero(this.cartItems.get(nIndex).get("limitPrice")));
        }
        return strRet;
    }
    
    // 统计商品行数量
    private int countItems(Boolean bSelectedCounted) {
        // Counts product rows, invalid ones included; with true, only rows whose attribCheck is
        // "1".
        int nTotal=0;
        for (int i=0; i< this.cartItems.size(); i++){
            if (this.cartItems.get(i).get("type").equals("2")){
                if (bSelectedCounted){
                    // 只统计选中的商品行
                    if (cartItems.get(i).get("attribCheck").equals("1")){
                        nTotal++;
                    }
                } else{
                    // 统计全部商品行
                    nTotal++;
                }
            }
        }
        return nTotal;
    }
    
    // 统计商品购买件数
    public int countBuyNums(String strProductId, boolean bSelectedCounted) {
        // Sums numsBuy over the rows of the product that isSelectable accepts, so invalid rows
        // never count in browse mode but do in edit mode. With true, only checked rows are added.
        int nTotalNums=0;
        for (int i=0; i< this.cartItems.size(); i++){
            if (this.cartItems.get(i).get("type").equals("2")){
                if (this.cartItems.get(i).get("productId").equals(strProductId)){
                    if (isSelectable(i)){
                        int nNums=CommonUtils.toIntOrZero(this.cartItems.get(i).get("numsBuy"));
                        if (bSelectedCounted){
                            // 统计选中状态的购买件数
                            if (this.cartItems.get(i).get("attribCheck").equals("1")){
                                nTotalNums+=nNums;
                            }
                        } else{
                            // 统计全部的购买件数
                            nTotalNums+=nNums;
                        }
                    }
                }
            }
        }
        return nTotalNums;
    }

    // 统计指定商家中支持凑单的选中商品金额
    public double sumCompanyMixMoney(String strCompanyId){
        // Adds numsBuy times the current unit price for every checked, selectable mix row of the
        // seller: rows of 5 at 8.00 and 3 at 10.00 give 70.0. Because the unit price depends on
        // the product's total, checking one spec can change another row's share.
        double fTotal=0;
        for (int i=0; i< this.cartItems.size(); i++){
            if (!this.cartItems.get(i).get("type").equals("2")){
                // 跳过商家标题
                continue;
            }
            if (!this.cartItems.get(i).get("companyId").equals(strCompanyId)){
                continue;
            }
            // 选中
            if (!this.cartItems.get(i).get("attribCheck").equals("1")){
                continue;
            }
            // 支持凑单
            if (!this.cartItems.get(i).get("supportMix").equals("1")){
                continue;
            }
            // 商品合法
            if (!this.isSelectable(i)){
                continue;
            }
            int nNums=CommonUtils.toIntOrZero(this.cartItems.get(i).get("numsBuy"));
            double fMoney= nNums*this.getUnitPrice(i, false);
            fTotal+=fMoney;
        }
        return fTotal;
    }

    // 统计指定商家中支持凑单的选中商品件数
    public int countCompanyMixNums(String strCompanyId){
        // Counts pieces over the same rows as sumCompanyMixMoney; the two together give a seller's
        // mix money and mix count.
        int nTotalNums=0;
        for (int i=0; i< this.cartItems.size(); i++){
            if (!this.cartItems.get(i).get("type").equals("2")){
                // 跳过商家标题
                continue;
            }
            if (!this.cartItems.get(i).get("companyId").equals(strCompanyId)){
                continue;
            }
            // 选中
            if (!this.cartItems.get(i).get("attribCheck").equals("1")){
                continue;
            }
            // 支持凑单
            if (!this.cartItems.get(i).get("supportMix").equals("1")){
                continue;
            }
            // 商品合法
            if (!this.isSelectable(i)){
                continue;
            }
            int nNums=CommonUtils.toIntOrZero(this.cartItems.get(i).get("numsBuy"));
            nTotalNums+= nNums;
        }
        return nTotalNums;
    }

    // 计算各商店和商品的选中状态
    private void refreshCheckStates(String strSellerId, String strProductId){
        // 处理商品行
        for (int i=0; i<cartItems.size(); i++){
            // An empty id means every product or seller, a real id only that one, and "-1" none,
            // which callers use to keep checks they wrote themselves. A product row's productCheck
            // is "1" when no selectable row of the same product from that row onward is unchecked.
            // With a given productId only the first such row is updated, and its scan covers all
            // the others.
            if (!cartItems.get(i).get("type").equals("2")){
                // 跳过商家行
                continue;
            }
            String strTmpProductId;
            if (strProductId.length()>0){
                strTmpProductId=strProductId;
            } else{
                strTmpProductId=cartItems.get(i).get("productId");
            }
            if (!cartItems.get(i).get("productId").equals(strTmpProductId)){
                continue;
            }

            boolean bAllChecked=true;
            for (int j=i; j<cartItems.size(); j++){
                if (cartItems.get(j).get("type").equals("2")==false){
                    // 跳过商家行
                    continue;
                }
                if (!cartItems.get(j).get("productId").equals(strTmpProductId)){
                    // 跳过其它商品
                    continue;
                }
                if (cartItems.get(j).get("attribCheck").equals("0")){
                    // 只检测合理的商品
                    if (this.isSelectable(j)){
                        bAllChecked=false;
                        break;
                    }
                }
            }
            cartItems.get(i).put("productCheck", bAllChecked?"1":"0");
            if (strProductId.length()>0){
                // 只检测指定的商品
                break;
            }
        }

        String strTmpSellerId;
        // 处理商家行
        for (int i=0; i<cartItems.size(); i++){
            if (strSellerId.length()>0){
                strTmpSellerId=strSellerId;
            } else{
                strTmpSellerId =cartItems.get(i).get("companyId");
            }
            if (!cartItems.get(i).get("type").equals("1")){
                // 跳过商品行
                continue;
            }
            if (!cartItems.get(i).get("companyId").equals(strTmpSellerId)){
                // 跳过非当前商家
                continue;
            }

            // A header is checked when every product row of its seller with the same invalid flag
            // is checked, so the valid header looks at valid rows and the invalid copy at invalid
            // ones; isSelectable is not consulted. With a given seller id only the first matching
            // header, the valid one, is updated.
            boolean bAllChecked=true;
            String strInvalid=cartItems.get(i).get("invalid");
            for (int j=i; j<cartItems.size(); j++){
                if (!cartItems.get(j).get("companyId").equals(strTmpSellerId)){
                    // 跳过非当前商家
                    continue;
                }
                if (!cartItems.get(j).get("type").equals("2")){
                    continue;
                }
                // 存在一个未选中的，则停止
                if (cartItems.get(j).get("attribCheck").equals("0")
                        && cartItems.get(j).get("invalid").equals(strInvalid)){
                    bAllChecked=false;
                    break;
                }
            }
            cartItems.get(i).put("sellerCheck", bAllChecked?"1":"0");
            if (strSellerId.length()>0){
                // 只检测指定的商家
                break;
            }
        }

        // The select-all box is checked when every selectable row is checked, and also when no row
        // is selectable at all.
        boolean bAllChecked=true;
        for (int i=0; i<cartItems.size(); i++){
            if (!cartItems.get(i).get("type").equals("2")){
                // 跳过商家行
                continue;
            }
            // 只检测合理的商品
            if (this.isSelectable(i)==false){
                continue;
            }
            if (cartItems.get(i).get("attribCheck").equals("0")){
                bAllChecked=false;
                break;
            }
        }
        selectAllBox.setChecked(bAllChecked);

        // 更新商品的错误信息
        for (int i=0; i<cartItems.size(); i++){
            // Error flags are built from the bottom up: first each selectable row's attribError,
            // then productError per product, then sellerError per valid header, because each level
            // reads the one below. Rows that are not selectable keep their previous attribError.
            if (!cartItems.get(i).get("type").equals("2")){
                continue;
            }
            if (this.isSelectable(i)==false){
                continue;
            }
            this.updateItemError(i);
        }

        // 更新各商品的错误信息
        String strLastProductId="-1";
        for (int i = 0; i< cartItems.size(); i++){
            if (!cartItems.get(i).get("type").equals("2")){
                // 跳过商家行
                continue;
            }
            // 只检测合理的商品
            if (this.isSelectable(i)==false){
                continue;
            }
            // Only a change of productId from the previous selectable row triggers
            // refreshProductError, so each product is evaluated once per run of its rows.
            String strTmpProductId= cartItems.get(i).get("productId");
            if (!strTmpProductId.equals(strLastProductId)){
                this.refreshProductError(strTmpProductId);
                strLastProductId=strTmpProductId;
            }
        }

        // 更新各商家的错误信息
        strLastProductId="-1";
        for (int i = 0; i< cartItems.size(); i++){
            if (!cartItems.get(i).get("type").equals("1")){
                // 跳过商品行
                continue;
            }
            if (cartItems.get(i).get("invalid").equals("1")){
                continue;
            }

            // strLastProductId is reused here to hold the last seller id handled.
            strTmpSellerId =cartItems.get(i).get("companyId");
            if (!strTmpSellerId.equals(strLastProductId)){
                this.refreshSellerError(strTmpSellerId);
                strLastProductId=strTmpSellerId;
            }
        }
    }
    
    // 更新商品的错误信息
    private void refreshProductError(String strProductId){
        // 判断是否存在错误
        boolean bExitError=false;
        // productError is "1" when any checked row of the product has a non-zero attribError, and
        // the result is written to every row of that product, checked or not.
        for (int i = 0; i< cartItems.size(); i++){
            if (!cartItems.get(i).get("type").equals("2")){
                // 跳过商家行
                continue;
            }
            if (!cartItems.get(i).get("productId").equals(strProductId)){
                continue;
            }
            if (!cartItems.get(i).get("attribCheck").equals("1")){
                continue;
            }
            if (!cartItems.get(i).get("attribError").equals("0")){
                // 存在选中项错误
                bExitError=true;
                break;
            }
        }

        // 设置所有同名商品的错误状态
        for (int i = 0; i< cartItems.size(); i++){
            if (!cartItems.get(i).get("type").equals("2")){
                // 跳过商家行
                continue;
            }
            if (!cartItems.get(i).get("productId").equals(strProductId)){
                continue;
            }
            // 设置或清除商品的错误
            cartItems.get(i).put("productError", bExitError?"1":"0");
        }
    }
    
    // 更新商家的错误信息
    private void refreshSellerError(String strCompanyId){
        // 判断是否存在错误
        boolean bExitError=false;
        // sellerError is "1" when a row of the seller has its product check set and a product
        // error. The result goes only to the first header with that companyId, the valid one.
        for ( int i = 0; i< cartItems.size(); i++){
            if (!cartItems.get(i).get("type").equals("2")){
                // 跳过商家行
                continue;
            }
            if (!cartItems.get(i).get("companyId").equals(strCompanyId)){
                continue;
            }
            if (!cartItems.get(i).get("productCheck").equals("1")){
                continue;
            }
            // 选择商品时，检测是否存在错误
            if (cartItems.get(i).get("productError").equals("1")){
                // 存在商品项错误
                bExitError=true;
                break;
            }
        }

        // 设置商家的错误状态
        for ( int i = 0; i< cartItems.size(); i++){
            if (!cartItems.get(i).get("type").equals("1")){
                // 跳过商品行
                continue;
            }
            if (!cartItems.get(i).get("companyId").equals(strCompanyId)){
                // 跳过非当前商家
                continue;
            }

            // 设置或清除商家的错误
            cartItems.get(i).put("sellerError", bExitError?"1":"0");
            break;
        }
    }
    
    // 重新计算各商家的凑单金额和件数
    private void refreshMixTotals(String strCompanyId){
        // 计算各商家的凑单金额和件数
        for (int i=0; i< this.cartItems.size(); i++){
            // For every header, or only the first header of the given seller, the checked mix
            // money and pieces are computed and copied to the header and to every product row of
            // that seller, because checkout and updateItemError read them from the product rows.
            // Values are stored through string concatenation, so money reads like "70.0", not
            // fixed decimals.
            String strTmpCompanyId;
            if (strCompanyId.length()>0){
                strTmpCompanyId=strCompanyId;
            } else{
                strTmpCompanyId=this.cartItems.get(i).get("companyId");
            }
            if (!this.cartItems.get(i).get("type").equals("1")){
                // 跳过商品行
                continue;
            }
            if (!this.cartItems.get(i).get("companyId").equals(strTmpCompanyId)){
                // 跳过非当前商家
                continue;
            }

            // 更新当前商家的凑单金额和件数
            this.cartItems.get(i).put("mixBuyMoney", this.sumCompanyMixMoney(strTmpCompanyId)+"");
            this.cartItems.get(i).put("mixBuyNums", this.countCompanyMixNums(strTmpCompanyId)+"");

            // 更新所属商家所有商品的凑单金额和件数
            for (int j=0; j< this.cartItems.size(); j++){
                if (!this.cartItems.get(j).get("type").equals("2")){
                    // 跳过商家行
                    continue;
                }
                if (!this.cartItems.get(j).get("companyId").equals(strTmpCompanyId)){
                    // 跳过非当前商家
                    continue;
                }
                this.cartItems.get(j).put("mixBuyMoney", this.cartItems.get(i).get("mixBuyMoney"));
                this.cartItems.get(j).put("mixBuyNums", this.cartItems.get(i).get("mixBuyNums"));
            }
            // With a given seller the loop stops after its first header, so that seller's invalid
            // header copy keeps its older totals.
            if (strCompanyId.length()>0){
                // 只处理指定的商家的情况
                break;
            }
        }
    }
    
    // 刷新底部合计
    @SuppressLint("DefaultLocale")
    private void refreshSummary(){
        // 统计已选择的商品件数
        double fMoney = 0;
        // The totals cover checked, selectable rows: each row counts as one kind and adds its
        // numsBuy, plus numsBuy times its unit price. Rows of 5 at 8.00 and 3 at 10.00 give 2
        // kinds, 8 pieces and "70.00".
        int nNumsKinds = 0;
        int nNumsTotal = 0;
        for (int j = 0; j < this.cartItems.size(); j++) {
            if (!this.cartItems.get(j).get("type").equals("2")) {
                continue;
            }
            if (!this.cartItems.get(j).get("attribCheck").equals("1")) {
                continue;
            }
            if (this.isSelectable(j) == false) {
                continue;
            }

            int nNums = CommonUtils.toIntOrZero(this.cartItems.get(j).get("numsBuy"));
            nNumsTotal += nNums;

            // 按标价计算
            double fPrice = this.getUnitPrice(j, false);
            fMoney += nNums * fPrice;

            nNumsKinds++;
        }

        // In edit mode the title counts checked rows, and the totals area, hidden in that mode, is
        // not updated. In browse mode the title counts all product rows.
        if (this.editMode) {
            // 正在编辑状态，修改标题
            this.titleView.setText(String.format(
                    this.getString(R.string.ShoppingCart_TitleEdit), this.countItems(true)));
        } else {
            // 修改标题
            this.titleView.setText(String.format(
                    this.getString(R.string.ShoppingCart_TitleBrower), this.countItems(false)));

            this.buyNumsView.setText(String.format(this.getString(R.string.ShoppingCart_DispAllNums),
                    nNumsKinds, nNumsTotal));
            this.totalMoneyView.setText(String.format("%.2f",fMoney));
        }
    }
    
    // 备份当前的选择状态
    private void backupSelection(boolean bEditMode){
        // Replaces the chosen snapshot with an itemId and attribCheck pair for every product row.
        // Headers are skipped because refreshCheckStates derives their checks later.
        List<Map<String,String>> backupList;
        if (bEditMode){
            backupList=this.editSnapshot;
        } else{
            backupList=this.browseSnapshot;
        }

        backupList.clear();
        for (int i=0; i<this.cartItems.size(); i++){
            if (!this.cartItems.get(i).get("type").equals("2")){
                continue;
            }
            Map<String,String> backItem=new HashMap<String,String>();
            backItem.put("itemId", this.cartItems.get(i).get("itemId"));
            backItem.put("attribCheck", this.cartItems.get(i).get("attribCheck"));
            backupList.add(backItem);
        }
    }
    
    // 恢复之前备份的选择状态
    private void restoreSelection(boolean bEditMode) {
        // Applies the chosen snapshot by itemId. Rows missing from it keep their current
        // attribCheck, which is "0" for freshly parsed rows, and an empty snapshot unchecks every
        // row. A snapshot {A:"1", B:"0"} applied to reloaded rows A, B, C checks only A.
        // productCheck is left for refreshCheckStates to derive.
        List<Map<String,String>> backupList =null;
        if (bEditMode){
            backupList=this.editSnapshot;
        } else{
            backupList=this.browseSnapshot;
        }
        if (backupList.size()>0){
            for (int i=0; i<this.cartItems.size(); i++){
                if (!this.cartItems.get(i).get("type").equals("2")){
                    continue;
                }

                for (int j=0; j<backupList.size(); j++){
                    if ( this.cartItems.get(i).get("itemId").equals(backupList.get(j).get("itemId"))){
                        // 恢复原来的勾选状态
                        this.cartItems.get(i).put("attribCheck", backupList.get(j).get("attribCheck"));
                        break;
                    }
                }
            }
        } else{
            for (int i=0; i<this.cartItems.size(); i++){
                if (!this.cartItems.get(i).get("type").equals("2")){
                    continue;
                }
                // 没有备份时全部设为未勾选
                this.cartItems.get(i).put("attribCheck", "0");
            }
        }
    }
    
    // 筛选失效商品
    private void collectInvalid(){
        // Keeps the invalid rows, headers included, whose seller or product still has an invalid
        // row in cartItems, so hidden duplicates of remaining products stay in invalidItems.
        for (int i=this.invalidItems.size()-1; i>=0; i--){
            // In removeDeleted this runs before removeEmptySellers, so an invalid header copy
            // whose rows were just deleted is still in cartItems and its entry here is kept.
            Map<String,String> item=this.invalidItems.get(i);
            boolean bKeep=false;
            for (int j=0; j<this.cartItems.size()&&!bKeep; j++){
                Map<String,String> row=this.cartItems.get(j);
                bKeep=row.get("invalid").equals("1")&&row.get("type").equals(item.get("type"))
                        &&(item.get("type").equals("1")?row.get("companyId").equals(item.get("companyId"))
                        :row.get("productId").equals(item.get("productId")));
            }
            if (!bKeep){
                this.invalidItems.remove(i);
            }
        }
    }
    
    // 消除为空的商家
    private void removeEmptySellers(){
        // Drops a header whose next row is missing, another header, or belongs to another company.
        // This relies on every header sitting right before its own rows.
        for (int i=0; i<this.cartItems.size(); i++){
            if (!this.cartItems.get(i).get("type").equals("1")){
                continue;
            }
            // A header at the end has no rows after it, and nothing can follow it, so the method
            // returns.
            if (i+1>=this.cartItems.size()){
                // 删除Header
                this.cartItems.remove(i);
                return ;
            }
            // Rows A-header, B-header, B-row lose A-header, because the row after it is another
            // header.
            if (!this.cartItems.get(i+1).get("companyId").equals(this.cartItems.get(i).get("companyId"))
                    ||this.cartItems.get(i+1).get("type").equals("1")){
                // 删除Header
                this.cartItems.remove(i);
                // Stepping back re-examines the row that moved into this index.
                i--;
            }
        }
    }

    /**
     * Error codes: 1 in browse mode when numsBuy exceeds the available quantity. For checked rows
     * of valid, on-sale specs: 2 when a mix product reaches neither the seller mix nor its start
     * quantity, 3 when another normal product is below its start quantity, 4 when a limited
     * product is below it, and 5 when a limited product exceeds limitBuyNums. Edit mode always
     * yields 0, as do unchecked rows. The adapter maps each code to a message.
     */
    private void updateItemError(int nIndex){
        boolean bOnSale=this.cartItems.get(nIndex).get("invalid").equals("0");
        boolean bAttribOnSale=this.cartItems.get(nIndex).get("statusAttrib").equals("1");
        int nErrorCode=0;
        if (!this.editMode
                &&CommonUtils.toIntOrZero(this.cartItems.get(nIndex).get("numsBuy"))
                    > CommonUtils.toIntOrZero(this.cartItems.get(nIndex).get("numsAll"))){
            // 浏览状态下，判断库存量是否小于购买件数
            nErrorCode=1;
        } else if (bOnSale&&bAttribOnSale){
            if (this.cartItems.get(nIndex).get("attribCheck").equals("1")){
                if (this.cartItems.get(nIndex).get("limit").equals("0")){
                    double fMixMoneyFull=CommonUtils.toDoubleOrZero(this.cartItems.get(nIndex).get("mixSetMoney"));
                    int nMixNumsFull=CommonUtils.toIntOrZero(this.cartItems.get(nIndex).get("mixSetNums"));
                    boolean bMixMoneyOk=(CommonUtils.toDoubleOrZero(this.cartItems.get(nIndex).get("mixBuyMoney"))
                            >=fMixMoneyFull)|| (CommonUtils.toIntOrZero(this.cartItems.get(nIndex).get("mixBuyNums"))>=nMixNumsFull);
                    int nBegin=CommonUtils.toIntOrZero(this.cartItems.get(nIndex).get("numsBegin"));
                    int nNums = countBuyNums(this.cartItems.get(nIndex).get("productId"), true);
                    boolean bNumsOk=nNums>=nBegin;
                    // 单品凑单
                    if (fMixMoneyFull>0&&nMixNumsFull>0&&this.cartItems.get(nIndex).get("supportMix").equals("1")){
                        if (!bMixMoneyOk&&!bNumsOk){
                            if (!this.editMode){
                                nErrorCode=2;
                            } else {
                                nErrorCode=0;
                            }
                        }
                    } else{
                        if (!bNumsOk){
                            if (!this.editMode){
                                nErrorCode=3;
                            } else {
                                nErrorCode=0;
                            }
                        }
                    }
                } else{
                    int nBegin=CommonUtils.toIntOrZero(this.cartItems.get(nIndex).get("numsBegin"));
                    int nBuyNums = countBuyNums(this.cartItems.get(nIndex).get("productId"), true);
                    boolean bNumsOk=false;
                    if (nBuyNums>=nBegin){
                        bNumsOk=true;
                    }
                    // 购买件数超出限购数量
                    boolean bNumsLimit=false;
                    // A limited product with numsBegin 2, limitBuyNums 5 and 6 checked pieces
                    // passes the start test and gets code 5.
                    if (nBuyNums > CommonUtils.toIntOrZero(this.cartItems.get(nIndex).get("limitBuyNums"))) {
                        bNumsLimit=true;
                    }

                    if (!bNumsOk) {
                        if (!this.editMode){
                            nErrorCode=4;
                        } else {
                            nErrorCode=0;
                        }
                    } else if (bNumsLimit){
                        if (!this.editMode){
                            nErrorCode=5;
                        } else {
                            nErrorCode=0;
                        }
                    }
                }
            }
        }

        // Stored as a string code that the adapter switches on.
        this.cartItems.get(nIndex).put("attribError", nErrorCode+"");
    }

    // 将map.list转换成json字符串
    public String toJsonString(List<Map<String,String>> recordList){
        // Writes each map as a JSON object of string values and returns the array text. HashMap
        // order is not fixed, so key order in the output varies, but every parser here reads by
        // key.
        JSONArray JsTmp=new JSONArray();
        for (int i=0; i<recordList.size(); i++){
            JSONObject jsobjTmp=new JSONObject();
            for (Iterator<Map.Entry<String, String>> iter = recordList.get(i).entrySet().iterator(); iter.hasNext();){
                Map.Entry<String,String> entry = (Map.Entry<String,String>)iter.next();
                try {
                    jsobjTmp.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            JsTmp.put(jsobjTmp);
        }
        return JsTmp.toString();
    }

    public int countMixItems(String strCompanyId){
        // Counts the selectable mix rows of the seller, checked or not; the header uses the count
        // to decide whether to show the mix button.
        int nCount=0;
        for (int i=0; i< this.cartItems.size(); i++){
            if (!this.cartItems.get(i).get("type").equals("2")){
                continue;
            }
            if (this.isSelectable(i)==false){
                continue;
            }
            if (!this.cartItems.get(i).get("companyId").equals(strCompanyId)){
                // 判断是否为相同的商家
                continue;
            }
            if (!this.cartItems.get(i).get("supportMix").equals("1")){
                // 判断商品是否支持凑单
                continue;
            }
            nCount++;
        }
        return  nCount;
    }

    // 解析商家满立减优惠
    public List<Map<String,String>> parseReduceList(String strReduceList, boolean bCheckTime){
        // bCheckTime false keeps every entry. true keeps only entries whose begin and end bracket
        // the local time, without the server offset. A JSON error returns the entries read so far.
        // Input is the server's form or the stored form written back by toJsonString (formatted
        // times, "1"/"0" flags); the same holds for the two parsers below.
        List<Map<String,String>> reduceList=new ArrayList<Map<String,String>>();
        try {
            JSONArray jsarr=new JSONArray(strReduceList);
            if (jsarr.length()>0){
                for (int j=0; j<jsarr.length(); j++){
                    JSONObject jsobjTmp=(JSONObject)jsarr.opt(j);
                    // optLong falls back to -1 for a formatted date string, so stored entries keep
                    // their text and only numeric server timestamps go through formatTimestamp.
                    String strTimeBegin=jsobjTmp.optLong("timeBegin",-1)<0?jsobjTmp.getString("timeBegin"):CommonUtils.formatTimestamp(jsobjTmp.getLong("timeBegin"));
                    String strTimeEnd=jsobjTmp.optLong("timeEnd",-1)<0?jsobjTmp.getString("timeEnd"):CommonUtils.formatTimestamp(jsobjTmp.getLong("timeEnd"));
                    // With bCheckTime true an entry is kept only when the device time lies
                    // strictly between begin and end. Both dates are parsed even when bCheckTime
                    // is false.
                    if ((new Date().after(CommonUtils.parseDate(strTimeBegin, "yyyy/MM/dd HH:mm:ss"))
                            && (new Date().before(CommonUtils.parseDate(strTimeEnd, "yyyy/MM/dd HH:mm:ss"))) && bCheckTime)
                            || !bCheckTime){
                        Map<String,String> reduce=new HashMap<String,String>();
                        reduce.put("id", jsobjTmp.getString("id"));
                        reduce.put("name", jsobjTmp.getString("name"));
                        reduce.put("timeBegin", strTimeBegin);
                        reduce.put("timeEnd", strTimeEnd);
                        reduce.put("mnyLimit", jsobjTmp.getString("mnyLimit"));
                        reduce.put("mnyFavour", jsobjTmp.getString("mnyFavour"));
                        reduceList.add(reduce);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reduceList;
    }

    // 解析商家会员优惠
    public List<Map<String,String>> parseFavourSeller(String strFavourList,boolean bCheckTime,boolean ignoreDisuse){
        // Works like parseReduceList. With ignoreDisuse, entries whose status is not exactly "1"
        // or "true" are skipped. Status is stored as "1" or "0", so "true" becomes "1" and "false"
        // becomes "0".
        List<Map<String,String>> reduceList=new ArrayList<Map<String,String>>();
        try {
            JSONArray jsarr=new JSONArray(strFavourList);
            if (jsarr.length()>0){
                for (int j=0; j<jsarr.length(); j++){
                    JSONObject jsobjTmp=(JSONObject)jsarr.opt(j);
                    String strTimeBegin=jsobjTmp.optLong("timeBegin",-1)<0?jsobjTmp.getString("timeBegin"):CommonUtils.formatTimestamp(jsobjTmp.getLong("timeBegin"));
                    String strTimeEnd=jsobjTmp.optLong("timeEnd",-1)<0?jsobjTmp.getString("timeEnd"):CommonUtils.formatTimestamp(jsobjTmp.getLong("timeEnd"));
                    if ((new Date().after(CommonUtils.parseDate(strTimeBegin, "yyyy/MM/dd HH:mm:ss"))
                            && (new Date().before(CommonUtils.parseDate(strTimeEnd, "yyyy/MM/dd HH:mm:ss"))) && bCheckTime)
                            || !bCheckTime){
                        if (ignoreDisuse && !jsobjTmp.getString("status").matches("1|true")){
                            continue;
                        }
                        Map<String,String> reduce=new HashMap<String,String>();
                        reduce.put("id", jsobjTmp.getString("id"));
                        reduce.put("name", jsobjTmp.getString("name"));
                        reduce.put("timeBegin", strTimeBegin);
                        reduce.put("timeEnd", strTimeEnd);
                        reduce.put("mnyLimit", jsobjTmp.getString("mnyLimit"));
                        reduce.put("mnyFavour", jsobjTmp.getString("mnyFavour"));
                        reduce.put("status", jsobjTmp.getString("status").matches("1|true")?"1":"0");
                        reduceList.add(reduce);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reduceList;
    }

    // 解析商品厂商优惠
    public List<Map<String,String>> parseFavourProduct(String strFavourList,String timeBegin,String timeEnd){
        // Keeps type "1" offers always, and type "0" offers only while the device time is inside
        // the timeBegin to timeEnd window passed in, which is the product's window, not the
        // offer's; other types are dropped. postage and clientVip become "1"/"0", so parsing the
        // stored output again gives the same values. Any error returns the offers read so far.
        List<Map<String, String>> reduceList=new ArrayList<Map<String,String>>();
        try {
            JSONArray jsarr=new JSONArray(strFavourList);
            if (jsarr.length()>0){
                for (int j=0; j<jsarr.length(); j++){
                    JSONObject jsobjTmp=(JSONObject) jsarr.opt(j);
                    Map<String,String> reduce=new HashMap<String,String>();
                    reduce.put("id", jsobjTmp.getString("id"));
                    reduce.put("name", jsobjTmp.getString("name"));
                    reduce.put("type", jsobjTmp.getString("type"));
                    reduce.put("value", jsobjTmp.getString("value"));
                    reduce.put("postage", jsobjTmp.getString("postage").matches("1|true")?"1":"0");
                    reduce.put("clientVip", jsobjTmp.getString("clientVip").matches("1|true")?"1":"0");
                    // Offers for client members are shown under the client hint text instead of
                    // their own name.
                    if (reduce.get("clientVip").equals("1")){
                        reduce.put("name", this.getString(R.string.ShoppingCart_ClientHint));
                    }
                    //判断厂商优惠日期
                    if (jsobjTmp.getString("type").equals("0")){
                        if (new Date().after(CommonUtils.parseDate(timeBegin, "yyyy/MM/dd HH:mm:ss"))
                                    && (new Date().before(CommonUtils.parseDate(timeEnd, "yyyy/MM/dd HH:mm:ss")))) {
                            reduceList.add(reduce);
                        }
                    } else if (jsobjTmp.getString("type").equals("1")){
                        reduceList.add(reduce);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reduceList;
    }

    /**
     * True when any offer has type "0"; parseCart and the adapter treat such a product as limited.
     */
    public boolean hasOrderFavour(List<Map<String,String>> reduceList){
        boolean bRet=false;
        for (int j=0; j<reduceList.size(); j++){
            if (reduceList.get(j).get("type").equals("0")){
                bRet=true;
                break ;
            }
        }
        return bRet;
    }

    /**
     * True when any offer has clientVip "1"; the adapter then labels the offer button with the
     * client hint.
     */
    public boolean hasClientVip(List<Map<String,String>> reduceList){
        boolean bClientVip=false;
        for (int j=0; j<reduceList.size(); j++){
            if (reduceList.get(j).get("clientVip").equals("1")){
				bClientVip=true;
				break ;
            }
        }
        return bClientVip;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the login screen. A successful login hides the login prompt, shows the
		// list and loads the cart with bAlert true.
		if (resultCode==RESULT_OK){
			if (requestCode==1){
				// 隐藏布局
				findViewById(R.id.layNoLogin).setVisibility(View.GONE);
				// 显示采购车列表
				findViewById(R.id.layDispAll).setVisibility(View.VISIBLE);
                loadCart(true);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    protected void onPause() {
        super.onPause();
        MainActivity.updateBadge(0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The status bar colour is set on the main screen's current instance, when there is one.
        if (MainActivity.current !=null){
            CommonUtils.setStatusBarColor(MainActivity.current,Color.WHITE,false,true);
        }
        MainActivity.updateBadge(1);

        // Every resume with a login drops back to browse mode and reloads the cart. bWasEdit
        // records the mode being left, so its checks are saved into the right snapshot before the
        // reload.
        if (Constants.loginOk){
			// 退出编辑模式
            boolean bWasEdit=this.editMode;
            this.editMode=false;
            moveFavButton.setVisibility(View.GONE);
			findViewById(R.id.layAllCount).setVisibility(View.VISIBLE);
            editToggleView.setText(R.string.AddressSel_BtnEdit);
            buyOrDelButton.setText(R.string.ShoppingCart_BtnBalance);
			// With no rows yet, the cart loads with the indicator. Otherwise the selection of the
			// mode being left is saved first and the reload is silent, so the checks survive.
			if (cartItems.size()<=0){
                editToggleView.setVisibility(View.GONE);
                titleView.setText(R.string.Title_ShoppingCart);
				// 隐藏去登陆
				findViewById(R.id.layNoLogin).setVisibility(View.GONE);
                // 加载采购车数据
                loadCart(true);
			} else {
                editToggleView.setVisibility(View.VISIBLE);
				// 隐藏去登陆
				findViewById(R.id.layNoLogin).setVisibility(View.GONE);
                titleView.setText(String.format(
                        this.getString(R.string.ShoppingCart_TitleBrower), this.countItems(false)));
				// 备份当前的选择状态
                this.backupSelection(bWasEdit);
                // 加载采购车数据
                this.loadCart(false);
			}
		} else{
            // Without a login the list is hidden, and the prompt's button opens the login screen
            // with request code 1.
            editToggleView.setVisibility(View.GONE);
            titleView.setText(R.string.Title_ShoppingCart);
            // 显示去登陆操作
            findViewById(R.id.layNoLogin).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.ivNoLogin)).setImageResource(R.mipmap.icon_shop_cart_logout);
            ((TextView) findViewById(R.id.tvNoData)).setText(this.getString(R.string.ShoppingCart_TxtNoLogin));
            Button btnLogin=(Button)findViewById(R.id.btnLogin);
            // 隐藏采购车列表
            findViewById(R.id.layDispAll).setVisibility(View.GONE);
            btnLogin.setVisibility(View.VISIBLE);
            btnLogin.setText(R.string.ShoppingCart_BtnNoLogin);
            btnLogin.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(ShoppingCartActivity.this, LoginActivity.class);
                    ShoppingCartActivity.this.startActivityForResult(intent, 1);
                }
            });
		}
	}

    /**
     * Quantity editor for one spec row in edit mode. It opens a dialog limited to 1 through the
     * row's available quantity. On a valid change it updates the view at once and sends
     * modifyNums; the server's answer later overwrites the shown value.
     */
    @SuppressLint("InflateParams")
    private class EditNumsClickListener implements OnClickListener{
        @Override
        public void onClick(View v) {
            // Stored in the field before the request, so modifyNums' callback writes the returned
            // quantity back to this view and to the row in its tag.
            editingNumsView =(TextView)v;
            final int nIndex = Integer.parseInt(editingNumsView.getTag().toString());
            // 获得款式最大库存量
            final int nMaxNums= CommonUtils.toIntOrZero(cartItems.get(nIndex).get("numsAll"));
            final int nCurNums = CommonUtils.toIntOrZero(editingNumsView.getText().toString());

            View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_product_count, null);
            final EditText edtNums =(EditText)dialogView.findViewById(R.id.edtBuyNums);
            final ImageView imgAdd =(ImageView)dialogView.findViewById(R.id.btnAddNums);
            final ImageView imgDel =(ImageView)dialogView.findViewById(R.id.btnDesNums);
            TextView tvTitle =(TextView)dialogView.findViewById(R.id.tv_product_count);

            tvTitle.setText(String.format(ShoppingCartActivity.this.getString(R.string.ProductBuy_EditCountTitle), nMaxNums));
            final AlertDialog dialog = new AlertDialog.Builder(ShoppingCartActivity.this)
                    .create();
            dialog.setView(dialogView);
            Button btnOk=(Button)dialogView.findViewById(R.id.btnOk);
            btnOk.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    int nNewNums = CommonUtils.toIntOrZero(edtNums.getText().toString());

                    // An unchanged value only shows a hint. Above the maximum the box is reset to
                    // the maximum and the dialog stays open; below 1 it is reset to 1. With a
                    // maximum of 20, typing 25 shows 20 and disables the plus button. Only a value
                    // in range is sent.
                    if (nNewNums!=nCurNums){
                        if (nNewNums>nMaxNums){
                            Toast.makeText(ShoppingCartActivity.this,
                                    ShoppingCartActivity.this.getString(R.string.ShoppingCart_MaxInputErr),
                                    Toast.LENGTH_SHORT).show();
                            edtNums.setText(String.valueOf(nMaxNums));
                            edtNums.setSelection(edtNums.length());
                            imgAdd.setEnabled(false);
                            imgDel.setEnabled(nMaxNums>1);
                        } else{
                            if (nNewNums<1){
                                Toast.makeText(ShoppingCartActivity.this,
                                        ShoppingCartActivity.this.getString(R.string.ShoppingCart_MinInputErr),
                                        Toast.LENGTH_SHORT).show();
                                edtNums.setText(String.valueOf(1));
                                edtNums.setSelection(edtNums.length());
                                imgAdd.setEnabled(1<nMaxNums);
                                imgDel.setEnabled(false);
                            } else{
                                editingNumsView.setText(String.valueOf(nNewNums));
                                modifyNums(cartItems.get(nIndex).get("itemId"),nNewNums);
                                dialog.cancel();
                            }
                        }
                    } else {
                        Toast.makeText(ShoppingCartActivity.this,
                                ShoppingCartActivity.this.getString(R.string.ShoppingCart_NoChangeErr),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            Button btnCancel=(Button)dialogView.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    dialog.cancel();
                }
            });

            imgAdd.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    int nNewNums = CommonUtils.toIntOrZero(edtNums.getText().toString());
                    // Plus stops at the maximum, and both buttons are re-enabled from the new
                    // value.
                    if (nNewNums>=nMaxNums){
                        nNewNums=nMaxNums;
                    } else{
                        nNewNums++;
                    }
                    edtNums.setText(String.valueOf(nNewNums));
                    edtNums.setSelection(edtNums.length());
                    imgAdd.setEnabled(nNewNums<nMaxNums);
                    imgDel.setEnabled(nNewNums>1);
                }
            });
            imgDel.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    int nNewNums = CommonUtils.toIntOrZero(edtNums.getText().toString());
                    // Minus never goes below 1.
                    if (nNewNums>1){
                        nNewNums--;
                        edtNums.setText(String.valueOf(nNewNums));
                        edtNums.setSelection(edtNums.length());
                    } else {
                        nNewNums=1;
                    }
                    imgAdd.setEnabled(nNewNums<nMaxNums);
                    imgDel.setEnabled(nNewNums>1 ? true:false);
                }
            });

            // 设置数量按钮的初始化状态
            edtNums.setText(String.valueOf(nCurNums));
            // The buttons start enabled according to the current quantity, and the keyboard opens
            // on the box.
            edtNums.setSelection(edtNums.length());
            imgAdd.setEnabled(nCurNums<nMaxNums);
            imgDel.setEnabled(nCurNums>1);
            dialog.show();
            CommonUtils.showKeyboard(edtNums);
        }
    }

    /**
     * Draws cartItems with two view types, headers and spec rows, so recycled views are only
     * reused for the same kind of row and are refilled on every bind.
     */
    private class CartAdapter extends BaseAdapter {
        List<Map<String, String>> itemList;

        CartAdapter(List<Map<String, String>> itemList) {
            this.itemList = itemList;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int i) {
            return itemList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position.
            return i;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type "1" is a header; anything else is drawn as a spec row.
            if(itemList.get(position).get("type").equals("1")){
                return 0;
            }else {
                return 1;
            }
        }

        /**
         * Fills a header with its check, name, mix, reduce and favour buttons, or a spec row with
         * its product line, spec area, price, errors and quantity controls. Click handlers write
         * to cartItems and then run the same refresh order as the rest of the screen. Binding a
         * spec row also rewrites that row's limit and favourProduct fields.
         */
        @SuppressLint({"SetTextI18n", "DefaultLocale", "InflateParams"})
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            switch (getItemViewType(i)){
                case 0:
                    ImageView imgDelCompany;
                    TextView sellerName;
                    CheckBox chkSelSeller;
                    TextView btnSellerMix;
                    TextView btnSellerReduce;
                    TextView btnSellerFavour;
                    if (view == null) {
                        // 创建商家标题视图
                        view = inflater.inflate(R.layout.list_shopping_cart_header, null);
                    }
                    // In browse mode invalid header copies show a delete mark instead of a
                    // checkbox; in edit mode every header shows the checkbox.
                    imgDelCompany = view.findViewById(R.id.imgDelCompany);// 失效商家的标识
                    chkSelSeller = view.findViewById(R.id.chkSelCompany);      // 商家CheckBox
                    if (this.itemList.get(i).get("sellerError").equals("1")) {
                        chkSelSeller.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.checkbox_error_selector), null, null, null);
                    } else {
                        chkSelSeller.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.checkbox_normal_selector), null, null, null);
                    }
                    chkSelSeller.setChecked(this.itemList.get(i).get("sellerCheck").equals("1"));
                    boolean bValid = this.itemList.get(i).get("invalid").equals("0");
                    chkSelSeller.setTag(i);
                    if (!editMode) {

                        if (bValid) {
                            imgDelCompany.setVisibility(View.GONE);
                            chkSelSeller.setVisibility(View.VISIBLE);
                        } else {
                            imgDelCompany.setVisibility(View.VISIBLE);
                            chkSelSeller.setVisibility(View.GONE);
                        }
                    } else {
                        imgDelCompany.setVisibility(View.GONE);
                        chkSelSeller.setVisibility(View.VISIBLE);
                    }
                    // Checks or unchecks every row of the seller: headers become "1" only when
                    // valid, product rows only when isSelectable allows. After the seller's mix
                    // totals are recomputed, the "-1" ids make refreshCheckStates keep these
                    // values and recompute only the select-all box and the errors.
                    chkSelSeller.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int nIndex = Integer.parseInt(v.getTag().toString());
                            String strSellerId = itemList.get(nIndex).get("companyId");
                            boolean bChecked = ((CheckBox) v).isChecked();
                            for (int i = 0; i < cartItems.size(); i++) {
                                if (cartItems.get(i).get("companyId").equals(strSellerId)) {
                                    if (cartItems.get(i).get("type").equals("1")) {
                                        cartItems.get(i).put("sellerCheck", (bChecked == true && cartItems.get(i).get("invalid").equals("0")) ? "1" : "0");
                                    } else {
                                        cartItems.get(i).put("productCheck", (bChecked == true && isSelectable(i)) ? "1" : "0");
                                        cartItems.get(i).put("attribCheck", (bChecked == true && isSelectable(i)) ? "1" : "0");
                                    }
                                }
                            }
                            // 计算各商家的凑单金额和件数
                            refreshMixTotals(strSellerId);
                            // 计算各商家Header内CheckBox的选中状态和商品是否适合显示错误信息
                            refreshCheckStates("-1", "-1");
                            cartAdapter.notifyDataSetChanged();
                            ShoppingCartActivity.this.refreshSummary();
                        }
                    });
                    sellerName = view.findViewById(R.id.tvSellerName);// 商家名称
                    sellerName.setText(this.itemList.get(i).get("companyName"));
                    sellerName.setTag(this.itemList.get(i).get("companyId"));
                    // The seller page opens only in browse mode.
                    sellerName.setEnabled(!editMode);
                    sellerName.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!editMode) {
                                Intent intent = new Intent(ShoppingCartActivity.this, SellerHomeActivity.class);
                                intent.putExtra("id", v.getTag().toString());
                                ShoppingCartActivity.this.startActivity(intent);
                            }
                        }
                    });
                    btnSellerMix = view.findViewById(R.id.btnSellerMix);              // 商家凑单按钮
                    double fMixSetMoney = CommonUtils.toDoubleOrZero(this.itemList.get(i).get("mixSetMoney"));
                    int nMixSetNums = CommonUtils.toIntOrZero(this.itemList.get(i).get("mixSetNums"));
                    // The mix button is shown when the seller has both thresholds set and at least
                    // one selectable mix row; its dialog shows the threshold money and pieces.
                    if (fMixSetMoney > 0 && nMixSetNums > 0 && ShoppingCartActivity.this.countMixItems(this.itemList.get(i).get("companyId")) > 0) {
                        btnSellerMix.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new MyAlertDialog.Builder(ShoppingCartActivity.this)
                                        .setTitle(getString(R.string.ShoppingCart_MixHint))
                                        .setMessage(String.format(ShoppingCartActivity.this.getString(R.string.ShoppingCart_BtnMixHint),
                                                fMixSetMoney, nMixSetNums))
                                        .setPositiveButton(ShoppingCartActivity.this.getResources().getString(R.string.Alert_Ok), (DialogInterface.OnClickListener) null)
                                        .show();
                            }
                        });
                        view.findViewById(R.id.viewSellerMix).setVisibility(View.VISIBLE);  //商家凑单按钮分割线
                        btnSellerMix.setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.viewSellerMix).setVisibility(View.GONE);  //商家凑单按钮分割线
                        btnSellerMix.setVisibility(View.GONE);
                    }
                    btnSellerReduce = view.findViewById(R.id.btnSellerReduce);                // 商家满减按钮
                    // Reduce offers are parsed without a time filter, so every stored offer is
                    // listed; the click handler captures the list.
                    List<Map<String, String>> reduceList = ShoppingCartActivity.this.parseReduceList(cartItems.get(i).get("reduceList"), false);
                    if (reduceList.size() > 0) {
                        btnSellerReduce.setVisibility(View.VISIBLE);
                        view.findViewById(R.id.viewSellerReduce).setVisibility(View.VISIBLE);    // 商家满减按钮分割线

                        btnSellerReduce.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new SellerReduceDialog2(ShoppingCartActivity.this, reduceList).show();
                            }
                        });
                    } else {
                        btnSellerReduce.setVisibility(View.GONE);
                        view.findViewById(R.id.viewSellerReduce).setVisibility(View.GONE);
                    }
                    btnSellerFavour = view.findViewById(R.id.btnSellerFavour);
                    List<Map<String, String>> favourList = ShoppingCartActivity.this.parseFavourSeller(cartItems.get(i).get("favourSeller"), false, false);
                    if (favourList.size() > 0) {
                        btnSellerFavour.setVisibility(View.VISIBLE);
                        view.findViewById(R.id.viewSellerFavour).setVisibility(View.VISIBLE);  //商家优惠按钮分割线
                        // The header position is kept in the tag so the favour dialog can write
                        // its received result back into that header's favourSeller string.
                        btnSellerFavour.setTag(i);
                        btnSellerFavour.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final int nSeller = Integer.parseInt(v.getTag().toString());
                                SellerFavourDialog dialog = new SellerFavourDialog(ShoppingCartActivity.this, favourList);
                                dialog.setListener(new SellerFavourDialog.FavourReceiveListener() {
                                    @Override
                                    public void onFavourReceived(String strFavour) {
                                        cartItems.get(nSeller).put("favourSeller", strFavour);
                                    }
                                });
                                dialog.show();
                            }
                        });
                    } else {
                        btnSellerFavour.setVisibility(View.GONE);
                        view.findViewById(R.id.viewSellerFavour).setVisibility(View.GONE);  //商家优惠按钮分割线
                    }
                    break;
                case 1:
                    ImageView ivDelProduct;
                    TextView tvEdit;
                    TextView tvLimit;
                    TextView tvProductBuyNums;
                    TextView tvProductBuyPrice;
                    if (view == null) {
                        view = inflater.inflate(R.layout.list_shopping_cart_body, null);
                    }
                    ivDelProduct = view.findViewById(R.id.imgDelProduct);
                    CheckBox chkSellProduct = view.findViewById(R.id.chkSelProduct);
                    View viewProduct = view.findViewById(R.id.viewProduct);
                    LinearLayout layProduct = view.findViewById(R.id.layProduct);
                    LinearLayout layAttrib = view.findViewById(R.id.layAttrib);
                    TextView tvDiscount = view.findViewById(R.id.tvDiscount);
                    tvLimit = view.findViewById(R.id.tvLimit);
                    TextView tvFavour = view.findViewById(R.id.tvFavour);
                    ImageView ivProductImage = view.findViewById(R.id.imgProduct);
                    TextView tvProductTitle = view.findViewById(R.id.tvProductTitle);
                    tvEdit = view.findViewById(R.id.tvEdit);
                    TextView tvMix = view.findViewById(R.id.tvMix);
                    Button btnFavour = view.findViewById(R.id.btnProductFavour);
                    RelativeLayout layDetail = view.findViewById(R.id.layDetail);
                    CheckBox chkSelAttrib = view.findViewById(R.id.chkSelAttrib);
                    tvProductBuyPrice = view.findViewById(R.id.tvProductBuyPrice);
                    tvProductBuyNums = view.findViewById(R.id.tvProductBuyNums);
                    TextView tvProductLeave = view.findViewById(R.id.tvProductLeave);      //提示实时库存
                    View viewAttribBottom = view.findViewById(R.id.viewAttribBottom);
                    bValid = this.itemList.get(i).get("invalid").equals("0");
                    boolean bAttribOnSale = this.itemList.get(i).get("statusAttrib").equals("1");

                    // 同一商家的同一商品只显示一次商品行
                    boolean bSellerChanged = true;
                    // The product line, with image, title, price and product checkbox, appears
                    // only on the first row of a product within a seller; later spec rows show
                    // just their spec part. Invalid rows always show it, since each invalid
                    // product keeps a single row. The scan looks back over all earlier rows on
                    // every bind.
                    String companyId = this.itemList.get(i).get("companyId");
                    String productId = this.itemList.get(i).get("productId");

                    for (int j = 0; j < i; j++) {
                        if (this.itemList.get(j).get("type").equals("2")) {
                            if (this.itemList.get(j).get("companyId").equals(companyId)
                                    && this.itemList.get(j).get("productId").equals(productId)) {
                                bSellerChanged = false;
                                break;
                            }
                        }
                    }
                    // 失效商品始终显示商品行
                    if (this.itemList.get(i).get("invalid").equals("1")) {
                        bSellerChanged = true;
                    }

                    if (bSellerChanged) {
                        // 商家/商品之间的分隔条
                        if (this.itemList.get(i - 1).get("type").equals("1")) {
                            viewProduct.setVisibility(View.GONE);
                        } else {
                            viewProduct.setVisibility(View.VISIBLE);
                        }

                        // 显示商品行
                        layProduct.setVisibility(View.VISIBLE);

                        // 统计该商品选中的购买件数
                        int nBuyNums = ShoppingCartActivity.this.countBuyNums(this.itemList.get(i).get("productId"), true);
                        // 未选购时显示价格区间
                        if (nBuyNums==0){
                            // With nothing of the product checked, the tier range is shown;
                            // otherwise the unit price for the checked total.
                            tvProductBuyPrice.setText(ShoppingCartActivity.this.getPriceRangeText(i));
                        } else{
                            tvProductBuyPrice.setText(String.format("￥%.2f", ShoppingCartActivity.this.getUnitPrice(i, false)));
                        }
                        tvProductBuyNums.setText("x"+nBuyNums);

                        // 有购买数量时才显示
                        if(nBuyNums>0){
                            tvProductBuyNums.setVisibility(View.VISIBLE);
                        }else {
                            tvProductBuyNums.setVisibility(View.GONE);
                        }

                        if (this.itemList.get(i).get("productError").equals("1")) {
                            chkSellProduct.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.checkbox_error_selector), null, null, null);
                        } else {
                            chkSellProduct.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.checkbox_normal_selector), null, null, null);
                        }
                        chkSellProduct.setChecked(this.itemList.get(i).get("productCheck").equals("1"));
                        chkSellProduct.setTag(i);
                        // Checks or unchecks every row with this productId, setting both product
                        // and spec checks, but only where isSelectable allows. Mix totals are then
                        // recomputed for the clicked row's seller, and refreshCheckStates is
                        // limited to that seller and product.
                        chkSellProduct.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean bChecked = ((CheckBox) v).isChecked();
                                int nIndex = Integer.parseInt(v.getTag().toString());
                                String strProductId = itemList.get(nIndex).get("productId");
                                for (int i = 0; i < ShoppingCartActivity.this.cartItems.size(); i++) {
                                    if (ShoppingCartActivity.this.cartItems.get(i).get("type").equals("2")
                                            && ShoppingCartActivity.this.cartItems.get(i).get("productId").equals(strProductId)) {
                                        ShoppingCartActivity.this.cartItems.get(i).put("productCheck", (bChecked == true && isSelectable(i)) ? "1" : "0");
                                        ShoppingCartActivity.this.cartItems.get(i).put("attribCheck", (bChecked == true && isSelectable(i)) ? "1" : "0");
                                    }
                                }
                                // 计算各商家的凑单金额和件数
                                ShoppingCartActivity.this.refreshMixTotals(itemList.get(nIndex).get("companyId"));
                                // 计算各商家Header内CheckBox的选中状态和商品是否适合显示错误信息
                                ShoppingCartActivity.this.refreshCheckStates(cartItems.get(nIndex).get("companyId"), cartItems.get(nIndex).get("productId"));
                                cartAdapter.notifyDataSetChanged();
                                ShoppingCartActivity.this.refreshSummary();
                            }
                        });
                    } else {
                        viewProduct.setVisibility(View.GONE);
                        layProduct.setVisibility(View.GONE);
                    }
                    // 失效商品用删除标识代替选择框
                    if (bValid) {
                        tvProductTitle.setTextColor(getResources().getColor(R.color.color33));
                        tvProductBuyPrice.setTextColor(getResources().getColor(R.color.colorMain));
                        tvProductBuyPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        layAttrib.setVisibility(View.VISIBLE);
                        ivDelProduct.setVisibility(View.GONE);
                        chkSellProduct.setVisibility(View.VISIBLE);
                    } else {
                        // Invalid rows replace the checkbox with a delete mark, grey the text,
                        // show the invalid hint in place of the price and hide the spec area. The
                        // edit-mode branch below shows the checkbox again so these rows can be
                        // picked for deletion.
                        chkSellProduct.setVisibility(View.GONE);
                        ivDelProduct.setVisibility(View.VISIBLE);
                        tvProductTitle.setTextColor(getResources().getColor(R.color.colorTextMain));
                        tvProductBuyPrice.setTextColor(getResources().getColor(R.color.color33));
                        tvProductBuyPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        tvProductBuyPrice.setText(R.string.ShoppingCart_ProductInvalidHint);
                        layAttrib.setVisibility(View.GONE);
                    }

                    LinearLayout layEditNums = view.findViewById(R.id.layEditNums);
                    TextView tvNoNumsAll = view.findViewById(R.id.tvNoNumsAll);
                    Button btnNumsDes = view.findViewById(R.id.btnNumsDes);
                    Button btnNumsAdd = view.findViewById(R.id.btnNumsAdd);

                    if (!editMode) {   //浏览模式
                        // Browse mode shows the bought quantity as text and, for valid rows, the
                        // spec-change link; edit mode hides both and shows the live stock instead.
                        tvNoNumsAll.setVisibility(View.VISIBLE);
                        tvProductLeave.setVisibility(View.GONE);
                        if (bValid) {
                            tvEdit.setVisibility(View.VISIBLE);
                        } else {
                            tvEdit.setVisibility(View.GONE);
                        }
                    } else {   //编辑模式
                        ivDelProduct.setVisibility(View.GONE);
                        chkSellProduct.setVisibility(View.VISIBLE);

                        chkSellProduct.setChecked(this.itemList.get(i).get("productCheck").equals("1"));
                        tvNoNumsAll.setVisibility(View.GONE);
                        tvEdit.setVisibility(View.GONE);
                        tvProductLeave.setVisibility(View.VISIBLE);
                    }
                    //商品图片链接
                    String strImage = this.itemList.get(i).get("image");
                    GlideUtils.loadImage(ShoppingCartActivity.this, strImage, ivProductImage);
                    final String productName = this.itemList.get(i).get("productName");
                    tvProductTitle.setText(productName);

                    //判断当前商品是否参与单品凑单
                    if(this.itemList.get(i).get("supportMix").equals("1")){
                        tvMix.setVisibility(View.VISIBLE);
                    } else {
                        tvMix.setVisibility(View.GONE);
                    }

                    // 判断商家满立减标识的状态
                    List<Map<String, String>> reduceList_1 = parseReduceList(cartItems.get(i).get("reduceList"), false);
                    // The seller offer badges come from the lists copied into the row at load time
                    // and are shown only on valid rows.
                    if (reduceList_1.size() > 0  && this.itemList.get(i).get("invalid").equals("0")) {
                        tvDiscount.setVisibility(View.VISIBLE);
                    } else {
                        tvDiscount.setVisibility(View.GONE);
                    }
                    // 判断商家会员优惠标识的状态
                    List<Map<String, String>> favourList_1 = parseFavourSeller(cartItems.get(i).get("favourSeller"), false, false);
                    if (favourList_1.size() > 0  && this.itemList.get(i).get("invalid").equals("0")) {
                        tvFavour.setVisibility(View.VISIBLE);
                    } else {
                        tvFavour.setVisibility(View.GONE);
                    }
                    // 重新判断是否是限时优惠商品
                    cartItems.get(i).put("limit", "0");
                    // 判断厂商优惠按钮的状态是否显示
                    btnFavour.setVisibility(View.GONE);
                    tvLimit.setVisibility(View.GONE);
                    // The limit flag was just reset to "0". For valid rows favourProduct is parsed
                    // again, which re-applies the product's time window to type "0" offers using
                    // the device clock; the result is written back, and the flag becomes "1" if a
                    // type "0" offer remains. A limited product thus turns normal once it is
                    // redrawn after its window closes, while numsBegin and numsAll keep their
                    // values from the load. Invalid rows stay at "0".
                    if (this.itemList.get(i).get("invalid").equals("0")) {
                        List<Map<String, String>> favourList_2 = ShoppingCartActivity.this.parseFavourProduct(cartItems.get(i).get("favourProduct")
                                ,cartItems.get(i).get("timeBegin"),cartItems.get(i).get("timeEnd"));
                        cartItems.get(i).put("favourProduct", ShoppingCartActivity.this.toJsonString(favourList_2));
                        if (favourList_2.size() > 0) {
                            btnFavour.setVisibility(View.VISIBLE);
                            btnFavour.setTag(i);
                            btnFavour.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new SellerReduceDialog(ShoppingCartActivity.this, productName, favourList_2).show();
                                }
                            });
                            // 含有厂商限时优惠时为限时商品
                            if (ShoppingCartActivity.this.hasOrderFavour(favourList_2)) {
                                cartItems.get(i).put("limit", "1");
                                tvLimit.setVisibility(View.VISIBLE);
                                // Without a client offer, the button text uses the first type "0"
                                // offer: its value and name, with the postage wording when its
                                // postage flag is set, and the name-only postage wording when its
                                // value is 0. With a client offer it shows the client hint,
                                // followed by "..." when there are more offers.
                                if (!ShoppingCartActivity.this.hasClientVip(favourList_2)){
                                    int j=0;
                                    // The loop always finds an index, because hasOrderFavour has
                                    // just confirmed a type "0" offer.
                                    for (j=0; j< favourList_2.size(); j++){
                                        if (favourList_2.get(j).get("type").equals("0")){
                                            break ;
                                        }
                                    }
                                    double fValue= CommonUtils.toDoubleOrZero(favourList_2.get(j).get("value"));
                                    if (favourList_2.get(j).get("postage").equals("1")){
                                        if (fValue==0){
                                            btnFavour.setText(
                                                    String.format(ShoppingCartActivity.this.getString(R.string.ShoppingCart_FavourLimitPostage2),
                                                            favourList_2.get(j).get("name")));
                                        } else{
                                            btnFavour.setText(
                                                    String.format(ShoppingCartActivity.this.getString(R.string.ShoppingCart_FavourLimitPostage),
                                                            fValue, favourList_2.get(j).get("name")));
                                        }
                                    } else{
                                        btnFavour.setText(
                                                String.format(ShoppingCartActivity.this.getString(R.string.ShoppingCart_FavourLimit),
                                                        fValue, favourList_2.get(j).get("name")));
                                    }
                                } else{
                                    if (favourList_2.size()>1){
                                        btnFavour.setText(ShoppingCartActivity.this.getString(R.string.ShoppingCart_ClientHint)+"...");
                                    } else{
                                        btnFavour.setText(ShoppingCartActivity.this.getString(R.string.ShoppingCart_ClientHint));
                                    }
                                }

                            } else {
                                // With no order offer, the first offer's value is multiplied by 10
                                // and trimmed by formatDoubleTrimZeros, so a value of 0.8 is
                                // passed as 8.0.
                                double fValue =CommonUtils.toDoubleOrZero(favourList_2.get(0).get("value"));
                                if (favourList_2.get(0).get("postage").equals("1")){
                                    btnFavour.setText(String.format(ShoppingCartActivity.this.getString(R.string.ShoppingCart_FavourMemberPostage),
                                            CommonUtils.formatDoubleTrimZeros(fValue*10), favourList_2.get(0).get("name")));
                                } else{
                                    btnFavour.setText(String.format(ShoppingCartActivity.this.getString(R.string.ShoppingCart_FavourMember),
                                            CommonUtils.formatDoubleTrimZeros(fValue*10), favourList_2.get(0).get("name")));
                                }
                            }
                        }
                    }
                    layDetail.setTag(this.itemList.get(i).get("productId"));
                    layDetail.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The product page opens only in browse mode.
                            if (!editMode) {
                                Intent intent = new Intent(ShoppingCartActivity.this, ProductDetailFragmentActivity.class);
                                intent.putExtra("id", v.getTag().toString());
                                ShoppingCartActivity.this.startActivity(intent);
                            }
                        }
                    });

                    chkSelAttrib.setChecked(itemList.get(i).get("attribCheck").equals("1"));
                    chkSelAttrib.setTag(i);
                    layAttrib.setTag(chkSelAttrib);
                    // Tapping the spec area toggles only this row's attribCheck. After the
                    // seller's mix totals, refreshCheckStates for this seller and product derives
                    // productCheck and the header check. The toggle is ignored while the checkbox
                    // is hidden.
                    layAttrib.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CheckBox chkSelAttrib = (CheckBox) v.getTag();
                            if (chkSelAttrib.getVisibility() == View.VISIBLE) {
                                int nIndex = Integer.parseInt(chkSelAttrib.getTag().toString());
                                chkSelAttrib.setChecked(!chkSelAttrib.isChecked());
                                cartItems.get(nIndex).put("attribCheck", chkSelAttrib.isChecked() ? "1" : "0");
                                // 计算各商家的凑单金额和件数
                                refreshMixTotals(cartItems.get(nIndex).get("companyId"));
                                // 计算各商家Header内CheckBox的选中状态和商品是否适合显示错误信息
                                refreshCheckStates(cartItems.get(nIndex).get("companyId"), cartItems.get(nIndex).get("productId"));
                                cartAdapter.notifyDataSetChanged();
                                ShoppingCartActivity.this.refreshSummary();
                            }
                        }
                    });

                    // 解析颜色和/或尺寸
                    String attribVal = itemList.get(i).get("attribVal");
                    TextView tvColorSize=view.findViewById(R.id.tvColorSize);
                    TextView tvProductSize=view.findViewById(R.id.tvProductSize);
                    if (attribVal.length() <= 0) {
                        tvColorSize.setText(R.string.ShoppingCart_DefaultAttrib);
                        tvProductSize.setText(R.string.ShoppingCart_DefaultAttrib);
                    } else {
                        // attribVal is colour and size joined at the first colon: "Red:XL" shows
                        // "Red" and "XL"; without a colon the whole text is the colour.
                        int nPos = attribVal.indexOf(":");
                        if (nPos >= 0) {
                            tvColorSize.setText(attribVal.substring(0, nPos));
                            tvProductSize.setText(attribVal.substring(nPos + 1, attribVal.length()));
                        } else {
                            tvColorSize.setText(attribVal);
                            tvProductSize.setText("");
                        }
                    }

                    if (editMode || (!bValid) || (!bAttribOnSale)) {
                        layAttrib.setFocusable(true);
                    }
                    // 显示实时库存
                    int stock = ShoppingCartActivity.this.getStockNums(itemList.get(i).get("attribList"), itemList.get(i).get("attribId"));
                    // Live stock is read from the row's attribList on every bind, with the same
                    // lookup parseCart used for numsAll.
                    tvProductLeave.setText(ShoppingCartActivity.this.getString(R.string.ProductBuy_inventory) + stock);

                    LinearLayout layAttribErrTip = (LinearLayout) view.findViewById(R.id.layAttribErrTip);    // 异常提示框
                    TextView tvNoLeaveTip = (TextView) view.findViewById(R.id.tvNoLeaveTip);
                    TextView tvAttribErr = (TextView) view.findViewById(R.id.tvAttribErr);
                    layAttribErrTip.setVisibility(View.GONE);
                    tvNoLeaveTip.setVisibility(View.GONE);
                    // The checkbox drawable follows attribError, and the message under the row
                    // names the problem: code 1 shows the available quantity, codes 3 and 4 the
                    // start quantity, and codes 2 and 5 fixed hints.
                    if (cartItems.get(i).get("attribError").equals("0")) {
                        chkSelAttrib.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.checkbox_normal_selector), null, null, null);
                    } else {
                        chkSelAttrib.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.checkbox_error_selector), null, null, null);
                    }
                    switch (itemList.get(i).get("attribError")) {
                        case "0":
                            break;
                        case "1":
                            layAttribErrTip.setVisibility(View.VISIBLE);
                            tvNoLeaveTip.setVisibility(View.VISIBLE);
                            tvAttribErr.setTextColor(getResources().getColor(R.color.color33));
                            tvAttribErr.setText(String.format(
                                    ShoppingCartActivity.this.getString(R.string.ShoppingCart_inventoryError),
                                    CommonUtils.toIntOrZero(itemList.get(i).get("numsAll"))));
                            break;
                        case "2":
                            layAttribErrTip.setVisibility(View.VISIBLE);
                            tvAttribErr.setTextColor(getResources().getColor(R.color.colorMain));
                            tvAttribErr.setText(ShoppingCartActivity.this.getString(R.string.ShoppingCart_NoMixNumsHint));
                            break;
                        case "3":
                            layAttribErrTip.setVisibility(View.VISIBLE);
                            tvAttribErr.setTextColor(getResources().getColor(R.color.colorMain));
                            int temp = CommonUtils.toIntOrZero(itemList.get(i).get("numsBegin"));
                            tvAttribErr.setText(String.format(ShoppingCartActivity.this.getString(R.string.ShoppingCart_NoOkNumsHint), temp));
                            break;
                        case "4":
                            layAttribErrTip.setVisibility(View.VISIBLE);
                            tvAttribErr.setTextColor(getResources().getColor(R.color.colorMain));
                            int temp_4 = CommonUtils.toIntOrZero(itemList.get(i).get("numsBegin"));
                            tvAttribErr.setText(String.format(ShoppingCartActivity.this.getString(R.string.ShoppingCart_NoOkNumsHint), temp_4));
                            break;
                        case "5":
                            layAttribErrTip.setVisibility(View.VISIBLE);
                            tvAttribErr.setTextColor(getResources().getColor(R.color.colorMain));
                            tvAttribErr.setText(ShoppingCartActivity.this.getString(R.string.ShoppingCart_NumsNoLimitHint));
                            break;
                    }

                    tvEdit.setTag(i);
                    tvEdit.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int nIndex = Integer.parseInt(v.getTag().toString());
                            String strProductId = cartItems.get(nIndex).get("productId");
                            showSpecDialog(strProductId);
                        }
                    });

                    tvNoNumsAll.setText(this.itemList.get(i).get("numsBuy") + ShoppingCartActivity.this.getString(R.string.ShoppingCart_ProductUnit));
                    // 编辑模式下才可修改购买件数
                    final TextView tvProductNumsEdit = view.findViewById(R.id.tvProductNumsEdit);
                    // The inline editor appears only in edit mode, for valid rows whose spec is on
                    // sale. Its tag is the row index that EditNumsClickListener and modifyNums
                    // read.
                    if (bValid && bAttribOnSale && editMode) {
                        tvProductNumsEdit.setText(this.itemList.get(i).get("numsBuy"));
                        layEditNums.setVisibility(View.VISIBLE);
                        tvProductNumsEdit.setTag(i);
                        tvProductNumsEdit.setOnClickListener(new EditNumsClickListener());
                    } else {
                        layEditNums.setVisibility(View.GONE);
                    }

                    // 商品数量递减按钮
                    btnNumsDes.setTag(i);
                    btnNumsDes.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int nIndex = Integer.parseInt(v.getTag().toString());
                            int nCount = CommonUtils.toIntOrZero(tvProductNumsEdit.getText().toString());  // 商品购买数量
                            // Minus stops at 1. The view is updated before the request and
                            // editingNumsView is set, so the server's answer lands in this row.
                            if (nCount <= 1) {
                                // 不能继续递减
                                return;
                            }
                            nCount--;
                            tvProductNumsEdit.setText(String.valueOf(nCount));
                            editingNumsView = tvProductNumsEdit;
                            ShoppingCartActivity.this.modifyNums(cartItems.get(nIndex).get("itemId"), nCount);
                        }
                    });

                    // 商品数量递增按钮
                    Button btnNumsAdd_1 = btnNumsAdd;
                    btnNumsAdd_1.setTag(i);
                    btnNumsAdd_1.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int nIndex = Integer.parseInt(v.getTag().toString());
                            int nCount = CommonUtils.toIntOrZero(tvProductNumsEdit.getText().toString());  // 商品购买数量
                            // Plus stops at the row's available quantity and shows a hint.
                            if (nCount >= CommonUtils.toIntOrZero(itemList.get(nIndex).get("numsAll"))) {
                                Toast.makeText(ShoppingCartActivity.this, ShoppingCartActivity.this.getString(R.string.Favorite_AddBuyListError),
                                        Toast.LENGTH_SHORT).show();
                                // 不能继续递增
                                return;
                            }
                            nCount++;
                            tvProductNumsEdit.setText(String.valueOf(nCount));
                            editingNumsView = tvProductNumsEdit;
                            ShoppingCartActivity.this.modifyNums(cartItems.get(nIndex).get("itemId"), nCount);
                        }
                    });

                    // 判断是否显示底部分隔线
                    boolean bMatchWrapContent;
                    // The bottom border shows on the last row and wherever the next row starts
                    // another product or another seller's header. It is hidden when the next row
                    // is another spec of the same product, or a header of the same seller, which
                    // can only be the invalid header copy that follows that seller's last valid
                    // row.
                    if (i >= this.itemList.size() - 1) {
                        // 最后一行显示
                        bMatchWrapContent = true;
                    } else {
                        if (this.itemList.get(i + 1).get("type").equals("2")){
                            if (this.itemList.get(i + 1).get("productId").equals(
                                    this.itemList.get(i).get("productId"))){
                                bMatchWrapContent = false;
                            } else {
                                bMatchWrapContent = true;
                            }
                        }else if (this.itemList.get(i + 1).get("type").equals("1")){
                            if (this.itemList.get(i + 1).get("companyId").equals(
                                    this.itemList.get(i).get("companyId"))){
                                bMatchWrapContent = false;
                            }else {
                                bMatchWrapContent = true;
                            }
                        }else {
                            bMatchWrapContent = false;
                        }
                    }

                    if (bMatchWrapContent){
                        viewAttribBottom.setVisibility(View.VISIBLE);  //颜色尺寸边框线
                    } else{
                        viewAttribBottom.setVisibility(View.GONE);  //颜色尺寸边框线
                    }
                    break;
            }
            return view;
        }
    }
}
