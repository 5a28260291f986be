/*
 * Bitmap loader callback that sets each loaded bitmap directly on the ImageView handed to its
 * constructor, so one instance serves one view.
 */
package app.ui.dialog;

import app.media.BitmapLoader;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nordetor.mjxxyydd.columns.huiben.hbMain;

public class ImageViewBitmapTarget implements BitmapLoader.BitmapCallback {
    public final ImageView imageView;

    public ImageViewBitmapTarget(hbMain activity, ImageView view) {
        imageView = view;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }
}
