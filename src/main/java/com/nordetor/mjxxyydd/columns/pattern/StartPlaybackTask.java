/*
 * Starts playback of the converted WAV on the UI thread and sets the follow screen's state to 3;
 * scored sentences also reveal the record layout and clear the tip.
 */
package com.nordetor.mjxxyydd.columns.pattern;

import android.view.View;

import java.io.IOException;

public class StartPlaybackTask implements Runnable
{
    public final RecordFinishListener outer;
    public final String wavPath;
    public StartPlaybackTask(RecordFinishListener thiz, String path)
    {
        outer=thiz;
        wavPath=path;
    }
    @Override
    public void run()
    {
        patternFollow thiz=outer.outerAction.follow;
        // Stopping is checked again because it may happen between posting this task and running
        // it.
        if(thiz.stopped) { return; }
        thiz.state=3;
        if(outer.result.score >0)
        {

            thiz.recordLayout.setVisibility(View.VISIBLE);
            thiz.tipView.setText("");
        }

        // reset puts the shared MediaPlayer back in its idle state, which setDataSource requires.
        // A failed prepare returns without starting playback.
        thiz.mediaPlayer.reset();
        try
        {
            thiz.mediaPlayer.setDataSource(wavPath);
            thiz.mediaPlayer.prepare();
        } catch (IOException e) { e.printStackTrace(); return; }

        thiz.mediaPlayer.start();
        thiz.playText.setText("点击停止");
        thiz.playIcon.setImageLevel(0);
    }
}
