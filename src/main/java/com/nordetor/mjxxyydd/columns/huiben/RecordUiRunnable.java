package com.nordetor.mjxxyydd.columns.huiben;

// Plays back the finished recording on the UI thread
public class RecordUiRunnable implements Runnable {
    public final RecordCompleteListener listener;

    public RecordUiRunnable(RecordCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Plays the row at selectedIndex. audiopath was set just before this was posted.
        listener.adapter.togglePlayback();
    }
}
