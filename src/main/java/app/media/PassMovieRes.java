package app.media;

import com.nordetor.mjxxyydd.R;

/**
 * Raw GIF animations shown on a result screen: after a high score (above 80) and after a lower one.
 */
public class PassMovieRes {
    public static final int[] highScoreMovies = {R.raw.movie_highscore};
    public static final int[] lowScoreMovies = {R.raw.movie_lowscore};
}
