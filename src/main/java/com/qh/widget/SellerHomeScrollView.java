/*
 * A nested scroll view that takes vertical drags itself only while its scroll is below topHeight,
 * which is the height of the R.id.top child minus 48 dp. From that point it stops intercepting on
 * its own account and ignores move events in its own touch handling. Scroll changes are forwarded,
 * in the order added, to every registered MyChangeScrollView.ScrollListener.
 */
package com.qh.widget;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.qh.utils.CommonUtils;
import com.qh.yyw.R;

import java.util.ArrayList;
import java.util.List;

public class SellerHomeScrollView extends NestedScrollView {

	/**滑动监听集合*/
	List scrollListeners = new ArrayList();
	private Context context;

	public SellerHomeScrollView(Context context) {
		super(context);
		this.context = context;
	}

	public SellerHomeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	public SellerHomeScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}


	private AbsListView.OnScrollListener scrollListener;

	public void setListener(AbsListView.OnScrollListener listener) {
		this.scrollListener = listener;
	}
	private View topView;
	/**滑动临界高度*/
	private int topHeight;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		topView = findViewById(R.id.top);
	}

	/**添加滑动监听*/
	public void addScrollListener(MyChangeScrollView.ScrollListener scrollListener) {
		scrollListeners.add(scrollListener);
	}

	/**按下时的触摸坐标x*/
	private float downX;
	/**按下时的触摸坐标y*/
	private float downY;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean onIntercept = super.onInterceptTouchEvent(ev);
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Below the threshold, a drag that is mostly vertical and more than 5 px from the
				// down point is taken from the children; for example, moving 3 px sideways and 12
				// px down intercepts.
				if (getScrollY() < topHeight) {//当滑动距离小于滑动临界点时
					float moveX = Math.abs(downX - ev.getX());//x轴移动绝对值
					float moveY = Math.abs(downY - ev.getY());//y轴移动绝对值
					if (moveY > moveX && moveY > 5){//上下滑动的距离大于左右滑动的距离并且大于5拦截自己消费
						return true;
					}
				}
				break;
		}
		return onIntercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float y = getScrollY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// At or past the threshold, moves are not passed to NestedScrollView's own
				// handling, so dragging no longer scrolls this view.
				if (y >= topHeight) {
					Log.i("tag","yyyy = " + y + "topheight = " + topHeight);
					return false;
				}
				break;

		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 滑动时调用各个滑动监听
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// t is the new vertical scroll position, passed to each listener.
		for (int i = 0; i < scrollListeners.size(); i++)
			((MyChangeScrollView.ScrollListener) scrollListeners.get(i)).onScrolled(t);
	}


	/**滑动监听*/
	public interface TopScrollListener {
		void onScrolled(int scrollY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		topView = findViewById(R.id.top);
		if(topView != null) {
			// getHeight is 0 before the first layout, so the threshold can start out negative.
			// onSizeChanged later recomputes it the same way, with the 48dp subtraction.
			topHeight = topView.getHeight() - CommonUtils.dpToPx(context, 48.0);
			Log.i("tag","topheight = " + topHeight);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(topView != null) {
			// Recomputes the threshold once the top view has its real size; topView here is the
			// one found in onMeasure or onFinishInflate.
			topHeight = topView.getHeight() - CommonUtils.dpToPx(context, 48.0);
			Log.i("tag","topheight = " + topHeight);
		}
	}
}
