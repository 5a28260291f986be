/*
 * Tests the 干货课堂 lessons: the unit and lesson lists, and an audio lesson whose slides change and
 * whose exercises pop up at set times. It also covers the round trip to FullScreenClass that hands
 * back the play position, a lesson given an empty slide reply, a locked lesson and a video
 * lesson's step buttons. setUp gives every media source a 20 s duration and starts the app; play
 * then advances the main looper clock, which moves ShadowMediaPlayer's playback position. openUnit
 * and openAudioLesson navigate and wait until the fields the tests read are loaded.
 */
package com.nordetor.mjxxyydd;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nordetor.mjxxyydd.columns.ganhuo.FullScreenClass;
import com.nordetor.mjxxyydd.columns.ganhuo.classList;
import com.nordetor.mjxxyydd.columns.ganhuo.classMain;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GanhuoTest {
    /**
     * Set in setUp before every test.
     */
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Every source (lesson audio, exercise audio, feedback sounds) plays 20 s.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        activity = AppRun.start(1);
        // The dialog that is up after start is closed, so later dialog checks see only new ones.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    static void play(long ms) {
        // ShadowMediaPlayer playback follows this clock, so play(1000) moves a lesson one second
        // forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static View find(View v, String text) {
        // Searches depth first by exact text and returns null when nothing matches, so callers
        // then fail on null.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static void tapItem(AdapterView<?> list, int position) {
        // A row built by getView with no convertView is passed as the clicked view, with the
        // position as its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Home → 干货课堂 → unit 101 → the lesson list. */
    classList openUnit() throws Exception {
        // Finds any view labelled 干货课堂 in the window, not only buttons.
        find(activity.getWindow().getDecorView(), "干货课堂").performClick();
        AppRun.waitFor(() -> "ClassUnit".equals(activity.hostFragment.currentPath)
                && ((AdapterView<?>) activity.findViewById(R.id.gvUnitlist)).getAdapter() != null);
        // Unit 101 is the first grid item.
        tapItem(activity.findViewById(R.id.gvUnitlist), 0);
        AppRun.waitFor(() -> "ClassList".equals(activity.hostFragment.currentPath)
                && ((ListView) activity.findViewById(R.id.lvSectionlist)).getAdapter() != null);
        return (classList) activity.hostFragment;
    }

    /** ... → the audio lesson (two slides, exercises at 2 s and 5 s), with its data loaded. */
    classMain openAudioLesson() throws Exception {
        openUnit();
        // Row 1 is the audio lesson; row 0 is the video lesson used further down.
        tapItem(activity.findViewById(R.id.lvSectionlist), 1);
        // Both exercises and slides must be loaded, since the tests read them.
        AppRun.waitFor(() -> activity.hostFragment instanceof classMain
                && ((classMain) activity.hostFragment).exercises != null && ((classMain) activity.hostFragment).slides != null);
        return (classMain) activity.hostFragment;
    }

    static void touch(View v) {
        // Down and up share event time 0, a tap with no duration.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void lessonPlaysWithSlidesAndTimedExercises() throws Exception {
        classMain main = openAudioLesson();
        assertEquals("第2课 I am a student", ((TextView) activity.findViewById(R.id.tvSubBarTitle)).getText().toString());
        play(1000);
        // After one second the progress reads 0:01 plus a tenth, and the end time comes from the
        // 20 s duration.
        assertTrue(main.tvProgress.getText().toString(), main.tvProgress.getText().toString().startsWith("0:01."));
        assertEquals("0:20.0", main.tvEnd.getText().toString());
        assertTrue(main.currentPhotoPath.endsWith("/book1/lesson/slide1.png"));

        play(1200); // the first exercise (qtype 1) at 2 s pauses the lesson
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        // The lesson audio is paused while the exercise is up.
        assertTrue(!main.audioPlayer.isPlaying());
        assertEquals("I _____ a student.", ((TextView) first.findViewById(R.id.tvQuestion)).getText().toString());
        LinearLayout items = first.findViewById(R.id.llItems);
        // A scroll that starts on "B." cancels its touch and picks nothing.
        items.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        items.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        // The cancelled touch leaves B on its unpicked background.
        assertEquals(R.drawable.gradual_blue, shadowOf(items.getChildAt(1).getBackground()).getCreatedFromResId());
        touch(items.getChildAt(0)); // "A. am" is right
        // A real tap marks A as picked.
        assertEquals(R.drawable.gradual_lblue, shadowOf(items.getChildAt(0).getBackground()).getCreatedFromResId());
        // Closing the exercise resumes playback within 10 ms.
        first.findViewById(R.id.btBack).performClick();
        play(10);
        assertTrue(main.audioPlayer.isPlaying());

        play(1500); // past 3 s: the second slide
        assertTrue(main.currentPhotoPath.endsWith("/book1/lesson/slide2.png"));
        // The slide image loads in the background, so the test waits for its drawable.
        AppRun.waitFor(() -> main.ivSlide.getDrawable() != null);
        assertEquals(View.VISIBLE, main.ivSlide.getVisibility());
        assertTrue(main.ivSlide.getDrawable() != null);
        play(2000); // past 5 s: the second exercise (qtype 4)
        Dialog second = ShadowDialog.getLatestDialog();
        // A new dialog, not the first one shown again.
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        assertEquals("听语音，选答案。", ((TextView) second.findViewById(R.id.tvExerciseInfo)).getText().toString());
        assertEquals("What colour is it?", ((TextView) second.findViewById(R.id.tvQuestion)).getText().toString());
    }

    @Test
    public void fullScreenReturnsThePositionByItsButtonAndByBack() throws Exception {
        classMain main = openAudioLesson();
        play(1000);
        // The slide must be cached as a file in lessonDir before full screen opens.
        AppRun.waitFor(() -> new File(main.lessonDir + "slide1.png").exists());
        ShadowActivity shadow = shadowOf(activity);
        // Round 0 leaves through the full-screen button and round 1 through back; both must hand
        // back the position.
        for (int round = 0; round < 2; round++) {
            main.tvFullScreen.performClick();
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            assertEquals(FullScreenClass.class.getName(), started.intent.getComponent().getClassName());
            // The full-screen activity is built from the exact intent classMain started.
            FullScreenClass full = Robolectric.buildActivity(FullScreenClass.class, started.intent).setup().get();
            play(300);
            // the slide classMain cached, found in the same lesson folder
            assertTrue(full.currentPhotoPath.startsWith(main.lessonDir));
            assertTrue(new File(full.currentPhotoPath).exists());
            assertTrue(full.slideImage.getDrawable() != null);
            int position = full.audioPlayer.getCurrentPosition();
            // The position is past the second the lesson had already played.
            assertTrue(position > 1000);
            if (round == 0)
                full.findViewById(R.id.tvFullScreen).performClick();
            else
                full.onBackPressed();
            assertTrue(full.isFinishing());
            // The play position in milliseconds travels as the result code.
            assertEquals(position, shadowOf(full).getResultCode());
            // Delivering the result makes classMain resume at that position.
            shadow.receiveResult(started.intent, shadowOf(full).getResultCode(), null);
            // classMain resumes the lesson at the returned position (not at 0)
            assertEquals(position, main.savedPosition);
            assertTrue(main.audioPlayer.isPlaying());
            // Progress shows seconds and tenths: a position of 1300 gives "0:01.3".
            assertEquals(String.format("0:%02d.%d", position / 1000, position / 100 % 10), main.tvProgress.getText().toString());
        }
    }

    @Test
    public void lessonWithAnEmptySlideReplyPlaysInBothViews() throws Exception {
        classMain main = openAudioLesson();
        // A data reply with an empty JSONArray and empty strings must not stop the lesson from
        // playing.
        main.onDataReceived(147, "", new JSONArray(), "", null);
        play(1000);
        assertTrue(main.tvProgress.getText().toString(), main.tvProgress.getText().toString().startsWith("0:01."));
        main.tvFullScreen.performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        FullScreenClass full = Robolectric.buildActivity(FullScreenClass.class, started).setup().get();
        play(300);
        assertTrue(full.audioPlayer.isPlaying());
        // With no slides, full screen plays the audio and shows no image.
        assertTrue(full.slideImage.getDrawable() == null);
    }

    @Test
    public void lockedLessonOpensPurchaseDialog() throws Exception {
        openUnit();
        ListView list = activity.findViewById(R.id.lvSectionlist);
        // Row 2 is locked, and its lock icon shows.
        View locked = list.getAdapter().getView(2, null, list);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.ivLock).getVisibility());
        list.performItemClick(locked, 2, 2);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The dialog text includes 课本未激活, and the lesson list stays open.
        assertTrue(AppRun.screen(activity).contains("课本未激活"));
        assertEquals("ClassList", activity.hostFragment.currentPath);
    }

    @Test
    public void videoLessonStreamsFromTheStandIn() throws Exception {
        openUnit();
        tapItem(activity.findViewById(R.id.lvSectionlist), 0);
        AppRun.waitFor(() -> activity.hostFragment instanceof classMain && ((classMain) activity.hostFragment).exercises != null);
        classMain main = (classMain) activity.hostFragment;
        // The video plays from the server's media path with a version query.
        assertEquals(AppRun.server.baseUrl() + "/media/book1/lesson/lesson1.wav?v=1", main.vvVideo.videoPath);
        assertEquals(2, main.exercises.size());
        assertEquals(View.VISIBLE, main.vvVideo.getVisibility());
        // Skipping ahead while the video still loads makes the first exercise the next one.
        activity.findViewById(R.id.ibtNext).performClick();
        assertEquals(0, main.exerIndex);
        // Stepping back from past both exercises, both answered, leaves none to come.
        RhymeVideoTest.prepared(main.vvVideo);
        main.vvVideo.seekTo(8000);
        // An exerIndex equal to the count means every exercise has passed.
        main.exerIndex = main.exercises.size();
        activity.findViewById(R.id.ibtPrevious).performClick();
        assertEquals(2, main.exerIndex);
        // Before the exercise reply has arrived, the buttons still step through the video.
        main.exercises = null;
        activity.findViewById(R.id.ibtNext).performClick();
        // With exercises null the press throws nothing, and the position stays at 8000.
        assertEquals(8000, main.vvVideo.getCurrentPosition());
    }
}
