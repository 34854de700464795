/*
 * Backs an AdapterView with a list of string-to-string maps: the count and items come straight
 * from the list, which is held by reference, and each item's id is its position.
 */
package com.qh.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;
import java.util.Map;

/**
 * Map适配器基类
 */
public class MapListAdapter extends BaseAdapter {
	
	protected List<Map<String, String>> items;
	protected Context context;

	public MapListAdapter(Context context, List<Map<String, String>> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

}
