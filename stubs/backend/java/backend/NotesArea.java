// Stand-in for the app's backend, the notes and sentence-pattern areas, from data/books/*/notes.json
// and data/books/*/patterns.json ({"units": {"<unitid>": [rows]}}; the requests name only the unit):
//   145 /v2/bookdata/XBNotes (unitid): rows [title, note HTML].
//   150 /v2/Lesson/patternlist (unitid): rows [id, pattern, Chinese, audio, audio URL, photo,
//       photo URL, media type, media, media URL, media English, media Chinese, notes HTML].
// A unit without entries answers [].
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public final class NotesArea {
    private NotesArea() {}

    static void register(BackendServer s) {
        s.on("/v2/bookdata/XBNotes", r -> rows(s, "notes.json", r.param("unitid")));
        s.on("/v2/Lesson/patternlist", r -> rows(s, "patterns.json", r.param("unitid")));
    }

    /** The unit's rows in the first book's file that lists the unit. */
    static JsonArray rows(BackendServer s, String file, String unitid) throws ApiError {
        try (Stream<Path> dirs = Files.list(s.dataDir.resolve("books"))) {
            for (Path dir : (Iterable<Path>) dirs.sorted()::iterator) {
                if (!Files.isRegularFile(dir.resolve(file))) continue;
                JsonObject units = s.data("books/" + dir.getFileName() + "/" + file).getAsJsonObject().getAsJsonObject("units");
                if (units.has(unitid)) return units.getAsJsonArray(unitid);
            }
        } catch (IOException e) {
            throw new ApiError(ApiError.NOT_FOUND, "no books");
        }
        return new JsonArray();
    }
}
