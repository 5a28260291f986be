/*
 * Runnable that plays an audio file on LetterMain's soundPlayer. It opens the file, stops any
 * playback, resets, sets the descriptor as the source, prepares and starts. If any step throws,
 * the callback is cast to SoundPlayer.FailCallback and told through onSoundPlayFailed; on success
 * it is not called.
 */
package app.ui.letter;

import com.nordetor.mjxxyydd.columns.letter.LetterMain;

import java.io.File;
import java.io.FileInputStream;

public class PlayFileTask implements Runnable {
    public final LetterMain letterMain;
    public final File file;
    public final LetterMain.PlayCallback callback;

    @Override
    public void run() {
        try (FileInputStream fileInputStream = new FileInputStream(this.file)) {

            // 播放音频文件
            if(letterMain.soundPlayer.isPlaying()) letterMain.soundPlayer.stop();
            letterMain.soundPlayer.reset();
            letterMain.soundPlayer.setDataSource(fileInputStream.getFD());
            letterMain.soundPlayer.prepare();
            letterMain.soundPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            ((LetterMain.SoundPlayer.FailCallback) callback).onSoundPlayFailed();
        }
    }

    public PlayFileTask(LetterMain letterMain, File file, LetterMain.PlayCallback callback) {
        this.letterMain = letterMain;
        this.file = file;
        this.callback = callback;
    }
}
