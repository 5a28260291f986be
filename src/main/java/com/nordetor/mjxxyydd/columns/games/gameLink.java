/*
 * Runs a word-matching board where each word and its explanation appear as two separate tiles that
 * the player pairs by tapping them one after the other. startNewBoard resets the counters, shows a
 * waiting popup and sends the word-list request. onDataReceived turns each returned row into two
 * tiles, shuffles them, lays them out four per row and removes the popup. TileTouchListener moves
 * tiles through integer states that refreshTile draws, and updates counters that refreshStats
 * shows. When every pair is matched, or the countdown runs out, control passes to finishLevel; a
 * unit index of -100 selects the continuous mode, which also keeps running totals in DataSave and
 * uses a shrinking countdown instead of an elapsed-time clock.
 */
package com.nordetor.mjxxyydd.columns.games;

import android.annotation.SuppressLint;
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
import android.widget.PopupWindow;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.DataSave;

import app.media.FrameAnimation;
import app.media.PassMovieRes;
import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.ui.gamedialog.GameFinishDialog;
import app.ui.gamedialog.GameLinkNextListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;

/**
 * 名称：gameLink
 * 类型：Fragment
 * 子版块：单词游戏--单词连连看
 */
public class gameLink extends HostFragment {
    public static final int DEFAULT_FLAG = 0;
    /**
     * In continuous mode this holds the milliseconds left; otherwise it holds the milliseconds
     * elapsed since the first touch. A value of 0 is shown as "--".
     */
    public long timerMillis;//计时器执行时长
    /**
     * Number of rows received from the server. The board counts as cleared once correctCount
     * reaches it.
     */
    public int pairCount;
    /**
     * Counts every comparison of two different tiles, whether or not they match; it is the divisor
     * of the accuracy rate.
     */
    public int answerCount;
    public int correctCount;
    public LinearLayout linkItemLayout;
    public TextView timesView;
    public TextView rateView;
    public LinearLayout gameLinkLayout;
    public CountDownTimer timer;
    public ArrayList<Tile> tiles;
    /**
     * The tile sitting in state 2 that waits for a partner, or null when no tile is selected.
     */
    public Tile selectedTile;
    /**
     * Explosion frames loaded in onViewCreated. They must exist before any tile reaches state 3,
     * because refreshTile builds the animation from them.
     */
    public ArrayList<Drawable> bombFrames;

    /**
     * One side of a word pair. Both tiles of a pair carry the same label and altLabel and differ
     * only in primary, which chooses the text shown. state holds 0 default, 1 pressed, 2 selected,
     * 3 exploding, 4 wrong and 5 gone.
     */
    public static class Tile {
        public String label;
        public String altLabel;
        public boolean primary;
        public int state;
        public LinearLayout view;
        /**
         * Set while a delayed reset from state 4 is scheduled, so that redrawing a wrong tile does
         * not queue a second reset.
         */
        public boolean wrongPending = false;
        public FrameAnimation animation = null;
    }

