/*
 * Robolectric tests for the refund flows: applying from an order, editing, the paged list, the
 * detail screen's buttons, the return waybill and the refund history. The static helpers chain:
 * refunds opens the list from the Mine tab, item scrolls a row into view, position finds a
 * refund's row by id, and refund taps that row and waits for the detail. pick and carriers work on
 * whichever dialog is latest, so they must run right after the tap that opened it. Picker and
 * scanner results are handed back with receiveResult, using the intent that started them as the
 * request. Some tests change the backend fixture before the screen reloads.
 */
package com.qh.yyw;

import static com.qh.yyw.OrdersTest.confirm;
import static com.qh.yyw.OrdersTest.copies;
import static com.qh.yyw.OrdersTest.detail;
import static com.qh.yyw.OrdersTest.mine;
import static com.qh.yyw.OrdersTest.orders;
import static com.qh.yyw.OrdersTest.photo;
import static com.qh.yyw.OrdersTest.started;
import static com.qh.yyw.OrdersTest.str;
import static com.qh.yyw.OrdersTest.text;
import static com.qh.yyw.OrdersTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** Refunds, from the Mine tab's refund row and from an order. */
public class RefundsTest extends AppTest {

    /**
     * Opens the refund list from the Mine tab's refund row and returns it only once its adapter
     * has at least one row.
     */
    static RefundListActivity refunds() {
        RefundListActivity list = follow(mine().findViewById(R.id.btnRefund), RefundListActivity.class);
        waitFor(() -> rv(list).getAdapter().getItemCount() > 0);
        return list;
    }

    /**
     * The goods picker keeps its rows in lv_list; the list and history screens use recyclerView.
     */
    static RecyclerView rv(Activity a) {
        return a.findViewById(a instanceof RefundProductSelActivity ? R.id.lv_list : R.id.recyclerView);
    }

    /** The laid-out row at the position, scrolled into view. */
    static View item(Activity a, int pos) {
        // findViewHolderForAdapterPosition returns null for rows not laid out, so the row is
        // scrolled to and waited for before it is returned.
        rv(a).scrollToPosition(pos);
        waitFor(() -> rv(a).findViewHolderForAdapterPosition(pos) != null);
        return rv(a).findViewHolderForAdapterPosition(pos).itemView;
    }

