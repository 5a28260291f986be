/*
 * Shows one textbook unit's sentences one section at a time and plays each sentence's span of its
 * audio file with a MediaPlayer at a speed set by the user. When the view is created, the
 * sentences either come from those already cached on the unit or are requested from the server.
 * onDataReceived turns each response row into a TextInfo, appends it to unitInfo.m_textlist,
 * starts downloads for audio files not yet present and fills sentenceItems with the first group.
 * playSentence picks a file through getAudioPath and prepares the player only when that file
 * changes; setPlayRange then fixes the segment length and startPlayback starts playback and a
 * timer scaled by speed. stopPlayback, loadNextSection and onDestroyView cancel timers and clear
 * the playing flag of the sentence at currentIndex, which indexes the visible group in
 * sentenceItems.
 */
package com.nordetor.mjxxyydd.columns.textbook;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.columns.ItemClickListener;
import com.nordetor.mjxxyydd.userdata.BookInfo.UnitInfo;
import app.media.AudioRecorder;
import app.media.HostFragment;
import app.media.DownloadTask;
import app.base.core.tools.media.AudioConverter;
import app.media.HttpRequestTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import model.TextInfo;
import org.json.JSONArray;
import app.common.util.text.AppUtils;

/**
 * Fields are public, and the static helpers below take the fragment as a parameter, so this state
 * is read and written from outside the instance methods as well as from inside them.
 */
public class TextbookMain extends HostFragment {
    /**
     * Captured once, when the fragment is constructed. A later change of
     * MainApp.bookInfo.m_CurrentUnit does not affect this instance.
     */
    public final UnitInfo unitInfo = MainApp.bookInfo.m_CurrentUnit;
    public ListView sentenceList;
    public Button prevSectionButton, nextSectionButton;
    public TextView sectionTitleText, pronunText, scoreText, startTimeText, endTimeText, progressText;
    public LinearLayout shieldLayout, pronunLayout;
    public Button pronunButton;
    public ImageView shieldImage1, shieldImage2, shieldImage3, shieldImage4, shieldImage5, playRecordIcon, recordButtonIcon;
    public ImageButton playAudioButton;
    public ProgressBar scoreProgress, loadProgressBar;

    /**
     * Holds only the group being shown. Each element's index field is its position in
     * unitInfo.m_textlist, and loadNextSection relies on that to find where the next group starts.
     */
    public ArrayList<TextInfo> sentenceItems;
    public boolean scored, sentenceTag;
    /**
     * textSpeed is in tenths, so the default 10 means 1.0x and 15 means 1.5x. readTimeSeconds is
     * added to each sentence's duration in bindSentence.
     */
    public int textSpeed, readTimeSeconds, showTextMode, loopMode, durationSeconds;
    public boolean originalSound, showTextDetail, readTextContinue, sentenceFlag;
    /**
     * segmentDurationMs is the length of the segment chosen by setPlayRange, and scrollPosition is
     * that segment's start offset in the file, both in milliseconds.
     */
    public int segmentDurationMs, scrollPosition;
    /**
     * currentAudioPath is the file the player was last prepared with. playSentence compares
     * against it to skip reset and prepare when the next sentence uses the same file.
     */
    public String currentAudioPath, audioDir;
    /**
     * Counts downloads started for the current batch. It is raised in downloadAudio and becomes
     * the loading bar's maximum.
     */
    public int pendingDownloads;
    /**
     * -1 in either field means no sentence is selected. currentIndex is a position in
     * sentenceItems, not in the unit's full list.
     */
    public int currentIndex, currentSectionNum;
    public int recordState;
    public boolean isPlayingSentence;
    /**
     * stopPlayback reads this icon's tag as a file path and sets image level 1 on the icon only
     * when that file exists and is not empty.
     */
    public ImageView currentPlayIcon;
    public SeekBar audioSeekBar;
    public ArrayList<String> downloadedAudioNames;
    public MediaPlayer mediaPlayer;
    public SentenceAdapter sentenceAdapter;
    public ButtonClickListener prevListener, recordListener, playRunnable;
    public com.nordetor.mjxxyydd.columns.abdc.PlaybackTimer playTimer;
    public com.nordetor.mjxxyydd.columns.abdc.SectionTimer sectionTimer;
    public AudioRecorder recorder;
    /**
     * Compared with pendingDownloads at the end of onDataReceived to decide whether to post the
     * final delayed step.
     */
    public int loadedCount;

