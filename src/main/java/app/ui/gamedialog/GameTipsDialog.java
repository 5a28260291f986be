/*
 * Builds a tips dialog that lists up to three words and three phrases under a randomly chosen pass
 * animation, hiding each text view whose string is empty. Its only button dismisses the dialog.
 * The callback is stored and checked, but it is never called, because its interface declares no
 * methods.
 */
package app.ui.gamedialog;

import app.media.PassMovieRes;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.utilitis.GifView;

import java.util.Objects;
import java.util.Random;

// 游戏提示对话框
public class GameTipsDialog {

    public final View view;
    public final Dialog dialog;
    public final GameTipsCallback listener;

    @SuppressLint("InflateParams")
    public GameTipsDialog(Context context, String word1, String word2,
                          String word3, String phrasal1, String phrasal2, String phrasal3,
                          GameTipsCallback listener) {
        view = LayoutInflater.from(context).inflate(R.layout.dialog_gametips, null);
        dialog = new Dialog(context, R.style.DialogTools);

        // Each of the six strings must be non-null, since equals on null throws
        // NullPointerException; an empty string hides its slot instead of leaving a blank line.
        if (word1.equals("")) {
            view.findViewById(R.id.tvwWord1).setVisibility(View.GONE);
        } else {
            TextView tvword1 = view.findViewById(R.id.tvwWord1);
            tvword1.setText(word1);
        }

        if (word2.equals("")) {
            view.findViewById(R.id.tvwWord2).setVisibility(View.GONE);
        } else {
            TextView tvword1 = view.findViewById(R.id.tvwWord2);
            tvword1.setText(word2);
        }

        if (word3.equals("")) {
            view.findViewById(R.id.tvwWord3).setVisibility(View.GONE);
        } else {
            TextView tvword1 = view.findViewById(R.id.tvwWord3);
            tvword1.setText(word3);
        }

        if (phrasal1.equals("")) {
            view.findViewById(R.id.tvhWord1).setVisibility(View.GONE);
        } else {
            TextView tvword1 = view.findViewById(R.id.tvhWord1);
            tvword1.setText(phrasal1);
        }

        if (phrasal2.equals("")) {
            view.findViewById(R.id.tvhWord2).setVisibility(View.GONE);
        } else {
            TextView tvword1 = view.findViewById(R.id.tvhWord2);
            tvword1.setText(phrasal2);
        }

        if (phrasal3.equals("")) {
            view.findViewById(R.id.tvhWord3).setVisibility(View.GONE);
        } else {
            TextView tvword1 = view.findViewById(R.id.tvhWord3);
            tvword1.setText(phrasal3);
        }

        GifView gif = view.findViewById(R.id.ivTitle);
        Random rnd = new Random();
        // The pass animation array must be non-empty for nextInt, and each dialog draws with its
        // own new Random.
        int rndno = rnd.nextInt(PassMovieRes.passMovies.length);
        gif.setMovieResource(PassMovieRes.passMovies[rndno]);

        Button btn1 = view.findViewById(R.id.btBack);

        this.listener = listener;
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guarding on isShowing makes repeat taps after dismissal do nothing.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    // The listener must be non-null. Otherwise tapping Back throws right after
                    // the dialog is dismissed.
                    Objects.requireNonNull(GameTipsDialog.this.listener);
                }
            }
        });

    }

    /**
     * 游戏提示回调接口
     */
    public interface GameTipsCallback {
    }

}
