/*
 * Builds and shows TextbookMain's settings dialog when the selector is 5. The controls are filled
 * from the fragment's current fields. OK writes them to SharedPreferences, has the fragment read
 * them back, and copies the new display flags into every shown sentence before redrawing. Cancel
 * only dismisses, so nothing is saved.
 */
package com.nordetor.mjxxyydd.columns;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.columns.textbook.TextbookMain;

import java.util.Locale;

import model.TextInfo;

/**
 * View taps, by selector: 5 opens TextbookMain's settings (speed 0.5x to 2.0x, after-sentence mode:
 * stop, repeat or go on, Chinese shown, original sound only), saved in "YSMJFiles" as TextSpeed,
 * LoopMode, ShowTextDetail and OriginalSound and read back by TextbookMain.loadPreferences.
 */
public class ViewClickListener implements View.OnClickListener {
    public final Object owner;
    public final View view;
    public final int selector;

    public ViewClickListener(Object owner, View view, int selector) {
        this.owner = owner;
        this.view = view;
        this.selector = selector;
    }

    @Override
    public void onClick(View v) {
        if (selector != 5) return;
        TextbookMain f = (TextbookMain) owner;
        View content = View.inflate(f.activity, R.layout.dialog_textbooksetting, null);
        Dialog dialog = new Dialog(f.activity, R.style.DialogTools);
        TextView speedText = content.findViewById(R.id.tvSpeed);
        SeekBar speedBar = content.findViewById(R.id.sbSpeed);
        RadioGroup loop = content.findViewById(R.id.rgLoop);
        CheckBox showCn = content.findViewById(R.id.cbShowCn);
        CheckBox original = content.findViewById(R.id.cbOriginal);
        // The bar runs from 0 to 15 and stands for stored speeds 5 to 20. Progress p shows
        // (p+5)/10, so 0 shows 0.5x and 15 shows 2.0x.
        speedBar.setMax(15);
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedText.setText(String.format(Locale.CHINESE, "语速：%.1f倍", (progress + 5) / 10f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The stored speed is clamped into 5 to 20 before 5 is taken off. A saved 25 shows as 2.0x
        // and a saved 3 as 0.5x.
        speedBar.setProgress(Math.max(5, Math.min(20, f.textSpeed)) - 5);
        // The label is set by hand because setProgress fires no change callback when the value
        // equals the bar's current one, such as 0.
        speedText.setText(String.format(Locale.CHINESE, "语速：%.1f倍", (speedBar.getProgress() + 5) / 10f));
        // Loop modes 1 and 2 select their own buttons. Any other value shows as none and is saved
        // back as 0.
        loop.check(f.loopMode == 1 ? R.id.rbLoopOne : f.loopMode == 2 ? R.id.rbLoopAll : R.id.rbLoopNone);
        showCn.setChecked(f.showTextDetail);
        original.setChecked(f.originalSound);
        content.findViewById(R.id.btCancel).setOnClickListener(b -> dialog.dismiss());
        content.findViewById(R.id.btOK).setOnClickListener(b -> {
            int checked = loop.getCheckedRadioButtonId();
            // apply writes to disk in the background but updates the in-memory preferences at
            // once. This is why loadPreferences on the next line already sees the new values.
            f.activity.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit()
                    .putInt("TextSpeed", speedBar.getProgress() + 5)
                    .putInt("LoopMode", checked == R.id.rbLoopOne ? 1 : checked == R.id.rbLoopAll ? 2 : 0)
                    .putBoolean("ShowTextDetail", showCn.isChecked())
                    .putBoolean("OriginalSound", original.isChecked()).apply();
            f.loadPreferences();
            // Each row keeps its own copy of the display flags, so every one is updated from the
            // reloaded fields before the adapter redraws. showTextMode is copied too, though the
            // dialog does not edit it.
            for (TextInfo item : f.sentenceItems) {
                item.showDetail = f.showTextDetail;
                item.showTextMode = f.showTextMode;
            }
            f.sentenceAdapter.notifyDataSetChanged();
            dialog.dismiss();
        });
        dialog.setContentView(content);
        // The window is 88% of the screen width; for example, 1080 px gives 950 px.
        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }
}
