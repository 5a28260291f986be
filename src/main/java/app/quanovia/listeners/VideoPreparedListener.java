/*
 * Once the media player is prepared, passes the video size to the view, starts playback, shows the
 * duration and schedules the controls to hide, then posts handler message 1 every second.
 */
package app.quanovia.listeners;

import android.media.MediaPlayer;

import com.nordetor.mjxxyydd.columns.quanovia.FilmPlayPortrait;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

    public final FilmPlayPortrait portrait;

    private Timer timer;

    public VideoPreparedListener(FilmPlayPortrait portrait) {
        this.portrait = portrait;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        portrait.videoView.setVideoWidth(mp.getVideoWidth());
        portrait.videoView.setVideoHeight(mp.getVideoHeight());

        // 启动时播放
        portrait.videoView.start();
        // A resume position of 0 means playback starts from the beginning with no seek.
        if (portrait.resumePosition != 0)
            portrait.videoView.seekTo(portrait.resumePosition);

        // Removing any pending hide task first keeps one countdown, so the controls hide 5000 ms
        // after the latest prepare.
        portrait.handler.removeCallbacks(portrait.hideControlsTask);
        portrait.handler.postDelayed(portrait.hideControlsTask, 5000);

        portrait.durationText.setText(portrait.formatTime(portrait.videoView.getDuration()));

        final Timer progressTimer = new Timer();
        // A repeated prepare cancels the previous timer, so only one tick stream runs.
        if (timer != null)
            timer.cancel();
        timer = progressTimer;
        progressTimer.schedule(new TimerTask()
        {
            @Override
            public void run() {
                // A null window token means the video view is detached; the timer cancels itself
                // so ticks stop after the screen goes away.
                if (portrait.videoView.getWindowToken() == null) {
                    progressTimer.cancel();
                    return;
                }
                portrait.handler.sendEmptyMessage(1);
            }
        }, 0, 1000);
    }
}
