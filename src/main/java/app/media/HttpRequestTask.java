/*
 * Runs one signed HTTP POST per task instance on a background thread and reports the outcome
 * through a RequestCallback. A caller builds the task with a callback and then calls one of the
 * request methods. That method fills a parameter map and lets addCommonParams add the shared
 * fields, a signature and the serialized JSON. It then picks mode and url and starts the task on a
 * shared executor. doInBackground opens the connection, builds a multipart/form-data body from the
 * boundary that configureConnection has just generated, sends it, and stores a ResponseData in
 * result. The callback sees onStart with the rewritten url, then either onResult with that data or
 * onCancelled2.
 */
package app.media;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.nordetor.mjxxyydd.application.MainApp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import app.base.core.tools.media.AudioConverter;

/**
 * Raw AsyncTask: params, progress and result are all Object, so the outcome travels through the
 * result field and doInBackground always returns null. An AsyncTask can be executed only once, so
 * each instance, and with it each nonce, serves a single request.
 */
public class HttpRequestTask extends AsyncTask{
    /**
     * Invoked on the main thread by the AsyncTask lifecycle; the api argument is the url after
     * MainApp.rewriteUrl has been applied.
     */
    public interface RequestCallback {
        void onStart(String api);
        void onProgress(String api, int readSize, int totalSize);
        void onResult(HttpRequestTask task, final ResponseData result);
        void onCancelled2(String api);
    }
    /**
     * Describes the upload for modes 3 and 4, and in modes 2 and 4 gives the path prefix for a
     * downloaded file. A non-empty text is sent as an extra FileText part. filePath names the file
     * whose bytes are streamed, and an empty filePath sends the part with no content.
     */
    public static class FormPart {
        public String fieldName;
        public String fileName;
        public String text;
        public String filePath;
        public FormPart(String fieldName, String fileName, String text, String filePath){
            this.fieldName = fieldName;
            this.fileName = fileName;
            this.text = text;
            this.filePath = filePath;
        }
        /**
         * Builds the tail of the file part's Content-Disposition header, which doInBackground
         * appends after "form-data; ". For fieldName voice and fileName a.wav it yields
         * name="voice";filename="a.wav". Null fields become the text null through string
         * concatenation.
         */
        public String buildContentDisposition() {
            return "name=\"" + fieldName + "\";" + "filename=\"" + fileName + "\"";
        }
    }

    public final RequestCallback listener;
    /**
     * Multipart boundary. configureConnection replaces it with a fresh UUID for every connection,
     * so the body must be built after that call for the delimiters to match the Content-Type
     * header.
     */
    public String boundary;
    /**
     * Signed, serialized parameters produced by addCommonParams. It must be set before the task
     * starts, because every mode sends it as the JsonData part.
     */
    public String json;
    /**
     * Endpoint chosen by a request method and rewritten in onPreExecute before doInBackground
     * opens it.
     */
    public String url;
    public FormPart formPart;
    /**
     * Selects the branch in doInBackground: 1 is a plain JSON post, 2 a JSON post with a split
     * response, 3 an upload with a text response, 4 an upload with a split response. Any other
     * value sends nothing. Every request method here sets 1.
     */
    public int mode;
    /**
     * Assigned by doInBackground and handed to onResult; stays null if mode matched no case.
     */
    public ResponseData result;
    /**
     * Six characters from AudioConverter.randomString, fixed when the task is constructed. It is
     * sent in the signed params, and some request methods return it.
     */
    public final String nonce = AudioConverter.randomString(6);
    /**
     * Outcome handed to onResult; both fields start as empty strings. body holds the response text
     * or the JSON prefix. detail holds an exception message, a non-200 failure text, or, in modes
     * 2 and 4, the saved file path. A caught exception with a null message leaves detail null.
     */
    public static class ResponseData {
        public String body = "";
        public String detail = "";
        @Override
        public void finalize() throws Throwable {
            super.finalize();
        }
    }

    @Override
    public void onPreExecute() {
        // Runs on the main thread before doInBackground, so the background code and every later
        // callback use the rewritten url.
        url = MainApp.rewriteUrl(url);
        listener.onStart(url);
    }

