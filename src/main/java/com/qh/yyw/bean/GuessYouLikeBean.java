/*
 * Gson target for the guess-you-like reply: a count, a top banner image with its action and scale,
 * and a goods list. Its items reuse the today-new item fields by subclassing, so code written for
 * TodayNewListBean reads them too.
 */
package com.qh.yyw.bean;

import java.util.List;

/**
 * 猜你喜欢 (getGuessYouLike)，由 Gson 解析。
 */
public class GuessYouLikeBean {

    private int dataCount;
    private double topAdScale;
    private String topImage;
    private String topAction;
    private List<GoodsListBean> goodsList;

    public int getDataCount() {
        return dataCount;
    }

    public double getTopAdScale() {
        return topAdScale;
    }

    public String getTopImage() {
        return topImage;
    }

    public String getTopAction() {
        return topAction;
    }

    public List<GoodsListBean> getGoodsList() {
        return goodsList;
    }

    /** The same fields as a today-new item. */
    public static class GoodsListBean extends TodayNewBean.TodayNewListBean {
    }
}
