// Stand-in for the app's backend: an error reply [errno != 0, errstr, funcid, nonce, []].
package backend;

public class ApiError extends Exception {
    public static final int BAD_REQUEST = 1, MISSING_PARAM = 2, BAD_SIGNAL = 3, UNKNOWN_API = 4, NOT_FOUND = 5;
    public final int errno;

    public ApiError(int errno, String errstr) {
        super(errstr);
        this.errno = errno;
    }
}
