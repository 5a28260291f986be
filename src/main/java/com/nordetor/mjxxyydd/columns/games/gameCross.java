/*
 * Runs one round of a crossword-style letter game. resetRound shows a waiting popup and requests a
 * puzzle. When the reply arrives, onDataReceived places each word's letters into a grid of
 * pre-inflated cells, using the layout type sent with the puzzle. layoutCells then shows some of
 * those letters and turns the rest into blanks; each blank gets a tile in the answer area plus an
 * invisible twin on the drag overlay. DragTouchListener carries twins from tiles or filled cells
 * onto blanks, grades every drop against the cell's letter, and calls finishRound once the number
 * of filled cells reaches slotsPerRow. A unit index of -100 switches the timer to a countdown and
 * feeds the cumulative DataSave.Game_continue_* counters, which outlive each fragment round.
 */
package com.nordetor.mjxxyydd.columns.games;

import app.core.base.PurchaseDialog;
import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.media.PassMovieRes;
import app.ui.gamedialog.GameFinishDialog;
import app.ui.gamedialog.GameTipsDialog;
import app.base.core.tools.media.AudioConverter;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.DataSave;
import com.nordetor.mjxxyydd.userdata.GameUnit;
import com.nordetor.mjxxyydd.utilitis.BaseActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;

/**
 * Fragment whose view state (cells, answerViews, counters, countDown, draggedView) is rebuilt by
 * resetRound and onDataReceived for every puzzle, while the cumulative counters in DataSave carry
 * over between rounds.
 */
public class gameCross extends HostFragment{
    public static final int START_INDEX=0;
    public LinearLayout gameLayout,answerLayout,crossLayout;
    public TextView timeView,rateView;
    /**
     * Used as switch labels for the layout type and as offsets for cell states, so ZERO+1 is a
     * blank, ZERO+2 a filled cell, ZERO+3 correct, ZERO+4 wrong and ZERO+6 a tile or twin.
     */
    private static final int ZERO=0, ONE=1, TWO=2, THREE=3, FOUR=4, FIVE=5, SIX=6, SEVEN=7, EIGHT=8, NINE=9, TEN=10;
    public RelativeLayout dragLayout;
    /**
     * slotsPerRow is the total number of blank cells made by layoutCells, not a per-row figure,
     * and a round ends when that many cells are filled. correctBefore is
     * Game_continue_correctcount as it stood at the last reset. correctCount and answerCount hold
     * this round's correct cells and drops. dragHeight and dragWidth bound twin movement.
     */
    public int slotsPerRow,correctBefore,correctCount,answerCount,cellSize,dragHeight,dragWidth;
    /**
     * In -100 mode this holds the milliseconds remaining; in other modes it holds milliseconds
     * elapsed. refreshStats shows "--" whenever it is 0.
     */
    public long elapsedMillis=0;
    /**
     * Last raw screen position of the pointer; ACTION_MOVE moves the twin by the difference from
     * this position and then updates it.
     */
    public float touchX=0, touchY=0;
    /**
     * cells holds the grid TextViews that carry a letter, in shuffled order after layoutCells.
     * answerViews holds the tiles in the answer area, which ACTION_DOWN hit-tests first.
     */
    public ArrayList<TextView> cells,answerViews;
    /**
     * Set from the puzzle reply and cleared to "" by resetRound. The tips dialog only lists words
     * that are non-empty.
     */
    public String word1,word2,word3,word4,word5,word6,meaning1,meaning2,meaning3,meaning4,meaning5,meaning6;
    /**
     * The twin on dragLayout that is currently following the finger. It is null between gestures,
     * and each touch phase returns early while it is null.
     */
    public TextView draggedView=null;
    /**
     * Stays null until the first tile is dragged in a round, so the clock starts on the first move
     * rather than when the puzzle loads. Every path that ends a round cancels it and sets it back
     * to null.
     */
    public CountDownTimer countDown=null;

    /**
     * Tag shared by three kinds of view. On a grid cell, text is the expected letter and pairView
     * is the twin dropped there, or null. On a tile, pairView is its twin. On a twin, pairView is
     * its tile, and text is the letter being carried.
     */
    public static class CellTag {
        public String text="";
        /**
         * The touch code compares states by order: states <= 0 are skipped in hit tests, and
         * states >= 2 count as filled when grading and on retry.
         */
        public int state=0;     //-1已显示，0空白不用，1待填词，2已填词，3正确，4错误，6应答词的孪生
        public TextView pairView=null;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles("\u5355\u8bcd\u6e38\u620f", "\u5355\u8bcd\u7eb5\u6a2a");

        gameLayout=rootView.findViewById(R.id.llGameCross);
        timeView=rootView.findViewById(R.id.tvTimes);
        rateView=rootView.findViewById(R.id.tvRate);
        dragLayout=rootView.findViewById(R.id.rlDrag);
        answerLayout=rootView.findViewById(R.id.llAnswer);
        crossLayout=rootView.findViewById(R.id.llCrossItem);

        Button retry=rootView.findViewById(R.id.btRetry);
        Button tips=rootView.findViewById(R.id.btTips);
        tips.setOnClickListener(new TipsClickListener());
        retry.setOnClickListener(new RetryClickListener());

