/*
 * Receives the settings dialog's result: it always restores the settings button icon, and on a
 * non-zero result copies the chosen options into the owning videoMain.
 */
package com.nordetor.mjxxyydd.columns.video;

import app.ui.pattern.VideoSettingsDialog;

import com.nordetor.mjxxyydd.R;

public class SettingsCallback implements VideoSettingsDialog.VideoSettingsCallback {
	public final SettingsClickListener settings;
	
	public SettingsCallback(SettingsClickListener settings) {
		this.settings = settings;
	}

	@SuppressWarnings("RedundantSuppression")
	@Override
	public void onSettingsChanged(int resultCode, int showTextMode, boolean originalSound, boolean readTextContinue, int onCompleteMode) {
		settings.button.setCompoundDrawablesWithIntrinsicBounds(null, settings.owner.getResources().getDrawable(R.drawable.ic_settings_gray), null, null);
		// A result code of 0 leaves every setting unchanged.
		if (resultCode == 0) return;
		settings.owner.originalSound = originalSound;
		settings.owner.onCompleteMode = onCompleteMode;
		settings.owner.readContinue = readTextContinue;
		// Only a changed text mode rewrites every SentenceInfo and redraws the list, since each
		// row reads its own textMode.
		if (showTextMode != settings.owner.showTextMode) {
			settings.owner.showTextMode = showTextMode;
			for(int i = 0; i < settings.owner.sentenceCount; ++i) {
				settings.owner.sentences.get(i).textMode = settings.owner.showTextMode;
			}
			settings.owner.sentenceAdapter.notifyDataSetChanged();
		}
	}
}
