/*
 * Robolectric tests that drive the account screens the way a user would: they type into fields and
 * click real views. They then check toasts, started intents, the "data" preferences, the static
 * Constants, the push alias and the chat client's user against the test backend's data. Small
 * helpers at the top type, click, read text, capture the next started intent and confirm the
 * latest dialog. Most tests start from the Mine tab and follow a link to the screen under test.
 * Where a child screen's result matters, the test launches the captured intent itself and hands
 * the result back to the parent with receiveResult.
 */
package com.qh.yyw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.qh.common.Constants;
import com.qh.common.MyApplication;
import com.qh.utils.CaptchaGenerator;
import com.qh.yyw.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;

import cn.jpush.android.api.JPushInterface;
import io.rong.imlib.RongIMClient;

/** Log in, register, passwords, mobile, account centre, the Mine tab, settings, push, feedback, service. */
public class AccountTest extends AppTest {

    /**
     * setText fires no key events, but any text-change listener on the field still runs, as the
     * feedback counter test relies on.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * After the click, waitFor is called with a condition that is already true, so a test can
     * check the screen right after without a condition of its own.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        waitFor(() -> true);
    }

    /** Clicks and returns the intent the app starts. */
    private static Intent started(View v) {
        // Waits until the application shadow records a started activity, then takes it with
        // nextStarted; it relies on the click starting something.
        v.performClick();
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return nextStarted();
    }

    /**
     * Compares against the latest toast only, so a test that expects the same text twice must
     * reset ShadowToast in between, as pictureCodeIsAskedAfterFiveFailures does.
     */
    private static void waitToast(String expected) {
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Presses the tvPositive button of the most recent dialog; it assumes that dialog uses the
     * app's own layout with that id.
     */
    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        waitFor(() -> true);
    }

    /** Logs in by name and password from the Mine tab's login link. */
    private static MineActivity passwordLogin(String user, String pwd) {
        // checkloginway switches the login screen to name and password. The helper returns once
        // LoginActivity finishes and hands back the Mine tab it started from, so callers can open
        // its rows.
        MineActivity mine = mineTab();
        LoginActivity login = follow(mine.findViewById(R.id.tvUserName), LoginActivity.class);
        click(login, R.id.checkloginway);
        type(login, R.id.etUser, user);
        type(login, R.id.etPwd, pwd);
        click(login, R.id.btnLogin);
        waitFor(login::isFinishing);
        return mine;
    }

