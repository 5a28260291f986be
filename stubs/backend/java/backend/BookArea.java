// Stand-in for the app's backend, area "bookdata": funcid 100 /v2/bookdata/allunit (params marketid,
// bookid) answers the units of data/books/<bookid>/book.json. Gson fills BookInfo.UnitInfo from each
// object, so the keys are UnitInfo field names: _id, unitname, unittitle, namecn, photo, photourl,
// is_diandu2, is_text, is_word2, is_exercise, is_lesson, is_notes (1 = free unit, 2 = needs the book),
// freecount (trial uses of the unit's videos and songs; absent = 0).
package backend;

public final class BookArea {
    private BookArea() {}

    static void register(BackendServer s) {
        s.on("/v2/bookdata/allunit", r -> {
            r.param("marketid");
            return s.book(r.param("bookid")).getAsJsonArray("units");
        });
    }
}
