/*
 * Runnable that plays an audio file through the owner's shared MediaPlayer: it stops any current
 * playback, resets, sets the file's descriptor, prepares synchronously and starts.
 */
package app.word.audio;

import com.nordetor.mjxxyydd.columns.word.WordMain;

import java.io.File;
import java.io.FileInputStream;

public class AudioPrepareTask implements Runnable
{
    public final WordMain owner;
    public final File file;
    public final WordMain.PlayCallback callback;

    public void run()
    {
        // The stream stays open until start returns, keeping the descriptor valid through prepare.
        try (FileInputStream fis = new FileInputStream(this.file)) {
            if (this.owner.mediaPlayer.isPlaying())
                this.owner.mediaPlayer.stop();
            this.owner.mediaPlayer.reset();
            this.owner.mediaPlayer.setDataSource(fis.getFD());
            this.owner.mediaPlayer.prepare();
            this.owner.mediaPlayer.start();
        } catch (Exception e) {
            // Any failure is printed and reported by casting the callback to PlayFailCallback, so
            // callers must pass that type.
            e.printStackTrace();
            ((WordMain.AudioLoader.PlayFailCallback) callback).onPlayFailed();
        }
    }

    public AudioPrepareTask(WordMain paramWordMain, File paramFile, WordMain.PlayCallback paramCallback)
    {
        this.owner = paramWordMain;
        this.file = paramFile;
        this.callback = paramCallback;
    }
}
