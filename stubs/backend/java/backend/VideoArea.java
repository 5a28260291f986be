// Stand-in for the app's backend, areas "Lesson" and "worddata" as the video screens use them:
//   - 120 /v2/bookdata/smallunit (bookid): data/books/<bookid>/smallunit.json, rows [id, name, photo,
//     photourl, is_word, is_song] (rhymeHome keeps the is_song > 0 rows).
//   - 80 /v2/Lesson/videolist (bookid, unitid, videoonly, mediatype): data/books/<bookid>/videos.json
//     "units"[unitid], rows [VideoID, VideoName, FileName, FileURL, MediaType (1 audio only),
//     Script, Part, SubName, VideoType]; a unit without videos answers [].
//   - 81 /v2/Lesson/videotrack (videoid): "tracks"[videoid] of the books' videos.json, rows [id,
//     start s, end s (0: to the end), English, text to score against, Chinese, scored (0/1)].
//   - 117 /v2/worddata/wordvideolist (unitid): data/books/*/wordvideo.json [unitid], rows [wordid,
//     worden, wordcn, phonetic, photo, photourl, video, videourl].
//   - 107 /v2/Lesson/findsong (querystring, bookid, videoonly, mediatype): the book's video rows
//     whose VideoName holds the query (ignoring case).
//   - 106 /v2/userdata/addvideo (videoid, unitid): adds the video to the user's favourites, kept
//     under "favourite" ({userid, videoid, addtime}); from the favourites list (unitid -200) it
//     removes it instead. An unknown video is an error reply.
//   - 105 /v2/userdata/videobook (bookid, pageindex, pagesize): the user's favourites among the
//     book's videos, [pageindex, pagesize, pages (1, or 0 when none), records, rows + AddTime].
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

public final class VideoArea {
    private VideoArea() {}

    static void register(BackendServer s) {
        s.on("/v2/bookdata/smallunit", r -> s.data("books/" + bookid(r) + "/smallunit.json").getAsJsonArray());
        s.on("/v2/Lesson/videolist", r -> {
            r.param("videoonly");
            r.param("mediatype");
            JsonElement rows = videos(s, bookid(r)).getAsJsonObject("units").get(r.param("unitid"));
            return rows == null ? new JsonArray() : rows.getAsJsonArray();
        });
        s.on("/v2/Lesson/videotrack", r -> inBooks(s, "videos.json", "tracks", r.param("videoid")));
        s.on("/v2/worddata/wordvideolist", r -> inBooks(s, "wordvideo.json", null, r.param("unitid")));
        s.on("/v2/Lesson/findsong", r -> {
            r.param("videoonly");
            r.param("mediatype");
            String query = r.param("querystring").trim().toLowerCase(Locale.ROOT);
            JsonArray found = new JsonArray();
            for (Map.Entry<String, JsonElement> unit : videos(s, bookid(r)).getAsJsonObject("units").entrySet())
                for (JsonElement row : unit.getValue().getAsJsonArray())
                    if (!query.isEmpty() && row.getAsJsonArray().get(1).getAsString().toLowerCase(Locale.ROOT).contains(query))
                        found.add(row);
            return found;
        });
        s.on("/v2/userdata/addvideo", r -> {
            String userid = r.param("userid"), videoid = r.param("videoid");
            if (inBooksRow(s, videoid) == null) throw new ApiError(ApiError.NOT_FOUND, "no such video: " + videoid);
            synchronized (s.kept("favourite")) {
                s.kept("favourite").removeIf(f -> f.get("userid").getAsString().equals(userid) && f.get("videoid").getAsString().equals(videoid));
                if (!r.param("unitid").equals("-200")) {
                    JsonObject f = new JsonObject();
                    f.addProperty("userid", userid);
                    f.addProperty("videoid", videoid);
                    f.addProperty("addtime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                    s.kept("favourite").add(f);
                }
            }
            return new JsonArray();
        });
        s.on("/v2/userdata/videobook", r -> {
            String userid = r.param("userid");
            JsonObject units = videos(s, bookid(r)).getAsJsonObject("units");
            JsonArray rows = new JsonArray();
            synchronized (s.kept("favourite")) {
                for (JsonObject f : s.kept("favourite")) {
                    if (!f.get("userid").getAsString().equals(userid)) continue;
                    for (Map.Entry<String, JsonElement> unit : units.entrySet())
                        for (JsonElement row : unit.getValue().getAsJsonArray())
                            if (row.getAsJsonArray().get(0).getAsString().equals(f.get("videoid").getAsString())) {
                                JsonArray out = row.getAsJsonArray().deepCopy();
                                while (out.size() > 8) out.remove(8);
                                out.add(f.get("addtime"));
                                rows.add(out);
                            }
                }
            }
            JsonArray reply = new JsonArray();
            reply.add(Integer.parseInt(r.param("pageindex")));
            reply.add(Integer.parseInt(r.param("pagesize")));
            reply.add(rows.size() > 0 ? 1 : 0);
            reply.add(rows.size());
            reply.add(rows);
            return reply;
        });
    }

    /** The video row with that id in any book's videos.json, or null. */
    static JsonArray inBooksRow(BackendServer s, String videoid) throws ApiError {
        try (Stream<Path> dirs = Files.list(s.dataDir.resolve("books"))) {
            for (Path dir : (Iterable<Path>) dirs.sorted()::iterator)
                for (Map.Entry<String, JsonElement> unit : videos(s, dir.getFileName().toString()).getAsJsonObject("units").entrySet())
                    for (JsonElement row : unit.getValue().getAsJsonArray())
                        if (row.getAsJsonArray().get(0).getAsString().equals(videoid)) return row.getAsJsonArray();
        } catch (IOException e) {
            throw new ApiError(ApiError.NOT_FOUND, "no books");
        }
        return null;
    }

    static String bookid(Request r) throws ApiError {
        String bookid = r.param("bookid");
        if (!bookid.matches("\\d+")) throw new ApiError(ApiError.NOT_FOUND, "no such book: " + bookid);
        return bookid;
    }

    /** data/books/<bookid>/videos.json; a book without it has no videos. */
    static JsonObject videos(BackendServer s, String bookid) throws ApiError {
        if (!Files.isRegularFile(s.dataDir.resolve("books/" + bookid + "/videos.json"))) {
            JsonObject none = new JsonObject();
            none.add("units", new JsonObject());
            none.add("tracks", new JsonObject());
            return none;
        }
        return s.data("books/" + bookid + "/videos.json").getAsJsonObject();
    }

    /** The rows under key (in the member section, if not null) of the first book's file that has them, else []. */
    static JsonArray inBooks(BackendServer s, String file, String section, String key) throws ApiError {
        try (Stream<Path> dirs = Files.list(s.dataDir.resolve("books"))) {
            for (Path dir : (Iterable<Path>) dirs.sorted()::iterator) {
                if (!Files.isRegularFile(dir.resolve(file))) continue;
                JsonObject o = s.data("books/" + dir.getFileName() + "/" + file).getAsJsonObject();
                if (section != null) o = o.getAsJsonObject(section);
                if (o.has(key)) return o.getAsJsonArray(key);
            }
        } catch (IOException e) {
            throw new ApiError(ApiError.NOT_FOUND, "no books");
        }
        return new JsonArray();
    }
}
