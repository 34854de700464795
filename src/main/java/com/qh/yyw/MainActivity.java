/*
 * Runs the app's four-tab main screen, each tab hosting its own activity inside a TabHost, and
 * keeps the cart tab's count badge in step with the server. A static reference to the live
 * instance lets other screens refresh or hide the badge, or return to the home tab. On creation it
 * also routes push and web extras to the matching screen, checks for an app update and asks for
 * permissions. On each resume it looks in the clipboard for a shared product link and offers to
 * open it.
 */
package com.qh.yyw;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.TabActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.common.Constants;
import com.qh.utils.CheckSoftUpdate;
import com.qh.utils.CommonUtils;
import com.qh.utils.HandlerThread;
import com.qh.yyw.util.MyAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance, so the
	 * static helpers below act on the live screen or do nothing when it is null.
	 */
	public static MainActivity current=null;
	
	private TabHost tabHost;
	private LayoutInflater inflater;
	/**
	 * Count label inside the cart tab's indicator, taken in initTabs; its text ("", a number or
	 * "99+") decides whether the badge may show.
	 */
	private TextView cartBadge;
	private long lastBackPressTime = 0;
	private CheckSoftUpdate softUpdate;

    public Window window;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// 当系统为5.0以上时，布局延伸到状态栏下方
		if(Build.VERSION.SDK_INT >= 21){
			window = this.getWindow();
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		}
		
		setContentView(R.layout.activity_main);
		
		current=this;
		
		inflater = getLayoutInflater();
		tabHost = getTabHost();

		tabHost.getTabWidget().setDividerDrawable(null);
    	
		initTabs();

		// Any non-null "flag" extra opens on the mine tab (index 3); otherwise the home tab is
		// shown.
		if(getIntent().getStringExtra("flag") != null) {
			tabHost.setCurrentTab(3);
		} else {
			tabHost.setCurrentTab(0);
		}
		// The listener is registered only after the starting tab is set, so colors and badge
		// visibility for that tab are applied by hand here.
		updateTabColors(tabHost);
		tabHost.setOnTabChangedListener(new TabChangeListener());
	    
    	// Tapping the home indicator from another tab switches to home; tapping it while home is
    	// already shown broadcasts a refresh request for the home data instead.
    	tabHost.getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tabHost.getCurrentTab() != 0) {
					tabHost.setCurrentTab(0);
				} else {
					Intent i = new Intent();
					i.setAction("action.refreshHomeData");
					MainActivity.this.sendBroadcast(i);
				}
			}
		});

		// 处理推送消息的点击后路由
		Intent intent = getIntent();
		// Only the first matching extra is acted on, in this order: system messages, a web URL,
		// then an expired login token.
		if(intent.getIntExtra("msgSystem", 0)==1){ // 跳转到系统消息界面
			Intent activityIntent=new Intent(this,MessageFragmentActivity.class);
			activityIntent.putExtra("index", 1); // index=1打开系统消息列表
			startActivity(activityIntent);
		}else if(intent.getIntExtra("gotoUrl", 0)==1){ // 跳转到指定的url页面
			String url=intent.getStringExtra("gotoUrlStr");
			Intent activityIntent=new Intent(this,WebActivity.class);
			activityIntent.putExtra("url", url);
			startActivity(activityIntent);
		}else if(intent.getIntExtra("tokenErr", 0)==1){ // 登录的token已失效，跳到登录界面
			startActivity(new Intent(this,LoginActivity.class));
		}
		
        // 检查APP版本更新
        softUpdate = new CheckSoftUpdate(this);
        softUpdate.checkUpdate(null);
        
        CommonUtils.requestStoragePermission(this);

		// Asks for coarse location and camera together, with request code 100, if either is still
		// missing.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
						!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.CAMERA}, 100);
		}

		// A product id handed over from a web page opens its detail screen directly. A clipboard
		// holding the share marker is emptied first, so onResume, which runs right after onCreate,
		// does not offer the same product again.
		String webProductId = intent.getStringExtra("webProductId");
		if (webProductId != null && webProductId.length() > 0) {
			ClipboardManager clipboard2 = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			String copyText2 = "";
			if (clipboard2.hasPrimaryClip()) {
				CharSequence clipText2 = clipboard2.getPrimaryClip().getItemAt(0).getText();
				if (clipText2 != null) copyText2 = clipText2.toString();
			}
			if (copyText2.contains("【yywapp】")) {
				clipboard2.setPrimaryClip(ClipData.newPlainText("text", ""));
			}
			Intent openProductIntent = new Intent(MainActivity.this, ProductDetailFragmentActivity.class);
			openProductIntent.putExtra("id", webProductId);
			startActivity(openProductIntent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Marker text is expected to carry the product id after the first '#': "【yywapp】#1024#"
		// splits into ["【yywapp】", "1024"] and opens product 1024 once confirmed; text without '#'
		// gives one part and is ignored.
		String copyText = "";
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if (clipboard.hasPrimaryClip()) {
			CharSequence clipText = clipboard.getPrimaryClip().getItemAt(0).getText();
			if (clipText != null) copyText = clipText.toString();
		}
		if (copyText.contains("【yywapp】")) {
			String[] param = copyText.split("#");
			if (param.length >= 2) {
				final String productId = param[1];
				MyAlertDialog.Builder dialog = new MyAlertDialog.Builder(MainActivity.this);
				dialog.setTitle(getString(R.string.Alert_Question))
						.setMessage(getString(R.string.Main_GotoProductHint))
						.setPositiveButton(getString(R.string.Alert_Ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent openProductIntent = new Intent(MainActivity.this, ProductDetailFragmentActivity.class);
								openProductIntent.putExtra("id", productId);
								startActivity(openProductIntent);
							}
						})
						.setNegativeButton(getString(R.string.Alert_Cancel), null)
						.show();

				// Emptied as soon as the dialog shows, whatever the answer, so later resumes do
				// not ask again.
				clipboard.setPrimaryClip(ClipData.newPlainText("text", ""));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 with RESULT_OK starts the download prepared by the update check.
		if (resultCode == RESULT_OK && requestCode == 100) {
			softUpdate.startDownload();
		}
	}

	@Override
	protected void onDestroy() {
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// On the home tab, exit needs two presses within 2000 ms: a press at t=0 shows the hint,
		// one at t=1500 finishes, one at t=2500 only shows the hint again. On other tabs, back
		// switches to home. Only key-down is intercepted.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (tabHost.getCurrentTab() == 0) {
					if (System.currentTimeMillis() - lastBackPressTime > 2000) {
						Toast.makeText(this, getString(R.string.Main_BackHint), Toast.LENGTH_SHORT).show();
						lastBackPressTime = System.currentTimeMillis();
					} else {
						finish();
					}
				} else {
					tabHost.setCurrentTab(0);
					return false;
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	class TabChangeListener implements TabHost.OnTabChangeListener {
		@Override
		public void onTabChanged(String tabId) {
			tabHost.setCurrentTabByTag(tabId);
			updateTabColors(tabHost);
		}
	}

	@SuppressLint("InflateParams")
	private void initTabs() {
		// The three arrays are index-aligned: tab i gets title i, icon i and activity i, and its
		// tag is the string of i ("0" to "3").
		String[] tabTitles = new String[4];
		tabTitles[0] = getString(R.string.Main_TabHome);
		tabTitles[1] = getString(R.string.Main_TabCategory);
		tabTitles[2] = getString(R.string.Main_TabCart);
		tabTitles[3] = getString(R.string.Main_TabMine);
		int[] tabIcons = new int[] { 
				R.drawable.tab_home_selector,
				R.drawable.tab_category_selector,
				R.drawable.tab_cart_selector,
				R.drawable.tab_mine_selector };
		Class<?>[] tabActivitys = new Class<?>[] { 
				HomeActivity.class, 
				CategoryActivity.class, 
				ShoppingCartActivity.class, 
				MineActivity.class}; 
		
		// 添加标签前，通过反射将mCurrentTab设为0
		try {
			// TabHost.addTab selects tab 0 itself, starting its activity, while its private
			// mCurrentTab is -1. Setting it to 0 suppresses that, and restoring -1 afterwards
			// keeps the later setCurrentTab in onCreate from being skipped as a re-selection.
			Field mCurrentTab = tabHost.getClass().getDeclaredField("mCurrentTab");
			mCurrentTab.setAccessible(true);
			mCurrentTab.setInt(tabHost, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		for (int i = 0; i < 4; i++) {
			View view=inflater.inflate(R.layout.tab_item_title, null);
            ImageView tabIcon = view.findViewById(R.id.tab_item_iv);
            tabIcon.setImageResource(tabIcons[i]);
            TextView tabTitle = view.findViewById(R.id.tab_item_tv);
            tabTitle.setText(tabTitles[i]);
			TabHost.TabSpec tabSpec = tabHost.newTabSpec(String.valueOf(i));
			tabSpec.setIndicator(view);
			// Captured before loadCartCount, which writes to this view.
			if (i == 2) {
				cartBadge = view.findViewById(R.id.num);
				loadCartCount();
			}
			tabSpec.setContent(new Intent(this, tabActivitys[i])); 
			tabHost.addTab(tabSpec);
		}
		
		// 添加完成后，将mCurrentTab设回-1
		try {
			Field mCurrentTab = tabHost.getClass().getDeclaredField("mCurrentTab");
			mCurrentTab.setAccessible(true);
			mCurrentTab.set(tabHost, -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateTabColors(TabHost tabHost) {
		// The selected title gets the main color, others gray. The badge is hidden while the cart
		// tab is selected; elsewhere it shows only when its text is neither empty nor "0".
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			TextView tabTitle = tabHost.getTabWidget().getChildAt(i).findViewById(R.id.tab_item_tv);
			if (tabHost.getCurrentTab() == i) {
				// 当选中的页面改变时，隐藏或显示购物车的角标
				if (i == 2) cartBadge.setVisibility(View.GONE);
				else {
					String cartBadgeNumStr=cartBadge.getText().toString();
					if(cartBadgeNumStr.equals("")||cartBadgeNumStr.equals("0")){
						cartBadge.setVisibility(View.GONE);
					}else{
						cartBadge.setVisibility(View.VISIBLE);
					}
				}
				tabTitle.setTextColor(getResources().getColor(R.color.colorMain));
			} else {
				tabTitle.setTextColor(getResources().getColor(R.color.colorTextGray));
			}
		}
	}
	
	// 判断是否当前界面MainActivity是否在前台显示
	public boolean isTopActivity() {
		// Compares the class name of the top activity in the most recent task, from
		// getRunningTasks(1), with this class.
		ActivityManager am = (ActivityManager) getSystemService (ACTIVITY_SERVICE);
		String runningActivity = null;
		if (am!=null) {
			List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
			runningActivity = taskList.get(0).topActivity.getClassName();
		}
		return runningActivity.equals(MainActivity.class.getName());
	}
	
	public void loadCartCount(){
		// Logged out, the badge is cleared and hidden without a server call.
		if(!Constants.loginOk){ // 未登录状态下购物车数量为空
			cartBadge.setText("");
			cartBadge.setBackgroundResource(0);
			cartBadge.setVisibility(View.GONE);
			return;
		}
		HandlerThread thread=new HandlerThread(this);
		thread.setCallback(new HandlerThread.ResponseCallback() {
			@SuppressLint("SetTextI18n")
			@Override
			public void onSuccess(JSONObject o) throws Exception {
				JSONObject cartData=o.getJSONObject("returnData");
				// Counts above 99 are capped: 150 shows "99+", 7 shows "7", 0 or less clears and
				// hides the badge. A reply without "nums" leaves the badge as it was, and failures
				// are ignored.
				if(cartData.has("nums")){
					int nums=cartData.getInt("nums");
					if (nums > 0) {
						cartBadge.setVisibility(View.VISIBLE);
						cartBadge.setBackgroundResource(R.drawable.bg_message_round);
						if (nums>99) {
							cartBadge.setText("99+");
						} else {
							cartBadge.setText(""+nums);
						}
					} else {
						cartBadge.setText("");
						cartBadge.setBackgroundResource(0);
						cartBadge.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onFailure(int state, int cancelReason, String message) {
			}
		});
		JSONObject data=new JSONObject();
		try{
			data.put("userKey",Constants.userToken);
		}catch(JSONException ex){ex.printStackTrace();}
		thread.request(false,"getShoppingCartNums",data.toString());
	}
	
	public static void launch(Context context) {
		// On the cart tab the live screen only switches to home; otherwise it is started with
		// NEW_TASK, needed from a non-activity context, and CLEAR_TOP, which brings an existing
		// instance forward and finishes activities above it.
		if(current!=null&&current.tabHost!=null&&current.tabHost.getCurrentTab()==2){
			current.tabHost.setCurrentTab(0);
		}else{
			Intent intent=new Intent(context,MainActivity.class); 
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	}
	
	public static void refreshCartCount(){
		if(current!=null){ // 去服务器重新获取购物车数量
			current.loadCartCount();
		}
	}

	/**
	 * 1 hides the badge; any other value restores it from its text, shown only when that text is
	 * neither empty nor "0".
	 */
	public static void updateBadge(int newBadge) {
		if(current!=null){
			if (newBadge==1) {
				current.cartBadge.setVisibility(View.GONE);
			} else {
				if(current.cartBadge!=null){
					String cartBadgeNumStr=current.cartBadge.getText().toString();
					if(cartBadgeNumStr.equals("")||cartBadgeNumStr.equals("0")){
						current.cartBadge.setVisibility(View.GONE);
					}else{
						current.cartBadge.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
}
