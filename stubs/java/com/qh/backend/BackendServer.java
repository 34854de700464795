/*
 * Stand-in for the app's backend server, which can't be had. A small HTTP server on a loopback
 * port (the JDK's HttpServer, Gson for JSON) that answers the app's JSON commands (the contract in
 * notes/api.md) on in-memory data loaded from the class-path resource backend/seed.json, sends SMS
 * codes to its log as an SMS gateway would, serves placeholder PNG images and uploaded images, and
 * stands in for WeChat's token service (GET /sns/oauth2/access_token, see wxToken).
 * Start: BackendServer.start(port) (0 = any free port) or `java com.qh.backend.BackendServer PORT`.
 */
package com.qh.backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Refund status code -> {list label, detail explanation}. */
    private static final Map<Integer, String[]> REFUND = Map.of(
            -1, new String[]{"退款关闭", "退款申请已撤销，退款关闭。"},
            10, new String[]{"等待卖家处理", "您已成功发起仅退款申请，请耐心等待卖家处理。"},
            11, new String[]{"退款成功", "卖家已同意退款，款项已退回您的支付账户。"},
            12, new String[]{"卖家拒绝退款", "卖家拒绝了您的退款申请，您可以修改申请后再次提交。"},
            20, new String[]{"等待卖家处理", "您已成功发起退货退款申请，请耐心等待卖家处理。"},
            21, new String[]{"等待买家退货", "卖家已同意退货，请退回商品并填写退货物流信息。"},
            22, new String[]{"卖家拒绝退货", "卖家拒绝了您的退货申请，您可以修改申请后再次提交。"},
            23, new String[]{"等待卖家收货", "您已退货，等待卖家确认收货并退款。"},
            24, new String[]{"退款成功", "卖家已收到退货，款项已退回您的支付账户。"},
            25, new String[]{"卖家拒绝退款", "卖家收到退货后拒绝退款，您可以修改申请后再次提交。"});

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final JsonObject db;
    private final Map<String, JsonObject> skus = new HashMap<>();
    private final Map<String, JsonObject> regions = new HashMap<>();
    private final Map<String, String> sms = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();
    private int seq = 1000;
    private JsonObject req;
    private String bearer;

    /** Fails a command: the app sees statusCode = code and statusMsg = message. */
    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    public static BackendServer start(int port) throws IOException { return new BackendServer(port); }

    public int port() { return http.getAddress().getPort(); }

    /** Base URL for the app's Constants.url. */
    public String url() { return base; }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** The last SMS code sent to this mobile (or e-mail), or null. */
    public synchronized String lastSms(String mobile) { return sms.get(mobile); }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086); // the app's default server URL port
        System.out.println("Backend stand-in listening, base URL " + s.url() + ", WeChat token service http://127.0.0.1:" + s.port());
    }

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + port() + "/yyw";
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json")) {
            db = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{BASE}", base)).getAsJsonObject();
        }
        load();
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    // ---------------------------------------------------------------- seed

    private void load() {
        relTimes(db, now());
        for (JsonObject u : objs(db, "users")) u.addProperty("pwd", md5(s(u, "password")));
        for (JsonObject p : objs(db, "products"))
            for (JsonObject k : objs(p, "skus")) { k.addProperty("_p", s(p, "id")); skus.put(s(k, "id"), k); }
        for (JsonObject pr : objs(db, "regions")) {
            regions.put(s(pr, "id"), pr);
            for (JsonObject c : objs(pr, "cities")) {
                c.addProperty("_up", s(pr, "id"));
                regions.put(s(c, "id"), c);
                for (JsonObject d : objs(c, "districts")) { d.addProperty("_up", s(c, "id")); regions.put(s(d, "id"), d); }
            }
        }
        for (JsonObject o : objs(db, "orders")) {
            JsonObject a = find(db, "addresses", s(o, "addressId")), sel = find(db, "sellers", s(o, "sellerId"));
            if (a != null) { o.addProperty("buyName", s(a, "name")); o.addProperty("buyTel", s(a, "mobile")); o.addProperty("buyAddress", addrText(a)); }
            JsonObject t = find(sel, "transitList", s(o, "transitId"));
            o.addProperty("transitName", t == null ? "" : s(t, "name"));
            double goods = 0;
            for (JsonObject l : objs(o, "lines")) {
                JsonObject k = skus.get(s(l, "skuId")), p = product(s(k, "_p"));
                l.addProperty("productId", s(p, "id"));
                l.addProperty("title", s(p, "title"));
                l.addProperty("image", img(p));
                l.addProperty("attribVal", s(k, "color") + ";" + s(k, "size"));
                l.addProperty("money", r2(d(l, "price") * n(l, "nums")));
                l.addProperty("favour", "");
                l.addProperty("cancel", false);
                l.addProperty("refundId", "");
                goods += d(l, "money");
            }
            o.addProperty("goodsMoney", r2(goods));
            o.addProperty("orderMoney", r2(goods + d(o, "transitMoney") - d(o, "favourMoney")));
        }
        for (JsonObject r : objs(db, "refunds")) {
            JsonObject o = find(db, "orders", s(r, "orderId"));
            r.addProperty("userId", s(o, "userId"));
            for (JsonObject rl : objs(r, "lines")) find(o, "lines", "itemId", s(rl, "itemId")).addProperty("refundId", s(r, "id"));
        }
    }

    /** A nonzero number under 1e9 under a time key is seconds relative to now. */
    private static void relTimes(JsonElement e, long now) {
        if (e.isJsonArray()) { for (JsonElement x : e.getAsJsonArray()) relTimes(x, now); return; }
        if (!e.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
            JsonElement v = en.getValue();
            if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber() && en.getKey().matches(".*([tT]ime(Begin|End)?)|created")) {
                long x = v.getAsLong();
                if (x != 0 && Math.abs(x) < 1000000000L) en.setValue(new JsonPrimitive(now + x));
            } else relTimes(v, now);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if ("GET".equals(ex.getRequestMethod())) {
                byte[] data;
                String type;
                int code = 200;
                if (path.contains("/upload/")) {
                    synchronized (this) { data = files.get(name); }
                    type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg";
                    if (data == null) { code = 404; data = "not found".getBytes(StandardCharsets.UTF_8); type = "text/plain"; }
                } else if (path.endsWith("/sns/oauth2/access_token")) {
                    data = GSON.toJson(wxToken(ex.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
                    type = "application/json; charset=utf-8";
                } else if (name.endsWith(".png")) { data = png(name.hashCode()); type = "image/png"; }
                else {
                    data = ("<html><head><meta charset=\"utf-8\"><meta name=\"description\" content=\"一亿网\"><title>一亿网</title></head><body><h3>"
                            + name + "</h3><p>本页由本机的后台替身提供。</p></body></html>").getBytes(StandardCharsets.UTF_8);
                    type = "text/html; charset=utf-8";
                }
                send(ex, code, type, data);
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            JsonObject env = new JsonObject();
            synchronized (this) {
                try {
                    req = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                    bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
                    JsonObject rd = call(name);
                    env.addProperty("statusCode", 1);
                    env.addProperty("statusMsg", "");
                    if (rd.has("_message")) env.add("message", rd.remove("_message"));
                    env.add("returnData", rd);
                } catch (Fail f) {
                    env.addProperty("statusCode", f.code);
                    env.addProperty("statusMsg", f.getMessage());
                    env.add("returnData", new JsonObject());
                } catch (RuntimeException e) {
                    env.addProperty("statusCode", -1);
                    env.addProperty("statusMsg", "请求数据错误：" + e);
                    env.add("returnData", new JsonObject());
                }
            }
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Stand-in for WeChat's token service (the app's Constants.wxApi): an auth code gets an access
     * token with openid and unionid worked out from it, so the same code always gives the same ids.
     */
    private static JsonObject wxToken(String query) {
        String code = "";
        // WeChat's own token endpoint also needs appid, secret and grant_type, rejects a code it
        // did not issue and accepts each code only once. Here every query parameter except code is
        // ignored, and any non-empty code is accepted. Sending the same code again returns the
        // same token instead of an error.
        for (String kv : query == null ? new String[0] : query.split("&"))
            if (kv.startsWith("code=")) code = URLDecoder.decode(kv.substring(5), StandardCharsets.UTF_8);
        if (code.isEmpty()) return o("errcode", 41008, "errmsg", "missing code");
        String h = md5("wx:" + code);
        JsonObject token = o("access_token", "at-" + h, "expires_in", 7200, "refresh_token", "rt-" + h,
                "openid", "o" + h.substring(0, 16), "scope", "snsapi_userinfo", "unionid", "u" + h.substring(16));
        if (code.startsWith("no-unionid")) token.remove("unionid"); // an app with no open-platform account
        return token;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }

    /** A plain solid-colour 96x96 PNG; the colour follows the seed. */
    private static byte[] png(int seed) throws IOException {
        int w = 96, r = 90 + (seed & 0x7f), g = 90 + ((seed >> 7) & 0x7f), b = 90 + ((seed >> 14) & 0x7f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < w; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) { raw.write(r); raw.write(g); raw.write(b); }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream dz = new DeflaterOutputStream(z)) { dz.write(raw.toByteArray()); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(d, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(d, "IDAT", z.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- commands

    private JsonObject call(String cmd) {
        JsonObject u;
        switch (cmd) {
            // ---- auth & account
            case "userLogin": {
                u = userByName(need("userName"));
                if (u == null) throw new Fail(-101, "账号不存在");
                if (!hashOk(s(req, "userPwd"), s(u, "pwd"), 2)) throw new Fail(-121, "密码错误");
                return loginReply(u);
            }
            case "userMobileLogin": {
                checkSms(need("mobile"), s(req, "verifyCode"));
                u = userByName(s(req, "mobile"));
                if (u == null) throw new Fail(-101, "该手机号尚未注册");
                return loginReply(u);
            }
            case "userThirdLogin": {
                u = find(db, "users", "thirdId", need("thirdId"));
                if (u == null) throw new Fail(-104, "该微信尚未绑定账号");
                return loginReply(u);
            }
            case "sendSmsCaptcha": {
                String mobile = need("mobile"), type = s(req, "smsType");
                if (!mobile.matches("1\\d{10}|[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail("手机号格式错误");
                if (("2".equals(type) || "3".equals(type)) && userByName(mobile) == null) throw fail("该手机号尚未注册");
                String code = String.format("%06d", rnd.nextInt(1000000));
                sms.put(mobile, code);
                System.out.println("[SMS] to " + mobile + " (type " + type + "): 【一亿网】您的验证码是" + code + "。");
                return ok();
            }
            case "userRegister":
            case "userThirdRegisterBind": {
                String mobile = need("mobile"), pwd = s(req, cmd.equals("userRegister") ? "password" : "userPwd");
                checkSms(mobile, s(req, "captcha"));
                if (userByName(mobile) != null) throw fail("该手机号已注册");
                if (pwd.isEmpty()) throw fail("请输入密码");
                String third = s(req, "thirdId");
                if (!third.isEmpty() && find(db, "users", "thirdId", third) != null) throw fail("该微信已绑定其他账号");
                u = o("id", id("u"), "userName", mobile, "mobile", mobile, "pwd", pwd.toLowerCase(), "nickname", "用户" + mobile.substring(Math.max(0, mobile.length() - 4)),
                        "image", base + "/img/avatar.png", "thirdId", third, "channel", s(req, "channel"), "pushBegin", "08:00", "pushEnd", "22:00");
                db.getAsJsonArray("users").add(u);
                return ok();
            }
            case "userThirdBind": {
                String third = need("thirdId");
                u = user();
                if (u == null) {
                    u = userByName(need("mobile"));
                    if (u == null) throw new Fail(-101, "该手机号尚未注册");
                    if (!s(req, "captcha").isEmpty()) checkSms(s(req, "mobile"), s(req, "captcha"));
                    else if (!hashOk(s(req, "userPwd"), s(u, "pwd"), 0)) throw fail("密码错误");
                }
                JsonObject other = find(db, "users", "thirdId", third);
                if (other != null && other != u) throw fail("该微信已绑定其他账号");
                u.addProperty("thirdId", third);
                return ok();
            }
            case "getThirdBind": return o("bindWeixin", !s(me(), "thirdId").isEmpty());
            case "delThirdBind": me().addProperty("thirdId", ""); return ok();
            case "checkSmsCaptcha": {
                u = me();
                if (!need("mobile").equals(s(u, "mobile"))) throw fail("手机号与账号绑定的手机号不一致");
                checkSms(s(req, "mobile"), s(req, "captcha"));
                return ok();
            }
            case "bindAccountMobile": {
                u = me();
                String mobile = need("mobile");
                checkSms(mobile, s(req, "captcha"));
                JsonObject other = userByName(mobile);
                if (other != null && other != u) throw fail("该手机号已被其他账号绑定");
                u.addProperty("mobile", mobile);
                return ok();
            }
            case "setUserLoginPwd": {
                String pwd = need("newPwd");
                u = user();
                boolean logged = u != null;
                if (u == null && (u = userByName(need("mobile"))) == null) throw fail("该手机号尚未注册");
                checkSms(logged ? s(u, "mobile") : s(req, "mobile"), s(req, "captcha"));
                u.addProperty("pwd", pwd.toLowerCase());
                if (!logged) return ok();
                u.addProperty("token", token());
                return o("token", s(u, "token"));
            }
            case "setDeviceMsg": me().add("deviceMsg", req.has("deviceMsg") ? req.get("deviceMsg") : JsonNull.INSTANCE); return ok();

            // ---- catalog & home
            case "getHomeData": return db.getAsJsonObject("home").deepCopy();
            case "getHomeTodayNew": return page(sorted(onSale(), "created", true), "todayNewList", this::item);
            case "getGuessYouLike": {
                JsonObject rd = page(sorted(onSale(), "views", true), "goodsList", this::item);
                for (Map.Entry<String, JsonElement> e : db.getAsJsonObject("guess").entrySet()) rd.add(e.getKey(), e.getValue());
                return rd;
            }
            case "getWeekNew": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject p : sorted(onSale(), "created", true)) if (lg(p, "created") > now() - 7 * 86400) list.add(p);
                JsonObject rd = page(list, "goodsList", this::item);
                for (Map.Entry<String, JsonElement> e : db.getAsJsonObject("week").entrySet()) rd.add(e.getKey(), e.getValue());
                return rd;
            }
            case "getYesterdayHot": {
                List<JsonObject> hot = sorted(onSale(), "sales", true);
                JsonArray top = new JsonArray();
                for (JsonObject p : hot.subList(0, Math.min(3, hot.size()))) {
                    JsonObject t = o("id", s(p, "id"), "title", s(p, "title"), "image", img(p), "volume", n(p, "sales"));
                    JsonArray pl = new JsonArray();
                    for (JsonObject pr : objs(p, "priceList")) pl.add(o("minNums", n(pr, "minNums"), "maxNums", n(pr, "maxNums"), "price", d(pr, "price")));
                    t.add("priceList", pl);
                    top.add(t);
                }
                JsonObject rd = page(hot.subList(Math.min(3, hot.size()), hot.size()), "goodsList", this::item);
                rd.add("topList", top);
                return rd;
            }
            case "getCategoryData": return o("categoryList", db.get("categories").deepCopy());
            case "searchProductData": return search();
            case "getSearchFilterData": {
                List<JsonObject> found = new ArrayList<>();
                String kw = s(req, "keyInput").trim();
                for (JsonObject p : onSale()) if (inCat(p, s(req, "categoryId")) && hasKey(p, kw)) found.add(p);
                JsonArray groups = new JsonArray();
                for (JsonObject g : objs(db, "filters")) {
                    JsonArray ch = new JsonArray();
                    for (JsonObject v : objs(g, "children"))
                        for (JsonObject p : found) if (strs(p, "attrs").contains(s(v, "id"))) { ch.add(v.deepCopy()); break; }
                    groups.add(o("name", s(g, "name"), "children", ch));
                }
                JsonObject rd = o("filterList", groups);
                if (b(req, "getCategory")) rd.add("categoryList", db.get("categories").deepCopy());
                return rd;
            }
            case "getProductDetail": return detail();
            case "getServerTime": return o("time", (int) now());
            case "getSellerFavourList": {
                JsonObject sel = seller(need("sellerId"));
                u = user();
                if (u == null) u = userByName(s(req, "userName"));
                return o("favourList", coupons(sel, u));
            }
            case "getSellerReduceList": return o("reduceList", seller(need("sellerId")).get("reduceList").deepCopy());
            case "setUserCollectFavour": {
                u = me();
                String fid = need("favourId");
                JsonObject c = null;
                for (JsonObject sel : objs(db, "sellers")) if (c == null) c = find(sel, "favourList", fid);
                if (c == null) throw fail("优惠券不存在");
                if (!active(c)) throw fail("优惠券已过期");
                if (!strs(u, "coupons").contains(fid)) arr(u, "coupons").add(fid);
                return ok();
            }

            // ---- favourites
            case "addFavProduct": {
                u = me();
                for (String id : strs(req, "productList")) {
                    product(id);
                    if (find(u, "favs", id) == null) arr(u, "favs").add(o("id", id, "time", now()));
                }
                return ok();
            }
            case "delFavProduct": {
                u = me();
                for (String id : strs(req, "productList")) arr(u, "favs").remove(find(u, "favs", id));
                return ok();
            }
            case "getFavProductData": {
                u = me();
                List<JsonObject> list = new ArrayList<>();
                Map<String, Integer> cats = new LinkedHashMap<>();
                List<JsonObject> favs = objs(u, "favs");
                favs.sort(Comparator.comparingLong(f -> -lg(f, "time")));
                for (JsonObject f : favs) {
                    JsonObject p = find(db, "products", s(f, "id"));
                    if (p == null) continue;
                    cats.merge(s(p, "categoryId"), 1, Integer::sum);
                    if (!inCat(p, s(req, "categoryId"))) continue;
                    JsonObject sel = seller(s(p, "sellerId"));
                    list.add(o("id", s(p, "id"), "title", s(p, "title"), "image", img(p), "price", m(price(p)), "address", city(p), "company", s(sel, "name"),
                            "numsBegin", minNums(p), "nums", n(p, "sales"), "status", b(p, "status"), "time", lg(f, "time"), "favourList", titles(p).toString()));
                }
                JsonObject rd = page(list, "productList", null);
                JsonArray ca = new JsonArray();
                for (JsonObject top : objs(db, "categories"))
                    for (JsonObject c : objs(top, "children"))
                        if (cats.containsKey(s(c, "id"))) ca.add(o("id", s(c, "id"), "name", s(c, "name"), "nums", cats.get(s(c, "id"))));
                rd.add("categoryList", ca);
                return rd;
            }

            // ---- IM helpers
            case "getUserIMStatus": {
                JsonObject rd = new JsonObject();
                for (String id : strs(req, "userIdList")) {
                    JsonObject sel = find(db, "sellers", "loginName", id);
                    rd.add(id, o("status", sel == null ? "0" : s(sel, "online"), "phoneType", "Android"));
                }
                return rd;
            }
            case "getMoreUserInfo": {
                JsonArray list = new JsonArray();
                for (String id : strs(req, "userList")) {
                    JsonObject sel = find(db, "sellers", "loginName", id), us = find(db, "users", "userName", id);
                    if (sel != null) list.add(o("userName", id, "userNick", s(sel, "name"), "userPhoto", s(sel, "image")));
                    else if (us != null) list.add(o("userName", id, "userNick", s(us, "nickname"), "userPhoto", s(us, "image")));
                }
                return o("userList", list);
            }
            case "getProductSummary": {
                JsonObject p = product(need("productId"));
                return o("title", s(p, "title"), "image", img(p), "price", price(p));
            }

            // ---- cart
            case "getShoppingCartNums": {
                u = me();
                int c = 0;
                for (JsonObject l : objs(db, "cart")) if (mine(l, u)) c++;
                return o("nums", c);
            }
            case "addShoppingCart":
            case "setBatProductAttrib": {
                u = me();
                JsonObject p = product(need("productId"));
                if (!b(p, "status")) throw fail("商品已下架");
                boolean replace = cmd.equals("setBatProductAttrib");
                List<JsonObject> buy = objs(req, "buyList");
                List<String> keep = new ArrayList<>();
                for (JsonObject bl : buy) {
                    JsonObject k = skus.get(s(bl, "attribId"));
                    if (k == null || !s(k, "_p").equals(s(p, "id"))) throw fail("商品规格不存在");
                    if (n(bl, "nums") > 0 && (n(k, "stock") <= 0 || !skuOk(k))) throw fail(s(k, "color") + " " + s(k, "size") + " 库存不足");
                }
                if (!replace && buy.isEmpty()) throw fail("请选择购买数量");
                for (JsonObject bl : buy) { keep.add(s(bl, "attribId")); addCart(u, skus.get(s(bl, "attribId")), n(bl, "nums"), replace); }
                if (replace)
                    for (JsonObject l : objs(db, "cart"))
                        if (mine(l, u) && s(skus.get(s(l, "skuId")), "_p").equals(s(p, "id")) && !keep.contains(s(l, "skuId")))
                            db.getAsJsonArray("cart").remove(l);
                return ok();
            }
            case "getShoppingCart": return cart(me());
            case "setProductNums": {
                u = me();
                JsonObject l = cartLine(u, need("itemId"));
                int want = n(req, "nums"), stock = n(skus.get(s(l, "skuId")), "stock"), v = Math.max(1, Math.min(want, stock));
                l.addProperty("nums", v);
                JsonObject rd = o("nums", v);
                if (v != want) rd.addProperty("_message", want > stock ? "库存不足，最多可购买" + stock + "件" : "购买数量不能少于1件");
                return rd;
            }
            case "delShoppingCartItem": {
                u = me();
                for (String id : strs(req, "productList")) db.getAsJsonArray("cart").remove(cartLine(u, id));
                return ok();
            }

            // ---- addresses & regions
            case "getAddrReceiveList": {
                u = me();
                JsonArray list = new JsonArray();
                for (JsonObject a : objs(db, "addresses")) {
                    if (!mine(a, u)) continue;
                    List<JsonObject> path = regionPath(s(a, "regionId"));
                    list.add(o("id", s(a, "id"), "name", s(a, "name"), "mobile", s(a, "mobile"), "address", addrText(a),
                            "provinceId", s(path.get(0), "id"), "cityId", path.size() > 1 ? s(path.get(1), "id") : "", "regionId", s(a, "regionId"),
                            "regionName", regionName(path, "-"), "street", s(a, "street"), "zip", s(a, "zip"), "default", b(a, "default")));
                }
                return o("addressList", list);
            }
            case "addAddrReceive":
            case "edtAddrReceive": {
                u = me();
                JsonObject a = cmd.equals("addAddrReceive") ? o("id", id("a"), "userId", s(u, "id"), "zip", "") : userAddr(u, need("id"));
                String name = need("name"), mobile = s(req, "mobile"), region = s(req, "regionId"), street = need("street");
                if (!mobile.matches("1\\d{10}")) throw fail("请输入正确的手机号");
                JsonObject rg = regions.get(region);
                if (rg == null || !rg.has("_up") || objs(rg, "districts").size() > 0) throw fail("请选择所在地区");
                boolean first = true;
                for (JsonObject x : objs(db, "addresses")) if (mine(x, u) && x != a) first = false;
                boolean def = b(req, "default") || first;
                if (def) for (JsonObject x : objs(db, "addresses")) if (mine(x, u)) x.addProperty("default", false);
                a.addProperty("name", name);
                a.addProperty("mobile", mobile);
                a.addProperty("regionId", region);
                a.addProperty("street", street);
                if (req.has("zip")) a.addProperty("zip", s(req, "zip"));
                a.addProperty("default", def);
                if (cmd.equals("addAddrReceive")) db.getAsJsonArray("addresses").add(a);
                return ok();
            }
            case "delAddrReceive": {
                u = me();
                for (String id : strs(req, "addressList")) db.getAsJsonArray("addresses").remove(userAddr(u, id));
                JsonObject firstLeft = null;
                boolean hasDef = false;
                for (JsonObject x : objs(db, "addresses"))
                    if (mine(x, u)) { if (firstLeft == null) firstLeft = x; hasDef |= b(x, "default"); }
                if (!hasDef && firstLeft != null) firstLeft.addProperty("default", true);
                return ok();
            }
            case "getCountryProvince": return o("provinceList", idNames(objs(db, "regions"), null));
            case "getProvinceCity": return o("cityList", idNames(objs(region(need("provinceId")), "cities"), "districts"));
            case "getCityRegion": return o("regionList", idNames(objs(region(need("cityId")), "districts"), null));

            // ---- checkout & payment
            case "getTransitMoney": {
                userAddr(me(), need("addressId"));
                JsonArray list = new JsonArray();
                for (JsonObject c : objs(req, "companyList")) {
                    JsonObject sel = seller(s(c, "companyId"));
                    int pieces = 0;
                    for (JsonObject p : objs(c, "productList")) pieces += n(p, "productNums");
                    JsonArray tl = new JsonArray();
                    for (JsonObject t : objs(sel, "transitList")) tl.add(o("id", s(t, "id"), "name", s(t, "name"), "money", m(fee(t, pieces))));
                    list.add(o("companyId", s(sel, "id"), "transitList", tl));
                }
                return o("companyList", list);
            }
            case "setOrderConfirm": return confirm();
            case "getPayTypeData": return o("payList", db.get("payList").deepCopy());
            case "setOrderPay": {
                u = me();
                String type = s(req, "payType");
                if (!type.equals("1") && !type.equals("2")) throw fail("请选择支付方式");
                double total = 0;
                List<String> ids = strs(req, "orderList");
                if (ids.isEmpty()) throw fail("请选择要支付的订单");
                for (String id : ids) {
                    JsonObject ord = userOrder(u, id);
                    if (n(ord, "status") != 1) throw fail("订单" + s(ord, "orderNo") + "已支付或已关闭");
                    total += d(ord, "orderMoney");
                }
                String nonce = Long.toHexString(rnd.nextLong()), tradeNo = "PAY" + (++seq);
                // Neither string can start a real payment. For WeChat, the prepayid is made up
                // here rather than obtained from WeChat's order API, and the sign is an MD5 of
                // trade number and nonce rather than a signature over the sent parameters. For
                // Alipay, sign_type RSA2 calls for an RSA signature over the sorted parameters,
                // but the sign here is only an MD5 hex of the trade number. Both payment SDKs
                // check these fields, so they would refuse the order.
                String tn = type.equals("1")
                        ? GSON.toJson(o("appid", "wx-standin", "partnerid", "1900000109", "prepayid", "wx" + nonce, "noncestr", nonce,
                        "timestamp", String.valueOf(now()), "package", "Sign=WXPay", "sign", md5(tradeNo + nonce).toUpperCase()))
                        : "app_id=2021000000000000&biz_content=" + enc("{\"out_trade_no\":\"" + tradeNo + "\",\"total_amount\":\"" + m(total) + "\",\"subject\":\"一亿网订单\"}")
                        + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp=" + enc(fmt(now())) + "&version=1.0&sign=" + md5(tradeNo);
                arr(db, "payments").add(o("tradeNo", tradeNo, "userId", s(u, "id"), "payType", type, "orders", GSON.toJsonTree(ids), "money", r2(total), "paid", false));
                return o("tn", tn);
            }
            case "getOrderPayStatus": {
                u = me();
                JsonArray list = new JsonArray();
                for (String id : strs(req, "orderList")) list.add(o("id", id, "status", lg(userOrder(u, id), "payTime") > 0));
                return o("orderList", list);
            }

            // ---- orders
            case "getOrderList": {
                u = me();
                int type = n(req, "orderType");
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject ord : objs(db, "orders")) {
                    int st = n(ord, "status");
                    if (!mine(ord, u) || b(ord, "deleted")) continue;
                    if (type >= 1 && type <= 3 && st != type || type == 4 && (st != 4 || n(ord, "score") != 0)) continue;
                    list.add(ord);
                }
                list.sort(Comparator.comparingLong(x -> -lg(x, "orderTime")));
                return page(list, "orderList", ord -> {
                    int nums = 0;
                    JsonArray lines = new JsonArray();
                    for (JsonObject l : objs(ord, "lines")) { nums += n(l, "nums"); lines.add(lineOut(l)); }
                    return o("id", s(ord, "id"), "orderNo", s(ord, "orderNo"), "name", s(seller(s(ord, "sellerId")), "name"), "nums", nums,
                            "money", d(ord, "orderMoney"), "mnyTransit", d(ord, "transitMoney"), "status", n(ord, "status"), "score", n(ord, "score"),
                            "orderTime", lg(ord, "orderTime"), "sendTime", lg(ord, "sendTime"), "confirmTime", lg(ord, "confirmTime"),
                            "freeze", "1".equals(s(ord, "freeze")), "productList", lines);
                });
            }
            case "getOrderStatistics": {
                u = me();
                int[] c = new int[5];
                for (JsonObject ord : objs(db, "orders")) {
                    if (!mine(ord, u) || b(ord, "deleted")) continue;
                    int st = n(ord, "status");
                    if (st >= 1 && st <= 3) c[st - 1]++;
                    if (st == 4 && n(ord, "score") == 0) c[3]++;
                }
                for (JsonObject r : objs(db, "refunds")) if (mine(r, u) && !final_(n(r, "status"))) c[4]++;
                return o("numsPay", c[0], "numsSend", c[1], "numsReceive", c[2], "numsScore", c[3], "numsRefund", c[4]);
            }
            case "getOrderDetail": {
                JsonObject ord = userOrder(me(), need("orderId")), sel = seller(s(ord, "sellerId"));
                JsonArray lines = new JsonArray();
                for (JsonObject l : objs(ord, "lines")) lines.add(lineOut(l));
                String pay = s(ord, "payType");
                JsonObject rd = o("orderStatus", n(ord, "status"), "orderScore", n(ord, "score"), "freezeStatus", "1".equals(s(ord, "freeze")) ? "1" : "0",
                        "orderNo", s(ord, "orderNo"), "buyName", s(ord, "buyName"), "buyTel", s(ord, "buyTel"), "buyAddress", s(ord, "buyAddress"),
                        "buyMemo", s(ord, "buyMemo"), "payType", pay.equals("1") ? "微信支付" : pay.equals("2") ? "支付宝支付" : "",
                        "transitName", s(ord, "transitName"), "tansitMoney", m(d(ord, "transitMoney")), "favourMoney", m(d(ord, "favourMoney")),
                        "goodsMoney", m(d(ord, "goodsMoney")), "orderMoney", m(d(ord, "orderMoney")), "closeCause", s(ord, "closeCause"),
                        "sellerId", s(sel, "id"), "sellerDispName", s(sel, "name"), "sellerLoginName", s(sel, "loginName"), "sellerImage", s(sel, "image"),
                        "sellerTel", s(sel, "tel"), "favourSeller", m(d(ord, "favourSeller")), "refundNum", String.valueOf(refunded(ord)),
                        "canFreight", canFreight(ord, null), "productList", lines);
                for (String k : new String[]{"orderTime", "payTime", "sendTime", "receiveTime", "confirmTime", "closeTime"}) rd.addProperty(k, lg(ord, k));
                return rd;
            }
            case "getOrderTransit": {
                JsonObject ord = userOrder(me(), need("orderId"));
                return transit(s(ord, "transitUnit"), s(ord, "transitNo"), objs(ord, "transit"));
            }
            case "appendOrderMemo": {
                JsonObject ord = userOrder(me(), need("orderId"));
                String add = need("buyMemo"), old = s(ord, "buyMemo"), memo = old.isEmpty() ? add : old + "\n" + add;
                if (n(ord, "status") != 1 && n(ord, "status") != 2) throw fail("订单已发货，不能再添加备注");
                if (old.length() + add.length() > 200) throw fail("备注总长度不能超过200字");
                ord.addProperty("buyMemo", memo);
                return o("buyMemo", memo);
            }
            case "setOrderClose": {
                u = me();
                JsonObject ord = userOrder(u, need("orderId"));
                String cause = need("causeClose");
                if (n(ord, "status") != 1) throw fail("只能关闭待付款的订单");
                ord.addProperty("status", 5);
                ord.addProperty("closeTime", now());
                ord.addProperty("closeCause", cause);
                for (JsonObject l : objs(ord, "lines")) { JsonObject k = skus.get(s(l, "skuId")); k.addProperty("stock", n(k, "stock") + n(l, "nums")); }
                if (!s(ord, "favourId").isEmpty()) arr(u, "coupons").add(s(ord, "favourId"));
                return ok();
            }
            case "setOrderDelete": {
                JsonObject ord = userOrder(me(), need("orderId"));
                if (n(ord, "status") != 5) throw fail("只能删除已关闭的订单");
                ord.addProperty("deleted", true);
                return ok();
            }
            case "setOrderReceive": {
                JsonObject ord = stage(3, "订单不是待收货状态");
                ord.addProperty("status", 4);
                ord.addProperty("score", 0);
                ord.addProperty("receiveTime", now());
                return ok();
            }
            case "delayReceiveTime": {
                JsonObject ord = stage(3, "订单不是待收货状态");
                if (b(ord, "delayed")) throw fail("每个订单只能延长一次收货时间");
                ord.addProperty("delayed", true);
                ord.addProperty("confirmTime", Math.max(lg(ord, "confirmTime"), now()) + 3 * 86400);
                return ok();
            }
            case "remindSellerSend": {
                JsonObject ord = stage(2, "订单不是待发货状态");
                if (now() - lg(ord, "remindTime") < 86400) throw fail("今天已提醒过卖家，请耐心等待发货");
                ord.addProperty("remindTime", now());
                return ok();
            }
            case "setOrderBuyAgain": {
                u = me();
                int added = 0;
                for (JsonObject l : objs(userOrder(u, need("orderId")), "lines")) {
                    JsonObject k = skus.get(s(l, "skuId"));
                    if (b(product(s(k, "_p")), "status") && skuOk(k) && n(k, "stock") > 0) added += addCart(u, k, n(l, "nums"), false) > 0 ? 1 : 0;
                }
                if (added == 0) throw fail("商品已下架或库存不足");
                return ok();
            }
            case "setOrderScore": {
                JsonObject ord = stage(4, "订单未完成，不能评价");
                if (n(ord, "score") != 0) throw fail("订单已评价");
                JsonObject rating = o("comment", s(req, "comment"), "imageList", arrOf(req, "imageList"), "time", now());
                for (String k : new String[]{"scoreProduct", "scoreDescribe", "scoreService", "scoreSend"}) {
                    if (n(req, k) < 1 || n(req, k) > 5) throw fail("请为每一项评分");
                    rating.addProperty(k, n(req, k));
                }
                ord.add("rating", rating);
                ord.addProperty("score", 1);
                return ok();
            }

            // ---- refunds
            case "setSubmitRefund": return submitRefund();
            case "getRefundList": {
                u = me();
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject r : objs(db, "refunds")) if (mine(r, u)) list.add(r);
                list.sort(Comparator.comparingLong(x -> -lg(x, "applyTime")));
                return page(list, "refundList", r -> {
                    JsonObject ord = find(db, "orders", s(r, "orderId")), sel = seller(s(ord, "sellerId"));
                    JsonArray pl = new JsonArray();
                    for (JsonObject rl : objs(r, "lines")) {
                        JsonObject l = find(ord, "lines", "itemId", s(rl, "itemId"));
                        pl.add(o("id", s(l, "productId"), "title", s(l, "title"), "attribVal", s(l, "attribVal"), "image", s(l, "image"), "price", s(l, "price"), "nums", n(rl, "nums")));
                    }
                    return o("id", s(r, "id"), "orderId", s(ord, "id"), "serial", s(r, "serial"), "status", REFUND.get(n(r, "status"))[0],
                            "sellerId", s(sel, "id"), "sellerLoginName", s(sel, "loginName"), "sellerName", s(sel, "name"),
                            "mnyOrder", m(d(ord, "orderMoney")), "mnyRefund", m(d(r, "money")), "time", lg(r, "applyTime"), "productList", pl);
                });
            }
            case "getRefundDetail": {
                JsonObject r = userRefund(me(), need("refundId")), ord = find(db, "orders", s(r, "orderId")), sel = seller(s(ord, "sellerId"));
                Map<String, JsonObject> prods = new LinkedHashMap<>();
                for (JsonObject rl : objs(r, "lines")) {
                    JsonObject l = find(ord, "lines", "itemId", s(rl, "itemId")), k = skus.get(s(l, "skuId"));
                    JsonObject p = prods.computeIfAbsent(s(l, "productId"), id -> o("id", id, "image", s(l, "image"), "price", s(l, "price"), "title", s(l, "title"), "attribList", new JsonArray()));
                    p.getAsJsonArray("attribList").add(o("attribVal", s(k, "id"), "color", s(k, "color"), "size", s(k, "size"), "nums", n(rl, "nums")));
                }
                int st = n(r, "status");
                return o("status", st, "orderId", s(ord, "id"), "content", r.has("content") ? s(r, "content") : REFUND.get(st)[1], "type", s(r, "type"),
                        "receive", b(r, "receive"), "money", m(d(r, "money")), "reason", s(r, "reason"), "memo", s(r, "memo"), "serial", s(r, "serial"),
                        "time", lg(r, "time"), "timeout", s(r, "timeout"), "canFreight", canFreight(ord, r), "canService", true, "timeBegin", fmt(lg(r, "applyTime")),
                        "sellerId", s(sel, "id"), "sellerLoginName", s(sel, "loginName"), "sellerName", s(sel, "name"), "refundNum", String.valueOf(refunded(ord)),
                        "imageList", arrOf(r, "images"), "productList", ja(prods.values()));
            }
            case "setCancelRefund": {
                JsonObject r = userRefund(me(), need("refundId"));
                if (final_(n(r, "status"))) throw fail("退款已结束，不能撤销");
                refundStep(r, -1, "0", "买家撤销了退款申请", new JsonArray(), new JsonArray());
                return ok();
            }
            case "getRefundHistoryList": {
                JsonArray list = new JsonArray();
                List<JsonObject> hist = objs(userRefund(me(), need("refundId")), "history");
                for (int i = hist.size() - 1; i >= 0; i--) {
                    JsonObject h = hist.get(i);
                    list.add(o("mine", s(h, "mine"), "status", s(h, "status"), "time", fmt(lg(h, "time")), "contentList", arrOf(h, "contentList"), "imageList", arrOf(h, "imageList")));
                }
                return o("historyList", list);
            }
            case "getExpressList": me(); return o("expressList", db.get("expressList").deepCopy());
            case "setRefundTransit": {
                JsonObject r = userRefund(me(), need("refundId"));
                String express = need("express"), code = need("code");
                if (n(r, "status") != 21) throw fail("当前退款状态不能填写退货物流");
                r.addProperty("express", express);
                r.addProperty("code", code);
                r.addProperty("returnMemo", s(req, "memo"));
                r.add("returnTransit", ja(List.of(o("context", "买家已通过" + express + "寄出退货，运单号" + code, "time", now()))));
                r.addProperty("timeout", "14400");
                JsonArray cl = new JsonArray();
                cl.add(o("label", "物流公司", "content", express));
                cl.add(o("label", "运单号", "content", code));
                if (!s(req, "memo").isEmpty()) cl.add(o("label", "退货说明", "content", s(req, "memo")));
                refundStep(r, 23, "0", "买家已退货", cl, arrOf(req, "imageList"));
                return ok();
            }
            case "getRefundTransit": {
                JsonObject r = userRefund(me(), need("refundId"));
                return transit(s(r, "express"), s(r, "code"), objs(r, "returnTransit"));
            }

            // ---- messages, push, misc
            case "getMessageData": {
                u = me();
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject msg : objs(db, "messages"))
                    if (n(msg, "type") == n(req, "type") && (s(msg, "userId").isEmpty() || mine(msg, u)) && !strs(u, "delMsgs").contains(s(msg, "id")))
                        list.add(msg);
                list.sort(Comparator.comparingLong(x -> -lg(x, "time")));
                JsonObject me = u;
                return page(list, "messageList", msg -> o("id", s(msg, "id"), "image", s(msg, "image"), "name", s(msg, "name"), "profile", s(msg, "profile"),
                        "time", fmt(lg(msg, "time")), "read", strs(me, "readMsgs").contains(s(msg, "id")), "url", s(msg, "url")));
            }
            case "setMessageRead":
            case "delMessage": {
                u = me();
                String key = cmd.equals("delMessage") ? "delMsgs" : "readMsgs";
                for (String id : strs(req, "msgList")) if (!strs(u, key).contains(id)) arr(u, key).add(id);
                return ok();
            }
            case "getPushSwitch": {
                u = me();
                JsonArray list = new JsonArray();
                for (JsonObject sw : objs(db, "switches"))
                    list.add(o("id", s(sw, "id"), "name", s(sw, "name"), "modify", b(sw, "modify"), "status", switchOn(u, sw)));
                return o("timeBegin", s(u, "pushBegin"), "timeEnd", s(u, "pushEnd"), "switchList", list);
            }
            case "setPushSwitch": {
                u = me();
                String tb = s(req, "timeBegin"), te = s(req, "timeEnd"), hm = "([01]\\d|2[0-3]):[0-5]\\d|24:00";
                if (!tb.isEmpty() && !tb.matches(hm) || !te.isEmpty() && !te.matches(hm)) throw fail("时间格式错误");
                for (JsonObject x : objs(req, "switchList")) {
                    JsonObject sw = find(db, "switches", s(x, "id"));
                    if (sw == null) throw fail("推送开关不存在");
                    if (!b(sw, "modify")) throw fail(s(sw, "name") + "不能关闭");
                }
                for (JsonObject x : objs(req, "switchList")) obj(u, "switches").addProperty(s(x, "id"), b(x, "status"));
                if (!tb.isEmpty()) u.addProperty("pushBegin", tb);
                if (!te.isEmpty()) u.addProperty("pushEnd", te);
                return ok();
            }
            case "setUserComment": {
                String content;
                try { content = URLDecoder.decode(s(req, "content"), "UTF-8").trim(); } catch (Exception e) { content = s(req, "content").trim(); }
                if (content.isEmpty()) throw fail("请填写反馈内容");
                u = user();
                arr(db, "feedback").add(o("userId", u == null ? "" : s(u, "id"), "type", s(req, "type"), "contact", s(req, "contact"), "content", content,
                        "error", s(req, "error"), "imageList", arrOf(req, "imageList"), "time", now()));
                return ok();
            }
            case "uploadImage": {
                String data = need("data");
                byte[] img;
                try { img = Base64.getMimeDecoder().decode(data.substring(data.indexOf("base64,") < 0 ? 0 : data.indexOf("base64,") + 7)); }
                catch (IllegalArgumentException e) { throw fail("图片数据错误"); }
                String ext = img.length > 4 && (img[0] & 0xff) == 0x89 && img[1] == 'P' ? "png" : img.length > 2 && (img[0] & 0xff) == 0xff && (img[1] & 0xff) == 0xd8 ? "jpg"
                        : img.length > 3 && img[0] == 'G' && img[1] == 'I' && img[2] == 'F' ? "gif" : null;
                if (ext == null) throw fail("图片格式错误");
                String name = id("up") + "." + ext;
                files.put(name, img);
                return o("url", base + "/upload/" + name);
            }
            case "getCustomService": return o("urlService", s(db, "customService"));
            case "getAppVersion": return db.getAsJsonObject("appVersion").deepCopy();
            default: throw fail("未知的请求：" + cmd);
        }
    }

    // ---------------------------------------------------------------- bigger commands

    private JsonObject search() {
        String sid = s(req, "sellerId"), sln = s(req, "sellerLoginName"), kw = s(req, "keyInput").trim();
        if (!sln.isEmpty()) {
            JsonObject sel = find(db, "sellers", "loginName", sln);
            if (sel == null) throw fail("店铺不存在");
            sid = s(sel, "id");
        }
        for (String w : strs(db, "bannedWords"))
            if (kw.contains(w)) throw fail("根据相关法律法规和政策，“" + kw + "”的搜索结果未予显示");
        double pb = d(req, "priceBegin"), pe = d(req, "priceEnd");
        int nw = n(req, "numsWholesale");
        List<JsonObject> groups = objs(req, "filterList");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : onSale()) {
            if (!sid.isEmpty() && !sid.equals(s(p, "sellerId")) || !inCat(p, s(req, "categoryId")) || !hasKey(p, kw)) continue;
            if (pb > 0 && price(p) < pb || pe > 0 && price(p) > pe || nw > 0 && minNums(p) > nw) continue;
            boolean ok = true;
            for (JsonObject g : groups) {
                boolean any = strs(g, "children").isEmpty();
                for (String v : strs(g, "children")) any |= strs(p, "attrs").contains(v);
                ok &= any;
            }
            if (ok) list.add(p);
        }
        switch (n(req, "iSort")) {
            case 1: list = sorted(list, "views", true); break;
            case 2: list.sort(Comparator.comparingDouble(this::price)); break;
            case 3: list.sort(Comparator.comparingDouble(p -> -price(p))); break;
            case 4: list = sorted(list, "created", true); break;
            case 5: list = sorted(list, "sales", true); break;
            default:
        }
        return page(list, "productList", p -> o("id", s(p, "id"), "title", s(p, "title"), "image", img(p), "price", m(price(p)), "nums", s(p, "sales"),
                "numsBrower", s(p, "views"), "favourList", labels(p), "address", city(p), "mix", s(p, "mix")));
    }

    private JsonObject detail() {
        JsonObject p = find(db, "products", need("productId"));
        if (p == null) throw fail("商品不存在或已删除");
        JsonObject u = user(), sel = seller(s(p, "sellerId"));
        if (u == null) u = userByName(s(req, "userName"));
        p.addProperty("views", n(p, "views") + 1);
        JsonArray pl = new JsonArray();
        for (JsonObject pr : objs(p, "priceList")) pl.add(o("minNums", s(pr, "minNums"), "maxNums", n(pr, "maxNums"), "price", s(pr, "price")));
        int all = 0, fresh = 0, fav = 0;
        for (JsonObject x : objs(db, "products")) if (s(x, "sellerId").equals(s(sel, "id"))) { all++; if (lg(x, "created") > now() - 7 * 86400) fresh++; }
        for (JsonObject us : objs(db, "users"))
            for (JsonObject f : objs(us, "favs")) { JsonObject x = find(db, "products", s(f, "id")); if (x != null && s(x, "sellerId").equals(s(sel, "id"))) fav++; }
        JsonObject limit = p.getAsJsonObject("limit"), t = objs(sel, "transitList").get(0);
        JsonObject rd = o("title", s(p, "title"), "content", s(p, "content"), "status", b(p, "status"), "favorite", u != null && find(u, "favs", s(p, "id")) != null,
                "imageList", p.get("images").deepCopy(), "priceOld", s(p, "priceOld"), "priceList", pl, "priceType", limit == null ? "0" : "1",
                "attribList", attribList(p), "specList", p.get("specList").deepCopy(),
                "sellerId", s(sel, "id"), "sellerName", s(sel, "name"), "sellerImage", s(sel, "image"), "sellerAddr", s(sel, "addr"), "sellerLoginName", s(sel, "loginName"),
                "flagAuth", "1", "flagHigh", "1", "flagSafe", "1", "sellerNumsAll", String.valueOf(all), "sellerNumsNew", String.valueOf(fresh), "sellerNumsFav", String.valueOf(fav),
                "sendAddr", s(p, "sendAddr"), "transitMny", m(fee(t, 1)), "moneyTransit", m(fee(t, 1)), "weight", s(p, "weight"), "numsBrower", s(p, "views"),
                "codeString", s(p, "codeString"), "timeBegin", limit == null ? 0 : (int) lg(limit, "timeBegin"),
                "safeguardList", db.get("safeguards").deepCopy());
        if (limit != null) {
            rd.addProperty("timeEnd", (int) lg(limit, "timeEnd"));
            for (String k : new String[]{"limitPrice", "limitBeginNums", "limitBuyNums", "numsFocus", "clientHint"}) rd.addProperty(k, s(limit, k));
        }
        return rd;
    }

    private JsonObject cart(JsonObject u) {
        Map<String, Map<String, JsonArray>> bySeller = new LinkedHashMap<>();
        for (JsonObject l : objs(db, "cart")) {
            if (!mine(l, u)) continue;
            JsonObject k = skus.get(s(l, "skuId")), p = product(s(k, "_p"));
            bySeller.computeIfAbsent(s(p, "sellerId"), x -> new LinkedHashMap<>()).computeIfAbsent(s(p, "id"), x -> new JsonArray())
                    .add(o("itemId", s(l, "itemId"), "attribId", s(k, "id"), "color", s(k, "color"), "size", s(k, "size"), "nums", n(l, "nums"), "status", skuOk(k)));
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Map<String, JsonArray>> e : bySeller.entrySet()) {
            JsonObject sel = seller(e.getKey());
            JsonArray prods = new JsonArray();
            for (Map.Entry<String, JsonArray> pe : e.getValue().entrySet()) {
                JsonObject p = product(pe.getKey()), limit = p.getAsJsonObject("limit");
                JsonArray pl = new JsonArray();
                for (JsonObject pr : objs(p, "priceList")) pl.add(o("minNums", s(pr, "minNums"), "maxNums", n(pr, "maxNums"), "price", s(pr, "price")));
                prods.add(o("id", s(p, "id"), "title", s(p, "title"), "image", img(p), "attribList", attribList(p), "priceList", pl, "status", b(p, "status"),
                        "supportMix", b(p, "supportMix"), "favourList", p.get("favourList").deepCopy(),
                        "timeBegin", limit == null ? 0 : lg(limit, "timeBegin"), "timeEnd", limit == null ? 0 : lg(limit, "timeEnd"),
                        "limitPrice", limit == null ? "0" : s(limit, "limitPrice"), "limitBeginNums", limit == null ? 0 : n(limit, "limitBeginNums"),
                        "limitBuyNums", limit == null ? 0 : n(limit, "limitBuyNums"), "buyList", pe.getValue()));
            }
            list.add(o("id", s(sel, "id"), "name", s(sel, "name"), "mixMoney", s(sel, "mixMoney"), "mixNums", n(sel, "mixNums"),
                    "reduceList", sel.get("reduceList").deepCopy(), "favourList", coupons(sel, u), "productList", prods));
        }
        return o("companyList", list);
    }

    /** setOrderConfirm: one order per seller from the given cart lines; checks everything before changing anything. */
    private JsonObject confirm() {
        JsonObject u = me(), addr = userAddr(u, need("addressId"));
        List<JsonObject> comps = objs(req, "companyList"), made = new ArrayList<>(), usedLines = new ArrayList<>();
        if (comps.isEmpty()) throw fail("请选择要购买的商品");
        long now = now();
        for (JsonObject c : comps) {
            JsonObject sel = seller(s(c, "companyId"));
            Map<String, List<JsonObject[]>> byProduct = new LinkedHashMap<>();
            for (JsonObject it : objs(c, "productList")) {
                JsonObject line = cartLine(u, s(it, "itemId")), k = skus.get(s(line, "skuId")), p = product(s(k, "_p"));
                if (usedLines.contains(line)) throw fail("商品重复提交");
                usedLines.add(line);
                if (!s(p, "sellerId").equals(s(sel, "id"))) throw fail("商品与店铺不符");
                if (!b(p, "status") || !skuOk(k)) throw fail(s(p, "title") + " 已失效");
                if (n(it, "numsBuy") < 1) throw fail("购买数量错误");
                if (n(it, "numsBuy") > n(k, "stock")) throw fail(s(p, "title") + " 库存不足");
                byProduct.computeIfAbsent(s(p, "id"), x -> new ArrayList<>()).add(new JsonObject[]{it, k});
            }
            if (byProduct.isEmpty()) throw fail("请选择要购买的商品");
            JsonArray lines = new JsonArray();
            double goods = 0, favour = 0;
            int shipPieces = 0;
            for (Map.Entry<String, List<JsonObject[]>> e : byProduct.entrySet()) {
                JsonObject p = product(e.getKey());
                int total = 0;
                for (JsonObject[] x : e.getValue()) total += n(x[0], "numsBuy");
                double tier = tierPrice(p, total);
                for (JsonObject[] x : e.getValue()) {
                    JsonObject it = x[0], k = x[1];
                    int nums = n(it, "numsBuy");
                    double price = tier;
                    String favName = "";
                    boolean free = false;
                    if (!s(it, "favourId").isEmpty()) {
                        JsonObject f = find(p, "favourList", s(it, "favourId"));
                        if (f == null) throw fail("商品优惠不存在");
                        if (s(f, "type").equals("0")) {
                            JsonObject limit = p.getAsJsonObject("limit");
                            if (limit == null || now < lg(limit, "timeBegin") || now > lg(limit, "timeEnd")) throw fail("限时特价活动未开始或已结束");
                            if (total < n(limit, "limitBeginNums") || n(limit, "limitBuyNums") > 0 && total > n(limit, "limitBuyNums")) throw fail("超出限时特价的购买数量");
                            price = d(limit, "limitPrice");
                        } else price = tier * d(f, "value");
                        favName = s(f, "name");
                        free = b(f, "postage");
                    }
                    price = r2(price);
                    goods += r2(price * nums);
                    if (!free) shipPieces += nums;
                    lines.add(o("itemId", id("l"), "productId", s(p, "id"), "skuId", s(k, "id"), "title", s(p, "title"), "image", img(p),
                            "attribVal", s(k, "color") + ";" + s(k, "size"), "price", m(price), "nums", nums, "money", r2(price * nums),
                            "favour", favName, "cancel", false, "refundId", ""));
                }
            }
            String tid = s(c, "transitId"), rid = s(c, "reduceId"), cid = s(c, "favourId");
            JsonObject t = tid.isEmpty() ? null : find(sel, "transitList", tid);
            if (!tid.isEmpty() && t == null) throw fail("配送方式不存在");
            for (JsonObject x : objs(sel, "transitList")) if (tid.isEmpty() && (t == null || fee(x, shipPieces) < fee(t, shipPieces))) t = x;
            double freight = t == null ? 0 : fee(t, shipPieces);
            if (!rid.isEmpty()) {
                JsonObject r = find(sel, "reduceList", rid);
                if (r == null || !active(r) || goods < d(r, "mnyLimit")) throw fail("不满足满减条件");
                favour += d(r, "mnyFavour");
            }
            if (!cid.isEmpty()) {
                JsonObject cp = find(sel, "favourList", cid);
                if (cp == null || !active(cp) || !strs(u, "coupons").contains(cid) || goods < d(cp, "mnyLimit")) throw fail("优惠券不可用");
                favour += d(cp, "mnyFavour");
            }
            if (goods <= 0) throw fail("订单金额错误");
            made.add(o("id", id("o"), "orderNo", new SimpleDateFormat("yyyyMMdd").format(new Date()) + seq, "userId", s(u, "id"), "sellerId", s(sel, "id"),
                    "status", 1, "score", 0, "freeze", "0", "addressId", s(addr, "id"), "buyName", s(addr, "name"), "buyTel", s(addr, "mobile"), "buyAddress", addrText(addr),
                    "buyMemo", s(c, "buyMemo"), "transitId", t == null ? "" : s(t, "id"), "transitName", t == null ? "" : s(t, "name"), "transitMoney", r2(freight),
                    "reduceId", rid, "favourId", cid, "favourSeller", m(favour), "favourMoney", r2(favour), "goodsMoney", r2(goods),
                    "orderMoney", r2(Math.max(0, goods + freight - favour)), "payType", "", "orderTime", now, "confirmTime", now + 86400,
                    "lines", lines, "transit", new JsonArray()));
        }
        JsonArray out = new JsonArray();
        for (JsonObject ord : made) {
            db.getAsJsonArray("orders").add(ord);
            for (JsonObject l : objs(ord, "lines")) { JsonObject k = skus.get(s(l, "skuId")); k.addProperty("stock", n(k, "stock") - n(l, "nums")); }
            if (!s(ord, "favourId").isEmpty()) arr(u, "coupons").remove(new JsonPrimitive(s(ord, "favourId")));
            out.add(o("id", s(ord, "id"), "orderNo", s(ord, "orderNo"), "money", m(d(ord, "orderMoney"))));
        }
        for (JsonObject l : usedLines) db.getAsJsonArray("cart").remove(l);
        return o("orderList", out);
    }

    private JsonObject submitRefund() {
        JsonObject u = me(), ord = userOrder(u, need("orderId")), r = null;
        int st = n(ord, "status"), type = n(req, "type");
        String rid = s(req, "refundId"), reason = need("reason");
        if (st < 2 || st > 4) throw fail("当前订单状态不能申请退款");
        if ("1".equals(s(ord, "freeze"))) throw fail("订单已冻结");
        if (type != 0 && type != 1) throw fail("请选择退款类型");
        if (type == 1 && st == 2) throw fail("商品未发货，只能申请仅退款");
        if (!rid.isEmpty()) {
            r = userRefund(u, rid);
            int rs = n(r, "status");
            if (rs != 10 && rs != 12 && rs != 20 && rs != 22 && rs != 25) throw fail("当前退款状态不能修改申请");
        }
        List<JsonObject> items = objs(req, "productList");
        if (items.isEmpty()) throw fail("请选择退款商品");
        double max = 0;
        JsonArray rl = new JsonArray();
        for (JsonObject it : items) {
            JsonObject l = find(ord, "lines", "itemId", s(it, "itemId"));
            if (l == null) throw fail("退款商品不存在");
            int state = refundState(l), nums = n(it, "nums");
            if (state != 0 && state != 3 && !(r != null && rid.equals(s(l, "refundId")))) throw fail(s(l, "title") + " 已在退款中");
            if (nums < 1 || nums > n(l, "nums")) throw fail("退款数量错误");
            max += d(l, "money") * nums / n(l, "nums");
            rl.add(o("itemId", s(l, "itemId"), "nums", nums));
        }
        boolean freight = b(req, "freight") && canFreight(ord, r);
        if (freight) max += d(ord, "transitMoney");
        double money = d(req, "money");
        if (money <= 0) throw fail("请输入退款金额");
        if (money > r2(max) + 0.001) throw fail("退款金额不能超过" + m(max) + "元");
        if (r == null) {
            r = o("id", id("rf"), "serial", "TK" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + seq, "orderId", s(ord, "id"), "userId", s(u, "id"),
                    "applyTime", now(), "history", new JsonArray());
            db.getAsJsonArray("refunds").add(r);
        } else for (JsonObject l : objs(ord, "lines")) if (rid.equals(s(l, "refundId"))) l.addProperty("refundId", "");
        r.addProperty("type", type);
        r.addProperty("receive", b(req, "receive"));
        r.addProperty("reason", reason);
        r.addProperty("money", m(money));
        r.addProperty("memo", s(req, "content"));
        r.addProperty("freight", freight);
        r.add("images", arrOf(req, "imageList"));
        r.add("lines", rl);
        r.addProperty("timeout", "10080");
        for (JsonObject x : objs(r, "lines")) find(ord, "lines", "itemId", s(x, "itemId")).addProperty("refundId", s(r, "id"));
        JsonArray cl = new JsonArray();
        cl.add(o("label", "退款类型", "content", type == 0 ? "仅退款" : "退货退款"));
        cl.add(o("label", "退款金额", "content", m(money) + "元"));
        cl.add(o("label", "退款原因", "content", reason));
        if (!s(req, "content").isEmpty()) cl.add(o("label", "退款说明", "content", s(req, "content")));
        refundStep(r, type == 0 ? 10 : 20, "0", (rid.isEmpty() ? "买家发起了" : "买家修改了") + (type == 0 ? "仅退款申请" : "退货退款申请"), cl, arrOf(req, "imageList"));
        return ok();
    }

    private void refundStep(JsonObject r, int status, String mine, String text, JsonArray content, JsonArray images) {
        r.addProperty("status", status);
        r.addProperty("time", now());
        r.remove("content");
        arr(r, "history").add(o("mine", mine, "status", text, "time", now(), "contentList", content, "imageList", images));
    }

    // ---------------------------------------------------------------- domain helpers

    private static boolean mine(JsonObject x, JsonObject u) { return s(x, "userId").equals(s(u, "id")); }

    private JsonObject user() {
        for (String t : new String[]{bearer, s(req, "userKey")})
            if (!t.isEmpty()) { JsonObject u = find(db, "users", "token", t); if (u != null) return u; }
        return null;
    }

    private JsonObject me() {
        JsonObject u = user();
        if (u == null) throw new Fail(-99, "登录已失效，请重新登录");
        return u;
    }

    private JsonObject userByName(String name) {
        for (JsonObject u : objs(db, "users")) if (!name.isEmpty() && (name.equals(s(u, "userName")) || name.equals(s(u, "mobile")))) return u;
        return null;
    }

    private JsonObject loginReply(JsonObject u) {
        if (s(u, "token").isEmpty()) u.addProperty("token", token());
        return o("userName", s(u, "userName"), "nickname", s(u, "nickname"), "image", s(u, "image"), "mobile", s(u, "mobile"),
                "token", s(u, "token"), "tokenRong", "rong-token:" + s(u, "userName"));
    }

    private String token() {
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder("T");
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private void checkSms(String mobile, String code) {
        if (code.isEmpty() || !code.equals(sms.get(mobile))) throw fail("验证码错误");
    }

    /** given == md5^rounds(h), hex of either case (the app's md5 helper is unknown). */
    private static boolean hashOk(String given, String h, int rounds) {
        for (boolean up : new boolean[]{false, true}) {
            String x = up ? h.toUpperCase() : h.toLowerCase();
            for (int i = 0; i < rounds; i++) x = up ? md5(x).toUpperCase() : md5(x);
            if (!given.isEmpty() && x.equalsIgnoreCase(given)) return true;
        }
        return false;
    }

    private JsonObject product(String id) {
        JsonObject p = find(db, "products", id);
        if (p == null) throw fail("商品不存在");
        return p;
    }

    private JsonObject seller(String id) {
        JsonObject s = find(db, "sellers", id);
        if (s == null) throw fail("店铺不存在");
        return s;
    }

    private JsonObject region(String id) {
        JsonObject r = regions.get(id);
        if (r == null) throw fail("地区不存在");
        return r;
    }

    private JsonObject userOrder(JsonObject u, String id) {
        JsonObject o = find(db, "orders", id);
        if (o == null || !mine(o, u) || b(o, "deleted")) throw fail("订单不存在");
        return o;
    }

    private JsonObject stage(int status, String msg) {
        JsonObject o = userOrder(me(), need("orderId"));
        if (n(o, "status") != status || "1".equals(s(o, "freeze"))) throw fail(msg);
        return o;
    }

    private JsonObject userRefund(JsonObject u, String id) {
        JsonObject r = find(db, "refunds", id);
        if (r == null || !mine(r, u)) throw fail("退款申请不存在");
        return r;
    }

    private JsonObject userAddr(JsonObject u, String id) {
        JsonObject a = find(db, "addresses", id);
        if (a == null || !mine(a, u)) throw fail("收货地址不存在");
        return a;
    }

    private JsonObject cartLine(JsonObject u, String itemId) {
        JsonObject l = find(db, "cart", "itemId", itemId);
        if (l == null || !mine(l, u)) throw fail("购物车中没有该商品，请刷新");
        return l;
    }

    /** Adds (or with replace sets) the quantity of a SKU in the user's cart, capped by stock; returns the new quantity. */
    private int addCart(JsonObject u, JsonObject k, int nums, boolean replace) {
        JsonObject line = null;
        for (JsonObject l : objs(db, "cart")) if (mine(l, u) && s(l, "skuId").equals(s(k, "id"))) line = l;
        int v = Math.min(n(k, "stock"), (replace || line == null ? 0 : n(line, "nums")) + nums);
        if (v <= 0) { if (line != null) db.getAsJsonArray("cart").remove(line); return 0; }
        if (line == null) db.getAsJsonArray("cart").add(line = o("itemId", id("i"), "userId", s(u, "id"), "skuId", s(k, "id")));
        line.addProperty("nums", v);
        return v;
    }

    private JsonArray coupons(JsonObject sel, JsonObject u) {
        JsonArray list = new JsonArray();
        for (JsonObject c : objs(sel, "favourList")) {
            JsonObject x = c.deepCopy();
            x.addProperty("status", u != null && strs(u, "coupons").contains(s(c, "id")));
            list.add(x);
        }
        return list;
    }

    private List<JsonObject> onSale() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : objs(db, "products")) if (b(p, "status")) list.add(p);
        return list;
    }

    private static List<JsonObject> sorted(List<JsonObject> list, String key, boolean desc) {
        List<JsonObject> r = new ArrayList<>(list);
        r.sort(Comparator.comparingDouble(p -> desc ? -d(p, key) : d(p, key)));
        return r;
    }

    private JsonObject item(JsonObject p) { return o("id", s(p, "id"), "title", s(p, "title"), "image", img(p), "price", price(p)); }

    private boolean inCat(JsonObject p, String cat) {
        if (cat.isEmpty() || cat.equals("0") || cat.equals(s(p, "categoryId"))) return true;
        JsonObject top = find(db, "categories", cat);
        return top != null && find(top, "children", s(p, "categoryId")) != null;
    }

    private boolean hasKey(JsonObject p, String kw) {
        return kw.isEmpty() || s(p, "title").contains(kw) || s(find(db, "sellers", s(p, "sellerId")), "name").contains(kw);
    }

    private static String img(JsonObject p) { return p.getAsJsonArray("images").get(0).getAsString(); }

    private static String city(JsonObject p) { String a = s(p, "sendAddr"); return a.substring(a.indexOf('-') + 1); }

    private double price(JsonObject p) { return d(objs(p, "priceList").get(0), "price"); }

    private static int minNums(JsonObject p) {
        int min = Integer.MAX_VALUE;
        for (JsonObject pr : objs(p, "priceList")) if (n(pr, "minNums") > 0) min = Math.min(min, n(pr, "minNums"));
        return min == Integer.MAX_VALUE ? 1 : min;
    }

    private static double tierPrice(JsonObject p, int qty) {
        List<JsonObject> tiers = objs(p, "priceList");
        for (JsonObject t : tiers) if (qty >= n(t, "minNums") && (n(t, "maxNums") <= 0 || qty <= n(t, "maxNums"))) return d(t, "price");
        return d(tiers.get(qty < n(tiers.get(0), "minNums") ? 0 : tiers.size() - 1), "price");
    }

    private static JsonArray labels(JsonObject p) {
        JsonArray a = new JsonArray();
        for (JsonObject f : objs(p, "favourList")) a.add(s(f, "name"));
        return a;
    }

    private static JsonArray titles(JsonObject p) {
        JsonArray a = new JsonArray();
        for (JsonObject f : objs(p, "favourList")) a.add(o("title", s(f, "name")));
        return a;
    }

    private static boolean skuOk(JsonObject k) { return !k.has("status") || b(k, "status"); }

    private boolean active(JsonObject x) { return now() >= lg(x, "timeBegin") && (lg(x, "timeEnd") == 0 || now() <= lg(x, "timeEnd")); }

    private static double fee(JsonObject t, int pieces) { return pieces <= 0 ? 0 : d(t, "first") + d(t, "add") * (pieces - 1); }

    private static boolean switchOn(JsonObject u, JsonObject sw) {
        JsonObject m = u.getAsJsonObject("switches");
        return m != null && m.has(s(sw, "id")) ? b(m, s(sw, "id")) : b(sw, "on");
    }

    /** Colours in order, each with its sizes (the app needs the rows grouped by colour). */
    private static JsonArray attribList(JsonObject p) {
        Map<String, JsonArray> byColor = new LinkedHashMap<>();
        for (JsonObject k : objs(p, "skus"))
            byColor.computeIfAbsent(s(k, "color"), c -> new JsonArray()).add(o("id", s(k, "id"), "size", s(k, "size"), "nums", String.valueOf(skuOk(k) ? n(k, "stock") : 0)));
        JsonArray a = new JsonArray();
        for (Map.Entry<String, JsonArray> e : byColor.entrySet()) a.add(o("color", e.getKey(), "sizeList", e.getValue()));
        return a;
    }

    /** 0 none, 1 in progress, 2 refunded, 3 refund closed. */
    private int refundState(JsonObject line) {
        JsonObject r = find(db, "refunds", s(line, "refundId"));
        if (r == null) return 0;
        int st = n(r, "status");
        return st == -1 ? 3 : st == 11 || st == 24 ? 2 : 1;
    }

    private static boolean final_(int refundStatus) { return refundStatus == -1 || refundStatus == 11 || refundStatus == 24; }

    private int refunded(JsonObject ord) {
        int c = 0;
        for (JsonObject r : objs(db, "refunds"))
            if (s(r, "orderId").equals(s(ord, "id")) && (n(r, "status") == 11 || n(r, "status") == 24)) for (JsonObject rl : objs(r, "lines")) c += n(rl, "nums");
        return c;
    }

    /** Freight is refundable while the order has freight and no other live refund has taken it. */
    private boolean canFreight(JsonObject ord, JsonObject except) {
        if (d(ord, "transitMoney") <= 0) return false;
        for (JsonObject r : objs(db, "refunds"))
            if (r != except && s(r, "orderId").equals(s(ord, "id")) && b(r, "freight") && n(r, "status") != -1) return false;
        return true;
    }

    private JsonObject lineOut(JsonObject l) {
        JsonObject k = skus.get(s(l, "skuId")), p = product(s(l, "productId"));
        return o("id", s(l, "productId"), "itemId", s(l, "itemId"), "title", s(l, "title"), "image", s(l, "image"), "price", s(l, "price"),
                "attribVal", s(l, "attribVal"), "nums", n(l, "nums"), "money", d(l, "money"), "moneyAll", m(d(l, "money")), "refund", refundState(l),
                "refundId", s(l, "refundId"), "favour", s(l, "favour"), "cancel", b(l, "cancel"), "goodsNo", s(p, "codeString"), "attribId", s(k, "id"),
                "status", b(p, "status"), "numsAll", n(k, "stock"), "statusAttrib", skuOk(k));
    }

    private JsonObject transit(String unit, String no, List<JsonObject> events) {
        events.sort(Comparator.comparingLong(e -> -lg(e, "time")));
        JsonObject rd = o("data", ja(events));
        if (!unit.isEmpty()) { rd.addProperty("transitUnit", unit); rd.addProperty("transitNo", no); }
        return rd;
    }

    private List<JsonObject> regionPath(String id) {
        List<JsonObject> path = new ArrayList<>();
        for (JsonObject r = regions.get(id); r != null; r = regions.get(s(r, "_up"))) path.add(0, r);
        return path;
    }

    private static String regionName(List<JsonObject> path, String sep) {
        StringBuilder sb = new StringBuilder();
        for (JsonObject r : path) sb.append(sb.length() > 0 ? sep : "").append(s(r, "name"));
        return sb.toString();
    }

    private String addrText(JsonObject a) { return regionName(regionPath(s(a, "regionId")), "") + " " + s(a, "street"); }

    private static JsonArray idNames(List<JsonObject> list, String countKey) {
        JsonArray a = new JsonArray();
        for (JsonObject x : list) {
            JsonObject y = o("id", s(x, "id"), "name", s(x, "name"));
            if (countKey != null) y.addProperty("nums", objs(x, countKey).size());
            a.add(y);
        }
        return a;
    }

    private interface Out { JsonObject of(JsonObject x); }

    private JsonObject page(List<JsonObject> all, String key, Out out) {
        int idx = Math.max(1, n(req, "pageIndex")), size = n(req, "pageSize") > 0 ? n(req, "pageSize") : 10;
        int from = Math.min(all.size(), (idx - 1) * size), to = Math.min(all.size(), from + size);
        JsonArray a = new JsonArray();
        for (JsonObject x : all.subList(from, to)) a.add(out == null ? x : out.of(x));
        return o("dataCount", all.size(), key, a);
    }

    // ---------------------------------------------------------------- JSON & small helpers

    private String need(String k) {
        String v = s(req, k).trim();
        if (v.isEmpty()) throw fail("缺少参数：" + k);
        return v;
    }

    private static JsonObject ok() { return new JsonObject(); }

    private static Fail fail(String msg) { return new Fail(-1, msg); }

    private String id(String prefix) { return prefix + (++seq); }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static String fmt(long sec) { return sec <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(sec * 1000)); }

    private static double r2(double v) { return Math.round(v * 100) / 100.0; }

    private static String m(double v) { return String.format(Locale.US, "%.2f", v); }

    private static String enc(String v) {
        try { return URLEncoder.encode(v, "UTF-8"); } catch (Exception e) { return v; }
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static JsonObject o(Object... kv) {
        JsonObject r = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            r.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v == null ? JsonNull.INSTANCE : new JsonPrimitive(v.toString()));
        }
        return r;
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double d(JsonObject o, String k) {
        try { return Double.parseDouble(s(o, k).trim()); } catch (NumberFormatException e) { return 0; }
    }

    static int n(JsonObject o, String k) { return (int) d(o, k); }

    static long lg(JsonObject o, String k) { return (long) d(o, k); }

    static boolean b(JsonObject o, String k) { String v = s(o, k); return v.equals("true") || v.equals("1"); }

    /** The array under k (also when sent as a string holding JSON), or an empty one. */
    static JsonArray arrOf(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e != null && e.isJsonPrimitive()) { try { e = JsonParser.parseString(e.getAsString()); } catch (RuntimeException x) { e = null; } }
        return e != null && e.isJsonArray() ? e.getAsJsonArray().deepCopy() : new JsonArray();
    }

    static List<JsonObject> objs(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        JsonArray a = e != null && e.isJsonArray() ? e.getAsJsonArray() : arrOf(o, k);
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement x : a) if (x.isJsonObject()) r.add(x.getAsJsonObject());
        return r;
    }

    static List<String> strs(JsonObject o, String k) {
        List<String> r = new ArrayList<>();
        for (JsonElement x : arrOf(o, k)) if (x.isJsonPrimitive()) r.add(x.getAsString());
        return r;
    }

    static JsonArray arr(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonArray()) o.add(k, new JsonArray());
        return o.getAsJsonArray(k);
    }

    static JsonObject obj(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonObject()) o.add(k, new JsonObject());
        return o.getAsJsonObject(k);
    }

    static JsonArray ja(Iterable<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject x : list) a.add(x.deepCopy());
        return a;
    }

    static JsonObject find(JsonObject o, String k, String id) { return find(o, k, "id", id); }

    static JsonObject find(JsonObject o, String k, String key, String val) {
        for (JsonObject x : objs(o, k)) if (!val.isEmpty() && val.equals(s(x, key))) return x;
        return null;
    }
}
