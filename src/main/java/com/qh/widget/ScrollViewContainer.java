/*
 * Stacks two child pages vertically and slides them together by a shared offset: 0 shows page 0
 * (the top page) and -maxOffset shows page 1. dispatchTouchEvent drags the offset once the active
 * child has reached its edge. On release it picks a target page from drag distance or fling speed
 * and starts ScrollAnimator, whose Timer posts a message every 2 ms to the handler. The handler
 * steps offset on its own thread and requests layout, and onLayout places both children from
 * offset. maxOffset and the child references come from the first onMeasure, which must run before
 * any layout or drag.
 */
package com.qh.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.qh.utils.CommonUtils;

import java.util.Timer;
import java.util.TimerTask;

public class ScrollViewContainer extends RelativeLayout{

	/**
	 * 每次定时回调移动的距离
	 */
	public static final float SCROLL_STEP = 6.5f;
	/**
	 * 滑动移动到顶部
	 */
	public static final int SCROLL_TOP = 0;
	/**
	 * 滑动移动到底部
	 */
	public static final int SCROLL_BOTTOM = 1;
	/**
	 * 停止滑动
	 */
	public static final int SCROLL_MIDDLE = 2;

	/**
	 * 滑动速度追踪
	 */
	private VelocityTracker velocityTracker;

	/**
	 * webView
	 */
	public WebView webView;
	public ScrollView scrollView;
	public GridView gridView;

	/**
	 * Picks which inner child must be at its top before page 1 can be dragged: 0 the webView, 1
	 * the scrollView, 2 the gridView flag.
	 */
	private int position;

	/**是否第一次调用onMeasure*/
	private boolean measured = false;

	private View topView;
	private View bottomView;
	/**
	 * Vertical shift in pixels applied to both children, kept between -maxOffset and 0 by the drag
	 * and animation code.
	 */
	private float offset;
	private int contentWidth;
	/**状态*/
	private int state = SCROLL_MIDDLE;
	/**当前页*/
	private int currentPage = 0;
	//滑动动画的定时器
	private ScrollAnimator scrollAnimator;
	/**最大滑动高度*/
	private  int  maxOffset;
	/**滑动次数*/
	private int moveCount;
	/**监听*/
	public PageListener pageListener;
	private float lastY;
	/**顶部到底部*/
	private boolean topAtEnd;
	/**底部到顶部*/
	private boolean bottomAtStart;
	/**
	 * Set from outside to say the gridView is at its top; the page-1 drag only starts while it is
	 * true, and topTouchListener clears it.
	 */
	private boolean gridViewIsTop = true;
	private boolean endNotified;

