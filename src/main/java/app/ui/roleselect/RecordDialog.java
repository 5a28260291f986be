/*
 * Runs a dialog for one text line. It shows the line's English and Chinese text and plays that
 * line's slice of a reference audio file at an adjustable speed. It records the user, converts the
 * recording to WAV and plays it back, and for lines marked isRead it requests a score and lights
 * up to three stars. The int state field (0 idle, 1 recording, 2 converting, 3 replaying the
 * recording, 4 playing the reference) is checked first by each click listener, so a new action
 * starts only from idle. Timer, recorder, completion and score callbacks check that dialog is
 * non-null with a window before touching views, because DismissListener nulls it on dismiss.
 */
package app.ui.roleselect;

import app.media.AudioRecorder;
import app.media.ScoreRequest;

import app.common.util.text.AppUtils;
import app.base.core.tools.media.AudioConverter;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.columns.diandu.DianduMain;
import com.nordetor.mjxxyydd.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class RecordDialog {
    // 【停止】按钮点击监听器
    public class StopClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(state==4&&playbackPlayer!=null) {
                // 中止回放
                playbackTimer.cancel();
                // The player is left stopped rather than reset. PlayClickListener resets and
                // prepares it again before every start, so nothing more is needed here.
                playbackPlayer.stop();
                state = 0;
                stopButton.setImageResource(R.drawable.ic_stop_u);
                playButton.setImageResource(R.drawable.ic_icon_audio1);
            }else if (state == 3&&recordPlayer!=null) {
                // 中止本地录音回放
                state = 0;
                recordPlayer.stop();
                // Reset returns the player to idle, so PlayRecordClickListener and
                // onRecordFinished can call setDataSource on it again.
                recordPlayer.reset();
                // 恢复初始图片
                recordButton.setImageResource(R.drawable.ic_record);
                playButton.setImageResource(R.drawable.ic_icon_audio1);
                playRecordButton.setImageResource(R.drawable.ic_playrecord);
                stopButton.setImageResource(R.drawable.ic_stop_u);
                // 恢复最初状态
                String scoretxt = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", countdownSeconds);
                promptText.setText(scoretxt);
            }else if (state == 1 && recorder != null) {
                // 中止录音
                try {
                    // stop can throw if recording already ended. The state stays 1 until the
                    // recorder's onRecordFinished moves it to 2.
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recordTimer.cancel();
                // Nulling the recorder makes RecordCountDown skip its own stop in onFinish and
                // stop refreshing the prompt. The next record click fetches
                // RecorderBuilder.instance again.
                recorder = null;
                stopButton.setImageResource(R.drawable.ic_stop_u);
            }
        }
    }

    public class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (state != 0){
                return;
            }
            playButton.setImageResource(R.drawable.ic_icon_audio1_u);
            stopButton.setImageResource(R.drawable.ic_stop);
            state = 4;
            playbackPlayer.pause();

            try {
                playbackPlayer.reset();
                // The whole file is reset and prepared on every click. Playback then starts from
                // startTime by seeking, not from the file's beginning.
                playbackPlayer.setDataSource(dirPath + item.audioFile);
                playbackPlayer.prepare();
                if(Build.VERSION.SDK_INT>=23) {
                    // 调整播放速度
                    float play_speed = playbackPlayer.getPlaybackParams().getSpeed();
                    // A speedTenths of 10 means 1.0x and 8 means 0.8x. The params are rewritten
                    // only when the current speed differs by more than 0.01. Below API 23 this
                    // block is skipped and the speed stays unchanged.
                    if(Math.abs(play_speed-speedTenths/10f)>0.01) {
                        PlaybackParams params = playbackPlayer.getPlaybackParams();
                        playbackPlayer.setPlaybackParams(params.setSpeed(speedTenths / 10f));
                    }
                }
                // startTime is in seconds, so 2.5 seeks to 2500 ms.
                playbackPlayer.seekTo((int)(startTime*1000));
                playbackPlayer.start();
                // 设置计时器
                long totalTime = (int)((endTime-startTime)*10000/speedTenths);
                playbackTimer = new PlaybackCountDown(totalTime, 150);
                playbackTimer.start();
            } catch (IOException e) {
                e.printStackTrace();
                // If the file cannot be loaded, the dialog goes back to idle with the play icon
                // enabled and the stop icon disabled.
                state = 0;
                playButton.setImageResource(R.drawable.ic_icon_audio1);
                stopButton.setImageResource(R.drawable.ic_stop_u);
            }
        }
    }

    public class PlayRecordClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
