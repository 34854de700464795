/*
 * Robolectric tests that drive the product detail screen, its dialogs and the favourites list
 * through real clicks, then read back what the app showed. Two helpers open a detail screen:
 * fromHome taps a row of MainActivity's home grid, and open launches the screen directly with an
 * "id" extra. loginFor completes a login the screen asked for and hands the result back to it.
 * Results are read from the latest dialog, popup and toast, and from the backend fixture returned
 * by backendData, which some tests change before opening a product. One test switches the default
 * time zone and restores it in a finally block so later tests keep the original zone.
 */
package com.qh.yyw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.braberia.cloud.ConversationActivity;
import com.google.gson.JsonArray;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.qh.common.Constants;
import com.qh.yyw.fragment.ProductDetailLimitBuyFragment;
import com.qh.yyw.fragment.ProductDetailOrginalFragment;
import com.qh.yyw.util.AssureDialog;
import com.qh.yyw.util.ProductAttribDialog;
import com.qh.yyw.util.ProductParamDialog;
import com.qh.yyw.util.ShareDialog;
import com.qh.yyw.util.ShareDialog2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.TimeZone;

/** The product page (detail, favourite, spec and cart, share poster, seller chat) and my favourites. */
public class ProductTest extends AppTest {

    /**
     * Casts the view to TextView, so the id must name a text view inside root; a missing id makes
     * findViewById return null and the call fails.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searching from the decor view covers the activity's whole window rather than one content
     * layout.
     */
    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * The fragment in layContainer carries the price panel; tests check its class to tell an
     * ordinary product from a limited-offer one, and it stays null until the screen has added it.
     */
    private static Fragment status(ProductDetailFragmentActivity d) {
        return d.getSupportFragmentManager().findFragmentById(R.id.layContainer);
    }