	public static interface  PageListener{
		/**底部页完全展开时回调*/
		void onReachEnd();
		/**滑动切换listener*/
		void onPageChanged(int position);
	}


	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg)
		{
			if(offset == 0)
			{
			}
			else
			{
				// SCROLL_TOP moves toward page 1 by 6.5 px per tick. From -600 with maxOffset
				// 1000, it reaches -1000 after 62 ticks (nominally 124 ms) and then switches to
				// SCROLL_MIDDLE.
				if(state == SCROLL_TOP){
					offset -= SCROLL_STEP;
					if(offset <= -maxOffset){
						offset = -maxOffset;
						state = SCROLL_MIDDLE;
						currentPage = 1;
					}
				}else if(state == SCROLL_BOTTOM){
					offset += SCROLL_STEP;
					if(offset >=0){
						offset = 0;
						state = SCROLL_MIDDLE;
						currentPage = 0;
					}
				}else{
					// In SCROLL_MIDDLE with a non-zero offset, the tick cancels the timer task,
					// which ends the slide after page 1 is reached.
					scrollAnimator.cancel();
				}
			}
			requestLayout();
		};
	};

	public ScrollViewContainer(Context context) {
		super(context);
		initView();
	}

	public ScrollViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ScrollViewContainer(Context context, AttributeSet attrs,
							   int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView(){
		scrollAnimator = new ScrollAnimator(handler);
		/**监听空实现   需要改变的时候再重新实现*/
		pageListener = new PageListener() {
			@Override
			public void onReachEnd() {

			}
			@Override
			public void onPageChanged(int position) {

			}
		};
	}

	/**
	 * 设置当前显示的页 index
	 */
	public void setCurrentPageIndex(int index)
	{
		if(this.currentPage == index)
		{
			return;
		}
		this.currentPage = index;
		// Jumps straight to the page without animation or a pageListener call; maxOffset is 0
		// until the first measure.
		this.offset = index == 0 ? 0 : -maxOffset;
		requestLayout();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		/** 如果有多个手指在滑，则不拦截事件  */
		switch (action) {
			case MotionEvent.ACTION_POINTER_DOWN :
			case MotionEvent.ACTION_POINTER_UP :
				// A second finger makes moveCount non-zero, so the next move event cannot drag;
				// that move raises it back to 0.
				moveCount = -1;
				break;
			/** ********第一根手指按下************ */
			case MotionEvent.ACTION_DOWN :
				if (velocityTracker == null) {
					velocityTracker = VelocityTracker.obtain();
				} else {
					velocityTracker.clear();
				}
				lastY = event.getY();
				velocityTracker.addMovement(event);
				moveCount = 0;
				break;
			case MotionEvent.ACTION_MOVE :
				//防止滑动过程中 拦截给子视图 每个子视图在滑到边界的时候拦截
				velocityTracker.addMovement(event);
				// On page 0 the drag starts only when the top ScrollView was at its end at the
				// last touch and no earlier move in this gesture failed this test. A failing move
				// bumps moveCount, which blocks dragging until the next ACTION_DOWN.
				if (topAtEnd  && currentPage == 0 && moveCount == 0) {
					offset += event.getY() - lastY;
					//处理滑动到顶部的情况
					if (offset > 0) {
						offset = 0;
						currentPage = 0;
						//限制在最大滑动高度内
					}else if (offset < -maxOffset) {
						offset = -maxOffset;
						currentPage = 1;
					}
					//给顶部留一定的弹性空间 再滑动到边界产生拦截
					if (offset < -8) {
						// Once the pages have moved more than 8 px, children get this move as
						// ACTION_CANCEL and stop handling the gesture.
						event.setAction(MotionEvent.ACTION_CANCEL);
					}
				} else if (currentPage == 1 && moveCount == 0) {
					// On page 1, moveCount stays 0 while the chosen child is not at its top, so
					// the drag can begin mid-gesture once the child reaches its top.
					if ((webView != null && webView.getScrollY() == 0 && position ==0) || (scrollView != null && scrollView.getScrollY() == 0 &&  position == 1) || (gridView != null && gridViewIsTop && position ==2)) {
						offset += event.getY() - lastY;
						if (offset < -maxOffset) {
							offset = -maxOffset;
							currentPage = 1;
							if (pageListener != null) {
								pageListener.onPageChanged(1);
							}
						} else if (offset > 0) {
							offset = 0;
							currentPage = 0;
							if (pageListener != null) {
								pageListener.onPageChanged(0);
							}
						} //给底部顶部留一定的拉动空间
						// offset > 8 - maxOffset means the pages are more than 8 px down from the
						// page-1 position.
						if (offset > 8 - maxOffset) {
							event.setAction(MotionEvent.ACTION_CANCEL);
						}
					}
				} else {
					moveCount++;
				}
				lastY = event.getY();
				requestLayout();
				break;
			case MotionEvent.ACTION_UP :
				lastY = event.getY();
				velocityTracker.addMovement(event);
				// Velocity is in pixels per 700 ms. Below 500 in either direction the nearer page
				// wins; otherwise the fling direction decides, with a negative (upward) fling
				// going to page 1.
				velocityTracker.computeCurrentVelocity(700);
				float yVelocity =  velocityTracker.getYVelocity();
				if((offset != 0) && (offset != -maxOffset))
				{
					if(Math.abs(yVelocity) < 500)
					{
						// With maxOffset 1000, a release at -600 animates to page 1 and a release
						// at -400 animates back to page 0.
						if(offset <= - maxOffset/2)
						{
							if (pageListener != null) {
								pageListener.onPageChanged(1);
							}
							state = SCROLL_TOP;
						}
						else if(offset > -maxOffset/2)
						{
							if (pageListener != null) {
								pageListener.onPageChanged(0);
							}
							state = SCROLL_BOTTOM;
						}
					}
					else
					{
						if(yVelocity < 0)
						{
							if (pageListener != null) {
								pageListener.onPageChanged(1);
							}
							state = SCROLL_TOP;
						}
						else
						{
							if (pageListener != null) {
								pageListener.onPageChanged(0);
							}
							state = SCROLL_BOTTOM;
						}
					}
					scrollAnimator.schedule(2);
					try {
						if(null != velocityTracker)
						{
							// The tracker is recycled only here; a release at a resting position
							// keeps it for clear() on the next ACTION_DOWN.
							velocityTracker.recycle();
							velocityTracker = null;
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				break;

		}
		// Children still see every event, including cancelled moves; their exceptions are printed
		// and swallowed, and returning true keeps this view receiving the gesture.
		try {
			super.dispatchTouchEvent(event);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return  true;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		/**滑动到底部页时 通知监听*/
		// This is posted once each time the view comes within 5px of the bottom.
		if (offset  <= -maxOffset + 5 && !endNotified) {
			endNotified = true;
			postDelayed(new Runnable() {
				@Override
				public void run() {
					pageListener.onReachEnd();
				}
			}, 100);
		} else if (offset > -maxOffset + 5) {
			endNotified = false;
		}
		//摆放view
		topView.layout(0, (int)offset, contentWidth, (int)offset + topView.getMeasuredHeight());
		// The bottom page sits directly under the top page, so both move by the same offset;
		// RelativeLayout's own placement rules are not applied.
		bottomView.layout(0, (int)offset + topView.getMeasuredHeight(), contentWidth, (int)offset + topView.getMeasuredHeight() + bottomView.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(!measured)
		{
			measured = true;
			// Computed only on the first measure, so later size changes keep the original
			// maxOffset.
			this.maxOffset = getMeasuredHeight() - CommonUtils.dpToPx(getContext(), 92.0);
			this.contentWidth = getMeasuredWidth();
			this.topView = getChildAt(0);
			this.bottomView = getChildAt(1);
			// Child 0 must be a ScrollView and child 1 a NoScrollViewPager, because the touch
			// listeners cast them.
			bottomView.setOnTouchListener(bottomTouchListener);
			topView.setOnTouchListener(topTouchListener);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (state != SCROLL_MIDDLE) {
			scrollAnimator.schedule(2);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		scrollAnimator.cancel();
		if (scrollAnimator.timer != null) {
			// A cancelled Timer cannot schedule again, so it is dropped and schedule creates a new
			// one.
			scrollAnimator.timer.cancel();
			scrollAnimator.timer = null;
		}
	}

	/**设置不同的位置 对应触摸判断不同*/
	public void setPosition(int position) {
		this.position = position;
	}


	/**设置监听*/
	public void setListener(PageListener pageListener) {
		this.pageListener = pageListener;
	}

	/**
	 * 设置webview
	 */
	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	public void setScrollView(ScrollView scrollView) {
		this.scrollView = scrollView;
	}

	/**设置gridView*/
	public void setGridView(GridView gridView) {
		this.gridView = gridView;
	}

	/**设置gridViewIsTop*/
	public void setGridViewIsTop(Boolean isTop) {
		this.gridViewIsTop = isTop;
	}

	/**
	 * 监听顶部view  正向滑动到底部的touch
	 */
	private OnTouchListener topTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ScrollView scrollView = (ScrollView) v;
			/**当滑动到底部 且当前位置处于top view时  可用滑动上去的时候给bottom view拦截试试*/
			if ((scrollView.getScrollY() == scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight()) && currentPage == 0) {
				topAtEnd = true;
				gridViewIsTop=false;
			} else {
				topAtEnd = false;
			}
			return false;
		}
	};

	/**
	 * 监听底部view  运行到顶部的touch
	 */
	private OnTouchListener bottomTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			NoScrollViewPager viewPager = (NoScrollViewPager) v;
			if (viewPager.getScrollY() == 0 && currentPage == 1) {
				bottomAtStart = true;
			} else {
				bottomAtStart = false;
			}
			return false;
		}
	};



	class ScrollAnimator
	{
		private Timer timer;
		private TickTask task;
		private Handler handler;

		class TickTask extends TimerTask
		{
			private Handler handler;
			public TickTask(Handler handler)
			{
				this.handler = handler;
			}

			@Override
			public void run()
			{
				// Runs on the Timer thread and only posts an empty message, so offset changes
				// happen on the handler's thread.
				handler.obtainMessage().sendToTarget();
			}
		}

		public ScrollAnimator(Handler handler)
		{
			this.handler = handler;
			timer = new Timer();
		}

		public void schedule(long period)
		{
			// Cancelling the old task first keeps a single tick stream, so repeated releases do
			// not speed up the slide.
			if(task != null)
			{
				task.cancel();
				task = null;
			}
			task = new TickTask(handler);
			if (timer == null) {
				timer = new Timer();
			}
			timer.schedule(task, 0, period);
		}

		public void cancel()
		{
			if(task != null)
			{
				task.cancel();
				task = null;
			}
		}
	}

}
