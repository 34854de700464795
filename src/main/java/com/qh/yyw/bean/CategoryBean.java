/*
 * Holds the category tree that Gson builds from the category reply. The tree is a list of
 * first-level categories, each with a name, a selection flag and children that carry an id, a name
 * and an image. Only flag has a setter, since it is the one value the client changes after
 * parsing.
 */
package com.qh.yyw.bean;

import java.util.List;

/**
 * 分类数据 (getCategoryData)，由 Gson 解析。flag 只在客户端使用，标记选中的一级分类。
 */
public class CategoryBean {

    private List<CategoryListBean> categoryList;

    public List<CategoryListBean> getCategoryList() {
        return categoryList;
    }

    public static class CategoryListBean {
        private String name;
        private boolean flag;
        private List<ChildrenBean> children;

        public String getName() {
            return name;
        }

        public boolean isFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }

        public List<ChildrenBean> getChildren() {
            return children;
        }

        public static class ChildrenBean {
            private String id;
            private String name;
            private String image;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getImage() {
                return image;
            }
        }
    }
}
