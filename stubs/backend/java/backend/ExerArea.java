// Stand-in for the app's backend, area "exerdata" (同步练习 and 错题本). Exercises come from
// data/books/<bookid>/exercise.json ("units": unit id -> exercise objects); an exercise row is the
// array the app parses: [_id, qtype, question, items, texts, answer, media, speech, instruction,
// note, prompt] and, in 127 and 133, [.., score5, score100, useranswer]. Per user (param userid):
//   126 /v2/exerdata/unitscore (bookid): [[unitid, score (tenths, -1 untested), rightrate], ...] for
//       every unit of the book, from the user's last 131 of that unit.
//   127 /v2/exerdata/getlastexer (unitid): the user's last test of the unit (the items of the last
//       129) with the last 130 result of each item (score5 -1, score100 0, answer "-1" if none).
//   128 /v2/exerdata/exerlist (bookid, unitid, type, typelist, count, random): the unit's exercises
//       in the file's order (a repeatable pick stands in for the random one), only qtype == type
//       when type isn't "0" and only the qtypes of the comma list typelist when it isn't empty, at
//       most count.
//   129 /v2/exerdata/exerinit (unitid, size, item0..item<size-1>): starts a test, kept as "exertest".
//   130 /v2/exerdata/submitexer (unitid, exerindex, exerid, score5, score100, answer): one result,
//       kept as "submitexer" and as the result of that item in the user's last test of the unit.
//       The app leaves answer out where it has none (a type-8 item, an item never opened): "-1".
//   131 /v2/exerdata/submitexerunit (unitid, score, rightrate, usetimes): kept as "exerunit".
//   132 /v2/exerdata/addexercise (exerid, unitid): unitid -400 removes the exercise from the
//       user's 错题本, any other unit adds it (kept as "exerbook"); an unknown exerid is an error.
//   133 /v2/exerdata/getexerbook: the 错题本's exercises in the order they were added, unanswered.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class ExerArea {
    private static final String[] COLUMNS = {"_id", "qtype", "question", "items", "texts", "answer", "media", "speech", "instruction", "note", "prompt"};

    private ExerArea() {}

    static void register(BackendServer s) {
        s.on("/v2/exerdata/unitscore", r -> {
            String user = r.param("userid");
            JsonArray out = new JsonArray();
            for (JsonElement u : s.book(r.param("bookid")).getAsJsonArray("units")) {
                String unitid = u.getAsJsonObject().get("_id").getAsString();
                JsonObject last = last(s.kept("exerunit"), user, unitid);
                JsonArray row = new JsonArray();
                row.add(Integer.parseInt(unitid));
                row.add(last == null ? -1 : Integer.parseInt(last.get("score").getAsString()));
                row.add(last == null ? "0.0%" : last.get("rightrate").getAsString());
                out.add(row);
            }
            return out;
        });
        s.on("/v2/exerdata/exerlist", r -> {
            String type = r.param("type"), typelist = r.param("typelist");
            int count = Integer.parseInt(r.param("count"));
            r.param("random");
            JsonArray out = new JsonArray();
            for (JsonElement e : unit(s, r.param("bookid"), r.param("unitid"))) {
                String qtype = e.getAsJsonObject().get("qtype").getAsString();
                if (!type.equals("0") && !type.equals(qtype)) continue;
                if (!typelist.isEmpty() && !Arrays.asList(typelist.split(",")).contains(qtype)) continue;
                if (out.size() >= count) break;
                out.add(row(e.getAsJsonObject()));
            }
            return out;
        });
        s.on("/v2/exerdata/exerinit", r -> {
            JsonObject test = new JsonObject();
            test.addProperty("userid", r.param("userid"));
            test.addProperty("unitid", r.param("unitid"));
            JsonArray items = new JsonArray();
            for (int i = 0, n = Integer.parseInt(r.param("size")); i < n; i++) items.add(r.param("item" + i));
            test.add("items", items);
            test.add("results", new JsonObject());
            s.kept("exertest").add(test);
            return new JsonArray();
        });
        s.on("/v2/exerdata/submitexer", r -> {
            JsonObject result = new JsonObject();
            for (String k : new String[]{"userid", "unitid", "exerindex", "exerid", "score5", "score100"})
                result.addProperty(k, r.param(k));
            result.addProperty("answer", r.params.getOrDefault("answer", "-1"));
            s.kept("submitexer").add(result);
            JsonObject test = last(s.kept("exertest"), r.param("userid"), r.param("unitid"));
            if (test != null) synchronized (test) {
                test.getAsJsonObject("results").add(r.param("exerid"), result);
            }
            return new JsonArray();
        });
        s.on("/v2/exerdata/getlastexer", r -> {
            JsonObject test = last(s.kept("exertest"), r.param("userid"), r.param("unitid"));
            JsonArray out = new JsonArray();
            if (test == null) return out;
            synchronized (test) {
                for (JsonElement id : test.getAsJsonArray("items")) {
                    JsonObject e = find(s, id.getAsString());
                    if (e == null) continue;
                    JsonObject res = test.getAsJsonObject("results").getAsJsonObject(id.getAsString());
                    JsonArray row = row(e);
                    row.add(res == null ? -1 : Integer.parseInt(res.get("score5").getAsString()));
                    row.add(res == null ? 0 : Integer.parseInt(res.get("score100").getAsString()));
                    row.add(res == null ? "-1" : res.get("answer").getAsString());
                    out.add(row);
                }
            }
            return out;
        });
        s.on("/v2/exerdata/submitexerunit", r -> {
            JsonObject rec = new JsonObject();
            for (String k : new String[]{"userid", "unitid", "score", "rightrate", "usetimes"})
                rec.addProperty(k, r.param(k));
            s.kept("exerunit").add(rec);
            return new JsonArray();
        });
        s.on("/v2/exerdata/addexercise", r -> {
            String user = r.param("userid"), exerid = r.param("exerid"), unitid = r.param("unitid");
            if (find(s, exerid) == null) throw new ApiError(ApiError.NOT_FOUND, "no such exercise: " + exerid);
            List<JsonObject> book = s.kept("exerbook");
            synchronized (book) {
                book.removeIf(b -> b.get("userid").getAsString().equals(user) && b.get("exerid").getAsString().equals(exerid));
                if (!unitid.equals("-400")) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("userid", user);
                    entry.addProperty("exerid", exerid);
                    entry.addProperty("unitid", unitid);
                    book.add(entry);
                }
            }
            JsonArray out = new JsonArray();
            out.add(exerid);
            return out;
        });
        s.on("/v2/exerdata/getexerbook", r -> {
            String user = r.param("userid");
            JsonArray out = new JsonArray();
            List<JsonObject> book = s.kept("exerbook");
            synchronized (book) {
                for (JsonObject b : book) {
                    if (!b.get("userid").getAsString().equals(user)) continue;
                    JsonObject e = find(s, b.get("exerid").getAsString());
                    if (e == null) continue;
                    JsonArray row = row(e);
                    row.add(-1);
                    row.add(0);
                    row.add("-1");
                    out.add(row);
                }
            }
            return out;
        });
    }

    /** The exercises of one unit of a book; a unit without exercises has none. */
    static JsonArray unit(BackendServer s, String bookid, String unitid) throws ApiError {
        s.book(bookid);
        JsonElement units = s.data("books/" + bookid + "/exercise.json").getAsJsonObject().get("units");
        JsonElement list = units.getAsJsonObject().get(unitid);
        return list == null ? new JsonArray() : list.getAsJsonArray();
    }

    /** The exercise with that id in any book, or null. */
    static JsonObject find(BackendServer s, String exerid) throws ApiError {
        List<Path> files = new ArrayList<>();
        try (Stream<Path> dirs = Files.list(s.dataDir.resolve("books"))) {
            dirs.sorted().forEach(d -> files.add(d.resolve("exercise.json")));
        } catch (IOException e) {
            throw new ApiError(ApiError.NOT_FOUND, "no books");
        }
        for (Path f : files) {
            if (!Files.isRegularFile(f)) continue;
            JsonObject units = s.data(s.dataDir.relativize(f).toString()).getAsJsonObject().getAsJsonObject("units");
            for (Map.Entry<String, JsonElement> u : units.entrySet())
                for (JsonElement e : u.getValue().getAsJsonArray())
                    if (e.getAsJsonObject().get("_id").getAsString().equals(exerid)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The columns 0-10 of an exercise row. */
    static JsonArray row(JsonObject e) {
        JsonArray row = new JsonArray();
        for (String c : COLUMNS) row.add(e.get(c));
        return row;
    }

    /** The user's last record of a unit in a kept list, or null. */
    static JsonObject last(List<JsonObject> kept, String user, String unitid) {
        synchronized (kept) {
            for (int i = kept.size() - 1; i >= 0; i--) {
                JsonObject o = kept.get(i);
                if (o.get("userid").getAsString().equals(user) && o.get("unitid").getAsString().equals(unitid)) return o;
            }
        }
        return null;
    }
}
