package com.nordetor.mjxxyydd.columns.textbook;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.nordetor.mjxxyydd.R;

import org.json.JSONArray;

import java.util.Locale;

/**
 * The unit's follow-read result (reply 119, row [sentences, sentences read, average score, best
 * score, comment]). The caller sets the content view, the size and shows it.
 */
public class ResultDialog {
    public final Dialog dialog;
    public final View contentView;

    public ResultDialog(Activity activity, JSONArray info) {
        contentView = View.inflate(activity, R.layout.dialog_textbookresult, null);
        dialog = new Dialog(activity, R.style.DialogTools);
        TextView result = contentView.findViewById(R.id.tvResult);
        result.setText(String.format(Locale.CHINESE, "本单元共%d句，您跟读了%d句。\n平均得分：%s\n最高得分：%s\n%s",
                info.optInt(0), info.optInt(1), info.optString(2), info.optString(3), info.optString(4)));
        contentView.findViewById(R.id.btOK).setOnClickListener(v -> dialog.dismiss());
    }
}
