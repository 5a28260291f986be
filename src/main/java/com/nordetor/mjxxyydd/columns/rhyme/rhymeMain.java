/*
 * Plays a rhyme's video, or a looping picture slideshow over the soundtrack when the media type is
 * 1, beside a list of timed lyric lines loaded from the server, and lets the user record, score
 * and replay any line. onViewCreated wires the views, requests the lines and starts playback;
 * onDataReceived fills items, and UpdateRunnable polls the position every 27 ms to move the
 * highlighted line. selectItem, the seek bar and onActivityResult jump to a line by seeking and
 * setting pendingSeek. Recording runs through RecordButtonListener, RecordDoneCallback and
 * ScoreResultListener, and playState (0 idle, 1 recording, 2 converting, 3 playing a take) gates
 * the controls.
 */
package com.nordetor.mjxxyydd.columns.rhyme;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import app.common.util.text.AppUtils;
import app.core.base.PurchaseDialog;
import app.lib.base.feature.rhyme.FullScreenClickListener;
import app.lib.base.feature.rhyme.IntroTabClickListener;
import app.lib.base.feature.rhyme.LyricTabClickListener;
import app.base.core.tools.media.AudioConverter;
import app.ui.pattern.VideoSettingsDialog;
import app.media.AudioRecorder;
import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.media.ScoreRequest;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.DataSave;
import com.nordetor.mjxxyydd.utilitis.AutoSwitchImageView;
import com.nordetor.mjxxyydd.utilitis.BaseActivity;
import com.nordetor.mjxxyydd.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class rhymeMain extends HostFragment {
    /**
     * Takes the shared list held in DataSave when the fragment is constructed; onViewCreated and
     * the video completion listener index it with DataSave.rhyme_selected_index.
     */
    public ArrayList<HashMap<String, Object>> videoList = DataSave.rhyme_videolist;
    public LayoutInflater layoutInflater;
    /**
     * Completion behaviour loaded from preferences or the settings dialog; the video completion
     * listener handles values 1 and 2, and any other value just stops.
     */
    public int onCompleteMode;
    /**
     * Set after a jump to a line; while true the poller only waits for the playhead to land inside
     * currentIndex and does not auto-advance.
     */
    public boolean pendingSeek;
    /**
     * True while the seek bar is being dragged, which pauses the poller so it does not fight the
     * user's thumb.
     */
    public boolean seeking;
    /**
     * Any true value stops the poller from reading the position; it is cleared at the end of
     * onViewCreated and when request 11 returns.
     */
    public boolean suppressTick;
    /**
     * Index of the highlighted line, or -1 before any line is chosen; every reader range-checks it
     * against itemCount.
     */
    public int currentIndex;
    /**
     * Length in milliseconds of the recording window for the current line, computed in
     * showItemDetails; 0 until then, which makes RecordButtonListener refuse to record.
     */
    public int recordDuration;
    /**
     * Read from the item's MediaType; 1 selects the picture slideshow and shrinks the video view
     * to 1x1 so only its sound remains.
     */
    public int mediaType;
    /**
     * When false, selectItem mutes the video and plays the user's saved take of the line instead,
     * if one exists.
     */
    public boolean originalSound;
    /**
     * Set when the poller pauses at a line boundary; it keeps the poller idle until play is
     * pressed or a line is selected.
     */
    public boolean pausedByUser;
    /**
     * Copy of items.size() taken when the lines arrive; 0 means the video has no lines and the
     * prev/next buttons jump by time instead.
     */
    public int itemCount;
    public int showTextMode;
    public MediaPlayer mediaPlayer;
    /**
     * 0 idle, 1 recording, 2 converting the recording, 3 playing a take; most controls act only at
     * 0.
     */
    public int playState;
    /**
     * When false, a line started by selectItem plays only to the next line boundary and then
     * pauses.
     */
    public boolean readTextContinue;
    /**
     * Random 8-character value for the current recording; it is blanked whenever record mode
     * changes or a line is picked in record mode, so ScoreResultListener drops results from an
     * older take.
     */
    public String sessionToken;
    public AudioRecorder recorder;
    /**
     * Set by selectItem and consumed by the poller at the first line boundary it crosses, which
     * decides between pausing and advancing.
     */
    public boolean playingAuto;
    /**
     * Folder for recordings, named "<userId>_<lineId>" plus suffixes; onDestroyView passes it to
     * AudioConverter.deleteDir.
     */
    public String audioTempPath;
    /**
     * Position in milliseconds to return to in onResume; -1 or 0 means nothing to restore.
     */
    public int resumePosition;
    public boolean recordMode;
    public VideoAdapter adapter;
    public ArrayList<VideoItem> items;
    public ProgressTimer progressTimer;
    public PlayClickListener playClick;
    public SeekListener seekListener;
    public ListView listView;
    public LinearLayout shieldLayout;
    public LinearLayout recordLayout;
    public Button recordButton;
    public TextView pronunText;
    public ImageView recordIcon;
    public TextView recordLabel;
    public ImageView playIcon;
    public TextView playLabel;
    public TextView scoreView;
    public ImageView shield1;
    public ImageView shield2;
    public ImageView shield3;
    public ImageView shield4;
    public ImageView shield5;
    public ProgressBar scoreProgress;
    public ImageButton playButton;
    public TextView progressText;
    public TextView endTimeView;
    public SeekBar seekBar;
    public TextView startTimeView;
    public CustomVideoView videoView;
    public UpdateRunnable updateTask;
    public AutoSwitchImageView imageSwitcher;
    /**
     * Frames cycled by imageSwitcher in a loop when mediaType is 1.
     */
    public static final int[] singingPics = new int[]{R.drawable.pic_singing_1, R.drawable.pic_singing_2, R.drawable.pic_singing_3, R.drawable.pic_singing_4, R.drawable.pic_singing_5, R.drawable.pic_singing_6, R.drawable.pic_singing_7, R.drawable.pic_singing_8};
    public TextView lyricTab;
    public TextView introTab;
    public TextView introView;
    public Button addSongButton;
    public Button fullScreenButton;
    public Handler handler;
    /**
     * Jumps playback to the line at index and makes it current. It does nothing until the video
     * player exists, while a recording or take is active, while the video is preparing, or when
     * there are no lines; an index past the end only redraws the list. The seek target is
     * startTime seconds times 1000, e.g. 2.35 s → 2350 ms. It then picks the audio source for the
     * line, as the comment before that step says.
     */
    public static void selectItem(rhymeMain outerClass, int index) {
        if (outerClass.videoView.mediaPlayer == null) {
            return;
        }
        if (outerClass.playState != 0) {
            return;
        }
        if (outerClass.videoView.preparing) {
            return;
        }
        if (outerClass.itemCount <= 0) {
            return;
        }
        if (index < 0) {
            return;
        }
        if (index >= outerClass.itemCount) {
            // Redraw only, so the list drops any stale highlight; currentIndex and the playing
            // flags are left as they were.
            outerClass.adapter.notifyDataSetInvalidated();
            return;
        }
        VideoItem item = outerClass.items.get(index);
        if (item == null) {
            return;
        }
        outerClass.playingAuto = true;
        outerClass.pausedByUser = false;
        // Picking another line in record mode abandons any recording or take, drops any pending
        // score by blanking the token, and refreshes the record panel for the new line.
        if (outerClass.recordMode) {
            outerClass.sessionToken = "";
            outerClass.stopAllPlayback();
            outerClass.showItemDetails(item);
        }
        // Tag 0 marks the button as playing, matching what PlayClickListener expects on its next
        // press.
        outerClass.playButton.setImageResource(R.drawable.ic_pause);
        outerClass.playButton.setTag(0);
        // Must be set before the seek so the poller does not see the old position and advance away
        // from the chosen line.
        outerClass.pendingSeek = true;
        outerClass.videoView.seekTo((int) (item.startTime * 1000.0));
        // Only one line carries the playing flag; clearing the old one keeps the list indicator on
        // a single row.
        if (outerClass.currentIndex >= 0 && outerClass.currentIndex < outerClass.itemCount) {
            VideoItem prev = outerClass.items.get(outerClass.currentIndex);
            if (prev != null && prev.playing) {
                prev.playing = false;
            }
        }
        outerClass.currentIndex = index;
        item.playing = true;
        outerClass.listView.setSelectionFromTop(index, 0);
        outerClass.adapter.selectedIndex = outerClass.currentIndex;
        outerClass.adapter.notifyDataSetInvalidated();
        // A recorded take replaces the video sound unless in record mode or original sound is wanted
        File audioFile = null;
        if (!outerClass.recordMode && !outerClass.originalSound) {
            File f = new File(item.recordPath);
            // A zero-length file counts as no take, so the video keeps its own sound.
            if (f.exists() && f.isFile() && f.length() > 0) {
                audioFile = f;
            }
        }
        MediaPlayer mp = outerClass.videoView.mediaPlayer;
        if (audioFile != null) {
            // The video keeps running silently while the take plays on the separate player, so
            // both start together from the line's start.
            mp.setVolume(0.0f, 0.0f);
            String path = audioFile.getAbsolutePath();
            // The take player may still hold an earlier file; setDataSource is only accepted in
            // the idle state, which reset restores.
            outerClass.mediaPlayer.reset();
            try {
                outerClass.mediaPlayer.setDataSource(path);
                outerClass.mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                // If the take cannot be prepared, the video sound is restored before returning, so
                // the line still plays with its own audio.
                mp.setVolume(1.0f, 1.0f);
                return;
            }
            outerClass.mediaPlayer.start();
        }
        else {
            mp.setVolume(1.0f, 1.0f);
        }
    }
    @Override
    public void onDataReceived(int requestState, String postURL, JSONArray jArr, String strResponse, byte[] bytesResponse) {
        if (requestState == 81) {
            if (jArr != null) {
                for (int i = 0; i < jArr.length(); i++) {
                    JSONArray lArr = jArr.optJSONArray(i);
                    int lineId = lArr.optInt(0, 0);
                    double startTime = lArr.optDouble(1, 0);
                    double endTime = lArr.optDouble(2, 0);
                    String en = lArr.optString(3, "");
                    String pRules = lArr.optString(4, "");
                    String cn = lArr.optString(5, "");
                    int canScore = lArr.optInt(6, 0);
                    VideoItem item = new VideoItem();
                    item.lineId = lineId;
                    item.english = en;
                    item.rules = pRules;
                    item.chinese = cn;
                    item.startTime = startTime;
                    item.endTime = endTime;
                    item.canScore = canScore;
                    item.textMode = showTextMode;
                    item.recordPath = MainApp.userInfo.m_UserID + "_" + item.lineId;
                    item.recordPath = audioTempPath + item.recordPath + ".wav";
                    items.add(item);
                }
            }
            itemCount = items.size();
            // With lines, the list is refreshed and recording is offered.
            if (itemCount > 0) {
                adapter.notifyDataSetChanged();
                recordButton.setVisibility(View.VISIBLE);
            }
            else {
                // With no lines, the video view is resized to 0.67 of the screen width in height
                // and recording is hidden, since there is nothing to record against.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoView.getLayoutParams();
                lp.height = (int) (MainApp.screenWidth * 0.67);
                videoView.setLayoutParams(lp);
                videoView.videoWidth = lp.width;
                videoView.videoHeight = lp.height;
                recordButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the record panel for one line: its English text, the recording window, the score
     * shields and whether a saved take exists. It only updates views and recordDuration and does
     * not touch playback.
     */
    public final void showItemDetails(VideoItem item) {
        pronunText.setText(item.english);
        recordLabel.setText("点击录音");
        recordIcon.setImageLevel(1);

        // An endTime under 0.001 means the line runs to the end of the video. The window gets 100
        // ms of slack: start 3.2 s and end 5.0 s → 1800 + 100 = 1900 ms; start 3.2 s and end 3.6 s
        // → 500 ms, raised to 1000 by the check below.
        recordDuration = (int) ((item.endTime < 0.001 ? videoView.duration - item.startTime * 1000 : (item.endTime - item.startTime) * 1000) + 100);
        if (recordDuration < 1000) {
            recordDuration = 1000;
        }

        scoreProgress.setVisibility(View.INVISIBLE);

        // canScore 0 means the line is never scored; otherwise a score of 0 or more fills that
        // many of the five shields, and -1 means no score yet.
        if (item.canScore == 0) {
            resetShieldIcons(); //不评分
            scoreView.setText("本句不打分。");
        } else if (item.score >= 0) {
            String s = String.format(Locale.CHINESE, "得分：%s", item.practiceResult) + " " + item.scoreComment;
            scoreView.setText(s);
            shieldLayout.setVisibility(View.VISIBLE);
            if (item.score >= 1) {
                shield1.setImageResource(R.drawable.ic_shield_full_d);
            }
            else {
                shield1.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (item.score >= 2) {
                shield2.setImageResource(R.drawable.ic_shield_full_d);
            }
            else {
                shield2.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (item.score >= 3) {
                shield3.setImageResource(R.drawable.ic_shield_full_d);
            }
            else {
                shield3.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (item.score >= 4) {
                shield4.setImageResource(R.drawable.ic_shield_full_d);
            }
            else {
                shield4.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (item.score >= 5) {
                shield5.setImageResource(R.drawable.ic_shield_full_d);
            }
            else {
                shield5.setImageResource(R.drawable.ic_shield_full_u);
            }
        } else {
            resetShieldIcons();
            scoreView.setText("");
        }

        // The play-take label reflects whether a non-empty wav for this line is on disk.
        File file = new File(item.recordPath);
        if (file.exists() && file.isFile() && file.length() > 0) {
            playLabel.setText("播放录音");
            playIcon.setImageLevel(1);
        } else {
            playLabel.setText("无录音");
            playIcon.setImageLevel(0);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the unit and song names held in DataSave as the screen titles.
        activity.setTitles(DataSave.rhyme_unit_name, DataSave.rhyme_song_name);

        listView = rootView.findViewById(R.id.lvTracklist);
        videoView = rootView.findViewById(R.id.vvVideo);
        imageSwitcher = rootView.findViewById(R.id.aiImage);
        lyricTab = rootView.findViewById(R.id.tab_tvlyric);
        introTab = rootView.findViewById(R.id.tab_tvintro);
        introView = rootView.findViewById(R.id.tv_introduce);

        shieldLayout = rootView.findViewById(R.id.llShield);
        recordLayout = rootView.findViewById(R.id.llPronun);
        recordButton = rootView.findViewById(R.id.btPronun);
        pronunText = rootView.findViewById(R.id.tvPronunText);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        recordLabel = rootView.findViewById(R.id.tvRecord);
        playIcon = rootView.findViewById(R.id.ivPlayrecord);
        playLabel = rootView.findViewById(R.id.tvPlayrecord);
        scoreView = rootView.findViewById(R.id.tvScore);
        shield1 = rootView.findViewById(R.id.ivShield1);
        shield2 = rootView.findViewById(R.id.ivShield2);
        shield3 = rootView.findViewById(R.id.ivShield3);
        shield4 = rootView.findViewById(R.id.ivShield4);
        shield5 = rootView.findViewById(R.id.ivShield5);
        scoreProgress = rootView.findViewById(R.id.pbGetscore);
        playButton = rootView.findViewById(R.id.ibtPalyAudio);
        progressText = rootView.findViewById(R.id.tvProgress);
        endTimeView = rootView.findViewById(R.id.tvEnd);

        seekBar = rootView.findViewById(R.id.sbVideo);
        startTimeView = rootView.findViewById(R.id.tvStart);
        addSongButton = rootView.findViewById(R.id.btAddsong);
        fullScreenButton = rootView.findViewById(R.id.btFullScreen);
        ImageButton previousButton = rootView.findViewById(R.id.ibtPrevious);
        ImageButton nextButton = rootView.findViewById(R.id.ibtNext);
        LinearLayout recordBox = rootView.findViewById(R.id.llRecord);
        LinearLayout playRecordBox = rootView.findViewById(R.id.llPlayrecord);

        // The image switcher gets a height of 0.45 of the screen width; the same LayoutParams
        // object is applied to the video view further down, so both share this size.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageSwitcher.getLayoutParams();
        lp.height = (int) (MainApp.screenWidth * 0.45);
        imageSwitcher.setLayoutParams(lp);
        imageSwitcher.setMaxWidth(lp.width);
        imageSwitcher.setMaxHeight(lp.height);

        // If the recording folder cannot be created, the method returns here and every listener,
        // the adapter and the video request below are skipped.
        audioTempPath = MainApp.filesPath + "/book137/audiotemp/";
        File dir = new File(audioTempPath);
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        // Starting state: no line selected, nothing to resume, no seek or auto-pause pending.
        currentIndex = -1;
        resumePosition = -1;
        pendingSeek = false;
        seeking = false;
        playingAuto = false;
        pausedByUser = false;
        mediaPlayer = new MediaPlayer();
        // The record button's tag carries the record-mode Boolean that RecordModeListener reads
        // and writes back.
        recordButton.setTag(false);
        items = new ArrayList<>();
        itemCount = 0;
        // Tag -1 means finished, so the first press of play restarts from the beginning.
        playButton.setTag(-1);
        // Fires when a take finishes: the panel returns to idle with a "play recording" label; it
        // returns early once the inherited stopped flag is set.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (stopped) {return;}
                playState = 0;
                playLabel.setText("播放录音");
                playIcon.setImageLevel(1);
                recordLabel.setText("点击录音");
                recordIcon.setImageLevel(1);
            }
        });
        // A failed take resets the player so it can take a new source; returning false lets
        // MediaPlayer also call the completion listener.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                playState = 0;
                playLabel.setText("无录音");
                playIcon.setImageLevel(0);
                recordLabel.setText("点击录音");
                recordIcon.setImageLevel(1);
                mediaPlayer.reset();
                return false;
            }
        });
        recordLayout.setVisibility(View.GONE);
        scoreProgress.setVisibility(View.INVISIBLE);
        Button settingsButton = rootView.findViewById(R.id.btSettings);
        settingsButton.setOnClickListener(new SettingsClickListener(settingsButton));
        loadSettings();

        recordButton.setOnClickListener(new RecordModeListener());
        recordBox.setOnClickListener(new RecordButtonListener());
        playRecordBox.setOnClickListener(new PlayPauseClickListener());

        listView.setOnItemClickListener(new ItemClickListener());
        playClick = new PlayClickListener();
        playButton.setOnClickListener(playClick);
        seekListener = new SeekListener();
        seekBar.setOnSeekBarChangeListener(seekListener);
        // Returning true consumes the touch, so the seek bar cannot be dragged while recording,
        // converting or playing a take.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (playState != 0);
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without lines, the button steps back one twentieth of the video, e.g. a 60000 ms
                // video → 3000 ms; with lines, it selects the previous line if there is one.
                if (itemCount <= 0) {
                    int pos = videoView.getCurrentPosition(), step = videoView.duration / 20;
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(pos - step);
                    return;
                }
                if (currentIndex - 1 >= 0) {
                    selectItem(rhymeMain.this, currentIndex - 1);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as previous but forward; with lines, the bound is the list view's count.
                if (itemCount <= 0) {
                    int pos = videoView.getCurrentPosition(), step = videoView.duration / 20;
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(pos + step);
                    return;
                }
                if (currentIndex + 1 < listView.getCount()) {
                    selectItem(rhymeMain.this,currentIndex + 1);
                }
            }
        });

        ProgressBar pbLoading = rootView.findViewById(R.id.pbLoading);
        videoView.setLoadingVisibility(pbLoading, 0);
        videoView.setLayoutParams(lp);
        videoView.videoWidth = lp.width;
        videoView.videoHeight = lp.height;
        // When the video ends, shows the full duration, clears the playing line's indicator, sets
        // the play tag to -1 and stops the slideshow; then onCompleteMode decides what follows.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (stopped) {return;}
                videoView.completed = true;
                updateProgressText(videoView.duration, videoView.duration);
                if (itemCount > 0 && currentIndex >= 0 && currentIndex < itemCount) {
                    VideoItem item = items.get(currentIndex);
                    if (item != null && item.playing) {
                        item.playing = false;
                        adapter.notifyDataSetInvalidated();
                    }
                }
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(-1);
                if (mediaType == 1) {
                    imageSwitcher.stopSwitch();
                }
                // 1: replay, 2: go on with the next rhyme in the list
                if (onCompleteMode == 1) {
                    // Replays by pressing play with tag -1, which restarts from the first line or
                    // from 0.
                    playClick.onClick(playButton);
                } else if (onCompleteMode == 2) {
                    // Wraps to the first rhyme after the last, e.g. index 4 in a list of 5 → 0.
                    int openId = DataSave.rhyme_selected_index + 1 < videoList.size() ? DataSave.rhyme_selected_index + 1 : 0;
                    HashMap<String, Object> itemMap = videoList.get(openId);
                    if (itemMap == null) return;
                    int userType = AudioConverter.parseInt(String.valueOf(itemMap.get("UserType")), 0);
                    // A UserType of 0 or less (including an unparsable value) shows the purchase
                    // dialog instead of moving on.
                    if (userType <= 0) {
                        new PurchaseDialog(activity).show();
                        return;
                    }
                    activity.dismissOverlays();
                    // Stores the new selection before navigating, because onViewCreated of the new
                    // screen reads it from DataSave.
                    DataSave.rhyme_selected_index = openId;
                    DataSave.rhyme_song_name = (String) itemMap.get("VideoName");
                    activity.navController.navigate(R.id.id_rhymemain);
                }
            }
        });
        // On a video error the file at videoPath is deleted when it is a local file; the next open
        // then finds no cached copy and streams through the proxy instead.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                File file = new File(videoView.videoPath);
                if (file.isFile() && file.exists()) {
                    file.delete();
                }
                mediaPlayer.reset();
                return false;
            }
        });
        // Main-looper handler, so the poller runs on the UI thread alongside the listeners that
        // share its fields.
        handler = new Handler(Looper.getMainLooper());
        adapter = new VideoAdapter(items);
        listView.setAdapter(adapter);

        // No list returns to the rhyme home; an out-of-range selection returns to the rhyme list.
        if (videoList == null) {
            activity.navController.navigate(R.id.id_rhymehome);
            return;
        }
        if (DataSave.rhyme_selected_index < 0 || DataSave.rhyme_selected_index >= videoList.size()) {
            activity.navController.navigate(R.id.id_rhymelist);
            return;
        }
        HashMap<String, Object> itemMap = videoList.get(DataSave.rhyme_selected_index);
        // Fields are parsed from their string form with 0 as the fallback, so a missing VideoID
        // requests id 0.
        int videoId = AudioConverter.parseInt(String.valueOf(itemMap.get("VideoID")), 0);
        mediaType = AudioConverter.parseInt(String.valueOf(itemMap.get("MediaType")), 0);
        String videoName = (String) itemMap.get("VideoName");
        HttpRequestTask httpRequestTask = new HttpRequestTask(activity);
        // The 81 here is the request state that onDataReceived checks for.
        httpRequestTask.loadVideoTrack(String.valueOf(81), String.valueOf(videoId));

        //Study tracking
        SharedPreferences.Editor editor = AppUtils.editPrefs(activity, "YSMJFiles", Context.MODE_PRIVATE);
        StringBuilder b = new StringBuilder();
        b.append("您学习了童谣 ");
        b.append(videoName);
        // The key is "ItemStudied" followed by the activity's requestState, with a message naming
        // the rhyme as the value.
        editor.putString(AppUtils.newBuilder("ItemStudied").append(activity.requestState).toString(), b.toString());
        editor.apply();

        String fileName = (String) itemMap.get("FileName");
        // The cached copy is videoCachePath + bookId + "_" + fileName; a non-empty cached file
        // plays directly, otherwise the remote URL with the file name appended is played through
        // the proxy server. A file name of two characters or fewer plays nothing.
        if (fileName != null && fileName.length() > 2) {
            String path = AppUtils.appendToString(new StringBuilder().append(MainApp.videoCachePath), MainApp.bookInfo.m_BookID, "_", fileName);
            File file = new File(path);
            if (file.exists() && file.isFile() && file.length() > 0) {
                playVideo(path);
            }
            else {
                String url = (String) itemMap.get("FileURL");
                fileName = (String) itemMap.get("FileName");
                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(fileName)) {
                    url = MainApp.getProxyServer().getProxyUrl(url + "&filename=" + fileName);
                    playVideo(url);
                }
            }
        }

        // The intro tab is hidden when ads are disabled and the book is not activated; otherwise
        // it is shown only when the item has a Script.
        if (MainApp.adsDisabled == true && !MainApp.bookInfo.m_actived) {
            introView.setVisibility(View.GONE);
            introTab.setVisibility(View.GONE);
        } else {
            introView.setMovementMethod(LinkMovementMethod.getInstance());
            String script = (String) itemMap.get("Script");
            if (!TextUtils.isEmpty(script)) {
                introView.setText(Html.fromHtml(script));
                introTab.setVisibility(View.VISIBLE);
                introTab.setOnClickListener(new IntroTabClickListener(this));
                lyricTab.setOnClickListener(new LyricTabClickListener(this));
            }
            else {
                introTab.setVisibility(View.GONE);
            }
        }
        addSongButton.setVisibility(View.GONE);
        suppressTick = false;
        fullScreenButton.setOnClickListener(new FullScreenClickListener(this, videoName));
    }

    /**
     * Starts playback of a local path or URL. With mediaType 1 the slideshow loops over
     * singingPics while the video view shrinks to 1x1; otherwise the video is shown and the
     * slideshow stopped. The poller is created and posted only on the first call, so repeated
     * calls never run two pollers.
     */
    public final void playVideo(String path) {
        if (mediaType == 1) {
            imageSwitcher.setVisibility(View.VISIBLE);
            videoView.videoWidth = 1;
            videoView.videoHeight = 1;
            imageSwitcher.setImages(singingPics);
            imageSwitcher.loop = true;
            imageSwitcher.autoStart = true;
            imageSwitcher.startSwitch();
        } else {
            imageSwitcher.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.VISIBLE);
            imageSwitcher.stopSwitch();
        }
        // Once preparing finishes and the duration is known, the progress labels are reset to 0 of
        // that duration.
        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                updateProgressText(videoView.duration, 0);
            }
        });
        videoView.setVideoPath(path);
        videoView.requestFocus();
        videoView.start();
        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(0);
        // Duration may still be 0 here; the prepared listener above repeats this with the real
        // value.
        updateProgressText(videoView.duration, 0);

        if (updateTask != null) {
            return;
        }
        updateTask = new UpdateRunnable();
        handler.postDelayed(updateTask, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 11 returns a position in milliseconds under the "result" extra. Positions within
        // 100 ms of either end are ignored, e.g. with a 90000 ms video, 80 or 89950 change
        // nothing. Otherwise the position is saved for onResume and the video seeks there, moving
        // the highlight to the line that contains it.
        if (requestCode == 11) {
            suppressTick = false;
            int pos = 0;
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) pos = bundle.getInt("result", 0);
            }
            if (pos <= 100 || pos >= videoView.duration - 100) {
                return;
            }
            resumePosition = pos;
            if (itemCount <= 0) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(pos);
                return;
            }
            int found = -1;
            VideoItem item = null;
            // Picks the first line whose end lies beyond pos, treating an endTime near 0 as the
            // end of the video; e.g. ends 4.0 s and 9.5 s with pos 6200 → the second line.
            for (int i = 0; i < itemCount; i++) {
                VideoItem vi = items.get(i);
                int ms = vi.endTime < 0.001 ? videoView.duration : (int) (vi.endTime * 1000);
                if (pos < ms) {
                    found = i;
                    item = vi;
                    break;
                }
            }
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(pos);
            // No matching line, or the line already current, needs only the seek.
            if (item == null || found == currentIndex) {
                return;
            }
            pendingSeek = true;
            if (currentIndex >= 0 && currentIndex < itemCount) {
                VideoItem prev = items.get(currentIndex);
                if (prev != null && prev.playing) {
                    prev.playing = false;
                }
            }
            currentIndex = found;
            item.playing = true;
            listView.setSelectionFromTop(currentIndex, 0);
            adapter.selectedIndex = currentIndex;
            adapter.notifyDataSetInvalidated();
            if (recordMode) {
                showItemDetails(item);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the adapter, which inflates its rows with it.
        layoutInflater = inflater;
        currentPath = "RhymeMain";
        return inflater.inflate(R.layout.fragment_videomain, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the position and sets tag 1 (paused) so onResume can seek back.
        resumePosition = videoView.getCurrentPosition();
        playButton.setImageResource(R.drawable.ic_bottom_play);
        playButton.setTag(1);
        videoView.pause();
    }

    @Override
    public void onDestroyView() {
        // Removing the poller and nulling it keeps a later playVideo able to post a fresh one.
        super.onDestroyView();
        if (handler != null && updateTask != null) {
            handler.removeCallbacks(updateTask);
            updateTask = null;
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        // Hands the recording folder to AudioConverter.deleteDir when the view is torn down.
        AudioConverter.deleteDir(audioTempPath);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Seeks back to the saved position and shows the playing state; only positions above 0 are
        // restored.
        if (resumePosition > 0) {
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(resumePosition);
        }
    }

    /**
     * One lyric line. Times are in seconds and an endTime near 0 means the line lasts to the end
     * of the video; score -1 means unscored; textMode copies the screen's text setting so the
     * adapter can read it per row.
     */
    public static class VideoItem {
        public int textMode = 0;
        public boolean playing = false;
        public int score = -1;
        public String practiceResult = "";
        public String scoreComment = "";
        public String recordPath = "";
        public int lineId = 0;
        public String english = "";
        public String chinese = "";
        public String rules = "";
        public double startTime = 0;
        public double endTime = 0;
        public int canScore = 0;
        public VideoItem() {

        }

    }

    /**
     * Toggles record mode using the Boolean kept in the button's tag. Both directions stop any
     * recording or take and blank the token. Entering shows the record panel for the current line;
     * leaving reloads saved preferences, replacing values the settings dialog had set in memory.
     */
    public class RecordModeListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (itemCount <= 0) {
                return;
            }
            recordMode = (boolean) v.getTag();
            recordMode = !recordMode;
            if (recordMode) {
                sessionToken = "";
                stopAllPlayback();
                recordLayout.setVisibility(View.VISIBLE);
                recordButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_record_recover), null, null);
                recordButton.setText("关闭");
                readTextContinue = false;
                if (currentIndex >= 0 && currentIndex < itemCount) {
                    VideoItem item = items.get(currentIndex);
                    showItemDetails(item);
                }
            } else {
                sessionToken = "";
                stopAllPlayback();
                loadSettings();
                recordLayout.setVisibility(View.GONE);
                recordButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_bottom_record), null, null);
                recordButton.setText("跟读");
            }
            recordButton.setTag(recordMode);
        }
    }

    /**
     * Returns to idle: cancels the progress timer, stops and drops the recorder, tolerating an
     * IllegalStateException if it was not running, and stops the take player. The video is left as
     * it is.
     */
    public final void stopAllPlayback() {
        playState = 0;
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            recorder = null;
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        recordLabel.setText("点击录音");
        recordIcon.setImageLevel(1);
    }

    // Polls the video position, moves the highlighted line along and reposts itself
    public class UpdateRunnable implements Runnable {
        @Override
        public void run() {
            // The position is read only while idle and nothing else owns playback: no auto-pause,
            // buffering, completion, preparing, dragging or suppression. The repost at the end
            // still happens, so polling resumes once the block clears.
            if (playState == 0 && !pausedByUser && !videoView.buffering && !videoView.completed && !videoView.preparing && !seeking && !suppressTick) {
                int pos = videoView.getCurrentPosition();
                if (itemCount > 0) {
                    // After a jump, waits until the line containing the position equals
                    // currentIndex; until then the position may still reflect the old spot and
                    // must not move the highlight.
                    if (pendingSeek) {
                        int found = -1;
                        for (int i = 0; i < itemCount; i++) {
                            VideoItem itm = items.get(i);
                            int ms = itm.endTime < 0.001 ? videoView.duration : (int) (itm.endTime * 1000);
                            if (pos < ms) {
                                found = i;
                                break;
                            }
                        }
                        if (currentIndex == found) {
                            pendingSeek = false;
                            Log.i("Video", "Pos:" + pos + "Want:" + currentIndex + "#####NOW:" + found + "#######");
                        }
                    } else {
                        int found = -1;
                        VideoItem fitm = null;
                        for (int i = currentIndex + 1; i < itemCount; i++) {
                            VideoItem itm = items.get(i);
                            if (pos < itm.startTime * 1000.0) {
                                break;
                            }
                            found = i;
                            fitm = itm;
                        }
                        if (fitm != null && found != currentIndex) {
                            // The first boundary after a tapped line either pauses, when
                            // readTextContinue is off, or simply advances the highlight to the
                            // line reached.
                            if (playingAuto && !readTextContinue) {
                                playingAuto = false;
                                pausedByUser = true;
                                playButton.setImageResource(R.drawable.ic_bottom_play);
                                playButton.setTag(1);
                                videoView.pause();
                            } else {
                                Log.i("Video", "POS:" + pos + "" + found + "###################");
                                selectItem(rhymeMain.this,found);
                            }
                        }
                    }
                }
                updateProgressText(videoView.duration, pos);
            }
            // Reposts itself every 27 ms until onDestroyView removes it.
            handler.postDelayed(this, 27);
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            selectItem(rhymeMain.this,i);
        }
    }

    /**
     * Greys the settings icon and opens the dialog seeded with the current values;
     * SettingsCallback restores the icon.
     */
    public class SettingsClickListener implements View.OnClickListener {
        public final Button button;
        public SettingsClickListener(Button button) {
            this.button = button;
        }
        @Override
        public void onClick(View v) {
            button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_settings_dis), null, null);
            new VideoSettingsDialog(activity, new SettingsCallback(this), showTextMode, originalSound, readTextContinue, onCompleteMode).show();
        }
    }

    public class SettingsCallback implements VideoSettingsDialog.VideoSettingsCallback {
        public final SettingsClickListener listener;

        public SettingsCallback(SettingsClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSettingsChanged(int i, int i2, boolean z, boolean voiceTipContinueFlag, int i3) {
            listener.button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_settings_gray), null, null);
            if (i == 0) return;
            originalSound = z;
            onCompleteMode = i3;
            readTextContinue = voiceTipContinueFlag;
            if (i2 != showTextMode) {
                showTextMode = i2;
                for (int j = 0; j < itemCount; j++) {
                    items.get(j).textMode = showTextMode;
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Defaults when nothing is saved: both text languages, no completion action, recorded takes
     * used, reading continues across lines.
     */
    public final void loadSettings() {
        SharedPreferences shPref = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        showTextMode = shPref.getInt("VideoShowTextMode", 0);
        onCompleteMode = shPref.getInt("OnCompleteMode", 0);
        originalSound = shPref.getBoolean("VideoOriginalSound", false);
        readTextContinue = shPref.getBoolean("VideoReadTextContinue", true);
    }

    /**
     * Shows the same items list the fragment fills. getItem returns null, so row lookups go by
     * position into items; selectedIndex picks the highlighted row.
     */
    public class VideoAdapter extends BaseAdapter {
        public final ArrayList<VideoItem> items;
        public int selectedIndex;

        public VideoAdapter(ArrayList<VideoItem> items) {
            this.selectedIndex = -1;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows attach their holder as the view tag; recycled rows read it back.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_video, parent, false);
                holder = new ViewHolder(convertView);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (selectedIndex == position) convertView.setBackgroundResource(R.drawable.shape_wordquestion);
            else convertView.setBackgroundResource(0);

            VideoItem item = items.get(position);
            holder.englishView.setText(Html.fromHtml(item.english));
            // The indicator icon is sized to 24 dp on every bind because getDrawable returns it
            // without bounds.
            int indicator = item.playing ? R.drawable.ic_icon_indicator_d : R.drawable.ic_icon_indicator;
            Drawable icon = ContextCompat.getDrawable(activity, indicator);
            if (icon != null) {
                int iconSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
                icon.setBounds(0, 0, iconSize, iconSize);
                holder.englishView.setCompoundDrawables(icon, null, null, null);
                holder.englishView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
            }
            holder.chineseView.setText(Html.fromHtml(item.chinese));
            // 1: English only, 2: Chinese only, else both
            if (item.textMode == 1) {
                holder.englishView.setVisibility(View.VISIBLE);
                holder.chineseView.setVisibility(View.GONE);
            } else {
                if (item.textMode == 2) {
                    holder.englishView.setVisibility(View.GONE);
                } else {
                    holder.englishView.setVisibility(View.VISIBLE);
                }
                holder.chineseView.setVisibility(View.VISIBLE);
            }
            // Rows with a score show the filled-shield count and result text; unscored rows keep
            // their layout space but hide the score.
            if (item.score >= 0) {
                if (item.score >= 1) {
                    holder.shield1.setImageResource(R.drawable.ic_shield_full_d);
                }
                else {
                    holder.shield1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (item.score >= 2) {
                    holder.shield2.setImageResource(R.drawable.ic_shield_full_d);
                }
                else {
                    holder.shield2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (item.score >= 3) {
                    holder.shield3.setImageResource(R.drawable.ic_shield_full_d);
                }
                else {
                    holder.shield3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (item.score >= 4) {
                    holder.shield4.setImageResource(R.drawable.ic_shield_full_d);
                }
                else {
                    holder.shield4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (item.score >= 5) {
                    holder.shield5.setImageResource(R.drawable.ic_shield_full_d);
                }
                else {
                    holder.shield5.setImageResource(R.drawable.ic_shield_full_u);
                }
                String s = String.format(Locale.CHINESE, "得分：%s", item.practiceResult);
                holder.scoreView.setText(s);
                holder.scoreLayout.setVisibility(View.VISIBLE);
            } else {
                holder.scoreLayout.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        public class ViewHolder {
            public LinearLayout scoreLayout;
            public TextView englishView;
            public TextView chineseView;
            public TextView scoreView;
            public ImageView shield1;
            public ImageView shield2;
            public ImageView shield3;
            public ImageView shield4;
            public ImageView shield5;
            public ViewHolder(View view) {
                scoreLayout = view.findViewById(R.id.llScore);
                englishView = view.findViewById(R.id.tven);
                chineseView = view.findViewById(R.id.tvcn);
                shield1 = view.findViewById(R.id.ivShield1);
                shield2 = view.findViewById(R.id.ivShield2);
                shield3 = view.findViewById(R.id.ivShield3);
                shield4 = view.findViewById(R.id.ivShield4);
                shield5 = view.findViewById(R.id.ivShield5);
                scoreView = view.findViewById(R.id.tvScore);
                view.setTag(this);
            }
        }
    }

    // Tag of the play button: -1 finished, 0 playing, 1 paused
    public class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int num = (int) v.getTag();
            // From finished, play restarts from the first line, or from 0 when there are no lines.
            if (num == -1) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                if (itemCount <= 0) {
                    videoView.seekTo(0);
                } else {
                    selectItem(rhymeMain.this,0);
                }
            } else if (num == 0) {
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
            } else if (num == 1) {
                // Resuming clears the poller's auto-pause so line tracking continues.
                pausedByUser = false;
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.start();
            }
        }
    }

    /**
     * Counts down the recording window and drives the progress labels from it.
     */
    public class ProgressTimer extends CountDownTimer {
        public final int totalMs;

        public ProgressTimer(long totalMili, long interval) {
            super(totalMili, interval);
            this.totalMs = (int) totalMili;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // While recording, elapsed = total − remaining, e.g. total 1900 ms and 1400 ms
            // remaining → 500 ms shown. Once recording has stopped, the timer cancels itself and
            // releases any recorder still held.
            if (playState == 1) {
                if (activity.isFinishing()) return;
                if (recorder == null) {
                    cancel();
                    progressTimer = null;
                    return;
                }
                int num = (int) (totalMs - millisUntilFinished);
                if (num > 0) {
                    updateProgressText(recordDuration, num);
                }
            } else {
                cancel();
                progressTimer = null;
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
            }
        }

        @Override
        public void onFinish() {
            // When the window runs out, the recorder is stopped, the same as the user tapping
            // stop.
            if (stopped) {return;}
            if (activity.isFinishing()) {
                return;
            }
            progressTimer = null;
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

    public class RecordButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Tapping while recording stops early; tapping is ignored while converting or playing
            // a take.
            if (playState == 1) {
                if (progressTimer != null) {
                    progressTimer.cancel();
                    progressTimer = null;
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
            if (playState != 0) {
                return;
            }
            // A window under 100 ms means showItemDetails has not run for any line, so there is
            // nothing to record against.
            if (recordDuration < 100) {
                return;
            }
            if (activity.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                startRecording();
            } else {
                String[] permissions = {Manifest.permission.RECORD_AUDIO};
                BaseActivity.permissionCallback = new PermissionResult();
                // Request code 9 is the one PermissionResult checks.
                ActivityCompat.requestPermissions(activity, permissions, 9);
            }
        }

        /**
         * Requires a selected line. Pauses the video, stops any take, timer or leftover recorder,
         * then records to audioTempPath + "<userId>_<lineId>", to which RecordDoneCallback adds
         * "_out.pcm" and ".wav". The new token marks this take for ScoreResultListener.
         */
        public final void startRecording() {
            if (itemCount <= 0) {
                return;
            }
            if (currentIndex < 0 || currentIndex >= itemCount) {
                Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                return;
            }
            VideoItem item = items.get(currentIndex);
            if (item == null) {
                Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                return;
            }
            playState = 1;
            videoView.pause();
            playButton.setImageResource(R.drawable.ic_bottom_play);
            playButton.setTag(1);
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            }
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder = null;
            }
            recordLabel.setText("点击停止");
            recordIcon.setImageLevel(0);
            playLabel.setText("正在录音");
            playIcon.setImageLevel(0);
            resetShieldIcons();
            scoreView.setText("");
            updateProgressText(recordDuration, 0);
            String fileName = MainApp.userInfo.m_UserID + "_" + item.lineId;
            String path = audioTempPath + fileName;
            // Uses the instance held by AudioRecorder.RecorderBuilder rather than creating a
            // recorder.
            recorder = AudioRecorder.RecorderBuilder.instance;
            sessionToken = AudioConverter.randomString(8);
            recorder.prepare(path, new RecordDoneCallback(path, item, fileName));
            recorder.start(null);
            // Ticks every 27 ms across recordDuration, the same interval the poller uses.
            progressTimer = new ProgressTimer(recordDuration, 27);
            progressTimer.start();
        }

        public class PermissionResult implements BaseActivity.PermissionCallback {
            @Override
            public void onPermissionResult(int i, @NonNull int[] iArr) {
                if (i != 9) {
                    return;
                }
                // An empty result array or a first value other than 0 (PERMISSION_GRANTED) means
                // recording was refused.
                if (iArr.length <= 0 || iArr[0] != 0) {
                    Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                } else {
                    startRecording();
                }
            }
        }
    }

    /**
     * Shows total and elapsed as m:ss.mmm, e.g. 125430 ms → 125 s → "2:05.430", and moves the seek
     * bar to elapsed out of total.
     */
    public final void updateProgressText(int total, int elapsed) {
        startTimeView.setText("0:00.000");
        seekBar.setMax(total);
        int startThousands = total / 1000;
        int startMins = startThousands / 60;
        int startRemainedMs = total % 1000;
        String totalStr = String.format(Locale.CHINESE, "%d:%02d.%03d", startMins, startThousands - startMins * 60, startRemainedMs);
        endTimeView.setText(totalStr);
        // The listener is detached while setting progress so this update does not re-enter
        // onProgressChanged.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(elapsed);
        seekBar.setOnSeekBarChangeListener(seekListener);

        startThousands = elapsed / 1000;
        startMins = startThousands / 60;
        startRemainedMs = elapsed % 1000;
        String elapsedStr = String.format(Locale.CHINESE, "%d:%02d.%03d", startMins, startThousands - startMins * 60, startRemainedMs);
        progressText.setText(elapsedStr);
    }

    public class SeekListener implements SeekBar.OnSeekBarChangeListener {
        public SeekListener() {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (videoView.mediaPlayer == null) {
                return;
            }
            if (playState != 0) {
                return;
            }
            if (videoView.preparing) {
                return;
            }
            updateProgressText(videoView.duration, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (videoView.mediaPlayer == null) {
                return;
            }
            if (playState != 0) {
                return;
            }
            if (videoView.preparing) {
                return;
            }
            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seeking == false) {
                return;
            }
            if (videoView.mediaPlayer == null) {
                return;
            }
            if (playState != 0) {
                return;
            }
            if (videoView.preparing) {
                return;
            }
            seeking = false;
            int pos = seekBar.getProgress(), found = -1;
            VideoItem item = null;
            if (itemCount <= 0) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(pos);
                return;
            }
            for (int i = 0; i < itemCount; i++) {
                VideoItem itm = items.get(i);
                int ms = itm.endTime < 0.001 ? videoView.duration : (int) (itm.endTime * 1000);
                if (pos < ms) {
                    found = i;
                    item = itm;
                    break;
                }
            }
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(pos);
            if (item == null || found == currentIndex) {
                return;
            }
            pendingSeek = true;
            if (currentIndex >= 0 && currentIndex < itemCount) {
                VideoItem prev = items.get(currentIndex);
                if (prev != null && prev.playing) {
                    prev.playing = false;
                }
            }
            currentIndex = found;
            item.playing = true;
            listView.setSelectionFromTop(currentIndex, 0);
            adapter.selectedIndex = currentIndex;
            adapter.notifyDataSetInvalidated();
            if (recordMode) {
                showItemDetails(item);
            }
        }
    }

    // Converts the finished recording to wav, sends it for scoring and plays it back
    public class RecordDoneCallback implements AudioRecorder.EvaluationListener {
        public final String path;
        public final VideoItem item;
        public final String fileName;

        public RecordDoneCallback(String path, VideoItem item, String fileName) {
            this.path = path;
            this.item = item;
            this.fileName = fileName;
        }

        @Override
        public void onRecordFinished() {
            if (stopped) {return;}
            playState = 2;
            activity.runOnUiThread(new ProgressUpdateRunnable());
            String outAudio = path + "_out.pcm";
            String wavPath = path + ".wav";
            AudioConverter.pcmToWav(outAudio, wavPath, true);
            if (AppUtils.fileExists(wavPath)) {
                if (item.canScore > 0) {
                    new ScoreRequest(item.rules, fileName, wavPath, DataSave.rhyme_unit_id, "pcm", new ScoreResultListener(sessionToken));
                }
                activity.runOnUiThread(new PlaybackStartRunnable(wavPath));
            } else {
                playState = 0;
                // Without a wav the state returns to idle and the panel shows no recording.
                activity.runOnUiThread(() -> { playLabel.setText("无录音"); playIcon.setImageLevel(0); });
            }
        }
        /**
         * Plays the new take at once, in state 3, with the score spinner shown for scorable lines.
         */
        public class PlaybackStartRunnable implements Runnable {
            public final String wavPath;

            public PlaybackStartRunnable(String wavPath) {
                this.wavPath = wavPath;
            }

            @Override
            public void run() {
                if (stopped) {return;}
                playState = 3;
                if (item.canScore > 0) {
                    scoreProgress.setVisibility(View.VISIBLE);
                    scoreView.setText("");
                }
                // The take player may hold an earlier file; reset returns it to idle before the
                // new source.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(wavPath);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    playState = 0;
                    playLabel.setText("无录音");
                    playIcon.setImageLevel(0);
                    return;
                }
                mediaPlayer.start();
                playLabel.setText("点击停止");
                playIcon.setImageLevel(0);
            }
        }

        public class ProgressUpdateRunnable implements Runnable {
            @Override
            public void run() {
                if (stopped) {return;}
                // Fills the progress bar to the full window and puts the record button back to its
                // start state.
                updateProgressText(recordDuration, recordDuration);
                recordLabel.setText("点击录音");
                recordIcon.setImageLevel(1);
            }
        }
    }

    // Results for an older recording session are ignored
    public class ScoreResultListener implements ScoreRequest.ScoreListener {
        public final String token;

        public ScoreResultListener(String token) {
            this.token = token;
        }

        @Override
        public void onResult(int resultCode, String practiceResult, int score, String scoreComment) {
            // Results are dropped after stop, without a current line, or when the token no longer
            // matches.
            if (stopped) {return;}
            if (currentIndex < 0 || currentIndex >= itemCount) {
                return;
            }
            if (!token.equals(sessionToken)) {
                return;
            }
            VideoItem item = items.get(currentIndex);
            // Result code 0 stores the score on the current line and fills that many shields, e.g.
            // 3 → three full and two empty; any other code hides the shield row.
            if (resultCode == 0) {
                item.score = score;
                item.practiceResult = practiceResult;
                item.scoreComment = scoreComment;
                String s = String.format(Locale.CHINESE, "得分：%s", practiceResult) + " " + scoreComment;
                scoreView.setText(s);
                scoreProgress.setVisibility(View.INVISIBLE);
                if (score >= 1) {
                    shield1.setImageResource(R.drawable.ic_shield_full_d);
                }
                else {
                    shield1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (score >= 2) {
                    shield2.setImageResource(R.drawable.ic_shield_full_d);
                }
                else {
                    shield2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (score >= 3) {
                    shield3.setImageResource(R.drawable.ic_shield_full_d);
                }
                else {
                    shield3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (score >= 4) {
                    shield4.setImageResource(R.drawable.ic_shield_full_d);
                }
                else {
                    shield4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (score >= 5) {
                    shield5.setImageResource(R.drawable.ic_shield_full_d);
                }
                else {
                    shield5.setImageResource(R.drawable.ic_shield_full_u);
                }
                shieldLayout.setVisibility(View.VISIBLE);
            } else {
                shieldLayout.setVisibility(View.INVISIBLE);
            }
            recordLabel.setText("点击录音");
            recordIcon.setImageLevel(1);
            File audioFile = new File(item.recordPath);
            if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                playLabel.setText("播放录音");
                playIcon.setImageLevel(1);
            } else {
                playLabel.setText("无录音");
                playIcon.setImageLevel(0);
            }
            // Returns to idle and redraws the list so the row shows the new score.
            playState = 0;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Empties all five shields but keeps the row visible.
     */
    public final void resetShieldIcons() {
        shield1.setImageResource(R.drawable.ic_shield_full_u);
        shield2.setImageResource(R.drawable.ic_shield_full_u);
        shield3.setImageResource(R.drawable.ic_shield_full_u);
        shield4.setImageResource(R.drawable.ic_shield_full_u);
        shield5.setImageResource(R.drawable.ic_shield_full_u);
        shieldLayout.setVisibility(View.VISIBLE);
    }

    // Plays or stops the recorded take of the current line
    public class PlayPauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Ignored while recording or converting, and before the take player exists.
            if (playState == 1) {
                return;
            }
            if (playState == 2) {
                return;
            }
            if (mediaPlayer == null) {
                return;
            }
            if (itemCount <= 0) {
                return;
            }
            if (playState == 0) {
                if (currentIndex < 0 || currentIndex >= itemCount) {
                    return;
                }
                // From idle, the current line's take plays on its own: the video pauses and
                // anything else is stopped first.
                VideoItem item = items.get(currentIndex);
                File file = new File(item.recordPath);
                if (!file.exists()) {
                    return;
                }
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
                stopAllPlayback();
                playState = 3;
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(item.recordPath);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    playState = 0;
                    return;
                }
                mediaPlayer.start();
                playLabel.setText("点击停止");
                playIcon.setImageLevel(0);
            } else if (playState == 3) {
                stopAllPlayback();
                playLabel.setText("播放录音");
                playIcon.setImageLevel(1);
            }
        }
    }
}
