/*
 * Main screen of the app: it builds the toolbar, the navigation drawer and the NavController, and
 * fills the drawer header and menu from the shared MainApp user and book state. It sends a request
 * for function 52 at startup and handles server callbacks in handleCallback. Callback 52 stores
 * key strings, 95 opens a WeChat login dialog whose success sends request 96, and 96 goes to
 * AuthResultHandler; any other callback is passed on to the host fragment. onSupportNavigateUp
 * maps the host fragment's currentPath to a fixed parent destination. The toolbar action item's
 * title, set by refreshBackMenuTitle, is also the command that ToolbarMenuListener switches on.
 */
package com.nordetor.mjxxyydd;

import app.core.base.PurchaseDialog;
import app.media.ConfirmDialog;
import app.media.HttpRequestTask;
import app.wechat.login.AuthResultHandler;
import app.wechat.login.WechatLoginDialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.utilitis.BaseActivity;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class MainActivity extends BaseActivity
{
    /**
     * Drawer that holds the navigation view; it is also passed to the AppBarConfiguration as the
     * openable layout and is closed after a drawer item is picked.
     */
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;

    /**
     * titleView and subTitleView replace the ActionBar's own title and are filled by setTitles;
     * userIdView sits in the drawer header and shows the user and book IDs.
     */
    public TextView titleView, subTitleView, userIdView;
    /**
     * Toolbar action item kept from onCreateOptionsMenu so refreshBackMenuTitle can retitle it; it
     * stays null until the options menu is inflated.
     */
    public MenuItem backMenuItem;

    public AppBarConfiguration appBarConfiguration;

    public int requestState;
    /**
     * Filled from items 1 and 3 of the result array of callback 52.
     */
    public String hwKeyFirst, hwKeySecond;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        // Both listed IDs count as top-level destinations, so on them the toolbar shows the drawer
        // toggle instead of an Up arrow.
        appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.id_home, R.id.nav_host_fragment)
            .setOpenableLayout(drawerLayout)
            .build();
        //获得NavController对象
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        // Binds the drawer menu to the NavController; the custom listener set on the next line
        // then replaces that default item handling.
        NavigationUI.setupWithNavController(navigationView, navController);

        navigationView.setNavigationItemSelectedListener(new NavigationItemListener());

        drawerLayout.addDrawerListener(new DrawerStateListener());

        toolbar.setOnMenuItemClickListener(new ToolbarMenuListener());
        // The toolbar's first child view works as a home shortcut: it closes any overlay and
        // navigates home unless currentPath is already "HOME".
        toolbar.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissOverlays();
                if (!hostFragment.currentPath.equals("HOME"))
                    navController.navigate(R.id.id_home);
            }
        });

        // The logo is decoded and scaled to a square of the dimension's pixel size, ignoring the
        // source aspect ratio; filtering is off for the scale.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_bar);
        int size = getResources().getDimensionPixelSize(R.dimen.App_size_dp48);
        bitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
        toolbar.setLogo(new BitmapDrawable(getResources(), bitmap));

        userIdView = navigationView.getHeaderView(0).findViewById(R.id.tvUserID);
        userIdView.setTextColor(Color.WHITE);
        userIdView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Shows user and book IDs with the prefixes A and B, e.g. user 12 and book 5 give
        // "ID：A12-B5". The same text is rebuilt each time the drawer opens.
        userIdView.setText(String.format(Locale.CHINESE, "ID：A%d-B%d", MainApp.userInfo.m_UserID, MainApp.bookInfo.m_BookID));

        // The drawer menu is taken as two groups of three sub-items; their titles are set here in
        // code, and the menu_* IDs used by NavigationItemListener must match these positions.
        MenuItem menuItem = navigationView.getMenu().getItem(0);
        menuItem.setTitle("使用设置");
        menuItem = menuItem.getSubMenu().getItem(0);
        menuItem.setTitle("激活使用");
        // The activation entry is hidden only when ads are disabled and the book is not activated.
        if (MainApp.adsDisabled && !MainApp.bookInfo.m_actived)
            menuItem.setVisible(false);
        menuItem = navigationView.getMenu().getItem(0).getSubMenu().getItem(1);
        menuItem.setTitle("选择课本");
        // Book 137 hides "choose textbook"; the title-bar click and NavigationItemListener check
        // the same ID, so all three must change together.
        if (MainApp.bookInfo.m_BookID == 137)  // 不显示“选择课本”项。
            menuItem.setVisible(false);
        menuItem = navigationView.getMenu().getItem(0).getSubMenu().getItem(2);
        menuItem.setTitle("系统设置");

        menuItem = navigationView.getMenu().getItem(1);
        menuItem.setTitle("应用信息");
        menuItem = navigationView.getMenu().getItem(1).getSubMenu().getItem(0);
        menuItem.setTitle("联系我们");
        menuItem = navigationView.getMenu().getItem(1).getSubMenu().getItem(1);
        menuItem.setTitle("产品信息");
        menuItem = navigationView.getMenu().getItem(1).getSubMenu().getItem(2);
        menuItem.setTitle("应用市场");

        // The app-market entry is hidden while the user's login count is below the "LogTimes"
        // parameter, when that parameter exists, or under the same ads-disabled, not-activated
        // condition as the activation entry.
        String strLogTimes = MainApp.userInfo.paraList.get("LogTimes");
        if ((strLogTimes != null && MainApp.userInfo.Logintimes < Integer.parseInt(strLogTimes))
                || (MainApp.adsDisabled && !MainApp.bookInfo.m_actived))
            menuItem.setVisible(false);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false); // 去掉原有标题
            titleView = findViewById(R.id.tvBarTitle);
            subTitleView = findViewById(R.id.tvSubBarTitle);
            // Starts with the book name and grade/semester; the title click handler below compares
            // against the book name.
            setTitles(MainApp.bookInfo.m_BookName, MainApp.bookInfo.m_GradeSem);

            LinearLayout llTitleBar = findViewById(R.id.llTitleBar);
            llTitleBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The title only opens book selection while it still shows the current book
                    // name, so screens that set their own title turn the click into a no-op.
                    if (!titleView.getText().toString().equals(MainApp.bookInfo.m_BookName)) return;
                    dismissOverlays();
                    if (MainApp.bookInfo.m_BookID != 137)
                        navController.navigate(R.id.id_selectBook);
                }
            });
        }
        else
            Toast.makeText(this, "获取ActionBar失败", Toast.LENGTH_SHORT).show();

        // The purchase dialog opens at startup when the book is not activated or no book is set
        // (ID 0).
        if (!MainApp.bookInfo.m_actived || MainApp.bookInfo.m_BookID == 0) {
            PurchaseDialog purchaseDialog = new PurchaseDialog(this);
            purchaseDialog.show();
        }

        // 取硬件密钥
        HttpRequestTask httpRequestTask = new HttpRequestTask(this);
        // Function number 52 sent here is the same number handleCallback tests for when the reply
        // is processed; the request runs on HttpRequestTask's cached pool, so onCreate does not
        // wait for it.
        String iStr = String.valueOf(52);
        HashMap<String, String> args = new HashMap<>();
        args.put("funcid", iStr);
        httpRequestTask.addCommonParams(args);
        httpRequestTask.mode = 1;
        httpRequestTask.url = "https://api.example/v2/Serve/gethwkey";
        httpRequestTask.executeOnExecutor(HttpRequestTask.cachedPool);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // returnVal starts true, so while a popup is showing the switch is skipped and Up is
        // consumed without navigating.
        boolean returnVal = true;
        // 弹出窗口显示时不做返回处理
        if (hostFragment.popup == null || !hostFragment.popup.isShowing()) {
            dismissOverlays();
            // Each known currentPath goes to a fixed parent destination rather than popping the
            // back stack; a path added to the host fragment needs a case here or it falls to the
            // default behaviour.
            switch (hostFragment.currentPath) {
                case "HBWordWrite":
                    navController.navigate(R.id.id_huibenwordread);
                    break;
                case "HBGameLink":
                case "HBWordMain":
                    navController.navigate(R.id.id_huibenwordlist);
                    break;
                case "PDHome":
                case "FindVideo":
                case "GameHome":
                case "LetterUnit":
                case "VideoUnit":
                case "NotesUnit":
                case "SpokenUnit":
                case "PatternUnit":
                case "WordBook":
                case "WordUnit":
                case "ListeningUnit":
                case "FavoriteList":
                case "PhoneticHome":
                case "LetterInduction":
                case "AbdcUnit":
                case "SongUnit":
                case "TextbookUnit":
                case "QuanoviaUnit":
                case "RhymeHome":
                case "ClassUnit":
                case "DianduUnit":
                case "ExerBook":
                case "ExerUnit":
                case "DictationUnit":
                case "HBHome":
                    navController.navigate(R.id.id_home);
                    break;
                case "PDMain":
                    navController.navigate(R.id.id_pinduhome);
                    break;
                case "PatternFollow":
                    navController.navigate(R.id.id_patternmain);
                    break;
                case "GameLink":
                case "GameCross":
                    navController.navigate(R.id.id_gameunit);
                    break;
                case "GameUnit":
                    navController.navigate(R.id.id_gamehome);
                    break;
                case "WordWrite":
                case "WordMain":
                case "WordRead":
                case "WordExercise1":
                case "WordExercise2":
                    // A current unit ID of -100 sends the word screens back to the word book
                    // instead of the unit's word list.
                    if (MainApp.bookInfo.m_CurrentUnit._id == -100)
                        navController.navigate(R.id.id_wordbook);
                    else
                        navController.navigate(R.id.id_wordlist);
                    break;
                case "WordFinish":
                    navController.navigate(R.id.id_wordlist);
                    break;
                case "DTWordOnline":
                case "DTTextOnline":
                case "DTTextPaper":
                case "DTWordPaper":
                    navController.navigate(R.id.id_dictationunit);
                    break;
                case "LetterMain":
                    navController.navigate(R.id.id_letterwords);
                    break;
                case "VideoList":
                    navController.navigate(R.id.id_videounit);
                    break;
                case "VideoMain":
                    // Video playback returns by current unit ID: -300 goes to the video search
                    // screen, -200 to the favorites list, any other value to the unit's video
                    // list.
                    if (MainApp.bookInfo.m_CurrentUnit._id == -300)
                        navController.navigate(R.id.id_findvideo);
                    else  if (MainApp.bookInfo.m_CurrentUnit._id == -200)
                        navController.navigate(R.id.id_favoritelist);
                    else
                        navController.navigate(R.id.id_videolist);
                    break;
                case "PhoneticSayfast":
                    navController.navigate(R.id.id_phoneticexercise);
                    break;
                case "ListeningFinish":
                case "ListeningMain":
                    navController.navigate(R.id.id_listeningstart);
                    break;
                case "NotesList":
                    navController.navigate(R.id.id_notesunit);
                    break;
                case "NotesMain":
                    // A unit with a single note opens it straight from the list, so Up leaves the unit.
                    navController.navigate(MainApp.bookInfo.m_CurrentUnit.m_noteslist.size() > 1 ? R.id.id_noteslist : R.id.id_notesunit);
                    break;
                case "ExerFinish":
                case "ExerType1":
                case "ExerType2":
                case "ExerType3":
                case "ExerType4":
                case "ExerType5":
                case "ExerType6":
                case "ExerType7":
                case "ExerType8":
                case "ExerType9":
                case "ExerType11":
                case "ExerType14":
                case "ExerType15":
                case "ExerType16":
                    // Exercise screens return to the exercise book when the current unit ID is
                    // -400, otherwise to the exercise start screen.
                    if (MainApp.bookInfo.m_CurrentUnit._id == -400)
                        navController.navigate(R.id.id_exerbook);
                    else
                        navController.navigate(R.id.id_exerstart);
                    break;
                case "PhoneticFollow":
                    navController.navigate(R.id.id_phoneticread);
                    break;
                case "SpokenList":
                    navController.navigate(R.id.id_spokenunit);
                    break;
                case "SpokenMain":
                    navController.navigate(R.id.id_spokenlist);
                    break;
                case "ListeningStart":
                    navController.navigate(R.id.id_listeningunit);
                    break;
                case "PhoneticExercise":
                    navController.navigate(R.id.id_phoneticfollow);
                    break;
                case "HBWordRead":
                    navController.navigate(R.id.id_huibenwordmain);
                    break;
                case "HBWordlist":
                    navController.navigate(R.id.id_huibenmain);
                    break;
                case "PatternList":
                    navController.navigate(R.id.id_patternunit);
                    break;
                case "PatternMain":
                    navController.navigate(R.id.id_patternlist);
                    break;
                case "WordList":
                    navController.navigate(R.id.id_wordunit);
                    break;
                case "SelectBook":
                    // Book selection can be opened from the drawer or the title bar, so it pops
                    // back to whichever screen opened it instead of going to a fixed destination.
                    navController.popBackStack();
                    break;
                case "PhoneticYulan":
                case "PhoneticMain":
                    navController.navigate(R.id.id_phonetichome);
                    break;
                case "DianduSection":
                    navController.navigate(R.id.id_dianduunit);
                    break;
                case "PhoneticRead":
                    navController.navigate(R.id.id_phoneticmain);
                    break;
                case "ExerStart":
                    navController.navigate(R.id.id_exerciseunit);
                    break;
                case "AbdcMain":
                    navController.navigate(R.id.id_abdcunit);
                    break;
                case "SongList":
                    navController.navigate(R.id.id_songunit);
                    break;
                case "SongMain":
                    navController.navigate(R.id.id_songlist);
                    break;
                case "TextbookMain":
                    navController.navigate(R.id.id_textbookunit);
                    break;
                case "QuanoviaList":
                    navController.navigate(R.id.id_wordvideounit);
                    break;
                case "RhymeList":
                    navController.navigate(R.id.id_rhymehome);
                    break;
                case "RhymeMain":
                    navController.navigate(R.id.id_rhymelist);
                    break;
                case "ClassList":
                    navController.navigate(R.id.id_classunit);
                    break;
                case "ClassMain":
                    navController.navigate(R.id.id_classlist);
                    break;
                case "DianduMain":
                    navController.navigate(R.id.id_diandusection);
                    break;
                case "LetterWords":
                    navController.navigate(R.id.id_letterunit);
                    break;
                case "HBMain":
                    navController.navigate(R.id.id_huibenhome);
                    break;
                default:
                    // Unknown paths set returnVal to false so NavigationUI.navigateUp, then the
                    // superclass, handle Up.
                    returnVal = false;
                    break;
            }
        }
        if (returnVal)
            return true;
        return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the host fragment's popup is showing, every touch is dropped here so views behind
        // it cannot react.
        if (hostFragment != null && hostFragment.popup != null && hostFragment.popup.isShowing())
            return false;
        else
            return super.dispatchTouchEvent(ev);
    }

    @Override
    public void handleCallback(int errNo, String errMsg, JSONArray result, String extraBundle, byte[] bytes) {
        // 52 is the function number of the request sent from onCreate.
        if (errNo == 52) {
            if (result != null) {
                // Only items 1 and 3 of the result are kept, as hwKeyFirst and hwKeySecond; a
                // missing item gives an empty string.
                hwKeyFirst = result.optString(1, "");
                result.optString(2, "");
                hwKeySecond = result.optString(3, "");
                result.optString(4, "");
                if (hwKeyFirst != null && hwKeyFirst.length() > 3 && hwKeySecond != null && hwKeySecond.length() > 0) {
                }
            }
        }
        else if (errNo == 95) {
            // Items 0, 1 and 2 of the result are the appid, scope and state handed to the WeChat
            // login dialog.
            String appid = result.optString(0), scope = result.optString(1), state = result.optString(2);
            WechatLoginDialog dialog = new WechatLoginDialog(MainActivity.this, appid, scope, state, new WechatLoginDialog.LoginCallback() {
                @Override
                public void onLoginResult(OAuthErrCode errCode, String code) {
                    // A successful scan sends the returned code as request 96, whose reply arrives
                    // in the branch for 96 below; any other error code only shows a toast.
                    if (errCode == OAuthErrCode.WechatAuth_Err_OK) {
                        HttpRequestTask httpRequestTask = new HttpRequestTask(MainActivity.this);
                        String iStr = String.valueOf(96);
                        httpRequestTask.findWxPay(iStr, code);
                    }
                    else {
                        String msg = "未正常扫码授权。";
                        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            dialog.show2();
        }
        else if (errNo == 96) {
            AuthResultHandler authResultHandler = new AuthResultHandler(this, result);
            authResultHandler.handle();
        }
        else {
            // All other callbacks go to the current host fragment, with the byte array replaced by
            // null.
            if (hostFragment != null)
                hostFragment.onDataReceived(errNo, errMsg, result, extraBundle, null);
        }
    }

    /**
     * Tag 9 passed to the dialog is the tag ExitConfirmListener checks before exiting.
     */
    public void confirmExit() {
        String strText = "您将退出";
        strText += getString(R.string.app_name);
        strText += "。";
        ConfirmDialog dialog = new ConfirmDialog(this, strText, "确定要退出吗？", null,
                9, new ExitConfirmListener());
        dialog.show();
    }

    public void setTitles(String title, String subTitle) {
        if (title != null)
            titleView.setText(title);
        if (subTitle != null)
            subTitleView.setText(subTitle);
    }

    /**
     * Keeps the action item title in step with state: with ads disabled or the book activated it
     * reads "exit" on HOME and "home" elsewhere, otherwise "buy". ToolbarMenuListener matches
     * these exact strings, so a title change here needs the same change there. Nothing happens
     * before the options menu exists.
     */
    public void refreshBackMenuTitle() {
        if (backMenuItem != null) {
            if (MainApp.adsDisabled || MainApp.bookInfo.m_actived)
                if (hostFragment.currentPath.equals("HOME"))
                    backMenuItem.setTitle("退出");
                else
                    backMenuItem.setTitle("首页");
            else
                backMenuItem.setTitle("购买");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Stored before refreshBackMenuTitle runs, which does nothing while backMenuItem is null.
        backMenuItem = menu.findItem(R.id.action_menu_back);
        refreshBackMenuTitle();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only the opened event does work: it rebuilds the ID text so a book changed since startup
     * shows its new ID.
     */
    public class DrawerStateListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            return;
        }

        @Override
        public void onDrawerOpened(@NonNull View drawerView) {
            userIdView.setText(String.format(Locale.CHINESE,
                    "ID：A%d-B%d", MainApp.userInfo.m_UserID, MainApp.bookInfo.m_BookID));
        }

        @Override
        public void onDrawerClosed(@NonNull View drawerView) {
            return;
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            return;
        }
    }

    /**
     * The app exits only for tag 9 with result 1; any other tag or result is ignored.
     */
    static public class ExitConfirmListener implements ConfirmDialog.ResultListener {
        @Override
        public void onResult(int result, int tag, String extraBundle) {
            if (tag == 9 && result == 1)
                MainApp.exitApp();
        }
    }

    /**
     * Closes overlays and the drawer, marks the item checked, then navigates by menu ID. Every
     * path returns false, and the selection book 137 blocks leads to no navigation.
     */
    public class NavigationItemListener implements NavigationView.OnNavigationItemSelectedListener {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            dismissOverlays();
            drawerLayout.closeDrawers();
            navigationView.setCheckedItem(item);
            if (item.getItemId() == R.id.menu_sysinfo)
                navController.navigate(R.id.id_sysInfo);
            else if (item.getItemId() == R.id.menu_productinfo)
                navController.navigate(R.id.id_productInfo);
            else if (item.getItemId() == R.id.menu_selectbook) {
                // Same book-137 rule as the drawer setup and the title-bar click.
                if (MainApp.bookInfo.m_BookID != 137)
                    navController.navigate(R.id.id_selectBook);
                else
                    return false;
            }
            else if (item.getItemId() == R.id.menu_activateuse)
                navController.navigate(R.id.id_goBuy);
            else if (item.getItemId() == R.id.menu_market)
                navController.navigate(R.id.id_AppMarket);
            else if (item.getItemId() == R.id.menu_contactus)
                navController.navigate(R.id.id_contactus);
            return false;
        }
    }

    public class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            dismissOverlays();
            // The item title is the command: the three titles set by refreshBackMenuTitle open the
            // purchase dialog, ask to exit, or go home, and any other title does nothing beyond
            // closing overlays.
            switch (item.getTitle().toString()) {
                case "购买":
                    PurchaseDialog purchaseDialog = new PurchaseDialog(MainActivity.this);
                    purchaseDialog.show();
                    break;
                case "退出":
                    confirmExit();
                    break;
                case "首页":
                    navController.navigate(R.id.id_home);
                    break;
            }
            return false;
        }
    }
}
