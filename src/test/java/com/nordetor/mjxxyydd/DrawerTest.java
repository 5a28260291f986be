/*
 * Reaches the drawer's pages by firing menu items on the navigation view, then waits for
 * hostFragment's currentPath to name the page. Settings are checked to survive a restart. restart
 * replays one by building Advert from an intent, building the MainActivity that Advert starts, and
 * waiting for the book to load. Other tests read product info and its policy dialog, the contact
 * page and its service code, and the book chooser's success and failure paths.
 */
package com.nordetor.mjxxyydd;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.columns.selectBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's 系统设置, 产品信息, 联系我们 and 选择课本, reached as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * performIdentifierAction runs the item's handler as a tap would. The assert after the wait
     * gives a clear failure if the path never matched within waitFor's limit.
     */
    static void drawer(MainActivity a, int menuId, String path) throws Exception {
        a.navigationView.getMenu().performIdentifierAction(menuId, 0);
        AppRun.waitFor(() -> path.equals(a.hostFragment.currentPath));
        assertEquals(path, a.hostFragment.currentPath);
    }

    /** Follows a restart: Advert from the intent the app started, then the MainActivity it opens. */
    static MainActivity restart(Intent advert) throws Exception {
        // Only an Advert intent is accepted, whether it was built by the caller or started by the
        // app.
        assertEquals(Advert.class.getName(), advert.getComponent().getClassName());
        Robolectric.buildActivity(Advert.class, advert).setup();
        // Takes the intent Advert queued; it is null, and the next line fails, if Advert started
        // nothing.
        Intent main = shadowOf(MainApp.instance).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The MainActivity is built from Advert's own intent, so its extras reach it just as on a
        // device.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The restart counts as done only once the book's name has loaded again.
        AppRun.waitFor(() -> MainApp.bookInfo.m_BookName != null);
        return a;
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsChangedStaySetAfterRestart() throws Exception {
        MainActivity a = AppRun.start(1);
        drawer(a, R.id.menu_sysinfo, "SoundSetting");
        // After one click the switch is read back as unchecked after the restart, so it must have
        // started checked.
        a.findViewById(R.id.swSound).performClick();
        ((SeekBar) a.findViewById(R.id.sbInterval)).setProgress(3);
        ((SeekBar) a.findViewById(R.id.sbRepeat)).setProgress(2);
        // A repeat bar at progress 2 is shown as 3 repeats.
        assertEquals("重复次数：3次", text(a, R.id.tvRepeat));

        // Builds the Advert intent directly with a hasadv extra of 0.
        a = restart(new Intent(MainApp.instance, Advert.class).putExtra("hasadv", 0));
        drawer(a, R.id.menu_sysinfo, "SoundSetting");
        assertFalse(((Switch) a.findViewById(R.id.swSound)).isChecked());
        // The letter-sound switch was not touched, so it should still be checked.
        assertTrue(((Switch) a.findViewById(R.id.swLetterSound)).isChecked());
        assertEquals("读音间隔：3秒", text(a, R.id.tvInterval));
        assertEquals("重复次数：3次", text(a, R.id.tvRepeat));
        // The stored repeat count of 3 matches the 3次 label, so the saved value and the label
        // agree.
        assertEquals(3, MainApp.userInfo.m_autoNextRepeat);
        // The book chosen in AppRun.start is kept across the restart.
        assertEquals(1, MainApp.bookInfo.m_BookID);
    }

    @Test
    public void productInfoShowsBookUserAndPolicy() throws Exception {
        MainActivity a = AppRun.start(1);
        drawer(a, R.id.menu_productinfo, "ProductInfo");
        // Collects the texts of the page's own view tree only, ignoring any dialog.
        List<String> texts = AppRun.texts(a.hostFragment.rootView);
        assertTrue(texts.contains("当前课本：Sample English Book 三年级上册"));
        assertTrue(texts.contains("用户ID：A" + MainApp.userInfo.m_UserID + "-B1"));

        // The alert current before the tap is kept, so the wait below can see when a new dialog
        // replaces it.
        AlertDialog start = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(R.id.llPolicy).performClick();
        a.findViewById(R.id.tvPolicy_1).performClick();
        // The policy dialog appears asynchronously, so the test waits until the latest alert is a
        // different one.
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != start);
        ShadowAlertDialog policy = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("隐私政策", policy.getTitle().toString());
        assertTrue(policy.getMessage().toString().contains("不向第三方出售个人信息"));

        // Shown again (through 选择课本 and Up), it shows the QR code cached by the first showing.
        ImageView qr = a.findViewById(R.id.ivQRCode);
        // The first showing has to load the QR code before the second showing can reuse it.
        AppRun.waitFor(() -> qr.getVisibility() == View.VISIBLE);
        a.findViewById(R.id.llProduct).performClick();
        AppRun.waitFor(() -> "SelectBook".equals(a.hostFragment.currentPath));
        // Going Up from SelectBook rebuilds ProductInfo's views, so the QR view is looked up
        // again.
        a.onSupportNavigateUp();
        AppRun.waitFor(() -> "ProductInfo".equals(a.hostFragment.currentPath));
        ImageView again = a.findViewById(R.id.ivQRCode);
        assertEquals(View.VISIBLE, again.getVisibility());
        assertNotNull(again.getDrawable());
    }

    @Test
    public void contactUsShowsWeChatIdAndServiceCode() throws Exception {
        MainActivity a = AppRun.start(1);
        drawer(a, R.id.menu_contactus, "ContactUs");
        // The WeChat id arrives after a reply, so the test waits until the text is non-empty.
        AppRun.waitFor(() -> text(a, R.id.tvWXCode).length() > 0);
        assertEquals("yingyu_kefu", text(a, R.id.tvWXCode));
        assertEquals("service@example.com", text(a, R.id.tvEmail));

        a.findViewById(R.id.llService).performClick();
        // The field shows ****** until the service code reply arrives.
        AppRun.waitFor(() -> !text(a, R.id.tvService).equals("******"));
        List<com.google.gson.JsonObject> codes = AppRun.server.kept("servicecode");
        // The code shown has to equal the servcode of the last service-code record the server
        // kept, and it must be six digits.
        assertEquals(codes.get(codes.size() - 1).get("servcode").getAsString(), text(a, R.id.tvService));
        assertTrue(text(a, R.id.tvService).matches("\\d{6}"));
    }

    static selectBook openSelectBook(MainActivity a) throws Exception {
        drawer(a, R.id.menu_selectbook, "SelectBook");
        selectBook f = (selectBook) a.hostFragment;
        // The book list loads asynchronously; two books are expected, each with its own tab.
        AppRun.waitFor(() -> f.books != null && f.books.size() == 2);
        assertEquals(2, ((TabLayout) a.findViewById(R.id.tlTitle)).getTabCount());
        return f;
    }

    @Test
    public void choosingAnotherBookRestartsOnIt() throws Exception {
        MainActivity a = AppRun.start(1);
        selectBook f = openSelectBook(a);
        GridView grid = a.findViewById(R.id.gvBooks);
        // Taps the second book, then confirms in the alert, after which the old activity finishes.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivity old = a;
        AppRun.waitFor(old::isFinishing);
        assertTrue(old.isFinishing());

        // The intent the app started on confirming has to be Advert, and following it has to bring
        // the app back up on book 2.
        a = restart(shadowOf(MainApp.instance).getNextStartedActivity());
        assertEquals(2, MainApp.bookInfo.m_BookID);
        assertEquals("Second Sample Book", text(a, R.id.tvBarTitle));
    }

    @Test
    public void failedBookListEmptiesTheGrid() throws Exception {
        MainActivity a = AppRun.start(1);
        selectBook f = openSelectBook(a);
        // Tapping this tag asks the server for that grade's books; the request fails, so the grid
        // empties and a toast names the tag.
        View tag = f.tagContainer.findViewWithTag("小学英语四年级");
        tag.performClick();
        AppRun.waitFor(() -> f.books.isEmpty());
        assertEquals(0, ((GridView) a.findViewById(R.id.gvBooks)).getAdapter().getCount());
        assertEquals("no books: 小学英语四年级", ShadowToast.getTextOfLatestToast());
    }
}
