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

    public static class TopAdListBean {
        private String image;
        private String action;

        public String getImage() {
            return image;
        }

        public String getAction() {
            return action;
        }
    }

    public static class GoodsListBean {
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
