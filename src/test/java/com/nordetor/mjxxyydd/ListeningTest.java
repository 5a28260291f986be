/*
 * Robolectric tests of the listening practice (听力练习): opening a unit, taking its three-item test,
 * grading it on the result sheet, redoing it, reviewing kept results after a restart and meeting a
 * locked unit. setUp fixes every clip at 3000 ms, clears the cached exercise list, starts the app
 * and dismisses the start-up dialog. The helpers find views by exact text, collect answer blanks
 * by tag, and wait for a fresh fragment at a given path. takeTest answers two of three items
 * correctly, and assertSheet checks the grade that follows from that.
 */
package com.nordetor.mjxxyydd;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.columns.listening.listeningMain;
import com.nordetor.mjxxyydd.userdata.DataSave;
import com.nordetor.mjxxyydd.userdata.ListeningData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListeningTest {
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The cached exercise list is cleared, so the exercises are not taken from an earlier
        // run's list.
        DataSave.listening_exercise_list = null;
        start();
    }

    void start() throws Exception {
        // Also called again by checkLaterShowsTheKeptResults to act as a second launch of the app.
        activity = AppRun.start(1);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /**
     * Depth-first search returning the first TextView (buttons included) whose text matches
     * exactly, or null when there is none.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Blanks are collected in tree order, so index 0 is the first blank on screen.
     */
    static void blanks(View v, List<TextView> out) {
        if (v.getTag() instanceof listeningMain.AnswerBlank && v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) blanks(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Raw touches at (1, 1), for views that react to touch rather than to clicks.
     */
    static void touch(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Lookups go through the current fragment's root view, so they search only the screen now
     * shown.
     */
    View screen() {
        return activity.hostFragment.rootView;
    }

    /** Waits for the next screen at that path (a new fragment, also for the same destination). */
    void next(String path) throws Exception {
        // The fragment seen before the wait is compared as well as the path; without that, a move
        // from ListeningMain to the next ListeningMain would pass at once.
        Object before = activity.hostFragment;
        AppRun.waitFor(() -> activity.hostFragment != before && path.equals(activity.hostFragment.currentPath));
    }

    /** Home → 听力练习 → unit 101 → the start page, loaded. */
    void openStart() throws Exception {
        find(activity.getWindow().getDecorView(), "听力练习").performClick();
        AppRun.waitFor(() -> "ListeningUnit".equals(activity.hostFragment.currentPath)
                && ((AdapterView<?>) screen().findViewById(R.id.lvUnitlist)).getAdapter() != null);
        AdapterView<?> units = screen().findViewById(R.id.lvUnitlist);
        // Row 0 is passed as a freshly built view, with its position used as the id.
        units.performItemClick(units.getAdapter().getView(0, null, units), 0, 0);
        next("ListeningStart");
        // btStart is enabled only after the unit's data has loaded.
        AppRun.waitFor(() -> screen().findViewById(R.id.btStart).isEnabled());
    }

    void confirmAndNext() throws Exception {
        // The answer is confirmed with btOK before btNextSection moves on.
        touch(screen().findViewById(R.id.btOK));
        screen().findViewById(R.id.btNextSection).performClick();
    }

    /** Practice mode: item 1 right (picture A), item 2 wrong (a cat), item 3 right (am, am, B). */
    void takeTest() throws Exception {
        openStart();
        assertTrue(((TextView) screen().findViewById(R.id.tvExerCount)).getText().toString().contains("本次测验共3题"));
        screen().findViewById(R.id.btStart).performClick();
        next("ListeningMain");
        assertEquals("1/3", ((TextView) screen().findViewById(R.id.tvExerCount)).getText().toString());
        // Item 1: picture A, the right answer.
        touch(find(screen().findViewById(R.id.llQuestions), "A"));
        confirmAndNext();
        next("ListeningMain");
        // Item 2: "It's a cat.", the wrong answer.
        touch(find(screen().findViewById(R.id.llQuestions), "It's a cat."));
        confirmAndNext();
        next("ListeningMain");
        List<TextView> inputs = new ArrayList<>();
        blanks(screen().findViewById(R.id.llQuestions), inputs);
        assertEquals(2, inputs.size());
        // Each blank is clicked to take the letters, then a and m are tapped, filling it with
        // "am".
        for (TextView input : inputs) {
            input.performClick();
            LinearLayout letters = screen().findViewById(R.id.llLetters);
            touch(find(letters, "a"));
            touch(find(letters, "m"));
            assertEquals("am", input.getText().toString());
        }
        touch(find(screen().findViewById(R.id.llQuestions), "He is nine."));
        // On the last item the next-section button reads 结束 and leads to the finish sheet.
        assertEquals("结束", ((TextView) screen().findViewById(R.id.btNextSection)).getText().toString());
        confirmAndNext();
        next("ListeningFinish");
    }

    void assertSheet() {
        // Two right out of three gives 2/3 = 66.7 when rounded to one decimal, both as the score
        // and as the rate.
        assertEquals("66.7", ((TextView) screen().findViewById(R.id.tvScore)).getText().toString());
        assertEquals("66.7%", ((TextView) screen().findViewById(R.id.tvRightrate)).getText().toString());
        LinearLayout row = (LinearLayout) ((LinearLayout) screen().findViewById(R.id.llResult)).getChildAt(0);
        int[] dots = {R.drawable.shape_oval_right, R.drawable.shape_oval_wrong, R.drawable.shape_oval_right};
        for (int i = 0; i < 3; i++)
            assertEquals(dots[i], shadowOf(row.getChildAt(i + 1).getBackground()).getCreatedFromResId());
    }

    @Test
    public void testIsGradedOnTheSheetAndRedoRestarts() throws Exception {
        takeTest();
        assertSheet();
        screen().findViewById(R.id.btNxt).performClick(); // 重来
        next("ListeningMain");
        assertEquals("1/3", ((TextView) screen().findViewById(R.id.tvExerCount)).getText().toString());
        // Redoing the test resets every item's score5 to -1.
        for (ListeningData item : DataSave.listening_exercise_list)
            assertEquals(-1, item.score5);
    }

    @Test
    public void checkLaterShowsTheKeptResults() throws Exception {
        // The count is taken before the test, so the wait below needs the new records and not old
        // ones.
        int kept = AppRun.server.kept("listening").size();
        takeTest();
        // A later run of the app: only the stand-in remembers the test (143 and three 144s).
        AppRun.waitFor(() -> AppRun.server.kept("listening").size() >= kept + 4);
        DataSave.listening_exercise_list = null;
        // The user id is read before start() and written back after it, so the kept results are
        // looked up for the user who took the test.
        int user = MainApp.userInfo.m_UserID;
        start();
        MainApp.userInfo.m_UserID = user; // the same user, as the app reads it from its prefs
        openStart();
        // btCheck is enabled only once the kept results have been fetched.
        AppRun.waitFor(() -> screen().findViewById(R.id.btCheck).isEnabled());
        screen().findViewById(R.id.btCheck).performClick(); // 查看
        next("ListeningFinish");
        assertSheet();
        // The third item again, read-only, with its answers on their own blanks.
        LinearLayout row = (LinearLayout) ((LinearLayout) screen().findViewById(R.id.llResult)).getChildAt(0);
        // Child 3 is the third item's dot; clicking it opens that item.
        row.getChildAt(3).performClick();
        next("ListeningMain");
        List<TextView> inputs = new ArrayList<>();
        blanks(screen().findViewById(R.id.llQuestions), inputs);
        assertEquals("am", inputs.get(0).getText().toString());
        assertEquals("am", inputs.get(1).getText().toString());
        View chosen = find(screen().findViewById(R.id.llQuestions), "He is nine.");
        // The chosen option keeps its highlight, and btTips reads 返回 while reviewing.
        assertEquals(R.drawable.gradual_lblue, shadowOf(chosen.getBackground()).getCreatedFromResId());
        assertEquals("返回", ((TextView) screen().findViewById(R.id.btTips)).getText().toString());
    }

    @Test
    public void lockedUnitOpensPurchaseDialog() throws Exception {
        find(activity.getWindow().getDecorView(), "听力练习").performClick();
        AppRun.waitFor(() -> "ListeningUnit".equals(activity.hostFragment.currentPath)
                && ((AdapterView<?>) screen().findViewById(R.id.lvUnitlist)).getAdapter() != null);
        AdapterView<?> units = screen().findViewById(R.id.lvUnitlist);
        // Row 1 is a locked unit: the dialog says 课本未激活 and the screen stays on the unit list.
        units.performItemClick(units.getAdapter().getView(1, null, units), 1, 1);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(AppRun.screen(activity).contains("课本未激活"));
        assertEquals("ListeningUnit", activity.hostFragment.currentPath);
    }
}
