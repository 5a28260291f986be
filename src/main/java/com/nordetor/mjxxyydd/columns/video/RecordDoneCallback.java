/*
 * Handles the end of a recording: it marks the owner as evaluating, resets the record controls on
 * the UI thread and converts the raw PCM capture to WAV. If the WAV exists, it is sent for scoring
 * when the sentence is scoreable and handed to PlayRecordingRunnable for playback; otherwise the
 * owner returns to PLAYING with the no-recording label.
 */
package com.nordetor.mjxxyydd.columns.video;

import app.common.util.text.AppUtils;
import app.base.core.tools.media.AudioConverter;
import app.media.AudioRecorder;
import app.media.ScoreRequest;

public class RecordDoneCallback implements AudioRecorder.EvaluationListener {
	public final videoMain owner;
    public final String audioPath;
	public final videoMain.SentenceInfo sentence;
	public final String token;
	public RecordDoneCallback(videoMain owner, String audioPath, videoMain.SentenceInfo sentence, String token) {
		super();
		this.owner = owner;
		this.audioPath = audioPath;
		this.sentence = sentence;
		this.token = token;
	}
	@Override
	public void onRecordFinished() {
		owner.playState = videoMain.PlayState.RECORD_EVALUATING;
		owner.activity.runOnUiThread(new ResetUiRunnable(this));
        String rawPath = AppUtils.appendToString(new StringBuilder(), audioPath, "_out.pcm");
        // audioPath + ".wav" equals the SentenceInfo.audioPath built in onDataReceived, so the
        // sentence finds this file later.
        String wavPath = audioPath + ".wav";
		AudioConverter.pcmToWav(rawPath, wavPath, true);
        if(AppUtils.fileExists(wavPath)) {
			if(sentence.scoreable > 0)
				new ScoreRequest(sentence.audioUrl, token, wavPath, owner.unitInfo._id, "pcm", owner.new ScoreCallback(owner.recordToken));
			owner.activity.runOnUiThread(new PlayRecordingRunnable(this, wavPath));
		} else {
            owner.playState = videoMain.PlayState.PLAYING;
			owner.activity.runOnUiThread(() -> { owner.playRecordText.setText("无录音"); owner.playRecordIcon.setImageLevel(0); });
		}
	}
}
