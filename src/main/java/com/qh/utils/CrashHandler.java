/*
 * Catches uncaught exceptions for the whole process and records them before the process ends. init
 * must run first: it saves the previous default handler, installs this one, and keeps the
 * application context that every later step uses. On a crash, the handler writes a timestamped
 * text file with device details and the stack trace, reports the exception to Baidu statistics,
 * copies saved login fields into Constants, and then passes the exception on. readCrashLogs later
 * joins the .txt files from that crash directory.
 */
package com.qh.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.qh.common.Constants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Date;
import java.text.SimpleDateFormat;

import org.apache.http.util.EncodingUtils;

/**
 * 应用程序未捕获异常处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/** 记录日志的标识*/
	private static final String TAG = "CrashHandler";
	/** 异常日志文件名前缀*/
	private static final String CRASH_PREFIX = "crash";
	/** 文件后缀*/
	private static final String FILE_SUFFIX = ".txt";
	/** 异常日志文件目录*/
	private static final String crashDir = android.os.Environment.getExternalStorageDirectory()
            .getPath() + "/yyw/crash/";
	
	/** CrashHandler实例*/
	private static CrashHandler INSTANCE = new CrashHandler();
	/** 程序的Context对象*/
	private Context appContext;
	/** 系统默认的UncaughtException处理类*/
	private Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * 保证只有一个CrashHandler实例
	 */
	private CrashHandler() {}
	
	/** 
	 * 获取CrashHandler实例 
	 */
	public static CrashHandler getInstance() {
		// The single instance is created eagerly when the class loads.
		return INSTANCE;
	}
	
	/**
	 * 初始化
	 * @param context
	 */
	public void init(Context context) {
		//获取系统默认的UncaughtException处理器
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		//设置该CrashHandler为程序的默认处理器
		Thread.setDefaultUncaughtExceptionHandler(this);
		//获取应用程序的Context
		this.appContext = context.getApplicationContext();
	}

	/** 
	 * 当UncaughtException发生时会转入该重写的方法来处理 
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ex.printStackTrace();
		dumpCrashInfo(ex);
		recordException(ex);

		// This runs after the dump and the report, so a failure while reading preferences here
		// cannot stop the crash file from being written.
		restoreLoginState();

		//如果系统提供了默认的异常处理器，则交给系统去结束程序，否则就由自己结束自己
		if (defaultHandler != null) {
			// Delegating lets the previous handler finish the crash; killProcess is the fallback
			// when no handler was saved, so the process does not linger.
			defaultHandler.uncaughtException(thread, ex);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * 从本地存储恢复登录信息（启动时由MyApplication调用）
	 */
	public void restoreLoginState(){
		SharedPreferences sp = appContext.getSharedPreferences("data", Context.MODE_PRIVATE);
		boolean bAutoLogin = sp.getBoolean("LoginOk", false);

		// Constants is left untouched unless LoginOk was saved as true. In this branch, the second
		// read of LoginOk below yields the true just checked.
		if (bAutoLogin) {
			Constants.userName = sp.getString("UserName", "");
			Constants.userToken = sp.getString("userToken", "");
			Constants.loginOk = sp.getBoolean("LoginOk", false);
			Constants.dispName = sp.getString("dispName", "");
			Constants.imageUrl = sp.getString("image", "");
			Constants.mobile = sp.getString("mobile", "");
			Constants.rongToken = sp.getString("rongToken", "");
		}

	}

	/**
	 * 保存错误信息到文件中
	 * @param ex
	 */
	private void dumpCrashInfo(Throwable ex) {
		Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		File dir = new File(crashDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		long current = System.currentTimeMillis();
		// Millisecond precision in the file name (17 digits from yyyyMMddHHmmssSSS) keeps two
		// crashes in the same second from sharing one file. The second format is the readable
		// first line of the file.
		String date = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(current));
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(current));
		File crash = new File(crashDir + CRASH_PREFIX + date + FILE_SUFFIX);
		try {
			// Any failure here, including a NameNotFoundException from writeSystemInfo, ends the
			// dump with only a log line, and the crash flow continues.
			Writer writer = new FileWriter(crash);
			PrintWriter printWriter = new PrintWriter(new BufferedWriter(writer));
			printWriter.println(now);
			writeSystemInfo(printWriter);
			printWriter.println();
            ex.printStackTrace(printWriter);
			printWriter.flush();
			printWriter.close();
		} catch (Exception e) {
			Log.e(TAG, "dump crash info failed");
		}
	}
	
	/**
	 * 保存手机信息
	 * @param printWriter
	 * @throws PackageManager.NameNotFoundException
	 */
	private void writeSystemInfo(PrintWriter printWriter) throws PackageManager.NameNotFoundException {
        printWriter.print("App Type: Android");
		PackageManager pm = appContext.getPackageManager();
		PackageInfo pi = pm.getPackageInfo(appContext.getPackageName(),
                PackageManager.GET_ACTIVITIES);
        printWriter.print("App Version: ");
        printWriter.print(pi.versionName);
        printWriter.print('_');
        printWriter.println(pi.versionCode);
        printWriter.print("OS Version: ");
        printWriter.print(android.os.Build.VERSION.RELEASE);
        printWriter.print("_");
        printWriter.println(android.os.Build.VERSION.SDK_INT);
        printWriter.print("Vendor: ");
        printWriter.println(android.os.Build.MANUFACTURER);
        printWriter.print("Model: ");
        printWriter.println(android.os.Build.MODEL);
        printWriter.print("");
        printWriter.println(android.os.Build.CPU_ABI);
	}
	
	/**
	 * 记录到百度统计
	 * @param ex
	 */
	private void recordException(Throwable ex) {
		StatService.recordException(appContext, ex);
	}
	
	/**
	 * 读取异常日志信息
	 * @return
	 */
	public String readCrashLogs() {
		StringBuilder sb = new StringBuilder("");
		
		File dirFile = new File(crashDir);
		File[] fileList = dirFile.listFiles();
		// listFiles returns null when the directory does not exist or cannot be read, which gives
		// an empty result.
		if(fileList==null) return "";
		File file;
		String fileName;
		for (int i = 0; i < fileList.length; i++) {
			file = fileList[i];
			if(file.isDirectory()) {//跳过目录
				continue;
			}
			fileName = file.getName();
			if (!fileName.trim().toLowerCase().endsWith(FILE_SUFFIX)) {//跳过不是txt文件
				continue;
			}
			try {
				// Files are appended in listFiles order, which File does not guarantee, with no
				// separator between them.
				sb.append(readFile(crashDir+fileName));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return sb.toString();
	}

    private String readFile(String fileName) {
        String res = "";

        try{
            FileInputStream in = new FileInputStream(fileName);

            // For a file stream, available() reports the bytes left in the file, which are read in
            // one call; if opening or reading fails, an empty string is returned.
            int length = in.available();

            byte [] buffer = new byte[length];
            in.read(buffer);

            res = EncodingUtils.getString(buffer, "UTF-8");

            in.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return res;
    }
}
