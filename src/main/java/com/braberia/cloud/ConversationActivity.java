package com.braberia.cloud;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.qh.yyw.R;

/*
*       CHAT SCREEN: hosts the IM conversation view for the conversation of the intent's uri
*       (rong://<package>/conversation/<type>?targetId=<id>&title=<name>)
*/
public class ConversationActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);

        Uri uri = getIntent().getData();
        String targetId = uri.getQueryParameter("targetId");
        String title = uri.getQueryParameter("title");
        TextView titleView = findViewById(R.id.tvConversationTitle);
        titleView.setText(title != null && title.length() > 0 ? title : targetId);

        // RongEventHandler takes this as the conversation last opened (no notification while it is
        // on top; its partner's portrait opens the seller's home page).
        getSharedPreferences("data", MODE_PRIVATE).edit().putString("targetId", targetId).apply();
    }
}
