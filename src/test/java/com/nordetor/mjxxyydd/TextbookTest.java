/*
 * Robolectric tests of the textbook screens, driven the way a user would drive them. openUnit
 * starts the app on book 1, taps the lesson tile, waits for the unit grid to load, and taps one
 * unit. openText then waits until the text screen has its sentences and no popup is left. The
 * tests tap rows and buttons, move the paused main-looper clock to end playback, and compare what
 * is on screen with what the backend recorded. The activity field is set by openUnit, and the
 * player info provider is reset before each test.
 */
package com.nordetor.mjxxyydd;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordetor.mjxxyydd.columns.textbook.TextbookMain;
import com.nordetor.mjxxyydd.columns.textbook.TextbookUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeedPlayerShadow.class)
public class TextbookTest {
    MainActivity activity;

    @Before
    public void setUp() {
        // The host's player: every file lasts 3 s (longer than any line), ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due, so
     * playback-end timers fire without real waiting.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Builds a fresh row view (null convertView) and passes the position as both position and id,
     * so the list's item-click listener runs as it would for a tap.
     */
    static void clickItem(AdapterView<?> list, int pos) {
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    void openUnit(int pos) throws Exception {
        activity = AppRun.start(1);
        // This relies on start-up showing an alert dialog, because getLatestAlertDialog returns
        // null when none was shown.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        DianduTest.find(activity.findViewById(R.id.llTiles), "课文详解").performClick();
        // The grid fills asynchronously from the unit-list reply, so clicking before getCount() >
        // 0 would find no item to tap.
        AppRun.waitFor(() -> activity.hostFragment instanceof TextbookUnit && ((TextbookUnit) activity.hostFragment).unitGrid.getCount() > 0);
        clickItem(((TextbookUnit) activity.hostFragment).unitGrid, pos);
        // Runs the navigation that the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Unit 1's text, once its audio is downloaded. */
    TextbookMain openText() throws Exception {
        openUnit(0);
        AppRun.waitFor(() -> activity.hostFragment instanceof TextbookMain && ((TextbookMain) activity.hostFragment).sentenceItems.size() > 0
                && activity.hostFragment.popup == null);
        return (TextbookMain) activity.hostFragment;
    }

    @Test
    public void unitTextShowsSentenceBySentence() throws Exception {
        TextbookMain main = openText();
        assertEquals("TextbookMain", main.currentPath);
        // The first section, "Let's talk", holds three sentences in the book 1 data.
        assertEquals(3, main.sentenceList.getCount());
        assertTrue(AppRun.screen(activity).containsAll(Arrays.asList("Let's talk", "Hello! I'm Wu Yifan.", "你好！我是吴一凡。", "Hi! I'm Sarah.", "Goodbye!")));
    }

    @Test
    public void tappingSentencePlaysIt() throws Exception {
        TextbookMain main = openText();
        clickItem(main.sentenceList, 1);
        assertEquals(1, main.currentIndex);
        assertTrue(main.mediaPlayer.isPlaying());
        assertTrue(main.currentAudioPath.endsWith("/audio/t101_1.wav"));
        // The end label is formatted as m:ss.mmm, so a 500 ms sentence end shows as 0:00.500.
        // Because every file lasts 3000 ms, the stop has to come from the sentence end and not
        // from the file end.
        assertEquals("0:00.500", main.endTimeText.getText().toString());
        // The sentence is 0.5 s long; then playback stops (loop mode 0).
        idleFor(700);
        assertFalse(main.mediaPlayer.isPlaying());
        assertFalse(main.sentenceItems.get(1).isPlaying);
    }

    @Test
    public void sentenceRecordsAndShowsScore() throws Exception {
        TextbookMain main = openText();
        main.pronunButton.performClick();
        assertEquals(View.VISIBLE, main.pronunLayout.getVisibility());
        clickItem(main.sentenceList, 0);
        // Lets the tapped sentence finish before recording starts.
        idleFor(700);
        AppRun.hearTone();
        View record = activity.findViewById(R.id.llRecord);
        record.performClick();
        assertEquals(1, main.recordState);
        // A real sleep, not idleFor, so about 1.2 s of wall time passes between the start and stop
        // taps.
        Thread.sleep(1200);
        record.performClick();
        AppRun.waitFor(() -> main.scoreText.getText().toString().startsWith("得分："));
        // The score that the server kept last for kind "audioscore" is the one the app should
        // display.
        String score = AppRun.server.kept("audioscore").get(AppRun.server.kept("audioscore").size() - 1).get("score").getAsString();
        assertTrue(main.scoreText.getText().toString().startsWith("得分：" + score));
        // The number of shields is ceil(score / 20). For example, a score of 85 gives 4.25, which
        // rounds up to 5, and a score of 60 gives 3.
        assertEquals(Math.ceil(Double.parseDouble(score) / 20), main.sentenceItems.get(0).score, 0);
        assertEquals(R.drawable.ic_shield_full_d, shadowOf(((ImageView) activity.findViewById(R.id.ivShield1)).getDrawable()).getCreatedFromResId());

        // Leaving follow-read shows the unit's result (119) from the stand-in.
        main.pronunButton.performClick();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog result = ShadowDialog.getLatestDialog();
        // The total of 5 is the 3 sentences of "Let's talk" plus the 2 sentences of "Let's learn";
        // only one sentence was recorded.
        assertTrue(((TextView) result.findViewById(R.id.tvResult)).getText().toString().startsWith("本单元共5句，您跟读了1句。"));
    }

    @Test
    public void nextSectionMovesOn() throws Exception {
        TextbookMain main = openText();
        main.nextSectionButton.performClick();
        assertEquals("Let's learn", main.sectionTitleText.getText().toString());
        assertEquals(2, main.sentenceList.getCount());
        // This is the last section, so the next button is hidden.
        assertEquals(View.INVISIBLE, main.nextSectionButton.getVisibility());
        // Lets the list lay out its new rows before the screen texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppRun.screen(activity).contains("I have a ruler."));
        main.prevSectionButton.performClick();
        assertEquals("Let's talk", main.sectionTitleText.getText().toString());
        assertEquals(3, main.sentenceList.getCount());
    }

    @Test
    public void lockedUnitOpensPurchaseDialog() throws Exception {
        // Unit index 1 is a paid unit. Tapping it keeps the grid on screen and shows the
        // textbook-not-activated message in place of opening the text.
        openUnit(1);
        assertTrue(activity.hostFragment instanceof TextbookUnit);
        assertTrue(AppRun.screen(activity).contains("课本未激活"));
    }
}
