/*
 * Shows one message in full, filling the title, time and content views straight from the "title",
 * "time" and "content" string extras of the launching intent.
 */
package com.qh.yyw;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.qh.widget.MyFragmentActivity;

@SuppressWarnings("deprecation")
public class MessageDetailActivity extends MyFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detail);
		showBackTitle(R.string.Title_MessageTitle);

		// A missing extra gives null, which setText shows as empty text.
		Intent intent = getIntent(); 
		String title=intent.getStringExtra("title");
		TextView tvTitle=findViewById(R.id.message_title);
		tvTitle.setText(title);
		String time=intent.getStringExtra("time");
		TextView tvTime=findViewById(R.id.message_time);
		tvTime.setText(time);
		String content=intent.getStringExtra("content");
		TextView tvContent=findViewById(R.id.message_content);
		tvContent.setText(content);
	}
}
