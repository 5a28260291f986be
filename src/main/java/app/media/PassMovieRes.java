package app.media;

import com.nordetor.mjxxyydd.R;

/**
 * The games' art: the GIFs of a passed or failed round (raw, for GifView) and the board
 * backgrounds (drawables). None of the arrays may be empty: callers pick an entry at random.
 */
public class PassMovieRes {
    public static final int[] passMovies = {R.raw.movie_pass1, R.raw.movie_pass2};
    public static final int[] failMovies = {R.raw.movie_fail1};
    public static final int[] backgrounds = {R.drawable.bg_game1, R.drawable.bg_game2, R.drawable.bg_game3};
}