    /**
     * Handles press and release on each tile layout. It reads the Tile from the view tag, so
     * refreshTile and onDataReceived must keep the tag and tile.view in step.
     */
    public class TileTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Tile tile = (Tile) v.getTag();
            LinearLayout linearLayout = (LinearLayout) v;
            TextView textView = (TextView) linearLayout.getChildAt(0);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Only idle or selected tiles react to a press. A tile in state 4 still consumes
                // ACTION_DOWN but changes nothing, so it cannot be tapped until its 500 ms reset
                // runs.
                if (tile.state == 0 || tile.state == 2) {
                    // The timer starts lazily on the first press rather than when the board loads.
                    // As a result, time spent waiting for the word list is never counted.
                    if (timer == null) {
                        if (DataSave.Game_select_unitindex == -100) {  //连闯模式
                            // Worked example: with a start of 60 seconds, a decrease rate of 90
                            // and a continue index of 2, the countdown is 60000 × 0.9² = 48600 ms.
                            // Each later level therefore gets a shorter limit.
                            double result = MainApp.bookInfo.m_ContinueStartSecond * 1000 * Math.pow(((double)MainApp.bookInfo.m_ContinueDecRate / 100), DataSave.Game_continue_index);
                            final int millisInFuture = (int)result;
                            timer = new CountDownTimer(millisInFuture, 77) {

                                @Override
                                public void onTick(long leftTimeInMilliseconds) {
                                    if(activity.isFinishing())
                                        return;
                                    timerMillis = leftTimeInMilliseconds;
                                    // Clamps a remaining time that is out of range to 0, which
                                    // refreshStats then shows as "--".
                                    if(timerMillis <= 0 || timerMillis > millisInFuture)
                                        timerMillis = 0;
                                    refreshStats();
                                }

                                @Override
                                public void onFinish() {
                                    timerMillis = 0;
                                    refreshStats();
                                    // The countdown running out ends the level as a timeout: the
                                    // fail sound plays and the level result is -1.
                                    finishLevel(gameLink.this, true);
                                }
                            };
                        }
                        else {
                            // The normal mode uses a 24-hour countdown only as a ticker. Elapsed
                            // time is derived from it, and onFinish does nothing.
                            timer = new CountDownTimer(24 * 60 * 60 * 1000, 77) {

                                @Override
                                public void onTick(long leftTimeInMilliseconds) {
                                    if(activity.isFinishing())
                                        return;
                                    // Example: 5000 ms after the start the timer reports 86395000
                                    // ms left, so the elapsed time becomes 86400000 − 86395000 =
                                    // 5000 ms.
                                    timerMillis = 24 * 60 * 60 * 1000 - leftTimeInMilliseconds;
                                    if(timerMillis <= 0 || timerMillis > 24 * 60 * 60 * 1000)
                                        timerMillis = 0;
                                    refreshStats();
                                }

                                @Override
                                public void onFinish() {

                                }
                            };
                        }
                        timer.start();
                    }
                    // Cleared on press so that a later mismatch can schedule a fresh reset for
                    // this tile.
                    tile.wrongPending = false;
                    tile.state = 1;
                    textView.setBackgroundResource(R.drawable.shape_gameitem_press);
                }
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (tile.state == 1 && event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled touch restores the state the tile had before the press.
                    tile.state = selectedTile == tile ? 2 : 0;
                    refreshTile(v);
                    return true;
                }
                if (tile.state == 1) {
                    if (selectedTile != null) {
                        // Tapping the already-selected tile a second time deselects it instead of
                        // counting it as an answer.
                        if (selectedTile == tile) {
                            //同一个-->取消
                            tile.state = 0;
                            selectedTile = null;
                            refreshTile(v);
                            return true;
                        }
                        // Two tiles match when both label and altLabel are equal. Tiles built from
                        // two rows with the same word and explanation also match each other.
                        if (selectedTile.label.equals(tile.label) && selectedTile.altLabel.equals(tile.altLabel)) {
                            //匹配
                            answerCount++; correctCount++;
                            if (DataSave.Game_select_unitindex == -100) {
                                DataSave.Game_continue_answercount++;
                                DataSave.Game_continue_correctcount++;
                            }
                            selectedTile.state = 3;
                            refreshTile(selectedTile.view);
                            // Removing the listeners keeps exploding or vanished tiles from
                            // reacting again. This matters because state 5 later clears the view
                            // tag that onTouch reads.
                            selectedTile.view.setOnTouchListener(null);

                            tile.state = 3;
                            refreshTile(v);
                            v.setOnTouchListener(null);

                            selectedTile = null;
                            refreshStats();
                            // The win check happens after the counters are updated, so the final
                            // match is included in the rate that finishLevel reports.
                            if (correctCount >= pairCount) {
                                finishLevel(gameLink.this, false);
                            }
                            else
                                activity.onAnswerRight();
                            return true;
                        } else {
                            //不匹配
                            answerCount++;
                            if (DataSave.Game_select_unitindex == -100)
                                DataSave.Game_continue_answercount++;
                            // Both tiles turn red. refreshTile schedules their return to state 0
                            // after 500 ms.
                            selectedTile.state = 4; //wrong
                            refreshTile(selectedTile.view);

                            tile.state = 4; //wrong
                            refreshTile(v);

                            selectedTile = null;

                            refreshStats();

                            activity.onAnswerWrong();
                            return true;
                        }
                    }
                    else {
                        // 1 -> 2
                        tile.state = 2;
                        selectedTile = tile;
                        refreshTile(v);
                    }
                    return true;
                }
                return false;
            }

            return false;
        }
    }

    /**
     * Static entry point shared by the timeout path and the win path. It plays a sound or reports
     * the win, stops the timer, sends the result to the server and then opens GameFinishDialog.
     * The dialog's next action is handed to GameLinkNextListener.
     */
    public static void finishLevel(gameLink link, boolean time_finish) {
        if(time_finish) {
            if(link.activity.failPlayer != null && MainApp.userInfo.m_openAudio) {
                link.activity.failPlayer.seekTo(0);
                link.activity.failPlayer.start();
            }
        }
        else
            link.activity.onGameWin();
        // Cancelling here stops further ticks from rewriting the stats after the dialog has read
        // them.
        if(link.timer != null) {
            link.timer.cancel();
            link.timer = null;
        }
        String use = "0";
        String rate = "0";
        long time_millis;
        if(DataSave.Game_select_unitindex == -100) {
            if(DataSave.Game_continue_answercount != 0)
                rate = String.valueOf(Math.round((double)DataSave.Game_continue_correctcount * 10000 / DataSave.Game_continue_answercount));
            // In continuous mode the reported value is the number of levels reached, not the time
            // used.
            use = String.valueOf(DataSave.Game_continue_index+1);
        }
        else {
            if(link.answerCount != 0)
                rate = String.valueOf(Math.round((double)link.correctCount * 10000 / link.answerCount));
            time_millis = link.timerMillis;
            if(time_millis != 0)
                use = String.valueOf(Math.round((double)time_millis / 1000));
        }
        new HttpRequestTask(link.activity).reportGameFinish(String.valueOf(124), DataSave.Game_select_unitid, use, rate, String.valueOf(MainApp.bookInfo.m_gametype));

        String method;
        int level;
        if(DataSave.Game_select_unitindex == -100) {
            // Continuous mode passes -1 after a timeout and 1 after a cleared level.
            level = time_finish ? -1 : 1;
            method = "您一共连过了" + (DataSave.Game_continue_index+1) + "关!";
        }
        else {
             // Passes 1 while units remain after the current one, otherwise 0. Example: with 5
             // units, index 3 gives 1 and index 4 gives 0.
             level = DataSave.Game_select_unitindex < DataSave.Game_unitlist.size()-1 ? 1 : 0;
            // The dialog texts are read from the views that refreshStats last filled, so the stats
            // must be refreshed before this call.
            method = link.timesView.getText().toString();
        }
        new GameFinishDialog(link.activity, method, link.rateView.getText().toString(), level, new GameLinkNextListener(link)).show();
    }

    /**
     * Resets the board for a new round: it cancels the old popup and timer, clears the tiles and
     * counters and requests a new word list. The tiles themselves appear later in onDataReceived.
     */
    public final void startNewBoard() {
        if(popup != null) {
            popup.dismiss(); popup = null;
        }
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        System.gc();
        linkItemLayout.removeAllViews();
        // The focusable waiting popup covers the screen until onDataReceived dismisses it, so
        // tiles cannot be touched before they exist.
        popup = new PopupWindow();
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        View mView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
        popup.setContentView(mView);
        popup.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0,0);

        timer = null;
        selectedTile = null;
        // A fresh list is needed because onDataReceived appends to it. Without this, a reused list
        // would mix the old tiles into the new board.
        tiles = new ArrayList<>();

        HttpRequestTask request = new HttpRequestTask(activity);
        HashMap params = new HashMap();
        // The funcid here matches the method value that onDataReceived checks when it builds the
        // board.
        params.put("funcid", String.valueOf(123));
        params.put("bookid", String.valueOf(MainApp.bookInfo.m_BookID));
        params.put("unitid", DataSave.Game_select_unitid);
        // The continue index is sent with every request, including in normal mode.
        params.put("index", String.valueOf(DataSave.Game_continue_index));
        request.addCommonParams(params);
        request.mode = 1;
        request.url = "https://app.example/v2/game/gamelink";
        request.executeOnExecutor(HttpRequestTask.cachedPool, new String[0]);

        Random rand = new Random();
        int index = rand.nextInt(PassMovieRes.backgrounds.length);
        gameLinkLayout.setBackgroundResource(PassMovieRes.backgrounds[index]);
        timerMillis = 0;
        pairCount = 0;
        // Zeroing the counters before refreshStats makes the labels show "--" until the first
        // touch starts the timer.
        answerCount = 0;  correctCount = 0;
        refreshStats();

    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentPath = "GameLink";
        View view = inflater.inflate(R.layout.fragment_gamelink, container, false);
        return view;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onDataReceived(int method, String requestUrl, JSONArray array, String jstext, byte[] binary) {
        // Each row of the array is read as word at position 0 and explanation at position 1, with
        // missing entries becoming empty strings. A null array yields an empty board with
        // pairCount 0.
        if(method == 123) {
            if(array != null) {
                for(int i=0;i<array.length();i++) {
                    JSONArray item = array.optJSONArray(i);
                    String word = item.optString(0,"");
                    String explain = item.optString(1, "");

                    Tile tile1 = new Tile();
                    tile1.label = word;
                    tile1.altLabel = explain;
                    tile1.state = 0; // default
                    tile1.primary = true;
                    tiles.add(tile1);

                    Tile tile2 = new Tile();
                    tile2.label = word;
                    tile2.altLabel = explain;
                    tile2.state = 0; // default
                    tile2.primary = false;
                    tiles.add(tile2);

                    pairCount++;
                }
            }
            // Shuffling mixes words with explanations so that the two halves of a pair are not
            // adjacent.
            Collections.shuffle(tiles);

            // 2. 创建布局并设置点击监听器
            LinearLayout currentRowLayout = null;
            TileTouchListener tileTouchListener = new TileTouchListener();
            int tileSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp80);
            int marginSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);

            for (int i = 0; i < tiles.size(); i++) {
                Tile tile = tiles.get(i);

                // 每4个瓦片创建一个新的水平过道布局，并将它们添加到一个垂直布局中
                if (i % 4 == 0) {
                    currentRowLayout = new LinearLayout(activity);
                    currentRowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    currentRowLayout.setLayoutParams(rowLayoutParams);
                    linkItemLayout.addView(currentRowLayout);
                }

                // 创建瓦片视图并设置监听器
                LinearLayout tileLayout = new LinearLayout(activity);
                tileLayout.setOrientation(LinearLayout.HORIZONTAL);
                // Zero width with weight 1 splits each row into four equal columns whatever the
                // screen width is.
                LinearLayout.LayoutParams mParamsOuter = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);

                mParamsOuter.setMargins(marginSize, marginSize, marginSize, marginSize);
                mParamsOuter.gravity = Gravity.CENTER;
                tileLayout.setGravity(Gravity.CENTER);

                tileLayout.setPadding(marginSize, marginSize, marginSize, marginSize);
                tileLayout.setLayoutParams(mParamsOuter);

                TextView textView = new TextView(activity);
                LinearLayout.LayoutParams mParamsInner = new LinearLayout.LayoutParams(tileSize, tileSize);
                mParamsInner.gravity = Gravity.CENTER;
                textView.setGravity(Gravity.CENTER);
                textView.setBackgroundResource(R.drawable.shape_gameitem_default);
                textView.setTextColor(Color.WHITE);
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                textView.setLayoutParams(mParamsInner);

                tileLayout.addView(textView);
                currentRowLayout.addView(tileLayout);

                // The tag and tile.view link the view and its model both ways. onTouch and
                // refreshTile read the tag, and the match logic uses tile.view to redraw the
                // partner tile.
                tileLayout.setTag(tile);
                tile.view = tileLayout;

                tileLayout.setOnTouchListener(tileTouchListener);
                refreshTile(tileLayout);
            }

            // 3. 如果最后一排未满，添加占位符
            if (currentRowLayout != null) {
                // Pads a partial last row with weighted spaces so its tiles keep the same width as
                // full rows. In the 10-tile example, 2 spaces are added; a full row gets none.
                int itemsInLastRow = currentRowLayout.getChildCount();
                int missingItems = 4 - itemsInLastRow;
                for (int i = 0; i < missingItems; i++) {
                    Space space = new Space(activity);
                    LinearLayout.LayoutParams mlayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
                    mlayoutParams.setMargins(marginSize, marginSize, marginSize, marginSize);
                    space.setLayoutParams(mlayoutParams);
                    currentRowLayout.addView(space);
                }
            }
            if(popup != null) {
                popup.dismiss(); popup = null;
            }
        }
    }

    /**
     * Draws a tile from its state. States 3 and 4 also start timed follow-ups that change the
     * state and call this method again.
     */
    public final void refreshTile(View v) {
        Tile tile = (Tile) v.getTag();
        LinearLayout linearLayout = (LinearLayout) v;
        TextView textView = (TextView) linearLayout.getChildAt(0);

        // Primary tiles show the word and their partners show the explanation.
        textView.setText(tile.primary ? tile.label : tile.altLabel);

        switch (tile.state) {
            case 0: {
                //default
                textView.setBackgroundResource(R.drawable.shape_gameitem_default);
            }
            break;
            case 1: {
                //pressed
                textView.setBackgroundResource(R.drawable.shape_gameitem_press);
            }
            break;
            case 2: {
                //selected
                textView.setBackgroundResource(R.drawable.shape_gameitem_select);
            }
            break;
            case 3: {
                //complete
                textView.setText(""); //清除文字
                // The null check keeps a repeated refresh from restarting the explosion. When the
                // animation ends it moves the tile to state 5.
                if (tile.animation == null) {
                    tile.animation = new FrameAnimation(new FrameAnimation.Listener() {
                        @Override public void onStart() {}
                        @Override
                        public void onEnd() {
                            tile.animation = null;
                            tile.state = 5;
                            refreshTile(linearLayout);
                        }
                    });
                    for (Drawable dr : bombFrames) {
                        tile.animation.addFrame(dr, 80);
                    }
                    // With six frames at 80 ms each, the explosion lasts 480 ms.
                    tile.animation.setTotalDuration(bombFrames.size()*80);
                    textView.setBackground(tile.animation);
                    tile.animation.start();
                }
            }
            break;
            case 4: {
                //wrong
                textView.setBackgroundResource(R.drawable.shape_gameitem_wrong);
                // After 500 ms the tile returns to idle. A further refresh while the reset is
                // pending only redraws the red background.
                if (!tile.wrongPending) {
                    tile.wrongPending = true;
                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tile.state = 0;
                            tile.wrongPending = false;
                            refreshTile(v);
                        }
                    }, 500);
                }
            }
            break;
            case 5: {
                //消失
                textView.setText(""); //清除文字
                textView.setBackground(null); // 清除背景
                textView.setBackgroundResource(R.drawable.shape_gameitem_disapear);
                // Clearing the tag and tile.view marks the tile as gone for good. No listener is
                // attached at this point, so the null tag is never read again.
                v.setTag(null);
                tile.view = null;
            }
            break;
        }
    }

    /**
     * Fills the rate label and the time label. Continuous mode uses the totals kept across levels
     * in DataSave, and the normal mode uses this board's counters.
     */
    public final void refreshStats() {
        double number;
        DecimalFormat mDecimalFormat;
        String result = "正确率  --";
        if(DataSave.Game_select_unitindex == -100) {
            if(DataSave.Game_continue_answercount != 0) {
                mDecimalFormat = new DecimalFormat("0.00%");
                // Example: 3 correct out of 4 answers gives 0.75, which is shown as "75.00%".
                number = DataSave.Game_continue_correctcount * 1.0 / DataSave.Game_continue_answercount;
                result = "正确率  " + mDecimalFormat.format(number);
            }
        }
        else {
            if(answerCount != 0) {
                mDecimalFormat = new DecimalFormat("0.00%");
                number = correctCount * 1.0 / answerCount;
                result = "正确率  " + mDecimalFormat.format(number);
            }
        }
        rateView.setText(result);
        result = "用时";
        if(DataSave.Game_select_unitindex == -100)
            result = "第" + (DataSave.Game_continue_index+1) + "关  剩下";
        if (timerMillis == 0) {
            result += "  --";
        }
        else {
            // Example: 83456 ms gives 1 minute and 23456 ms, which is shown as "1:23.456".
            long min = timerMillis/60000;
            long fraction = timerMillis %60000;

            double sec = fraction*1.0 / 1000;
            DecimalFormat df = new DecimalFormat("00.000");
            result += "  " + min + ":" + df.format(sec);
        }
        timesView.setText(result);
    }

    @Override
    public void onDestroyView() {
        // The popup and timer are stopped here so that no tick or callback writes to views that
        // have been destroyed.
        super.onDestroyView();
        if(popup != null) {
            popup.dismiss(); popup = null;
        }
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        System.gc();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("单词游戏","单词连连看");
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.stopPlaying();
                activity.navController.navigate(R.id.id_gameunit);
            }
        });
        // These views must be looked up before startNewBoard, which calls refreshStats and writes
        // into timesView and rateView.
        linkItemLayout = rootView.findViewById(R.id.llLinkItem);
        timesView = rootView.findViewById(R.id.tvTimes);
        rateView = rootView.findViewById(R.id.tvRate);
        gameLinkLayout = rootView.findViewById(R.id.llGameLink);

        bombFrames = new ArrayList<>();
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_1));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_2));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_3));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_4));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_5));
        bombFrames.add(getResources().getDrawable(R.drawable.animate_bomb_6));

        // Every time the view is created, a new board starts and a new request is sent.
        startNewBoard();
    }

}
