/*
 * Shows a centred dialog with a QR code generated from the given content, plus save, share and
 * close buttons. The constructor inflates the layout and fills the image. It attaches the save and
 * share listeners only inside callback a of the sjj.permission call. Saving writes the displayed
 * bitmap as a PNG named from the MD5 of the content. Sharing hands that same bitmap to a
 * ShareDialog2. The context must be an Activity, because it is cast to one.
 */
package com.qh.yyw.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.utils.CommonUtils;
import com.qh.utils.QrCodeGenerator;
import com.qh.yyw.R;

import java.io.File;
import java.io.FileOutputStream;

import sjj.permission.model.Permission;

public class QrCodeDialog extends Dialog {
    private Context context;
    private View contentView;
    private TextView saveButton;
    private TextView shareButton;

    @SuppressLint("InflateParams")
    public QrCodeDialog(@NonNull Context context, String content) {
        super(context, R.style.Dialog);
        this.context = context;
        // Inflated with a null parent, so root layout params from the XML are not applied; the
        // view is kept in contentView for the start animation.
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_tow_code, null);
        setContentView(contentView);
        getWindow().getAttributes().gravity = Gravity.CENTER;

        final ImageView qrImage = (ImageView) findViewById(R.id.imgTwoCode);
        saveButton = (TextView) findViewById(R.id.save);
        shareButton = (TextView) findViewById(R.id.share);
        TextView closeButton = (TextView) findViewById(R.id.close);

        qrImage.setImageBitmap(QrCodeGenerator.createQrCode(content));
        // Callback b has an empty body, so on that path the save and share buttons never receive
        // click handlers.
        sjj.permission.a.a_2.a((Activity) context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new sjj.permission.b() {
                    @Override
                    public void a(Permission permission) {
                        saveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The drawable is a BitmapDrawable because the image was set with
                                // setImageBitmap; the bitmap is read back at click time.
                                Bitmap bitmap = ((BitmapDrawable) qrImage.getDrawable()).getBitmap();
                                saveBitmap(bitmap, content);
                            }
                        });
                        shareButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The text fields are left empty; setQrBitmap makes ShareDialog2
                                // take its image branches for WeChat and QQ.
                                ShareDialog2 dlgShare = new ShareDialog2(context, "", "",
                                        "", "");
                                dlgShare.setQrBitmap(((BitmapDrawable) qrImage.getDrawable()).getBitmap());
                                dlgShare.show();
                            }
                        });
                    }

                    @Override
                    public void b(Permission permission) {

                    }
                });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void saveBitmap(Bitmap bm, String fileName) {
        // The file sits directly in the external storage root and is named by the MD5 of the
        // content, so saving the same content twice reuses one name and the delete below replaces
        // the earlier image.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "",
                CommonUtils.md5(fileName) + ".png");
        File dirStorageDir = new File(mediaStorageDir.getParent());
        if (!dirStorageDir.exists()) {
            dirStorageDir.mkdirs();
        }

        if (mediaStorageDir.exists()) {
            mediaStorageDir.delete();
        }
        try {
            // 生成图片文件
            FileOutputStream fos = new FileOutputStream(mediaStorageDir);
            // PNG is lossless, so the quality value 90 does not change the output.
            bm.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();
            Toast.makeText(context, "图片保存到：" + dirStorageDir, Toast.LENGTH_SHORT).show();
            // The media scanner broadcast with a file URI lets galleries index the new image.
            getContext().sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                            .parse("file://" + mediaStorageDir.getAbsolutePath())));
         }catch (Exception e) {
            e.printStackTrace();
            // Concatenating with an empty string turns a null message into the text null instead
            // of throwing.
            Toast.makeText(context,  ""+e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    protected void onStart() {
        // The slide-in animation runs each time the dialog starts, before the superclass call.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_in);
        contentView.startAnimation(animation);
        super.onStart();
    }
}
