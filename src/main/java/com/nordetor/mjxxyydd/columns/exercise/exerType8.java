/*
 * Shows one speech-evaluation exercise from the current unit: it plays the reference audio,
 * records the user reading the sentence, converts the recording from PCM to WAV, sends it for
 * scoring, plays the recording back, and then shows the score as text and five shields. The
 * listener classes share the recordState mode and the playbackDone and hasScored flags. Those
 * flags decide whether a click plays audio, starts or stops recording, or is ignored. attemptCount
 * limits the page to three scored attempts. Leaving with the next button submits the exercise
 * once, and navigateToQuestion chooses the screen for the next exercise from its question type.
 */
package com.nordetor.mjxxyydd.columns.exercise;

import app.common.util.text.AppUtils;
import app.base.core.tools.media.AudioConverter;
import app.media.AudioRecorder;
import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.media.ScoreRequest;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.ExerData;
import com.nordetor.mjxxyydd.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;

//语音测评题
public class exerType8 extends HostFragment {
    /**
     * Taken once from the shared book state when the fragment is constructed. The prev, next and
     * menu handlers change StudyingIndex on this object before navigating, and onViewCreated reads
     * it to pick the exercise.
     */
    public final BookInfo.UnitInfo unit = MainApp.bookInfo.m_CurrentUnit;
    /**
     * Set in onViewCreated from m_exerlist at StudyingIndex. If the index is out of range or the
     * entry is null, the page navigates away before any listener that uses this field is attached.
     */
    public ExerData currentExer;

    /**
     * Transitions: PlayClickListener moves 0 to 3; RecordClickListener moves 0 or 3 to 1;
     * onRecordFinished moves 1 to 2 and then to 3 on the UI thread; the completion listener moves
     * back to 0. Every click handler checks this mode first, so playback and recording never run
     * together.
     */
    public int recordState;    //录音界面的模式（0初始，1录音中，2等待评分结果，3显示评分回来后对你的录音的播放）
    /**
     * Job id of the last add/remove-mistake-book request. onDataReceived drops any reply whose job
     * id differs, such as a reply to a request made by an earlier page.
     */
    public String pendingRequest;
    /**
     * One player serves both the reference audio and the user's recording. It is created in
     * onViewCreated and released and nulled in onDestroyView.
     */
    public MediaPlayer player;
    /**
     * Taken from AudioRecorder.RecorderBuilder.instance when recording starts, and set to null
     * once it is stopped by the user or by the timer. RecordTimer.onTick reads null as meaning
     * recording has already ended.
     */
    public AudioRecorder recorder;
    /**
     * Counts down recordSeconds during a recording. startRecording cancels any earlier timer
     * before replacing it.
     */
    public RecordTimer timer;
    public int recordSeconds;  //录音的最长秒数
    public boolean playbackDone;   //是否播放完毕一遍，播放完毕一遍后再点击录音按钮，才可以开始录音。最少也应该让用户把语句听完一遍再录音。
    public boolean hasScored;      //是否有了评分。放音结束后点击录音按钮，如果没有评分显示，就不开始录音。有了评分显示后再点击录音按钮，才可以开始录音。
    /**
     * Counts scoring replies on this page, failed ones included. It is reset to 0 in onViewCreated
     * and raised in ScoreListener. At 3 the record controls no longer respond.
     */
    public int attemptCount;
    /**
     * View id of the control that started the current playback. The completion listener uses it to
     * decide which icon to cover again.
     */
    public int lastClickedId;

    public TextView englishText;
    public ImageView audioButton;
    public Button prevButton;
    public Button nextButton;
    public LinearLayout shieldLayout;
    public LinearLayout scoreLayout;
    public TextView recordHint;  //录音或回放的提示
    public ImageView playRecordIcon;// 播放录音的按钮图标
    public ImageView recordIcon;   //录音或停止的按钮图标
    public TextView scoreText;   //录音的评分文字
    public TextView commentText;   //录音的评语文字
    public ImageView shield1;
    public ImageView shield2;
    public ImageView shield3;
    public ImageView shield4;
    public ImageView shield5;
    public ProgressBar scoreProgress;
    public ImageView doneIcon;

