/*
 * Lets the user file a new refund request for an order or edit an existing one. onCreate reads
 * refundFlag and orderId from the intent. Flag "0" starts a blank request; any other value
 * prefills type, goods status, cause, amount, memo and images from the passed refund map. The
 * order detail is then fetched and turned into the products list of per-line maps, and the
 * refundable maximum is computed from it. Type, goods status and cause are picked in list dialogs,
 * items in a separate activity, and submitRefund validates the form and posts it as JSON. The
 * three selection indexes use -1 for "nothing chosen".
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.GlideUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.NoTouchGridView;
import com.qh.yyw.util.SellerReduceDialog3;
import com.qh.yyw.util.UploadImageActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefundApplyActivity extends UploadImageActivity {

	private static final int REQUEST_CAPTURE = 101;
	private static final int REQUEST_PICK_IMAGE = 102;
	private static final int REQUEST_SELECT_PRODUCTS = 103;

    private static final int IMAGE_QUALITY2 = 75;
    private static final int MAX_IMAGE_SIZE2 = 1280;

    /**
     * When editing, the refund's product list taken from the intent. Each entry carries an
     * "attribList" of maps with "attribId" and "nums", which parseOrderDetail matches against the
     * order lines.
     */
    private List<Map> productList;
    /**
     * Chosen products shown in the grid, one per distinct id. The adapter holds this same list
     * object, so it is cleared and refilled in place rather than replaced.
     */
    private List selectedProducts;
    private RefundProductAdapter productAdapter;
    private NoTouchGridView productGrid;
    /**
     * One map of string values per order line from getOrderDetail. "select" "1" marks a chosen
     * line, "haveSelectNum" is the quantity to refund, and "canSelect" says whether the picker may
     * offer it. The whole list is replaced by the one the picker returns.
     */
    private List<Map> products;
    /**
     * Upper bound for the amount, recomputed by updateRefundMoney and rounded to two decimals.
     * submitRefund rejects larger input and treats 0 as "no goods selected".
     */
    private double refundMoney;
    private EditText moneyInput, memoInput;
    private String orderId, refundId;

    private Map refundDetail;
    private Map<String, Object> orderInfo;
    /**
     * "0" means a new request and anything else an edit. It is read with equals on the intent
     * extra, so the starting intent has to supply it.
     */
    private String refundFlag;

    /**
     * Each map has "name" and "select". The same map objects are handed to the dialogs, so writing
     * "select" here changes which row the dialog marks after refreshList.
     */
    private List<Map<String, String>> refundTypes;
    private int refundTypeIndex;
    private List<Map<String, String>> goodsStatuses;
    private int goodsStatusIndex;
    /**
     * Rebuilt by initCauses whenever the refund type changes; its entries depend on
     * refundTypeIndex.
     */
    private List<Map<String, String>> causes;
    private int causeIndex;
    private TextView refundTypeText, goodsStatusText, causeText;

    private TextView refundMoneyTip;
    /**
     * Sum of "nums" over all order lines, set by parseOrderDetail. It is used to tell whether this
     * refund plus earlier ones covers the whole order.
     */
    private int totalNum;
    /**
     * True when the last updateRefundMoney added the shipping fee to the maximum; submitRefund
     * uses it to decide the "freight" flag.
     */
    private boolean freightAllowed;
    private int pendingCount = 0;
    private String photoPathTemplate = Environment.getExternalStorageDirectory() + "/yyw/cache/tmp%d.jpg";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_refund_apply);

        super.onCreate(savedInstanceState);

        showBackTitle(getString(R.string.Title_Refund_Apply));

        selectedProducts = new ArrayList<>();
        products = new ArrayList<>();
        productList = new ArrayList<>();
        orderInfo = new HashMap<>();
        refundMoney = 0;

        // refundTypeIndex is -1 at this point, so initCauses leaves causes empty until
        // selectRefundType picks a type.
        initRefundTypes();
        initGoodsStatuses();
        initCauses();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        productGrid = (NoTouchGridView) findViewById(R.id.gv_refundgoods);
        moneyInput = (EditText) findViewById(R.id.et_refundMoney);
        // Number keyboard with a decimal point, so amounts such as 12.50 can be typed.
        moneyInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        memoInput = (EditText) findViewById(R.id.et_userShuoming);
        refundMoneyTip = (TextView) findViewById(R.id.tv_refundMostMoneyTip);

        productAdapter = new RefundProductAdapter(this, selectedProducts);
        productGrid.setAdapter(productAdapter);

        refundTypeText = (TextView) findViewById(R.id.tv_refundType);
        goodsStatusText = (TextView) findViewById(R.id.tv_goodsType);
        causeText = (TextView) findViewById(R.id.tv_refundcause);
        findViewById(R.id.ll_refundType).setOnClickListener(this);
        findViewById(R.id.ll_goodsType).setOnClickListener(this);
        findViewById(R.id.ll_refundcause).setOnClickListener(this);
        findViewById(R.id.ll_refundgoods).setOnClickListener(this);
        findViewById(R.id.layRefundProduct).setOnClickListener(this);
        findViewById(R.id.btnQuery).setOnClickListener(this);

        refundFlag = getIntent().getStringExtra("refundFlag");
        orderId = getIntent().getStringExtra("orderId");

        // New request: refundId is sent empty. The optional "refundType" extra picks type 0 when
        // it is "0", type 1 for any other value, and type 0 when absent.
        if (refundFlag.equals("0")) {
        	refundId = "";
        	String type = getIntent().getStringExtra("refundType");
        	if (type != null) {
        		if (type.equals("0")) {
        			selectRefundType(0);
        		}
        		else {
        			selectRefundType(1);
        		}
        	}
        	else {
        		selectRefundType(0);
        	}
        } else {
            refundId = getIntent().getStringExtra("refundId");
            // Editing: the form is filled from the refund record before the order detail arrives;
            // productList is kept so parseOrderDetail can preselect the refunded lines.
            refundDetail = (Map) getIntent().getSerializableExtra("refundMap");
            productList = (List) refundDetail.get("productList");
            fillRefundDetail();
        }

        // The request is asynchronous. Until parseOrderDetail runs, products is empty and
        // refundMoney is 0 for a new request, so submitting only shows the select-goods toast.
        loadOrderDetail(orderId);
    }

    /**
     * Copies a saved refund into the form. Type "0" maps to index 0 and anything else to 1;
     * goodsStatus "1" maps to received (1) and anything else to 0. The order of calls matters:
     * selectRefundType resets goods status and rebuilds causes, so the status and cause must be
     * applied after it.
     */
    @SuppressLint("DefaultLocale")
	private void fillRefundDetail() {
        if (refundDetail.get("type").equals("0")) {
            selectRefundType(0);
        } else {
            selectRefundType(1);
        }
        if (refundDetail.get("goodsStatus").equals("1")) {
            selectGoodsStatus(1);
        } else {
            selectGoodsStatus(0);
        }

        // The text is set straight from the record. causeIndex is only set if selectCause finds
        // that exact name in the current list; otherwise it stays -1 and submit asks for a cause.
        causeText.setText((String)refundDetail.get("reason"));
        selectCause((String)refundDetail.get("reason"));
        causeText.setTextColor(getResources().getColor(R.color.color33));

        // For example "12.5" is stored as 12.5 and shown as "12.50".
        refundMoney = CommonUtils.parseDouble(refundDetail.get("money").toString());
        moneyInput.setText(String.format("%.2f",refundMoney));

        memoInput.setText((String) refundDetail.get("memo"));

        // Each saved image URL goes into both imgLocal and imgServer, so existing images count as
        // already uploaded and are sent again at submit.
        List tlist = (List) refundDetail.get("imageList");
        List<Map<String, String>> tlist2 = new ArrayList<>();
        for (int i=0; i<tlist.size(); i++) {
            Map<String, String> mtemp = new HashMap<>();
            mtemp.put("imgLocal", ((Map)tlist.get(i)).get("imgUrl").toString());
            mtemp.put("imgServer", ((Map)tlist.get(i)).get("imgUrl").toString());
            tlist2.add(mtemp);
        }
        replaceImages(tlist2);
    }

    /**
     * Linear search by display name; the first match sets causeIndex and its mark. With no match
     * nothing changes.
     */
    private void selectCause(String temp) {
        for (int i = 0; i < causes.size(); i++) {
            Map<String, String> map = causes.get(i);
            if (map.get("name").equals(temp)) {
                causeIndex = i;
                map.put("select", "1");
                return;
            }
        }
    }

    /**
     * Two fixed entries: index 0 is refund money only and index 1 is goods and money. The index
     * itself is sent as "type".
     */
    private void initRefundTypes() {
        refundTypeIndex = -1;
        refundTypes = new ArrayList<>();
        Map<String, String> map = new HashMap<>();
        map.put("name", getString(R.string.RefundType_RefundMoney));
        map.put("select", "0");
        Map<String, String> map2 = new HashMap<>();
        map2.put("name", getString(R.string.RefundType_RefundGoodsAndMoney));
        map2.put("select", "0");
        refundTypes.add(map);
        refundTypes.add(map2);
    }

    /**
     * Index 0 is goods not received and index 1 is received; submit sends receive as index == 1.
     */
    private void initGoodsStatuses() {
        goodsStatusIndex = -1;
        goodsStatuses = new ArrayList<>();
        Map<String, String> map = new HashMap<>();
        map.put("name", getString(R.string.RefundApply_NoReceiveGoods));
        map.put("select", "0");
        Map<String, String> map2 = new HashMap<>();
        map2.put("name", getString(R.string.RefundApply_ReceiveGoods));
        map2.put("select", "0");
        goodsStatuses.add(map);
        goodsStatuses.add(map2);
    }

    /**
     * Builds the reason list for the current type: four entries for type 0 and five for type 1,
     * the last being the "other" cause in both. With type -1 the list stays empty. Fresh maps are
     * created, so earlier "select" marks are dropped.
     */
    private void initCauses() {
        causes = new ArrayList<>();
        if (refundTypeIndex == 0) {
            causeIndex = -1;
            Map<String, String> map = new HashMap<>();
            map.put("name", getString(R.string.RefundApply_Cause5));
            map.put("select", "0");
            Map<String, String> map2 = new HashMap<>();
            map2.put("name", getString(R.string.RefundApply_Cause6));
            map2.put("select", "0");
            Map<String, String> map3 = new HashMap<>();
            map3.put("name", getString(R.string.RefundApply_Cause7));
            map3.put("select", "0");
            Map<String, String> map4 = new HashMap<>();
            map4.put("name", getString(R.string.RefundApply_CauseOther));
            map4.put("select", "0");
            causes.add(map);
            causes.add(map2);
            causes.add(map3);
            causes.add(map4);
        } else if (refundTypeIndex == 1) {
            causeIndex = -1;
            causes = new ArrayList<>();
            causes = new ArrayList<>();
            Map<String, String> map = new HashMap<>();
            map.put("name", getString(R.string.RefundApply_Cause1));
            map.put("select", "0");
            Map<String, String> map2 = new HashMap<>();
            map2.put("name", getString(R.string.RefundApply_Cause2));
            map2.put("select", "0");
            Map<String, String> map3 = new HashMap<>();
            map3.put("name", getString(R.string.RefundApply_Cause3));
            map3.put("select", "0");
            Map<String, String> map4 = new HashMap<>();
            map4.put("name", getString(R.string.RefundApply_Cause4));
            map4.put("select", "0");
            Map<String, String> map5 = new HashMap<>();
            map5.put("name", getString(R.string.RefundApply_CauseOther));
            map5.put("select", "0");
            causes.add(map);
            causes.add(map2);
            causes.add(map3);
            causes.add(map4);
            causes.add(map5);
        }
    }

    /**
     * Refills selectedProducts from products, keeping selected lines but skipping a line whose
     * "id" equals the last kept one. Several attribute lines of one product therefore show as a
     * single cell. The grid is then sized to hold exactly one row of cells.
     */
    public void showSelectedProducts() {
        selectedProducts.clear();
        String itemId = "";
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).get("select").equals("1")) {
                // Only the previously kept id is compared, so repeated ids collapse only when they
                // are adjacent in products.
                if (!products.get(i).get("id").equals(itemId)) {
                    itemId = (String) products.get(i).get("id");
                    selectedProducts.add(products.get(i));
                }
            }
        }

        int cellWidth = getResources().getDimensionPixelSize(R.dimen.refund_product_sel_width);
        int padding = getResources().getDimensionPixelSize(R.dimen.refund_product_sel_margin);
        // Example: cellWidth 80 and padding 10 with three products give 3 * 90 - 10 = 260. With
        // none selected the grid is one cell wide for the add placeholder the adapter shows.
        int width2 = selectedProducts.size() == 0 ? cellWidth : selectedProducts.size() * (cellWidth + padding) - padding;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width2, LinearLayout.LayoutParams.MATCH_PARENT);
        productGrid.setLayoutParams(params);
        productGrid.setColumnWidth(cellWidth);//column width is the width of each cell.
        productGrid.setHorizontalSpacing(CommonUtils.dpToPx(this, 14.0));
        productGrid.setStretchMode(GridView.NO_STRETCH);
        productGrid.setNumColumns(selectedProducts.size());
        productAdapter.notifyDataSetChanged();
    }

    /**
     * Recomputes the refundable maximum. Each selected line adds moneyAll / nums * haveSelectNum;
     * for example 30 / 3 * 2 = 20. Shipping ("tansitMoney") is added only when every line is
     * either selected or already in refund state "1", "2" or "3", the selected quantity plus the
     * order's earlier refundNum equals totalNum, and canFreight is "1". When flag is true the
     * result is also written into the amount field.
     */
    public void updateRefundMoney(boolean flag) {
        refundMoney = 0;
        boolean flag2 = true;
        int refundNum = 0;
        for (int i = 0; i < products.size(); i++) {
            Map map = products.get(i);
            if (map.get("select").equals("1")) {
                double moneyAll = CommonUtils.toDoubleOrZero((String) map.get("moneyAll"));
                int nums = CommonUtils.toIntOrZero((String) map.get("nums"));
                int nums2 = CommonUtils.toIntOrZero((String) map.get("haveSelectNum"));
                refundMoney += moneyAll / nums * nums2;
                refundNum += nums2;
            }
            // Drops to false as soon as one line is neither selected nor already refunded, so
            // partial refunds never include shipping.
            if (flag2 && !map.get("select").equals("1") && !map.get("refund").equals("1") &&
                    !map.get("refund").equals("2") && !map.get("refund").equals("3")) {
                flag2 = false;
            }
        }
        if (flag2) {
            int refundNum2;
            String canFreight;
            // A new request takes the earlier refund count and freight permission from the order
            // detail; an edit takes them from the saved refund record.
            if (refundFlag.equals("0")) {
                refundNum2 = CommonUtils.toIntOrZero((String) orderInfo.get("refundNum"));
                canFreight = orderInfo.get("canFreight").toString();
            } else {
                refundNum2 = CommonUtils.toIntOrZero((String)refundDetail.get("refundNum"));
                canFreight = refundDetail.get("canFreight").toString();
            }
            // Example: totalNum 5, 3 selected now and 2 refunded before gives 5 == 5; with
            // canFreight "1" shipping is included.
            if (!((totalNum == refundNum + refundNum2) && canFreight.equals("1"))) {
                flag2 = false;
            }
        }
        freightAllowed = flag2;
        if (flag2) {
            refundMoney += CommonUtils.toDoubleOrZero((String) orderInfo.get("tansitMoney"));
        }
        // Rounded through "%.2f" and parsed back, so the comparison with the typed amount happens
        // at two decimals.
        refundMoney = CommonUtils.formatDoubleTwoDecimals(String.format("%.2f", refundMoney));
        // The tip shows the maximum and, separately, the shipping part it contains, which is 0.0
        // when shipping was not added.
        refundMoneyTip.setText(String.format(getString(R.string.RefundApply_RefundMoney),
                refundMoney, flag2? CommonUtils.toDoubleOrZero((String) orderInfo.get("tansitMoney")) : 0.0));
        // Callers pass false after loading the order, so an edited amount prefilled by
        // fillRefundDetail is kept. They pass true after the product picker so the field follows
        // the new maximum.
        if (flag) {
            moneyInput.setText(String.format("%.2f",refundMoney));
        }
    }

    /**
     * Acts only when i differs from the current index. It marks the row, shows its name and clears
     * all goods-status marks. Type 0 leaves the status unchosen and editable. Type 1 fixes the
     * status to index 1 and disables that row. Finally the causes are rebuilt for the new type and
     * the cause is reset.
     */
    public void selectRefundType(int i) {
        if (refundTypeIndex != -1) {
            refundTypes.get(refundTypeIndex).put("select", "0");
        }
        if (refundTypeIndex != i) {
            refundTypeIndex = i;
            refundTypes.get(i).put("select", "1");
            refundTypeText.setText(refundTypes.get(i).get("name"));
            refundTypeText.setTextColor(getResources().getColor(R.color.color33));
            for (int j = 0; j < goodsStatuses.size(); j++) {
                goodsStatuses.get(j).put("select", "0");
            }
            if (i == 0) {
                goodsStatusText.setText(getString(R.string.RefundApply_SelGoodsStatus));
                goodsStatusIndex = -1;
                setGoodsStatusEnabled(true);
            } else {
                goodsStatusIndex = 1;
                goodsStatuses.get(goodsStatusIndex).put("select", "1");
                goodsStatusText.setText(goodsStatuses.get(goodsStatusIndex).get("name"));
                setGoodsStatusEnabled(false);
            }
            // Must come after refundTypeIndex is updated, because initCauses builds its list from
            // that index.
            initCauses();
            causeIndex = -1;
            causeText.setText(getString(R.string.RefundApply_SelRefundCause));
            causeText.setTextColor(getResources().getColor(R.color.colorTextMain));
        }
    }

    /**
     * Clears every mark and then marks j, so exactly one status row carries "select" "1". j must
     * be 0 or 1.
     */
    public void selectGoodsStatus(int j) {
        if (goodsStatusIndex != -1) {
            goodsStatuses.get(goodsStatusIndex).put("select", "0");
        }
        goodsStatusIndex = j;
        for (int i = 0; i < goodsStatuses.size(); i++) {
            goodsStatuses.get(i).put("select", "0");
        }
        goodsStatuses.get(j).put("select", "1");
        goodsStatusText.setText(goodsStatuses.get(j).get("name"));
        goodsStatusText.setTextColor(getResources().getColor(R.color.color33));
    }

    /**
     * Hides the arrow icon and disables the row so its click listener no longer fires.
     */
    private void setRefundTypeEnabled(boolean flag) {
        findViewById(R.id.iv_refundTypeSel).setVisibility(flag? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_refundType).setEnabled(flag);
    }

    /**
     * Besides enabling or disabling the row, colours the text as a placeholder when no status is
     * chosen and as a value otherwise.
     */
    private void setGoodsStatusEnabled(boolean flag) {
        findViewById(R.id.iv_goodsSel).setVisibility(flag? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_goodsType).setEnabled(flag);
        if(goodsStatusIndex == -1){
            goodsStatusText.setTextColor(getResources().getColor(R.color.colorTextMain));
        }else {
            goodsStatusText.setTextColor(getResources().getColor(R.color.color33));
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent intent;
        switch (v.getId()) {
            case R.id.ll_refundType:
                // The dialog shows the shared refundTypes maps; refreshList after a pick redraws
                // the marks that selectRefundType changed.
                final SellerReduceDialog3 dialog = new SellerReduceDialog3(this, getString(R.string.RefundApply_SelRefundType),refundTypes);
                dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Picking a different type clears the status and cause indexes first;
                        // picking the current type leaves them alone.
                        if (position != refundTypeIndex) {
                            goodsStatusIndex = -1;
                            causeIndex = -1;
                        }
                        selectRefundType(position);
                        dialog.refreshList();
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            case R.id.ll_goodsType:
                final SellerReduceDialog3 dialog2 = new SellerReduceDialog3(this, getString(R.string.RefundApply_SelGoodsStatus),goodsStatuses);
                dialog2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        selectGoodsStatus(position);
                        dialog2.refreshList();
                        dialog2.dismiss();

                    }
                });
                dialog2.show();
                break;
            case R.id.ll_refundcause:
            	// causes is empty until a type is chosen, so the dialog is not opened and a toast
            	// is shown instead.
            	if (refundTypeIndex == -1) {
					CommonUtils.showToast(RefundApplyActivity.this, getString(R.string.RefundApply_SelRefundCause));
            		return;
            	}
                final SellerReduceDialog3 dialog3 = new SellerReduceDialog3(this, getString(R.string.RefundApply_TitleRefundCause), causes);
                dialog3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Clears the previous mark so only one cause row carries "select" "1".
                        if (causeIndex != -1) {
                            causes.get(causeIndex).put("select", "0");
                        }
                        causeIndex = position;
                        causes.get(causeIndex).put("select", "1");
                        dialog3.refreshList();
                        dialog3.dismiss();
                        causeText.setText(causes.get(position).get("name"));
                        causeText.setTextColor(getResources().getColor(R.color.color33));
                    }
                });
                dialog3.show();
                break;
            case R.id.layRefundProduct:
            case R.id.ll_refundgoods:
                // The picker opens only if at least one line has canSelect "1". The whole products
                // list is passed, and the edited list comes back in onActivityResult.
                boolean flag = false;
                for (int i = 0; i < products.size(); i++) {
                    if (products.get(i).get("canSelect").equals("1")) {
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    intent = new Intent(this, RefundProductSelActivity.class);
                    intent.putExtra("arrayList", (Serializable) products);
                    startActivityForResult(intent, REQUEST_SELECT_PRODUCTS);
                } else {
                    CommonUtils.showToast(this, getString(R.string.Refundpplay_NoSelGoodsHint));
                }
                break;
            case R.id.btnQuery:
                submitRefund();
                break;
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a toast: zero maximum (no
     * goods), type, goods status, cause, empty amount, then amount above the maximum. Only when
     * all pass is the request built and sent.
     */
    public void submitRefund() {
        String money = moneyInput.getText().toString();
        if (refundMoney == 0) {
            CommonUtils.showToast(this, getString(R.string.RefundApply_SelRefundGoods));
        } else if (refundTypeIndex == -1) {
            CommonUtils.showToast(this, getString(R.string.RefundApply_SelRefundType));
        } else if (goodsStatusIndex == -1) {
            CommonUtils.showToast(this, getString(R.string.RefundApply_SelGoodsStatus));
        } else if (causeIndex == -1) {
            CommonUtils.showToast(this, getString(R.string.RefundApply_SelRefundCause));
        } else if (money.equals("")) {
            CommonUtils.showToast(this, getString(R.string.RefundApply_InputMoneyHint));
        } else if(CommonUtils.toDoubleOrZero(moneyInput.getText().toString()) > refundMoney){
			CommonUtils.showToast(this, getString(R.string.RefundApply_InputErrHint));
        } else {
            String memo = memoInput.getText().toString();
            HandlerThread thread = new HandlerThread(this);
            thread.setCallback(new HandlerThread.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject object) {
                    if (refundFlag.equals("0")) {
                        CommonUtils.showToast(RefundApplyActivity.this, getString(R.string.RefundApply_RefundOkHint));
                    } else {
                        CommonUtils.showToast(RefundApplyActivity.this, getString(R.string.RefundApply_RefundEditOkHint));
                    }
                    // -1 is RESULT_OK, so the calling screen sees a successful result before this
                    // one closes.
                    setResult(-1);
                    finish();
                }

                @Override
                public void onFailure(int error, int subError, String info) {

                }
            });

            String freight = "0";
            // freight is true only when shipping is in the maximum and the typed amount reaches at
            // least the goods part. Example: maximum 25 with shipping 5; typing 20 gives true and
            // 19.99 gives false.
            if (freightAllowed && CommonUtils.toDoubleOrZero(money) >= refundMoney - CommonUtils.toDoubleOrZero((String) orderInfo.get("tansitMoney"))) {
                freight = "1";
            }

            JSONObject j = new JSONObject();
            try {
                j.put("userKey", Constants.userToken);
                j.put("orderId", orderId);
                j.put("refundId", refundId);
                // type is the list index 0 or 1, receive is true only for status index 1, and
                // reason is the cause's display text.
                j.put("type", refundTypeIndex);
                j.put("receive", goodsStatusIndex == 1);
                j.put("reason", (String) causes.get(causeIndex).get("name"));
                j.put("money", money);
                j.put("content", memo);
                j.put("freight", freight.equals("1"));

                JSONArray productSelected = new JSONArray();
                // One entry per selected line, not grouped by id as in the grid, with the quantity
                // from haveSelectNum.
                for (int i = 0; i < products.size(); i++) {
                    if (products.get(i).get("select").equals("1")) {
                        String itemId = (String) products.get(i).get("itemId");
                        JSONObject jo = new JSONObject();
                        jo.put("itemId", itemId);
                        jo.put("nums", products.get(i).get("haveSelectNum"));
                        productSelected.put(jo);
                    }
                }
                j.put("productList", productSelected);

                List<Map<String, String>> imageList2 = getImages();
                JSONArray imageArray = new JSONArray();
                for (int i = 0; i < imageList2.size(); i++) {
                    // Images whose imgServer is still empty, meaning not yet uploaded, are left
                    // out.
                    if (imageList2.get(i).get("imgServer").length() > 0) {
                        imageArray.put(imageList2.get(i).get("imgServer"));
                    }
                }
                j.put("imageList", imageArray);

            } catch (Exception e) {
                e.printStackTrace();
            }
            thread.request(true, "setSubmitRefund", j.toString());
        }
    }

    /**
     * Posts "getOrderDetail" with the user token and order id; a successful response goes to
     * parseOrderDetail, which fills products and the order fields.
     */
    private void loadOrderDetail(String orderId) {
        HandlerThread thread = new HandlerThread(this);
        thread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                parseOrderDetail(object);
            }

            @Override
            public void onFailure(int error, int subError, String info) {
            }
        });
        JSONObject j = new JSONObject();
        try {
            j.put("userKey", Constants.userToken);
            j.put("orderId", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        thread.request(true, "getOrderDetail",j.toString());
    }

    /**
     * Takes "returnData", clears orderInfo and products, stores order-level fields as strings
     * (boolean canFreight as "1"/"0"), and builds one map per product line. A missing key throws
     * and is caught at the end, which leaves the lists partly filled and skips the grid and money
     * refresh.
     */
    private void parseOrderDetail(JSONObject object) {
        try {
            object = object.getJSONObject("returnData");
            orderInfo.clear();
            products.clear();
            orderInfo.put("userName", object.getString("sellerLoginName"));
            orderInfo.put("userMan", object.getString("sellerDispName"));
            orderInfo.put("userTel", object.getString("sellerTel"));
            orderInfo.put("userImage", object.getString("sellerImage"));
            orderInfo.put("favourSeller", object.getString("favourSeller"));
            orderInfo.put("tansitMoney", object.getString("tansitMoney"));
            orderInfo.put("orderStatus", object.getString("orderStatus"));
            orderInfo.put("refundNum", object.getString("refundNum"));
			orderInfo.put("canFreight", object.getBoolean("canFreight") ? "1" : "0");

            JSONArray ja = object.getJSONArray("productList");
            String productId = "";
            int numsAll = 0;
            for (int i = 0; i < ja.length(); i++) {
                JSONObject productJson = (JSONObject) ja.opt(i);
                Map<String, String> map = new HashMap<>();
                map.put("id", productJson.getString("id"));
                map.put("itemId", productJson.getString("itemId"));
                map.put("title", productJson.getString("title"));
                map.put("image", productJson.getString("image"));
                map.put("price", productJson.getString("price"));
                map.put("attribVal", productJson.getString("attribVal").replaceAll(";", "  "));
                map.put("nums", productJson.getString("nums"));
                map.put("money", productJson.getString("money"));
                map.put("moneyAll", productJson.getString("moneyAll"));
                map.put("refund", productJson.getString("refund"));
                map.put("refundId", productJson.getString("refundId"));
                map.put("favour", productJson.getString("favour"));
                map.put("cancel", productJson.getBoolean("cancel") ? "1" : "0");
                map.put("goodsNo", productJson.getString("goodsNo"));
                map.put("attribId", productJson.getString("attribId"));
                map.put("status", productJson.getBoolean("status") ? "1" : "0");
                map.put("numsAll", productJson.getString("numsAll"));
                map.put("statusAttrib", productJson.getString("statusAttrib"));
                // "1" when this line's id differs from the previous line's, marking the first line
                // of a run with the same product id.
                map.put("isFirst", productJson.getString("id").equals(productId) ? "0" : "1");

                // The refund quantity starts at the full ordered quantity and nothing is selected;
                // the edit branch below may override both.
                map.put("haveSelectNum", productJson.getString("nums"));
                map.put("select", "0");
                map.put("didSelect", "0");
                map.put("didSelectNum", productJson.getString("nums"));
                map.put("canSelect", "0");

                // Editing: a line becomes selected, and takes its quantity from the refund entry,
                // when its attribId matches an attribId in productList. A line with refund "0"
                // also becomes selectable once any entry is scanned. Both loops stop at the first
                // match.
                if (refundFlag.equals("1")) {
                    boolean flag = false;
                    for (int k = 0; k < productList.size(); k++) {
                        List<Map> list = (List<Map>) productList.get(k).get("attribList");
                        for (int j = 0; j < list.size(); j++) {
                            Map<String, String> cmap = list.get(j);
                            String attribId = (String) cmap.get("attribId");
                            if (map.get("refund").equals("0")) {
                                map.put("canSelect", "1");
                            }
                            if (attribId.equals(map.get("attribId"))) {
                                flag = true;
                                map.put("canSelect", "1");
                                map.put("select", "1");
                                map.put("didSelect", "1");
                                map.put("haveSelectNum", cmap.get("nums"));
                                break;
                            }
                        }
                        if (flag) {
                            break;
                        }
                    }
                } else {
                    // New request: only lines with refund "0" are selectable and none are
                    // preselected.
                    map.put("refund", productJson.getString("refund"));
                    map.put("canSelect", map.get("refund").equals("0") ? "1" : "0");
                }
                productId = (String) productJson.getString("id");
                products.add(map);
                numsAll += CommonUtils.toIntOrZero((String) map.get("nums"));
            }
            totalNum = numsAll;
            orderInfo.put("productList", products);

            showSelectedProducts();

            double favourSeller = CommonUtils.toDoubleOrZero((String) orderInfo.get("favourSeller"));

            // For orderStatus "2" the type is forced to refund money only, the status to not
            // received, and both rows are locked; for any other status both rows are unlocked.
            if (orderInfo.get("orderStatus").equals("2")) {
                selectRefundType(0);
                setRefundTypeEnabled(false);
                selectGoodsStatus(0);
                setGoodsStatusEnabled(false);
            } else {
                setRefundTypeEnabled(true);
                setGoodsStatusEnabled(true);
            }
            // Passes false so an amount prefilled by fillRefundDetail is not overwritten.
            updateRefundMoney(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SELECT_PRODUCTS:
                if (resultCode == RESULT_OK) {
                    // The picker returns a new list, so products is replaced and orderInfo is
                    // repointed to it. The grid, maximum and amount field are then refreshed.
                    products = (List<Map>) data.getSerializableExtra("arrayList");
                    orderInfo.put("productList", products);
                    showSelectedProducts();
                    updateRefundMoney(true);
                }
                break;
        }
    }

    /**
     * Shows the selected products in the horizontal grid. items is the activity's selectedProducts
     * list and is changed in place by showSelectedProducts.
     */
    public class RefundProductAdapter extends BaseAdapter {
        /**
         * Same object as the activity's selectedProducts, so notifyDataSetChanged picks up the
         * in-place refill.
         */
        private List items;
        private LayoutInflater inflater;
        private Context context;

        class ViewHolder {
            View itemView; // 整体布局
            ImageView photo; // 商品图片
            TextView price; // 商品价格
            RelativeLayout addLayout;
            ImageView cameraIcon;
            TextView cameraNum;

            ViewHolder(View itemView, ImageView photo, TextView price, RelativeLayout addLayout,
                              ImageView cameraIcon, TextView cameraNum) {
                this.itemView = itemView;
                this.photo = photo;
                this.price = price;
                this.addLayout = addLayout;
                this.cameraIcon = cameraIcon;
                this.cameraNum = cameraNum;
            }
        }

        RefundProductAdapter(Context ctx, List items) {
            this.context = ctx;
            this.inflater = LayoutInflater.from(ctx);
            this.items = items;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reports one cell when nothing is selected, so the grid shows the add-product
         * placeholder.
         */
        @Override
        public int getCount() {
            return items.size() > 0 ? items.size() : 1;

        }

        /**
         * Reuses rows through ViewHolder. Both branches set the visibility of photo, price and
         * placeholder, because a recycled view may come from the other state.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_refund_check_product, null);
                holder = new ViewHolder(convertView, (ImageView) convertView.findViewById(R.id.ivPhoto),
                        (TextView) convertView.findViewById(R.id.tvPrice),
                        (RelativeLayout) convertView.findViewById(R.id.layAddProduct),
                        (ImageView) convertView.findViewById(R.id.iv_camera),
                        (TextView) convertView.findViewById(R.id.tv_cameraNum));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (items.size() > 0) {
                holder.addLayout.setVisibility(View.GONE);

                holder.photo.setVisibility(View.VISIBLE);
                holder.price.setVisibility(View.VISIBLE);

                Map t = (Map) items.get(position);
                String imageUri = (String) t.get("image");
                GlideUtils.loadImage(context, imageUri, holder.photo);

                holder.price.setText(String.format(getString(R.string.RMB_Money),
                        CommonUtils.toDoubleOrZero(t.get("price").toString())));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            } else {
                holder.photo.setVisibility(View.GONE);
                holder.price.setVisibility(View.GONE);
                holder.addLayout.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

    }
}
