/*
 * Saves an ImageView's bitmap to a file, then sends one or more image files to a chosen sharing
 * app with an explicit share Intent. saveImageToFile builds its target path with getImageFile, and
 * the share methods take such files. On API 24 and later each file is first inserted into
 * MediaStore and shared by the content URI that comes back. Older versions share plain file URIs.
 * For some targets the share methods call isPackageInstalled first, which shows a toast and stops
 * the share when the app is missing.
 */
package com.qh.yyw.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageShareHelper {

    /**
     * 将imageView保存到文件中
     * @param imageView 需要被保存的view
     * @param context 上下文
     * @param id 该view的编号
     * @return 保存的文件，若保存失败则返回null
     */
    public static File saveImageToFile(ImageView imageView, Context context, int id) {
        // Starts as null and stays null if building the path throws, because that exception is
        // only printed.
        File file = null;
        try {
            file = getImageFile(context, id);
        }catch (Exception exec){
            exec.printStackTrace();
        }
        //得到bitmap
        Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();

        //将Bitmap转换为png格式
        FileOutputStream fos;
        boolean isCompressed = false;
        try {
            assert file != null;
            fos = new FileOutputStream(file);
            // The PNG format ignores the quality argument, so 100 only matters for lossy formats.
            // The file name from getImageFile ends in .jpg, but the bytes written here are PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            isCompressed = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The file is returned only when compress, flush and close all finished without an
        // IOException. For example, a full or unwritable directory gives null, even though the
        // file object itself exists.
        if (isCompressed) {
            return file;
        } else {
            return null;
        }
    }

    private static File getImageFile(Context context, int id) {
        // The name is just the id plus an extension, so id 7 gives "7.jpg". Saving two views with
        // the same id overwrites the first file.
        String filename = Integer.toString(id) + ".jpg";
        File fileDir = context.getExternalFilesDir(null);
        // Prefers the app's own external files directory. If that is unavailable (null or an empty
        // path), it uses the root of shared external storage.
        if (fileDir == null || fileDir.getAbsolutePath().equals("")) {
            fileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        return new File(fileDir, filename);
    }

    /**
     * 快捷分享图片到指定的软件。原则上分享不需要关联应用。
     * @param fileList 要分享的图片文件。
     * @param context 上下文
     * @param which 要分享的目标软件。1：微信==WXSceneSession, 2：朋友圈==WXSceneTimeline, 3：QQ
     */
    static void shareImages(List fileList, Context context, int which) {
        Intent intent = new Intent();
        ComponentName comp = null;
        // The target choices are 1, 2 and 3. Only choices 2 and 3 check that the package is
        // installed; choice 1 builds its component directly.
        switch (which) {
            case 1:
                comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                break;
            case 2:
                if (!isPackageInstalled(context, "com.tencent.mm")) {
                    return;
                }
                comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                break;
            case 3:
                if (!isPackageInstalled(context, "com.tencent.mobileqq")) {
                    return;
                }
                comp = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
                break;

        }
        intent.setComponent(comp);
        // SEND_MULTIPLE with an EXTRA_STREAM list of Uris is used even for a single image, so the
        // receiving activity must accept a list.
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putExtra("Kdescription", "");
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        for (int i = 0; i < fileList.size(); i++) {
            if (Build.VERSION.SDK_INT >= 24) {
                Uri imageUri = null;
                try {
                    // insertImage returns the new entry's URI as a string, or null when the insert
                    // fails. A failed or missing file is skipped, so the shared list can be
                    // shorter than fileList.
                    String inserted = MediaStore.Images.Media.insertImage(context.getContentResolver(), ((File) (fileList.get(i))).getAbsolutePath(), ".jpg", null);
                    if (inserted != null) {
                        imageUri = Uri.parse(inserted);
                    }
                }catch (FileNotFoundException e){
                    e.printStackTrace();
                }
                if (imageUri != null) {
                    imageUris.add(imageUri);
                }
            } else {
                // Below API 24 the file URI is shared directly. Each element of the raw fileList
                // must be a File, or the cast throws.
                imageUris.add(Uri.fromFile((File) (fileList.get(i))));
            }
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        context.startActivity(intent);
    }

    /**
     * 快捷分享图片到指定的软件。原则上分享不需要关联应用。
     * @param context 上下文
     * @param filePath 要分享的图片路径。
     * @param which 要分享的目标软件。1：微信==WXSceneSession, 2：朋友圈==WXSceneTimeline
     */
    static void shareImage(Context context, String filePath, int which) {
        Intent intent = new Intent();
        ComponentName comp = null;
        switch (which) {
            case 1:
                comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                break;
            case 2:
                if (!isPackageInstalled(context, "com.tencent.mm")) {
                    return;
                }
                comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                break;

        }
        File file = new File(filePath);
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putExtra("Kdescription", "");
        ArrayList<Uri> imageUris = new ArrayList<Uri>();

        // Same MediaStore route as shareImages, but with only one image. If the insert gives no
        // URI, the method returns without starting any activity.
        if (Build.VERSION.SDK_INT >= 24) {
            Uri imageUri = null;
            try {
            String inserted = MediaStore.Images.Media.insertImage(
                    context.getContentResolver(), file.getAbsolutePath(),
                    ".jpg", null);
            if (inserted != null) {
                imageUri = Uri.parse(inserted);
            }
            }catch (FileNotFoundException e){
                e.printStackTrace();
            }
            if (imageUri == null) {
                return;
            }
            imageUris.add(imageUri);
        } else {
            imageUris.add(Uri.fromFile(file));
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        context.startActivity(intent);
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent. Besides returning
     * false, this also shows a short toast to the user, so callers need not show their own
     * message.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, "您未安装该应用", Toast.LENGTH_SHORT).show();
            return false;
        }

    }
}
