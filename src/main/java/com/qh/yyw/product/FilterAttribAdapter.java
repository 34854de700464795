/*
 * Backs a list or grid of selectable attribute chips from maps with "name" and "select" keys,
 * highlighting entries whose "select" is "1". A recycled row view is reused when one is passed in.
 */
package com.qh.yyw.product;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qh.yyw.R;

import java.util.List;
import java.util.Map;

/**
 * 属性选择Adapter
 */

public class FilterAttribAdapter extends BaseAdapter {

    private List<Map<String, String>> attribs;
    private Context context;

    public FilterAttribAdapter(Context context, List<Map<String, String>> attribs) {
        this.context = context;
        this.attribs = attribs;
    }

    @Override
    public int getCount() {
        return attribs.size();
    }

    @Override
    public long getItemId(int i) {
        // The position also serves as the item id.
        return i;
    }

    @Override
    public Object getItem(int i) {
        return attribs.get(i);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_product_filter_attrib, null);
        }
        TextView tvName = (TextView) view.findViewById(R.id.tvAttribName);
        tvName.setText(attribs.get(i).get("name"));
        // Every map needs a "select" value, or this line throws. Both branches set the colour and
        // the background, so a reused view never keeps the look of the entry it showed before.
        if (attribs.get(i).get("select").equals("1")) {
            tvName.setTextColor(context.getResources().getColor(R.color.white));
            tvName.setBackground(context.getResources().getDrawable(R.drawable.bg_filter_red_3dp));
        } else {
            tvName.setTextColor(context.getResources().getColor(R.color.clColor333));
            tvName.setBackground(context.getResources().getDrawable(R.drawable.bg_filter_gray_3dp));
        }
        return view;
    }
}