    /**
     * Sets currentPath before inflating. attachToRoot is false because the fragment framework adds
     * the returned view to the container itself.
     */
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        currentPath = "TextbookMain";
        return layoutInflater.inflate(R.layout.fragment_textbookmain, viewGroup, false);
    }

    /**
     * The TextInfo objects are shared with unitInfo.m_textlist, which outlives this view, so the
     * playing flag is cleared here to keep a stale highlight from showing when the view is built
     * again. The player is stopped before release, and each timer and the recorder are released
     * and nulled.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        if (popup != null) {
            popup.dismiss();
            popup = null;
        }

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // The bounds check covers currentIndex being -1 when nothing has played yet.
        if (currentIndex >= 0 && currentIndex < sentenceItems.size()) {
            TextInfo item = sentenceItems.get(currentIndex);
            if (item != null && item.isPlaying) item.isPlaying = false;
        }

        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }

        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        if (sectionTimer != null) {
            sectionTimer.cancel();
            sectionTimer = null;
        }
    }

    /**
     * Binds views and listeners, loads preferences, and then either fetches the sentence list or
     * builds the first group from the cached list. It ends by recording a study entry in
     * preferences.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles("课文详解", unitInfo.unitname);

        sentenceList = rootView.findViewById(R.id.lvSentancelist);
        prevSectionButton = rootView.findViewById(R.id.btPreSection);
        nextSectionButton = rootView.findViewById(R.id.btNextSection);
        sectionTitleText = rootView.findViewById(R.id.tvSectionTitle);
        shieldLayout = rootView.findViewById(R.id.llShield);
        pronunLayout = rootView.findViewById(R.id.llPronun);
        pronunButton = rootView.findViewById(R.id.btPronun);
        pronunText = rootView.findViewById(R.id.tvPronunText);
        recordButtonIcon = rootView.findViewById(R.id.ivRecord);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        shieldImage1 = rootView.findViewById(R.id.ivShield1);
        shieldImage2 = rootView.findViewById(R.id.ivShield2);
        shieldImage3 = rootView.findViewById(R.id.ivShield3);
        shieldImage4 = rootView.findViewById(R.id.ivShield4);
        shieldImage5 = rootView.findViewById(R.id.ivShield5);
        scoreProgress = rootView.findViewById(R.id.pbGetscore);
        playAudioButton = rootView.findViewById(R.id.ibtPalyAudio);
        progressText = rootView.findViewById(R.id.tvProgress);
        endTimeText = rootView.findViewById(R.id.tvEnd);
        audioSeekBar = rootView.findViewById(R.id.sbAudio);
        startTimeText = rootView.findViewById(R.id.tvStart);
        TextView titleText = rootView.findViewById(R.id.tvTitle);
        ImageButton prevAudioButton = rootView.findViewById(R.id.ibtPrevious);
        ImageButton nextAudioButton = rootView.findViewById(R.id.ibtNext);
        LinearLayout pronunRecordButton = rootView.findViewById(R.id.llRecord);
        LinearLayout playRecordButton = rootView.findViewById(R.id.llPlayrecord);

        // Resets playback state so that the first playSentence call starts from no selection.
        segmentDurationMs = 0;
        scrollPosition = 0;
        currentIndex = -1;
        currentSectionNum = -1;
        currentPlayIcon = null;
        prevListener = new ButtonClickListener(this, 8);
        recordListener = new ButtonClickListener(this, 7);
        playRunnable = new ButtonClickListener(this, 10);
        // The player is created once per view and released in onDestroyView. playSentence resets
        // and prepares it for each new file.
        mediaPlayer = new MediaPlayer();
        // getAudioPath casts this tag to Boolean, so it must be set before any sentence can be
        // played.
        pronunButton.setTag(false);
        // 8 is View.GONE and 4 is View.INVISIBLE. The score bar stays invisible but still takes up
        // its layout space.
        pronunLayout.setVisibility(8);
        scoreProgress.setVisibility(4);
        titleText.setText(unitInfo.unittitle);

        // Get available audio file names
        audioDir = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/audio/");
        // Creates the folder so that the listing below and later downloads have a directory to
        // use. The boolean result is not checked.
        new File(audioDir).mkdirs();
        // The names listed here, plus names added as downloads are queued, stop the same file from
        // being downloaded twice.
        downloadedAudioNames = AudioConverter.listFileNames(audioDir);

        View settingsButton = rootView.findViewById(R.id.btSettings);
        settingsButton.setOnClickListener(new com.nordetor.mjxxyydd.columns.ViewClickListener(this, settingsButton, 5));

        // Must run before loopMode is checked below and before TextInfo items copy showTextDetail
        // and showTextMode.
        loadPreferences();
        pronunButton.setOnClickListener(new ButtonClickListener(this, 5));
        pronunRecordButton.setOnClickListener(new ButtonClickListener(this, 6));
        playRecordButton.setOnClickListener(new ButtonClickListener(this, 3));
        sentenceList.setOnItemClickListener(new ItemClickListener(7, this));
        playAudioButton.setOnClickListener(new ButtonClickListener(this, 9));
        audioSeekBar.setOnSeekBarChangeListener(new SeekBarChangeHandler(0, this));
        prevSectionButton.setOnClickListener(new ButtonClickListener(this, 4));
        nextSectionButton.setOnClickListener(new ButtonClickListener(this, 2));

        audioSeekBar.setOnTouchListener(new com.nordetor.mjxxyydd.columns.exercise.TouchHandler(3, this));

        prevAudioButton.setOnClickListener(new ButtonClickListener(this, 0));

        nextAudioButton.setOnClickListener(new ButtonClickListener(this, 1));

        // Initialize sentence list
        sentenceItems = new ArrayList<>();
        // An empty or missing cached list triggers a server request. Otherwise the cached list is
        // reused without any network call.
        if (unitInfo.m_textlist == null || unitInfo.m_textlist.size() == 0) {
            // Load section data
            popup = new PopupWindow();
            popup.setHeight(-2);
            popup.setWidth(-2);
            popup.setFocusable(false);
            popup.setOutsideTouchable(false);
            popup.setTouchable(false);
            View loadingView = View.inflate(getActivity(), R.layout.popwindow_loading, (ViewGroup) null);
            loadProgressBar = loadingView.findViewById(R.id.pbLoading);
            loadProgressBar.setProgress(0);
            popup.setContentView(loadingView);
            popup.showAtLocation(requireActivity().getWindow().getDecorView(), 17, 0, 0);
            // An empty list is assigned before the request so that onDataReceived can append to it
            // and take each item's index from its size.
            unitInfo.m_textlist = new ArrayList<>();
            HttpRequestTask jsonRequestTask = new HttpRequestTask(activity);
            // Function id 118 is the value onDataReceived matches to recognise the sentence-list
            // response.
            HashMap<String, String> paramsMap = AppUtils.mapOf(
                    "funcid", String.valueOf(118),
                    "marketid", "E");
            paramsMap.put("bookid", String.valueOf(MainApp.bookInfo.m_BookID));
            paramsMap.put("unitid", String.valueOf(MainApp.bookInfo.m_CurrentUnit._id));
            jsonRequestTask.addCommonParams(paramsMap);
            jsonRequestTask.mode = 1;
            jsonRequestTask.url = "https://app.example/v3/bookdata/sentancelist2";
            String[] objArr = new String[0];
            jsonRequestTask.executeOnExecutor(HttpRequestTask.cachedPool, objArr);

            // The section controls stay hidden until the response fills in the groups.
            sectionTitleText.setVisibility(View.GONE);
            prevSectionButton.setVisibility(View.INVISIBLE);
            nextSectionButton.setVisibility(View.INVISIBLE);
        } else {
            // Scans the whole cached list and keeps every item whose groupId equals the first
            // item's groupId.
            int groupId = -1;
            String groupTitle = "";
            for (int i = 0; i < unitInfo.m_textlist.size(); i++) {
                TextInfo textInfo = unitInfo.m_textlist.get(i);
                if (groupId == -1) {
                    groupId = textInfo.groupId;
                    groupTitle = textInfo.groupTitle;
                }
                if (groupId == textInfo.groupId) {
                    sentenceItems.add(textInfo);
                }
            }

            // A positive groupId means the unit is split into sections. A blank title becomes
            // "Section N", so groupId 3 with title "  " shows "Section 3". The previous button
            // stays hidden because this is the first section.
            if (groupId > 0) {
                if (groupTitle.trim().length() <= 0) groupTitle = "Section " + groupId;
                sectionTitleText.setVisibility(View.VISIBLE);
                prevSectionButton.setVisibility(View.INVISIBLE);
                nextSectionButton.setVisibility(View.VISIBLE);
                sectionTitleText.setText(groupTitle);
            } else {
                sectionTitleText.setVisibility(View.GONE);
                prevSectionButton.setVisibility(View.INVISIBLE);
                nextSectionButton.setVisibility(View.INVISIBLE);
            }
        }

        sentenceAdapter = new SentenceAdapter(this, activity, sentenceItems);
        sentenceList.setAdapter(sentenceAdapter);

        // With loopMode 2, a DelayedRunnable with code 0 is posted to the main looper 500 ms
        // later.
        if (loopMode == 2) {
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedRunnable(this, 0), 500L);
        }

        // apply writes the entry asynchronously, so onViewCreated returns without waiting for
        // storage.
        final SharedPreferences.Editor editor = AppUtils.editPrefs(activity, "YSMJFiles", Context.MODE_PRIVATE);
        final String str2 = "您学习了 " + unitInfo.unittitle + " 的课文。";
        // The key is suffixed with activity.requestState, so a repeated visit with the same value
        // overwrites the earlier entry.
        editor.putString("ItemStudied" + activity.requestState, str2);
        editor.apply();
    }

    /**
     * Missing keys fall back to defaults: speed 10 (1.0x), one extra second of reading time, and
     * text detail and continuous reading turned on.
     */
    public final void loadPreferences() {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        textSpeed = prefs.getInt("TextSpeed", 10);
        readTimeSeconds = prefs.getInt("ReadTime", 1);
        showTextMode = prefs.getInt("ShowTextMode", 0);
        loopMode = prefs.getInt("LoopMode", 0);
        originalSound = prefs.getBoolean("OriginalSound", false);
        showTextDetail = prefs.getBoolean("ShowTextDetail", true);
        readTextContinue = prefs.getBoolean("ReadTextContinue", true);
    }

    /**
     * Dispatches on funcId. 118 builds the unit's sentence list, 119 shows a result dialog from
     * the first row, and any other id is ignored.
     */
    @Override
    public final void onDataReceived(int funcId, String errorMsg, JSONArray dataArr, String rawData, byte[] bytes) {
        if (funcId == 118) {
            // Counters restart for this batch so that the loading bar measures only the downloads
            // queued below.
            pendingDownloads = 0;
            loadedCount = 0;
            loadProgressBar.setProgress(0);
            int groupId = -1;
            String groupTitle = "";
            if (dataArr != null) {
                for (int i = 0; i < dataArr.length(); i++) {
                    JSONArray item = dataArr.optJSONArray(i);
                    // A row whose first column is missing or not positive stops processing. A
                    // message is shown, the popup is dismissed and the app navigates home. Rows
                    // already appended stay in unitInfo.m_textlist.
                    if (item.optInt(0, -1) <= 0) {
                        Toast.makeText(activity, "无法读取单元信息，请检查您是否已购买本书。", Toast.LENGTH_SHORT).show();
                        if (popup != null) {
                            popup.dismiss();
                            popup = null;
                        }
                        activity.navController.navigate(R.id.id_home);
                        return;
                    }
                    // Columns are read by position. The opt defaults fill any missing column with
                    // 0, 0.0 or "" instead of throwing.
                    int i2 = item.optInt(0, 0);
                    int i3 = item.optInt(1, 0);
                    String str = item.optString(2, "");
                    String str2 = item.optString(3, "");
                    String str3 = item.optString(4, "");
                    String str4 = item.optString(5, "");
                    String str5 = item.optString(6, "");
                    double d = item.optDouble(7, 0.0d);
                    double d2 = item.optDouble(8, 0.0d);
                    String str6 = item.optString(9, "");
                    String str7 = item.optString(10, "");
                    String str8 = item.optString(11, "");
                    int i4 = item.optInt(12, 0);
                    String str9 = item.optString(13, "");
                    String str10 = item.optString(14, "");
                    String str11 = item.optString(15, "");
                    int i5 = item.optInt(16, 0);
                    int i6 = item.optInt(17, 0);
                    int i7 = item.optInt(18, 0);
                    String str12 = item.optString(19, "");
                    String str13 = item.optString(20, "");
                    String str14 = item.optString(21, "");
                    String str15 = item.optString(22, "");
                    String str16 = item.optString(23, "");
                    String str17 = item.optString(24, "");
                    String str18 = item.optString(25, "");
                    String str19 = item.optString(26, "");
                    String str20 = item.optString(27, "");
                    String str21 = item.optString(28, "");
                    String str22 = item.optString(29, "");
                    String str23 = item.optString(30, "");
                    String str24 = item.optString(31, "");
                    String str25 = item.optString(32, "");
                    String str26 = item.optString(33, "");
                    String str27 = item.optString(34, "");
                    String str28 = item.optString(35, "");
                    String str36 = item.optString(36, "");
                    String str29 = item.optString(37, "");
                    String str30 = item.optString(39, "");
                    String str31 = item.optString(40, "");
                    String str32 = item.optString(41, "");
                    String str33 = item.optString(42, "");
                    String str34 = item.optString(43, "");
                    String str35 = item.optString(44, "");

                    // A score of -1 marks the sentence as not yet scored, which bindSentence tests
                    // with score >= 0.
                    TextInfo textInfo = new TextInfo();
                    textInfo.isPlaying = false;
                    textInfo.score = -1;
                    textInfo.scoreValue = "";
                    textInfo.scoreUnit = "";
                    // playStart and playEnd start at zero and are filled in by getAudioPath each
                    // time the sentence is played.
                    textInfo.playStart = 0.0;
                    textInfo.playEnd = 0.0;
                    textInfo.sectionNum = i2;
                    textInfo.groupId = i3;
                    textInfo.groupTitle = str;
                    textInfo.audioName = str2;
                    textInfo.sentenceText = str4;
                    textInfo.sectionTitle = str29;
                    textInfo.translation = str5;
                    textInfo.startTime = d;
                    textInfo.endTime = d2;
                    textInfo.englishText = str6;
                    textInfo.chineseText = str7;
                    textInfo.phonetic = str8;
                    textInfo.totalScore = i4;
                    textInfo.keyword = str9;
                    textInfo.hint = str10;
                    textInfo.recordUrl = str11;
                    textInfo.playUrl = str12;
                    textInfo.sentenceKey = str13;
                    textInfo.extraText = str14;
                    textInfo.wavUrl = str15;
                    textInfo.audioUrl2 = str17;
                    textInfo.level = i5;
                    textInfo.text39 = str30;
                    textInfo.text40 = str31;
                    textInfo.text20 = str18;
                    textInfo.text21 = str19;
                    textInfo.text22 = str20;
                    textInfo.text23 = str21;
                    textInfo.text25 = str23;
                    textInfo.sentenceType = i6;
                    textInfo.text35 = str32;
                    textInfo.iconUrl = str33;
                    textInfo.text26 = str24;
                    textInfo.text27 = str25;
                    textInfo.text28 = str26;
                    textInfo.text29 = str27;
                    textInfo.text31 = str36;
                    textInfo.flag = i7;
                    textInfo.text37 = str34;
                    textInfo.text38 = str35;
                    textInfo.showDetail = showTextDetail;
                    textInfo.showTextMode = showTextMode;

                    // Each of the four checks pairs a file-name column with the URL column after
                    // it. A file is downloaded only when the URL is longer than 2 characters, the
                    // name is not already present or queued, and the name resolves inside
                    // audioDir. Adding the name right away stops a later row that points to the
                    // same file from queueing it again.
                    if (str3.length() > 2 && !downloadedAudioNames.contains(str2) && isInAudioDir(str2)) {
                        downloadAudio(str3, audioDir + str2);
                        downloadedAudioNames.add(str2);
                    }
                    if (str16.length() > 2 && !downloadedAudioNames.contains(str15) && isInAudioDir(str15)) {
                        downloadAudio(str16, audioDir + str15);
                        downloadedAudioNames.add(str15);
                    }
                    if (str22.length() > 2 && !downloadedAudioNames.contains(str21) && isInAudioDir(str21)) {
                        downloadAudio(str22, audioDir + str21);
                        downloadedAudioNames.add(str21);
                    }
                    if (str28.length() > 2 && !downloadedAudioNames.contains(str27) && isInAudioDir(str27)) {
                        downloadAudio(str28, audioDir + str27);
                        downloadedAudioNames.add(str27);
                    }

                    // index is taken before add, so it equals the item's position in m_textlist.
                    // For example, the first row of an empty list gets 0.
                    textInfo.index = unitInfo.m_textlist.size();
                    unitInfo.m_textlist.add(textInfo);

                    // The same first-group filter as in onViewCreated, applied as items arrive.
                    if (groupId == -1) {
                        groupId = i3;
                        groupTitle = str;
                    }
                    if (groupId == i3) {
                        sentenceItems.add(textInfo);
                    }
                }
            }

            if (groupId > 0) {
                if (groupTitle.trim().length() <= 0) groupTitle = "Section " + groupId;
                sectionTitleText.setVisibility(View.VISIBLE);
                prevSectionButton.setVisibility(View.INVISIBLE);
                nextSectionButton.setVisibility(View.VISIBLE);
                sectionTitleText.setText(groupTitle);
            } else {
                sectionTitleText.setVisibility(View.GONE);
                prevSectionButton.setVisibility(View.INVISIBLE);
                nextSectionButton.setVisibility(View.INVISIBLE);
            }

            // The bar's maximum is the number of downloads queued in this batch. It is 0 when
            // every file was already present.
            loadProgressBar.setMax(pendingDownloads);
            sentenceAdapter.notifyDataSetChanged();
            if (loopMode == 2) {
                new Handler(Looper.getMainLooper()).postDelayed(new DelayedRunnable(this, 1), 500L);
            }

            // The follow-up runnable is posted only when loadedCount has reached pendingDownloads.
            // With nothing to download, 0 >= 0 holds and it is posted after 200 ms.
            if (loadedCount >= pendingDownloads) sentenceList.postDelayed(new DelayedRunnable(this, 2), 200L);
            return;
        }
        // For 119 the dialog is sized to 95% of screen width and 90% of height, so a 1080x1920
        // screen gives 1026x1728 pixels.
        if (funcId != 119 || dataArr == null) return;
        JSONArray infoArr = dataArr.optJSONArray(0);
        if (infoArr != null) {
            ResultDialog resultDialog = new ResultDialog(activity, infoArr);
            Dialog dialog = resultDialog.dialog;
            if (dialog != null && dialog.getWindow() != null) {
                dialog.getWindow().setContentView(resultDialog.contentView);
                dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.95), (int) (MainApp.screenHeight * 0.9));
                dialog.setCancelable(true);
                dialog.show();
            }
        }
    }

    /**
     * Sets all five shields to the unfilled _u drawable and shows the row. It is used for unscored
     * sentences and sentences without a score yet.
     */
    public final void resetShieldIcons() {
        shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
        shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
        shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
        shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
        shieldImage5.setImageResource(R.drawable.ic_shield_full_u);
        shieldLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Converts the segment from seconds to milliseconds and returns its length for startPlayback.
     * For start 2.5 and end 4.75, startMs is 2500 and the length is 2250, so the end label shows
     * "0:02.250". The seek bar's maximum is the segment length, so its progress is relative to the
     * segment start.
     */
    public final int setPlayRange(double startSec, double endSec) {
        int startMs = (int) (startSec * 1000.0d);
        scrollPosition = startMs;
        if (endSec > 0.001d) {
            segmentDurationMs = (int) ((endSec - startSec) * 1000.0d);
        } else {
            // An end time near zero means "to the end of the file". A 10000 ms file started at
            // 2500 ms gives 7500.
            segmentDurationMs = mediaPlayer.getDuration() - startMs;
        }
        startTimeText.setText("0:00.000");
        progressText.setText("0:00.000");
        int duration = segmentDurationMs;
        int minutes = duration / 1000 / 60;
        int seconds = duration / 1000 - minutes * 60;
        int millis = duration % 1000;
        // Minutes are not wrapped, and seconds and milliseconds are zero-padded, so 65432 ms
        // prints as "1:05.432".
        String timeStr = String.format(Locale.CHINESE, "%d:%02d.%03d", Integer.valueOf(minutes), Integer.valueOf(seconds), Integer.valueOf(millis));
        endTimeText.setText(timeStr);
        audioSeekBar.setMax(segmentDurationMs);
        audioSeekBar.setProgress(0);
        return segmentDurationMs;
    }

    /**
     * A non-positive length returns before anything starts. Speed is changed only on API 23 and
     * above, and only when it differs from textSpeed/10 by more than 0.01.
     */
    public final void startPlayback(long duration) {
        if (duration <= 0) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlaybackParams params = mediaPlayer.getPlaybackParams();
            float speed = params.getSpeed();
            float targetSpeed = textSpeed / 10.0f;
            if (Math.abs(speed - targetSpeed) > 0.01) {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(textSpeed / 10.0f));
            }
        }
        mediaPlayer.start();
        playAudioButton.setImageResource(R.drawable.ic_pause);
        // Both timers are cancelled first so that only the new playback timer is running.
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
        if (sectionTimer != null) {
            sectionTimer.cancel();
            sectionTimer = null;
        }
        // The timer length is scaled by speed: a 2250 ms segment at textSpeed 15 runs 2250*10/15 =
        // 1500 ms.
        playTimer = new com.nordetor.mjxxyydd.columns.abdc.PlaybackTimer(this, (duration * 10) / textSpeed, 11);
        playTimer.start();
    }

    /**
     * The timer is cancelled before the pause so that it cannot fire after playback stops. pause
     * is used rather than stop, so the player stays prepared and playSentence can reuse it without
     * preparing again when the path is unchanged.
     */
    public final void stopPlayback() {
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        playAudioButton.setImageResource(R.drawable.ic_bottom_play);
        if (currentPlayIcon != null) {
            String audioPath = (String) currentPlayIcon.getTag();
            if (audioPath == null || audioPath.length() < 3) return;
            File audioFile = new File(audioPath);
            if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                currentPlayIcon.setImageLevel(1);
            }
        }
        if (currentIndex >= 0 && currentIndex < sentenceItems.size()) {
            TextInfo item = sentenceItems.get(currentIndex);
            if (item != null && item.isPlaying) {
                item.isPlaying = false;
                sentenceAdapter.notifyDataSetChanged();
            }
        }
    }

    // Uses the user's own recording when present, unless pronunciation mode or original sound is on
    public final String getAudioPath(TextInfo item) {
        if (!((Boolean) pronunButton.getTag()).booleanValue() && !originalSound) {
            String recordPath = AppUtils.appendToString(new StringBuilder().append(audioDir).append(MainApp.userInfo.m_UserID).append("_"), item.sectionNum, ".wav");
            File recordFile = new File(recordPath);
            if (recordFile.exists() && recordFile.isFile() && recordFile.length() > 0) {
                item.playStart = 0.0d;
                item.playEnd = 0.0d;
                return recordPath;
            }
        }
        item.playStart = item.startTime;
        item.playEnd = item.endTime;
        return audioDir + item.audioName;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. With base
     * /files/book1/audio, the name "../a.mp3" resolves to /files/book1/a.mp3 and returns false.
     * Adding the separator stops a sibling folder such as audio2 from matching. An IOException
     * also returns false, so no download is queued.
     */
    private boolean isInAudioDir(String name) {
        try {
            String base = new File(audioDir).getCanonicalPath();
            String target = new File(audioDir + name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The counter is raised before the task runs, so the comparison at the end of onDataReceived
     * already includes this download. The task receives the URL first and then the destination
     * path.
     */
    public final void downloadAudio(String url, String destPath) {
        pendingDownloads++;
        new DownloadTask(new DownloadCallback(this)).executeOnExecutor(HttpRequestTask.cachedPool, url, destPath);
    }

    /**
     * Fills the pronunciation panel for one sentence. durationSeconds is the segment length
     * rounded after adding 0.5, plus readTimeSeconds, then clamped to 2..60. For start 2.5 and end
     * 4.75, 2.25 + 0.5 = 2.75 rounds to 3, and one second of read time gives 4.
     */
    public static void bindSentence(TextbookMain fragment, TextInfo item) {
        fragment.pronunText.setText(item.sentenceText);
        fragment.currentSectionNum = item.sectionNum;
        fragment.scored = item.totalScore > 0;
        fragment.recordButtonIcon.setImageLevel(1);
        // When both times are near zero the whole file is used. When only the end is zero, the
        // length runs from the start time to the end of the file.
        if (item.endTime < 0.001d && item.startTime < 0.001d) {
            fragment.durationSeconds = (int) Math.round((fragment.mediaPlayer.getDuration() / 1000.0d) + 0.5d);
        } else if (item.endTime < 0.001d) {
            fragment.durationSeconds = (int) Math.round(((fragment.mediaPlayer.getDuration() / 1000.0d) - item.startTime) + 0.5d);
        } else {
            fragment.durationSeconds = (int) Math.round((item.endTime - item.startTime) + 0.5d);
        }
        int seconds = fragment.durationSeconds + fragment.readTimeSeconds;
        fragment.durationSeconds = seconds;
        if (seconds < 2) {
            fragment.durationSeconds = 2;
        } else if (seconds > 60) {
            fragment.durationSeconds = 60;
        }
        fragment.scoreProgress.setVisibility(4);

        // totalScore 0 or less means the sentence is not scored. Otherwise a score of N fills the
        // first N shields with the _d drawable, so a score of 3 shows three filled and two
        // unfilled.
        if (!fragment.scored) {
            fragment.resetShieldIcons();
            fragment.scoreText.setText("本句不打分。");
        } else if (item.score >= 0) {
            String scoreStr = AppUtils.joinBuilder("得分：".concat(item.scoreValue), " ").append(item.scoreUnit).toString();
            fragment.scoreText.setText(scoreStr);
            fragment.shieldLayout.setVisibility(View.VISIBLE);
            if (item.score >= 1) {
                fragment.shieldImage1.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                fragment.shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (item.score >= 2) {
                fragment.shieldImage2.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                fragment.shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (item.score >= 3) {
                fragment.shieldImage3.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                fragment.shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (item.score >= 4) {
                fragment.shieldImage4.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                fragment.shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (item.score >= 5) {
                fragment.shieldImage5.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                fragment.shieldImage5.setImageResource(R.drawable.ic_shield_full_u);
            }
        } else {
            fragment.resetShieldIcons();
            fragment.scoreText.setText("");
        }

        // The play-recording icon shows level 1 only when this user's recording for the section
        // exists and is not empty.
        String recordPath = AppUtils.appendToString(new StringBuilder().append(fragment.audioDir).append(MainApp.userInfo.m_UserID).append("_"), fragment.currentSectionNum, ".wav");
        File recordFile = new File(recordPath);
        if (recordFile.exists() && recordFile.isFile() && recordFile.length() > 0) {
            fragment.playRecordIcon.setImageLevel(1);
        } else {
            fragment.playRecordIcon.setImageLevel(0);
        }
    }

    /**
     * A negative index is ignored. An index past the end invalidates the adapter and returns
     * without playing. When the audio file does not exist, only the selected position changes.
     */
    public static void playSentence(TextbookMain fragment, int index) {
        if (index < 0) return;
        if (index >= fragment.sentenceItems.size()) {
            fragment.sentenceAdapter.notifyDataSetInvalidated();
            return;
        }
        fragment.sentenceAdapter.selectedPosition = index;
        TextInfo item = fragment.sentenceItems.get(index);
        if (item != null) {
            String audioPath = fragment.getAudioPath(item);
            if (AppUtils.fileExists(audioPath)) {
                fragment.currentPlayIcon = null;
                // The player is reset and prepared synchronously only when the file differs from
                // the last one. If prepare fails, currentAudioPath is cleared so that the next
                // call tries again.
                if (!audioPath.equals(fragment.currentAudioPath)) {
                    fragment.mediaPlayer.reset();
                    try {
                        fragment.currentAudioPath = audioPath;
                        fragment.mediaPlayer.setDataSource(audioPath);
                        fragment.mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        fragment.currentAudioPath = null;
                        return;
                    }
                }
                fragment.currentIndex = index;
                item.isPlaying = true;
                fragment.isPlayingSentence = true;
                // Seeks to the segment start, then setPlayRange's returned length drives
                // startPlayback's timer.
                fragment.mediaPlayer.seekTo((int) (item.playStart * 1000.0d));
                fragment.startPlayback(fragment.setPlayRange(item.playStart, item.playEnd));
            }
        }
    }

    /**
     * Replaces sentenceItems with the group that follows the current one. stopPlayback runs while
     * currentIndex still points into the old group, so that sentence's flag is cleared.
     */
    public static void loadNextSection(TextbookMain fragment) {
        int groupId;
        String groupTitle;
        if (fragment.sentenceItems == null || fragment.sentenceItems.size() == 0) return;
        fragment.stopPlayback();
        // The next group starts right after the current one. Items with indexes 5 to 8 give a
        // start of 5 + 4 = 9. This assumes the current group is contiguous in m_textlist.
        int startIndex = fragment.sentenceItems.get(0).index + fragment.sentenceItems.size();
        if (startIndex >= fragment.unitInfo.m_textlist.size()) return;
        fragment.sentenceItems.clear();
        fragment.sentenceItems.trimToSize();
        groupId = -1;
        groupTitle = "";
        for (int i = startIndex; i < fragment.unitInfo.m_textlist.size(); i++) {
            TextInfo textInfo = fragment.unitInfo.m_textlist.get(i);
            textInfo.showDetail = fragment.showTextDetail;
            textInfo.showTextMode = fragment.showTextMode;
            if (groupId == -1) {
                groupId = textInfo.groupId;
                groupTitle = textInfo.groupTitle;
            }
            // Collection stops at the first item from a different group. Unlike the first-group
            // filters, this loop does not replace a blank title with "Section N".
            if (textInfo.groupId != groupId) break;
            fragment.sentenceItems.add(textInfo);
        }
        fragment.sectionTitleText.setText(groupTitle);
        fragment.prevSectionButton.setVisibility(View.VISIBLE);
        // The next button is hidden when this group reaches the end of the unit's list.
        if (fragment.sentenceItems.size() + startIndex >= fragment.unitInfo.m_textlist.size()) {
            fragment.nextSectionButton.setVisibility(View.INVISIBLE);
        } else {
            fragment.nextSectionButton.setVisibility(View.VISIBLE);
        }
        // The selection state is reset because the old positions refer to the previous group.
        fragment.currentIndex = -1;
        fragment.currentSectionNum = -1;
        fragment.currentPlayIcon = null;
        fragment.sentenceAdapter.notifyDataSetChanged();
    }
}
