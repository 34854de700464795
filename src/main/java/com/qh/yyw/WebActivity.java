/*
 * Hosts a WebView screen that loads a URL from the launching intent, by GET or, when a params
 * extra is given, by POST, inside a title bar with back, share, refresh and close buttons. Links
 * the page navigates to pass through shouldOverrideUrlLoading. It URL-decodes each link and offers
 * it first to dispatchAppUrl, which parses Goto-style commands and a popup advert marker, and then
 * to handleWebUrl, which maps known site paths to native screens; the WebView loads a link itself
 * only when both return false. File inputs in the page open a system image chooser, whose result
 * comes back through onActivityResult to whichever WebView callback is stored. A JavaScript bridge
 * named java_obj lets the page report its meta description, which then replaces the title text.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.widget.MyActivity;
import com.qh.yyw.util.DialogAdImage;
import com.qh.yyw.util.ShareDialog2;
import com.braberia.cloud.UserInfoEntity;
import com.braberia.cloud.UserInfoManager;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

/*
 * WebView加载页
 */
public class WebActivity extends MyActivity {

    /**
     * Request code shared by openImageChooser, onActivityResult and handleFileChooserResult;
     * results under any other code are ignored by the upload logic.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 10000;
    private WebView webView;
    /**
     * Callback from the older openFileChooser hooks, which take a single Uri; it is held until the
     * chooser returns and is then cleared so the next chooser can store a fresh one.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Callback from onShowFileChooser on Lollipop and later, which takes an array of Uris or null.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private TextView titleView;
    /**
     * Page title passed to the share dialog; it starts as the intent title and changes whenever
     * onReceivedTitle replaces the bar text.
     */
    private String pageTitle;
    /**
     * When true, onReceivedTitle overwrites the bar with each non-empty page title; when false,
     * page titles only fill an empty bar.
     */
    private boolean pageTitleMode = false; // 是否跟随页面标题
    private ImageView closeButton = null;
    private ProgressBar loadingBar = null; // 加载中进度条
    private ShareDialog2 shareDialog; // 分享功能
    /**
     * Only when this is true do the close button and the back key set RESULT_OK before finishing.
     */
    private boolean needResult = false;
    private String pendingText = "";
    Boolean enabled = true;

