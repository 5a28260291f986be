/*
 * Touch listener that toggles the held CustomVideoView between playing and paused, returning false
 * so the touched view still receives the event.
 */
package app.media;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.nordetor.mjxxyydd.utilitis.CustomVideoView;

public class VideoTouchListener implements View.OnTouchListener {
    public final CustomVideoView videoView;

    public VideoTouchListener(CustomVideoView videoView) {
        this.videoView = videoView;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The action type is not checked, so every event delivered to this listener flips playback
        // once.
        if (videoView.isPlaying()) {
            videoView.pause();
        } else {
            videoView.start();
        }
        return false;//注意此处返回false，表示事件未被消费，后续仍会处理
    }
}
