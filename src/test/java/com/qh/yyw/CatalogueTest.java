/*
 * Robolectric UI tests for the catalogue screens: home, categories, search, product lists with
 * sort and filter, seller shops and the ad lists, all run against backend data that each test can
 * edit through backendData(). Most tests enter through tab(), which starts one MainActivity,
 * switches its tab host and returns the hosted activity. layout() forces a full 720x1280 frame so
 * lists create their rows, and count() and shows() then read what was bound. clicked() and
 * follow() turn a tap into the intent or activity it started. addProducts() and other edits to the
 * data must run before the screen that loads that data.
 */
package com.qh.yyw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.widget.MyGridView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/** Home page, categories, search, product lists, seller shop, the three ad lists. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CatalogueTest extends AppTest {
    /**
     * Null until the first tab() call launches it. Later tab() calls in the same test reuse this
     * activity, so the tab host state carries across helpers.
     */
    private MainActivity main;

    /** MainActivity on the given tab, as the user opens it; returns the tab's activity. */
    private Activity tab(int index) {
        // Launches only once; every later call just switches tabs on the same MainActivity.
        if (main == null) main = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        main.getTabHost().setCurrentTab(index);
        // The always-true condition makes waitFor a single settling pass, so the switched tab can
        // start before its intents are read.
        waitFor(() -> true);
        // Drains the intents that switching tabs queued, so a later clicked() or nextStarted()
        // returns only what its own tap started.
        while (nextStarted() != null) { }
        // The tab's content is a local activity, so the LocalActivityManager's current activity is
        // the one the chosen tab shows.
        return main.getLocalActivityManager().getCurrentActivity();
    }

    /** The home tab's ad rows once the home data is bound: 2 icon rows, 3 ads, the hot title and 2 images. */
    private ViewGroup homeAds() {
        Activity home = tab(0);
        // Re-lays out on each poll because the rows only appear once the window has been measured
        // and drawn; the wait ends when the container holds 6 children.
        waitFor(() -> {
            layout(main);
            ViewGroup mid = home.findViewById(R.id.layMidAdList);
            return mid != null && mid.getChildCount() == 6;
        });
        // Looked up again here because the view found inside the lambda cannot leave it.
        return home.findViewById(R.id.layMidAdList);
    }

    /** Measures, lays out and draws the activity's window at 720x1280 so lists bind their rows. */
    private static void layout(Activity a) {
        View d = a.getWindow().getDecorView();
        // EXACTLY fixes the size whatever the content wants; 720x1280 px is the configured 360x640
        // dp at xhdpi's factor of 2.
        d.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, 720, 1280);
        // Runs the draw pass into a throwaway ARGB_8888 bitmap so the frame goes through measure,
        // layout and draw as on screen.
        d.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(720, 1280, android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /**
     * ListViews report getCount(); any other view is cast to RecyclerView, so a different view
     * type throws. A null adapter throws too, which is why some waits check getAdapter() first.
     */
    private static int count(Activity a, int listId) {
        View v = a.findViewById(listId);
        return v instanceof ListView ? ((ListView) v).getAdapter().getCount() : ((RecyclerView) v).getAdapter().getItemCount();
    }

    /** True when a TextView under v shows text containing s. */
    private static boolean shows(View v, String s) {
        // isShown() is false if this view or any ancestor is hidden or detached, so text inside
        // GONE sections never matches; the search is depth-first and stops at the first hit.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(s)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), s)) return true;
        return false;
    }

    /** The banner page at index i (pages sit side by side in the laid-out pager). */
    private static View bannerPage(View banner, int i) {
        // Takes the banner's first child as the pager that holds the pages.
        ViewGroup pager = (ViewGroup) ((ViewGroup) banner).getChildAt(0);
        for (int k = 0; k < pager.getChildCount(); k++)
            if (pager.getChildAt(k).getLeft() == i * pager.getWidth()) return pager.getChildAt(k);
        // Reached when no child sits at that offset, for example when the pager was never laid
        // out.
        throw new AssertionError("no banner page " + i);
    }

    /**
     * Returns the intent started by the tap, or null when the tap started nothing, which the
     * empty-keyword search relies on.
     */
    private static Intent clicked(View v) {
        v.performClick();
        waitFor(() -> true);
        return nextStarted();
    }

    /** Adds n copies of p1 to the backend (ids q1.., price 10+3i, each with its own 风格 value gi). */
    private static void addProducts(int n) throws Exception {
        // Edits the backend data in place, so it must run before the screen that requests the
        // products.
        JsonObject db = backendData();
        JsonArray products = db.getAsJsonArray("products");
        // The first filter group, the 风格 group; each copy adds one value to it.
        JsonArray style = db.getAsJsonArray("filters").get(0).getAsJsonObject().getAsJsonArray("children");
        for (int i = 1; i <= n; i++) {
            // deepCopy keeps each copy's priceList and attrs separate from p1's, so changing a
            // copy's price leaves p1 unchanged.
            JsonObject p = products.get(0).getAsJsonObject().deepCopy();
            p.addProperty("id", "q" + i);
            // Price 10 + 3i gives 13 for q1 up to 55 for q15, the two ends the price-sort test
            // checks.
            p.getAsJsonArray("priceList").get(0).getAsJsonObject().addProperty("price", String.valueOf(10 + 3 * i));
            JsonArray attrs = new JsonArray();
            // Each copy has only its own value gi, so every 款式 filter value matches exactly one
            // copy.
            attrs.add("g" + i);
            p.add("attrs", attrs);
            products.add(p);
            JsonObject v = new JsonObject();
            v.addProperty("id", "g" + i);
            v.addProperty("name", "款式" + i);
            style.add(v);
        }
    }

    /** Home search bar -> SearchActivity -> keyword -> ProductListActivity with its first page. */
    private ProductListActivity search(String keyword) {
        // follow() taps the view and yields the activity of the given class that the tap opened.
        SearchActivity s = follow(tab(0).findViewById(R.id.layHomeSearch), SearchActivity.class);
        ((EditText) s.findViewById(R.id.edtSearch)).setText(keyword);
        return follow(s.findViewById(R.id.search_button), ProductListActivity.class);
    }

    @Test
    public void homeShowsAdsAndTodayNewWithLoadMoreRefreshAndCache() throws Exception {
        addProducts(15); // 20 on sale: two pages of 10
        ViewGroup mid = homeAds();
        HomeActivity home = (HomeActivity) tab(0);
        waitFor(() -> count(home, R.id.rvTodayNew) == 11); // header + 10
        // The home reply is also cached to getHomeData.json; the restart at the end of this test
        // reads that cache.
        assertTrue(CommonUtils.readInternalFile(home, "getHomeData.json").contains("热卖推荐"));
        layout(main);
        ((RecyclerView) home.findViewById(R.id.rvTodayNew)).scrollBy(0, 100000);
        waitFor(() -> count(home, R.id.rvTodayNew) == 21);
        main.getTabHost().getTabWidget().getChildAt(0).performClick(); // second tap on the home tab
        // The second tap reloads from the first page, so the list drops back to header + 10.
        waitFor(() -> count(home, R.id.rvTodayNew) == 11);
        layout(main);
        // The first banner page opens product p3, passed as the "id" extra.
        assertEquals("p3", clicked(bannerPage(home.findViewById(R.id.main_banner), 0)).getStringExtra("id"));
        ProductListActivity list = follow(mid.getChildAt(0).findViewById(R.id.layIcon1), ProductListActivity.class);
        waitFor(() -> count(list, R.id.lvProduct) == 14); // 男装T恤: p1, p3 and the 15 copies, first page of 14
        RecyclerView rv = home.findViewById(R.id.rvTodayNew);
        rv.scrollBy(0, 100000); // down to the second page again
        waitFor(() -> count(home, R.id.rvTodayNew) == 21);
        layout(main);
        for (JsonElement p : backendData().getAsJsonArray("products")) // all but p1-p3 go off sale
            if (!p.getAsJsonObject().get("id").getAsString().matches("p[1-3]")) p.getAsJsonObject().addProperty("status", false);
        // autoRefresh() returns true once a refresh has started; only p1 to p3 stay on sale, so
        // the list becomes header + 3 = 4.
        assertTrue(((SmartRefreshLayout) home.findViewById(R.id.layDispAll)).autoRefresh());
        waitFor(() -> count(home, R.id.rvTodayNew) == 4);
        rv.scrollBy(0, 100000);
        layout(main);
        assertEquals(4, rv.getChildCount()); // the header and p1-p3
        assertTrue(shows(rv.getChildAt(3), "POLO"));
        Constants.url = "http://127.0.0.1:1/"; // next start without the backend: the cache is shown
        HomeActivity again = launch(HomeActivity.class, new Intent(app(), HomeActivity.class));
        // The backend URL now points at a closed port, yet the 6 ad rows still appear, so they
        // come from the cached file.
        assertEquals(6, ((ViewGroup) again.findViewById(R.id.layMidAdList)).getChildCount());
    }

    @Test
    public void categoryChildOpensItsProductList() {
        CategoryActivity cat = (CategoryActivity) tab(1);
        // The adapter is checked first because count() would throw on a null adapter; 2 top-level
        // categories are expected.
        waitFor(() -> ((RecyclerView) cat.findViewById(R.id.rvMain)).getAdapter() != null && count(cat, R.id.rvMain) == 2);
        // Lays out so rvMain has child views to click.
        layout(main);
        ((RecyclerView) cat.findViewById(R.id.rvMain)).getChildAt(1).performClick(); // 鞋包
        // Lays out again so rvSub binds the children of the category just picked.
        layout(main);
        ProductListActivity list = follow(((RecyclerView) cat.findViewById(R.id.rvSub)).getChildAt(0), ProductListActivity.class);
        assertEquals("21", list.getIntent().getStringExtra("categoryId"));
        waitFor(() -> count(list, R.id.lvProduct) == 1); // p4; p6 is off sale
        // The search hint names the category the list was opened from.
        assertEquals("在“运动鞋”中搜索", ((TextView) list.findViewById(R.id.tvSearchHint)).getText().toString());
        assertEquals("p4", ((Map<?, ?>) ((ListView) list.findViewById(R.id.lvProduct)).getAdapter().getItem(0)).get("id"));
    }

    @Test
    public void searchKeepsHistoryChipsSearchAgainAndClearRemovesIt() {
        SearchActivity s = follow(tab(0).findViewById(R.id.layHomeSearch), SearchActivity.class);
        ((EditText) s.findViewById(R.id.edtSearch)).setText("  ");
        assertNull(clicked(s.findViewById(R.id.search_button))); // empty keyword: nothing
        ((EditText) s.findViewById(R.id.edtSearch)).setText("跑步鞋");
        ProductListActivity list = follow(s.findViewById(R.id.search_button), ProductListActivity.class);
        waitFor(() -> count(list, R.id.lvProduct) == 1);
        // Opening search from the result list pre-fills the current keyword.
        SearchActivity again = follow(list.findViewById(R.id.layCategorySearch), SearchActivity.class);
        assertEquals("跑步鞋", ((EditText) again.findViewById(R.id.edtSearch)).getText().toString());
        ViewGroup chips = again.findViewById(R.id.flow_layout);
        // A single search leaves exactly one history chip.
        assertEquals(1, chips.getChildCount());
        // A chip starts a new search, passing its text as the "inputKey" extra.
        assertEquals("跑步鞋", clicked(chips.getChildAt(0)).getStringExtra("inputKey"));
        SearchActivity third = follow(tab(0).findViewById(R.id.layHomeSearch), SearchActivity.class);
        third.findViewById(R.id.btnClearHis).performClick();
        // Clearing history only happens after the dialog's positive button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        assertEquals(0, ((ViewGroup) third.findViewById(R.id.flow_layout)).getChildCount());
        SearchActivity fourth = follow(tab(0).findViewById(R.id.layHomeSearch), SearchActivity.class);
        // A fresh SearchActivity also shows no chips, so the clear outlasts the screen; the whole
        // history section is GONE.
        assertEquals(0, ((ViewGroup) fourth.findViewById(R.id.flow_layout)).getChildCount());
        assertEquals(View.GONE, fourth.findViewById(R.id.layHistory).getVisibility());
    }

    @Test
    public void productListSortsSwitchesToGridAndPages() throws Exception {
        addProducts(15); // p1 and 15 copies hold "T恤": 16 results, pages of 14
        ProductListActivity list = search("T恤");
        ListView lv = list.findViewById(R.id.lvProduct);
        waitFor(() -> lv.getAdapter().getCount() == 14);
        layout(list);
        // Moving to row 13, the last of the first page, makes the list request page two.
        lv.smoothScrollToPosition(13);
        lv.setSelection(13);
        layout(list);
        waitFor(() -> lv.getAdapter().getCount() == 16);
        // Page two holds only 2, and the list toasts that no more data exists.
        assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.btnSortPrice).performClick();
        // The first tap sorts ascending (q1 at 13.00); the second sorts descending (q15 at 55.00).
        waitFor(() -> "13.00".equals(((Map<?, ?>) lv.getAdapter().getItem(0)).get("price")));
        list.findViewById(R.id.btnSortPrice).performClick();
        waitFor(() -> "55.00".equals(((Map<?, ?>) lv.getAdapter().getItem(0)).get("price")));
        list.findViewById(R.id.btnRightButton).performClick();
        // Grid mode packs two products per row; the sorted reload holds the first page, so 14 / 2
        // = 7 rows.
        assertEquals(7, lv.getAdapter().getCount()); // 14 products in rows of 2
        layout(list);
        // In descending order the first cell is q15, the 55.00 item.
        assertEquals("q15", clicked(lv.getChildAt(0).findViewById(R.id.layIcon1)).getStringExtra("id"));
    }

    @Test
    public void filterDrawerLimitsPicksSwapsPriceRangeAndResets() throws Exception {
        addProducts(15);
        ProductListActivity list = search("T恤");
        waitFor(() -> count(list, R.id.lvProduct) == 14);
        DrawerLayout drawer = list.findViewById(R.id.drawer_layout);
        list.findViewById(R.id.btnFilter).performClick();
        // Each poll advances the main looper by 100 ms so the drawer's opening animation can
        // finish.
        waitFor(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); layout(list); return drawer.isDrawerOpen(Gravity.RIGHT); });
        RecyclerView groups = list.findViewById(R.id.parentList);
        waitFor(() -> { layout(list); return groups.getAdapter() != null && groups.getChildCount() == 2; });
        groups.getChildAt(0).findViewById(R.id.layFilterAttrib).performClick(); // 风格: 全部, 休闲, 款式1..15
        layout(list);
        MyGridView grid = groups.getChildAt(0).findViewById(R.id.lvAttribute);
        // Items 1 to 6 are 休闲 and 款式1 to 款式5; the sixth pick is rejected by the limit of 5.
        for (int k = 1; k <= 6; k++) grid.performItemClick(null, k, k);
        assertEquals("最多只能选择5项", ShadowToast.getTextOfLatestToast());
        assertEquals("0", ((Map<?, ?>) grid.getAdapter().getItem(6)).get("select"));
        // Picking any specific value clears 全部 at index 0.
        assertEquals("0", ((Map<?, ?>) grid.getAdapter().getItem(0)).get("select"));
        ((EditText) list.findViewById(R.id.edtPriceBegin)).setText("50");
        ((EditText) list.findViewById(R.id.edtPriceEnd)).setText("20");
        list.findViewById(R.id.btnOk).performClick();
        ListView lv = list.findViewById(R.id.lvProduct);
        // Of the picks, 款式1 to 款式3 cost 13, 16 and 19, below 20, so only p1 and the 22.00 copy
        // remain.
        waitFor(() -> lv.getAdapter().getCount() == 2); // 休闲 p1 (29.00) and 款式4 (22.00) within 20-50
        list.findViewById(R.id.reset).performClick();
        // Reset re-selects 全部, clears the specific picks and empties the price fields.
        assertEquals("1", ((Map<?, ?>) grid.getAdapter().getItem(0)).get("select"));
        assertEquals("0", ((Map<?, ?>) grid.getAdapter().getItem(1)).get("select"));
        assertEquals("", ((EditText) list.findViewById(R.id.edtPriceBegin)).getText().toString());
        list.findViewById(R.id.btnOk).performClick();
        waitFor(() -> lv.getAdapter().getCount() == 14);
    }

    @Test
    public void openFilterGroupScrolledAwayLeavesItsReusedRowClosed() throws Exception {
        JsonArray filters = backendData().getAsJsonArray("filters");
        for (int i = 1; i <= 30; i++) { // 30 more groups, each with p1's 休闲 (f1)
            JsonObject g = filters.get(0).getAsJsonObject().deepCopy();
            g.addProperty("name", "分组" + i);
            filters.add(g);
        }
        ProductListActivity list = search("T恤");
        DrawerLayout drawer = list.findViewById(R.id.drawer_layout);
        waitFor(() -> count(list, R.id.lvProduct) == 1);
        list.findViewById(R.id.btnFilter).performClick();
        waitFor(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); layout(list); return drawer.isDrawerOpen(Gravity.RIGHT); });
        RecyclerView groups = list.findViewById(R.id.parentList);
        // The 2 original groups plus 30 copies make 32.
        waitFor(() -> { layout(list); return groups.getAdapter() != null && groups.getAdapter().getItemCount() == 32; });
        View row = groups.getChildAt(0);
        // Expands the first group on this row view.
        row.findViewById(R.id.layFilterAttrib).performClick();
        layout(list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.lvAttribute).getVisibility());
        // Scrolls up to 10 times by 300 px until the same View object is rebound to a later
        // adapter position, that is, recycled.
        for (int k = 0; k < 10 && groups.getChildAdapterPosition(row) <= 0; k++) { groups.scrollBy(0, 300); layout(list); }
        assertTrue(groups.getChildAdapterPosition(row) > 0); // the row now shows another group
        // No visible row may show an expanded grid, including the reused one, so the open state
        // does not travel with the view.
        for (int i = 0; i < groups.getChildCount(); i++)
            assertEquals(View.GONE, groups.getChildAt(i).findViewById(R.id.lvAttribute).getVisibility());
    }

    @Test
    public void bannedOrUnknownKeywordShowsNoDataAndLocksFilters() {
        ProductListActivity banned = search("赌博");
        View root = banned.getWindow().getDecorView();
        // A banned keyword shows a policy notice and hides the refresh layout with the list.
        waitFor(() -> shows(root, "法律法规和政策"));
        assertEquals(View.GONE, banned.findViewById(R.id.refreshLayout).getVisibility());
        ProductListActivity none = search("不存在的货");
        waitFor(() -> shows(none.getWindow().getDecorView(), "没有找到相关商品"));
        // With no results, price sorting is disabled and the filter drawer stays locked closed.
        assertFalse(none.findViewById(R.id.btnSortPrice).isEnabled());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) none.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.RIGHT));
    }

    @Test
    public void sellerShopFromHomeAdSortsAndByLoginName() {
        ViewGroup mid = homeAds();
        // The third mid row's first ad opens seller s1's shop, which toasts its name.
        SellerHomeActivity shop = follow(mid.getChildAt(2).findViewById(R.id.ivThree1), SellerHomeActivity.class);
        assertEquals("厂家首页：s1", ShadowToast.getTextOfLatestToast());
        waitFor(() -> count(shop, R.id.recyclerView) == 3); // p1-p3
        shop.findViewById(R.id.btnSortPrice).performClick();
        // In ascending order (29.00, 69.00, 89.00) the second row is the POLO item.
        waitFor(() -> { layout(shop); return shows(((RecyclerView) shop.findViewById(R.id.recyclerView)).getChildAt(1), "POLO"); }); // 29.00, 69.00, 89.00
        shop.findViewById(R.id.btnSortPrice).performClick();
        // A second tap sorts descending, so the 89.00 连衣裙 comes first.
        waitFor(() -> { layout(shop); return shows(((RecyclerView) shop.findViewById(R.id.recyclerView)).getChildAt(0), "连衣裙"); }); // 89.00
        // A "loginName" extra opens the shop by login name; seller_s2 has two products.
        SellerHomeActivity byName = launch(SellerHomeActivity.class, new Intent(app(), SellerHomeActivity.class).putExtra("loginName", "seller_s2"));
        waitFor(() -> count(byName, R.id.recyclerView) == 2); // p4, p5
    }

    @Test
    public void sellerWithoutGoodsShowsNoDataWithHomeButtonAndUnknownNameToasts() {
        // dispatchAppUrl turns the GotoSellerHome call text into an intent for seller s9's shop,
        // which is then launched.
        WebActivity.dispatchAppUrl(tab(0), "GotoSellerHome('s9')");
        SellerHomeActivity shop = launch(SellerHomeActivity.class, nextStarted());
        // s9 has no goods, so the no-data layout appears with its tip.
        waitFor(() -> shop.findViewById(R.id.layNullData) != null);
        assertEquals("该店铺暂无商品", ((TextView) shop.findViewById(R.id.tvTip)).getText().toString());
        // The no-data button returns to MainActivity.
        assertEquals(MainActivity.class.getName(), clicked(shop.findViewById(R.id.btnNoData)).getComponent().getClassName());
        launch(SellerHomeActivity.class, new Intent(app(), SellerHomeActivity.class).putExtra("loginName", "nobody"));
        // An unknown login name only toasts that the shop does not exist.
        waitFor(() -> "店铺不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void guessWeekNewAndYesterdayHotOpenFromHomeAds() {
        ViewGroup mid = homeAds();
        // The second mid row's first icon opens the guess list.
        GuessYouLikeActivity guess = follow(mid.getChildAt(1).findViewById(R.id.layIcon1), GuessYouLikeActivity.class);
        waitFor(() -> count(guess, R.id.recyclerView) == 6); // header + 5 on sale
        // The header photo opens product p2.
        assertEquals("p2", clicked(guess.findViewById(R.id.imgTopPhoto)).getStringExtra("id"));
        YesterdayHotActivity hot = follow(mid.getChildAt(1).findViewById(R.id.layIcon2), YesterdayHotActivity.class);
        // Waits until the reply has filled the header's top list with 3 entries and the recycler
        // holds header + 2.
        waitFor(() -> hot.findViewById(R.id.layTopList) != null // the header shows with the reply
                && ((ViewGroup) hot.findViewById(R.id.layTopList)).getChildCount() == 3 && count(hot, R.id.recyclerView) == 3); // top 3, header + 2
        ViewGroup top = hot.findViewById(R.id.layTopList);
        layout(hot);
        assertTrue(shows(top.getChildAt(0), "销量510件")); // p3 sold most
        // Lays out the main window again so the home banner pages have positions for bannerPage().
        layout(main);
        // The second home banner page opens the week-new list.
        WeekNewActivity week = follow(bannerPage(tab(0).findViewById(R.id.main_banner), 1), WeekNewActivity.class);
        waitFor(() -> count(week, R.id.recyclerView) == 4); // header + p1, p4, p2 of the last 7 days
        layout(week);
        // The week-new banner's first page opens a product list.
        assertEquals(ProductListActivity.class.getName(), clicked(bannerPage(week.findViewById(R.id.main_banner), 0)).getComponent().getClassName());
    }
}
