/*
 * Runs a word-matching game for the selected picture book: each word yields an English tile and a
 * Chinese tile, and tapping the two tiles of one word clears them. startNewGame builds the grid
 * from DataSave.hb_wordlist. TileTouchListener moves tiles through the LinkTile.state values and
 * tracks the one selected tile. updateTile redraws a tile for its state, including the explosion
 * and the timed reset after a wrong pair. A CountDownTimer started on the first press acts as a
 * stopwatch for updateStats, and clearing all pairs stops it and shows a finish dialog.
 */
package com.nordetor.mjxxyydd.columns.huiben;

import app.common.util.text.AppUtils;
import app.media.FrameAnimation;
import app.media.HostFragment;
import app.media.PassMovieRes;
import app.ui.gamedialog.GameFinishDialog;
import app.ui.dialog.GameFinishHandler;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.DataSave;
import com.nordetor.mjxxyydd.userdata.HBWord;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class hbGameLink  extends HostFragment {
    public static final int defaultTag = 0;

    //连连看图块
    public static class LinkTile {
        public String wordEn;
        public String wordZh;
        public int state;               //0普通/1按下/2选中/3消除/4错误/5消除后
        public boolean faceUp;          //正面（英文）
        /**
         * Cleared by updateTile when the tile reaches state 5.
         */
        public LinearLayout view;       //tile view hold
        /**
         * Set while a 500 ms reset to state 0 is queued, so repeated redraws in state 4 queue only
         * one reset.
         */
        public boolean wrongPending = false;              //错误恢复等待，避免重复设置
        public FrameAnimation animation = null; //爆炸动画
    }

    public LinearLayout rootLayout, linkContainer;
    public TextView timeText, rateText;

    public CountDownTimer timer = null;

    /**
     * Non-null from a tile's first tap until the next release on any tile; it is the tile in state
     * 2 waiting for its partner.
     */
    public LinkTile selectedTile;   //当前选中图块

    /**
     * Milliseconds since the first press of the game, written by the timer's onTick.
     */
    public long elapsedMs;     //用时计时
    public int attempts;       //尝试次数
    public int correctCount;   //正确配对数
    public int totalPairs;     //总配对数

    public ArrayList<Drawable> bombFrames;    //爆炸动画资源

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        currentPath = "HBGameLink";
        return inflater.inflate(R.layout.fragment_gamelink, container, false);
    }

    /**
     * Stops any running timer, clears the board, selection and counters, picks a random
     * background, then lays out the tiles four per row. The timer is only created on the first
     * press, so a new game shows "--" for time until then.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void startNewGame() {
        //创建连连看游戏，开始新的游戏，读取词汇表、布置游戏界面等
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        System.gc();

        linkContainer.removeAllViews();
        selectedTile = null;

        ArrayList<LinkTile> tiles = new ArrayList<>();
        Random rnd = new Random();

        int rbg = rnd.nextInt(PassMovieRes.backgrounds.length);
        rootLayout.setBackgroundResource(PassMovieRes.backgrounds[rbg]);

        elapsedMs = 0;
        attempts = 0;
        correctCount = 0;
        totalPairs = 0;
        updateStats();


        ArrayList<HBWord> list = DataSave.hb_wordlist;

        int temp = list.size();
        // This is the number of words used, and each word gives two tiles. More than 24 words
        // gives 12, more than 20 gives 10, more than 16 gives 8, and otherwise 6. For example, 22
        // words gives 10 pairs, or 20 tiles in 5 rows.
        int totalCells = (temp > 24 ? 6*2 : (temp > 20 ? 5*2 :(temp > 16 ? 4*2 :3*2)));

        //随机乱序并且选取总数量
        Collections.shuffle(list);
        // The shared DataSave.hb_wordlist was shuffled in place just above, so each game uses
        // different words and the list keeps its new order afterwards. With fewer words than the
        // limit, all are used and totalPairs is the word count.
        for (int i = 0; i < list.size() && i < (totalCells); i++) {
            HBWord item = list.get(i);

            LinkTile tileEN = new LinkTile();
            tileEN.wordEn = item.worden;
            tileEN.wordZh = item.wordzh;
            tileEN.state = 0;
            tileEN.faceUp = true;
            tiles.add(tileEN);

            LinkTile tileZH = new LinkTile();
            tileZH.wordEn = item.worden;
            tileZH.wordZh = item.wordzh;
            tileZH.state = 0;
            tileZH.faceUp = false;
            tiles.add(tileZH);

            totalPairs++;
        }


        TileTouchListener listener = new TileTouchListener();
        final int pd2 = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);

        LinearLayout one = null;
        for (int i = 0; i < tiles.size(); i++) {
            LinkTile tile = tiles.get(i);

            // A new row starts at every fourth tile. Each tile has weight 1, so the tiles in a row
            // share its width equally.
            if ((i % 4) == 0) {
                one = new LinearLayout(activity);
                one.setOrientation(LinearLayout.HORIZONTAL);
                one.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                linkContainer.addView(one);     //每行4个，分为两组。
            }

            LinearLayout item = new LinearLayout(activity);
            item.setOrientation(LinearLayout.HORIZONTAL);

            LayoutParams blp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            blp.setMargins(pd2, pd2, pd2, pd2);
            blp.gravity = Gravity.CENTER;
            item.setGravity(Gravity.CENTER);
            item.setPadding(pd2, pd2, pd2, pd2);
            item.setLayoutParams(blp);

            TextView word = new TextView(activity);
            LayoutParams lp = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp80), getResources().getDimensionPixelSize(R.dimen.App_size_dp80));
            lp.gravity = Gravity.CENTER;
            word.setGravity(Gravity.CENTER);
            word.setBackgroundResource(R.drawable.shape_gameitem_default);
            word.setTextColor(Color.WHITE);
            word.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            word.setLayoutParams(lp);

            item.addView(word);
            one.addView(item);

            item.setTag(tile);
            tile.view = item;

            item.setOnTouchListener(listener);

            // 初始化ITEM显示
            updateTile(item);
        }
        // Tiles come in pairs, so the last row holds 2 or 4. Space views with the same weight fill
        // it: 10 tiles leave 2 in the last row and add 2 spaces, keeping every tile a quarter of
        // the width. With no words, one stays null and nothing is added.
        if (one != null) {
            int oneCount = one.getChildCount();
            for (int i = 0; i < (4 - oneCount); i++) {
                Space tmp = new Space(activity);
                LayoutParams tmpLayout = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                tmpLayout.setMargins(pd2, pd2, pd2, pd2);
                tmp.setLayoutParams(tmpLayout);
                one.addView(tmp);
            }
        }
    }

    /**
     * Reads the LinkTile from the view's tag and sets the text and background for its state.
     * States 0 to 2 fall through to a plain background, while 3, 4 and 5 return early because they
     * set the background themselves.
     */
    public final void updateTile(View view) {
        LinkTile tile = (LinkTile) view.getTag();
        LinearLayout item = (LinearLayout)view;

        TextView label = (TextView)item.getChildAt(0);
        label.setText(tile.faceUp ? tile.wordEn : tile.wordZh);

        int image = R.drawable.shape_gameitem_default;

        switch (tile.state) {
            case 0:
                image = R.drawable.shape_gameitem_default;
                break;
            case 1:
                image = R.drawable.shape_gameitem_press;
                break;
            case 2:
                image = R.drawable.shape_gameitem_select;
                break;
            case 3:
                label.setText("");
                if (tile.animation == null) {
                    // Six frames of 80 ms give a 480 ms explosion. The null check keeps a second
                    // redraw from restarting it, and onEnd moves the tile to state 5 and redraws
                    // it.
                    tile.animation = new FrameAnimation(new FrameAnimation.Listener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onEnd() {
                            tile.animation = null;
                            tile.state = 5;
                            updateTile(item);
                        }
                    });

                    for (Drawable d : bombFrames) {
                        tile.animation.addFrame(d, 80);
                    }
                    tile.animation.setTotalDuration(bombFrames.size() * 80);

                    label.setBackground(tile.animation);
                    tile.animation.start();
                }
                return;
            case 4:
                label.setBackgroundResource(R.drawable.shape_gameitem_wrong);
                // After 500 ms the tile returns to state 0 and can be tapped again.
                if (!tile.wrongPending) {
                    tile.wrongPending = true;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tile.state = 0;
                            tile.wrongPending = false;
                            updateTile(item);
                        }
                    }, 500);
                }
                return;
            case 5:
                label.setText("");
                label.setBackground(null);
                label.setBackgroundResource(R.drawable.shape_gameitem_disapear);
                // A cleared tile drops its tag and its view link. Its touch listener was already
                // removed when the pair matched.
                view.setTag(null);

                tile.view = null;
                return;
            default:
                return;
        }

        label.setBackgroundResource(image);
    }

    public class TileTouchListener implements View.OnTouchListener {

        /**
         * A press only marks the tile as state 1; the result is decided on release or cancel of
         * that same tile.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            LinkTile tile = (LinkTile) view.getTag();
            LinearLayout item = (LinearLayout)((LinearLayout) view);
            TextView label = (TextView)item.getChildAt(0);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Only idle (0) or selected (2) tiles react. Presses during an explosion or a
                // wrong-answer delay are consumed and ignored.
                if (tile.state != 0 && tile.state != 2) {
                    return true;
                }

                if (timer == null) {
                    // A 24-hour countdown ticking every 77 ms serves as a stopwatch: elapsed time
                    // is the total minus the time left. For example, 86,399,000 ms left gives
                    // 1,000 ms elapsed.
                    timer = new CountDownTimer(24L * 3600L * 1000L, 77) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (!activity.isFinishing()) {
                                elapsedMs = (24L * 3600L * 1000L) - millisUntilFinished;
                                if (elapsedMs > (24L * 3600L * 1000L) || elapsedMs <= 0L) {
                                    elapsedMs = 0;
                                }
                                updateStats();
                            }
                        }

                        @Override
                        public void onFinish() {
                        }
                    };
                    timer.start();
                }

                tile.wrongPending = false;
                tile.state = 1;
                label.setBackgroundResource(R.drawable.shape_gameitem_press);
                return true;
            }

            // A release completes a tap and a cancel undoes the press, but only when the press
            // started on this tile (state 1).
            if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    && tile.state == 1) {
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Cancel restores the state the press interrupted: 2 if this tile was the
                    // selected one, else 0.
                    tile.state = selectedTile == tile ? 2 : 0;
                    updateTile(view);
                    return true;
                }

                // On release: with no selection this tile becomes selected, releasing the selected
                // tile deselects it, and otherwise the two tiles are compared.
                if (selectedTile == null) {
                    tile.state = 2;
                    selectedTile = tile;
                    updateTile(view);
                    return true;
                }

                if (selectedTile == tile) {
                    tile.state = 0;
                    selectedTile = null;
                    updateTile(view);
                    return true;
                }

                // Both words must match, which for two distinct tiles means they are the English
                // and Chinese tiles of one word. Each comparison, right or wrong, counts as one
                // attempt.
                if (selectedTile.wordEn.equals( tile.wordEn) && selectedTile.wordZh.equals( tile.wordZh)) {
                    attempts++;
                    correctCount++;

                    selectedTile.state = 3;
                    updateTile(selectedTile.view);
                    selectedTile.view.setOnTouchListener(null);

                    tile.state = 3;
                    updateTile(view);
                    view.setOnTouchListener(null);

                    selectedTile = null;
                    updateStats();

                    // Reaching totalPairs ends the game. The timer stops before the dialog, so the
                    // time text read for it is final.
                    if (correctCount >= totalPairs) {
                        activity.onGameWin();

                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }

                        String times = timeText.getText().toString();
                        String rate = rateText.getText().toString();
                        GameFinishHandler handler = new GameFinishHandler(hbGameLink.this);
                            GameFinishDialog finishDialog = new GameFinishDialog(activity, times, rate, 1, handler);
                        Dialog dialog = finishDialog.dialog;
                        if (dialog != null && dialog.getWindow() != null) {
                            dialog.getWindow().setContentView(finishDialog.view);
                            // The dialog takes 88% of the screen width and can't be dismissed with
                            // back.
                            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), LayoutParams.WRAP_CONTENT);
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    }else {
                        activity.onAnswerRight();
                    }
                    return true;
                }

                // A wrong pair shows both tiles in state 4 and clears the selection. Each tile
                // returns to state 0 after 500 ms through updateTile.
                attempts++;
                selectedTile.state = 4;
                updateTile(selectedTile.view);

                tile.state = 4;
                updateTile(view);

                selectedTile = null;
                updateStats();

                activity.onAnswerWrong();
                return true;
            }
            // Moves, and releases on a tile not in state 1, are left unhandled.
            return false;
        }
    }

    /**
     * The rate is correct pairs over attempts, so 3 of 4 shows "75.00%"; with no attempts it shows
     * "--". Time splits elapsedMs into minutes and the remainder: 75,250 ms gives 1 and 15,250,
     * shown as "1:15.250". A zero time shows "--".
     */
    public final void updateStats() {
        String rateTxt = "正确率  --";
        if (attempts > 0) {
            DecimalFormat df = new DecimalFormat("0.00%");
            rateTxt = AppUtils.newBuilder("正确率  ").append(df.format((correctCount * 1.0) / attempts)).toString();
        }
        rateText.setText(rateTxt);

        String timeTxt = "用时  --";
        if (elapsedMs > 0) {
            long min = elapsedMs / (60 * 1000);
            long sec = elapsedMs % (60 * 1000);

            DecimalFormat df = new DecimalFormat("00.000");
            timeTxt = "用时  " + min + ":" + df.format(sec * 1.0 / 1000);
        }
        timeText.setText(timeTxt);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling stops ticks from calling updateStats after the views are gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        System.gc();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(DataSave.hb_select_bookname, "绘本单词游戏");

        rootLayout = rootView.findViewById(R.id.llGameLink);
        linkContainer = rootView.findViewById(R.id.llLinkItem);
        timeText = rootView.findViewById(R.id.tvTimes);
        rateText = rootView.findViewById(R.id.tvRate);

        // Loaded before startNewGame, because the explosion in updateTile builds its frames from
        // this list.
        bombFrames = new ArrayList<>();
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_1));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_2));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_3));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_4));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_5));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_6));

        // Back returns to the picture-book word list.
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissOverlays();
                activity.navController.navigate(R.id.id_huibenwordlist);
            }
        });

        startNewGame();
    }

}
