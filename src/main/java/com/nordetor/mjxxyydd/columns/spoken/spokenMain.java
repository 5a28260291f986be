/*
 * Plays the video of one spoken lesson, chosen by DataSave.spoken_spokenindex from the list that
 * spokenList stored in DataSave.spoken_spokenlist. onViewCreated reads the lesson, records it in
 * shared preferences and sets up the previous/next buttons and the video view. It then plays the
 * local file, or starts a download into the spoken folder. Moving to another lesson, by button or
 * popup menu, changes the shared index and navigates to id_spokenmain again, so a new instance
 * rebuilds the page. resumePosition carries the play position across onPause, the full-screen
 * activity and onResume.
 */
package com.nordetor.mjxxyydd.columns.spoken;

import app.common.util.text.AppUtils;
import app.media.DownloadTask;
import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.media.VideoTouchListener;
import app.core.main.tools.video.VideoDownloadCallback;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.columns.video.FilmPlayOnActivity;
import com.nordetor.mjxxyydd.userdata.DataSave;
import com.nordetor.mjxxyydd.userdata.QuanoViaData;
import com.nordetor.mjxxyydd.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 口语课程详情页：播放 DataSave.spoken_spokenlist 中 DataSave.spoken_spokenindex 所指课程的视频，
 * 本地没有视频时先下载；支持上一课/下一课、课程菜单跳转及全屏播放。
 */
