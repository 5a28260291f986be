/*
 * Plays the current unit's selected song or lesson as video, or as audio shown over rotating
 * pictures, alongside its timed sentence list, and offers a shadowing mode in which the user
 * records a sentence, hears it back and may receive a score. Setup in onViewCreated either asks
 * the server for the unit's media list (business code 80) or goes straight to loadCurrentSong,
 * which requests the sentence list (code 81) and starts playback; both replies arrive in
 * onDataReceived. While playback runs, a ProgressTicker polls every 27 ms to move the highlighted
 * sentence and, when continuous reading is off, to pause at sentence boundaries. playState is
 * shared by every control: 0 idle, 1 recording, 2 converting, 3 playing a recording, and seeking,
 * sentence jumps and recording only start from 0. The play button's tag carries its own state: -1
 * stopped, 0 playing, 1 paused.
 */
package com.nordetor.mjxxyydd.columns.song;

import app.common.util.text.AppUtils;
import app.core.base.PurchaseDialog;
import app.media.AudioRecorder;
import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.media.ScoreRequest;
import app.base.core.tools.media.AudioConverter;
import app.ui.pattern.VideoSettingsDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.columns.video.FilmPlayOnActivity;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.utilitis.AutoSwitchImageView;
import com.nordetor.mjxxyydd.utilitis.BaseActivity;
import com.nordetor.mjxxyydd.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 功能：视频播放列表
 */
public class songMain extends HostFragment {

    // 播放状态：0=空闲，1=录音中，2=录音处理中，3=播放录音
    public int playState;
    /**
     * Record button icon; image level 1 goes with the idle prompt and level 0 with the
     * recording-in-progress prompt.
     */
    public ImageView recordIcon;
    public TextView recordText;
    /**
     * Recording playback icon; level 1 means a recording exists and can be played, while level 0
     * is used during recording, during playback and when there is no recording.
     */
    public ImageView playRecordIcon;
    public TextView playRecordText;
    public TextView scoreText;
    /**
     * Five score shields in the shadowing panel; shield n shows the filled drawable when the score
     * is at least n, so a score of 3 fills shields 1 to 3 and leaves 4 and 5 empty.
     */
    public ImageView shield1;
    public ImageView shield2;
    public ImageView shield3;
    public ImageView shield4;
    public ImageView shield5;
    /**
     * Spinner shown by RecordStartTask while a score request is outstanding, and hidden again when
     * the score arrives or another sentence is shown.
     */
    public ProgressBar scoreProgress;
    // 录音定时器
    public RecordTimer recordTimer;
    // 录音时长
    public int recordDuration;
    //录音
    public AudioRecorder recorder;
    // 音频文件目录
    public String audioDir;
    // 阅读显示模式
    public int showTextMode;
    // 结束动作
    public int onCompleteMode;
    // 原声
    public boolean originalSound;
    // 跟读时连续播放
    public boolean readTextContinue;
    // 视频播放时间
    public TextView progressText;
    // 进度条结束时间
    public TextView endText;
    // 得分盾牌布局
    public LinearLayout shieldLayout;
    // 跟读区
    public LinearLayout pronunLayout;

    // 录音播放器
    public MediaPlayer audioPlayer;
    public Button fullScreenButton;
    /**
     * Shadowing toggle; its tag holds the Boolean mode, starting at false in onViewCreated and
     * flipped by ShadowingToggleListener on each click.
     */
    public Button pronunButton;
    /**
     * Shows the English text of the sentence currently loaded into the shadowing panel.
     */
    public TextView pronunText;
    // 播放进度条
    public SeekBar videoSeekBar;
    // 起始时间
    public TextView startText;
    // 当前播放暂停按钮
    public ImageButton playButton;

    /**
     * Tab that shows the sentence list; loadCurrentSong relabels it according to the item's
     * VideoType.
     */
    public TextView lyricTab;
    public TextView introTab;
    /**
     * HTML script text, shown in place of the sentence list when the intro tab is selected.
     */
    public TextView introText;
    /**
     * Kept from onCreateView so that SongAdapter.getView can inflate row layouts.
     */
    public LayoutInflater inflater;
    public Button addSongButton;
    // 视频播放
    public CustomVideoView videoView;
    public ListView songList;
    /**
     * The same list instance is handed to SongAdapter, so items appended in onDataReceived appear
     * in the list after notifyDataSetChanged.
     */
    public ArrayList<SongItem> songItems;
    /**
     * Cached size of songItems, set after the sentence list is parsed; zero makes the previous,
     * next, seek and play controls fall back to plain time-based jumps.
     */
    public int songCount;
    // 媒体类型：1=音频（显示轮播图片）
    public int mediaType;
    // 跟读时自动播放到下一句前暂停
    public boolean pausedByRecord;
    /**
     * Captured once when the fragment is created; StudyingIndex selects the entry of m_songlist
     * that this page plays.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.bookInfo.m_CurrentUnit;

    // 播放暂停按钮
    public class PlayToggleListener implements View.OnClickListener {
        /**
         * Acts on the play button's tag; any value other than -1, 0 or 1 is ignored.
         */
        public void onClick(View v) {
            // === 判定状态 ===
            int mode = (Integer) v.getTag();

            // Stopped, either initially or after completion: restart at time 0 when there are no
            // sentences, otherwise through playSongAt for the first sentence, which also
            // highlights it.
            if (mode == -1) {
                // 停止状态，从头播放
                playButton.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_pause);
                playButton.setTag(0);
                if (songCount <= 0)
                    videoView.seekTo(0);
                else // 播放第一句
                    songMain.playSongAt(songMain.this, 0);
                return;
            }

