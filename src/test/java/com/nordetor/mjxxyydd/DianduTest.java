/*
 * Walks the point-reading screens from home: the unit list, the section grid, then the dialogue
 * player. It checks line-by-line playback, the settings dialog, recording and scoring of a chosen
 * role, and a locked unit. Each test starts the app through AppRun, closes the alert shown at
 * start, and opens screens by clicking views found by text or id. It then runs the main looper
 * either until idle or forward by a fixed time, so timed playback advances without real waiting.
 * Media durations come from the provider set in setUp and the shadow class named in Config.
 */
package com.nordetor.mjxxyydd;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.nordetor.mjxxyydd.columns.diandu.DianduMain;
import com.nordetor.mjxxyydd.columns.diandu.DianduSection;
import com.nordetor.mjxxyydd.columns.diandu.DianduUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

import android.app.Application;
import android.os.Looper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeedPlayerShadow.class)
public class DianduTest {
    /**
     * Set by openUnit at the start of each test, since JUnit makes a new instance for each test
     * method.
     */
    MainActivity activity;

    @Before
    public void setUp() {
        // The host's player: every file lasts 3 s (longer than any line), ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** A view under root with this text. */
    static View find(View root, String text) {
        // Searches depth-first in child order and returns the first view whose text matches
        // exactly, or null.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /**
     * getView with a null convertView builds a fresh row only to pass as the clicked view; the id
     * passed is the position.
     */
    static void clickItem(AdapterView<?> list, int pos) {
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper's clock by that many milliseconds and runs the tasks that fall due, so
     * delayed posts fire without sleeping.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** From home: the point-reading tile, then a unit by position. */
    void openUnit(int pos) throws Exception {
        activity = AppRun.start(1);
        // Relies on the app showing an alert at start; getLatestAlertDialog would be null
        // otherwise, and the dismiss call would fail.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        find(activity.findViewById(R.id.llTiles), "课文点读").performClick();
        // The tile's click swaps the host fragment asynchronously, so the wait covers both the
        // fragment type and its rows arriving.
        AppRun.waitFor(() -> activity.hostFragment instanceof DianduUnit && ((DianduUnit) activity.hostFragment).lvUnitList.getCount() > 0);
        clickItem(((DianduUnit) activity.hostFragment).lvUnitList, pos);
        idle();
    }

    /** Unit 1, its first section, and waits until the first line plays. */
    DianduMain openDialogue() throws Exception {
        openUnit(0);
        // Unit 1 is expected to hold exactly two sections.
        AppRun.waitFor(() -> activity.hostFragment instanceof DianduSection && ((AdapterView<?>) activity.findViewById(R.id.gvSectionlist)).getCount() == 2);
        assertTrue(AppRun.screen(activity).contains("打招呼（第2-3页）"));
        clickItem(activity.findViewById(R.id.gvSectionlist), 0);
        // currentItem is set once the first line starts playing, which is the point where the
        // dialogue screen is ready.
        AppRun.waitFor(() -> activity.hostFragment instanceof DianduMain && ((DianduMain) activity.hostFragment).currentItem != null);
        return (DianduMain) activity.hostFragment;
    }

    @Test
    public void dialoguePlaysLineByLine() throws Exception {
        DianduMain main = openDialogue();
        assertEquals(0, main.currentItem.index);
        assertTrue(main.currentItem.playing);
        assertEquals("暂停", main.playButton.getText().toString());
        assertTrue(AppRun.screen(activity).contains("Hello, I'm Tom."));
        assertTrue(AppRun.screen(activity).contains("角色：Tom; Amy; "));
        // Each line lasts 0.5 s; when it ends the next one plays and joins the list.
        idleFor(600);
        assertEquals(1, main.currentItem.index);
        idleFor(600);
        assertEquals(2, main.currentItem.index);
        // Lines join the list as they play, so three have joined after the third one starts.
        assertEquals(3, main.contentListView.getCount());
        idleFor(600);
        // After the last of the three lines ends, the button returns to 播放 and nothing is playing.
        assertEquals("播放", main.playButton.getText().toString());
        assertTrue(!main.currentItem.playing);
    }

    @Test
    public void settingsChangeSpeedAndHideChinese() throws Exception {
        DianduMain main = openDialogue();
        assertTrue(AppRun.screen(activity).contains("你好，我是汤姆。"));
        activity.findViewById(R.id.btSetting).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.sbSpeed)).setProgress(10);
        assertEquals("语速：1.5倍", ((TextView) dialog.findViewById(R.id.tvSpeed)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.cbShowCn)).setChecked(false);
        dialog.findViewById(R.id.btOK).performClick();
        idle();
        assertEquals(15, main.speedTenths);
        assertTrue(!AppRun.screen(activity).contains("你好，我是汤姆。"));
        // The speed is saved in the YSMJFiles preferences under Diandu2Speed; the 0 default would
        // show that nothing was saved.
        assertEquals(15, activity.getSharedPreferences("YSMJFiles", 0).getInt("Diandu2Speed", 0));
    }

    @Test
    public void chosenRoleIsRecordedAndScored() throws Exception {
        DianduMain main = openDialogue();
        // Two seconds let all three 0.5 s lines play out, so playback has stopped before
        // recording.
        idleFor(2000);
        Application app = RuntimeEnvironment.getApplication();
        // Granting RECORD_AUDIO first lets the record button go on to the role dialog.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.recordButton.performClick();
        Dialog roles = ShadowDialog.getLatestDialog();
        AdapterView<?> lvRoles = roles.findViewById(R.id.lvRoles);
        // Ticks the checkbox in role row 0, which is Tom, the first name listed in the roles line.
        lvRoles.getAdapter().getView(0, null, (ViewGroup) lvRoles).findViewById(R.id.cbSelect).performClick();
        roles.findViewById(R.id.btOK).performClick();
        idle();
        assertEquals("我来读Tom", main.recordButton.getText().toString());
        assertEquals(1, main.currentSection.dialogdatalist.get(0).studyMode);
        assertEquals(0, main.currentSection.dialogdatalist.get(1).studyMode);
        assertEquals(1, main.currentSection.dialogdatalist.get(2).studyMode);

        // Tom's first line: record 1.5 s of a loud tone, stop, and wait for the stand-in's score.
        AppRun.hearTone();
        main.adapter.getView(0, null, main.contentListView).findViewById(R.id.llUserRecord).performClick();
        Dialog record = ShadowDialog.getLatestDialog();
        record.findViewById(R.id.ivRecord).performClick();
        // Real time has to pass here so that the recorder reads about 1.5 s of the tone set by
        // hearTone.
        Thread.sleep(1500);
        record.findViewById(R.id.ivStop).performClick();
        TextView score = record.findViewById(R.id.tvScore);
        AppRun.waitFor(() -> score.getText().toString().startsWith("得分"));
        // The server keeps each scoring request it handles; the last one is this recording's, so
        // its text and score are compared with what the dialog shows.
        List<JsonObject> kept = AppRun.server.kept("audioscore");
        JsonObject last = kept.get(kept.size() - 1);
        assertEquals("Hello, I'm Tom.", last.get("text").getAsString());
        double value = last.get("score").getAsDouble();
        assertTrue(score.getText().toString().contains(last.get("score").getAsString()));

        record.dismiss();
        idle();
        // Mirrors the star rule with strict thresholds: a score of 72 gives 2 stars, and exactly
        // 80 also gives 2.
        int stars = value > 80 ? 3 : value > 60 ? 2 : value > 30 ? 1 : 0;
        assertEquals(stars, main.currentSection.dialogdatalist.get(0).starCount);
        View row = main.adapter.getView(0, null, main.contentListView);
        assertEquals(View.VISIBLE, row.findViewById(R.id.llUserStar).getVisibility());
        int shown = 0;
        // Counts the star images whose drawable was created from ic_star_on.
        for (int id : new int[]{R.id.ivStarA_1, R.id.ivStarA_2, R.id.ivStarA_3})
            if (shadowOf(((android.widget.ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.ic_star_on)
                shown++;
        assertEquals(stars, shown);
        // The loud tone is expected to score above 30, so at least one star shows.
        assertTrue(stars > 0);
    }

    @Test
    public void lockedUnitOpensPurchaseDialog() throws Exception {
        // Position 1 is a locked unit: the unit list stays in place and an alert with 课本未激活 opens.
        openUnit(1);
        assertTrue(activity.hostFragment instanceof DianduUnit);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(AppRun.screen(activity).contains("课本未激活"));
    }
}