    /** MainActivity's home grid (header at 0, newest first: p1 p4 p2 p3 p5), a tap on the row at pos. */
    private ProductDetailFragmentActivity fromHome(final int pos) {
        // From here down to the return, each step waits for the one before, because the grid and
        // the detail screen both fill in asynchronously.
        MainActivity main = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        // The grid sits in the tab's current child activity, not in MainActivity's own view tree,
        // so it is looked up there.
        final RecyclerView grid = (RecyclerView) main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.rvTodayNew);
        // pos counts the header, so fromHome(1) opens p1 and fromHome(4) opens p3 (header, p1, p4,
        // p2, p3).
        waitFor(() -> grid.getAdapter().getItemCount() > pos);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the row
        // is scrolled into view and then waited for.
        grid.scrollToPosition(pos);
        waitFor(() -> grid.findViewHolderForAdapterPosition(pos) != null);
        while (nextStarted() != null) ;
        // The tap goes to the row's icon, and follow is given the detail activity class to expect.
        final ProductDetailFragmentActivity d = follow(grid.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.layIcon),
                ProductDetailFragmentActivity.class);
        // Returns only once the status fragment has a view, since the tests read prices from that
        // view right away.
        waitFor(() -> status(d) != null && status(d).getView() != null);
        return d;
    }

    /**
     * Opens a product by id, the way callers other than the home grid do.
     */
    private ProductDetailFragmentActivity open(String id) {
        final ProductDetailFragmentActivity d = launch(ProductDetailFragmentActivity.class,
                new Intent(app(), ProductDetailFragmentActivity.class).putExtra("id", id));
        // isFinishing ends the wait for ids the backend does not know, where the screen closes
        // instead of adding a fragment (see p404 below).
        waitFor(() -> d.isFinishing() || status(d) != null && status(d).getView() != null);
        return d;
    }

    /** The login the screen asked for, run through LoginActivity; its result goes back to the screen. */
    private void loginFor(Activity screen) {
        // Requires that the screen has just started an activity for result; that started intent is
        // reused below as the request when the result is delivered.
        Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity l = launch(LoginActivity.class, login);
        l.findViewById(R.id.checkloginway).performClick();
        ((EditText) l.findViewById(R.id.etUser)).setText("13800000001");
        ((EditText) l.findViewById(R.id.etPwd)).setText("abc123");
        l.findViewById(R.id.btnLogin).performClick();
        // The condition needs both the global login flag and the login screen closing, so the
        // result code read next is final.
        waitFor(() -> Constants.loginOk && l.isFinishing());
        while (nextStarted() != null) ;
        // Delivering the login's result code against the original request intent lets the screen
        // match it to its own request and carry on with the action that needed the login; no data
        // intent is passed.
        shadowOf(screen).receiveResult(login, shadowOf(l).getResultCode(), null);
    }

    /**
     * Logged in first, so the cart badge and the seller offers load along with the product.
     */
    @Test
    public void detailFromHomeShowsImagesPricesSpecsIntroCartAndSellerOffers() throws Exception {
        loginAsTest();
        final ProductDetailFragmentActivity d = fromHome(1);
        assertEquals("纯棉圆领短袖T恤", text(root(d), R.id.tvProductTitle));
        assertEquals("颜色: 白色,黑色", text(root(d), R.id.tvColor));
        assertEquals("尺码: M,L,XL", text(root(d), R.id.tvSize));
        ViewGroup specs = (ViewGroup) d.findViewById(R.id.layAttribList);
        assertEquals("纯棉", text(specs.getChildAt(0), R.id.tvInfo2));
        assertTrue(status(d) instanceof ProductDetailOrginalFragment);
        ViewGroup tiers = (ViewGroup) status(d).getView().findViewById(R.id.layPriceRange);
        // Each tier row joins its quantity text and its price with one space; three tiers are
        // expected in this order.
        String[] tierTexts = {"≥2件 29.00", "10-49件 26.00", "≥50件 22.00"};
        for (int i = 0; i < 3; i++)
            assertEquals(tierTexts[i], text(tiers.getChildAt(i), R.id.tvNum) + " " + text(tiers.getChildAt(i), R.id.tvPrice));
        // The cart badge, the offer block and the shop-reduction block load separately from the
        // product, so all three must be visible before any is read.
        waitFor(() -> d.findViewById(R.id.vShopCartNum).getVisibility() == View.VISIBLE
                && d.findViewById(R.id.layFavour).getVisibility() == View.VISIBLE && d.findViewById(R.id.layReduceAll).getVisibility() == View.VISIBLE);
        // The badge shows the test account's cart count, 3, before anything is added.
        assertEquals("3", text(root(d), R.id.vShopCartNum));
        assertEquals("满100元减10元", ((TextView) ((ViewGroup) d.findViewById(R.id.layFavourList)).getChildAt(0)).getText().toString());
        assertEquals("满200元减20元", ((TextView) ((ViewGroup) d.findViewById(R.id.layReduceMain)).getChildAt(0)).getText().toString());
        // Two assurance items are listed; tapping the assurance row must open an AssureDialog.
        assertEquals(2, ((RecyclerView) d.findViewById(R.id.recyclerViewSafe)).getAdapter().getItemCount());
        d.findViewById(R.id.layAssurance).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AssureDialog);

        // The first page of the image pager; tapping its image opens the album, which holds the
        // product's two pictures.
        View firstImage = ((ViewPager) d.findViewById(R.id.viewpager)).getChildAt(0).findViewById(R.id.image1);
        DisplayAlbumActivity album = follow(firstImage, DisplayAlbumActivity.class);
        assertEquals(2, ((ViewPager) album.findViewById(R.id.pager)).getAdapter().getCount());

        // The detail web view exists only after the detail tab is chosen, so its presence is
        // waited for before its content is read.
        d.findViewById(R.id.tab_detail).performClick();
        waitFor(() -> d.findViewById(R.id.webDetail) != null);
        WebView web = (WebView) d.findViewById(R.id.webDetail);
        // The HTML reaches the web view through loadDataWithBaseURL, so the shadow's record of
        // that call holds the intro text.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>柔软透气的纯棉T恤。</p>"));

        // The change is made before open("p5"), so the screen loads the product without specs and
        // the spec dialog shows its empty-data tip.
        backendData().getAsJsonArray("products").get(4).getAsJsonObject().add("specList", new JsonArray()); // p5 without specs
        open("p5").findViewById(R.id.layAttribList).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProductParamDialog);
        assertEquals(app().getString(R.string.productDetail_Null_Data_Spec), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvTip));
    }

    @Test
    public void favouriteAsksLoginFirstThenAddsAndRemoves() {
        // No login here, so the favourite tap must first route through LoginActivity.
        ProductDetailFragmentActivity d = fromHome(1);
        d.findViewById(R.id.layFavorite).performClick();
        loginFor(d);
        // The add hint appears only after login, because loginFor hands the result back and the
        // screen then performs the pending favourite.
        waitFor(() -> app().getString(R.string.ProductDetail_FavoriteAddOkHint).equals(ShadowToast.getTextOfLatestToast()));
        ImageView heart = (ImageView) d.findViewById(R.id.ivFavorite);
        assertEquals(R.mipmap.product_collected_yes, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // Reopening the product shows the filled heart, so the favourite is kept by the backend
        // and not only in the open screen.
        ImageView reopened = (ImageView) open("p1").findViewById(R.id.ivFavorite);
        assertEquals(R.mipmap.product_collected_yes, shadowOf(reopened.getDrawable()).getCreatedFromResId());

        // Now logged in, the second tap removes the favourite straight away, and reopening shows
        // the empty heart.
        d.findViewById(R.id.layFavorite).performClick();
        waitFor(() -> app().getString(R.string.ProductDetail_FavoriteDelOkHint).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.mipmap.product_collected_no, shadowOf(heart.getDrawable()).getCreatedFromResId());
        reopened = (ImageView) open("p1").findViewById(R.id.ivFavorite);
        assertEquals(R.mipmap.product_collected_no, shadowOf(reopened.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pickColourSizeAndQuantityThenAddToCartRaisesTheBadge() {
        loginAsTest();
        final ProductDetailFragmentActivity d = fromHome(1);
        // The badge is waited to read 3 first, so the later 5 can only come from this purchase.
        waitFor(() -> "3".equals(text(root(d), R.id.vShopCartNum)));
        d.findViewById(R.id.btnShoppingCart).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof ProductAttribDialog);
        ListView sizes = (ListView) dlg.findViewById(R.id.lvSizeList);
        // The adapter builds a row view for position 0, white M; its buttons change the adapter's
        // counts, and the same view shows the result.
        View whiteM = sizes.getAdapter().getView(0, null, sizes);
        whiteM.findViewById(R.id.btnNumsAdd).performClick();
        whiteM.findViewById(R.id.btnNumsAdd).performClick();
        // Two taps on plus from zero give a count of 2.
        assertEquals("2", text(whiteM, R.id.tvSizeNums));
        dlg.findViewById(101).performClick(); // 黑色
        // The row is fetched again after the colour switch, because position 1 now belongs to the
        // black list, where it is size L.
        View blackL = sizes.getAdapter().getView(1, null, sizes);
        assertEquals("L", text(blackL, R.id.txtSizeName));
        blackL.findViewById(R.id.btnNumsAdd).performClick();
        // Two white M plus one black L gives the "已选3件" total.
        assertEquals("已选3件", text(dlg.getWindow().getDecorView(), R.id.tvSelectName));
        // The detail page lists every chosen colour and every chosen size, joined by a comma and
        // space.
        assertEquals("白色, 黑色", text(root(d), R.id.color));
        assertEquals("M, L", text(root(d), R.id.size));

        dlg.findViewById(R.id.btnBuyNow).performClick();
        waitFor(() -> "5".equals(text(root(d), R.id.vShopCartNum))); // two new cart lines: 白色 M and 黑色 L
    }

    @Test
    public void sharePosterCarriesTheProductCodeIsSavedAndCopied() throws Exception {
        // No login needed: the share poster and its save and copy steps work signed out.
        final ProductDetailFragmentActivity d = fromHome(1);
        d.findViewById(R.id.layShare).performClick();
        final Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof ShareDialog);
        View poster = share.getWindow().getDecorView();
        assertEquals("纯棉圆领短袖T恤", text(poster, R.id.tvProductTitle));
        // ￥22.00 is the lowest tier price, the one for 50 pieces or more.
        assertEquals("￥22.00", text(poster, R.id.tvProductPrice));
        Bitmap qr = ((BitmapDrawable) ((ImageView) poster.findViewById(R.id.ivProductCode)).getDrawable()).getBitmap();
        // The poster's QR bitmap is read pixel by pixel into ARGB ints and decoded with ZXing;
        // decode throws if no code is found, which fails the test.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap code = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals("YYW0001", new QRCodeReader().decode(code).getText());

        // The save tap waits until the product panel has been laid out with a width.
        waitFor(() -> share.findViewById(R.id.layProductInfor).getWidth() > 0);
        share.findViewById(R.id.laySavePic).performClick();
        // The poster is expected under external storage in DCIM/yyw, named after the product id.
        File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/yyw/p1.jpg");
        assertTrue(saved.length() > 0);
        // Only the start of the toast is compared, so any text after the save hint is not checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app().getString(R.string.ProductDetail_SavePicOkHint)));
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the title and then each spec as "name：value", every line ending in a
        // newline.
        assertEquals("纯棉圆领短袖T恤\n材质：纯棉\n产地：广州\n", clip.getPrimaryClip().getItemAt(0).getText().toString());

        while (nextStarted() != null) ;
        share.findViewById(R.id.layWxFriend).performClick(); // no WeChat here: a hint and its market page
        assertEquals(app().getString(R.string.Share_NoInstWxHint), ShadowToast.getTextOfLatestToast());
        // With no WeChat installed, the share tap opens the market page of WeChat's package
        // instead of sharing.
        assertEquals("market://details?id=com.tencent.mm", nextStarted().getData().toString());
    }

    @Test
    public void chatWithSellerFromProductCarriesTheGoodsCardAndFromAnOrder() {
        // Not logged in: the chat tap asks for a login before opening the conversation.
        ProductDetailFragmentActivity d = fromHome(1);
        d.findViewById(R.id.layServiceIm).performClick();
        loginFor(d); // reloads the detail, then opens the chat
        // The chat is started asynchronously after the login, so the started intent is waited for.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent chat = nextStarted();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        // The conversation is addressed through the "targetId" query parameter of the intent's
        // data URI, here p1's seller.
        assertEquals("seller_s1", chat.getData().getQueryParameter("targetId"));
        ConversationActivity conversation = launch(ConversationActivity.class, chat);
        assertEquals("广州衣坊服饰", text(root(conversation), R.id.tvConversationTitle));
        ListView messages = findList(root(conversation));
        // The goods card is the last message in the list.
        View card = messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages);
        assertEquals("纯棉圆领短袖T恤", text(card, R.id.tvTitle));
        // The card price has one decimal place, unlike the poster's two.
        assertEquals("￥22.0", text(card, R.id.tvPrice));

        // Order o3 belongs to a second seller, which checks that the order screen addresses its
        // own seller rather than p1's.
        final OrderDetailActivity order = launch(OrderDetailActivity.class, new Intent(app(), OrderDetailActivity.class).putExtra("orderId", "o3"));
        // A click listener on the seller button shows the order has loaded; tapping before then
        // would start nothing.
        waitFor(() -> order.findViewById(R.id.btnSellerRong).hasOnClickListeners());
        chat = findChat(order);
        assertEquals("seller_s2", chat.getData().getQueryParameter("targetId"));
        assertEquals("温州步行鞋业", text(root(launch(ConversationActivity.class, chat)), R.id.tvConversationTitle));
    }

    /**
     * Taps the screen's seller button and returns the intent that tap started, checked to be a
     * ConversationActivity; nextStarted is called until it yields null first, so the intent read
     * after the tap is the tap's own.
     */
    private static Intent findChat(Activity screen) {
        while (nextStarted() != null) ;
        screen.findViewById(R.id.btnSellerRong).performClick();
        Intent chat = nextStarted();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        return chat;
    }

    /**
     * Depth-first search returning the first ListView met, the root itself included, or null when
     * the tree has none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void myFavouritesByCategoryShareEditSelectAllDelete() {
        // Favourites need an account, so the list is reached logged in from the Mine tab.
        loginAsTest();
        final FavoriteFragmentActivity fav = follow(mineTab().findViewById(R.id.btnMyCollect),
                FavoriteFragmentActivity.class);
        final ListView list = (ListView) fav.findViewById(R.id.lvFavProduct);
        // Three favourites load, and the count label shows them in brackets.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("(3)", text(root(fav), R.id.totalNum));
        String[] groups = {"最近1个月收藏", "最近3个月收藏", "三个月以前收藏"};
        // Each of the three rows carries a different age group header, in this order.
        for (int i = 0; i < 3; i++) assertEquals(groups[i], text(list.getAdapter().getView(i, null, list), R.id.timeSort));
        // Row 2 is the backpack; the item click passes 2 as both position and id.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2); // the backpack's page, then back
        assertEquals("p5", findStarted(ProductDetailFragmentActivity.class).getStringExtra("id"));

        fav.findViewById(R.id.allSort).performClick(); // CategoryPopup: 全部商品, 女装连衣裙, 运动鞋, 双肩包
        // The category list is in the latest popup window; row 1 is the dress category.
        final RecyclerView categories = (RecyclerView) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.recyclerView);
        waitFor(() -> categories.findViewHolderForAdapterPosition(1) != null);
        categories.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The filter leaves one row, and both the category label and the count follow it.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("女装连衣裙", text(root(fav), R.id.tv_categoryname));
        assertEquals("(1)", text(root(fav), R.id.totalNum));

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("碎花雪纺连衣裙", text(row, R.id.txtTitle));
        // The row's more button opens a popup whose share item opens a ShareDialog2.
        row.findViewById(R.id.iv_favomore).performClick();
        PopupWindow more = shadowOf(app()).getLatestPopupWindow();
        more.getContentView().findViewById(R.id.iv_favshare).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof ShareDialog2);
        while (nextStarted() != null) ;
        share.findViewById(R.id.layoutSms).performClick();
        // The SMS body links the product page, here p2, the dress.
        assertTrue(nextStarted().getStringExtra("sms_body").contains("product/p2.html"));

        // The right-hand button switches the list into edit mode: its text becomes 完成 and the
        // bottom bar with select-all and delete appears.
        fav.findViewById(R.id.btnRightText).performClick();
        assertEquals("完成", text(root(fav), R.id.btnRightText));
        assertEquals(View.VISIBLE, fav.findViewById(R.id.layoutBottom).getVisibility());
        fav.findViewById(R.id.chkSelAll).performClick();
        fav.findViewById(R.id.btnDel).performClick();
        // Delete asks for confirmation; tvPositive is the confirming button.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        // the last one of the category is gone: back to all products, as the backend now holds them
        waitFor(() -> "(2)".equals(text(root(fav), R.id.totalNum)) && list.getAdapter().getCount() == 2);
        assertEquals("全部商品", text(root(fav), R.id.tv_categoryname));
        // The two remaining titles, the shoes and the backpack, read in this order.
        assertEquals("轻便透气跑步鞋 防水大容量双肩包", text(list.getAdapter().getView(0, null, list), R.id.txtTitle)
                + " " + text(list.getAdapter().getView(1, null, list), R.id.txtTitle));
        // After the delete the list leaves edit mode, so the button reads 编辑 again and the bottom
        // bar is gone.
        assertEquals("编辑", text(root(fav), R.id.btnRightText));
        assertEquals(View.GONE, fav.findViewById(R.id.layoutBottom).getVisibility());
    }

    // ---- rules and error paths

    @Test
    public void limitedOfferCountsDownAndStoppedOrMissingProductsCannotBeBought() {
        // The default zone is saved so the finally block can restore it for later tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            // local time near 12:30, where a 12-hour clock would read the end time 12 hours early
            long utcMinutes = System.currentTimeMillis() / 60000 % 1440, shift = (750 - utcMinutes + 1440) % 1440;
            // Offsets above 12 hours wrap to the negative side, so 990 becomes −450, keeping the
            // zone within ±12:00.
            if (shift > 720) shift -= 1440;
            // −450 formats as hours −7 and minutes 30, giving "GMT-07:30", where 20:00 UTC reads
            // 12:30 locally.
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:%02d", shift / 60, Math.abs(shift % 60))));
            // Row 4 of the home grid is p3, the limited-offer product.
            ProductDetailFragmentActivity p3 = fromHome(4);
            View limit = status(p3).getView();
            assertTrue(status(p3) instanceof ProductDetailLimitBuyFragment);
            assertEquals(app().getString(R.string.productDetail_limit_buy_start), text(limit, R.id.tvStatus));
            // The limited-offer panel shows p3's offer price, 39.00, and the days and hours left.
            assertEquals("39.00", text(limit, R.id.tvPrice));
            assertEquals("01 23", text(limit, R.id.tvDay) + " " + text(limit, R.id.tvHour)); // ends in just under 2 days
        } finally {
            TimeZone.setDefault(zone);
        }

        // p6 is a stopped product: sharing and the cart button are hidden, and the buy button is
        // disabled with the stopped text.
        ProductDetailFragmentActivity p6 = open("p6"); // as the cart's row of the stopped product opens it
        assertEquals(View.GONE, p6.findViewById(R.id.layShare).getVisibility());
        assertEquals(View.GONE, p6.findViewById(R.id.btnShoppingCart).getVisibility());
        assertEquals("商品已下架", text(root(p6), R.id.btnProductBuy));
        assertFalse(p6.findViewById(R.id.btnProductBuy).isEnabled());

        // An unknown id makes the screen close itself with a toast, which is why open also accepts
        // a finishing screen.
        ProductDetailFragmentActivity gone = open("p404");
        assertTrue(gone.isFinishing());
        assertEquals("商品不存在或已删除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quantityRulesAndStockCaps() {
        loginAsTest();
        ProductDetailFragmentActivity d = open("p1");
        d.findViewById(R.id.btnShoppingCart).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        // Buying with no quantity chosen is refused with the edit-number error.
        dlg.findViewById(R.id.btnBuyNow).performClick();
        assertEquals(app().getString(R.string.ProductBuy_EditNumError), ShadowToast.getTextOfLatestToast());
        ListView sizes = (ListView) dlg.findViewById(R.id.lvSizeList);
        // Row 2 is white XL; with no stock, both its plus button and its count field are disabled.
        View xl = sizes.getAdapter().getView(2, null, sizes); // 白色 XL: none in stock
        assertFalse(xl.findViewById(R.id.btnNumsAdd).isEnabled());
        assertFalse(xl.findViewById(R.id.tvSizeNums).isEnabled());

        View l = sizes.getAdapter().getView(1, null, sizes); // 白色 L: 80 in stock
        // Tapping the count opens a dialog for typing a quantity, capped at the row's stock of 80.
        l.findViewById(R.id.tvSizeNums).performClick();
        Dialog qty = ShadowDialog.getLatestDialog();
        assertEquals("修改数量（最多80件）", text(qty.getWindow().getDecorView(), R.id.tv_product_count));
        EditText edit = (EditText) qty.findViewById(R.id.edtBuyNums);
        // Each row gives the text typed, the name of the string resource expected as the toast,
        // and the text the field must hold afterwards; for example "81" gives the max-input error
        // and the field is set back to 80.
        String[][] inputs = {{"0", "ShoppingCart_NoChangeErr", "0"}, {"81", "ShoppingCart_MaxInputErr", "80"},
                {"0000005", "ShoppingCart_MaxInputErr", "80"}, {"-1", "ShoppingCart_MinInputErr", "0"}};
        for (String[] in : inputs) {
            edit.setText(in[0]);
            qty.findViewById(R.id.btnOk).performClick();
            // Resource names are turned into ids at run time, so the table can hold names rather
            // than R constants.
            int msg = app().getResources().getIdentifier(in[1], "string", app().getPackageName());
            // The typed input is the assertion message, so a failure names the row that broke.
            assertEquals(in[0], app().getString(msg), ShadowToast.getTextOfLatestToast());
            assertEquals(in[0], in[2], edit.getText().toString());
            // Each rejected entry leaves the dialog open; only the valid 80 closes it.
            assertTrue(qty.isShowing());
        }
        edit.setText("80");
        qty.findViewById(R.id.btnOk).performClick();
        assertFalse(qty.isShowing());
        assertEquals("80", text(l, R.id.tvSizeNums));
        // Toasts are cleared so the one read next can only come from the plus tap at the cap.
        ShadowToast.reset();
        // At the stock limit, plus leaves the count at 80 and shows the add error.
        l.findViewById(R.id.btnNumsAdd).performClick();
        assertEquals("80", text(l, R.id.tvSizeNums));
        assertEquals(app().getString(R.string.Favorite_AddBuyListError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void limitedOfferCapsStockAndTotalThenBuyNowOpensTheCart() {
        loginAsTest();
        ProductDetailFragmentActivity d = open("p3");
        // For p3 the buy button opens the spec dialog with the limited-offer caps.
        d.findViewById(R.id.btnProductBuy).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        ListView sizes = (ListView) dlg.findViewById(R.id.lvSizeList);
        View m = sizes.getAdapter().getView(0, null, sizes), l = sizes.getAdapter().getView(1, null, sizes);
        assertEquals("库存：5", text(m, R.id.tvSizeLeave)); // 40 in stock, 5 a buyer
        // Six taps on M stop at the per-buyer limit of 5.
        for (int i = 0; i < 6; i++) m.findViewById(R.id.btnNumsAdd).performClick();
        assertEquals("5", text(m, R.id.tvSizeNums));
        // One L on top of 5 M makes 6, over the offer's total limit, so buying is refused.
        l.findViewById(R.id.btnNumsAdd).performClick();
        dlg.findViewById(R.id.btnBuyNow).performClick();
        assertEquals("超出活动库存，请重新选择", ShadowToast.getTextOfLatestToast());

        // One M fewer brings the total back to 4 + 1 = 5, which is allowed.
        m.findViewById(R.id.btnNumsDes).performClick();
        while (nextStarted() != null) ;
        dlg.findViewById(R.id.btnBuyNow).performClick();
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent cart = nextStarted();
        assertEquals(ShoppingCartActivity.class.getName(), cart.getComponent().getClassName());
        // Buy now opens the cart with noHome set to 1.
        assertEquals(1, cart.getIntExtra("noHome", 0));
    }
}
