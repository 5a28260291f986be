package com.nordetor.mjxxyydd.utilitis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import app.media.SlideshowListener;

/**
 * Shows images one after another: every 5.5 s the current one fades out and the next fades in
 * (SlideshowListener). random picks the next at random; without loop it stops at the last one;
 * autoStart resumes the switching when the view is attached again.
 */
public class AutoSwitchImageView extends ImageView {
    public int[] images;
    public int index;
    public boolean random, loop, autoStart;
    boolean running;
    final SlideRunnable slides = new SlideRunnable();

    public AutoSwitchImageView(Context context) {
        super(context);
    }

    public AutoSwitchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImages(int[] ids) {
        images = ids;
    }

    public void startSwitch() {
        stopSwitch();
        if (images == null || images.length == 0) return;
        running = true;
        index = 0;
        setImageResource(images[0]);
        postDelayed(slides, 5500);
    }

    public void stopSwitch() {
        running = false;
        removeCallbacks(slides);
        clearAnimation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoStart && !running) startSwitch();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopSwitch();
        super.onDetachedFromWindow();
    }

    /** Fades the current image out; SlideshowListener then shows the next and posts this again. */
    public class SlideRunnable implements Runnable {
        @Override
        public void run() {
            if (!running || (!random && !loop && index >= images.length - 1)) return;
            AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
            fade.setDuration(830);
            fade.setFillAfter(true);
            fade.setAnimationListener(new SlideshowListener(AutoSwitchImageView.this, this));
            startAnimation(fade);
        }
    }
}
