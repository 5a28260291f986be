/*
 * Displays one note of the current unit in a web view and wires navigation between notes or
 * between units. onViewCreated resolves a per-book Notes cache folder, creating it if needed, then
 * calls showNote. showNote reads the note at StudyingIndex from the unit's cached list, points
 * image links at cached local files or starts downloading missing ones, loads the HTML and records
 * the note as last studied. With several notes, the previous and next buttons and the menu move
 * StudyingIndex and redraw in place. With one note, they switch MainApp.bookInfo's current unit,
 * and a unit whose userType is not positive opens a purchase dialog.
 */
package com.nordetor.mjxxyydd.columns.notes;

import app.common.util.text.AppUtils;
import app.core.base.PurchaseDialog;
import app.media.BitmapLoader;
import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.utilitis.MyWebView;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//笔记内容页
public class notesMain extends HostFragment {

    /**
     * Fixed at construction. The unit buttons change MainApp.bookInfo.m_CurrentUnit and then
     * navigate, so the new unit reaches the next fragment rather than this one.
     */
    public final BookInfo.UnitInfo currentUnit;
    /**
     * Absolute folder path ending in a slash; image file names are appended to it directly to form
     * cache paths.
     */
    public String notesDir;
    public TextView titleView;
    public MyWebView webView;

    public notesMain() {
        currentUnit = MainApp.bookInfo.m_CurrentUnit;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        currentPath = "NotesMain";

        return inflater.inflate(R.layout.fragment_notesmain, container, false);

    }

