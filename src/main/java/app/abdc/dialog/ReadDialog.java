/*
 * Runs a read-aloud practice dialog for one word: it shows the word, its translation and phonetic,
 * plays the stored word and sentence audio, and records the user for a time scaled to the word
 * length. After recording, the PCM output is converted to WAV, sent for scoring and played back.
 * One shared MediaPlayer serves every playback, and the int state field gates all play and record
 * clicks so that only an idle dialog (state 0) starts anything new. Scoring and playback finish in
 * either order; the scored and playbackDone flags let whichever finishes last restore the
 * recording tip. Dismissal sets dismissed and releases the player, recorder and countdown, and
 * every asynchronous callback checks dismissed before touching views.
 */
package app.abdc.dialog;

import app.media.AudioRecorder;
import app.media.ScoreRequest;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.nordetor.mjxxyydd.MainActivity;
import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.DTWordData;
import com.nordetor.mjxxyydd.utilitis.BaseActivity;

import app.common.util.text.AppUtils;
import app.base.core.tools.media.AudioConverter;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class ReadDialog implements View.OnClickListener {
    public final DTWordData wordData;
    public final Dialog dialog;
    public final View dialogView;
    /**
     * Set by the dismiss listener; the timer, recorder and score callbacks check it and do nothing
     * once it is true.
     */
    public boolean dismissed;
    public MainActivity activity;

    public RecordCountdown countdown;
    public final ImageView wordAudioButton;
    public final TextView recordStatusText;
    public final ImageView recordPlayButton;
    public final ImageView recordButton;
    public final TextView scoreText;
    public final TextView commentText;
    public final TextView wordText;
    public final ImageView sentenceAudioButton;

    // 0 idle, 1 recording, 2 recorded, 3 playing
    public int state;
    /**
     * View id of the source last started, read by the completion listener and the play error path
     * to decide which icon to restore.
     */
    public int lastClickedId;
    public AudioRecorder recorder;
    public MediaPlayer mediaPlayer;
    /**
     * Recording length in seconds, fixed at construction from the word length and used for both
     * the countdown and the tip text.
     */
    public final int recordSeconds;
    /**
     * True once a score result has arrived for the current recording; reset to false when a new
     * recording finishes.
     */
    public boolean scored;
    /**
     * True once playback of the current recording has ended or failed; together with scored it
     * decides who restores the tip text.
     */
    public boolean playbackDone;

    public ReadDialog(final Context context, DTWordData wordData) {
        this.activity = (MainActivity) context;
        this.wordData = wordData;
        this.dialogView = View.inflate(context, R.layout.dialog_abdcread, null);
        this.dialog = new Dialog(context, R.style.DialogTools);
        this.dismissed = false;

        // Releases the player, recorder and countdown on dismissal and nulls them, so the later
        // null checks in the callbacks see that they are gone.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed = true;
                if (mediaPlayer!=null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                if (recorder!=null) {
                    recorder.release();
                    recorder = null;
                }
                if (countdown!=null) {
                    countdown.cancel();
                    countdown = null;
                }
            }
        });

        Button backButton = dialogView.findViewById(R.id.btBack);
        final ScrollView contentView = dialogView.findViewById(R.id.svContent);

        backButton.setOnClickListener(this);

        // Runs once after the first layout, because the listener removes itself, and caps the
        // scroll area at 60% of the screen height; with a screen height of 2000 the cap is 1200,
        // so content measuring 1500 is shrunk to 1200 while 1000 is left alone.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int contentViewHeight = contentView.getMeasuredHeight();
                int contentViewMaxHeight = (int) (MainApp.screenHeight * 0.6);
                if (contentViewHeight > contentViewMaxHeight) {
                    ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
                    layoutParams.height = contentViewMaxHeight;
                    layoutParams.width = ScrollView.LayoutParams.MATCH_PARENT;
                    contentView.setLayoutParams(layoutParams);
                }
            }
        });
        mediaPlayer = new MediaPlayer();
        wordText = dialogView.findViewById(R.id.tvWorden);
        TextView wordTranslationText = dialogView.findViewById(R.id.tvWordcn);
        TextView wordPhoneticText = dialogView.findViewById(R.id.tvPhonetic);

        wordAudioButton = dialogView.findViewById(R.id.ivAudio0);
        sentenceAudioButton = dialogView.findViewById(R.id.ivAudio1);
        RelativeLayout recordPlaybackLayout = dialogView.findViewById(R.id.rlPlayRecord);
        RelativeLayout recordLayout = dialogView.findViewById(R.id.rlRecord);
        TextView recordPlaybackLabel = dialogView.findViewById(R.id.tvPlayrecordText);
        recordStatusText = dialogView.findViewById(R.id.tvRecordText);
        recordPlayButton = dialogView.findViewById(R.id.ivPlayrecord);
        recordButton = dialogView.findViewById(R.id.ivRecord);
        scoreText = dialogView.findViewById(R.id.tvScore);
        commentText = dialogView.findViewById(R.id.tvComment);

        PlayClickListener playClickListener = new PlayClickListener();

        wordText.setText(wordData.worden);
        // Translations are stored with '|' between meanings; each becomes an HTML line break so
        // the meanings show on separate lines.
        wordTranslationText.setText(Html.fromHtml(wordData.wordcn.replace("|", "<br>")));
        wordPhoneticText.setText(wordData.phonetic);
        // Integer division gives two seconds plus one more per full 12 characters: "elephant" (8
        // chars) gives 0 + 2 = 2 seconds, and a 25-character phrase gives 2 + 2 = 4.
        recordSeconds = (int) (wordData.worden.length() / 12) + 2;

        final String recordingTip = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
        recordStatusText.setText(recordingTip);
        state = 0;

        // A missing or empty file leaves the button disabled at icon level 0; otherwise its path
        // is kept in the tag, which PlayClickListener and refreshAudioIcon read back.
        String wordAudioPath = MainApp.filesPath + "/book" + MainApp.bookInfo.m_BookID + "/audio/" + wordData.audio0;
        File wordAudioFile = new File(wordAudioPath);
        if (!wordAudioFile.exists() || !wordAudioFile.isFile() || wordAudioFile.length() <= 0) {
            wordAudioButton.setImageLevel(0);
            wordAudioButton.setEnabled(false);
        } else {
            wordAudioButton.setTag(wordAudioPath);
            wordAudioButton.setImageLevel(1);
            wordAudioButton.setOnClickListener(playClickListener);
            wordAudioButton.setEnabled(true);
        }

        String sentenceAudioPath = MainApp.filesPath + "/book" + MainApp.bookInfo.m_BookID + "/audio/" + wordData.audio1;
        File sentenceAudioFile = new File(sentenceAudioPath);
        if (!sentenceAudioFile.exists() || !sentenceAudioFile.isFile() || sentenceAudioFile.length() <= 0) {
            sentenceAudioButton.setImageLevel(0);
            sentenceAudioButton.setEnabled(false);
        } else {
            sentenceAudioButton.setTag(sentenceAudioPath);
            sentenceAudioButton.setImageLevel(1);
            sentenceAudioButton.setOnClickListener(playClickListener);
            sentenceAudioButton.setEnabled(true);
        }

        // Points at the WAV file that startRecording produces for this user and word, so an
        // earlier recording shows as playable (level 1) when the dialog opens.
        String recordingPath = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book").append(MainApp.bookInfo.m_BookID).append("/audio/").append(MainApp.userInfo.m_UserID).append("_"), wordData._id, ".wav");
        File recordingFile = new File(recordingPath);
        if (!recordingFile.exists() || !recordingFile.isFile() || recordingFile.length() <= 0) {
            recordPlayButton.setImageLevel(0);
        } else {
            recordPlayButton.setImageLevel(1);
        }

        // The layout, label and icon share the same path tag and listener, so tapping any of them
        // plays the recording; none are disabled when no file exists yet, because
        // PlayClickListener checks the file at click time.
        recordPlaybackLayout.setTag(recordingPath);
        recordPlaybackLayout.setOnClickListener(playClickListener);
        recordPlaybackLabel.setTag(recordingPath);
        recordPlaybackLabel.setOnClickListener(playClickListener);
        recordPlayButton.setOnClickListener(playClickListener);
        recordPlayButton.setTag(recordingPath);
        recordLayout.setOnClickListener(new RecordClickListener());

        // Returns the dialog to idle after any playback: the player is reset for reuse, the record
        // icon is restored and only the icon of the source named by lastClickedId is refreshed.
        // The tip text is restored here only if the score already arrived; otherwise ScoreHandler
        // restores it.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // The dismiss listener nulls mediaPlayer after releasing it, so a late completion
                // callback must not touch it.
                if (mediaPlayer == null) {
                    return;
                }
                mediaPlayer.reset();
                state = 0;
                recordButton.setImageResource(R.drawable.ic_record);
                switch (lastClickedId) {
                    case R.id.ivAudio0:
                        refreshAudioIcon(wordAudioButton);
                        break;
                    case R.id.ivAudio1:
                        refreshAudioIcon(sentenceAudioButton);
                        break;
                    case R.id.rlPlayRecord:
                    case R.id.ivPlayrecord:
                    case R.id.tvPlayrecordText:
                        refreshAudioIcon(recordPlayButton);
                        break;
                }
                playbackDone = true;
                if (scored) {
                    recordStatusText.setText(recordingTip);
                }
            }
        });
    }

    /**
     * Sets a button back to the playable icon (level 1) only when it is enabled and its tag names
     * an existing non-empty file; in every other case, including a tag shorter than 3 characters,
     * the icon is left as it is.
     */
    public void refreshAudioIcon(ImageView audioButton) {
        if (audioButton == null) {
            return;
        }
        if (!audioButton.isEnabled()) {
            return;
        }
        String audioPath = (String) audioButton.getTag();
        if (audioPath == null || audioPath.length() < 3) {
            return;
        }
        File audioFile = new File(audioPath);
        if (!audioFile.exists() || !audioFile.isFile() || audioFile.length() <= 0) {
            return;
        }
        audioButton.setImageLevel(1);
    }

    /**
     * Only the back button is routed here; the play and record views have their own listeners.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btBack) {
            dialog.dismiss();
        }
    }

    /**
     * Receives the scoring result for the latest recording, shows the score text and the vipCode
     * string as the comment, and marks the recording scored. If playback has already ended, the
     * tip, record icon and play icon are restored here; otherwise the completion listener does it
     * when playback ends.
     */
    public class ScoreHandler implements ScoreRequest.ScoreListener {
        @Override
        public void onResult(int result, String score, int totalScore, String vipCode) {
            // Results arriving after the dialog closed or the activity is finishing are dropped,
            // since the views may no longer be shown.
            if (activity.isFinishing() || dismissed) {
                return;
            }
            scoreText.setText(String.format(Locale.CHINESE, "得分：%s", score));
            commentText.setText(vipCode);
            scored = true;
            if (playbackDone) {
                String tipMessage = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordStatusText.setText(tipMessage);
                recordButton.setImageResource(R.drawable.ic_record);
                refreshAudioIcon(recordPlayButton);
            }
        }
    }

    /**
     * Drives the recording length and the per-second countdown text; totalSeconds is the
     * whole-second length, e.g. 3000 ms gives 3.
     */
    public class RecordCountdown extends CountDownTimer {
        public final int totalSeconds;

        public RecordCountdown(long msTotal, long msStep) {
            super(msTotal, msStep);
            totalSeconds = (int) (msTotal / 1000);
        }

        @Override
        public void onFinish() {
            if (activity.isFinishing() || dismissed) {
                return;
            }
            // Stopping the recorder ends the recording when time runs out; recorder is then nulled
            // so the next startRecording fetches the builder instance again.
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder = null;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (activity.isFinishing() || dismissed) {
                return;
            }
            if (recorder == null) {
                return;
            }
            // The text only changes while recording (state 1); once playback or idle has begun,
            // late ticks leave the status text alone.
            if (state != 1) {
                return;
            }
            // Remaining time is truncated to whole seconds: 2400 ms shows "2", and 900 ms shows
            // "0".
            int secondsRemaining = (int) (millisUntilFinished / 1000);
            if (secondsRemaining < 0 || secondsRemaining > this.totalSeconds) {
                return;
            }
            String tipMessage = String.format(Locale.CHINESE, "%d秒后结束", secondsRemaining);
            recordStatusText.setText(tipMessage);
        }
    }

    public class RecordClickListener implements View.OnClickListener {

        /**
         * Marks recording in the UI, starts the recorder with a listener for the finished
         * recording, then starts the countdown that stops it after recordSeconds. The output path
         * has no extension; the listener derives the PCM input and WAV output names from it.
         */
        public final void startRecording() {
            recordPlayButton.setImageLevel(0);
            recordButton.setImageResource(R.drawable.ic_record_u);
            final String fileId = MainApp.userInfo.m_UserID + "_" + wordData._id;
            final String outputPath = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/audio/", fileId);
            if (recorder == null) {
                recorder = AudioRecorder.RecorderBuilder.instance;
            }
            recorder.start(outputPath, new AudioRecorder.EvaluationListener() {
                @Override
                public void onRecordFinished() {
                    if (activity.isFinishing() || dismissed) {
                        return;
                    }
                    // Convert PCM to WAV
                    String inputPcmPath = AppUtils.appendToString(new StringBuilder(), outputPath, "_out.pcm");
                    String outputWavPath = outputPath + ".wav";
                    AudioConverter.pcmToWav(inputPcmPath, outputWavPath, true);
                    state = 2;
                    scored = false;
                    playbackDone = false;
                    if (!AppUtils.fileExists(outputWavPath)) {
                        state = 0;
                        return;
                    }
                    new ScoreRequest(wordText.getText().toString(), fileId, outputWavPath, wordData.unitid, "pcm", new ScoreHandler());
                    final String finalOutputWavPath = outputWavPath;
                    // runOnUiThread runs the playback and view updates on the UI thread, whichever
                    // thread delivered this callback.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.isFinishing() || dismissed) {
                                return;
                            }
                            // State 3 blocks new clicks during playback, and lastClickedId is set
                            // so the completion listener restores the recording's play icon.
                            state = 3;
                            recordStatusText.setText("正在播放您的录音。");
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                            mediaPlayer.reset();
                            try {
                                mediaPlayer.setDataSource(finalOutputWavPath);
                                mediaPlayer.prepare();
                            } catch (IOException e) {
                                e.printStackTrace();
                                mediaPlayer.reset();
                                state = 0;
                                playbackDone = true;
                                recordButton.setImageResource(R.drawable.ic_record);
                                refreshAudioIcon(recordPlayButton);
                                recordStatusText.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds));
                                return;
                            }
                            if (!mediaPlayer.isPlaying()) {
                                lastClickedId = R.id.tvPlayrecordText;
                                mediaPlayer.start();
                            }
                        }
                    });
                }
            });
            // recordSeconds of 2 gives a 2000 ms timer ticking every 1000 ms.
            countdown = new RecordCountdown(recordSeconds * 1000, 1000);
            countdown.start();
        }

        @Override
        public void onClick(View view) {
            // Only an idle dialog starts recording; the state moves to 1 before the permission
            // request so that repeated taps are ignored while the system prompt is open.
            if (state != 0) {
                return;
            }
            state = 1;
            if (activity.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                startRecording();
            } else {
                MainActivity currentActivity = activity;
                PermissionResultHandler resultHandler = new PermissionResultHandler();
                String[] permissions = {Manifest.permission.RECORD_AUDIO};
                BaseActivity.permissionCallback = resultHandler;
                // Request code 9 must match the check in PermissionResultHandler, which is
                // registered through the static BaseActivity.permissionCallback before the request
                // is made.
                ActivityCompat.requestPermissions(currentActivity, permissions, 9);
            }
        }

        /**
         * Starts recording when the microphone permission was granted; on denial or an empty
         * result it puts the state back to idle, so the record button works again, and shows a
         * toast.
         */
        public class PermissionResultHandler implements BaseActivity.PermissionCallback {
            @Override
            public void onPermissionResult(int requestCode, @NonNull int[] grantResults) {
                if (requestCode == 9) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startRecording();
                    } else {
                        state = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Plays the file named by the clicked view's tag on the shared player, only from the idle
     * state and only if the file exists and the player has not been released. While a source
     * plays, its icon is set to level 0 and the other two are refreshed, so at most one icon shows
     * as playing.
     */
    public class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (state != 0) {
                return;
            }
            String audioPath = (String) view.getTag();
            if (audioPath == null) {
                return;
            }
            if (!AppUtils.fileExists(audioPath)) {
                return;
            }
            if (mediaPlayer == null) {
                return;
            }
            // The state is set to 3 before loading the file so that clicks are blocked while it is
            // prepared and played; both the error path and the completion listener set it back to
            // 0.
            state = 3;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(audioPath);
                mediaPlayer.prepare();
            } catch (IOException e) {
                recordButton.setImageResource(R.drawable.ic_record);
                switch (lastClickedId) {
                    case R.id.ivAudio0:
                        refreshAudioIcon(wordAudioButton);
                        break;
                    case R.id.ivAudio1:
                        refreshAudioIcon(sentenceAudioButton);
                        break;
                    case R.id.rlPlayRecord:
                    case R.id.ivPlayrecord:
                    case R.id.tvPlayrecordText:
                        refreshAudioIcon(recordPlayButton);
                        break;
                }
                playbackDone = true;
                state = 0;
                String tipMessage = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordStatusText.setText(tipMessage);
                return;
            }
            if (!mediaPlayer.isPlaying()) {
                // The id is stored before playback starts so the completion listener knows which
                // icon to restore.
                lastClickedId = view.getId();
                switch (lastClickedId) {
                    case R.id.ivAudio0:
                        wordAudioButton.setImageLevel(0);
                        refreshAudioIcon(sentenceAudioButton);
                        refreshAudioIcon(recordPlayButton);
                        break;
                    case R.id.ivAudio1:
                        sentenceAudioButton.setImageLevel(0);
                        refreshAudioIcon(wordAudioButton);
                        refreshAudioIcon(recordPlayButton);
                        break;
                    case R.id.rlPlayRecord:
                    case R.id.ivPlayrecord:
                    case R.id.tvPlayrecordText:
                        recordPlayButton.setImageLevel(0);
                        refreshAudioIcon(sentenceAudioButton);
                        refreshAudioIcon(wordAudioButton);
                        break;
                }
                mediaPlayer.start();
            }
        }
    }
}
