/*
 * Robolectric tests of the spoken lessons, video search, favourites and the unit video player.
 * setUp prepares 10 s media and a microphone tone, grants recording and dismisses the start's
 * purchase dialog. search, openUnitVideo and eachFoundOffersPurchase are shared steps. search
 * waits until a reply has landed in the current unit's video list. openUnitVideo prepares unit 101
 * the way its video list would, and eachFoundOffersPurchase checks that each listed result is
 * locked. Locked items show the purchase dialog and keep the current screen.
 */
package com.nordetor.mjxxyydd;

import android.Manifest;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.columns.spoken.spokenMain;
import com.nordetor.mjxxyydd.columns.video.videoMain;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.DataSave;
import com.nordetor.mjxxyydd.utilitis.CustomVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Spoken lessons, video search, favourites and the video player, with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SpokenVideoTest {
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        AppRun.hearTone();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = AppRun.start(1);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    void search(String text) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.edInput)).setText(text);
        activity.findViewById(R.id.btQuery).performClick();
        // Done once no popup is left and the video list exists, and it either has entries or the
        // no-result tip is visible; an empty list alone may mean the reply has not arrived.
        AppRun.waitFor(() -> activity.hostFragment.popup == null && MainApp.bookInfo.m_CurrentUnit.m_videolist != null
                && (MainApp.bookInfo.m_CurrentUnit.m_videolist.size() > 0 || activity.findViewById(R.id.tvTips).getVisibility() == View.VISIBLE));
    }

    /**
     * Opens the player on unit 101 as its video list (id_videolist, not in the tree) would: the unit and its
     * free count come from the stand-in's allunit (loaded by the word-video units screen), the player loads
     * the unit's video itself (StudyingIndex -1) and is told its medium is prepared.
     */
    videoMain openUnitVideo() throws Exception {
        AppRun.tile(activity, "单词视频");
        AppRun.list(activity, R.id.lvUnitlist);
        BookInfo.UnitInfo unit = MainApp.bookInfo.findUnitByID(101);
        // clearData empties what an earlier visit loaded, so the player requests the unit's videos
        // again.
        unit.clearData();
        unit.StudyingIndex = -1;
        MainApp.bookInfo.m_CurrentUnit = unit;
        activity.navController.navigate(R.id.id_videomain);
        AppRun.list(activity, R.id.lvTracklist);
        videoMain video = (videoMain) activity.hostFragment;
        assertTrue(video.videoView.videoPath.contains("/media/book1/video/hello.mp4"));
        // UserType 1 on the first video marks it as a free use from the unit's trial count, which
        // is why it plays without purchase.
        assertEquals(1, unit.m_videolist.get(0).get("UserType")); // a free use of the stand-in's trial count
        RhymeVideoTest.prepared(video.videoView);
        return video;
    }

    /** Taps each listed result: the search unit has no free uses, so every one offers the purchase. */
    void eachFoundOffersPurchase(ListView found) {
        // Each tap must show the dialog; it is dismissed before the next row so the latest dialog
        // belongs to that row.
        for (int i = 0; i < found.getAdapter().getCount(); i++) {
            AppRun.tap(found, i);
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            assertEquals("FindVideo", activity.hostFragment.currentPath);
        }
    }

    @Test
    public void spokenLessonPlaysAfterDownloadAndNextRefusesTheLockedOne() throws Exception {
        AppRun.tile(activity, "口语指导");
        // The first tap picks the unit and the second picks its first lesson, both in a list with
        // the same id.
        AppRun.tap(AppRun.list(activity, R.id.lvUnitlist), 0);
        AppRun.tap(AppRun.list(activity, R.id.lvUnitlist), 0);
        AppRun.waitFor(() -> ((spokenMain) activity.hostFragment).videoView.videoPath != null);
        String path = ((spokenMain) activity.hostFragment).videoView.videoPath;
        // The lesson plays from a downloaded local file under book1/spoken, and the file is
        // non-empty.
        assertTrue(path.endsWith("/book1/spoken/lesson1.mp4") && new File(path).length() > 0);
        // A touch on the playing video pauses it, another resumes it.
        CustomVideoView video = ((spokenMain) activity.hostFragment).videoView;
        assertTrue(video.isPlaying());
        // The same ACTION_DOWN event toggles playback: the first pauses, the second resumes.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(video.isPlaying());
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(video.isPlaying());
        Object first = activity.hostFragment;
        activity.findViewById(R.id.btNxt).performClick();
        // Next replaces the host fragment, so the wait compares against the first fragment before
        // reading the new path.
        AppRun.waitFor(() -> activity.hostFragment != first && ((spokenMain) activity.hostFragment).videoView.videoPath != null);
        assertTrue(((spokenMain) activity.hostFragment).videoView.videoPath.endsWith("/lesson2.mp4"));
        assertTrue(AppRun.screen(activity).contains("How are you?"));
        activity.findViewById(R.id.btNxt).performClick();
        // The third lesson is locked, so Next shows the refusal toast and spoken_spokenindex stays
        // 1 (the second lesson, counted from 0).
        assertEquals("无法读取后一课信息，请检查您是否已购买本书。", ShadowToast.getTextOfLatestToast());
        assertEquals(1, DataSave.spoken_spokenindex);
        // The lesson menu refuses it too.
        activity.findViewById(R.id.ivMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item id 3 is run through its listener directly; it is refused like Next and the
        // index stays 1.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(3));
        assertEquals(1, DataSave.spoken_spokenindex);
        assertEquals("无法读取该课信息，请检查您是否已购买本书。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void foundVideosAreListedLockedAndComeBackFromPreferences() throws Exception {
        AppRun.tile(activity, "视频搜索");
        search("song");
        ListView found = AppRun.list(activity, R.id.lvSectionlist);
        assertEquals(2, found.getAdapter().getCount());
        // The query "song" matches exactly these two titles.
        assertTrue(AppRun.screen(activity).containsAll(java.util.List.of("Hello Song", "The Colour Song")));
        eachFoundOffersPurchase(found);
        // Leaving and reopening the column checks that the query is restored from preferences and
        // its results reload.
        activity.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idle();
        // The search comes back from preferences, still locked.
        AppRun.tile(activity, "视频搜索");
        assertEquals("song", ((EditText) activity.findViewById(R.id.edInput)).getText().toString());
        found = AppRun.list(activity, R.id.lvSectionlist);
        assertEquals(2, found.getAdapter().getCount());
        eachFoundOffersPurchase(found);
    }

    @Test
    public void unitVideoSentenceIsChosenAndScored() throws Exception {
        videoMain video = openUnitVideo();
        // The unit video has three sentences, and tapping row 1 makes the second one current.
        assertEquals(3, video.sentenceCount);
        AppRun.tap(AppRun.list(activity, R.id.lvTracklist), 1);
        AppRun.waitFor(() -> video.currentIndex == 1);
        assertEquals(1, video.currentIndex);
        video.pronunButton.performClick();
        activity.findViewById(R.id.llRecord).performClick();
        assertEquals("点击停止", video.recordText.getText().toString());
        Thread.sleep(1500);
        activity.findViewById(R.id.llRecord).performClick();
        AppRun.waitFor(() -> video.scoreText.getText().toString().startsWith("得分："));
        // Passes only if a kept audioscore request for this sentence has the score the screen
        // shows.
        assertTrue(AppRun.server.kept("audioscore").stream().anyMatch(k -> k.get("text").getAsString().equals("I am fine thank you")
                && video.scoreText.getText().toString().startsWith("得分：" + k.get("score").getAsString())));
    }

    @Test
    public void favouriteShowsLockedInTheFavouritesList() throws Exception {
        openUnitVideo();
        activity.findViewById(R.id.btAddsong).performClick();
        AppRun.waitFor(() -> "收藏成功。".equals(ShadowToast.getTextOfLatestToast()));
        // Adding a favourite sets the refresh flag, so the favourites list reloads when it is next
        // opened.
        assertTrue(MainApp.bookInfo.m_videobookrefresh);
        // Back leaves the player, and navigate-up leaves the units screen, so the home tiles are
        // reachable again.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idle();
        AppRun.tile(activity, "我的收藏");
        ListView favourites = AppRun.list(activity, R.id.lvSectionlist);
        assertEquals(1, favourites.getAdapter().getCount());
        assertTrue(AppRun.screen(activity).contains("Hello Song"));
        // The favourites list has no free uses: the video offers the purchase.
        AppRun.tap(favourites, 0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("FavoriteList", activity.hostFragment.currentPath);
    }

    @Test
    public void emptySearchSendsNothingAndNoMatchShowsOnlyTheTip() throws Exception {
        AppRun.tile(activity, "视频搜索");
        // An empty query sends nothing: the clear button stays hidden and the video list stays
        // null.
        activity.findViewById(R.id.btQuery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.btClear).getVisibility());
        assertEquals(null, MainApp.bookInfo.m_CurrentUnit.m_videolist);
        search("Talk");
        assertEquals(1, AppRun.list(activity, R.id.lvSectionlist).getAdapter().getCount());
        // A query with no match shows the tip, empties the list and drops the previous "Talk"
        // result.
        search("giraffe");
        assertTrue(AppRun.screen(activity).contains("没有找到相关的歌曲或视频。"));
        assertEquals(0, ((ListView) activity.findViewById(R.id.lvSectionlist)).getAdapter().getCount());
        assertFalse(AppRun.screen(activity).contains("Animal Talk"));
    }
}
