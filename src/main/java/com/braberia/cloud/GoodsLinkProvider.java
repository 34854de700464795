/*
 * Shows a GoodsLinkMessage in a RongIM conversation as a centered card with photo, title, price
 * and a send button, and turns a press of that button into a rich-content message. newView
 * inflates the layout, keeps a GoodsLinkViewHolder as the view's tag and wires the button.
 * bindGoodsView then fills the holder and stores a GoodsLinkInfo copy on the button. A press sends
 * a RichContentMessage to that copy's target in a private conversation, then deletes one
 * GoodsLinkMessage from the same conversation. bindGoodsView needs the context field, which only
 * newView sets, so newView must run first.
 */
package com.braberia.cloud;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qh.utils.GlideUtils;
import com.qh.yyw.R;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.RichContentMessage;

import java.util.List;

/*
*       CUSTOM MESSAGE PROVIDER
*/
@ProviderTag(messageContent = GoodsLinkMessage.class,
        showReadState = true, showProgress = false, showWarning = false, showPortrait = false, centerInHorizontal = true)
public class GoodsLinkProvider extends IContainerItemProvider.MessageProvider<GoodsLinkMessage> {

    /**
     * Each newView call overwrites this, and bindGoodsView passes it to the image loader, so
     * binding uses the context of the most recent newView.
     */
    private Context context;

    @Override
    public void bindView(View view, int i, GoodsLinkMessage warningMessage, UIMessage uiMessage) {
        bindGoodsView(view, i, warningMessage, uiMessage);
    }

    @Override
    public Spannable getContentSummary(GoodsLinkMessage warningMessage) {
        return buildSummary(warningMessage);
    }

    @Override
    public void onItemClick(View view, int i, GoodsLinkMessage warningMessage, UIMessage uiMessage) {
        onGoodsClick(view, i, warningMessage, uiMessage);
    }

    @Override
    public void onItemLongClick(View view, int i, GoodsLinkMessage warningMessage, UIMessage uiMessage) {
        onGoodsLongClick(view, i, warningMessage, uiMessage);
    }

    public void bindGoodsView(View view, int i, GoodsLinkMessage goodsMessage, UIMessage o) {
        // The tag is the holder created in newView, so this cast holds only for views this
        // provider inflated.
        GoodsLinkViewHolder holder = (GoodsLinkViewHolder) view.getTag();

        // With a null message or an empty goods id nothing is written, so the views and the button
        // tag keep whatever they held before.
        if (goodsMessage != null && !TextUtils.isEmpty(goodsMessage.getGoodsId())) {
            GlideUtils.loadImage(context, goodsMessage.getGoodsPhoto(), holder.portraitView);
            holder.titleView.setText(goodsMessage.getGoodsTitle());
            // The price string is passed as the format argument of the RongClound_PriceHint
            // resource.
            holder.priceView.setText(String.format(view.getResources().getString(R.string.RongClound_PriceHint), goodsMessage.getGoodsPrice()));

            // The click listener is created once per view, so it reads the data of the current
            // binding from this copy stored on the button.
            GoodsLinkInfo goodsLinkInfo = new GoodsLinkInfo();
            goodsLinkInfo.targetId = goodsMessage.getTargetId();
            goodsLinkInfo.goodsId = goodsMessage.getGoodsId();
            goodsLinkInfo.goodsTitle = goodsMessage.getGoodsTitle();
            goodsLinkInfo.goodsPhoto = goodsMessage.getGoodsPhoto();
            goodsLinkInfo.goodsPrice = goodsMessage.getGoodsPrice();

            holder.sendButton.setTag(goodsLinkInfo);
        }
    }

    public Spannable buildSummary(GoodsLinkMessage goodsMessage) {
        // Returns null for a null message or an empty title, otherwise a summary holding only the
        // title.
        Spannable spannable = null;
        if (goodsMessage != null && !TextUtils.isEmpty(goodsMessage.getGoodsTitle()))
            spannable = new SpannableString(goodsMessage.getGoodsTitle());
        return spannable;
    }

    /**
     * Clicks on the card are routed here and do nothing.
     */
    public void onGoodsClick(View view, int i, GoodsLinkMessage goodsMessage, UIMessage uiMessage) {
    }

