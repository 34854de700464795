/*
 * Caches the online status of chat contacts and fills status labels, fetching missing statuses
 * from the server with the getUserIMStatus request. showUserStatus answers from statusCache when
 * it can. Otherwise it records the caller's pos and listener in pendingRequests and, if no request
 * for that user is outstanding, starts a one-user requestStatus. The response callback caches each
 * returned status and reports it to the recorded listener. It then drops the pending entries of
 * users that got no status, so they can be asked for again. requestAllStatus refetches every
 * cached user in one request and signals its own listener when that succeeds.
 */
package com.braberia.cloud;

import android.content.Context;
import android.widget.TextView;

import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.HandlerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人在线状态的单例
 */

public class OnlineStatusManager {
    /**
     * Created on the first getInstance call. The context passed then is kept, and contexts from
     * later calls are ignored.
     */
    private static OnlineStatusManager instance;

    private Context context;
    /**
     * Maps a user id to its last fetched "status", "phoneType" and "pos". A user enters it only in
     * the success callback, which first reads that user's pendingRequests entry, so every cached
     * user also has a pending entry.
     */
    private Map<String, Map<String, Object>> statusCache;
    /**
     * Maps a user id to the "userId", "pos" and "listener" of the latest showUserStatus call.
     * Entries are removed only when a fetch ends without a status for that user.
     */
    private Map pendingRequests;                // 待刷新状态userId>listener
    private List pendingList;
    /**
     * A user id present here makes showUserStatus return without touching the label or the
     * listener.
     */
    private Map<String, String> skippedUsers;   // 跳过获取状态的userId

    /**
     * Set by requestAllStatus. After the next successful response it is called once with "0" for
     * every argument, then cleared.
     */
    private OnlineStatusListener pendingListener;

    public static OnlineStatusManager getInstance(Context context){
        if (instance == null) {
            synchronized (OnlineStatusManager.class) {
                if (instance == null) {
                    instance = new OnlineStatusManager();
                    instance.context = context;
                    instance.initMaps();
                }
            }
        }
        return instance;
    }

    void initMaps(){
        statusCache = new HashMap<>();
        pendingRequests = new HashMap();
        pendingList = new ArrayList();
        skippedUsers = new HashMap();
    }

    public void showUserStatus(String viewUserId, int pos, OnlineStatusListener listener, final TextView viewStatus) {
        if (skippedUsers.get(viewUserId) != null) {
            return;
        }

        String status;
        String phoneType;
        if (statusCache.get(viewUserId) != null) {
            Map<String, Object> userStatus = statusCache.get(viewUserId);
            status = (String) userStatus.get("status");
            phoneType = (String) userStatus.get("phoneType");

            // On a cache hit the listener is told synchronously and no request is made, so the
            // label keeps the fetched value until requestAllStatus refreshes it.
            listener.onStatusCached(viewUserId, status, phoneType, pos);

            // Status "0" picks the 离线 label and "1" picks 在线; any other value picks 下线. For
            // example, status "1" with phoneType P shows "[P在线]".
            switch (status) {
                case "0":        // 离线
                    viewStatus.setText("[" + phoneType + "离线]");
                    break;
                case "1":        // 在线
                    viewStatus.setText("[" + phoneType + "在线]");
                    break;
                default:        // 下线
                    viewStatus.setText("[" + phoneType + "下线]");
                    break;
            }
        }
        else {
            Map<String, Object> userInfo = new HashMap();
            userInfo.put("userId", viewUserId);
            userInfo.put("pos", pos);
            userInfo.put("listener", listener);

            // Only a call for an uncached user with no request pending sends one. Later calls just replace
            // the recorded pos and listener.
            if (pendingRequests.get(viewUserId) == null) {
                List<Map> list = new ArrayList<>();
                list.add(userInfo);
                requestStatus(list);
            }

            pendingRequests.put(viewUserId, userInfo);
        }
    }

    private void requestStatus(final List<Map> conversationList) {
        // Each call builds its own HandlerThread and callback, so several requests can be
        // outstanding, and each clears only its own users when it finishes.
        HandlerThread handlerThread = new HandlerThread(context, true);

        String method = "getUserIMStatus";
        JSONObject param = new JSONObject();
        JSONArray usersArray = new JSONArray();

        for (int i = 0; i < conversationList.size(); i++) {
            String userId = (String) conversationList.get(i).get("userId");
            usersArray.put(userId);
        }

        try {
            // The body is {"userKey": token, "userIdList": [ids]}. A JSONException is only
            // printed, and the request is still sent.
            param.put("userKey", Constants.userToken);
            param.put("userIdList", usersArray);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        handlerThread.request(false, method, param.toString());

        handlerThread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                // returnData is an object keyed by user id, with each value holding "status" and
                // "phoneType". Users missing from it get no callback.
                JSONObject returnData = new JSONObject(jsonObject.get("returnData").toString());
                returnData.keys();

                Iterator it = returnData.keys();
                while (it.hasNext()) {
                    Map<String, Object> status = new HashMap();
                    String userId = it.next().toString();
                    JSONObject statusData = new JSONObject(returnData.get(userId).toString());

                    status.put("status", statusData.getString("status"));
                    status.put("phoneType", statusData.getString("phoneType"));

                    Map statusInfo = (Map) pendingRequests.get(userId);
                    // pos comes from the pending entry, i.e. from the latest showUserStatus call
                    // for that user, not from the request list.
                    int pos = (int) statusInfo.get("pos");

                    status.put("pos", pos);
                    statusCache.put(userId, status);

                    OnlineStatusListener listener = (OnlineStatusListener) statusInfo.get("listener");
                    listener.onStatusFetched(userId, statusData.getString("status"), statusData.getString("phoneType"), pos);
                }

                // Users that were asked for but are still uncached lose their pending entry, so
                // the next showUserStatus requests them again. Users that got a status keep
                // theirs, and requestAllStatus relies on that for pos.
                clearUnfetched(conversationList);

                if (pendingListener != null) {
                    pendingListener.onStatusFetched("0", "0", "0", 0);
                    pendingListener = null;
                }
            }

            @Override
            public void onFailure(int i, int i1, String s) {
                clearUnfetched(conversationList);
                // The message is shown as a toast only when it is non-empty.
                if (s.length() > 0) {
                    CommonUtils.showToast(context, s);
                }
            }
        });
    }

    private void clearUnfetched(List<Map> requested) {
        for (Map info : requested) {
            String userId = (String) info.get("userId");
            if (statusCache.get(userId) == null) {
                pendingRequests.remove(userId);
            }
        }
    }

    /**
     * Entries carry only the user id, since the callback reads pos from pendingRequests. With an
     * empty cache no request is made and the listener is never called.
     */
    public void requestAllStatus(OnlineStatusListener listener) {
        Iterator<String> iterator = statusCache.keySet().iterator();
        List<Map> userList = new ArrayList<>();

        while (iterator.hasNext()) {
            String userId = iterator.next();
            Map<String, Object> userInfo = new HashMap();
            userInfo.put("userId", userId);
            userList.add(userInfo);
        }

        if (userList.size() > 0) {
            this.pendingListener = listener;
            requestStatus(userList);
        }
    }

    public void onStatusUpdate(List<Map> result) {
    }

    /**
     * 状态返回
     */
    public interface OnlineStatusListener {
        /**
         * onStatusCached is called synchronously from showUserStatus on a cache hit, and
         * onStatusFetched from the response callback with the server's values.
         */
        void onStatusCached(String userId, String status, String phoneType, int pos);
        void onStatusFetched(String userId, String status, String phoneType, int pos);
    }
}
