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
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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
