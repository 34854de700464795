/*
 * Shows the message center as three swipeable pages under a tab bar: a chat conversation list,
 * system messages and notices. Tab taps and swipes both end in onPageSelected, which through
 * selectTab recolors the headers, slides the indicator and leaves edit mode. The edit button
 * toggles select mode in the current page's MessageFragment and is hidden on the conversation page
 * or when a page has no messages. currentIndex carries the previously shown page between these
 * steps, and back leaves select mode before closing the screen.
 */
package com.qh.yyw;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.qh.widget.MyFragmentActivity;
import com.qh.yyw.fragment.MessageFragment;

import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imlib.model.Conversation;

@SuppressWarnings("deprecation")
public class MessageFragmentActivity extends MyFragmentActivity implements ViewPager.OnPageChangeListener,View.OnClickListener {
	/**
	 * A third of the bar width; the indicator gets this width and slides in steps of it.
	 */
	private int tabWidth;
	private ViewPager viewPager;
	private TextView editButton=null;
	/**
	 * Page shown before the current change; selectTab reads it as the slide's start and as the
	 * page whose select mode to leave, then updates it.
	 */
	private int currentIndex=0;
	private TextView conversationTab;
	private TextView systemTab;
	private TextView noticeTab;
	private ImageView indicator;
	private Fragment conversationFragment=null;
	/**
	 * Set once the pager has built the page, through getItem or instantiateItem; null before that.
	 */
	private Fragment systemFragment=null;
	private Fragment noticeFragment=null;
	private boolean editMode=false;
	private Fragment currentFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		JPushInterface.clearAllNotifications(getApplicationContext()); // 清空通知栏中的推送通知

		showBackTitle("");
		
		View layMessageBar=findViewById(R.id.layMessageBar);
		layMessageBar.setVisibility(View.VISIBLE);
		
		// For example a 300 px bar gives 100 px tabs, putting the indicator at 0, 100 or 200 px
		// for pages 0, 1 and 2.
		tabWidth=getResources().getDimensionPixelOffset(R.dimen.SetPush_TitleBar_Width)/3;
		
		RelativeLayout tabConversationLay=findViewById(R.id.main_conversation_liner);
		RelativeLayout tabSystemLay=findViewById(R.id.main_system_liner);
		RelativeLayout tabNoticeLay=findViewById(R.id.main_notice_liner);
		conversationTab=findViewById(R.id.main_conversation_tv);
		systemTab=findViewById(R.id.main_system_tv);
		noticeTab=findViewById(R.id.main_notice_tv);
		viewPager=findViewById(R.id.main_viewpager);
		indicator=findViewById(R.id.main_switch_img);

		ViewGroup.LayoutParams indicatorParam=indicator.getLayoutParams();
		indicatorParam.width=tabWidth;
		indicator.setLayoutParams(indicatorParam);
		
		tabConversationLay.setOnClickListener(this);
		tabSystemLay.setOnClickListener(this);
		tabNoticeLay.setOnClickListener(this);

