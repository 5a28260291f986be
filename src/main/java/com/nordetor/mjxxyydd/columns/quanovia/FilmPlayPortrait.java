/*
 * A portrait video screen. onCreate wires the views and sets up a main-thread handler that redraws
 * the time and bar on message 1. It also schedules a one-time fade of the hint after 3 s and keeps
 * one reusable task that fades the controls. showControls reveals the controls and restarts their
 * 5 s hide; it is called from the play button, a finished seek and any touch down on the video.
 * Prepared and completion handling are passed to listener classes given this activity. finish
 * reports the current position, and onDestroy empties the handler's queue and stops playback.
 */
package com.nordetor.mjxxyydd.columns.quanovia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.utilitis.BaseActivity;
import com.nordetor.mjxxyydd.utilitis.CustomVideoView;

import java.util.Locale;

import app.quanovia.listeners.HideControlsAnimListener;
import app.quanovia.listeners.HideHintAnimListener;
import app.quanovia.listeners.VideoCompletionListener;
import app.quanovia.listeners.VideoPreparedListener;

/**
 * Plays one video ("url", titled "title") from "time" ms on, with a play/pause button, times and
 * a seek bar that hide 5 s after the last touch. It closes when the video ends; on closing it
 * hands back the position, both as the result code and as the "result" extra.
 */
public class FilmPlayPortrait extends BaseActivity {
    public CustomVideoView videoView;
    public View controlsView, hintView;
    public ImageView playButton;
    public TextView currentTimeText, durationText;
    public SeekBar seekBar;
    /**
     * Starts as the "time" extra; onPause overwrites it with the position at the moment of
     * pausing.
     */
    public int resumePosition;
    public Handler handler;
    /**
     * This is one shared instance so showControls and the seek bar can remove a pending run before
     * scheduling another.
     */
    public Runnable hideControlsTask;

    /** An AnimationListener that only needs onAnimationEnd. */
    public static class AnimationEndAdapter implements Animation.AnimationListener {
        /**
         * owner is not stored, and all three callbacks are empty.
         */
        public AnimationEndAdapter(Object owner) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filmplay);
        videoView = findViewById(R.id.vvFilm);
        controlsView = findViewById(R.id.llControls);
        hintView = findViewById(R.id.tvHint);
        playButton = findViewById(R.id.ivPlay);
        currentTimeText = findViewById(R.id.tvCurrent);
        durationText = findViewById(R.id.tvDuration);
        seekBar = findViewById(R.id.sbFilm);
        ((TextView) findViewById(R.id.tvFilmTitle)).setText(getIntent().getStringExtra("title"));
        resumePosition = getIntent().getIntExtra("time", 0);

        // Message 1, sent every second once the video is prepared, moves the time and the bar on.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Other message kinds are ignored, and updates stop once the activity is
                // finishing.
                if (msg.what != 1 || isFinishing()) return;
                int position = videoView.getCurrentPosition();
                // The maximum is set again on each update from the view's duration, so the bar's
                // scale follows the video once the duration is known.
                seekBar.setMax(videoView.getDuration());
                seekBar.setProgress(position);
                currentTimeText.setText(formatTime(position));
            }
        };
        hideControlsTask = new Runnable() {
            @Override
            public void run() {
                AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
                fade.setDuration(500);
                fade.setAnimationListener(new HideControlsAnimListener(FilmPlayPortrait.this));
                controlsView.startAnimation(fade);
            }
        };
        // The hint fades once, 3 s after creation, whatever the user touches.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
                fade.setDuration(500);
                fade.setAnimationListener(new HideHintAnimListener(FilmPlayPortrait.this));
                hintView.startAnimation(fade);
            }
        }, 3000);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle follows the view's actual playing state and swaps the icon to match.
                // Either way, the controls then stay for another 5 s.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playButton.setImageResource(R.drawable.video_btn_down);
                } else {
                    videoView.start();
                    playButton.setImageResource(R.drawable.ic_pause);
                }
                showControls();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // While the user drags, only the time text follows the thumb; the video itself
                // moves when the drag ends.
                if (fromUser) currentTimeText.setText(formatTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // The pending hide is cancelled so the controls stay while the thumb is held.
                // onStopTrackingTouch arms it again through showControls.
                handler.removeCallbacks(hideControlsTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                videoView.seekTo(bar.getProgress());
                showControls();
            }
        });
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) showControls();
                // Returning true consumes the whole gesture on the video, so a touch only ever
                // shows the controls.
                return true;
            }
        });

        videoView.setOnPreparedListener(new VideoPreparedListener(this));
        videoView.setOnCompletionListener(new VideoCompletionListener(this));
        // The url goes through rewriteUrl, so when the server setting is set, it replaces the
        // scheme, host and port.
        videoView.setVideoPath(MainApp.rewriteUrl(getIntent().getStringExtra("url")));
        playButton.setImageResource(R.drawable.ic_pause);
    }

    /** Shows the controls and hides them again 5 s from now. */
    public void showControls() {
        // Clearing the animation stops a fade in progress, so the controls come back fully visible
        // at once.
        controlsView.clearAnimation();
        controlsView.setVisibility(View.VISIBLE);
        // Removing first leaves at most one hide pending, so the 5 s count restarts from the
        // latest call.
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, 5000);
    }

    /** "mm:ss" of a time in ms. */
    public String formatTime(int ms) {
        // Seconds are truncated and minutes never wrap into hours. For example, 125,900 ms gives
        // 02:05 and 3,725,000 ms gives 62:05.
        int seconds = ms / 1000;
        return String.format(Locale.CHINESE, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumePosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    @Override
    public void finish() {
        // The position is read before super.finish. Stopping at 42,000 ms gives result code 42000
        // and the extra "result" 42000.
        int position = videoView.getCurrentPosition();
        Intent data = new Intent();
        data.putExtra("result", position);
        setResult(position, data);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending control hide, the hint fade if it has not run, and any queued time
        // updates, so none of them run after destruction.
        handler.removeCallbacksAndMessages(null);
        videoView.stopPlayback();
        super.onDestroy();
    }
}
