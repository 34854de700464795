/*
 * Offers a bottom sheet for sharing to WeChat friends, WeChat Timeline, QQ, SMS, email or the
 * clipboard. onClick routes each tapped row and then always dismisses the dialog. WeChat and QQ
 * first prefer a QR bitmap set with setQrBitmap, then an image list set with setImageList, then
 * the constructor's title, summary, target URL and image URL. A WeChat webpage share with an image
 * URL downloads the image on a background thread. The handler finishes that request, reading
 * shareScene and the text fields set earlier. The context must be an Activity for QQ, since it is
 * cast.
 */
package com.qh.yyw.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Toast;

import com.qh.utils.CommonUtils;
import com.qh.yyw.R;
import com.qh.yyw.wxapi.HttpClientUtil;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ShareDialog2 extends Dialog implements View.OnClickListener {
    private Context context;
    private View contentView;
    /**
     * One bundle is reused for QQ parameters, so keys from an earlier share on the same dialog
     * stay in it.
     */
    private Bundle shareParams;
    /**
     * Thumbnail edge in pixels: webpage shares scale to 120x120, and QR image shares to twice
     * that, 240x240.
     */
    private static final int THUMB_SIZE = 120;
    private IWXAPI wxApi;
    private String title, summary, imageUrl, targetUrl;
    private Bitmap qrBitmap = null;
    private Tencent tencent = null;
    private List imageList = null;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bitmap bitmap = msg.getData().getParcelable("bitmap");
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = targetUrl;
            WXMediaMessage msgPaper = new WXMediaMessage(webpageObject);
            msgPaper.title = title;
            msgPaper.description = summary;
            // A null bitmap, from a failed download or undecodable data, falls back to the
            // launcher icon, so the request still carries a thumbnail.
            if (bitmap == null)
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE,
                    THUMB_SIZE, true);
            if (thumbBmp != bitmap) // createScaledBitmap returns the bitmap itself when it has that size already
                bitmap.recycle();
            // thumbData is encoded from the scaled copy, which stays valid after the original is
            // recycled.
            msgPaper.thumbData = HttpClientUtil.bitmapToByteArray(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Appending the current time gives each request a different transaction id.
            req.transaction = "webpage" + System.currentTimeMillis();
            req.message = msgPaper;
            // shareScene is 1 only after a Timeline tap; any other value sends to a chat session.
            if (shareScene == 1)
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            else
                req.scene = SendMessageToWX.Req.WXSceneSession;
            wxApi.sendReq(req);
        }
    };
    /**
     * Written in onClick before shareToWeixin and read by every WeChat request, including the
     * delayed one in handler.
     */
    private int shareScene;
    /**
     * Runs on a plain thread started by shareToWeixin. After a successful read or an IOException
     * it sends a message to handler, so an IOException still lets the share proceed with a null
     * bitmap.
     */
    private Runnable imageLoader = new Runnable() {
        @Override
        public void run() {
            Bitmap bitmap = null;
            try {
                URL url = new URL(imageUrl);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Message message = new Message();
            Bundle data = new Bundle();
            data.putParcelable("bitmap", bitmap);
            message.setData(data);
            handler.sendMessage(message);
        }
    };

    @SuppressLint("InflateParams")
    public ShareDialog2(Context context, String title, String summary, String imageUrl, String targetUrl) {
        super(context, R.style.Dialog);
        this.context = context;
        this.title = title;
        this.summary = summary;
        this.imageUrl = imageUrl;
        this.targetUrl = targetUrl;
        // title and imageUrl must not be null: title.length() is called here and imageUrl.length()
        // in shareToWeixin. An empty title is replaced by the app name.
        if (this.title.length() <= 0)
            this.title = this.context.getString(R.string.app_name);
        wxApi = WXAPIFactory.createWXAPI(context, "", false);
        if (tencent == null) {
            tencent = Tencent.createInstance("", this.context.getApplicationContext());
        }
        shareParams = new Bundle();

        contentView = LayoutInflater.from(this.context).inflate(R.layout.dialog_share, null);
        contentView.findViewById(R.id.layoutWeixin).setOnClickListener(this);
        contentView.findViewById(R.id.layoutCopy).setOnClickListener(this);
        contentView.findViewById(R.id.layoutQQ).setOnClickListener(this);
        contentView.findViewById(R.id.layoutSms).setOnClickListener(this);
        contentView.findViewById(R.id.layoutEmail).setOnClickListener(this);
        contentView.findViewById(R.id.layoutWeixinCircle).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_cancel).setOnClickListener(this);
        setContentView(contentView);

        //调整dialog背景大小
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // The window is made as wide as the screen and anchored to the bottom before it is shown.
        p.width = CommonUtils.getScreenWidth(this.context);
        p.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(p);
    }

    /**
     * When this is set, WeChat and QQ share this image instead of the text fields. The bitmap is
     * never recycled here, since the caller may still be displaying it.
     */
    void setQrBitmap(Bitmap bitmap) {
        this.qrBitmap = bitmap;
    }

    /**
     * Used only when no QR bitmap is set; the list is passed as it is to ImageShareHelper.
     */
    public void setImageList(List imageList) {
        this.imageList = imageList;
    }

    @Override
    public void onStart() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_in);
        // The interpolator from the XML animation is replaced with an accelerate-decelerate one
        // before the animation starts.
        Interpolator interpolator = new AccelerateDecelerateInterpolator();
        animation.setInterpolator(interpolator);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        contentView.startAnimation(animation);
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share_cancel:
                dismiss();
                break;
            case R.id.layoutWeixin:
                // The flag passed to shareToWeixin, 1 for friends and 2 for Timeline, only reaches
                // ImageShareHelper; WeChat requests use shareScene instead.
                shareScene = 0;
                shareToWeixin(1);
                break;
            case R.id.layoutWeixinCircle:
                shareScene = 1;
                shareToWeixin(2);
                break;
            case R.id.layoutQQ:
                // QQ takes the QR bitmap as a local image file. Failing that, it uses the image
                // list with flag 3, and otherwise a default link share built from the constructor
                // fields.
                if (qrBitmap != null) {
                    // saveQrCode returns its fixed path even when writing failed, so QQ receives
                    // that path either way.
                    String qrPath = saveQrCode(qrBitmap);
                    shareParams.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
                    shareParams.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, qrPath);
                    shareParams.putString(QQShare.SHARE_TO_QQ_APP_NAME, context.getString(R.string.app_name));
                    shareParams.putInt(QQShare.SHARE_TO_QQ_EXT_INT, 0x00);
                    tencent.shareToQQ((Activity) context, shareParams, new ShareListener());
                } else if (imageList != null) {
                    ImageShareHelper.shareImages(imageList, context, 3);
                } else {
                    shareParams.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
                    shareParams.putString(QQShare.SHARE_TO_QQ_TITLE, title);
                    shareParams.putString(QQShare.SHARE_TO_QQ_SUMMARY, summary);
                    shareParams.putString(QQShare.SHARE_TO_QQ_TARGET_URL, targetUrl);
                    shareParams.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);
                    shareParams.putString(QQShare.SHARE_TO_QQ_APP_NAME, context.getString(R.string.app_name));
                    shareParams.putInt(QQShare.SHARE_TO_QQ_EXT_INT, 0x00);
                    tencent.shareToQQ((Activity) context, shareParams, new ShareListener());
                }
                break;
            case R.id.layoutSms:
                Uri smsToUri = Uri.parse("smsto:");
                Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                // SMS, email and copy all send the same text: summary, then the link hint string,
                // then the target URL.
                intent.putExtra("sms_body", summary + context.getString(R.string.Share_LinkHint) + targetUrl);
                context.startActivity(intent);
                break;
            case R.id.layoutEmail:
                try {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, summary + context.getString(R.string.Share_LinkHint) + targetUrl);
                    context.startActivity(emailIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    CommonUtils.showToast(context, context.getString(R.string.Share_EmailErr));
                }
                break;
            case R.id.layoutCopy:
                // SDK holds the version as a string and is parsed to an int. Below Honeycomb, API
                // 11, the unsupported toast is shown and the break skips the success toast.
                int deviceVersion = Integer.parseInt(Build.VERSION.SDK);
                if (deviceVersion >= Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(summary + context.getString(R.string.Share_LinkHint) + targetUrl);
                } else {
                    CommonUtils.showToast(context, context.getString(R.string.share_unSupport_copy));
                    break;
                }
                CommonUtils.showToast(context, context.getString(R.string.share_copy_ok));
                break;
            default:
                break;
        }
        // Reached after every branch, so the dialog closes even while a WeChat image download is
        // still running.
        dismiss();
    }

    private void shareToWeixin(int flag) {
        // Without WeChat installed, a toast is shown and nothing else happens, before any branch
        // is chosen.
        if (!wxApi.isWXAppInstalled()) {
            CommonUtils.showToast(context, context.getString(R.string.Share_NoInstWxHint));
            return;
        }
        if (qrBitmap != null) {
            WXImageObject imgObj = new WXImageObject(qrBitmap);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
            // The thumbnail is a 240x240 scaled copy, and the original is kept because it is the
            // QR bitmap the caller owns.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(qrBitmap, THUMB_SIZE * 2, THUMB_SIZE * 2, true);
            msg.thumbData = HttpClientUtil.bitmapToByteArray(thumbBmp, true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "img" + System.currentTimeMillis();
            req.message = msg;
            if (shareScene == 1)
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            else
                req.scene = SendMessageToWX.Req.WXSceneSession;
            wxApi.sendReq(req);
        } else if (imageList != null) {
            ImageShareHelper.shareImages(imageList, context, flag);
        } else if (imageUrl.length() > 0) {
            // The download runs off the calling thread, and handler finishes the share later.
            new Thread(imageLoader).start();
        } else {
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = targetUrl;
            WXMediaMessage msgPaper = new WXMediaMessage(webpageObject);
            msgPaper.title = title;
            msgPaper.description = summary;
            // With no image URL, the launcher icon becomes the thumbnail, scaled to 120x120 like a
            // downloaded image.
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE,
                    THUMB_SIZE, true);
            if (thumbBmp != bitmap) // createScaledBitmap returns the bitmap itself when it has that size already
                bitmap.recycle();
            msgPaper.thumbData = HttpClientUtil.bitmapToByteArray(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "webpage" + System.currentTimeMillis();
            req.message = msgPaper;
            if (shareScene == 1)
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            else
                req.scene = SendMessageToWX.Req.WXSceneSession;
            wxApi.sendReq(req);
        }
    }

    private String saveQrCode(Bitmap bitmap) {
        FileOutputStream fos = null;
        // The file name is fixed, so each QQ share overwrites the previous QR image. The yyw/cache
        // directory must already exist for the stream to open, and a write error only prints its
        // trace.
        final String qrPath = Environment.getExternalStorageDirectory() + "/yyw/cache/QRCode.png";
        try {
            fos = new FileOutputStream(qrPath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally, whether compress succeeded or threw.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return qrPath;
    }

    /**
     * 自定义监听器实现IUiListener接口后，需要实现的3个方法:
     * onComplete完成 onError错误 onCancel取消
     */
    private class ShareListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            CommonUtils.showToast(context, context.getResources().getString(
                    R.string.Share_WxOkHint));
        }

        @Override
        public void onError(UiError e) {
            CommonUtils.showToast(context, context.getResources().getString(
                    R.string.Share_WxErrorHint));
            // An error shows both the hint toast and the UiError text in a long toast.
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
            CommonUtils.showToast(context, context.getResources().getString(
                    R.string.Share_WxCancelHint));
        }
    }
}