    /**
     * The inflated layout supplies every view id that onViewCreated looks up.
     */
    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentPath = "ExerType8";
        return inflater.inflate(R.layout.fragment_exertype8, container, false);
    }

    @Override
    public void onDataReceived(int id, String jobid, JSONArray jsonArray, String status, byte[] bytes) {
        // Only replies carrying request id 132 are handled; this is the id the add/remove button
        // sends. Other ids are ignored.
        if (id == 132) {
            if (!jobid.equals(pendingRequest)) return;   //可能刷新太快，刚显示出来，数据可能还没回来的。就被刷新了。要排除原来页面的jobid的返回结果
            String cmd;
            // A unit id of -400 means the mistake book, where the button removes the exercise; in
            // any other unit it adds it. The toast wording follows that. Status "OK" reports
            // success; any other status shows the retry message.
            if (unit._id == -400)
                cmd = "移出";
            else cmd = "添加";
            String msg;
            if (status.equals("OK")) msg = cmd + "错题本成功。";
            else msg = "未能正确" + cmd + "错题本，请稍后再试。";
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onDestroyView() {
        // Stops and releases the player, releases the recorder and cancels the timer, then nulls
        // each one. The null checks in the listeners and timer callbacks rely on this.
        super.onDestroyView();
        if (player != null) {
            if (player.isPlaying()) player.stop();
            player.release();
            player = null;
        }
        if (recorder != null) {
            recorder.release();  //是否需要让录音处理完成下再销毁？
            recorder = null;
        }
        // Cancelling prevents further onTick and onFinish callbacks from running after the view is
        // gone.
        if ( timer != null ) {  //这个定时器也需要
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The section title is chosen by mode: a unit id of -400 shows the mistake book, any other
        // id shows regular practice.
        if (unit._id == -400)   //同步练习 或 错题本
            activity.setTitles("错题本", "语音测评题");
        else
            activity.setTitles("同步练习", "语音测评题");
        // Guards against an index past the end of the list or a null entry. In both cases the page
        // returns to the book or start screen and exits before the player exists.
        boolean temp = (unit.StudyingIndex >= unit.m_exerlist.size());
        if (!temp) {
            currentExer = unit.m_exerlist.get(unit.StudyingIndex);
            temp = (currentExer == null);
        }
        if (temp) { // 不应该出现这种情况。除非刷新了，当前页面还在;
            if (unit._id == -400)   //同步练习 或 错题本
                activity.navController.navigate(R.id.id_exerbook);  //如果不存在的情况，就返回上级页面。
            else
                activity.navController.navigate(R.id.id_exerstart);
            return;
        }
        // The player is created only once a valid exercise is known.
        player = new MediaPlayer();

        TextView exerTitle = rootView.findViewById(R.id.tvTitle);
        englishText = rootView.findViewById(R.id.tvWorden);
        TextView chineseText = rootView.findViewById(R.id.tvWordcn);
        audioButton = rootView.findViewById(R.id.ivAudio0);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);
        RelativeLayout playRecordLayout = rootView.findViewById(R.id.rlPlayRecord);
        RelativeLayout recordLayout = rootView.findViewById(R.id.rlRecord);
        TextView playRecordText = rootView.findViewById(R.id.tvPlayrecordText);
        recordHint = rootView.findViewById(R.id.tvRecordText);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        shield1 = rootView.findViewById(R.id.ivShield1);
        shield2 = rootView.findViewById(R.id.ivShield2);
        shield3 = rootView.findViewById(R.id.ivShield3);
        shield4 = rootView.findViewById(R.id.ivShield4);
        shield5 = rootView.findViewById(R.id.ivShield5);
        doneIcon = rootView.findViewById(R.id.ivIfdo);
        scoreProgress = rootView.findViewById(R.id.pbGetscore);
        Button backButton = rootView.findViewById(R.id.btGoback);

        // One PlayClickListener serves the reference-audio button and all three recording-playback
        // views. One NavClickListener serves prev and next and tells them apart by object
        // identity.
        PlayClickListener listener = new PlayClickListener();
        NavClickListener listener2 = new NavClickListener();

        ImageView backPageButton=rootView.findViewById(R.id.ivBack);
        // Back arrow: while m_Exerstate is 0 it goes to the mistake book or start screen depending
        // on the unit id; otherwise it goes to the finish page. It submits nothing.
        backPageButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                activity.stopPlaying();  //确保播放语音的中断
                if (unit.m_Exerstate == 0) {//正在作答中的练习题，直接返回；
                    final int id0 = unit._id;
                    if (id0 == -400)  //如果是错题本，需要返回到独立界面:
                        activity.navController.navigate(R.id.id_exerbook);
                    else
                        activity.navController.navigate(R.id.id_exerstart);
                } else {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            }
        });

        ImageView menuButton=rootView.findViewById(R.id.ivMenu);
        menuButton.setOnClickListener(new MenuClickListener() );     //列表菜单
        // The title shows a 1-based position. For example, StudyingIndex 2 in a list of 10 reads
        // "3/10".
        final int exerNum = unit.m_exerlist.size();
        exerTitle.setText(String.format(Locale.CHINESE, "同步测验（语音测评）"+" %d/%d"
                , unit.StudyingIndex+1, exerNum) );
        prevButton.setText("上一题");
        // INVISIBLE rather than GONE keeps the button's space, so the next button does not shift
        // on the first exercise.
        if (unit.StudyingIndex == 0) {  //第一题，不显示上一题按钮
            prevButton.setVisibility(View.INVISIBLE);
        } else prevButton.setVisibility(View.VISIBLE);

        // NavClickListener decides between moving to the next index and opening the finish page by
        // comparing the button text with these exact strings.
        if (unit.StudyingIndex == exerNum-1 )  //最后一题，下一题变“结束”按钮
            nextButton.setText("结束");
        else nextButton.setText("继续");
        Space space = rootView.findViewById(R.id.spGoback);
        // The return-to-results button and its spacer appear only when m_Exerstate is nonzero, and
        // the button leads to the finish page.
        if(  unit.m_Exerstate == 0 ) { //隐藏返回按钮?
            backButton.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
            space.setVisibility(View.VISIBLE);

            backButton.setOnClickListener(new View.OnClickListener() { //返回上一页
                @Override public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            });
        }
        // Copied into a final local for the click handler. A request is sent only for positive
        // ids; each time, it also raises the shared m_exerbookrefresh flag before the request goes
        // out.
        final int exerId = currentExer._id;
        Button addButton = rootView.findViewById(R.id.btAddexercise);
        Drawable drawable;
        if (unit._id == -400) {
            addButton.setText("移出错题本");
            drawable = getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            addButton.setText("加入错题本");
            drawable = getResources().getDrawable(R.drawable.ic_add_word);
        }
        // setCompoundDrawables draws a drawable only if its bounds are already set, so explicit
        // 24dp bounds are given before the icon is placed above the text.
        drawable.setBounds(0, 0
                , getResources().getDimensionPixelSize(R.dimen.App_size_dp24)
                , getResources().getDimensionPixelSize(R.dimen.App_size_dp24) );
        addButton.setCompoundDrawables(null,drawable,null,null);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (exerId>0) {
                    MainApp.bookInfo.m_exerbookrefresh = true;
                    pendingRequest = new HttpRequestTask(activity).addExercise(String.valueOf(132)
                            , String.valueOf( exerId ), String.valueOf( unit._id ) );
                }
            }
        });

        prevButton.setOnClickListener(listener2);
        nextButton.setOnClickListener(listener2);

        String narrStr = currentExer.question;
        // When the question is null, nothing below runs: no text, no audio, no record listeners
        // and no completion listener are set up.
        if (narrStr != null) {
            englishText.setText(narrStr);
            chineseText.setText(currentExer.answer);
            recordState = 0;  //初始状态
            String mediaName = currentExer.media; //题目的原音文件
            // The reference audio lives at filesPath/book<BookID>/audio/<media>. It is enabled
            // only when that path is an existing, non-empty regular file. The path is stored as
            // the view tag, which PlayClickListener reads.
            String fullFilename = MainApp.filesPath + "/book" +
                    MainApp.bookInfo.m_BookID + "/audio/" + mediaName;
            File file = new File(fullFilename);
            if (file.exists() && file.isFile() && file.length() > 0L) {
                audioButton.setTag(fullFilename);  //语音是那个路径文件
                audioButton.setImageLevel(1);  //喇叭播放样式
                audioButton.setOnClickListener(listener);  //播放点击可用
                audioButton.setEnabled(true);
            } else {    //文件不存在了。
                audioButton.setImageLevel(0);
                audioButton.setEnabled(false);
            }

            int exerId1 = currentExer._id;
            // The user's recording path is <UserID>_<exerId>.wav in the same folder. This matches
            // the base name startRecording builds plus ".wav". It is stored as the tag on all
            // three playback views because any of them may be the clicked view.
            String recordPathName = MainApp.filesPath + "/book" +
                    MainApp.bookInfo.m_BookID + "/audio/" +
                    MainApp.userInfo.m_UserID + "_" + exerId1 + ".wav";
            playRecordLayout.setTag(recordPathName);
            playRecordLayout.setOnClickListener(listener);
            playRecordText.setTag(recordPathName);
            playRecordText.setOnClickListener(listener);
            playRecordIcon.setOnClickListener(listener);
            playRecordIcon.setTag(recordPathName);
            markCachedImage(playRecordIcon);  //遮盖不可点
            attemptCount = 0;
            // A score5 of 0 or more means a stored evaluation exists, so the stored score is
            // shown. A negative value hides the score area and autoplays the reference audio.
            if (currentExer.score5 >= 0) {
                if (currentExer.score5 >= 3)
                    doneIcon.setImageLevel(1);
                else doneIcon.setImageLevel(0);

                // Locale.ROOT forces a '.' separator so Double.parseDouble can read the text back.
                // For example, score100 85 becomes 8.5f, then "8.5", then 85.0 for getComment, and
                // the label reads "得分：8.5".
                DecimalFormat myFormatter = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
                String evalStr = myFormatter.format((float) currentExer.score100 / 10); //0.0格式的分数;
                String evalComment = AudioConverter.getComment(Double.parseDouble(evalStr) * 10);
                commentText.setVisibility(View.VISIBLE);
                scoreProgress.setVisibility(View.INVISIBLE);
                evalStr = String.format(Locale.CHINESE, "得分：%s", evalStr);
                scoreText.setText(evalStr);
                commentText.setText(evalComment);
                // The first score5 shields use the full icon and the rest use the empty one. For
                // example, score5 3 fills shields 1 to 3 and leaves 4 and 5 empty. A score5 of 3
                // or more also sets the done icon to level 1.
                if (currentExer.score5 >= 1) shield1.setImageResource(R.drawable.ic_shield_full_d);
                else shield1.setImageResource(R.drawable.ic_shield_full_u);
                if (currentExer.score5 >= 2) shield2.setImageResource(R.drawable.ic_shield_full_d);
                else shield2.setImageResource(R.drawable.ic_shield_full_u);
                if (currentExer.score5 >= 3) shield3.setImageResource(R.drawable.ic_shield_full_d);
                else shield3.setImageResource(R.drawable.ic_shield_full_u);
                if (currentExer.score5 >= 4) shield4.setImageResource(R.drawable.ic_shield_full_d);
                else shield4.setImageResource(R.drawable.ic_shield_full_u);
                if (currentExer.score5 >= 5) shield5.setImageResource(R.drawable.ic_shield_full_d);
                else shield5.setImageResource(R.drawable.ic_shield_full_u);
                shieldLayout.setVisibility(View.VISIBLE);
            } else { //未测评过的时候，播放语音
                doneIcon.setImageLevel(2);  //先隐藏盾牌和文字评分
                shieldLayout.setVisibility(View.INVISIBLE);
                scoreLayout.setVisibility(View.INVISIBLE);
                // Reuses the click handler directly. recordState is 0 here, so playback starts and
                // lastClickedId becomes the audio button's id. If the audio file was missing, the
                // handler returns at its tag or file check.
                listener.onClick(audioButton);  //播放语音
            }
            RecordClickListener listener4 = new RecordClickListener();
            recordLayout.setOnClickListener(listener4);
            recordHint.setOnClickListener(listener4);

            // Uses integer division. For example, a 30-character sentence gives 30/12 = 2, plus 2,
            // for 4 seconds. Any sentence under 12 characters gets the minimum of 2 seconds.
            recordSeconds = narrStr.length()/12+2; //按语句长度估算的最长录音秒数
            if (attemptCount >= 3) { //录音机会用完了
                recordHint.setText("您的录音机会已用完。");
            } else {
                narrStr = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordHint.setText(narrStr);
            }
            // Runs when either the reference audio or the recording finishes. It resets the
            // player, returns the mode to 0, covers the icon of whatever just played and sets
            // playbackDone. The record hint is restored here only if a score has already arrived.
            // Otherwise ScoreListener restores it later, because it checks playbackDone. Either
            // order ends with the hint restored.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // These checks read the activity state, the inherited stopped flag and the
                    // player, which onDestroyView nulls.
                    if (activity.isFinishing()) return; //如果正在销毁
                    if (stopped) {return;}
                    if (player == null) return;
                    player.reset();
                    recordState = 0;  //允许点击录音了。
                    recordIcon.setImageResource(R.drawable.ic_record);//回到可点击状态
                    if (lastClickedId == R.id.ivAudio0) {
                        markCachedImage(audioButton);  //遮盖不可点
                    } else if (lastClickedId == R.id.ivPlayrecord || lastClickedId == R.id.rlPlayRecord || lastClickedId == R.id.tvPlayrecordText) {
                        markCachedImage(playRecordIcon);  //遮盖不可点
                    }
                    playbackDone = true; //允许录音了。
                    if (hasScored) {
                        if (attemptCount >= 3) {
                            recordHint.setText("您的录音机会已用完。");
                        } else {
                            String str = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                            recordHint.setText(str);
                        }
                        recordIcon.setImageResource(R.drawable.ic_record);
                        markCachedImage(playRecordIcon);//遮盖不可点
                    }
                }
            });
        } //if (narrStr != null)
    }  //onViewCreated()

    //-------------------------------------------------------------------------------------------------------------------
    public class NavClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            // prev lowers the index only when it is above 0, then opens the screen that matches
            // the type of the exercise at that index.
            if (v == prevButton) { //上一页
                activity.stopPlaying();
                if (unit.StudyingIndex > 0) unit.StudyingIndex--;
                navigateToQuestion( exerType8.this, unit.StudyingIndex );  //跳转到新页面
            } else if ( v == nextButton) { //下一页
                activity.stopPlaying();

                // Submits at most once per exercise, using the submited flag. Only units with a
                // positive id send request 130 with the index, id, score5, score100 and user
                // answer. Units with a non-positive id are just marked as submitted. The values
                // sent are whatever the exercise holds, which may be unscored.
                if (attemptCount <=3 && !currentExer.submited) { //还可以再次提交
                    if (unit._id > 0) { //正常情况是< 0的情况是错题本的情况，可以不记录分数的.
                        unit.dataupdated = true;
                        // 提交这一题的做题记录。
                        String s1 = String.valueOf(currentExer.index);
                        String s2 = String.valueOf( currentExer._id);
                        String s3 = String.valueOf(currentExer.score5);
                        String s4 = String.valueOf(currentExer.score100);
                        new HttpRequestTask(activity).submitExercise(String.valueOf(130), s1, s2, s3, s4, currentExer.useranswer );
                    }
                    currentExer.submited = true;
                }
                // These strings were set in onViewCreated: "继续" moves to the next index and opens
                // its screen, and "结束" opens the finish page.
                if ( nextButton.getText().equals("继续") ) {
                    unit.StudyingIndex++;
                    navigateToQuestion( exerType8.this, unit.StudyingIndex );  //跳转到新页面
                }
                else if ( nextButton.getText().equals("结束") ) {
                    //跳转到这单元的练习完成页，在这里后退后，好返回到菜单页之类的主页。
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            }
        }
    }

    //本界面的 听录音类的点击事件监听器类。
    public class PlayClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            // Playback is accepted only in mode 0, so clicks during recording, scoring or another
            // playback are ignored.
            if (recordState!=0) return;   //当前是正在录音的模式或正在评分的模式，不响应。
            String fullFilename = (String)v.getTag();
            if (fullFilename == null) return;
            // The path comes from the view tag. Without a tag or an existing file, nothing plays
            // and the mode stays 0.
            if ( !AppUtils.fileExists(fullFilename) ) return;
            if (player == null) return;
            // The mode is set to 3 before the synchronous prepare. If prepare throws IOException,
            // the mode goes back to 0 and nothing starts.
            recordState = 3; //正在播放录音
            if (player.isPlaying()) player.stop();
            player.reset();
            try {
                player.setDataSource(fullFilename);
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                recordState = 0;
                return;
            }
            // start() is called only if the player is not already playing. After a failed
            // prepare(), the state returns to 0 and start() is not called.
            if ( !player.isPlaying() ) {
                // Recording the clicked id lets the completion listener cover the right icon. The
                // clicked control is shown as active and the other playback control is covered.
                lastClickedId = v.getId();
                int id0 = lastClickedId;
                if (id0 == R.id.ivAudio0) {
                    audioButton.setImageLevel(0);  //正常可点击状态
                    markCachedImage(playRecordIcon);  //遮盖不可点
                } else if (id0 == R.id.ivPlayrecord || id0 == R.id.rlPlayRecord || id0 == R.id.tvPlayrecordText) {
                    playRecordIcon.setImageLevel(0);  //正常可点击状态
                    markCachedImage(audioButton);  //遮盖不可点
                }
                player.start();
            }
        }
    }

    //点击了菜单后，生成菜单组件，让用户可以选择其他题直接进入。
    public class MenuClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            // Lists every exercise in the unit by title in list order. Each item id is index + 1,
            // and the handler subtracts 1. For example, the third entry has id 3 and maps back to
            // index 2.
            if(unit.m_exerlist==null) return;
            activity.stopPlaying();  //确保播放语音的中断
            //Creating the instance of PopupMenu
            PopupMenu popup = new PopupMenu(activity, v);
            Menu menu = popup.getMenu();
            final int count = unit.m_exerlist.size();
            for (int i = 0; i < count; i++) {
                ExerData exersData = unit.m_exerlist.get(i);
                //填充列表
                menu.add(0, i + 1, i, exersData.title);
            }
            //registering popup with OnMenuItemClickListener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override public boolean onMenuItemClick(MenuItem item) {
                    activity.stopPlaying();  //确保播放语音的中断
                    int id = item.getItemId() - 1;
                    // The shared index is set first so the destination page loads the chosen
                    // exercise, and the screen is picked by that exercise's question type.
                    unit.StudyingIndex = id;
                    navigateToQuestion( exerType8.this, id );  //跳转到新页面
                    return true;
                }
            });
            popup.show();
        }
    }

    public class RecordClickListener implements View.OnClickListener { //实现
        @Override public void onClick(View v) { //"录音/停止"的图标被按下
            // Once three scoring replies have arrived, and also while a score is pending (mode 2),
            // clicks do nothing.
            if (attemptCount >= 3) { //录音次数已用完，不再录音
                return;
            }
            if (recordState==2) return;   //当前是正在评分的模式，不响应。要等完成或退出播放。
            // During playback in mode 3, a click is allowed only after a score has arrived. It
            // then stops playback and falls through to start a new recording. Before a score
            // arrives, the click is ignored, which blocks recording over the automatic playback of
            // a fresh recording.
            if (recordState == 3) { //当前是播放己方录音的模式
                if (!hasScored) return;
                if ( player!=null ) {
                    if (player.isPlaying()) player.stop();
                }
            }
            // A second click while recording stops the recorder. The recorder's finish callback
            // then carries the recording on to conversion and scoring. If the recorder is already
            // null, for example while the permission dialog is open, the click just returns.
            if (recordState == 1) { //录音中，就将录音停止
                if (recorder!=null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    recorder = null;  //结束就销毁，下次就再创建；
                }
                return;
            }
            // The mode is set before asking permission, so extra clicks during the dialog take the
            // mode-1 branch and are ignored.
            recordState = 1;  //录音中
            //进入录音状态，检查有没有权限可以录制音
            if (activity.hasPermission(Manifest.permission.RECORD_AUDIO)) { //有
                startRecording();
            } else { //没有
                // The callback is kept in a static field on BaseActivity. Request code 9 ties the
                // permission result back to it; on denial the mode returns to 0 and a toast
                // explains why.
                BaseActivity.permissionCallback = new PermissionCallback();
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 9);
            }
        }

        public class PermissionCallback implements BaseActivity.PermissionCallback {
            @Override public void onPermissionResult(int requestCode, @NonNull int[] grantResults) {
                if (requestCode == 9) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // 已授权
                        startRecording();  //刚刚授权，就开始录音。
                    } else { // 未授权
                        recordState = 0;  //没有录音，回到初始状态
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        /**
         * Builds the base path <UserID>_<exerId> with no extension. When recording finishes, the
         * callback converts base + "_out.pcm" into base + ".wav", the same file the playback views
         * point to. The timer is started just before recorder.start.
         */
        public final void startRecording() {
            playRecordIcon.setImageLevel(0);
            recordIcon.setImageResource(R.drawable.ic_record_u);
            //首先生成wav的录音文件名；
            int exerId1 = currentExer._id;
            String subFilename = MainApp.userInfo.m_UserID + "_" + exerId1;
            String fullFilename = MainApp.filesPath + "/book" +
                    MainApp.bookInfo.m_BookID + "/audio/" + subFilename;
            // An existing recorder is reused; otherwise the shared instance from RecorderBuilder
            // is taken.
            if (recorder == null) {
                recorder = AudioRecorder.RecorderBuilder.instance;
            }
            recorder.prepare(fullFilename, new AudioRecorder.EvaluationListener() {
                @Override
                public void onRecordFinished() { //录音停止后这里被执行。
                    if (activity.isFinishing()) return; //如果正在销毁
                    if (stopped) {return;}

                    String pcmFilename=fullFilename+"_out.pcm"; //录音的底稿文件名
                    String wavFilename=fullFilename+".wav"; //wav文件名，也和其他界面的wav录音一样
                    AudioConverter.pcmToWav(pcmFilename, wavFilename, true);
                    // From here until the score arrives, hasScored is false, so record clicks stay
                    // ignored during the automatic playback that follows. playbackDone is cleared
                    // so that the score and playback completion can arrive in either order.
                    recordState = 2;  //等待评分结束
                    hasScored = false; //没有评分之前为false，有了评分后为true；
                    playbackDone = false; //播放结束后就被修改为true
                    if (AppUtils.fileExists(wavFilename)) {
                        // Scoring sends the displayed question text, the base name, the WAV path
                        // and the unit id. The result comes back through ScoreListener.
                        new ScoreRequest(englishText.getText().toString(), subFilename
                                , wavFilename, unit._id, "pcm", new ScoreListener());
                        // View and player work goes through runOnUiThread. It shows the scoring
                        // progress, then plays the new recording in mode 3 while scoring is still
                        // pending.
                        activity.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                if (activity.isFinishing()) return; //如果正在销毁
                                if (stopped) {return;}
                                scoreLayout.setVisibility(View.VISIBLE);
                                scoreProgress.setVisibility(View.VISIBLE);
                                commentText.setVisibility(View.INVISIBLE);
                                scoreText.setText("正在评分，请稍候...");
                                recordState = 3; //正在播放录音
                                recordHint.setText("正在播放您的录音。");
                                if (player.isPlaying()) player.stop();
                                player.reset();
                                try {
                                    player.setDataSource(wavFilename);
                                    player.prepare();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                    // If playback cannot start, the page still returns to mode 0,
                                    // and playbackDone is set so that ScoreListener will restore
                                    // the record hint when the score arrives.
                                    player.reset();
                                    recordState = 0;
                                    playbackDone = true;
                                    recordIcon.setImageResource(R.drawable.ic_record);
                                    return;
                                }
                                if (!player.isPlaying()) {
                                    // Setting this id makes the completion listener cover the
                                    // playback icon once the recording has finished playing.
                                    lastClickedId = R.id.tvPlayrecordText;
                                    player.start();
                                }
                            }
                        });
                    } else {
                        // If no WAV file was produced, nothing is scored and the record button
                        // returns to its idle state.
                        activity.runOnUiThread(() -> { recordState = 0; recordIcon.setImageResource(R.drawable.ic_record); });
                    }
                }
            });
            if (timer != null) timer.cancel();
            // For example, recordSeconds 4 gives a 4000 ms countdown that ticks once per second.
            timer = new RecordTimer(recordSeconds *1000, 1000);
            timer.start();
            recorder.start(null);   //可能出错的
        }
    }

    /**
     * Drives the countdown hint while recording and stops the recorder when time runs out. For
     * example, 4000 ms gives totalSeconds 4.
     */
    public class RecordTimer extends CountDownTimer {
        public final int totalSeconds; //定时器的总时长
        public RecordTimer(long aLong0, long aLong1) {
            super(aLong0, aLong1);
            totalSeconds = (int) (aLong0 / 1000);
        }
        @Override public void onTick(long millisUntilFinished) {
            if (activity.isFinishing()) return; //如果正在销毁
            if (stopped) {return;}
            if (recorder==null) return; //录音已经结束了。
            if (recordState == 1) {
                // For example, millisUntilFinished 2999 gives 2, and the hint reads "点击停止或2秒后结束".
                // Values outside 0 to totalSeconds are not shown.
                int seconds = (int) (millisUntilFinished / 1000);
                if (seconds >=0 && seconds <= totalSeconds ) { //超时后显示时有显示0，这里必须有个范围限制
                    String str = String.format(Locale.CHINESE, "点击停止或%d秒后结束", seconds);
                    recordHint.setText(str);
                }
            }
        }
        /**
         * Stops the recorder only if the user has not already stopped it, then nulls it. This is
         * the same stop the user's click performs, so both paths lead to the same finish callback.
         */
        @Override public void onFinish() {
            if (activity.isFinishing()) return; //如果正在销毁
            if (stopped) {return;}
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder = null; //已经停止了。
            }
        }
    }

    public class ScoreListener implements ScoreRequest.ScoreListener {
        /**
         * Result code 0 is handled as a successful score: evalStr is stored times ten and score5
         * updates the shields and done icon. Any other code hides the shields but still shows
         * evalStr and the comment.
         */
        @Override public void onResult(int resultCode, String evalStr, int score5, String comment) {
            if (activity.isFinishing()) return; //如果正在销毁
            if (stopped) {return;}
            if (resultCode == 0) {  //评分后得到了结果。
                // The cast truncates. For example, "8.5" gives 85, and "8.56" gives 85.6, stored
                // as 85.
                currentExer.score100 = (int) (Double.parseDouble(evalStr)*10); // exerData.score 的单位是分数*10，10分表示100；
                currentExer.score5 = score5;

                if (score5 >= 1) shield1.setImageResource(R.drawable.ic_shield_full_d);
                else shield1.setImageResource(R.drawable.ic_shield_full_u);
                if (score5 >= 2) shield2.setImageResource(R.drawable.ic_shield_full_d);
                else shield2.setImageResource(R.drawable.ic_shield_full_u);
                if (score5 >= 3) shield3.setImageResource(R.drawable.ic_shield_full_d);
                else shield3.setImageResource(R.drawable.ic_shield_full_u);
                if (score5 >= 4) shield4.setImageResource(R.drawable.ic_shield_full_d);
                else shield4.setImageResource(R.drawable.ic_shield_full_u);
                if (score5 >= 5) shield5.setImageResource(R.drawable.ic_shield_full_d);
                else shield5.setImageResource(R.drawable.ic_shield_full_u);
                shieldLayout.setVisibility(View.VISIBLE);

                if (score5 >= 3) doneIcon.setImageLevel(1);
                else doneIcon.setImageLevel(0);
            } else { //可能是没网络或无法评分，隐藏得分盾牌
                shieldLayout.setVisibility(View.INVISIBLE);
            }
            // Every reply counts as an attempt, failures included, and unlocks recording again.
            hasScored = true; //有评分了 (or 或者评分错误，但还是允许录音和提交)
            attemptCount++;  //可能是网络错误也算作一次。
            commentText.setVisibility(View.VISIBLE);
            scoreProgress.setVisibility(View.INVISIBLE);
            String modifyStr = String.format(Locale.CHINESE, "得分：%s", evalStr);
            scoreText.setText(modifyStr);
            commentText.setText(comment);
            // If the recording has already finished playing, the record hint and icon are restored
            // here; otherwise the completion listener restores them when playback ends.
            if (playbackDone && currentExer.question != null) {
                if (attemptCount >= 3) {
                    recordHint.setText("您的录音机会已用完。");
                } else {
                    String str = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                    recordHint.setText(str);
                }
                recordIcon.setImageResource(R.drawable.ic_record);
                markCachedImage(playRecordIcon); //遮盖下方不可点。
            }
        }
    }

    /**
     * Maps the question type of the exercise at exerIndex to its screen. Types 11 and 13 share the
     * type-11 screen. A type with no matching case leaves the current page in place. Type 8
     * navigates to this page's own destination, where onViewCreated sets it up for the new index.
     */
    public static void navigateToQuestion( exerType8 espage, int exerIndex ) {
        int exertype = espage.unit.m_exerlist.get(exerIndex).qtype;
        switch ( exertype ) {
            case 1:
                espage.activity.navController.navigate(R.id.id_exertype1);
                break;
            case 2:
                espage.activity.navController.navigate(R.id.id_exertype2);  //跳转到新页面
                break;
            case 3:
                espage.activity.navController.navigate(R.id.id_exertype3);
                break;
            case 4:
                espage.activity.navController.navigate(R.id.id_exertype4);
                break;
            case 5:
                espage.activity.navController.navigate(R.id.id_exertype5);
                break;
            case 6:
                espage.activity.navController.navigate(R.id.id_exertype6);
                break;
            case 7:
                espage.activity.navController.navigate(R.id.id_exertype7);
                break;
            case 8:
                espage.activity.navController.navigate(R.id.id_exertype8);  //跳转到新页面
                break;
            case 9:
                espage.activity.navController.navigate(R.id.id_exertype9);
                break;
            case 11:
            case 13:
                espage.activity.navController.navigate(R.id.id_exertype11);  //很长的选择题，可能还要简介，
                // 题目本身也比较长，就用带图片多的选择题格式填充.
                break;
            case 14:
                espage.activity.navController.navigate(R.id.id_exertype14);
                break;
            case 15:
                espage.activity.navController.navigate(R.id.id_exertype15);
                break;
            case 16:
                espage.activity.navController.navigate(R.id.id_exertype16);
                break;
        }
    }
}
