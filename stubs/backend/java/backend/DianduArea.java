// Stand-in for the app's backend, area "diandu2" (point-reading), answered from
// data/books/<bookid>/diandu.json ({"units": {"<unitid>": [section, ...]}}):
//   - funcid 112 /v2/diandu2/getddsection (param unitid): the unit's sections as objects (Gson fills
//     SectionData: _id, sectionname, sectioncn, photo, photourl, page_start, page_end); a unit with
//     no point-reading data gets [].
//   - funcid 113 /v2/diandu2/getdialog (param sectionid): one row per line of the section's "lines",
//     as DianduMain.onDataReceived reads it: [id, showen, readen, txtcn, mp3, mp3url, timestart,
//     timeend, keyword1, keyword2, keyword3, pattern, example, analysis, photo, photourl, media,
//     mediaurl, if_read, rolename, roleinfo, rolephoto, rolephotourl]; an unknown section is errno 5.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public final class DianduArea {
    private static final String[] ROW = {"id", "showen", "readen", "txtcn", "mp3", "mp3url", "timestart", "timeend",
            "keyword_id1", "keyword_id2", "keyword_id3", "pattern", "example", "analysis", "photo", "photourl",
            "media", "mediaurl", "if_read", "rolename", "roleinfo", "rolephoto", "rolephotourl"};

    private DianduArea() {}

    static void register(BackendServer s) {
        s.on("/v2/diandu2/getddsection", r -> {
            String unitid = r.param("unitid");
            JsonArray out = new JsonArray();
            for (JsonObject units : allUnits(s)) {
                if (!units.has(unitid)) continue;
                for (JsonElement e : units.getAsJsonArray(unitid)) {
                    JsonObject section = e.getAsJsonObject().deepCopy();
                    section.remove("lines");
                    out.add(section);
                }
            }
            return out;
        });
        s.on("/v2/diandu2/getdialog", r -> {
            String sectionid = r.param("sectionid");
            for (JsonObject units : allUnits(s))
                for (String unit : units.keySet())
                    for (JsonElement e : units.getAsJsonArray(unit)) {
                        JsonObject section = e.getAsJsonObject();
                        if (!section.get("_id").getAsString().equals(sectionid)) continue;
                        JsonArray rows = new JsonArray();
                        for (JsonElement l : section.getAsJsonArray("lines")) {
                            JsonObject line = l.getAsJsonObject();
                            JsonArray row = new JsonArray();
                            for (String key : ROW)
                                if (line.has(key)) row.add(line.get(key));
                                else if (key.startsWith("keyword") || key.equals("if_read")) row.add(0);
                                else row.add("");
                            rows.add(row);
                        }
                        return rows;
                    }
            throw new ApiError(ApiError.NOT_FOUND, "no such section: " + sectionid);
        });
    }

    /** The "units" object of every book's diandu.json. */
    private static Iterable<JsonObject> allUnits(BackendServer s) throws ApiError {
        java.util.List<JsonObject> out = new java.util.ArrayList<>();
        try (Stream<Path> dirs = Files.list(s.dataDir.resolve("books"))) {
            for (Path dir : (Iterable<Path>) dirs.sorted()::iterator)
                if (Files.isRegularFile(dir.resolve("diandu.json")))
                    out.add(s.data("books/" + dir.getFileName() + "/diandu.json").getAsJsonObject().getAsJsonObject("units"));
        } catch (IOException e) {
            throw new ApiError(ApiError.NOT_FOUND, "no books");
        }
        return out;
    }
}
