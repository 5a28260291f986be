package com.nordetor.mjxxyydd.columns;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;

import org.json.JSONArray;

import app.media.HostFragment;
import app.media.HttpRequestTask;

/**
 * The home screen: one tile per column. At the first start it asks the backend for the user and
 * the book's name.
 */
public class homePage extends HostFragment {
    /**
     * Title, destination and the special unit id (-400 exercise book, -300 video search, -200
     * favourites) set as the current unit before opening it; 0 leaves the current unit.
     */
    public static final Object[][] TILES = {
            {"课文点读", R.id.id_dianduunit, 0},
            {"同步练习", R.id.id_exerciseunit, 0},
            {"错题本", R.id.id_exerbook, -400},
            {"单词游戏", R.id.id_gamehome, 0},
            {"干货课堂", R.id.id_classunit, 0},
            {"绘本", R.id.id_huibenhome, 0},
            {"听力练习", R.id.id_listeningunit, 0},
            {"学霸笔记", R.id.id_notesunit, 0},
            {"经典童谣", R.id.id_rhymehome, 0},
            {"口语指导", R.id.id_spokenunit, 0},
            {"课文详解", R.id.id_textbookunit, 0},
            {"单词视频", R.id.id_wordvideounit, 0},
            {"视频搜索", R.id.id_findvideo, -300},
            {"我的收藏", R.id.id_favoritelist, -200},
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentPath = "HOME";
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        LinearLayout tiles = view.findViewById(R.id.llTiles);
        for (Object[] tile : TILES) {
            Button button = new Button(getContext());
            button.setText((String) tile[0]);
            button.setOnClickListener(v -> {
                if ((int) tile[2] != 0) {
                    MainApp.bookInfo.m_CurrentUnit = new BookInfo.UnitInfo();
                    MainApp.bookInfo.m_CurrentUnit._id = (int) tile[2];
                }
                activity.dismissOverlays();
                activity.navController.navigate((int) tile[1]);
            });
            tiles.addView(button);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (MainApp.bookInfo.m_BookName == null)
            new HttpRequestTask(activity).loadAppInfo("53");
        else
            activity.setTitles(MainApp.bookInfo.m_BookName, MainApp.bookInfo.m_GradeSem);
    }

    /**
     * Reply 53: [user id, login count, [[book id, name, grade and term, cover], ...]]. A new user
     * keeps the id the backend gives; the current book takes its entry's texts.
     */
    @Override
    public void onDataReceived(int funcid, String nonce, JSONArray data, String detail, byte[] bytes) {
        if (funcid != 53 || data == null) return;
        if (MainApp.userInfo.m_UserID == 0) {
            MainApp.userInfo.m_UserID = data.optInt(0);
            MainApp.instance.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit()
                    .putInt("UserID", MainApp.userInfo.m_UserID).apply();
        }
        MainApp.userInfo.Logintimes = data.optInt(1);
        JSONArray books = data.optJSONArray(2);
        for (int i = 0; books != null && i < books.length(); i++) {
            JSONArray book = books.optJSONArray(i);
            if (book != null && book.optInt(0) == MainApp.bookInfo.m_BookID) {
                MainApp.bookInfo.m_BookName = book.optString(1);
                MainApp.bookInfo.m_GradeSem = book.optString(2);
                MainApp.bookInfo.m_bookPhoto = book.optString(3);
            }
        }
        activity.setTitles(MainApp.bookInfo.m_BookName, MainApp.bookInfo.m_GradeSem);
    }
}
