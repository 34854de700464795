/*
 * A GridView that measures to the full height of all its rows instead of a scrolling viewport, by
 * replacing the height spec with a very large AT_MOST before measuring.
 */
package com.qh.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 高度按全部内容展开的 GridView，可放在 ScrollView 等滚动容器中使用。
 */
public class MyGridView extends GridView {

	public MyGridView(Context context) {
		super(context);
	}

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST 加极大高度，使所有行都被测量并显示
		int expandSpec = MeasureSpec.makeMeasureSpec( MeasureSpec.getSize(Integer.MAX_VALUE >> 2),MeasureSpec.AT_MOST);
		// The width spec passes through unchanged, so columns still follow the parent's width.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
