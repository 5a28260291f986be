/*
 * Opens the video settings dialog preloaded with the owner's current options, switching the button
 * to ic_settings_dis until SettingsCallback puts back ic_settings_gray.
 */
package com.nordetor.mjxxyydd.columns.video;

import app.ui.pattern.VideoSettingsDialog;

import android.view.View;
import android.widget.Button;

import com.nordetor.mjxxyydd.R;

public class SettingsClickListener implements View.OnClickListener {
	public final videoMain owner;
	public final Button button;
	public SettingsClickListener(videoMain owner, Button button) {
		this.owner = owner;
		this.button = button;
	}
	@Override
	public void onClick(View view) {
		// The result arrives through a new SettingsCallback that keeps this listener to reach the
		// owner and the button.
		button.setCompoundDrawablesWithIntrinsicBounds(null, owner.getResources().getDrawable(R.drawable.ic_settings_dis), null, null);
		(new VideoSettingsDialog(owner.activity, new SettingsCallback(this), owner.showTextMode, owner.originalSound, owner.readContinue, owner.onCompleteMode)).show();
	}
}
