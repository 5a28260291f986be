/*
 * Decodes a GIF from a raw resource into a Movie and draws it in a loop, stretched to the view's
 * size. setMovieResource resets the clock and asks for a new layout and redraw. onMeasure asks for
 * the movie's natural size. onDraw picks the frame from the time since the first draw, and posts
 * another redraw only when the movie has a positive duration.
 */
package com.nordetor.mjxxyydd.utilitis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an animated GIF from a raw resource in a loop.
 */
public class GifView extends View {
    /**
     * Stays null until a decode succeeds; while it is null, onMeasure falls back to View's default
     * and onDraw draws nothing.
     */
    Movie movie;
    /**
     * Zero means the clock is not started; the next onDraw sets it to the uptime of that draw.
     */
    long startTime;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMovieResource(int rawRes) {
        try (InputStream is = getResources().openRawResource(rawRes)) {
            movie = Movie.decodeStream(is);
        } catch (IOException ignored) {
        }
        // Resetting makes the newly set movie start from its first frame instead of partway
        // through the old clock.
        startTime = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (movie == null) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        // resolveSize keeps the natural size unless the parent limits it: a 200x100 movie under an
        // AT_MOST 150 width spec measures 150 wide.
        setMeasuredDimension(resolveSize(movie.width(), widthSpec), resolveSize(movie.height(), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) return;
        long now = SystemClock.uptimeMillis();
        if (startTime == 0) startTime = now;
        int duration = movie.duration();
        // With a duration of 1000 ms and 2500 ms elapsed, the frame at 500 ms is shown; a zero
        // duration always shows frame 0.
        movie.setTime(duration > 0 ? (int) ((now - startTime) % duration) : 0);
        // The frame is scaled to fill the view.
        canvas.save();
        // Each axis is scaled on its own, so the aspect ratio is not kept: a 200-wide movie in a
        // 400-wide view is scaled by 2 horizontally.
        canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Asking for the next animation frame is what keeps the loop running; a still image is
        // drawn once.
        if (duration > 0) postInvalidateOnAnimation();
    }
}
