// Stand-in for the app's backend, area "Serve": funcid 52 /v2/Serve/gethwkey (the hardware keys
// MainActivity.handleCallback reads from payload[1] and payload[3]), answered from data/serve.json;
// /v2/Serve/appinfo (the home screen's start request): [userid, login count, [[bookid, bookname,
// gradesem, photo], ...]] over data/books/*/book.json. Userid 0 is a new user: it gets the next id
// after data/serve.json "firstuserid"; each call is kept as a login of that user.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.util.stream.Stream;

public final class ServeArea {
    private ServeArea() {}

    static void register(BackendServer s) {
        s.on("/v2/Serve/gethwkey", r -> s.data("serve.json").getAsJsonObject().getAsJsonArray("hwkey"));
        s.on("/v2/Serve/appinfo", r -> {
            int userid = Integer.parseInt(r.param("userid"));
            if (userid == 0)
                userid = s.data("serve.json").getAsJsonObject().get("firstuserid").getAsInt() + (int) s.kept("login").stream().map(l -> l.get("userid").getAsInt()).distinct().count();
            JsonObject login = new JsonObject();
            login.addProperty("userid", userid);
            s.kept("login").add(login);
            final int user = userid;
            JsonArray books = new JsonArray();
            try (Stream<java.nio.file.Path> dirs = Files.list(s.dataDir.resolve("books"))) {
                for (java.nio.file.Path dir : (Iterable<java.nio.file.Path>) dirs.sorted()::iterator) {
                    JsonObject book = s.book(dir.getFileName().toString());
                    JsonArray entry = new JsonArray();
                    entry.add(book.get("bookid"));
                    entry.add(book.get("bookname"));
                    entry.add(book.get("gradesem"));
                    entry.add(book.get("photo"));
                    books.add(entry);
                }
            } catch (IOException e) {
                throw new ApiError(ApiError.NOT_FOUND, "no books");
            }
            JsonArray reply = new JsonArray();
            reply.add(user);
            reply.add(s.kept("login").stream().filter(l -> l.get("userid").getAsInt() == user).count());
            reply.add(books);
            return reply;
        });
    }
}
