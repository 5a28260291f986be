/*
 * Plays a just-converted recording on the UI thread through the owner's shared audioPlayer, moving
 * the owner into RECORD_PLAYING and showing the score spinner for scoreable sentences.
 */
package com.nordetor.mjxxyydd.columns.video;

import android.view.View;

import java.io.IOException;

public class PlayRecordingRunnable implements Runnable {
	public final RecordDoneCallback done;
    public final String audioPath;
	public PlayRecordingRunnable(RecordDoneCallback done, String audioPath) {
		super();
		this.done = done;
		this.audioPath = audioPath;
	}
	@Override
	public void run() {
		done.owner.playState = videoMain.PlayState.RECORD_PLAYING;
		if(done.sentence.scoreable > 0) {
			done.owner.scoreProgress.setVisibility(View.VISIBLE);
			done.owner.scoreText.setText("");
		}
		done.owner.audioPlayer.reset();
		try {
			done.owner.audioPlayer.setDataSource(audioPath);
			done.owner.audioPlayer.prepare();
		} catch(IOException e) {
			e.printStackTrace();
			done.owner.playState = videoMain.PlayState.PLAYING;
			done.owner.playRecordText.setText("无录音");
			done.owner.playRecordIcon.setImageLevel(0);
			return;
		}
		done.owner.audioPlayer.start();
		done.owner.playRecordText.setText("点击停止");
		done.owner.playRecordIcon.setImageLevel(0);
	}
}
