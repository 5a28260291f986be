/*
 * Runnable that plays a recorded file through hbWordMain's shared player. It opens the file, stops
 * any current playback, resets, loads the file descriptor, prepares and starts. The callback fires
 * only when one of those steps throws.
 */
package app.ui.dialog;

import com.nordetor.mjxxyydd.columns.huiben.hbWordMain;

import java.io.File;
import java.io.FileInputStream;

public class PlayRecordTask implements Runnable {
    public final hbWordMain main;
    public final File file;
    public final hbWordMain.AudioCallback callback;

    @Override
    public void run() {
        // Any failure while opening, preparing or starting is reported through the callback.
        try (FileInputStream fileInputStream = new FileInputStream(this.file)) {

            // 播放音频文件
            if(this.main.player.isPlaying()) this.main.player.stop();
            // reset must come before setDataSource, since the player accepts a new source only
            // from its idle state.
            this.main.player.reset();
            this.main.player.setDataSource(fileInputStream.getFD());
            this.main.player.prepare();
            this.main.player.start();
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFinish();
        }
    }

    public PlayRecordTask(hbWordMain main, File file, hbWordMain.AudioCallback callback) {
        this.main = main;
        this.file = file;
        this.callback = callback;
    }
}
