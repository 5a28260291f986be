/*
 * Starts a prepared read-screen clip and switches its icon to ic_pausedd, without recording the
 * icon as the screen's playing icon.
 */
package app.phonetic.listener;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.columns.phonetic.PhoneticRead;

public class ReadPlayPreparedListener implements MediaPlayer.OnPreparedListener {
    public final ImageView icon;

    public ReadPlayPreparedListener(PhoneticRead phoneticRead, ImageView imageView) {
        icon = imageView;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        icon.setImageResource(R.drawable.ic_pausedd);
    }
}