    public void onGoodsLongClick(View view, int i, GoodsLinkMessage goodsMessage, UIMessage uiMessage) {
    }

    @Override
    public View newView(final Context context, ViewGroup viewGroup) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_rong_goods, null);

        GoodsLinkViewHolder holder = new GoodsLinkViewHolder();

        holder.portraitView = (ImageView) view.findViewById(R.id.imgPhoto);
        holder.titleView = (TextView) view.findViewById(R.id.tvTitle);
        holder.priceView = (TextView) view.findViewById(R.id.tvPrice);

        holder.sendButton = (Button) view.findViewById(R.id.btnSend);
        holder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is set only by bindGoodsView with a non-empty goods id; until then it is
                // null and the press is ignored.
                GoodsLinkInfo goodsLinkInfo = (GoodsLinkInfo) view.getTag();
                if (goodsLinkInfo == null)
                    return;

                // The description fills the Share_ProductHint2 resource with the goods id. The
                // price gets a ￥ prefix, e.g. price 12.50 becomes ￥12.50.
                String desc = String.format(context.getResources().getString(R.string.Share_ProductHint2), goodsLinkInfo.goodsId);
                RichContentMessage richContentMessage = new RichContentMessage(
                        goodsLinkInfo.goodsTitle, "￥" + goodsLinkInfo.goodsPrice, goodsLinkInfo.goodsPhoto, desc);

                sendGoodsLinkMessage(goodsLinkInfo.targetId, richContentMessage);
                // Deletion is called right after sendMessage returns and does not depend on the
                // send callback.
                deleteGoodsLinkMessages(goodsLinkInfo.targetId);
            }
        });

        view.setTag(holder);
        return view;
    }

    /**
     * Returns silently when RongIM or its client is not available.
     */
    private void deleteGoodsLinkMessages(String targetId) {
        if (RongIM.getInstance() == null || RongIM.getInstance().getRongIMClient() == null)
            return;

        //获取最新聊天记录，删除最后一条商品链接消息
        List<Message> messageList = RongIM.getInstance().getRongIMClient().getLatestMessages(Conversation.ConversationType.PRIVATE, targetId, 99);
        // Only the latest 99 private messages are searched. The loop walks from the last index
        // down and stops at the first GoodsLinkMessage, so it deletes at most one message, and
        // none if no goods link is among them.
        if (messageList != null && messageList.size() > 0) {
            for (int i = messageList.size() - 1; i >= 0; i--) {
                if (messageList.get(i).getContent() instanceof GoodsLinkMessage) {
                    RongIM.getInstance().getRongIMClient().deleteMessages(new int[]{messageList.get(i).getMessageId()}, null);
                    break;
                }
            }
        }
    }

    /**
     * Sends content to targetId in a private conversation and does nothing if RongIM is
     * unavailable. Success goes to the empty onSendResult hook, and errors are only logged under
     * the RONG.CLOUD tag.
     */
    private void sendGoodsLinkMessage(String targetId, MessageContent messageContent) {
        if (RongIM.getInstance() == null || RongIM.getInstance().getRongIMClient() == null)
            return;

        RongIM.getInstance().getRongIMClient().sendMessage(Conversation.ConversationType.PRIVATE, targetId, messageContent, null, null, new RongIMClient.SendMessageCallback() {
            @Override
            public void onSuccess(Integer integer) {
                onSendResult(integer);
            }

            @Override
            public void onError(Integer integer, RongIMClient.ErrorCode errorCode) {
                Log.d("RONG.CLOUD", "GoodsLinkMessage sendMessage失败：" + errorCode.getMessage());
            }

            public void onSendResult(Integer messageId) {
            }
        });
    }

    class GoodsLinkViewHolder {
        ImageView portraitView;
        TextView titleView;
        TextView priceView;
        Button sendButton;
    }

    /**
     * Holds copies of the bound message's fields, stored as the send button's tag.
     */
    class GoodsLinkInfo {
        String targetId;
        String goodsId;
        String goodsTitle;
        String goodsPhoto;
        String goodsPrice;
    }
}
