package com.nordetor.mjxxyydd.columns.abdc;

import android.os.CountDownTimer;

import com.nordetor.mjxxyydd.columns.textbook.TextbookMain;

/**
 * Ends a TextbookMain sentence: ticks move the seek bar through the segment (the timer runs at the
 * playback speed), the finish stops playback and, by loop mode, plays the sentence again (1) or the
 * next one (2).
 */
public class PlaybackTimer extends CountDownTimer {
    public final TextbookMain fragment;
    public final long total;

    public PlaybackTimer(TextbookMain fragment, long millis, int interval) {
        super(millis, interval);
        this.fragment = fragment;
        this.total = millis;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (fragment.mediaPlayer == null) return;
        fragment.audioSeekBar.setProgress((int) ((total - millisUntilFinished) * fragment.textSpeed / 10));
    }

    @Override
    public void onFinish() {
        TextbookMain f = fragment;
        if (f.mediaPlayer == null || f.stopped) return;
        f.audioSeekBar.setProgress(f.segmentDurationMs);
        f.stopPlayback();
        f.isPlayingSentence = false;
        if (f.loopMode == 1) f.sentenceList.postDelayed(f.prevListener, 500L);
        else if (f.loopMode == 2) f.sentenceList.postDelayed(f.playRunnable, 500L);
    }
}