// 回放刚才的录音
            if(state==0) {
                // Option 3 is dirPath plus userId_itemId.wav. Before a first recording the file is
                // absent, so the click does nothing.
                String fName = buildFilePath(3);
                if (!AppUtils.fileExists(fName)) {
                    return;
                }
                playRecordButton.setImageResource(R.drawable.ic_playrecord_u);
                stopButton.setImageResource(R.drawable.ic_stop);
                // 播放录音
                try {
                    // State 3 is what the completion listener waits for before it resets the
                    // player and returns to idle.
                    state = 3;
                    recordPlayer.reset();
                    recordPlayer.setDataSource(fName);
                    recordPlayer.prepare();
                    recordPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    state = 0;
                    playRecordButton.setImageResource(R.drawable.ic_playrecord);
                    stopButton.setImageResource(R.drawable.ic_stop_u);
                }
            }
        }
    }

    public class RecordClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(state!=0){
                return;
            }

            // -1 marks the line as not yet scored. ScoreCallback replaces it on success, and
            // DismissListener ignores negative scores.
            score = -1;
            state = 1;
            recordButton.setImageResource(R.drawable.ic_record_u);
            stopButton.setImageResource(R.drawable.ic_stop);
            // The icon only looks disabled. What actually blocks a replay during recording is the
            // state check in PlayRecordClickListener.
            playRecordButton.setImageResource(R.drawable.ic_playrecord_u); // disable
            String localFileName = buildFilePath(0);
            String filename = AppUtils.appendToString(new StringBuilder(), dirPath, localFileName);
            if(recorder==null){
                // The recorder is nulled after each stop, so every new recording takes the
                // builder's instance again.
                recorder = AudioRecorder.RecorderBuilder.instance;
            }
            // The listener does its view updates through activity.runOnUiThread. Its own checks
            // still bail out if the dialog was dismissed while recording.
            recorder.prepare(filename, new AudioRecorder.EvaluationListener() {
                @Override
                public void onRecordFinished() {
                    if (dialog == null || dialog.getWindow() == null) {
                        return;
                    }
                    state = 2;

                    // 将PCM录音转换为可回放的WAV文件（并请求评分）
                    String pcmFileName = AppUtils.appendToString(new StringBuilder(), filename, "_out.pcm");
                    String wavFileName = filename + ".wav";
                    // Both names are derived from the same base: the PCM file is base + "_out.pcm"
                    // and the WAV is base + ".wav".
                    AudioConverter.pcmToWav(pcmFileName, wavFileName, true);

                    if (AppUtils.fileExists(wavFileName)) {
                        // Only isRead lines are sent for scoring. The request gets the item's
                        // remark, the base name, the WAV path and the current unit's id, and
                        // reports back to ScoreCallback.
                        if(item.isRead) {
                            new ScoreRequest(item.remark, localFileName, wavFileName,
                                    unitInfo._id, "pcm", new ScoreCallback());
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog == null || dialog.getWindow() == null) {
                                    return;
                                }
                                try {
                                    // 改变图标
                                    stopButton.setImageResource(R.drawable.ic_stop);
                                    if(item.isRead) {
                                        progressBar.setVisibility(View.VISIBLE);
                                        scoreText.setText("正在评分，请稍候");
                                    }
                                    promptText.setText("正在播放您的录音。");
                                    // The new recording is replayed at once in state 3. The
                                    // completion listener or the stop button then returns to idle.
                                    state = 3;
                                    recordPlayer.reset();
                                    recordPlayer.setDataSource(wavFileName);
                                    recordPlayer.prepare();
                                    recordPlayer.start();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // No WAV file means the conversion produced nothing. The dialog returns to
                        // idle with the initial prompt, and no score is requested.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog == null || dialog.getWindow() == null) {
                                    return;
                                }
                                state = 0;
                                recordButton.setImageResource(R.drawable.ic_record);
                                stopButton.setImageResource(R.drawable.ic_stop_u);
                                String scoretxt = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", countdownSeconds);
                                promptText.setText(scoretxt);
                            }
                        });
                    }
                }
            });

            // 设置倒计时
            recordTimer = new RecordCountDown((long) countdownSeconds * 1000, 1000);
            recordTimer.start();

            // The countdown is started before the recorder. When it finishes,
            // RecordCountDown.onFinish stops the recorder; for example, countdownSeconds 4 gives
            // 4000 ms with 1 s ticks.
            recorder.start(null);
        }
    }


    /**
     * This player holds the reference audio, and recordPlayer holds the user's WAV.
     * DismissListener releases and nulls both.
     */
    public MediaPlayer playbackPlayer = new MediaPlayer();
    public MediaPlayer recordPlayer = new MediaPlayer();
    /**
     * dirPath ends with a slash, e.g. filesPath + "/book" + BookID + "/mp3/". Audio and recording
     * names are appended to it directly.
     */
    public final String dirPath;
    public final DianduMain.DialogItem item;
    /**
     * These are seconds within the audio file. The constructor replaces an endTime near zero with
     * the file's duration.
     */
    public double startTime;
    public double endTime;
    public final Activity activity;

    /**
     * Playback speed in tenths, so 10 is normal speed. It also scales the playback timer length.
     */
    public final int speedTenths;
    public final Listener listener;
    /**
     * The unit is read once, at construction; its _id goes with each score request.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.bookInfo.m_CurrentUnit;

    /**
     * The dialog is non-null from construction until DismissListener clears it. Every callback
     * treats null as "dismissed, do nothing".
     */
    public Dialog dialog;
    public PlaybackCountDown playbackTimer; // 用于控制回放时间
    public RecordCountDown recordTimer; // 用于限制录音时长
    public AudioRecorder recorder;
    /**
     * Set to -1 when recording starts and to the parsed server score on success. DismissListener
     * reads it to set the item's stars.
     */
    public double score;

    public final View view;
    public final TextView textContent;
    public final ImageView playButton; // 点击之后播放标准发音
    public final ImageView playRecordButton;
    public final TextView scoreText; // 显示服务端评分文字
    public final ImageView star1;
    public final ImageView star2;
    public final ImageView star3;
    public final TextView promptText; // 录音状态提示：开始录音，结束录音，播放录音等
    public final ImageView recordButton; // 点击之后开始录音
    public final ProgressBar progressBar;
    public final ImageView stopButton; // 点击之后停止所有操作：停止发音、停止录音、停止打分回放

    public int state; // 0-闲置，1-正在录音，2-正在生成输出文件，3-正在播放回放录音，4-正在播放标准朗读
    /**
     * This is endTime minus startTime plus one second, rounded and capped at 59. It is used both
     * as the recording limit and in every idle prompt.
     */
    public int countdownSeconds; // 倒计时

    public class RecordCountDown extends CountDownTimer {
        public final int totalSeconds;
        public RecordCountDown(long millis, long interval){
            super(millis, interval);
            // Whole seconds of the countdown. onTick uses it to ignore out-of-range remaining
            // times.
            totalSeconds = (int)(millis/1000);
        }
        @Override
        public void onFinish() {
            if(dialog==null || dialog.getWindow()==null){
                return;
            }
            // 录音结束
            if (recorder != null) {
                try {
                    // Time is up, so the recorder is stopped here. If the user already stopped it,
                    // stop may throw, and the exception is only logged.
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder = null;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if(dialog==null || dialog.getWindow()==null){
                return;
            }
            if (recorder==null){
                return;
            }
            if (state == 1) {
                // 仅在录音期间刷新文字
                int seconds = (int)(millisUntilFinished/1000);
                // Integer division truncates. In a 5 s countdown the first tick at about 4999 ms
                // left shows 4.
                if(seconds<0 || seconds>totalSeconds) {
                    return;
                }
                String scoretxt = String.format(Locale.CHINESE, "录音中，点击停止或%d秒后结束", seconds);
                promptText.setText(scoretxt);
            }
        }
    }

    // 回放时的倒计时
    public class PlaybackCountDown extends CountDownTimer {
// 创建时指定了播放的毫秒数，用于控制播放的起止

        public PlaybackCountDown(long millis, long interval) {
            super(millis, interval);
        }

        @Override
        public void onFinish() {
            if(dialog==null || dialog.getWindow()==null){
                return;
            }
            if (playbackPlayer==null) {
                return;
            }
// 回放完毕
            if (state == 4) {
                // 恢复按钮图标
                playbackPlayer.pause();
                state = 0;
                stopButton.setImageResource(R.drawable.ic_stop_u);
                playButton.setImageResource(R.drawable.ic_icon_audio1);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if(dialog==null || dialog.getWindow()==null){
                return;
            }
            if (state == 1) {
                // 仅在录音期间刷新文字
                millisUntilFinished = millisUntilFinished / 1000;
                String scoretxt = String.format(Locale.CHINESE, "录音中，点击停止或%d秒后结束", millisUntilFinished);
                promptText.setText(scoretxt);
                playRecordButton.setImageResource(R.drawable.ic_playrecord_u); // disable
            }
        }

    }

    // 文本过高时限制高度并允许滑动
    class TextLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            // The listener removes itself first, so the height check runs after the first layout
            // only.
            textContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            int measuredHeight = textContent.getMeasuredHeight();
            // The limit is 60% of the screen height; a 2000 px screen caps the text at 1200 px.
            // Taller text is clipped to that height and made scrollable.
            int maxHeight = (int) (MainApp.screenHeight * 0.6);
            if (measuredHeight > maxHeight) {
                textContent.setHeight(maxHeight);
                // 为textContent添加滑动
                textContent.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }


    /**
     * An empty marker type. DismissListener casts the stored listener to DianduMain.DialogListener
     * to reach the item and list.
     */
    public interface Listener {
    }


// 以下为类成员方法


    public RecordDialog(Activity activity, DianduMain.DialogItem item, int speedTenths, Listener listener) {
        this.activity = activity;
        this.item = item;
        this.speedTenths = speedTenths;
        this.listener = listener;
        dirPath = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/mp3/");
        File dir = new File(dirPath);
        if(!dir.exists()){
            // The directory is created up front so that both the reference audio and the
            // recordings have a place to live.
            dir.mkdirs();
        }

        view = View.inflate(activity, R.layout.dialog_recordtext, null);
        // The dialog exists from here on, so the dismissal checks pass until DismissListener nulls
        // it.
        dialog = new Dialog(activity, R.style.DialogTools);

        textContent = view.findViewById(R.id.tvText);
        playButton = view.findViewById(R.id.ivPlay);
        playRecordButton = view.findViewById(R.id.ivPlayrecord);
        scoreText = view.findViewById(R.id.tvScore);
        star1 = view.findViewById(R.id.ivscorestar1);
        star2 = view.findViewById(R.id.ivscorestar2);
        star3 = view.findViewById(R.id.ivscorestar3);
        promptText = view.findViewById(R.id.tvRecordText);
        recordButton = view.findViewById(R.id.ivRecord);
        progressBar = view.findViewById(R.id.pbGetscore);
        stopButton = view.findViewById(R.id.ivStop);

        textContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        LinearLayout llRecord = view.findViewById(R.id.llRecord);

        state = 0;
        progressBar.setVisibility(View.GONE);
        stopButton.setImageResource(R.drawable.ic_stop_u);
        stopButton.setOnClickListener(new StopClickListener());
        startTime = item.startTime;
        endTime = item.endTime;

// 显示内容
        StringBuilder sb = new StringBuilder().append("<b>").append(item.englishText).append("</b><br>")
                .append(item.chineseText);
        // The English text is bold, with the Chinese text on the next line. Both are inserted into
        // the HTML unescaped.
        textContent.setText(Html.fromHtml(sb.toString()));

        boolean fprepared = false;
        try {
            File f = new File(AppUtils.newBuilder(dirPath).append(item.audioFile).toString());
            // The player is prepared only for an existing, non-empty file. Otherwise fprepared
            // stays false and the play listeners are never attached.
            if (f.exists() && f.isFile() && f.length() > 0) {
                playbackPlayer.reset();
                playbackPlayer.setDataSource(dirPath + item.audioFile);
                playbackPlayer.prepare();
                // An endTime near zero means "to the end of the file". getDuration is in ms, so
                // 7350 gives 7.35 s.
                if (endTime < 0.001) {
                    endTime = playbackPlayer.getDuration()/1000.0;
                }
                stopButton.setImageResource(R.drawable.ic_stop);
                fprepared=true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(fprepared) {
            PlayClickListener onPlayClickListener = new PlayClickListener();
            textContent.setOnClickListener(onPlayClickListener);
            playButton.setOnClickListener(onPlayClickListener);
        }

// 设置计时器
        llRecord.setVisibility(View.VISIBLE);
        // For example, start 2.0 and end 5.3 give round(4.3) = 4 seconds. Any slice longer than
        // 58.5 s is capped at 59.
        countdownSeconds =(int)Math.round(endTime-startTime+1);
        if(countdownSeconds>59){
            countdownSeconds = 59;
        }

        String scoretxt = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", countdownSeconds);
        promptText.setText(scoretxt);

        // Lines that are not isRead can still be recorded and replayed, but RecordClickListener
        // never sends them for scoring.
        if(!item.isRead) {
            scoreText.setText("本句不打分。");
        }

        RecordClickListener onRecordClickListener = new RecordClickListener();
        promptText.setOnClickListener(onRecordClickListener);
        recordButton.setOnClickListener(onRecordClickListener);

        // 先尝试查找已存在的录音文件
        String recordFileName = buildFilePath(3);
        // A WAV left by an earlier session enables the replay icon right away.
        if(AppUtils.fileExists(recordFileName)) {
            playRecordButton.setImageResource(R.drawable.ic_playrecord);
        }else{
            playRecordButton.setImageResource(R.drawable.ic_playrecord_u);
        }
        playRecordButton.setOnClickListener(new PlayRecordClickListener());

        recordPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(dialog==null || dialog.getWindow()==null){
                    return;
                }
                // Completion is ignored unless the player was replaying the recording in state 3.
                if (state != 3) {
                    return;
                }
// 恢复按钮图标
                recordPlayer.reset();
                state = 0;
                recordButton.setImageResource(R.drawable.ic_record);
                playButton.setImageResource(R.drawable.ic_icon_audio1);
                playRecordButton.setImageResource(R.drawable.ic_playrecord);
                stopButton.setImageResource(R.drawable.ic_stop_u);
// 恢复最初状态
                String scoretxt = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", countdownSeconds);
                promptText.setText(scoretxt);
            }
        });

        textContent.getViewTreeObserver().addOnGlobalLayoutListener(new TextLayoutListener());
    }

    /**
     * Builds names from the user id and item id. Option 0 is userId_itemId, 1 adds ".wav", 2
     * prefixes dirPath, and 3 does both; any other option returns "". For example, user 12 and
     * item 7 with option 3 give dirPath + "12_7.wav".
     */
    public String buildFilePath(int option) {
        StringBuilder sb;
        switch (option) {
            case 2:
                sb = new StringBuilder().append(dirPath).append(MainApp.userInfo.m_UserID).append("_").append(item.id);
                break;
            case 0:
                sb = new StringBuilder().append(MainApp.userInfo.m_UserID).append("_").append(item.id);
                break;
            case 3:
                sb = new StringBuilder().append(dirPath).append(MainApp.userInfo.m_UserID).append("_").append(item.id).append(".wav");
                break;
            case 1:
                sb = new StringBuilder().append(MainApp.userInfo.m_UserID).append("_").append(item.id).append(".wav");
                break;
            default:
                return "";
        }
        return sb.toString();
    }

    public class ScoreCallback implements ScoreRequest.ScoreListener {
        @Override
        public void onResult(int scoresInt, String scoresStr, int retCode, String retMsg) {
            if (dialog == null || dialog.getWindow() == null) {
                return;
            }
            // A failed request has no score (""): its message is shown and the line keeps its stars.
            if (scoresInt != 0) { progressBar.setVisibility(View.GONE); scoreText.setText(retMsg); return; }
            // The stored score decides the star count set by DismissListener on dismiss.
            score = Double.parseDouble(scoresStr);
            // Only the success path reaches here: the spinner hides, the record icon is enabled
            // again, and the server message follows the score.
            progressBar.setVisibility(View.GONE);
            recordButton.setImageResource(R.drawable.ic_record);
            scoreText.setText(Html.fromHtml("得分：<font color=\"blue\"><b>" + scoresStr +
                    "</b></font>——" + retMsg));

            // Each star is set on or off, so a lower score on a later attempt turns stars back
            // off. For example, 61 lights two stars and 30 lights none.
            if (score > 30) {
                star1.setImageResource(R.drawable.ic_star_on2);
            } else {
                star1.setImageResource(R.drawable.ic_star_off);
            }

            if (score > 60) {
                star2.setImageResource(R.drawable.ic_star_on2);
            } else {
                star2.setImageResource(R.drawable.ic_star_off);
            }

            if (score > 80) {
                star3.setImageResource(R.drawable.ic_star_on2);
            } else {
                star3.setImageResource(R.drawable.ic_star_off);
            }
        }
    }
}
