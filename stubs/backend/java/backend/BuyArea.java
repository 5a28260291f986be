// Stand-in for the app's backend, the purchase path (goBuy, Qcodepay, PurchaseDialog):
// - funcid 5 /v2/bookdata/bookdetail (bookid): data/books/<bookid>/buy.json as
//   [onsale, list price, sale price (cents), detail HTML, purchase lines joined by CRLF], plus
//   [amount, pay time, valid date] of this user's paid trade of the book, if any;
// - funcid 6 /v2/WXpay/wxreqpay and 10 /v2/ALIpay/alireqpay (marketid, bookid, saleprice,
//   deviceid): a new trade (kept under kind "trade"); WeChat [0, "success", tradeno, {pay request
//   from data/buy.json "wxpay"}], Alipay [tradeno, order string];
// - funcids 47/48 /v2/WXpay/getpaycode, /v2/ALIpay/getpaycode (bookid, marketid, saleprice,
//   deviceid): a new trade; [0, "success", tradeno, QR text];
// - funcid 7 /v2/userdata/getpays: the user's orders, data/buy.json "orders" and the user's trades
//   that a test marked paid: [name, grade, cover file, tradeno, pay date, valid date, userid, bookid,
//   pay type, bookid, cover URL];
// - funcid 95 /v2/WXpay/loginqcode (deviceid): [WeChat appid, timestamp, signature] for the WeChat
//   QR login (noncestr = the device id); the WeChat sign-in service itself is not rebuilt;
// - funcid 96 /v2/WXpay/findpay (code): [state, bookid, tradeno]; no WeChat account is known here,
//   so the state is the unpaid one of data/pay.json.
// Trades are unpaid unless a test called BackendServer.markPaid(tradeno) (PayArea answers the
// queries); nothing here activates a book.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class BuyArea {
    private static final AtomicInteger SEQ = new AtomicInteger();

    private BuyArea() {}

    static void register(BackendServer s) {
        s.on("/v2/bookdata/bookdetail", r -> {
            String bookid = r.param("bookid");
            s.book(bookid);
            JsonObject buy = s.data("books/" + bookid + "/buy.json").getAsJsonObject();
            JsonArray out = new JsonArray();
            out.add(buy.get("onsale"));
            out.add(buy.get("listprice"));
            out.add(buy.get("saleprice"));
            out.add(buy.get("detail"));
            StringBuilder lines = new StringBuilder();
            for (JsonElement l : buy.getAsJsonArray("lines")) lines.append(l.getAsString()).append("\r\n");
            out.add(lines.toString());
            for (JsonObject t : s.kept("trade"))
                if (s.isPaid(t.get("tradeno").getAsString()) && t.get("userid").getAsString().equals(r.param("userid"))
                        && t.get("bookid").getAsString().equals(bookid)) {
                    out.add(t.get("saleprice").getAsInt());
                    out.add(t.get("time").getAsString());
                    out.add(t.get("valid").getAsString());
                    break;
                }
            return out;
        });
        s.on("/v2/WXpay/wxreqpay", r -> {
            String tradeno = trade(s, r, "WX", 0);
            JsonObject wx = s.data("buy.json").getAsJsonObject().getAsJsonObject("wxpay");
            JsonObject req = new JsonObject();
            req.addProperty("return_code", "SUCCESS");
            req.addProperty("result_code", "SUCCESS");
            req.add("appid", wx.get("appid"));
            req.add("partnerid", wx.get("partnerid"));
            req.add("package", wx.get("package"));
            req.addProperty("prepayid", "wx" + tradeno);
            req.addProperty("noncestr", tradeno);
            req.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            req.addProperty("sign", BackendServer.sign(java.util.Map.of("prepayid", "wx" + tradeno, "noncestr", tradeno)));
            JsonArray out = new JsonArray();
            out.add(0);
            out.add("success");
            out.add(tradeno);
            out.add(req);
            return out;
        });
        s.on("/v2/ALIpay/alireqpay", r -> {
            String tradeno = trade(s, r, "ALI", 1);
            JsonObject ali = s.data("buy.json").getAsJsonObject().getAsJsonObject("alipay");
            String order = "app_id=" + ali.get("app_id").getAsString() + "&method=" + ali.get("method").getAsString()
                    + "&charset=utf-8&notify_url=" + ali.get("notify_url").getAsString()
                    + "&out_trade_no=" + tradeno + "&total_amount=" + r.param("saleprice");
            JsonArray out = new JsonArray();
            out.add(tradeno);
            out.add(order + "&sign=" + BackendServer.sign(java.util.Map.of("order", order)));
            return out;
        });
        for (String channel : new String[] {"WXpay", "ALIpay"}) {
            s.on("/v2/" + channel + "/getpaycode", r -> {
                String tradeno = trade(s, r, channel.equals("WXpay") ? "WXQR" : "ALIQR", channel.equals("WXpay") ? 2 : 3);
                JsonArray out = new JsonArray();
                out.add(0);
                out.add("success");
                out.add(tradeno);
                out.add(s.data("buy.json").getAsJsonObject().getAsJsonObject("paycode").get(channel).getAsString() + tradeno);
                return out;
            });
        }
        s.on("/v2/userdata/getpays", r -> {
            String user = r.param("userid");
            JsonArray out = new JsonArray();
            for (JsonElement e : s.data("buy.json").getAsJsonObject().getAsJsonArray("orders")) {
                JsonObject o = e.getAsJsonObject();
                if (o.get("userid").getAsString().equals(user))
                    out.add(order(s, o.get("bookid").getAsString(), o.get("tradeno").getAsString(), o.get("paydate").getAsString(),
                            o.get("validdate").getAsString(), user, o.get("paytype").getAsInt()));
            }
            for (JsonObject t : s.kept("trade"))
                if (t.get("userid").getAsString().equals(user) && s.isPaid(t.get("tradeno").getAsString()))
                    out.add(order(s, t.get("bookid").getAsString(), t.get("tradeno").getAsString(), t.get("time").getAsString(),
                            t.get("valid").getAsString(), user, t.get("paytype").getAsInt()));
            return out;
        });
        s.on("/v2/WXpay/loginqcode", r -> {
            JsonObject login = s.data("buy.json").getAsJsonObject().getAsJsonObject("wxlogin");
            String appid = login.get("appid").getAsString();
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String text = "appid=" + appid + "&noncestr=" + r.param("deviceid") + "&sdk_ticket="
                    + login.get("sdk_ticket").getAsString() + "&timestamp=" + timestamp;
            JsonArray out = new JsonArray();
            out.add(appid);
            out.add(timestamp);
            out.add(sha1(text));
            return out;
        });
        s.on("/v2/WXpay/findpay", r -> {
            r.param("code");
            JsonArray out = new JsonArray();
            out.add(s.data("pay.json").getAsJsonObject().getAsJsonObject("WXpay").get("unpaid"));
            out.add(0);
            out.add("");
            return out;
        });
    }

    /** Creates and keeps an unpaid trade of the request's user, book and price; returns its number. */
    static String trade(BackendServer s, Request r, String prefix, int paytype) throws ApiError {
        String bookid = r.param("bookid");
        s.book(bookid);
        r.param("marketid");
        int price;
        try {
            price = Integer.parseInt(r.param("saleprice"));
        } catch (NumberFormatException e) {
            throw new ApiError(ApiError.BAD_REQUEST, "bad saleprice");
        }
        Date now = new Date();
        Calendar valid = Calendar.getInstance();
        valid.setTime(now);
        valid.add(Calendar.YEAR, 1);
        String tradeno = prefix + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(now) + SEQ.incrementAndGet();
        JsonObject t = new JsonObject();
        t.addProperty("tradeno", tradeno);
        t.addProperty("paytype", paytype);
        t.addProperty("userid", r.param("userid"));
        t.addProperty("bookid", bookid);
        t.addProperty("saleprice", price);
        t.addProperty("deviceid", r.param("deviceid"));
        t.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(now));
        t.addProperty("valid", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(valid.getTime()));
        s.kept("trade").add(t);
        return tradeno;
    }

    static JsonArray order(BackendServer s, String bookid, String tradeno, String paydate, String validdate, String user, int paytype) throws ApiError {
        JsonObject book = s.book(bookid);
        JsonArray row = new JsonArray();
        row.add(book.get("bookname"));
        row.add(book.get("gradesem"));
        row.add(book.get("photo"));
        row.add(tradeno);
        row.add(paydate);
        row.add(validdate);
        row.add(Integer.parseInt(user));
        row.add(Integer.parseInt(bookid));
        row.add(paytype);
        row.add(Integer.parseInt(bookid));
        row.add(s.data("buy.json").getAsJsonObject().get("coverurl").getAsString() + book.get("photo").getAsString());
        return row;
    }

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
