/*
 * Resets the player on a main-screen playback error and reports the error unhandled, so
 * MediaPlayer goes on to its completion listener; the screen argument is ignored.
 */
package app.phonetic.listener;

import android.media.MediaPlayer;

import com.nordetor.mjxxyydd.columns.phonetic.PhoneticMain;

public class MainPlayErrorListener implements MediaPlayer.OnErrorListener {
    public MainPlayErrorListener(PhoneticMain main) {}

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        return false;
    }
}
