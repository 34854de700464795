package com.qh.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qh.common.Constants;
import com.qh.yyw.R;

import java.util.ArrayList;
import java.util.Map;

/** Fragment 模式 activity */
public abstract class MyFragmentActivity extends FragmentActivity {
    /**
     * Static, so it is shared by all activities of this type; each onCreate resets it, and the
     * show*Mode methods turn it on.
     */
    private static boolean msgEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        msgEnabled = false; // default
        MyActivity.applyStatusBarColor(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes the shared flag as it stands at resume time.
        MyActivity.refreshMsgNums(this, msgEnabled);
    }

    @Override
    protected void onPause() {
        super.onPause();
       MyActivity.pauseStats(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyActivity.releaseContext(this);
        // The receiver is static and registered on the application, so it outlives this activity
        // unless removed here. Any instance's onDestroy removes it; a later show*Mode call
        // registers a new one.
        if(msgReceiver != null) {
            getApplication().unregisterReceiver(msgReceiver);
            msgReceiver = null;
        }
    }

    /** 普通title
     * @return TextView*/
    protected TextView showTitle(String title)
    {
        // Needs a layout with both layHomeTitle and txtTitle; the home title is hidden in favor of
        // the plain one.
        findViewById(R.id.layHomeTitle).setVisibility(View.GONE);
        TextView titleTV = (TextView)findViewById(R.id.txtTitle);
        titleTV.setText(title);
        return titleTV;
    }
    protected TextView showTitle(int titleid)
    {
        return showTitle(getString(titleid));
    }

    /** Title后退按钮 */
    protected ImageButton showBackButton() {
        ImageButton layBtn = (ImageButton)findViewById(R.id.btnLeftButton);
        layBtn.setVisibility(View.VISIBLE);
        layBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        return layBtn;
    }

    /** 将后退按钮和普通title含在一起，并返回TextView */
    protected TextView showBackTitle(String title) {
        showBackButton();
        return showTitle(title);
    }
    protected TextView showBackTitle(int titleId) {
        return showBackTitle(getString(titleId));
    }

    /** 页面title: back button and title */
    protected TextView showPage(String title) {
        return showBackTitle(title);
    }

    /** 右侧列表菜单按钮; a null list hides it. */
    protected void setTitleButton(ArrayList<Map<String, Object>> list, MyActivity.MenuActionListener listener) {
        MyActivity.setupTitleButtons(MyFragmentActivity.this, false, false, list, listener);
    }

    // -----------------------------------------------------------
    //  1.显示 Message 图标
    //  2.显示 list menu 模式
    // -----------------------------------------------------------
    // rong msg
    private static MsgReceiver msgReceiver = null;
    private void registerMsgReceiver()  {
        // Registers only while messaging is on, login is done and no receiver is registered yet.
        if (msgEnabled && Constants.loginOk && msgReceiver == null) {
            try {
                msgReceiver = new MsgReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.intent.action.RONG_MSG_RECEIVER");
                getApplication().registerReceiver(msgReceiver, intentFilter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inner class, so it holds the activity that registered it and looks up views in that
     * activity.
     */
    private class MsgReceiver extends BroadcastReceiver {  // action: android.intent.action.RONG_MSG_RECEIVER
        @Override
        public void onReceive(Context context, Intent intent) {
            int nums = 0;
            Bundle bundle = intent.getExtras();
            if (bundle != null) nums = bundle.getInt("numsRongMsg");
            // A missing extra or a count of 0 or less leaves the badge as it was.
            if (nums > 0) {
                ImageButton vbtnTitleMsg = (ImageButton) findViewById(R.id.btnTitleMsg);
                // The count is shown only while the title message button is visible.
                if (vbtnTitleMsg!= null && vbtnTitleMsg.getVisibility() == View.VISIBLE) {
                    TextView vtvNumNotice = (TextView) findViewById(R.id.tvMsgNums);
                    vtvNumNotice.setText(String.valueOf(nums));// 消息体数字
                    vtvNumNotice.setVisibility(View.VISIBLE); // 消息体显示
                }
            }
        }
    }

    protected void showMsgMode() {
        msgEnabled = true;
        registerMsgReceiver();
        MyActivity.setupTitleButtons(MyFragmentActivity.this, true, false, null, null);
    }

    //-----------------------------------------------------------------
    // menu 按钮模式
    //------------------------------------------------------------------
    protected void showMenuMode(MenuClickListener listener){
        msgEnabled = true;
        registerMsgReceiver(); //  注册消息接收器
        // 1. back button
        ImageButton vbtnBack  = (ImageButton) findViewById(R.id.btnLeftButton);
        vbtnBack.setVisibility(View.VISIBLE);
        vbtnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        //2.hide title
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setVisibility(View.GONE);
        //3.set top LinearLayout visible
        LinearLayout layProductDetail = (LinearLayout) findViewById(R.id.layProductDetail);
        layProductDetail.setVisibility(View.VISIBLE);

        // 4 方框按钮, 如果要改变按钮的背景，在xml中设置 btnTitleMsg 的 background
        ImageButton vbtnTitleMsg = (ImageButton) findViewById(R.id.btnTitleMsg);
        vbtnTitleMsg.setImageResource(R.mipmap.icon_title_menu); // icon
        vbtnTitleMsg.setVisibility(View.VISIBLE);
        // The click handler reads this field at click time, so a later call replaces the listener.
        this.menuListener= listener;
        RelativeLayout msg = (RelativeLayout) findViewById(R.id.layMsgNums);
        // The click is taken on the layMsgNums container, not on the button itself.
        msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               menuListener.onMenuClick();
            }
        });
    }
    private MenuClickListener menuListener = null;
    public interface MenuClickListener{
        void onMenuClick();
    }

    /**
     *  显示列表模式
     *  该模式下消息接收仍然有效。
     * @param list 列表项
     */
    protected void showListMode(ArrayList<Map<String, Object>> list, MyActivity.MenuActionListener listener) {
        msgEnabled = true;
        registerMsgReceiver(); //  注册消息接收器
        MyActivity.setupTitleButtons(MyFragmentActivity.this, false, false, list, listener);
    }
}
