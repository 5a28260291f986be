/*
 * Robolectric tests that drive the picture-book (绘本) section of MainActivity from the book grid
 * down to single pages, words and the link game. Each test starts from setUp, which fixes every
 * clip at 300 ms, feeds the microphone a tone, starts the app, dismisses the start-up purchase
 * dialog and opens the grid. Screens fill their data only after they appear, so each step waits on
 * hostFragment, its currentPath or an adapter before touching the next view. The views, tap and
 * record helpers flatten the view tree, send raw touches and advance the main looper after real
 * waiting.
 */
package com.nordetor.mjxxyydd;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.columns.huiben.hbGameLink;
import com.nordetor.mjxxyydd.columns.huiben.hbMain;
import com.nordetor.mjxxyydd.columns.huiben.hbWordRead;
import com.nordetor.mjxxyydd.userdata.HBContent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HuibenTest {
    /**
     * Set anew in setUp before every test, so no test sees another test's screens.
     */
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Every media source plays 300 ms; the microphone hears a loud 440 Hz tone.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        AppRun.hearTone();
        activity = AppRun.start(1);
        // The start-up purchase dialog must be dismissed before clicks can reach the home screen's
        // buttons.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Searches the whole decor view by button text, so every button labelled 绘本 gets clicked.
        for (View v : views(activity.getWindow().getDecorView()))
            if (v instanceof Button && ((Button) v).getText().toString().equals("绘本")) v.performClick();
        // grid() is null until the book screen's layout is in the activity, so both parts of the
        // condition are needed.
        AppRun.waitFor(() -> grid() != null && grid().getAdapter() != null);
    }

    /**
     * Looked up on every call, so it follows the screen currently shown and returns null when the
     * grid is not there.
     */
    GridView grid() {
        return activity.findViewById(R.id.gvHBbook);
    }

    /**
     * Pre-order walk that includes the root itself, e.g. a group with two plain children gives a
     * list of three views.
     */
    static java.util.List<View> views(View v) {
        java.util.List<View> out = new java.util.ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * A DOWN then UP pair reaches touch listeners, which performClick would skip; the event time
     * and position are all zero.
     */
    static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Records for the given real time, then lets the screen's countdown end the recording. */
    static void record(long ms, int seconds) throws Exception {
        // Real time passes first, so work running off the main looper can proceed; idleFor then
        // moves the main looper's clock on by the given seconds, which fires the screen's
        // countdown.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Tests that skip this call run without RECORD_AUDIO, as the refused-microphone test needs.
     */
    static void grantMicrophone() {
        shadowOf((Application) org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Needs the grid shown by setUp: opens the free first book, waits for its pages, then opens
     * the word list through llMenu and waits for the list's adapter.
     */
    void openFreeBookWords() throws Exception {
        grid().performItemClick(null, 0, 0);
        AppRun.waitFor(() -> activity.hostFragment instanceof hbMain && ((hbMain) activity.hostFragment).contents != null);
        activity.findViewById(R.id.llMenu).performClick();
        AppRun.waitFor(() -> activity.findViewById(R.id.lvWordlist) != null && ((ListView) activity.findViewById(R.id.lvWordlist)).getAdapter() != null);
    }

    @Test
    public void freeBookPagesPlayRecordAndScoreASentence() throws Exception {
        grantMicrophone();
        // Position 0 is the free book; position 1 is locked, as the last-but-one test checks.
        grid().performItemClick(null, 0, 0);
        AppRun.waitFor(() -> activity.hostFragment instanceof hbMain && ((hbMain) activity.hostFragment).contents != null);
        hbMain main = (hbMain) activity.hostFragment;
        assertEquals("The Cat/3", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        ViewPager pager = activity.findViewById(R.id.vpHBMain);
        // No smooth scroll, so the page changes at once; the title follows it from the first
        // page's to the second's.
        pager.setCurrentItem(1, false);
        AppRun.waitFor(() -> main.contents.get(1).textadapter != null);
        assertEquals("The Dog/3", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        HBContent page = main.contents.get(1);
        ListView lv = main.pageViews.get(1).findViewById(R.id.lvTextlist);
        // The row is built straight from the page's adapter rather than taken from the list's
        // children.
        View row = page.textadapter.getView(0, null, lv);
        assertEquals("Here is a dog.", ((TextView) row.findViewById(R.id.tv1)).getText().toString());
        // Clicking the sentence plays it through the adapter's recordingPlayer, whose source is
        // the server's base URL plus the book's media path.
        row.findViewById(R.id.ll1).performClick();
        MediaPlayer player = page.textadapter.recordingPlayer;
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(AppRun.server.baseUrl() + "/media/book1/hb/s1.wav"), shadowOf(player).getDataSource());

        // if_recording is set as soon as the record icon is clicked, before any audio has been
        // taken.
        row.findViewById(R.id.record_iv).performClick();
        assertTrue(page.example.get(0).if_recording);
        // 1.5 s of real time, then 3 s of looper time, so the screen's countdown ends the
        // recording.
        record(1500, 3);
        AppRun.waitFor(() -> page.example.get(0).if_scoreed);
        assertTrue(page.example.get(0).score >= 80);
        // A new row is built after scoring, so the star icons reflect the stored score.
        View scored = page.textadapter.getView(0, null, lv);
        assertEquals(View.VISIBLE, scored.findViewById(R.id.iv_s6).getVisibility());
        // The newest kept audioscore request must carry the sentence that was read.
        java.util.List<com.google.gson.JsonObject> kept = AppRun.server.kept("audioscore");
        assertEquals("Here is a dog.", kept.get(kept.size() - 1).get("text").getAsString());
    }

    @Test
    public void wordsStudyReadAndWrite() throws Exception {
        grantMicrophone();
        openFreeBookWords();
        ListView list = activity.findViewById(R.id.lvWordlist);
        // Row 4 shows the word's part of speech and meanings in tv3.
        View first = list.getAdapter().getView(4, null, list);
        assertEquals("n. 苹果|苹果树", ((TextView) first.findViewById(R.id.tv3)).getText().toString());

        activity.findViewById(R.id.btStudy).performClick();
        AppRun.waitFor(() -> "HBWordMain".equals(activity.hostFragment.currentPath));
        // The title counts the word being studied out of five; the player must also exist before
        // its source is read.
        AppRun.waitFor(() -> "趣背单词（第1/5个）".equals(((TextView) activity.findViewById(R.id.tvTitle)).getText().toString())
                && ((com.nordetor.mjxxyydd.columns.huiben.hbWordMain) activity.hostFragment).player != null);
        assertEquals("趣背单词（第1/5个）", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        // No Letter.data: the word audio plays without the spelled letters.
        MediaPlayer wordPlayer = ((com.nordetor.mjxxyydd.columns.huiben.hbWordMain) activity.hostFragment).player;
        assertEquals(DataSource.toDataSource(AppRun.server.baseUrl() + "/media/book1/hb/word.wav"), shadowOf(wordPlayer).getDataSource());

        activity.findViewById(R.id.btNxt).performClick();
        AppRun.waitFor(() -> "HBWordRead".equals(activity.hostFragment.currentPath));
        // The recording here runs 1.2 s of real time and then 2 s of looper time.
        activity.findViewById(R.id.rlRecord).performClick();
        record(1200, 2);
        TextView score = activity.findViewById(R.id.tvScore);
        AppRun.waitFor(() -> score.getText().length() > 0);
        // The loud tone scores the full 100.0, which brings the top comment.
        assertEquals("得分：100.0", score.getText().toString());
        assertEquals("太棒了！", ((TextView) activity.findViewById(R.id.tvComment)).getText().toString());

        activity.findViewById(R.id.btNxt).performClick();
        AppRun.waitFor(() -> "HBWordWrite".equals(activity.hostFragment.currentPath));
        TextView word = activity.findViewById(R.id.tvWorden);
        // One "_ " per letter, so a three-letter word shows three gaps.
        assertEquals("_ _ _ ", word.getText().toString());
        // For each letter, only the first matching letter tile is tapped; the break stops a second
        // tile with the same letter being used.
        for (char c : "cat".toCharArray())
            for (View v : views(activity.findViewById(R.id.llLetters)))
                if (v instanceof TextView && ((TextView) v).getText().toString().equals(String.valueOf(c))) {
                    tap(v);
                    break;
                }
        assertEquals("c a t ", word.getText().toString());
        // btOK gets raw touches rather than performClick; a right spelling scores 100.0 and shows
        // llShield.
        tap(activity.findViewById(R.id.btOK));
        assertEquals("得分：100.0", ((TextView) activity.findViewById(R.id.tvScore)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llShield).getVisibility());
    }

    @Test
    public void linkGameEndsInFinishDialog() throws Exception {
        openFreeBookWords();
        activity.findViewById(R.id.btPlay).performClick();
        AppRun.waitFor(() -> activity.hostFragment instanceof hbGameLink);
        java.util.List<hbGameLink.LinkTile> tiles = new java.util.ArrayList<>();
        // Tiles are found through their LinkTile tags; ten tiles are expected.
        for (View v : views(activity.findViewById(R.id.llLinkItem)))
            if (v.getTag() instanceof hbGameLink.LinkTile) tiles.add((hbGameLink.LinkTile) v.getTag());
        assertEquals(10, tiles.size());
        // Each face-up tile is tapped, followed by the face-down tile holding the same wordEn, so
        // every pair is matched at the first try.
        for (hbGameLink.LinkTile en : tiles)
            if (en.faceUp)
                for (hbGameLink.LinkTile zh : tiles)
                    if (!zh.faceUp && zh.wordEn.equals(en.wordEn)) {
                        tap(en.view);
                        tap(zh.view);
                    }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // All pairs matched with no misses gives the 100.00% rate in the finish dialog.
        assertTrue(AppRun.texts(dialog.getWindow().getDecorView()).contains("正确率  100.00%"));
        // The dialog's back button leads to the word list screen.
        dialog.getWindow().getDecorView().findViewById(R.id.btBack).performClick();
        AppRun.waitFor(() -> "HBWordlist".equals(activity.hostFragment.currentPath));
    }

    @Test
    public void secondBookIsLockedAndOpensPurchaseDialog() throws Exception {
        // The second book's cell shows its lock.
        View item = grid().getAdapter().getView(1, null, grid());
        assertEquals(View.VISIBLE, item.findViewById(R.id.lock_ll).getVisibility());
        // Clicking it only opens the purchase dialog; the screen stays at HBHome.
        grid().performItemClick(null, 1, 1);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("HBHome", activity.hostFragment.currentPath);
    }

    @Test
    public void refusedMicrophoneLeavesWordReadUsable() throws Exception {
        // The microphone is never granted here.
        openFreeBookWords();
        activity.findViewById(R.id.btStudy).performClick();
        AppRun.waitFor(() -> "HBWordMain".equals(activity.hostFragment.currentPath));
        activity.findViewById(R.id.btNxt).performClick();
        AppRun.waitFor(() -> "HBWordRead".equals(activity.hostFragment.currentPath));
        hbWordRead read = (hbWordRead) activity.hostFragment;
        activity.findViewById(R.id.rlRecord).performClick();
        // Sends a refusal with request code 9; recordState must stay 0.
        activity.onRequestPermissionsResult(9, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, read.recordState);
        // Playing the sample audio still works after the refusal and does not start recording.
        activity.findViewById(R.id.ivAudio0).performClick();
        assertTrue(read.mediaPlayer.isPlaying());
        assertNotEquals(1, read.recordState);
    }
}
