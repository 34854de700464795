/*
 * Shows a product's HTML description in a WebView and opens any tapped image full size. The host
 * supplies the HTML through setHtmlContent, and can also supply a ScrollViewContainer, which takes
 * effect only if set before the view is created. loadData wraps the HTML in a page whose style
 * stretches images to full width, then loads it. When a page finishes, injected JavaScript gives
 * every img an onclick that calls the imagelistner bridge, which starts DisplayAlbumActivity with
 * that single image. Leaving the page through a link removes the bridge.
 */
package com.qh.yyw.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.qh.widget.BaseFragment;
import com.qh.widget.ScrollViewContainer;
import com.qh.yyw.DisplayAlbumActivity;
import com.qh.yyw.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品介绍页Fragment，
 * fragment_product_detail_intro
 */
public class ProductDetailIntroFragment extends BaseFragment {

    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Holds the raw description before loadData, which replaces it with the full wrapped page.
     */
    private String htmlContent;
    /**
     * Given the WebView in onCreateView only if set before then; set later, it is never linked.
     */
    private ScrollViewContainer scrollContainer;

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility", "AddJavascriptInterface"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_product_detail_intro,
                null);

        // 商品介绍
        this.webView = (WebView) rootView.findViewById(R.id.webDetail);
        this.webView.setScrollBarStyle(0); // 滚动条风格，为0指滚动条不占用空间，直接覆盖在网页上
        WebSettings settings = this.webView.getSettings();
        String userAgent = settings.getUserAgentString();
        // Appends YYWAPP_Android straight onto the default user agent, with no separator.
        settings.setUserAgentString(userAgent + "YYWAPP_Android");//自定义
        this.webView.getSettings().setDefaultTextEncodingName("utf-8");
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        this.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        this.webView.getSettings().setJavaScriptEnabled(true); // 启用js
        this.webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Overrides the LOAD_DEFAULT set above, since the last call wins, so cached content is
        // used when present.
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 优先使用缓存
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true); 			//开启 database storage API 功能
        this.webView.getSettings().setAppCacheEnabled(true); 			//开启 Application Caches 功能
        this.webView.getSettings().setBlockNetworkImage(false);
        this.webView.getSettings().setLoadsImagesAutomatically(true);
        // webview插件模式（用于支持flash插件）
        this.webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
        // 图片点击的接口绑定
        this.webView.addJavascriptInterface(new ImageJsInterface(getActivity()), "imagelistner");
        // The client injects the image-click script after every page load and hides the progress
        // bar at that point.
        this.webView.setWebViewClient(new DetailWebViewClient()); // 点击WebView的链接仍然在本WebView里跳转。
        if (this.scrollContainer != null) {
            this.scrollContainer.setWebView(this.webView);
        }
        this.progressBar = (ProgressBar) rootView
                .findViewById(R.id.pbLoadWeb);
        // The bar stays visible from creation until the first page finishes.
        this.progressBar.setVisibility(View.VISIBLE);

        return rootView;
    }

    public void setHtmlContent(String data) {
        this.htmlContent = data;
    }

    public void setScrollContainer(ScrollViewContainer scrollView) {
        this.scrollContainer = scrollView;
    }

    @Override
    public void loadData() {
        // Wraps the stored HTML in a goodsPic div, with CSS that removes body margins and sets
        // images to full width, and stores the whole page back into htmlContent.
        htmlContent = "<html xmlns=\"http://www.w3.org/1999/xhtml\">"
                + "<head>" +
                "\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\">" +
                "\t<style type=\"text/css\">" +
                "\t\tbody,p{margin:0;}" +
                "\t\t.goodsPic img{width:100%;margin:0 auto;}" +
                "\t</style>" +
                "</head>" +
                "<body>" +
                "\t<div class=\"goodsPic\">" + htmlContent  +"\t</div>" +
                "</body>" +
                "</html>";

        // Registers the bridge again, since shouldOverrideUrlLoading may have removed it after a
        // link was followed; with a null base URL the document loads as about:blank.
        this.webView.addJavascriptInterface(new ImageJsInterface(getActivity()), "imagelistner");
        this.webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
    }

    public void scrollToTop() {
        if (this.webView != null) {
            // Scrolls the WebView itself; before onCreateView there is no WebView, and nothing
            // happens.
            this.webView.setScrollY(0);
        }
    }

    // 注入JS代码实现 WebView图片点击效果
    private void injectImageClickListener() {
        // Runs after each page finishes, so images present at that point get the handler; each
        // click passes the image's src to openImage.
        this.webView.loadUrl("javascript:(function(){var objs = document.getElementsByTagName(\"img\"); for(var i=0;i<objs.length;i++)  {    objs[i].onclick=function()      {          window.imagelistner.openImage(this.src);      }  }})()");
    }

    public class ImageJsInterface {
        private Context context;

        ImageJsInterface(Context ctx) {
            context = ctx;
        }

        /**
         * JavaScript calls this on the WebView's bridge thread, not the main thread; it only
         * builds an intent with a one-entry album, in the same image-keyed map shape, opened at
         * index 0.
         */
        @JavascriptInterface
        public void openImage(String imageUrl) {
            List<Map<String, String>> tempList = new ArrayList<> ();
            Map<String, String> imageMap = new HashMap<> ();
            imageMap.put("image", imageUrl);
            tempList.add(imageMap);

            Intent intent = new Intent(getActivity(),
                    DisplayAlbumActivity.class);
            intent.putExtra("pos", 0);
            intent.putExtra("AlbumData", (Serializable) tempList);
            context.startActivity(intent);
        }

    }

    private class DetailWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 跳转到其他页面时不再提供图片点击接口
            view.removeJavascriptInterface("imagelistner");
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            injectImageClickListener(); // 注入JS，实现图片点击显示大图
            // Hides the bar after the first finished load; onPageStarted does not show it again
            // for later navigations.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
