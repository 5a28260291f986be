package com.nordetor.mjxxyydd.columns.textbook;

/**
 * TextbookMain's delayed steps: 0 and 1 start continuous playback (loop mode 2) from the first
 * sentence, for a cached list and after the list arrived; 2 closes the loading popup once every
 * download has finished (and starts continuous playback if it could not start before).
 */
public class DelayedRunnable implements Runnable {
    public final TextbookMain fragment;
    public final int selector;

    public DelayedRunnable(TextbookMain fragment, int selector) {
        this.fragment = fragment;
        this.selector = selector;
    }

    @Override
    public void run() {
        TextbookMain f = fragment;
        if (f.mediaPlayer == null || f.stopped) return;
        if (selector == 2) {
            if (f.popup != null) {
                f.popup.dismiss();
                f.popup = null;
            }
            if (f.loopMode != 2 || f.currentIndex >= 0) return;
        }
        ButtonClickListener.playAt(f, 0);
    }
}
