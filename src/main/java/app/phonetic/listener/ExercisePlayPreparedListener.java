/*
 * Starts an exercise clip as soon as the player is prepared and switches the icon to the accent
 * pause image; the exercise argument is not kept.
 */
package app.phonetic.listener;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.columns.phonetic.PhoneticExercise;

public class ExercisePlayPreparedListener implements MediaPlayer.OnPreparedListener {
    public final ImageView icon;

    public ExercisePlayPreparedListener(PhoneticExercise exercisePhoneticFragment, ImageView imageView) {
        icon = imageView;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // The pause image marks the clip as playing until the completion or error listener puts
        // the play image back.
        icon.setImageResource(R.drawable.ic_pause_accent);
    }
}