            // Playing: switch to the paused icon and tag 1, then pause the video.
            if (mode == 0) {
                playButton.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
                return;
            }
            if (mode == 1) {
                // Clearing pausedByRecord lets the ticker resume tracking sentences after it
                // paused playback at a sentence boundary.
                pausedByRecord = false;
                playButton.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.start();
                return;
            }
        }
    }

    /**
     * Keeps the inflater for the list adapter and records this page's path name in the inherited
     * currentPath before inflating the layout.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        this.currentPath = "SongMain";
        return inflater.inflate(R.layout.fragment_videomain, container, false);
    }

    /**
     * 初始化界面、点击事件和句子列表
     */

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Finds every view, resets the playback flags, installs the listeners, and then either
        // requests the unit's media list or loads the selected item.
        super.onViewCreated(view, savedInstanceState);
        // All view lookups go through the inherited rootView.
        songList = rootView.findViewById(R.id.lvTracklist);

        shieldLayout = rootView.findViewById(R.id.llShield);
        pronunLayout = rootView.findViewById(R.id.llPronun);
        pronunButton = rootView.findViewById(R.id.btPronun);
        pronunText = rootView.findViewById(R.id.tvPronunText);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        recordText = rootView.findViewById(R.id.tvRecord);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        playRecordText = rootView.findViewById(R.id.tvPlayrecord);
        scoreText = rootView.findViewById(R.id.tvScore);

        shield1 = rootView.findViewById(R.id.ivShield1);
        shield2 = rootView.findViewById(R.id.ivShield2);
        shield3 = rootView.findViewById(R.id.ivShield3);
        shield4 = rootView.findViewById(R.id.ivShield4);
        shield5 = rootView.findViewById(R.id.ivShield5);
        scoreProgress = rootView.findViewById(R.id.pbGetscore);

        // 初始化按钮引用
        playButton = rootView.findViewById(R.id.ibtPalyAudio);
        progressText = rootView.findViewById(R.id.tvProgress);
        endText = rootView.findViewById(R.id.tvEnd);
        videoSeekBar = rootView.findViewById(R.id.sbVideo);
        startText = rootView.findViewById(R.id.tvStart);
        ImageButton prevButton = rootView.findViewById(R.id.ibtPrevious);
        ImageButton nextButton = rootView.findViewById(R.id.ibtNext);

        LinearLayout recordButton = rootView.findViewById(R.id.llRecord);
        LinearLayout playRecordButton = rootView.findViewById(R.id.llPlayrecord);

        // 视频播放控件
        videoView = rootView.findViewById(R.id.vvVideo);
        imageSwitcher = rootView.findViewById(R.id.aiImage);
        lyricTab = rootView.findViewById(R.id.tab_tvlyric);
        introTab = rootView.findViewById(R.id.tab_tvintro);
        introText = rootView.findViewById(R.id.tv_introduce);
        addSongButton = rootView.findViewById(R.id.btAddsong);
        fullScreenButton = rootView.findViewById(R.id.btFullScreen);

        // The picture switcher and video view share these params; with a 1080-pixel screen width
        // the height becomes (int)(1080 × 0.45) = 486, and onDataReceived later raises only the
        // video view to 0.67 of the width (723) when the item has no sentences.
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) imageSwitcher.getLayoutParams();
        // Picture and video height are derived from MainApp.screenWidth, and the same params are
        // applied to the video view below.
        param.height = (int) (MainApp.screenWidth * 0.45);
        imageSwitcher.setLayoutParams(param);
        imageSwitcher.setMaxWidth(param.width);
        imageSwitcher.setMaxHeight(param.height);

        // The book ID is appended with no separator, so book 12 gives ".../book12/audiotemp/";
        // recordings for every sentence of that book are kept in this directory.
        String STORE_DIRECTORY = MainApp.filesPath + "/book";
        // 音频文件目录
        audioDir = STORE_DIRECTORY + MainApp.bookInfo.m_BookID + "/audiotemp/";
        File folder = new File(audioDir);
        boolean exists = folder.exists();
        if (!exists)
            exists = folder.mkdirs();
        // If the directory can neither be found nor created, setup stops here and none of the
        // listeners below are installed.
        if (!exists)
            return;

        // -1 means no sentence is selected; resumePosition -1 leaves onResume inactive, because it
        // only seeks when the value is above 0.
        currentIndex = -1;
        resumePosition = -1;
        seekPending = false;
        seekTracking = false;
        autoPlaying = false;
        pausedByRecord = false;

        // 录音、试听等操作用播放器
        audioPlayer = new MediaPlayer();
        // 跟读模式关闭
        pronunButton.setTag(false);

        // 句子列表
        songItems = new ArrayList<>();
        songCount = 0;

        // 播放按钮初始为停止状态
        playButton.setTag(-1);

        // When a recording finishes playing, return to idle and restore the record and
        // play-recording prompts; nothing is done once the inherited stopped flag is set.
        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (stopped)
                    return;
                playState = 0;
                playRecordText.setText("播放录音");
                playRecordIcon.setImageLevel(1);
                recordText.setText("点击录音");
                recordIcon.setImageLevel(1);
            }

        });

        // On a playback error, go back to idle, show the no-recording state, and reset the player
        // so it can later accept a new data source; returning false means Android then also calls
        // the completion listener above.
        audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                playState = 0;
                playRecordText.setText("无录音");
                playRecordIcon.setImageLevel(0);
                recordText.setText("点击录音");
                recordIcon.setImageLevel(1);
                audioPlayer.reset();
                return false;
            }
        });

        // 设置录音样式
        pronunLayout.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the spinner's space in the layout.
        scoreProgress.setVisibility(View.INVISIBLE);

        // 设置按钮点击监听器
        Button settingsButton = rootView.findViewById(R.id.btSettings);
        settingsButton.setOnClickListener(new SettingsClickListener(this, settingsButton));
        // Reads the stored settings before the listeners below and the sentence parsing depend on
        // showTextMode, onCompleteMode, originalSound and readTextContinue.
        loadPreferences();
        pronunButton.setOnClickListener(new ShadowingToggleListener());
        recordButton.setOnClickListener(new RecordListener());
        playRecordButton.setOnClickListener(new PlayRecordListener());
        songList.setOnItemClickListener(new ItemClickListener());

        playClickListener = new PlayToggleListener();
        playButton.setOnClickListener(playClickListener);

        seekListener = new SeekListener();
        videoSeekBar.setOnSeekBarChangeListener(seekListener);
        // Returning true consumes the touch, so the seek bar cannot be dragged while recording,
        // converting or playing a recording.
        videoSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !(playState == 0);
            }
        });

        // 上一句/下一句
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Without sentences, jump back by one twentieth of the duration, for example 10000
                // ms on a 200000 ms video; with sentences, play the previous one, and nothing
                // happens from the first sentence or when none is selected.
                if (songCount <= 0) {
                    int now = videoView.getCurrentPosition() - videoView.duration / 20;
                    playButton.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(now);
                    return;
                }

                int next = currentIndex - 1;
                if (next >= 0)
                    songMain.playSongAt(songMain.this, next);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Mirror of the previous button: jump forward by duration/20 without sentences,
                // otherwise play the next sentence if the list has one.
                if (songCount <= 0) {
                    int now = videoView.getCurrentPosition() + videoView.duration / 20;
                    playButton.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(now);
                    return;
                }

                int next = currentIndex + 1;
                if (next < songList.getCount())
                    songMain.playSongAt(songMain.this, next);
            }
        });

        ProgressBar progressBar = rootView.findViewById(R.id.pbLoading);
        // 设置加载进度条
        videoView.setLoadingVisibility(progressBar, 0);
        // Reuses the picture switcher's params, so video and picture occupy the same area.
        videoView.setLayoutParams(param);
        videoView.videoWidth = param.width;
        videoView.videoHeight = param.height;

        // On completion: mark the view completed so the ticker stops polling, show the full
        // progress, uncheck the current sentence, set the button to stopped (-1), and stop the
        // picture rotation for audio items; what follows depends on onCompleteMode.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (stopped)
                    return;
                videoView.completed = true;
                int duration = videoView.duration;
                updateProgress(duration, duration);

                if (songCount > 0 && currentIndex >= 0 && currentIndex < songCount) {
                    SongItem item = songItems.get(currentIndex);
                    // 是否“正在”显示当前条
                    if (item != null && item.checked) {
                        item.checked = false;
                        adapter.notifyDataSetInvalidated();
                    }
                }

                playButton.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_bottom_play);
                playButton.setTag(-1);

                if (mediaType == 1) {
                    imageSwitcher.stopSwitch();
                }

                // Mode 1 repeats: the tag is now -1, so the toggle listener restarts from time 0
                // or from the first sentence.
                if (onCompleteMode == 1) {
                    //循环播放，从头继续播放
                    playClickListener.onClick(playButton);
                    return;
                }

                // Mode 2 continues with the unit's next item, wrapping to the first; with
                // StudyingIndex 2 in a list of 3 the next index is 0.
                if (onCompleteMode == 2) {// 连播
                    int nextIndex = 0;
                    if (unitInfo.StudyingIndex + 1 < unitInfo.m_songlist.size())
                        nextIndex = unitInfo.StudyingIndex + 1;

                    HashMap<String, Object> map = unitInfo.m_songlist.get(nextIndex);
                    if (map == null)
                        return;

                    // An item whose UserType is 0 or below opens the purchase dialog instead of
                    // advancing.
                    int UserType = AudioConverter.parseInt(String.valueOf(map.get("UserType")), 0);
                    if (UserType <= 0) {
                        PurchaseDialog purchaseDialog = new PurchaseDialog(activity);
                        purchaseDialog.show();
                    } else {
                        activity.dismissOverlays();

                        // 转播放页面,并保存下次播放索引
                        unitInfo.StudyingIndex = nextIndex;
                        // StudyingIndex is stored before navigating, because loadCurrentSong reads
                        // it to pick the item to play.
                        activity.navController.navigate(R.id.id_songmain);
                    }
                }
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // 删除缓存
                File file = new File(videoView.videoPath);
                if (file.isFile() && file.exists())
                    file.delete();
                mp.reset();
                return false;
            }
        });

        // 获得进度条更新Handler
        handler = new Handler(Looper.getMainLooper());
        // 设置句子列表适配器
        adapter = new SongAdapter(songItems);
        songList.setAdapter(adapter);

        // A negative StudyingIndex means no item was chosen, so the unit's media list is requested
        // with business code 80 and onDataReceived selects its first entry.
        if (unitInfo.StudyingIndex < 0) {
            HttpRequestTask httpRequestTask = new HttpRequestTask(activity);
            httpRequestTask.loadVideoList(String.valueOf(80),
                    String.valueOf(MainApp.bookInfo.m_BookID), String.valueOf(unitInfo._id));
        } else {
            loadCurrentSong();
        }
    }

    /**
     * Loads the item at StudyingIndex: sets titles, requests its sentences (code 81, answered
     * asynchronously in onDataReceived), stores a studied-item note, starts playback, and prepares
     * the intro tab and the full-screen button. A missing list or an index out of range returns to
     * the unit page.
     */
    public final void loadCurrentSong() {
        if (unitInfo.m_songlist == null) {
            activity.navController.navigate(R.id.id_videounit);
            return;
        }
        if (unitInfo.StudyingIndex < 0 || unitInfo.StudyingIndex >= unitInfo.m_songlist.size()) {
            activity.navController.navigate(R.id.id_videounit);
            return;
        }

        HashMap<String, Object> map = unitInfo.m_songlist.get(unitInfo.StudyingIndex);
        // String.valueOf turns whatever type the map holds into text before it is parsed, with 0
        // passed as the fallback.
        int VideoID = AudioConverter.parseInt(String.valueOf(map.get("VideoID")), 0);
        mediaType = AudioConverter.parseInt(String.valueOf(map.get("MediaType")), 0);
        String VideoName = (String) (map.get("VideoName"));
        int VideoType = AudioConverter.parseInt(String.valueOf(map.get("VideoType")), 0);

        // 显示页面标题
        activity.setTitles(unitInfo.unitname, VideoName);

        // 加载句子列表
        HttpRequestTask httpRequestTask = new HttpRequestTask(activity);
        httpRequestTask.loadVideoTrack(String.valueOf(81),
                String.valueOf(VideoID));

        String url = "";
        // VideoType 0 is labelled as a lesson text; any other value is labelled as a song.
        if (VideoType == 0) {
            url = AppUtils.appendToString(new StringBuilder(), "您学习了课文", VideoName);
            lyricTab.setText("课文");
        } else {
            // 显示“歌词”名称
            lyricTab.setText("歌词");
            url = AppUtils.appendToString(new StringBuilder(), "您学习了歌曲", VideoName);
        }
        // Stores the studied-item text under "ItemStudied" plus the activity's requestState.
        SharedPreferences.Editor sharedPref = AppUtils.editPrefs(activity, "YSMJFiles", activity.MODE_PRIVATE);
        sharedPref.putString(AppUtils.newBuilder("ItemStudied").append(activity.requestState).toString(), url);
        sharedPref.apply();

        // Playback starts only when the file name is longer than 2 characters; otherwise the page
        // shows sentences without media.
        String fileName = (String) map.get("FileName");

        // 是否有视频文件
        if (fileName != null && fileName.length() > 2) {
            // 判断文件是否需要从服务器下载
            String filePath = AppUtils.appendToString(new StringBuilder().append(MainApp.videoCachePath), MainApp.bookInfo.m_BookID, "_", fileName);
            // The cache path is videoCachePath + bookID + "_" + fileName, so book 12 with "a.mp4"
            // gives "<cache>12_a.mp4".
            File file = new File(filePath);
            // A missing, non-file or empty cached copy is streamed through the local proxy
            // instead, with the file name appended as a query parameter; both the URL and the name
            // must be non-empty, or nothing is played.
            if (!file.exists() || !file.isFile() || file.length() <= 0L) {
                // 通过代理地址播放
                String url2 = (String) map.get("FileURL");
                String filename = (String) map.get("FileName");
                if (!TextUtils.isEmpty(url2) && !TextUtils.isEmpty(filename))
                    startPlayback(MainApp.getProxyServer().getProxyUrl(url2 + "&filename=" + filename));
            } else
                startPlayback(filePath);
        }

        // 显示或隐藏文档
        if (MainApp.adsDisabled && !MainApp.bookInfo.m_actived) {
            // With ads disabled and the book not activated, the script tab and text are hidden.
            introText.setVisibility(View.GONE);
            introTab.setVisibility(View.GONE);
        } else {
            // LinkMovementMethod makes links inside the HTML script clickable.
            introText.setMovementMethod(LinkMovementMethod.getInstance());
            String script = (String) map.get("Script");
            if (!TextUtils.isEmpty(script)) {
                introText.setText(Html.fromHtml(script));

                // 显示页签
                introTab.setVisibility(View.VISIBLE);
                // The two tabs swap colors and toggle between the script text and the sentence
                // list; the tabs get these handlers only when a script exists.
                introTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        introTab.setTextColor(getResources().getColor(R.color.colorWhite));
                        introTab.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        introText.setVisibility(View.VISIBLE);
                        lyricTab.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        lyricTab.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                        songList.setVisibility(View.GONE);
                    }
                });
                lyricTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        lyricTab.setTextColor(getResources().getColor(R.color.colorWhite));
                        lyricTab.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        songList.setVisibility(View.VISIBLE);
                        introTab.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        introTab.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                        introText.setVisibility(View.GONE);
                    }
                });
            } else {
                introTab.setVisibility(View.GONE);
            }
        }

        addSongButton.setVisibility(View.GONE);

        // 全屏按钮事件，重复点击无效
        launchingFullScreen = false;
        // Copied into a final local so the click handler can pass it to the full-screen activity.
        final String title = VideoName;
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // launchingFullScreen blocks repeat clicks and also keeps the ticker idle until
                // onActivityResult clears it.
                if (launchingFullScreen)
                    return;
                // Nothing to hand over before any media path has been set.
                if (TextUtils.isEmpty(videoView.videoPath))
                    return;

                launchingFullScreen = true;

                // Passes the title, the media path and, when past 0, the current position; request
                // code 11 is used, but onActivityResult does not check it.
                Intent fullIntent = new Intent(activity, FilmPlayOnActivity.class);
                fullIntent.putExtra("title", title);
                fullIntent.putExtra("url", videoView.videoPath);
                if (videoView.getCurrentPosition() > 0)
                    fullIntent.putExtra("time", videoView.getCurrentPosition());
                startActivityForResult(fullIntent, 11);
            }
        });
    }

    // 返回时保存当前播放时间
    public int resumePosition;
    /**
     * True from a full-screen click until onActivityResult runs.
     */
    public boolean launchingFullScreen;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reads the returned position from the "result" extra, defaulting to 0, and resynchronises
        // the page to it; the request code is not checked.
        launchingFullScreen = false;
        int time = 0;
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null)
                time = bundle.getInt("result", 0);
        }

        // Positions within 100 ms of the start or end are ignored; for a 60000 ms video only 101
        // to 59899 ms are applied.
        if (time <= 100 || time >= videoView.duration - 100)
            return;
        resumePosition = time;

        // Without sentences, simply resume playing at the returned time.
        if (songCount <= 0) {
            playButton.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(time);
            return;
        }

        SongItem next = null;
        SongItem now = null;
        // Finds the first sentence whose end is past the time; with sentences ending at 3.2 s and
        // 7.5 s, a time of 5000 ms selects index 1.
        int hitIndex = -1;

        // 查找所在句子
        for (int i = 0; i < songCount; ++i) {
            now = songItems.get(i);
            // Sentence times are seconds and converted to milliseconds; an end below 0.001 s is
            // treated as running to the end of the media.
            int end = (now.endTime < 0.001 ? videoView.duration : (int) (now.endTime * 1000));
            if (time < end) {
                hitIndex = i;
                next = now;
                break;
            }
        }

        playButton.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_pause);
        playButton.setTag(0);
        videoView.seekTo(time);

        // A time past the last sentence's end, or one inside the current sentence, only seeks.
        if (next == null || (hitIndex == currentIndex))
            return;

        // Tells the ticker to wait until the position reaches the newly selected sentence before
        // advancing automatically.
        seekPending = true;
        // 取消原句选中
        if (currentIndex >= 0 && currentIndex < songCount) {
            SongItem old = songItems.get(currentIndex);
            if (old != null && old.checked)
                old.checked = false;
        }

        currentIndex = hitIndex;
        next.checked = true;
        songList.setSelectionFromTop(hitIndex, 0);

        adapter.selectedIndex = currentIndex;
        adapter.notifyDataSetInvalidated();

        // 跟读模式
        if (recordMode) {
            // In shadowing mode the panel is refreshed for the new sentence.
            showSongItem(next);
        }
    }

    /**
     * 服务器接口返回数据
     */

    @Override
    public void onDataReceived(int businessCode, String errorMessage, JSONArray data, String arrayElementType, byte[] bytes) {
        // Code 81 carries sentences and code 80 the unit's media list; any other code is ignored.
        if (businessCode == 81) {
            // 处理句子列表数据
            if (data != null) {
                // Each sentence row is an array of id, begin and end in seconds, English text,
                // audio URL, Chinese text and score type; missing fields take the defaults given.
                for (int i = 0; i < data.length(); ++i) {
                    JSONArray item = data.optJSONArray(i);
                    int id = item.optInt(0, 0);
                    double beginTime = item.optDouble(1, 0);
                    double endTime = item.optDouble(2, 0);
                    String textEn = item.optString(3, "");
                    String mediaUrl = item.optString(4, "");
                    String textCn = item.optString(5, "");
                    int scoreType = item.optInt(6, 0);

                    SongItem ui = new SongItem();
                    ui.itemId = id;
                    ui.textEn = textEn;
                    ui.audioUrl = mediaUrl;
                    ui.textCn = textCn;
                    ui.startTime = beginTime;
                    ui.endTime = endTime;
                    ui.scoreType = scoreType;
                    // New items copy the current display mode; the settings callback rewrites
                    // every item when that mode changes.
                    ui.showMode = showTextMode;
                    // The recording path is audioDir + userID + "_" + itemId + ".wav", for example
                    // ".../audiotemp/7_42.wav"; startRecording uses the same stem, so
                    // RecordCallback's WAV output lands exactly at this path.
                    ui.filePath = AppUtils.appendToString(new StringBuilder().append(audioDir).append(MainApp.userInfo.m_UserID).append("_"), ui.itemId, ".wav");

                    songItems.add(ui);
                }
            }

            // UI更新
            songCount = songItems.size();
            // With sentences the shadowing button is shown; without them the video view is
            // enlarged to 0.67 of the screen width and shadowing is unavailable.
            if (songCount > 0) {
                adapter.notifyDataSetChanged();
                pronunButton.setVisibility(View.VISIBLE);
            } else {
                FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) videoView.getLayoutParams();
                param.height = (int) (MainApp.screenWidth * 0.67);
                videoView.setLayoutParams(param);
                videoView.videoWidth = param.width;
                videoView.videoHeight = param.height;
                pronunButton.setVisibility(View.GONE);
            }
        } else if (businessCode == 80) {
            // 服务器没传回视频列表数据
            if (data == null)
                return;
            // 只处理第一个视听文件
            if (data.length() > 0) {
                // Only the first entry of the list is used; its fields are read by position.
                JSONArray element = data.optJSONArray(0);
                int VideoID = element.optInt(0, 0);
                String name = element.optString(1, "");
                String FileName = element.optString(2, "");
                String FileURL = element.optString(3, "");

                int MediaType = element.optInt(4, 0);
                String Script = element.optString(5, "");
                int Part = element.optInt(6, 0);
                String SubName = element.optString(7, "");
                int videoType = element.optInt(8, 0);

                // The access level is derived locally: 102 with ads disabled, 101 for an activated
                // book, 0 when the unit has no free uses left, otherwise 1; only values of 0 or
                // below are checked in continuous playback.
                int UserType = 1;
                if (MainApp.adsDisabled)
                    UserType = 102;
                else if (MainApp.bookInfo.m_actived)
                    UserType = 101;
                else if (unitInfo.freecount <= 0)
                    UserType = 0;

                HashMap<String, Object> video = new HashMap<>();
                video.put("VideoID", VideoID);
                video.put("VideoName", name);
                video.put("SubName", SubName);
                video.put("FileName", FileName);
                video.put("FileURL", FileURL);
                video.put("MediaType", MediaType);
                video.put("VideoType", videoType);
                video.put("UserType", UserType);
                video.put("Script", Script);
                video.put("Part", Part);

                // The entry is appended and selected as index 0, then loaded like a chosen item;
                // an empty list returns to the unit page, and a null list does nothing.
                unitInfo.m_songlist.add(video);
                unitInfo.StudyingIndex = 0;
                loadCurrentSong();
            } else {
                activity.navController.navigate(R.id.id_videounit);
            }
        }
    }

    // 获取评分回调
    public class ScoreCallback implements ScoreRequest.ScoreListener {
        /**
         * Token of the recording this callback belongs to, captured when the request was made.
         */
        public final String recordId;

        public ScoreCallback(String id) {
            recordId = id;
        }

        @Override
        public void onResult(int errorCode, String desc, int score, String detail) {
            // 退出界面
            if (stopped)
                return;
            // 保存评测数据
            if (currentIndex < 0 || currentIndex >= songCount)
                return;

            // recordToken changes with each new recording and is cleared by sentence jumps and
            // mode switches in shadowing, so a result for an older recording is dropped.
            if (!recordId.equals(recordToken))
                return;

            SongItem item = songItems.get(currentIndex);
            // Error code 0 means success: store the score and its texts, then fill the shields;
            // any other code hides them.
            if (errorCode == 0) {
                item.score = score;
                item.scoreDesc = desc;
                item.scoreDetail = detail;

                // Panel text is the description followed by the detail, separated by a space.
                String showText = String.format(Locale.CHINESE, "得分：%s", desc);
                showText = AppUtils.concat(showText, " ", detail);
                scoreText.setText(showText);

                scoreProgress.setVisibility(View.INVISIBLE);

                // Fills the first score shields; a score of 4 fills shields 1 to 4 and leaves
                // shield 5 empty.
                if (score >= 1) {
                    shield1.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_d);
                } else {
                    shield1.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_u);
                }

                if (score >= 2) {
                    shield2.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_d);
                } else {
                    shield2.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_u);
                }
                if (score >= 3) {
                    shield3.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_d);
                } else {
                    shield3.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_u);
                }
                if (score >= 4) {
                    shield4.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_d);
                } else {
                    shield4.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_u);
                }
                if (score >= 5) {
                    shield5.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_d);
                } else {
                    shield5.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_u);
                }
                shieldLayout.setVisibility(View.VISIBLE);
            } else {
                shieldLayout.setVisibility(View.INVISIBLE);
            }

            // 恢复录音按钮状态
            recordText.setText("点击录音");
            recordIcon.setImageLevel(1);

            // 更新“播放”录音按钮状态
            File file = new File(item.filePath);
            if (file.exists() && file.isFile() && file.length() > 0L) {
                playRecordText.setText("播放录音");
                playRecordIcon.setImageLevel(1);
            } else {
                playRecordText.setText("无录音");
                playRecordIcon.setImageLevel(0);
            }
            // 更新列表得分
            playState = 0;

            // Redraws the list so the row shows its new score.
            adapter.notifyDataSetChanged();
        }
    }

    // 进度条更新Handler
    public Handler handler;
    // 进度条循环更新
    public ProgressTicker progressTicker;

    /**
     * Runs every 27 ms once startPlayback posts it, until onDestroyView removes it; it works only
     * while idle, not paused at a sentence boundary, not stopped, completed or preparing, not
     * being dragged, and not handed to full screen.
     */
    public class ProgressTicker implements Runnable {
        @Override
        public void run() {

            if (playState == 0 && !pausedByRecord && !videoView.isStopped && !videoView.completed && !videoView.preparing && !seekTracking && !launchingFullScreen) {
                // 定时更新视频播放状态
                int now = videoView.getCurrentPosition();
                if (songCount > 0) {
                    SongItem item;
                    int next = -1;
                    // After a seek, find the sentence that contains the position and clear
                    // seekPending only when it matches currentIndex, so a stale position reported
                    // before the seek takes effect cannot trigger an automatic jump.
                    if (seekPending) {
                        // 查找当前位置所在句子
                        for (int i = 0; i < songCount; ++i) {
                            item = songItems.get(i);
                            int end = (item.endTime < 0.001 ? videoView.duration : (int) (item.endTime * 1000));
                            if (now >= end)
                                continue;
                            next = i;
                            break;
                        }
                        // 已定位到目标句子
                        if (currentIndex == next) {
                            seekPending = false;
                            Log.i("Video", "Pos:" + now + "Want:" + currentIndex + "#####NOW:" + next + "#######");
                        }
                    } else {
                        item = null;
                        // Scans forward from the sentence after the current one and keeps the last
                        // one whose start has been reached; with starts at 0, 2.5 and 5.0 s,
                        // currentIndex 0 and position 5200 ms the result is index 2.
                        int curr = currentIndex;

                        // 查找已开始播放的最后一句
                        for (int i = curr + 1; i < songCount; ++i) {
                            SongItem songItem = songItems.get(i);

                            if (now < songItem.startTime * 1000) {
                                break;
                            }

                            next = i;
                            item = songItem;
                        }
                        if (item != null && next != currentIndex) {
                            // When a selection started this playback and continuous reading is
                            // off, pause at the next boundary and set pausedByRecord so the ticker
                            // stays idle until the play button is pressed; otherwise move to that
                            // sentence through playSongAt.
                            if (autoPlaying && !readTextContinue) {
                                autoPlaying = false;
                                pausedByRecord = true;
                                playButton.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_bottom_play);
                                playButton.setTag(1);
                                videoView.pause();
                            } else {
                                Log.i("Video", "POS:" + now + "GO:" + next + "###################");
                                songMain.playSongAt(songMain.this, next);
                            }
                        }
                    }
                }

                // The progress display is refreshed on every active tick, with or without
                // sentences.
                updateProgress(videoView.duration, now);
            }

            // Re-posts itself on every run, including idle ones, so polling carries on after a
            // pause or a recording.
            handler.postDelayed(this, 27);
        }

    }

    /**
     * Defaults: show both languages, no action on completion, recorded voice preferred, continuous
     * reading on. Called again when shadowing is switched off, which restores readTextContinue
     * after shadowing forced it to false.
     */
    public final void loadPreferences() {
        // 读取设置界面保存的设置
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("YSMJFiles", activity.MODE_PRIVATE);
        showTextMode = prefs.getInt("VideoShowTextMode", 0);
        onCompleteMode = prefs.getInt("OnCompleteMode", 0);
        originalSound = prefs.getBoolean("VideoOriginalSound", false);
        readTextContinue = prefs.getBoolean("VideoReadTextContinue", true);
    }

    /**
     * 设置按钮点击事件内部类
     *
     */
    public class SettingsClickListener implements View.OnClickListener {
        // 外部类
        public final songMain owner;
        // 点击的按钮
        public final Button button;

        // 内部类构造方法
        public SettingsClickListener(songMain owner, Button button) {
            // Holds the fragment and the settings button so the nested callback can reach both.
            this.owner = owner;
            this.button = button;
        }

        /**
         * Greys the settings icon while the dialog is open and passes it the current values;
         * SettingsCallback restores the icon.
         */
        @Override
        public void onClick(View v) {
            // 更换图标颜色
            button.setCompoundDrawablesWithIntrinsicBounds(null, owner.getResources().getDrawable(com.nordetor.mjxxyydd.R.drawable.ic_settings_dis), null, null);

            // 创建设置 点击事件回调
            final SettingsClickListener listener = this;
            new VideoSettingsDialog(
                    owner.activity,
                    new SettingsCallback(listener),
                    owner.showTextMode,
                    owner.originalSound,
                    owner.readTextContinue,
                    owner.onCompleteMode
            ).show();
        }

        // 设置 点击事件回调内部类
        public class SettingsCallback implements VideoSettingsDialog.VideoSettingsCallback {
            // 外部内部类
            public final SettingsClickListener listener;

            public SettingsCallback(SettingsClickListener listener) {
                this.listener = listener;
            }

            /**
             * The icon is restored whatever the outcome; a reset value of 0 means the dialog was
             * not confirmed and nothing changes.
             */
            @Override
            public void onSettingsChanged(int reset, int showTextMode, boolean originalSound, boolean readTextContinue, int onCompleteMode) {
                // 恢复图标色
                listener.button.setCompoundDrawablesWithIntrinsicBounds(null, listener.owner.getResources().getDrawable(com.nordetor.mjxxyydd.R.drawable.ic_settings_gray), null, null);

                // 未确认设置
                if (reset == 0) {
                    return;
                }

                // 读新设置参数
                listener.owner.originalSound = originalSound;
                listener.owner.onCompleteMode = onCompleteMode;
                listener.owner.readTextContinue = readTextContinue;
                // A display mode change is copied to every parsed sentence and the list is
                // redrawn; the other settings only take effect on later use.
                if (showTextMode != listener.owner.showTextMode) {
                    listener.owner.showTextMode = showTextMode;
                    for (int i = 0; i < listener.owner.songCount; ++i) {
                        SongItem ui = listener.owner.songItems.get(i);
                        ui.showMode = listener.owner.showTextMode;
                    }
                    listener.owner.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // 当前播放项目索引
    public int currentIndex;

    // 停止录音和录音播放
    public final void stopPlayback() {
        // Returns to idle: cancels the record timer, stops the recorder (an IllegalStateException
        // from stopping is caught and logged), and stops the recording player if it is playing;
        // the play-recording label is left to the caller.
        playState = 0;
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            recorder = null;
        }
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stop();
        }
        recordText.setText("点击录音");
        recordIcon.setImageLevel(1);
    }

    // 播放录音
    public class PlayRecordListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Ignored while recording or converting.
            if (playState == 1)
                return;
            if (playState == 2)
                return;

            if (audioPlayer == null)
                return;
            if (songCount <= 0)
                return;
            // From idle, play the current sentence's recording; from state 3, stop it.
            if (playState == 0) {
                if (currentIndex < 0 || currentIndex >= songCount)
                    return;
                SongItem item = songItems.get(currentIndex);
                File file = new File(item.filePath);
                if (!file.exists())
                    return;

                playButton.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_bottom_play);
                playButton.setTag(1);
                // The video is paused so the recording is heard alone.
                videoView.pause();

                // stopPlayback sets playState to 0, so it must run before state 3 is set here.
                stopPlayback();
                playState = 3;

                // reset is needed before setDataSource, and prepare blocks until the file is
                // ready; on failure the state returns to idle.
                audioPlayer.reset();
                try {
                    audioPlayer.setDataSource(item.filePath);
                    audioPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    playState = 0;
                    return;
                }

                audioPlayer.start();
                playRecordText.setText("点击停止");
                playRecordIcon.setImageLevel(0);
            } else if (playState == 3) {
                stopPlayback();
                playRecordText.setText("播放录音");
                playRecordIcon.setImageLevel(1);
            }
        }
    }

    // 录音计时器
    public class RecordTimer extends CountDownTimer {
        /**
         * Recording length in milliseconds, kept to compute elapsed time on each tick.
         */
        public final int durationMs;

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *   to {@link #start()} until the countdown is done and {@link #onFinish()}
         *   is called.
         * @param countDownInterval The interval along the way to receive
         *   {@link #onTick(long)} callbacks.
         */
        public RecordTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            durationMs = (int) millisInFuture;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Once recording has ended, for example after a tap on stop, the timer cancels itself
            // and releases the recorder.
            if (playState != 1) {
                cancel();
                recordTimer = null;
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
                return;
            }

            if (activity.isFinishing())
                return;
            if (recorder == null) {
                cancel();
                recordTimer = null;
                return;
            }

            // Elapsed time is the total minus what remains; with 3000 ms total and 1200 ms left,
            // the bar shows 1800 of 3000.
            int readed = (int) (durationMs - millisUntilFinished);
            if (readed > 0) {
                updateProgress(recordDuration, readed);
            }
        }

        @Override
        public void onFinish() {
            // When time runs out the recorder is stopped, unless the activity is finishing or the
            // page has stopped.
            if (activity.isFinishing())
                return;
            if (stopped)
                return;
            recordTimer = null;
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder = null;
            }
        }
    }

    // 录音结束回调
    public class RecordCallback implements AudioRecorder.EvaluationListener {
        /**
         * Recording stem without extension; the recorder's PCM output is read from path +
         * "_out.pcm".
         */
        public final String path;
        public final SongItem item;
        public final String recordName;

        public RecordCallback(
                String path,
                SongItem ui,
                String recordName) {
            this.path = path;
            this.item = ui;
            this.recordName = recordName;
        }

        @Override
        public void onRecordFinished() {
            if (stopped)
                return;
            playState = 2;

            // 更新录音结束状态
            activity.runOnUiThread(new RecordDoneTask());

            // 转换为wav文件
            String input = path + "_out.pcm";
            // The WAV name equals the sentence's filePath, so playSongAt and PlayRecordListener
            // pick this recording up later.
            String out = path + ".wav";
            AudioConverter.pcmToWav(input, out, true);

            if (AppUtils.fileExists(out)) {
                // Scoring is requested only for sentences whose scoreType is above 0, tagged with
                // the current recordToken so that ScoreCallback can reject results for older
                // recordings.
                if (item.scoreType > 0) {
                    new ScoreRequest(
                            item.audioUrl,
                            recordName,
                            out,
                            unitInfo._id,
                            "pcm",
                            new ScoreCallback(recordToken));
                }
                // Playback of the new recording is posted after the score request has been
                // created.
                activity.runOnUiThread(new RecordStartTask(RecordCallback.this, out));
            } else {
                // Without a WAV file the state goes back to idle and the no-recording state is
                // shown.
                playState = 0;
                activity.runOnUiThread(() -> { playRecordText.setText("无录音"); playRecordIcon.setImageLevel(0); });
            }
        }


        public class RecordDoneTask implements Runnable {
            @Override
            public void run() {
                if (stopped)
                    return;

                // Fills the progress bar to its end and restores the record prompt.
                updateProgress(recordDuration, recordDuration);
                // 恢复录音按钮状态
                recordText.setText("点击录音");
                recordIcon.setImageLevel(1);
            }
        }

        public class RecordStartTask implements Runnable {
            public final RecordCallback callback;
            public final String path;

            public RecordStartTask(RecordCallback callback, String path) {
                this.callback = callback;
                this.path = path;
            }

            @Override
            public void run() {
                if (stopped)
                    return;

                // State 3 lasts until the recording player completes, fails or is stopped; the
                // score spinner appears only for scored sentences.
                playState = 3;
                if (callback.item.scoreType > 0) {
                    scoreProgress.setVisibility(View.VISIBLE);
                    scoreText.setText("");
                }

                // 初始化播放录音播放器
                audioPlayer.reset();
                try {
                    audioPlayer.setDataSource(path);
                    audioPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    playState = 0;
                    playRecordText.setText("无录音");
                    playRecordIcon.setImageLevel(0);
                    return;
                }

                audioPlayer.start();
                // 更新录音按钮状态
                playRecordText.setText("点击停止");
                playRecordIcon.setImageLevel(0);
            }

        }
    }

    // 当前录音标识，用于匹配评分回调
    public String recordToken;

    // 录音
    public class RecordListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 正在录音
            if (playState == 1) {
                // A tap while recording stops early: the timer is cancelled and the recorder
                // stopped, and the recorder's callback takes over from there.
                if (recordTimer != null) {
                    recordTimer.cancel();
                    recordTimer = null;
                }
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    recorder = null;
                }
                return;
            }
            if (playState != 0)
                return;

            // recordDuration is set only by showSongItem (at least 1000 ms), so recording is
            // refused until a sentence has been shown in the shadowing panel.
            if (recordDuration < 100)
                return;

            // 申请录音权限
            if (activity.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                startRecording();
            } else {
                // The callback is kept in a static BaseActivity field and matched by request code
                // 9.
                BaseActivity.permissionCallback = new RecordPermissionCallback();
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        9);
            }
        }

        /**
         * Records the current sentence: requires a selected item, enters state 1, pauses the
         * video, stops any previous playback or recording, resets the panel, and starts the
         * recorder with a countdown timer.
         */
        public final void startRecording() {
            // 检查是否有当前项目
            if (songCount <= 0)
                return;
            if (currentIndex < 0 || currentIndex >= songCount) {
                Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                return;
            }
            SongItem item = songItems.get(currentIndex);
            if (item == null) {
                Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                return;
            }

            // State 1 is set before the stops below, which do not change playState.
            playState = 1;
            // 暂停视频
            videoView.pause();
            playButton.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_bottom_play);
            playButton.setTag(1);

            // 停止试听和录音
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            if (recordTimer != null) {
                recordTimer.cancel();
                recordTimer = null;
            }
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder = null;
            }

            // 更新录音按钮状态
            recordText.setText("点击停止");
            recordIcon.setImageLevel(0);
            playRecordText.setText("正在录音");
            playRecordIcon.setImageLevel(0);
            resetShields();
            scoreText.setText("");
            updateProgress(recordDuration, 0);

            // (重新)录音
            String file = MainApp.userInfo.m_UserID + "_" + item.itemId;
            // For user 7 and sentence 42 the stem is audioDir + "7_42", which later becomes
            // "7_42.wav".
            String path = AppUtils.appendToString(new StringBuilder(), songMain.this.audioDir, file);

            // 产生录音Id为了判断录音对象
            recorder = AudioRecorder.RecorderBuilder.instance;
            // A fresh 8-character token marks this recording so that only its score is applied.
            recordToken = AudioConverter.randomString(8);
            recorder.prepare(path, new RecordCallback(path, item, file));

            // 在录音回调中再执行评测
            recorder.start(null);
            // 启动录音定时器
            recordTimer = new RecordTimer(recordDuration, 27);
            // The timer runs for recordDuration and ticks every 27 ms to drive the progress bar.
            recordTimer.start();
        }

        // 申请录音权限回调
        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
            @Override
            public void onPermissionResult(int requestCode, @NonNull int[] grantResults) {
                // Request code 9 matches the request above; a denial or an empty result shows a
                // toast instead of recording.
                if (requestCode == 9) {
                    if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //继续处理录音
                    startRecording();
                }
            }
        }
    }

    // 拖动后等待定位到目标句子
    public boolean seekPending;
    /**
     * Kept so other handlers can trigger play or pause through the same logic, as the repeat mode
     * on completion does.
     */
    public PlayToggleListener playClickListener;
    /**
     * Kept so updateProgress can reattach it after setting progress with the listener detached.
     */
    public SeekListener seekListener;

    // 手动拖动进度条
    public boolean seekTracking;

    // 跟读模式
    public boolean recordMode;
    /**
     * Set by playSongAt and cleared when the ticker pauses at the next boundary; with
     * readTextContinue false it limits playback to one sentence per selection.
     */
    public boolean autoPlaying;

    public class SeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // While dragging, only the time labels follow the thumb; updateProgress detaches this
            // listener before setting progress, so the call does not re-enter here.
            if (videoView.mediaPlayer == null) return;
            if (playState != 0) return;
            if (videoView.preparing) return;

            updateProgress(videoView.duration, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (videoView.mediaPlayer == null) return;
            if (playState != 0) return;
            if (videoView.preparing) return;

            // Set only when the drag starts with the player ready and idle, so onStopTrackingTouch
            // acts only on drags that passed these checks.
            seekTracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!seekTracking)
                return;
            if (videoView.mediaPlayer == null) return;
            if (playState != 0) return;
            if (videoView.preparing) return;

            seekTracking = false;

            // Uses the same sentence lookup as onActivityResult: the first sentence whose end (in
            // ms, open-ended when below 0.001 s) is after the dropped position.
            int time = seekBar.getProgress();
            if (songCount <= 0) {
                playButton.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(time);
                return;
            }

            SongItem next = null;
            SongItem now = null;
            int hitIndex = -1;

            // 查找所在句子
            for (int i = 0; i < songCount; ++i) {
                now = songItems.get(i);
                int end = (now.endTime < 0.001 ? videoView.duration : (int) (now.endTime * 1000));
                if (time < end) {
                    hitIndex = i;
                    next = now;
                    break;
                }
            }

            playButton.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(time);

            if (next == null) return;
            if (hitIndex == currentIndex) return;

            // Makes the ticker wait until the position reaches the chosen sentence before it
            // advances on its own.
            seekPending = true;
            // 取消原句选中
            if (currentIndex >= 0 && currentIndex < songCount) {
                SongItem old = songItems.get(currentIndex);
                if (old != null && old.checked)
                    old.checked = false;
            }

            currentIndex = hitIndex;
            next.checked = true;
            songList.setSelectionFromTop(hitIndex, 0);

            adapter.selectedIndex = currentIndex;
            adapter.notifyDataSetInvalidated();

            // 跟读模式
            if (recordMode) {
                // In shadowing mode the panel follows the newly selected sentence.
                showSongItem(next);
            }
        }
    }

    /**
     * Loads a sentence into the shadowing panel: text, record prompt, recording length, stored
     * score and recording availability.
     */
    public final void showSongItem(SongItem songItem) {
        SongItem item = songItem;

        // Shown as plain text here, while the list renders the same field as HTML.
        pronunText.setText(item.textEn);

        recordText.setText("点击录音");
        recordIcon.setImageLevel(1);

        // 录音时长为本句时长加100毫秒，至少1秒
        recordDuration = (int) ((item.endTime < 0.001 ? videoView.duration - item.startTime * 1000 : (item.endTime - item.startTime) * 1000) + 100);
        // Length is the sentence span plus 100 ms, at least 1000 ms: 2.0 to 4.5 s gives 2600 ms;
        // an open end on a 60000 ms media starting at 58.0 s gives 2100 ms; a 0.5 s sentence gives
        // 600 and is raised to 1000.
        if (recordDuration < 1000) recordDuration = 1000;
        scoreProgress.setVisibility(View.INVISIBLE);

        //显示得分
        if (item.scoreType == 0) {
            // A scoreType of 0 means the sentence is not scored; a negative score means it has not
            // been scored yet.
            resetShields();
            scoreText.setText("本句不打分。");
        } else if (item.score < 0) {
            resetShields();
            scoreText.setText("");
        } else {
            // A stored score is shown the same way ScoreCallback shows a fresh one.
            String showText = String.format(Locale.CHINESE, "得分：%s", item.scoreDesc);
            showText = showText + " " + item.scoreDetail;
            scoreText.setText(showText);

            shieldLayout.setVisibility(View.VISIBLE);

            if (item.score >= 1) {
                shield1.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_d);
            } else {
                shield1.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_u);
            }

            if (item.score >= 2) {
                shield2.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_d);
            } else {
                shield2.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_u);
            }

            if (item.score >= 3) {
                shield3.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_d);
            } else {
                shield3.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_u);
            }

            if (item.score >= 4) {
                shield4.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_d);
            } else {
                shield4.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_u);
            }

            if (item.score >= 5) {
                shield5.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_d);
            } else {
                shield5.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_u);
            }
        }

        // 显示“无录音”
        File f = new File(item.filePath);
        // The play-recording button is enabled only for a non-empty recording file.
        if (f.exists() && f.isFile() && f.length() > 0L) {
            playRecordText.setText("播放录音");
            playRecordIcon.setImageLevel(1);
        } else {
            playRecordText.setText("无录音");
            playRecordIcon.setImageLevel(0);
        }
    }

    // 清空得分盾牌
    public final void resetShields() {
        // Empties all five shields but keeps the shield row visible.
        shield1.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_u);
        shield2.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_u);
        shield3.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_u);
        shield4.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_u);
        shield5.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_u);
        shieldLayout.setVisibility(View.VISIBLE);
    }

    // 更新进度条和时间显示
    public final void updateProgress(int duration, int position) {
        // Serves both the video position and recording progress, where duration is recordDuration;
        // the start label is always zero.
        startText.setText("0:00.000");
        videoSeekBar.setMax(duration);
        // Formats as m:ss.mmm, so 83456 ms shows as 1:23.456.
        int totalSeconds = duration / 1000;
        int totalMinutes = totalSeconds / 60;
        int totalMillis = duration % 1000;
        String endTime = String.format(Locale.CHINESE, "%d:%02d.%03d", totalMinutes, totalSeconds - totalMinutes * 60,
                totalMillis);
        endText.setText(endTime);
        // 设置进度时不触发拖动监听
        videoSeekBar.setOnSeekBarChangeListener(null);
        videoSeekBar.setProgress(position);
        videoSeekBar.setOnSeekBarChangeListener(seekListener);
        int seconds = position / 1000;
        int minutes = seconds / 60;
        int millis = position % 1000;
        String nowTime = String.format(Locale.CHINESE, "%d:%02d.%03d", minutes, seconds - minutes * 60,
                millis);
        progressText.setText(nowTime);
    }

    // 开始播放
    public final void startPlayback(String url) {
        // Audio items (mediaType 1) shrink the video view to 1×1 and loop the singing pictures;
        // other items hide the pictures and show the video.
        if (mediaType == 1) {
            imageSwitcher.setVisibility(View.VISIBLE);
            videoView.videoWidth = 1;
            videoView.videoHeight = 1;
            imageSwitcher.setImages(singingPictures);
            imageSwitcher.loop = (true);
            imageSwitcher.autoStart = (true);
            imageSwitcher.startSwitch();
        } else {
            imageSwitcher.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.VISIBLE);
            imageSwitcher.stopSwitch();
        }

        // 视频播放状态回调
        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            // The end time is refreshed once the player is prepared and its duration is known.
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // 设置进度条结束时间
                updateProgress(videoView.duration, 0);
            }
        });

        videoView.setVideoPath(url);
        videoView.requestFocus();
        // Starts at once with the button showing pause; the progress bar is reset to 0.
        videoView.start();
        playButton.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_pause);
        playButton.setTag(0);

        updateProgress(videoView.duration, 0);
        // 开始刷新视频播放状态
        if (progressTicker == null) {
            // The ticker is created and posted only once, so later calls do not start a second
            // polling loop.
            progressTicker = new ProgressTicker();
            handler.postDelayed(progressTicker, 0);
        }
    }

    /**
     * Eight drawables cycled by the picture switcher for audio-only items.
     */
    public static final int[] singingPictures = new int[]{
            com.nordetor.mjxxyydd.R.drawable.pic_singing_1,
            com.nordetor.mjxxyydd.R.drawable.pic_singing_2,
            com.nordetor.mjxxyydd.R.drawable.pic_singing_3,
            com.nordetor.mjxxyydd.R.drawable.pic_singing_4,
            com.nordetor.mjxxyydd.R.drawable.pic_singing_5,
            com.nordetor.mjxxyydd.R.drawable.pic_singing_6,
            com.nordetor.mjxxyydd.R.drawable.pic_singing_7,
            com.nordetor.mjxxyydd.R.drawable.pic_singing_8
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 取消定时器更新
        if (handler != null && progressTicker != null) {
            // Stops polling, releases the recording player, timer and recorder, then deletes the
            // recording directory, so recordings do not outlast this view.
            handler.removeCallbacks(progressTicker);
            progressTicker = null;
        }
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying())
                audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        AudioConverter.deleteDir(audioDir);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the position for onResume and leaves the button in the paused state.
        resumePosition = videoView.getCurrentPosition();
        playButton.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_bottom_play);
        playButton.setTag(1);
        videoView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a positive saved position triggers a seek; the button is set to the playing state.
        if (resumePosition > 0) {
            playButton.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(resumePosition);
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping a row plays that sentence, subject to playSongAt's checks.
            songMain.playSongAt(songMain.this, position);
        }
    }

    // 跟读模式开关
    public class ShadowingToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (songCount <= 0)
                return;
            // The tag holds the previous mode, which is inverted and written back at the end.
            recordMode = (Boolean) v.getTag();
            recordMode = !recordMode;
            if (recordMode) {
                // Clearing the token drops pending scores, and stopPlayback ends any recording or
                // recording playback in both directions.
                recordToken = "";
                stopPlayback();
                pronunLayout.setVisibility(View.VISIBLE);
                pronunButton.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(com.nordetor.mjxxyydd.R.drawable.ic_bottom_record_recover), null, null);
                pronunButton.setText("关闭");
                // Shadowing forces playback to pause after each sentence; loadPreferences restores
                // the stored value when the mode is switched off.
                readTextContinue = false;
                if (currentIndex >= 0 && currentIndex < songCount) {
                    SongItem item = songItems.get(currentIndex);
                    showSongItem(item);
                }
            } else {
                recordToken = "";
                stopPlayback();
                // Rereads stored settings, which also undoes the forced readTextContinue.
                loadPreferences();
                pronunLayout.setVisibility(View.GONE);
                pronunButton.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(com.nordetor.mjxxyydd.R.drawable.ic_bottom_record), null, null);
                pronunButton.setText("跟读");
            }
            pronunButton.setTag(recordMode);
        }
    }

    // 播放指定句子
    public static void playSongAt(songMain self, int index) {
        // Jumps to a sentence only when the player exists, the page is idle, nothing is preparing
        // and the index is valid; an index past the end just redraws the list.
        if (self.videoView.mediaPlayer == null)
            return;
        if (self.playState != 0)
            return;
        if (self.videoView.preparing)
            return;

        if (self.songCount <= 0)
            return;

        if (index < 0)
            return;
        if (index >= self.songCount) {
            self.adapter.notifyDataSetInvalidated();
            return;
        }

        // 开始播放
        SongItem song = self.songItems.get(index);
        if (song == null) return;

        // Marks this playback as started by a selection, so the ticker can pause at the next
        // boundary when continuous reading is off.
        self.autoPlaying = true;
        self.pausedByRecord = false;

        // 跟读模式
        if (self.recordMode) {
            // In shadowing mode, drop pending scores, stop any recording activity and load the
            // sentence into the panel.
            self.recordToken = "";
            self.stopPlayback();
            self.showSongItem(song);
        }

        self.playButton.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_pause);
        self.playButton.setTag(0);
        // Set before seeking so the ticker does not act on the old position; a start of 12.34 s
        // seeks to 12340 ms.
        self.seekPending = true;

        self.videoView.seekTo((int) (song.startTime * 1000));

        // 取消原句选中
        if (self.currentIndex >= 0 && self.currentIndex < self.songCount) {
            SongItem old = self.songItems.get(self.currentIndex);
            if (old != null && old.checked) old.checked = false;
        }

        self.currentIndex = index;
        song.checked = true;
        // Scrolls the chosen row to the top of the list.
        self.songList.setSelectionFromTop(index, 0);

        self.adapter.selectedIndex = self.currentIndex;
        self.adapter.notifyDataSetInvalidated();

        // 播放录音
        File file = null;
        // Outside shadowing, with the original voice not requested, the user's own non-empty
        // recording replaces the video's sound.
        if (!self.recordMode && !self.originalSound) {
            file = new File(song.filePath);
            if (!file.exists()
                    || !file.isFile()
                    || file.length() <= 0L)
                file = null;
        }

        // 设置声音选择方式
        MediaPlayer player = self.videoView.mediaPlayer;
        if (file != null) {
            // The video keeps running muted while the recording plays alongside it from this
            // sentence's start; if the file cannot be prepared, the volume is restored and nothing
            // plays.
            player.setVolume(0F, 0F);
            self.audioPlayer.reset();
            try {
                self.audioPlayer.setDataSource(file.getAbsolutePath());
                self.audioPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                player.setVolume(1F, 1F);
                return;
            }
            self.audioPlayer.start();
        } else {
            // Otherwise the video's own sound is heard at full volume.
            player.setVolume(1F, 1F);
        }
    }

    public SongAdapter adapter;

    public class SongAdapter extends BaseAdapter {
        // 背景高亮显示
        public int selectedIndex;
        /**
         * The same list as songItems, so counts and rows track parsing and score updates.
         */
        public final ArrayList<SongItem> items;

        public SongAdapter(ArrayList<SongItem> items) {
            // -1 means no row is highlighted.
            selectedIndex = -1;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are read straight from items by position, so no item object is returned.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through a view holder, so every property below is reassigned to avoid
         * showing a previous row's state.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // 重新创建View
            SongAdapter.ItemViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_video, parent, false);
                // 完善并挂接ViewHolder
                holder = new SongAdapter.ItemViewHolder();

                holder.scoreLayout = convertView.findViewById(R.id.llScore);
                holder.enText = convertView.findViewById(R.id.tven);
                holder.cnText = convertView.findViewById(R.id.tvcn);

                holder.shield1 = convertView.findViewById(R.id.ivShield1);
                holder.shield2 = convertView.findViewById(R.id.ivShield2);
                holder.shield3 = convertView.findViewById(R.id.ivShield3);
                holder.shield4 = convertView.findViewById(R.id.ivShield4);
                holder.shield5 = convertView.findViewById(R.id.ivShield5);
                holder.scoreValue = convertView.findViewById(R.id.tvScore);

                convertView.setTag(holder);
            } else {
                holder = (SongAdapter.ItemViewHolder) convertView.getTag();
            }

            // 高亮选中行
            if (selectedIndex == position)
                convertView.setBackgroundResource(R.drawable.shape_wordquestion);
            else convertView.setBackgroundResource(0);

            SongItem item = items.get(position);

            // Sentence texts may carry HTML markup, so both languages are rendered through
            // Html.fromHtml.
            holder.enText.setText(Html.fromHtml(item.textEn));

            Drawable icon;
            // The checked sentence gets the active indicator, drawn at 24 dp with a 2 dp gap
            // before the text.
            if (item.checked) icon = ContextCompat.getDrawable(activity, R.drawable.ic_icon_indicator_d);
            else icon = ContextCompat.getDrawable(activity, R.drawable.ic_icon_indicator);

            if (icon != null) {
                icon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));

                holder.enText.setCompoundDrawables(icon, null, null, null);
                holder.enText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
            }

            holder.cnText.setText(Html.fromHtml(item.textCn));

            // 0=中英文都显示，1=只显示英文，2=只显示中文
            if (item.showMode == 1) {
                // Display mode 1 shows English only, 2 Chinese only, and any other value both.
                holder.enText.setVisibility(View.VISIBLE);
                holder.cnText.setVisibility(View.GONE);
            } else if (item.showMode == 2) {
                holder.enText.setVisibility(View.GONE);
                holder.cnText.setVisibility(View.VISIBLE);
            } else {
                holder.enText.setVisibility(View.VISIBLE);
                holder.cnText.setVisibility(View.VISIBLE);
            }

            // A score of 0 or more shows the shields and description; the default -1 hides the
            // score row with INVISIBLE, which keeps its space.
            if (item.score >= 0) {
                if (item.score >= 1) {
                    holder.shield1.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_d);
                } else {
                    holder.shield1.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_u);
                }
                if (item.score >= 2) {
                    holder.shield2.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_d);
                } else {
                    holder.shield2.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_u);
                }
                if (item.score >= 3) {
                    holder.shield3.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_d);
                } else {
                    holder.shield3.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_u);
                }
                if (item.score >= 4) {
                    holder.shield4.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_d);
                } else {
                    holder.shield4.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_u);
                }
                if (item.score >= 5) {
                    holder.shield5.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_d);
                } else {
                    holder.shield5.setImageResource(com.nordetor.mjxxyydd.R.drawable.ic_shield_full_u);
                }

                String showText = String.format(Locale.CHINESE, "得分：%s", item.scoreDesc);
                holder.scoreValue.setText(showText);
                holder.scoreLayout.setVisibility(View.VISIBLE);
            } else {
                holder.scoreLayout.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        // ViewHolder 模式
        public class ItemViewHolder {
            // 得分区域
            public LinearLayout scoreLayout;
            public ImageView shield1;
            public ImageView shield2;
            public ImageView shield3;
            public ImageView shield4;
            public ImageView shield5;
            public TextView scoreValue;

            public TextView enText;
            public TextView cnText;
        }

    }

    // 演唱图片轮播
    public AutoSwitchImageView imageSwitcher;

    // 句子项目
    public static class SongItem {
        // 阅读项目显示方式
        // 0=中英文都显示，1=只显示英文，2=只显示中文
        public int showMode = 0;

        // 当前显示项目
        public boolean checked = false;

        /**
         * -1 means not scored yet; ScoreCallback stores values from which up to five shields are
         * filled.
         */
        public int score = -1;
        public String scoreDesc = "";
        // 用于显示评测成绩的细节
        public String scoreDetail = "";

        // 录音文件路径名
        public String filePath = "";

        // 需要上传和获取评分，输入参数
        public int itemId = 0;
        /**
         * English text, shown in the list and the panel; the score request uses audioUrl.
         */
        public String textEn = ""; // 在项目中显示和传数据
        public String textCn = "";
        public String audioUrl = "";// 传数据用
        /**
         * Start time in seconds; playSongAt and the ticker multiply by 1000 to compare with player
         * positions.
         */
        public double startTime = 0;
        /**
         * End time in seconds; values below 0.001 mean the sentence runs to the end of the media.
         */
        public double endTime = 0;

        // 0=不评分
        public int scoreType = 0;
    }
}
