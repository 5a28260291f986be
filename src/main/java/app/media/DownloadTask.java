/*
 * Downloads one URL to a local file on a background thread and reports the outcome to a
 * DownloadListener. The caller executes it with two strings, the address and the target file name.
 * doInBackground streams the response body into the file in 1024-byte chunks and publishes a
 * whole-number percentage when the length is known. It returns either the file name or a string
 * starting with "ERR_", which onPostExecute or onCancelled hands to the listener on the UI thread.
 */
package app.media;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载类。
 * 参数为下载地址和保存的文件名，返回结果是字符串（错误描述/文件名），进度。
 */
public class DownloadTask extends AsyncTask {

    /** 下载返回结果给使用代码 */
    public final DownloadListener listener;

    public DownloadTask(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Forwards doInBackground's return value unchanged, so the listener tells success from failure
     * by the "ERR_" prefix.
     */
    @Override
    public void onPostExecute(Object result) {
        String s = (String)result;
        if (listener != null) {
            listener.onFinished(s);
        }
    }

    /**
     * Runs instead of onPostExecute after cancel(). A null result is reported as ERR_CANCELLED;
     * otherwise the result is passed on as returned, which may be the file name if the cancel came
     * after the loop ended.
     */
    @Override
    public void onCancelled(Object result) {
        if (listener != null) {
            listener.onFinished(result == null ? "ERR_CANCELLED" : (String)result);
        }
    }

    @Override
    public void onProgressUpdate(Object[] values) {
        // Each update carries a single percentage from 0 to 100.
        Integer[] progress = (Integer[])values;
        super.onProgressUpdate(progress);
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    @Override
    public Object doInBackground(Object[] args) {
        // Callers must pass at least two String arguments. A non-String argument or a missing one
        // throws here or at the next lines, before the try block, so no ERR_ result is produced.
        String[] params = java.util.Arrays.copyOf(args, args.length, String[].class);
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        int fileLength = 0;
        String result = null;

        String downurl = params[0];
        String filename = params[1];

        try {
            // The address goes through MainApp.rewriteUrl before the connection is opened.
            URL url = new URL(com.nordetor.mjxxyydd.application.MainApp.rewriteUrl(downurl));
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 status returns this message and writes no file.
                result = "ERR_Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            } else {
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                fileLength = connection.getContentLength();

                // The result is set to the file name before the loop, so any later branch that
                // does not overwrite it means success.
                input = connection.getInputStream();
                output = new FileOutputStream(filename);
                // on success the result is the file name
                result = filename;
                boolean cancelled = false;
                // download the file
                byte[] data = new byte[1024];
                long total = 0;
                int count;
                // Cancellation is checked only after a read returns, so a read that blocks delays
                // it. The partial file is deleted further down, once the streams are closed.
                while ((count = input.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        input.close();
                        result = "ERR_CANCELLED";
                        cancelled = true;
                        break;
                    }
                    // total is a long, so total * 100 cannot overflow. For example, 512 bytes of
                    // 2048 gives 512*100/2048 = 25.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0)
                        // only if total length is known
                        publishProgress(new Integer[]{(int) (total * 100 / fileLength)});
                    output.write(data, 0, count);
                }

                // The streams are closed before any delete so the file can be removed. The finally
                // block repeats the closing for paths where an exception skipped this block.
                try {
                    output.flush();
                    output.close();
                    input.close();
                } catch (IOException ignored) { }
                connection.disconnect();
                if (cancelled) new File(filename).delete();

                // Only a reported length of exactly 0 is rejected; -1 (length unknown) keeps the
                // file. A zero-length download yields ERR_FILE_SIZE, or ERR_FAIL_DELFILE if the
                // empty file cannot be deleted.
                if (!cancelled && fileLength == 0) {
                    File file = new File(filename);
                    if (file.isFile() && file.exists()) {
                        if (file.delete()) result = "ERR_FILE_SIZE";
                        else result = "ERR_FAIL_DELFILE";
                    } else {
                        result = "ERR_FILE_SIZE";
                    }
                }
            }
        } catch (Exception e) {
            // Any exception inside the try becomes "ERR_" plus the exception's text, for example a
            // malformed URL or a write failure.
            result = "ERR_" + e.toString();
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
                if (input != null) input.close();
            } catch (IOException ignored) { }
            if (connection != null) connection.disconnect();
        }

        return result;
    }

    /**
     * onProgress receives one percentage per call. onFinished receives either the saved file name
     * or an "ERR_" string.
     */
    public interface DownloadListener {
        public void onProgress(Integer... values);
        public void onFinished(String result);
    }

}
