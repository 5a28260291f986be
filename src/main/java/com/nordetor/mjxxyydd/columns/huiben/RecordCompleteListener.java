/*
 * Runs when a sentence recording ends. It converts basePath + "_out.pcm" to basePath + ".wav". If
 * the WAV exists, it creates a ScoreRequest for the sentence text with ScoreResultListener as its
 * listener, marks the bean recorded with the WAV as its audiopath, and plays the take on the UI
 * thread through RecordUiRunnable.
 */
package com.nordetor.mjxxyydd.columns.huiben;

import app.media.AudioRecorder;
import app.media.ScoreRequest;
import app.base.core.tools.media.AudioConverter;
import app.common.util.text.AppUtils;

import com.nordetor.mjxxyydd.userdata.HBContent;

public class RecordCompleteListener implements AudioRecorder.EvaluationListener {
    public final String basePath;
    public final HBContent.ExampleBean exampleBean;
    public final String taskId;
    public final hbMain.ExampleListAdapter adapter;

    public RecordCompleteListener(hbMain.ExampleListAdapter adapter, String path, HBContent.ExampleBean exampleBean, String taskId) {
        this.adapter=adapter;
        this.basePath=path;
        this.exampleBean=exampleBean;
        this.taskId=taskId;
    }

    @Override
    public void onRecordFinished() {
        // Does nothing once the page is scrolled out, because that page's players and recorder
        // were already released.
        if(adapter.content.scrollout) return;
        String pcmPath = basePath + "_out.pcm";
        String wavPath = basePath + ".wav";
        AudioConverter.pcmToWav(pcmPath, wavPath, true);
        // If the WAV file is missing, only the recording flag is cleared.
        if (AppUtils.fileExists(wavPath)) {
            ScoreRequest sr = new ScoreRequest(exampleBean.en, taskId, wavPath, 0, "pcm", new ScoreResultListener(this));
            exampleBean.if_recording = false;
            exampleBean.if_recorded = true;
            exampleBean.audiopath = wavPath;
            // togglePlayback plays the row at the adapter's selectedIndex, which toggleRecording
            // set to this row.
            adapter.outerHbMain().activity.runOnUiThread(new RecordUiRunnable(this));
        } else {
            exampleBean.if_recording = false;
            adapter.outerHbMain().activity.runOnUiThread(adapter::notifyDataSetChanged);
        }
    }
}
