/*
 * Each finished download raises the fragment's shared loadedCount and shows it as the bar's
 * progress, while progress callbacks are ignored.
 */
package com.nordetor.mjxxyydd.columns.textbook;

import app.media.DownloadTask;

/** Counts TextbookMain's finished downloads on its loading bar; the last one closes the popup. */
public class DownloadCallback implements DownloadTask.DownloadListener {
    public final TextbookMain fragment;

    public DownloadCallback(TextbookMain fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgress(Integer... values) {
    }

    @Override
    public void onFinished(String result) {
        TextbookMain f = fragment;
        f.loadedCount++;
        if (f.loadProgressBar != null) f.loadProgressBar.setProgress(f.loadedCount);
        // Once the count reaches pendingDownloads, DelayedRunnable step 2 runs 200 ms later
        // through the list view's message queue, and with no list view nothing is posted.
        if (f.loadedCount >= f.pendingDownloads && f.sentenceList != null)
            f.sentenceList.postDelayed(new DelayedRunnable(f, 2), 200L);
    }
}
