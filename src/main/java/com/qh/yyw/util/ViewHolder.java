/*
 * Inflates a list item layout once, tags the root view with its holder, and caches child views by
 * ID. This way a recycled convertView reuses its earlier lookups.
 */
package com.qh.yyw.util;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * viewHolder。向布局填充器添加cache
 *
 */
  public class ViewHolder {
    private View rootView;
    private final SparseArray<View> viewCache = new SparseArray<View>();

    public ViewHolder(Context context,ViewGroup container,int viewId) {
        rootView = LayoutInflater.from(context).inflate(viewId, container, false);
        rootView.setTag(this);
    }

    /**
     * A null convertView gets a new inflated holder. Otherwise the holder stored in the view's tag
     * is reused, so convertView must come from this class.
     */
    public static ViewHolder from(Context context, View convertView, ViewGroup container, int viewId) {
        if (convertView == null) {
            return new ViewHolder(context,container,viewId);
        }
        return (ViewHolder) convertView.getTag();

    }
    /**
     * 从根视图获取子视图。 subViewId为key，子视图为value,存入数组
     */
    public <T extends View> T findView(int subViewId) {
        // Only the first lookup of an ID searches the tree. A null result is cached as null and is
        // searched again on the next call.
        View childView = viewCache.get(subViewId);
        if (childView == null) {
            childView = rootView.findViewById(subViewId);
            viewCache.put(subViewId, childView);
        }
        return (T) childView;
    }

    /**
     * 获取根视图
     */
    public View getRootView() {
        return rootView;
    }
}
