package com.nordetor.mjxxyydd;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.columns.exercise.*;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.ExerData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;

import app.media.HostFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Question types 6, 7, 8, 9, 15 and 16 of the test flow, with the stand-in's unit 101 items. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExerciseTypesTest {
    MainActivity activity;

    /** What exerStart does for a test of unit 101: the stand-in's rows become m_exerlist, their media are downloaded, item i opens. */
    <T extends HostFragment> T open(int i, int dest) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        activity = AppRun.start(1);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        BookInfo.UnitInfo unit = new BookInfo.UnitInfo();
        unit._id = 101;
        unit.m_exerlist = new ArrayList<>();
        JSONArray rows = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data/books/1/exercise2.json")), "UTF-8")).getJSONArray("rows");
        String dir = MainApp.filesPath + "/book1/";
        for (int k = 0; k < rows.length(); k++) {
            JSONArray r = rows.getJSONArray(k);
            ExerData e = new ExerData();
            e._id = r.optInt(0); e.qtype = r.optInt(1); e.question = r.optString(2); e.items = r.optString(3);
            e.answer = r.optString(5); e.media = r.optString(6); e.instruction = r.optString(8); e.note = r.optString(9);
            e.prompt = r.optString(10); e.score5 = -1; e.useranswer = "-1"; e.title = String.valueOf(k + 1); e.index = k;
            unit.m_exerlist.add(e);
            String[] urls = r.optString(4).split("\r\n"), names = e.items.split("\r\n");
            if (e.qtype == 6) for (int j = 0; j < urls.length; j++) download(urls[j], dir + "img/" + names[j]);
            if (e.qtype == 7 || e.qtype == 8) download(r.optString(7), dir + "audio/" + e.media);
            if (e.qtype == 15) download(r.optString(7), dir + "img/" + e.media);
        }
        unit.StudyingIndex = i;
        unit.m_ExerStarttime = new Date();
        MainApp.bookInfo.m_CurrentUnit = unit;
        activity.navController.navigate(dest);
        AppRun.waitFor(() -> activity.hostFragment.currentPath.startsWith("ExerType"));
        return (T) activity.hostFragment;
    }

    static void download(String url, String path) throws Exception {
        new File(path).getParentFile().mkdirs();
        try (InputStream in = new URL(MainApp.rewriteUrl(url)).openStream()) {
            Files.copy(in, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    static void tap(View v) throws Exception {
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
        AppRun.waitFor(() -> true);
    }

    void ok() throws Exception {
        tap(activity.hostFragment.rootView.findViewById(R.id.btOK));
    }

    void type(String word) throws Exception {
        for (char c : word.toCharArray()) tap(find(activity.findViewById(R.id.llLetters), String.valueOf(c)));
    }

    static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** The result mark: 0 wrong, 1 right, 2 not answered. */
    int mark() {
        return ((ImageView) activity.hostFragment.rootView.findViewById(R.id.ivIfdo)).getDrawable().getLevel();
    }

    /** Drags the word-bank chip onto the blank, as a finger would on the drag area. */
    static void drag(exerType6 page, String word, TextView blank) throws Exception {
        int[] a = new int[2], b = new int[2];
        TextView chip = find(page.wwAnswer, word);
        chip.getLocationOnScreen(a);
        blank.getLocationOnScreen(b);
        float x = b[0] + blank.getWidth() / 2f, y = b[1] + blank.getHeight() / 2f;
        touch(page.dragarea, MotionEvent.ACTION_DOWN, a[0] + chip.getWidth() / 2f, a[1] + chip.getHeight() / 2f);
        touch(page.dragarea, MotionEvent.ACTION_MOVE, x, y);
        touch(page.dragarea, MotionEvent.ACTION_UP, x, y);
    }

    /** Taps option j of question i (the i-th LinearLayout of options). */
    static void choose(LinearLayout questions, int i, int j) throws Exception {
        for (int k = 0; k < questions.getChildCount(); k++)
            if (questions.getChildAt(k) instanceof LinearLayout && i-- == 0) tap(((ViewGroup) questions.getChildAt(k)).getChildAt(j));
    }

    @Test
    public void type6PicturesMatchedByDraggingWords() throws Exception {
        exerType6 page = open(0, R.id.id_exertype6);
        drag(page, "cat", page.stuanswers.get(0));
        drag(page, "dog", page.stuanswers.get(1));
        ok();
        assertEquals("cat^dog", page.currfetdata.useranswer);
        assertEquals(5, page.currfetdata.score5);
        assertEquals(1, mark());

        page = open(0, R.id.id_exertype6);
        drag(page, "dog", page.stuanswers.get(0));
        drag(page, "cat", page.stuanswers.get(1));
        ok();
        assertEquals(0, page.currfetdata.score5);
        assertEquals(0, mark());
        page.btNxt.performClick(); // on to the type-7 item
        AppRun.waitFor(() -> activity.hostFragment instanceof exerType7);
        assertTrue(activity.hostFragment instanceof exerType7);
    }

    @Test
    public void type7SingleBlankTypedOnTheKeypad() throws Exception {
        exerType7 page = open(1, R.id.id_exertype7);
        assertEquals(View.VISIBLE, page.audioIcon.getVisibility());
        type("cat");
        ok();
        assertEquals(5, page.currentExer.score5);
        assertEquals("正确答案：cat", page.tipsText.getText().toString());
        assertEquals(1, mark());

        page = open(1, R.id.id_exertype7);
        type("ca");
        ok();
        assertEquals("ca", page.currentExer.useranswer);
        assertEquals(0, page.currentExer.score5);
        assertEquals(0, mark());
    }

    @Test
    public void type8RecordingIsScoredByTheStandInAndShowsShields() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;
            @Override
            public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
                for (int i = off; i + 1 < off + size; i += 2, t++) {
                    short s = (short) (10000 * Math.sin(t * 0.2));
                    buf[i] = (byte) s;
                    buf[i + 1] = (byte) (s >> 8);
                }
                return size;
            }
        });
        exerType8 page = open(2, R.id.id_exertype8);
        int before = AppRun.server.kept("audioscore").size();
        page.rootView.findViewById(R.id.rlRecord).performClick();
        assertEquals(1, page.recordState);
        Thread.sleep(1800);
        page.rootView.findViewById(R.id.rlRecord).performClick();
        AppRun.waitFor(() -> page.hasScored);
        JsonObject kept = AppRun.server.kept("audioscore").get(before);
        assertEquals("Good morning, Miss Li.", kept.get("text").getAsString());
        int stars = kept.get("stars").getAsInt();
        assertTrue(stars >= 3);
        assertEquals(stars, page.currentExer.score5);
        assertEquals("得分：" + kept.get("score").getAsString(), page.scoreText.getText().toString());
        assertEquals(View.VISIBLE, page.shieldLayout.getVisibility());
        assertEquals(R.drawable.ic_shield_full_d, shadowOf(page.shield3.getDrawable()).getCreatedFromResId());
        assertEquals(1, mark());
        page.nextButton.performClick(); // reports the item, opens the type-9 item
        AppRun.waitFor(() -> activity.hostFragment instanceof exerType9);
        assertTrue(page.currentExer.submited);
    }

    @Test
    public void type8DeniedMicrophoneLeavesThePageUsable() throws Exception {
        exerType8 page = open(2, R.id.id_exertype8);
        page.rootView.findViewById(R.id.rlRecord).performClick();
        activity.onRequestPermissionsResult(9, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        assertEquals("没有录音权限，无法录音。", ShadowToast.getTextOfLatestToast());
        page.audioButton.performClick();
        assertEquals(3, page.recordState); // the model audio plays again
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.rootView.findViewById(R.id.rlRecord).performClick();
        assertEquals(1, page.recordState);
        page.recorder.release();
        Thread.sleep(300); // the shared recorder's thread ends before another test prepares it
    }

    @Test
    public void type9BlanksFilledOneByOneAndKeyShownWithSlashes() throws Exception {
        exerType9 page = open(3, R.id.id_exertype9);
        String[] words = {"red", "blue", "cat"};
        for (int i = 0; i < 3; i++) {
            page.blanks.get(i).textView.performClick();
            type(words[i]);
        }
        ok();
        assertEquals("red^blue^cat", page.exerData.useranswer);
        assertEquals(5, page.exerData.score5);
        assertEquals("正确答案：red/blue/cat", page.tipsView.getText().toString());
        assertEquals(1, mark());

        page = open(3, R.id.id_exertype9);
        type("red");
        ok();
        assertEquals(1, page.exerData.score5);
        assertEquals(0, mark());
    }

    @Test
    public void type15ReadingGradedAndRevisitKeepsItsScore() throws Exception {
        exerType15 page = open(4, R.id.id_exertype15);
        choose(page.questionsLayout, 0, 0);
        choose(page.questionsLayout, 1, 1);
        ok();
        assertEquals(0, page.currentExer.score5);
        assertEquals(0, mark());

        page = open(4, R.id.id_exertype15);
        choose(page.questionsLayout, 0, 1);
        choose(page.questionsLayout, 1, 0);
        page.nextButton.performClick();
        AppRun.waitFor(() -> activity.hostFragment instanceof exerType16);
        ExerData item = page.currentExer;
        assertEquals(5, item.score5);
        ((exerType16) activity.hostFragment).prevButton.performClick();
        AppRun.waitFor(() -> activity.hostFragment instanceof exerType15);
        assertEquals(1, mark());
        ((exerType15) activity.hostFragment).nextButton.performClick();
        assertEquals("1^0", item.useranswer);
        assertEquals(5, item.score5);
    }

    @Test
    public void type16ClozeGradedPerBlank() throws Exception {
        exerType16 page = open(5, R.id.id_exertype16);
        assertEquals("结束", page.nextButton.getText().toString());
        choose(page.questionLayout, 0, 0);
        choose(page.questionLayout, 1, 1);
        ok();
        assertEquals("0^1", page.currentExer.useranswer);
        assertEquals(5, page.currentExer.score5);
        assertEquals(1, mark());

        page = open(5, R.id.id_exertype16);
        choose(page.questionLayout, 0, 2);
        ok();
        assertEquals("2^-1", page.currentExer.useranswer);
        assertEquals(0, page.currentExer.score5);
        assertEquals(0, mark());
    }
}
