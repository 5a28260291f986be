/*
 * Robolectric tests of the notes (学霸笔记), sentence pattern and phonetic follow screens. setUp fixes
 * every clip at 300 ms, feeds the microphone a tone, starts the app, dismisses the start-up dialog
 * and grants RECORD_AUDIO; tearDown clears the audio source again. The pattern and phonetic tests
 * skip the menus: they seed MainApp.bookInfo or DataSave and then navigate to the screen directly.
 * Waits go through at, which also requires that no popup is open, and then idles a little so the
 * screen can settle.
 */
package com.nordetor.mjxxyydd;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.columns.notes.notesMain;
import com.nordetor.mjxxyydd.columns.pattern.patternMain;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.DataSave;
import com.nordetor.mjxxyydd.userdata.ExerData;
import com.nordetor.mjxxyydd.userdata.WordData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        // The host's player knows every clip as 300 ms long; the microphone hears a loud square wave.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        AppRun.hearTone();
        a = AppRun.start(1);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // Clears the microphone source set through hearTone.
        ShadowAudioRecord.clearSource();
    }

    static void idle(long ms) {
        // Moves the main looper's clock on by the given milliseconds, running the callbacks due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void at(String path) throws Exception {
        // popup must be null too, so the test does not touch a screen that still has a popup over
        // it.
        AppRun.waitFor(() -> path.equals(a.hostFragment.currentPath) && a.hostFragment.popup == null);
        idle(100);
    }

    void clickRow(int listId, int row) {
        ListView lv = a.findViewById(listId);
        // The row is built from the adapter and its position is passed as both position and id.
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
    }

    String title() {
        return ((TextView) a.findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void notesFromHome() throws Exception {
        // Clicks the home tile labelled 学霸笔记.
        for (View b : a.findViewById(R.id.llTiles).getTouchables())
            if (((Button) b).getText().toString().equals("学霸笔记")) b.performClick();
        at("NotesUnit");
        assertTrue(AppRun.screen(a).containsAll(List.of("Unit 1 Hello", "Unit 2 My Family", "Unit 3 Colours")));
        // A unit with three notes lists them; a note opens and Next shows the next one.
        clickRow(R.id.lvUnitlist, 0);
        at("NotesList");
        assertTrue(AppRun.screen(a).containsAll(List.of("问候语", "自我介绍", "告别语")));
        // The first note's picture is fetched once; shown again, it links the cached file under a file origin.
        clickRow(R.id.lvSectionlist, 0);
        at("NotesMain");
        notesMain note = (notesMain) a.hostFragment;
        // The picture is saved as unit1.png in notesDir; Next then Pre shows the first note again,
        // now from that file.
        AppRun.waitFor(() -> new File(note.notesDir + "unit1.png").exists());
        a.findViewById(R.id.btNext).performClick();
        a.findViewById(R.id.btPre).performClick();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(note.webView).getLastLoadDataWithBaseURL();
        assertEquals("file://" + note.notesDir, page.baseUrl);
        assertTrue(page.data.contains("src=\"file:///" + note.notesDir + "unit1.png\""));
        a.onSupportNavigateUp();
        at("NotesList");
        clickRow(R.id.lvSectionlist, 1);
        at("NotesMain");
        assertEquals("自我介绍", title());
        a.findViewById(R.id.btNext).performClick();
        assertEquals("告别语", title());
        a.onSupportNavigateUp();
        at("NotesList");
        a.onSupportNavigateUp();
        at("NotesUnit");
        // A unit with one note opens it straight away, and Up leaves the unit.
        clickRow(R.id.lvUnitlist, 1);
        at("NotesMain");
        assertEquals("家庭成员", title());
        a.onSupportNavigateUp();
        at("NotesUnit");
        // The locked unit offers the purchase.
        clickRow(R.id.lvUnitlist, 2);
        // The locked unit must produce a dialog that is showing, and the path must stay at
        // NotesUnit.
        assertNotSame(ShadowAlertDialog.getLatestAlertDialog(), null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("NotesUnit", a.hostFragment.currentPath);
    }

    @Test
    public void patternPlaysRecordsAndShowsScore() throws Exception {
        // Navigating straight to the pattern list skips the unit list, so the current unit is set
        // here.
        BookInfo.UnitInfo unit = new BookInfo.UnitInfo();
        unit._id = 101;
        unit.unitname = "Unit 1";
        MainApp.bookInfo.m_CurrentUnit = unit;
        a.navController.navigate(R.id.id_patternlist);
        at("PatternList");
        assertTrue(AppRun.screen(a).containsAll(List.of("Hello, I'm Sam.", "你叫什么名字？")));
        clickRow(R.id.lvSectionlist, 0);
        at("PatternMain");
        patternMain main = (patternMain) a.hostFragment;
        AppRun.waitFor(() -> main.mediaPlayer.isPlaying());
        // One second of looper time lets the 300 ms clip finish before recording.
        idle(1000);
        // A refused microphone leaves the screen ready to record once it is allowed.
        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        a.findViewById(R.id.rlRecord).performClick();
        // With the permission denied, the refusal keeps recordState at 0; after granting it, the
        // next click moves recordState to 1.
        a.onRequestPermissionsResult(9, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, main.recordState);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.findViewById(R.id.rlRecord).performClick();
        assertEquals(1, main.recordState);
        // 1.5 s of real time, then 3.5 s of looper time, so the recording ends and is scored.
        Thread.sleep(1500);
        idle(3500);
        TextView score = a.findViewById(R.id.tvScore);
        AppRun.waitFor(() -> score.getText().toString().startsWith("得分："));
        List<JsonObject> kept = AppRun.server.kept("audioscore");
        // The shown score must equal the newest kept audioscore score; substring(3) drops the
        // three characters of "得分：".
        assertEquals("得分：" + kept.get(kept.size() - 1).get("score").getAsString(), score.getText().toString());
        assertTrue(Double.parseDouble(score.getText().toString().substring(3)) > 0);
    }

    @Test
    public void phoneticFollowPlaysRecordsAndShowsStars() throws Exception {
        // A single exercise with a media URL is seeded, so the list has one row.
        ExerData item = new ExerData();
        item.qtype = 1;
        item.question = "cat";
        item.media = "cat.wav";
        item.mediaurl = "https://app.example/media/book1/phonetic/cat.wav";
        WordData word = new WordData();
        word.exercise = new ArrayList<>(List.of(item));
        DataSave.phonetic_words = new ArrayList<>(List.of(word));
        a.navController.navigate(R.id.id_phoneticfollow);
        at("PhoneticFollow");
        ListView lv = a.findViewById(R.id.lvPhoneticFollow);
        // The row is taken from the list's laid-out children, so it is the view the clicks reach.
        View row = lv.getChildAt(0);
        row.findViewById(R.id.plays_iv).performClick();
        idle(100);
        // While playing, the play icon shows the pause drawable.
        assertEquals(R.drawable.ic_pause_accent, shadowOf(((ImageView) row.findViewById(R.id.plays_iv)).getDrawable()).getCreatedFromResId());
        row.findViewById(R.id.fayin_iv).performClick();
        assertTrue(item.is_recording);
        Thread.sleep(1500);
        idle(2500);
        AppRun.waitFor(() -> item.score100 > 0 && !item.is_recording);
        idle(100);
        View scored = lv.getChildAt(0);
        // Stars follow the score: 80 or more gives 3, 60 or more gives 2, anything lower gives 1;
        // e.g. 72 gives 2, counted among iv_s4 to iv_s6.
        int stars = item.score100 >= 80 ? 3 : item.score100 >= 60 ? 2 : 1;
        int shown = 0;
        for (int id : new int[]{R.id.iv_s4, R.id.iv_s5, R.id.iv_s6})
            if (scored.findViewById(id).getVisibility() == View.VISIBLE) shown++;
        assertEquals(stars, shown);
        assertEquals(View.VISIBLE, scored.findViewById(R.id.score_ll).getVisibility());
    }
}
