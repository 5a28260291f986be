/*
 * Builds the point-reading settings dialog in the constructor: it inflates the layout, maps the
 * passed values onto a seek bar and two check boxes, and wires OK and Cancel. Nothing is shown or
 * saved until the caller shows the dialog and the user presses a button. The values handed back on
 * OK are exactly the ones just written to the preferences.
 */
package app.core.kit.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordetor.mjxxyydd.R;

import java.util.Locale;

/**
 * Point-reading settings: playback speed in tenths (5..20, i.e. 0.5x to 2.0x), Chinese shown or
 * hidden, and whether the child's own recording is played instead of the original sound. OK saves
 * them in "YSMJFiles" (Diandu2Speed, Diandu2ShowCN, Diandu2OriginalSound, read by DianduMain) and
 * calls onConfirm(1, ...); Cancel calls onConfirm(0, ...). The caller sets the content view and
 * shows the dialog.
 */
public class SettingDialog {
    public interface Listener {
        void onConfirm(int confirmed, int playSpeed, int showZH, boolean originalSound);
    }

    /**
     * Speeds are in tenths; the seek bar's progress is the offset from MIN_SPEED, so it runs
     * 0..15.
     */
    static final int MIN_SPEED = 5, MAX_SPEED = 20;
    public final Dialog dialog;
    public final View dialogView;

    public SettingDialog(Context context, Listener listener, int speedTenths, int showCnMode, boolean originalSound) {
        dialogView = View.inflate(context, R.layout.dialog_diandusetting, null);
        dialog = new Dialog(context, R.style.DialogTools);
        TextView speedText = dialogView.findViewById(R.id.tvSpeed);
        SeekBar speedBar = dialogView.findViewById(R.id.sbSpeed);
        CheckBox showCnBox = dialogView.findViewById(R.id.cbShowCn);
        CheckBox ownRecordBox = dialogView.findViewById(R.id.cbOwnRecord);
        Button btOK = dialogView.findViewById(R.id.btOK);
        Button btCancel = dialogView.findViewById(R.id.btCancel);

        speedBar.setMax(MAX_SPEED - MIN_SPEED);
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 7 reads as (7 + 5) / 10 = 1.2, shown as "语速：1.2倍".
                speedText.setText(String.format(Locale.CHINESE, "语速：%.1f倍", (progress + MIN_SPEED) / 10f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Out-of-range speeds are clamped first: 30 becomes 20 (progress 15) and 3 becomes 5
        // (progress 0).
        speedBar.setProgress(Math.max(MIN_SPEED, Math.min(MAX_SPEED, speedTenths)) - MIN_SPEED);
        // Needed because setProgress to the bar's current value, such as 0, does not fire
        // onProgressChanged, which would leave the label empty.
        speedText.setText(String.format(Locale.CHINESE, "语速：%.1f倍", (speedBar.getProgress() + MIN_SPEED) / 10f));
        // Modes 0 and 2 both tick the box, but OK saves only 0 or 1, so a stored 2 comes back as
        // 0.
        showCnBox.setChecked(showCnMode == 0 || showCnMode == 2);
        // The box means "own recording", so it is ticked when originalSound is false.
        ownRecordBox.setChecked(!originalSound);

        btOK.setOnClickListener(v -> {
            int speed = speedBar.getProgress() + MIN_SPEED;
            int showZH = showCnBox.isChecked() ? 0 : 1;
            boolean original = !ownRecordBox.isChecked();
            context.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit()
                    .putInt("Diandu2Speed", speed).putInt("Diandu2ShowCN", showZH)
                    .putBoolean("Diandu2OriginalSound", original).apply();
            dialog.dismiss();
            // The listener may be null; the dialog is dismissed before the callback runs.
            if (listener != null) listener.onConfirm(1, speed, showZH, original);
        });
        btCancel.setOnClickListener(v -> {
            dialog.dismiss();
            // Cancel saves nothing and hands back the constructor's values unclamped.
            if (listener != null) listener.onConfirm(0, speedTenths, showCnMode, originalSound);
        });
    }
}
