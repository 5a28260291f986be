/*
 * Handles a playback failure for an exercise clip by resetting the exercise's player and showing
 * the accent play image again.
 */
package app.phonetic.listener;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.columns.phonetic.PhoneticExercise;

public class ExercisePlayErrorListener implements MediaPlayer.OnErrorListener {
    public final PhoneticExercise exercise;
    public final ImageView icon;

    public ExercisePlayErrorListener(PhoneticExercise exercise, ImageView imageView) {
        this.exercise = exercise;
        icon = imageView;
    }
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Resets the exercise's own mediaPlayer field rather than the mp argument, and does so
        // without checking the stopped flag.
        exercise.mediaPlayer.reset();
        icon.setImageResource(R.drawable.ic_play_accent);
        // Returning false tells MediaPlayer the error was not handled, so it then calls its
        // completion listener if one is set.
        return false;
    }
}
