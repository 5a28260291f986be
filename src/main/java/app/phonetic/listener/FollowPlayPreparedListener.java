/*
 * Starts a prepared follow-along clip and, when an icon was given, records it on the follow screen
 * as the playing icon and shows a pause image.
 */
package app.phonetic.listener;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.columns.phonetic.PhoneticFollow;

public class FollowPlayPreparedListener implements MediaPlayer.OnPreparedListener {
    public final PhoneticFollow follow;
    public final ImageView icon;

    public FollowPlayPreparedListener(PhoneticFollow follow, ImageView imageView) {
        this.follow = follow;
        icon = imageView;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        if (icon != null) {
            // Recording the icon lets FollowPlayErrorListener restore it later; a null icon leaves
            // the previous playingIcon in place.
            follow.playingIcon = icon;
            icon.setImageResource(icon.getId() == R.id.hf_iv ? R.drawable.ic_pausedd : R.drawable.ic_pause_accent);
        }
    }
}
