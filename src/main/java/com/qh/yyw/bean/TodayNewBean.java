/*
 * Gson target for the today-new reply: a count and items with id, image, title and price.
 * TodayNewListBean is the base of the goods items in other beans, so changing its fields changes
 * theirs too.
 */
package com.qh.yyw.bean;

import java.util.List;

/**
 * 首页今日上新 (getHomeTodayNew)，由 Gson 解析。
 */
public class TodayNewBean {

    private int dataCount;
    private List<TodayNewListBean> todayNewList;

    public int getDataCount() {
        return dataCount;
    }

    public List<TodayNewListBean> getTodayNewList() {
        return todayNewList;
    }

    public static class TodayNewListBean {
        private String id;
        private String image;
        private String title;
        private double price;

        public String getId() {
            return id;
        }

        public String getImage() {
            return image;
        }

        public String getTitle() {
            return title;
        }

        public double getPrice() {
            return price;
        }
    }
}
