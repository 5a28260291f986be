/*
 * Completion listener that returns the letter screen's record controls to idle once playback ends.
 * It resets recordPlayer, sets recordState to 0, restores the record icon, stops the playback
 * animation and re-enables recording. When showTip is on, it shows the stored text as the tip.
 */
package app.ui.letter;

import android.media.MediaPlayer;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.columns.letter.LetterMain;

public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final String text;
    public final LetterMain letterMain;

    public PlaybackCompletionListener(final LetterMain letterMain, final String text) {
        this.letterMain = letterMain;
        this.text = text;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (letterMain.stopped) {
            return;
        }
        //声音播放完毕
        if (letterMain.recordPlayer != null) {
            letterMain.recordPlayer.reset();
            letterMain.recordState = 0;
            letterMain.ivRecord.setImageResource(R.drawable.ic_record);
            letterMain.stopAnimation(letterMain.ivPlayback);
            letterMain.canRecord=true;
            if (letterMain.showTip) letterMain.tvRecordTip.setText(text);
        }
    }
}
