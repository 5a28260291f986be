/*
 * Click listener that plays back the recording at the stored path on LetterMain's recordPlayer. It
 * acts only when recordState is 0, a recordPlayer exists and the file is present, and it sets
 * recordState to 3 before preparing. If reset, setDataSource or prepare throws an IOException, the
 * screen returns to its idle record state with the countdown tip.
 */
package app.ui.letter;

import android.view.View;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.columns.letter.LetterMain;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class RecordButtonListener implements android.view.View.OnClickListener {
    public final String path;
    public final LetterMain letterMain;
    public RecordButtonListener(final LetterMain letterMain, final String path) {
        this.letterMain = letterMain;
        this.path = path;
    }

    @Override
    public void onClick(final View view) {
        // 非录音等状态
        if(letterMain.recordState!=0) return;
        if(letterMain.recordPlayer == null) return;
        // 如果录音文件不存在，则直接返回
        if(!(new File(this.path).exists())) return;
        // 改变录音状态
        letterMain.recordState = 3;
        // 播放录音
        if (letterMain.recordPlayer.isPlaying()) {
            letterMain.recordPlayer.stop();
        }
        try {
            letterMain.recordPlayer.reset();
            letterMain.recordPlayer.setDataSource(this.path);
            letterMain.recordPlayer.prepare();
        } catch (IOException e) {
            letterMain.ivRecord.setImageResource(R.drawable.ic_record);
            letterMain.stopAnimation(letterMain.ivPlayback);
            letterMain.canRecord=true;
            // Setting recordState back to 0 lets the next tap try again; left at 3, the first
            // check would reject every later click.
            letterMain.recordState = 0;
            final String tip = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", letterMain.recordSeconds);
            letterMain.tvRecordTip.setText(tip);
            return;
        }
        letterMain.ivPlayback.setImageLevel(0);
        letterMain.recordPlayer.start();
    }
}
