/*
 * Carries the fields of a goods card sent in a chat: a target id plus the goods id, photo, title
 * and price, all as strings. They are set only in the constructor and read only through getters,
 * so a card's content cannot change after it is built.
 */
package com.braberia.cloud;

import io.rong.imlib.model.MessageContent;

/*
*       CUSTOM MESSAGE: a goods card put into the chat with a seller (shown by GoodsLinkProvider)
*/
public class GoodsLinkMessage extends MessageContent {
    private String targetId;
    private String goodsId;
    private String goodsPhoto;
    private String goodsTitle;
    private String goodsPrice;

    public GoodsLinkMessage(String targetId, String goodsId, String goodsPhoto, String goodsTitle, String goodsPrice) {
        this.targetId = targetId;
        this.goodsId = goodsId;
        this.goodsPhoto = goodsPhoto;
        this.goodsTitle = goodsTitle;
        this.goodsPrice = goodsPrice;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public String getGoodsPhoto() {
        return goodsPhoto;
    }

    public String getGoodsTitle() {
        return goodsTitle;
    }

    public String getGoodsPrice() {
        return goodsPrice;
    }
}