        // Back leaves the game: it stops the host's playback and navigates to the unit list
        // destination.
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.stopPlaying();
                activity.navController.navigate(R.id.id_gameunit);
            }
        });

        dragLayout.setOnTouchListener(new DragTouchListener());
        // Posted because getHeight and getWidth return 0 until the layout pass runs. ACTION_MOVE
        // clamps against these values, so a drag before this runs would clamp to 0.
        dragLayout.post(new Runnable() {
            @Override
            public void run() {
                dragHeight=dragLayout.getHeight();
                dragWidth=dragLayout.getWidth();
            }
        });

        // Twelve cells share the width left after 50dp of margin. For example, MainApp.screenWidth
        // 1080 with 50dp = 150 px gives (1080-150)/12 = 77 px per cell.
        cellSize=(MainApp.screenWidth- AudioConverter.dpToPx(activity,50.0F))/12;

        resetRound();
    }

    /**
     * Builds one "word  meaning" line for each non-empty word and passes empty strings for absent
     * words, so the dialog always receives six arguments.
     */
    public class TipsClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            String text1,text2,text3,text4,text5,text6;
            text1="";
            text2="";
            text3="";
            text4="";
            text5="";
            text6="";
            if (!word1.equals("")) text1=word1+"  "+meaning1;
            if (!word2.equals("")) text2=word2+"  "+meaning2;
            if (!word3.equals("")) text3=word3+"  "+meaning3;
            if (!word4.equals("")) text4=word4+"  "+meaning4;
            if (!word5.equals("")) text5=word5+"  "+meaning5;
            if (!word6.equals("")) text6=word6+"  "+meaning6;

            GameTipsDialog tipsDialog=new GameTipsDialog(activity,text1,text2,text3,text4,text5,text6,new GameTipsDialog.GameTipsCallback() {});
            // The dialog is only configured and shown when both the dialog and its window exist;
            // otherwise the click does nothing.
            if (tipsDialog.dialog!=null && tipsDialog.dialog.getWindow()!=null) {
                tipsDialog.dialog.getWindow().setContentView(tipsDialog.view);
                // The dialog is 88% of MainApp.screenWidth wide.
                tipsDialog.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
                // Not cancelable, so the back key and outside touches do not close it.
                tipsDialog.dialog.setCancelable(false);
                tipsDialog.dialog.show();
            }
        }
    }

    /**
     * Clears every placement in the current puzzle without fetching a new one. It cancels the
     * clock, so the next tile drag starts a fresh timer from zero.
     */
    public class RetryClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            if (countDown!=null) {
                countDown.cancel();
                countDown=null;
            }

            elapsedMillis=0L;
            // In -100 mode the per-round counts are kept, and the DataSave continue counters are
            // never touched here.
            if (DataSave.Game_select_unitindex!=-100){
                answerCount=0;
                correctCount=0;
            }
            refreshStats();

            // For each cell that holds a twin, the cell becomes a blank again, its tile reappears
            // in the answer area, and its twin is hidden. tag.pairView is the twin, and the twin's
            // own pairView is the tile.
            for (TextView canswer:cells){
                CellTag tag=(CellTag) canswer.getTag();
                if (tag==null) continue;
                // Skips revealed cells (-1) and blanks (1); only states 2, 3 and 4 hold a twin to
                // return.
                if (tag.state<ZERO+2) continue;

                tag.state=ZERO+1;
                canswer.setText("");
                canswer.setBackgroundResource(R.drawable.shape_gameitem_select);
                TextView other=tag.pairView;
                CellTag tag0= (CellTag) other.getTag();
                tag0.pairView.setVisibility(View.VISIBLE);
                other.setVisibility(View.INVISIBLE);
                tag.pairView=null;
                draggedView=null;
            }
        }
    }

    /**
     * Attached to the overlay that holds the twins. Hit tests use raw screen coordinates against
     * getLocationOnScreen, so they work across the separate grid, answer and overlay layouts.
     */
    public class DragTouchListener implements View.OnTouchListener{
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                // A press first looks for an answer tile under the finger. If there is none, it
                // looks for a filled grid cell whose letter can be lifted out again.
                case MotionEvent.ACTION_DOWN:
                    float x = event.getRawX();
                    float y = event.getRawY();
                    int[] location = new int[2];

                    int count = answerViews.size();
                    TextView view=null;
                    // Uses strict bounds, so a press exactly on an edge misses, and the first tile
                    // that matches wins.
                    for (int i = 0; i < count; i++) {       //答案列内查找
                        TextView answer = answerViews.get(i);

                        answer.getLocationOnScreen(location);
                        float left = location[0];
                        float top = location[1];
                        float right = left + answer.getWidth();
                        float bottom = top + answer.getHeight();
                        if (x > left && x < right && y > top && y < bottom) {
                            view = answer;
                            break;
                        }
                    }

                    // Revealed letters (-1) are excluded, so only blanks and filled cells can be
                    // hit.
                    if (view == null) {    //再答案输入格内查找(已回答的)
                        count = cells.size();
                        for (int i = 0; i < count; i++) {
                            TextView cell = cells.get(i);
                            if (!(cell.getTag() instanceof CellTag)) continue;

                            CellTag tag = (CellTag) cell.getTag();
                            if (tag == null) continue;
                            if (tag.state<=ZERO) continue;      //空格不要

                            cell.getLocationOnScreen(location);
                            float left = location[0];
                            float top = location[1];
                            float right = left + cell.getWidth();
                            float bottom = top + cell.getHeight();
                            if (x > left && x < right && y > top && y < bottom) {
                                view = cell;
                                break;
                            }
                        }
                        if (view!=null){
                            // Blocks picking up from a cell that has been hidden.
                            if (view.getVisibility()==View.INVISIBLE)  return true;

                            CellTag tag=(CellTag) view.getTag();
                            if (tag==null) return true;
                            TextView pair=tag.pairView;
                            // A blank cell has no twin, so pressing it does nothing and no drag
                            // starts.
                            if (pair==null) return true;

                            CellTag tag0=(CellTag) pair.getTag();
                            if (tag0==null) return true;
                            TextView other=tag0.pairView;
                            if (other==null) return true;

                            // Lifting from a cell turns the cell back into a blank. answerCount is
                            // not reduced, and correctCount is recounted at the next drop.
                            tag.state=ZERO+1;
                            tag.pairView=null;
                            view.setText("");
                            view.setBackgroundResource(R.drawable.shape_gameitem_select);

                            ViewGroup row,group;
                            group= (ViewGroup) view.getParent();
                            row= (ViewGroup) group.getParent();
                            // Adds up the offsets of the cell, its slot, its row and crossLayout
                            // to get the cell's position inside crossLayout's parent. Placing the
                            // twin there puts it under the finger only if that parent and
                            // dragLayout share an origin.
                            pair.setX(view.getX()+(group.getX()+(row.getX()+crossLayout.getX())));
                            pair.setY(view.getY()+(group.getY()+(row.getY()+crossLayout.getY())));

                            pair.setVisibility(View.VISIBLE);
                            // other is the twin's tile, which stays hidden because its letter is
                            // now being carried by the twin.
                            other.setVisibility(View.INVISIBLE);
                            draggedView=pair;
                            touchX = event.getRawX();
                        }else return true;
                    }else {     //答案列内查找成功，才执行
                        // A hidden tile means its twin is already placed or in motion, so the tile
                        // cannot be picked up again.
                        if (view.getVisibility() == View.INVISIBLE) return true;
                        if (!(view.getTag() instanceof CellTag)) return true;

                        if (countDown == null) {    //计时器在首次拖动答案时启动
                            if (DataSave.Game_select_unitindex == -100) {
                                // The limit shrinks geometrically with the level index. For
                                // example, m_ContinueStartCross 60, m_ContinueDecCross 90 and
                                // Game_continue_index 2 give 60000 * 0.9^2 = 48600 ms.
                                int gamemilli = (int) ((MainApp.bookInfo.m_ContinueStartCross * 1000) * Math.pow(MainApp.bookInfo.m_ContinueDecCross / 100.0, DataSave.Game_continue_index));
                                final int limitMs = gamemilli;
                                // Ticks every 77 ms so the millisecond display updates smoothly.
                                countDown = new CountDownTimer(gamemilli, 77) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        // Ticks that arrive after the activity starts finishing
                                        // are ignored, so no views are updated during teardown.
                                        if (activity.isFinishing()) return;

                                        elapsedMillis = millisUntilFinished;
                                        // Clamps stray values to 0, which refreshStats shows as
                                        // "--".
                                        if (elapsedMillis <= 0 || elapsedMillis > limitMs) elapsedMillis = 0;
                                        refreshStats();
                                    }

                                    @Override
                                    public void onFinish() {
                                        elapsedMillis = 0L;
                                        refreshStats();
                                        // Running out of time ends the round as a failure, even if
                                        // every placed letter is correct.
                                        finishRound(true);
                                    }
                                };
                            } else {       //其他模式：计时
                                // Runs for 86400000 ms, one day, and is used only as a stopwatch.
                                // Elapsed time is the total minus the time remaining.
                                countDown = new CountDownTimer(86400000, 77) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        if (activity.isFinishing()) return;

                                        // For example, 86395000 ms remaining gives 5000 ms
                                        // elapsed, which is shown as "0:05.000".
                                        elapsedMillis = 86400000 - millisUntilFinished;
                                        if (elapsedMillis <= 0 || elapsedMillis > 86400000) elapsedMillis = 0;
                                        refreshStats();
                                    }

                                    @Override
                                    public void onFinish() {

                                    }
                                };
                            }
                            countDown.start();
                        }

                        // The tile's pairView is its twin, which becomes the dragged view.
                        CellTag tag0 = (CellTag) view.getTag();
                        TextView canswer = tag0.pairView;

                        view.setVisibility(View.INVISIBLE);     //隐藏答案
                        ViewGroup row, group;
                        group = (ViewGroup) view.getParent();
                        row = (ViewGroup) group.getParent();
                        // Puts the twin exactly over the tile by adding up the offsets of the
                        // tile, its slot, its row and answerLayout, so the letter seems to lift
                        // off in place.
                        canswer.setX(view.getX() + (group.getX() + (row.getX() + answerLayout.getX())));
                        canswer.setY(view.getY() + (group.getY() + (row.getY() + answerLayout.getY())));

                        canswer.setVisibility(View.VISIBLE);
                        draggedView = canswer;
                        touchX = event.getRawX();
                    }
                    // touchX is set in each successful branch above, and touchY is set here for
                    // both, so the first MOVE measures from the press point.
                    touchY = event.getRawY();
                    return true;
                // Moves the twin by how far the finger travelled since the last event. For
                // example, a finger moving from x 300 to x 320 gives dx = -20, so the twin's X
                // grows by 20.
                case MotionEvent.ACTION_MOVE:
                    if (draggedView==null) return false;

                    float dx = touchX - event.getRawX();
                    float dy = touchY - event.getRawY();
                    float newY= draggedView.getY() - dy;
                    float newX= draggedView.getX() - dx;
                    // Keeps the whole twin inside the overlay; with an overlay height of 1000 and
                    // a twin height of 77, Y stays between 0 and 923.
                    if (newY<0) newY=0;
                    else if (newY>dragHeight-draggedView.getHeight()) newY= dragHeight-draggedView.getHeight();
                    if (newX<0) newX=0;
                    else if (newX>dragWidth-draggedView.getWidth()) newX= dragWidth-draggedView.getWidth();
                    draggedView.setX(newX);
                    draggedView.setY(newY);

                    touchX = event.getRawX();
                    touchY = event.getRawY();
                    return true;
                // On release, the finger position picks the target cell. Any blank or filled cell
                // qualifies, while revealed letters do not.
                case MotionEvent.ACTION_UP:
                    if (draggedView==null) return false;

                    x = event.getRawX();
                    y = event.getRawY();
                    location = new int[2];
                    TextView targetCell = null;

                    count=cells.size();
                    for (int i = 0; i < count; i++) {
                        TextView cell = cells.get(i);
                        if (!(cell.getTag() instanceof CellTag)) continue;

                        CellTag tag=(CellTag) cell.getTag();
                        if (tag==null) continue;
                        if (tag.state<=ZERO) continue;      //空格不要

                        cell.getLocationOnScreen(location);
                        float left = location[0];
                        float top = location[1];
                        float right = left + cell.getWidth();
                        float bottom = top + cell.getHeight();
                        if (x > left && x < right && y > top && y < bottom) {
                            targetCell = cell;
                            break;
                        }
                    }

                    // Sends the twin back: it is hidden and its tile is shown again. If it was
                    // lifted from a cell, that cell was already cleared on the press.
                    if (targetCell==null){      //没有找到合适位置，移回原位
                        if (draggedView==null) return true;
                        CellTag t2= (CellTag) draggedView.getTag();
                        t2.pairView.setVisibility(View.VISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);

                        draggedView=null;
                    }else{
                        CellTag tag=(CellTag) targetCell.getTag();
                        if (tag==null) return true;

                        // Dropping onto an occupied cell swaps letters out: the previous twin is
                        // hidden and its tile goes back to the answer area.
                        if (tag.pairView!=null){
                            CellTag tag0=(CellTag) tag.pairView.getTag();
                            tag0.pairView.setVisibility(View.VISIBLE);
                            tag.pairView.setVisibility(View.INVISIBLE);     //原答案隐藏
                        }
                        // Links the cell to the new twin and marks it filled; grading below then
                        // replaces the state with correct or wrong.
                        tag.pairView=draggedView;
                        tag.state=ZERO+2;
                        targetCell.setText(draggedView.getText());
                        targetCell.setBackgroundResource(R.drawable.shape_gameitem_select);
                        ((CellTag) draggedView.getTag()).pairView.setVisibility(View.INVISIBLE);    //答案正好填入
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView=null;

                        CellTag tag2=(CellTag) targetCell.getTag();
                        if (tag2==null) return true;

                        // Every drop counts as an answer, including a letter that is lifted and
                        // dropped again, so the rate reflects attempts rather than cells.
                        answerCount++;
                        if (DataSave.Game_select_unitindex==-100) DataSave.Game_continue_answercount++;

                        // Grading compares letters only, so any tile with the same letter as the
                        // cell is accepted. Duplicate letters are therefore interchangeable.
                        if (targetCell.getText().toString().equals(tag2.text)){
                            activity.onAnswerRight();
                            tag2.state=ZERO+3;
                            targetCell.setBackgroundResource(R.drawable.shape_gameitem_right);
                        }else{
                            activity.onAnswerWrong();
                            tag2.state=ZERO+4;
                            targetCell.setBackgroundResource(R.drawable.shape_gameitem_wrong);
                        }

                        // Recounts from scratch over every cell, so replacing or lifting letters
                        // never counts a cell twice.
                        correctCount=0;
                        int selectedCount=0;
                        for (TextView canswer:cells){
                            CellTag tag0=(CellTag) canswer.getTag();
                            if (tag0==null) continue;
                            if (tag0.state<ZERO+2) continue;    //空白不要

                            selectedCount++;
                            if (tag0.state==ZERO+3) correctCount++;
                        }
                        // The cumulative counter is rebuilt as the snapshot plus this round's
                        // count, instead of being incremented, so a cell re-graded several times
                        // adds at most once.
                        if (DataSave.Game_select_unitindex==-100) DataSave.Game_continue_correctcount=correctBefore+correctCount;

                        refreshStats();
                        // The round ends once the number of filled cells reaches the number of
                        // blanks. For example, with 8 blanks all filled and 7 correct, hasError is
                        // true and the failure path runs.
                        final boolean hasError=correctCount < slotsPerRow;
                        if (selectedCount>=slotsPerRow){
                            finishRound(hasError);
                        }
                    }
                    return true;
                // A cancelled gesture is handled like a miss: the twin is hidden and its tile
                // shown again.
                case MotionEvent.ACTION_CANCEL:
                    if (draggedView==null) return false;
                    CellTag tag0=(CellTag) draggedView.getTag();
                    tag0.pairView.setVisibility(View.VISIBLE);
                    draggedView.setVisibility(View.INVISIBLE);
                    draggedView=null;
                    return true;
                default:
                    return false;
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentPath="GameCross";
        return inflater.inflate(R.layout.fragment_gamecross, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (popup!=null) {
            popup.dismiss();
            popup=null;
        }
        if (countDown!=null) {
            countDown.cancel();
            countDown=null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onDataReceived(int cmdId, String cmdType, JSONArray rjson, String request, byte[] image) {
        if (cmdId==125) {
            int word_count;
            int cross_columns, answer_type;
            //各单词与其他单词相交处在本单词中的位置（从1起）
            int cross1a,cross1b,cross1c,cross2a,cross2b,cross3a,cross4a,cross4b,cross4c,cross5a,cross5b,cross6a;

            answer_type= rjson.optInt(2,-1);
            word1 = rjson.optString(3,"");
            meaning1 = rjson.optString(4,"");
            cross1a = rjson.optInt(5,0);
            cross1b = rjson.optInt(6,0);
            cross1c = rjson.optInt(7,0);

            word2 = rjson.optString(8,"");
            meaning2 = rjson.optString(9,"");
            cross2a = rjson.optInt(10,0);
            cross2b = rjson.optInt(11,0);

            word3 = rjson.optString(13,"");
            meaning3 = rjson.optString(14,"");
            cross3a = rjson.optInt(15,0);

            word4 = rjson.optString(18,"");
            meaning4 = rjson.optString(19,"");
            cross4a = rjson.optInt(20,0);
            cross4b = rjson.optInt(21,0);
            cross4c = rjson.optInt(22,0);

            word5 = rjson.optString(23,"");
            meaning5 = rjson.optString(24,"");
            cross5a = rjson.optInt(25,0);
            cross5b = rjson.optInt(26,0);

            word6 = rjson.optString(28,"");
            meaning6 = rjson.optString(29,"");
            cross6a = rjson.optInt(30,0);

            // cross_columns is actually the number of row layouts in crossLayout, and word_count
            // is the number of slots in the first row. Each layout centres its block using these
            // two counts.
            cross_columns = crossLayout.getChildCount();
            word_count = ((LinearLayout) crossLayout.getChildAt(0)).getChildCount();

            // Fresh lists for each puzzle; the old cell views were already blanked by resetRound.
            cells = new ArrayList<>();
            answerViews = new ArrayList<>();

            LinearLayout group,group2;
            //按题型把各单词的字母排入纵横格，word1-3横排，word4-6纵排
            switch (answer_type) {
                // word1 runs across and word4 runs down on a block of len4 rows by len1 columns.
                // The across word is taken on row cross4a, which comes before the down word's
                // check, so the shared cell gets its letter once. For example, 10 rows, 12 slots,
                // len1 5 and len4 4 give row_count 3 and column_group 3.
                case ZERO: {
                    int len1=word1.length(), len4=word4.length();
                    int row_count=(cross_columns-len4)/2, column_group=(word_count-len1)/2;
                    for (int i = 0; i < len4; i++) {
                        for (int k = 0; k < len1; k++) {
                            String character;
                            if (i+1==cross4a) character = word1.substring(k, k + 1);
                            else if (k+1==cross1a) character = word4.substring(i, i + 1);
                            else character = "";
                            if (character.equals("")) continue;

                            group = (LinearLayout) crossLayout.getChildAt(row_count + i);
                            group2 = (LinearLayout) group.getChildAt(column_group + k);
                            fillCell(group2, character);
                        }
                    }
                    break;
                }
                // word1 runs across, with word4 down at column cross1a and word5 down at column
                // cross1b. row1, the larger of cross4a and cross5a, is word1's 1-based row, so
                // both down words fit above it. For example, cross4a 2 and cross5a 3 give row1 3,
                // and word4 starts at row index 1.
                case ONE: {
                    int len1=word1.length(), len4=word4.length(), len5=word5.length();
                    int row1=Math.max(cross4a, cross5a);
                    int rows=Math.max(len4-cross4a, len5-cross5a)+row1;
                    int row_count=(cross_columns-rows)/2, column_group=(word_count-len1)/2;
                    for (int i = 0; i < rows; i++) {
                        for (int k = 0; k < len1; k++) {
                            String character;
                            int column=k+1;
                            if (i+1==row1) character = word1.substring(k, k + 1);
                            else if (column==cross1a && i>=row1-cross4a && i<row1-cross4a+len4)
                                character = word4.substring(i-row1+cross4a, i-row1+cross4a+1);
                            else if (column==cross1b && i>=row1-cross5a && i<row1-cross5a+len5)
                                character = word5.substring(i-row1+cross5a, i-row1+cross5a+1);
                            else character = "";
                            if (character.equals("")) continue;

                            group = (LinearLayout) crossLayout.getChildAt(row_count + i);
                            group2 = (LinearLayout) group.getChildAt(column_group + k);
                            fillCell(group2, character);
                        }
                    }
                    break;
                }
                // word4 runs down at column4, the larger of cross1a and cross2a. word1 sits on row
                // cross4a and word2 on row cross4b, each shifted so its crossing letter lands in
                // column4. For example, cross1a 2 and cross2a 4 give column4 4, and word1 starts
                // at slot index 2.
                case TWO: {
                    int len1=word1.length(), len2=word2.length(), len4=word4.length();
                    int column4=Math.max(cross1a, cross2a);
                    int columns=Math.max(len1-cross1a, len2-cross2a)+column4;
                    int row_count=(cross_columns-len4)/2, column_group=(word_count-columns)/2;
                    for (int i = 0; i < len4; i++) {
                        for (int k = 0; k < columns; k++) {
                            String character;
                            int row=i+1;
                            if (row==cross4a && k>=column4-cross1a && k<column4-cross1a+len1)
                                character = word1.substring(k-column4+cross1a, k-column4+cross1a+1);
                            else if (row==cross4b && k>=column4-cross2a && k<column4-cross2a+len2)
                                character = word2.substring(k-column4+cross2a, k-column4+cross2a+1);
                            else if (k+1==column4) character = word4.substring(i, row);
                            else character = "";
                            if (character.equals("")) continue;

                            group = (LinearLayout) crossLayout.getChildAt(row_count + i);
                            group2 = (LinearLayout) group.getChildAt(column_group + k);
                            fillCell(group2, character);
                        }
                    }
                    break;
                }
                // Two across words and two down words form a loop. word5's column is column4 plus
                // the distance between word1's two crossings, and word2's row is row1 plus the
                // distance between word4's two crossings. The block size comes from the longest
                // tails past the last crossing.
                case THREE: {
                    int len1=word1.length(), len2=word2.length(), len4=word4.length(), len5=word5.length();
                    int column4=Math.max(cross1a, cross2a);
                    int row1=Math.max(cross4a, cross5a);
                    int rightLen=Math.max(len1-cross1b, len2-cross2b);
                    int bottomLen=Math.max(len4-cross4b, len5-cross5b);
                    int row2=row1+(cross4b-cross4a);
                    int rows=bottomLen+row2;
                    int column5=column4+(cross1b-cross1a);
                    int columns=rightLen+column5;
                    int row_count=(cross_columns-rows)/2, column_group=(word_count-columns)/2;
                    for (int i = 0; i < rows; i++) {
                        for (int k = 0; k < columns; k++) {
                            String character;
                            int row=i+1, column=k+1;
                            if (row==row1 && k>=column4-cross1a && k<column4-cross1a+len1)
                                character = word1.substring(k-column4+cross1a, k-column4+cross1a+1);
                            else if (row==row2 && k>=column4-cross2a && k<column4-cross2a+len2)
                                character = word2.substring(k-column4+cross2a, k-column4+cross2a+1);
                            else if (column==column4 && i>=row1-cross4a && i<row1-cross4a+len4)
                                character = word4.substring(i-row1+cross4a, i-row1+cross4a+1);
                            else if (column==column5 && i>=row1-cross5a && i<row1-cross5a+len5)
                                character = word5.substring(i-row1+cross5a, i-row1+cross5a+1);
                            else character = "";
                            if (character.equals("")) continue;

                            group = (LinearLayout) crossLayout.getChildAt(row_count + i);
                            group2 = (LinearLayout) group.getChildAt(column_group + k);
                            fillCell(group2, character);
                        }
                    }
                    break;
                }
                // word2 lies on row2, the larger of cross4b and cross5a, and word1 lies rowGap
                // rows above it. word4 runs down at column4 and crosses both. word5 runs down at
                // column4+columnGap and lines up only with word2's cross2b-th letter.
                case FOUR: {
                    int len1=word1.length(), len2=word2.length(), len4=word4.length(), len5=word5.length();
                    int column4=Math.max(cross1a, cross2a);
                    int row2=Math.max(cross4b, cross5a);
                    int rowGap=cross4b-cross4a;
                    int columnGap=cross2b-cross2a;
                    int rows=Math.max(len4-cross4b, len5-cross5a)+row2;
                    int columns=column4+(len2-cross2a);
                    int row_count=(cross_columns-rows)/2, column_group=(word_count-columns)/2;
                    for (int i = 0; i < rows; i++) {
                        for (int k = 0; k < columns; k++) {
                            String character;
                            int row=i+1, column=k+1;
                            if (row==row2-rowGap && k>=column4-cross1a && k<column4-cross1a+len1)
                                character = word1.substring(k-column4+cross1a, k-column4+cross1a+1);
                            else if (row==row2 && k>=column4-cross2a && k<column4-cross2a+len2)
                                character = word2.substring(k-column4+cross2a, k-column4+cross2a+1);
                            else if (column==column4 && i>=row2-cross4b && i<row2-cross4b+len4)
                                character = word4.substring(i-row2+cross4b, i-row2+cross4b+1);
                            else if (column==column4+columnGap && i>=row2-cross5a && i<row2-cross5a+len5)
                                character = word5.substring(i-row2+cross5a, i-row2+cross5a+1);
                            else character = "";
                            if (character.equals("")) continue;

                            group = (LinearLayout) crossLayout.getChildAt(row_count + i);
                            group2 = (LinearLayout) group.getChildAt(column_group + k);
                            fillCell(group2, character);
                        }
                    }
                    break;
                }
                // word2 starts at the first slot on row2. word4 hangs from word2's column cross2a
                // and word5 from column cross2b. word1 sits rowGap rows higher, shifted so its
                // cross1a-th letter falls in column cross2b on word5.
                case FIVE: {
                    int len1=word1.length(), len2=word2.length(), len4=word4.length(), len5=word5.length();
                    int row2=Math.max(cross4a, cross5b);
                    int rowGap=cross5b-cross5a;
                    int rightLen=Math.max(len1-cross1a, len2-cross2b);
                    int rows=Math.max(len4-cross4a, len5-cross5b)+row2;
                    int columns=rightLen+cross2b;
                    int row_count=(cross_columns-rows)/2, column_group=(word_count-columns)/2;
                    for (int i = 0; i < rows; i++) {
                        for (int k = 0; k < columns; k++) {
                            String character;
                            int row=i+1, column=k+1;
                            if (row==row2-rowGap && k>=cross2b-cross1a && k<cross2b-cross1a+len1)
                                character = word1.substring(k-cross2b+cross1a, k-cross2b+cross1a+1);
                            else if (row==row2 && k<len2) character = word2.substring(k, k + 1);
                            else if (column==cross2a && i>=row2-cross4a && i<row2-cross4a+len4)
                                character = word4.substring(i-row2+cross4a, i-row2+cross4a+1);
                            else if (column==cross2b && i>=row2-cross5b && i<row2-cross5b+len5)
                                character = word5.substring(i-row2+cross5b, i-row2+cross5b+1);
                            else character = "";
                            if (character.equals("")) continue;

                            group = (LinearLayout) crossLayout.getChildAt(row_count + i);
                            group2 = (LinearLayout) group.getChildAt(column_group + k);
                            fillCell(group2, character);
                        }
                    }
                    break;
                }
                // Same loop shape as type 3, but the gaps come from word1's and word4's crossing
                // distances. The width is measured from word1 alone.
                case SIX: {
                    int len1=word1.length(), len2=word2.length(), len4=word4.length(), len5=word5.length();
                    int column4=Math.max(cross1a, cross2a);
                    int row1=Math.max(cross4a, cross5a);
                    int rowGap=cross4b-cross4a;
                    int columnGap=cross1b-cross1a;
                    int rows=Math.max(len4-cross4a, len5-cross5a)+row1;
                    int columns=column4+(len1-cross1a);
                    int row_count=(cross_columns-rows)/2, column_group=(word_count-columns)/2;
                    for (int i = 0; i < rows; i++) {
                        for (int k = 0; k < columns; k++) {
                            String character;
                            int row=i+1, column=k+1;
                            if (row==row1 && k>=column4-cross1a && k<column4-cross1a+len1)
                                character = word1.substring(k-column4+cross1a, k-column4+cross1a+1);
                            else if (row==row1+rowGap && k>=column4-cross2a && k<column4-cross2a+len2)
                                character = word2.substring(k-column4+cross2a, k-column4+cross2a+1);
                            else if (column==column4 && i>=row1-cross4a && i<row1-cross4a+len4)
                                character = word4.substring(i-row1+cross4a, i-row1+cross4a+1);
                            else if (column==column4+columnGap && i>=row1-cross5a && i<row1-cross5a+len5)
                                character = word5.substring(i-row1+cross5a, i-row1+cross5a+1);
                            else character = "";
                            if (character.equals("")) continue;

                            group = (LinearLayout) crossLayout.getChildAt(row_count + i);
                            group2 = (LinearLayout) group.getChildAt(column_group + k);
                            fillCell(group2, character);
                        }
                    }
                    break;
                }
                // word1 starts at the first slot on row1, with word4 down at column cross1a and
                // word5 down at column cross1b. word2 sits rowGap rows below, shifted so its
                // cross2a-th letter falls on word5's column.
                case SEVEN: {
                    int len1=word1.length(), len2=word2.length(), len4=word4.length(), len5=word5.length();
                    int row1=Math.max(cross4a, cross5a);
                    int rowGap=cross5b-cross5a;
                    int rightLen=Math.max(len1-cross1b, len2-cross2a);
                    int rows=Math.max(len4-cross4a, len5-cross5a)+row1;
                    int columns=rightLen+cross1b;
                    int row_count=(cross_columns-rows)/2, column_group=(word_count-columns)/2;
                    for (int i = 0; i < rows; i++) {
                        for (int k = 0; k < columns; k++) {
                            String character;
                            int row=i+1, column=k+1;
                            if (row==row1 && k<len1) character = word1.substring(k, k + 1);
                            else if (row==row1+rowGap && k>=cross1b-cross2a && k<cross1b-cross2a+len2)
                                character = word2.substring(k-cross1b+cross2a, k-cross1b+cross2a+1);
                            else if (column==cross1a && i>=row1-cross4a && i<row1-cross4a+len4)
                                character = word4.substring(i-row1+cross4a, i-row1+cross4a+1);
                            else if (column==cross1b && i>=row1-cross5a && i<row1-cross5a+len5)
                                character = word5.substring(i-row1+cross5a, i-row1+cross5a+1);
                            else character = "";
                            if (character.equals("")) continue;

                            group = (LinearLayout) crossLayout.getChildAt(row_count + i);
                            group2 = (LinearLayout) group.getChildAt(column_group + k);
                            fillCell(group2, character);
                        }
                    }
                    break;
                }
                // word5 runs down at column5, where word1's cross1b-th and word2's cross2a-th
                // letters meet it. word4 runs down columnGap columns to the left and lines up with
                // word1. The rows are sized from word5 alone.
                case EIGHT: {
                    int len1=word1.length(), len2=word2.length(), len4=word4.length(), len5=word5.length();
                    int column5=Math.max(cross1b, cross2a);
                    int row1=Math.max(cross4a, cross5a);
                    int columnGap=cross1b-cross1a;
                    int rowGap=cross5b-cross5a;
                    int rightLen=Math.max(len1-cross1b, len2-cross2a);
                    int rows=len5-cross5a+row1;
                    int columns=rightLen+column5;
                    int row_count=(cross_columns-rows)/2, column_group=(word_count-columns)/2;
                    for (int i = 0; i < rows; i++) {
                        for (int k = 0; k < columns; k++) {
                            String character;
                            int row=i+1, column=k+1;
                            if (row==row1 && k>=column5-cross1b && k<column5-cross1b+len1)
                                character = word1.substring(k-column5+cross1b, k-column5+cross1b+1);
                            else if (row==row1+rowGap && k>=column5-cross2a && k<column5-cross2a+len2)
                                character = word2.substring(k-column5+cross2a, k-column5+cross2a+1);
                            else if (column==column5-columnGap && i>=row1-cross4a && i<row1-cross4a+len4)
                                character = word4.substring(i-row1+cross4a, i-row1+cross4a+1);
                            else if (column==column5 && i>=row1-cross5a && i<row1-cross5a+len5)
                                character = word5.substring(i-row1+cross5a, i-row1+cross5a+1);
                            else character = "";
                            if (character.equals("")) continue;

                            group = (LinearLayout) crossLayout.getChildAt(row_count + i);
                            group2 = (LinearLayout) group.getChildAt(column_group + k);
                            fillCell(group2, character);
                        }
                    }
                    break;
                }
                // word5 runs down from the top row at column5. word1 crosses it on row cross5a and
                // word2 on row cross5b. word4 sits columnGap columns left of word5 and starts so
                // its cross4a-th letter lands on word2's row.
                case NINE: {
                    int len1=word1.length(), len2=word2.length(), len4=word4.length(), len5=word5.length();
                    int column5=Math.max(cross1a, cross2b);
                    int columnGap=cross2b-cross2a;
                    int rightLen=Math.max(len1-cross1a, len2-cross2b);
                    int rows=Math.max(len4-cross4a, len5-cross5b)+cross5b;
                    int columns=rightLen+column5;
                    int row_count=(cross_columns-rows)/2, column_group=(word_count-columns)/2;
                    for (int i = 0; i < rows; i++) {
                        for (int k = 0; k < columns; k++) {
                            String character;
                            int row=i+1, column=k+1;
                            if (row==cross5a && k>=column5-cross1a && k<column5-cross1a+len1)
                                character = word1.substring(k-column5+cross1a, k-column5+cross1a+1);
                            else if (row==cross5b && k>=column5-cross2b && k<column5-cross2b+len2)
                                character = word2.substring(k-column5+cross2b, k-column5+cross2b+1);
                            else if (column==column5-columnGap && i>=cross5b-cross4a && i<cross5b-cross4a+len4)
                                character = word4.substring(i-cross5b+cross4a, i-cross5b+cross4a+1);
                            else if (column==column5 && i<len5) character = word5.substring(i, row);
                            else character = "";
                            if (character.equals("")) continue;

                            group = (LinearLayout) crossLayout.getChildAt(row_count + i);
                            group2 = (LinearLayout) group.getChildAt(column_group + k);
                            fillCell(group2, character);
                        }
                    }
                    break;
                }
                // Same placement rules as type 6, but the width comes from the longer of word1's
                // and word2's tails and the height from word4 alone.
                case TEN: {
                    int len1=word1.length(), len2=word2.length(), len4=word4.length(), len5=word5.length();
                    int column4=Math.max(cross1a, cross2a);
                    int row1=Math.max(cross4a, cross5a);
                    int columnGap=cross1b-cross1a;
                    int rowGap=cross4b-cross4a;
                    int rightLen=Math.max(len1-cross1a, len2-cross2a);
                    int rows=len4-cross4a+row1;
                    int columns=rightLen+column4;
                    int row_count=(cross_columns-rows)/2, column_group=(word_count-columns)/2;
                    for (int i = 0; i < rows; i++) {
                        for (int k = 0; k < columns; k++) {
                            String character;
                            int row=i+1, column=k+1;
                            if (row==row1 && k>=column4-cross1a && k<column4-cross1a+len1)
                                character = word1.substring(k-column4+cross1a, k-column4+cross1a+1);
                            else if (row==row1+rowGap && k>=column4-cross2a && k<column4-cross2a+len2)
                                character = word2.substring(k-column4+cross2a, k-column4+cross2a+1);
                            else if (column==column4 && i>=row1-cross4a && i<row1-cross4a+len4)
                                character = word4.substring(i-row1+cross4a, i-row1+cross4a+1);
                            else if (column==column4+columnGap && i>=row1-cross5a && i<row1-cross5a+len5)
                                character = word5.substring(i-row1+cross5a, i-row1+cross5a+1);
                            else character = "";
                            if (character.equals("")) continue;

                            group = (LinearLayout) crossLayout.getChildAt(row_count + i);
                            group2 = (LinearLayout) group.getChildAt(column_group + k);
                            fillCell(group2, character);
                        }
                    }
                    break;
                }
                // word4 runs down from the top row at column4, crossed by word1 on row cross4a and
                // word2 on row cross4b. word5 runs down at column4+columnGap and starts so its
                // cross5a-th letter is on word2's row.
                case 11: {
                    int len1=word1.length(), len2=word2.length(), len4=word4.length(), len5=word5.length();
                    int column4=Math.max(cross1a, cross2a);
                    int rightLen=Math.max(len1-cross1a, len2-cross2a);
                    int columnGap=cross2b-cross2a;
                    int rows=Math.max(len4-cross4b, len5-cross5a)+cross4b;
                    int columns=rightLen+column4;
                    int row_count=(cross_columns-rows)/2, column_group=(word_count-columns)/2;
                    for (int i = 0; i < rows; i++) {
                        for (int k = 0; k < columns; k++) {
                            String character;
                            int row=i+1, column=k+1;
                            if (row==cross4a && k>=column4-cross1a && k<column4-cross1a+len1)
                                character = word1.substring(k-column4+cross1a, k-column4+cross1a+1);
                            else if (row==cross4b && k>=column4-cross2a && k<column4-cross2a+len2)
                                character = word2.substring(k-column4+cross2a, k-column4+cross2a+1);
                            else if (column==column4 && i<len4) character = word4.substring(i, row);
                            else if (column==column4+columnGap && i>=cross4b-cross5a && i<cross4b-cross5a+len5)
                                character = word5.substring(i-cross4b+cross5a, i-cross4b+cross5a+1);
                            else character = "";
                            if (character.equals("")) continue;

                            group = (LinearLayout) crossLayout.getChildAt(row_count + i);
                            group2 = (LinearLayout) group.getChildAt(column_group + k);
                            fillCell(group2, character);
                        }
                    }
                    break;
                }
                // Extends type 1 with a third down word: word6 hangs at column cross1c. row1 is
                // the largest of the three crossing positions, so all the down words fit above
                // word1.
                case 12: {
                    int len1=word1.length(), len4=word4.length(), len5=word5.length(), len6=word6.length();
                    int row1=Math.max(Math.max(cross4a, cross5a), cross6a);
                    int rows=Math.max(Math.max(len4-cross4a, len5-cross5a), len6-cross6a)+row1;
                    int row_count=(cross_columns-rows)/2, column_group=(word_count-len1)/2;
                    for (int i = 0; i < rows; i++) {
                        for (int k = 0; k < len1; k++) {
                            String character;
                            int column=k+1;
                            if (i+1==row1 && k<len1) character = word1.substring(k, k + 1);
                            else if (column==cross1a && i>=row1-cross4a && i<row1-cross4a+len4)
                                character = word4.substring(i-row1+cross4a, i-row1+cross4a+1);
                            else if (column==cross1b && i>=row1-cross5a && i<row1-cross5a+len5)
                                character = word5.substring(i-row1+cross5a, i-row1+cross5a+1);
                            else if (column==cross1c && i>=row1-cross6a && i<row1-cross6a+len6)
                                character = word6.substring(i-row1+cross6a, i-row1+cross6a+1);
                            else character = "";
                            if (character.equals("")) continue;

                            group = (LinearLayout) crossLayout.getChildAt(row_count + i);
                            group2 = (LinearLayout) group.getChildAt(column_group + k);
                            fillCell(group2, character);
                        }
                    }
                    break;
                }
                // Extends type 2 with a third across word: word3 crosses word4 on row cross4c.
                // column4 is the largest of the three crossing positions.
                case 13: {
                    int len1=word1.length(), len2=word2.length(), len3=word3.length(), len4=word4.length();
                    int column4=Math.max(Math.max(cross1a, cross2a), cross3a);
                    int columns=Math.max(Math.max(len1-cross1a, len2-cross2a), len3-cross3a)+column4;
                    int row_count=(cross_columns-len4)/2, column_group=(word_count-columns)/2;
                    for (int i = 0; i < len4; i++) {
                        for (int k = 0; k < columns; k++) {
                            String character;
                            int row=i+1;
                            if (row==cross4a && k>=column4-cross1a && k<column4-cross1a+len1)
                                character = word1.substring(k-column4+cross1a, k-column4+cross1a+1);
                            else if (row==cross4b && k>=column4-cross2a && k<column4-cross2a+len2)
                                character = word2.substring(k-column4+cross2a, k-column4+cross2a+1);
                            else if (row==cross4c && k>=column4-cross3a && k<column4-cross3a+len3)
                                character = word3.substring(k-column4+cross3a, k-column4+cross3a+1);
                            else if (k+1==column4 && i<len4) character = word4.substring(i, row);
                            else character = "";
                            if (character.equals("")) continue;

                            group = (LinearLayout) crossLayout.getChildAt(row_count + i);
                            group2 = (LinearLayout) group.getChildAt(column_group + k);
                            fillCell(group2, character);
                        }
                    }
                    break;
                }
                // An unknown type places no letters, so layoutCells runs on an empty list and
                // creates no blanks or tiles.
                default:
                    break;
            }
            // Must run after every fillCell call, because it shuffles and splits the full cells
            // list.
            layoutCells();

            // Closes the waiting popup that resetRound opened once the grid is built.
            if (popup!=null) {
                popup.dismiss();
                popup=null;
            }
        }
    }

    /**
     * The letter cell is the first child of the grid slot. It gets a fresh tag holding its
     * expected letter, is added to cells and is sized to cellSize square. The early return covers
     * getChildAt returning null for a slot index outside the row.
     */
    public final void fillCell(LinearLayout layout, String word) {
        if (layout==null) return;

        TextView canswer = (TextView) layout.getChildAt(0);
        CellTag tag=new CellTag();
        tag.text=word;
        canswer.setTag(tag);
        cells.add(canswer);
        canswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        canswer.setTextColor(0xffffffff);
        canswer.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(cellSize, cellSize);
        layoutParams.gravity=Gravity.CENTER;
        canswer.setGravity(Gravity.CENTER);
        canswer.setLayoutParams(layoutParams);
    }

    /**
     * Shuffles the cells, shows a random subset with their letters as givens (state -1), and makes
     * every other cell a blank (state 1). Each blank gets a tile in an answer row of 12 and an
     * invisible twin on the drag overlay, linked through their tags.
     */
    public final void layoutCells() {
        LinearLayout answers=null;
        TextView canswer;
        CellTag tag;

        // Because blanks are visited in shuffled order, the tiles in the answer area also come out
        // in random order instead of grid order.
        Collections.shuffle(cells);
        int count=cells.size();
        int emptyCount;
        // In -100 mode the shown share shrinks with the level. For example, m_ContinueDecLetter
        // 90, index 1, m_ContinueShowRate 40 and 20 cells give (int)(0.9 * 800 / 100) = 7.
        // Otherwise the result is 40 * 20 / 100 = 8.
        if (DataSave.Game_select_unitindex == -100) {
            BookInfo book = MainApp.bookInfo;
            emptyCount = (int) (Math.pow(book.m_ContinueDecLetter / 100.0, DataSave.Game_continue_index) * (book.m_ContinueShowRate * count) / 100.0);
        } else emptyCount = (MainApp.bookInfo.m_ContinueShowRate * count) / 100;

        // Keeps at least some blanks: if every cell would be shown, only 70% are. For example, 10
        // cells give 7.
        if (emptyCount>=count) emptyCount=(int) (count*0.7);

        int[] positions=new int[emptyCount];

        // Draws distinct shuffled indexes by retrying until a value not already in positions comes
        // up.
        for (int i=0;i<emptyCount;i++){
            while (true){
                int r=new Random().nextInt(count);
                if (!containsIndex(positions,r)){
                    positions[i]=r;
                    break;
                }
            }
        }

        // Reset so the row-break test below starts a new answer row for the first blank.
        slotsPerRow=0;
        boolean isHidden;
        for (int i=0;i<cells.size();i++) {
            canswer = cells.get(i);
            if (canswer==null) continue;
            tag=(CellTag) canswer.getTag();
            if (tag==null) continue;

            isHidden=containsIndex(positions,i);
            if (isHidden) {
                tag.state=-1;
                canswer.setBackgroundResource(R.drawable.shape_gameitem_default);
                canswer.setText(tag.text);
            }
            else {
                tag.state = ZERO + 1;
                canswer.setText("");
                canswer.setBackgroundResource(R.drawable.shape_gameitem_select);

                // A new row starts whenever the count of blanks made so far is a multiple of 12,
                // before the count is increased. For example, the 13th blank, when slotsPerRow is
                // 12, opens the second row.
                int columns = 12;   //每行12个答案
                if (slotsPerRow % columns == 0) {
                    answers = new LinearLayout(activity);
                    answers.setOrientation(LinearLayout.HORIZONTAL);
                    answers.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    answerLayout.addView(answers);
                }
                if (answers != null) {
                    slotsPerRow++;

                    int space = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                    LinearLayout group = new LinearLayout(activity);
                    group.setOrientation(LinearLayout.VERTICAL);
                    // Zero width with weight 1 gives every slot in a row an equal twelfth of the
                    // row.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    layoutParams.setMargins(space, space, space, space);
                    layoutParams.gravity = Gravity.CENTER;
                    group.setGravity(Gravity.CENTER);
                    group.setPadding(space, space, space, space);
                    group.setLayoutParams(layoutParams);
                    answers.addView(group);

                    // The tile shown in the answer area, sized like a grid cell and showing the
                    // blank's letter.
                    canswer = new TextView(activity);
                    layoutParams = new LinearLayout.LayoutParams(cellSize, cellSize);
                    layoutParams.gravity = Gravity.CENTER;
                    canswer.setGravity(Gravity.CENTER);
                    canswer.setLayoutParams(layoutParams);
                    canswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    canswer.setTextColor(0xffffffff);
                    canswer.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    canswer.setText(tag.text);
                    canswer.setBackgroundResource(R.drawable.shape_gameitem_default);
                    group.addView(canswer);

                    // The twin reuses the tile's LayoutParams object and lives on dragLayout. It
                    // stays invisible until a press lifts it.
                    TextView dragging = new TextView(activity);
                    layoutParams.gravity = Gravity.CENTER;
                    dragging.setGravity(Gravity.CENTER);
                    dragging.setLayoutParams(layoutParams);
                    dragging.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    dragging.setTextColor(0xffffffff);
                    dragging.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    dragging.setText(tag.text);
                    dragging.setBackgroundResource(R.drawable.shape_gameitem_press);
                    dragging.setVisibility(View.INVISIBLE);
                    dragLayout.addView(dragging);

                    // The tile and twin point at each other, and both use state 6, which is above
                    // zero, so cell hit tests could match them. The grid cell's own pairView is
                    // only set when a twin is dropped on it.
                    CellTag answerTag = new CellTag();
                    answerTag.pairView = dragging;
                    answerTag.state = ZERO + 6;
                    answerTag.text = tag.text;
                    canswer.setTag(answerTag);

                    CellTag dragTag = new CellTag();
                    dragTag.pairView = canswer;
                    dragTag.state = ZERO + 6;
                    dragTag.text = tag.text;
                    dragging.setTag(dragTag);

                    answerViews.add(canswer);
                }
            }
        }
        // Fills the last row with Space views up to 12 children so its tiles keep the same width
        // as full rows. For example, 13 blanks leave 1 tile in row two, which gets 11 spaces.
        if (answers!=null){
            int space = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
            int mod=12-answers.getChildCount();
            for (int j=0;j<mod;j++) {
                Space s = new Space(activity);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                layoutParams.setMargins(space, space, space, space);
                s.setPadding(space, space, space, space);
                s.setLayoutParams(layoutParams);
                answers.addView(s);
            }
        }
    }

    /**
     * Linear scan of the whole array; used both to draw distinct indexes and to test which
     * shuffled cells are shown.
     */
    public final boolean containsIndex(int[] array, int index) {
        for (int value : array) {
            if (value == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plays the failure sound or the host's win handling, stops the clock, reports the result with
     * funcid 124, and shows the result dialog, whose choice either loads the next round or goes
     * back to the unit list.
     */
    public final void finishRound(boolean hasError) {
        BaseActivity host=activity;
        if (hasError) {
            MediaPlayer player=host.failPlayer;
            // The failure sound plays only if the player exists and the user has audio turned on.
            if (player!=null && MainApp.userInfo.m_openAudio) {
                player.seekTo(0);
                host.failPlayer.start();
            }
        } else {
            host.onGameWin();
        }
        if (countDown!=null) {
            countDown.cancel();
            countDown=null;
        }

        String time,rate;
        if (DataSave.Game_select_unitindex==-100) {
            // The rate is reported in hundredths of a percent. For example, 17 correct out of 20
            // gives 8500, and no answers gives "0".
            rate=DataSave.Game_continue_answercount!=0
                    ? String.valueOf(Math.round(DataSave.Game_continue_correctcount*10000.0/DataSave.Game_continue_answercount)) : "0";
            // In -100 mode the time field carries the 1-based level reached instead of seconds.
            time=String.valueOf(DataSave.Game_continue_index+1);
        } else {
            rate=answerCount==0 ? "0" : String.valueOf(Math.round(correctCount*10000.0/answerCount));
            // Rounds elapsed time to whole seconds; for example, 65400 ms becomes "65".
            time=elapsedMillis!=0L ? String.valueOf(Math.round(elapsedMillis/1000.0)) : "0";
        }
        new HttpRequestTask(activity)
                .reportGameFinish(String.valueOf(124), DataSave.Game_select_unitid, time, rate, String.valueOf(MainApp.bookInfo.m_gametype));

        int nextState;
        String title;
        if (DataSave.Game_select_unitindex==-100) {
            // In -100 mode an error gives -1 and a clean round gives 1. In unit mode, 1 means a
            // later unit exists and 0 means this was the last unit.
            nextState=hasError ? -1 : 1;
            title=new StringBuilder("\u60a8\u4e00\u5171\u8fde\u8fc7\u4e86").append(DataSave.Game_continue_index+1)
                    .append("\u5173!").toString();
        } else {
            nextState=DataSave.Game_select_unitindex<DataSave.Game_unitlist.size()-1 ? 1 : 0;
            // The unit-mode title reuses the time text already shown on screen.
            title=timeView.getText().toString();
        }
        new GameFinishDialog(activity, title, rateView.getText().toString(), nextState, new GameFinishDialog.GameFinishListener() {
            @Override
            public void onResult(boolean next) {
                if (next) {
                    activity.stopPlaying();
                    if (DataSave.Game_select_unitindex==-100) {
                        // Without activation, and unless ads are disabled, continuing shows the
                        // purchase dialog and leaves the level index unchanged.
                        if (!MainApp.bookInfo.m_actived && !MainApp.adsDisabled) {
                            new PurchaseDialog(activity).show();
                            return;
                        }
                        DataSave.Game_continue_index++;
                    } else {
                        // Looks up the unit after the current one. A null entry returns to the
                        // unit list, and a unit whose usertype is 0 or less opens the purchase
                        // dialog after navigating back.
                        GameUnit unit=DataSave.Game_unitlist.get(DataSave.Game_select_unitindex+1);
                        if (unit==null) {
                            activity.navController.navigate(R.id.id_gameunit);
                            return;
                        }
                        if (unit.usertype<=0) {
                            activity.navController.navigate(R.id.id_gameunit);
                            new PurchaseDialog(activity).show();
                            return;
                        }
                        DataSave.Game_select_unitid=String.valueOf(unit.unitid);
                        // The new position comes from unit.index rather than the list position, so
                        // the two must agree for the next lookup to advance.
                        DataSave.Game_select_unitindex=unit.index;
                    }
                    // Starts the next puzzle in this fragment instead of navigating.
                    resetRound();
                } else {
                    activity.stopPlaying();
                    activity.navController.navigate(R.id.id_gameunit);
                }
            }
        }).show();
    }

    /**
     * Cancels the clock, clears the words, blanks the previous grid cells, removes the answer
     * rows, shows a waiting popup, requests a new puzzle, picks a random background, and resets
     * the round counters.
     */
    public final void resetRound() {
        if (popup!=null) {
            popup.dismiss();
            popup=null;
        }
        if (countDown!=null) {
            countDown.cancel();
            countDown=null;
        }
        word1="";
        meaning1="";
        word2="";
        meaning2="";
        word3="";
        meaning3="";
        word4="";
        meaning4="";
        word5="";
        meaning5="";
        word6="";
        meaning6="";
        countDown=null;
        // Wipes the old puzzle's letters from the grid now. The list itself is replaced when the
        // new reply arrives.
        if (cells!=null) {
            for (int i=0;i<cells.size();i++) {
                TextView cell=cells.get(i);
                if (cell!=null) {
                    cell.setBackground(null);
                    cell.setText("");
                }
            }
        }
        if (answerViews!=null) answerViews.clear();
        answerLayout.removeAllViews();

        // Shows a focusable waiting popup centred on the window. onDataReceived dismisses it once
        // the grid is built.
        popup=new PopupWindow();
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        View view=View.inflate(getActivity(), R.layout.popwindow_waiting, null);
        popup.setContentView(view);
        popup.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // Sends funcid 125 with the book, the unit and the current continue index. The reply
        // reaches onDataReceived, which builds the grid.
        HttpRequestTask task=new HttpRequestTask(activity);
        HashMap map=new HashMap();
        map.put("funcid", String.valueOf(125));
        map.put("bookid", String.valueOf(MainApp.bookInfo.m_BookID));
        map.put("unitid", DataSave.Game_select_unitid);
        map.put("index", String.valueOf(DataSave.Game_continue_index));
        map.put("type", "-1");
        task.addCommonParams(map);
        task.mode=1;
        task.url="https://app.example/v2/game/gamecross";
        task.executeOnExecutor(HttpRequestTask.cachedPool, new String[0]);

        Random random=new Random();
        int[] backgrounds=PassMovieRes.backgrounds;
        // Picks one background from PassMovieRes.backgrounds at random for each round.
        gameLayout.setBackgroundResource(backgrounds[random.nextInt(backgrounds.length)]);
        elapsedMillis=0L;
        answerCount=0;
        correctCount=0;
        // Snapshot that the drop handler adds this round's correct count to when it updates the
        // cumulative total.
        correctBefore=DataSave.Game_continue_correctcount;
        refreshStats();
    }

    /**
     * Writes the accuracy and clock labels from the current counters. Accuracy uses two decimals,
     * so 7 correct of 9 gives 77.78%, and "--" is shown when nothing has been answered. In -100
     * mode the clock label includes the 1-based level and shows time remaining.
     */
    public final void refreshStats() {
        String rateText="\u6b63\u786e\u7387  --";
        if (DataSave.Game_select_unitindex==-100) {
            if (DataSave.Game_continue_answercount!=0) {
                DecimalFormat format=new DecimalFormat("0.00%");
                rateText=new StringBuilder("\u6b63\u786e\u7387  ")
                        .append(format.format(DataSave.Game_continue_correctcount*1.0/DataSave.Game_continue_answercount)).toString();
            }
        } else if (answerCount!=0) {
            DecimalFormat format=new DecimalFormat("0.00%");
            rateText=new StringBuilder("\u6b63\u786e\u7387  ").append(format.format(correctCount*1.0/answerCount)).toString();
        }
        rateView.setText(rateText);

        String label;
        if (DataSave.Game_select_unitindex==-100) {
            label=new StringBuilder("\u7b2c").append(DataSave.Game_continue_index+1).append("\u5173  \u5269\u4e0b").toString();
        } else {
            label="\u7528\u65f6";
        }
        String timeText;
        // Zero shows "--". Otherwise the time is split into whole minutes and the seconds left
        // over, so 83450 ms becomes 1 minute and 23.450 seconds, shown as "1:23.450".
        if (elapsedMillis==0L) {
            timeText=label+"  --";
        } else {
            long minutes=elapsedMillis/60000L;
            long rest=elapsedMillis%60000L;
            timeText=label+"  "+minutes+":"+new DecimalFormat("00.000").format(rest*1.0/1000.0);
        }
        timeView.setText(timeText);
    }

}
