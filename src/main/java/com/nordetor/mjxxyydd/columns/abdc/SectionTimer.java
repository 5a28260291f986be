package com.nordetor.mjxxyydd.columns.abdc;

import android.os.CountDownTimer;

import com.nordetor.mjxxyydd.columns.textbook.TextbookMain;

import java.util.Locale;

/**
 * TextbookMain's recording limit (the sentence's length plus the read time): ticks show the
 * seconds left and move the seek bar; the finish stops the recorder.
 */
public class SectionTimer extends CountDownTimer {
    public final TextbookMain fragment;
    public final long total;

    public SectionTimer(TextbookMain fragment, long millis, long interval) {
        super(millis, interval);
        this.fragment = fragment;
        this.total = millis;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (fragment.mediaPlayer == null || fragment.recordState != 1) return;
        fragment.scoreText.setText(String.format(Locale.CHINESE, "录音中，点击停止或%d秒后结束", millisUntilFinished / 1000));
        fragment.audioSeekBar.setMax((int) total);
        fragment.audioSeekBar.setProgress((int) (total - millisUntilFinished));
    }

    @Override
    public void onFinish() {
        if (fragment.recorder != null && fragment.recordState == 1) fragment.recorder.stop();
        fragment.sectionTimer = null;
    }
}
