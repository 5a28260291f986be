/*
 * Settings dialog for two switches, letter sound and word animation. The constructor seeds both
 * fields and switches from the caller's values, and each switch change writes only its own field.
 * Pressing OK stores both fields in the "YSMJFiles" preferences under HBLetterSound and
 * HBWordAnimate and closes the dialog. Cancel closes it without saving, so edits made before a
 * cancel are lost.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.nordetor.mjxxyydd.R;

public class SoundSettingsDialog implements View.OnClickListener {

    /**
     * Working copies of the settings; they reach storage only when OK is clicked.
     */
    public boolean letterSound, wordAnimate;
    public final View view;
    public final Dialog dialog;
    public final Context context;

    public SoundSettingsDialog(Context context, boolean letterSound, boolean wordAnimate) {
        this.context = context;
        view = View.inflate(context, R.layout.dialog_abdcsettings, null);
        dialog = new Dialog(context, R.style.DialogTools);
        Button btOK = view.findViewById(R.id.btOK), btCancel = view.findViewById(R.id.btCancel);
        Switch
                swLetterSound = view.findViewById(R.id.swLetterSound),
                swWordAnimate = view.findViewById(R.id.swWordAnimate);

        this.letterSound = letterSound;
        this.wordAnimate = wordAnimate;

        // setChecked runs before the listeners are attached, so seeding the switches does not go
        // through the change callbacks.
        swLetterSound.setChecked(letterSound);
        swWordAnimate.setChecked(this.wordAnimate);

        swLetterSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SoundSettingsDialog.this.letterSound = isChecked;
            }
        });

        swWordAnimate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SoundSettingsDialog.this.wordAnimate = isChecked;
            }
        });

        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btOK){
            SharedPreferences sharedPreferences = context.getApplicationContext().
                    getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("HBLetterSound", letterSound);
            editor.putBoolean("HBWordAnimate", wordAnimate);
            // apply writes the preferences asynchronously, so the dialog closes without waiting
            // for the disk write.
            editor.apply();
            // 保存当前设置
            dialog.dismiss();
        }
        if(dialog!=null&&dialog.isShowing()) dialog.dismiss();
    }
}
