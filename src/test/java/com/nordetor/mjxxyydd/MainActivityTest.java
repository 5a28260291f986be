/*
 * Robolectric tests of MainActivity at start-up: the home screen, the book title, the purchase
 * dialog shown while the book is not activated, the user id in the drawer, the toolbar's purchase
 * item, the store link and the activation item.
 */
package com.nordetor.mjxxyydd;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.nordetor.mjxxyydd.application.MainApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsHomeWithBookTitleAndUserInDrawer() throws Exception {
        MainActivity activity = AppRun.start(1);
        assertEquals("HOME", activity.hostFragment.currentPath);
        assertEquals("Sample English Book", ((TextView) activity.findViewById(R.id.tvBarTitle)).getText().toString());
        // The book is not activated, so the purchase dialog opens at start.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        // The drawer shows the id as "ID：A" + id + "-B1", e.g. id 42 reads "ID：A42-B1".
        assertEquals("ID：A" + MainApp.userInfo.m_UserID + "-B1", activity.userIdView.getText().toString());
        assertTrue(MainApp.userInfo.m_UserID > 0);
    }

    @Test
    public void toolbarItemOffersPurchaseWhileNotActivated() throws Exception {
        MainActivity activity = AppRun.start(1);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        MenuItem back = activity.backMenuItem;
        assertEquals("购买", back.getTitle().toString());
        // The listener is called directly with the menu item; while the book is not activated it
        // opens the purchase dialog.
        activity.new ToolbarMenuListener().onMenuItemClick(back);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void marketItemOpensTheAppsStorePage() throws Exception {
        MainActivity activity = AppRun.start(1);
        activity.navigationView.getMenu().performIdentifierAction(R.id.menu_market, 0);
        // The wait is needed because the activity may be started after the menu action returns.
        AppRun.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The store link carries the app's package name as its id.
        assertEquals("market://details?id=com.nordetor.mjxxyydd", intent.getDataString());
    }

    @Test
    public void activateItemOpensTheBuyScreen() throws Exception {
        MainActivity activity = AppRun.start(1);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Passes the drawer item and the path name GoBuy to DrawerTest.drawer.
        DrawerTest.drawer(activity, R.id.menu_activateuse, "GoBuy");
    }
}
