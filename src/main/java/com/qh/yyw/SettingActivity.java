/*
 * Settings screen that routes taps on its rows to version checking, the about page, push settings,
 * cache clearing and logout. Shared state lives in the global Constants fields: loginOk decides
 * whether the logout button is shown and whether push settings open directly or go through
 * LoginActivity first. Cache clearing runs on a worker thread and reports back through the
 * main-thread handler, which recalculates the size label. A version check keeps its
 * CheckSoftUpdate in appUpdate so that onActivityResult can start the download once installs are
 * allowed. Logout wipes the user globals and their stored copies, returns to MainActivity and
 * stops the push and chat sessions.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.qh.common.Constants;
import com.qh.utils.CacheUtils;
import com.qh.utils.CheckSoftUpdate;
import com.qh.utils.CommonUtils;
import com.qh.widget.MyActivity;
import com.qh.yyw.util.DialogCustomProgress;
import com.qh.yyw.util.MyAlertDialog;

import io.rong.imkit.RongIM;

public class SettingActivity extends MyActivity
        implements View.OnClickListener {

    /**
     * Created lazily on a version check and set back to null when the check reports, so a later
     * check builds a fresh dialog.
     */
    private DialogCustomProgress progressDialog;

    /**
     * Text form of the cache size from CacheUtils, refreshed on create and after each clear.
     */
    private String cacheSize;
    private TextView cacheSizeView;
    /**
     * Kept from the latest version check; onActivityResult uses it to start the download after the
     * install permission comes back.
     */
    private CheckSoftUpdate appUpdate;

    /**
     * Request code for LoginActivity when push settings are tapped while logged out.
     */
    private static final int LOGIN_REQUEST_CODE = 101;//登录
    /**
     * Message code posted by the cache-clearing worker thread to the handler.
     */
    private static final int CLEAR_CACHE_MSG = 100;//清除缓存

    /**
     * Created on the main thread with the no-argument constructor, so it is bound to the main
     * looper and its handleMessage may touch views even though the message is sent from the worker
     * thread.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CLEAR_CACHE_MSG:
                    // The size is measured again instead of being set to zero, so anything left
                    // behind still shows.
                    cacheSize = CacheUtils.getCacheSizeText(SettingActivity.this);
                    cacheSizeView.setText(cacheSize);
                    CommonUtils.showToast(SettingActivity.this, getResources().getString(R.string.More_ClearCache_success));
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        showBackTitle(R.string.Title_Setting);
        TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
        findViewById(R.id.layoutCheckVersion).setOnClickListener(this);
        findViewById(R.id.layoutAbout).setOnClickListener(this);
        findViewById(R.id.btnLogout).setOnClickListener(this);
        findViewById(R.id.laySetPush).setOnClickListener(this);
        findViewById(R.id.layoutCleanCash).setOnClickListener(this);
        // Only hides; onResume shows the button again once a login has happened while this screen
        // was away.
        if (!Constants.loginOk) {
            findViewById(R.id.btnLogout).setVisibility(View.GONE);
        }
        PackageManager pm = getPackageManager();
        PackageInfo packInfo;
        try {
            packInfo = pm.getPackageInfo(getPackageName(), 0);
            // For versionName 2.1 and versionCode 15 this shows V2.1 build15; if the package
            // lookup fails the layout's text is left as it is.
            tvVersion.setText("V" + packInfo.versionName + " build" + packInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        cacheSizeView = (TextView) findViewById(R.id.tvCashFileSize);
        cacheSize = CacheUtils.getCacheSizeText(this);
        cacheSizeView.setText(cacheSize);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Never hides the button, so it only covers logging in elsewhere and coming back to this
        // screen.
        if (Constants.loginOk) {
            findViewById(R.id.btnLogout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutCheckVersion:
                // Reuses a dialog that is still around, otherwise builds one; the callback below
                // dismisses it and clears the field.
                if (progressDialog == null)
                    progressDialog = DialogCustomProgress.create(this);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setLoadHint("");
                progressDialog.show();
                appUpdate = new CheckSoftUpdate(this);
                appUpdate.checkUpdate(new CheckSoftUpdate.UpdateCallback() {
                    @Override
                    public void onResult(int returnCode) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        // Only codes 1 and 2 give a toast here; any other code closes the dialog
                        // without a message.
                        if (returnCode == 1)   //1:不需要更新
                            CommonUtils.showToast(SettingActivity.this, getString(R.string.soft_update_no));
                        if (returnCode == 2)   //2:检查更新出错
                            CommonUtils.showToast(SettingActivity.this, getString(R.string.soft_update_err));
                    }
                });
                break;
            case R.id.layoutAbout:
                CommonUtils.startActivity(this, AboutActivity.class);
                break;
            case R.id.btnLogout:
                // Nothing changes until the user confirms; the negative button passes no listener
                // and just closes the dialog.
                new MyAlertDialog.Builder(this).setTitle("")
                        .setMessage(getString(R.string.Mine_LogoutHint))
                        .setPositiveButton(getString(R.string.Alert_Ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // In-memory login globals are reset first, and the same empty
                                // values are then written under the matching keys of the data
                                // preferences so the stored login is cleared too.
                                Constants.loginOk = false;
                                Constants.userName = "";
                                Constants.userToken = "";
                                Constants.dispName = "";
                                Constants.imageUrl = "";
                                Constants.mobile = "";
                                SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("UserName", Constants.userName);
                                editor.putString("userToken", Constants.userToken);
                                editor.putBoolean("LoginOk", Constants.loginOk);
                                editor.putString("dispName", Constants.dispName);
                                editor.putString("image", Constants.imageUrl);
                                editor.putString("mobile", Constants.mobile);
                                // apply writes asynchronously, so the code below does not wait for
                                // the disk.
                                editor.apply();//提交数据存入到xml文件中

                                // Reports the logout to whichever screen started this one for a
                                // result.
                                setResult(RESULT_OK);
                                MainActivity.refreshCartCount();
                                Intent intentMain = new Intent(SettingActivity.this, MainActivity.class);
                                // CLEAR_TOP brings the existing MainActivity to the front and
                                // removes the screens above it, including this one.
                                intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intentMain.putExtra("flag", "1");//传递参数
                                startActivity(intentMain);
                                finish();
                                // Push delivery and the RongIM session are stopped after
                                // navigation has been started; when there is no RongIM instance
                                // only its logout call is skipped.
                                JPushInterface.stopPush(getApplicationContext());
                                if (RongIM.getInstance() != null)
                                    RongIM.getInstance().logout();

                            }
                        })
                        .setNegativeButtonText(getString(R.string.Alert_Cancel), null)
                        .show();
                break;
            case R.id.laySetPush:
                // A logged-out user goes to LoginActivity first; onActivityResult opens push
                // settings after a successful login, and return skips the direct start below.
                if (!Constants.loginOk) {
                    Intent it = new Intent(this, LoginActivity.class);
                    startActivityForResult(it, LOGIN_REQUEST_CODE);
                    return;
                }
                CommonUtils.startActivity(this, SetPushActivity.class);
                break;
            case R.id.layoutCleanCash:
                // A size of zero only shows a toast, with nothing to confirm.
                if (CacheUtils.getCacheSize(SettingActivity.this) == 0) {
                    CommonUtils.showToast(SettingActivity.this, getString(R.string.More_ClearCache_null));
                } else {
                    new MyAlertDialog.Builder(SettingActivity.this)
                            .setTitle(getResources().getString(R.string.Alert_Question))
                            .setMessage(getResources().getString(R.string.More_ClearCache_alertInfo))
                            .setPositiveButton(getResources().getString(R.string.Alert_Ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, final int which) {
                                            // Clearing files runs off the main thread; the message
                                            // to the handler then updates the label and shows the
                                            // success toast on the main thread.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    CacheUtils.clearAllCache(SettingActivity.this);
                                                    handler.sendEmptyMessage(CLEAR_CACHE_MSG);
                                                }
                                            }).start();
                                        }
                                    })
                            .setNegativeButtonText(getString(R.string.Alert_Cancel), null)
                            .setCancelable(true)
                            .show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Completes a push-settings tap made while logged out, but only if login reported
        // RESULT_OK.
        if (resultCode == RESULT_OK && requestCode == LOGIN_REQUEST_CODE) {
            CommonUtils.startActivity(this, SetPushActivity.class);
        }
        // Installs from the app allowed: the update downloads.
        if (resultCode == RESULT_OK && requestCode == CheckSoftUpdate.REQUEST_INSTALL_PERMISSION) {
            appUpdate.startDownload();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
