// Stand-in for the app's backend, area "Lesson" (干货课堂), from data/books/<bookid>/lesson.json:
// funcid 146 /v2/Lesson/lessonlist2 (params marketid, bookid, unitid) answers the unit's lessons
// [LessonID, FileName, FileURL, LessonName, SubName, LessonInfo, TeacherInfo, UserType (<=0 needs the
// book), LessonType (0 audio, >0 video)]; funcid 147 /v2/Lesson/slide (lessonid) the audio lesson's
// slides [id, time s, photo, photourl]; funcid 148 /v2/Lesson/slideexer (lessonid, typelist) its
// timed exercises [id, time s, qtype, question, items, item URLs, answer, media, mediaurl, -, note].
// Lesson ids are unique over the books, so 147/148 look the lesson up in every book's file.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public final class LessonArea {
    private LessonArea() {}

    static void register(BackendServer s) {
        s.on("/v2/Lesson/lessonlist2", r -> {
            r.param("marketid");
            s.book(r.param("bookid"));
            JsonElement list = s.data("books/" + r.param("bookid") + "/lesson.json").getAsJsonObject()
                    .getAsJsonObject("lessons").get(r.param("unitid"));
            return list == null ? new JsonArray() : list.getAsJsonArray();
        });
        s.on("/v2/Lesson/slide", r -> ofLesson(s, "slides", r.param("lessonid")));
        s.on("/v2/Lesson/slideexer", r -> {
            r.param("typelist");
            return ofLesson(s, "exercises", r.param("lessonid"));
        });
    }

    /** The rows of a lesson under key ("slides" or "exercises") in whichever book holds it. */
    static JsonArray ofLesson(BackendServer s, String key, String lessonid) throws ApiError {
        try (Stream<Path> books = Files.list(s.dataDir.resolve("books"))) {
            for (Path book : (Iterable<Path>) books.sorted()::iterator) {
                if (!Files.isRegularFile(book.resolve("lesson.json"))) continue;
                JsonObject data = s.data("books/" + book.getFileName() + "/lesson.json").getAsJsonObject();
                if (data.getAsJsonObject(key).has(lessonid)) return data.getAsJsonObject(key).getAsJsonArray(lessonid);
            }
        } catch (IOException e) {
            throw new ApiError(ApiError.NOT_FOUND, "no books");
        }
        throw new ApiError(ApiError.NOT_FOUND, "no such lesson: " + lessonid);
    }
}