    @Override
    public void onProgressUpdate(Object[] objectValue) {
        // Forwards the first published value as readSize and always reports totalSize as 0.
        Integer[] values = (Integer[]) objectValue;
        listener.onProgress(url, values[0], 0);
    }

    @Override
    public void onPostExecute(Object objectResult) {
        // Runs on the main thread; the incoming argument is the null returned by doInBackground,
        // so the data comes from the result field instead.
        listener.onResult(HttpRequestTask.this, result);
    }

    @Override
    public void onCancelled(Object objectResult) {
        // AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled task never
        // delivers onResult.
        listener.onCancelled2(url);
    }

    @Override
    public Object doInBackground(Object[] objectParams) {
        Object[] params = objectParams;
        ResponseData respData;
        // Each case creates a fresh ResponseData, catches failures into detail and assigns result
        // before break. onPostExecute therefore sees the data of this run. The default case leaves
        // result untouched.
        switch  (mode) {
            case 1:
                respData = new ResponseData();
                try{
                    // A malformed url throws MalformedURLException here, which the catch turns
                    // into detail.
                    URL mURL = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection)mURL.openConnection();
                    // Must run before the body is built, because it generates the boundary that
                    // mText uses.
                    configureConnection(conn);
                    conn.connect();
                    // 构造要发送的数据
                    String mText =
                            "--"
                            + boundary
                            + "\r\n"
                            + "Content-Disposition: form-data; name=\"JsonData\""
                            + "\r\n\r\n"
                            + json
                            + "\r\n"//json
                            + "--"
                            + boundary
                            + "--"
                            + "\r\n";
                    DataOutputStream mOutputStream = new DataOutputStream(conn.getOutputStream());

                    // getBytes() uses the platform default charset, UTF-8 on Android. For boundary
                    // B the body is --B, CRLF, the JsonData header, a blank line, the JSON, CRLF,
                    // then the closing delimiter --B-- and CRLF.
                    mOutputStream.write(mText.getBytes());
                    mOutputStream.flush();
                    mOutputStream.close();
                    // Reading the input stream completes the request, and an error status makes
                    // getInputStream throw into the catch. readResponseText swallows its own read
                    // errors and returns an empty string, so a failed read can end with both body
                    // and detail empty.
                    respData.body = readResponseText(conn.getInputStream(),conn.getHeaderField("Content-Encoding"));
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    // The stack trace goes to the log, while the message, possibly null, is what
                    // the callback receives.
                    respData.detail = e.getMessage();
                }
                result = respData;
                break;
            case 2:
                respData = new ResponseData();
                try{
                    URL mURL = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection)mURL.openConnection();
                    configureConnection(conn);
                    conn.connect();
                    // 构造要发送的数据
                    String mText =
                            "--"
                                    + boundary
                                    + "\r\n"
                                    + "Content-Disposition: form-data; name=\"JsonData\""
                                    + "\r\n\r\n"
                                    + json
                                    + "\r\n";//json
                    DataOutputStream mOutputStream = new DataOutputStream(conn.getOutputStream());

                    mOutputStream.write(mText.getBytes());
                    // Written separately from the JsonData part, but it produces the same bytes as
                    // the closing delimiter in mode 1.
                    mOutputStream.write(("--" + boundary + "--" + "\r\n").getBytes());
                    mOutputStream.flush();
                    mOutputStream.close();
                    InputStream uncompressedIs;
                    // The response code is not checked in this mode; an error status makes
                    // getInputStream throw, and the outer catch records the message.
                    InputStream compressedIs = conn.getInputStream();
                    // check if file's compressed
                    String contentEncoding = conn.getHeaderField("Content-Encoding");

                    GZIPInputStream gisTemp =null;
                    try {
                        // Only a Content-Encoding that contains gzip is unwrapped. If the
                        // GZIPInputStream constructor cannot read the gzip header, the exception
                        // is logged and the raw stream is used.
                        if (contentEncoding != null && contentEncoding != "" && contentEncoding.contains("gzip"))
                            gisTemp = new GZIPInputStream(compressedIs);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    uncompressedIs = gisTemp != null ? gisTemp : compressedIs;
                    String strLen1 = conn.getHeaderField("Json-Length");
                    String strLen2 = conn.getHeaderField("File-Length");
                    // The response is treated as a JSON prefix of Json-Length bytes followed by
                    // file bytes. A missing or non-numeric header throws NumberFormatException,
                    // which the outer catch records in detail.
                    int iLen1 = Integer.parseInt(strLen1);
                    int iLen2 = Integer.parseInt(strLen2);
                    // readJsonPart stops right after iLen1 bytes, leaving the stream at the first
                    // file byte for the copy below.
                    byte[] jsonBuffer = readJsonPart(uncompressedIs, iLen1);
                    respData.body = new String(jsonBuffer, StandardCharsets.UTF_8);
                    long totalBytesRead2;
                    // File-Length only decides whether a file is expected. The copy takes
                    // everything left in the stream, whatever its size.
                    if (iLen2 > 0){
                        // The target path is formPart.filePath with eight random characters
                        // appended, so formPart must be set in this mode as well.
                        String fileName = formPart.filePath+AudioConverter.randomString(8);
                        FileOutputStream outputStream = new FileOutputStream(fileName);
                        byte[] buffer = new byte[1024];
                        int bytesRead2 = 0;
                        totalBytesRead2 = 0;
                        try {
                            // Copies until end of stream in 1 KB chunks. The finally closes the
                            // file even if a read fails, and the running total decides what detail
                            // reports.
                            while ((bytesRead2 = uncompressedIs.read(buffer)) != -1) {
                                totalBytesRead2 += bytesRead2;
                                outputStream.write(buffer, 0, bytesRead2);
                            }
                        } finally {
                            // 关闭输出流
                            outputStream.close();
                        }
                        // 关闭输入流
                        uncompressedIs.close();
                        // detail reports the saved path only when at least one byte was copied.
                        // Zero bytes leave detail empty while body still carries the JSON.
                        if (totalBytesRead2 <= 0){
                            respData.detail = "";
                        }else{
                            respData.detail = fileName;
                        }
                    }
                    conn.disconnect();
                } catch (Exception ea) {
                    ea.printStackTrace();
                    respData.detail = ea.getMessage();
                }
                result = respData;
                break;
            case 3:
                respData = new ResponseData();
                // Called outside the try, so a null formPart is not caught into detail and escapes
                // doInBackground; modes 3 and 4 require formPart.
                String tmp2 = formPart.buildContentDisposition();
                try{
                    URL mURL = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection)mURL.openConnection();
                    configureConnection(conn);
                    conn.connect();
                    // 构造要发送的数据
                    String mText =
                            "--"
                                    + boundary
                                    + "\r\n"
                                    + "Content-Disposition: form-data; name=\"JsonData\""
                                    + "\r\n\r\n"
                                    + json
                                    + "\r\n";//json
                    DataOutputStream mOutputStream = new DataOutputStream(conn.getOutputStream());

                    mOutputStream.write(mText.getBytes());
                    // A non-empty text goes out as a separate FileText part ahead of the file. A
                    // null text throws NullPointerException, which the catch turns into detail.
                    if (formPart.text.length()>0){
                        mText =
                                "--"
                                        + boundary
                                        + "\r\n"
                                        + "Content-Disposition: form-data; name=\"FileText\""
                                        + "\r\n\r\n"
                                        + formPart.text
                                        + "\r\n";
                        mOutputStream.write(mText.getBytes());
                    }
                    // The file part header is always written, so an empty filePath still produces
                    // a file part, only with no content.
                    mText =
                            "--"
                            + boundary
                            + "\r\n"
                            + "Content-Disposition: form-data; " + tmp2
                            + "\r\n\r\n";

                    mOutputStream.write(mText.getBytes()); // 发出第二部分

                    if (!formPart.filePath.equals("")){
                        // 构造文件数据
                        FileInputStream mFileInputStream = new FileInputStream(formPart.filePath);
                        try {
                            // 写入文件数据
                            byte[] buffer = new byte[1024]; // 设置缓冲区大小为1KB
                            int bytesRead3 = 0;
                            while ((bytesRead3 = mFileInputStream.read(buffer)) != -1) {
                                mOutputStream.write(buffer, 0, bytesRead3);
                            }
                        } finally {
                            mFileInputStream.close();
                        }
                    }

                    // The leading CRLF ends the file content so the closing delimiter starts its
                    // own line, as multipart framing requires.
                    mText =
                            "\r\n"
                                    + "--"
                                    + boundary
                                    + "--"
                                    + "\r\n";
                    mOutputStream.write(mText.getBytes());// 发出第三部分
                    mOutputStream.flush();
                    mOutputStream.close();

                    // getResponseCode returns the status instead of throwing on error codes, so a
                    // non-200 reply becomes a readable failure text rather than an exception.
                    int mHttpResponseCode = conn.getResponseCode();
                    if (mHttpResponseCode == HttpURLConnection.HTTP_OK) { //上传成功
                        respData.body = readResponseText(conn.getInputStream(),conn.getHeaderField("Content-Encoding"));
                    } else {
                        // Upload-failed text followed by the status; for example, status 413 gives
                        // 上传失败：code=413.
                        respData.detail = "上传失败：code=" + mHttpResponseCode;
                    }
                    conn.disconnect();
                } catch (Exception ea) {
                    // Unlike modes 1 and 2, no stack trace is printed; only the message reaches
                    // the callback.
                    respData.detail = ea.getMessage();
                }
                result = respData;
                break;
            // Sends the same body as mode 3. Only a 200 response is handled differently: it is
            // split into JSON and a saved file, as in mode 2.
            case 4:
                respData = new ResponseData();
                String tmp3 = formPart.buildContentDisposition();
                try{
                    URL mURL = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection)mURL.openConnection();
                    configureConnection(conn);
                    conn.connect();
                    // 构造要发送的数据
                    String mText =
                            "--"
                                    + boundary
                                    + "\r\n"
                                    + "Content-Disposition: form-data; name=\"JsonData\""
                                    + "\r\n\r\n"
                                    + json
                                    + "\r\n";//json
                    DataOutputStream mOutputStream = new DataOutputStream(conn.getOutputStream());