    /**
     * Reads title, url, optional POST params, the pageTitle flag and the ad flag from the intent.
     * It then builds the title bar buttons and configures the WebView and both clients. Loading
     * starts only after that, so every callback is attached before the first page event arrives.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Intent me = getIntent();
        String title = me.getStringExtra("title");
        String url = me.getStringExtra("url");
        String params = me.getStringExtra("params"); // POST参数
        // An int extra of 1 turns title following on; a missing extra or any other value leaves it
        // off.
        pageTitleMode = me.getIntExtra("pageTitle", 0) == 1; // 是否跟随网页标题变化
        boolean ad = me.getIntExtra("ad", 0) == 1;

        titleView = showTitle(title);
        pageTitle = title;

        // 后退按钮
        ImageView btnTitleBack = showBackButton();
        // Steps one page back in WebView history when there is one; with no history it finishes
        // without setting a result, unlike the close button and the back key.
        btnTitleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // 如果有上一步，则返回上一步，否则关闭窗口。
                if (webView.canGoBack()) {
                    webView.goBack();
                } else if (!webView.canGoBack()) {
                    finish();
                }
            }
        });


        // 右侧按钮——隐藏
        showCustomMenuTitle((ArrayList) null, (MyActivity.MenuActionListener) null);

        // 分享按钮
        ImageView button_share = (ImageView) this.findViewById(R.id.btnRightButton);
        button_share.setVisibility(View.VISIBLE);
        Drawable drawable = getResources().getDrawable(R.mipmap.icon_red_share);
        button_share.setImageDrawable(drawable);
        // A new ShareDialog2 is built on every tap, so it carries the title and URL of the page
        // shown at that moment, not of the page first loaded.
        button_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDialog = new ShareDialog2(WebActivity.this, getString
                        (R.string.app_name),pageTitle, "", webView.getUrl());

                shareDialog.show();

            }
        });

        //刷新按钮
        ImageView imgRightImage = (ImageView) this.findViewById(R.id.imgRightImage);
        Drawable drawable1 = getResources().getDrawable(R.mipmap.icon_title_web_refresh);
        imgRightImage.setImageDrawable(drawable1);
        imgRightImage.setVisibility(View.VISIBLE);
        // Shows the loading bar before reloading; onPageFinished hides it again.
        imgRightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingBar.setVisibility(View.VISIBLE);
                webView.reload();
            }
        });


        // 关闭按钮
        closeButton = (ImageView) this.findViewById(R.id.btnTitleClose);
        // Hidden at start; onPageFinished shows it only once the WebView has history to go back
        // through.
        closeButton.setVisibility(View.GONE);
        closeButton.setImageResource(R.mipmap.icon_title_web_close);
        // Closes the whole screen in one tap, whatever the WebView history holds.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (needResult) {
                    setResult(RESULT_OK);
                }
                finish();
            }
        });

        // 加载条
        loadingBar = (ProgressBar) this.findViewById(R.id.pbLoadWeb);
        loadingBar.setVisibility(View.VISIBLE);

        // WebView
        webView = (WebView) findViewById(R.id.webView);
        // The name java_obj must match the window.java_obj call injected in onPageFinished, or the
        // description never reaches JsInterface.
        webView.addJavascriptInterface(new JsInterface(), "java_obj");
        WebSettings webSettings = webView.getSettings();

        // Replaces the whole user agent with a fixed string instead of appending to the default,
        // so servers see only this identifier.
        webSettings.setUserAgentString("User-Agent:YYWAPP_Android");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);	// 开启APP缓存。

        // 支持本地存储等。
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, WebView blocks insecure subresources on secure pages by default;
            // compatibility mode lets some of them load. Older versions have no such setting.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }


        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // Returning true tells the WebView that the app handled the link and must not load it;
            // returning false lets the WebView load it in place.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String tempUrl=url;
                try {
                    // URL解码，失败时使用原地址
                    tempUrl= URLDecoder.decode(url,"UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // App commands are tried before site paths, and both handlers see the decoded
                // text, not the raw URL.
                if (!dispatchAppUrl(WebActivity.this, tempUrl)) {
                    return handleWebUrl(WebActivity.this, tempUrl);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                //如果能cangoback，则显示出close按钮
                if(webView.canGoBack()==true){
                    closeButton.setVisibility(View.VISIBLE);
                } else {
                    closeButton.setVisibility(View.GONE);
                }

                // Hides the bar shown in onCreate or by the refresh button.
                loadingBar.setVisibility(View.GONE);

                // 获取HTML的description
                view.loadUrl("javascript:window.java_obj.showDescription(document.querySelector('meta[name=\"description\"]').getAttribute('content'));");

                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }
        });




        // Both the older openFileChooser overloads and onShowFileChooser are supplied because
        // WebView calls different hooks on different Android versions; each stores its callback
        // and opens the same image chooser.
        webView.setWebChromeClient(new WebChromeClient() {
            //选择文件
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                uploadMessage = valueCallback;
                openImageChooser();
            }

            public void openFileChooser(ValueCallback uploadMsg,
                                        String acceptType) {
                uploadMessage = uploadMsg;
                openImageChooser();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                        String acceptType, String capture) {
                uploadMessage = uploadMsg;
                openImageChooser();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams){
                uploadMessageAboveL = filePathCallback;
                openImageChooser();
                // Returning true promises that uploadMessageAboveL will be answered later, which
                // handleFileChooserResult does.
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Example: with pageTitleMode off and the bar showing an intent title, page titles
                // are ignored; with it on, a page title of Cart replaces both the bar text and
                // pageTitle. An empty bar takes whatever title arrives.
                if ((pageTitleMode && title.length() > 0) || titleView.getText().length() <= 0){
                    titleView.setText(title);
                    pageTitle = title;
                }
            }
        });

        // With params present, the page is requested by POST with the params string as its body;
        // otherwise it is requested by GET. dispatchAppUrl uses the POST path to send user fields
        // to site pages.
        if (params != null) {
            byte[] data = EncodingUtils.getBytes(params, "BASE64");
            webView.postUrl(url, data);
        } else {
            webView.loadUrl(url);
            Log.d("WebActivity", url);
        }

        // Ad launches come from the GotoWebUrl command, which sets ad to 1. Each is counted as a
        // WebAd event labelled with the title, or with an empty label when no title was passed.
        if (ad) { // 广告页单独统计
            StatService.onEvent(this, "WebAd", title == null ? "" : title, 1);
        }
    }

    /**
     * Opens a private chat first. It then stores the contact in UserInfoManager, when that
     * singleton exists, and refreshes the chat library's user cache, so the chat screen can show
     * the given name and portrait for this id.
     */
    private void startChatWithUser(String id, String name, String portrait) {
        RongIM.getInstance().startPrivateChat(this, id, name);

        UserInfoEntity userInfoDataBean = new UserInfoEntity();
        userInfoDataBean.setUserId(id);
        userInfoDataBean.setName(name);
        userInfoDataBean.setPortraitUri(portrait);

        if (UserInfoManager.getInstance() != null) {
            UserInfoManager.getInstance().saveUser(userInfoDataBean);
        }

        UserInfo userInfo = new UserInfo(id, name, Uri.parse(portrait));
        RongIM.getInstance().refreshUserInfoCache(userInfo);

    }

