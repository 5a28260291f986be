/*
 * Drives MainActivity's exercise screens under Robolectric. Each test starts the app through
 * AppRun.start and walks from the home screen into a unit's test or the mistake book with
 * simulated clicks, touches and drags. It then checks the screen path in
 * activity.hostFragment.currentPath, the views on that screen and the records AppRun.server kept.
 * Every helper reads the activity field, so a test assigns it before calling any of them. Time
 * moves only when settle or pause steps the main looper, which is how queued UI work and replies
 * reach the screens between steps; mine polls the kept records for the current user's latest
 * submission.
 */
package com.nordetor.mjxxyydd;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.columns.exercise.exerType5;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 同步练习 and 错题本: unit list, test start, question types 1, 2, 4, 5, results. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseTest {
    /**
     * Set by each test through AppRun.start or restart. view, text, dot and drag all go through
     * its hostFragment, and button through its window, so they fail on null until it is assigned.
     */
    MainActivity activity;

    @Before
    public void mediaInfo() {
        // Gives every data source a 100 ms duration with no preparation delay, so
        // ShadowMediaPlayer has media info for whatever audio the screens load.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Home → 同步练习 → unit at position → exerStart with its downloads done. */
    void openUnit(int position) throws Exception {
        tap(button("同步练习"));
        ListView list = activity.findViewById(R.id.lvUnitlist);
        // A click made before the adapter exists, or while a popup is still up, would miss the
        // row, so this waits for both.
        settle(() -> list.getAdapter() != null && activity.hostFragment.popup == null);
        // getView with a null convertView builds a new row to pass as the clicked view; the
        // position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The start screen counts as ready only when its path is set and its popup has closed.
        settle(() -> "ExerStart".equals(activity.hostFragment.currentPath) && activity.hostFragment.popup == null);
    }

    void startTest() throws Exception {
        openUnit(0);
        // tap has already advanced the looper half a second, enough for the first question screen
        // to appear, so the assertion needs no settle.
        tap(view(R.id.btStart));
        assertEquals("ExerType1", activity.hostFragment.currentPath);
    }

    /** Jumps to a question through the screen's question menu (item id = index + 1). */
    void jumpTo(int index, String path) throws Exception {
        // Clicking the menu icon builds a PopupMenu, and ShadowPopupMenu hands back the latest
        // one.
        view(R.id.ivMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the item whose id is index + 1, so jumpTo(13, ...)
        // selects item 14, the fourteenth question.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(index + 1));
        settle(() -> path.equals(activity.hostFragment.currentPath));
    }

    @Test
    public void testIsGradedAndRemembered() throws Exception {
        activity = AppRun.start(1);
        // The user id is kept so restart can sign the same user in again.
        int user = MainApp.userInfo.m_UserID;
        startTest();
        touch(((LinearLayout) view(R.id.llItems)).getChildAt(0));          // "am": right
        // Level 1 of the result mark means right and 0 means wrong.
        assertEquals(1, ((ImageView) view(R.id.ivIfdo)).getDrawable().getLevel());
        tap(view(R.id.btNxt));
        assertEquals("ExerType2", activity.hostFragment.currentPath);
        touch(((LinearLayout) ((LinearLayout) view(R.id.llQuestions)).getChildAt(0)).getChildAt(1)); // dog: wrong
        tap(view(R.id.btNxt));
        jumpTo(13, "ExerType1");                                              // the last question: 结束
        tap(view(R.id.btNxt));
        assertEquals("ExerFinish", activity.hostFragment.currentPath);
        // The score is shown with one decimal place: 100 / 14 = 7.14 becomes "7.1".
        assertEquals("7.1", text(R.id.tvScore));                               // (5 + 0) * 20 / 14
        assertEquals("7.1%", text(R.id.tvRightrate));
        // Dots follow question order: question 1 is right, question 2 is wrong, and question 3,
        // skipped by the jump, is gray.
        assertEquals(R.drawable.shape_oval_right, dot(0));
        assertEquals(R.drawable.shape_oval_wrong, dot(1));
        assertEquals(R.drawable.shape_oval_gray, dot(2));
        // The kept record for unit 101 carries "71" for the displayed score of 7.1.
        assertEquals("71", mine("exerunit", "unitid", "101").get("score").getAsString());

        // A new start of the app by the same user: the list shows the score, and 查看上次测验 the test.
        restart(user);
        openUnit(0);
        // The check button becomes usable only once the previous result is available, so the test
        // waits for it.
        settle(() -> view(R.id.btCheck).isEnabled());
        tap(view(R.id.btCheck));
        assertEquals("ExerFinish", activity.hostFragment.currentPath);
        // After the restart, the reopened result shows the same dots as the first run.
        assertEquals(R.drawable.shape_oval_right, dot(0));
        assertEquals(R.drawable.shape_oval_wrong, dot(1));
        tap(view(R.id.btPre));
        settle(() -> activity.hostFragment.popup == null);
        tap(view(R.id.ivBack));
        // The unit list fills in after going back, so the test waits for the score text before
        // checking that "未测" is also on screen.
        settle(() -> AppRun.screen(activity).contains("得分：7.1"));
        assertTrue(AppRun.screen(activity).containsAll(java.util.Arrays.asList("得分：7.1", "未测")));
    }

    /**
     * The de qualifier selects a locale whose decimal mark is a comma; the expected "0.0" shows
     * the score keeps a point regardless.
     */
    @Test
    @Config(qualifiers = "de")
    public void finishShowsTheScoreWhereTheDecimalMarkIsAComma() throws Exception {
        activity = AppRun.start(1);
        startTest();
        // With nothing answered, jumping to the last question and finishing gives a score of zero.
        jumpTo(13, "ExerType1");
        tap(view(R.id.btNxt));
        assertEquals("ExerFinish", activity.hostFragment.currentPath);
        assertEquals("0.0", text(R.id.tvScore));
    }

    @Test
    public void addedItemShowsInMistakeBook() throws Exception {
        activity = AppRun.start(1);
        startTest();
        // Adds the first question to the mistake book; success is reported by toast.
        tap(view(R.id.btAddexercise));
        settle(() -> "添加错题本成功。".equals(ShadowToast.getTextOfLatestToast()));
        for (String path : new String[]{"ExerStart", "ExerUnit", "HOME"}) {
            // Each up-navigation first waits for any popup to close and then for the expected
            // parent path: ExerStart, then ExerUnit, then HOME.
            settle(() -> activity.hostFragment.popup == null);
            activity.onSupportNavigateUp();
            settle(() -> path.equals(activity.hostFragment.currentPath));
        }
        tap(button("错题本"));
        settle(() -> activity.hostFragment.popup == null);
        List<String> texts = AppRun.screen(activity);
        // The screen texts serve as the failure message, so a mismatch shows what the summary
        // actually said.
        assertTrue(texts.toString(), texts.contains("您的错题本共1题。其中："));
        assertTrue(texts.contains("    选择题1题；"));
        tap(view(R.id.btStart));                                              // practising the book removes
        // Inside the mistake book the same button reads 移出错题本 and removes the item instead of
        // adding it.
        assertEquals("移出错题本", ((Button) view(R.id.btAddexercise)).getText().toString());
        tap(view(R.id.btAddexercise));
        settle(() -> "移出错题本成功。".equals(ShadowToast.getTextOfLatestToast()));
        // After removal, none of the exerbook records the server kept belongs to this user.
        assertTrue(AppRun.server.kept("exerbook").stream().noneMatch(o -> o.get("userid").getAsString().equals("" + MainApp.userInfo.m_UserID)));
    }

    @Test
    public void types4And5AreGraded() throws Exception {
        activity = AppRun.start(1);
        startTest();
        jumpTo(2, "ExerType4");                                               // answer 1: Bananas
        touch(((LinearLayout) view(R.id.llItems)).getChildAt(1));
        assertEquals(1, ((ImageView) view(R.id.ivIfdo)).getDrawable().getLevel());
        tap(view(R.id.btNxt));
        // The exerid is 10101 plus the question index: index 2 gives 10103 here, and index 3 after
        // 继续 gives 10104.
        assertEquals("5", mine("submitexer", "exerid", "10103").get("score5").getAsString());
        assertEquals("ExerType5", activity.hostFragment.currentPath);         // am^is^are
        // The word chips are dragged into the blanks in order, giving the answer am^is^are.
        drag("am", 0);
        drag("is", 1);
        drag("are", 2);
        // Confirming through btOK submits; the kept record shows the full score and the joined
        // answer.
        touch(view(R.id.btOK));
        assertEquals("5", mine("submitexer", "exerid", "10104").get("score5").getAsString());
        assertEquals("am^is^are", mine("submitexer", "exerid", "10104").get("answer").getAsString());

        jumpTo(10, "ExerType4");                                              // answer 2: Green
        touch(((LinearLayout) view(R.id.llItems)).getChildAt(0));
        // Level 0: the first option is wrong for this question.
        assertEquals(0, ((ImageView) view(R.id.ivIfdo)).getDrawable().getLevel());
        tap(view(R.id.btNxt));
        assertEquals("0", mine("submitexer", "exerid", "10111").get("score5").getAsString());
        assertEquals("ExerType5", activity.hostFragment.currentPath);         // is^am
        drag("am", 0);
        drag("is", 1);
        // Leaving through 继续 without confirming still submits the reversed answer, scored 0.
        tap(view(R.id.btNxt));
        assertEquals("0", mine("submitexer", "exerid", "10112").get("score5").getAsString());
    }

    @Test
    public void lockedUnitOpensPurchaseDialog() throws Exception {
        activity = AppRun.start(1);
        // A dialog is already up after start; dismissing it lets the checks below see only the
        // dialog the locked unit opens.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        tap(button("同步练习"));
        ListView list = activity.findViewById(R.id.lvUnitlist);
        settle(() -> list.getAdapter() != null);
        // The book lists three units, and the row at position 1 is locked.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // A locked row is marked by a foreground drawn over flUnit.
        assertTrue(((android.widget.FrameLayout) row.findViewById(R.id.flUnit)).getForeground() != null);
        list.performItemClick(row, 1, 1);
        settle(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The locked unit opens no test, and the path stays on the unit list.
        assertEquals("ExerUnit", activity.hostFragment.currentPath);
    }

    // ---- helpers
    void restart(int user) throws Exception {
        // A fresh BookInfo and UserInfo mimic a new app start, with only book 1 and the old user
        // id set.
        MainApp.bookInfo = new BookInfo();
        MainApp.userInfo = new UserInfo();
        MainApp.bookInfo.m_BookID = 1;
        MainApp.userInfo.m_UserID = user;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A filled m_BookName marks that the new activity has loaded the book.
        settle(() -> MainApp.bookInfo.m_BookName != null);
    }

    /** Half a second of the main looper's clock, to take in a tap. */
    static void pause() throws InterruptedException {
        // With no condition, settle runs exactly ten 50 ms steps.
        settle(null);
    }

    /** Runs the main looper, 50 ms of its clock a step, until the condition holds (at most 10 s). */
    static void settle(BooleanSupplier condition) throws InterruptedException {
        // A null condition runs 10 steps. Otherwise, up to 1000 steps run and stop as soon as the
        // condition holds, checked before each step. If the condition never holds, settle returns
        // quietly and the caller's next assertion fails.
        for (int i = 0; condition == null ? i < 10 : i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real 10 ms sleep gives other threads wall-clock time, which the looper's clock
            // alone does not give them.
            Thread.sleep(10);
        }
        // A final idle runs whatever is due at the reached time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    View view(int id) {
        // Searches only the current screen's root view, so after navigation the same id finds the
        // new screen's view.
        return activity.hostFragment.rootView.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    View button(String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches labels that contain the text, ignoring case, across the whole
        // window. The first Button wins, and get throws if there is none.
        return found.stream().filter(v -> v instanceof Button).findFirst().get();
    }

    void tap(View v) throws Exception {
        // performClick returns false when no click listener ran, so a button without one fails
        // here.
        assertTrue(v.performClick());
        pause();
    }

    void touch(View v) throws Exception {
        // A down at (1, 1) and then an up 10 ms later, for views that react to raw touches rather
        // than clicks.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        pause();
    }

    /** The result dot of question i on exerFinish (5 a row, after the row's range label). */
    int dot(int i) {
        // Rows sit at every other child of llResult, so question i is child i / 5 * 2 at position
        // 1 + i % 5. For example, question index 7 is child 2, position 3.
        ViewGroup row = (ViewGroup) ((ViewGroup) view(R.id.llResult)).getChildAt(i / 5 * 2);
        // The resource id the background was created from tells the right, wrong and gray dots
        // apart.
        return shadowOf(row.getChildAt(1 + i % 5).getBackground()).getCreatedFromResId();
    }

    /** Drags the word chip to blank i of the type-5 screen, in screen coordinates. */
    void drag(String word, int blank) throws Exception {
        exerType5 screen = (exerType5) activity.hostFragment;
        // The last chip whose text equals word is taken; if none matches, center below throws.
        View chip = null;
        for (int i = 0; i < screen.answerLayout.getChildCount(); i++)
            if (((TextView) screen.answerLayout.getChildAt(i)).getText().toString().equals(word)) chip = screen.answerLayout.getChildAt(i);
        View target = screen.blankViews.get(blank);
        // Events go straight to the drag listener on dragLayout, using the screen centres of the
        // chip and the blank.
        View.OnTouchListener drag = shadowOf(screen.dragLayout).getOnTouchListener();
        int[] from = center(chip), to = center(target);
        drag.onTouch(screen.dragLayout, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        drag.onTouch(screen.dragLayout, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        // The looper runs after the move and again after the drop, before the blank is checked.
        pause();
        drag.onTouch(screen.dragLayout, MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to[0], to[1], 0));
        pause();
        assertEquals(word, ((TextView) target).getText().toString());
    }

    static int[] center(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // Halves use integer division: a 45 px wide view at x 10 gives 32.
        return new int[]{at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2};
    }

    /** What this run's user last submitted under kind with key = value. */
    static JsonObject mine(String kind, String key, String value) throws Exception {
        // Kept records hold userid as text, hence the string form.
        String user = "" + MainApp.userInfo.m_UserID;
        java.util.function.Supplier<List<JsonObject>> found = () -> AppRun.server.kept(kind).stream()
                .filter(o -> o.get("userid").getAsString().equals(user) && o.get(key).getAsString().equals(value)).collect(Collectors.toList());
        // Waits until at least one match is kept; if none ever is, list.get(-1) below throws.
        settle(() -> !found.get().isEmpty());
        List<JsonObject> list = found.get();
        // The last match is the most recent submission.
        return list.get(list.size() - 1);
    }
}
