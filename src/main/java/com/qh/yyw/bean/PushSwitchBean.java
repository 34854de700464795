/*
 * Gson target for the push settings reply: a quiet period given as begin and end time strings, and
 * a list of switches. Each switch has an id, a name, whether the user may change it, and its on or
 * off status. timeEnd alone has a setter, so the client can rewrite it after parsing.
 */
package com.qh.yyw.bean;

import java.util.List;

/**
 * 推送开关 (getPushSwitch)，由 Gson 解析。timeEnd 的 "24:00" 在客户端改为 "23:59" 显示。
 */
public class PushSwitchBean {

    private String timeBegin;
    private String timeEnd;
    private List<SwitchListBean> switchList;

    public String getTimeBegin() {
        return timeBegin;
    }

    public String getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(String timeEnd) {
        this.timeEnd = timeEnd;
    }

    public List<SwitchListBean> getSwitchList() {
        return switchList;
    }

    public static class SwitchListBean {
        private String id;
        private String name;
        private boolean modify;
        private boolean status;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isModify() {
            return modify;
        }

        public boolean isStatus() {
            return status;
        }
    }
}
