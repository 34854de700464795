package com.qh.yyw.bean;

import java.util.List;

/**
 * 本周上新 (getWeekNew)，由 Gson 解析。
 */
public class WeekNewBean {

    private int dataCount;
    private double topAdScale;
    private List<TopAdListBean> topAdList;
    private List<GoodsListBean> goodsList;

    public int getDataCount() {
        return dataCount;
    }

    public double getTopAdScale() {
        return topAdScale;
    }

    public List<TopAdListBean> getTopAdList() {
        return topAdList;
    }

    public List<GoodsListBean> getGoodsList() {
        return goodsList;
    }

    /** The same fields as a home banner ad. */
    public static class TopAdListBean extends HomeDataBean.TopAdListBean {
    }

    /** The same fields as a today-new item. */
    public static class GoodsListBean extends TodayNewBean.TodayNewListBean {
    }
}
