/*
 * Bitmap loader callback that shows each loaded bitmap in the ivSlide view of the classMain
 * instance given at construction.
 */
package app.exercise.dialog;

import app.media.BitmapLoader;

import android.graphics.Bitmap;

import com.nordetor.mjxxyydd.columns.ganhuo.classMain;

public class MainBitmapTarget implements BitmapLoader.BitmapCallback {
    public final classMain main;
    public MainBitmapTarget(classMain main) {
        this.main = main;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        main.ivSlide.setImageBitmap(bitmap);
    }
}
