/*
 * Turns the JSON of a product-detail response into string maps and lists that views can bind
 * directly. Each set method that takes a JSONObject reads one section of the response: the list
 * setters clear their list and refill it in place, while the seller, transit and limit-buy setters
 * write keys into a map that is created once and never cleared. Because the collections are built
 * in the constructor and then reused, a reference returned by a getter shows the data of the
 * latest parse. A missing required key makes the org.json getters throw, and the exception passes
 * to the caller.
 */
package com.qh.yyw.bean;

import com.qh.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductDetailBean {

    /**
     * statusOk and bProductFavorited both start true, so getProductStatus and isbProductFavorited
     * report true until a setter changes them.
     */
    private Boolean statusOk = true;
    private boolean bProductFavorited = true;
    private String productTitle, productImage, productId, priceOld; //priceOld表示原价
    private String htmlContent;
    private String numsBrower; // 浏览量
    private String numsCollect; // 收藏量
    private List<Map<String, String>> listImage, listPrice, listAttrib, listSpec; // listPrice hashMap: keys min, max, price
    private List<Map<String, String>> listFavour, listRecomm; // 优惠券和推荐产品列表
    private List<Map<String, String>> listTransitInfo;

    // hashMap: keys sellerId, sellerLoginName, sellerName, sellerImage, sellerAddr; flagAuth, flagHigh, flagSafe, sellerNumsAll, sellerNumsNew, sellerNumsFav
    private Map<String, String> mapSeller;
    private Map<String, String> mapTransit; // sendAddr, transitMny, weight
    private Map<String, String> mapLimitBuy; // timeBegin, timeEnd, limitPrice, limitBeginNums, limitBuyNums, numsFocus, clientHint

    private long offsetTime;

    public ProductDetailBean() {
        initListData();
    }

    /**
     * Every list and map is created here once, and the JSON setters reuse these instances, so a
     * caller can keep a reference from a getter. Only setListTransitInfo swaps an instance,
     * putting the caller's list in its place.
     */
    private void initListData() {
        listImage = new ArrayList<>();
        listPrice = new ArrayList<>();
        listAttrib = new ArrayList<>();
        listSpec = new ArrayList<>();
        listFavour = new ArrayList<>();
        listRecomm = new ArrayList<>();
        listTransitInfo = new ArrayList<>();
        mapSeller = new HashMap<>();
        mapTransit = new HashMap<>();
        mapLimitBuy = new HashMap<>();
    }

    public List<Map<String, String>> getListImage() {
        return listImage;
    }

    /**
     * Requires an "imageList" array; each element is stored as text under "image", with "isChose"
     * set to "0" so no image starts out chosen.
     */
    public void setListImage(JSONObject object) throws Exception {
        listImage.clear();

        JSONArray imageArray = object.getJSONArray("imageList");
        for (int i = 0; i < imageArray.length(); i++) {
            Map<String, String> imgMap = new HashMap<>();
            imgMap.put("image", imageArray.opt(i).toString());
            imgMap.put("isChose", "0");
            listImage.add(imgMap);
        }
    }

    public List<Map<String, String>> getListPrice() {
        return listPrice;
    }

    /**
     * Builds one map per quantity tier from "priceList". A maxNums of -1 marks a tier with no
     * upper bound and is stored as an empty "max", and the price is reformatted to two decimals:
     * minNums 10, maxNums -1 and price 3.5 become min "10", max "" and price "3.50".
     */
    public void setListPrice(JSONObject object) throws Exception {
        listPrice.clear();

        JSONArray priceArray = object.getJSONArray("priceList");
        for (int i = 0; i < priceArray.length(); i++) {
            JSONObject priceObj = (JSONObject) priceArray.opt(i);
            Map<String, String> priceMap = new HashMap<>();
            priceMap.put("min", priceObj.getString("minNums"));
            // maxNums is read as an int only to test for -1; otherwise its text form is kept.
            int maxNum = priceObj.getInt("maxNums");
            if (maxNum == -1) {
                priceMap.put("max", "");
            } else {
                priceMap.put("max", priceObj.getString("maxNums"));
            }
            priceMap.put("price", String.format
                    ("%.2f", CommonUtils.toDoubleOrZero(priceObj.getString("price"))));

            listPrice.add(priceMap);
        }
    }

    public List<Map<String, String>> getListAttrib() {
        return listAttrib;
    }

    /**
     * Flattens colour groups into one row per colour and size pair. Each "attribList" entry
     * carries a "color" and an optional "sizeList"; entries without "sizeList" add nothing. A
     * colour with two sizes therefore yields two maps that share "color" and differ in "id",
     * "size" and "nums".
     */
    public void setListAttrib(JSONObject object) throws Exception {
        listAttrib.clear();

        JSONArray attribArray = object.getJSONArray("attribList");
        for (int i = 0; i < attribArray.length(); i++) {
            JSONObject attribObj = (JSONObject) attribArray.opt(i);
            if (!attribObj.has("sizeList")) {
                continue;
            }

            JSONArray sizeArray = attribObj.getJSONArray("sizeList");
            for (int j = 0; j < sizeArray.length(); j++) {
                JSONObject sizeObj = (JSONObject) sizeArray.opt(j);

                Map<String, String> attribMap = new HashMap<>();
                attribMap.put("id", sizeObj.getString("id"));
                // The colour comes from the outer group, so it is repeated in every row built from
                // that group's sizes.
                attribMap.put("color", attribObj.getString("color"));
                attribMap.put("size", sizeObj.getString("size"));
                attribMap.put("nums", sizeObj.getString("nums"));
                listAttrib.add(attribMap);
            }
        }
    }

    public List<Map<String, String>> getListSpec() {
        return listSpec;
    }

    /**
     * Copies "specList" as name and value pairs in array order.
     */
    public void setListSpec(JSONObject object) throws Exception {
        listSpec.clear();

        JSONArray specArray = object.getJSONArray("specList");
        for (int i = 0; i < specArray.length(); i++) {
            JSONObject jsonObject = specArray.getJSONObject(i);

            Map<String, String> map = new HashMap<>();
            map.put("name", jsonObject.getString("name"));
            map.put("value", jsonObject.getString("value"));
            listSpec.add(map);
        }
    }

    public List<Map<String, String>> getListFavour() {
        return listFavour;
    }

    /**
     * Reads coupons from "favourList". timeBegin and timeEnd are turned into display text by
     * CommonUtils.formatTimestamp, and the boolean status becomes "1" or "0" so every value in the
     * map stays a String.
     */
    public void setListFavour(JSONObject object) throws Exception {
        listFavour.clear();

        JSONArray favourArray = object.getJSONArray("favourList");
        for (int i = 0; i < favourArray.length(); i++) {
            Map<String, String> favourMap = new HashMap<>();
            JSONObject favourObj = favourArray.getJSONObject(i);
            favourMap.put("id", favourObj.getString("id"));
            favourMap.put("name", favourObj.getString("name"));
            favourMap.put("timeBegin", CommonUtils.formatTimestamp(favourObj.getLong("timeBegin")));
            favourMap.put("timeEnd", CommonUtils.formatTimestamp(favourObj.getLong("timeEnd")));
            favourMap.put("mnyLimit", favourObj.getString("mnyLimit"));
            favourMap.put("mnyFavour", favourObj.getString("mnyFavour"));
            if (favourObj.getBoolean("status")) {
                favourMap.put("status", "1");
            } else {
                favourMap.put("status", "0");
            }
            listFavour.add(favourMap);
        }
    }

    public List<Map<String, String>> getListRecomm() {
        return listRecomm;
    }

    /**
     * Copies recommended products from "productRecomm"; the price is kept as given, unlike
     * setListPrice, which reformats it.
     */
    public void setListRecomm(JSONObject object) throws Exception {
        listRecomm.clear();

        JSONArray recommArray = object.getJSONArray("productRecomm");
        for (int i = 0; i < recommArray.length(); i++) {
            JSONObject recommObj = recommArray.getJSONObject(i);
            Map<String, String> recommMap = new HashMap<>();
            recommMap.put("id", recommObj.getString("id"));
            recommMap.put("title", recommObj.getString("title"));
            recommMap.put("imgUrl", recommObj.getString("imgUrl"));
            recommMap.put("price", recommObj.getString("price"));
            listRecomm.add(recommMap);
        }
    }

    public boolean isbProductFavorited() {
        return bProductFavorited;
    }

    /**
     * Two setters feed the same flag: this one takes a value directly, while setbProductFavorited
     * reads it from the "favorite" key of a response.
     */
    public void setProductFavorited(Boolean productFavorited) {
        bProductFavorited = productFavorited;
    }

    public void setbProductFavorited(JSONObject object) throws Exception {
        bProductFavorited = object.getBoolean("favorite");
    }

    public Map<String, String> getMapSeller() {
        return mapSeller;
    }

    /**
     * Fills the seller map without clearing it. sellerId, sellerName, sellerImage and sellerAddr
     * are required. A missing login name becomes empty, missing flags default to "1" and missing
     * counts to "0", so after this runs every key listed above can be read without a null check.
     */
    public void setMapSeller(JSONObject object) throws Exception {
        mapSeller.put("sellerId", object.getString("sellerId"));
        if (object.has("sellerLoginName")) {
            mapSeller.put("sellerLoginName", object.getString("sellerLoginName"));
        } else {
            mapSeller.put("sellerLoginName", "");
        }

        mapSeller.put("sellerName", object.getString("sellerName"));
        mapSeller.put("sellerImage", object.getString("sellerImage"));
        mapSeller.put("sellerAddr", object.getString("sellerAddr"));

        if (object.has("flagAuth")) {
            mapSeller.put("flagAuth", object.getString("flagAuth"));
        } else {
            mapSeller.put("flagAuth", "1");
        }

        if (object.has("flagHigh")) {
            mapSeller.put("flagHigh", object.getString("flagHigh"));
        } else {
            mapSeller.put("flagHigh", "1");
        }

        if (object.has("flagSafe")) {
            mapSeller.put("flagSafe", object.getString("flagSafe"));
        } else {
            mapSeller.put("flagSafe", "1");
        }

        if (object.has("sellerNumsAll")) {
            mapSeller.put("sellerNumsAll", object.getString("sellerNumsAll"));
        } else {
            mapSeller.put("sellerNumsAll", "0");
        }

        if (object.has("sellerNumsNew")) {
            mapSeller.put("sellerNumsNew", object.getString("sellerNumsNew"));
        } else {
            mapSeller.put("sellerNumsNew", "0");
        }

        if (object.has("sellerNumsFav")) {
            mapSeller.put("sellerNumsFav", object.getString("sellerNumsFav"));
        } else {
            mapSeller.put("sellerNumsFav", "0");
        }
    }

    public Map<String, String> getMapTransit() {
        return mapTransit;
    }

    /**
     * Writes only the keys present in the response. Since the map is never cleared, a key absent
     * from a later response keeps its earlier value.
     */
    public void setMapTransit(JSONObject object) throws Exception {
        // 发货地址 
        if (object.has("sendAddr")) {
            String sendAddr = object.getString("sendAddr");
            if (!sendAddr.contains("-")) {
                mapTransit.put("sendAddr", sendAddr);
            } else {
                // Only the text before the first hyphen is kept, so "A-B-C" is stored as "A".
                String[] states = sendAddr.split("-");
                mapTransit.put("sendAddr", states[0]);
            }
        }

        // 物流情况 
        if (object.has("transitMny")) {
            mapTransit.put("transitMny", object.getString("transitMny"));
        }

        if (object.has("weight")) {
            mapTransit.put("weight", object.getString("weight"));
        }
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    /**
     * Package-private, unlike its setter, so only code in com.qh.yyw.bean can read the transit
     * info; getNumsBrower and getNumsCollect are limited the same way.
     */
    List<Map<String, String>> getListTransitInfo() {
        return listTransitInfo;
    }

    /**
     * Replaces the list reference rather than copying into it. Later changes to the caller's list
     * show here, and a list obtained earlier from the getter no longer belongs to this bean.
     */
    public void setListTransitInfo(List<Map<String, String>> listTransitInfo) {
        this.listTransitInfo = listTransitInfo;
    }

    public String getProductTitle() {
        return productTitle;
    }

    public void setProductTitle(String productTitle) {
        this.productTitle = productTitle;
    }

    public String getProductImage() {
        return productImage;
    }

    public void setProductImage(String productImage) {
        this.productImage = productImage;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public boolean getProductStatus() {
        return statusOk;
    }

    public void setProductStatus(boolean productStatus){
        this.statusOk = productStatus;
    }

    public Map<String, String> getMapLimitBuy() {
        return mapLimitBuy;
    }

    /**
     * A timeBegin of 0 means there is no limited-time offer. Every key is still written, with
     * empty times and zero amounts, so readers find all seven keys either way. Otherwise the times
     * are formatted, the other values are copied, and all of them must be present.
     */
    public void setMapLimitBuy(JSONObject object) throws Exception {
        // timeBegin is read as an int only for the zero test; the formatting branch reads it again
        // as a long.
        int timeBegin = object.getInt("timeBegin");
        if (timeBegin == 0) {
            mapLimitBuy.put("timeBegin", "");
            mapLimitBuy.put("timeEnd", "");
            mapLimitBuy.put("limitPrice", "0");
            mapLimitBuy.put("limitBeginNums", "0");
            mapLimitBuy.put("limitBuyNums", "0");
            mapLimitBuy.put("numsFocus", "0");
            mapLimitBuy.put("clientHint", "");
        } else {
            mapLimitBuy.put("timeBegin", CommonUtils.formatTimestamp(object.getLong("timeBegin")));
            mapLimitBuy.put("timeEnd", CommonUtils.formatTimestamp(object.getLong("timeEnd")));
            mapLimitBuy.put("limitPrice", object.getString("limitPrice"));
            mapLimitBuy.put("limitBeginNums", object.getString("limitBeginNums"));
            mapLimitBuy.put("limitBuyNums", object.getString("limitBuyNums"));
            mapLimitBuy.put("numsFocus", object.getString("numsFocus"));
            mapLimitBuy.put("clientHint", object.getString("clientHint"));
        }
    }

    public long getOffsetTime() {
        return offsetTime;
    }

    public void setOffsetTime(long offsetTime) {
        this.offsetTime = offsetTime;
    }

    public String getPriceOld() {
        return priceOld;
    }

    public void setPriceOld(String priceOld) {
        this.priceOld = priceOld;
    }

    String getNumsBrower() {
        return numsBrower;
    }

    public void setNumsBrower(String numsBrower) {
        this.numsBrower = numsBrower;
    }

    String getNumsCollect() {
        return numsCollect;
    }

    public void setNumsCollect(String numsCollect) {
        this.numsCollect = numsCollect;
    }
}
