/*
 * Dialog for letter-sound and auto-next settings. The constructor copies the current values from
 * MainApp.userInfo into fields and widgets, and the widget listeners change only those fields. OK
 * writes the fields back to userInfo and to the YSMJFiles shared preferences before dismissing.
 * Cancel just dismisses, so edits are dropped. show sizes the window and displays it.
 */
package app.word.audio;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.UserInfo;

import java.util.Locale;

public class WordSettingsDialog  implements View.OnClickListener {

    public final Context context;
    public final View view;

    public final Dialog dialog;


    /**
     * Working copies edited by the widgets; they reach userInfo and preferences only on OK.
     */
    public boolean letterSound;
    public boolean autoNext;
    /**
     * Seconds between readings, 0 to 8 from the interval bar.
     */
    public int autoNextInterval;
    /**
     * Repeat count from 1 to 5; the repeat bar holds it minus one.
     */
    public int autoNextRepeat;


    public WordSettingsDialog(Context ctx)
    {
        context= ctx;

        view = View.inflate(ctx, R.layout.dialog_wordsettings, null);

        dialog = new Dialog(ctx, R.style.DialogTools);

        Button btOK = view.findViewById(R.id.btOK);
        Button btCancel = view.findViewById(R.id.btCancel);
        Switch swLetterSound = view.findViewById(R.id.swLetterSound);
        Switch swAutoNext = view.findViewById(R.id.swAutonext);

        SeekBar sbInterval = view.findViewById(R.id.sbInterval);
        SeekBar sbRepeat = view.findViewById(R.id.sbRepeat);

        final TextView tvInterval = view.findViewById(R.id.tvInterval);
        final TextView tvRepeat = view.findViewById(R.id.tvRepeat);

        UserInfo userInfo = MainApp.userInfo;
        letterSound = userInfo.m_letterSound;
        autoNext = userInfo.m_autoNext;
        autoNextInterval = userInfo.m_autoNextInterval;
        autoNextRepeat = userInfo.m_autoNextRepeat;

        swLetterSound.setChecked(letterSound);
        swAutoNext.setChecked(autoNext);

        // The interval bar's 0 to 8 maps straight to seconds; the repeat bar's 0 to 4 maps to 1 to
        // 5 repeats.
        sbInterval.setMax(8);
        sbRepeat.setMax(4);
        sbInterval.setProgress(autoNextInterval);
        // Labels are set by hand because the listeners are attached after setProgress, so the
        // initial values trigger no listener update.
        tvInterval.setText(String.format(Locale.CHINESE, "读音间隔：%d秒", autoNextInterval));
        // Offset by one: a stored repeat of 3 puts the bar at 2.
        sbRepeat.setProgress(autoNextRepeat - 1);
        tvRepeat.setText(String.format(Locale.CHINESE, "重复次数：%d次", autoNextRepeat));

        swLetterSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                letterSound = isChecked;
            }
        });

        swAutoNext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoNext = isChecked;
            }
        });

        sbInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvInterval.setText(String.format(Locale.CHINESE, "读音间隔：%d秒", progress));
                autoNextInterval = progress;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sbRepeat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Adds the offset back: progress 2 shows 3 and stores 3.
                tvRepeat.setText(String.format(Locale.CHINESE, "重复次数：%d次", progress+1));
                autoNextRepeat = progress + 1;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);

    }

    public void show()
    {

        if (dialog != null && dialog.getWindow() != null) {

            dialog.getWindow().setContentView(view);
            // Width is 0.88 of MainApp.screenWidth; height follows the content.
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), LinearLayout.LayoutParams.WRAP_CONTENT);

            // Not cancelable, so the back key cannot close it; only OK or Cancel do.
            dialog.setCancelable(false);
            dialog.show();
        }

    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.btOK)
        {
            UserInfo userInfo = MainApp.userInfo;
            userInfo.m_letterSound = letterSound;
            userInfo.m_autoNext = autoNext;
            userInfo.m_autoNextInterval = autoNextInterval;
            userInfo.m_autoNextRepeat = autoNextRepeat;

            // The preference keys must match whatever loads these settings into userInfo.
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sharedPreferences.edit();
            ed.putBoolean("LetterSound", letterSound);
            ed.putBoolean("AutoNext", autoNext);
            ed.putInt("AutoNextInterval", autoNextInterval);
            ed.putInt("AutoNextRepeat", autoNextRepeat);
            // apply writes to disk asynchronously, and userInfo is already updated in memory
            // above.
            ed.apply();

            dialog.dismiss();
        }

        // Cancel reaches only this check and dismisses without saving; after OK the dialog is no
        // longer showing, so it is skipped.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }
}
