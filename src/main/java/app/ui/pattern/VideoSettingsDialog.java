/*
 * Holds a working copy of four video settings, shows them with radio groups and a checkbox, and
 * hands them to a VideoSettingsCallback. The constructor copies the caller's values into the
 * fields and checks the matching controls before attaching listeners, so those initial checks do
 * not pass through the change handlers. Callers construct the dialog and then call show. Text and
 * completion modes are small integer codes, with 0 as the fallback for any other button.
 */
package app.ui.pattern;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.nordetor.mjxxyydd.R;

/**
 * Video settings. Radio and checkbox changes only update the fields. OK saves them and
 * reports them; cancel reports no change.
 */
public class VideoSettingsDialog implements View.OnClickListener {

    /**
     * Receives the settings after a button click; when changed is 0, the other arguments are all 0
     * or false rather than the current values and carry no setting.
     */
    public interface VideoSettingsCallback {
        void onSettingsChanged(int changed, int textMode, boolean originalSound, boolean continueReading, int completeMode);
    }

    /**
     * textMode is 1 for rbEn, 2 for rbZh and 0 for rbENZH; completeMode is 1 for rbRecycle, 2 for
     * rbPlayNext and 0 for rbStop.
     */
    public int completeMode, textMode;
    public boolean originalSound, continueReading;
    public final View view;
    public final Dialog dialog;
    public final Context context;
    public final VideoSettingsCallback callback;

    public VideoSettingsDialog(Context context, VideoSettingsCallback callback,
                               int textMode, boolean originalSound, boolean continueReading, int completeMode) {
        this.context = context;
        this.callback = callback;
        view = View.inflate(context, R.layout.dialog_videosettings, null);
        dialog = new Dialog(context, R.style.DialogTools);
        Button
                btOK = view.findViewById(R.id.btOK),
                btCancel = view.findViewById(R.id.btCancel);
        RadioGroup
                rgText = view.findViewById(R.id.rgText),
                rgVoice = view.findViewById(R.id.rgVoice),
                rgOnComplete = view.findViewById(R.id.rgOnComplete);
        CheckBox cbContinue = view.findViewById(R.id.cbContinue);
        RadioButton rbPlayNext = view.findViewById(R.id.rbPlayNext);

        this.textMode = textMode;
        this.completeMode = completeMode;
        this.originalSound = originalSound;
        this.continueReading = continueReading;

        // Any textMode other than 1 or 2 checks rbENZH. For example, a value of 5 shows rbENZH,
        // but the field keeps 5 until a change fires the listener, because this check runs before
        // the listener is attached.
        rgText.check(textMode==1?R.id.rbEn:(textMode==2?R.id.rbZh:R.id.rbENZH));
        rgOnComplete.check(this.completeMode == 1?R.id.rbRecycle:(this.completeMode == 2?R.id.rbPlayNext:R.id.rbStop));
        rgVoice.check(this.originalSound?R.id.rbOrigin:R.id.rbRecord);
        cbContinue.setChecked(this.continueReading);

        rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than rbEn and rbZh maps to 0, including rbENZH and the -1 a cleared
                // group reports.
                VideoSettingsDialog.this.textMode = checkedId==R.id.rbEn ? 1: (checkedId==R.id.rbZh?2:0);
            }
        });
        rgOnComplete.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // rbStop and any other id map to 0.
                VideoSettingsDialog.this.completeMode = checkedId==R.id.rbRecycle?1:(checkedId==R.id.rbPlayNext?2:0);
            }
        });
        rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only rbOrigin gives true; any other checked id, such as rbRecord, gives false.
                VideoSettingsDialog.this.originalSound = checkedId==R.id.rbOrigin;
            }
        });
        cbContinue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VideoSettingsDialog.this.continueReading = isChecked;
            }
        });

        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    public void show() {
        // The view inflated once in the constructor is set as content on each call, just before
        // showing.
        dialog.setContentView(view);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Saves all four values to "YSMJFiles" under the keys the video screens read, then reports
        // them with flag 1.
        if(v.getId()==R.id.btOK){
            SharedPreferences sharedPreferences = context.getApplicationContext().
                    getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("VideoShowTextMode", this.textMode);
            editor.putInt("OnCompleteMode", this.completeMode);
            editor.putBoolean("VideoOriginalSound", this.originalSound);
            editor.putBoolean("VideoReadTextContinue", this.continueReading);
            editor.apply();
            // 保存当前设置
            callback.onSettingsChanged(1, textMode, originalSound, continueReading, completeMode);
            dialog.dismiss();
        }
        // Cancel reaches this block with the dialog still showing, so it reports flag 0 with
        // zeroed values and then dismisses.
        if(dialog!=null&&dialog.isShowing()){
            callback.onSettingsChanged(0, 0, false, false, 0);
            dialog.dismiss();
        }
    }
}
