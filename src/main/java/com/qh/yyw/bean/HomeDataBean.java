/*
 * Gson target for the home page reply: an update time, the top banner list with its scale, and the
 * middle sections. Each middle section has a type, a title and its own list of entries with image,
 * title, action and scale, so the screen can lay out each section by its type. Every field has
 * only a getter, so the object is only read once parsed.
 */
package com.qh.yyw.bean;

import java.util.List;

/**
 * 首页数据 (getHomeData)，由 Gson 解析。
 */
public class HomeDataBean {

    private long updateTime;
    private double topAdScale;
    private List<TopAdListBean> topAdList;
    private List<MidAdListBean> midAdList;

    public long getUpdateTime() {
        return updateTime;
    }

    public double getTopAdScale() {
        return topAdScale;
    }

    public List<TopAdListBean> getTopAdList() {
        return topAdList;
    }

    public List<MidAdListBean> getMidAdList() {
        return midAdList;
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

    public static class MidAdListBean {
        private int type;
        private String title;
        private List<DataListBean> dataList;

        public int getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public List<DataListBean> getDataList() {
            return dataList;
        }

        public static class DataListBean {
            private String image;
            private String title;
            private String action;
            /**
             * Each entry has its own scale, separate from the top banner's topAdScale; Gson leaves
             * it at 0.0 when the reply omits it.
             */
            private double scale;

            public String getImage() {
                return image;
            }

            public String getTitle() {
                return title;
            }

            public String getAction() {
                return action;
            }

            public double getScale() {
                return scale;
            }
        }
    }
}
