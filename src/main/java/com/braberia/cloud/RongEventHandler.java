/*
 * Connects the RongIM chat library to the app through one lazily created object, which registers
 * itself as the library's user-info provider and as the listener for conversation and
 * conversation-list clicks. Once connect succeeds, it also becomes the listener for received
 * messages and connection status. Each incoming message is reduced to a short summary text. A text
 * message carrying a product link is deleted and later replaced by a rich product card fetched
 * from the server, and the sender's name and portrait are cached in UserInfoManager. A system
 * notification and a sound follow when the current time lies inside the push window kept in the
 * "data" preferences. updateQuietHours reads the same preference keys and turns that window into
 * the library's notification quiet hours. init has to run before getInstance returns anything but
 * null, and connect's success callback depends on it.
 */
package com.braberia.cloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;
import android.view.View;

import com.qh.common.Constants;
import com.qh.common.MyApplication;
import com.qh.utils.HandlerThread;
import com.qh.yyw.DisplayAlbumActivity;
import com.qh.yyw.ProductDetailFragmentActivity;
import com.qh.yyw.R;
import com.qh.yyw.SellerHomeActivity;

import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongExtensionManager;
import io.rong.imkit.RongIM;
import io.rong.imkit.RongIMClientWrapper;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.plugin.ImagePlugin;
import io.rong.imkit.widget.provider.FilePlugin;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ContactNotificationMessage;
import io.rong.message.DiscussionNotificationMessage;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.LocationMessage;
import io.rong.message.PublicServiceMultiRichContentMessage;
import io.rong.message.PublicServiceRichContentMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves all five library callback interfaces, so the Context, the notification counter
 * and the preference keys are shared by every callback below.
 */
