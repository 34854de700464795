package com.qh.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.qh.common.Constants;
import com.qh.yyw.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import io.rong.imkit.RongIM;

/**
 * Base of the app's activities: the shared title bar (layout_title_bar), the message count in it,
 * and the status bar. MyFragmentActivity is its FragmentActivity twin and uses its statics.
 */
public class MyActivity extends Activity implements View.OnClickListener {
    /** Menu item keys: "title" is the text shown, "activity" the class name a default item opens. */
    public static final String MENU_TITLE = "title";
    public static final String MENU_ACTIVITY = "activity";

    /** A title menu item was picked. */
    public interface MenuActionListener {
        void onMenuAction(int index, Map<String, Object> item);
    }

    /** The menu callback type some screens name; it is a MenuActionListener. */
    public interface MenuCallback extends MenuActionListener {
    }

    /** Whether this activity's title shows the message count. */
    private boolean msgEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStatusBarColor(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        refreshMsgNums(this, msgEnabled);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseStats(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseContext(this);
    }

    /** Subclasses that set this as a click listener override it. */
    @Override
    public void onClick(View v) {
    }

    // -----------------------------------------------------------
    //  title bar
    // -----------------------------------------------------------
    /** 普通title */
    protected TextView showTitle(String title) {
        findViewById(R.id.layHomeTitle).setVisibility(View.GONE);
        TextView titleTV = (TextView) findViewById(R.id.txtTitle);
        titleTV.setText(title);
        return titleTV;
    }

    protected TextView showTitle(int titleId) {
        return showTitle(getString(titleId));
    }

    /** Title后退按钮 */
    protected ImageButton showBackButton() {
        ImageButton layBtn = (ImageButton) findViewById(R.id.btnLeftButton);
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

    protected TextView showTitleWithBack(int titleId) {
        return showBackTitle(titleId);
    }

    /** 首页title: the search box and the message button take the place of the plain title. */
    protected void showHomeTitle() {
        findViewById(R.id.layHomeTitle).setVisibility(View.VISIBLE);
        findViewById(R.id.layTitle).setVisibility(View.GONE);
        findViewById(R.id.viewTitle).setVisibility(View.GONE);
        findViewById(R.id.layHomeMsg).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openMessages(MyActivity.this);
            }
        });
    }

    /** 显示 Message 图标 */
    protected void showMsgTitleBar() {
        msgEnabled = true;
        setupTitleButtons(this, true, false, null, null);
    }

    /** 显示 menu 图标, with the default menu */
    protected void showMenuTitleBar() {
        msgEnabled = true;
        setupTitleButtons(this, false, true, null, null);
    }

    /** 显示列表菜单; a null list hides the right-hand button. */
    @SuppressWarnings("unchecked")
    protected void showCustomMenuTitle(ArrayList<?> list, MenuActionListener listener) {
        msgEnabled = list != null;
        setupTitleButtons(this, false, false, (ArrayList<Map<String, Object>>) list, listener);
    }

    protected void initTitleButtons(ArrayList<Map<String, Object>> list, MenuActionListener listener) {
        showCustomMenuTitle(list, listener);
    }

    /** 右侧文字按钮; a null text hides it. */
    protected TextView setRightButton(String text, View.OnClickListener listener) {
        TextView btnRight = (TextView) findViewById(R.id.btnRightText);
        btnRight.setVisibility(text == null ? View.GONE : View.VISIBLE);
        btnRight.setText(text);
        btnRight.setOnClickListener(listener);
        return btnRight;
    }

    // -----------------------------------------------------------
    //  statics shared with MyFragmentActivity
    // -----------------------------------------------------------
    public static void applyStatusBarColor(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); // dark icons
    }

    /** The resumed activity whose title shows the message count, and the receiver that updates it. */
    private static Activity msgActivity = null;
    private static BroadcastReceiver msgReceiver = null;

    /**
     * Shows the unread message count on the title message button of the activity; with messages
     * off or logged out it hides the count. A null activity has no title to refresh.
     */
    public static void refreshMsgNums(Activity activity, Boolean enabled) {
        if (activity == null) return;
        int nums = 0;
        if (Boolean.TRUE.equals(enabled) && Constants.loginOk) {
            msgActivity = activity;
            if (msgReceiver == null) {
                msgReceiver = new BroadcastReceiver() {  // action: android.intent.action.RONG_MSG_RECEIVER
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (msgActivity != null) showMsgNums(msgActivity, intent.getIntExtra("numsRongMsg", 0));
                    }
                };
                activity.getApplication().registerReceiver(msgReceiver,
                        new IntentFilter("android.intent.action.RONG_MSG_RECEIVER"), Context.RECEIVER_NOT_EXPORTED);
            }
            nums = RongIM.getInstance().getRongIMClient().getTotalUnreadCount();
        }
        showMsgNums(activity, nums);
    }

    private static void showMsgNums(Activity activity, int nums) {
        View btnTitleMsg = activity.findViewById(R.id.btnTitleMsg);
        TextView tvMsgNums = (TextView) activity.findViewById(R.id.tvMsgNums);
        if (btnTitleMsg == null || tvMsgNums == null) return;  // layout without the title bar
        tvMsgNums.setText(nums > 99 ? "99+" : String.valueOf(nums));
        tvMsgNums.setVisibility(nums > 0 && btnTitleMsg.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    public static void pauseStats(Activity activity) {
        StatService.onPause(activity);
    }

    /** Drops the static reference to the activity, so a destroyed activity is not kept. */
    public static void releaseContext(Activity activity) {
        if (msgActivity == activity) msgActivity = null;
    }

    /**
     * The right-hand title button: the message button (showMsg), the default menu (showMenu), a
     * menu of the list's items (list), or none.
     */
    public static void setupTitleButtons(final Activity activity, final boolean showMsg, boolean showMenu,
                                         final ArrayList<Map<String, Object>> list, final MenuActionListener listener) {
        ImageButton btnTitleMsg = (ImageButton) activity.findViewById(R.id.btnTitleMsg);
        View layMsgNums = activity.findViewById(R.id.layMsgNums);
        if (!showMsg && !showMenu && list == null) {
            btnTitleMsg.setVisibility(View.GONE);
            activity.findViewById(R.id.tvMsgNums).setVisibility(View.GONE);
            layMsgNums.setOnClickListener(null);
            return;
        }
        btnTitleMsg.setImageResource(showMsg ? android.R.drawable.sym_action_chat : R.mipmap.icon_title_menu);
        btnTitleMsg.setVisibility(View.VISIBLE);
        layMsgNums.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showMsg) {
                    openMessages(activity);
                    return;
                }
                final ArrayList<Map<String, Object>> items = list != null ? list : defaultMenu();
                PopupMenu popup = new PopupMenu(activity, v);
                for (int i = 0; i < items.size(); i++) {
                    popup.getMenu().add(Menu.NONE, i, i, String.valueOf(items.get(i).get(MENU_TITLE)));
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        Map<String, Object> item = items.get(menuItem.getItemId());
                        if (listener != null) {
                            listener.onMenuAction(menuItem.getItemId(), item);
                        } else if (item.get(MENU_ACTIVITY) != null) {
                            activity.startActivity(new Intent().setClassName(activity, (String) item.get(MENU_ACTIVITY)));
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    /** 首页 and 消息 */
    private static ArrayList<Map<String, Object>> defaultMenu() {
        ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        Map<String, Object> home = new HashMap<String, Object>();
        home.put(MENU_TITLE, "首页");
        home.put(MENU_ACTIVITY, "com.qh.yyw.MainActivity");
        items.add(home);
        Map<String, Object> msg = new HashMap<String, Object>();
        msg.put(MENU_TITLE, "消息");
        msg.put(MENU_ACTIVITY, "com.qh.yyw.MessageFragmentActivity");
        items.add(msg);
        return items;
    }

    private static void openMessages(Activity activity) {
        activity.startActivity(new Intent().setClassName(activity, "com.qh.yyw.MessageFragmentActivity"));
    }
}
