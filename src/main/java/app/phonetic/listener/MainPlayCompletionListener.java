/*
 * Restores the play image on a main-screen icon when its clip ends, using the accent variant only
 * for the three accent icons held by the main screen.
 */
package app.phonetic.listener;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.columns.phonetic.PhoneticMain;

public class MainPlayCompletionListener implements MediaPlayer.OnCompletionListener {
    public final PhoneticMain main;
    public final ImageView icon;

    public MainPlayCompletionListener(PhoneticMain main, ImageView imageView) {
        this.main = main;
        icon = imageView;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (main.stopped) return;
        // Any icon other than firstAccentIcon, secondAccentIcon or thirdAccentIcon gets ic_playdd,
        // mirroring the pause choice in MainPlayPreparedListener.
        icon.setImageResource((
            icon != main.firstAccentIcon &&
            icon != main.thirdAccentIcon &&
            icon != main.secondAccentIcon
        ) ? R.drawable.ic_playdd : R.drawable.ic_play_accent);
    }
}
