// Stand-in for the app's backend, the WeChat/Alipay trade queries: /v2/WXpay/querypay and
// /v2/ALIpay/querypay (params marketid, tradeno, bookid). Payload [state, tradeno]; the states come
// from data/pay.json. A trade is unpaid unless a test called BackendServer.markPaid(tradeno);
// nothing here activates a book.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class PayArea {
    private PayArea() {}

    static void register(BackendServer s) {
        for (String channel : new String[] {"WXpay", "ALIpay"}) {
            s.on("/v2/" + channel + "/querypay", r -> {
                r.param("marketid");
                r.param("bookid");
                String tradeno = r.param("tradeno");
                JsonObject states = s.data("pay.json").getAsJsonObject().getAsJsonObject(channel);
                JsonArray out = new JsonArray();
                out.add(states.get(s.isPaid(tradeno) ? "paid" : "unpaid"));
                out.add(tradeno);
                return out;
            });
        }
    }
}