public class spokenMain extends HostFragment {
    /**
     * Read once, when the instance is created, so DataSave.spoken_spokenlist must be set before
     * navigating here; this field and DataSave refer to the same list.
     */
    public ArrayList<QuanoViaData> wordList = DataSave.spoken_spokenlist;
    public Button preButton;
    public Button nextButton;
    public ProgressBar loadingBar;
    public ProgressBar progressBar;
    public CustomVideoView videoView;
    /**
     * Play position to resume from; 0 means onResume neither seeks nor restarts.
     */
    public int resumePosition;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        currentPath = "SpokenMain";
        return inflater.inflate(R.layout.fragment_spokenmain, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        videoView = rootView.findViewById(R.id.vvSpoken);
        preButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button playBotton = rootView.findViewById(R.id.qp_bt);
        // Reset for each new view, so a position from an earlier lesson is not carried over.
        resumePosition = 0;
        View backbutton = rootView.findViewById(R.id.ivBack);
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissOverlays();
                activity.navController.navigate(R.id.id_spokenlist);
            }
        });
        View menusbutton = rootView.findViewById(R.id.ivMenu);
        menusbutton.setOnClickListener(new WordMenuListener());
        // DataSave.spoken_spokenindex must lie within wordList; it is used here without a bounds
        // check.
        QuanoViaData word = wordList.get(DataSave.spoken_spokenindex);
        tvTitle.setText(word.wordcn);
        activity.setTitles("", word.worden);

        // 记录最近学习的课程
        SharedPreferences.Editor editor = AppUtils.editPrefs(activity,"YSMJFiles", Context.MODE_PRIVATE);
        // The key is ItemStudied followed by activity.requestState, so each requestState value
        // keeps one last-lesson entry, overwritten on every visit.
        editor.putString(AppUtils.newBuilder("ItemStudied").append(activity.requestState).toString(), AppUtils.newBuilder("您学习了口语课“").append(word.worden).append("").toString());
        editor.apply();

        NavClickListener listener = new NavClickListener();
        preButton.setOnClickListener(listener);
        nextButton.setOnClickListener(listener);
        // The previous button is hidden on the first lesson and the next button on the last; with
        // a single lesson, index 0 equals size-1 and both are hidden.
        if(DataSave.spoken_spokenindex == 0) {
            preButton.setVisibility(View.INVISIBLE);
        }else {
            preButton.setVisibility(View.VISIBLE);
        }
        if(DataSave.spoken_spokenindex == (wordList.size()-1)) {
            nextButton.setVisibility(View.INVISIBLE);
        }else {
            nextButton.setVisibility(View.VISIBLE);
        }
        preButton.setText("上一课");
        nextButton.setText("下一课");
        loadingBar = rootView.findViewById(R.id.pbLoading);
        // The spinner stays visible until the player is prepared, or until the local path is
        // rejected below.
        loadingBar.setVisibility(View.VISIBLE);
        progressBar = rootView.findViewById(R.id.pbProgress);
        videoView.prepareLayout();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        // The height is 0.67 of the screen width; on a 1080-pixel-wide screen that gives (int)
        // 723.6, which is 723 pixels.
        params.height = (int) (MainApp.screenWidth * 0.67);
        videoView.setLayoutParams(params);
        videoView.videoWidth = params.width;
        videoView.videoHeight = params.height;
        videoView.setOnTouchListener(new VideoTouchListener(videoView));
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Buffering start shows the spinner; buffering end hides it only if the player is
                // playing. Returning true marks every info event as handled.
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        loadingBar.setVisibility(View.VISIBLE);
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        if(mp.isPlaying())
                            loadingBar.setVisibility(View.GONE);
                        break;
                }
                return true;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                loadingBar.setVisibility(View.GONE);
            }
        });

        String mediaName = word.video;
        // A null name, or one of two characters or fewer, counts as no video: nothing is played or
        // downloaded, and the spinner stays visible.
        if (mediaName != null && mediaName.length() > 2) {
            String localPath = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/spoken/", mediaName);
            String spokenDir = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/spoken/");
            // Uses the same containment test as spokenList: a name that resolves outside the
            // spoken folder hides the spinner and plays nothing.
            if(!isInsideDir(spokenDir, localPath)) {
                loadingBar.setVisibility(View.GONE);
            }else if(AppUtils.fileExists(localPath)){
                videoView.setVideoPath(localPath);
                videoView.requestFocus();
                videoView.start();
            }else {
                String videoUrl = word.videourl;
                // Without a usable URL (null, or two characters or fewer), nothing is started and
                // the spinner stays visible.
                if (videoUrl != null && videoUrl.length() > 2) {
                    progressBar.setVisibility(View.VISIBLE);
                    DownloadTask downloadTask = new DownloadTask(
                            new VideoDownloadCallback(this, localPath));
                    downloadTask.executeOnExecutor(HttpRequestTask.cachedPool, videoUrl, localPath);
                }
            }
        }
        String enText = word.worden;
        if (enText == null) {
            enText = "";
        }
        TextView textView = rootView.findViewById(R.id.tvEn);
        textView.setText(enText);
        String cnText = word.wordcn;
        if (cnText == null) {
            cnText = "";
        }
        textView = rootView.findViewById(R.id.tvCn);
        textView.setText(cnText);
        // Pauses here and hands the title, the current file path and the play position to the
        // full-screen activity, with request code 11, which onActivityResult matches.
        playBotton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.pause();
                Intent Intent = new Intent(activity,FilmPlayOnActivity.class);
                Intent.putExtra("title",word.wordcn);
                Intent.putExtra("url", videoView.videoPath);
                Intent.putExtra("time",videoView.getCurrentPosition());
                startActivityForResult(Intent,11);
            }
        });
    }


    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // 全屏播放返回时 resultCode 为播放位置
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Android delivers this result before onResume, so the position returned from full screen
        // replaces the one saved in onPause, and playback continues from there.
        switch (requestCode){
            case 11:
                resumePosition=resultCode;
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        videoView.pause();
        // Saved so that onResume can continue from the same point; a position of 0 is not resumed.
        resumePosition = videoView.getCurrentPosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(resumePosition != 0){
            videoView.seekTo(resumePosition);
            videoView.start();
        }
    }

    public class WordMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View v){
            // Lists every lesson by its Chinese name, in list order.
            if(wordList == null) {
                return;
            }
            activity.dismissOverlays();
            PopupMenu popup = new PopupMenu(activity, v);
            Menu menu = popup.getMenu();
            String label = null;
            int order;
            final int count = wordList.size();
            // 菜单项 id 为课程下标加 1
            for(int i = 0; i < count; ++i){
                label = wordList.get(i).wordcn;
                order = i+1;
                // The third lesson, i = 2, gets id 3 and order 2; the click handler subtracts 1 to
                // get back index 2.
                menu.add(Menu.NONE, order, i, label);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item){
                    int state = wordList.get(item.getItemId()-1).needbuystate;
                    // A locked lesson (1 to 99, or a negative state) shows a toast and keeps the
                    // current page. Any other lesson, including the current one, sets the index
                    // and rebuilds this page.
                    if(state<100&&state!=0){
                        Toast.makeText(activity, "无法读取该课信息，请检查您是否已购买本书。", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    activity.dismissOverlays();
                    DataSave.spoken_spokenindex = item.getItemId()-1;
                    activity.navController.navigate(R.id.id_spokenmain);
                    return true;
                }
            });
            popup.show();
        }
    }

    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View sender){
            if(sender == preButton){
                // A previous lesson exists only when the index is from 1 to size-1; otherwise the
                // click does nothing.
                if(DataSave.spoken_spokenindex <= 0||DataSave.spoken_spokenindex>=wordList.size()) {return;}
                // The lock rule is checked on the target lesson, not the current one.
                int isnottrue=wordList.get(DataSave.spoken_spokenindex-1).needbuystate;
                if(isnottrue<100&&isnottrue!=0){
                    Toast.makeText(activity, "无法读取前一课信息，请检查您是否已购买本书。", Toast.LENGTH_SHORT).show();
                    return;
                }
                activity.dismissOverlays();
                DataSave.spoken_spokenindex--;
                activity.navController.navigate(R.id.id_spokenmain);
            }else if(sender == nextButton){
                // A next lesson exists only when the index is from 0 to size-2; the two checks
                // below reject everything else.
                if(DataSave.spoken_spokenindex >= (wordList.size() - 1)) {return;}
                if(DataSave.spoken_spokenindex < 0) {return;}
                int isnottrue=wordList.get(DataSave.spoken_spokenindex+1).needbuystate;
                if(isnottrue<100&&isnottrue!=0){
                    Toast.makeText(activity, "无法读取后一课信息，请检查您是否已购买本书。", Toast.LENGTH_SHORT).show();
                    return;
                }
                activity.dismissOverlays();
                DataSave.spoken_spokenindex++;
                activity.navController.navigate(R.id.id_spokenmain);
            }
        }
    }
}
