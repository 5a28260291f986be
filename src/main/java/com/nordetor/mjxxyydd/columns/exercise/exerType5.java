/*
 * Runs a drag-and-drop matching exercise: each item in the current exercise's items becomes a
 * sentence row with one blank, and each "^"-separated answer becomes a shuffled option the learner
 * drags into a blank. Every option exists twice: a visible chip in answerLayout and a hidden twin
 * in dragLayout, each holding the other in its tag. While dragging, only the twin moves, and a
 * blank's tag records which twin it holds. submitAnswer reads the blanks' text, scores accuracy
 * against the number of drops, and stores and uploads the result. The view is built in
 * onViewCreated, so DragTouchListener and submitAnswer are only usable after it has run.
 */
package com.nordetor.mjxxyydd.columns.exercise;

import app.common.util.text.AppUtils;
import app.base.core.tools.media.AudioConverter;
import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.ExerData;
import com.nordetor.mjxxyydd.utilitis.WordWrapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class exerType5 extends HostFragment {

    /**
     * Captured once, when the fragment object is created, from the unit currently selected in
     * MainApp.bookInfo. Every lookup of the exercise list and StudyingIndex goes through this
     * reference, so a later change to m_CurrentUnit is not seen by this fragment.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.bookInfo.m_CurrentUnit;

    /**
     * Holds the value returned by the last addExercise call. onDataReceived shows its toast only
     * when the response's respond value equals it, so replies to older requests are ignored.
     */
    public String pendingRequest;
    /**
     * One entry per item row, in item order, so index i lines up with the i-th "^"-separated
     * answer. A blank's tag is the drag twin currently placed in it, or null when it shows
     * "_____".
     */
    public ArrayList<TextView> blankViews;
    /**
     * Overlay in which the drag twins live and move. Its touch listener drives the whole drag
     * interaction, and its measured size bounds where a twin may be moved.
     */
    public RelativeLayout dragLayout;
    public LinearLayout questionsLayout;
    /**
     * Pool of visible option chips. Each chip's tag is its hidden twin in dragLayout.
     */
    public WordWrapView answerLayout;

    public ImageView resultIcon;
    public Button prevButton,nextButton;

    public ExerData exerData;
    /**
     * The twin following the finger, or null when no drag is under way. MOVE, UP and CANCEL all do
     * nothing and return false while it is null.
     */
    public TextView draggingView;
    /**
     * Last raw screen position of the finger. MOVE shifts the twin by the difference between this
     * and the new position, then stores the new position.
     */
    public float touchX, touchY;
    /**
     * Counts successful drops into a blank since the view was created, including drops that
     * replace an earlier choice. submitAnswer uses it for the efficiency part of the score.
     */
    public int moveCount;

    /**
     * Read in a post() callback after dragLayout is laid out, because the layout reports 0 before
     * then. Until that callback runs, the MOVE clamping pins the twin to the top-left corner.
     */
    public int dragHeight, dragWidth;

    /**
     * Handles all touches on dragLayout, because the chips and blanks themselves have no
     * listeners. DOWN finds what was touched by hit-testing screen rectangles and shows the
     * matching twin. MOVE drags the twin. UP drops it into the blank it overlaps most, or sends it
     * back to the pool. CANCEL always sends it back.
     */
    public class DragTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Raw coordinates and getLocationOnScreen are both in screen space, so touches are
            // matched against views in other layouts without converting between coordinate
            // systems.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    float downX = event.getRawX();
                    float downY = event.getRawY();

                    TextView clickedView = null;
                    int[] locationOnScreen = new int[2];
                    int count = answerLayout.getChildCount();
                    for (int i = 0; i < count; i++) {
                        TextView childView = (TextView) answerLayout.getChildAt(i);
                        childView.getLocationOnScreen(locationOnScreen);
                        float left = locationOnScreen[0];
                        float top = locationOnScreen[1];
                        float right = left + childView.getWidth();
                        float bottom = top + childView.getHeight();

                        // The bounds are strict, so a touch exactly on a chip's edge counts as a
                        // miss. The first chip that contains the touch wins.
                        if (downX > left && downX < right && downY > top && downY < bottom) {
                            clickedView = childView;
                            break;
                        }
                    }

                    float gapX, gapY;
                    TextView tag;
                    // A chip in the pool was touched. It is hidden, and its twin is shown in the
                    // same spot so the user appears to lift the chip itself.
                    if (clickedView != null) {
                        tag = (TextView) clickedView.getTag();
                        // A chip that is already hidden is placed in some blank. Touching its
                        // empty spot starts nothing.
                        if (clickedView.getVisibility() != View.INVISIBLE) {
                            clickedView.setVisibility(View.INVISIBLE);
                            // The chip's x inside answerLayout plus answerLayout's own x gives its
                            // position in answerLayout's parent. This lands on the chip only while
                            // dragLayout shares that origin.
                            gapX = answerLayout.getX();
                            tag.setX(clickedView.getX() + gapX);
                            gapY = answerLayout.getY();
                            tag.setY(clickedView.getY() + gapY);
                            tag.setVisibility(View.VISIBLE);
                        } else {
                            // Returns true so the gesture is still consumed, but draggingView
                            // stays null, so the MOVE and UP that follow do nothing.
                            return true;
                        }
                    } else {
                        // No chip was hit, so look for a filled blank. Picking up from a blank
                        // lets the user move an option to a different blank.
                        count = blankViews.size();
                        for (int i = 0; i < count; i++) {
                            TextView childView = blankViews.get(i);
                            childView.getLocationOnScreen(locationOnScreen);
                            float left = locationOnScreen[0];
                            float top = locationOnScreen[1];
                            float right = left + childView.getWidth();
                            float bottom = top + childView.getHeight();

                            if (downX > left && downX < right && downY > top && downY < bottom) {
                                clickedView = childView;
                                break;
                            }
                        }
                        if (clickedView != null) {
                            // Only blanks whose tag holds a twin can be picked up. An empty blank,
                            // or one whose text was restored from a saved answer without a tag,
                            // gives no drag.
                            if (clickedView.getTag() instanceof TextView) {
                                if (clickedView.getVisibility() != View.INVISIBLE) {
                                    tag = (TextView) clickedView.getTag();
                                    // The twin's own tag is its chip in the pool. That chip is
                                    // hidden again below, so the option does not show in two
                                    // places while it is being dragged.
                                    TextView textView = (TextView) tag.getTag();

                                    // Emptying the blank here means that, if the drop misses every
                                    // blank, the option simply returns to the pool and this blank
                                    // stays empty.
                                    clickedView.setText("_____");
                                    clickedView.setTag(null);
                                    // The blank sits inside its sentence row, so the row's x and y
                                    // are added to place the twin over the blank, under the same
                                    // shared-origin condition as for pool chips.
                                    ViewGroup viewParent = (ViewGroup) clickedView.getParent();
                                    gapX = viewParent.getX();
                                    tag.setX(clickedView.getX() + gapX);
                                    gapY = viewParent.getY();
                                    tag.setY(clickedView.getY() + gapY);
                                    tag.setVisibility(View.VISIBLE);
                                    textView.setVisibility(View.INVISIBLE);
                                } else {
                                    return true;
                                }
                            } else {
                                return true;
                            }
                        } else {
                            return true;
                        }
                    }
                    // Reached only when a chip or a filled blank was hit. In that case tag is the
                    // now-visible twin, and the start position is recorded for the first MOVE.
                    draggingView = tag;
                    touchX = event.getRawX();
                    touchY = event.getRawY();
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // Returning false when nothing is being dragged lets a gesture that started on
                    // empty space pass through unhandled.
                    if (draggingView == null) {
                        return false;
                    }

                    // The deltas are old minus new, so subtracting them from the current position
                    // moves the twin by exactly the distance the finger travelled since the last
                    // event.
                    float deltaX = touchX - event.getRawX();
                    float deltaY = touchY - event.getRawY();

                    float moveY = draggingView.getY() - deltaY;
                    float moveX = draggingView.getX() - deltaX;

                    // Clamps the twin inside dragLayout. For example, with dragHeight 800 and a
                    // twin 60 high, y stays in 0..740, so the twin can never be dragged off the
                    // overlay.
                    if (moveY < 0) {
                        moveY = 0;
                    } else if (moveY > dragHeight - draggingView.getHeight()) {
                        moveY = dragHeight - draggingView.getHeight();
                    }

                    if (moveX < 0) {
                        moveX = 0;
                    } else if (moveX > dragWidth - draggingView.getWidth()) {
                        moveX = dragWidth - draggingView.getWidth();
                    }

                    draggingView.setX(moveX);
                    draggingView.setY(moveY);

                    // Stored after each step, so each MOVE applies only the movement since the
                    // previous event.
                    touchX = event.getRawX();
                    touchY = event.getRawY();
                    return true;

                case MotionEvent.ACTION_UP:
                    if (draggingView == null) {
                        return false;
                    }

                    // maxs_d is the twin's visible area. It is compared with the best overlap
                    // found over all blanks, using global visible rectangles so that views in
                    // different parents are compared in the same space.
                    Rect rect_e = new Rect();
                    draggingView.getGlobalVisibleRect(rect_e);
                    double maxs_d = rect_e.width() * rect_e.height();

                    TextView maxs_view = null;
                    int c = blankViews.size();
                    double maxs = 0.0;
                    double maxAdd = maxs;
                    // Keeps the blank with the largest overlap and that blank's area. On equal
                    // overlaps the earlier blank wins, because the test is strictly greater.
                    for (int i = 0; i < c; i++) {
                        TextView childView = blankViews.get(i);
                        Rect rect_et = new Rect();
                        childView.getGlobalVisibleRect(rect_et);
                        // overlapArea is an AudioConverter helper. Its result is only ranked here
                        // and tested against the thresholds below.
                        double s = AudioConverter.overlapArea(rect_e, rect_et);
                        if (s > maxs) {
                            maxs = s;
                            maxAdd = rect_et.width() * rect_et.height();
                            maxs_view = childView;
                        }
                    }

                    // A drop is accepted only when the overlap exceeds half the twin or half the
                    // blank. For example, a 100x40 twin (4000) over a 120x50 blank (6000) with
                    // overlap 1800 is rejected, because 1800 ≤ 2000 and 1800 ≤ 3000. An overlap of
                    // 2500 is accepted. An overlap of 1 or less is always a miss.
                    if (maxs <= 1) {
                        maxs_view = null;
                    } else {
                        if ((maxs <= maxs_d * 0.5) && (maxs <= maxAdd * 0.5)) {
                            maxs_view = null;
                        }
                    }

                    // Accepted drop: the blank takes the twin's text and remembers the twin, and
                    // both the twin and its chip are hidden so the option now appears only as the
                    // blank's text.
                    if (maxs_view != null) {
                        // Counts every accepted drop, including repeats onto a blank that already
                        // held an option, which lowers the efficiency part of the score.
                        moveCount++;

                        TextView originalView;
                        // The blank already held another option. That option's chip is shown in
                        // the pool again and its twin is hidden, so no option is ever lost.
                        if (maxs_view.getTag() != null) {
                            originalView = (TextView) maxs_view.getTag();
                            TextView bottomView = (TextView) originalView.getTag();
                            bottomView.setVisibility(View.VISIBLE);
                            originalView.setVisibility(View.INVISIBLE);
                        }

                        maxs_view.setTag(draggingView);
                        maxs_view.setText(draggingView.getText().toString());
                        // The twin's tag is its pool chip. It is kept hidden because the option is
                        // now in a blank.
                        originalView = (TextView) draggingView.getTag();
                        originalView.setVisibility(View.INVISIBLE);
                        draggingView.setVisibility(View.INVISIBLE);
                        draggingView = null;
                        // Asks the sentence rows to redraw after a blank's text has changed.
                        questionsLayout.postInvalidate();
                    } else {
                        // Missed drop: the chip reappears in the pool and the twin is hidden,
                        // which undoes the pickup.
                        TextView originalView = (TextView) draggingView.getTag();
                        originalView.setVisibility(View.VISIBLE);
                        draggingView.setVisibility(View.INVISIBLE);
                        draggingView = null;
                    }
                    return true;

                case MotionEvent.ACTION_CANCEL:
                    if (draggingView == null) {
                        return false;
                    }

                    // Cancel never places anything. It returns the option to the pool as on a
                    // missed drop, and any blank it was taken from stays empty.
                    TextView textView = (TextView) draggingView.getTag();
                    textView.setVisibility(View.VISIBLE);
                    draggingView.setVisibility(View.INVISIBLE);
                    draggingView = null;
                    return true;

                default:
                    break;
            }

            return false;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The screen name recorded in HostFragment's currentPath for this exercise type.
        currentPath = "ExerType5";
        return inflater.inflate(R.layout.fragment_exertype5, container, false);
    }

    @Override
    public void onDataReceived(int statusCode, String respond, JSONArray jArray, String compress, byte[] avar) {

        // 132 is the code sent with addExercise from the add/remove button. Other codes, such as
        // the 130 used for score uploads, get no feedback here.
        if (statusCode == 132) {
            // Drops replies to any request other than the latest one, so repeated taps show only
            // one message.
            if(!respond.equals(pendingRequest)) return;

            // In wrong-answer-book mode (unit id -400) the button removes the exercise from the
            // book, otherwise it adds it. The verb and the success or retry wording follow from
            // that mode and from whether compress is "OK".
            String str = unitInfo._id == -400 ? "移出" : "添加";
            String sst = compress.equals("OK") ? AppUtils.newBuilder(str) + "错题本成功。" :
                    AppUtils.joinBuilder("未能正确", str) + "错题本，请稍后再试。";
            Toast.makeText(activity, sst, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the screen that matches the qtype of the exercise at position. The caller must already
     * have set StudyingIndex to that position, because each screen reads its exercise from there.
     */
    public static void navigateToExercise(exerType5 fragment, int position) {

        switch (fragment.unitInfo.m_exerlist.get(position).qtype) {
            case 1:
                fragment.activity.navController.navigate(R.id.id_exertype1);
                break;
            case 2:
                fragment.activity.navController.navigate(R.id.id_exertype2);
                break;
            case 3:
                fragment.activity.navController.navigate(R.id.id_exertype3);
                break;
            case 4:
                fragment.activity.navController.navigate(R.id.id_exertype4);
                break;
            case 5:
                fragment.activity.navController.navigate(R.id.id_exertype5);
                break;
            case 6:
                fragment.activity.navController.navigate(R.id.id_exertype6);
                break;
            case 7:
                fragment.activity.navController.navigate(R.id.id_exertype7);
                break;
            case 8:
                fragment.activity.navController.navigate(R.id.id_exertype8);
                break;
            case 9:
                fragment.activity.navController.navigate(R.id.id_exertype9);
                break;
            // Types 11 and 13 share one screen. Type 10, type 12 and any unknown type fall to
            // default, so nothing happens and the user stays on this screen.
            case 11:
            case 13:
                fragment.activity.navController.navigate(R.id.id_exertype11);
                break;
            case 14:
                fragment.activity.navController.navigate(R.id.id_exertype14);
                break;
            case 15:
                fragment.activity.navController.navigate(R.id.id_exertype15);
                break;
            case 16:
                fragment.activity.navController.navigate(R.id.id_exertype16);
                break;
            default:
                break;
        }
    }

    /**
     * Scores the current placement. It expects one blank per "^"-separated answer, in the same
     * order. An empty blank is compared as "_____", so it counts as wrong. A blank or
     * whitespace-only answer string makes the whole call do nothing, not even mark the exercise as
     * submitted.
     */
    public static void submitAnswer(exerType5 fragment) {
        if (fragment.exerData.answer != null && fragment.exerData.answer.trim().length() > 0) {
            // Answers are split in their original order here, unlike the shuffled pool, so
            // answers[i] is always the answer for blankViews.get(i).
            String[] answers = fragment.exerData.answer.split("\\^");
            int len = answers.length;

            StringBuilder sb = new StringBuilder();
            int rightAnswers = 0;
            String answer, select;
            // Each blank's text is appended to the saved user answer followed by "^", which keeps
            // it in the format onViewCreated splits when restoring results.
            for (int i = 0; i < len; i++) {
                answer = answers[i].trim();
                TextView textView = fragment.blankViews.get(i);
                select = textView.getText().toString().trim();
                sb.append(select).append("^");
                if (select.trim().equals(answer)) {
                    rightAnswers++;
                    textView.setBackgroundResource(R.drawable.shape_wordquestionright);
                } else {
                    textView.setBackgroundResource(R.drawable.shape_wordquestionwrong);

                    // The blank's row caches its correct-answer label in its tag, so submitting
                    // again does not add a second label. Rows marked wrong during a restore
                    // already carry one.
                    LinearLayout layout = (LinearLayout) textView.getParent();
                    TextView tag = (TextView) layout.getTag();
                    if (tag == null) {
                        tag = new TextView(fragment.activity);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                                0, 0, fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                        tag.setLayoutParams(layoutParams);
                        tag.setPadding(fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                fragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        tag.setText(answer);

                        tag.setTextColor(fragment.getResources().getColor(R.color.colorAndroidText));
                        tag.setBackgroundColor(fragment.getResources().getColor(R.color.colorLightText));
                        layout.addView(tag);
                        layout.setTag(tag);
                    }
                    // Adding the label makes the row wider, so its texts are shrunk again to fit
                    // the row's width.
                    fragment.shrinkTextToFit(layout);
                }
            }
            // The saved answer is derived from the "^"-joined text built above. AppUtils does the
            // final trimming.
            String useranswer = AppUtils.trimEnd(sb, 1, 0);

            // Up to 60 points for accuracy, plus up to 40 for efficiency when any drops were made.
            // For example, 4 blanks, 3 right and 5 drops: 60·3/4 = 45, plus 40·3/5 = 24, gives 69.
            // 3 right in 3 drops gets the full 40. With no drops, only the accuracy part counts.
            double score = 60.0 * rightAnswers / len;
            if (fragment.moveCount > 0) {
                score = score + (40.0 * Math.min(rightAnswers, fragment.moveCount) / fragment.moveCount);
            }
            // score5 stores the value after AudioConverter.roundScore. The icon threshold of 3
            // below is applied to that stored value, not to the raw 0..100 score.
            fragment.exerData.score5 = AudioConverter.roundScore(score);

            if (fragment.exerData.score5 >= 3) {
                fragment.resultIcon.setImageLevel(1);
            } else {
                fragment.resultIcon.setImageLevel(0);
            }

            fragment.exerData.useranswer = useranswer;
            // Only real units, with a positive id, upload the score with request code 130 and are
            // flagged as changed. Wrong-book mode (-400) only updates the local record.
            if (fragment.unitInfo._id > 0) {
                fragment.unitInfo.dataupdated = true;

                new HttpRequestTask(fragment.activity).submitExercise(String.valueOf(130),
                        String.valueOf(fragment.exerData.index), String.valueOf(fragment.exerData._id), String.valueOf(fragment.exerData.score5), "0", fragment.exerData.useranswer);
            }

            // Set after the upload is started, so the flag is raised whether or not the request
            // succeeds.
            fragment.exerData.submited = true;
        }
    }

    /**
     * Shows a popup listing every exercise in the unit by title and jumps to the chosen one.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (unitInfo.m_exerlist == null)
                return;

            activity.dismissOverlays();
            PopupMenu popup = new PopupMenu(activity, view);
            Menu menu = popup.getMenu();
            int size = unitInfo.m_exerlist.size();
            for (int i = 0; i < size; i++) {
                ExerData exerData = unitInfo.m_exerlist.get(i);
                // Item ids are the index plus one, keeping them clear of id 0 (Menu.NONE). The
                // click handler subtracts the one again.
                menu.add(0, i + 1, i, exerData.title);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.dismissOverlays();
                    // The index is stored in StudyingIndex before navigating, because the target
                    // screen reads its exercise from there.
                    int index = item.getItemId() - 1;
                    unitInfo.StudyingIndex = index;
                    navigateToExercise(exerType5.this, index);
                    return true;
                }
            });

            popup.show();
        }
    }

    /**
     * Shared by the previous and next buttons and told apart by comparing the view.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // Previous never goes below index 0. The button is hidden on the first exercise
            // anyway.
            if (view == prevButton) {
                activity.dismissOverlays();
                if (unitInfo.StudyingIndex > 0) {
                    unitInfo.StudyingIndex--;
                }
                navigateToExercise(exerType5.this, unitInfo.StudyingIndex);
            } else if (view == nextButton) {
                activity.dismissOverlays();
                submitAnswer(exerType5.this);
                // Next always scores the current placement first, then follows the label set in
                // onViewCreated: "继续" moves to the next index and "结束" (shown on the last
                // exercise) opens the finish screen. The label comparison is exact, so any other
                // text only submits.
                if (nextButton.getText().equals("继续")) {
                    ++unitInfo.StudyingIndex;
                    navigateToExercise(exerType5.this, unitInfo.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            }
        }
    }

    /**
     * Makes one row's texts fit on a single line by measuring the combined width of all children
     * (text, horizontal padding and margins) against the row's inner width. The text size is
     * lowered in steps while it does not fit. Every child must be a TextView with margin layout
     * params, which holds for the rows built here.
     */
    public final void shrinkTextToFit(LinearLayout layout) {
        // The first pass only measures. If the row has not been laid out, its width is 0, the loop
        // condition fails and nothing changes.
        float optimizedTotalWidth = 0;
        int count = layout.getChildCount();
        TextView textView;
        //计算文字区域总宽度
        for (int i = 0; i < count; i++) {
            textView = (TextView) layout.getChildAt(i);
            ViewGroup.MarginLayoutParams marginLayoutParams;
            marginLayoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
            String string = textView.getText().toString();
            TextPaint paint = textView.getPaint();
            optimizedTotalWidth = paint.measureText(string) + optimizedTotalWidth + textView.getPaddingLeft() + textView.getPaddingRight() + marginLayoutParams.leftMargin + marginLayoutParams.rightMargin;
        }
        // Inner width of the row, after its own left and right padding.
        float surplus = layout.getWidth() - layout.getPaddingLeft() - layout.getPaddingRight();

        //如果文字区域总宽度大于该文字父布局宽度，不断缩小文字大小进行重新计算
        while (optimizedTotalWidth > 1 && surplus > 1 && optimizedTotalWidth > surplus) {
            // Each pass shrinks every child by 2 px and measures again. For example, a total of
            // 420 px in a 360 px row keeps shrinking all texts until the total is 360 or less.
            optimizedTotalWidth = 0;
            for (int i = 0; i < count; i++) {
                textView = (TextView) layout.getChildAt(i);
                // getTextSize returns pixels, so the new size is set in COMPLEX_UNIT_PX, which
                // keeps each step exactly 2 px whatever the screen density.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textView.getTextSize() - 2));
                ViewGroup.MarginLayoutParams marginLayoutParams;
                marginLayoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
                String string = textView.getText().toString();
                TextPaint paint = textView.getPaint();
                optimizedTotalWidth = paint.measureText(string) + optimizedTotalWidth + textView.getPaddingLeft() + textView.getPaddingRight() + marginLayoutParams.leftMargin + marginLayoutParams.rightMargin;
            }
        }
    }

    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded", "SetTextI18n"})
    @Override
    public void onViewCreated(@NonNull View contentView, @Nullable Bundle savedInstanceState) {
        // Builds the whole exercise: header and navigation, sentence rows with blanks, the two
        // copies of every option, any saved result, the wrong-book button and the check button.
        // Fields used by the drag listener and submitAnswer are filled here.
        super.onViewCreated(contentView, savedInstanceState);

        activity.setTitles(unitInfo._id == -400 ? "错题本" : "同步练习", "匹配题");

        // The assignment inside the condition loads exerData. If StudyingIndex is past the end, or
        // the entry is null, the user goes back to the wrong-answer book or the start screen and
        // nothing else is built.
        if (unitInfo.StudyingIndex >= unitInfo.m_exerlist.size() || (exerData = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null) {
            if (unitInfo._id == -400) {
                activity.navController.navigate(R.id.id_exerbook);
            } else {
                activity.navController.navigate(R.id.id_exerstart);
            }
            return;
        }

        TextView tvTitle = contentView.findViewById(R.id.tvTitle);
        prevButton = contentView.findViewById(R.id.btPre);
        nextButton = contentView.findViewById(R.id.btNxt);
        Button gbButton = contentView.findViewById(R.id.btGoback);
        TextView tvinfo = contentView.findViewById(R.id.tvExerciseInfo);
        resultIcon = contentView.findViewById(R.id.ivIfdo);

        questionsLayout = contentView.findViewById(R.id.llQuestions);
        answerLayout = contentView.findViewById(R.id.wwAnswer);
        dragLayout = contentView.findViewById(R.id.rlDrag);
        // Width and height are only known after layout, so they are read in a posted runnable and
        // then used as the drag bounds.
        dragLayout.post(new Runnable() {
            @Override
            public void run() {
                dragHeight = dragLayout.getHeight();
                dragWidth = dragLayout.getWidth();
            }
        });
        dragLayout.setOnTouchListener(new DragTouchListener());

        // Every time the view is created, the drop count restarts, so a revisit scores efficiency
        // only on the new drops.
        moveCount = 0;   //初始化随意拖放次数

        contentView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissOverlays();
                // m_Exerstate 0 means the unit is still in progress, so Back returns to the entry
                // screen. Any other state goes to the finish screen.
                if (unitInfo.m_Exerstate == 0) {
                    activity.navController.navigate(unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart);
                } else {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            }
        });

        contentView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        int count = unitInfo.m_exerlist.size();
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（匹配题） %d/%d", unitInfo.StudyingIndex + 1, count));
        prevButton.setText("上一题");
        // Previous is hidden on the first exercise, and Next is labelled "结束" on the last one.
        // NavClickListener relies on that label.
        if (unitInfo.StudyingIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        nextButton.setText(unitInfo.StudyingIndex == (count - 1) ? "结束" : "继续");

        Space space = contentView.findViewById(R.id.spGoback);
        // The extra go-back button and its spacer appear only when m_Exerstate is not 0.
        if (unitInfo.m_Exerstate == 0) {
            gbButton.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
        } else {
            gbButton.setVisibility(View.VISIBLE);
            space.setVisibility(View.VISIBLE);

            gbButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            });
        }

        tvinfo.setText("拖动选项到空格，放错重新拖放。");

        // Recreated each time so indexes match only the rows built in this call. With no items, no
        // rows are built and the option pool is skipped as well.
        blankViews = new ArrayList<>();
        if (exerData.items != null && exerData.items.trim().length() > 0) {
            // Items are separated by "##", and each item becomes one row with one blank.
            String[] vals = exerData.items.split("##");
            for (int i = 0; i < vals.length; i++) {
                LinearLayout questionLayout = new LinearLayout(activity);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) AppUtils.createLayoutParams(questionLayout,
                        LinearLayout.HORIZONTAL, Gravity.LEFT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                params.gravity = Gravity.LEFT;
                questionLayout.setLayoutParams(params);
                int padding = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                questionLayout.setPadding(padding, padding, padding, padding);
                questionLayout.setBackgroundResource(R.drawable.shape_item_view);
                questionsLayout.addView(questionLayout);

                // "^" inside an item is shown as a space. A "___" becomes "_____", and an item
                // without one gets a trailing blank, so a "_____" marker is always present.
                String sentence = vals[i].trim().replaceAll("\\^", " ");
                if (sentence.contains("___")) {
                    sentence = sentence.replace("___", "_____");
                } else {
                    sentence = AppUtils.concat(sentence, "  _____");
                }

                // Only the first "_____" becomes a drop target. For "I ___ a book" → "I _____ a
                // book", pos is 2, before is "I" (the character just before the blank, usually a
                // space, is dropped) and after is " a book".
                int pos = sentence.indexOf("_____");
                // 使用子字符串方法进行分割
                String before, after;
                before = sentence.substring(0, Math.max(pos - 1, 0));
                after = sentence.substring(pos + 5);

                TextView textView = new TextView(activity);
                textView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textView.setLayoutParams(layoutParams);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textView.setText((i + 1) + ". ");
                textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                questionLayout.addView(textView);
                textView = new TextView(activity);
                textView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                textView.setLayoutParams(layoutParams);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textView.setText(before);
                textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                questionLayout.addView(textView);
                textView = new TextView(activity);
                textView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                textView.setLayoutParams(layoutParams);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                // The blank itself. Its "_____" text doubles as the empty marker that the drag
                // listener restores and that submitAnswer scores as wrong.
                textView.setText("_____");
                textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                textView.setBackgroundResource(R.drawable.shape_wordquestion);
                questionLayout.addView(textView);
                // Added in item order, which is what ties blank i to answer i.
                blankViews.add(textView);

                // The text after the blank gets a view only when it is not empty. The text before
                // always does, even when it is empty.
                if (after.length() > 0) {
                    textView = new TextView(activity);
                    textView.setPadding(0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    textView.setLayoutParams(layoutParams);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    textView.setText(after);
                    textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    questionLayout.addView(textView);
                }
            }

            if (exerData.answer != null && exerData.answer.trim().length() > 0) {
                // Arrays.asList is backed by the answers array, so the shuffle below reorders that
                // array too. The options show in random order in the pool.
                String[] answers = exerData.answer.split("\\^");
                List<String> options = Arrays.asList(answers);
                Collections.shuffle(options);

                int count2 = options.size();
                String s;
                for (int i = 0; i < count2; i++) {
                    s = options.get(i);
                    s = s.trim();
                    TextView childAnswerView = new TextView(activity);
                    childAnswerView.setGravity(Gravity.CENTER);
                    childAnswerView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    childAnswerView.setLayoutParams(layoutParams);
                    childAnswerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    childAnswerView.setText(s);
                    childAnswerView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    childAnswerView.setBackgroundResource(R.drawable.shape_clicktext);
                    answerLayout.addView(childAnswerView);

                    // The twin starts hidden in dragLayout. The drag listener shows it over the
                    // chip when the chip is touched.
                    TextView childDragView = new TextView(activity);
                    childDragView.setGravity(Gravity.CENTER);
                    childDragView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    childDragView.setLayoutParams(layoutParams);
                    childDragView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    childDragView.setText(s);
                    childDragView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    childDragView.setBackgroundResource(R.drawable.shape_clicktext);
                    childDragView.setVisibility(View.INVISIBLE);
                    dragLayout.addView(childDragView);

                    // Cross-links the pair: the chip's tag finds the twin on pickup, and the
                    // twin's tag finds the chip to hide or show it again.
                    childAnswerView.setTag(childDragView);
                    childDragView.setTag(childAnswerView);
                }

                // A score5 of 0 or more means the exercise was scored before, so the icon and, if
                // saved, the previous answers are restored. A negative score gives icon level 2.
                if (exerData.score5 >= 0) {
                    if (exerData.score5 >= 3) {
                        resultIcon.setImageLevel(1);
                    } else {
                        resultIcon.setImageLevel(0);
                    }

                    // Restored answers are written only as blank text, with no twin in the blank's
                    // tag. All options stay in the pool, and these blanks cannot be dragged from.
                    if (exerData.useranswer != null && exerData.useranswer.trim().length() > 0) {
                        // The answer string is split again because the shuffle reordered the
                        // earlier array. This gives back item order for comparing answers.
                        answers = exerData.answer.split("\\^");
                        int len = answers.length;
                        String[] selects = exerData.useranswer.split("\\^");
                        // Loops over every answer, so the saved answer must contain at least as
                        // many "^"-separated parts as there are answers.
                        for (int i = 0; i < len; i++) {
                            String answer = answers[i].trim();
                            TextView textView = blankViews.get(i);
                            String select = selects[i].trim();
                            textView.setText(select);
                            if (select.trim().equals(answer)) {
                                textView.setBackgroundResource(R.drawable.shape_wordquestionright);
                            } else {
                                textView.setBackgroundResource(R.drawable.shape_wordquestionwrong);

                                // The correct-answer label is stored as the row's tag, which stops
                                // submitAnswer from adding a second one later.
                                TextView tag = new TextView(activity);
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                                        0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                                tag.setLayoutParams(layoutParams);
                                tag.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                                tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                tag.setText(answer);

                                tag.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                tag.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                                LinearLayout layout = (LinearLayout) textView.getParent();
                                layout.addView(tag);
                                layout.setTag(tag);
                            }
                        }
                    }
                } else {
                    // No earlier score, so level 2 marks the exercise as not yet attempted.
                    resultIcon.setImageLevel(2);
                }
            }
        }

        // Copied into a final local so the click handler below keeps the id of the exercise shown
        // when the view was built.
        final int exerId = exerData._id;
        Button addButton = contentView.findViewById(R.id.btAddexercise);
        // In wrong-answer-book mode the same button removes the exercise, otherwise it adds it.
        // Only the label and icon differ, and the icon is given explicit 24dp bounds because
        // setCompoundDrawables needs them.
        if (unitInfo._id == -400) {
            // 设置按钮文本
            addButton.setText("移出错题本");

            // 获取图标 Drawable 资源
            Drawable drawable = getResources().getDrawable(R.drawable.ic_remove_word);
            // 设置图标的边界
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addButton.setCompoundDrawables(null, drawable, null, null);
        } else {
            // 设置按钮文本
            addButton.setText("加入错题本");

            // 获取图标 Drawable 资源
            Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
            // 设置图标的边界
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addButton.setCompoundDrawables(null, drawable, null, null);
        }
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exercises without a positive id are never sent. When one is sent, the
                // wrong-answer book is flagged for refresh and the request key is kept so
                // onDataReceived can match the reply.
                if (exerId > 0) {
                    MainApp.bookInfo.m_exerbookrefresh = true;

                    pendingRequest = new HttpRequestTask(activity).addExercise(String.valueOf(132),
                            String.valueOf(exerId),
                            String.valueOf(unitInfo._id));
                }
            }
        });


        // One listener serves both buttons and tells them apart by view identity.
        NavClickListener navClickListener = new NavClickListener();
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        Button btOK = contentView.findViewById(R.id.btOK);
        btOK.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Pressing the button only changes its look. Scoring runs on release, not on
                // cancel. Returning false leaves the button's own handling in place.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.gradual_yellow_d);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    view.setBackgroundResource(R.drawable.gradual_yellow);
                    if (event.getAction() == MotionEvent.ACTION_CANCEL) return false;

                    activity.dismissOverlays();
                    submitAnswer(exerType5.this);
                }
                return false;
            }
        });

        // Rows are shrunk after layout, when their widths are known. Running this earlier would
        // leave them unchanged.
        questionsLayout.post(new Runnable() {
            @Override
            public void run() {
                //重新调整文字长度，适应界面
                int count2 = blankViews.size();
                for (int i = 0; i < count2; i++) {
                    // Each blank's parent is its sentence row, so every row is fitted once.
                    shrinkTextToFit((LinearLayout) blankViews.get(i).getParent());
                }
            }
        });
    }
}
