/*
 * Launch screen that records how the app was opened, secures the external-storage write
 * permission, then fades in its layout and hands over to MainActivity. A msgSystem extra of 1 and
 * the id query parameter of a launching URI are stored in fields and forwarded as extras when the
 * fade ends. Without the permission it asks under request code 100, and onRequestPermissionsResult
 * either continues, asks again through a dialog, or sends the user to the app's system settings
 * and exits. MainActivity starts only after the animation ends, and this activity then finishes.
 */
package com.qh.yyw;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.qh.yyw.util.MyAlertDialog;

public class SplashActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    private LinearLayout splashLayout;
    /**
     * True only when the launching intent carried msgSystem equal to 1; a missing extra defaults
     * to 0.
     */
    private boolean fromSystemMessage = false;
    /**
     * id query parameter of the launch URI, for example 25 for a URI ending in ?id=25; stays null
     * when the app was started without data.
     */
    private String productId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Intent intent = getIntent();
        int msgSystem = intent.getIntExtra("msgSystem", 0);
        fromSystemMessage = msgSystem == 1;
        //取出URL参数
        Uri uriData = intent.getData();
        if (uriData != null) {
            //取得参数值
            productId = uriData.getQueryParameter("id");
            //输出参数值
            String scheme = uriData.getScheme();
            String host = uriData.getHost();
            // getPort returns -1 when the URI has no port, so the log then shows -1.
            String port = "" + uriData.getPort();
            String path = uriData.getPath();
            String query = uriData.getQuery();
            Log.d("TEST", "id=" + productId + "/n" +
                    "scheme" + scheme + "/n" + "hosthost" + host + "/n" + "port" +
                    port + "/n" + "path" + path + "/n" + "query" + query);
        }
        // Must be looked up before either branch below, because the animation is played on this
        // layout.
        splashLayout = findViewById(R.id.laySplash);
        //判断是否需要向用户询问敏感权限
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        } else {
            // Permission already held, so the fade starts at once without a prompt.
            onPermissionGranted((productId != null) && (productId.length() > 0));
        }
    }

    /**
     * Only plays the animation; the move to MainActivity happens when the fade ends.
     */
    private void onPermissionGranted(boolean openWeb) {
        playSplashAnimation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Matches the request code used in onCreate and in the rationale dialog.
            case 100:
                // Empty arrays come back when the request is interrupted; nothing is done then and
                // the splash stays on screen.
                if (permissions.length == 0 || grantResults.length == 0) {
                    break;
                }
                // Read before the branch; after a denial, false means the system will no longer
                // show the prompt, as after a do-not-ask-again choice.
                boolean shouldShowRationale =
                        ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                // 0 is PERMISSION_GRANTED; false is passed here whatever productId holds, and the
                // id is still forwarded when the fade ends.
                if (grantResults[0] == 0) {
                    //拿到了权限
                    onPermissionGranted(false);
                } else {
                    //被拒绝了，看看有没有禁止询问
                    if (shouldShowRationale) {
                        //没有，再次弹出窗口
                        new MyAlertDialog.Builder(this)
                                .setTitle(getString(R.string.Alert_Question))
                                .setMessage("检测到APP权限不够，请前往开启手机读取存储功能（缓存功能）！")
                                .setPositiveButton("开启权限", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Asks again with the same code, so the answer returns to
                                        // this method; the dialog cannot be cancelled, so the user
                                        // must take this path.
                                        ActivityCompat.requestPermissions(SplashActivity.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        //被禁止了，只好提示用户去开启了
                        new MyAlertDialog.Builder(this)
                                .setTitle(getString(R.string.Alert_Question))
                                .setMessage("检测到APP权限不够，请前往开启手机读取存储功能（缓存功能）！")
                                .setPositiveButton("开启权限", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent();
                                        // Opens this app's details page in system settings and
                                        // ends the process right after, so the app starts from
                                        // scratch once the user comes back.
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                                        startActivity(intent);
                                        System.exit(0);
                                    }
                                })
                                .setNegativeButtonText("退出程序", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        System.exit(0);
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                }
                break;
        }
    }

    /**
     * 播放启动页面动画
     */
    private void playSplashAnimation() {
        // Fades the layout from fully transparent to opaque over one second; fillAfter keeps it
        // opaque once the fade ends.
        AlphaAnimation aa = new AlphaAnimation(0, 1);
        aa.setDuration(1000);
        aa.setFillAfter(true);
        aa.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                if (fromSystemMessage)
                    intent.putExtra("msgSystem", 1);
                // Put even when productId is null, in which case MainActivity receives a null
                // extra.
                intent.putExtra("webProductId", productId);
                startActivity(intent);
                // Finishing removes the splash from the back stack, so pressing back in
                // MainActivity does not return here.
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        splashLayout.startAnimation(aa);
    }
}
