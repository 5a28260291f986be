// Stand-in for the app's backend, textbook reading (TextbookMain), answered from
// data/books/<bookid>/textbook.json ({"units": {"<unitid>": [sentence, ...]}}):
//   - funcid 118 /v3/bookdata/sentancelist2 (params marketid, bookid, unitid): one 45-column row per
//     sentence, as TextbookMain.onDataReceived reads it: 0 sectionNum (> 0), 1 groupId, 2 groupTitle,
//     3 audioName, 4 its URL, 5 sentenceText, 6 translation, 7 startTime, 8 endTime (s),
//     9 englishText, 10 chineseText, 11 phonetic, 12 totalScore (> 0: scored), 37 sectionTitle; the
//     other columns are "" (16-18: 0). A unit without text data gets [].
//   - funcid 119 /v3/bookdata/sentanceresult (params bookid, unitid): the user's follow-read result
//     over what audioscore kept for that user and unit: [[sentences in the unit, distinct sentences
//     scored, average score, best score (one decimal), score.json message of the average's stars]].
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class TextbookArea {
    private static final Map<Integer, String> COLUMNS = new TreeMap<>();

    static {
        String[] keys = {"sectionNum", "groupId", "groupTitle", "audioName", "audioUrl", "sentenceText", "translation",
                "startTime", "endTime", "englishText", "chineseText", "phonetic", "totalScore"};
        for (int i = 0; i < keys.length; i++) COLUMNS.put(i, keys[i]);
        COLUMNS.put(37, "sectionTitle");
    }

    private TextbookArea() {}

    static void register(BackendServer s) {
        s.on("/v3/bookdata/sentancelist2", r -> {
            r.param("marketid");
            JsonArray rows = new JsonArray();
            for (JsonElement e : sentences(s, r.param("bookid"), r.param("unitid"))) {
                JsonObject sentence = e.getAsJsonObject();
                JsonArray row = new JsonArray();
                for (int c = 0; c < 45; c++) {
                    String key = COLUMNS.get(c);
                    if (key != null && sentence.has(key)) row.add(sentence.get(key));
                    else if (c >= 16 && c <= 18) row.add(0);
                    else row.add("");
                }
                rows.add(row);
            }
            return rows;
        });
        s.on("/v3/bookdata/sentanceresult", r -> {
            String unitid = r.param("unitid"), userid = r.params.get("userid");
            int total = sentences(s, r.param("bookid"), unitid).size();
            Set<String> read = new HashSet<>();
            double sum = 0, best = 0;
            int n = 0;
            List<JsonObject> kept = s.kept("audioscore");
            synchronized (kept) {
                for (JsonObject rec : kept) {
                    if (!unitid.equals(rec.get("unitid").getAsString()) || !String.valueOf(userid).equals(rec.get("userid").getAsString()))
                        continue;
                    double score = Double.parseDouble(rec.get("score").getAsString());
                    read.add(rec.get("text").getAsString());
                    sum += score;
                    best = Math.max(best, score);
                    n++;
                }
            }
            double average = n == 0 ? 0 : sum / n;
            JsonArray info = new JsonArray();
            info.add(total);
            info.add(read.size());
            info.add(String.format(Locale.ROOT, "%.1f", average));
            info.add(String.format(Locale.ROOT, "%.1f", best));
            info.add(s.data("score.json").getAsJsonObject().getAsJsonArray("messages").get((int) Math.ceil(average / 20)));
            JsonArray out = new JsonArray();
            out.add(info);
            return out;
        });
    }

    private static JsonArray sentences(BackendServer s, String bookid, String unitid) throws ApiError {
        s.book(bookid);
        if (!new java.io.File(s.dataDir.resolve("books/" + bookid + "/textbook.json").toString()).isFile()) return new JsonArray();
        JsonObject units = s.data("books/" + bookid + "/textbook.json").getAsJsonObject().getAsJsonObject("units");
        return units.has(unitid) ? units.getAsJsonArray(unitid) : new JsonArray();
    }
}
