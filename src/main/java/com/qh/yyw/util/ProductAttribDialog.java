/*
 * Bottom-anchored dialog in which a shopper picks quantities of a product's color-and-size
 * variants and sends them to the server, either adding them to the shopping cart (buyMode 0) or
 * saving them as a batch list. Each variant is a map of string fields in attribItems, and the
 * color buttons, the size list adapter, the quantity editor and the submit step all read and write
 * the count in each map's numsBuy entry. Choosing a color refills sizeNames, which the adapter
 * shows, and each quantity change rewrites numsBuy, rebuilds the selected-item chips and may
 * resize the window. A successful request notifies the buy-list listener and ends in an animated
 * dismissal, which can report a screen point or open the cart page.
 */
package com.qh.yyw.util;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.MyFlowLayout;
import com.qh.yyw.MainActivity;
import com.qh.yyw.ProductDetailFragmentActivity;
import com.qh.yyw.R;
import com.qh.yyw.ShoppingCartActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductAttribDialog extends Dialog {

    /**
     * Offset added to a color's index to form its button view id, so updateColorStates and the
     * click handler can map a button back to colorNames; index 2 gets id 102.
     */
    private static final int COLOR_ID_BASE = 100;

    private Context context;
    private String productId;   // Product id.
    /**
     * Each map is one variant with string entries color, size, id, numsAll (stock) and numsBuy
     * (chosen count); only the first map's limit entry is read, where "0" means no purchase limit.
     * The maps are changed in place, so whoever holds this list sees every count change.
     */
    private List<Map<String, String>> attribItems;  // Attribute list of the product.
    /**
     * One entry per run of adjacent items with the same color, in list order; button ids and
     * updateColorStates rely on these indexes.
     */
    private List<String> colorNames;    // Color names.
    /**
     * Sizes of the selected color in item order; sizeAdapter holds this same list object, so it is
     * refilled in place rather than replaced.
     */
    private List<String> sizeNames; // Size names.
    private ProductDetailFragmentActivity.OnBuyListChangedListener attribListener;  // Attribute list change callback.
    private PointCallback pointCallback;    // Point config callback.
    /**
     * Last quantity view touched; the quantity editor writes its confirmed value back into this
     * view.
     */
    private TextView selectedCountView = null;  // Selected quantity view.
    private int buyMode;                                            // Buy mode: 0-Add to the shopping cart. Otherwise-Save the batch attribute list.
    private boolean openCartAfter;                                  // Open the shopping page when config attribute list property.
    private ListView sizeListView;  // Size list view.
    private SizeAdapter sizeAdapter; // Size list view adapter.
    private String selectedColor = "";  // Selected color.
    /**
     * Supplied by the caller and changed in place by the size plus and minus buttons before being
     * passed to selectionListener, together with selectedSizeNames.
     */
    private List<String> selectedColorNames;    // Color names which have selected.
    private List<String> selectedSizeNames; // Size names which have selected.
    private View rootView;  // Root-view of the dialog.
    /**
     * Checked in submitSelection; when true, a total above the limit is still sent.
     */
    private boolean limitOverride;  // Whether the purchase limit may be exceeded.
    private ProductDetailFragmentActivity.OnSpecSelectedListener selectionListener; // Select a sku callback.
    /**
     * Set only after a successful cart add that does not open the cart; dismiss then plays the
     * circular reveal and notifyPosition reports a point.
     */
    private boolean useRevealExit = false;  // Use the circular reveal exit animation.

    @SuppressLint("InflateParams")
    public ProductAttribDialog(Context context, String productId, Boolean openCartAfter, List<Map<String, String>> attribItems,
                               ProductDetailFragmentActivity.OnBuyListChangedListener listener, PointCallback pointCallback,
                               ProductDetailFragmentActivity.OnSpecSelectedListener selectionListener, List<String> selectedColorNames,
                               List<String> selectedSizeNames, int buyMode) {
        super(context, R.style.Dialog);
        this.context = context;
        this.productId = productId;
        this.attribItems = attribItems;
        this.attribListener = listener;
        this.pointCallback = pointCallback;
        this.selectionListener = selectionListener;
        this.selectedColorNames = selectedColorNames;
        this.selectedSizeNames = selectedSizeNames;
        this.buyMode = buyMode;
        this.openCartAfter = openCartAfter;

        // Inflated without a parent because the dialog has no container view to attach it to yet.
        rootView = LayoutInflater.from(this.context).inflate(R.layout.dialog_product_attr_select, null);
        setContentView(rootView);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Anchors the window to the screen bottom, matching the push-from-bottom enter and exit
        // animations.
        lp.gravity = Gravity.BOTTOM;

        colorNames = new ArrayList<>();
        sizeNames = new ArrayList<>();
        sizeListView = (ListView) rootView.findViewById(R.id.lvSizeList);
        // The adapter keeps a reference to sizeNames, so refreshSizeList only needs
        // notifyDataSetChanged.
        sizeAdapter = new ProductAttribDialog.SizeAdapter(sizeNames);
        sizeListView.setAdapter(sizeAdapter);

        ((Button) rootView.findViewById(R.id.btnBuyNow)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSelection();
            }
        });

        // Runs last because it fills colorNames and the size list through sizeAdapter and
        // sizeListView, which must already exist.
        initAttribLists();
    }

    /**
     * Specify whether the purchase limit may be exceeded.
     *
     * @param limitOverride Whether can override.
     */
    public void setLimitOverride(boolean limitOverride) {
        this.limitOverride = limitOverride;
    }

    @Override
    protected void onStart() {
        // Each start plays the slide-in from the bottom on the root view; the dismiss override
        // plays the matching exit.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_in);
        rootView.startAnimation(animation);
        super.onStart();
    }

    @Override
    public void dismiss() {
        // Overridden so the window closes only after an exit animation ends; each branch ends in
        // superDismiss followed by notifyPosition, which does nothing unless useRevealExit is set.
        AnimationSet animSet = new AnimationSet(true);
        Animation animation;
        if (useRevealExit) {
            // The circular reveal API exists from Lollipop on; older versions fall back to a view
            // animation, yet notifyPosition still reports the point there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LayoutParams layoutParams = getWindow().getAttributes();
                // The reveal centre sits a quarter of the way across and down the window, and the
                // radius shrinks from the larger window side to 6 dp; a 1080 by 800 window gives
                // centre (270, 200) and start radius 1080.
                int centerX = (int) (layoutParams.width * 0.25d);
                int centerY = (int) (layoutParams.height * 0.25d);
                int startRadius = Math.max(layoutParams.width, layoutParams.height);
                int endRadius = CommonUtils.dpToPx(context, 6);

                Animator animator = ViewAnimationUtils.createCircularReveal(rootView, centerX, centerY, startRadius, endRadius);
                animator.setDuration(600);
                animator.start();
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        superDismiss();
                        notifyPosition();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animation = null;
            } else {
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.dialog_attrib_exit);
            }
        } else {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_out);
        }
        if (animation == null)
            return;  // The reveal animator finishes the dismissal.
        // The set wraps the single loaded animation so one listener can close the window when it
        // ends.
        animSet.addAnimation(animation);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                superDismiss();
                notifyPosition();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rootView.startAnimation(animSet);
    }

    /**
     * Converts the reveal centre to screen coordinates, taking the window as flush with the screen
     * bottom: y is the screen height minus three quarters of the window height. With a 1920-pixel
     * screen and an 800-pixel window, y = 1920 - 600 = 1320, which is the window top 1120 plus the
     * 200-pixel centre offset.
     */
    private void notifyPosition() {
        if (useRevealExit) {
            LayoutParams layoutParams = getWindow().getAttributes();
            int x = (int) (layoutParams.width * 0.25d);
            int y = CommonUtils.getScreenHeight(context) - (int) (layoutParams.height * 0.75d);
            pointCallback.onPointReady(new Point(x, y));
        }
    }

    /**
     * Calls Dialog.dismiss directly; inside the animation listeners super would refer to the
     * listener, and calling the overridden dismiss again would restart the exit animation instead
     * of closing.
     */
    private void superDismiss() {
        super.dismiss();
    }

    /**
     * Submit the property list config to server.
     */
    private void submitSelection() {
        // Both modes apply the same checks and differ only in the request flags and the limit
        // message: mode 0 adds to the cart and may open it, any other mode saves a batch list.
        if (buyMode == 0) {
            // hasBuyCount passing means the total is above zero, so attribItems has at least one
            // item when get(0) is read below.
            if (!hasBuyCount()) {
                CommonUtils.showToast(context, context.getString(R.string.ProductBuy_EditNumError));
                return;
            }
            int countBuy = 0;
            for (int i = 0; i < attribItems.size(); i++)
                countBuy += CommonUtils.toIntOrZero(attribItems.get(i).get("numsBuy"));
            // A limit of "0" means unlimited; otherwise the total across all variants must not
            // exceed it unless limitOverride is set. Example: limit "5" with counts 3 and 4 gives
            // 7 > 5, so a toast is shown and nothing is sent.
            if (attribItems.get(0).get("limit").equals("0")) {
                requestAddToCart(openCartAfter, false);
            } else {
                if (countBuy > Integer.valueOf(attribItems.get(0).get("limit")) && !limitOverride)
                    Toast.makeText(context, "超出活动库存，请重新选择", Toast.LENGTH_LONG).show();
                else
                    requestAddToCart(openCartAfter, false);
            }
        } else {
            if (!hasBuyCount()) {
                CommonUtils.showToast(context, context.getString(R.string.ProductBuy_EditNumError));
                return;
            }
            int countBuy = 0;
            for (int i = 0; i < attribItems.size(); i++)
                countBuy += CommonUtils.toIntOrZero(attribItems.get(i).get("numsBuy"));
            if (attribItems.get(0).get("limit").equals("0")) {
                requestAddToCart(false, true);
            } else {
                if (countBuy > Integer.valueOf(attribItems.get(0).get("limit")) && !limitOverride)
                    Toast.makeText(context, "超出该商品的限购数量，请重新选择", Toast.LENGTH_LONG).show();
                else
                    requestAddToCart(false, true);
            }
        }
    }

    /**
     * Make the lists of color and size.
     * These are the content which can be selected by user.
     */
    private void initAttribLists() {
        List<Map<String, String>> sizes = null;
        String oldColorName = "";
        // A color is appended whenever it differs from the previous item's color, so items of one
        // color must be adjacent to appear once; item colors Red, Red, Blue yield Red and Blue.
        for (int i = 0; i < attribItems.size(); i++) {
            if (!attribItems.get(i).get("color").equals(oldColorName)) {
                sizes = new ArrayList<>();
                colorNames.add(attribItems.get(i).get("color"));
                oldColorName = attribItems.get(i).get("color");
            }
            Map<String, String> size = new HashMap<>();
            size.put("id", attribItems.get(i).get("id"));
            size.put("size", attribItems.get(i).get("size"));
            size.put("numsAll", attribItems.get(i).get("numsAll"));
            assert sizes != null;
            boolean contains = false;
            for (Map<String, String> s : sizes) {
                if (s.get("size").equals(size.get("size"))) {
                    contains = true;
                    break;
                }
            }
            if (!contains)
                sizes.add(size);
        }

        // With colors present the first one is preselected: its buttons are built, its sizes
        // listed, the list view sized to fit its rows, button styles applied and chips built from
        // any counts already in numsBuy.
        if (colorNames.size() > 0) {
            fillColorButtons();
            selectedColor = colorNames.get(0);
            refreshSizeList();
            CommonUtils.fitListViewHeight(sizeListView);
            updateColorStates(0);
            refreshSelectedItems();
        } else
            Toast.makeText(context, "此购买属性数据不全，无法购买！", Toast.LENGTH_LONG).show();
    }

    /**
     * Resize the dialog by its content size.
     * It's triggered when the color list or selected size list change.
     */
    private void resizeWindow() {
        int statusBarHeight = CommonUtils.getStatusBarHeight(context);

        // Window height is the color and size area plus the bottom bar, capped at the screen
        // height less the status bar and 80 dp; on a 1920-pixel screen with a 60-pixel status bar,
        // where 80 dp is 240 pixels, the cap is 1620.
        int contentHeight = ((LinearLayout) findViewById(R.id.layColorSize)).getHeight();
        int height = (int) (contentHeight + context.getResources().getDimension(R.dimen.bottom_bar_height));
        if (height > CommonUtils.getScreenHeight(context) - statusBarHeight - CommonUtils.dpToPx(context, 80))
            height = CommonUtils.getScreenHeight(context) - statusBarHeight - CommonUtils.dpToPx(context, 80);
        LayoutParams layoutParams = getWindow().getAttributes();
        // Width is forced to the full screen width; notifyPosition and the reveal exit later read
        // these width and height values.
        layoutParams.width = CommonUtils.getScreenWidth(context);
        layoutParams.height = height;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * Put color buttons into color flow layout.
     */
    private void fillColorButtons() {
        // Each rebuild reattaches the line-count listener, so a change in wrapped rows resizes the
        // window.
        MyFlowLayout flowLayout = (MyFlowLayout) rootView.findViewById(R.id.flowLayColor);
        flowLayout.setmGetLineNums(new MyFlowLayout.LineNumsListener() {
            @Override
            public void onLineNumsChanged(int lineNums) {
                resizeWindow();
            }
        });
        // Cleared first so repeated calls do not duplicate buttons.
        flowLayout.removeAllViews();
        for (int i = 0; i < colorNames.size(); i++) {
            ViewGroup.MarginLayoutParams layoutParams =
                    new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, CommonUtils.dpToPx(context, 12), CommonUtils.dpToPx(context, 0));
            TextView textView = new TextView(context);
            textView.setTextColor(context.getResources().getColor(R.color.colorTextMain));
            textView.setBackgroundResource(R.drawable.bg_product_attrib_select);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setText(colorNames.get(i));
            textView.setLines(1);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding(CommonUtils.dpToPx(context, 13), CommonUtils.dpToPx(context, 5),
                    CommonUtils.dpToPx(context, 13), CommonUtils.dpToPx(context, 5));
            textView.setLines(1);
            // The id ties the button to its colorNames index; the first button gets 100.
            textView.setId(COLOR_ID_BASE + i);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loop picks the index equal to id minus COLOR_ID_BASE, so the button with
                    // id 102 selects colorNames index 2; the size list is refilled before the
                    // styles are updated.
                    if (!v.isSelected()) {
                        for (int i = 0; i < colorNames.size(); i++) {
                            if (i == v.getId() - COLOR_ID_BASE) {
                                selectedColor = ((TextView) v).getText().toString();
                                refreshSizeList();
                                updateColorStates(i);
                            }
                        }
                    }
                }
            });
            flowLayout.addView(textView, layoutParams);
        }
    }

    /**
     * Refresh the size list.
     * It's triggered when a color is selected.
     */
    private void refreshSizeList() {
        // Collects every item size of the selected color in list order, so a size repeated within
        // one color is listed twice; the adapter sees the change through the shared list.
        sizeNames.clear();
        for (int i = 0; i < attribItems.size(); i++)
            if (attribItems.get(i).get("color").equals(selectedColor))
                sizeNames.add(attribItems.get(i).get("size"));
        sizeAdapter.notifyDataSetChanged();
    }

    /**
     * Refresh the color and size label list.
     * It's triggered when the quantity of a size changes.
     */
    @SuppressLint("SetTextI18n")
    private void refreshSelectedItems() {
        // The selection area is rebuilt from scratch: one chip per item whose numsBuy is above
        // zero, labelled color,size with its count, while amount totals those counts for the hint.
        MyFlowLayout flowLayout = (MyFlowLayout) rootView.findViewById(R.id.flowLaySelect);
        flowLayout.setmGetLineNums(new MyFlowLayout.LineNumsListener() {
            @Override
            public void onLineNumsChanged(int lineNums) {
                resizeWindow();
            }
        });
        flowLayout.removeAllViews();

        int amount = 0;
        for (int i = 0; i < attribItems.size(); i++) {
            if (CommonUtils.toIntOrZero(attribItems.get(i).get("numsBuy")) > 0) {
                amount += CommonUtils.toIntOrZero(attribItems.get(i).get("numsBuy"));
                ViewGroup.MarginLayoutParams layoutParams =
                        new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, CommonUtils.dpToPx(context, 12), CommonUtils.dpToPx(context, 0));
                View view = getLayoutInflater().inflate(R.layout.layout_detail_sel_attrib, null);
                ((TextView) view.findViewById(R.id.tvColorSize)).setText(attribItems.get(i).get("color") + "," + attribItems.get(i).get("size"));
                ((TextView) view.findViewById(R.id.tvBuyNums)).setText(attribItems.get(i).get("numsBuy"));
                flowLayout.addView(view, layoutParams);
            }
        }

        // A total of zero hides the whole selection area instead of showing an empty hint.
        if (amount == 0) {
            rootView.findViewById(R.id.laySelect).setVisibility(View.GONE);
        } else {
            ((TextView) rootView.findViewById(R.id.tvSelectName)).setText(String.format(context.getString(R.string.ProductBuy_BatchSelectHint), amount));
            rootView.findViewById(R.id.laySelect).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Check whether there is at least one item which has selected specific quantity.
     * CAN NOT add to shopping-cart If there is none.
     *
     * @return Whether at least one item has selected specific quantity.
     */
    private boolean hasBuyCount() {
        // Sums numsBuy over all items; only a positive total returns true, so counts of zero
        // throughout give false.
        boolean result = false;
        int countAll = 0;
        for (int i = 0; i < attribItems.size(); i++) {
            countAll += CommonUtils.toIntOrZero(attribItems.get(i).get("numsBuy"));
        }
        if (countAll > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Update color list style.
     *
     * @param selectedPos Index of selected color.
     */
    private void updateColorStates(int selectedPos) {
        // Every button is re-enabled first so a color regains clicks after its stock changes; the
        // chosen index is styled as selected even with zero stock, and any other color whose
        // numsAll total is zero is greyed and disabled.
        for (int i = 0; i < colorNames.size(); i++) {
            TextView textView = (TextView) rootView.findViewById(COLOR_ID_BASE + i);
            textView.setEnabled(true);
            if (selectedPos == i) {
                textView.setBackgroundResource(R.drawable.bg_product_attrib_select);
                textView.setTextColor(context.getResources().getColor(R.color.colorMain));
            } else {
                if (getColorStock(i) == 0) {
                    textView.setBackgroundResource(R.drawable.bg_product_attrib_sellout);
                    textView.setTextColor(context.getResources().getColor(R.color.clColorCCC));
                    textView.setEnabled(false);
                } else {
                    textView.setBackgroundResource(R.drawable.bg_product_attrib_normal);
                    textView.setTextColor(context.getResources().getColor(R.color.clColor333));
                }
            }
        }
    }

    /**
     * Send the property list to server.
     */
    private void requestAddToCart(final boolean openCart, boolean batch) {
        // openCart is final because the success callback reads it; batch is true for saving a
        // batch list and false for adding to the cart.
        HandlerThread handler = new HandlerThread(context);
        handler.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // After a cart add the counts are reset to "0" in the shared maps before the
                // listener sees them; a batch save keeps them, so the listener receives the saved
                // counts.
                if (buyMode == 0) {
                    StatService.onEvent(context, "AddToShopping", CommonUtils.getMetaDataString(context, "BaiduMobAd_CHANNEL"), 1);
                    MainActivity.refreshCartCount();
                    ProductDetailFragmentActivity.refreshCartCount();
                    for (int i = 0; i < attribItems.size(); i++) {
                        attribItems.get(i).put("numsBuy", "0");
                    }
                }
                attribListener.onBuyListChanged(attribItems);

                // Opening the cart does not set useRevealExit before dismissing, then starts
                // ShoppingCartActivity with extra noHome = 1.
                if (openCart) {
                    dismiss();
                    Intent intent = new Intent(context, ShoppingCartActivity.class);
                    intent.putExtra("noHome", 1);
                    context.startActivity(intent);
                } else {
                    // Only a cart add that stays on the page sets the reveal exit and the point
                    // callback; a batch save does not set it.
                    if (!batch)
                        useRevealExit = true;
                    dismiss();
                }
            }

            @Override
            public void onFailure(int kind, int code, String errMsg) {

            }
        });

        // Request body: userKey, productId and a buyList holding attribId and nums for each item
        // with a positive count; channel is added only for cart adds.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userKey", Constants.userToken);
            jsonObject.put("productId", productId);
            JSONArray array = new JSONArray();
            for (int j = 0; j < attribItems.size(); j++) {
                if (CommonUtils.toIntOrZero(attribItems.get(j).get("numsBuy")) > 0) {
                    JSONObject object = new JSONObject();
                    object.put("attribId", attribItems.get(j).get("id"));
                    object.put("nums", attribItems.get(j).get("numsBuy"));
                    array.put(object);
                }
            }
            jsonObject.put("buyList", array);
            if (!batch)
                jsonObject.put("channel", CommonUtils.getMetaDataString(context, "BaiduMobAd_CHANNEL"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The batch flag picks the server action: setBatProductAttrib for a batch save,
        // addShoppingCart otherwise.
        if (batch) {
            handler.request(true, "setBatProductAttrib", jsonObject.toString());
        } else {
            handler.request(true, "addShoppingCart", jsonObject.toString());
        }
    }

    /**
     * Get available quantity of a color.
     *
     * @param index List index of corresponding color.
     * @return Available quantity of that color.
     */
    private int getColorStock(int index) {
        // Adds numsAll over every item of that color, so a color counts as sold out only when all
        // its sizes have zero stock.
        int count = 0;
        for (int i = 0; i < attribItems.size(); i++) {
            if (attribItems.get(i).get("color").equals(colorNames.get(index)))
                count += CommonUtils.toIntOrZero(attribItems.get(i).get("numsAll"));
        }
        return count;
    }

    /**
     * Get available quantity of a size.
     *
     * @param index List index of corresponding size. Pass in -1 if retrieve the max quantity of all sizes.
     * @return Available quantity of that size.
     */
    private int getSizeStock(int index) {
        // For an index, takes numsAll from the first item matching the selected color and that
        // size; with -1, keeps the largest numsAll among the selected color's items, so stocks 3,
        // 8 and 5 give 8. No match gives 0.
        int count = 0;
        if (index != -1) {
            for (int i = 0; i < attribItems.size(); i++) {
                if (attribItems.get(i).get("color").equals(selectedColor)
                        && attribItems.get(i).get("size").equals(sizeNames.get(index))) {
                    count = CommonUtils.toIntOrZero(attribItems.get(i).get("numsAll"));
                    break;
                }
            }
        } else {
            for (int i = 0; i < attribItems.size(); i++) {
                if (attribItems.get(i).get("color").equals(selectedColor)
                        && CommonUtils.toIntOrZero(attribItems.get(i).get("numsAll")) > count)
                    count = CommonUtils.toIntOrZero(attribItems.get(i).get("numsAll"));
            }
        }

        return count;
    }

    /**
     * Get selected quantity of a color.
     *
     * @param index List index of corresponding color.
     * @return Selected quantity of that color.
     */
    private int getColorBuyCount(int index) {
        int count = 0;
        for (int i = 0; i < attribItems.size(); i++) {
            if (attribItems.get(i).get("color").equals(colorNames.get(index)))
                count += CommonUtils.toIntOrZero(attribItems.get(i).get("numsBuy"));
        }
        return count;
    }

    /**
     * Get selected quantity of a size.
     *
     * @param index List index of corresponding size.
     * @return Selected quantity of that size.
     */
    private int getSizeBuyCount(int index) {
        // Reads the first match only, the same item setBuyCount writes, so a duplicated color and
        // size pair keeps its count in its first item.
        int count = 0;
        for (int i = 0; i < attribItems.size(); i++) {
            if (attribItems.get(i).get("color").equals(selectedColor)
                    && attribItems.get(i).get("size").equals(sizeNames.get(index))) {
                count = CommonUtils.toIntOrZero(attribItems.get(i).get("numsBuy"));
                break;
            }
        }
        return count;
    }

    /**
     * Set selected quantity of a size.
     *
     * @param index List index of corresponding size.
     * @param count Selected quantity of that size.
     */
    private void setBuyCount(int index, int count) {
        // Writes only the first item with the selected color and the size at that index.
        for (int i = 0; i < attribItems.size(); i++) {
            if (attribItems.get(i).get("color").equals(selectedColor)
                    && attribItems.get(i).get("size").equals(sizeNames.get(index))) {
                attribItems.get(i).put("numsBuy", String.valueOf(count));
                break;
            }
        }
        // In cart mode the listener is told after each change; in batch mode it hears only after a
        // successful save.
        if (buyMode == 0)
            attribListener.onBuyListChanged(attribItems);
        refreshSelectedItems();
    }

    /**
     * Shows one row per entry of the shared sizeNames list; positions double as indexes into
     * sizeNames for the stock and count lookups.
     */
    private class SizeAdapter extends BaseAdapter {

        List<String> sizes;

        SizeAdapter(List<String> sizes) {
            this.sizes = sizes;
        }

        @Override
        public int getCount() {
            return sizes.size();
        }

        @Override
        public Object getItem(int position) {
            return sizes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({"SetTextI18n", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, so every view state below is set on each call, including enabling
            // buttons again.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_product_size, null);
            }

            ((TextView) convertView.findViewById(R.id.txtSizeName)).setText(this.sizes.get(position));
            // Stock and count come from attribItems for the selected color, so rows change only
            // when the adapter is notified.
            int sizeStock = getSizeStock(position);
            ((TextView) convertView.findViewById(R.id.tvSizeLeave)).setText(context.getString(R.string.ProductBuy_inventory) + String.valueOf(sizeStock));
            TextView textNums = ((TextView) convertView.findViewById(R.id.tvSizeNums));
            textNums.setText(String.valueOf(getSizeBuyCount(position)));
            // The row position is stored as a tag; CountEditListener and the plus and minus
            // buttons read it back to find the size.
            textNums.setTag(position);
            textNums.setOnClickListener(new CountEditListener());
            Button btnDes = (Button) convertView.findViewById(R.id.btnNumsDes);
            Button btnAdd = (Button) convertView.findViewById(R.id.btnNumsAdd);
            // A size with no stock gets muted text and disabled plus and minus buttons; tapping
            // the count is blocked below too.
            if (sizeStock <= 0) {
                ((TextView) convertView.findViewById(R.id.txtSizeName)).setTextColor(context.getResources().getColor(R.color.colorTextMain));
                ((TextView) convertView.findViewById(R.id.tvSizeLeave)).setTextColor(context.getResources().getColor(R.color.colorTextMain));
                textNums.setTextColor(context.getResources().getColor(R.color.colorTextMain));
                btnDes.setTextColor(context.getResources().getColor(R.color.colorTextMain));
                btnDes.setEnabled(false);
                btnAdd.setTextColor(context.getResources().getColor(R.color.colorTextMain));
                btnAdd.setEnabled(false);
            } else {
                ((TextView) convertView.findViewById(R.id.txtSizeName)).setTextColor(context.getResources().getColor(R.color.color33));
                ((TextView) convertView.findViewById(R.id.tvSizeLeave)).setTextColor(context.getResources().getColor(R.color.colorTextMain));
                textNums.setTextColor(context.getResources().getColor(R.color.colorMain));
                btnDes.setEnabled(true);
                btnAdd.setEnabled(true);
            }
            textNums.setEnabled(sizeStock > 0);

            btnDes.setTag(position);
            btnDes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The count is read from the row's text, not from attribItems; at zero the tap
                    // does nothing.
                    int index = Integer.parseInt(view.getTag().toString());
                    int count = CommonUtils.toIntOrZero(textNums.getText().toString());
                    if (count <= 0)
                        return;

                    count -= 1;
                    textNums.setText(String.valueOf(count));
                    selectedCountView = textNums;
                    setBuyCount(index, count);
                    // One occurrence of the selected color and of this size is removed from the
                    // caller's lists; List.remove drops only the first equal entry.
                    selectedColorNames.remove(selectedColor);
                    selectedSizeNames.remove(sizes.get(position));
                    if (null != selectionListener)
                        selectionListener.onSpecSelected(selectedColorNames, selectedSizeNames);
                }
            });
            btnAdd.setTag(position);
            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = Integer.parseInt(view.getTag().toString());
                    int count = CommonUtils.toIntOrZero(textNums.getText().toString());
                    // Adding stops at the size's stock with a toast; stock 4 and a shown count of
                    // 4 refuse the tap.
                    if (count >= getSizeStock(index)) {
                        CommonUtils.showToast(context, context.getString(R.string.Favorite_AddBuyListError));
                        return;
                    }

                    count += 1;
                    textNums.setText(String.valueOf(count));
                    selectedCountView = textNums;
                    setBuyCount(index, count);
                    // When the color is already listed, one copy of this size is removed before
                    // the add below, so repeated taps keep a single entry. Trace from empty lists:
                    // plus on M gives colors [Red] and sizes [M]; plus again leaves [M]; plus on L
                    // gives [M, L]; minus on M gives colors [] and sizes [L].
                    if (selectedColorNames.contains(selectedColor))
                        selectedSizeNames.remove(sizes.get(position));
                    else
                        selectedColorNames.add(selectedColor);
                    selectedSizeNames.add(sizes.get(position));
                    if (null != selectionListener)
                        selectionListener.onSpecSelected(selectedColorNames, selectedSizeNames);
                }
            });

            return convertView;
        }


    }

    /**
     * Open a dialog to edit quantity.
     */
    private class CountEditListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            selectedCountView = (TextView) view;
            // Index and stock are read when the editor opens; maxCount stays fixed while it is
            // shown.
            final int index = Integer.parseInt(selectedCountView.getTag().toString());
            final int maxCount = getSizeStock(index);
            final int oldValue = CommonUtils.toIntOrZero(selectedCountView.getText().toString());
            View inputView = getLayoutInflater().inflate(R.layout.dialog_edit_product_count, null);
            final EditText editText = (EditText) inputView.findViewById(R.id.edtBuyNums);
            final ImageView btnAdd = (ImageView) inputView.findViewById(R.id.btnAddNums);
            final ImageView btnDes = (ImageView) inputView.findViewById(R.id.btnDesNums);
            TextView tvRemain = ((TextView) inputView.findViewById(R.id.tv_product_count));
            tvRemain.setText(String.format(context.getString(R.string.ProductBuy_EditCountTitle), maxCount));

            final AlertDialog inputDialog = new AlertDialog.Builder(context).create();
            inputDialog.setView(inputView);
            ((Button) inputView.findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String editValue = editText.getText().toString();
                    int editLen = editValue.length();
                    int editCount = CommonUtils.toIntOrZero(editValue);
                    // Entries of up to six characters that equal the old value are rejected as
                    // unchanged and keep the editor open.
                    if (editLen <= 6 && editCount == oldValue) {
                        CommonUtils.showToast(context, context.getString(R.string.ShoppingCart_NoChangeErr));
                        return;
                    }

                    // Longer than six characters or above the stock: the field is reset to the
                    // stock and the editor stays open; with stock 5, entering 8 shows 5 with plus
                    // disabled and minus enabled.
                    if (editLen > 6 || editCount > maxCount) {
                        CommonUtils.showToast(context, context.getString(R.string.ShoppingCart_MaxInputErr));
                        editText.setText(String.valueOf(maxCount));
                        editText.setSelection(editText.length());
                        btnAdd.setEnabled(false);
                        btnDes.setEnabled(maxCount > 0);
                        return;
                    }

                    // A negative value resets the field to 0; any value from 0 to the stock is
                    // written to the row view and attribItems, and the editor closes.
                    if (editCount < 0) {
                        CommonUtils.showToast(context, context.getString(R.string.ShoppingCart_MinInputErr));
                        editText.setText(String.valueOf(0));
                        editText.setSelection(editText.length());
                        btnAdd.setEnabled(maxCount > 0);
                        btnDes.setEnabled(false);
                    } else {
                        selectedCountView.setText(String.valueOf(editCount));
                        // The index comes from the row's tag, so the count lands on the size shown
                        // in that row for the current color.
                        setBuyCount(Integer.parseInt(selectedCountView.getTag().toString()), editCount);
                        inputDialog.cancel();
                    }
                }
            });
            ((Button) inputView.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputDialog.cancel();
                }
            });
            // The editor's plus stops at maxCount and its minus at 0; both refresh the button
            // states after each tap.
            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int editCount = CommonUtils.toIntOrZero(editText.getText().toString());
                    if (editCount >= maxCount)
                        editCount = maxCount;
                    else
                        editCount++;
                    editText.setText(String.valueOf(editCount));
                    editText.setSelection(editText.length());
                    btnAdd.setEnabled(editCount < maxCount);
                    btnDes.setEnabled(editCount > 0);
                }
            });
            btnDes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int editCount = CommonUtils.toIntOrZero(editText.getText().toString());
                    if (editCount <= 0) {
                        editCount = 0;
                    } else {
                        editCount--;
                        editText.setText(String.valueOf(editCount));
                        editText.setSelection(editText.length());
                    }
                    btnAdd.setEnabled(editCount < maxCount);
                    btnDes.setEnabled(editCount > 0);
                }
            });

            // The field starts at the row's current count with the cursor at its end, and the
            // buttons show whether it can still rise or fall.
            editText.setText(String.valueOf(oldValue));
            editText.setSelection(editText.length());
            btnAdd.setEnabled(oldValue < maxCount);
            btnDes.setEnabled(oldValue > 0);
            inputDialog.show();
            CommonUtils.showKeyboard(editText);
        }

    }

    /**
     * After the circular reveal exit, receives a point computed from the dialog size.
     */
    public interface PointCallback {
        /**
         * Callback when the point is ready.
         *
         * @param point The computed point.
         */
        void onPointReady(Point point);
    }

}
