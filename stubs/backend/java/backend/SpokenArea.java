// Stand-in for the app's backend, the spoken lessons (area "bookdata"):
//   - 140 /v2/bookdata/spokenunit (marketid, bookid): data/books/<bookid>/spoken.json "units", rows
//     [unitid, unitname, nameen, namecn, userType (<= 0 locked), photo, photourl].
//   - 141 /v2/bookdata/spokenlist (marketid, unitid): "lessons"[unitid] of the books' spoken.json,
//     rows [id, en, cn, photo, photourl, video, videourl, needbuystate (0 free, 1..99 needs the
//     book)]; a unit without lessons answers [].
package backend;

import com.google.gson.JsonArray;

import java.nio.file.Files;

public final class SpokenArea {
    private SpokenArea() {}

    static void register(BackendServer s) {
        s.on("/v2/bookdata/spokenunit", r -> {
            r.param("marketid");
            String bookid = VideoArea.bookid(r);
            if (!Files.isRegularFile(s.dataDir.resolve("books/" + bookid + "/spoken.json"))) return new JsonArray();
            return s.data("books/" + bookid + "/spoken.json").getAsJsonObject().getAsJsonArray("units");
        });
        s.on("/v2/bookdata/spokenlist", r -> {
            r.param("marketid");
            return VideoArea.inBooks(s, "spoken.json", "lessons", r.param("unitid"));
        });
    }
}
