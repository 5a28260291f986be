/*
 * Implements DownloadTask.DownloadListener with empty callbacks, so a download using it ignores
 * both progress and the finished result; the PhoneticRead argument is not kept.
 */
package app.phonetic.listener;

import app.media.DownloadTask;

import com.nordetor.mjxxyydd.columns.phonetic.PhoneticRead;

public class ReadEvaluationCallbackAdapter implements DownloadTask.DownloadListener {
    public ReadEvaluationCallbackAdapter(PhoneticRead phoneticRead) {}

    @Override
    public void onProgress(Integer... integers) {}

    @Override
    public void onFinished(String result) {}
}
