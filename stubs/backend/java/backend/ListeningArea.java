// Stand-in for the app's backend, area "listening" (听力练习), from data/books/<bookid>/listening.json
// and what the app submitted:
// 140 /v2/bookdata/listeningunit (marketid, bookid): "units" rows [_id, unitname, nameen, namecn,
//     userType (<=0 needs the book), photo, photourl];
// 142 /v2/bookdata/listeninglist (marketid, bookid, unitid): "items"[unitid] rows [_id, media, mediaurl,
//     timestart, timeend, repeatcount, instruction, question, questioncn, sub-items]; a sub-item is
//     [id, media, mediaurl, timestart, timeend, question ("___" a blank), options (CRLF; image names
//     for type 1), image URLs (CRLF), answer, type (0 blanks, 1 pictures, 2 texts), questioncn];
// 143 /v2/userdata/listeninit (unitid, size, item0..): a new attempt; 144 /v2/userdata/submitlisten
//     (unitid, exerindex, exerid, score5, score100 (per mille, as the app's other score100s), answer):
//     both kept, in order, as kind "listening" ({op, userid, params...});
// 141 /v2/exerdata/getlastlistening (unitid): the user's last attempt of the unit, its items as in 142
//     followed by [10 score5 (-1 unanswered), 11 score100, 12 answer, 13 sub-items]; [] when none.
// Unit ids are unique over the books, so 141 finds the unit's items in whichever book holds them.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class ListeningArea {
    private ListeningArea() {}

    static void register(BackendServer s) {
        s.on("/v2/bookdata/listeningunit", r -> {
            r.param("marketid");
            s.book(r.param("bookid"));
            return s.data("books/" + r.param("bookid") + "/listening.json").getAsJsonObject().getAsJsonArray("units");
        });
        s.on("/v2/bookdata/listeninglist", r -> {
            r.param("marketid");
            s.book(r.param("bookid"));
            JsonElement items = s.data("books/" + r.param("bookid") + "/listening.json").getAsJsonObject()
                    .getAsJsonObject("items").get(r.param("unitid"));
            return items == null ? new JsonArray() : items.getAsJsonArray();
        });
        s.on("/v2/userdata/listeninit", r -> keep(s, r, "init", "unitid", "size"));
        s.on("/v2/userdata/submitlisten", r -> keep(s, r, "submit", "unitid", "exerindex", "exerid", "score5", "score100", "answer"));
        s.on("/v2/exerdata/getlastlistening", r -> {
            String user = r.param("userid"), unit = r.param("unitid");
            List<JsonObject> kept = s.kept("listening");
            JsonObject init = null;
            Map<String, JsonObject> answers = new HashMap<>();
            synchronized (kept) {
                for (JsonObject k : kept) {
                    if (!k.get("userid").getAsString().equals(user) || !k.get("unitid").getAsString().equals(unit)) continue;
                    if (k.get("op").getAsString().equals("init")) {
                        init = k;
                        answers.clear();
                    } else if (init != null) {
                        answers.put(k.get("exerid").getAsString(), k);
                    }
                }
            }
            JsonArray out = new JsonArray();
            if (init == null) return out;
            Map<String, JsonArray> items = new HashMap<>();
            for (JsonElement e : unitItems(s, unit)) items.put(e.getAsJsonArray().get(0).getAsString(), e.getAsJsonArray());
            for (int i = 0; i < init.get("size").getAsInt(); i++) {
                JsonElement id = init.get("item" + i);
                JsonArray item = id == null ? null : items.get(id.getAsString());
                if (item == null) continue;
                JsonArray row = item.deepCopy();
                JsonObject a = answers.get(id.getAsString());
                row.add(a == null ? -1 : a.get("score5").getAsInt());
                row.add(a == null ? 0 : a.get("score100").getAsInt());
                row.add(a == null ? "" : a.get("answer").getAsString());
                row.add(item.get(9));
                out.add(row);
            }
            return out;
        });
    }

    /** Keeps one call with its user and the named params (143 also its item ids); answers []. */
    static JsonArray keep(BackendServer s, Request r, String op, String... names) throws ApiError {
        JsonObject k = new JsonObject();
        k.addProperty("op", op);
        k.addProperty("userid", r.param("userid"));
        for (String n : names) k.addProperty(n, r.param(n));
        if (op.equals("init"))
            for (int i = 0; i < k.get("size").getAsInt(); i++) k.addProperty("item" + i, r.param("item" + i));
        s.kept("listening").add(k);
        return new JsonArray();
    }

    /** The item rows of a unit in whichever book's listening.json holds it. */
    static JsonArray unitItems(BackendServer s, String unit) throws ApiError {
        try (Stream<Path> books = Files.list(s.dataDir.resolve("books"))) {
            for (Path book : (Iterable<Path>) books.sorted()::iterator) {
                if (!Files.isRegularFile(book.resolve("listening.json"))) continue;
                JsonElement items = s.data("books/" + book.getFileName() + "/listening.json").getAsJsonObject()
                        .getAsJsonObject("items").get(unit);
                if (items != null) return items.getAsJsonArray();
            }
        } catch (IOException e) {
            throw new ApiError(ApiError.NOT_FOUND, "no books");
        }
        return new JsonArray();
    }
}
