// Stand-in for the app's backend, the drawer screens (ContactUs, productInfo, selectBook):
// - funcid 98 /v2/Ufiles/getqcode (servtype): data/drawer/contact.json "qcode" =
//   [WeChat id, QR image file name, QR content, tip, info, email];
// - funcid 68 /v2/Serve/servicecode (marketid, bookid, versdk, mobileinfo, deviceid, servcode,
//   innerversion): the service code the app made up is registered (kept under kind "servicecode")
//   and answered as [code];
// - funcids 101/102/108/109 /v2/Ufiles/gethtml (filename): [text of data/drawer/html/<filename>];
// - funcid 61 /v2/bookdata/getbooktype (marketid): data/drawer/booklist.json "types" =
//   [[category, book name], ...];
// - funcid 62 /v2/bookdata/getbooklist (marketid, bookname): booklist.json "books"[bookname] =
//   [[id, name, version, cover file, cover URL, label, price in cents], ...]; a name without
//   editions is error 5.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class DrawerArea {
    private DrawerArea() {}

    static void register(BackendServer s) {
        s.on("/v2/Ufiles/getqcode", r -> {
            r.param("servtype");
            return s.data("drawer/contact.json").getAsJsonObject().getAsJsonArray("qcode");
        });
        s.on("/v2/Serve/servicecode", r -> {
            int code;
            try {
                code = Integer.parseInt(r.param("servcode"));
            } catch (NumberFormatException e) {
                throw new ApiError(ApiError.BAD_REQUEST, "bad servcode");
            }
            JsonObject rec = new JsonObject();
            for (String k : new String[] {"userid", "bookid", "deviceid", "servcode"}) rec.addProperty(k, r.param(k));
            s.kept("servicecode").add(rec);
            JsonArray out = new JsonArray();
            out.add(code);
            return out;
        });
        s.on("/v2/Ufiles/gethtml", r -> {
            Path dir = s.dataDir.resolve("drawer/html");
            Path p = dir.resolve(r.param("filename")).normalize();
            if (!p.startsWith(dir) || !Files.isRegularFile(p)) throw new ApiError(ApiError.NOT_FOUND, "no such file");
            JsonArray out = new JsonArray();
            try {
                out.add(new String(Files.readAllBytes(p), StandardCharsets.UTF_8).trim());
            } catch (IOException e) {
                throw new ApiError(ApiError.NOT_FOUND, "unreadable file");
            }
            return out;
        });
        s.on("/v2/bookdata/getbooktype", r -> {
            r.param("marketid");
            return s.data("drawer/booklist.json").getAsJsonObject().getAsJsonArray("types");
        });
        s.on("/v2/bookdata/getbooklist", r -> {
            r.param("marketid");
            String name = r.param("bookname");
            JsonElement books = s.data("drawer/booklist.json").getAsJsonObject().getAsJsonObject("books").get(name);
            if (books == null) throw new ApiError(ApiError.NOT_FOUND, "no books: " + name);
            return books.getAsJsonArray();
        });
    }
}