    /**
     * The "data" preferences file is where these tests read the saved login flag, token, mobile,
     * failure count and push hours.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    /**
     * An unknown mobile with a valid SMS code gets -101, and the login screen opens
     * BindRegisterActivity. The test launches that intent itself, registers, and feeds the result
     * back to LoginActivity, because Robolectric does not pass results between activities by
     * itself. The second half restarts the application object and checks that the saved state logs
     * the same user in again.
     */
    @Test
    public void smsLoginRegistersUnknownMobileAndIsKeptForNextStart() throws Exception {
        LoginActivity login = follow(mineTab().findViewById(R.id.tvUserName), LoginActivity.class);
        String mobile = "13900000009";
        type(login, R.id.etUser, mobile);
        click(login, R.id.tvVerification);
        // lastSms reads the code the test backend recorded for this number, so the test types the
        // code a user would receive.
        waitFor(() -> server.lastSms(mobile) != null);
        type(login, R.id.etPwd, server.lastSms(mobile));
        Intent toRegister = started(login.findViewById(R.id.btnLogin)); // -101: not registered
        assertEquals(BindRegisterActivity.class.getName(), toRegister.getComponent().getClassName());
        BindRegisterActivity register = launch(BindRegisterActivity.class, toRegister);
        type(register, R.id.etPwd, "abc123");
        click(register, R.id.btnRegisterAndLogin);
        waitFor(register::isFinishing);
        // Delivers the register screen's result code and intent to the login screen, as a return
        // from startActivityForResult would.
        shadowOf(login).receiveResult(toRegister, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        waitFor(login::isFinishing);
        assertEquals(mobile, Constants.userName);
        assertEquals(mobile, JPushInterface.getAlias(app()));
        assertFalse(JPushInterface.isPushStopped(app()));
        waitFor(() -> mobile.equals(RongIMClient.getInstance().getCurrentUserId()));
        // Searches the backend's users for the new mobile; with duplicates, the last match wins.
        JsonObject registered = null;
        for (JsonElement u : backendData().getAsJsonArray("users"))
            if (mobile.equals(u.getAsJsonObject().get("mobile").getAsString())) registered = u.getAsJsonObject();
        JsonObject user = registered;
        waitFor(() -> user.has("deviceMsg")); // the device info sent after login
        assertEquals(Build.MODEL, user.getAsJsonObject("deviceMsg").get("model").getAsString());

        // the process ends; the next start restores the login from the saved state
        Constants.loginOk = false;
        // Clearing these statics and logging out of the chat client imitate a fresh process, so
        // the restored values can only come from saved state.
        Constants.userName = Constants.userToken = Constants.dispName = "";
        RongIMClient.getInstance().logout();
        // attach is not public on Application, so reflection binds the new instance to the
        // existing base context before onCreate reads the saved login back.
        MyApplication next = new MyApplication();
        ReflectionHelpers.callInstanceMethod(Application.class, next, "attach",
                ClassParameter.from(Context.class, app().getBaseContext()));
        next.onCreate();
        assertTrue(Constants.loginOk);
        waitFor(() -> mobile.equals(RongIMClient.getInstance().getCurrentUserId()));
        // The expected display name ends with the mobile's last four digits: 13900000009 gives
        // 0009.
        assertEquals("用户0009", text(mineTab(), R.id.tvUserName));
    }

    /**
     * Input checks on the SMS login and register screens. Every refusal is tied to a named string
     * resource, and a bad input must leave the user logged out with push stopped.
     */
    @Test
    public void smsLoginAndRegisterRefuseBadInput() {
        LoginActivity login = follow(mineTab().findViewById(R.id.tvUserName), LoginActivity.class);
        type(login, R.id.etUser, "1380000000");
        click(login, R.id.tvVerification);
        waitToast(login.getString(R.string.Register_UserError2));
        // Each row is user, code, and the name of the string resource the toast must show.
        // string() turns the name into text, and the name doubles as the assertion message so a
        // failure shows which row failed. 1380000000 has ten digits, and 12345 has five where the
        // valid rows use six.
        String[][] cases = {{"", "123456", "login_NoUsername"}, {"13800000001", "", "login_NoPassword"},
                {"1380000000", "123456", "login_error1"}, {"13800000001", "12345", "Forget_pwd_step1_error3"}};
        for (String[] c : cases) {
            type(login, R.id.etUser, c[0]);
            type(login, R.id.etPwd, c[1]);
            click(login, R.id.btnLogin);
            assertEquals(c[2], string(c[2]), ShadowToast.getTextOfLatestToast());
        }
        type(login, R.id.etPwd, "000000"); // no code was sent: the backend refuses it
        click(login, R.id.btnLogin);
        waitToast("验证码错误");
        // A refused code must change neither the login state nor the push service.
        assertFalse(Constants.loginOk);
        assertTrue(JPushInterface.isPushStopped(app()));

        // Launches the register screen directly with the user and captcha extras the login screen
        // would pass.
        BindRegisterActivity register = launch(BindRegisterActivity.class,
                new Intent(app(), BindRegisterActivity.class).putExtra("user", "13900000009").putExtra("captcha", "123456"));
        // abc12 has five characters, abcdef has no digit, and ab12中文 contains Chinese characters;
        // each needs its own toast.
        String[][] pwds = {{"abc12", "Register_PwdErr1"}, {"abcdef", "Forget_PwdErr4"}, {"ab12中文", "Error_Have_Chinese"}};
        for (String[] p : pwds) {
            type(register, R.id.etPwd, p[0]);
            click(register, R.id.btnRegisterAndLogin);
            assertEquals(p[1], string(p[1]), ShadowToast.getTextOfLatestToast());
        }
        // No password passed the checks, so the screen must still be open.
        assertFalse(register.isFinishing());
    }

    /**
     * A wrong password (-121) toasts and empties the password field. The correct one then logs in
     * and sets the token, the push alias and the Mine tab name.
     */
    @Test
    public void passwordLoginAfterAWrongPassword() {
        LoginActivity login = follow(mineTab().findViewById(R.id.tvUserName), LoginActivity.class);
        click(login, R.id.checkloginway);
        type(login, R.id.etUser, "test");
        type(login, R.id.etPwd, "wrong1");
        click(login, R.id.btnLogin);
        waitToast("密码错误"); // -121
        // The wrong password must be cleared from the field before the retry.
        assertEquals("", text(login, R.id.etPwd));
        type(login, R.id.etPwd, "abc123");
        click(login, R.id.btnLogin);
        waitFor(login::isFinishing);
        // tok-u1 is the token the test backend gives the user named test.
        assertEquals("tok-u1", Constants.userToken);
        assertEquals("test", JPushInterface.getAlias(app()));
        assertEquals("测试用户", text(mineTab(), R.id.tvUserName));
    }

    /**
     * Five wrong passwords in a row make the picture-code row appear. A wrong picture code is
     * refused on the spot, and the right one logs in and resets the saved failure count.
     */
    @Test
    public void pictureCodeIsAskedAfterFiveFailures() {
        LoginActivity login = follow(mineTab().findViewById(R.id.tvUserName), LoginActivity.class);
        click(login, R.id.checkloginway);
        type(login, R.id.etUser, "test");
        // The picture-code row must stay hidden before each of the five tries. ShadowToast.reset
        // lets waitToast see each identical "密码错误" toast afresh.
        for (int i = 0; i < 5; i++) {
            assertEquals(View.GONE, login.findViewById(R.id.rlVerify).getVisibility());
            ShadowToast.reset();
            type(login, R.id.etPwd, "wrong1");
            click(login, R.id.btnLogin);
            waitToast("密码错误");
        }
        assertEquals(View.VISIBLE, login.findViewById(R.id.rlVerify).getVisibility());
        type(login, R.id.etPwd, "abc123");
        // The wrong code is checked right after the click, without waitToast, so the refusal is
        // expected before any backend reply.
        type(login, R.id.etVerify, "????");
        click(login, R.id.btnLogin);
        assertEquals(login.getString(R.string.login_error3), ShadowToast.getTextOfLatestToast());
        // The test reads the expected code from the CaptchaGenerator singleton that drew the
        // picture.
        type(login, R.id.etVerify, CaptchaGenerator.getInstance().getCode());
        click(login, R.id.btnLogin);
        waitFor(login::isFinishing);
        assertTrue(Constants.loginOk);
        // A successful login stores 0 as msgErrorTime; -1 would mean the key was never written.
        assertEquals(0, prefs().getInt("msgErrorTime", -1));
    }

    /**
     * With no WeChat package installed, the WeChat button only toasts the load error, and the user
     * stays on the login screen, logged out.
     */
    @Test
    public void wechatLoginWithoutWechatInstalled() {
        LoginActivity login = follow(mineTab().findViewById(R.id.tvUserName), LoginActivity.class);
        click(login, R.id.imageView2);
        assertEquals(login.getString(R.string.OrderPayNew_WxLoadErr), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(Constants.loginOk);
    }

    /** WeChat installed as the host phone would have it: its package, its signature and its open-SDK level. */
    private static void installWechat() {
        // The signature is read by reflection from the SDK's WX_APP_SIGNATURE field, so the
        // package matches what the SDK checks. The meta-data sets the open-SDK level the SDK reads
        // from the installed package.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature((String) ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(
                AccountTest.class.getClassLoader(), "com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x27000D00);
        shadowOf(app().getPackageManager()).installPackage(wechat);
    }

    /** WeChat's answer to the app's log-in request (an auth code), sent to WXEntryActivity as WeChat sends it. */
    private static void wechatAuthorises(String code) {
        // Writes the SendAuth reply into a Bundle with the token key and an appid URI, as WeChat
        // sends it, and passes it through MMessageActV2. The context reports the WeChat package
        // and captures the intent instead of starting it. The test then launches WXEntryActivity
        // with that intent, and its onResp posts the code to the registered handler.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = "yywcom_wx_login";
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.qh.yyw";
        args.content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        args.bundle = extras;
        args.launchMode = 1; // started directly
        Intent[] sent = new Intent[1];
        MMessageActV2.send(new ContextWrapper(app()) {
            // Makes the message appear to come from the WeChat package.
            @Override public String getPackageName() { return "com.tencent.mm"; }
            @Override public void startActivity(Intent intent) { sent[0] = intent; }
        }, args);
        launch(WXEntryActivity.class, sent[0]);
    }

    /**
     * Reads the thirdId of the backend's first user, the user named test in these tests, to see
     * which WeChat id was bound.
     */
    private static String thirdIdOfTest() throws Exception {
        return backendData().getAsJsonArray("users").get(0).getAsJsonObject().get("thirdId").getAsString();
    }

    /**
     * An unbound WeChat leads to BindThirdActivity. Binding by password to a missing account
     * offers registration with an empty captcha; binding to test stores the WeChat id and logs in
     * as test.
     */
    @Test
    public void wechatLoginOfAnUnboundWechatBindsAnAccountByPasswordAndLogsIn() throws Exception {
        installWechat();
        LoginActivity login = follow(mineTab().findViewById(R.id.tvUserName), LoginActivity.class);
        // The WeChat button must start an activity in the WeChat package.
        assertEquals("com.tencent.mm", started(login.findViewById(R.id.imageView2)).getComponent().getPackageName());
        wechatAuthorises("auth-1");
        // The auth reply makes the app start another screen, found below as BindThirdActivity.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent toBind = findStarted(BindThirdActivity.class);
        BindThirdActivity bind = launch(BindThirdActivity.class, toBind);
        click(bind, R.id.tvCheckLogin); // by account and password
        type(bind, R.id.edtPhone, "13900000008"); // no such account (-101): registration is offered
        type(bind, R.id.edtCaptcha, "abc123");
        Intent toRegister = started(bind.findViewById(R.id.btnBind));
        assertEquals(BindRegisterActivity.class.getName(), toRegister.getComponent().getClassName());
        assertEquals("", toRegister.getStringExtra("captcha")); // a password is no SMS code
        type(bind, R.id.edtPhone, "test");
        type(bind, R.id.edtCaptcha, "abc123");
        click(bind, R.id.btnBind);
        waitFor(bind::isFinishing);
        // The bind intent's openId extra holds the id that must now be stored as the test user's
        // thirdId.
        String unionId = toBind.getStringExtra("openId");
        assertEquals(unionId, thirdIdOfTest());
        // Only the result code is handed back; null data is enough for the login screen to finish
        // logged in.
        shadowOf(login).receiveResult(toBind, shadowOf(bind).getResultCode(), null);
        waitFor(login::isFinishing);
        assertTrue(Constants.loginOk);
        assertEquals("test", Constants.userName);
    }

    /**
     * Binding from the account centre must start WeChat and store a thirdId starting with "u".
     */
    @Test
    public void accountCentreBindsWechat() throws Exception {
        assertEquals("com.tencent.mm", bindWechatInAccountCentre("auth-2").getComponent().getPackageName());
        // In the backend's data, a token with a unionid gives a thirdId starting with "u"; the
        // next test's openid-only token gives one starting with "o".
        assertTrue(thirdIdOfTest().startsWith("u"));
    }

    @Test
    public void accountCentreBindsAWechatWhoseTokenHasNoUnionidByItsOpenid() throws Exception {
        bindWechatInAccountCentre("no-unionid-1"); // an app without an open-platform account: the token has only the openid
        assertTrue(thirdIdOfTest().startsWith("o"));
    }

    /** Logs in, binds WeChat from the account centre with WeChat's reply code and waits for "bound"; returns the request to WeChat. */
    private Intent bindWechatInAccountCentre(String code) throws Exception {
        // Logs in as test, opens the account centre and waits for the WeChat status to read
        // unbound before clicking, since a bound row offers unbinding instead. The reply code goes
        // through wechatAuthorises, and the helper returns once the status reads bound.
        installWechat();
        MineActivity mine = passwordLogin("test", "abc123");
        AccountCenterActivity account = follow(mine.findViewById(R.id.btnUserSafe), AccountCenterActivity.class);
        waitFor(() -> text(account, R.id.tvStatusWecat).equals(account.getString(R.string.Account_Center_UnBind)));
        Intent toWechat = started(account.findViewById(R.id.layoutBindWecat));
        wechatAuthorises(code);
        // The status only flips once AccountCenterActivity's handler has received the code and the
        // backend has accepted the binding.
        waitFor(() -> text(account, R.id.tvStatusWecat).equals(account.getString(R.string.Account_Center_Bind)));
        return toWechat;
    }

    /**
     * A reset started from the login screen sets a new password by SMS code. Afterwards the old
     * password is refused and the new one logs in.
     */
    @Test
    public void forgottenPasswordIsSetFromLogin() {
        LoginActivity login = follow(mineTab().findViewById(R.id.tvUserName), LoginActivity.class);
        click(login, R.id.checkloginway);
        type(login, R.id.etUser, "13800000001");
        ModiLoginPwdActivity reset = follow(login.findViewById(R.id.btnForgetPwd), ModiLoginPwdActivity.class);
        // The number typed on the login screen is carried over to the reset screen.
        assertEquals("13800000001", text(reset, R.id.etPhone));
        // btnBottom stays disabled until a code has been requested.
        assertFalse(reset.findViewById(R.id.btnBottom).isEnabled());
        click(reset, R.id.btnVerifyPhone);
        waitFor(() -> reset.findViewById(R.id.btnBottom).isEnabled());
        type(reset, R.id.etInputCaptcha, server.lastSms("13800000001"));
        type(reset, R.id.etPwd, "newpwd99");
        click(reset, R.id.btnBottom);
        waitFor(reset::isFinishing);
        assertEquals(reset.getString(R.string.Account_modify_Success), ShadowToast.getTextOfLatestToast());
        type(login, R.id.etUser, "test");
        type(login, R.id.etPwd, "abc123"); // the old password no longer works
        click(login, R.id.btnLogin);
        waitToast("密码错误");
        type(login, R.id.etPwd, "newpwd99");
        click(login, R.id.btnLogin);
        waitFor(login::isFinishing);
        assertTrue(Constants.loginOk);
    }

    /**
     * Changing the password from the account centre shows the masked mobile and checks code and
     * password format. A valid change brings back a new token, which is also saved.
     */
    @Test
    public void passwordChangeFromAccountCentreChecksFields() {
        loginAsTest();
        AccountCenterActivity account = follow(mineTab().findViewById(R.id.btnUserSafe), AccountCenterActivity.class);
        ModiLoginPwdActivity change = follow(account.findViewById(R.id.layoutLoginPwd), ModiLoginPwdActivity.class);
        // The mobile is shown masked (13800000001 as 138****0001) and cannot be edited here.
        assertEquals("138****0001", text(change, R.id.etPhone));
        assertFalse(change.findViewById(R.id.etPhone).isEnabled());
        click(change, R.id.btnVerifyPhone);
        waitFor(() -> change.findViewById(R.id.btnBottom).isEnabled());
        String code = server.lastSms("13800000001");
        // Each row is code, password, and the expected string resource name: a five-digit code, a
        // three-character password, a password with Chinese characters, then abcdefg with letters
        // only.
        String[][] cases = {{"12345", "abc123", "bind_phone_input_error1"}, {code, "ab1", "Account_enter_new_pwd_error"},
                {code, "abc123中文", "Error_Have_Chinese"}, {code, "abcdefg", "Account_modify_ToSimply"}};
        for (String[] c : cases) {
            type(change, R.id.etInputCaptcha, c[0]);
            type(change, R.id.etPwd, c[1]);
            click(change, R.id.btnBottom);
            assertEquals(c[2], string(c[2]), ShadowToast.getTextOfLatestToast());
        }
        type(change, R.id.etPwd, "newpwd99");
        click(change, R.id.btnBottom);
        waitFor(change::isFinishing);
        assertFalse("tok-u1".equals(Constants.userToken)); // a new token comes back
        // The new token must also be saved under userToken, so a restart keeps it.
        assertEquals(Constants.userToken, prefs().getString("userToken", ""));
    }

    /**
     * Changing the mobile takes two SMS checks, first of the old number and then of the new one.
     * The new number is then cached, saved and shown masked.
     */
    @Test
    public void mobileIsChangedAfterTheOldOneIsChecked() {
        loginAsTest();
        MineActivity mine = mineTab();
        AccountCenterActivity account = follow(mine.findViewById(R.id.btnUserSafe), AccountCenterActivity.class);
        assertEquals("138****0001", text(account, R.id.tvPhoneBind));
        Intent toBind = started(account.findViewById(R.id.layoutBindPhone));
        // type "1" marks a change of an existing number; bindMobileRefusesBadInput gets "0" when
        // none is cached.
        assertEquals("1", toBind.getStringExtra("type"));
        ModiBindMobileActivity bind = launch(ModiBindMobileActivity.class, toBind);
        click(bind, R.id.btnSendCaptcha);
        waitFor(() -> bind.findViewById(R.id.btnBottom).isEnabled());
        type(bind, R.id.etVefiryPhone, server.lastSms("13800000001"));
        click(bind, R.id.btnBottom);
        waitFor(() -> bind.findViewById(R.id.edtPhone).isEnabled()); // old number checked: now the new one
        String mobile = "13700000077";
        // A trailing space is typed on purpose. The code is then looked up for the trimmed number,
        // and Constants must hold it trimmed.
        type(bind, R.id.edtPhone, mobile + " ");
        click(bind, R.id.btnSendCaptcha);
        waitFor(() -> server.lastSms(mobile) != null);
        type(bind, R.id.etVefiryPhone, server.lastSms(mobile));
        click(bind, R.id.btnBottom);
        waitFor(bind::isFinishing);
        assertEquals(mobile, Constants.mobile);
        assertEquals(mobile, prefs().getString("mobile", ""));
        AccountCenterActivity again = follow(mine.findViewById(R.id.btnUserSafe), AccountCenterActivity.class);
        // A newly opened account centre shows the new number masked, 13700000077 as 137****0077.
        assertEquals("137****0077", text(again, R.id.tvPhoneBind));
    }

    /**
     * Binding a first mobile refuses a short number and a short code before any request. The
     * backend refuses a number another account already holds.
     */
    @Test
    public void bindMobileRefusesBadInput() {
        loginAsTest();
        // Emptying the cached mobile makes the account centre treat the account as having none.
        Constants.mobile = "";
        AccountCenterActivity account = follow(mineTab().findViewById(R.id.btnUserSafe), AccountCenterActivity.class);
        Intent toBind = started(account.findViewById(R.id.layoutBindPhone));
        assertEquals("0", toBind.getStringExtra("type"));
        ModiBindMobileActivity bind = launch(ModiBindMobileActivity.class, toBind);
        assertFalse(bind.findViewById(R.id.btnBottom).isEnabled());
        // Seven digits are refused with a toast before any code is requested.
        type(bind, R.id.edtPhone, "1370000");
        click(bind, R.id.btnSendCaptcha);
        assertEquals(bind.getString(R.string.bind_phone_input_error), ShadowToast.getTextOfLatestToast());
        type(bind, R.id.edtPhone, "13800000002"); // another account's number
        click(bind, R.id.btnSendCaptcha);
        waitFor(() -> bind.findViewById(R.id.btnBottom).isEnabled());
        // A three-digit code is refused right after the click.
        type(bind, R.id.etVefiryPhone, "123");
        click(bind, R.id.btnBottom);
        assertEquals(bind.getString(R.string.bind_phone_input_error1), ShadowToast.getTextOfLatestToast());
        type(bind, R.id.etVefiryPhone, server.lastSms("13800000002"));
        click(bind, R.id.btnBottom);
        // The backend refuses the number, and the cached mobile must stay empty.
        waitToast("该手机号已被其他账号绑定");
        assertEquals("", Constants.mobile);
    }

    /**
     * wxuser starts with WeChat bound. Unbinding needs the dialog's confirmation, and afterwards a
     * newly opened account centre also reads unbound. Binding again without WeChat installed only
     * toasts.
     */
    @Test
    public void accountCentreUnbindsWechat() {
        MineActivity mine = passwordLogin("wxuser", "abc123");
        AccountCenterActivity account = follow(mine.findViewById(R.id.btnUserSafe), AccountCenterActivity.class);
        waitFor(() -> text(account, R.id.tvStatusWecat).equals(account.getString(R.string.Account_Center_Bind)));
        click(account, R.id.layoutBindWecat);
        confirm();
        waitToast(account.getString(R.string.Account_Center_UnBindOk));
        assertEquals(account.getString(R.string.Account_Center_UnBind), text(account, R.id.tvStatusWecat));
        AccountCenterActivity again = follow(mine.findViewById(R.id.btnUserSafe), AccountCenterActivity.class);
        waitFor(() -> text(again, R.id.tvStatusWecat).equals(account.getString(R.string.Account_Center_UnBind)));
        click(again, R.id.layoutBindWecat); // binding needs WeChat
        assertEquals(again.getString(R.string.OrderPayNew_WxLoadErr), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The logged-in Mine tab shows each order badge's count, and each row starts its own screen.
     */
    @Test
    public void mineTabShowsOrderCountsAndOpensEachRow() {
        loginAsTest();
        MineActivity mine = mineTab();
        // Waits for the refund badge so that all the counts have arrived.
        waitFor(() -> mine.findViewById(R.id.txtNumRefund).getVisibility() == View.VISIBLE);
        int[] badges = {R.id.txtNumPay, R.id.txtNumSend, R.id.txtNumReceive, R.id.txtNumScore, R.id.txtNumRefund};
        // Expected badge counts for the test user in the backend data, in the order of badges.
        String[] counts = {"1", "1", "2", "1", "7"};
        for (int i = 0; i < badges.length; i++) assertEquals(counts[i], text(mine, badges[i]));
        int[] rows = {R.id.btnAllOrder, R.id.layOrderPay, R.id.layOrderSend, R.id.layOrderReceive, R.id.layOrderScore,
                R.id.btnRefund, R.id.btnMyCollect, R.id.btnUserSafe, R.id.btnMyReceiveAddr, R.id.btnFeedback};
        Class<?>[] screens = {OrderListActivity.class, OrderListActivity.class, OrderListActivity.class, OrderListActivity.class,
                OrderListActivity.class, RefundListActivity.class, FavoriteFragmentActivity.class, AccountCenterActivity.class,
                AddressSelActivity.class, FeedbackActivity.class};
        for (int i = 0; i < rows.length; i++) {
            Intent it = started(mine.findViewById(rows[i]));
            assertEquals(screens[i].getName(), it.getComponent().getClassName());
            // The first five rows open the order list with filter 0 to 4, in row order.
            if (i < 5) assertEquals(i, it.getIntExtra("filter", -1));
        }
        assertEquals(SettingActivity.class.getName(), started(mine.findViewById(R.id.btnLeftButton)).getComponent().getClassName());
    }

    /**
     * When logged out, the name row shows the login prompt and the badges are hidden. Every listed
     * row, customer service included, starts LoginActivity instead of its own screen.
     */
    @Test
    public void mineRowsAskForLoginWhenLoggedOut() {
        MineActivity mine = mineTab();
        assertEquals(mine.getString(R.string.Mine_login), text(mine, R.id.tvUserName));
        assertEquals(View.GONE, mine.findViewById(R.id.txtNumPay).getVisibility());
        int[] rows = {R.id.btnAllOrder, R.id.layOrderPay, R.id.btnRefund, R.id.btnMyCollect, R.id.btnUserSafe,
                R.id.btnMyReceiveAddr, R.id.btnFeedback, R.id.btnMyCustomer};
        for (int row : rows)
            assertEquals(LoginActivity.class.getName(), started(mine.findViewById(row)).getComponent().getClassName());
    }

    /**
     * Clearing the cache, the about screen and logout from the settings screen. Logout starts
     * nothing until confirmed, then returns to MainActivity and clears the login flag, token, push
     * and chat user.
     */
    @Test
    public void settingsClearCacheShowAboutAndLogOutAfterConfirmation() throws Exception {
        MineActivity mine = passwordLogin("test", "abc123");
        waitFor(() -> "test".equals(RongIMClient.getInstance().getCurrentUserId()));
        // A 2048-byte file in the cache dir must show as 2.00KB: 2048 / 1024 = 2, with two
        // decimals.
        try (FileOutputStream out = new FileOutputStream(new File(app().getCacheDir(), "img.cache"))) {
            out.write(new byte[2048]);
        }
        SettingActivity settings = follow(mine.findViewById(R.id.btnLeftButton), SettingActivity.class);
        assertEquals("2.00KB", text(settings, R.id.tvCashFileSize));
        click(settings, R.id.layoutCleanCash);
        confirm();
        waitToast(settings.getString(R.string.More_ClearCache_success));
        // After confirming, the size must read 0B, and a second click only toasts that there is
        // nothing to clear.
        assertEquals("0B", text(settings, R.id.tvCashFileSize));
        click(settings, R.id.layoutCleanCash); // nothing left to clear
        assertEquals(settings.getString(R.string.More_ClearCache_null), ShadowToast.getTextOfLatestToast());

        AboutActivity about = follow(settings.findViewById(R.id.layoutAbout), AboutActivity.class);
        assertEquals("1.0.0", text(about, R.id.txtVer));
        click(about, R.id.layBuild);
        // The build row toasts the channel hint followed by the channel name.
        assertEquals(about.getString(R.string.About_ChannelHint1) + "Tencent", ShadowToast.getTextOfLatestToast());

        click(settings, R.id.btnLogout);
        Intent toMain = nextStarted();
        assertNull(toMain); // only after confirmation
        confirm();
        toMain = nextStarted();
        // Logout returns to MainActivity with flag "1".
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals("1", toMain.getStringExtra("flag"));
        assertFalse(Constants.loginOk);
        assertFalse(prefs().getBoolean("LoginOk", true));
        assertEquals("", prefs().getString("userToken", null));
        assertTrue(JPushInterface.isPushStopped(app()));
        assertNull(RongIMClient.getInstance().getCurrentUserId());
    }

    @Test
    public void updateCheckFindsNoNewerVersion() {
        MineActivity mine = mineTab(); // MainActivity asks at its start too
        SettingActivity settings = follow(mine.findViewById(R.id.btnLeftButton), SettingActivity.class);
        // With the backend's version equal to the app's own, the check toasts that there is no
        // update.
        click(settings, R.id.layoutCheckVersion);
        waitToast(settings.getString(R.string.soft_update_no)); // 1
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown.isShowing()); // no update dialog
        Constants.url = "http://127.0.0.1:1/yyw"; // no server answers
        click(settings, R.id.layoutCheckVersion);
        waitToast(settings.getString(R.string.soft_update_err)); // 2
    }

    @Test
    public void newerVersionIsOfferedAtStartAndDownloaded() throws Exception {
        // One above AppConfig.VERSION_CODE, so the check at start offers an update.
        backendData().getAsJsonObject("appVersion").addProperty("versionCode", AppConfig.VERSION_CODE + 1);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A package left by an earlier update sits at the download path; the test checks that it
        // gets deleted.
        File earlier = new File(Environment.getExternalStorageDirectory(), "Download/yyw_android.apk");
        earlier.getParentFile().mkdirs();
        new FileOutputStream(earlier).close(); // the last update's package is still there
        MainActivity main = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Drains every intent started so far, so the next nextStarted returns only what the
        // confirm click starts.
        while (nextStarted() != null) { }
        confirm(); // 立即更新: installs from this app are allowed first
        Intent allow = nextStarted();
        // Confirming first asks to allow installs from unknown sources; the download is requested
        // only after that returns RESULT_OK.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
        ((ShadowActivity) Shadow.extract(main)).receiveResult(allow, Activity.RESULT_OK, null);
        waitFor(() -> true);
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download request, and it points at the backend's /page/yyw_android.apk.
        assertEquals(1, shadowOf(dm).getRequestCount());
        ShadowDownloadManager.ShadowRequest apk = Shadow.extract(shadowOf(dm).getRequest(0));
        assertTrue(apk.getUri().toString().endsWith("/page/yyw_android.apk"));
        assertFalse(earlier.exists()); // so the new one is saved, and installed, under its name
    }

    @Test
    public void updateOfferedInSettingsDownloadsOnceInstallsAreAllowed() throws Exception {
        backendData().getAsJsonObject("appVersion").addProperty("versionCode", AppConfig.VERSION_CODE + 1);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MineActivity mine = mineTab();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tvNegative).performClick(); // 以后再说 at the start
        SettingActivity settings = follow(mine.findViewById(R.id.btnLeftButton), SettingActivity.class);
        // Remembers the latest dialog before the click, so the wait below can tell the new update
        // offer apart from it.
        Dialog started = ShadowDialog.getLatestDialog();
        click(settings, R.id.layoutCheckVersion);
        waitFor(() -> ShadowDialog.getLatestDialog() != started && ShadowDialog.getLatestDialog().findViewById(R.id.tvNegative) != null
                && ShadowDialog.getLatestDialog().isShowing());
        confirm(); // 立即更新
        Intent allow = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
        shadowOf(settings).receiveResult(allow, Activity.RESULT_OK, null);
        waitFor(() -> true);
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void pushSwitchesAndQuietPeriodAreSaved() {
        loginAsTest();
        SettingActivity settings = follow(mineTab().findViewById(R.id.btnLeftButton), SettingActivity.class);
        SetPushActivity push = follow(settings.findViewById(R.id.laySetPush), SetPushActivity.class);
        ViewGroup list = push.findViewById(R.id.laySwitchList);
        // The backend's push settings give three switches.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("08:00 - 22:00", text(push, R.id.tvPushTime));
        View promo = list.getChildAt(1);
        assertEquals("促销活动", ((TextView) promo.findViewById(R.id.tvPushSwitch)).getText().toString());
        // Promotions starts off; the click turns it on once the backend accepts.
        assertFalse(promo.findViewById(R.id.ivPushSwitch).isSelected());
        promo.findViewById(R.id.layPushSwitch).performClick();
        waitFor(() -> promo.findViewById(R.id.ivPushSwitch).isSelected());
        // The third switch cannot be modified, so its click only shows the hint.
        list.getChildAt(2).findViewById(R.id.layPushSwitch).performClick(); // locked
        assertEquals(push.getString(R.string.SetPush_DiskableModifyHint), ShadowToast.getTextOfLatestToast());

        PushTimeActivity time = follow(push.findViewById(R.id.layTimePeriod), PushTimeActivity.class);
        assertEquals("08:00", text(time, R.id.tvBeginTime));
        click(time, R.id.layBeginTime);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("09:30", text(time, R.id.tvBeginTime));
        // The chat client's quiet hours must cover the time outside the push period. From the end
        // at 22:00 to the new begin at 09:30 is 11 h 30 min, which is 690 minutes.
        String[] quiet = new String[1];
        RongIMClient.getInstance().getNotificationQuietHours(new RongIMClient.GetNotificationQuietHoursCallback() {
            @Override public void onSuccess(String start, int span) { quiet[0] = start + " " + span; }
            @Override public void onError(RongIMClient.ErrorCode code) { }
        });
        assertEquals("22:00:00 690", quiet[0]); // quiet from 22:00 until 09:30
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the upload's loading dialog
        click(time, R.id.layPushSwitch); // all day
        assertEquals("00:00", text(time, R.id.tvBeginTime));
        // All day ends at 23:59 rather than 24:00, and the saved end hour is 23.
        assertEquals("23:59", text(time, R.id.tvEndTime));
        assertEquals(23, prefs().getInt("tmPushEndHour", -1));

        // A reopened push screen must show promotions still on and the all-day period.
        SetPushActivity again = follow(settings.findViewById(R.id.laySetPush), SetPushActivity.class);
        ViewGroup list2 = again.findViewById(R.id.laySwitchList);
        waitFor(() -> list2.getChildCount() == 3);
        assertTrue(list2.getChildAt(1).findViewById(R.id.ivPushSwitch).isSelected());
        assertEquals("00:00 - 23:59", text(again, R.id.tvPushTime));
    }

    @Test
    public void feedbackRefusesEmptyTextThenIsSent() {
        loginAsTest();
        FeedbackActivity feedback = follow(mineTab().findViewById(R.id.btnFeedback), FeedbackActivity.class);
        // Text of spaces only counts as empty.
        type(feedback, R.id.et_content, "   ");
        click(feedback, R.id.commit);
        assertEquals(feedback.getString(R.string.Feedback_ErrHint), ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.et_content, "希望增加夜间模式");
        // The counter shows typed characters out of 500; the sample text has 8.
        assertEquals("8/500", text(feedback, R.id.tvInputNumsHint));
        click(feedback, R.id.commit);
        waitFor(feedback::isFinishing);
        assertEquals("提交反馈成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The customer service row opens WebActivity on the backend's service.html, titled with the
     * service button's string.
     */
    @Test
    public void customerServiceOpensTheBackendsPage() {
        loginAsTest();
        WebActivity web = follow(mineTab().findViewById(R.id.btnMyCustomer), WebActivity.class);
        assertEquals(server.url() + "/page/service.html", web.getIntent().getStringExtra("url"));
        assertEquals(web.getString(R.string.ProductDetail_BtnServiceIm), web.getIntent().getStringExtra("title"));
    }

    /**
     * Looks a string resource up by name, so tables of cases can name the expected toast. An
     * unknown name gives id 0, and getString then throws.
     */
    private static String string(String name) {
        return app().getString(app().getResources().getIdentifier(name, "string", app().getPackageName()));
    }
}
