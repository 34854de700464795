/*
 * Gives full-width rows to the positions the header wrapper adapter marks as full span and one
 * column to the rest; with 3 columns, a header returns 3.
 */
package com.qh.widget;

import android.support.v7.widget.GridLayoutManager;

public class SpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

	private int spanCount = 1;
	private HeaderWrapperAdapter adapter;

	public SpanSizeLookup(HeaderWrapperAdapter adapter, int spanCount) {
		this.adapter = adapter;
		this.spanCount = spanCount;
	}

	@Override
	public int getSpanSize(int position) {
		if (adapter == null) {
			throw new RuntimeException("you must setAdapter for RecyclerView first.");
		}
		return adapter.isFullSpanItem(position) ? spanCount : 1;
	}

}
