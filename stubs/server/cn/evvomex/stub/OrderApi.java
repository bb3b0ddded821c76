/*
 * Stand-in back end: service and training orders, favourite providers, gold and wallet payments, payment
 * charges, and the SOAP SMS service (see StubServer). Products, orders and favourites are seeded from
 * orders.json; a user's gold, wallet, pay password and gold package are in users.json.
 */
package cn.evvomex.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OrderApi {

    /** The kind of favourite the provider list asks for. */
    static final String PROVIDER = "ZhengHe.AnHuiChungYe.Domains.Sys.Authentication";

    private final StubServer server;
    private final List<Map<String, String>> data = StubServer.seed("orders.json");
    /** Orders, favourites, payment charges and red packets paid, as stored. */
    public final List<Map<String, String>> orders = of("order");
    public final List<Map<String, String>> favourites = of("favourite");
    public final List<Map<String, String>> charges = new ArrayList<>();
    public final List<Map<String, String>> redbags = new ArrayList<>();
    /** The text messages the SMS service was asked to send. */
    public final List<Map<String, String>> sms = new ArrayList<>();

    OrderApi(StubServer server) {
        this.server = server;
        for (Map<String, String> row : favourites) {
            row.putIfAbsent("type", PROVIDER);
        }
        server.route("GetFavoriteNewsList", this::favouriteList);
        server.route("DeleteMyFavourite", this::deleteFavourite);
        server.route("FetchFCHOrder", this::order);
        server.route("FetchCYQYEMode", this::gold);
        server.route("PayTicket", this::payTicket);
        server.route("GetMoneyCharge", this::moneyCharge);
        server.route("GetPayCharge", this::payCharge);
        server.route("GetCharge", this::charge);
        server.route("FetchMyMoney", this::myMoney);
        server.route("SendMsgWebService.asmx", this::sendSms);
    }

    private List<Map<String, String>> of(String kind) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : data) {
            if (kind.equals(row.get("kind"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private Map<String, String> find(List<Map<String, String>> rows, String key, String value) {
        for (Map<String, String> row : rows) {
            if (value.equals(row.get(key))) {
                return row;
            }
        }
        return null;
    }

    private Map<String, String> user(StubServer.Request request) {
        return server.users.bySession(request.get("sessionid"));
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static BigDecimal number(String text) {
        return new BigDecimal(text == null || text.isEmpty() ? "0" : text);
    }

    private Object favouriteList(StubServer.Request request) {
        Map<String, String> user = user(request);
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> row : favourites) {
            if (user != null && row.get("userid").equals(user.get("userid")) && row.get("type").equals(request.get("type"))) {
                found.add(row);
            }
        }
        return request.rows(found);
    }

    private Object deleteFavourite(StubServer.Request request) {
        Map<String, String> user = user(request);
        if (user == null) {
            return StubServer.ret("请先登录");
        }
        boolean all = "yes".equals(request.get("all"));
        int before = favourites.size();
        favourites.removeIf(row -> row.get("userid").equals(user.get("userid")) && row.get("type").equals(request.get("type"))
                && (all || row.get("m_szRelId").equals(request.get("relid"))));
        return StubServer.ret(favourites.size() < before ? "ok" : "收藏不存在");
    }

    /**
     * An order of a service ("FwService") or course ("PxCourse"): Status "1" when placed (free ones are paid at once),
     * "2" when the user has this product unpaid already, "3" when the course was bought already, "0" otherwise.
     */
    private Object order(StubServer.Request request) {
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("Status", "0");
        reply.put("OrderNumber", "");
        reply.put("OrderId", "");
        Map<String, String> user = user(request);
        String kind = request.get("kind");
        Map<String, String> product = find(of("FwService".equals(kind) ? "service" : "course"), "uid", request.get("productid"));
        if (user == null) {
            reply.put("Info", "请先登录");
            return reply;
        }
        if (product == null || !("FwService".equals(kind) || "PxCourse".equals(kind))) {
            reply.put("Info", "该商品不存在或已下架");
            return reply;
        }
        for (Map<String, String> order : orders) {
            if (order.get("userid").equals(user.get("userid")) && order.get("productid").equals(product.get("uid"))
                    && ("unpaid".equals(order.get("status")) || "PxCourse".equals(kind))) {
                boolean unpaid = "unpaid".equals(order.get("status"));
                reply.put("Status", unpaid ? "2" : "3");
                reply.put("OrderNumber", order.get("orderno"));
                reply.put("OrderId", order.get("orderid"));
                reply.put("Info", unpaid ? "您有该商品的订单尚未支付，请先支付" : "您已购买该课程");
                return reply;
            }
        }
        int count = Math.max(1, request.getInt("count"));
        BigDecimal amount = number(product.get("price")).multiply(BigDecimal.valueOf(count));
        String id = String.valueOf(orders.size() + 1);
        Map<String, String> order = new LinkedHashMap<>();
        order.put("kind", "order");
        order.put("orderid", id);
        order.put("orderno", ("FwService".equals(kind) ? "FW" : "PX") + String.format("%04d", orders.size() + 1));
        order.put("userid", user.get("userid"));
        order.put("productid", product.get("uid"));
        order.put("product", kind);
        order.put("count", String.valueOf(count));
        order.put("amount", amount.toPlainString());
        order.put("mode", "无优惠".equals(request.get("mode")) ? "" : request.get("mode"));
        order.put("message", request.get("message"));
        order.put("status", amount.signum() == 0 ? "paid" : "unpaid");
        orders.add(order);
        reply.put("Status", "1");
        reply.put("OrderNumber", order.get("orderno"));
        reply.put("OrderId", id);
        reply.put("Info", "");
        return reply;
    }

    /** The user's gold and gold package. */
    private Object gold(StubServer.Request request) {
        Map<String, String> user = user(request);
        if (user == null) {
            return StubServer.ret("请先登录");
        }
        Map<String, String> quarter = find(of("quarter"), "quarterid", user.get("quarterid"));
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("CyqMainQuarterName", quarter == null ? "" : quarter.get("name"));
        reply.put("CyqMainName", quarter == null ? "" : quarter.get("cyqname"));
        reply.put("Money", number(user.get("gold")));
        return reply;
    }

    /** Pays an unpaid order of the user with gold; the pay password comes as its MD5. */
    private Object payTicket(StubServer.Request request) throws Exception {
        Map<String, String> user = user(request);
        Map<String, String> order = find(orders, "orderno", request.get("orderno"));
        if (user == null) {
            return StubServer.ret("请先登录");
        }
        if (order == null || !order.get("userid").equals(user.get("userid")) || !"unpaid".equals(order.get("status"))) {
            return StubServer.ret("订单不存在或已支付");
        }
        if (user.get("paypassword").isEmpty() || !md5(user.get("paypassword")).equals(request.get("paypassword"))) {
            return StubServer.ret("支付密码错误");
        }
        BigDecimal gold = number(user.get("gold")).subtract(number(order.get("amount")));
        if (gold.signum() < 0) {
            return StubServer.ret("创业金币余额不足");
        }
        user.put("gold", gold.toPlainString());
        order.put("status", "paid");
        order.put("quarterid", request.get("quarterid"));
        return StubServer.ret("ok");
    }

    /** A payment charge for a channel; the payment service answers the app itself. */
    private Map<String, Object> newCharge(String orderNo, long cents, String channel) {
        Map<String, Object> charge = new LinkedHashMap<>();
        charge.put("id", "ch_" + (charges.size() + 1));
        charge.put("object", "charge");
        charge.put("order_no", orderNo);
        charge.put("amount", String.valueOf(cents));
        charge.put("channel", channel);
        charge.put("paid", "false");
        Map<String, String> stored = new LinkedHashMap<>();
        charge.forEach((key, value) -> stored.put(key, String.valueOf(value)));
        charges.add(stored);
        return charge;
    }

    /** Charge for an unpaid order: channel type "21" WeChat, "32" Alipay, "" bank card. */
    private Object moneyCharge(StubServer.Request request) {
        Map<String, String> order = find(orders, "orderno", request.get("orderno"));
        if (order == null || !"unpaid".equals(order.get("status"))) {
            return StubServer.ret("订单不存在或已支付");
        }
        String type = request.get("channeltype");
        String channel = "21".equals(type) ? "wx" : "32".equals(type) ? "alipay" : "upacp";
        return newCharge(order.get("orderno"), number(order.get("amount")).movePointRight(2).longValue(), channel);
    }

    /** A red packet paid from the wallet (amount in cents, the pay password as its MD5); the back end then sends it (ImApi.redbag). */
    private Object payCharge(StubServer.Request request) throws Exception {
        Map<String, String> user = user(request);
        if (user == null) {
            return StubServer.ret("请先登录");
        }
        String pay = user.getOrDefault("paypassword", "");
        if (pay.isEmpty() || !md5(pay).equals(request.get("paypassword"))) {
            return StubServer.ret("支付密码错误");
        }
        BigDecimal amount = BigDecimal.valueOf(request.getLong("amount"), 2);
        BigDecimal money = number(user.get("money")).subtract(amount);
        if (!"remainder".equals(request.get("channel")) || amount.signum() <= 0 || money.signum() < 0) {
            return StubServer.ret("余额不足");
        }
        user.put("money", money.toPlainString());
        Map<String, String> redbag = new LinkedHashMap<>(request.params);
        redbag.remove("sessionid");
        redbag.put("userid", user.get("userid"));
        redbags.add(redbag);
        redbag.put("redid", String.valueOf(redbags.size()));
        server.im.redbag(redbag);
        return StubServer.ret("ok");
    }

    /** Charge for a red packet paid through a channel. */
    private Object charge(StubServer.Request request) {
        if (user(request) == null) {
            return StubServer.ret("请先登录");
        }
        return newCharge(request.get("orderno"), request.getLong("amount"), request.get("channel"));
    }

    private Object myMoney(StubServer.Request request) {
        Map<String, String> user = user(request);
        List<Map<String, Object>> reply = new ArrayList<>();
        if (user != null) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("sum", number(user.get("money")));
            reply.add(row);
        }
        return reply;
    }

    /** The SOAP 1.2 SMS service: Send(jsonString) keeps the message and answers "success". */
    private Object sendSms(StubServer.Request request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request.body));
        Element send = (Element) document.getElementsByTagNameNS("http://tempuri.org/", "Send").item(0);
        if (send == null) {
            return soap("<v:Fault><v:Code><v:Value>v:Sender</v:Value></v:Code><v:Reason><v:Text>no such method</v:Text>"
                    + "</v:Reason></v:Fault>");
        }
        String json = send.getElementsByTagNameNS("http://tempuri.org/", "jsonString").item(0).getTextContent();
        JsonObject message = JsonParser.parseString(json).getAsJsonObject();
        String phone = message.get("ReceivePhoneNumber").getAsString();
        String result = "fail: bad number";
        if (phone.matches("1[3-9]\\d{9}")) {
            Map<String, String> kept = new LinkedHashMap<>();
            kept.put("phone", phone);
            kept.put("content", message.get("Content").getAsString());
            kept.put("senduserid", message.get("SendUserId").getAsString());
            sms.add(kept);
            result = "success";
        }
        return soap("<SendResponse xmlns=\"http://tempuri.org/\"><SendResult>" + result + "</SendResult></SendResponse>");
    }

    private static byte[] soap(String body) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<v:Body>" + body + "</v:Body></v:Envelope>").getBytes(StandardCharsets.UTF_8);
    }
}