		MessagePagerAdapter pagerAdapter=new MessagePagerAdapter(this.getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(this);

		editButton=findViewById(R.id.btnRightText);
		editButton.setText("编辑");

		// The change reaches only the fragment of the page on screen; the conversation page has no
		// select mode.
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(editMode){
					editButton.setText("编辑");
					editButton.setTextColor(getResources().getColor(R.color.color33));
					editMode=false;
					if(viewPager.getCurrentItem()==1&&systemFragment!=null){
						MessageFragment systemFrgment=(MessageFragment)systemFragment;
						systemFrgment.exitSelectMode();
					}
					if(viewPager.getCurrentItem()==2&&noticeFragment!=null){
						MessageFragment noticeFrgment=(MessageFragment)noticeFragment;
						noticeFrgment.exitSelectMode();
					}
				}else{
					editButton.setText("完成");
					editButton.setTextColor(getResources().getColor(R.color.colorMain));
					editMode=true;
					if(viewPager.getCurrentItem()==1&&systemFragment!=null){
						MessageFragment systemFrgment=(MessageFragment)systemFragment;
						systemFrgment.enterSelectMode();
					}
					if(viewPager.getCurrentItem()==2&&noticeFragment!=null){
						MessageFragment noticeFrgment=(MessageFragment)noticeFragment;
						noticeFrgment.enterSelectMode();
					}
				}
			}
		});
		
		// 处理跳转传入的参数
		Intent intent=getIntent();
		// index 1 opens system messages, as MainActivity's push routing asks for.
		currentIndex=intent.getIntExtra("index", 0);
		viewPager.setCurrentItem(currentIndex);
		if(currentIndex ==0){
			editButton.setVisibility(View.GONE);
		}else{
			editButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.main_conversation_liner:
				this.viewPager.setCurrentItem(0);
				editButton.setVisibility(View.GONE);
				break;
			case R.id.main_system_liner:
				this.viewPager.setCurrentItem(1);
				MessageFragment systemFrgment=(MessageFragment)systemFragment;
				editButton.setVisibility(systemFrgment.hasMessages()?View.VISIBLE:View.GONE);
				// Moving to a new page runs onPageSelected, which already leaves edit mode;
				// tapping the page already shown does not, so the button is clicked again to leave
				// it.
				if(editMode){
					editButton.performClick();
				}
				break;
			case R.id.main_notice_liner:
				this.viewPager.setCurrentItem(2);
				MessageFragment noticeFragment=(MessageFragment)this.noticeFragment;
				editButton.setVisibility(noticeFragment.hasMessages()?View.VISIBLE:View.GONE);
				if(editMode){
					editButton.performClick();
				}
				break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		switch (position) {
			case 0:
				selectTab(0);
				break;
			case 1:
				selectTab(1);
				break;
			case 2:
				selectTab(2);
				break;
		}
		if(position==0){
			editButton.setVisibility(View.GONE);
		}else{
			MessageFragment messageFragment=(MessageFragment)(position==1?systemFragment:noticeFragment);
			editButton.setVisibility(messageFragment!=null&&messageFragment.hasMessages()?View.VISIBLE:View.GONE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	// 恢复标签颜色并退出编辑状态
	private void resetTabs(){
		conversationTab.setTextColor(getResources().getColor(R.color.clColor333));
		systemTab.setTextColor(getResources().getColor(R.color.clColor333));
		noticeTab.setTextColor(getResources().getColor(R.color.clColor333));
		
		editMode=false;
		editButton.setText("编辑");
		editButton.setTextColor(getResources().getColor(R.color.color33));
		// currentIndex is still the page being left, so select mode is exited there, not on the
		// new page.
		if(currentIndex==1&&systemFragment!=null){
			MessageFragment systemFrgment=(MessageFragment)systemFragment;
			systemFrgment.exitSelectMode();
		}
		if(currentIndex==2&&noticeFragment!=null){
			MessageFragment noticeFrgment=(MessageFragment)noticeFragment;
			noticeFrgment.exitSelectMode();
		}
	}


	/**
	 * The parameter shadows the field: it picks the target, while this.currentIndex gives the
	 * start. Going from page 2 to page 0 with 100 px tabs slides from 200 to 0 px in 100 ms.
	 */
	private void selectTab(int currentIndex){
		this.resetTabs();
		switch (currentIndex) {
			case 0:
				conversationTab.setTextColor(getResources().getColor(R.color.colorMain));
				TranslateAnimation animation0=new TranslateAnimation(this.currentIndex*tabWidth,0,0,0);
				animation0.setInterpolator(new LinearInterpolator());
				animation0.setDuration(100);
				// fillAfter keeps the indicator drawn at the slide's end, since the animation does
				// not move its layout position.
				animation0.setFillAfter(true);
				indicator.startAnimation(animation0);
				break;
			case 1:
				systemTab.setTextColor(getResources().getColor(R.color.colorMain));
				TranslateAnimation animation1=new TranslateAnimation(this.currentIndex*tabWidth,tabWidth,0,0);
				animation1.setInterpolator(new LinearInterpolator());
				animation1.setDuration(100);
				animation1.setFillAfter(true);
				indicator.startAnimation(animation1);
				break;
			case 2:
				noticeTab.setTextColor(getResources().getColor(R.color.colorMain));
				TranslateAnimation animation2=new TranslateAnimation(this.currentIndex*tabWidth,2*tabWidth,0,0);
				animation2.setInterpolator(new LinearInterpolator());
				animation2.setDuration(100);
				animation2.setFillAfter(true);
				indicator.startAnimation(animation2);
				break;
		}
		// Updated last, after resetTabs and the animation have used the old value.
		this.currentIndex=viewPager.getCurrentItem();
	}

	private class MessagePagerAdapter extends FragmentPagerAdapter {
		MessagePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Page 0 is a chat-library conversation list whose URI names private and system
			// conversations; pages 1 and 2 reuse one MessageFragment each, built with 0 or 1.
			switch (position) {
				case 0:
					if(conversationFragment==null){
						ConversationListFragment listFragment = new ConversationListFragment();
						Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
								.appendPath("conversationlist")
								.appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false")
								.appendQueryParameter(Conversation.ConversationType.SYSTEM.getName(), "true")
								.build();
						listFragment.setUri(uri);
						currentFragment = listFragment;
					} else {
						currentFragment =conversationFragment;
					}
					break;
				case 1:
					if (systemFragment==null) {
						systemFragment = MessageFragment.newInstance(0);
					}
					currentFragment =systemFragment;
					break;
				case 2:
					if (noticeFragment==null) {
						noticeFragment = MessageFragment.newInstance(1);
					}
					currentFragment =noticeFragment;
					break;
			}
			return currentFragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment=(Fragment)super.instantiateItem(container, position);
			// Restored fragments skip getItem, so the fields are taken from here as well.
			if(position==1){
				systemFragment=fragment;
			}else if(position==2){
				noticeFragment=fragment;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Three pages, one per tab header.
			return 3;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键先退出消息列表的编辑状态
		if(keyCode== KeyEvent.KEYCODE_BACK){
			// exitSelectMode reports whether the fragment was selecting; only then is the press
			// consumed and the button reset, otherwise back takes its default path.
			if(viewPager.getCurrentItem()==1&&systemFragment!=null){
				MessageFragment systemFrgment=(MessageFragment)systemFragment;
				boolean editMode=systemFrgment.exitSelectMode();
				if(editMode){
					editButton.setText("编辑");
					editButton.setTextColor(getResources().getColor(R.color.color33));
					this.editMode=false;
					return true;
				}
			}
			if(viewPager.getCurrentItem()==2&&noticeFragment!=null){
				MessageFragment noticeFrgment=(MessageFragment)noticeFragment;
				boolean editMode=noticeFrgment.exitSelectMode();
				if(editMode){
					editButton.setText("编辑");
					editButton.setTextColor(getResources().getColor(R.color.color33));
					this.editMode=false;
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
