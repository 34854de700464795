/*
 * Drives the messaging screens through Robolectric against the test backend and an in-process IM
 * client: the message centre with its chat, system and notice pages, the push receiver's
 * notifications and taps, and incoming chat handling. Each test logs in, connects IM through
 * connectIm where chats are involved, delivers messages or pushes, then reads views, started
 * intents, toasts and notifications. The private helpers find fragment pages by type argument or
 * class, walk view trees for the first ListView and force list rows to be built before reading
 * them. connectIm also removes every conversation left on the IM server, so each test starts with
 * an empty chat list.
 */
package com.qh.yyw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.braberia.cloud.ConversationActivity;
import com.braberia.cloud.RongEventHandler;
import com.braberia.cloud.UserInfoManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.qh.common.Constants;
import com.qh.yyw.fragment.MessageFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;

/** Message centre, system messages and notices, the push receiver, incoming chat. */
public class MessagesTest extends AppTest {

    /** The resumed screen's name is kept in a static field that outlives each test's application. */
    @Test
    public void messageCentreFromMainAndMineShowsChatsAndBothMessageTabs() {
        // A chat message is delivered before MainActivity starts, so the conversation list already
        // holds it when the centre opens.
        loginAsTest();
        connectIm();
        RongIMClient.getInstance().deliverMessage(Conversation.ConversationType.PRIVATE, "seller_s2", new TextMessage("在吗"));
        // Launching with msgSystem 1 makes MainActivity start the message centre with index 1, the
        // system page, which the next line checks.
        launch(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("msgSystem", 1));
        assertEquals(1, findStarted(MessageFragmentActivity.class).getIntExtra("index", 0));

        // Tapping the Mine tab's message count opens the centre with no index extra, so the pager
        // starts on item 0, the chat list.
        MessageFragmentActivity centre = follow(mineTab().findViewById(R.id.layMsgNums),
                MessageFragmentActivity.class);
        ViewPager pager = centre.findViewById(R.id.main_viewpager);
        assertEquals(0, pager.getCurrentItem());
        // The conversation list fragment is found by class; a row's second text line holds the
        // last message preview.
        ListView chats = findList(page(centre, ConversationListFragment.class));
        assertTrue(rowTexts(chats, android.R.id.text2).contains("在吗"));

        // Each header switches the pager: system to item 1, notices to item 2; their message lists
        // are fragment types 0 and 1, one less than the pager item.
        centre.findViewById(R.id.main_system_liner).performClick();
        assertEquals(1, pager.getCurrentItem());
        ListView system = messageList(centre, 0);
        // The seeded backend holds three system messages and two notices; the lists fill
        // asynchronously, hence the waits on the adapter count.
        waitFor(() -> system.getAdapter().getCount() == 3);
        centre.findViewById(R.id.main_notice_liner).performClick();
        assertEquals(2, pager.getCurrentItem());
        ListView notices = messageList(centre, 1);
        waitFor(() -> notices.getAdapter().getCount() == 2);
        assertEquals("夏季大促开始啦", rowTexts(notices, R.id.tvTitle).get(0));
    }

