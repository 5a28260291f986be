/*
 * Bitmap loader callback that puts each loaded bitmap into the slideImage view of the
 * FullScreenClass it was built with.
 */
package app.exercise.dialog;

import app.media.BitmapLoader;

import android.graphics.Bitmap;

import com.nordetor.mjxxyydd.columns.ganhuo.FullScreenClass;

// 用于全屏
public class FullScreenBitmapTarget implements BitmapLoader.BitmapCallback {
    public final FullScreenClass screen;
    public FullScreenBitmapTarget(FullScreenClass fullScreen) {
        this.screen = fullScreen;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        screen.slideImage.setImageBitmap(bitmap);
    }
}
