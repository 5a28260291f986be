package com.nordetor.mjxxyydd.utilitis;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

/**
 * A VideoView that keeps its player and state where the screens read them, shows a loading bar
 * while preparing or buffering, and takes its size from videoWidth x videoHeight when they are set
 * (above 0), else from its layout.
 */
public class CustomVideoView extends VideoView {
    public MediaPlayer mediaPlayer;
    public int duration, videoWidth, videoHeight;
    public String videoPath;
    public boolean preparing, completed, isStopped, errorState, buffering;
    ProgressBar loadingBar;
    MediaPlayer.OnPreparedListener preparedListener;
    MediaPlayer.OnErrorListener errorListener;
    MediaPlayer.OnInfoListener infoListener;

    public CustomVideoView(Context context) {
        super(context);
        init();
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init() {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                duration = mp.getDuration();
                preparing = false;
                showLoading(false);
                if (preparedListener != null) preparedListener.onPrepared(mp);
            }
        });
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                errorState = true;
                preparing = false;
                showLoading(false);
                return errorListener != null && errorListener.onError(mp, what, extra);
            }
        });
        super.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    buffering = what == MediaPlayer.MEDIA_INFO_BUFFERING_START;
                    showLoading(buffering);
                }
                return infoListener != null && infoListener.onInfo(mp, what, extra);
            }
        });
    }

    void showLoading(boolean show) {
        if (loadingBar != null) loadingBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** The bar shown while the video prepares or buffers, set to visibility now. */
    public void setLoadingVisibility(ProgressBar bar, int visibility) {
        loadingBar = bar;
        bar.setVisibility(visibility);
    }

    /** Called after the view has taken the player and its duration. */
    public void setMyPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        errorListener = l;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        infoListener = l;
    }

    @Override
    public void setVideoPath(String path) {
        videoPath = path;
        mediaPlayer = null;
        duration = 0;
        preparing = true;
        completed = isStopped = errorState = buffering = false;
        showLoading(true);
        super.setVideoPath(path);
    }

    @Override
    public void start() {
        completed = false;
        super.start();
    }

    @Override
    public void stopPlayback() {
        isStopped = true;
        mediaPlayer = null;
        super.stopPlayback();
    }

    @Override
    protected void onDetachedFromWindow() {
        // VideoView releases its player with the surface.
        isStopped = true;
        mediaPlayer = null;
        super.onDetachedFromWindow();
    }

    /** Clears the set size, so the view takes its size from its layout until it is set again. */
    public void prepareLayout() {
        videoWidth = videoHeight = 0;
        requestLayout();
    }

    public void setVideoWidth(int width) {
        videoWidth = width;
        requestLayout();
    }

    public void setVideoHeight(int height) {
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (videoWidth <= 0 || videoHeight <= 0) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        setMeasuredDimension(videoWidth, videoHeight);
    }
}
