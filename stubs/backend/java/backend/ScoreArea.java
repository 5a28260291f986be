// Stand-in for the app's speech-scoring service: funcid 21 /v2/Ufiles/audioscore, which ScoreRequest
// calls in mode 3 with params unitid, format, the reference text in part FileText and the recording
// as the file part. The real service is not rebuilt; this rule stands in for it:
//   - The recording is a WAV (RIFF "fmt "/"data" chunks) or, without a RIFF header, raw 16-bit
//     little-endian mono PCM at 16 kHz. Only 16-bit samples are measured; anything else counts as empty.
//   - seconds = samples / (rate * channels); rms = root mean square of the samples / 32768.
//   - words = English words/numbers plus Han characters in the reference text (at least 1);
//     expected = max(1.0, 0.4 * words) seconds.
//   - rms < 0.01 (silence) or no samples: score 0. Otherwise
//     score = 100 * min(1, seconds / expected) * min(1, rms / 0.1), one decimal, as a string.
//   - stars = ceil(score / 20) (0..5); the message is data/score.json "messages"[stars].
// Payload as ScoreRequest.onResult reads it: [score (string), message, stars (int)].
// Each result is kept under kind "audioscore" ({userid, unitid, text, score, stars}).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ScoreArea {
    private static final Pattern WORD = Pattern.compile("[A-Za-z0-9']+|\\p{IsHan}");

    private ScoreArea() {}

    static void register(BackendServer s) {
        s.on("/v2/Ufiles/audioscore", r -> {
            String unitid = r.param("unitid");
            if (r.file == null) throw new ApiError(ApiError.MISSING_PARAM, "missing recording");
            double score = score(r.file, r.text);
            int stars = (int) Math.ceil(score / 20);
            String scoreText = String.format(Locale.ROOT, "%.1f", score);
            JsonObject rec = new JsonObject();
            rec.addProperty("userid", r.params.get("userid"));
            rec.addProperty("unitid", unitid);
            rec.addProperty("text", r.text);
            rec.addProperty("score", scoreText);
            rec.addProperty("stars", stars);
            s.kept("audioscore").add(rec);
            JsonArray out = new JsonArray();
            out.add(scoreText);
            out.add(s.data("score.json").getAsJsonObject().getAsJsonArray("messages").get(stars));
            out.add(stars);
            return out;
        });
    }

    /** The rule at the top of this file; 0..100. */
    static double score(byte[] audio, String text) {
        ByteBuffer bb = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
        int rate = 16000, channels = 1, bits = 16, off = 0, len = audio.length;
        if (audio.length >= 12 && ascii(audio, 0).equals("RIFF") && ascii(audio, 8).equals("WAVE")) {
            len = 0;
            for (int p = 12; p + 8 <= audio.length; ) {
                String id = ascii(audio, p);
                int size = bb.getInt(p + 4);
                if (size < 0 || size > audio.length - p - 8) size = audio.length - p - 8;
                if (id.equals("fmt ") && size >= 16) {
                    channels = Math.max(1, bb.getShort(p + 10));
                    rate = bb.getInt(p + 12);
                    bits = bb.getShort(p + 22);
                } else if (id.equals("data")) {
                    off = p + 8;
                    len = size;
                    break;
                }
                p += 8 + size + (size & 1);
            }
        }
        int n = bits == 16 && rate > 0 ? len / 2 : 0;
        if (n == 0) return 0;
        double sum = 0;
        for (int i = 0; i < n; i++) {
            double v = bb.getShort(off + 2 * i) / 32768.0;
            sum += v * v;
        }
        double rms = Math.sqrt(sum / n), seconds = n / (double) (rate * channels);
        if (rms < 0.01) return 0;
        int words = 0;
        for (Matcher m = WORD.matcher(text); m.find(); ) words++;
        double expected = Math.max(1.0, 0.4 * Math.max(1, words));
        return Math.round(1000 * Math.min(1, seconds / expected) * Math.min(1, rms / 0.1)) / 10.0;
    }

    private static String ascii(byte[] a, int at) {
        return new String(a, at, 4, StandardCharsets.ISO_8859_1);
    }
}
