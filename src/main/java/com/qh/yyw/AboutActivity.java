/*
 * Shows the about screen: it puts the installed package's version name into a text view, and makes
 * one row, when tapped, show a short toast with the channel value read from the application's
 * manifest meta-data.
 */
package com.qh.yyw;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.widget.MyActivity;

/**
 * 关于页
 */
public class AboutActivity extends MyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		showBackTitle(R.string.Title_About);

		String versionName = getVersionName(this);
		TextView txtVer = (TextView) findViewById(R.id.txtVer);
		txtVer.setText(versionName);

		LinearLayout layBuild = (LinearLayout) findViewById(R.id.layBuild);
		layBuild.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					ApplicationInfo appInfo = AboutActivity.this
							.getPackageManager()
							.getApplicationInfo(
									AboutActivity.this.getPackageName(),
									PackageManager.GET_META_DATA);
					// The value comes from the application-level meta-data, which is loaded only
					// because GET_META_DATA was requested in the lookup above.
					String channel = appInfo.metaData
							.getString("BaiduMobAd_CHANNEL");
					Toast.makeText(
							AboutActivity.this,
							getString(R.string.About_ChannelHint1) + channel,
							Toast.LENGTH_SHORT).show();
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Asks PackageManager for this app's own package with no extra flags and returns its
	 * versionName, falling back to "1.0" if the package lookup throws NameNotFoundException.
	 */
	private String getVersionName(Context context) {
		String version;
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			version = "1.0";
		}
		return version;
	}
}
