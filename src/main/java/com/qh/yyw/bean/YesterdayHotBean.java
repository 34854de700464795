/*
 * Gson target for the yesterday-hot reply: a count, a top list of featured goods, and a plain
 * goods list that reuses the today-new item fields. Each top item carries its sales volume and a
 * list of price tiers. Each tier gives a quantity range from minNums to maxNums and the price
 * within it.
 */
package com.qh.yyw.bean;

import java.util.List;

/**
 * 昨日爆款 (getYesterdayHot)，由 Gson 解析。
 */
public class YesterdayHotBean {

    private int dataCount;
    private List<TopListBean> topList;
    private List<GoodsListBean> goodsList;

    public int getDataCount() {
        return dataCount;
    }

    public List<TopListBean> getTopList() {
        return topList;
    }

    public List<GoodsListBean> getGoodsList() {
        return goodsList;
    }

    public static class TopListBean {
        private String id;
        private String image;
        private String title;
        private int volume; // 销量
        private List<PriceListBean> priceList;

        public String getId() {
            return id;
        }

        public String getImage() {
            return image;
        }

        public String getTitle() {
            return title;
        }

        public int getVolume() {
            return volume;
        }

        public List<PriceListBean> getPriceList() {
            return priceList;
        }

        /**
         * One price tier. The bean does not check that tiers are ordered or disjoint, so a reader
         * must itself pick the tier whose range holds a quantity.
         */
        public static class PriceListBean {
            private int minNums;
            private int maxNums;
            private double price;

            public int getMinNums() {
                return minNums;
            }

            public int getMaxNums() {
                return maxNums;
            }

            public double getPrice() {
                return price;
            }
        }
    }

    /** The same fields as a today-new item. */
    public static class GoodsListBean extends TodayNewBean.TodayNewListBean {
    }
}
