package com.qh.yyw;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.GlideUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.ClickControlledSpinner;
import com.qh.widget.MyActivity;
import com.qh.yyw.util.SellerReduceDialog3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderConfirmActivity extends MyActivity {
    /**
     * Request codes that onActivityResult uses to tell a return from the address picker apart from
     * a return from the new-address editor.
     */
    private static final int REQUEST_ADDRESS_SELECT = 101;
    private static final int REQUEST_ADDRESS_EDIT = 102;

    /**
     * Flat list of seller rows and goods rows, replaced in onCreate by the intent extra; listeners
     * and totals mutate these maps in place, so the maps are the only record of prices, offers,
     * couriers and notes.
     */
    private List<Map<String, Object>> products = null;
    /**
     * Filled by onAddressListLoaded; whether it is empty decides whether a tap on the address
     * block opens the editor or the picker.
     */
    private List<Map<String, String>> addresses = null;
    /**
     * One map per seller holding companyId and "transit", the seller's courier array kept as JSON
     * text; getTransitId, getTransitMoney, getTransitNames and updateTotals each parse that text
     * again on every call.
     */
    private List<Map<String, String>> transitCompanies = null;
    /**
     * Used for the address list request and bound to the loading views; transitThread below is not
     * bound to them.
     */
    private HandlerThread addressThread = null;
    private HandlerThread transitThread = null;
    private LayoutInflater inflater = null;
    private LinearLayout addressLayout = null;
    private LinearLayout companyListLayout = null;
    private RelativeLayout sellerFavourLayout = null;

    /**
     * Empty means no address is chosen: requestTransitMoney returns without a request and
     * submitOrder stops with a toast.
     */
    private String addressId = "";
    private String addressName = "";
    private boolean isDefaultAddress = false;
    private String addressTel = "";
    private String addressDetail = "";
    /**
     * Grand total last computed by updateTotals; submitOrder refuses to send when it is zero or
     * less.
     */
    private double totalMoney = 0;
    /**
     * Position in the current dialog item list that is marked "select" = "1"; shared across all
     * sellers, so showSellerFavourDialog reloads it from the spinner each time and
     * bindSellerFavours overwrites it when it picks a default.
     */
    private int selectedFavourIndex = -1;
    /**
     * Item list of the seller discount dialog; bindSellerFavours creates a new list per seller
     * spinner and keeps it in that spinner's untagged slot, and showSellerFavourDialog reads it
     * back from there.
     */
    private List<Map<String, String>> favourDialogItems;
    int flag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_confirm);
        showBackTitle(R.string.Title_OrderConfirm);
        showCustomMenuTitle(null, null);

        products = new ArrayList<>();
        addresses = new ArrayList<>();
        transitCompanies = new ArrayList<>();
        favourDialogItems = new ArrayList<>();
        inflater = LayoutInflater.from(this);
        companyListLayout = findViewById(R.id.layCompanyList);

        // 商家满减布局
        sellerFavourLayout = findViewById(R.id.layAllSellerFavour);
        // The summed seller discount row stays hidden until updateTotals finds a discount above
        // zero.
        sellerFavourLayout.setVisibility(View.GONE);

        // Replaces the empty list created above with the rows passed in by the caller; every later
        // step reads and writes these maps.
        products = (List<Map<String, Object>>)getIntent().getSerializableExtra("productList");

        addressLayout = findViewById(R.id.layAddress);
        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no address loaded the editor opens directly with type 1; otherwise the
                // picker opens with type 0 and the current id.
                if (addresses.size() <= 0) {
                    Intent intent = new Intent(OrderConfirmActivity.this, AddressEditActivity.class);
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, REQUEST_ADDRESS_EDIT);
                } else {
                    Intent intent = new Intent(OrderConfirmActivity.this, AddressSelActivity.class);
                    intent.putExtra("type", 0);
                    intent.putExtra("id", addressId);
                    startActivityForResult(intent, REQUEST_ADDRESS_SELECT);
                }
            }
        });

        Button button = findViewById(R.id.btnOrderOk);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitOrder();
            }
        });

        // The address request shows its loading state over these two views while it runs.
        addressThread = new HandlerThread(this);
        addressThread.bindLoadingView(
                (FrameLayout)findViewById(R.id.layAll),
                (RelativeLayout)findViewById(R.id.layDispAll));
        addressThread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result) throws Exception {
                // Everything else on the screen is built from this callback, so a failed address
                // request leaves the seller list empty and sends no shipping request.
                onAddressListLoaded(result);
            }

            @Override
            public void onFailure(int code, int subCode, String msg) {}
        });

        // Shipping fees are requested again whenever the address or a product's free-postage flag
        // changes, and each response replaces the courier data.
        transitThread = new HandlerThread(this);
        transitThread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result) throws Exception {
                // Clearing first makes a repeated response replace the couriers instead of
                // appending a second copy for each seller.
                transitCompanies.clear();
                // When returnData is an empty string the list stays cleared and neither the
                // spinners nor the totals are refreshed.
                if (result.getString("returnData").length() > 0) {
                    JSONObject returnData = result.getJSONObject("returnData");
                    if (returnData.getString("companyList").length() > 0) {
                        JSONArray array = returnData.getJSONArray("companyList");
                        for (int j = 0; j < array.length(); j++) {
                            JSONObject item = (JSONObject)array.opt(j);
                            Map<String, String> listItem = new HashMap<String, String>();
                            listItem.put("companyId", item.getString("companyId"));
                            // getString on an array value yields its JSON text, so the courier
                            // array is stored as a string and parsed again later.
                            listItem.put("transit", item.getString("transitList"));
                            transitCompanies.add(listItem);
                        }
                    }

                    // Walks the seller views made by buildCompanyViews, fills each courier spinner
                    // and picks the cheapest courier, then the totals are recomputed with those
                    // couriers.
                    bindTransitSpinners(companyListLayout);
                    updateTotals();
                }
            }
            @Override
            public void onFailure(int i, int i1, String s) {}
        });

        // Starts the load chain; building the seller blocks and the shipping request both follow
        // from the address response.
        requestAddressList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or editor leaves the address and all choices unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_ADDRESS_SELECT) {
                // A missing id is turned into an empty string so the length checks below and in
                // requestTransitMoney and submitOrder stay valid.
                addressId = data.getExtras().getString("id");
                if (addressId == null) {
                    addressId = "";
                }

                addressName = data.getExtras().getString("name");
                addressTel = data.getExtras().getString("tel");
                addressDetail = data.getExtras().getString("addr");
                // The picker returns the default flag as a string, and only "1" counts as default.
                isDefaultAddress = data.getExtras().getString("default").equals("1");

                // An empty id means the picker returned no address: the cached list is cleared so
                // the next tap opens the editor, and the placeholder replaces the address block.
                if (addressId.length() <= 0) {
                    // 没有地址
                    addresses.clear();
                    RelativeLayout layoutTxt = findViewById(R.id.layAddrNo);
                    RelativeLayout layoutContent = findViewById(R.id.layAddrHave);
                    ImageView imgArrow = findViewById(R.id.arrow);

                    layoutContent.setVisibility(View.GONE);
                    layoutTxt.setVisibility(View.VISIBLE);
                    addressLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    imgArrow.setVisibility(View.GONE);
                }

                // 显示地址
                showAddress();

                // 重新计算运费
                requestTransitMoney();
            }

            // The editor is only opened while addresses is empty, so reloading here refills an
            // empty list; the seller views are removed first because onAddressListLoaded builds
            // them again from scratch.
            if (requestCode == REQUEST_ADDRESS_EDIT) {
                // 重新生成商家列表
                companyListLayout.removeAllViews();
                requestAddressList();
            }
        }

        // Passed on so the base activity can handle any other request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For each seller row this inflates a block and fills it with one view per goods row of that
     * seller, then wires the product offer spinner, the courier spinner, the seller discount
     * spinner and the note box. Each seller gets three one-element arrays (goods total, chosen
     * seller discount, courier fee) that all of its listeners share and update, because the
     * anonymous listeners can only capture effectively final references. The work grows with the
     * square of the row count, since each seller scans every row.
     */
    @SuppressLint("SetTextI18n")
    private void buildCompanyViews() {
        // 第一个循环：生成商家布局
        for (int i = 0; i < products.size(); i++) {
            // Only seller rows start a block; goods rows are reached through the inner loop below.
            if (products.get(i).get("type").equals("1")) {
                // 生成商家布局
                View view = inflater.inflate(R.layout.layout_order_confirm_company, null);
                // This layout is stored on each product offer spinner so its listener can refresh
                // prices and seller discounts inside the same seller block.
                LinearLayout layout = (LinearLayout)view.findViewById(R.id.layCompany);

                // 商家名
                TextView txtCompanyName = view.findViewById(R.id.txtCompanyName);
                txtCompanyName.setText(products.get(i).get("companyName").toString());

                // 商家合计金额
                TextView txtCompanyMoney = view.findViewById(R.id.txtCompanyMoney);
                // The seller id tag lets refreshProductPrices find this text and rewrite it with
                // the seller's goods total.
                txtCompanyMoney.setTag(R.id.tag_company_money, products.get(i).get("companyId").toString());
                // Starts at price × numsBuy summed over the seller's goods rows; the product offer
                // listener replaces it when a price changes.
                final double[] companyMoney = {companyMoney(products.get(i).get("companyId").toString())};
                final double[] sellerFavourMoney = {0};
                final double[] transitMoney = {0};

                // 商品列表（一级）
                LinearLayout layGoodsList = view.findViewById(R.id.layGoodsList);
                // The whole list is scanned, so a seller's goods rows do not need to be adjacent
                // to its seller row.
                for (int j = 0; j < products.size(); j++) {
                    if (products.get(j).get("type").equals("2") && products.get(j).get("companyId").equals(products.get(i).get("companyId"))) {
                        View viewProduct = inflater.inflate(R.layout.layout_order_confirm_goods, null);
                        TextView txtProductNums = viewProduct.findViewById(R.id.txtProductNums);

                        // 判断是不是第一次显示产品
                        boolean isFirst = true;
                        // A product can span several goods rows, one per attribute. Only the first
                        // row with a given productId shows the picture, name and price; for
                        // example, rows 3 and 4 with the same productId show details on row 3, and
                        // row 4 shows only its attributes and quantity.
                        for (int k = 0; k < j; k++) {
                            if (products.get(k).get("type").equals("2") && products.get(k).get("productId").equals(products.get(j).get("productId"))) {
                                isFirst = false;
                                break;
                            }
                        }

                        RelativeLayout layoutProduct = viewProduct.findViewById(R.id.layDetail);
                        View vProduct = viewProduct.findViewById(R.id.viewProduct);
                        if (isFirst) {
                            layoutProduct.setVisibility(View.VISIBLE);

                            // 显示分隔条，如果前一个是商家，则不显示
                            if (j > 0 && products.get(j - 1).get("type").equals("1")) {
                                vProduct.setVisibility(View.GONE);
                            } else {
                                vProduct.setVisibility(View.VISIBLE);
                            }
                        } else {
                            layoutProduct.setVisibility(View.GONE);
                            vProduct.setVisibility(View.GONE);
                        }

                        ImageView image = viewProduct.findViewById(R.id.imgProduct);
                        GlideUtils.loadImage(OrderConfirmActivity.this, products.get(j).get("image").toString(), image);

                        TextView txtProductName = viewProduct.findViewById(R.id.txtProductName);
                        txtProductName.setText(products.get(j).get("productName").toString());

                        TextView txtProductPrice = viewProduct.findViewById(R.id.txtProductPrice);
                        txtProductPrice.setText(getString(R.string.RMB_Flag) + products.get(j).get("price").toString());
                        // The itemId tag lets refreshProductPrices find this price text after an
                        // offer changes the row's price.
                        txtProductPrice.setTag(R.id.tag_product_price, products.get(j).get("itemId"));

                        TextView tvMix = viewProduct.findViewById(R.id.tvMix);
                        if (products.get(j).get("supportMix").equals("1")) {
                            tvMix.setVisibility(View.VISIBLE);
                        } else {
                            tvMix.setVisibility(View.GONE);
                        }

                        TextView tvLimit = viewProduct.findViewById(R.id.tvLimit);
                        Log.i("tag","listProduct = " + products.get(j).toString());
                        if (products.get(j).get("limit").equals("1")) {//限制购买
                            tvLimit.setVisibility(View.VISIBLE);
                        } else {
                            tvLimit.setVisibility(View.GONE);
                        }

                        companyMoney(products.get(i).get("companyId").toString());
                        // Total quantity of this product under this seller, summed over all its
                        // rows and taken at build time; the offer listener compares it against
                        // beginNums.
                        final int[] nums = {sumProductNums(products.get(i).get("companyId").toString(), products.get(j).get("productId").toString())};
                        final ArrayList favourProduct = (ArrayList)products.get(j).get("favourProduct");

                        // 产品优惠
                        Spinner spnProductFavour = viewProduct.findViewById(R.id.spnProductFavour);
                        // Products without offers hide the spinner, and their price is never
                        // changed here.
                        if (favourProduct.size() > 0) {
                            int itemIndex = 0;
                            // Position 0 is the "no offer" line, so spinner position p stands for
                            // favourProduct entry p − 1.
                            List<String> data = new ArrayList<>();
                            data.add(getString(R.string.OrderConfirm_NoUseFavour));
                            for (int k = 0; k < favourProduct.size(); k++) {
                                // Type 0 offers use the limit texts with the raw value; other
                                // types show value × 10, so a value of 0.85 is shown as 8.5.
                                int type = CommonUtils.toIntOrZero((String)((Map)favourProduct.get(k)).get("type"));
                                double value = CommonUtils.toDoubleOrZero((String)((Map)favourProduct.get(k)).get("value"));
                                boolean isPostage = ((String)((Map)favourProduct.get(k)).get("postage")).equals("1");

                                String favourDisp = "";
                                if (type == 0) {
                                    if (isPostage) {
                                        if (value == 0) {
                                            favourDisp = String.format(getString(R.string.ShoppingCart_FavourLimitPostage2), ((Map)favourProduct.get(k)).get("name"));
                                        } else {
                                            favourDisp = String.format(getString(R.string.ShoppingCart_FavourLimitPostage), value, ((Map)favourProduct.get(k)).get("name"));
                                        }
                                    } else {
                                        favourDisp = String.format(getString(R.string.ShoppingCart_FavourLimit), value, ((Map)favourProduct.get(k)).get("name"));
                                    }

                                    // Because the loop does not stop, this ends as the index of
                                    // the last type-0 offer, or stays 0 when there is none.
                                    itemIndex = k;
                                } else {
                                    if (isPostage) {
                                        favourDisp = String.format(getString(R.string.ShoppingCart_FavourMemberPostage), CommonUtils.formatDoubleTrimZeros(value * 10), ((Map)favourProduct.get(k)).get("name"));
                                    } else {
                                        favourDisp = String.format(getString(R.string.ShoppingCart_FavourMember), CommonUtils.formatDoubleTrimZeros(value * 10), ((Map)favourProduct.get(k)).get("name"));
                                    }
                                }

                                data.add(favourDisp);
                            }

                            spnProductFavour.setVisibility(View.VISIBLE);
                            ArrayAdapter<String> favourAdapter = new ArrayAdapter<>(this, R.layout.my_spinner_product_favour, data);
                            favourAdapter.setDropDownViewResource(R.layout.my_spinner_product_favour);
                            // The row index and the seller layout are kept as tags so the shared
                            // listener can find its goods row and seller block.
                            spnProductFavour.setTag(R.id.tag_product_favour, j);
                            spnProductFavour.setTag(R.id.tag_company_layout, layout);
                            spnProductFavour.setAdapter(favourAdapter);
                            spnProductFavour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @SuppressLint("DefaultLocale")
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    // The row index comes from the tag rather than from j, so the
                                    // listener always refers to the row this spinner was built
                                    // for.
                                    int index = CommonUtils.toIntOrZero(adapterView.getTag(R.id.tag_product_favour).toString());
                                    ArrayList favourProduct = (ArrayList)products.get(index).get("favourProduct");
                                    Spinner spinner = (Spinner)adapterView;
                                    LinearLayout layCompany = (LinearLayout)adapterView.getTag(R.id.tag_company_layout);
                                    String postage = "0";
                                    // Starting from priceOld means choosing "no offer" puts the
                                    // original price back.
                                    String priceNew = products.get(index).get("priceOld").toString();
                                    String favourId = "";

                                    // 找到是否存在活动赠品
                                    int present = -1;
                                    // present is the first type-0 favour. With none, it stays -1,
                                    // and the beginNums check below does not apply.
                                    for (int k = 0; k < favourProduct.size(); k++) {
                                        if (((String)((Map)favourProduct.get(k)).get("type")).equals("0")) {
                                            // 存在赠品
                                            present = k;
                                            break;
                                        }
                                    }

                                    // 处理选项
                                    products.get(index).put("favourNo", String.valueOf(i));
                                    // A real offer is chosen: its id and free-postage flag are
                                    // taken from entry i − 1.
                                    if (i > 0) {
                                        favourId = (String)((Map)favourProduct.get(i - 1)).get("id");
                                        postage = (String)((Map)favourProduct.get(i - 1)).get("postage");
                                        // Type 0 offers switch the price to priceLimit instead of
                                        // multiplying the original price.
                                        if (((String)((Map)favourProduct.get(i - 1)).get("type")).equals("0")) {
                                            priceNew = products.get(index).get("priceLimit").toString();
                                        } else {
                                            // For a limited product below its minimum quantity,
                                            // when a type-0 offer exists, the spinner is pushed
                                            // back to that offer (position present + 1) and the
                                            // rest of this pass is skipped; that selection runs
                                            // this listener again with the type-0 offer.
                                            if (products.get(index).get("limit").toString().equals("1")) {
                                                // 限购商品
                                                if (present >= 0 && nums[0] < CommonUtils.toIntOrZero(products.get(index).get("beginNums").toString())) {
                                                    // 没有达到起购数
                                                    spinner.setSelection(present + 1, true);
                                                    Toast.makeText(OrderConfirmActivity.this, String.format(getString(R.string.OrderConfirm_NoBeginNums), CommonUtils.toIntOrZero(products.get(index).get("beginNums").toString())), Toast.LENGTH_LONG).show();
                                                    return;
                                                }
                                            }

                                            // The offer price is priceOld × value, kept to two
                                            // decimals; for example, 120 × 0.85 gives "102.00".
                                            priceNew = String.format("%.2f", CommonUtils.toDoubleOrZero(products.get(index).get("priceOld").toString()) * CommonUtils.toDoubleOrZero((String)((Map)favourProduct.get(i - 1)).get("value")));
                                        }
                                    } else {
                                        // Choosing "no offer" is also refused for a limited
                                        // product below beginNums when a type-0 offer exists.
                                        if (products.get(index).get("limit").toString().equals("1")) {
                                            // 限购商品
                                            if (present >= 0 && nums[0] < CommonUtils.toIntOrZero(products.get(index).get("beginNums").toString())) {
                                                // 没有达到起购数
                                                spinner.setSelection(present + 1, true);
                                                Toast.makeText(OrderConfirmActivity.this, String.format(getString(R.string.OrderConfirm_NoBeginNums), CommonUtils.toIntOrZero(products.get(index).get("beginNums").toString())), Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                        }
                                    }

                                    // 将本产品涉及的所有商家名下商品进行处理
                                    for (int k = 0; k < products.size(); k++) {
                                        if (products.get(k).get("type").equals("2") && products.get(k).get("productId").equals(products.get(index).get("productId"))) {
                                            products.get(k).put("price", priceNew);
                                            products.get(k).put("favourId", favourId);
                                        }
                                    }

                                    // 找到总金额变化
                                    companyMoney[0] = companyMoney(products.get(index).get("companyId").toString());

                                    // 刷新金额
                                    refreshProductPrices(layCompany);

                                    // 重新计算商家优惠信息
                                    bindSellerFavours(layCompany);
                                    // Shown as goods total + this seller's courier fee − the
                                    // discount now stored on the seller row.
                                    txtCompanyMoney.setText(String.format("￥%.2f", companyMoney[0] + transitMoney[0] - CommonUtils.toDoubleOrZero(products.get(findCompanyIndex(products.get(index).get("companyId").toString())).get("favour").toString())));

                                    // The shipping request sends quantity 0 for free-postage
                                    // products, so a change in that flag needs new fees; otherwise
                                    // only the totals are recomputed.
                                    if (!products.get(index).get("postage").equals(postage)) {
                                        products.get(index).put("postage", postage);
                                        requestTransitMoney();
                                    } else {
                                        updateTotals();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {
                                }
                            });

                            // 如果尚未选择优惠，则优先设置为赠品活动
                            if (products.get(j).get("favourNo").equals("-1")) {
                                // 所有商品中循环找到同一产品的商品
                                for (int k = 0; k < products.size(); k++) {
                                    if (products.get(k).get("type").equals("2") && products.get(k).get("productId").equals(products.get(j).get("productId"))) {
                                        // 记录是否免邮
                                        products.get(k).put("postage", ((Map)favourProduct.get(itemIndex)).get("postage"));
                                    }
                                }

                                itemIndex++;
                                spnProductFavour.setSelection(itemIndex, true);
                            } else {
                                // Later builds restore the position saved by the listener.
                                spnProductFavour.setSelection(CommonUtils.toIntOrZero(products.get(j).get("favourNo").toString()), true);
                            }
                        } else {
                            spnProductFavour.setVisibility(View.GONE);
                        }

                        if (products.get(j).get("attribId") != null) {
                            products.get(j).get("attribId").toString();
                        }

                        TextView tvColor = viewProduct.findViewById(R.id.tvColorSize);
                        TextView tvSize = viewProduct.findViewById(R.id.tvProductSize);
                        String attr = products.get(j).get("attribVal").toString();
                        // attribVal is split at its first colon: "Red:XL" shows "Red" and "XL";
                        // text without a colon goes wholly into the first field and the second is
                        // cleared.
                        int colon = attr.indexOf(":");
                        if (colon >= 0) {
                            tvColor.setText(attr.substring(0, colon));
                            tvSize.setText(attr.substring(colon + 1, attr.length()));
                        } else {
                            tvColor.setText(attr);
                            tvSize.setText("");
                        }

                        // 数量指示
                        txtProductNums.setText(String.format(getString(R.string.OrderConfirm_ProductNumsHint), CommonUtils.toIntOrZero(products.get(j).get("numsBuy").toString())));

                        layGoodsList.addView(viewProduct);
                    }
                }

                // 商品数量布局
                TextView num = view.findViewById(R.id.textNum);
                int sum = sumCompanyNums(products.get(i).get("companyId").toString());
                // The kind count comes from countProductKinds, which counts goods rows of this
                // seller.
                int kind = countProductKinds(products.get(i).get("companyId").toString());
                num.setText("共" + kind + "种" + sum + "件");

                // 快递
                Spinner spnTransit = view.findViewById(R.id.spnTransit);
                // The seller id tag is how bindTransitSpinners finds this spinner and how its
                // listener knows which seller row to update.
                spnTransit.setTag(R.id.tag_company_transit, products.get(i).get("companyId"));
                spnTransit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @SuppressLint("DefaultLocale")
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                        // The selected item view is restyled each time because the adapter layout
                        // inflates it fresh.
                        TextView tv = (TextView)view;
                        tv.setTextColor(getResources().getColor(R.color.color33));
                        tv.setGravity(Gravity.CENTER);

                        // 商家Id
                        String companyId = adapterView.getTag(R.id.tag_company_transit).toString();

                        // 找到商家条目的索引
                        int item = findCompanyIndex(companyId);
                        products.get(item).put("transitId", getTransitId(companyId, index));

                        // 刷新订单总金额
                        updateTotals();

                        // 重新计算本店运费及总金额
                        transitMoney[0] = getTransitMoney(companyId, index);
                        txtCompanyMoney.setText(String.format("%.2f", companyMoney[0] + transitMoney[0] - sellerFavourMoney[0]));

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

                // 商家优惠
                final ClickControlledSpinner spnSellerFavour = view.findViewById(R.id.spnSellerFavour);
                LinearLayout laySellerFavour = view.findViewById(R.id.laySellerFavour);

                // Only sellers with offers get the discount row; the full offer list is kept in
                // sellerFavourOld and the eligible part is worked out by bindSellerFavours.
                if (((List)products.get(i).get("sellerFavourOld")).size() > 0) {
                    laySellerFavour.setVisibility(View.VISIBLE);
                    // The tag holds the seller row index, read by the spinner listener, the dialog
                    // and bindSellerFavours.
                    spnSellerFavour.setTag(R.id.tag_company_favour, i);
                    // The spinner is disabled, and its click listener opens the discount dialog,
                    // which makes the choice.
                    spnSellerFavour.setEnabled(false);
                    spnSellerFavour.setOnClickMyListener(new ClickControlledSpinner.ClickListener() {
                        @Override
                        public void onClick() {
                            // Opening the dialog is posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showSellerFavourDialog(spnSellerFavour, sellerFavourMoney, txtCompanyMoney, companyMoney, transitMoney);
                                }
                            });
                        }
                    });

                    spnSellerFavour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @SuppressLint("DefaultLocale")
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            int index = CommonUtils.toIntOrZero(adapterView.getTag(R.id.tag_company_favour).toString());
                            // sellerFavourDisp holds the offers that passed the minimum-spend
                            // filter, so position i stands for entry i − 1.
                            List dispFavour = (List)products.get(index).get("sellerFavourDisp");
                            products.get(index).put("favourNo", String.valueOf(i));

                            // Type "1" offers are sent as reduceId and all others as favourId; the
                            // other field is cleared so only one discount id is sent for this
                            // seller.
                            if (i > 0) {
                                // 去掉“不使用优惠”
                                products.get(index).put("favour", ((Map)dispFavour.get(i - 1)).get("mnyFavour"));
                                sellerFavourMoney[0] = CommonUtils.toDoubleOrZero((String)((Map)dispFavour.get(i - 1)).get("mnyFavour"));
                                if (((String)((Map)dispFavour.get(i - 1)).get("type")).equals("1")) {
                                    products.get(index).put("reduceId", ((Map)dispFavour.get(i - 1)).get("id"));
                                    products.get(index).put("favourId", "");
                                } else {
                                    products.get(index).put("favourId", ((Map)dispFavour.get(i - 1)).get("id"));
                                    products.get(index).put("reduceId", "");
                                }

                                // 重新计算商家总金额
                                txtCompanyMoney.setText(String.format("￥%.2f", companyMoney[0] + transitMoney[0] - sellerFavourMoney[0]));
                            } else {
                                // Position 0 means no discount: "0.00" keeps updateTotals' sum
                                // correct and both ids are cleared.
                                products.get(index).put("favour", "0.00");
                                products.get(index).put("reduceId", "");
                                products.get(index).put("favourId", "");

                                // 重新计算商家总金额
                                txtCompanyMoney.setText(String.format("￥%.2f", companyMoney[0] + transitMoney[0]));
                            }

                            // 刷新订单总金额
                            updateTotals();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });

                    // Fills the spinner with the eligible offers and selects the largest; that
                    // selection runs the listener above and writes the seller row's discount
                    // fields.
                    bindSellerFavours(layout);
                } else {
                    // The divider is hidden together with the discount row.
                    laySellerFavour.setVisibility(View.GONE);
                    view.findViewById(R.id.vSellerFavour).setVisibility(View.GONE);
                }

                // 留言
                final EditText edtComment = view.findViewById(R.id.edtComment);
                // The seller id tag lets the watcher find the seller row, whose memo is sent as
                // buyMemo on submit.
                edtComment.setTag(products.get(i).get("companyId"));
                // Putting the saved note back keeps text typed before a rebuild.
                edtComment.setText(products.get(i).get("memo").toString());
                edtComment.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        int index = findCompanyIndex(edtComment.getTag().toString());
                        products.get(index).put("memo", edtComment.getText().toString());
                    }
                });

                // Blocks are added in the order of the seller rows in products.
                companyListLayout.addView(view);
            }
        }
    }

    /**
     * Opens the discount dialog for one seller, using the items bindSellerFavours stored in the
     * spinner and moving the "select" mark to the tapped line. A tap does the same work as the
     * spinner listener: it writes favour, reduceId and favourId on the seller row, updates the
     * shared discount value and the seller total text, selects the spinner position and recomputes
     * the grand total. The arrays passed in are the per-seller values made in buildCompanyViews,
     * so the seller total uses that seller's goods and courier amounts.
     */
    private void showSellerFavourDialog(final Spinner spinner, final double[] sellerFavourMoney, final TextView txtCompanyMoney, final double[] total, final double[] transitTotal) {
        // The items and the current choice are this seller's own: bindSellerFavours keeps the
        // items in the spinner's tag.
        favourDialogItems = (List<Map<String, String>>) spinner.getTag();
        // Dialog items are built one-to-one from the spinner's lines, so the spinner position is
        // also the index of the item marked as chosen.
        selectedFavourIndex = spinner.getSelectedItemPosition();
        // A spinner whose items were never bound gets an empty list, so the dialog opens with no
        // lines.
        if (favourDialogItems == null) {
            favourDialogItems = new ArrayList<>();
        }

        final SellerReduceDialog3 dialog = new SellerReduceDialog3(this, getString(R.string.OrderConfirm_FavourDialogTitle), favourDialogItems);

        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressLint("DefaultLocale")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 取消原来选中的item 选中 设置成未选中
                if (selectedFavourIndex >= 0) {
                    favourDialogItems.get(selectedFavourIndex).put("select", "0");
                }
                // 取得新选中的选项索引
                selectedFavourIndex = position;
                // 设置成选中
                favourDialogItems.get(selectedFavourIndex).put("select", "1");

                // 点击后 处理数据
                int index = CommonUtils.toIntOrZero(spinner.getTag(R.id.tag_company_favour).toString());
                List dispFavour = (List)products.get(index).get("sellerFavourDisp");
                // Saving the position on the seller row matches what the spinner listener stores.
                products.get(index).put("favourNo", String.valueOf(position));

                // Position p > 0 stands for eligible offer p − 1; position 0 is the "no offer" or
                // "no discount" line.
                if (position > 0) {
                    // 去掉“不使用优惠”
                    products.get(index).put("favour", ((Map)dispFavour.get(position - 1)).get("mnyFavour"));
                    sellerFavourMoney[0] = CommonUtils.toDoubleOrZero((String)((Map)dispFavour.get(position - 1)).get("mnyFavour"));
                    if (((String)((Map)dispFavour.get(position - 1)).get("type")).equals("1")) {
                        products.get(index).put("reduceId", ((Map)dispFavour.get(position - 1)).get("id"));
                        products.get(index).put("favourId", "");
                    } else {
                        products.get(index).put("favourId", ((Map)dispFavour.get(position - 1)).get("id"));
                        products.get(index).put("reduceId", "");
                    }

                    // 重新计算商家总金额
                    txtCompanyMoney.setText(String.format("￥%.2f", total[0] + transitTotal[0] - sellerFavourMoney[0]));
                } else {
                    products.get(index).put("favour", "0.00");
                    products.get(index).put("reduceId", "");
                    products.get(index).put("favourId", "");

                    // 重新计算商家总金额
                    txtCompanyMoney.setText(String.format("￥%.2f", total[0] + transitTotal[0]));
                }

                // Keeps the disabled spinner showing the line chosen in the dialog.
                spinner.setSelection(position);
                // 刷新订单总金额
                updateTotals();
                // 先刷新数据 再取消dialog
                dialog.refreshList();
                dialog.dismiss();


            }
        });

        dialog.show();
    }

    // 绑定商家满减优惠
    protected void bindSellerFavours(LinearLayout layout) {
        // Searches the tree recursively but descends only into LinearLayout children, so a tagged
        // seller discount spinner is reached only if every parent between it and the root is a
        // LinearLayout. For each one it filters that seller's offers by the current goods total,
        // rebuilds the spinner lines and dialog items, and selects the offer with the largest
        // discount.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof LinearLayout) {
                bindSellerFavours((LinearLayout)view);
            } else {
                if (view instanceof Spinner) {
                    Spinner spinner = (Spinner)view;
                    if (spinner.getTag(R.id.tag_company_favour) != null) {
                        // The tag value is the seller row index given at build time.
                        int index = CommonUtils.toIntOrZero(view.getTag(R.id.tag_company_favour).toString());
                        // 商家总金额
                        double total = companyMoney(products.get(index).get("companyId").toString());
                        // 满减优惠
                        List sellerFavours = (List)products.get(index).get("sellerFavourOld");
                        List disp = new ArrayList();
                        for (int k = 0; k < sellerFavours.size(); k++) {
                            double limit = CommonUtils.toDoubleOrZero((String)((Map)sellerFavours.get(k)).get("mnyLimit"));
                            // Offers whose minimum spend is at most the total are kept: with a
                            // total of 150, limits 100 and 200 keep only the first.
                            if (limit <= total) {
                                disp.add(sellerFavours.get(k));
                            }
                        }
                        // Saved on the seller row so the spinner listener and the dialog can map a
                        // position back to an offer.
                        products.get(index).put("sellerFavourDisp", disp);

                        List<String> array = new ArrayList<>();
                        // The first line reads as "no offer used" when offers are eligible, and
                        // "no offer available" otherwise.
                        if (disp.size() > 0) {
                            array.add(getString(R.string.OrderConfirm_NoUseFavour));
                        } else {
                            array.add(getString(R.string.OrderConfirm_NoFavour));
                        }

                        for (int k = 0; k < disp.size(); k++) {
                            if (((String)((Map)disp.get(k)).get("type")).equals("1")) {
                                // Type "1" offers use the reduce text and the others the discount
                                // text; both show the limit and the amount.
                                array.add(String.format(getString(R.string.OrderConfirm_SellerReduceHint), CommonUtils.toDoubleOrZero((String)((Map)disp.get(k)).get("mnyLimit")), CommonUtils.toDoubleOrZero((String)((Map)disp.get(k)).get("mnyFavour"))));
                            } else {
                                array.add(String.format(getString(R.string.OrderConfirm_SellerFavourHint), CommonUtils.toDoubleOrZero((String)((Map)disp.get(k)).get("mnyLimit")), CommonUtils.toDoubleOrZero((String)((Map)disp.get(k)).get("mnyFavour"))));
                            }
                        }

                        // 设置dialog弹框所需要的list数据
                        favourDialogItems = new ArrayList<>();
                        spinner.setTag(favourDialogItems);
                        for (String a : array) {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("name", a);
                            map.put("select", "0");
                            favourDialogItems.add(map);
                        }

                        // 绑定满减
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.seller_spinner_favour_item, array);
                        adapter.setDropDownViewResource(R.layout.seller_spinner_favour_item);
                        spinner.setAdapter(adapter);

                        // 设置成最大的
                        if (disp.size() > 0) {
                            double money = 0;
                            int max = 0;
                            for (int k = 1; k < array.size(); k++) {
                                double mnyFavour = CommonUtils.toDoubleOrZero((String)((Map)disp.get(k - 1)).get("mnyFavour"));
                                if (mnyFavour > money) {
                                    max = k;
                                    money = mnyFavour;
                                }
                            }

                            // The chosen line is marked in the dialog items; the selection then
                            // runs the spinner listener, which writes the amount and ids on the
                            // seller row.
                            selectedFavourIndex = max;
                            // 默认设置
                            favourDialogItems.get(selectedFavourIndex).put("select", "1");
                            spinner.setSelection(max, true);
                        }
                    }
                }
            }
        }
    }

    // 刷新价格
    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    protected void refreshProductPrices(ViewGroup group) {
        // Walks every ViewGroup and updates texts by tag: unit price per item id, line amount per
        // item id, and seller goods total per seller id.
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            if (view instanceof ViewGroup) {
                refreshProductPrices((ViewGroup)view);
            } else if (view instanceof TextView) {
                TextView textView = (TextView)view;
                if (textView.getTag(R.id.tag_product_price) != null) {
                    String itemId = textView.getTag(R.id.tag_product_price).toString();
                    for (int j = 0; j < products.size(); j++) {
                        if (products.get(j).get("type").equals("2") && products.get(j).get("itemId").toString().equals(itemId)) {
                            textView.setText(getString(R.string.RMB_Flag) + products.get(j).get("price").toString());
                            break;
                        }
                    }
                }

                // A line amount is numsBuy × price: 3 × 12.50 shows ￥37.50.
                if (textView.getTag(R.id.tag_product_money) != null) {
                    String itemId = textView.getTag(R.id.tag_product_money).toString();
                    for (int j = 0; j < products.size(); j++) {
                        if (products.get(j).get("type").equals("2") && products.get(j).get("itemId").toString().equals(itemId)) {
                            double money = (double)CommonUtils.toIntOrZero(products.get(j).get("numsBuy").toString()) * CommonUtils.toDoubleOrZero(products.get(j).get("price").toString());
                            textView.setText(String.format("￥%.2f", money));
                            break;
                        }
                    }
                }

                // Uses the seller goods total from companyMoney, without courier fee or discount.
                if (textView.getTag(R.id.tag_company_money) != null) {
                    String companyId = textView.getTag(R.id.tag_company_money).toString();
                    for (int j = 0; j < products.size(); j++) {
                        if (products.get(j).get("type").equals("1") && products.get(j).get("companyId").toString().equals(companyId)) {
                            textView.setText(String.format("￥%.2f", companyMoney(products.get(j).get("companyId").toString())));
                        }
                    }
                }
            }
        }
    }

    /*
     * 获取商家产品种类数
     */
    protected int countProductKinds(String companyId) {
        // Adds one entry per goods row of the seller and returns how many there are; the parsed
        // ids are only collected, not compared.
        List<Integer> items = new ArrayList<Integer>();
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).get("type").equals("2") && products.get(i).get("companyId").equals(companyId)) {
                items.add(CommonUtils.toIntOrZero(products.get(i).get("productId").toString()));
            }
        }

        return items.size();
    }

    /*
     * 获取商家总商品数
     */
    protected int sumCompanyNums(String companyId) {
        // Sums numsBuy over the seller's goods rows; a non-numeric value counts as 0.
        int nums = 0;
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).get("type").equals("2") && products.get(i).get("companyId").equals(companyId)) {
                nums = nums + CommonUtils.toIntOrZero(products.get(i).get("numsBuy").toString());
            }
        }

        return nums;
    }

    /*
     * 获取商家总金额
     */
    protected double companyMoney(String companyId) {
        // Sums price × numsBuy over the seller's goods rows, for example 2 × 30 + 1 × 15.5 = 75.5;
        // non-numeric values count as 0.
        double money = 0;
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).get("type").equals("2") && products.get(i).get("companyId").equals(companyId)) {
                double price = CommonUtils.toDoubleOrZero(products.get(i).get("price").toString());
                int nums = CommonUtils.toIntOrZero(products.get(i).get("numsBuy").toString());

                money = money + price * (double)nums;
            }
        }

        return money;
    }

    /*
     * 获取商家某产品的购买总数
     */
    protected int sumProductNums(String companyId, String productId) {
        // Sums numsBuy of the rows with this seller and this product, for example two attribute
        // rows with 2 and 3 give 5.
        int nums = 0;
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).get("type").equals("2") && products.get(i).get("companyId").equals(companyId) && products.get(i).get("productId").equals(productId)) {
                nums = nums + CommonUtils.toIntOrZero(products.get(i).get("numsBuy").toString());
            }
        }

        return nums;
    }

    /*
     * 根据物流索引求物流Id
     */
    protected String getTransitId(String companyId, int transitPos) {
        // Parses the courier array of the matching seller and returns the id at the given spinner
        // position; it returns "" when the position is out of range, no seller matches or parsing
        // fails.
        String transitId = "";
        for (int i = 0; i < transitCompanies.size(); i++) {
            if (transitCompanies.get(i).get("companyId").equals(companyId)) {
                try {
                    JSONArray list = new JSONArray(transitCompanies.get(i).get("transit"));
                    for (int j = 0; j < list.length(); j++) {
                        JSONObject object = (JSONObject)list.opt(j);
                        if (j == transitPos) {
                            transitId = object.getString("id");
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return transitId;
    }

    /*
     * 根据物流索引求物流费用
     */
    protected double getTransitMoney(String companyId, int transitPos) {
        // Same lookup as getTransitId, but it returns the fee at that position, or 0 when there is
        // none.
        double money = 0;
        for (int i = 0; i < transitCompanies.size(); i++) {
            if (transitCompanies.get(i).get("companyId").equals(companyId)) {
                try {
                    JSONArray list = new JSONArray(transitCompanies.get(i).get("transit"));
                    for (int j = 0; j < list.length(); j++) {
                        JSONObject object = (JSONObject)list.opt(j);
                        if (j == transitPos) {
                            money = CommonUtils.toDoubleOrZero(object.getString("money"));
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return money;
    }

    /*
     * 找到商家索引
     */
    protected int findCompanyIndex(String companyId) {
        // 找到商家条目的索引
        int item = -1;
        // Returns the first seller row with this id, or −1 when no seller row has it.
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).get("type").equals("1") && products.get(i).get("companyId").equals(companyId)) {
                item = i;
                break;
            }
        }

        return item;
    }

    /*
     * 显示收件地址
     */
    @SuppressLint("SetTextI18n")
    protected void showAddress() {
        // Shows the address fields as they are now, so it must run after they are set.
        TextView txtAddrName = findViewById(R.id.txtAddrName);
        txtAddrName.setText(addressName);

        TextView tvDefault = findViewById(R.id.tvDefault);
        if (isDefaultAddress) {
            tvDefault.setVisibility(View.VISIBLE);
        } else {
            tvDefault.setVisibility(View.GONE);
        }

        TextView txtAddrMobile = findViewById(R.id.txtAddrMobile);
        txtAddrMobile.setText(addressTel);

        TextView txtAddrAddress = findViewById(R.id.txtAddrAddress);
        txtAddrAddress.setText(getString(R.string.AddressSel_AddressHint) + addressDetail);
    }

    /*
     * 请求地址列表
     */
    protected void requestAddressList() {
        // The request carries only the user token; the response is handled by onAddressListLoaded.
        JSONObject object = new JSONObject();
        try {
            object.put("userKey", Constants.userToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Shows the loading views while the list loads.
        addressThread.requestWithLoading(true, "getAddrReceiveList", object.toString());
    }

    /*
     * 收件地址已加载
     * 请求商品物流费用
     */
    protected void onAddressListLoaded(JSONObject result) throws Exception {
        // Addresses are appended to the list, which is only empty at this point on first load or
        // after the editor returns.
        if (result.getString("returnData").length() > 0) {
            JSONObject returnData = result.getJSONObject("returnData");
            // 收件地址列表
            if (returnData.getString("addressList").length() > 0) {
                JSONArray list = returnData.getJSONArray("addressList");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject json = (JSONObject)list.opt(i);

                    Map<String, String> listItem = new HashMap<String, String>();
                    listItem.put("id", json.getString("id"));
                    listItem.put("name", json.getString("name"));
                    listItem.put("tel", json.getString("mobile"));
                    listItem.put("address", json.getString("address"));
                    // The boolean default flag is kept as "1" or "0", matching the picker's result
                    // format.
                    listItem.put("default", json.getBoolean("default") ? "1" : "0");
                    addresses.add(listItem);
                }
            }
        }

        // 显示地址
        RelativeLayout layoutTxt = findViewById(R.id.layAddrNo);
        RelativeLayout layoutContent = findViewById(R.id.layAddrHave);
        ImageView imgArrow = findViewById(R.id.arrow);

        if (addresses.size() > 0) {
            // 寻找默认地址
            int index = 0;
            // The first address flagged as default is chosen, and index 0 is used when none is
            // flagged.
            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.get(i).get("default").equals("1")) {
                    index = i;
                    break;
                }
            }

            addressId = addresses.get(index).get("id");
            addressName = addresses.get(index).get("name");
            addressTel = addresses.get(index).get("tel");
            addressDetail = addresses.get(index).get("address");
            isDefaultAddress = addresses.get(index).get("default").equals("1");

            layoutTxt.setVisibility(View.GONE);
            // Only a loaded address gets the highlight background and the arrow; the else branch
            // puts back the white placeholder look.
            addressLayout.setBackgroundColor(getResources().getColor(R.color.colorDefaultAddress));
            layoutContent.setVisibility(View.VISIBLE);
            imgArrow.setVisibility(View.VISIBLE);

            showAddress();
        } else {
            // 未找到
            layoutContent.setVisibility(View.GONE);
            layoutTxt.setVisibility(View.VISIBLE);
            addressLayout.setBackgroundColor(getResources().getColor(R.color.white));
            imgArrow.setVisibility(View.GONE);
        }

        // The seller views are built before the shipping request is sent, so the response can find
        // the courier spinners.
        buildCompanyViews();

        // Returns at once when no address was found, which leaves the courier spinners without
        // options.
        requestTransitMoney();

        // 设置光标
        addressLayout.setFocusable(true);
        addressLayout.requestFocus();
    }

    /*
     * 请求商品物流费用
     */
    protected void requestTransitMoney() {
        // Fees depend on the address, so nothing is requested without one.
        if (addressId.length() <= 0) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("userKey", Constants.userToken);
            object.put("addressId", addressId);
            JSONArray companyList = new JSONArray();
            // One entry is made per seller row, with its goods grouped into one line per run of
            // rows with the same product.
            for (int i = 0; i < products.size(); i++) {
                if (products.get(i).get("type").equals("1")) {
                    JSONObject company = new JSONObject();
                    company.put("companyId", products.get(i).get("companyId"));

                    JSONArray product = new JSONArray();
                    String productId = "";
                    String postage = "";
                    int nums = 0;

                    // Quantities are added up over a run of goods rows; productId and postage come
                    // from the run's first row.
                    for (int j = 0; j < products.size(); j++) {
                        if (products.get(i).get("companyId").equals(products.get(j).get("companyId")) && products.get(j).get("type").equals("2")) {
                            if (productId.length() <= 0) {
                                productId = products.get(j).get("productId").toString();
                            }

                            if (postage.length() <= 0) {
                                postage = products.get(j).get("postage").toString();
                            }

                            nums = nums + CommonUtils.toIntOrZero(products.get(j).get("numsBuy").toString());

                            // 当j为最后一条、下一条为商家或下一条为不同产品时，提交本产品
                            if (j == products.size() - 1 || ((j < products.size() - 1) && (products.get(j + 1).get("type").equals("1"))) || ((j < products.size() - 1) && (products.get(j + 1).get("type").equals("2")) && !products.get(j + 1).get("productId").equals(products.get(j).get("productId")))) {
                                // Runs with no quantity are skipped. Rows A(2), A(1), B(3) give
                                // {A, 3} and {B, 3}; if A's postage is "1", A is sent with "0" so
                                // it adds nothing to the fee.
                                if (productId.length() > 0 && nums > 0) {
                                    JSONObject opt = new JSONObject();
                                    opt.put("productId", productId);
                                    if (postage.equals("1")) {
                                        opt.put("productNums", "0");
                                    } else {
                                        opt.put("productNums", String.valueOf(nums));
                                    }
                                    product.put(opt);
                                }

                                // The values are reset so the next run starts fresh.
                                productId = "";
                                postage = "";
                                nums = 0;
                            }
                        }
                    }

                    company.put("productList", product);
                    companyList.put(company);
                }
            }

            object.put("companyList", companyList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The response goes to the transitThread callback set in onCreate.
        transitThread.request(true, "getTransitMoney", object.toString());
    }

    /*
     * 绑定快递下拉框
     */
    protected void bindTransitSpinners(LinearLayout layout) {
        // Searches only through LinearLayout children for spinners tagged with a seller id, fills
        // each with that seller's courier labels and selects the cheapest.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof LinearLayout) {
                bindTransitSpinners((LinearLayout) view);
            } else {
                if (view instanceof Spinner) {
                    Spinner spinner = (Spinner) view;

                    if (spinner.getTag(R.id.tag_company_transit) != null) {
                        String companyId = view.getTag(R.id.tag_company_transit).toString();

                        // 运输选择
                        List<String> array = getTransitNames(companyId);

                        // The closed spinner and its dropdown use different item layouts.
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.my_spinner_transit_item, array);
                        adapter.setDropDownViewResource(R.layout.my_spinner_transit);
                        spinner.setAdapter(adapter);

                        // 我们选取最省钱的邮寄方式
                        if (array.size() > 0) {
                            // A strict less-than keeps the first cheapest: fees 12, 8, 8 select
                            // position 1.
                            double money = Double.MAX_VALUE;
                            int pos = 0;

                            String transitId = "";
                            for (int j = 0; j < array.size(); j++) {
                                double m = getTransitMoney(companyId, j);
                                if (m < money) {
                                    transitId = getTransitId(companyId, j);
                                    pos = j;
                                    money = m;
                                }
                            }

                            spinner.setSelection(pos, true);
                            // transitId is written to this seller's row. The
                            // setSelection above also runs the transit listener, which writes
                            // transitId to the matching seller row.
                            products.get(findCompanyIndex(companyId)).put("transitId", transitId);
                        }
                    }
                }
            }
        }
    }

    /*
     * 获取快递名称及费用列表
     */
    @SuppressLint("DefaultLocale")
    protected List<String> getTransitNames(String companyId) {
        // Each label is the courier name, a space, the fee with two decimals and the currency
        // suffix; only the first seller entry with this id is used.
        List<String> array = new ArrayList<String>();
        for (int i = 0; i < transitCompanies.size(); i++) {
            if (transitCompanies.get(i).get("companyId").equals(companyId)) {
                try {
                    JSONArray list = new JSONArray(transitCompanies.get(i).get("transit"));
                    for (int j = 0; j < list.length(); j++) {
                        JSONObject json = (JSONObject)list.opt(j);
                        array.add(json.getString("name") + " " + String.format("%.2f", CommonUtils.toDoubleOrZero(json.getString("money"))) + getString(R.string.RMB_CHINESE_Flag));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }
        }

        return array;
    }

    /*
     * 重新计算总金额
     */
    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    protected void updateTotals() {
        // 计算公式为:总金额 = 单品价格总和 + 快递费用 - 优惠
        double sellerFavourPrice = 0.0;
        // Seller rows add their discount and the fee of their chosen courier; goods rows add price
        // × numsBuy.
        double totalPrice = 0.0;
        double transitPrice = 0.0;
        // The grand total is goods total + courier fees − seller discounts: 200 + 10 − 20 gives
        // "190.00".
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).get("type").equals("1")) {
                // 商家优惠金额
                sellerFavourPrice += CommonUtils.toDoubleOrZero(products.get(i).get("favour").toString());

                // 找到运费
                for (int j = 0; j < transitCompanies.size(); j++) {
                    if (!products.get(i).get("companyId").equals(transitCompanies.get(j).get("companyId"))) {
                        continue;
                    }

                    try {
                        JSONArray transitList = new JSONArray(transitCompanies.get(j).get("transit"));
                        for (int k = 0; k < transitList.length(); k++) {
                            JSONObject json = (JSONObject)transitList.opt(k);
                            // id也要以字串比较
                            if (products.get(i).get("transitId").equals("" + json.get("id"))) {
                                double tm = CommonUtils.toDoubleOrZero(json.getString("money"));
                                // The fee found is also saved on the seller row with two decimals.
                                products.get(i).put("transitMoney", String.format("%.2f", tm));
                                transitPrice = transitPrice + tm;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only the first courier entry for this seller is read.
                    break;
                }
            } else {
                double price = CommonUtils.toDoubleOrZero(products.get(i).get("price").toString());
                int nums = CommonUtils.toIntOrZero(products.get(i).get("numsBuy").toString());

                totalPrice = totalPrice + price * (double)nums;
            }
        }

        // 商家优惠折扣布局
        if (sellerFavourPrice > 0) {
            sellerFavourLayout.setVisibility(View.VISIBLE);
            TextView tvSumFavour = findViewById(R.id.tvSumFavour);
            tvSumFavour.setText("￥" + String.format("%.2f", sellerFavourPrice));
        } else {
            sellerFavourLayout.setVisibility(View.GONE);
        }

        int totalNums = 0;
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).get("type").equals("2")) {
                totalNums += CommonUtils.toIntOrZero(products.get(i).get("numsBuy").toString());
            }
        }

        // 商品数量布局
        TextView allSortNum = findViewById(R.id.allSortNum);
        // The kind count uses countAllProductKinds, which counts goods rows.
        allSortNum.setText("共" + countAllProductKinds() + "种" + String.valueOf(totalNums) + "件");

        TextView tvYunfei = findViewById(R.id.tv_yunfei);
        tvYunfei.setText(String.format(getString(R.string.OrderConfirm_Yunfei), transitPrice));

        // 合计布局
        TextView txtSumMoney = findViewById(R.id.tvSumMoney);
        // The value kept here is the one submitOrder checks before sending.
        totalMoney = totalPrice + transitPrice - sellerFavourPrice;
        txtSumMoney.setText(String.format("%.2f", totalMoney));
    }

    // 计算商品的所有种类数
    private int countAllProductKinds() {
        // Counts every goods row; the parsed ids are only collected.
        List<Integer> items = new ArrayList<Integer>();
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).get("type").equals("2")) {
                items.add(CommonUtils.toIntOrZero(products.get(i).get("productId").toString()));
            }
        }

        return items.size();
    }

    /*
     * 提交订单
     */
    protected void submitOrder() {
        // 判断收货人地址
        if (addressId.length() <= 0) {
            Toast.makeText(this, getString(R.string.OrderConfirm_NoAddressHint), Toast.LENGTH_LONG).show();
            return;
        }

        // 判断总金额
        if (totalMoney <= 0) {
            Toast.makeText(this, getString(R.string.OrderConfirm_MoneyErrHint), Toast.LENGTH_LONG).show();
            return;
        }

        // 提交 Loading 提示框
        HandlerThread orderThread = new HandlerThread(this, true);
        orderThread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result) throws Exception {
                // 统计事件
                StatService.onEvent(
                        OrderConfirmActivity.this,
                        "AddOrder",
                        CommonUtils.getMetaDataString(OrderConfirmActivity.this, "BaiduMobAd_CHANNEL"),
                        1);

                MainActivity.refreshCartCount();

                onOrderSubmitted(result);
            }

            @Override
            public void onFailure(int i, int i1, String s) {
                // The server's message is shown only when there is one; otherwise a failure shows
                // nothing.
                if (s.length() > 0) {
                    Toast.makeText(OrderConfirmActivity.this, s, Toast.LENGTH_LONG).show();
                }
            }
        });

        // The body has one entry per seller with its courier, note, seller discount ids and goods
        // lines (itemId, numsBuy, favourId), plus the channel and device values.
        JSONObject object = new JSONObject();
        try {
            object.put("userKey", Constants.userToken);
            object.put("addressId", addressId);

            JSONArray companyList = new JSONArray();
            for (int i = 0; i < products.size(); i++) {
                if (products.get(i).get("type").equals("1")) {
                    JSONObject company = new JSONObject();
                    company.put("companyId", products.get(i).get("companyId"));
                    company.put("transitId", products.get(i).get("transitId"));

                    // 加入留言
                    company.put("buyMemo", products.get(i).get("memo").toString());

                    JSONArray product = new JSONArray();
                    for (int j = 0; j < products.size(); j++) {
                        if (products.get(i).get("companyId").equals(products.get(j).get("companyId")) && products.get(j).get("type").equals("2")) {
                            JSONObject item = new JSONObject();
                            item.put("itemId", products.get(j).get("itemId"));
                            item.put("numsBuy", products.get(j).get("numsBuy"));

                            // 加入优惠活动
                            item.put("favourId", products.get(j).get("favourId"));

                            product.put(item);
                        }
                    }

                    company.put("productList", product);

                    // 商家满减
                    company.put("reduceId", products.get(i).get("reduceId"));
                    company.put("favourId", products.get(i).get("favourId"));

                    companyList.put(company);
                }
            }
            object.put("companyList", companyList);

            // 加入渠道号、设备码
            object.put("channel", CommonUtils.getMetaDataString(this, "BaiduMobAd_CHANNEL"));
            object.put("devSerial", CommonUtils.getDeviceMacAddress(this));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The response goes to the callback set above.
        orderThread.request(true,"setOrderConfirm", object.toString());
    }

    /*
     * 订单提交成功，跳转到支付页面
     */
    @SuppressLint("DefaultLocale")
    protected void onOrderSubmitted(JSONObject result) throws Exception {
        // Each order keeps its id, a number (orderNo, or the id when absent) and the amount with
        // two decimals.
        List<Map<String, String>> orders = new ArrayList<Map<String, String>>();
        if (result.getString("returnData").length() > 0) {
            JSONObject returnData = result.getJSONObject("returnData");
            if (returnData.getString("orderList").length() > 0) {
                JSONArray orderList = returnData.getJSONArray("orderList");
                for (int i = 0; i < orderList.length(); i++) {
                    JSONObject json = (JSONObject)orderList.opt(i);
                    Map<String, String> listItem = new HashMap<String, String>();
                    listItem.put("id", json.getString("id"));
                    if (json.has("orderNo")) {
                        listItem.put("no", json.getString("orderNo"));
                    } else {
                        listItem.put("no", json.getString("id"));
                    }

                    listItem.put("money", String.format("%.2f", CommonUtils.toDoubleOrZero(json.getString("money"))));

                    orders.add(listItem);
                }
            }
        }

        // The activity is finished before the payment screen starts, so going back from payment
        // does not return to this confirmation screen.
        finish();

        Intent intent = new Intent(OrderConfirmActivity.this, OrderPayNewActivity.class);
        // 将总订单Id跟随Intent
        intent.putExtra("orderList", (Serializable)orders);

        startActivity(intent);
    }
}
