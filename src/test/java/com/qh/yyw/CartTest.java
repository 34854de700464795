/*
 * Robolectric tests that drive the cart, order confirmation, address and payment screens against
 * the seeded backend that AppTest starts fresh for each test. Most tests begin with cartTab, which
 * logs in as the seed user and returns the cart tab once its list has rows. The static helpers
 * read rows through the list's adapter, act on whichever dialog opened last, and wait on toasts,
 * so each must run right after the click that produces what it reads. Checkout and orders then
 * chain screens with follow, each waiting for its own data to arrive from the backend before
 * returning.
 */
package com.qh.yyw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ListView;
import android.widget.TextView;

import com.qh.widget.ClickControlledSpinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The cart, checkout, addresses and payment. */
public class CartTest extends AppTest {

    /** The cart tab of MainActivity, logged in as the seed user, once its lines have loaded. */
    static ShoppingCartActivity cartTab() {
        // Logging in comes before the launch, so the cart loads the seed user's lines rather than
        // showing the logged-out layout.
        loginAsTest();
        MainActivity main = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        main.getTabHost().setCurrentTab(2);
        // An always-true condition makes waitFor idle the main looper exactly once, running the
        // tab switch's queued work.
        waitFor(() -> true);
        while (nextStarted() != null) ;
        // The tab's content is a child activity of MainActivity, reached through its
        // LocalActivityManager.
        ShoppingCartActivity cart = (ShoppingCartActivity) main.getLocalActivityManager().getCurrentActivity();
        // Returns only once the backend's reply has filled the list, which can take up to
        // waitFor's 15-second limit.
        waitFor(() -> lv(cart).getAdapter().getCount() > 0);
        return cart;
    }

    static ListView lv(Activity a) {
        // The cart, the confirmation flow and other screens share this list id, so the helper
        // works for any activity passed in.
        return a.findViewById(R.id.listView);
    }

    static View row(Activity cart, int i) {
        // Passes no view to reuse, so each call asks the adapter for a new row view; clicks on it
        // reach the adapter's listeners, not a view on screen.
        return lv(cart).getAdapter().getView(i, null, lv(cart));
    }

    static String field(Activity cart, int i, String key) {
        // Items are maps and the value is compared as text, so a count reads as "1"; a key missing
        // from the map throws NullPointerException.
        return ((Map<?, ?>) lv(cart).getAdapter().getItem(i)).get(key).toString();
    }

    static String field(Activity a, ListView l, int i, String key) {
        // Same as the three-argument form, but reads from the list it is given, for screens whose
        // list has an id other than R.id.listView.
        return ((Map<?, ?>) l.getAdapter().getItem(i)).get(key).toString();
    }

    static String text(View v, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // view holds no such id.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        // Searches the whole window, so views inside the decor as well as the content layout are
        // found.
        return text(a.getWindow().getDecorView(), id);
    }

    static String str(int id) {
        // Resolves resources through the application, so the assertions follow the app's current
        // string values.
        return app().getString(id);
    }

    static String dialogMessage() {
        // Reads the message of the most recent dialog; a dialog opened after the one in question
        // would be read instead.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message);
    }

    static void confirm() {
        // Clicks the positive button of the most recent dialog and does not wait for anything it
        // starts.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
    }

