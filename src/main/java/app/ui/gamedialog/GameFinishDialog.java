/*
 * Builds a non-cancelable end-of-game dialog that shows the time and score strings, a randomly
 * picked animation and a Back button. A Next button appears only when type is 1. Type -1 picks
 * from the fail animations and any other value from the pass animations, and both of these cases
 * hide Next and its spacer. Each button dismisses the dialog and reports once to the listener:
 * false for Back, true for Next. The constructor only prepares the view; show() attaches it to the
 * window and displays it.
 */
package app.ui.gamedialog;

import app.media.PassMovieRes;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.utilitis.GifView;

import java.util.Random;

// 游戏完成对话框
public class GameFinishDialog {
    public final View view;
    public final Dialog dialog;
    public final GameFinishListener listener;

    /**
     * 游戏完成对话框构造函数
     * @param context 上下文
     * @param timecost 时间消耗
     * @param scorerate 分数率
     * @param type 类型（1时显示下一个按钮）
     * @param listener 结果监听器
     */
    @SuppressLint("InflateParams")
    public GameFinishDialog(Context context, String timecost, String scorerate, int type, GameFinishListener listener) {
        int[] passmovieArray = PassMovieRes.passMovies;
        view = LayoutInflater.from(context).inflate(R.layout.dialog_gamefinish, null);
        dialog = new Dialog(context, R.style.DialogTools);

        TextView tvtime = view.findViewById(R.id.tvTime);
        TextView tvrate = view.findViewById(R.id.tvRate);
        tvtime.setText(timecost);
        tvrate.setText(scorerate);

        Button btn1 = view.findViewById(R.id.btBack);
        Button btn2 = view.findViewById(R.id.btNext);

        this.listener = listener;
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing check stops a second fast tap from dismissing again and firing
                // onResult twice.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    GameFinishDialog.this.listener.onResult(false);
                }
            }
        });

        if (type == 1) {
            GifView gif = view.findViewById(R.id.ivTitle);
            // nextInt needs a non-empty animation array; an empty one throws
            // IllegalArgumentException.
            int rndno = new Random().nextInt(passmovieArray.length);
            gif.setMovieResource(passmovieArray[rndno]);
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        GameFinishDialog.this.listener.onResult(true);
                    }
                }
            });
        } else {
            GifView gif = view.findViewById(R.id.ivTitle);
            int rndno;
            if (type == -1) {
                Random rnd = new Random();
                int[] passgetframes = PassMovieRes.failMovies;
                int rndno1 = rnd.nextInt(passgetframes.length);
                int passid = passgetframes[rndno1];
                gif.setMovieResource(passid);
            } else {
                rndno = new Random().nextInt(passmovieArray.length);
                gif.setMovieResource(passmovieArray[rndno]);
            }
            Space sptemp = view.findViewById(R.id.spMiddle);
            sptemp.setVisibility(View.GONE);
            btn2.setVisibility(View.GONE);
        }
    }

    /**
     * 游戏完成监听器接口
     */
    public interface GameFinishListener {
        void onResult(boolean isnext);
    }

    /**
     * 显示对话框
     */
    public void show() {
        // If the window is null, nothing is shown and neither button can ever report a result.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(view);
            // Width is 88% of the screen width, truncated: a 1080-pixel screen gives 950, since
            // 950.4 is cast down, and the height wraps the content.
            int width = (int) (MainApp.screenWidth * 0.88);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            // With cancelable off, the back key and taps outside cannot close it, so every exit
            // goes through a button and the listener.
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