    /**
     * Linear scan matching each row's "id" value against the given id; it returns −1 when no row
     * matches.
     */
    static int position(RefundListActivity list, String id) {
        RefundListActivity.RefundAdapter adapter = (RefundListActivity.RefundAdapter) rv(list).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) if (adapter.getOrderAt(i).get("id").equals(id)) return i;
        return -1;
    }

    /** Taps the refund's row and waits for its detail. */
    static RefundDetailActivity refund(RefundListActivity list, String id) {
        // The detail counts as loaded once its status text is non-empty.
        item(list, position(list, id)).performClick();
        RefundDetailActivity d = started(RefundDetailActivity.class);
        waitFor(() -> text(d, R.id.tv_orderStatus).length() > 0);
        return d;
    }

    /** Picks a row of the open SellerReduceDialog3. */
    static void pick(int pos) {
        // Clicks the row in the latest dialog's lvReduce list, passing pos as both position and
        // id.
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.lvReduce);
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void applyForRefundWithImageFromShippedOrder() throws Exception {
        // o3 is a shipped order, so goods-and-money refunds can be chosen.
        OrderDetailActivity order = detail(orders(R.id.btnAllOrder), "o3");
        RefundTypeActivity type = follow(order.findViewById(R.id.btnRefund), RefundTypeActivity.class);
        RefundApplyActivity apply = follow(type.findViewById(R.id.rl_refund_goods_money), RefundApplyActivity.class);
        // The tip with the highest refundable amount appears once the form has loaded, so later
        // steps wait for it.
        waitFor(() -> text(apply, R.id.tv_refundMostMoneyTip).length() > 0);
        assertEquals(str(R.string.RefundType_RefundGoodsAndMoney), text(apply, R.id.tv_refundType));
        assertEquals(str(R.string.RefundApply_ReceiveGoods), text(apply, R.id.tv_goodsType));
        tap(apply, R.id.ll_refundType);
        pick(1); // the type already chosen: the form keeps its goods status
        RefundProductSelActivity sel = follow(apply.findViewById(R.id.ll_refundgoods), RefundProductSelActivity.class);
        // Select all, then confirm; the picker's result intent is then delivered to the form as if
        // the picker had returned.
        tap(sel, R.id.ivSelAll);
        tap(sel, R.id.btnQuery);
        shadowOf(apply).receiveResult(sel.getIntent(), shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        // With all goods chosen, the amount field is filled with 99.00.
        assertEquals("99.00", ((EditText) apply.findViewById(R.id.et_refundMoney)).getText().toString());
        tap(apply, R.id.ll_refundcause);
        pick(0);
        // The value photo returns is compared below with the first image the refund's album shows.
        String image = photo(apply);
        tap(apply, R.id.btnQuery);
        toast(str(R.string.RefundApply_RefundOkHint));
        assertEquals(Activity.RESULT_OK, shadowOf(apply).getResultCode());
        RefundListActivity list = refunds();
        // Ten refunds existed before, so the list now holds 11.
        assertEquals(11, rv(list).getAdapter().getItemCount()); // the new one first
        assertEquals("等待卖家处理", text(item(list, 0), R.id.tv_refundState));
        // The new refund's id comes from the backend, so it is read from row 0 rather than written
        // into the test.
        RefundDetailActivity d = refund(list, (String) ((RefundListActivity.RefundAdapter) rv(list).getAdapter()).getOrderAt(0).get("id"));
        Intent album = follow(d.findViewById(R.id.iv_product1), DisplayAlbumActivity.class).getIntent();
        // The album's "AlbumData" extra is a serialized list of maps, hence the unchecked cast;
        // its first "image" must be the uploaded photo.
        assertEquals(image, ((List<Map<String, String>>) album.getSerializableExtra("AlbumData")).get(0).get("image"));
    }

    @Test
    public void editRejectedRefund() {
        RefundListActivity list = refunds();
        // rf2 is a rejected refund, so btn_03 offers editing.
        RefundDetailActivity d = refund(list, "rf2");
        assertEquals(str(R.string.RefundDetail_BtnEdit), text(d, R.id.btn_03));
        RefundApplyActivity apply = follow(d.findViewById(R.id.btn_03), RefundApplyActivity.class);
        waitFor(() -> text(apply, R.id.tv_refundMostMoneyTip).length() > 0);
        // The form opens filled with the refund's earlier amount, 89.00.
        assertEquals("89.00", ((EditText) apply.findViewById(R.id.et_refundMoney)).getText().toString());
        tap(apply, R.id.btnQuery);  // the old cause is not one of this type's causes
        assertEquals(str(R.string.RefundApply_SelRefundCause), ShadowToast.getTextOfLatestToast());
        tap(apply, R.id.ll_refundcause);
        // Row 1 of this type's causes shows up on the detail as RefundApply_Cause6.
        pick(1);
        tap(apply, R.id.btnQuery);
        toast(str(R.string.RefundApply_RefundEditOkHint));
        // The refund is opened again from the same list, and it is back to waiting for the seller.
        RefundDetailActivity again = refund(list, "rf2");
        assertEquals("等待卖家处理", text(again, R.id.tv_orderStatus));
        assertEquals(str(R.string.RefundApply_Cause6), text(again, R.id.tv_refundReason));
    }

    @Test
    public void refundListFromMinePages() throws Exception {
        copies("refunds", 6); // 16 refunds: pages of 15
        RefundListActivity list = refunds();
        // One page holds 15 of the 16 refunds.
        assertEquals(15, rv(list).getAdapter().getItemCount());
        View first = item(list, 0);
        assertEquals("退款编号：TK202401200005", text(first, R.id.tv_refundId));
        assertEquals("等待卖家处理", text(first, R.id.tv_refundState));
        first.performClick();
        // The first row, TK202401200005, opens rf5, so the newest refund comes first.
        assertEquals("rf5", started(RefundDetailActivity.class).getIntent().getStringExtra("id"));
        item(list, 14); // scrolled to the end: the next page
        waitFor(() -> rv(list).getAdapter().getItemCount() == 16);
        // After the last refund arrives, a no-more-data toast is expected.
        toast(str(R.string.NoMoreDataHint));
    }

    @Test
    public void refundDetailShowsStatusLinksAndCancels() {
        RefundListActivity list = refunds();
        // rf1 is waiting for the seller: a countdown hint, cancel and edit buttons, and an empty
        // third button.
        RefundDetailActivity d = refund(list, "rf1");
        assertEquals("等待卖家处理", text(d, R.id.tv_orderStatus));
        assertEquals(true, text(d, R.id.tvContentTime).startsWith("如果卖家在"));
        assertEquals("撤销申请|修改申请|", text(d, R.id.btn_01) + "|" + text(d, R.id.btn_02) + "|" + text(d, R.id.btn_03));
        // The order link opens the order the refund belongs to, o2.
        assertEquals("o2", follow(d.findViewById(R.id.layGotoOrderDetail), OrderDetailActivity.class).getIntent().getStringExtra("orderId"));
        // Cancelling asks for confirmation before the success toast.
        tap(d, R.id.btn_01);
        confirm();
        toast(str(R.string.refund_cancel_refund_success));
        // The detail's result is handed back to the list, whose rf1 row then shows the refund
        // closed.
        shadowOf(list).receiveResult(d.getIntent(), shadowOf(d).getResultCode(), null);
        waitFor(() -> text(item(list, position(list, "rf1")), R.id.tv_refundState).equals("退款关闭"));

        // rf4 shows its return shipment; the tracking screen shows carrier and waybill joined by a
        // space.
        RefundDetailActivity returned = refund(list, "rf4");
        assertEquals(str(R.string.RefundDetail_BtnLookTransit), text(returned, R.id.btn_01));
        OrderTransitActivity t = follow(returned.findViewById(R.id.btn_01), OrderTransitActivity.class);
        waitFor(() -> text(t, R.id.txtTransitUnit).length() > 0);
        assertEquals("顺丰速运 SF2000300040", text(t, R.id.txtTransitUnit) + " " + text(t, R.id.txtTransitNo));
        follow(returned.findViewById(R.id.iv_product1), DisplayAlbumActivity.class);
    }

    @Test
    public void refundDetailShowsReturnButtonsOnceSellerAgrees() throws Exception {
        RefundListActivity list = refunds();
        item(list, position(list, "rf5")).performClick();
        // The detail is built through an ActivityController, so the test can pause and resume it
        // later.
        ActivityController<RefundDetailActivity> c = Robolectric.buildActivity(RefundDetailActivity.class, findStarted(RefundDetailActivity.class)).setup();
        RefundDetailActivity d = c.get();
        waitFor(() -> text(d, R.id.tv_orderStatus).length() > 0);
        assertEquals("撤销申请|修改申请|", text(d, R.id.btn_01) + "|" + text(d, R.id.btn_02) + "|" + text(d, R.id.btn_03));
        // Row 4 of the fixture is rf5; status 21 is the state shown as "请退货".
        backendData().getAsJsonArray("refunds").get(4).getAsJsonObject().addProperty("status", 21); // rf5: the seller agrees
        // Pausing and resuming makes the screen reload and pick up the changed status.
        c.pause().resume(); // back on the detail: it reloads
        waitFor(() -> text(d, R.id.tv_orderStatus).equals("请退货"));
        assertEquals(str(R.string.RefundDetail_BtnInputTransit), text(d, R.id.btn_03));
    }

    /** Taps the waybill row; returns the scanner's intent, the scanner launched on it. */
    static Intent scan(RefundTransitActivity t) {
        // CAMERA is granted before the tap; follow expects ScanActivity to start from the waybill
        // row.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        ScanActivity s = follow(t.findViewById(R.id.ll_wuliuorder), ScanActivity.class);
        // The scanner's own intent is returned so receiveResult can name it as the request.
        return s.getIntent();
    }

    static RefundTransitActivity transit() {
        // rf3 waits for the buyer's waybill, so btn_03 offers entering it.
        RefundDetailActivity d = refund(refunds(), "rf3");
        assertEquals(str(R.string.RefundDetail_BtnInputTransit), text(d, R.id.btn_03));
        return follow(d.findViewById(R.id.btn_03), RefundTransitActivity.class);
    }

    /** Opens the carrier picker once the carriers from getExpressList have arrived. */
    static void carriers(RefundTransitActivity t) {
        // The carrier list from getExpressList may arrive after a tap, so each try opens the
        // picker, keeps it once it lists 5 carriers, and otherwise dismisses it and tries again.
        waitFor(() -> {
            tap(t, R.id.ll_wuliucompany);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (((ListView) dialog.findViewById(R.id.lvReduce)).getAdapter().getCount() == 5) return true;
            dialog.dismiss();
            return false;
        });
    }

    @Test
    public void returnShipmentWithScannedWaybill() {
        RefundTransitActivity t = transit();
        carriers(t);
        pick(0);
        assertEquals("顺丰速运", text(t, R.id.tv_WuliuCompany));
        Intent scanner = scan(t);
        // CaptureManager.resultIntent builds the intent the barcode scanner returns; here it
        // carries the Code 128 text SF5550001.
        Intent scanned = CaptureManager.resultIntent(new BarcodeResult(new Result("SF5550001", null, null, BarcodeFormat.CODE_128), null), null);
        shadowOf(t).receiveResult(scanner, Activity.RESULT_OK, scanned);
        assertEquals("SF5550001", ((EditText) t.findViewById(R.id.etWuliuOrder)).getText().toString());
        tap(t, R.id.btnQuery);
        toast("物流提交成功");
        // After submitting, the detail screen shows the refund waiting for the seller to receive
        // the goods.
        RefundDetailActivity d = started(RefundDetailActivity.class);
        waitFor(() -> text(d, R.id.tv_orderStatus).equals("等待卖家收货并退款"));
    }

    @Test
    public void refundHistory() {
        RefundDetailActivity d = refund(refunds(), "rf2");
        RefundHistoryActivity h = follow(d.findViewById(R.id.rl_findhistory), RefundHistoryActivity.class);
        // rf2's history holds two entries, the newest first, whose content list begins with the
        // seller's reason for refusing.
        waitFor(() -> rv(h).getAdapter().getItemCount() == 2);
        View newest = item(h, 0);
        assertEquals("卖家 卖家拒绝了退款申请", text(newest, R.id.tv_historywho) + " " + text(newest, R.id.tv_refundStatus));
        ViewGroup contents = newest.findViewById(R.id.layContentList);
        assertEquals("拒绝原因：未与卖家协商", ((TextView) contents.getChildAt(0)).getText().toString());
    }

    @Test
    public void applyRefusesMissingGoodsCauseAndExcessAmount() {
        // o2 is unshipped: the refund type row is disabled, and the goods status reads not
        // received.
        OrderDetailActivity order = detail(orders(R.id.btnAllOrder), "o2");
        RefundApplyActivity apply = follow(order.findViewById(R.id.button1), RefundApplyActivity.class);
        waitFor(() -> text(apply, R.id.tv_refundMostMoneyTip).length() > 0);
        assertFalse(apply.findViewById(R.id.ll_refundType).isEnabled()); // unshipped: money only, not received
        assertEquals(str(R.string.RefundApply_NoReceiveGoods), text(apply, R.id.tv_goodsType));
        // Submitting with no goods chosen, and confirming the picker with none ticked, each give
        // their own error.
        tap(apply, R.id.btnQuery);
        assertEquals(str(R.string.RefundApply_SelRefundGoods), ShadowToast.getTextOfLatestToast());

        RefundProductSelActivity sel = follow(apply.findViewById(R.id.ll_refundgoods), RefundProductSelActivity.class);
        tap(sel, R.id.btnQuery);
        assertEquals(str(R.string.RefundGoods_NoSelProductErr), ShadowToast.getTextOfLatestToast());
        RefundProductSelActivity.RefundProductAdapter goods = (RefundProductSelActivity.RefundProductAdapter) rv(sel).getAdapter();
        int free = 0;
        while (!goods.getItem(free).get("canSelect").equals("1")) free++; // the line of 2 pieces without a refund
        item(sel, free).findViewById(R.id.chkSelProduct).performClick();
        // Plus on the ticked line goes over its pieces and shows the max error; two minus taps go
        // below one and show the min error.
        item(sel, free).findViewById(R.id.btnNumsAdd).performClick();
        assertEquals(str(R.string.RefundGoods_NumsMaxErr), ShadowToast.getTextOfLatestToast());
        item(sel, free).findViewById(R.id.btnNumsDes).performClick();
        item(sel, free).findViewById(R.id.btnNumsDes).performClick();
        assertEquals(str(R.string.RefundGoods_NumsMinErr), ShadowToast.getTextOfLatestToast());
        tap(sel, R.id.btnQuery);
        shadowOf(apply).receiveResult(sel.getIntent(), shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        EditText money = apply.findViewById(R.id.et_refundMoney);
        // The chosen line fills the amount with 29.00.
        assertEquals("29.00", money.getText().toString());

        tap(apply, R.id.btnQuery);
        assertEquals(str(R.string.RefundApply_SelRefundCause), ShadowToast.getTextOfLatestToast());
        tap(apply, R.id.ll_refundcause);
        pick(0);
        // One cent above the filled 29.00 is refused as too much, and an empty amount gets the
        // enter-amount hint; the form stays open.
        money.setText("29.01");
        tap(apply, R.id.btnQuery);
        assertEquals(str(R.string.RefundApply_InputErrHint), ShadowToast.getTextOfLatestToast());
        money.setText("");
        tap(apply, R.id.btnQuery);
        assertEquals(str(R.string.RefundApply_InputMoneyHint), ShadowToast.getTextOfLatestToast());
        assertFalse(apply.isFinishing());
    }

    @Test
    public void returnShipmentRefusesMissingCarrierOrWaybillAndCancelledScan() {
        RefundTransitActivity t = transit();
        // Without a carrier the submit is refused first; with a carrier, the missing waybill is
        // refused next.
        tap(t, R.id.btnQuery);
        assertEquals("请先选择物流公司", ShadowToast.getTextOfLatestToast());
        carriers(t);
        pick(1);
        tap(t, R.id.btnQuery);
        assertEquals("请先填写运单编号", ShadowToast.getTextOfLatestToast());
        Intent scanner = scan(t);
        // A cancelled scan shows the empty-content toast and leaves the screen open.
        shadowOf(t).receiveResult(scanner, Activity.RESULT_CANCELED, null);
        assertEquals("内容为空", ShadowToast.getTextOfLatestToast());
        assertFalse(t.isFinishing());
    }
}
