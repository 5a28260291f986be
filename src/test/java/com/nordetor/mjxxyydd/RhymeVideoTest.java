/*
 * Robolectric tests of the word-video, rhyme and song columns and their full-screen players. setUp
 * makes every MediaPlayer report a 10 s medium, feeds the microphone a tone, grants recording and
 * dismisses the purchase dialog the start shows. Tests reach a screen through AppRun's tile and
 * list taps, then call prepared so the player's OnPreparedListener runs as if the medium had
 * loaded. openRhyme and songMainPlaysAndRecordsALine depend on the unit lists the server sends.
 * Recording tests check the shown score against the audioscore requests the server keeps.
 */
package com.nordetor.mjxxyydd;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;


import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.columns.quanovia.FilmPlayPortrait;
import com.nordetor.mjxxyydd.columns.rhyme.rhymeMain;
import com.nordetor.mjxxyydd.columns.song.songMain;
import com.nordetor.mjxxyydd.columns.video.FilmPlayOnActivity;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.utilitis.CustomVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Word videos, rhymes, songs and the full-screen players, with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RhymeVideoTest {
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Every player prepares as a 10 s medium; the microphone hears a loud tone.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        AppRun.hearTone();
        // Granted up front so the record buttons can start recording without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = AppRun.start(1);
        // AppRun.start(1) opens with the purchase dialog; it is dismissed so it does not cover the
        // taps.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /** Tells the video view its medium is prepared, as the player would. */
    static void prepared(CustomVideoView v) throws Exception {
        MediaPlayer mp = new MediaPlayer();
        // The data source is the view's own path, so the MediaInfo provider answers for that path
        // and prepare() succeeds.
        mp.setDataSource(v.videoPath);
        mp.prepare();
        // Calls the listener the view registered with the prepared player, which runs the app's
        // post-preparation code (duration, seeking, starting).
        shadowOf(v).getOnPreparedListener().onPrepared(mp);
    }

    rhymeMain openRhyme() throws Exception {
        return openRhyme(0);
    }

    /** Opens the first rhyme (the only one free without activation) of that unit of 经典童谣. */
    rhymeMain openRhyme(int unit) throws Exception {
        // The unit list must hold exactly three units for the index passed in to be valid.
        AppRun.tile(activity, "经典童谣");
        ListView units = AppRun.list(activity, R.id.lvUnitlist);
        assertEquals(3, units.getAdapter().getCount());
        AppRun.tap(units, unit);
        AppRun.tap(AppRun.list(activity, R.id.lvSectionlist), 0);
        // Waits for the track list, which means the rhyme fragment has loaded its lines and set up
        // its video view.
        AppRun.list(activity, R.id.lvTracklist);
        rhymeMain rhyme = (rhymeMain) activity.hostFragment;
        prepared(rhyme.videoView);
        return rhyme;
    }

    @Test
    public void wordVideoUnitOpensTheWordsPlayer() throws Exception {
        AppRun.tile(activity, "单词视频");
        AppRun.tap(AppRun.list(activity, R.id.lvUnitlist), 0);
        ListView words = AppRun.list(activity, R.id.lvWords);
        assertEquals(3, words.getAdapter().getCount());
        assertTrue(AppRun.screen(activity).contains("[ˈæpl] n. 苹果"));
        // A word without a picture shows none, also in a row that showed another word's.
        View row = words.getAdapter().getView(0, null, words);
        // Row 0 shows an image once its load completes.
        AppRun.waitFor(() -> ((ImageView) row.findViewById(R.id.ivWord)).getDrawable() != null);
        // Row 0's view is reused for word 2, which has no picture; the assert checks the old image
        // is cleared rather than left over.
        assertEquals(null, ((ImageView) words.getAdapter().getView(2, row, words).findViewById(R.id.ivWord)).getDrawable());
        AppRun.tap(words, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilmPlayPortrait.class.getName(), intent.getComponent().getClassName());
        FilmPlayPortrait player = Robolectric.buildActivity(FilmPlayPortrait.class, intent).setup().get();
        assertEquals("apple", ((TextView) player.findViewById(R.id.tvFilmTitle)).getText().toString());
        // The word video path carries the unit id as a query parameter.
        assertTrue(shadowOf(player.videoView).getVideoPath().endsWith("/media/book1/wordvideo/apple.mp4?unit=101"));
        prepared(player.videoView);
        // Completion is sent with a null player, and the portrait player finishes on it.
        shadowOf(player.videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void lockedWordVideoUnitOffersPurchase() throws Exception {
        AppRun.tile(activity, "单词视频");
        AppRun.tap(AppRun.list(activity, R.id.lvUnitlist), 1);
        // The locked unit keeps the navigation on the units screen and shows the purchase dialog
        // instead.
        assertEquals("QuanoviaUnit", activity.hostFragment.currentPath);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void rhymeLyricFollowsThePositionAndALineIsScored() throws Exception {
        rhymeMain rhyme = openRhyme();
        // The rhyme path carries the book id 137 as a query parameter.
        assertTrue(rhyme.videoView.videoPath.endsWith("/media/book137/twinkle.mp4?book=137"));
        assertEquals(3, rhyme.itemCount);
        // With three lines, a position of 5000 ms falls in the second line, so the current index
        // becomes 1 and the list highlights the same row.
        rhyme.videoView.seekTo(5000);
        AppRun.waitFor(() -> rhyme.currentIndex == 1);
        assertEquals(1, rhyme.adapter.selectedIndex);
        // Follow-read: record the current line and get the stand-in's score.
        rhyme.recordButton.performClick();
        activity.findViewById(R.id.llRecord).performClick();
        assertEquals("点击停止", rhyme.recordLabel.getText().toString());
        // Real time passes between start and stop so the tone is captured before the score request
        // goes out.
        Thread.sleep(1500);
        activity.findViewById(R.id.llRecord).performClick();
        AppRun.waitFor(() -> rhyme.scoreView.getText().toString().startsWith("得分："));
        String score = AppRun.server.kept("audioscore").stream().filter(k -> k.get("text").getAsString().equals("How I wonder what you are"))
                .reduce((first, last) -> last).get().get("score").getAsString();
        assertTrue(Double.parseDouble(score) > 0);
        assertTrue(rhyme.scoreView.getText().toString().startsWith("得分：" + score));
    }

    @Test
    public void audioOnlyRhymeSwitchesItsPictures() throws Exception {
        rhymeMain rhyme = openRhyme(1);
        // An .mp3 source means there is no picture, so the image switcher is shown with the first
        // singing picture.
        assertTrue(rhyme.videoView.videoPath.endsWith("/media/book137/farm.mp3?book=137"));
        assertEquals(View.VISIBLE, rhyme.imageSwitcher.getVisibility());
        assertEquals(R.drawable.pic_singing_1, shadowOf(rhyme.imageSwitcher.getDrawable()).getCreatedFromResId());
        // 5.5 s on, the picture fades out and the next one fades in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(R.drawable.pic_singing_2, shadowOf(rhyme.imageSwitcher.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void settingsChangeTheTextMode() throws Exception {
        rhymeMain rhyme = openRhyme();
        activity.findViewById(R.id.btSettings).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.rgText)).check(R.id.rbEn);
        dialog.findViewById(R.id.btOK).performClick();
        // Choosing English sets mode 1, and the list rows hide their Chinese line.
        assertEquals(1, rhyme.showTextMode);
        View row = rhyme.adapter.getView(0, null, rhyme.listView);
        assertEquals(View.GONE, row.findViewById(R.id.tvcn).getVisibility());
        // The mode is also stored in the app's shared preferences under VideoShowTextMode, so it
        // persists past this screen.
        assertEquals(1, activity.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).getInt("VideoShowTextMode", 0));
    }

    @Test
    public void fullScreenReturnsToTheSamePosition() throws Exception {
        rhymeMain rhyme = openRhyme();
        rhyme.videoView.seekTo(3000);
        activity.findViewById(R.id.btFullScreen).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The full-screen player gets the current position in the "time" extra.
        assertEquals(3000, intent.getIntExtra("time", 0));
        FilmPlayOnActivity full = Robolectric.buildActivity(FilmPlayOnActivity.class, intent).setup().get();
        prepared(full.videoView);
        // Once prepared, the full-screen player seeks to the passed time (3000 ms).
        assertEquals(3000, full.videoView.getCurrentPosition());
        full.videoView.seekTo(6000);
        full.finish();
        // The full-screen player returns its position as the result code (6000 here), not as an
        // extra.
        assertEquals(6000, shadowOf(full).getResultCode());
        // Hands the result back to the main activity as if the player had returned, and the idle
        // lets the resume code run.
        shadowOf(activity).receiveResult(intent, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6000, rhyme.videoView.getCurrentPosition());
        assertEquals(1, rhyme.currentIndex);
    }

    @Test
    public void songMainPlaysAndRecordsALine() throws Exception {
        // Unit 101 and its free count as the stand-in's allunit sends them (loaded by the word-video units
        // screen), opened as its song list (id_songlist, not in the tree) would: the player loads the song itself.
        AppRun.tile(activity, "单词视频");
        // Waiting for the unit list makes sure the server's allunit reply is loaded, so
        // findUnitByID(101) finds the unit.
        AppRun.list(activity, R.id.lvUnitlist);
        BookInfo.UnitInfo unit = MainApp.bookInfo.findUnitByID(101);
        // StudyingIndex -1 with an empty song list makes the player fetch and choose the song
        // itself.
        unit.StudyingIndex = -1;
        unit.m_songlist = new ArrayList<>();
        MainApp.bookInfo.m_CurrentUnit = unit;
        activity.navController.navigate(R.id.id_songmain);
        ListView lines = AppRun.list(activity, R.id.lvTracklist);
        songMain song = (songMain) activity.hostFragment;
        assertTrue(song.videoView.videoPath.endsWith("/media/book1/video/hello.mp4?book=1"));
        assertEquals(1, unit.m_songlist.get(0).get("UserType")); // a free use of the stand-in's trial count
        prepared(song.videoView);
        // The pronunciation button switches the screen into follow-read mode before a line is
        // chosen and recorded.
        song.pronunButton.performClick();
        AppRun.tap(lines, 2);
        // Tapping row 2 selects the third line directly, without seeking.
        assertEquals(2, song.currentIndex);
        activity.findViewById(R.id.llRecord).performClick();
        Thread.sleep(1500);
        activity.findViewById(R.id.llRecord).performClick();
        AppRun.waitFor(() -> song.scoreText.getText().toString().startsWith("得分："));
        assertTrue(AppRun.screen(activity).contains("Goodbye, goodbye, see you soon."));
    }
}
