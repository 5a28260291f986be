/*
 * Tests the word games reached from the home tile 单词游戏: the link game, the crossword and the
 * locked content behind them. units starts the app, opens the game column, waits for the game
 * parameters and opens one mode's unit grid; open then enters the first unit. Touches carry
 * SystemClock timestamps, and idle advances the main looper clock, which drives the games' delayed
 * steps such as turning a wrong pair back.
 */
package com.nordetor.mjxxyydd;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.columns.games.gameCross;
import com.nordetor.mjxxyydd.columns.games.gameLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    /**
     * Assigned by units, which every test calls first.
     */
    MainActivity a;

    /** From home's tile to the unit grid of a game mode (the link or crossword tile). */
    GridView units(int modeTile) throws Exception {
        a = AppRun.start(1);
        // Closes the dialog that is up after start, so later dialog checks see only new ones.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Every touchable in llTiles is cast to Button, and each one labelled 单词游戏 is clicked.
        for (View b : a.findViewById(R.id.llTiles).getTouchables())
            if (((Button) b).getText().toString().equals("单词游戏")) b.performClick();
        // The mode tiles are used only after the book's game parameters have arrived.
        AppRun.waitFor(() -> MainApp.bookInfo.m_hasGamePara);
        a.findViewById(modeTile).performClick();
        AppRun.waitFor(() -> "GameUnit".equals(a.hostFragment.currentPath) && a.hostFragment.popup == null);
        return a.findViewById(R.id.gvGameUnit);
    }

    void open(GridView grid, String path) throws Exception {
        // Lets pending main-looper work run before and after the click.
        idle(100);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppRun.waitFor(() -> path.equals(a.hostFragment.currentPath) && a.hostFragment.popup == null);
        idle(100);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(View v, int action, float x, float y) {
        // Event times come from SystemClock, which Robolectric advances along with the looper, so
        // the gaps made by idle show in the events.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
    }

    static int[] centre(View v) {
        int[] p = new int[2];
        v.getLocationOnScreen(p);
        return new int[]{p[0] + v.getWidth() / 2, p[1] + v.getHeight() / 2};
    }

    @Test
    public void linkGameMatchesAllPairsAndUnitListShowsResult() throws Exception {
        GridView grid = units(R.id.llLinkLink);
        assertTrue(AppRun.screen(a).containsAll(List.of("Unit 1", "--", "已连过0关")));
        open(grid, "GameLink");
        gameLink link = (gameLink) a.hostFragment;
        // Three words, each on a primary tile and a second tile.
        assertEquals(6, link.tiles.size());
        gameLink.Tile[] first = new gameLink.Tile[3];
        gameLink.Tile[] second = new gameLink.Tile[3];
        String[] words = {"hello", "name", "yes"};
        // Sorts the tiles by word: primary tiles go into first and the others into second, at the
        // word's index.
        for (gameLink.Tile t : link.tiles)
            for (int i = 0; i < 3; i++)
                if (t.label.equals(words[i])) {
                    if (t.primary) first[i] = t; else second[i] = t;
                }
        // A wrong pair: two words. It counts as an answer and turns both tiles back after 500 ms.
        tap(first[0].view);
        tap(first[1].view);
        // The wrong pair counts as one answer with none right.
        assertEquals("正确率  0.00%", link.rateView.getText().toString());
        // One second outlasts the 500 ms turn-back before the right pairs are tapped.
        idle(1000);
        for (int i = 0; i < 3; i++) {
            tap(first[i].view);
            tap(second[i].view);
            idle(1000);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = AppRun.texts(dialog.getWindow().getDecorView());
        // Three right pairs out of four answers give 75.00%.
        assertTrue(texts.contains("正确率  75.00%"));
        String time = link.timesView.getText().toString();
        // The time reads minutes, seconds and milliseconds, under ten seconds here, and the finish
        // dialog shows the same text.
        assertTrue(time, time.matches("用时  0:0\\d\\.\\d{3}") && texts.contains(time));
        // substring(6) drops the label, its two spaces and "0:", so "用时  0:03.456" gives 3.456,
        // which rounds to 3.
        long seconds = Math.round(Double.parseDouble(time.substring(6)));

        dialog.findViewById(R.id.btBack).performClick();
        AppRun.waitFor(() -> "GameUnit".equals(a.hostFragment.currentPath) && a.hostFragment.popup == null);
        idle(100);
        GridView again = a.findViewById(R.id.gvGameUnit);
        List<String> unit = AppRun.texts(again.getChildAt(0));
        // The unit cell now shows the rate as a whole percent and the time in the form 0'3".
        assertEquals(List.of("Unit 1", "75%", "0'" + seconds + "\""), unit);
    }

    @Test
    public void crosswordPlacesLettersAndTipsGoBack() throws Exception {
        GridView grid = units(R.id.llCrossWord);
        open(grid, "GameCross");
        gameCross cross = (gameCross) a.hostFragment;
        // hello across, yes down through its e: 7 cells, 70 % of them (4) shown.
        assertEquals(7, cross.cells.size());
        // Three tiles to place, one for each of the 7 − 4 hidden cells.
        assertEquals(3, cross.answerViews.size());
        View drag = a.findViewById(R.id.rlDrag);
        boolean firstDrop = true;
        for (TextView cell : cross.cells) {
            gameCross.CellTag tag = (gameCross.CellTag) cell.getTag();
            // Only cells in state 1, the ones left empty, are filled.
            if (tag.state != 1) continue;
            TextView tile = null;
            for (TextView t : cross.answerViews)
                if (t.getVisibility() == View.VISIBLE && t.getText().toString().equals(tag.text)) tile = t;
            int[] from = centre(tile), to = centre(cell);
            touch(drag, MotionEvent.ACTION_DOWN, from[0], from[1]);
            touch(drag, MotionEvent.ACTION_MOVE, to[0], to[1]);
            touch(drag, MotionEvent.ACTION_UP, to[0], to[1]);
            // A right drop sets the cell to state 3 and hides the tile.
            assertEquals(3, tag.state);
            assertEquals(View.INVISIBLE, tile.getVisibility());
            if (firstDrop) {
                firstDrop = false;
                assertEquals("正确率  100.00%", cross.rateView.getText().toString());
                // The tips dialog lists each word with its meaning, and its back button closes it.
                a.findViewById(R.id.btTips).performClick();
                Dialog tips = ShadowDialog.getLatestDialog();
                assertTrue(AppRun.texts(tips.getWindow().getDecorView()).containsAll(List.of("hello  你好", "yes  是的")));
                tips.findViewById(R.id.btBack).performClick();
                assertFalse(tips.isShowing());
            }
            // Half a second passes between drops; after the last one, the finish dialog is the
            // latest.
            idle(500);
        }
        Dialog finish = ShadowDialog.getLatestDialog();
        assertTrue(finish.isShowing());
        assertTrue(AppRun.texts(finish.getWindow().getDecorView()).contains("正确率  100.00%"));
    }

    @Test
    public void continuousModeAndLockedUnitNeedTheBook() throws Exception {
        GridView grid = units(R.id.llLinkLink);
        Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Continuous mode opens a new purchase dialog rather than a game.
        a.findViewById(R.id.llContinue).performClick();
        Dialog purchase = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, purchase);
        assertTrue(purchase.isShowing());
        purchase.dismiss();
        idle(100);
        // The second unit is locked too: it opens another new dialog, and the grid stays.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertNotSame(purchase, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("GameUnit", a.hostFragment.currentPath);
    }
}
