/*
 * Plays one local audio file on the media player owned by the given activity: any current playback
 * is stopped, the player is reset and fed the file's descriptor, then prepared and started, all
 * synchronously inside run(). A failure at any step, including opening the file, is logged and
 * reported through the error callback.
 */
package app.abdc.dialog;

import com.nordetor.mjxxyydd.columns.abdc.AbdcMain;
import com.nordetor.mjxxyydd.columns.abdc.AbdcMain.PlayErrorCallback;
import com.nordetor.mjxxyydd.columns.abdc.AbdcMain.AudioPlayback.PlayErrorHandler;

import java.io.File;
import java.io.FileInputStream;

public class AudioPlayTask implements Runnable {

    public final AbdcMain activity;
    public final File audioFile;
    public final PlayErrorCallback errorCallback;

    public AudioPlayTask(AbdcMain activity, File audioFile, PlayErrorCallback errorCallback) {
        this.activity = activity;
        this.audioFile = audioFile;
        this.errorCallback = errorCallback;
    }

    @Override
    public void run() {
        // The stream is opened in try-with-resources, so it is closed as soon as start() returns
        // or an exception is thrown.
        try (FileInputStream fis = new FileInputStream(audioFile)) {
            if (activity.mediaPlayer.isPlaying()) {
                activity.mediaPlayer.stop();
            }
            activity.mediaPlayer.reset();
            activity.mediaPlayer.setDataSource(fis.getFD());
            activity.mediaPlayer.prepare();
            activity.mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            ((PlayErrorHandler) errorCallback).onPlayError();
        }
    }
}
