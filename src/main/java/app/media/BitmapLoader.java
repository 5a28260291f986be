package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.nordetor.mjxxyydd.application.MainApp;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image (args: url, local path), keeps it at the local path when save is set, and
 * hands the decoded bitmap to the callback on the UI thread. A failed load calls nothing.
 */
public class BitmapLoader extends AsyncTask<String, Void, Bitmap> {
    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    final BitmapCallback callback;
    final boolean save;

    public BitmapLoader(BitmapCallback callback, boolean save) {
        this.callback = callback;
        this.save = save;
    }

    @Override
    public Bitmap doInBackground(String... args) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(MainApp.rewriteUrl(args[0])).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) bytes.write(buf, 0, n);
            }
            byte[] data = bytes.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Only an image is kept, so a later visit never reads an error page from the cache.
            if (bitmap != null && save) {
                try (OutputStream out = new FileOutputStream(args[1])) {
                    out.write(data);
                }
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        if (bitmap != null && callback != null) callback.onBitmapLoaded(bitmap);
    }
}
