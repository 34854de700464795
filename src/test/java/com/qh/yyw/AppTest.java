package com.qh.yyw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.braberia.cloud.RongEventHandler;

import com.google.gson.JsonObject;
import com.qh.backend.BackendServer;
import com.qh.common.Constants;
import com.qh.common.MyApplication;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the backend stand-in on a loopback port, Constants.url and wxApi pointing at it,
 * a logged-out start, MainActivity's tabs run for real, and helpers to wait for replies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.RealActivityGroup.class, RealTabs.RealTabActivity.class,
        RealTabs.RealTabHost.class, RealTabs.RealTabSpec.class, RealTabs.NoSdkSandbox.class})
public abstract class AppTest {
    protected static BackendServer server;


    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start(0); // fresh seed data for each test
        Constants.url = server.url();
        Constants.wxApi = "http://127.0.0.1:" + server.port(); // its WeChat token service stand-in
        Constants.loginOk = false;
        Constants.userToken = "";
        Constants.userName = "";
        Constants.mobile = "";
        Constants.dispName = "";
        Constants.imageUrl = "";
        Constants.rongToken = "";
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void stopBackend() throws Exception {
        // Requests still under way belong to this test: their replies arrive before the backend stops.
        for (int round = 0, waited = 1; waited > 0 && round < 20; round++) {
            waited = 0;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getClass().getName().equals("com.qh.utils.HttpRequestThread")) {
                    t.join(5000);
                    waited++;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
        // The IM event handler keeps its first application; the next test's application makes a new one.
        Field instance = RongEventHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The screen on top is kept in a static: no screen of this test is on top in the next.
        Field current = MyApplication.class.getDeclaredField("currentActivityName");
        current.setAccessible(true);
        current.set(null, "");
    }

    /** Clicks the view and launches the activity the app asks to start, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(View clicked, Class<T> expected) {
        clicked.performClick();
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = nextStarted();
        Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        return launch(expected, intent);
    }

    /** The backend stand-in's in-memory data, for tests that need more of it than the seed holds. */
    protected static JsonObject backendData() throws Exception {
        Field db = BackendServer.class.getDeclaredField("db");
        db.setAccessible(true);
        return (JsonObject) db.get(server);
    }

    /** The seed's user "test", logged in as the app keeps it after LoginActivity. */
    protected static void loginAsTest() {
        Constants.loginOk = true;
        Constants.userToken = "tok-u1";
        Constants.userName = "test";
        Constants.mobile = "13800000001";
        Constants.dispName = "test";
        Constants.rongToken = "rong-token:test";
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, also while replies arrive from other threads, until the condition holds. */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** MainActivity's Mine tab, as the user opens it (the tabs' own starts drained). */
    protected static MineActivity mineTab() {
        MainActivity main = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        main.getTabHost().setCurrentTab(3);
        waitFor(() -> true);
        while (nextStarted() != null) { }
        return (MineActivity) main.getLocalActivityManager().getCurrentActivity();
    }

    /** Drains the started activities up to the first one for cls; null when there is none. */
    protected static Intent findStartedOrNull(Class<?> cls) {
        Intent i;
        while ((i = nextStarted()) != null) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    protected static Intent findStarted(Class<?> cls) {
        waitFor(() -> true);
        Intent i = findStartedOrNull(cls);
        if (i == null) throw new AssertionError(cls + " not started");
        return i;
    }

    /** The next activity the app asked to start, or null. */
    protected static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
