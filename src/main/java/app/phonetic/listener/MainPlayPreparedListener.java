/*
 * Starts a prepared main-screen clip and shows a pause image on its icon: the accent pause image
 * for the screen's three accent icons and ic_pausedd for any other.
 */
package app.phonetic.listener;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.columns.phonetic.PhoneticMain;

public class MainPlayPreparedListener implements MediaPlayer.OnPreparedListener {
    public final PhoneticMain main;
    public final ImageView icon;

    public MainPlayPreparedListener(PhoneticMain main, ImageView imageView) {
        this.main = main;
        icon = imageView;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // start() runs before the icon changes, so the pause image appears only after playback has
        // begun.
        mp.start();
        icon.setImageResource((
            icon != main.firstAccentIcon &&
            icon != main.thirdAccentIcon &&
            icon != main.secondAccentIcon
        ) ? R.drawable.ic_pausedd : R.drawable.ic_pause_accent);
    }
}
