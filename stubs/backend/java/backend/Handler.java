// Stand-in for the app's backend (https://<host>/v2/...): one endpoint of it. An area class
// (ServeArea, BookArea, ...) registers its handlers with BackendServer.on(path, handler).
package backend;

import com.google.gson.JsonArray;

public interface Handler {
    /** Returns the reply's payload (element [4]); throws ApiError for an errno != 0 reply. */
    JsonArray handle(Request r) throws ApiError;
}