    static void toast(String msg) {
        // Polls up to 15 seconds, because toasts shown after a backend reply come in on another
        // thread and only appear once the looper runs.
        waitFor(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps 结算 with every line selected; returns the confirmation screen the cart opens. */
    static OrderConfirmActivity checkout(ShoppingCartActivity cart) {
        // CheckBox.performClick toggles the box, so this expects select-all to be unticked on
        // entry, as it is on a freshly loaded cart.
        cart.findViewById(R.id.chkSelAll).performClick();
        // follow asserts that the confirmation screen is the next activity started and launches it
        // with the cart's intent.
        OrderConfirmActivity c = follow(cart.findViewById(R.id.btnBuyOrDel), OrderConfirmActivity.class);
        // Freight text appears only after the confirmation screen's own backend request returns,
        // so an empty value means it is still loading.
        waitFor(() -> text(c, R.id.tv_yunfei).length() > 0);
        return c;
    }

    /** The Mine tab's order row at id, the order list it opens once loaded. */
    static OrderListActivity orders(Activity mine, int id) {
        // id picks which Mine row is opened; payment tests pass R.id.layOrderPay for the unpaid
        // orders.
        OrderListActivity list = follow(mine.findViewById(id), OrderListActivity.class);
        // The all-orders filter button counts as the sign that the order list has loaded.
        waitFor(() -> list.findViewById(R.id.btnFilterAll).isEnabled());
        return list;
    }

    @Test
    public void cartTabGroupsLinesBySellerTotalsThemAndChangesTheSpec() {
        ShoppingCartActivity cart = cartTab();
        // In a tab the cart has no back button; opened on its own, as in the buy-now test, it
        // shows one.
        assertEquals(View.GONE, cart.findViewById(R.id.btnLeftButton).getVisibility());
        assertEquals("广州衣坊服饰", text(row(cart, 0), R.id.tvSellerName));
        assertEquals("纯棉圆领短袖T恤", text(row(cart, 1), R.id.tvProductTitle));
        assertEquals("温州步行鞋业", text(row(cart, 2), R.id.tvSellerName));
        assertEquals("轻便透气跑步鞋", text(row(cart, 3), R.id.tvProductTitle));
        // Row 4 is the invalid header, so row 5 is the first line marked invalid.
        assertEquals("1", field(cart, 5, "invalid")); // the product taken off sale, below the invalid header
        cart.findViewById(R.id.chkSelAll).performClick();
        // Two kinds, four pieces: 3 T-shirts plus 1 pair of shoes, matching the total below.
        assertEquals("共2种4件", text(cart, R.id.txtBuyNums));
        // 3 x 29.00 = 87.00, plus 159.00 for the shoes, gives 246.00.
        assertEquals("246.00", text(cart, R.id.txtAllMoney)); // 3 x 29.00 + 159.00

        row(cart, 1).findViewById(R.id.tvEdit).performClick(); // the spec of the T-shirt
        Dialog spec = ShadowDialog.getLatestDialog();
        assertTrue(spec instanceof com.qh.yyw.util.ProductAttribDialog);
        ListView sizes = spec.findViewById(R.id.lvSizeList);
        // Adding one of the first size starts the new spec line at quantity 1, as checked at the
        // end.
        sizes.getAdapter().getView(0, null, sizes).findViewById(R.id.btnNumsAdd).performClick(); // 白色 M
        spec.findViewById(R.id.btnBuyNow).performClick();
        // The dialog closes and the cart reloads; 8 rows shows the new spec's line has joined the
        // list, at index 2.
        waitFor(() -> !spec.isShowing() && lv(cart).getAdapter().getCount() == 8); // reloaded from the backend
        assertEquals("白色:M", field(cart, 2, "attribVal"));
        assertEquals("1", field(cart, 2, "numsBuy"));
    }

    @Test
    public void buyNowOpensTheCartOnItsOwnWhereQuantitiesStayWithinOneAndTheStock() {
        loginAsTest();
        ProductDetailFragmentActivity d = launch(ProductDetailFragmentActivity.class,
                new Intent(app(), ProductDetailFragmentActivity.class).putExtra("id", "p2"));
        // The detail fragment is added once the product's data has loaded, and only then does the
        // buy button open the spec dialog.
        waitFor(() -> d.getSupportFragmentManager().findFragmentById(R.id.layContainer) != null);
        d.findViewById(R.id.btnProductBuy).performClick();
        Dialog buy = ShadowDialog.getLatestDialog();
        ListView sizes = buy.findViewById(R.id.lvSizeList);
        // This dialog was opened by the detail page's buy button; like the cart's spec dialog, it
        // sets a quantity per size row.
        sizes.getAdapter().getView(0, null, sizes).findViewById(R.id.btnNumsAdd).performClick(); // 红色 S, 30 in stock
        while (nextStarted() != null) ;
        buy.findViewById(R.id.btnBuyNow).performClick();
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        // Launched by hand from the requested intent, the way follow would, since the buy button
        // is not a plain click-to-start view.
        ShoppingCartActivity cart = launch(ShoppingCartActivity.class, nextStarted());
        waitFor(() -> lv(cart).getAdapter().getCount() > 0);
        assertEquals(View.VISIBLE, cart.findViewById(R.id.btnLeftButton).getVisibility());
        // The new line sits under its seller's row at index 2.
        assertEquals("碎花雪纺连衣裙", field(cart, 2, "productName"));

        cart.findViewById(R.id.btnRightText).performClick(); // 编辑: quantities can change
        // Decreasing at 1 leaves the quantity at 1, the lower bound.
        row(cart, 2).findViewById(R.id.btnNumsDes).performClick(); // already 1
        assertEquals("1", text(row(cart, 2), R.id.tvProductNumsEdit));
        row(cart, 2).findViewById(R.id.tvProductNumsEdit).performClick();
        Dialog qty = ShadowDialog.getLatestDialog();
        EditText nums = qty.findViewById(R.id.edtBuyNums);
        // Each entry holds the typed value, the name of the expected toast's string resource and
        // the value the field is reset to: 999 is above the 30 in stock and becomes 30, 0 is below
        // 1 and becomes 1.
        String[][] inputs = {{"999", "ShoppingCart_MaxInputErr", "30"}, {"0", "ShoppingCart_MinInputErr", "1"}};
        for (String[] in : inputs) {
            nums.setText(in[0]);
            qty.findViewById(R.id.btnOk).performClick();
            // The resource is looked up by name through getIdentifier, since the table holds names
            // rather than R.string ids.
            assertEquals(str(app().getResources().getIdentifier(in[1], "string", app().getPackageName())), ShadowToast.getTextOfLatestToast());
            assertEquals(in[2], nums.getText().toString());
        }
        nums.setText("30");
        qty.findViewById(R.id.btnOk).performClick();
        // The change is saved through the backend, so the test waits for the success toast before
        // reading the line.
        toast(str(R.string.ShoppingCart_ModiNumsOkHint));
        assertEquals("30", field(cart, 2, "numsBuy"));
        row(cart, 2).findViewById(R.id.btnNumsAdd).performClick();
        // At 30, the whole stock, one more is refused with this toast.
        assertEquals(str(R.string.Favorite_AddBuyListError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggedOutCartOffersLogin() {
        MainActivity main = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        main.getTabHost().setCurrentTab(2);
        waitFor(() -> true);
        while (nextStarted() != null) ;
        Activity cart = main.getLocalActivityManager().getCurrentActivity();
        // When logged out, the empty-cart layout is shown with the login text and button.
        assertEquals(View.VISIBLE, cart.findViewById(R.id.layNoLogin).getVisibility());
        assertEquals(str(R.string.ShoppingCart_TxtNoLogin), text(cart, R.id.tvNoData));
        // follow asserts that the login button starts LoginActivity.
        follow(cart.findViewById(R.id.btnLogin), LoginActivity.class);
    }

    @Test
    public void deleteClearInvalidAndMoveToFavouritesEachAfterConfirmationLeaveAnEmptyCart() {
        ShoppingCartActivity cart = cartTab();
        cart.findViewById(R.id.btnRightText).performClick(); // 编辑
        assertEquals(str(R.string.ShoppingCart_BtnDel), text(cart, R.id.btnBuyOrDel));
        // Delete and move-to-favourites both refuse to act when nothing is ticked, each with the
        // same dialog.
        for (int button : new int[]{R.id.btnBuyOrDel, R.id.btnMoveFav}) { // nothing selected
            cart.findViewById(button).performClick();
            assertEquals(str(R.string.ShoppingCart_NoSelHint), dialogMessage());
            confirm();
        }
        row(cart, 1).findViewById(R.id.chkSelProduct).performClick(); // the T-shirt
        // Moving to favourites takes no confirmation; its success toast follows the backend reply.
        cart.findViewById(R.id.btnMoveFav).performClick();
        toast(str(R.string.ShoppingCart_DelMoveFavOkHint));
        waitFor(() -> lv(cart).getAdapter().getCount() == 5);
        // The T-shirt's seller row went with it, so the shoes move up to index 1.
        assertEquals("轻便透气跑步鞋", field(cart, 1, "productName"));

        // The long-click listener is called directly with position 1, the shoes, to ask for a
        // delete.
        lv(cart).getOnItemLongClickListener().onItemLongClick(lv(cart), row(cart, 1), 1, 1);
        assertEquals(str(R.string.ShoppingCart_DeleteHint), dialogMessage());
        confirm();
        toast(str(R.string.ShoppingCart_DelNormalOkHint));
        waitFor(() -> lv(cart).getAdapter().getCount() == 3);

        // The clear-invalid button is found among the list's child views; if none holds it, footer
        // stays null and the click below throws.
        View footer = null;
        for (int i = 0; i < lv(cart).getChildCount(); i++)
            if (lv(cart).getChildAt(i).findViewById(R.id.deleteAll) != null) footer = lv(cart).getChildAt(i);
        footer.findViewById(R.id.deleteAll).performClick();
        confirm();
        toast(str(R.string.ShoppingCart_DelLapseOkHint));
        // With nothing left, the cart reuses the no-login layout, but with the empty-cart texts
        // checked below.
        waitFor(() -> cart.findViewById(R.id.layNoLogin).getVisibility() == View.VISIBLE);
        assertEquals(str(R.string.ShoppingCart_NoData), text(cart, R.id.tvNoData));
        assertEquals(str(R.string.ShoppingCart_BtnLogin), text(cart, R.id.btnLogin));
    }

    @Test
    public void sellerCouponIsTakenAndTheSellersOffersAreShown() {
        ShoppingCartActivity cart = cartTab();
        // The seller row's reduce button lists that seller's offers in its own dialog type.
        row(cart, 0).findViewById(R.id.btnSellerReduce).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof com.qh.yyw.util.SellerReduceDialog2);
        ListView l = d.findViewById(R.id.lvReduce);
        // Seller s1 has 3 offers in the seed data.
        assertEquals(3, l.getAdapter().getCount());
        assertEquals("满200元减20元", text(l.getAdapter().getView(0, null, l), R.id.tvFavour));
        d.findViewById(R.id.btnClose).performClick();
        // A product line's offer button opens a different dialog, showing the member discount.
        row(cart, 1).findViewById(R.id.btnProductFavour).performClick();
        d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof com.qh.yyw.util.SellerReduceDialog);
        l = d.findViewById(R.id.lvReduce);
        assertEquals("会员优惠：9折", text(l.getAdapter().getView(0, null, l), R.id.tvFavour));
        d.findViewById(R.id.btnClose).performClick();

        row(cart, 0).findViewById(R.id.btnSellerFavour).performClick();
        ListView coupons = ShadowDialog.getLatestDialog().findViewById(R.id.lvFavour);
        // Both coupon rows are built from the adapter; the second was taken before in the seed
        // data.
        View c1 = coupons.getAdapter().getView(0, null, coupons), c2 = coupons.getAdapter().getView(1, null, coupons);
        assertEquals("店铺券10元", text(c1, R.id.tvName));
        assertEquals(str(R.string.ShoppingCart_BtnReceive), text(c1, R.id.btnReceive));
        assertEquals(str(R.string.ShoppingCart_BtnReceiveOk), text(c2, R.id.btnReceive)); // taken before
        assertFalse(c2.findViewById(R.id.btnReceive).isEnabled());
        c1.findViewById(R.id.btnReceive).performClick();
        // The row is built again because c1 was made before the reply; a disabled button means the
        // take went through.
        waitFor(() -> !coupons.getAdapter().getView(0, null, coupons).findViewById(R.id.btnReceive).isEnabled());
        ShadowDialog.getLatestDialog().dismiss();
        // A new MainActivity and a reload, so the taken state now comes from the backend, not the
        // earlier dialog.
        ShoppingCartActivity again = cartTab(); // the backend now counts it as taken
        again.findViewById(R.id.chkSelAll).performClick();
        row(again, 0).findViewById(R.id.btnSellerFavour).performClick();
        ListView reloaded = ShadowDialog.getLatestDialog().findViewById(R.id.lvFavour);
        assertEquals(str(R.string.ShoppingCart_BtnReceiveOk), text(reloaded.getAdapter().getView(0, null, reloaded), R.id.btnReceive));
    }

    @Test
    public void checkoutTakesTheSelectedLinesToTheConfirmation() {
        ShoppingCartActivity cart = cartTab();
        cart.findViewById(R.id.btnBuyOrDel).performClick();
        assertEquals(str(R.string.ShoppingCart_NoSelHint), dialogMessage());
        confirm();
        cart.findViewById(R.id.chkSelAll).performClick();
        cart.findViewById(R.id.btnBuyOrDel).performClick();
        // The start is read at once, with no wait, so the cart makes it synchronously on the
        // click.
        Intent confirm = nextStarted();
        assertEquals(OrderConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        // The intent's list is kept from this first checkout and checked at the end.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) confirm.getSerializableExtra("productList");
        cart.findViewById(R.id.btnRightText).performClick(); // the T-shirt down to 1, below its 2 to begin with
        // The first decrease is awaited through its toast before the second, so the second acts on
        // the updated line.
        row(cart, 1).findViewById(R.id.btnNumsDes).performClick();
        toast(str(R.string.ShoppingCart_ModiNumsOkHint));
        row(cart, 1).findViewById(R.id.btnNumsDes).performClick();
        waitFor(() -> "1".equals(field(cart, 1, "numsBuy")));
        cart.findViewById(R.id.btnRightText).performClick();
        cart.findViewById(R.id.btnBuyOrDel).performClick();
        // At 1 the T-shirt is below its starting quantity of 2, so checkout is refused with a
        // toast and no screen opens.
        assertEquals(str(R.string.ShoppingCart_NumsNoBegin), ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextStarted());
        assertEquals(4, rows.size()); // each seller's row, then its selected line
        // Type 1 marks a seller row and type 2 a line under it: seller s1 with line i1, then
        // seller s2 with line i2.
        assertEquals("1 s1 2 i1 1 s2 2 i2", rows.get(0).get("type") + " " + rows.get(0).get("companyId") + " " + rows.get(1).get("type")
                + " " + rows.get(1).get("itemId") + " " + rows.get(2).get("type") + " " + rows.get(2).get("companyId") + " " + rows.get(3).get("type") + " " + rows.get(3).get("itemId"));
    }

    @Test
    public void leavingTheCartInEditModeKeepsTheLinesTickedForCheckout() {
        ShoppingCartActivity cart = cartTab();
        row(cart, 1).findViewById(R.id.chkSelProduct).performClick(); // the T-shirt, to buy
        cart.findViewById(R.id.btnRightText).performClick(); // 编辑
        row(cart, 3).findViewById(R.id.chkSelProduct).performClick(); // the shoes, to delete
        Object before = lv(cart).getAdapter().getItem(1);
        // The running MainActivity is read from its static field, as cartTab does not return it.
        MainActivity main = MainActivity.current;
        main.getTabHost().setCurrentTab(3); // away to Mine and back: the cart reloads
        main.getTabHost().setCurrentTab(2);
        // A different item object at index 1 shows the adapter was refilled by the reload.
        waitFor(() -> lv(cart).getAdapter().getItem(1) != before);
        cart.findViewById(R.id.btnBuyOrDel).performClick();
        List<Map<String, Object>> rows = (List<Map<String, Object>>) findStarted(OrderConfirmActivity.class).getSerializableExtra("productList");
        // Only the line ticked for buying reaches checkout: one seller row and one line; the shoes
        // ticked for deletion in edit mode do not.
        assertEquals(2, rows.size());
        assertEquals("i1", rows.get(1).get("itemId"));
    }

    @Test
    public void confirmationSetsAddressFreightCouponsMemoAndMakesTheOrders() {
        ShoppingCartActivity cart = cartTab();
        cart.findViewById(R.id.btnRightText).performClick();
        row(cart, 1).findViewById(R.id.tvProductNumsEdit).performClick();
        Dialog qty = ShadowDialog.getLatestDialog();
        ((EditText) qty.findViewById(R.id.edtBuyNums)).setText("12");
        qty.findViewById(R.id.btnOk).performClick();
        toast(str(R.string.ShoppingCart_ModiNumsOkHint));
        cart.findViewById(R.id.btnRightText).performClick();
        OrderConfirmActivity c = checkout(cart);
        LinearLayout sellers = c.findViewById(R.id.layCompanyList);
        View s1 = sellers.getChildAt(0);
        // 12 x 26.00 = 312.00, x 0.9 member discount = 280.80, + 19.00 freight = 299.80, - 20.00 =
        // 279.80.
        assertEquals("279.80", text(s1, R.id.txtCompanyMoney)); // 12 x 26.00 x 0.9 + freight 19.00 - 满200减20
        assertEquals(str(R.string.OrderConfirm_Yunfei).replace("%.2f", "19.00"), text(c, R.id.tv_yunfei));
        ClickControlledSpinner favour = s1.findViewById(R.id.spnSellerFavour);
        long t = SystemClock.uptimeMillis();
        // The spinner is opened through a touch-up event at (5, 5) inside the view, which makes it
        // show its offer dialog.
        favour.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.qh.yyw.util.SellerReduceDialog3);
        ListView offers = ShadowDialog.getLatestDialog().findViewById(R.id.lvReduce);
        assertEquals("满200.00元减20.00元", text(offers.getAdapter().getView(1, null, offers), R.id.tvFavour));
        // Item 0 takes no offer, putting the 20.00 back: 279.80 + 20.00 = 299.80.
        offers.performItemClick(offers.getAdapter().getView(0, null, offers), 0, 0); // 不使用优惠
        assertEquals("￥299.80", text(s1, R.id.txtCompanyMoney));
        ((Spinner) s1.findViewById(R.id.spnProductFavour)).setSelection(0, true);
        // Idles the looper while moving the clock forward 100 ms so the spinner's selection
        // callbacks and recalculations run.
        layout(c);
        assertEquals("￥26.00", text(s1, R.id.txtProductPrice)); // no member discount: 312.00 now reaches 店铺券30元
        // 312.00 + 19.00 freight - 30.00 coupon = 301.00.
        assertEquals("￥301.00", text(s1, R.id.txtCompanyMoney));
        ((Spinner) s1.findViewById(R.id.spnTransit)).setSelection(1, true);
        layout(c);
        assertEquals(str(R.string.OrderConfirm_Yunfei).replace("%.2f", "37.00"), text(c, R.id.tv_yunfei)); // 顺丰速运
        // Seller s1 becomes 301.00 + 18.00 = 319.00; with 159.00 from seller s2 the sum is 478.00.
        assertEquals("478.00", text(c, R.id.tvSumMoney));
        ((EditText) s1.findViewById(R.id.edtComment)).setText("请尽快发货");
        c.findViewById(R.id.btnOrderOk).performClick();
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent pay = nextStarted();
        assertEquals(OrderPayNewActivity.class.getName(), pay.getComponent().getClassName());
        List<Map<String, String>> made = (List<Map<String, String>>) pay.getSerializableExtra("orderList");
        // One order per seller, each with its seller's total.
        assertEquals("319.00 159.00", made.get(0).get("money") + " " + made.get(1).get("money"));
        OrderListActivity list = orders(mineTab(), R.id.layOrderPay);
        // mineTab opens a new MainActivity, and the unpaid list counts the two new orders with the
        // seed's one.
        assertEquals(3, ((ListView) list.findViewById(R.id.lvOrder)).getCount()); // the seed's unpaid order and the two new ones
    }

    static void layout(Activity a) {
        // Moving the clock forward, not only idling, also runs work posted with a delay of up to
        // 100 ms.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    @Test
    public void addressIsPickedForTheOrderAndManagedFromMine() {
        // The seed user's default address fills the confirmation screen.
        OrderConfirmActivity c = checkout(cartTab());
        assertEquals("张三", text(c, R.id.txtAddrName));
        AddressSelActivity pick = follow(c.findViewById(R.id.layAddress), AddressSelActivity.class);
        ListView lv = pick.findViewById(R.id.lvAddrReceive);
        waitFor(() -> lv.getAdapter().getCount() > 1);
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        // Choosing a row finishes the picker with a result rather than opening anything.
        assertTrue(pick.isFinishing());
        // The picker's result is handed to the confirmation screen by hand, using the request it
        // started with.
        shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        waitFor(() -> "李四".equals(text(c, R.id.txtAddrName)));
        // The address line is the hint prefix, then the region, a space and the street.
        assertEquals(str(R.string.AddressSel_AddressHint) + "北京市北京市朝阳区 建国路88号", text(c, R.id.txtAddrAddress));

        AddressSelActivity manage = follow(mineTab().findViewById(R.id.btnMyReceiveAddr), AddressSelActivity.class);
        ListView all = manage.findViewById(R.id.lvAddrReceive);
        waitFor(() -> all.getAdapter().getCount() == 2);
        // The listener is called with a null view; only the position 1 is used to choose the
        // address.
        all.getOnItemLongClickListener().onItemLongClick(all, null, 1, 1);
        assertEquals(str(R.string.AddressSel_DeleteHint), dialogMessage());
        confirm();
        toast(str(R.string.AddressSel_DeleteOkHint));
        waitFor(() -> all.getAdapter().getCount() == 1);
    }

    @Test
    public void addressIsAddedWithItsRegionAfterTheFieldChecks() {
        loginAsTest();
        // Through Mine, the same picker screen manages addresses instead of returning one.
        AddressSelActivity manage = follow(mineTab().findViewById(R.id.btnMyReceiveAddr), AddressSelActivity.class);
        ListView all = manage.findViewById(R.id.lvAddrReceive);
        waitFor(() -> all.getAdapter().getCount() == 2);
        AddressEditActivity e = follow(manage.findViewById(R.id.ll_addAddress), AddressEditActivity.class);
        View save = e.findViewById(R.id.btnRightText);
        save.performClick();
        // The checks run in order: name, phone, region, street; each save shows the first one that
        // fails.
        assertEquals(str(R.string.AddressSel_NoUserHint), ShadowToast.getTextOfLatestToast());
        ((EditText) e.findViewById(R.id.edtAddrName)).setText("王五");
        ((EditText) e.findViewById(R.id.edtAddrTel)).setText("1380000");
        // A seven-digit number fails the phone check.
        save.performClick();
        assertEquals(str(R.string.AddressSel_NoTelHint), ShadowToast.getTextOfLatestToast());
        ((EditText) e.findViewById(R.id.edtAddrTel)).setText("13800000009");
        save.performClick();
        assertEquals(str(R.string.AddressSel_NoReginHint), ShadowToast.getTextOfLatestToast());

        e.findViewById(R.id.layAddrRegion).performClick();
        Dialog region = ShadowDialog.getLatestDialog();
        ListView places = region.findViewById(R.id.lvList);
        // The region dialog loads its provinces from the backend, three in the seed.
        waitFor(() -> places.getAdapter().getCount() == 3);
        // OK before any choice is refused with a toast.
        region.findViewById(R.id.btnSelOk).performClick();
        assertEquals(str(R.string.AddressSel_SelErrHint), ShadowToast.getTextOfLatestToast());
        places.performItemClick(null, 0, 0); // 广东省
        // Choosing a province loads its cities into the same list and shows the city button.
        waitFor(() -> region.findViewById(R.id.btnSelCity).getVisibility() == View.VISIBLE && places.getAdapter().getCount() == 3);
        places.performItemClick(null, 0, 0); // 广州市
        waitFor(() -> region.findViewById(R.id.btnSelRegion).getVisibility() == View.VISIBLE && places.getAdapter().getCount() == 2);
        places.performItemClick(null, 1, 1); // 天河区
        // With all three levels chosen, OK writes them joined by dashes.
        region.findViewById(R.id.btnSelOk).performClick();
        assertEquals("广东省-广州市-天河区", text(e, R.id.txtAddrRegion));
        save.performClick();
        assertEquals(str(R.string.AddressSel_NoStreetHint), ShadowToast.getTextOfLatestToast());
        ((EditText) e.findViewById(R.id.edtAddrStreet)).setText("体育西路1号");
        save.performClick();
        // A valid save goes to the backend and finishes the editor once the reply arrives.
        waitFor(e::isFinishing);
        // The result carries no data; the manager reloads its list on receiving it.
        shadowOf(manage).receiveResult(shadowOf(manage).getNextStartedActivityForResult().intent, shadowOf(e).getResultCode(), null);
        waitFor(() -> all.getAdapter().getCount() == 3);
        // The chosen region is stored as the new address's regionId.
        assertEquals("王五 13800000009 440106 体育西路1号", field(manage, all, 2, "name") + " " + field(manage, all, 2, "mobile")
                + " " + field(manage, all, 2, "regionId") + " " + field(manage, all, 2, "street"));
    }

    @Test
    public void payTypesWeChatWithoutTheAppAlipayUnfinishedAndTitleBackConfirm() {
        loginAsTest();
        OrderListActivity list = orders(mineTab(), R.id.layOrderPay);
        ListView lv = list.findViewById(R.id.lvOrder);
        ((CheckBox) lv.getAdapter().getView(0, null, lv).findViewById(R.id.chkSel)).setChecked(true);
        OrderPayNewActivity pay = follow(list.findViewById(R.id.btnBatchPay), OrderPayNewActivity.class);
        CheckBox wx = pay.findViewById(R.id.chkPayWeixin), ali = pay.findViewById(R.id.chkPayAlipay);
        // WeChat starts ticked once the payment screen has loaded.
        waitFor(() -> wx.isChecked());
        assertFalse(ali.isChecked());
        pay.findViewById(R.id.btnOk).performClick();
        // Without the WeChat app installed, paying by WeChat shows this error dialog.
        assertEquals(str(R.string.OrderPayNew_WxLoadErr), dialogMessage());
        confirm();
        // Ticking Alipay unticks WeChat, so only one way of paying is chosen.
        ali.performClick();
        assertFalse(wx.isChecked());
        pay.findViewById(R.id.btnOk).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null); // the real SDK answers without finishing
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(str(R.string.OrderPayNew_PayErrAlipayHint)));
        // A second click unticks Alipay, leaving no way of paying chosen.
        ali.performClick();
        pay.findViewById(R.id.btnOk).performClick();
        assertEquals(str(R.string.OrderPayNew_NoPayTypeHint), dialogMessage());
        confirm();
        // The title's back button asks before cancelling; confirming finishes with
        // RESULT_CANCELED.
        pay.findViewById(R.id.btnLeftButton).performClick();
        assertEquals(str(R.string.OrderPayNew_CancelHint), dialogMessage());
        confirm();
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        // The order list is opened again from a new Mine tab; cancelling left the order unpaid.
        assertEquals(1, ((ListView) orders(mineTab(), R.id.layOrderPay).findViewById(R.id.lvOrder)).getCount()); // still unpaid
    }
}
