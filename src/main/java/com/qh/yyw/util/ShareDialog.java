/*
 * Builds a product share card (picture, title, price and a QR code of the link) in a bottom
 * dialog, and offers to save it or share it to WeChat or to any app that accepts an image. Every
 * save or share path first calls savePicture. savePicture renders the card view into a JPEG at
 * savePath and copies the title and share text to the clipboard. Sharing only proceeds when that
 * write succeeds. updatePicViews and adjustLayout keep the picture area and window size in step
 * with singlePicMode and the number of pictures. They run again each time the change-picture label
 * is tapped.
 */
package com.qh.yyw.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.utils.CommonUtils;
import com.qh.utils.GlideUtils;
import com.qh.utils.QrCodeGenerator;
import com.qh.yyw.R;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 商品分享
 */
public class ShareDialog extends Dialog {
    private Context context;
    private View contentView;
    /**
     * fileName is the product id, so each product overwrites its own image file; savePath must
     * match the path savePicture writes.
     */
    private String fileName, savePath, title, shareText;
    private List<Map<String, String>> picList;
    /**
     * When true, the four-picture grid is shown and the single picture hidden; when false, the
     * reverse.
     */
    private boolean singlePicMode = false;
    private TextView changePicText;
    private IWXAPI wxApi;

    @SuppressLint("InflateParams")
    public ShareDialog(Context context, String productId, String title, String price, String link, String text, List<Map<String, String>> picList) {
        super(context, R.style.Dialog);
        this.context = context;
        this.fileName = productId;
        this.title = title;
        this.shareText = text;
        this.picList = picList;
        // Built from the same directory and name that savePicture writes to, so the more-apps
        // share can attach the file just saved.
        this.savePath = Environment.getExternalStorageDirectory() + "//DCIM//yyw//" + fileName + ".jpg";

        contentView = LayoutInflater.from(this.context).inflate(R.layout.dialog_product_share, null);
        changePicText = (TextView) contentView.findViewById(R.id.tvChangePic);
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
        setContentView(contentView);

        this.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        contentView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Needs changePicText and picList to be assigned above, since it reads both.
        updatePicViews();

        TextView tvProductTitle = (TextView) contentView.findViewById(R.id.tvProductTitle);
        tvProductTitle.setText(this.title);

        TextView tvProductTag = (TextView) contentView.findViewById(R.id.tvProductPrice);
        tvProductTag.setText(price);

        Bitmap qrCode = QrCodeGenerator.createQrCode(link); // 生成二维码
        ImageView ivProductCode = (ImageView) contentView.findViewById(R.id.ivProductCode);
        ivProductCode.setImageBitmap(qrCode);

        // 点击更换图片按钮
        contentView.findViewById(R.id.tvChangePic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                singlePicMode = !singlePicMode;
                updatePicViews();
            }
        });

        contentView.findViewById(R.id.laySavePic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePicture(true);
            }
        });

        contentView.findViewById(R.id.layWxFriend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving without the toast still copies the caption to the clipboard; a failed
                // write returns early and skips the share.
                if (!savePicture(false)) {
                    return;
                }
                // The two WeChat buttons differ only in the scene value, 1 or 2, passed through to
                // ImageShareHelper.
                shareToWeChat(1);
            }
        });

        contentView.findViewById(R.id.layWxRange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!savePicture(false)) {
                    return;
                }
                shareToWeChat(2);
            }
        });

        contentView.findViewById(R.id.layMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!savePicture(false)) {
                    return;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                // The Uri points at savePath, which savePicture has just rewritten.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(savePath)));
                context.startActivity(Intent.createChooser(shareIntent, "分享"));
            }
        });
    }

    @Override
    protected void onStart() {
        Animation bottomIn = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_in); // 从底部弹出
        bottomIn.setInterpolator(new AccelerateDecelerateInterpolator()); // 使先加速后减速
        contentView.startAnimation(bottomIn);
        super.onStart();
    }

    /**
     * Returns false when the picture could not be written; nothing is shown or copied then.
     */
    private boolean savePicture(boolean isShow) {
        LinearLayout layProduct = (LinearLayout) contentView.findViewById(R.id.layProductInfor);
        // The card is captured at its current on-screen size, so it must already be laid out;
        // createBitmap rejects a zero width or height.
        Bitmap bmp = Bitmap.createBitmap(layProduct.getWidth(), layProduct.getHeight(), Bitmap.Config.ARGB_8888);
        layProduct.draw(new Canvas(bmp));

        //保存文件
        File myCaptureFile = new File(Environment.getExternalStorageDirectory() + "//DCIM//yyw//", fileName + ".jpg");
        File file = new File(myCaptureFile.getParent());
        if (!file.exists()) {
            file.mkdirs();
        }
        if (myCaptureFile.exists()) {
            myCaptureFile.delete();
        }
        FileOutputStream fos;
        boolean saved = false;
        // Write failures are logged and the partial file removed; the toast and clipboard copy
        // below are then skipped.
        try {
            fos = new FileOutputStream(myCaptureFile);
            try {
                // Writes a JPEG at quality 85, and finally closes the stream. saved only becomes
                // true when compress, flush and close all complete without an exception.
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            saved = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!saved) {
            myCaptureFile.delete();
            return false;
        }

        if (isShow) { // 是否提示分享图片保存的文件夹
            // The toast appends the folder, not the file name, because file is the parent
            // directory.
            Toast.makeText(context, context.getString(R.string.ProductDetail_SavePicOkHint) + file, Toast.LENGTH_SHORT).show();
        }

        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Runs on every successful save, share paths included, so the title and text are ready to
        // paste next to the shared image.
        ClipData clip = ClipData.newPlainText("text", this.title + "\n" + this.shareText);
        cmb.setPrimaryClip(clip);
        return true;
    }

    /**
     * 更新图片视图
     */
    private void updatePicViews() {
        // The label shows the single-picture hint while singlePicMode is true, and the
        // four-picture hint otherwise.
        changePicText.setText(singlePicMode ? context.getString(R.string.ProductDetail_ShareSinglePicHint) : context.getString(R.string.ProductDetail_ShareFourPicHint));
        // The toggle row is only visible with at least four pictures; adjustLayout adds its height
        // under the same condition.
        contentView.findViewById(R.id.layChangePicNums).setVisibility(picList.size() >= 4 ? View.VISIBLE : View.GONE);

        contentView.findViewById(R.id.ivProductPic).setVisibility(singlePicMode ? View.GONE : View.VISIBLE);
        contentView.findViewById(R.id.layFourPic).setVisibility(singlePicMode ? View.VISIBLE : View.GONE);
        // The grid loads the first four images only when at least four exist. Otherwise the first
        // image goes into the single view, and an empty list loads nothing.
        if (picList.size() >= 4 && singlePicMode) { // 有四张图时加载四图布局
            GlideUtils.loadImage(context, picList.get(0).get("image"), (ImageView) contentView.findViewById(R.id.ivProductPic1));
            GlideUtils.loadImage(context, picList.get(1).get("image"), (ImageView) contentView.findViewById(R.id.ivProductPic2));
            GlideUtils.loadImage(context, picList.get(2).get("image"), (ImageView) contentView.findViewById(R.id.ivProductPic3));
            GlideUtils.loadImage(context, picList.get(3).get("image"), (ImageView) contentView.findViewById(R.id.ivProductPic4));
        } else if (picList.size() > 0) {
            GlideUtils.loadImage(context, picList.get(0).get("image"), (ImageView) contentView.findViewById(R.id.ivProductPic));
        }
        adjustLayout();
    }

    /**
     * 调整布局大小
     */
    private void adjustLayout() {
        // Window height is the fixed 280 dp part, plus 34 dp when the toggle row shows, plus a
        // picture area of screen width minus 88 dp. Take a 1080-pixel screen where 88, 280 and 34
        // dp convert to 264, 840 and 102 pixels, with four pictures: the picture area is 816 and
        // the window is 840 + 102 + 816 = 1758 pixels tall.
        int width = CommonUtils.getScreenWidth(context);
        int tempHeight = CommonUtils.dpToPx(context, 280.0); // 需要设置固定内容的高度 单位dp
        int height = (picList.size() >= 4) ? tempHeight + CommonUtils.dpToPx(context, 34.0) : tempHeight; // 固定内容高度
        int picHeight = width - CommonUtils.dpToPx(context, 88.0);  // 图片显示高度

        // 根据单图显示或四图显示设置不同的lay显示
        LinearLayout.LayoutParams lHeight = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, picHeight);
        // Only the picture view that is currently visible gets the computed height; the hidden one
        // keeps its earlier params.
        if (singlePicMode) {
            contentView.findViewById(R.id.layFourPic).setLayoutParams(lHeight);
        } else {
            contentView.findViewById(R.id.ivProductPic).setLayoutParams(lHeight);
        }

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = width;
        lp.height = height + picHeight;
        getWindow().setAttributes(lp);
    }

    /**
     * 微信分享图片
     *
     * @param scene 分享类型
     */
    private void shareToWeChat(int scene) {
        // Without WeChat installed, a toast is shown and the store page for it is opened. If no
        // app handles the market scheme, startActivity throws and a second toast is shown instead.
        if (!wxApi.isWXAppInstalled()) { // 微信还没有安装
            CommonUtils.showToast(context, context.getString(R.string.Share_NoInstWxHint));
            try {
                Uri uri = Uri.parse("market://details?id=com.tencent.mm");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK lets the intent start from a context that is not an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } catch (Exception e) {
                CommonUtils.showToast(context, context.getString(R.string.Share_NoMarketApp));
            }
            return;
        }
        // Reached only from the WeChat buttons after savePicture returned true, so the file at
        // savePath has just been written.
        ImageShareHelper.shareImage(context, savePath, scene);
    }
}
