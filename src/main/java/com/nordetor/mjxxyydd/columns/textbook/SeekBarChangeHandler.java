/*
 * Progress is a time in ms counted from the segment start held in scrollPosition, and every change
 * is shown as m:ss.mmm.
 */
package com.nordetor.mjxxyydd.columns.textbook;

import android.widget.SeekBar;

import java.util.Locale;

/** Selector 0: TextbookMain's seek bar; a drag seeks within the playing segment. */
public class SeekBarChangeHandler implements SeekBar.OnSeekBarChangeListener {
    public final int selector;
    public final TextbookMain fragment;

    public SeekBarChangeHandler(int selector, TextbookMain fragment) {
        this.selector = selector;
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // For example 75042 shows as 1:15.042, since 75042/60000 is 1, 75042/1000%60 is 15 and
        // 75042%1000 is 42.
        fragment.progressText.setText(String.format(Locale.CHINESE, "%d:%02d.%03d", progress / 60000, progress / 1000 % 60, progress % 1000));
        // The fromUser check keeps updates made from code from seeking the player back to where it
        // already is.
        if (fromUser && fragment.mediaPlayer != null)
            fragment.mediaPlayer.seekTo(fragment.scrollPosition + progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
