/*
 * Checks question types 6, 7, 8, 9, 15 and 16 of one unit's test by borrowing an ExerciseTest
 * instance for its activity, flow and helpers. Before each test the app starts, the test begins
 * and the question menu jumps to the fifth question. Each test then walks the following questions
 * in order with next, which taps 继续, waits for the expected path and returns the new screen cast
 * to its class so its fields can be read. One test gives right answers and reaches the results;
 * the other gives wrong, partial or missing answers and denies the microphone.
 */
package com.nordetor.mjxxyydd;

import android.Manifest;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nordetor.mjxxyydd.columns.exercise.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Question types 6, 7, 8, 9, 15 and 16 in the stand-in's test of unit 101 (items 5-10),
 * reached as ExerciseTest reaches the others: home → 同步练习 → unit 101 → 开始测验 → question menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ExerciseTypesTest {
    final ExerciseTest app = new ExerciseTest(); // its flow and helpers

    @Before
    public void startTest() throws Exception {
        app.mediaInfo();
        app.activity = AppRun.start(1);
        app.startTest();
        // Index 4 picks menu item 5, the type-6 question.
        app.jumpTo(4, "ExerType6");
    }

    @Test
    public void rightAnswersReachTheResults() throws Exception {
        exerType6 p6 = page();
        drag(p6, "cat", p6.stuanswers.get(0));
        drag(p6, "dog", p6.stuanswers.get(1));
        ok();
        // The two blanks are joined with ^ in blank order.
        assertEquals("cat^dog", p6.currfetdata.useranswer);
        assertEquals(5, p6.currfetdata.score5);
        assertEquals(1, mark());

        exerType7 p7 = next("ExerType7");                                     // apple/apples
        type("apple");
        ok();
        assertEquals(5, p7.currentExer.score5);
        assertEquals("正确答案：apple/apples", p7.tipsText.getText().toString());
        assertEquals(1, mark());

        exerType8 p8 = next("ExerType8");
        // With RECORD_AUDIO granted, the first click starts recording instead of asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppRun.hearTone();
        // The count taken before recording makes get(before) the record this recording adds.
        int before = AppRun.server.kept("audioscore").size();
        p8.rootView.findViewById(R.id.rlRecord).performClick();
        assertEquals(1, p8.recordState);
        // The second click comes after 1.8 s of wall time; the score then arrives while the looper
        // is stepped.
        Thread.sleep(1800);
        p8.rootView.findViewById(R.id.rlRecord).performClick();
        ExerciseTest.settle(() -> p8.hasScored && p8.scoreText.getText().toString().startsWith("得分："));
        JsonObject kept = AppRun.server.kept("audioscore").get(before);
        assertEquals("Good morning.", kept.get("text").getAsString());
        // Five stars give a score5 of 5 and a full fifth shield.
        assertEquals(5, kept.get("stars").getAsInt());
        assertEquals(5, p8.currentExer.score5);
        assertEquals("得分：" + kept.get("score").getAsString(), p8.scoreText.getText().toString());
        assertEquals(View.VISIBLE, p8.shieldLayout.getVisibility());
        assertEquals(R.drawable.ic_shield_full_d, shadowOf(p8.shield5.getDrawable()).getCreatedFromResId());
        assertEquals(1, mark());

        exerType9 p9 = next("ExerType9");                                     // red^blue^cat
        // Moving on has marked the type-8 question as submitted.
        assertTrue(p8.currentExer.submited);
        String[] words = {"red", "blue", "cat"};
        for (int i = 0; i < 3; i++) {
            // Each blank is tapped to select it before its letters are typed.
            app.tap(p9.blanks.get(i).textView);
            type(words[i]);
        }
        ok();
        assertEquals("red^blue^cat", p9.exerData.useranswer);
        assertEquals(5, p9.exerData.score5);
        assertEquals("正确答案：red/blue/cat", p9.tipsView.getText().toString());

        exerType15 p15 = next("ExerType15");                                  // 1^0
        choose(p15.questionsLayout, 0, 1);
        choose(p15.questionsLayout, 1, 0);
        // There is no confirm here: leaving for the next screen grades the choices, as the score5
        // check after it shows.
        next("ExerType16");
        assertEquals(5, p15.currentExer.score5);
        app.tap(app.view(R.id.btPre));                                        // revisited, it keeps its score
        assertEquals("ExerType15", app.activity.hostFragment.currentPath);
        assertEquals(1, mark());
        exerType16 p16 = next("ExerType16");                                  // 0^1
        // The answer and the score survive going back and forward again.
        assertEquals("1^0", p15.currentExer.useranswer);
        assertEquals(5, p15.currentExer.score5);
        choose(p16.questionLayout, 0, 0);
        choose(p16.questionLayout, 1, 1);
        ok();
        assertEquals("0^1", p16.currentExer.useranswer);
        assertEquals(5, p16.currentExer.score5);

        // Question index 10, a type-4 question, follows type 16.
        next("ExerType4");
        app.jumpTo(13, "ExerType1");
        next("ExerFinish");
        // Indices 4 to 9, the six questions answered here, are right; all the others stay gray.
        for (int i = 0; i < 14; i++)
            assertEquals("question " + (i + 1), i >= 4 && i <= 9 ? R.drawable.shape_oval_right : R.drawable.shape_oval_gray, app.dot(i));
        assertEquals("42.9", app.text(R.id.tvScore));                       // 6 * 5 * 20 / 14
        // Their exerids, 10101 plus the index, run from 10105 to 10110.
        for (String id : new String[]{"10105", "10106", "10107", "10108", "10109", "10110"})
            assertEquals(id, "5", ExerciseTest.mine("submitexer", "exerid", id).get("score5").getAsString());
    }

    @Test
    public void wrongAnswersAndDeniedMicrophone() throws Exception {
        exerType6 p6 = page();
        drag(p6, "dog", p6.stuanswers.get(0));
        drag(p6, "cat", p6.stuanswers.get(1));
        ok();
        assertEquals(0, p6.currfetdata.score5);
        assertEquals(0, mark());

        exerType7 p7 = next("ExerType7");
        // One letter short, so the answer earns no credit.
        type("appl");
        ok();
        assertEquals("appl", p7.currentExer.useranswer);
        assertEquals(0, p7.currentExer.score5);
        assertEquals(0, mark());

        exerType8 p8 = next("ExerType8");
        p8.rootView.findViewById(R.id.rlRecord).performClick();
        // Answers the permission request with code 9 and -1, which is
        // PackageManager.PERMISSION_DENIED.
        app.activity.onRequestPermissionsResult(9, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        assertEquals("没有录音权限，无法录音。", ShadowToast.getTextOfLatestToast());
        p8.audioButton.performClick();
        assertEquals(3, p8.recordState);                                       // the model audio plays again

        exerType9 p9 = next("ExerType9");
        type("red");                                                           // one blank of three
        ok();
        // One right blank of three earns a score5 of 1, while the mark still shows wrong.
        assertEquals(1, p9.exerData.score5);
        assertEquals(0, mark());

        exerType15 p15 = next("ExerType15");
        // Swapped choices give 0^1 against the expected 1^0.
        choose(p15.questionsLayout, 0, 0);
        choose(p15.questionsLayout, 1, 1);
        ok();
        assertEquals(0, p15.currentExer.score5);
        assertEquals(0, mark());

        exerType16 p16 = next("ExerType16");
        choose(p16.questionLayout, 0, 2);
        ok();
        // The second question, left unanswered, is recorded as -1.
        assertEquals("2^-1", p16.currentExer.useranswer);
        assertEquals(0, p16.currentExer.score5);
        assertEquals(0, mark());
    }

    // ---- helpers
    @SuppressWarnings("unchecked")
    <T> T page() {
        // The cast is unchecked, so a wrong target type throws ClassCastException at the caller's
        // assignment.
        return (T) app.activity.hostFragment;
    }

    /** 继续 (or 结束) to the screen of the given path. */
    <T> T next(String path) throws Exception {
        app.tap(app.view(R.id.btNxt));
        ExerciseTest.settle(() -> path.equals(app.activity.hostFragment.currentPath));
        // settle returns quietly on timeout, so this assertion is what reports a wrong screen.
        assertEquals(path, app.activity.hostFragment.currentPath);
        return page();
    }

    void ok() throws Exception {
        // Confirms through touch events on btOK, as ExerciseTest does.
        app.touch(app.view(R.id.btOK));
    }

    /** The result mark: 0 wrong, 1 right, 2 not answered. */
    int mark() {
        // Reads the level of the result mark's drawable.
        return ((ImageView) app.view(R.id.ivIfdo)).getDrawable().getLevel();
    }

    void type(String word) throws Exception {
        // Each letter is touched on its key in llLetters. find returns the first key with that
        // text, and a missing key makes touch fail on null.
        for (char c : word.toCharArray()) app.touch(find(app.view(R.id.llLetters), String.valueOf(c)));
    }

    static TextView find(View v, String text) {
        // Searches depth first, checking the view itself before its children, and returns null
        // when nothing matches.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Drags the word-bank chip onto the blank, as a finger would on the drag area. */
    void drag(exerType6 page, String word, TextView blank) throws Exception {
        // The coordinates are the screen positions of the chip and blank centres.
        int[] from = ExerciseTest.center(find(page.wwAnswer, word)), to = ExerciseTest.center(blank);
        // Down, move and up go to dragarea with identical event times, and then the looper runs
        // half a second.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, from[0], from[1]}, {MotionEvent.ACTION_MOVE, to[0], to[1]}, {MotionEvent.ACTION_UP, to[0], to[1]}})
            page.dragarea.dispatchTouchEvent(MotionEvent.obtain(0, 10, e[0], e[1], e[2], 0));
        ExerciseTest.pause();
    }

    /** Taps option j of question i (the i-th LinearLayout of options). */
    void choose(LinearLayout questions, int i, int j) throws Exception {
        // Only LinearLayout children count. i-- reaches zero at the i-th one, and the
        // post-decrement then makes i negative so no later child matches. For children TextView,
        // LinearLayout, TextView, LinearLayout with i = 1, the second LinearLayout is picked.
        for (int k = 0; k < questions.getChildCount(); k++)
            if (questions.getChildAt(k) instanceof LinearLayout && i-- == 0) app.touch(((ViewGroup) questions.getChildAt(k)).getChildAt(j));
    }
}
