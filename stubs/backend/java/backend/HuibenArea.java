// Stand-in for the app's backend, area "huiben" (picture books), from data/books/<bookid>/huiben.json:
//   - funcid 134 /v2/bookdata/bookinbook (params marketid, bookid, groupid): the textbook's picture
//     books, rows [id, name, grade, photo, photourl] (hbHome).
//   - funcid 135 /v2/Transform/hbwords (params bookid = a picture book's id, wordtype):
//     wordtype "hb": its pages, rows [textbook id, picture book id, page id, name, en, zh, "", "", photo,
//       sentences "en##zh" joined by CRLF, mp3 names joined by "##", "", photourl, mp3 URLs joined by "##"]
//       (hbMain);
//     wordtype "": its words, rows [textbook id, picture book id, word id, "", worden, wordzh, phonetic,
//       audio, photo, "", "", audiourl, photourl] (hbWordList).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public final class HuibenArea {
    private HuibenArea() {}

    static void register(BackendServer s) {
        s.on("/v2/bookdata/bookinbook", r -> {
            r.param("marketid");
            r.param("groupid");
            String bookid = r.param("bookid");
            s.book(bookid);
            JsonArray out = new JsonArray();
            for (JsonElement e : s.data("books/" + bookid + "/huiben.json").getAsJsonObject().getAsJsonArray("books")) {
                JsonObject b = e.getAsJsonObject();
                out.add(row(b.get("_id").getAsInt(), b.get("name").getAsString(), b.get("grade").getAsString(),
                        b.get("photo").getAsString(), b.get("photourl").getAsString()));
            }
            return out;
        });
        s.on("/v2/Transform/hbwords", r -> {
            String wordtype = r.param("wordtype");
            String hbid = r.param("bookid");
            JsonArray out = new JsonArray();
            Object[] found = find(s, hbid);
            int bookid = (Integer) found[0];
            JsonObject hb = (JsonObject) found[1];
            if (wordtype.equals("hb")) {
                for (JsonElement e : hb.getAsJsonArray("pages")) {
                    JsonObject p = e.getAsJsonObject();
                    StringBuilder lines = new StringBuilder(), mp3 = new StringBuilder(), urls = new StringBuilder();
                    for (JsonElement se : p.getAsJsonArray("sentences")) {
                        JsonObject sn = se.getAsJsonObject();
                        if (lines.length() > 0) {
                            lines.append("\r\n");
                            mp3.append("##");
                            urls.append("##");
                        }
                        lines.append(sn.get("en").getAsString()).append("##").append(sn.get("zh").getAsString());
                        mp3.append(sn.get("mp3").getAsString());
                        urls.append(sn.get("mp3url").getAsString());
                    }
                    out.add(row(bookid, hb.get("_id").getAsInt(), p.get("_id").getAsInt(), p.get("name").getAsString(),
                            p.get("en").getAsString(), p.get("zh").getAsString(), "", "", p.get("photo").getAsString(),
                            lines.toString(), mp3.toString(), "", p.get("photourl").getAsString(), urls.toString()));
                }
            } else if (wordtype.isEmpty()) {
                for (JsonElement e : hb.getAsJsonArray("words")) {
                    JsonObject w = e.getAsJsonObject();
                    out.add(row(bookid, hb.get("_id").getAsInt(), w.get("_id").getAsInt(), "", w.get("worden").getAsString(),
                            w.get("wordzh").getAsString(), w.get("phonetic").getAsString(), w.get("audio").getAsString(),
                            w.get("photo").getAsString(), "", "", w.get("audiourl").getAsString(), w.get("photourl").getAsString()));
                }
            } else {
                throw new ApiError(ApiError.BAD_REQUEST, "unknown wordtype: " + wordtype);
            }
            return out;
        });
    }

    /** The textbook id and the picture book with this id, searched over data/books/*\/huiben.json. */
    static Object[] find(BackendServer s, String hbid) throws ApiError {
        try (Stream<Path> dirs = Files.list(s.dataDir.resolve("books"))) {
            for (Path dir : (Iterable<Path>) dirs.sorted()::iterator) {
                if (!Files.isRegularFile(dir.resolve("huiben.json"))) continue;
                String bookid = dir.getFileName().toString();
                for (JsonElement e : s.data("books/" + bookid + "/huiben.json").getAsJsonObject().getAsJsonArray("books"))
                    if (e.getAsJsonObject().get("_id").getAsString().equals(hbid))
                        return new Object[]{Integer.parseInt(bookid), e.getAsJsonObject()};
            }
        } catch (IOException e) {
            throw new ApiError(ApiError.NOT_FOUND, "unreadable data: books");
        }
        throw new ApiError(ApiError.NOT_FOUND, "no such picture book: " + hbid);
    }

    static JsonArray row(Object... cells) {
        JsonArray a = new JsonArray();
        for (Object c : cells) {
            if (c instanceof Number) a.add((Number) c);
            else a.add(String.valueOf(c));
        }
        return a;
    }
}
