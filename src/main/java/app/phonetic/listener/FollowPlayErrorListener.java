/*
 * On a follow-along playback error, resets the player, restores whichever icon the follow screen
 * recorded as playing, then clears that record.
 */
package app.phonetic.listener;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.columns.phonetic.PhoneticFollow;

public class FollowPlayErrorListener implements MediaPlayer.OnErrorListener {
    public final PhoneticFollow follow;

    public FollowPlayErrorListener(PhoneticFollow follow) {
        this.follow = follow;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (follow.stopped) return false;
        mp.reset();
        // playingIcon is set by FollowPlayPreparedListener; when it is null, no icon is recorded
        // as playing and nothing is restored.
        if (follow.playingIcon != null) {
            follow.playingIcon.setImageResource(follow.playingIcon.getId() == R.id.hf_iv ? R.drawable.ic_playdd : R.drawable.ic_play_accent);
            follow.playingIcon = null;
        }
        // Returning false leads MediaPlayer on to its completion listener, if one is set.
        return false;
    }
}