                    mOutputStream.write(mText.getBytes());
                    if (formPart.text.length()>0){
                        mText =
                                "--"
                                        + boundary
                                        + "\r\n"
                                        + "Content-Disposition: form-data; name=\"FileText\""
                                        + "\r\n\r\n"
                                        + formPart.text
                                        + "\r\n";
                        mOutputStream.write(mText.getBytes());
                    }
                    mText =
                            "--"
                                    + boundary
                                    + "\r\n"
                                    + "Content-Disposition: form-data; " + tmp3
                                    + "\r\n\r\n";

                    mOutputStream.write(mText.getBytes()); // 发出第二部分

                    if (!formPart.filePath.equals("")){
                        // 构造文件数据
                        FileInputStream mFileInputStream = new FileInputStream(formPart.filePath);
                        try {
                            // 写入文件数据
                            byte[] buffer = new byte[1024]; // 设置缓冲区大小为1KB
                            int bytesRead3 = 0;
                            while ((bytesRead3 = mFileInputStream.read(buffer)) != -1) {
                                mOutputStream.write(buffer, 0, bytesRead3);
                            }
                        } finally {
                            mFileInputStream.close();
                        }
                    }

                    mText =
                            "\r\n"
                                    + "--"
                                    + boundary
                                    + "--"
                                    + "\r\n";
                    mOutputStream.write(mText.getBytes());// 发出第三部分
                    mOutputStream.flush();
                    mOutputStream.close();

