/*
 * Robolectric tests cover WebActivity, its JavaScript bridge and the way it turns javascript: and
 * site links into app screens, then the feedback screen's photo picking and upload, the image
 * album, the share dialog and the crash handler. They run against the shared test server and
 * backend data, and inspect started intents, toasts and dialogs through Robolectric shadows. The
 * helpers at the end fake the camera by writing a bitmap to the path the capture intent names.
 * They read the feedback screen's image list by reflection and crash a worker thread so the
 * uncaught-exception handler runs.
 */
package com.qh.yyw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.CrashHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

/** Web page and app-link router, image upload, album, share sheet, crash handling. */
public class WebTest extends AppTest {

    @Test
    public void webPageFromMainRoutesLinksAndAsksLoginForUserPages() throws Exception {
        // The page comes from the test server, so the WebView's last loaded URL can be compared
        // exactly.
        String page = server.url() + "/page/promo.html";
        launch(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("gotoUrl", 1).putExtra("gotoUrlStr", page));
        // MainActivity with gotoUrl only starts WebActivity; that intent is then launched so the
        // page itself can be inspected.
        WebActivity web = launch(WebActivity.class, findStarted(WebActivity.class));
        WebView view = web.findViewById(R.id.webView);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, view.getSettings().getMixedContentMode()); // no http scripts in https pages
        AtomicReference<Throwable> failed = new AtomicReference<>();
        Thread bridge = new Thread(() -> { // the page's JavaScript calls in on its own thread
            try {
                ((WebActivity.JsInterface) shadowOf(view).getJavascriptInterface("java_obj")).showDescription("夏季大促，全场包邮");
            } catch (Throwable e) {
                // Any throwable is kept and checked after join, because a failure on another
                // thread would not fail the test by itself.
                failed.set(e);
            }
        });
        bridge.start();
        bridge.join();
        assertNull(failed.get());
        // The header is polled with waitFor because the bridge call came in on another thread.
        waitFor(() -> "夏季大促，全场包邮".equals(((TextView) web.findViewById(R.id.txtTitle)).getText().toString()));
        WebViewClient client = shadowOf(view).getWebViewClient();

