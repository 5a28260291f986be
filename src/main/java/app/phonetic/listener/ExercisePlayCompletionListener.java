/*
 * Restores the exercise play icon to its accent play image when a clip finishes, unless the
 * exercise screen has been stopped.
 */
package app.phonetic.listener;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.columns.phonetic.PhoneticExercise;

public class ExercisePlayCompletionListener implements MediaPlayer.OnCompletionListener {
    public final PhoneticExercise exercise;
    public final ImageView icon;

    public ExercisePlayCompletionListener(PhoneticExercise exercise, ImageView imageView) {
        this.exercise = exercise;
        icon = imageView;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A callback that arrives after the exercise is stopped returns here and leaves the view
        // unchanged.
        if (exercise.stopped) return;
        icon.setImageResource(R.drawable.ic_play_accent);
    }
}
