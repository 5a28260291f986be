/*
 * Puts the play image back on a follow-along icon when its clip ends, choosing the image by the
 * icon's view id.
 */
package app.phonetic.listener;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.columns.phonetic.PhoneticFollow;

public class FollowPlayCompletionListener implements MediaPlayer.OnCompletionListener {
    public final PhoneticFollow follow;
    public final ImageView icon;

    public FollowPlayCompletionListener(PhoneticFollow follow, ImageView imageView) {
        this.follow = follow;
        icon = imageView;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (follow.stopped) return;
        if (icon != null) {
            // An icon with id hf_iv gets ic_playdd and any other icon gets ic_play_accent,
            // matching the pause image chosen in FollowPlayPreparedListener.
            icon.setImageResource(icon.getId() == R.id.hf_iv ? R.drawable.ic_playdd : R.drawable.ic_play_accent);
        }
    }
}
