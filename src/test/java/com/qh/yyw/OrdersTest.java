/*
 * Exercises the order screens end to end with Robolectric against the seeded test backend: the
 * order list reached from the Mine tab's rows, order detail, closing, reminding, receipt,
 * extension, deletion, reorder, shipment tracking and rating. Static helpers open a list from a
 * Mine row, find an order's adapter position by its id, build its row through the adapter, switch
 * filter tabs, tap rows into details and confirm dialogs. The all-filter button being enabled is
 * taken as the sign that a list load has finished, so helpers wait on it after every open or tab
 * change. Screens started for a result are launched by hand and their results handed back to the
 * list with receiveResult.
 */
package com.qh.yyw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.qh.yyw.util.UploadImageActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Orders, reached from the Mine tab's order rows. */
public class OrdersTest extends AppTest {

    /** The Mine tab of MainActivity, logged in as the seed user. */
    static Activity mine() {
        // Logs in first, so the Mine tab belongs to the seed user.
        loginAsTest();
        return mineTab();
    }

    /** Taps an order row of the Mine tab and waits for the list. */
    static OrderListActivity orders(int mineRow) {
        // Follows the tap into the order list, then waits until the all-filter button is enabled,
        // the sign used here that loading finished.
        OrderListActivity list = follow(mine().findViewById(mineRow), OrderListActivity.class);
        waitFor(() -> list.findViewById(R.id.btnFilterAll).isEnabled());
        return list;
    }

    static ListView lv(OrderListActivity list) {
        return list.findViewById(R.id.lvOrder);
    }

    static int index(OrderListActivity list, String id) {
        // Linear search over the adapter's items, each a map with an id key; returns -1 when no
        // item has the id.
        for (int i = 0; i < lv(list).getAdapter().getCount(); i++)
            if (((Map<?, ?>) lv(list).getAdapter().getItem(i)).get("id").equals(id)) return i;
        return -1;
    }

    /** The row the list's adapter builds for the order. */
    static View row(OrderListActivity list, String id) {
        // Builds a fresh row from the adapter instead of reading a laid-out child, so rows off
        // screen can be inspected and their buttons clicked.
        return lv(list).getAdapter().getView(index(list, id), null, lv(list));
    }

    static void tab(OrderListActivity list, int button) {
        // Each filter tap reloads the list; the wait on the all button covers that load.
        list.findViewById(button).performClick();
        waitFor(() -> list.findViewById(R.id.btnFilterAll).isEnabled());
    }

    static String text(View v, int id) {
        TextView t = v.findViewById(id);
        // Hidden views read as empty, so the button tables below use an empty string for a button
        // that is not shown.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    static String str(int id) {
        return app().getString(id);
    }

    /** Waits for the activity the app asked to start, checks its class and launches it. */
    static <T extends Activity> T started(Class<T> cls) {
        // Waits for an intent, consumes it, fails if it names a different class, then launches it
        // so the screen gets its extras.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = nextStarted();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return launch(cls, intent);
    }

    static void confirm() {
        // Taps the positive text of the most recent dialog, so the app's confirmation dialog must
        // be the latest one shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
    }

