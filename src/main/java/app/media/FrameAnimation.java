/*
 * A one-shot frame animation that calls the listener's onStart as soon as it starts. It also posts
 * onEnd to the main thread totalDuration ms later. The end call follows that set duration, not the
 * frames, so setTotalDuration must come before start.
 */
package app.media;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays its frames once and tells the listener when it starts and after the total duration.
 */
public class FrameAnimation extends AnimationDrawable {
    public interface Listener {
        void onStart();
        void onEnd();
    }

    final Listener listener;
    int totalDuration;

    public FrameAnimation(Listener listener) {
        this.listener = listener;
        setOneShot(true);
    }

    public void setTotalDuration(int ms) {
        totalDuration = ms;
    }

    @Override
    public void start() {
        super.start();
        listener.onStart();
        // If totalDuration is still 0, onEnd is posted with no delay and runs right after the
        // current main-thread work.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onEnd();
            }
        }, totalDuration);
    }
}
