package com.nordetor.mjxxyydd.columns.video;

import com.nordetor.mjxxyydd.columns.quanovia.FilmPlayPortrait;

/**
 * The full-screen player of the rhyme, song, video and spoken screens (request 11): the same
 * player as FilmPlayPortrait, shown in landscape (see the manifest). Extras "title", "url" and
 * "time" (ms); the position comes back as the result code and as the "result" extra.
 */
public class FilmPlayOnActivity extends FilmPlayPortrait {
}