    /** Taps the order's row in the list and waits for its detail. */
    static OrderDetailActivity detail(OrderListActivity list, String id) {
        // Clicks the row built by the adapter at the order's position, then waits for the status
        // text, which appears once the order has loaded.
        lv(list).performItemClick(row(list, id), index(list, id), 0);
        OrderDetailActivity d = started(OrderDetailActivity.class);
        waitFor(() -> text(d.getWindow().getDecorView(), R.id.txtOrderStatus).length() > 0);
        return d;
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static void toast(String msg) {
        waitFor(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Adds n copies of the table's first row under new ids to the backend, for a second page. */
    static void copies(String table, int n) throws Exception {
        // Deep copies keep the new rows apart from row 0, and ids x0 onward must not match seeded
        // ids; for example, seven orders plus nine copies make sixteen, one more than a page of
        // fifteen.
        JsonArray rows = backendData().getAsJsonArray(table);
        for (int i = 0; i < n; i++) {
            JsonObject row = rows.get(0).getAsJsonObject().deepCopy();
            row.addProperty("id", "x" + i);
            rows.add(row);
        }
    }

    /** Takes a camera photo in the screen's image grid; returns its address once uploaded. */
    @SuppressWarnings("unchecked")
    static String photo(UploadImageActivity screen) throws Exception {
        // Grid child 0 is the add-image cell; item 0 of its chooser is the camera.
        GridView grid = screen.findViewById(R.id.gridView);
        shadowOf(grid).populateItems();
        grid.getChildAt(0).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0); // 拍照
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Writes a real 40 by 30 JPEG to the file the camera intent asked for, so the screen finds
        // an image when the result arrives.
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        // getImages is private, hence reflection; its first entry gains an imgServer value once
        // the upload finishes.
        java.lang.reflect.Method images = UploadImageActivity.class.getDeclaredMethod("getImages");
        images.setAccessible(true);
        List<Map<String, String>> list = (List<Map<String, String>>) images.invoke(screen);
        waitFor(() -> list.get(0).get("imgServer") != null);
        return list.get(0).get("imgServer");
    }

    @Test
    public void orderListShowsTabsButtonsAndPaysSeveral() throws Exception {
        // The pay row opens the list on unpaid orders, where the batch pay bar shows; batch pay
        // stays disabled until a row is checked.
        OrderListActivity list = orders(R.id.layOrderPay);
        View batch = list.findViewById(R.id.btnBatchPay);
        assertEquals(View.VISIBLE, list.findViewById(R.id.layButton).getVisibility());
        assertEquals(1, lv(list).getCount());
        assertFalse(batch.isEnabled());
        ((CheckBox) row(list, "o1").findViewById(R.id.chkSel)).setChecked(true);
        assertTrue(batch.isEnabled());
        batch.performClick();
        // Batch pay passes the checked orders as a serializable list of maps under orderList.
        Intent pay = nextStarted();
        assertEquals(OrderPayNewActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("o1", ((List<Map<String, String>>) pay.getSerializableExtra("orderList")).get(0).get("id"));

        tab(list, R.id.btnFilterAll);
        assertEquals(7, lv(list).getCount());
        assertEquals(View.GONE, list.findViewById(R.id.layButton).getVisibility());
        // Expected button texts for orders o1 to o7; an empty string means the button is hidden,
        // by the rule in text.
        String[][] buttons = {{"o1", "关闭订单", "我要付款"}, {"o2", "申请退款", "提醒发货"}, {"o3", "查看物流", "确认收货"},
                {"o4", "查看物流", "评价"}, {"o5", "", "查看物流"}, {"o6", "", "删除订单"}, {"o7", "", ""}};
        for (String[] b : buttons) {
            View row = row(list, b[0]);
            assertEquals(b[0], b[1] + "|" + b[2], text(row, R.id.button1) + "|" + text(row, R.id.button2));
        }
        // The more menu shows on o3, where it holds the extend-receipt option used later.
        assertEquals(View.VISIBLE, row(list, "o3").findViewById(R.id.more).getVisibility());
        // Order o7 shows no buttons and its status text ends with the freeze hint.
        assertTrue(text(row(list, "o7"), R.id.txtStatus).endsWith(str(R.string.OrderDetail_FreezeHint)));
        tab(list, R.id.btnFilterScore);
        assertEquals(1, lv(list).getCount());
        assertEquals(str(R.string.OrderList_TypeScore), text(row(list, "o4"), R.id.txtStatus));
        // Nine copies plus the seven seeded orders make sixteen: page one shows fifteen, and
        // scrolling to row 14 fetches the sixteenth and the no-more-data toast.
        copies("orders", 9); // 16 orders: pages of 15
        tab(list, R.id.btnFilterAll);
        assertEquals(15, lv(list).getCount());
        lv(list).setSelection(14); // scrolled to the end: the next page
        waitFor(() -> lv(list).getCount() == 16);
        toast(str(R.string.NoMoreDataHint));
    }

    @Test
    public void orderDetailShowsOrderAndAddsMemo() {
        // Order o2 awaits shipping; its detail lists three product rows and a paid total of
        // 246.00.
        OrderDetailActivity d = detail(orders(R.id.btnAllOrder), "o2");
        assertEquals("待发货", text(d, R.id.txtOrderStatus));
        assertEquals(3, ((ViewGroup) d.findViewById(R.id.layProductList)).getChildCount());
        assertEquals("张三", text(d, R.id.txtBuyName));
        assertEquals("广州衣坊服饰", text(d, R.id.tvCompanyName));
        assertEquals("￥246.00", text(d, R.id.tvFactAllMoney));
        assertEquals("请尽快发货", text(d, R.id.tvOrderMemo));
        // The memo dialog appends its text to the existing memo on a new line once the backend
        // accepts it.
        d.findViewById(R.id.appendMessage).performClick();
        Dialog memo = ShadowDialog.getLatestDialog();
        ((EditText) memo.findViewById(R.id.edit_BuyMemo)).setText("发顺丰");
        memo.findViewById(R.id.tv_ok).performClick();
        waitFor(() -> text(d, R.id.tvOrderMemo).equals("请尽快发货\n发顺丰"));
        // Copy puts the order number on the clipboard.
        d.findViewById(R.id.copy).performClick();
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("202401010002", clip.getPrimaryClip().getItemAt(0).getText().toString());
        // The chat button starts an intent whose data URI names the seller as targetId.
        d.findViewById(R.id.btnSellerRong).performClick();
        assertEquals("seller_s1", nextStarted().getData().getQueryParameter("targetId"));
    }

    @Test
    public void closeUnpaidOrderWithCause() {
        OrderListActivity list = orders(R.id.layOrderPay);
        // On unpaid o1, button1 is the close-order action.
        row(list, "o1").findViewById(R.id.button1).performClick();
        OrderCloseActivity close = started(OrderCloseActivity.class);
        close.findViewById(R.id.btnSelectCause).performClick();
        // The cause menu is a popup window; choosing cause 2 writes its text into the cause field.
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.btnCloseCause2).performClick();
        assertEquals(str(R.string.OrderClose_CloseCause2), text(close, R.id.tvCloseCause));
        // OK asks for confirmation, after which the screen finishes with a result.
        close.findViewById(R.id.btnOk).performClick();
        confirm();
        waitFor(close::isFinishing);
        // The result is handed back by hand, and the list drops o1 from the unpaid filter.
        shadowOf(list).receiveResult(close.getIntent(), shadowOf(close).getResultCode(), shadowOf(close).getResultIntent());
        assertEquals(0, lv(list).getCount());
        tab(list, R.id.btnFilterAll);
        assertEquals("交易关闭", text(row(list, "o1"), R.id.txtStatus));
    }

    @Test
    public void remindSellerFromListThenDetail() {
        OrderListActivity list = orders(R.id.layOrderSend);
        // Button2 on an awaiting-shipment row reminds the seller; a second reminder the same day
        // is refused with the backend's message as toast.
        row(list, "o2").findViewById(R.id.button2).performClick();
        toast(str(R.string.OrderList_ReminSendOk));
        detail(list, "o2").findViewById(R.id.button2).performClick();
        toast("今天已提醒过卖家，请耐心等待发货"); // the backend holds the first reminder
    }

    @Test
    public void confirmReceiptInDetailUpdatesList() {
        OrderListActivity list = orders(R.id.layOrderReceive);
        // Two orders await receipt; o3 is the one opened.
        assertEquals(2, lv(list).getCount());
        OrderDetailActivity d = detail(list, "o3");
        // Button2 confirms receipt after a dialog; the detail then reads awaiting rating and shows
        // the receive time row.
        d.findViewById(R.id.button2).performClick();
        confirm();
        toast(str(R.string.OrderRecive_OkHint));
        waitFor(() -> text(d, R.id.button2).equals("评价"));
        assertEquals("待评价", text(d, R.id.txtOrderStatus));
        assertEquals(View.VISIBLE, d.findViewById(R.id.layReceiveTime).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the old countdown's ticks are over
        // Once the old countdown has run out, last_time shows the ok hint.
        assertEquals(str(R.string.OrderDetail_OkHint), text(d, R.id.last_time));
        // Handing back a result with no intent makes the list reload, dropping o3 from awaiting
        // receipt.
        shadowOf(list).receiveResult(d.getIntent(), shadowOf(d).getResultCode(), null);
        waitFor(() -> lv(list).getCount() == 1);
    }

    @Test
    public void extendDeleteAndBuyAgain() {
        OrderListActivity list = orders(R.id.layOrderReceive);
        // The more popup offers extension; the backend allows it once per order, so the second try
        // from the detail is refused.
        row(list, "o3").findViewById(R.id.more).performClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.btnExpand).performClick();
        toast(str(R.string.OrderList_ExtendTimeOk));
        OrderDetailActivity d = detail(list, "o3");
        d.findViewById(R.id.more).performClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.btnExpand).performClick();
        toast("每个订单只能延长一次收货时间");

        tab(list, R.id.btnFilterAll);
        // Button2 on o6 deletes it after confirmation; the list drops it at once, and a pull
        // refresh shows the backend no longer returns it.
        row(list, "o6").findViewById(R.id.button2).performClick();
        confirm();
        toast(str(R.string.OrderList_DelOkHint));
        assertEquals(6, lv(list).getCount());
        ((SmartRefreshLayout) list.findViewById(R.id.refreshLayout)).autoRefresh();
        waitFor(() -> list.findViewById(R.id.btnFilterAll).isEnabled());
        assertEquals(-1, index(list, "o6"));

        // Buy again on o4 shows a dialog with the success message; confirming opens the cart with
        // noHome 1.
        detail(list, "o4").findViewById(R.id.btnBuyAgain).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive) != null
                && str(R.string.OrderList_BuyAgainOk).equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message)));
        confirm();
        assertEquals(1, started(ShoppingCartActivity.class).getIntent().getIntExtra("noHome", 0));
    }

    @Test
    public void trackShipmentFromDetail() {
        OrderDetailActivity d = detail(orders(R.id.btnAllOrder), "o3");
        // The transit row shows once tracking loads; its text is the newest event, which the
        // tracking screen lists first.
        waitFor(() -> d.findViewById(R.id.layTransit).getVisibility() == View.VISIBLE);
        String latest = text(d, R.id.tvTransitContext);
        OrderTransitActivity t = follow(d.findViewById(R.id.layTransit), OrderTransitActivity.class);
        ViewGroup events = t.findViewById(R.id.layTransitList);
        waitFor(() -> events.getChildCount() > 0);
        assertEquals(3, events.getChildCount());
        assertEquals(latest, text(events.getChildAt(0), R.id.txtStatus));
        assertEquals("中通快递", text(t, R.id.txtTransitUnit));
        // Tapping the tracking number copies it; tapping the carrier starts a view whose URI
        // includes the number.
        t.findViewById(R.id.txtTransitNo).performClick();
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ZT7300012345", clip.getPrimaryClip().getItemAt(0).getText().toString());
        t.findViewById(R.id.txtTransitUnit).performClick();
        assertTrue(nextStarted().getData().toString().contains("ZT7300012345"));
    }

    /** Taps star n of each of the four rows of the rating screen. */
    static void stars(OrderScoreActivity s, int rows, int n) {
        // Star views are tagged with the row number then the star number, so row 2, star 5 is tag
        // 25; rows past the given count stay unrated.
        int[] lays = {R.id.layGoods, R.id.layBewrite, R.id.layService, R.id.laySend};
        for (int i = 0; i < rows; i++) s.findViewById(lays[i]).findViewWithTag("" + (i + 1) + n).performClick();
    }

    @Test
    public void rateOrderWithStarsCommentAndImage() throws Exception {
        // The rating row opens awaiting-rating orders, and button2 on o4 starts rating.
        OrderListActivity list = orders(R.id.layOrderScore);
        row(list, "o4").findViewById(R.id.button2).performClick();
        OrderScoreActivity s = started(OrderScoreActivity.class);
        // The photo is uploaded before submitting so its server address can be checked in the
        // saved rating.
        String image = photo(s);
        stars(s, 4, 5);
        ((EditText) s.findViewById(R.id.edtContent)).setText("鞋子很舒服");
        // Submitting with all four ratings and a comment finishes the screen and shows the success
        // toast.
        s.findViewById(R.id.btnRightText).performClick();
        waitFor(s::isFinishing);
        toast(str(R.string.OrderScore_OkHint));
        shadowOf(list).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals(0, lv(list).getCount());
        tab(list, R.id.btnFilterAll);
        assertEquals("|查看物流", text(row(list, "o4"), R.id.button1) + "|" + text(row(list, "o4"), R.id.button2));
        // Orders index 3 is o4 in the seed; the saved rating's imageList holds exactly the
        // uploaded address.
        JsonObject o4 = backendData().getAsJsonArray("orders").get(3).getAsJsonObject();
        assertEquals("o4 [\"" + image + "\"]", o4.get("id").getAsString() + " " + o4.getAsJsonObject("rating").get("imageList"));
    }

    @Test
    public void closeRatingAndMemoRefuseMissingInput() {
        OrderListActivity list = orders(R.id.btnAllOrder);
        row(list, "o1").findViewById(R.id.button1).performClick();
        OrderCloseActivity close = started(OrderCloseActivity.class);
        // Closing without a cause only toasts and the screen stays open.
        close.findViewById(R.id.btnOk).performClick();
        assertEquals(str(R.string.OrderClose_CloseMustHint), ShadowToast.getTextOfLatestToast());
        assertFalse(close.isFinishing());

        row(list, "o4").findViewById(R.id.button2).performClick();
        OrderScoreActivity s = started(OrderScoreActivity.class);
        // With three of four rows rated the missing-score hint shows; with four rated but no
        // comment, the comment hint.
        stars(s, 3, 4);
        s.findViewById(R.id.btnRightText).performClick();
        assertEquals(str(R.string.OrderScore_NoSelScoreHint), ShadowToast.getTextOfLatestToast());
        stars(s, 4, 4);
        s.findViewById(R.id.btnRightText).performClick();
        assertEquals(str(R.string.OrderScore_ContextMustHint), ShadowToast.getTextOfLatestToast());
        s.findViewById(R.id.btnLeftButton).performClick(); // leaving with edits asks first
        assertFalse(s.isFinishing());
        assertEquals(str(R.string.OrderScore_EditExitHint), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message));

        OrderDetailActivity d = detail(list, "o2");
        d.findViewById(R.id.appendMessage).performClick();
        Dialog memo = ShadowDialog.getLatestDialog();
        // An empty memo is refused with a toast.
        memo.findViewById(R.id.tv_ok).performClick();
        assertEquals(str(R.string.OrderDetail_AddMemoErr), ShadowToast.getTextOfLatestToast());
        EditText input = memo.findViewById(R.id.edit_BuyMemo);
        input.setText(new String(new char[300]).replace('\0', '字'));
        assertEquals(200 - "请尽快发货".length(), input.length()); // the memo's total stays within 200
    }
}
