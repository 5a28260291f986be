/*
 * Builds the end-of-game dialog: inflates its layout, fills in the time and rate text, and picks a
 * random animation from PassMovieRes. pSource chooses the mode. A value of 1 shows a pass
 * animation and both buttons. A value of -1 shows a fail animation with only the back button. Any
 * other value shows a pass animation with only the back button. Each button click dismisses the
 * dialog and casts the listener to GameFinishHandler to call onResult, with true to continue or
 * false to leave.
 */
package app.ui.dialog;

import app.media.PassMovieRes;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.utilitis.GifView;

import java.util.Random;

public class GameFinishDialog {
    public final Dialog finishDialog;
    public final View rootView;
    public final GameFinishListener listener;

    /**
     * Marker type with no methods; the click handlers reach onResult only through the cast to
     * GameFinishHandler.
     */
    public interface GameFinishListener {}

    @SuppressLint("InflateParams")
    public GameFinishDialog(Context pContext, String pTotalTime, String pRate,
                            int pSource, GameFinishListener lis) {
        int[] resIds = PassMovieRes.passMovies;
        rootView = LayoutInflater.from(pContext).inflate(R.layout.dialog_gamefinish, null);
        finishDialog = new Dialog(pContext, R.style.DialogTools);
        TextView
                tvTime = rootView.findViewById(R.id.tvTime),
                tvRate = rootView.findViewById(R.id.tvRate);
        Button btBack = rootView.findViewById(R.id.btBack), btNext = rootView.findViewById(R.id.btNext);
        tvTime.setText(pTotalTime);
        tvRate.setText(pRate);
        btNext.setText("我还要玩");
        listener = lis;
        btBack.setOnClickListener(v -> {
            // The isShowing check keeps a second tap after dismissal from reporting the result
            // twice.
            if (finishDialog.isShowing()) {
                finishDialog.dismiss();
                ((GameFinishHandler) listener).onResult(false);
            }
        });
        if (pSource == 1) {
            GifView ivImage = rootView.findViewById(R.id.ivTitle);
            // nextInt(length) gives an index in [0, length), so with three ids any of indexes 0, 1
            // or 2 can be picked.
            ivImage.setMovieResource(resIds[(new Random()).nextInt(resIds.length)]);
            btNext.setOnClickListener(v -> {
                if (finishDialog.isShowing()) {
                    finishDialog.dismiss();
                    ((GameFinishHandler) listener).onResult(true);
                }
            });
        } else {
            GifView ivImage = rootView.findViewById(R.id.ivTitle);
            int resId;
            if (pSource == -1) {
                int[] extraIds = PassMovieRes.failMovies;
                resId = extraIds[(new Random()).nextInt(extraIds.length)];
            } else {
                resId = resIds[(new Random()).nextInt(resIds.length)];
            }
            ivImage.setMovieResource(resId);
            // Both the spacer and btNext are set GONE, so neither takes up layout space.
            Space spMiddle = rootView.findViewById(R.id.spMiddle);
            spMiddle.setVisibility(View.GONE);
            btNext.setVisibility(View.GONE);
        }
    }
}
