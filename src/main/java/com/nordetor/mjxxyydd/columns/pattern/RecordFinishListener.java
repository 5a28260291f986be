/*
 * Handles the end of a recording in the pattern follow screen by converting the recorded PCM to
 * WAV, creating a score request for scored sentences, and posting UI tasks that update the record
 * button and start playback. It shares state with patternFollow through outerAction.follow: state
 * is 2 while converting and 0 when no WAV results, and StartPlaybackTask later sets it to 3. The
 * conversion runs on the calling thread, while all view changes are posted with runOnUiThread.
 */
package com.nordetor.mjxxyydd.columns.pattern;

import app.media.AudioRecorder;
import app.media.ScoreRequest;
import app.base.core.tools.media.AudioConverter;
import app.common.util.text.AppUtils;

public class RecordFinishListener implements AudioRecorder.EvaluationListener
{
    public final String path;
    public final patternFollow.RecordAction outerAction;
    public final patternFollow.FollowResult result;
    public final String sentenceKey;

    //录音结束，转码为wav后按需提交评分并回放录音
    @Override
    public void onRecordFinished()
    {
        patternFollow follow=outerAction.follow;
        // A stopped follow screen ignores the callback.
        if(follow.stopped) { return; }
        follow.state=2;
        follow.activity.runOnUiThread(new ShowRecordPromptTask(this));
        // path is a file-name prefix: with path "rec/s1", the PCM comes from "rec/s1_out.pcm" and
        // the WAV is written to "rec/s1.wav".
        String inPcm = AppUtils.appendToString(new StringBuilder(), path, "_out.pcm");
        String outWav = path+".wav";

        AudioConverter.pcmToWav(inPcm, outWav, true);
        if(AppUtils.fileExists(outWav))
        {
            if(result.score >0)
            {
                new ScoreRequest(result.lessonId, sentenceKey, outWav, follow.currentPattern._id, "pcm", follow.new ScoreCallback(follow.callback));
            }

            follow.activity.runOnUiThread(new StartPlaybackTask(this,outWav));

        }
        else
        {
            follow.state=0;
            follow.activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    follow.playText.setText("无录音");
                    follow.playIcon.setImageLevel(0);
                }
            });
        }
    }

    public RecordFinishListener(patternFollow.RecordAction outerAction, String directory, patternFollow.FollowResult singleResult, String saveAs)
    {
        this.outerAction=outerAction;
        path=directory;
        result=singleResult;
        sentenceKey =saveAs;
    }
}
