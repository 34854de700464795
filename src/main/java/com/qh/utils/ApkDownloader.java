/*
 * Downloads an APK from a given URL through the system DownloadManager and opens the package
 * installer on it when a download-complete broadcast arrives. The constructor registers the
 * completion receiver and passes a callback to sjj.permission.a.a_2.a for the storage-write
 * permission. That callback's a method calls startDownload, which sets downloadPath to the shared
 * Download folder plus a fixed file name. installApk later reads the same downloadPath, so it is
 * state shared between the download and the receiver. Installation goes ahead only when the
 * downloaded archive has this app's package name and the same signatures as the installed app.
 */
package com.qh.utils;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.qh.yyw.AppConfig;

import java.io.File;
import java.util.Arrays;

import sjj.permission.model.Permission;

//升级下载
public class ApkDownloader {
	
	private String downloadPath = "";
    private String apkUrl;
    private Context context;

    /**
     * The context is cast to Activity for the permission call, so it must be an Activity instance
     * or construction throws ClassCastException.
     */
    public ApkDownloader(Context context, String apkUrl) {
    	this.context = context;
        this.apkUrl = apkUrl;

        //注册广播监听系统的下载完成事件。
        IntentFilter intentFilter = new IntentFilter(
		        DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The receiver gets every ACTION_DOWNLOAD_COMPLETE broadcast, whichever download finished,
        // and installApk then checks whatever file is at downloadPath.
        context.registerReceiver(downloadCompleteReceiver, intentFilter);

        //权限判断
        sjj.permission.a.a_2.a((Activity)this.context, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, new sjj.permission.b() {//只能在activity中使用
            @Override
            public void a(Permission bisPermission) {
                startDownload();
            }

            @Override
            public void b(Permission bisPermission) {

            }
        });

    }

    /**
     * 文件下载
     */
    private void startDownload() {

        try{
            String sdState = Environment.getExternalStorageState();
        // When external storage is not mounted, nothing is enqueued and downloadPath stays empty;
        // any exception in this method is caught by the outer catch and ignored.
        if (sdState.equals(Environment.MEDIA_MOUNTED)) {
            //文件保存路径
            downloadPath = Environment.getExternalStorageDirectory() + "/Download/";

            File file = new File(downloadPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            String url = apkUrl;
            //升级文件下载
            Uri resource = Uri.parse(url);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(resource);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                    | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            //设置文件类型
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
            request.setMimeType(mimeString);
            //在通知栏中显示
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle("download...");
            request.setVisibleInDownloadsUi(true);

            //sdcard的目录下的download文件夹
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "yyw_android.apk");
            // downloadPath now names the same file that setDestinationInExternalPublicDir targets,
            // the directory built above plus yyw_android.apk, and installApk relies on that match.
            downloadPath += "yyw_android.apk";
            // An earlier update left in the folder would make the download take another name.
            new File(downloadPath).delete();
            // 将下载请求加入下载队列
            downloadManager.enqueue(request);

        }
    }catch(Exception ee){
        }
    }

    /**
     * 广播接收器
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //安装应用
            installApk();

        }
    };

    /**
     * 下载到本地后执行安装
     */
    private void installApk() {
        Intent install = new Intent(Intent.ACTION_VIEW);
        final File apk = new File(downloadPath);
        if (!matchesInstalledSignature(apk)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(context, AppConfig.APPLICATION_ID + ".fileprovider", apk);
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            install.setDataAndType(Uri.parse("file://" + downloadPath), "application/vnd.android.package-archive");
        }
        context.startActivity(install);
    }

    /**
     * 校验下载的安装包与当前应用包名及签名一致
     */
    private boolean matchesInstalledSignature(File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null) {
                return false;
            }
            // Arrays.equals compares the signature arrays element by element in order, so both the
            // count and each signature must match. A missing or unparseable archive gives null and
            // therefore false.
            return context.getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // Thrown by getPackageInfo if this app's own package is not found, and treated as a
            // mismatch.
            return false;
        }
    }
	
}
