/*
 * When playback completes, resets the play button, time label and seek bar to the start, then
 * finishes the portrait player screen.
 */
package app.quanovia.listeners;

import android.media.MediaPlayer;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.columns.quanovia.FilmPlayPortrait;

public class VideoCompletionListener implements MediaPlayer.OnCompletionListener {

    public final FilmPlayPortrait portrait;

    public VideoCompletionListener(FilmPlayPortrait portrait) {
        this.portrait = portrait;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // A screen already finishing is left alone, so its views are not updated while it closes.
        if (portrait.isFinishing())
            return;

        portrait.playButton.setImageResource(R.drawable.video_btn_down);
        portrait.currentTimeText.setText("00:00");
        portrait.seekBar.setProgress(0);

        portrait.finish();
    }
}
