// Stand-in for the app's backend, area "game" (word games), from data/books/<bookid>/games.json:
//   121 /v2/game/gamepara (no params): [[ContinueStartSecond, ContinueDecRate, ContinueStartCross,
//       ContinueDecCross, ContinueShowRate, ContinueDecLetter]] (data/gamepara.json "para").
//   122 /v2/game/gameunit (marketid, bookid, gametype): the continuous-mode summary row
//       [usertype, 0, "闯关", average rate, levels passed], then one row per unit
//       [usertype (1 free unit, 0 locked: the stand-in never activates a book), unitid, unitname,
//       rate (hundredths of a percent), time (s)]; rate and time are the user's last result for
//       that unit and game type (124), 0 without one.
//   123 /v2/game/gamelink (bookid, unitid, index): rows [word, meaning] of the unit; unitid 0
//       (continuous mode) takes the unit at index, cycling through the units.
//   124 /v2/game/gamelinkfinish (bookid, unitid, times, rate, gametype): kept as "gamefinish"
//       ({userid, bookid, unitid, times, rate, gametype}); payload [].
//   125 /v2/game/gamecross (bookid, unitid, index, type): the unit's "cross" puzzle, flat
//       [id, unitid, shape, word1, meaning1, cross1a-c, word2, meaning2, cross2a-b, -, word3,
//       meaning3, cross3a, -, -, word4, meaning4, cross4a-c, word5, meaning5, cross5a-b, -,
//       word6, meaning6, cross6a] (crossings are 1-based letter positions).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

public final class GameArea {
    private GameArea() {}

    static void register(BackendServer s) {
        s.on("/v2/game/gamepara", r -> {
            JsonArray out = new JsonArray();
            out.add(s.data("gamepara.json").getAsJsonObject().getAsJsonArray("para"));
            return out;
        });
        s.on("/v2/game/gameunit", r -> {
            r.param("marketid");
            String bookid = r.param("bookid"), gametype = r.param("gametype"), userid = r.params.get("userid");
            JsonArray out = new JsonArray();
            JsonObject sum = null;
            int levels = 0, rates = 0, count = 0;
            for (JsonObject k : results(s, userid, bookid, "0", gametype)) {
                levels = Math.max(levels, k.get("times").getAsInt());
                rates += k.get("rate").getAsInt();
                count++;
            }
            out.add(row(0, 0, "闯关", count == 0 ? 0 : rates / count, levels));
            for (JsonElement e : games(s, bookid).getAsJsonArray("units")) {
                JsonObject u = e.getAsJsonObject();
                List<JsonObject> done = results(s, userid, bookid, u.get("unitid").getAsString(), gametype);
                JsonObject last = done.isEmpty() ? null : done.get(done.size() - 1);
                out.add(row(u.get("free").getAsBoolean() ? 1 : 0, u.get("unitid").getAsInt(), u.get("unitname").getAsString(),
                        last == null ? 0 : last.get("rate").getAsInt(), last == null ? 0 : last.get("times").getAsInt()));
            }
            return out;
        });
        s.on("/v2/game/gamelink", r -> unit(s, r).getAsJsonArray("words"));
        s.on("/v2/game/gamelinkfinish", r -> {
            JsonObject k = new JsonObject();
            k.addProperty("userid", r.params.get("userid"));
            for (String p : new String[]{"bookid", "unitid", "times", "rate", "gametype"})
                k.addProperty(p, r.param(p));
            s.kept("gamefinish").add(k);
            return new JsonArray();
        });
        s.on("/v2/game/gamecross", r -> {
            r.param("type");
            return unit(s, r).getAsJsonArray("cross");
        });
    }

    static JsonObject games(BackendServer s, String bookid) throws ApiError {
        if (!bookid.matches("\\d+")) throw new ApiError(ApiError.NOT_FOUND, "no such book: " + bookid);
        return s.data("books/" + bookid + "/games.json").getAsJsonObject();
    }

    /** The unit a 123/125 request names; unitid 0 is continuous mode's level "index". */
    static JsonObject unit(BackendServer s, Request r) throws ApiError {
        JsonArray units = games(s, r.param("bookid")).getAsJsonArray("units");
        String unitid = r.param("unitid");
        if (unitid.equals("0")) {
            int index = Math.max(0, Integer.parseInt(r.param("index").trim()));
            return units.get(index % units.size()).getAsJsonObject();
        }
        for (JsonElement e : units)
            if (e.getAsJsonObject().get("unitid").getAsString().equals(unitid)) return e.getAsJsonObject();
        throw new ApiError(ApiError.NOT_FOUND, "no such game unit: " + unitid);
    }

    static List<JsonObject> results(BackendServer s, String userid, String bookid, String unitid, String gametype) {
        return s.kept("gamefinish").stream().filter(k -> k.get("userid").getAsString().equals(userid)
                && k.get("bookid").getAsString().equals(bookid) && k.get("unitid").getAsString().equals(unitid)
                && k.get("gametype").getAsString().equals(gametype)).collect(java.util.stream.Collectors.toList());
    }

    static JsonArray row(int usertype, int unitid, String name, int rate, int time) {
        JsonArray a = new JsonArray();
        a.add(usertype);
        a.add(unitid);
        a.add(name);
        a.add(rate);
        a.add(time);
        return a;
    }
}