    /**
     * Precondition: m_noteslist holds an entry at StudyingIndex, as set by the list page or by the
     * controls here. Each call rewires every button, so their labels and end checks follow the
     * current index.
     */
    public void showNote()
    {
        HashMap<String,Object> note = currentUnit.m_noteslist.get(currentUnit.StudyingIndex);
        String title = (String)note.get("NoteTitle");
        String content = (String)note.get("NoteData");

        activity.setTitles(currentUnit.unitname, title);

        // A note with no body updates only the titles; the web view, the buttons and the studied
        // record are left as they were.
        if(content == null)
            return;

        //已缓存的图片改用本地文件，未缓存的在后台下载
        if(content.contains("<img")) {
            // Splitting on the tag opener puts each image tag's attributes at the start of every
            // piece after the first. Piece 0 is the text before the first image and is skipped
            // through i.
            String[] images = content.split("<img");
            int i = 0;
            for(String str : images) {
                if(i > 0) {
                    // Only tags closed with a self-closing marker are processed, and s > 0 also
                    // skips a piece that starts with that marker.
                    int s = str.indexOf("/>");
                    if(s > 0) {
                        str = str.substring(0, s);

                        //取引号中的图片地址
                        Pattern p = Pattern.compile("(?<=\").*?(?=\")");
                        Matcher m = p.matcher(str);
                        if (m.find()) {
                            String url = m.group();
                            // The cache name is the text after the last slash with any query
                            // removed, so img/p.png?v=2 becomes p.png; images with the same name
                            // in different folders share one cache file.
                            String name = url.substring(url.lastIndexOf('/') + 1);
                            int t = name.indexOf('?');
                            if (t >= 0)
                                name = name.substring(0, t);
                            String cacheFile = AppUtils.appendToString(new StringBuilder(), notesDir, name);
                            File file = new File(cacheFile);
                            // A cached copy is used only when it is a non-empty regular file, and
                            // then every occurrence of the address in the HTML points to it.
                            if (file.exists() && file.isFile() && file.length() > 0)
                                content = content.replace(url, "file:///" + cacheFile);
                            else {
                                // A missing image is handed its address and cache path with an
                                // empty callback, so the page is not redrawn when the download
                                // finishes; this display keeps the remote address.
                                BitmapLoader bitmapLoader = new BitmapLoader(
                                        new BitmapLoader.BitmapCallback() {
                                            @Override
                                            public void onBitmapLoaded(Bitmap bitmap) {

                                            }
                                        }, true);
                                bitmapLoader.executeOnExecutor(HttpRequestTask.cachedPool, url, cacheFile);
                            }
                        }
                    }
                }
                // Counts pieces so that only piece 0 is skipped.
                i ++;
            }
        }

        titleView.setText(Html.fromHtml(title));
        // Every image gets a style that caps its width to the view and scales its height to keep
        // the proportions.
        content = content.replace("<img", "<img style=\"max-width:100%;height:auto\"");
        // The cached pictures are file links, which load only under a file origin.
        webView.getSettings().setAllowFileAccess(true);
        // The notes folder is used as the base URL, so relative references in the HTML resolve
        // against the cache folder.
        webView.loadDataWithBaseURL("file://" + notesDir, content, "text/html", "UTF-8", null);

        SharedPreferences.Editor editor = AppUtils.editPrefs(activity, "YSMJFiles", Context.MODE_PRIVATE);
        // The key is ItemStudied followed by activity.requestState, so each request state keeps a
        // single last-studied entry that the next note overwrites.
        String key = AppUtils.newBuilder("ItemStudied").append(activity.requestState).toString();
        String value = "您学习了笔记“" + title + "";
        editor.putString(key, value);
        editor.apply();

        //多条笔记时在笔记之间切换，否则在单元之间切换
        if(currentUnit.m_noteslist.size() > 1) {
            rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back is ignored while a popup is set.
                    if (popup != null)
                        return;

                    activity.dismissOverlays();

                    activity.navController.navigate(R.id.id_noteslist);
                }
            });
            Button preButton = rootView.findViewById(R.id.btPre);
            if (currentUnit.StudyingIndex == 0)
                preButton.setText("");
            else
                preButton.setText("");

            preButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.dismissOverlays();

                    // At index 0 the previous button leaves for the list page. Otherwise it steps
                    // back one note and redraws without navigating, so index 2 becomes 1.
                    if (currentUnit.m_noteslist == null || currentUnit.StudyingIndex < 1) {
                        activity.navController.navigate(R.id.id_noteslist);
                        return;
                    }

                    activity.dismissOverlays();

                    currentUnit.StudyingIndex--;

                    showNote();
                }
            });

            Button btNext = rootView.findViewById(R.id.btNext);
            if (currentUnit.StudyingIndex == currentUnit.m_noteslist.size() - 1)
                btNext.setText("");
            else
                btNext.setText("");
            btNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.dismissOverlays();

                    // On the last note, for example index 4 of 5, next returns to the list instead
                    // of going past the end.
                    if (currentUnit.m_noteslist == null || currentUnit.StudyingIndex >= currentUnit.m_noteslist.size() - 1) {
                        activity.navController.navigate(R.id.id_noteslist);
                        return;
                    }

                    activity.dismissOverlays();

                    currentUnit.StudyingIndex++;
                    showNote();
                }
            });
            rootView.findViewById(R.id.ivMenu).setOnClickListener(new NoteMenuListener());
        }
        else {

            // In the single-note branch, navigation is by unit, and back goes to the unit page.
            rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popup != null)
                        return;

                    activity.dismissOverlays();

                    activity.navController.navigate(R.id.id_notesunit);
                }
            });

            Button preButton = rootView.findViewById(R.id.btPre);
            if (MainApp.bookInfo.m_StudyingUnitIndex == 0)
                preButton.setText("");
            else
                preButton.setText("上一单元笔记");
            preButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.dismissOverlays();

                    if (MainApp.bookInfo.m_Studyingunitlist == null || MainApp.bookInfo.m_StudyingUnitIndex < 1) {
                        activity.navController.navigate(R.id.id_notesunit);
                        return;
                    }

                    // The neighbouring unit is checked before any state changes. A userType of
                    // zero or below opens the purchase dialog and leaves the index and the current
                    // unit unchanged.
                    BookInfo.UnitInfo nextUnit = MainApp.bookInfo.m_Studyingunitlist.get(MainApp.bookInfo.m_StudyingUnitIndex - 1);
                    if (nextUnit.userType <= 0) {
                        PurchaseDialog dialog = new PurchaseDialog(activity);
                        dialog.show();
                        return;
                    }
                    // The index and the current unit are updated together before navigating, so
                    // the list page, whose constructor reads m_CurrentUnit, shows the new unit.
                    MainApp.bookInfo.m_StudyingUnitIndex--;
                    MainApp.bookInfo.m_CurrentUnit = nextUnit;
                    activity.navController.navigate(R.id.id_noteslist);
                }
            });

            Button btNext = rootView.findViewById(R.id.btNext);
            if (MainApp.bookInfo.m_StudyingUnitIndex == MainApp.bookInfo.m_Studyingunitlist.size() - 1)
                btNext.setText("");
            else
                btNext.setText("下一单元笔记");
            btNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.dismissOverlays();

                    // On the last unit, next goes to the unit page instead; with 3 units, index 2
                    // cannot advance.
                    if (MainApp.bookInfo.m_Studyingunitlist == null || MainApp.bookInfo.m_StudyingUnitIndex >= MainApp.bookInfo.m_Studyingunitlist.size() - 1) {
                        activity.navController.navigate(R.id.id_notesunit);
                        return;
                    }

                    BookInfo.UnitInfo nextUnit = MainApp.bookInfo.m_Studyingunitlist.get(MainApp.bookInfo.m_StudyingUnitIndex + 1);
                    if (nextUnit.userType <= 0) {
                        PurchaseDialog dialog = new PurchaseDialog(activity);
                        dialog.show();
                        return;
                    }
                    MainApp.bookInfo.m_StudyingUnitIndex++;
                    MainApp.bookInfo.m_CurrentUnit = nextUnit;
                    activity.navController.navigate(R.id.id_noteslist);
                }
            });
            rootView.findViewById(R.id.ivMenu).setOnClickListener(new UnitMenuListener());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles("", currentUnit.unitname);

        webView =  rootView.findViewById(R.id.wvText);
        titleView = rootView.findViewById(R.id.tvTitle);

        // Built as filesPath + "/book" + BookID + "/Notes/".
        notesDir = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/Notes/");
        File pathFile = new File(notesDir);
        // If the folder is missing and cannot be created, showNote is never called, so no note is
        // shown and the buttons stay unwired.
        if(!pathFile.exists())
            if(!pathFile.mkdirs())
                return;

        showNote();

    }

    public class UnitMenuListener implements View.OnClickListener {

        public UnitMenuListener() {

        }

        @Override
        public void onClick(View v) {

            // Without a unit list no menu is shown.
            if(MainApp.bookInfo.m_Studyingunitlist == null)
                return;

            activity.dismissOverlays();

            PopupMenu popup = new PopupMenu(activity, v);

            Menu mn= popup.getMenu();

            int cnt = MainApp.bookInfo.m_Studyingunitlist.size();

            for (int i = 0; i < cnt; i++) {
                BookInfo.UnitInfo unit = MainApp.bookInfo.m_Studyingunitlist.get(i);
                String unitTxt = unit.unitname;
                String unitTitle = unit.unittitle;
                // The label joins the name and the title with a space unless the two are equal, so
                // Unit 1 and Greetings give "Unit 1 Greetings"; a null name also takes the joined
                // form.
                if(unitTxt == null || !unitTxt.equals(unitTitle))
                    unitTxt = AppUtils.concat(unitTxt, " ", unitTitle);
                // Item ids are the list index plus one, and the click handler subtracts one to get
                // the index back; the menu order follows the list.
                MenuItem item = mn.add(0, i + 1, i, unitTxt);
                // Units with a userType of zero or below appear disabled and cannot be chosen from
                // this menu.
                if(unit.userType <= 0)
                    item.setEnabled(false);
            }

            popup.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        activity.dismissOverlays();

                        int index = item.getItemId() - 1;

                        BookInfo.UnitInfo unit = MainApp.bookInfo.m_Studyingunitlist.get(index);
                        MainApp.bookInfo.m_StudyingUnitIndex = index;
                        MainApp.bookInfo.m_CurrentUnit = unit;

                        activity.navController.navigate(R.id.id_noteslist);

                        return true;
                    }
                }
            );

            popup.show();
        }
    }
    public class NoteMenuListener implements View.OnClickListener {

        public NoteMenuListener() {

        }

        @Override
        public void onClick(View v) {

            if(currentUnit.m_noteslist == null)
                return;

            activity.dismissOverlays();

            PopupMenu popup = new PopupMenu(activity, v);

            Menu mn= popup.getMenu();

            // Every cached note is listed in list order, using the same index-plus-one id scheme
            // as the unit menu.
            int cnt = currentUnit.m_noteslist.size();

            for (int i = 0; i < cnt; i++) {
                HashMap<String, Object> note = currentUnit.m_noteslist.get(i);
                String teleOption = (String)note.get("NoteTitle");
                mn.add(0, i + 1, i, teleOption);
            }

            popup.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        activity.dismissOverlays();

                        // Choosing a note redraws in place through showNote, which also rewires
                        // the buttons for the new index.
                        currentUnit.StudyingIndex = item.getItemId() - 1;

                        showNote();

                        return true;
                    }
                }
            );

            popup.show();
        }
    }
}