    /**
     * JS与android 交互的接口类
     */
    final class JsInterface{
        @JavascriptInterface
        public void showSource(String html){
            Log.d("HTML", html);
        }

        @JavascriptInterface
        public void showDescription(final String des) {
            // Bridge calls arrive on a WebView background thread, so the view update is posted to
            // the UI thread. A non-empty description replaces the shown title, including one set
            // by onReceivedTitle, while pageTitle, which is used for sharing, stays unchanged.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (des.length() > 0) {
                        titleView.setText(des);
                    }
                }
            });
            Log.d("HTML", des);
        }
    }

    /**
     * 按下后退键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 重写这个函数可以避免webview直接结束activity.

        // 如果有上一步，则返回上一步，否则关闭窗口。
        if(webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK){
            // The back key steps through WebView history first; only when none is left does it
            // close the screen, setting RESULT_OK if needResult is on. Returning true marks the
            // key as consumed; every other key returns false so normal handling continues.
            webView.goBack();
            return true;
        } else if (!webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            if (needResult) {
                setResult(RESULT_OK);
            }
            finish();
            return true;
        }
        return false;
    }

    /**
     * Opens a system chooser limited to openable image content; the pick comes back to
     * onActivityResult under FILE_CHOOSER_REQUEST_CODE.
     */
    public void openImageChooser() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "选择文件"),
                FILE_CHOOSER_REQUEST_CODE);
    }

    /**
     * Routes the chooser result to whichever callback is waiting. The newer array callback takes
     * priority and is handled in handleFileChooserResult. Otherwise uploadMessage gets the single
     * Uri, which is null on cancel or when no intent came back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode != FILE_CHOOSER_REQUEST_CODE) {
            return;
        }

        if (null == uploadMessage && null == uploadMessageAboveL) {
            return;
        } else {

            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
                    : intent.getData();
            if (uploadMessageAboveL != null) {
                handleFileChooserResult(requestCode, resultCode, intent);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    /**
     * Builds the Uri array for uploadMessageAboveL once past the guard. The result is null on
     * cancel or missing data, has one entry per ClipData item when several came back, and has a
     * single entry from the data string otherwise. The callback is answered in each of these cases
     * and then cleared; a pending callback left unanswered would block later file inputs in the
     * page.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || uploadMessageAboveL == null)
            return;
        Uri[] results = null;

        /* 版本号Android 5.0以上**/
        if (resultCode == RESULT_OK) {
            if (data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();

                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }

                //若选择单张图片
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }

        //返回处理结果并初始化
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;

    }

    /**
     * Drops everything from the last dot: a.b.jpg gives a.b. A name with no dot, a null or an
     * empty string comes back unchanged.
     */
    private String stripExtension (String str) {
        if (str == null || str.length() <= 0) {
            return str;
        }
        int pos = str.lastIndexOf('.');
        if (pos > -1 && pos < str.length()) {
            return str.substring(0, pos);
        }
        return str;
    }

    /*
     * 处理页面中的Goto类跳转指令
     */
    public static boolean dispatchAppUrl(final Context context, final String url) {
        // Finds command names anywhere in the URL by substring and parses their single-quoted
        // arguments by hand. The first argument is the text after the first (' up to the next
        // quote; later arguments are reached by skipping the comma and opening quote between them.
        // Returns true when the link is consumed and false when handleWebUrl or the WebView should
        // deal with it.
        if (url.length() <= 0) {
            return false;
        }

        Log.i("DealUrl", url);

        // GotoProductDetail('123') opens the product screen with id 123; an empty or unterminated
        // id falls through to the final false.
        if (url.contains("GotoProductDetail")) { // 进入商品详情页
            if (url.indexOf("('") > 0) {
                String str_arg = url.substring(url.indexOf("('") + 2);
                if (str_arg.length() > 0) {
                    if (str_arg.contains("'")) {
                        String id = str_arg.substring(0, str_arg.indexOf("'"));
                        if (id.length() > 0) {
                            Intent intent = new Intent(context, ProductDetailFragmentActivity.class);
                            intent.putExtra("id", id);
                            context.startActivity(intent);
                            return true;
                        }
                    }
                }
            }

        } else if (url.contains("GotoProductList")) { // 进入商品列表页
            // Reads three quoted arguments as category id, title and sort. Trace of
            // GotoProductList('5','Shoes','2'): after (' the text is 5','Shoes','2'), giving
            // categoryId 5; skipping to the next quote leaves Shoes','2'), giving title Shoes; one
            // more skip leaves 2'), giving sort 2.
            String param_str;
            String categoryId = "";
            String title = "";
            if (url.indexOf("('") > 0) {
                param_str = url.substring(url.indexOf("('") + 2);
                if (param_str.length() > 0) {
                    if (param_str.contains("'")) {
                        categoryId = param_str.substring(0, param_str.indexOf("'"));
                        param_str = param_str.substring(param_str.indexOf("'") + 1);
                        if (param_str.length() > 0
                                && param_str.indexOf("'") > 0) {
                            // 常量后面的参数，暂时忽略
                            param_str = param_str.substring(param_str
                                    .indexOf("'") + 1);
                            if (param_str.length() > 0
                                    && param_str.contains("'")) {
                                title = param_str.substring(0,
                                        param_str.indexOf("'"));
                                param_str = param_str.substring(param_str
                                        .indexOf("'") + 1);
                                if (param_str.length() > 0
                                        && param_str.indexOf("'") > 0) {
                                    param_str = param_str.substring(param_str
                                            .indexOf("'") + 1);
                                    if (param_str.length() > 0
                                            && param_str.contains("'")) {
                                        String sort_str = param_str.substring(
                                                0, param_str.indexOf("'"));
                                        // An empty sort argument becomes 0 so that
                                        // Integer.parseInt has a number to read.
                                        if (sort_str.length() <= 0) {
                                            sort_str = "0";
                                        }

                                        // 如果id和key都为空，则为全部商品
                                        if (categoryId.length() <= 0 && title.length() <= 0) {
                                            title = "全部商品";
                                        }

                                        Intent intent = new Intent(context, ProductListActivity.class);
                                        intent.putExtra("title", title);
                                        intent.putExtra("sellerId", "");
                                        intent.putExtra("categoryId", categoryId);
                                        intent.putExtra("inputKey", "");
                                        intent.putExtra("sort", Integer.parseInt(sort_str));
                                        context.startActivity(intent);
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (url.contains("GotoWebUrlWithUser")) { // 网页地址，带用户信息
            // This branch must stay ahead of the GotoWebUrl test, because contains("GotoWebUrl")
            // also matches GotoWebUrlWithUser. Its arguments are 'url','title', parsed the same
            // way as above.
            String param_str;
            String str_url = "";
            String str_title = "";
            if (url.indexOf("('") > 0) {
                param_str = url.substring(url.indexOf("('") + 2);
                if (param_str.length() > 0) {
                    if (param_str.contains("'")) {
                        str_url = param_str.substring(0, param_str.indexOf("'"));
                        param_str = param_str.substring(param_str.indexOf("'") + 1);
                        if (param_str.length() > 0
                                && param_str.indexOf("'") > 0) {
                            param_str = param_str.substring(param_str
                                    .indexOf("'") + 1);
                            if (param_str.length() > 0
                                    && param_str.contains("'")) {
                                str_title = param_str.substring(0,
                                        param_str.indexOf("'"));
                                // An empty url still consumes the link here, unlike in GotoWebUrl,
                                // which returns false in the same case.
                                if (str_url.length() <= 0) // 报错
                                {
                                    return true;
                                }

                                // Without a login the user is sent to LoginActivity, and this code
                                // does not open the target page afterwards.
                                if(!Constants.loginOk)
                                {
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    context.startActivity(intent);
                                }
                                else {
                                    Intent intent = new Intent(context, WebActivity.class);
                                    intent.putExtra("title", str_title);
                                    intent.putExtra("url", str_url);


                                    // User fields are attached only when isSiteUrl accepts the
                                    // target, and the new WebActivity's onCreate sends them as the
                                    // POST body. The second field is an MD5, computed by
                                    // CommonUtils, of the reversed user token.
                                    if (isSiteUrl(str_url)) {
                                        String md5= CommonUtils.md5(CommonUtils.reverseString(Constants.userToken));
                                        intent.putExtra("params", "userId=" + Constants.userName + "&userPwd=" + md5);
                                    }

                                    context.startActivity(intent);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            // Any parse failure in this branch still returns true, so the WebView never loads a
            // GotoWebUrlWithUser link itself.
            return true;
        } else if (url.contains("GotoWebUrl")) { // 网页地址，不带用户信息
            // Same argument layout as above. The new screen gets ad set to 1, so its onCreate
            // records a WebAd statistic. An empty url returns false and the link is then offered
            // to handleWebUrl.
            String param_str;
            String str_url = "";
            String str_title = "";
            if (url.indexOf("('") > 0) {
                param_str = url.substring(url.indexOf("('") + 2);
                if (param_str.length() > 0) {
                    if (param_str.contains("'")) {
                        str_url = param_str.substring(0, param_str.indexOf("'"));

                        param_str = param_str.substring(param_str.indexOf("'") + 1);
                        if (param_str.length() > 0
                                && param_str.indexOf("'") > 0) {
                            param_str = param_str.substring(param_str
                                    .indexOf("'") + 1);
                            if (param_str.length() > 0
                                    && param_str.contains("'")) {
                                str_title = param_str.substring(0,
                                        param_str.indexOf("'"));
                                if (str_url.length() <= 0) // 报错
                                {
                                    return false;
                                }
                                Intent intent = new Intent(context, WebActivity.class);
                                intent.putExtra("title", str_title);
                                intent.putExtra("url", str_url);
                                intent.putExtra("ad", 1);
                                context.startActivity(intent);
                                return true;
                            }
                        }
                    }
                }
            }
        } else if (url.contains("GotoActivity")) { // 进入某个activity页面
            // Maps one quoted screen name to a native activity. Unknown names show the unsupported
            // toast and return false. An exception while starting a screen is logged, and the
            // method then ends with false.
            String act = "";
            if (url.indexOf("('") > 0) {
                String param_str = url.substring(url.indexOf("('") + 2);
                if (param_str.length() > 0 && param_str.contains("'")) {
                    act = param_str.substring(0, param_str.indexOf("'"));

                    if (act.length() > 0) {
                        boolean bRet = true;
                        try {
                            switch (act) {
                                case "orerList":
                                    Intent intent = new Intent(context, OrderListActivity.class);
                                    intent.putExtra("filter", 0);
                                    context.startActivity(intent);
                                    break;

                                case "yesterdayHot":
                                    Intent intentHot = new Intent(context, YesterdayHotActivity.class);
                                    context.startActivity(intentHot);
                                    break;

                                case "weekNew":
                                    Intent intentWeekNews = new Intent(context, WeekNewActivity.class);
                                    context.startActivity(intentWeekNews);
                                    break;

                                case "guessYouLike":
                                    Intent guessYouLikeIntent = new Intent(context, GuessYouLikeActivity.class);
                                    context.startActivity(guessYouLikeIntent);
                                    break;

                                case "favorite":
                                    Intent favoriteIntent = new Intent(context, FavoriteFragmentActivity.class);
                                    context.startActivity(favoriteIntent);
                                    break;

                                case "shoppingCart":
                                    Intent intentShop = new Intent(context, ShoppingCartActivity.class);
                                    //如果是从主页进入购物车1 否则0.隐藏返回主页按钮
                                    intentShop.putExtra("noHome", 1);
                                    context.startActivity(intentShop);
                                    break;

                                default:
                                    Toast.makeText(context, R.string.Home_NoSupportHint, Toast.LENGTH_LONG).show();
                                    bRet = false;
                                    break;
                            }
                            return bRet;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (url.contains("GotoSellerHome")) { // 跳转到厂家首页
            // An empty seller id returns false; otherwise a toast shows the id and the seller home
            // screen opens.
            String sellerId = "";
            if (url.indexOf("('") > 0) {
                String param_str = url.substring(url.indexOf("('") + 2);
                if (param_str.length() > 0 && param_str.contains("'")) {
                    sellerId = param_str.substring(0,
                            param_str.indexOf("'"));
                    if (sellerId.length() <= 0) {
                        return false;
                    }
                    Toast.makeText(context, "厂家首页：" + sellerId, Toast.LENGTH_SHORT).show();
                    Intent sellerIntent = new Intent(context, SellerHomeActivity.class);
                    sellerIntent.putExtra("id", sellerId);
                    context.startActivity(sellerIntent);
                    return true;
                }
            }
        } else if (url.contains("GotoSellerList")) { // 跳转到厂家列表
            // A non-empty quoted id makes the method return true; no screen is started here.
            if (url.indexOf("('") > 0) {
                String param_str = url.substring(url.indexOf("('") + 2);
                if (param_str.length() > 0 && param_str.contains("'")) {
                    String userId = param_str.substring(0,
                            param_str.indexOf("'"));
                    if (userId.length() <= 0) {
                        return false;
                    }
                    return true;
                }
            }
        } else if (url.contains("GotoCloseWindow")) { // 关闭webview页面
            ((Activity) context).finish();
            return true;
        } else if (url.contains("popup2298//")) {//客户端弹窗广告

            // Everything after the popup2298// marker is URL-decoded and parsed as a JSON object
            // with image, id, url and title fields. The advert dialog appears only when id is
            // non-empty and differs from the id stored under adid in the data preferences; this
            // code only reads that key. Missing fields or bad JSON are caught and logged, and the
            // link is consumed either way.
            String j_string = url.substring(url.indexOf("popup2298//") + "popup2298//".length(), url.length());
            try {
                JSONObject jsonObject = new JSONObject(URLDecoder.decode(j_string, "UTF-8"));
                final String imageUrl = jsonObject.getString("image");
                final String imageId = jsonObject.getString("id");
                String adImageIdHistory = context.getSharedPreferences("data", Context.MODE_PRIVATE).getString("adid", "");
                if (!imageId.equals("") && !imageId.equals(adImageIdHistory)) {
                    final String imageClickUrl = jsonObject.getString("url");
                    final String title = jsonObject.getString("title");
                    new DialogAdImage(context, imageUrl, imageId, new DialogAdImage.AdCallback() {
                        @Override
                        public void onClose() {

                        }

                        @Override
                        public boolean canDismiss() {
                            if (!Constants.loginOk) {
                                Intent intent = new Intent(context, LoginActivity.class);
                                context.startActivity(intent);
                            } else {
                                Intent intent = new Intent(context, WebActivity.class);
                                intent.putExtra("title", title);
                                intent.putExtra("url", imageClickUrl);
                                Log.i("tag", "imageClick" + "userId=" + Constants.userName);
                                if (isSiteUrl(imageClickUrl)) {
                                    intent.putExtra("params", "userId=" + Constants.userName + "&userPwd=" + CommonUtils.md5(CommonUtils.reverseString(Constants.userToken)));
                                }
                                context.startActivity(intent);
                                return true;
                            }
                            return false;

                        }
                    });

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;

        } else {//不支持的fun
            // Only an unknown Goto command gets the unsupported toast; plain links return false
            // without a message, so handleWebUrl can inspect them.
            if (url.contains("Goto")) {
                Toast.makeText(context, R.string.Home_NoSupportHint, Toast.LENGTH_LONG).show();
            }
        }

        return false;
    }

    /*
     * 是否为本站 https 网页地址（用户信息只发往加密的页面）
     */
    private static boolean isSiteUrl(String url) {
        // Accepts only an https URL whose host, compared case-insensitively, is the site domain
        // itself or ends with a dot plus that domain. An https shop subdomain passes, an http link
        // to the same host fails, and a host that merely ends in the domain name without the dot
        // fails. A null input, or a URL with no scheme or host, returns false.
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return false;
        }
        scheme = scheme.toLowerCase();
        host = host.toLowerCase();
        return scheme.equals("https")
                && (host.equals("yyw.example") || host.endsWith(".yyw.example"));
    }

    /*
     * Match URL with regular expression
     */
    public static boolean matchesRegex(String url, String regex) {
        // Compiles the pattern on each call and uses matches(), so the whole string must fit the
        // pattern; a match on only part of the path is not enough.
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(url);

        return m.matches();
    }

    /*
     * 处理站内网页地址的跳转
     */
    public static boolean handleWebUrl(Context context, String url) {
        // Maps site URLs to native screens in two passes: first lowercased paths on the mobile
        // host, then host-plus-path patterns that also cover the desktop and shop hosts. Returns
        // true once a screen is started or a link is deliberately swallowed, and false so the
        // WebView loads the page itself.
        Uri uri = Uri.parse(url);
        if (uri.getHost() == null) { // tel:, mailto: and the like have no host
            return false;
        }
        String host = uri.getHost().toLowerCase();
        String path = uri.getPath().toLowerCase();
        url.toLowerCase();

        Log.i("url_address", "host = " + host + "  path = " + path);

        if (host.equals("m.yyw.example")) {
            // Example: for /product/123.html the id is cut out by dropping the 9 characters of
            // /product/ and the 5 of .html, which gives 123.
            if (matchesRegex(path, "/product/(\\d{1,}).html")) {
                Intent intent = new Intent(context, ProductDetailFragmentActivity.class);
                intent.putExtra("id", path.substring(9, path.length() - 5));
                context.startActivity(intent);
                return true;
            } else if (matchesRegex(path, "/newsearch.html")) {
                Intent intent = new Intent(context, SearchActivity.class);
                context.startActivity(intent);
                return true;
            } else if (matchesRegex(path, "/newsearch_(.*?).html")) {
                // 对应搜索结果
                String content = "";
                try {
                    // For /newsearch_shoes.html the keyword is the text between the 11-character
                    // /newsearch_ prefix and .html, URL-decoded. A decode failure leaves the
                    // keyword empty and still opens the list.
                    content = URLDecoder.decode(path.substring(11, path.length() - 5), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(context, ProductListActivity.class);
                intent.putExtra("title", content);
                intent.putExtra("inputKey", content);
                intent.putExtra("categoryId", "0");
                context.startActivity(intent);
                return true;
            } else if (matchesRegex(path, "/newsearch-(\\d{1})_(.*?)_(.*?)_(-1|\\d+)_(.*?)_(.*?)_(\\d+)_(.*?)_(.*?)_(\\d+)_(.*?)_(.*?)_(\\d+)_(.*?).html")) {
                // 对应搜索结果，但是带了一堆参数
                String keyString = "";
                String sortString = "";
                String cat = "";
                // Of the fourteen groups, only the ninth, eleventh and thirteenth are read, as
                // sort name, keyword and category. The loop keeps the last match; since the whole
                // path already matched, there is one.
                String format = "/newsearch-(\\d)_(.*?)_(.*?)_(-1|\\d+)_(.*?)_(.*?)_(\\d+)_(.*?)_(.*?)_(\\d+)_(.*?)_(.*?)_(\\d+)_(.*?).html";
                Pattern p = Pattern.compile(format);
                Matcher m = p.matcher(path);
                while (m.find()) {
                    sortString = m.group(9);
                    keyString = m.group(11);
                    cat = m.group(13);
                }

                int sort = 0;
                // Sort names map to the list screen's numeric codes: hot score 1, price ascending
                // 2, price descending 3, added time 4, sale count 5. Any other name keeps 0.
                switch (sortString) {
                    case "salecount_desc":
                        sort = 5;
                        break;
                    case "price_desc":
                        sort = 3;
                        break;
                    case "price_asc":
                        sort = 2;
                        break;
                    case "hotscore_desc":
                        sort = 1;
                        break;
                    case "addedtime_desc":
                        sort = 4;
                        break;
                }

                try {
                    keyString = URLDecoder.decode(keyString, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(context, ProductListActivity.class);
                intent.putExtra("title", keyString);
                intent.putExtra("inputKey", keyString);
                intent.putExtra("sort", sort);
                intent.putExtra("categoryId", cat);
                context.startActivity(intent);
                return true;
            } else if (matchesRegex(path, "/goodslist.aspx")) { // wap的搜索结果，带参数
                // The query is lowercased and split on & and =; pairs without a value are dropped,
                // and a repeated key keeps its last value. A missing q makes the decode throw,
                // which is caught, so the keyword stays empty; a missing cat passes null as
                // categoryId. An empty query falls through to the second pass.
                String query = uri.getQuery();
                if (query != null && query.length() > 0) {
                    query = query.toLowerCase();
                    String[] params = query.split("&");
                    Map<String,String> map = new HashMap<String, String>();

                    for (int i = 0; i < params.length; i++){
                        String[] arr = params[i].split("=");
                        if (arr.length >= 2) {
                            map.put(arr[0], arr[1]);
                        }
                    }

                    String keyString = "";
                    String cat;
                    try {
                        keyString = URLDecoder.decode(map.get("q"), "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cat = map.get("cat");
                    Intent intent = new Intent(context, ProductListActivity.class);
                    intent.putExtra("title", keyString);
                    intent.putExtra("inputKey", keyString);
                    intent.putExtra("categoryId", cat);
                    context.startActivity(intent);
                    return true;
                }
            } else if (matchesRegex(path, "/facslist.aspx")) { // 带参数
                // The query is parsed but none of it is used; the link is consumed whether or not
                // a query is present.
                String query = uri.getQuery();
                if (query != null && query.length() > 0) {
                    String[] params = query.split("&");
                    Map<String,String> map = new HashMap<String, String>();

                    for (int i = 0; i < params.length; i++){
                        String[] arr = params[i].split("=");
                        if (arr.length >= 2) {
                            map.put(arr[0], arr[1]);
                        }
                    }
                    return true;
                }
                return true;
            } else if (matchesRegex(path, "/shophome(\\d{1,})\\.html")) { // 厂家主页
                // For /shophome42.html the seller id lies between the 9-character /shophome prefix
                // and .html, here 42. A type query value is passed along as an extra, or null when
                // the query lacks it.
                String sellerIdString = path.substring(9, path.length() - 5);
                Intent intent = new Intent(context, SellerHomeActivity.class);
                intent.putExtra("id", sellerIdString);

                // 带参数
                String query = uri.getQuery();
                if (query != null && query.length() > 0) {
                    String[] params = query.split("&");
                    Map<String,String> map = new HashMap<String, String>();

                    for (int i = 0; i < params.length; i++){
                        String[] arr = params[i].split("=");
                        if (arr.length >= 2) {
                            map.put(arr[0], arr[1]);
                        }
                    }
                    String type = map.get("type");
                    intent.putExtra("type", type);
                }

                context.startActivity(intent);
                return true;
            } else if (matchesRegex(path, "/shop(\\d{1,}).html")) { // 厂家主页
                // Shop pages and shop inner pages on the mobile host are consumed without opening
                // a screen.
                return true;
            } else if (matchesRegex(path, "/shop(\\d{1,})_(\\d+)_(\\d+)_(.*?).html")) { // 厂家主页-内连接,某个页面
                Pattern p;
                String formatStr = "/shop(\\d+)_(\\d+)_(\\d+)_(.*?).html";
                p = Pattern.compile(formatStr);
                Matcher m = p.matcher(path);

                return true;
            } else if (matchesRegex(path, "/category_(\\d{1,}).html")) { // 商品列表
                // For /category_7.html the 10-character prefix and .html are removed, leaving 7.
                String category = path.substring(10, path.length() - 5);
                Intent intent = new Intent(context, ProductListActivity.class);
                intent.putExtra("categoryId", category);
                context.startActivity(intent);
                return true;
            }
        }

        // Second pass: the host is joined to the path with no separator, so a product page on a
        // numbered shop host becomes that host followed by /product/55.html. Links on the mobile
        // host that missed every rule above also reach these checks.
        String full = host + path; // 简单的URL，没有多余的参数
        if (matchesRegex(full, "(www|m|shop(\\d{1,})).yyw.example/product/(\\d{1,}).html")) { // 商品详情页
            Intent intent = new Intent(context, ProductDetailFragmentActivity.class);
            intent.putExtra("id", path.substring(9, path.length() - 5));
            context.startActivity(intent);
            return true;
        } else if (matchesRegex(full, "www.yyw.example/category_(0|\\d{6}).html")) { // 商品列表，可能只有分类
            // Only category 0 or a six-digit id on the desktop host matches; title and inputKey
            // are sent empty.
            String category = path.substring(10, path.length() - 5);
            Intent intent = new Intent(context, ProductListActivity.class);
            intent.putExtra("categoryId", category);
            intent.putExtra("title", "");
            intent.putExtra("inputKey", "");
            context.startActivity(intent);
            return true;
        } else if (matchesRegex(full, "www.yyw.example/newsearch-(\\d{1})_(.*?)_(.*?)_(-1|\\d+)_(.*?)_(.*?)_(\\d+)_(.*?)_(.*?)_(\\d+)_(.*?)_(.*?)_(\\d+)_(.*?).html")) {
            // 对应搜索结果，但是带了一堆参数
            String keyString = "";
            // Same extraction as the mobile newsearch rule, applied to host plus path; here the
            // keyword is decoded before the sort name is mapped.
            String sortString = "";
            String cat = "";
            String format = "www.yyw.example/newsearch-(\\d)_(.*?)_(.*?)_(-1|\\d+)_(.*?)_(.*?)_(\\d+)_(.*?)_(.*?)_(\\d+)_(.*?)_(.*?)_(\\d+)_(.*?).html";
            Pattern p = Pattern.compile(format);
            Matcher m = p.matcher(full);
            while (m.find()) {
                sortString = m.group(9);
                keyString = m.group(11);
                cat = m.group(13);
            }

            try {
                keyString = URLDecoder.decode(keyString, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            int sort = 0;
            switch (sortString) {
                case "salecount_desc":
                    sort = 5;
                    break;
                case "price_desc":
                    sort = 3;
                    break;
                case "price_asc":
                    sort = 2;
                    break;
                case "hotscore_desc":
                    sort = 1;
                    break;
                case "addedtime_desc":
                    sort = 4;
                    break;
            }

            Intent intent = new Intent(context, ProductListActivity.class);
            intent.putExtra("categoryId", cat);
            intent.putExtra("title", keyString);
            intent.putExtra("inputKey", keyString);
            intent.putExtra("sort", sort);
            context.startActivity(intent);
            return true;
        } else if (matchesRegex(host, "shop(\\d{1,}).yyw.example")) { // 商家主页
            if (path.equals("/shopproductlist.html")) { // 某一个分类下的商品列表
                host.substring(4, host.length() - 12);
            } else { // 商家首页
                // For a host of shop12 followed by the site domain, removing the 4-character shop
                // prefix and the 12-character suffix leaves 12. The shop product list path is
                // consumed without opening a screen.
                String sellerId = host.substring(4, host.length() - 12);
                Intent intent = new Intent(context, SellerHomeActivity.class);
                intent.putExtra("id", sellerId);
                context.startActivity(intent);
            }
            return true;
        } else if (url.startsWith("http://m.hr.example/Product/")) { // 商品详情页
            url.substring(28, 35);
            return true;
        } else if (url.startsWith("http")) { // 其他网页
            // Any other http or https address returns false and loads in the WebView; the final
            // false also covers remaining schemes that have a host.
            return false;
        }

        return false;
    }
}
