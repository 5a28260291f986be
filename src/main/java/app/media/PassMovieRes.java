package app.media;

import com.nordetor.mjxxyydd.R;

/**
 * Resources of the games, picture books and result screens: the GIFs of the finish dialogs and
 * result screens (raw), the game backgrounds (drawable) and the offsets of the letter clips packed
 * in filesPath/Letter.data.
 */
public class PassMovieRes {
    public static final int[] passMovies = {R.raw.movie_pass_1, R.raw.movie_pass_2};
    public static final int[] failMovies = {R.raw.movie_fail_1};
    /** Shown after a high score (above 80) and after a lower one. */
    public static final int[] highScoreMovies = {R.raw.movie_highscore};
    public static final int[] lowScoreMovies = {R.raw.movie_lowscore};
    public static final int[] backgrounds = {R.drawable.bg_game_1, R.drawable.bg_game_2};
    /**
     * Four sets of 26 letter clips, clip k from entry k to entry k+1. The packed file and its
     * offsets are not in the tree; hbWordMain skips the letters when the file is absent.
     */
    public static final int[] letterOffsets = new int[4 * 26 + 1];
}
