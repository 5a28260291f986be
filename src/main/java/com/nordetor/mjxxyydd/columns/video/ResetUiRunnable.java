/*
 * Runs on the UI thread once recording stops, filling the progress bar to recordDuration and
 * restoring the record button's label and icon.
 */
package com.nordetor.mjxxyydd.columns.video;

public class ResetUiRunnable implements Runnable {
	public final RecordDoneCallback parent;
	public ResetUiRunnable(RecordDoneCallback parent) {
		super();
		this.parent = parent;
	}
	@Override
	public void run() {
		parent.owner.updateProgress(parent.owner.recordDuration, parent.owner.recordDuration);
		parent.owner.recordText.setText("点击录音");
		parent.owner.recordIcon.setImageLevel(1);
	}
}
