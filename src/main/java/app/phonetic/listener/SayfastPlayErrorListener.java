/*
 * On a PhoneticSayfast playback error, resets the player and restores the icon recorded by
 * SayfastPlayPreparedListener. It then clears that record, so a second error has nothing to
 * restore.
 */
package app.phonetic.listener;

import android.media.MediaPlayer;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.columns.phonetic.PhoneticSayfast;

public class SayfastPlayErrorListener implements MediaPlayer.OnErrorListener {
    public final PhoneticSayfast sayfast;

    public SayfastPlayErrorListener(PhoneticSayfast sayfast) {
        this.sayfast = sayfast;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (sayfast.stopped) return false;
        mp.reset();
        if (sayfast.playingIcon != null) {
            // Picks ic_playdd for an icon with id hf_iv and ic_play_accent for any other.
            sayfast.playingIcon.setImageResource((sayfast.playingIcon.getId() == R.id.hf_iv) ? R.drawable.ic_playdd : R.drawable.ic_play_accent);
            sayfast.playingIcon = null;
        }
        return false;
    }
}
