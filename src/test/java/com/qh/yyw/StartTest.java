/*
 * Robolectric tests drive the app's start path: SplashActivity's storage permission request, the
 * hand-off to MainActivity, MainActivity's four tabs, the intent extras and clipboard text it
 * turns into other screens, and the cart tab's badge. The private splash helper grants the
 * permission and returns the intent started next. Tests that need a real start launch MainActivity
 * with that intent. Screens run at a fixed 360x640 dp xhdpi size with native graphics, so snap can
 * write PNG captures of the window.
 */
package com.qh.yyw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The start, MainActivity's tabs and its routes. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest extends AppTest {

    /** SplashActivity asking for the storage permission, granted; returns the intent it starts. */
    private Intent splash(Intent intent) {
        Activity splash = launch(SplashActivity.class, intent);
        // The single request must be for write external storage; its request code and array are
        // passed back below so the result answers the request the activity made.
        ShadowActivity.PermissionsRequest ask = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ask.requestedPermissions[0]);
        // Granting in the shadow application as well means a later permission check also sees it
        // granted, not only the result array.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        splash.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        snap(splash, "splash");
        SystemClock.sleep(1500); // the 1 s fade-in
        // The screen started after the splash must be MainActivity; its intent is returned so
        // callers can launch it or read its extras.
        return findStarted(MainActivity.class);
    }

    @Test
    public void deniedStorageKeepsTheAppOnTheSplash() {
        Activity splash = launch(SplashActivity.class, new Intent(app(), SplashActivity.class));
        ShadowActivity.PermissionsRequest ask = shadowOf(splash).getLastRequestedPermission();
        // Only the result array says denied; unlike the helper above, the permission is never
        // granted in the shadow application.
        splash.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        SystemClock.sleep(1500);
        waitFor(() -> true);
        assertNull(findStartedOrNull(MainActivity.class));
        // The app does not move on; the splash shows a dialog whose positive button carries this
        // label.
        assertEquals("开启权限", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive)).getText().toString());
    }

    @Test
    public void startReachesMainWithFourTabs() {
        // The intent the splash produced is launched, so the tabs are checked at the end of the
        // real start path.
        MainActivity main = launch(MainActivity.class, splash(new Intent(app(), SplashActivity.class)));
        TabHost tabs = main.getTabHost();
        assertEquals(4, tabs.getTabWidget().getTabCount());
        // Expected activity for each tab index, 0 to 3 in order.
        Class<?>[] screens = {HomeActivity.class, CategoryActivity.class, ShoppingCartActivity.class, MineActivity.class};
        for (int i = 0; i < 4; i++) {
            tabs.setCurrentTab(i);
            waitFor(() -> true);
            // Each tab hosts an activity through the LocalActivityManager, so its current activity
            // is what the selected tab shows.
            Activity shown = main.getLocalActivityManager().getCurrentActivity();
            assertEquals(screens[i], shown.getClass());
            // Captures are named like tab0-HomeActivity.
            snap(main, "tab" + i + "-" + screens[i].getSimpleName());
        }
    }

    @Test
    public void routingExtrasOpenTheirScreens() {
        // Each row pairs an extra, set to 1, with the screen it should open; gotoUrlStr goes with
        // every launch and supplies the address the gotoUrl route opens.
        Object[][] routes = {{"msgSystem", MessageFragmentActivity.class}, {"gotoUrl", WebActivity.class}, {"tokenErr", LoginActivity.class}};
        for (Object[] route : routes) {
            launch(MainActivity.class, new Intent(app(), MainActivity.class).putExtra((String) route[0], 1).putExtra("gotoUrlStr", "http://127.0.0.1/"));
            findStarted((Class<?>) route[1]);
        }
        // Unlike the flag extras, webProductId carries a string, and it must reach the product
        // screen as its id extra.
        launch(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("webProductId", "p1"));
        Intent product = findStarted(ProductDetailFragmentActivity.class);
        assertEquals("p1", product.getStringExtra("id"));
    }

    @Test
    public void linkWithProductIdIsHandedToMain() {
        Intent next = splash(new Intent(Intent.ACTION_VIEW, Uri.parse("yyw://product?id=p2")));
        assertEquals("p2", next.getStringExtra("webProductId"));
    }

    @Test
    public void copiedProductCodeOpensProductPage() {
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The text holds p3 between two # signs, and the test expects exactly p3 as the product
        // id.
        clip.setPrimaryClip(ClipData.newPlainText("text", "【yywapp】#p3#好货"));
        launch(MainActivity.class, new Intent(app(), MainActivity.class));
        // A MainActivity launch with this clipboard shows a dialog; its positive button opens the
        // product.
        assertNotNull(ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        Intent product = findStarted(ProductDetailFragmentActivity.class);
        assertEquals("p3", product.getStringExtra("id"));
        // After use the clipboard must hold empty text.
        assertEquals("", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void cartBadgeShowsCountOnceLoggedIn() {
        loginAsTest();
        MainActivity main = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        // Tab index 2 is the shopping cart, per the order checked above; its num view is the
        // badge.
        View badge = main.getTabHost().getTabWidget().getChildAt(2).findViewById(R.id.num);
        // The test waits for the badge to become visible rather than reading it at once after
        // launch.
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertTrue(((android.widget.TextView) badge).getText().length() > 0);
    }

    /** Writes a PNG of the activity's window under target/screens/. */
    static void snap(Activity activity, String name) {
        waitFor(() -> true);
        View decor = activity.getWindow().getDecorView();
        // A window not yet laid out has width 0, and createBitmap rejects a zero size, so the
        // capture is skipped instead of failing the test.
        if (decor.getWidth() == 0) return;
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists; the result is ignored, and the
        // write below fails if the folder is still absent.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // Any IO failure becomes an AssertionError, so the calling test fails without
            // declaring checked exceptions.
            throw new AssertionError(e);
        }
    }
}
