/*
 * Shows a dialog with two switches, letter sound and word animation, that start from the values
 * passed in. Each switch updates its field as it is toggled, but only the OK button writes both
 * fields to the "YSMJFiles" shared preferences before closing. Any other click on a view wired to
 * this listener, such as Cancel, closes the dialog without saving.
 */
package app.abdc.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.nordetor.mjxxyydd.R;

public class SettingsDialog implements View.OnClickListener {
    public final Context context;
    public final Dialog dialog;
    public final View dialogView;
    /**
     * Current switch positions, updated as the user toggles; they are written out only when OK is
     * pressed.
     */
    public boolean letterSoundOn;
    public boolean wordAnimateOn;

    public SettingsDialog(Context context, boolean letterSoundOn, boolean wordAnimateOn) {
        this.context = context;
        this.dialogView = View.inflate(context, R.layout.dialog_abdcsettings, null);
        this.dialog = new Dialog(context, R.style.DialogTools);

        Button okButton = dialogView.findViewById(R.id.btOK);
        Button cancelButton = dialogView.findViewById(R.id.btCancel);
        Switch letterSoundSwitch = dialogView.findViewById(R.id.swLetterSound);
        Switch wordAnimateSwitch = dialogView.findViewById(R.id.swWordAnimate);

        this.letterSoundOn = letterSoundOn;
        this.wordAnimateOn = wordAnimateOn;

        letterSoundSwitch.setChecked(this.letterSoundOn);
        wordAnimateSwitch.setChecked(this.wordAnimateOn);

        letterSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsDialog.this.letterSoundOn = isChecked;
            }
        });

        wordAnimateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsDialog.this.wordAnimateOn = isChecked;
            }
        });

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * The OK path dismisses first, so the following check finds the dialog already closed; for
     * Cancel that check is the only step, closing the dialog without saving.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btOK) {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
            editor.putBoolean("AbdcLetterSound", letterSoundOn);
            editor.putBoolean("AbdcWordAnimate", wordAnimateOn);
            // apply() writes the preferences in the background without blocking the click handler.
            editor.apply();
            dialog.dismiss();
        }
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
