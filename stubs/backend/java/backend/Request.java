// Stand-in for the app's backend: one request as app.media.HttpRequestTask sends it. The body is
// multipart/form-data: part "JsonData" (a JSON object of string params), and in modes 3/4 an
// optional part "FileText" and a file part (name="<field>";filename="<name>"). A body may end with
// the closing "--boundary--" or right after the last part.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Request {
    private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    public final String path;
    public final Map<String, String> params = new LinkedHashMap<>();
    /** FileText part, "" when absent. */
    public String text = "";
    /** The file part: field name, file name and bytes; file is null when there is no file part. */
    public String fileField, fileName;
    public byte[] file;

    public Request(String path, String contentType, byte[] body) throws ApiError {
        this.path = path;
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) throw new ApiError(ApiError.BAD_REQUEST, "not multipart/form-data");
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        boolean json = false;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing
            int hEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (hEnd < 0) break;
            int nx = indexOf(body, next, hEnd + 4);
            int end = nx >= 0 ? nx : body.length;
            if (nx < 0 && end - 2 >= hEnd + 4 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            String headers = new String(body, start, hEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, hEnd + 4, Math.max(end, hEnd + 4));
            Matcher n = NAME.matcher(headers), f = FILENAME.matcher(headers);
            String name = n.find() ? n.group(1) : "";
            if (f.find()) {
                fileField = name;
                fileName = f.group(1);
                file = content;
            } else if (name.equals("JsonData")) {
                json = true;
                try {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseString(new String(content, StandardCharsets.UTF_8)).getAsJsonObject().entrySet())
                        if (!e.getValue().isJsonNull()) params.put(e.getKey(), e.getValue().getAsString());
                } catch (RuntimeException e) {
                    throw new ApiError(ApiError.BAD_REQUEST, "JsonData is not a JSON object of strings");
                }
            } else if (name.equals("FileText")) {
                text = new String(content, StandardCharsets.UTF_8);
            }
            pos = nx < 0 ? -1 : nx + 2;
        }
        if (!json) throw new ApiError(ApiError.BAD_REQUEST, "no JsonData part");
    }

    /** The named param; a missing one is an error reply. */
    public String param(String name) throws ApiError {
        String v = params.get(name);
        if (v == null) throw new ApiError(ApiError.MISSING_PARAM, "missing parameter: " + name);
        return v;
    }

    private static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }
}