        // A true return means the client took the URL over and started a screen instead of letting
        // the page load it.
        assertTrue(client.shouldOverrideUrlLoading(view, "javascript:GotoProductDetail('p1')"));
        assertEquals("p1", findStarted(ProductDetailFragmentActivity.class).getStringExtra("id"));
        String userPage = "javascript:GotoWebUrlWithUser('https://www.yyw.example/vip.html','会员中心')";
        assertTrue(client.shouldOverrideUrlLoading(view, userPage));
        findStarted(LoginActivity.class); // logged out: login first
        loginAsTest();
        assertTrue(client.shouldOverrideUrlLoading(view, userPage));
        Intent vip = findStarted(WebActivity.class);
        assertEquals("会员中心", vip.getStringExtra("title"));
        // With an https page, params carries the user name and the md5 of the reversed token: for
        // token tok-u1 that is the md5 of 1u-kot.
        assertEquals("userId=test&userPwd=" + CommonUtils.md5(CommonUtils.reverseString("tok-u1")), vip.getStringExtra("params"));
        // The same user page over http.
        assertTrue(client.shouldOverrideUrlLoading(view, userPage.replace("https:", "http:")));
        assertNull(findStarted(WebActivity.class).getStringExtra("params")); // never in the clear
        // Launching the built intent shows its title extra in the header.
        WebActivity vipPage = launch(WebActivity.class, vip);
        assertEquals("会员中心", ((TextView) vipPage.findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(client.shouldOverrideUrlLoading(view, "javascript:GotoCloseWindow()"));
        // GotoCloseWindow finishes the web activity that received it.
        assertTrue(web.isFinishing());
    }

    @Test
    public void eachAppLinkOpensItsScreenAndUnknownOnesAreRefused() {
        WebActivity web = launch(WebActivity.class, new Intent(app(), WebActivity.class).putExtra("url", server.url() + "/page/promo.html"));
        // Each row holds a link, the screen it must start, the extra to check and its expected
        // value; a null extra checks only the screen. For example category_100200.html gives
        // categoryId 100200 and the shop7 host gives seller id 7.
        Object[][] links = {
                {"javascript:GotoProductList('11','男装T恤','3')", ProductListActivity.class, "categoryId", "11"},
                {"javascript:GotoWebUrl('http://www.yyw.example/a.html','广告')", WebActivity.class, "url", "http://www.yyw.example/a.html"},
                {"javascript:GotoActivity('weekNew')", WeekNewActivity.class, null, null},
                {"javascript:GotoActivity('orerList')", OrderListActivity.class, null, null},
                {"javascript:GotoSellerHome('s1')", SellerHomeActivity.class, "id", "s1"},
                {"http://m.yyw.example/product/123.html", ProductDetailFragmentActivity.class, "id", "123"},
                {"http://m.yyw.example/category_100200.html", ProductListActivity.class, "categoryId", "100200"},
                {"http://shop7.yyw.example/", SellerHomeActivity.class, "id", "7"}};
        for (Object[] link : links) {
            String url = (String) link[0];
            // http rows go through handleWebUrl, javascript rows through dispatchAppUrl, and the
            // link is the assertion message so a failing row is named.
            assertTrue(url, url.startsWith("http") ? WebActivity.handleWebUrl(web, url) : WebActivity.dispatchAppUrl(web, url));
            Intent next = findStarted((Class<?>) link[1]);
            if (link[2] != null) assertEquals(url, link[3], next.getStringExtra((String) link[2]));
        }
        // An unknown GotoActivity name returns false and shows the not-supported toast.
        assertFalse(WebActivity.dispatchAppUrl(web, "javascript:GotoActivity('nothing')"));
        assertEquals(app().getString(R.string.Home_NoSupportHint), ShadowToast.getTextOfLatestToast());
        assertFalse(WebActivity.handleWebUrl(web, "http://www.other.example/x.html")); // other sites load in the page
        // Schemes other than http are not taken over by handleWebUrl.
        assertFalse(WebActivity.handleWebUrl(web, "tel:4008001234"));
        WebView view = web.findViewById(R.id.webView);
        // A bare % that is not a valid escape must still give false, leaving the URL to the page.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://www.other.example/100%.html"));
        // Search URL: the encoded keyword %28tee decodes to (tee and is passed as inputKey.
        assertTrue(WebActivity.handleWebUrl(web, "http://www.yyw.example/newsearch-1_a_b_-1_c_d_1_e_price_asc_2_%28tee_f_0_g.html"));
        assertEquals("(tee", findStarted(ProductListActivity.class).getStringExtra("inputKey"));
        // A shop page with extra path parts and an encoded segment is still taken over.
        assertTrue(WebActivity.handleWebUrl(web, "http://m.yyw.example/shop7_1_2_%28tee.html"));

        // popup2298// followed by JSON describes an ad dialog with image, id, target url and
        // title.
        String ad = "{\"image\":\"" + server.url() + "/img/ad.png\",\"id\":\"ad9\",\"url\":\"http://www.yyw.example/ad.html\",\"title\":\"活动\"}";
        assertTrue(WebActivity.dispatchAppUrl(web, "popup2298//" + ad));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // No login happened in this test, so tapping the ad image leads to login.
        popup.findViewById(R.id.ivAdImage).performClick();
        findStarted(LoginActivity.class);
        // Clears recorded dialogs so a second popup would appear as the latest one.
        ShadowDialog.reset();
        WebActivity.dispatchAppUrl(web, "popup2298//" + ad); // the same ad shows once
        waitFor(() -> true);
        // Either no dialog was made or it is not showing; both count as the repeated ad id being
        // shown only once.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void feedbackUploadsScaledCameraImagesUpToFiveAndRemovesThem() throws Exception {
        loginAsTest();
        // Feedback is opened through the Mine tab's button, as a user would.
        FeedbackActivity feedback = follow(mineTab().findViewById(R.id.btnFeedback), FeedbackActivity.class);
        GridView grid = feedback.findViewById(R.id.gridView);
        // 2000x1500 is larger than the 1280 px limit checked below.
        takePhoto(feedback, grid, 2000, 1500);
        // A count of 2 is one image cell plus the add cell.
        waitFor(() -> grid.getAdapter().getCount() == 2 && cellImage(grid, 0) != null);
        String uploaded = images(feedback).get(0).getAsString();
        // The image is fetched back from its server address, so the size check is on what was
        // uploaded, not on the local file.
        Bitmap sent = BitmapFactory.decodeStream(new URL(uploaded).openStream());
        assertTrue(Math.max(sent.getWidth(), sent.getHeight()) <= 1280); // scaled to at most 1280 px

        for (int i = 1; i < 5; i++) {
            takePhoto(feedback, grid, 400, 300);
            final int n = i + 1;
            // Four more small photos, each waited on until its upload finishes, bring the list to
            // five images.
            waitFor(() -> images(feedback).size() == n);
        }
        assertEquals(5, grid.getAdapter().getCount()); // five images, no add cell
        shadowOf(grid).populateItems();
        // vPick on the first cell removes that image: the list drops to 4 and the add cell comes
        // back, so the adapter still counts 5.
        grid.getChildAt(0).findViewById(R.id.vPick).performClick();
        assertEquals(4, images(feedback).size());
        assertEquals(5, grid.getAdapter().getCount());
    }

    @Test
    public void twoPhotosTakenBeforeTheFirstUploadRepliesBothGoWithTheFeedback() throws Exception {
        loginAsTest();
        FeedbackActivity feedback = follow(mineTab().findViewById(R.id.btnFeedback), FeedbackActivity.class);
        GridView grid = feedback.findViewById(R.id.gridView);
        synchronized (server) { // the backend answers no upload until both photos are taken
            takePhoto(feedback, grid, 400, 300);
            takePhoto(feedback, grid, 300, 400);
        }
        waitFor(() -> images(feedback).size() == 2);
        ((EditText) feedback.findViewById(R.id.et_content)).setText("两张照片");
        feedback.findViewById(R.id.commit).performClick();
        waitFor(feedback::isFinishing);
        // The first stored feedback's imageList must equal the two server addresses in the
        // screen's order, and the two must differ.
        JsonArray sent = backendData().getAsJsonArray("feedback").get(0).getAsJsonObject().getAsJsonArray("imageList");
        assertEquals(images(feedback), sent);
        assertFalse(sent.get(0).equals(sent.get(1)));
    }

    @Test
    public void failedUploadIsDroppedAndEmptyGalleryPickRefused() throws Exception {
        loginAsTest();
        FeedbackActivity feedback = launch(FeedbackActivity.class, new Intent(app(), FeedbackActivity.class));
        GridView grid = feedback.findViewById(R.id.gridView);
        // With the server stopped, the upload fails.
        server.stop();
        takePhoto(feedback, grid, 400, 300);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast only has to begin with the upload error text.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app().getString(R.string.ErrUploadImage)));
        // The failed photo is not kept in the list.
        assertEquals(0, images(feedback).size());
        shadowOf(grid).populateItems();
        // With no images, the only cell, index 0, is the add cell.
        grid.getChildAt(0).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1); // gallery
        Intent pick = shadowOf(feedback).getNextStartedActivityForResult().intent;
        // RESULT_OK with null data, as if the gallery returned nothing; the screen answers with
        // the Image_Max toast and adds no image.
        shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals(app().getString(R.string.Image_Max), ShadowToast.getTextOfLatestToast());
        assertEquals(0, images(feedback).size());
    }

    @Test
    public void albumFromUploadedImagesSavesThePictureOnScreenAndSwipes() throws Exception {
        loginAsTest();
        FeedbackActivity feedback = launch(FeedbackActivity.class, new Intent(app(), FeedbackActivity.class));
        GridView grid = feedback.findViewById(R.id.gridView);
        takePhoto(feedback, grid, 400, 300);
        waitFor(() -> images(feedback).size() == 1);
        takePhoto(feedback, grid, 300, 400);
        waitFor(() -> images(feedback).size() == 2);
        shadowOf(grid).populateItems();
        // Tapping the second cell's image opens the album at index 1.
        DisplayAlbumActivity album = follow(grid.getChildAt(1).findViewById(R.id.image), DisplayAlbumActivity.class);
        ViewPager pager = album.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> loaded(pager) == 2); // both images fetched from the server
        album.findViewById(R.id.btnImgSave).performClick(); // the second, on screen
        // Saved pictures go to DCIM/yyw under external storage, named by the md5 of the image's
        // server address plus .png.
        File second = new File(Environment.getExternalStorageDirectory(), "DCIM/yyw/" + CommonUtils.md5(images(feedback).get(1).getAsString()) + ".png");
        // Height 400 marks the 300x400 second photo.
        assertEquals(400, BitmapFactory.decodeFile(second.getPath()).getHeight());
        long t = android.os.SystemClock.uptimeMillis(); // swipe right
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 200, 0));
        // Moves in 20 px steps from x 40 to 300, with times rising with x, make a drag the pager
        // turns into a change back to item 0.
        for (int x = 40; x <= 300; x += 20)
            pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + x / 4, android.view.MotionEvent.ACTION_MOVE, x, 200, 0));
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 80, android.view.MotionEvent.ACTION_UP, 300, 200, 0));
        // Runs the main looper for one second so the pager's settling scroll completes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(0, pager.getCurrentItem());
        // The counter is one-based: item 0 of 2 shows 1/2.
        assertEquals("1/2", ((TextView) album.findViewById(R.id.txtPicNo)).getText().toString());
        album.findViewById(R.id.btnImgSave).performClick();
        File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/yyw/" + CommonUtils.md5(images(feedback).get(0).getAsString()) + ".png");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片保存到："));
        // Height 300 marks the 400x300 first photo.
        assertEquals(300, BitmapFactory.decodeFile(saved.getPath()).getHeight());
    }

    @Test
    public void albumShowsLoadErrorForAMissingImage() throws Exception {
        JsonArray missing = new JsonArray();
        missing.add(server.url() + "/upload/gone.png"); // not on the server: 404
        // Index 3 of refunds is rf4; its images are replaced with one address the server does not
        // have.
        backendData().getAsJsonArray("refunds").get(3).getAsJsonObject().add("images", missing); // rf4's photo
        RefundDetailActivity refund = RefundsTest.refund(RefundsTest.refunds(), "rf4");
        DisplayAlbumActivity album = follow(refund.findViewById(R.id.iv_product1), DisplayAlbumActivity.class);
        waitFor(() -> album.findViewById(R.id.txtLoadErr).getVisibility() == View.VISIBLE);
        // Once the error shows, the progress bar must be hidden.
        assertEquals(View.INVISIBLE, album.findViewById(R.id.pbLoadImage).getVisibility());
    }

    @Test
    public void shareSheetFromWebPage() {
        String page = server.url() + "/page/promo.html";
        WebActivity web = launch(WebActivity.class, new Intent(app(), WebActivity.class).putExtra("title", "夏季大促").putExtra("url", page));
        // openShare asserts the sheet is showing, so each option below is tried from a newly
        // opened sheet.
        Dialog sheet = openShare(web);
        sheet.findViewById(R.id.layoutWeixin).performClick();
        // Without the messaging app installed, only the not-installed hint toast appears.
        assertEquals(app().getString(R.string.Share_NoInstWxHint), ShadowToast.getTextOfLatestToast());
        openShare(web).findViewById(R.id.layoutQQ).performClick();
        // showedToast searches every toast shown, not only the latest.
        assertTrue(ShadowToast.showedToast(app().getString(R.string.Share_WxErrorHint))); // no QQ here
        // Shared text is the page title, the link hint string, then the page address.
        String link = "夏季大促" + app().getString(R.string.Share_LinkHint) + page;
        openShare(web).findViewById(R.id.layoutSms).performClick();
        Intent sms = nextStarted();
        // SMS uses a bare smsto: address with the text in sms_body.
        assertEquals("smsto:", sms.getData().toString());
        assertEquals(link, sms.getStringExtra("sms_body"));
        openShare(web).findViewById(R.id.layoutEmail).performClick();
        Intent mail = nextStarted();
        assertEquals("mailto:", mail.getData().toString());
        assertEquals(link, mail.getStringExtra(Intent.EXTRA_TEXT));
        openShare(web).findViewById(R.id.layoutCopy).performClick();
        assertEquals(link, ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals(app().getString(R.string.share_copy_ok), ShadowToast.getTextOfLatestToast());
        String next = server.url() + "/page/next.html";
        ((WebView) web.findViewById(R.id.webView)).loadUrl(next); // the user goes on to another page
        openShare(web).findViewById(R.id.layoutCopy).performClick();
        // The copied link follows the page now loaded, while the title stays the one from the
        // intent extra.
        assertEquals("夏季大促" + app().getString(R.string.Share_LinkHint) + next,
                ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    @Test
    public void crashKeepsLoginAndItsLogReachesFeedbackAndStatistics() throws Exception {
        app().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putBoolean("LoginOk", true).putString("UserName", "test")
                .putString("userToken", "tok-u1").putString("rongToken", "rong-token:test").commit(); // as login keeps it
        Throwable[] handedOn = new Throwable[1];
        Field system = CrashHandler.class.getDeclaredField("defaultHandler"); // the system's handler ends the process
        system.setAccessible(true);
        // The lambda only records the throwable it receives, so crashes are handed on without
        // ending the test run.
        system.set(CrashHandler.getInstance(), (Thread.UncaughtExceptionHandler) (t, e) -> handedOn[0] = e);
        crash("测试崩溃");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30)); // the app starts again
        crash("再次崩溃");
        // The second crash's exception reached the replaced handler.
        assertEquals("再次崩溃", handedOn[0].getMessage());
        // Login state is still loaded in Constants after the crashes.
        assertTrue(Constants.loginOk);
        assertEquals("tok-u1", Constants.userToken);
        // The first crash was recorded as an exception event with its class and message.
        assertTrue(StatService.records.contains("exception|java.lang.IllegalStateException: 测试崩溃"));
        assertTrue(CrashHandler.getInstance().readCrashLogs().contains("测试崩溃")); // each crash keeps its own log

        FeedbackActivity feedback = follow(mineTab().findViewById(R.id.btnFeedback), FeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.et_content)).setText("闪退了");
        feedback.findViewById(R.id.chkSelCompany).performClick();
        feedback.findViewById(R.id.commit).performClick();
        waitFor(feedback::isFinishing);
        JsonObject sent = backendData().getAsJsonArray("feedback").get(0).getAsJsonObject();
        assertEquals("闪退了", sent.get("content").getAsString());
        // The submitted feedback carries the user's text and an error field holding both crash
        // messages.
        assertTrue(sent.get("error").getAsString().contains("IllegalStateException: 测试崩溃"));
        assertTrue(sent.get("error").getAsString().contains("IllegalStateException: 再次崩溃"));
    }

    // ---- helpers

    private static void crash(String message) throws InterruptedException {
        // The exception goes uncaught on a new thread, so the uncaught-exception handler runs
        // before the thread ends, and join waits for that.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        crashing.start();
        crashing.join();
    }

    /** The add cell, "拍照", and the camera writing a w x h photo where it was told to. */
    private static void takePhoto(Activity screen, GridView grid, int w, int h) throws Exception {
        // Cells exist only after the shadow populates the grid; the last child is the add cell.
        shadowOf(grid).populateItems();
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        // Item 0 of the chooser dialog is the camera.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo is written to the EXTRA_OUTPUT path the screen gave the camera intent.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A solid colour gives a valid image of exactly w by h.
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with null data: the screen must read the file it named, not the result intent.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** The server addresses of the uploaded images, as FeedbackActivity would send them. */
    private static JsonArray images(FeedbackActivity feedback) {
        waitFor(() -> true);
        JsonArray urls = new JsonArray();
        for (java.util.Map<String, String> image : feedbackImages(feedback))
            if (image.get("imgServer") != null) urls.add(image.get("imgServer"));
        return urls;
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<java.util.Map<String, String>> feedbackImages(FeedbackActivity feedback) {
        try {
            // getImages is declared on UploadImageActivity, which FeedbackActivity extends, so it
            // is looked up there and made accessible before the call.
            java.lang.reflect.Method m = com.qh.yyw.util.UploadImageActivity.class.getDeclaredMethod("getImages");
            m.setAccessible(true);
            return (java.util.List<java.util.Map<String, String>>) m.invoke(feedback);
        } catch (Exception e) {
            // Any reflection failure fails the test.
            throw new AssertionError(e);
        }
    }

    private static Object cellImage(GridView grid, int i) {
        shadowOf(grid).populateItems();
        // A null drawable means the cell's image has not loaded yet.
        return ((ImageView) grid.getChildAt(i).findViewById(R.id.image)).getDrawable();
    }

    /** Pages whose image has arrived (the album tags each with its fit scale). */
    private static int loaded(ViewPager pager) {
        int n = 0;
        // Only pages the ViewPager has attached as children are counted.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).findViewById(R.id.image1).getTag() != null) n++;
        return n;
    }

    private static Dialog openShare(WebActivity web) {
        // The right header button opens the share dialog.
        web.findViewById(R.id.btnRightButton).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet;
    }

}