                    int mHttpResponseCode = conn.getResponseCode();
                    // Only a 200 response is read and split; any other status sets the failure
                    // text and leaves body empty.
                    if (mHttpResponseCode == HttpURLConnection.HTTP_OK) { //上传成功
                        InputStream uncompressedIs;
                        InputStream compressedIs = conn.getInputStream();
                        // check if file's compressed
                        String contentEncoding = conn.getHeaderField("Content-Encoding");
                        GZIPInputStream gisTemp =null;
                        try {
                            if (contentEncoding != null && contentEncoding != "" && contentEncoding.contains("gzip"))
                                gisTemp = new GZIPInputStream(compressedIs);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        uncompressedIs = gisTemp != null ? gisTemp : compressedIs;
                        String strLen1 = conn.getHeaderField("Json-Length");
                        String strLen2 = conn.getHeaderField("File-Length");
                        int iLen1 = Integer.parseInt(strLen1);
                        int iLen2 = Integer.parseInt(strLen2);
                        byte[] jsonBuffer = readJsonPart(uncompressedIs, iLen1);
                        respData.body = new String(jsonBuffer, StandardCharsets.UTF_8);
                        if (iLen2 > 0){
                            // As in mode 2, the downloaded file is named from the uploaded file's
                            // path plus eight random characters.
                            String fileName = formPart.filePath+AudioConverter.randomString(8);
                            // 创建本地文件输出流
                            FileOutputStream outputStream = new FileOutputStream(fileName);
                            byte[] buffer = new byte[1024];
                            int bytesRead3 = 0;
                            long totalBytesRead3 = 0;
                            try {
                                while ((bytesRead3 = uncompressedIs.read(buffer)) != -1) {
                                    totalBytesRead3 += bytesRead3;
                                    outputStream.write(buffer, 0, bytesRead3);
                                }
                            } finally {
                                // 关闭输出流
                                outputStream.close();
                            }
                            // 关闭输入流
                            uncompressedIs.close();
                            if (totalBytesRead3 <= 0){
                                respData.detail = "";
                            }else{
                                respData.detail = fileName;
                            }
                        }
                    } else {
                        respData.detail = "上传失败：code=" + mHttpResponseCode;
                    }
                    conn.disconnect();
                } catch (Exception ea) {
                    respData.detail = ea.getMessage();
                }
                result = respData;
                break;
            default:
                break;
        }
        return null;
    }
    /**
     * Shared by every instance. The cached pool lets requests run in parallel, while
     * singleExecutor runs its tasks one at a time in submission order.
     */
    public static ExecutorService cachedPool = Executors.newCachedThreadPool();
    public static ExecutorService singleExecutor = Executors.newSingleThreadExecutor();

    /**
     * Request methods share one pattern: build the endpoint fields, call addCommonParams to add
     * the shared fields and produce json, set mode 1 and url, then execute. The order matters
     * because doInBackground reads json and onPreExecute rewrites url once the task starts.
     * Calling any request method twice on one instance makes AsyncTask throw
     * IllegalStateException.
     */
    public String loadNewDict(String funcid,String word,String hanz){
        Map<String, String> params = new HashMap<>();
        params.put("funcid",funcid);
        params.put("word",word);
        params.put("hanz",hanz);
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/Ufiles2/newdict";
        executeOnExecutor(cachedPool, new String[0]);
        // Returns this task's nonce, the same value sent in the signed nonce field.
        return nonce;
    }
    public void loadHbWords(String funcid,String bookID,String hanz){
        Map<String, String> params = new HashMap<>();
        params.put("funcid",funcid);
        params.put("bookid",bookID);
        params.put("wordtype",hanz);
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/Transform/hbwords";
        executeOnExecutor(cachedPool, new String[0]);
    }
    public void loadSimpleWords(String funcid,String unitid){
        Map<String, String> params = new HashMap<>();
        params.put("funcid",funcid);
        params.put("unitid",unitid);
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/bookdata/simplewords";
        executeOnExecutor(cachedPool, new String[0]);
    }
    public void loadDictationWords(String funcid,String unitid){
        Map<String, String> params = new HashMap<>();
        params.put("funcid",funcid);
        // The book id is read from MainApp at call time on the calling thread, not when the
        // request later runs.
        String bookid = String.valueOf(MainApp.bookInfo.m_BookID);
        params.put("bookid",bookid);
        params.put("unitid",unitid);
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/bookdata/dictationword";
        executeOnExecutor(cachedPool, new String[0]);
    }
    public void loadHtml(String fileurl,String filename){
        Map<String, String> params = new HashMap<>();
        // The fileurl argument is sent under the funcid key, as in the other methods that take
        // fileurl.
        params.put("funcid",fileurl);
        params.put("filename",filename);
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/Ufiles/gethtml";
        executeOnExecutor(cachedPool, new String[0]);
    }
    public void reportGameFinish(String fileurl,String unitid,String times,String rate,String gametype){
        Map<String, String> params = new HashMap<>();
        params.put("funcid",fileurl);
        String bookid = String.valueOf(MainApp.bookInfo.m_BookID);
        params.put("bookid",bookid);
        params.put("unitid",unitid);
        params.put("times",times);
        params.put("rate",rate);
        params.put("gametype",gametype);
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/game/gamelinkfinish";
        executeOnExecutor(cachedPool, new String[0]);
    }
    public void loadDictationText(String fileurl){
        Map<String, String> params = new HashMap<>();
        params.put("funcid",fileurl);
        // The current unit id comes from MainApp.bookInfo at call time, so a unit change after
        // this call does not affect the request.
        String unitid = String.valueOf(MainApp.bookInfo.m_CurrentUnit._id);
        params.put("unitid",unitid);
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/diandu2/dictationtext";
        executeOnExecutor(cachedPool, new String[0]);
    }
    public void loadUnitScore(String fileurl){
        Map<String, String> params = new HashMap<>();
        params.put("funcid",fileurl);
        params.put("bookid",String.valueOf(MainApp.bookInfo.m_BookID));
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/exerdata/unitscore";
        executeOnExecutor(cachedPool, new String[0]);
    }
    public void submitListen(String fileurl,String unit,String index,String wid,String score5,String score100,String answer){
        Map<String, String> params = new HashMap<>();
        params.put("funcid",fileurl);
        params.put("unitid",unit);
        params.put("exerindex",index);
        params.put("exerid",wid);
        params.put("score5",score5);
        params.put("score100",score100);
        params.put("answer",answer);
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/userdata/submitlisten";
        executeOnExecutor(cachedPool, new String[0]);
    }
    public void loadSmallUnits(String fileurl,String bookid){
        Map<String, String> params = new HashMap<>();
        params.put("funcid",fileurl);
        params.put("bookid",bookid);
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/bookdata/smallunit";
        executeOnExecutor(cachedPool, new String[0]);
    }
    public void loadOneWord(String fileurl,String unitid){
        Map<String, String> params = new HashMap<>();
        params.put("funcid",fileurl);
        params.put("wordid",unitid);
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/bookdata/oneword";
        executeOnExecutor(cachedPool, new String[0]);
    }
    public void loadWordList(String fileurl,String unit,String exercise){
        Map<String, String> params = new HashMap<>();
        params.put("funcid",fileurl);
        params.put("unitid",unit);
        params.put("exercise",exercise);
        String bookid = String.valueOf(MainApp.bookInfo.m_BookID);
        params.put("bookid",bookid);
        // Fixed values sent with every word-list request, alongside the caller's unit and
        // exercise.
        params.put("type","(1,2)");
        params.put("count","2");
        params.put("random","1");
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/bookdata/wordlist3";
        executeOnExecutor(cachedPool, new String[0]);
    }
    public void loadAppInfo(String fileurl){
        Map<String, String> params = new HashMap<>();
        params.put("funcid",fileurl);
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/Serve/appinfo";
        // The only request routed to singleExecutor, so concurrent app-info requests run one after
        // another rather than in parallel.
        executeOnExecutor(singleExecutor, new String[0]);
    }
    public void loadAllUnits(String fileurl){
        Map<String, String> params = new HashMap<>();
        params.put("funcid",fileurl);
        params.put("marketid","A");
        params.put("bookid",String.valueOf(MainApp.bookInfo.m_BookID));
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/bookdata/allunit";
        executeOnExecutor(cachedPool, new String[0]);
    }
    public void loadVideoList(String fileurl,String bookid,String unitid){
        Map<String, String> params = new HashMap<>();
        params.put("funcid",fileurl);
        params.put("bookid",bookid);
        params.put("unitid",unitid);
        params.put("videoonly","0");
        params.put("mediatype","-1");
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/Lesson/videolist";
        executeOnExecutor(cachedPool, new String[0]);
    }
    public void loadVideoTrack(String fileurl,String videoid){
        Map<String, String> params = new HashMap<>();
        params.put("funcid",fileurl);
        params.put("videoid",videoid);
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/Lesson/videotrack";
        executeOnExecutor(cachedPool, new String[0]);
    }
    public void submitExercise(String fileurl,String index,String wid,String score5,String score100,String answer){
        Map<String, String> params = new HashMap<>();
        params.put("funcid",fileurl);
        String unitid = String.valueOf(MainApp.bookInfo.m_CurrentUnit._id);
        params.put("unitid",unitid);
        params.put("exerindex",index);
        params.put("exerid",wid);
        params.put("score5",score5);
        params.put("score100",score100);
        params.put("answer",answer);
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/exerdata/submitexer";
        executeOnExecutor(cachedPool, new String[0]);
    }
    public void submitWord(String fileurl,String allscore,String wid,String count,String readScore,String writeScore,String score1,String score2){
        Map<String, String> params = new HashMap<>();
        params.put("funcid",fileurl);
        String unitid = String.valueOf(MainApp.bookInfo.m_CurrentUnit._id);
        params.put("unitid",unitid);
        params.put("allcount",allscore);
        params.put("wordid",wid);
        params.put("excount",count);
        params.put("readscore",readScore);
        params.put("writescore",writeScore);
        params.put("ex1score",score1);
        params.put("ex2score",score2);
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/userdata/submitword";
        executeOnExecutor(cachedPool, new String[0]);
    }
    public void translateDict(String funcid,String word,String gtype){
        final Map<String, String> params = new HashMap<>();
        params.put("funcid",funcid);
        params.put("word",word);
        params.put("from",gtype);
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/Picturedict/dicttranslate";
        executeOnExecutor(cachedPool, new String[0]);
    }
    public String addWord(String funcid, String wtype, String wid, String unitid, String bookid){
        Map<String, String> params = new HashMap<>();
        params.put("funcid",funcid);
        params.put("wordtype",wtype);
        params.put("wordid",wid);
        params.put("unitid",unitid);
        params.put("bookid",bookid);
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/wordbook/addword";
        executeOnExecutor(cachedPool, new String[0]);
        return nonce;
    }
    public String addExercise(String funcid,String wid,String unitid){
        Map<String, String> params = new HashMap<>();
        params.put("funcid",funcid);
        params.put("exerid",wid);
        params.put("unitid",unitid);
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/exerdata/addexercise";
        executeOnExecutor(cachedPool, new String[0]);
        return nonce;
    }
    public void findWxPay(String funcid,String code){
        Map<String, String> params = new HashMap<>();
        params.put("funcid",funcid);
        params.put("code",code);
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/WXpay/findpay";
        executeOnExecutor(cachedPool, new String[0]);
    }
    public void queryWxPay(String funcid){
        Map<String, String> params = new HashMap<>();
        params.put("funcid",funcid);
        params.put("marketid","A");
        // The trade number is read from MainApp.userInfo at call time; queryAliPay sends the same
        // fields to its own endpoint.
        params.put("tradeno",MainApp.userInfo.m_CurTradeNo);
        params.put("bookid",String.valueOf(MainApp.bookInfo.m_BookID));
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/WXpay/querypay";
        executeOnExecutor(cachedPool, new String[0]);
    }
    public void queryAliPay(String funcid){
        Map<String, String> params = new HashMap<>();
        params.put("funcid",funcid);
        params.put("marketid","A");
        params.put("tradeno",MainApp.userInfo.m_CurTradeNo);
        params.put("bookid",String.valueOf(MainApp.bookInfo.m_BookID));
        addCommonParams(params);
        mode = 1;
        url = "https://app.example/v2/ALIpay/querypay";
        executeOnExecutor(cachedPool, new String[0]);
    }
    static {
        Executors.newFixedThreadPool(7);
    }
    // Adds the common request fields, signs them and serializes the result as JSON
    public final void addCommonParams(Map<String, String> params) {
        // These puts overwrite any caller entry with the same key, so a request method cannot
        // override appid, userid, appversion, api, time or nonce.
        params.put("appid","com.example.app");
        params.put("userid",String.valueOf(MainApp.userInfo.m_UserID));
        params.put("appversion", MainApp.sizeLimit);
        params.put("api","2");
        // Seconds since the epoch. The int cast keeps the value exact only while it stays below
        // 2^31.
        long unixTimestamp = System.currentTimeMillis() / 1000L;
        // 转换为整数
        params.put("time",String.valueOf((int)unixTimestamp));
        params.put("nonce",nonce);
        String  signal = "";
        try {
            // The signature covers every field added so far, and signal itself is put afterwards.
            // If makeSignal throws, the request still goes out with an empty signal.
            signal = AudioConverter.makeSignal(params,0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("signal",signal);
        // Gson writes the map as a flat JSON object of strings. HashMap gives no key order, so
        // field order in the JSON can vary between calls.
        json = (new Gson()).toJson(params);
    }
    /**
     * Drains the stream to its end in 1 KB reads and closes it, so callers must not use the stream
     * afterwards.
     */
    public final byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;

        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }

        byte[] result = outputStream.toByteArray();
        outputStream.close();
        inputStream.close();

        return result;
    }
    /**
     * Reads at most length bytes and never past them, so the caller can keep reading the rest of
     * the same stream. Each read asks for min(1024, remaining); for length 2500 the requests are
     * 1024, 1024 and 452 when every read is full, and a short read just loops again. An early end
     * of stream returns the bytes read so far without error, and length 0 returns an empty array.
     */
    private byte[] readJsonPart(InputStream inputStream, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid Json-Length: " + length);
        }
        // Initial capacity is capped at 1024, so a large header value does not allocate its full
        // size up front.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(Math.min(length, 1024));
        byte[] buffer = new byte[1024];
        int remainingBytes = length;
        while (remainingBytes > 0) {
            int bytesRead = inputStream.read(buffer, 0, Math.min(buffer.length, remainingBytes));
            if (bytesRead == -1) {
                break;
            }
            outputStream.write(buffer, 0, bytesRead);
            remainingBytes -= bytesRead;
        }
        return outputStream.toByteArray();
    }
    /**
     * Decodes the whole response as UTF-8, unwrapping gzip when the header names it. Every
     * exception is logged and swallowed, so failure yields an empty string rather than an error.
     */
    public final String readResponseText(InputStream inputStream,String contentEncoding){
        String res = "";
        GZIPInputStream gisTemp =null;
        try {
            if (contentEncoding != null && contentEncoding != "" && contentEncoding.contains("gzip"))
                gisTemp = new GZIPInputStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (gisTemp == null) {
                res = new String(readAllBytes(inputStream),StandardCharsets.UTF_8);
            }else{
                res = new String(readAllBytes(gisTemp),StandardCharsets.UTF_8);
                gisTemp.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
    /**
     * Uses the same gzip detection as doInBackground. It returns a GZIPInputStream when the header
     * contains gzip and the gzip header parses, otherwise the original stream.
     */
    public final InputStream maybeGunzip(InputStream compressedIs,String contentEncoding){
        GZIPInputStream gisTemp = null;
        try {
            if (contentEncoding != null && contentEncoding != "" && contentEncoding.contains("gzip")) {
                gisTemp = new GZIPInputStream(compressedIs);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        InputStream uncompressedIs = gisTemp == null ? compressedIs : gisTemp;
        return uncompressedIs;
    }
    /**
     * listener must be non-null, because every lifecycle callback calls it without a check.
     */
    public HttpRequestTask(RequestCallback listener) {
        this.listener = listener;
    }
    /**
     * Sets up a POST with 20-second connect and read timeouts and a multipart Content-Type. It
     * also stores a new random boundary in the field, so it must run once per connection, before
     * the body is written.
     */
    public final void configureConnection(HttpURLConnection conn) throws ProtocolException {
        conn.setRequestMethod("POST"); // 设置请求方式
        conn.setConnectTimeout(20 * 1000); // 连接超时：20秒
        conn.setReadTimeout(20 * 1000); // 读取超时：20秒
        // Http请求的各种 Headers 参数的设置
        conn.setRequestProperty("Accept", "*/*"); // 告知服务器客户端能处理的媒体类型
        conn.setRequestProperty("Accept-Encoding", "gzip, deflate"); // 告知服务器客户端支持的内容编码方式
        boundary = UUID.randomUUID().toString(); // 随机生成边界字符串
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary); // 设置表单的Content-Type
        conn.setDoOutput(true); // 启用输出流
        conn.setDoInput(true); // 启用输入流
    }
}