    @Test
    public void systemMessagesOpenTheirLinksAndAreReadAndDeleted() {
        loginAsTest();
        MessageFragmentActivity centre = openCentre(1);
        ListView list = messageList(centre, 0);
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(List.of("订单已发货", "退款成功", "账户安全提醒"), rowTexts(list, R.id.tvTitle));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ivNew).getVisibility());

        // Item clicks route by each message's link: row 0 opens an order detail with id o3, row 1
        // a refund detail with id rf8, row 2 a plain message detail.
        shadowOf(list).performItemClick(0);
        assertEquals("o3", findStarted(OrderDetailActivity.class).getStringExtra("orderId"));
        // Opening a message marks it read, which hides its new badge as INVISIBLE, not GONE, once
        // the backend answers.
        waitFor(() -> list.getChildAt(0).findViewById(R.id.ivNew).getVisibility() == View.INVISIBLE);
        shadowOf(list).performItemClick(1);
        assertEquals("rf8", findStarted(RefundDetailActivity.class).getStringExtra("id"));
        shadowOf(list).performItemClick(2);
        // The started intent is launched by hand so the detail screen's title can be read.
        MessageDetailActivity detail = launch(MessageDetailActivity.class, findStarted(MessageDetailActivity.class));
        assertEquals("账户安全提醒", ((TextView) detail.findViewById(R.id.message_title)).getText().toString());

        // The right-hand text button enters select mode, which shows a checkbox per row and the
        // delete and mark-read buttons.
        centre.findViewById(R.id.btnRightText).performClick(); // 编辑
        // Called only so the list builds its rows and getChildAt returns views.
        rowTexts(list, R.id.tvTitle);
        list.getChildAt(0).findViewById(R.id.ivCheckbox).performClick();
        View fragmentView = fragmentView(centre, 0);
        // Delete asks for confirmation in a dialog; the row count drops to two only after its
        // positive button.
        fragmentView.findViewById(R.id.btnDel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Select-all checks both remaining rows so mark-read acts on them together; the count
        // stays two because marking read removes nothing.
        fragmentView.findViewById(R.id.chkSelAll).performClick();
        fragmentView.findViewById(R.id.btnReaded).performClick(); // several at once
        waitFor(() -> !rowTexts(list, R.id.tvTitle).isEmpty() && list.getAdapter().getCount() == 2);

        // A fresh centre reloads from the backend, showing that the deletion and the read marks
        // were saved and not only shown locally.
        ListView again = messageList(openCentre(1), 0); // what the backend now holds
        waitFor(() -> again.getAdapter().getCount() == 2);
        assertEquals(List.of("退款成功", "账户安全提醒"), rowTexts(again, R.id.tvTitle));
        for (int i = 0; i < 2; i++)
            assertEquals(View.INVISIBLE, again.getChildAt(i).findViewById(R.id.ivNew).getVisibility());

        // Moving to the notice tab clears select mode on the system page: the button bar is GONE,
        // checkboxes are hidden and the right text reads edit again.
        centre.findViewById(R.id.main_notice_liner).performClick(); // the system page leaves select mode
        assertEquals(View.GONE, fragmentView.findViewById(R.id.layButton).getVisibility());
        rowTexts(list, R.id.tvTitle);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.ivCheckbox).getVisibility());
        assertEquals("编辑", ((TextView) centre.findViewById(R.id.btnRightText)).getText().toString());
        ListView notices = messageList(centre, 1);
        waitFor(() -> notices.getAdapter().getCount() == 2);
        // A notice whose link is a page path opens WebActivity with the test server's address
        // prefixed and the notice title as title.
        shadowOf(notices).performItemClick(0);
        Intent web = findStarted(WebActivity.class);
        assertEquals(server.url() + "/page/promo.html", web.getStringExtra("url"));
        assertEquals("夏季大促开始啦", web.getStringExtra("title"));
    }

    @Test
    public void selectionIsRefusedWhenNothingFitsAndListPagesWithUnknownLinksRefused() throws Exception {
        loginAsTest();
        JsonArray messages = seed("messages");
        // Fifteen coupon messages whose link scheme the click code does not route; each time steps
        // back one second, so among them x0 is newest.
        for (int i = 0; i < 15; i++) {
            JsonObject m = new JsonObject();
            m.addProperty("id", "x" + i);
            m.addProperty("userId", "u1");
            m.addProperty("type", 0);
            m.addProperty("image", "");
            m.addProperty("name", "优惠券到账" + i);
            m.addProperty("profile", "领取优惠券");
            m.addProperty("time", System.currentTimeMillis() / 1000 - 60 - i);
            m.addProperty("url", "coupon://c" + i);
            messages.add(m);
        }
        MessageFragmentActivity centre = openCentre(1);
        ListView list = messageList(centre, 0);
        // A page holds fifteen rows, so of the eighteen messages only the first page shows at
        // first.
        waitFor(() -> list.getAdapter().getCount() == 15);
        shadowOf(list).performItemClick(0);
        // An unknown link scheme yields the undefined-link toast and starts no order detail.
        assertEquals(app().getString(R.string.Message_LinkUrl_UnDefine), ShadowToast.getTextOfLatestToast());
        assertNull(findStartedOrNull(OrderDetailActivity.class));

        // Selecting the last row triggers the next-page load, which brings the remaining three
        // rows, followed by the no-more-data toast.
        list.setSelection(14); // reaching the end loads page 2
        waitFor(() -> list.getAdapter().getCount() == 18);
        assertEquals(app().getString(R.string.NoMoreDataHint), ShadowToast.getTextOfLatestToast());

        View page = fragmentView(centre, 0);
        centre.findViewById(R.id.btnRightText).performClick();
        // With no row checked, delete only shows a hint toast.
        page.findViewById(R.id.btnDel).performClick();
        assertEquals(app().getString(R.string.Message_NoDelHint), ShadowToast.getTextOfLatestToast());
        rowTexts(list, R.id.tvTitle);
        // Row 0 was opened above and is already read, so marking a selection of read messages
        // gives the no-unread toast.
        list.getChildAt(0).findViewById(R.id.ivCheckbox).performClick(); // read already (tapped)
        page.findViewById(R.id.btnReaded).performClick();
        assertEquals(app().getString(R.string.Message_NoUnreadHint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushNotificationPlaysOnceAndItsTapOpensSystemMessages() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The create listener records each MediaPlayer the app makes, so the sounds played for
        // notifications can be counted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // deliverNotification returns true when the push is accepted and shown; the first one
        // starts exactly one player.
        assertTrue(JPushInterface.deliverNotification(app(), 7, "发货通知", "您的订单已发货", ""));
        waitFor(() -> players.size() == 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // A second push right after the first must not create another player.
        JPushInterface.deliverNotification(app(), 8, "发货通知", "又一个订单已发货", "");
        waitFor(() -> true);
        assertEquals(1, players.size()); // no second sound right away

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under tag jpush and id 8, the id given to the second push.
        Notification shown = shadowOf(nm).getNotification("jpush", 8);
        // Sending its content intent stands for a tap, which starts the centre on the system page,
        // index 1.
        shown.contentIntent.send();
        waitFor(() -> true);
        Intent opened = findStarted(MessageFragmentActivity.class);
        assertEquals(1, opened.getIntExtra("index", 0));
    }

    @Test
    public void openedPushStartsTheAppWhenNotRunningAndNothingWhenCentreIsOnTop() throws Exception {
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // An empty process list makes the receiver treat the app as not running, so an opened push
        // starts the app with msgSystem 1.
        shadowOf(am).setProcesses(new ArrayList<>()); // the app is not running
        JPushInterface.deliver(app(), JPushInterface.ACTION_NOTIFICATION_OPENED, null);
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(1, nextStarted().getIntExtra("msgSystem", 0));

        // With the app's own process in the foreground and the centre open, an opened push starts
        // nothing.
        shadowOf(am).setProcesses(Collections.singletonList(foreground()));
        loginAsTest();
        openCentre(1);
        // Clears intents started while opening the centre so the null check below sees only what
        // the push caused.
        drainStarted();
        JPushInterface.deliver(app(), JPushInterface.ACTION_NOTIFICATION_OPENED, null);
        waitFor(() -> true);
        assertNull(nextStarted());
        // After stopPush, deliverNotification reports false.
        JPushInterface.stopPush(app()); // push turned off in settings: nothing arrives
        assertFalse(JPushInterface.deliverNotification(app(), 9, "t", "a", ""));
    }

    @Test
    public void incomingChatFetchesNameMakesProductCardAndNotifiesUnlessChatOnTop() throws Exception {
        loginAsTest();
        connectIm();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        RongIMClient im = RongIMClient.getInstance();
        // Each incoming message broadcasts the RONG_MSG_RECEIVER action carrying the IM client's
        // total unread count as numsRongMsg.
        im.deliverMessage(Conversation.ConversationType.PRIVATE, "seller_s1", new TextMessage("你好"));
        Intent count = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals("android.intent.action.RONG_MSG_RECEIVER", count.getAction());
        assertEquals(im.getTotalUnreadCount(), count.getIntExtra("numsRongMsg", -1));
        // The sender's display name is fetched from the backend asynchronously and then served by
        // UserInfoManager.
        waitFor(() -> UserInfoManager.getInstance().getUserName("seller_s1") != null);
        assertEquals("广州衣坊服饰", UserInfoManager.getInstance().getUserName("seller_s1"));
        assertEquals(1, shadowOf(nm).size());

        // A text holding a product URL is split into the text before it, a rich product card and
        // the text after it; the wait ends once the trailing part is the newest message.
        im.deliverMessage(Conversation.ConversationType.PRIVATE, "seller_s1", new TextMessage("看看 http://www.shop.example/product/P1.html 好看"));
        waitFor(() -> im.getLatestMessages(Conversation.ConversationType.PRIVATE, "seller_s1", 1).get(0).getContent() instanceof TextMessage
                && ((TextMessage) im.getLatestMessages(Conversation.ConversationType.PRIVATE, "seller_s1", 1).get(0).getContent()).getContent().equals(" 好看"));
        // Asked for three, getLatestMessages yields the parts here oldest first: leading text,
        // card, trailing text.
        List<Message> latest = im.getLatestMessages(Conversation.ConversationType.PRIVATE, "seller_s1", 3);
        assertEquals("看看 ", ((TextMessage) latest.get(0).getContent()).getContent());
        RichContentMessage card = (RichContentMessage) latest.get(1).getContent();
        assertEquals("纯棉圆领短袖T恤", card.getTitle());
        // The split message raises one notification, titled with the fetched seller name and
        // worded as a product link instead of the raw text.
        assertEquals(2, shadowOf(nm).size());
        Notification second = shadowOf(nm).getAllNotifications().get(1);
        assertEquals("广州衣坊服饰", second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("收到一个商品链接", second.extras.getString(Notification.EXTRA_TEXT));

        // The notification's saved intent resolves to ConversationActivity; launching it puts that
        // chat on top.
        Intent chat = shadowOf(second.contentIntent).getSavedIntent(); // the chat opens from the notification
        assertEquals(ConversationActivity.class.getName(), app().getPackageManager().resolveActivity(chat, 0).activityInfo.name);
        ConversationActivity open = launch(ConversationActivity.class, chat);
        im.deliverMessage(Conversation.ConversationType.PRIVATE, "seller_s1", new TextMessage("还在吗"));
        waitFor(() -> true);
        assertEquals(2, shadowOf(nm).size()); // the chat is on top: no notification

        ListView messages = findList(open.getWindow().getDecorView());
        shadowOf(messages).populateItems();
        // Drains every intent started so far so the lookup below finds only what the card tap
        // starts; row 2 is the card and its child 1 the bubble.
        while (nextStarted() != null) { }
        ((ViewGroup) messages.getChildAt(2)).getChildAt(1).performClick(); // the product card
        // The card opens the product detail with the backend id p1.
        assertEquals("p1", findStarted(ProductDetailFragmentActivity.class).getStringExtra("id"));

        String gone = "看看 http://www.shop.example/product/P404.html"; // no such product: no card, the link stays
        // An unknown product leaves the message whole, so the newest message is the full original
        // text.
        im.deliverMessage(Conversation.ConversationType.PRIVATE, "seller_s1", new TextMessage(gone));
        waitFor(() -> gone.equals(((TextMessage) im.getLatestMessages(Conversation.ConversationType.PRIVATE, "seller_s1", 1).get(0).getContent()).getContent()));
    }

    @Test
    public void chatFromSenderWithoutPortraitIsAnnouncedInAnHourLongPushWindow() {
        loginAsTest();
        connectIm();
        // The push window is set to the current hour, minutes 0 to 59, so the delivery time falls
        // inside it whatever the minute.
        Time now = new Time();
        now.setToNow();
        app().getSharedPreferences("data", Context.MODE_PRIVATE).edit() // as PushTimeActivity saves H:00 - H:59
                .putInt("tmPushBeginHour", now.hour).putInt("tmPushBeginMin", 0)
                .putInt("tmPushEndHour", now.hour).putInt("tmPushEndMin", 59).apply();
        TextMessage hello = new TextMessage("你好");
        // The user info carried by the message has a null portrait; the notification still takes
        // its title from the carried name.
        hello.setUserInfo(new UserInfo("seller_s1", "广州衣坊服饰", null)); // the sender has no portrait
        RongIMClient.getInstance().deliverMessage(Conversation.ConversationType.PRIVATE, "seller_s1", hello);
        waitFor(() -> true);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        assertEquals("广州衣坊服饰", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void chatImageAndPortraitOpenTheirScreensAndLongPressDeletesConversation() {
        loginAsTest();
        connectIm();
        RongIMClient im = RongIMClient.getInstance();
        // The same server URL serves as thumbnail and full image, so the album extra can be
        // compared to it.
        String image = server.url() + "/img/chat1.png";
        im.deliverMessage(Conversation.ConversationType.PRIVATE, "seller_s1", new ImageMessage(Uri.parse(image), null, Uri.parse(image)));
        waitFor(() -> UserInfoManager.getInstance().getUserName("seller_s1") != null);
        MessageFragmentActivity centre = follow(mineTab().findViewById(R.id.layMsgNums), MessageFragmentActivity.class);
        ListView chats = findList(page(centre, ConversationListFragment.class));
        // Tapping the only conversation row starts ConversationActivity, launched by hand below.
        shadowOf(chats).performItemClick(0);
        ConversationActivity chat = launch(ConversationActivity.class, findStarted(ConversationActivity.class));

        ListView messages = findList(chat.getWindow().getDecorView());
        shadowOf(messages).populateItems();
        ViewGroup row = (ViewGroup) messages.getChildAt(0);
        // In an image row child 1 is the image, which opens DisplayAlbumActivity with a one-entry
        // list mapping image to the full URL.
        row.getChildAt(1).performClick(); // the image
        List<?> album = (List<?>) findStarted(DisplayAlbumActivity.class).getSerializableExtra("AlbumData");
        assertEquals(Collections.singletonList(Collections.singletonMap("image", image)), album);
        row.getChildAt(0).performClick(); // the seller's portrait
        assertEquals("seller_s1", findStarted(SellerHomeActivity.class).getStringExtra("loginName"));
        // Finishing the chat returns to the centre, where the long press acts on the conversation
        // list.
        chat.finish();

        // The long-click listener is called directly; it shows a confirmation dialog.
        chats.getOnItemLongClickListener().onItemLongClick(chats, chats.getChildAt(0), 0, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定要删除该会话吗？", shadowOf(ask).getMessage().toString());
        assertEquals(1, im.getConversationList().size()); // nothing gone before it is confirmed
        // The positive button removes the conversation from both the IM client and the list.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> chats.getAdapter().getCount() == 0);
        assertTrue(im.getConversationList().isEmpty());
    }

    // ---- helpers

    private static void connectIm() {
        // Connects with the shared token, then waits until the IM client reports the user id test.
        RongEventHandler.getInstance().connect(Constants.rongToken); // as login does
        waitFor(() -> "test".equals(RongIMClient.getInstance().getCurrentUserId()));
        for (Conversation c : RongIMClient.getInstance().getConversationList()) // the IM server outlives each test
            RongIMClient.getInstance().removeConversation(c.getConversationType(), c.getTargetId());
    }

    private static MessageFragmentActivity openCentre(int index) {
        // Opens the centre on the pager item given by index: 0 chats, 1 system, 2 notices.
        return launch(MessageFragmentActivity.class, new Intent(app(), MessageFragmentActivity.class).putExtra("index", index));
    }

    /** The list of the message page of the given type (0 system, 1 notices). */
    private static ListView messageList(MessageFragmentActivity centre, int type) {
        // The type matches the MessageFragment's type argument, which is one less than the page's
        // pager item.
        return fragmentView(centre, type).findViewById(R.id.lvMessage);
    }

    private static View fragmentView(MessageFragmentActivity centre, int type) {
        // Gives pending fragment work a turn, then returns the view of the first MessageFragment
        // with a matching type argument and a created view; if there is none the test fails.
        waitFor(() -> true);
        for (Fragment f : centre.getSupportFragmentManager().getFragments())
            if (f instanceof MessageFragment && f.getArguments().getInt("type") == type && f.getView() != null) return f.getView();
        throw new AssertionError("no message page " + type);
    }

    private static View page(MessageFragmentActivity centre, Class<?> cls) {
        // Same search as fragmentView but by fragment class, skipping fragments whose view does
        // not exist yet.
        waitFor(() -> true);
        for (Fragment f : centre.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f) && f.getView() != null) return f.getView();
        throw new AssertionError("no page " + cls);
    }

    private static ListView findList(View v) {
        // Depth-first: the view itself, then each child in order, so the first ListView in layout
        // order wins; null when there is none.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    private static List<String> rowTexts(ListView list, int id) {
        // populateItems lays out the rows, so getChildCount counts the rows built from the
        // adapter; the id must name a TextView in every row.
        shadowOf(list).populateItems();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    private static void drainStarted() {
        // Consumes every started intent so later checks see only new ones.
        waitFor(() -> true);
        while (nextStarted() != null) ;
    }

    private static JsonArray seed(String key) throws Exception {
        // Returns the backend's own array for the key, so rows added to it are served afterwards,
        // as the eighteen-row paging test relies on.
        return backendData().getAsJsonArray(key);
    }

    private static ActivityManager.RunningAppProcessInfo foreground() {
        // A process entry with the app's package name at foreground importance, so the app looks
        // as if it is on screen.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = app().getPackageName();
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        return info;
    }
}