public final class RongEventHandler implements
    RongIMClient.ConnectionStatusListener,
    RongIM.ConversationListBehaviorListener,
    RongIMClient.OnReceiveMessageListener,
    RongIM.ConversationBehaviorListener,
    RongIM.UserInfoProvider {

	private static final String TAG = "RONG.CLOUD";
    /**
     * The single instance keeps the Context given to init in a static field, which is why lint's
     * static-leak warning is suppressed here.
     */
    @SuppressLint("StaticFieldLeak")
    private static RongEventHandler instance = null;
    private Context context;
    /**
     * Incremented after each posted notification, so every message gets its own notification id
     * instead of replacing the previous one; the first id used is 0.
     */
    private int notificationId = 0;
    private int maxNotifications = 110;
    private static final String productPathMarker = ".shop.example/product/";

    /**
     * RongIM.init runs before the listeners are registered, because the registration calls below
     * go through the initialised library.
     */
    private RongEventHandler(Context context) {
		this.context = context;
        RongIM.init(context);
        registerListeners();
    }

    /**
     * Only the first call builds the handler, and later calls ignore the context they pass. The
     * second null check inside the lock stops two racing first calls from both constructing it.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (RongEventHandler.class) {
                if (instance == null) {
                    instance = new RongEventHandler(context);
                }
            }
        }
    }

    /**
     * Returns null until init has been called.
     */
    public static RongEventHandler getInstance() {
        return instance;
    }

    // 注册Rong库中需要的监听器
    private void registerListeners() {
        //register UserInfoProvider
        RongIM.setUserInfoProvider(this, true);

        //register ConversationBehaviorListener
        RongIM.setConversationBehaviorListener(this);

        //设置会话列表界面操作的监听器
        RongIM.setConversationListBehaviorListener(this);

        // 注册自定义消息及其模板：商品链接卡片、安全提示
        RongIM.registerMessageType(GoodsLinkMessage.class);
        RongIM.registerMessageTemplate(new GoodsLinkProvider());
        RongIM.registerMessageType(RongWarningMessage.class);
        RongIM.registerMessageTemplate(new WarningMessageProvider());
    }

    /**
     * 收到消息的监听
     *
     * @param message 收到的消息实体。
     * @param left    剩余未拉取消息数目。
     */
    @Override
    public boolean onReceived(final Message message, int left) {
        // Holds the summary that becomes the notification body. Each message-type branch below
        // replaces it with either the message's own text or a fixed bracketed label.
        String extraMsg = "";
        MessageContent msgContent = message.getContent();
        if (msgContent instanceof TextMessage) {
            TextMessage textMessage = (TextMessage) msgContent;
            textMessage.getExtra();

            Log.d(TAG, "onReceived-TextMessage:" + ((TextMessage) msgContent).getContent());
            extraMsg = textMessage.getContent();

            // A product link counts only when ".html" appears somewhere after the marker. A marker
            // with no ".html" after it leaves the message untouched.
            String lowerMsg = extraMsg.toLowerCase();
            int markerPos = lowerMsg.indexOf(productPathMarker);
            if (markerPos >= 0 && lowerMsg.indexOf(".html", markerPos + productPathMarker.length()) >= 0) {//包含商品带网址的消息，则请求服务器取商品简介，并把原文本删除
                // From here on the whole text is lowercased, so the prefix and suffix text
                // re-inserted around the product card are lowercased as well.
                extraMsg = extraMsg.toLowerCase();
                // The prefix is the text before the first "http", and it is kept only when pos >
                // 0. A message that starts with the link therefore has no prefix, and so does one
                // with no "http" at all, where pos is -1.
                int pos = extraMsg.indexOf("http");

                int pos1 = extraMsg.indexOf(productPathMarker) + productPathMarker.length();
                int pos2 = extraMsg.indexOf(".html", pos1);
                String strProductId = extraMsg.substring(pos1, pos2);
                String otherMsg1 = "";
                if (pos > 0) {
                    otherMsg1 = extraMsg.substring(0, pos);
                }
                String otherMsg2 = "";
                // The suffix exists only if characters remain after ".html". A message ending
                // exactly in ".html" gets no suffix message.
                if (extraMsg.length() > pos2 + ".html".length()) {
                    otherMsg2 = extraMsg.substring(pos2 + ".html".length());
                }

                // The request is asynchronous, so the card and the surrounding text arrive later
                // through its callback. The original message is deleted just below, before any
                // response comes back.
                sendProductSummary(message.getTargetId(), strProductId, otherMsg1, otherMsg2, textMessage);
                if (RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null) {
                    // The deletion, and the switch to the fixed notice as the notification text,
                    // happen only when the client is available. Otherwise the lowercased original
                    // text is used as the summary.
                    RongIM.getInstance().getRongIMClient().deleteMessages(new int[]{message.getMessageId()}, null);
                    extraMsg = "收到一个商品链接";
                }
            }

        } else if (msgContent instanceof ImageMessage) {
            Log.d(TAG, "onReceived-ImageMessage:" + ((ImageMessage) msgContent).getRemoteUri());

            extraMsg = "[图片]";
        } else if (msgContent instanceof VoiceMessage) {
            Log.d(TAG, "onReceived-voiceMessage:" + ((VoiceMessage) msgContent).getUri());
            extraMsg = "[语音]";
        } else if (msgContent instanceof RichContentMessage) {
            Log.d(TAG, "onReceived-RichContentMessage:" + ((RichContentMessage) msgContent).getContent());
            extraMsg = "[图文消息]";
        } else if (msgContent instanceof InformationNotificationMessage) {
            InformationNotificationMessage informationNotificationMessage = (InformationNotificationMessage) msgContent;
            Log.d(TAG, "onReceived-informationNotificationMessage:" + informationNotificationMessage.getMessage());
            extraMsg = informationNotificationMessage.getMessage();
        } else if (msgContent instanceof ContactNotificationMessage) {
            ContactNotificationMessage contactNotificationMessage = (ContactNotificationMessage) msgContent;
            Log.d(TAG, "onReceived-ContactNotificationMessage:getExtra;" + contactNotificationMessage.getExtra());
            Log.d(TAG, "onReceived-ContactNotificationMessage:+getmessage:" + contactNotificationMessage.getMessage());
            extraMsg = contactNotificationMessage.getMessage();
        } else if (msgContent instanceof DiscussionNotificationMessage) {
            DiscussionNotificationMessage discussionNotificationMessage = (DiscussionNotificationMessage) msgContent;
            Log.d(TAG, "onReceived-discussionNotificationMessage:getExtra;" + discussionNotificationMessage.getOperator());
            extraMsg = discussionNotificationMessage.getOperator();
        } else {
            //自己需要判断的
            Log.d(TAG, "onReceived-其他消息，自己来判断处理");
            extraMsg = "[其他消息]";
        }
        int totalUnreadCount;
        // The unread total is broadcast for every received message, whether or not a notification
        // is shown afterwards, so that badge counters can refresh.
        totalUnreadCount = RongIM.getInstance().getRongIMClient().getTotalUnreadCount();
        Intent intentRongMsg = new Intent();
        intentRongMsg.setAction("android.intent.action.RONG_MSG_RECEIVER");
        intentRongMsg.putExtra("numsRongMsg", totalUnreadCount);
        context.sendBroadcast(intentRongMsg);//刷新消息数字

        //在聊天中显示头像和姓名用的
        final UserInfo info = message.getContent().getUserInfo();
        // When the message content carries sender info, it is written to the cache. A null
        // portrait is stored as an empty string.
        if (info != null) {
            UserInfoEntity ui = new UserInfoEntity();
            ui.setUserId(info.getUserId());
            ui.setName(info.getName());
            ui.setPortraitUri(info.getPortraitUri() == null ? "" : info.getPortraitUri().toString());
            if (UserInfoManager.getInstance() != null) {
                UserInfoManager.getInstance().saveUser(ui);
            }
        } else {
            //没有头像，说明本地的用户信息缓存没有其信息，此时应该请求服务器取用户信息用于缓存
            if (UserInfoManager.getInstance() != null && UserInfoManager.getInstance().getUserName(message.getTargetId()) == null) {
                fetchUserInfo(message.getTargetId());
            }
        }

        // The library receives the result of showNotification, which is false only when the
        // configured push begin and end times are equal.
        return showNotification(message.getConversationType(), message, extraMsg);

    }

    /**
     * Asks the server for "getProductSummary" with {"productId": id}. On success it inserts up to
     * three messages into the PRIVATE conversation with targetId, using targetId as sender too and
     * whatever the original conversation type was. The order is prefix text, then the rich card,
     * then suffix text, with the text messages skipped when empty.
     */
    private void sendProductSummary(final String targetId, final String productId, final String PrefixMsg, final String SuffixMsg, final TextMessage original) {
        final HandlerThread RestProduct = new HandlerThread(context, true);
        RestProduct.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result) throws Exception {
                // An empty "returnData" string means the product was not found and nothing is
                // inserted. If it is not a JSON object, getJSONObject throws, and that exception
                // leaves onSuccess, which declares throws Exception.
                String strReturn = result.getString("returnData");
                if (strReturn.length() > 0) {
                    JSONObject jsonUserObj = result.getJSONObject("returnData");
                    if (jsonUserObj != null) {
                        String ProductName = jsonUserObj.getString("title");
                        String ProductImage = jsonUserObj.getString("image");
                        // The price is formatted as a double through the RMB_Money string
                        // resource. The fourth card field comes from Share_ProductHint2 filled
                        // with the product id, and onMessageClick later passes the card's getUrl
                        // to openProductUrl.
                        String ProductPrice = String.format(context.getResources().getString(R.string.RMB_Money), jsonUserObj.getDouble("price"));
                        String ProductShortintro = String.format(context.getResources().getString(R.string.Share_ProductHint2), productId);
                        if(RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null) {
                            if (PrefixMsg.length() > 0) {
                                TextMessage content = new TextMessage(PrefixMsg);

                                RongIM.getInstance().getRongIMClient().insertMessage(Conversation.ConversationType.PRIVATE, targetId, targetId, content, null);
                            }
                            RichContentMessage content = new RichContentMessage(ProductName, ProductPrice, ProductImage, ProductShortintro);

                            RongIM.getInstance().getRongIMClient().insertMessage(Conversation.ConversationType.PRIVATE, targetId, targetId, content, null);
                            if (SuffixMsg.length() > 0) {
                                TextMessage content1 = new TextMessage(SuffixMsg);

                                RongIM.getInstance().getRongIMClient().insertMessage(Conversation.ConversationType.PRIVATE, targetId, targetId, content1, null);
                            }
                        }
                    }
                }
            }
            @Override
            public void onFailure(int httpStatus, int errorNo, String strMsg) {
                // The link message is deleted already: with no card to replace it, it comes back.
                if (RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null) {
                    RongIM.getInstance().getRongIMClient().insertMessage(Conversation.ConversationType.PRIVATE, targetId, targetId, original, null);
                }
            }
        });

        JSONObject jsonData = new JSONObject();
        try {
                jsonData.put("productId", productId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        RestProduct.request(false, "getProductSummary", jsonData.toString());

    }

    /**
     * The argument is the message's target id, sent as the only entry of "userList" together with
     * the current user token to "getMoreUserInfo". Every user object in the reply is written to
     * UserInfoManager.
     */
    private void fetchUserInfo(String userName) {
        final HandlerThread RestUser = new HandlerThread(context, true);
        RestUser.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result) throws Exception {
                String strReturn = result.getString("returnData");
                if (strReturn.length() > 0) {
                    JSONObject jsonUserObj = result.getJSONObject("returnData");

                    // "userList" is first read as a string to check it is non-empty, and only then
                    // read again as an array.
                    String strUserName = jsonUserObj.getString("userList");
                    if (strUserName.length() > 0) {
                        JSONArray jsonArray = jsonUserObj.getJSONArray("userList");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each entry maps "userName" to the id, "userNick" to the display name
                            // and "userPhoto" to the portrait URI.
                            JSONObject userObj = (JSONObject) jsonArray.opt(i);
                            UserInfoEntity ui = new UserInfoEntity();
                            ui.setUserId(userObj.getString("userName"));
                            ui.setName(userObj.getString("userNick"));
                            ui.setPortraitUri(userObj.getString("userPhoto"));
                            if (UserInfoManager.getInstance() != null) {
                                UserInfoManager.getInstance().saveUser(ui);
                            }
                        }
                    }
                }
            }

            // Failures are dropped. Because the cache still lacks the name, the next message from
            // the same target without attached user info triggers another request.
            @Override
            public void onFailure(int httpStatus, int errorNo, String strMsg) {

            }
        });

        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("userKey", Constants.userToken);
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(userName);
            jsonData.put("userList", jsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        RestUser.request(false, "getMoreUserInfo", jsonData.toString());

    }

    /**
     * Returns false only when the stored begin and end times are equal, and then nothing is shown.
     * Otherwise it returns true whether or not a notification or sound was produced. With the
     * defaults 00:00 to 23:59, the same-day branch applies and the window ends at 86340 seconds,
     * so a message at 23:59:30 is not announced.
     */
    private boolean showNotification(Conversation.ConversationType type, Message message, String extraMsg) {
        Intent intent;
        String contentTitle = "";
        String contentText;
        String msgBody = extraMsg;

        // The same "data" preferences hold the push window, the last opened conversation's
        // "targetId" and the sound-throttle flags used below.
        SharedPreferences sp = context.getSharedPreferences("data", context.MODE_PRIVATE);
        int tmPushBeginHour = sp.getInt("tmPushBeginHour", 0);
        int tmPushBeginMin = sp.getInt("tmPushBeginMin", 0);
        int tmPushEndHour = sp.getInt("tmPushEndHour", 23);
        int tmPushEndMin = sp.getInt("tmPushEndMin", 59);
        Time t = new Time();
        t.setToNow();
        int hour = t.hour;
        int minutes = t.minute;
        int seconds = t.second;
        // Seconds since local midnight. The window bounds below are compared in seconds, with
        // begin inclusive and end exclusive.
        int nowSeconds = hour * 3600 + minutes * 60 + seconds;
        boolean isQuietHour = (tmPushBeginHour * 60 + tmPushBeginMin) != (tmPushEndHour * 60 + tmPushEndMin);

        if (isQuietHour) {
            // Inside the window, a begin time before the end time is a same-day range such as
            // 08:00 to 22:00 (or 08:00 to 08:30), and a begin time after the end time wraps past
            // midnight. For example, with 22:00 to
            // 08:00 the test is now >= 79200 or now < 28800 seconds. Inside the window the message
            // is announced and true is returned; outside it nothing is shown but true is still
            // returned.
            if (((tmPushBeginHour * 60 + tmPushBeginMin < tmPushEndHour * 60 + tmPushEndMin) && (nowSeconds >= tmPushBeginHour * 3600 + tmPushBeginMin * 60) && (nowSeconds < tmPushEndHour * 3600 + tmPushEndMin * 60))
                    || ((tmPushBeginHour * 60 + tmPushBeginMin > tmPushEndHour * 60 + tmPushEndMin) && ((nowSeconds >= tmPushBeginHour * 3600 + tmPushBeginMin * 60) || (nowSeconds < tmPushEndHour * 3600 + tmPushEndMin * 60)))) {

                // The notification is skipped while the chat screen for this same target is in
                // front, or while MessageFragmentActivity is in front. The outer if has no braces,
                // so its body is the inner if.
                String className = MyApplication.getCurrentActivityName();
                String lastTargetId = sp.getString("targetId", "");
                if ((!className.equals("com.braberia.cloud.ConversationActivity")) || (!lastTargetId.equals(message.getTargetId())))
                    if (!className.equals("com.qh.yyw.MessageFragmentActivity")){
                    NotificationManager notificationMgr;
                    String targetId = message.getTargetId();

                    // The cached display name replaces the raw id as the title whenever one is
                    // known.
                    if (UserInfoManager.getInstance() != null && UserInfoManager.getInstance().getUserName(message.getTargetId()) != null) {
                        targetId = UserInfoManager.getInstance().getUserName(message.getTargetId());
                    }

                    // Counts conversations that have unread messages, and that count decides where
                    // tapping the notification leads.
                    int newMessageCount = 0;
                    for (int i = 0; i < RongIM.getInstance().getRongIMClient().getConversationList().size(); i++) {
                        if (RongIM.getInstance().getRongIMClient().getConversationList().get(i).getTargetId().equals(message.getTargetId())) {
                            ;
                        }
                        if (RongIM.getInstance().getRongIMClient().getConversationList().get(i).getUnreadMessageCount() > 0) {
                            newMessageCount++;
                        }
                    }
                    Log.d(TAG, "onReceived-" + newMessageCount + "人消息数：" + RongIM.getInstance().getRongIMClient().getTotalUnreadCount());
                    contentText = msgBody;
                    contentTitle = targetId;

                    Uri uri;
                    String tickerText = "";

                    tickerText = contentTitle + ":" + contentText;
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);

                    if (newMessageCount <= 1) {
                        uri = Uri.parse("rong://" + RongContext.getInstance().getPackageName()).buildUpon()
                                .appendPath("conversation")
                                .appendPath(type.getName().toLowerCase())
                                .appendQueryParameter("title", contentTitle)
                                .appendQueryParameter("targetId", message.getTargetId())
                                .build();
                    } else {
                        uri = Uri.parse("rong://" + RongContext.getInstance().getPackageName()).buildUpon()
                                .appendPath("conversationlist")
                                .build();
                    }
                    intent.setData(uri);
                    Log.d(TAG, "onPushMessageArrive-url:" + uri.toString());

                    PendingIntent pendingIntent = null;
                    notificationMgr = (NotificationManager) RongContext.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification;

                    // From API 26 a notification needs a channel. Creating the "rong" channel
                    // again on later messages leaves the existing channel in place.
                    if (Build.VERSION.SDK_INT >= 26) {//8.0
                        //注册NotificationChannel
                        NotificationChannel notificationChannel = new NotificationChannel(
                                "rong", "即时消息", NotificationManager.IMPORTANCE_HIGH);
                        notificationChannel.enableLights(true);
                        notificationChannel.setLightColor(Color.RED);
                        //设置是否在桌面icon右上角展示小红点
                        notificationChannel.setShowBadge(true);
                        if (notificationMgr != null)
                            notificationMgr.createNotificationChannel(notificationChannel);
                    }

                    // Request code 0 is used for every notification, so intents with the same
                    // action and URI resolve to one PendingIntent, and FLAG_UPDATE_CURRENT
                    // refreshes it.
                    pendingIntent = PendingIntent.getActivity(RongContext.getInstance(), 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    if (Build.VERSION.SDK_INT >= 26) {//8.0 以上
                        notification = new Notification.Builder(RongContext.getInstance(), "rong")
                                .setLargeIcon(getAppIcon())
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setTicker(tickerText)
                                .setContentTitle(contentTitle)
                                .setContentText(contentText)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .setDefaults(Notification.DEFAULT_LIGHTS)
                                .build();
                    } else {
                        notification = new Notification.Builder(RongContext.getInstance())
                                .setLargeIcon(getAppIcon())
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setTicker(tickerText)
                                .setContentTitle(contentTitle)
                                .setContentText(contentText)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .setDefaults(Notification.DEFAULT_LIGHTS)
                                .build();
                    }

                    // 0x10 is the value of Notification.FLAG_AUTO_CANCEL, the same flag
                    // setAutoCancel(true) already sets.
                    notification.flags |= 0x00000010;

                    if (notificationMgr != null) {
                        // Post-increment: this notification uses the current id, and the next one
                        // gets id + 1.
                        notificationMgr.notify(notificationId++, notification);
                        if (notificationId > Integer.MAX_VALUE) {
                            notificationId = 0;
                        }
                    }

                }

                // The sound follows only the same-conversation check. It also plays while
                // MessageFragmentActivity is in front, where the notification itself is
                // suppressed.
                if ((!className.equals("com.braberia.cloud.ConversationActivity")) || (!lastTargetId.equals(message.getTargetId()))) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("data", context.MODE_PRIVATE);
                    boolean isPlayEnd = sharedPreferences.getBoolean("rongPlayEnd", true);
                    long alertTime = sharedPreferences.getLong("rongAlarmTime", 0);
                    long recentTime = SystemClock.uptimeMillis() - alertTime;
                    // Throttles the sound: it plays if the last sound has finished, or if more
                    // than 5000 ms of uptime have passed since it started. For example, after a
                    // start at uptime 100000 while the sound is still playing, a message at 103000
                    // is silent and one at 106000 plays.
                    if (isPlayEnd || (recentTime > 5000)) {
                        MediaPlayer mp = MediaPlayer.create(context, R.raw.msg_rong);
                        final SharedPreferences finalSharedPreferences = sharedPreferences;
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                finalSharedPreferences.edit().putBoolean("rongPlayEnd", true).apply();
                                mp.release();
                            }
                        });

                        // The flag is cleared before playback starts, and only the completion
                        // listener sets it back to true and releases the player.
                        sharedPreferences.edit().putBoolean("rongPlayEnd", false).apply();
                        sharedPreferences.edit().putLong("rongAlarmTime", SystemClock.uptimeMillis()).apply();
                        mp.start();
                    }
                }

                return true;
            }else {
                return true;
            }
        }
        return false;
    }

    /**
     * Supplies the application's launcher icon as the notification's large icon, by casting the
     * loaded drawable to BitmapDrawable.
     */
    private Bitmap getAppIcon() {
        return ((BitmapDrawable) RongContext.getInstance()
                .getApplicationInfo()
                .loadIcon(RongContext.getInstance().getPackageManager())).getBitmap();
    }

    /**
     * 获取用户信息
     *
     * @param userId 用户 Id。
     * @return 用户信息，（注：由开发者提供用户信息）。
     */
    @Override
    public UserInfo getUserInfo(String userId) {
        // Answers the library's lookups from the local cache only. A null id or a missing
        // UserInfoManager gives null.
        if (userId == null) {
            return null;
        } else if (UserInfoManager.getInstance() == null) {
            return null;
        } else {
            return UserInfoManager.getInstance().getUserInfo(userId);
        }
    }

    /**
     * 头像点击 Listener
     *
     * @param context          上下文。
     * @param conversationType 会话类型。
     * @param user             被点击的用户的信息。
     * @return 如果用户自己处理了点击后的逻辑处理，则返回 true，否则返回 false, false 走融云默认处理方式。
     */
    @Override
    public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo user) {
        // Public-service conversations open the library's profile page. In other conversations,
        // only the peer whose id matches the stored "targetId" opens SellerHomeActivity. Every
        // branch returns false, so the library's default handling also runs.
        if (user != null) {
            if (conversationType.equals(
                    Conversation.ConversationType.PUBLIC_SERVICE)
                    || conversationType.equals(
                    Conversation.ConversationType.APP_PUBLIC_SERVICE)) {
                RongIM.getInstance().
                        startPublicServiceProfile(this.context, conversationType, user.getUserId());
            } else {
                SharedPreferences sp = this.context.getSharedPreferences("data", Context.MODE_PRIVATE);
                String lastTargetId = sp.getString("targetId", "");
                if (lastTargetId.equals(user.getUserId())){
                    // The activity is started with the callback's context, while the preferences
                    // above are read through the stored context.
                    Intent intent = new Intent(context, SellerHomeActivity.class);
                    intent.putExtra("loginName", user.getUserId());
                    context.startActivity(intent);
                }
            }
        }
        return false;
    }

    @Override
    public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo user) {
        // Returning true consumes the long press, so no default action follows the log line.
        Log.d(TAG, "----onUserPortraitLongClick");
        return true;
    }


    /**
     * 消息点击 Listener
     *
     * @param context 上下文。
     * @param view    触发点击的 View。
     * @param message 被点击的消息的实体信息。
     * @return 如果用户自己处理了点击后的逻辑处理，则返回 true, 否则返回 false, false 走融云默认处理方式。
     */
    @Override
    public boolean onMessageClick(Context context, View view, Message message) {
        Log.d(TAG, "----onMessageClick");

        // Location messages and both public-service types fall through to the final false, which
        // leaves them to the library's default handling.
        if (message.getContent() instanceof LocationMessage) {
            //位置消息交由融云默认处理
        } else if (message.getContent() instanceof RichContentMessage) {
            RichContentMessage cnt = (RichContentMessage) message.getContent();
            //图文信息
            Log.d("Begavior", "extra:" + cnt.getExtra());
            // A rich-content tap is consumed, and its URL goes through openProductUrl, which does
            // nothing for URLs without the product marker and ".html".
            openProductUrl(cnt.getUrl());

            return true;
        } else if (message.getContent() instanceof ImageMessage) {
            ImageMessage cnt = (ImageMessage) message.getContent();
            // Only images with a thumbnail open the album viewer. An image without one falls
            // through to false.
            if (cnt.getThumUri() != null) {
                //查看大图
                List<Map<String, String>> AlbumData = new ArrayList<>();
                Map<String, String> albumItem = new HashMap<>();
                Uri imageUri;

                // The local file is preferred when it exists, and the remote URI is used
                // otherwise. The album holds this one image, and viewing starts at position 0.
                imageUri = cnt.getLocalUri() == null ? cnt.getRemoteUri() : cnt.getLocalUri();
                albumItem.put("image", imageUri.toString());
                AlbumData.add(albumItem);

                Intent intent = new Intent(context, DisplayAlbumActivity.class);
                intent.putExtra("pos", 0);
                // ArrayList and HashMap are Serializable, which lets the list travel as an intent
                // extra.
                intent.putExtra("AlbumData", (Serializable) AlbumData);
                context.startActivity(intent);
                return true;
            }

        } else if (message.getContent() instanceof PublicServiceMultiRichContentMessage) {
            Log.d(TAG, "----PublicServiceMultiRichContentMessage-------");
        } else if (message.getContent() instanceof PublicServiceRichContentMessage) {
            Log.d(TAG, "----PublicServiceRichContentMessage-------");
        }

        Log.d("Begavior", message.getObjectName() + ":" + message.getMessageId());

        return false;
    }

    /**
     * 消息的链接点击 Listener
     *
     * @param context 上下文。
     * @param link    被点击的链接。
     * @return 总是返回 true，拦截该点击；商品链接会打开商品详情。
     */
    @Override
    public boolean onMessageLinkClick(Context context, String link) {
        Log.d(TAG, "Url:" + link);

        // Every link click is consumed. Only links matching the product pattern lead anywhere, so
        // any other link opens nothing.
        openProductUrl(link);
        return true;
    }

    private void openProductUrl(String url) {
        int pos1, pos2;
        String strProductId;
        // Lowercasing makes the marker match case-insensitive and yields a lowercase id. When
        // ".html" does not follow the marker, pos2 is -1 and no activity starts.
        url = url.toLowerCase();
        if (url.contains(productPathMarker)) {
            pos1 = url.indexOf(productPathMarker) + productPathMarker.length();
            pos2 = url.indexOf(".html", pos1);
            if (pos2 >= 0) {
                strProductId = url.substring(pos1, pos2);

                Intent intent1 = new Intent(context, ProductDetailFragmentActivity.class);
                intent1.putExtra("id", strProductId);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // context is the application
                context.startActivity(intent1);
            }

        }
    }

    @Override
    public boolean onMessageLongClick(Context context, View view, Message message) {
        return false;
    }

    /**
     * @param ConversationType 会话类型。
     * @param id               发送消息用户的 Id。
     * @return 返回 true，开发者处理回调; 返回 false，IMKit 自动处理回调。
     */
    @Override
    public boolean onConversationPortraitClick(Context context, Conversation.ConversationType ConversationType, String id) {
        return false;
    }

    /**
     * <p/>
     * 会话列表中，头像的长按事件
     *
     * @param context          上下文。
     * @param conversationType 会话类型。
     * @param targetId         被长按会话的 Id。
     * @return 如果用户自己处理了长按后的逻辑处理，则返回 true, 否则返回 false, false 走融云默认处理方式。
     */
    @Override
    public boolean onConversationPortraitLongClick(Context context, Conversation.ConversationType conversationType, String targetId) {
        return false;
    }

    @Override
    public boolean onConversationLongClick(Context context, View view, UIConversation conversation) {

        // The dialog is built on the callback's context, which must be able to host a dialog,
        // while its strings come from the stored context.
        final Conversation.ConversationType type = conversation.getConversationType();
        final String targetId = conversation.getConversationTargetId();
        AlertDialog dlg = new AlertDialog.Builder(context)
                .setTitle(this.context.getResources().getString(R.string.Alert_Question))
                .setMessage(this.context.getResources().getString(R.string.RongClound_ListDelHint))

                .setPositiveButton(this.context.getResources().getString(R.string.Alert_Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On confirm, the conversation's messages are cleared first and then the
                        // conversation is removed from the list. Cancel does nothing. Returning
                        // true replaces the library's own long-press menu.
                        if (RongIM.getInstance().getRongIMClient() != null) {
                            RongIM.getInstance().getRongIMClient().clearMessages(type, targetId, null);
                            RongIM.getInstance().getRongIMClient().removeConversation(type, targetId);
                        }
                    }
                })
                .setNegativeButton(this.context.getResources().getString(R.string.Alert_Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();

        return true;
    }

    @Override
    public boolean onConversationClick(Context context, View view, UIConversation conversation) {
        return false;
    }

    /**
     * <p/>
     * 当连接融云状态发生变化时的回调（可参考 ConnectionStatusListener 的 ConnectionStatus 参数）。
     *
     * @param status 连接融云状态。
     */
    @Override
    public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {

        // Status changes are only logged, and neither compared status triggers any further action.
        Log.d(TAG, "onChanged:" + status);

        if (status == RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED) {
        } else if (status == RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT) {
        }

    }

    /**
     * The receive-message and connection-status listeners are registered only in the success
     * callback, so onReceived and onChanged are not wired until a connect has succeeded. That
     * callback reaches the handler through getInstance, which requires init to have run.
     */
    public void connect(String userToken) {

        // 建立与服务器的连接
        RongIM.connect(userToken, new RongIMClient.ConnectCallback() {

            /**
             * Token 错误
             */
            @Override
            public void onTokenIncorrect() {
                Log.d(TAG, "token不正确！");
            }

            /**
             * 连接融云成功
             * @param userid 当前 token 对应的用户 id
             */
            @Override
            public void onSuccess(String userid) {
                Log.d(TAG, "连接成功，User ID: " + userid);

                String dispName = Constants.dispName;
                // An empty display name falls back to the login name for the user info attached to
                // outgoing messages.
                if (Constants.dispName.length() <= 0)
                    dispName = Constants.userName;

                UserInfo userInfo = new UserInfo(userid, dispName, Uri.parse(Constants.imageUrl));

                // Applies the stored push window to the library on each successful connection.
                RongEventHandler.getInstance().updateQuietHours();
                registerExtensionModules();

                //同步更新用户用户数据，主要是更新昵称和头像
                RongIM.getInstance().setCurrentUserInfo(userInfo);
                RongIM.getInstance().setMessageAttachedUserInfo(true);
            }

            /**
             * 连接融云失败
             * @param errorCode 错误码
             */
            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                Log.d(TAG, "连接服务器失败，错误代码：" + errorCode.getMessage());
            }
        });
    }

    // 设置收消息和连接状态监听，并用自定义插件模块替换默认扩展模块
    private void registerExtensionModules() {
        RongIM.setOnReceiveMessageListener(this);
        RongIMClientWrapper.setConnectionStatusListener(this);
        // Replaces the first DefaultExtensionModule with a PluginExtensionModule. Because
        // PluginExtensionModule itself extends DefaultExtensionModule, a later connect finds it
        // and swaps it for a new one, so only one stays registered.
        List<IExtensionModule> moduleList = RongExtensionManager.getInstance().getExtensionModules();
        if (moduleList != null) {
            IExtensionModule defaultModule = null;
            for (IExtensionModule module : moduleList) {
                if (module instanceof DefaultExtensionModule) {
                    defaultModule = module;
                    break;
                }
            }
            if (defaultModule != null) {
                RongExtensionManager.getInstance().unregisterExtensionModule(defaultModule);
                RongExtensionManager.getInstance().registerExtensionModule(new PluginExtensionModule());
            }
        }
    }

    /**
     * Defines the attachment plugins offered below the chat input. Group, discussion and private
     * chats get image and file plugins, and every other type, such as customer service, gets only
     * the image plugin.
     */
    public class PluginExtensionModule extends DefaultExtensionModule {

        /**
         * @param conversationType 会话类型。
         * @return 当前会话中插件模板的集合。
         */
        @Override
        public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
            List<IPluginModule> pluginModules = new ArrayList<>();

            ImagePlugin imagePlugin = new ImagePlugin();
            FilePlugin filePlugin = new FilePlugin();

            if (!conversationType.equals(Conversation.ConversationType.GROUP)&&
                !conversationType.equals(Conversation.ConversationType.DISCUSSION)&&
                    !conversationType.equals(Conversation.ConversationType.PRIVATE) ) {
                pluginModules.add(imagePlugin);
            } else {
                pluginModules.add(imagePlugin);
                pluginModules.add(filePlugin);
            }

            return pluginModules;
        }
    }

    /**
     * Translates the push window into library quiet hours that start at the window's end and last
     * until its begin. The default 00:00 to 23:59 removes quiet hours entirely. When begin equals
     * end, the quiet time starts at 00:00:00 and lasts 1439 minutes, matching showNotification,
     * which announces nothing in that case.
     */
    @SuppressLint("DefaultLocale")
    public void updateQuietHours() {
        boolean isQuietHour;

        SharedPreferences sp = context.getSharedPreferences("data", context.MODE_PRIVATE);
        int tmPushBeginHour = sp.getInt("tmPushBeginHour", 0);
        int tmPushBeginMin = sp.getInt("tmPushBeginMin", 0);
        int tmPushEndHour = sp.getInt("tmPushEndHour", 23);
        int tmPushEndMin = sp.getInt("tmPushEndMin", 59);
        isQuietHour = (tmPushBeginHour * 60 + tmPushBeginMin) != (tmPushEndHour * 60 + tmPushEndMin);

        if (RongIM.getInstance() != null){
            // Only the exact default window removes quiet hours. Any other stored window,
            // including begin equal to end, sets them.
            if ((0 == tmPushBeginHour) && (0 == tmPushBeginMin) && (23 == tmPushEndHour) && (59 == tmPushEndMin)) {
                RongIM.getInstance().getRongIMClient().removeNotificationQuietHours(new RongIMClient.OperationCallback() {

                    @Override
                    public void onSuccess() {
                        //设置成功
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode code) {
                        //设置失败
                        Log.d(TAG, "removeNotificationQuietHours失败：" + code.getMessage());

                    }
                });
            } else {
                String strStartTime = "00:00:00";
                int tiemSpan = 24 * 60 - 1;
                if (isQuietHour) {
                    // The quiet time starts at the push window's end, formatted as HH:mm:00, for
                    // example "22:00:00" for an end of 22:00.
                    strStartTime = String.format("%02d:%02d:%02d", tmPushEndHour, tmPushEndMin, 0);
                    int beginHourMinutes = tmPushBeginHour * 60;
                    int endMinutes = tmPushEndHour * 60 + tmPushEndMin;
                    // The span runs from end round to begin, in minutes. With begin 22:00 and end
                    // 08:00 the quiet time starts at 08:00:00 and lasts 840 minutes; with begin
                    // 09:30 and end 22:00 it starts at 22:00:00 and lasts 690 minutes.
                    tiemSpan = (beginHourMinutes + tmPushBeginMin - endMinutes + 1440) % 1440;
                    if (tiemSpan < 0)
                        tiemSpan *= -1;
                }
                // The span is in minutes, counted from the start time given above.
                RongIM.getInstance().getRongIMClient().setNotificationQuietHours(strStartTime, tiemSpan, new RongIMClient.OperationCallback() {

                    @Override
                    public void onSuccess() {
                        //设置成功
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode code) {
                        //设置失败
                        Log.d(TAG, "setNotificationQuietHours失败：" + code.getMessage());
                    }
                });

            }
        }
    }
}
