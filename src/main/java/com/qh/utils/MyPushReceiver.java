/*
 * Receives JPush broadcasts and acts on each by its action string. Registration, custom messages,
 * rich-push callbacks and connection changes are only logged. A received notification plays a
 * system message sound, and an opened notification brings up the message screen. The sound is
 * throttled by two SharedPreferences entries that persist across broadcasts: a played-to-end flag
 * and the last start time.
 */
package com.qh.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.qh.common.MyApplication;
import com.qh.yyw.MessageFragmentActivity;
import com.qh.yyw.R;

public class MyPushReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = "JPush";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d(LOG_TAG, "[MyPushReceiver] onReceive - " + intent.getAction() + ", extras: " 
				+ bundleToString(bundle));

		if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
			Log.d(LOG_TAG, "[MyPushReceiver] 接收Registration Id : "	+ bundle.getString("cn.jpush.android.REGISTRATION_ID"));
			
		} else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
			Log.d(LOG_TAG, "[MyPushReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
	        
	    } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
			Log.d(LOG_TAG, "[MyPushReceiver] 接收到推送下来的通知的ID: " + bundle.getInt("cn.jpush.android.NOTIFICATION_ID"));
			//播放系统消息提示音：上次播放已结束或距上次超过5秒才播放
			final SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
			// A missing flag defaults to true, so the first notification always plays.
			boolean bToPlay = sp.getBoolean("jpushPlayEnd", true);
			long currentTime = SystemClock.uptimeMillis();
	        long lastAlarmTime = sp.getLong("jpushAlarmTime", 0);
	        long timeInterval = currentTime - lastAlarmTime;
	        // Plays when the last sound finished or more than 5000 ms of uptime have passed. For
	        // example, a sound started at 10,000 ms and still playing blocks a notification at
	        // 13,000 ms but not one at 15,500 ms.
	        if(bToPlay || timeInterval > 5000){
                final MediaPlayer tp = MediaPlayer.create(context, R.raw.msg_system);

	            tp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	                 @Override
	                 public void onCompletion(MediaPlayer mp) {
	                     // Resetting the flag on completion lets the next notification play
	                     // without waiting out the 5 seconds, and the player is released because
	                     // it is not reused.
	                     sp.edit().putBoolean("jpushPlayEnd", true).apply();
	                     mp.release();
	                 }
	            });
                // The flag and time are written before start, so a notification arriving during
                // playback sees the sound as still running.
                sp.edit().putBoolean("jpushPlayEnd",false).apply();
                sp.edit().putLong("jpushAlarmTime", SystemClock.uptimeMillis()).apply();
                tp.start();
	        }
	        
	        
	    } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
			Log.d(LOG_TAG, "[MyPushReceiver] 用户点击打开了通知: " + bundle.getInt("cn.jpush.android.NOTIFICATION_ID"));
			//打开自定义的Activity
			if(CommonUtils.isAppInBackground(context) && !CommonUtils.isAppRunningInTasks(context)){
				Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				launchIntent.putExtra("msgSystem", 1);
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(launchIntent);
			} else {
				String currentActivity = MyApplication.getCurrentActivityName();
				if(currentActivity.equals("com.qh.yyw.MessageFragmentActivity")) {
					//已在消息页面，不再打开
				} else {
					Intent sysintent = new Intent(context, MessageFragmentActivity.class);
					sysintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sysintent.putExtra("index", 1);
					context.startActivity(sysintent);
				}
			}
		} else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
			Log.d(LOG_TAG, "[MyPushReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
			
		} else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
			boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
			Log.d(LOG_TAG, "[MyPushReceiver]" + intent.getAction() +" connected state change to "+connected);
		} else {
			Log.d(LOG_TAG, "[MyPushReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	// 打印所有的 intent extra 数据
	private String bundleToString(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		// Each extra is read with the getter matching its known type; getString on any other
		// non-String value returns null, which is logged as null.
		for (String key : bundle.keySet()) {
			if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else if(key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} 
			else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

}
