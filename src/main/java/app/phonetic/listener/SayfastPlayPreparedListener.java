/*
 * Starts a prepared PhoneticSayfast clip, records its icon as the screen's playing icon and shows
 * ic_pausedd on it.
 */
package app.phonetic.listener;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.columns.phonetic.PhoneticSayfast;

public class SayfastPlayPreparedListener implements MediaPlayer.OnPreparedListener {
    public final PhoneticSayfast sayfast;
    public final ImageView icon;

    public SayfastPlayPreparedListener(PhoneticSayfast sayfast, ImageView imageView) {
        this.sayfast = sayfast;
        icon = imageView;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // SayfastPlayErrorListener reads this field to find which icon to restore, then clears it.
        sayfast.playingIcon = icon;
        icon.setImageResource(R.drawable.ic_pausedd);
    }
}
