/*
 * Runs one screen of a picture-book word drill: it shows the word at the shared position in
 * DataSave, plays its model audio, records the learner, plays the recording back and shows the
 * score returned for it. onViewCreated binds the views and attaches the listeners, and every
 * action then goes through one shared MediaPlayer and the recordState field. Record clicks go
 * through RecordClick, which checks permission, starts the recorder and a countdown whose finish
 * stops the recorder. Recording completion converts PCM to WAV, sends it for scoring and plays it
 * back. The score callback and playback completion each set a flag, and whichever runs second
 * restores the record hint.
 */
package com.nordetor.mjxxyydd.columns.huiben;

import app.common.util.text.AppUtils;
import app.base.core.tools.media.AudioConverter;
import app.media.AudioRecorder;
import app.media.HostFragment;
import app.media.ScoreRequest;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.DataSave;
import com.nordetor.mjxxyydd.userdata.HBWord;
import com.nordetor.mjxxyydd.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class hbWordRead extends HostFragment
{
    /**
     * One player serves both the model audio and the learner's recording; each new playback stops
     * and resets it first, and onDestroyView releases it.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Bound once in the constructor to the list held in DataSave, so indices in
     * DataSave.hb_select_wordposition refer to this list.
     */
    public final ArrayList<HBWord> wordList;
    /**
     * 0 means idle, and every click handler returns early unless it is 0; 1 is set when recording
     * is requested, 2 after a recording finishes, and 3 while something plays.
     */
    public int recordState;
    public String  audioDir;
    public HBWord currentWord;
    /**
     * Remembers which control started the current playback, so the completion listener restores
     * the icon of that control only.
     */
    public int pendingViewId;
    public AudioRecorder recorder;
    /**
     * Recording length in seconds for the current word, set in onViewCreated and reused to rebuild
     * the record hint and to size the countdown.
     */
    public int countdownSeconds;
    public RecordClick.RecordCountdown countdownTimer;

    // Views
    public TextView        wordEnText;
    public ImageView audioIcon;
    public Button prevButton;
    public Button nextButton;
    public LinearLayout    shieldLayout;
    public LinearLayout    scoreLayout;
    public TextView        recordText;
    public ImageView playRecordIcon;
    public ImageView recordIcon;
    public TextView        scoreText;
    public TextView        commentText;
    public ImageView shieldImage1;
    public ImageView shieldImage2;
    public ImageView shieldImage3;
    public ImageView shieldImage4;
    public ImageView shieldImage5;

    /**
     * Set when a score result arrives and cleared when a new recording finishes; together with
     * playbackReady it decides which callback restores the idle hint.
     */
    public boolean hasResult;
    /**
     * Set when playback ends or fails and cleared when a new recording finishes, so the score
     * callback knows whether playback is already over.
     */
    public boolean playbackReady;

    /**
     * Takes the list reference from DataSave when the fragment is built; a list swapped in later
     * is not seen by this instance.
     */
    public hbWordRead()
    {
        this.wordList = DataSave.hb_wordlist;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        currentPath = "HBWordRead";
        return inflater.inflate(R.layout.fragment_hbwordread, container, false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The player is stopped before release only if it is playing, then nulled so late
        // callbacks that check for null do nothing.
        if (mediaPlayer != null)
        {
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // The recorder and countdown are released here too, so a timer firing after the view is
        // gone cannot stop a released recorder.
        if (recorder != null)
        {
            recorder.release();
            recorder = null;
        }
        if (countdownTimer != null)
        {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(DataSave.hb_select_bookname, "绘本单词");

        // audio directory
        audioDir = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/audio/");
        File audioPath = new File(audioDir);
        if (!audioPath.exists())
        {
            // If the folder can't be created, setup ends here and no views are bound and no
            // listeners attached.
            if(!audioPath.mkdirs())
                return;
        }

        int currentIndex = DataSave.hb_select_wordposition;
        int totalCount = wordList.size();
        // An out-of-range saved position is reset to 0 and written back, e.g. position 10 with 8
        // words becomes 0, showing "1/8" in the title.
        if (currentIndex >= totalCount || currentIndex < 0)
        {
            currentIndex = 0;
            DataSave.hb_select_wordposition = currentIndex;
        }

        mediaPlayer = new MediaPlayer();

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        wordEnText = rootView.findViewById(R.id.tvWorden);
        TextView tvWordCn = rootView.findViewById(R.id.tvWordcn);
        TextView tvPhonetic = rootView.findViewById(R.id.tvPhonetic);

        audioIcon = rootView.findViewById(R.id.ivAudio0);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);

        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);

        RelativeLayout playRecordLayout = rootView.findViewById(R.id.rlPlayRecord);
        RelativeLayout recordLayout = rootView.findViewById(R.id.rlRecord);

        recordText = rootView.findViewById(R.id.tvRecordText);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);

        shieldImage1 = rootView.findViewById(R.id.ivShield1);
        shieldImage2 = rootView.findViewById(R.id.ivShield2);
        shieldImage3 = rootView.findViewById(R.id.ivShield3);
        shieldImage4 = rootView.findViewById(R.id.ivShield4);
        shieldImage5 = rootView.findViewById(R.id.ivShield5);

        currentWord = wordList.get(currentIndex);
        NavClick navClick = new NavClick();

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.dismissOverlays();
                activity.navController.navigate(R.id.id_huibenwordmain);
            }
        });
        // The title shows a 1-based position, e.g. index 2 of 8 renders as 3/8.
        tvTitle.setText(String.format(Locale.CHINESE, "单词读音（第%d/%d个）", currentIndex + 1, totalCount));

        // hide previous button if first word
        if (currentIndex == 0)
        {
            // The first word has no predecessor, so its back button is hidden but keeps its layout
            // space.
            prevButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            prevButton.setVisibility(View.VISIBLE);
        }
        // set “Continue” text
        nextButton.setText("继续");
        prevButton.setOnClickListener(navClick);
        nextButton.setOnClickListener(navClick);

        // populate word text
        wordEnText.setText(currentWord.worden);
        // Meanings separated by "|" become HTML line breaks, so each meaning shows on its own
        // line.
        String tWordZh = currentWord.wordzh.replace("|", "<br>");
        tvWordCn.setText(Html.fromHtml(tWordZh));
        tvPhonetic.setText(currentWord.phonetic);

        int wordLength = currentWord.worden.length();
        // Longer words get more time: one extra second per full 12 characters, plus 2; "apple" (5
        // chars) gives 2 seconds, a 24-character phrase gives 4.
        countdownSeconds = wordLength / 12 + 2;
        String recordHint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", countdownSeconds);
        recordText.setText(recordHint);
        recordState = 0;// “inactive”

        // populate audio icon
        if (!TextUtils.isEmpty(currentWord.audio))
        {
            audioIcon.setImageLevel(1);
            PlayAudioClick playAudioClick = new PlayAudioClick();
            audioIcon.setOnClickListener(playAudioClick);
            audioIcon.setEnabled(true);
        }
        else
        {
            audioIcon.setImageLevel(0);
            audioIcon.setEnabled(false);
        }

        // check if play-record file exists
        String playRecordPath = AppUtils.appendToString(new StringBuilder().append(audioDir).append(MainApp.userInfo.m_UserID).append("_"), currentWord.word_id, ".wav");
        File recordFile = new File(playRecordPath);
        // Level 1 is shown only for an existing, non-empty regular file; a zero-length file counts
        // as no recording.
        if (recordFile.exists() && recordFile.isFile() && recordFile.length() > 0)
        {
            playRecordIcon.setImageLevel(1);
        }
        else
        {
            playRecordIcon.setImageLevel(0);
        }

        // The path is stored as a tag on the layout because PlayRecordClick reads it back from the
        // clicked view.
        playRecordLayout.setTag(playRecordPath);
        playRecordIcon.setTag(playRecordPath);
        // set listener
        playRecordLayout.setOnClickListener(new PlayRecordClick());

        recordLayout.setOnClickListener(new RecordClick());
        final String finalHint = recordHint;
        // Shared completion handler for all three playback paths; the inherited stopped flag and
        // the null check keep it from touching views after the player is gone.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                if (!stopped)
                {
                    if (mediaPlayer != null)
                    {
                        // Resetting returns the player to idle so the next click can set a new
                        // data source.
                        mediaPlayer.reset();
                        recordState = 0;
                        recordIcon.setImageResource(R.drawable.ic_record);
                        if (pendingViewId == R.id.ivAudio0)
                        {
                            audioIcon.setImageLevel(1);
                        }
                        else if (pendingViewId == R.id.rlPlayRecord)
                        {
                            markCachedImage(playRecordIcon);
                        }
                        playbackReady = true;
                        // The hint is restored only if the score already arrived; otherwise
                        // ScoreRequestCallback restores it when the result comes.
                        if (hasResult)
                        {
                            recordText.setText(finalHint);
                        }
                    }
                }
            }
        });

        shieldLayout.setVisibility(View.INVISIBLE);
        scoreLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Handles both buttons through one listener by comparing the clicked view.
     */
    public class NavClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (v == prevButton)
            {
                activity.dismissOverlays();
                int prevIndex = DataSave.hb_select_wordposition;
                if (prevIndex > 0)
                {
                    // The shared position is decremented only above 0, and the word main screen is
                    // opened, which reads that position.
                    DataSave.hb_select_wordposition = --prevIndex;
                }
                activity.navController.navigate(R.id.id_huibenwordmain);
            }
            else if (v == nextButton)
            {
                activity.dismissOverlays();
                // Continuing leaves the position unchanged and moves on to the writing screen for
                // the same word.
                activity.navController.navigate(R.id.id_huibenwordwrite);
            }
        }
    }

    public class PlayAudioClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Ignored while recording or playing, so a click cannot interrupt the recorder or
            // restart a playback mid-way.
            if (recordState != 0)
            {
                return;
            }
            MediaPlayer player = mediaPlayer;
            if (player == null)
            {
                return;
            }
            pendingViewId = R.id.ivAudio0;
            // Playing state is entered before preparing, so other clicks are blocked while a slow
            // prepare runs.
            recordState = 3;
            if (player.isPlaying())
            {
                player.stop();
            }
            String audioSource;
            try
            {
                player.reset();
                String audioPath = MainApp.videoCachePath + MainApp.bookInfo.m_BookID + "_" + currentWord.audio;
                File cacheFile = new File(audioPath);
                // A non-empty cached copy named by book id and audio name is played from disk;
                // otherwise the remote URL, with the file name added as a query parameter, is
                // passed through the app's proxy server.
                if (cacheFile.exists() && cacheFile.length() > 0)
                {
                    audioSource = audioPath;
                }
                else
                {
                    audioSource = MainApp.getProxyServer().getProxyUrl(currentWord.audiourl + "&filename=" + currentWord.audio);
                }
                player.setDataSource(audioSource);
                // prepare is synchronous, so the click blocks until the source is ready or throws.
                player.prepare();
            }
            catch (IOException exception)
            {
                // On a load failure the idle state and icons are restored so the user can try
                // again.
                recordIcon.setImageResource(R.drawable.ic_record);
                audioIcon.setImageLevel(1);
                playbackReady = true;
                recordState = 0;
                String hint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", countdownSeconds);
                recordText.setText(hint);
                return;
            }
            if (!player.isPlaying())
            {
                // Level 0 on the audio icon marks it as the active source while the recording icon
                // is put back by markCachedImage.
                audioIcon.setImageLevel(0);
                markCachedImage(playRecordIcon);
                player.start();
            }
        }
    }

    public class PlayRecordClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (recordState != 0)
            {
                return;
            }
            // The path comes from the tag set in onViewCreated; a view with no tag is ignored.
            String recordPath = (String) v.getTag();
            if (recordPath == null)
            {
                return;
            }
            MediaPlayer player = mediaPlayer;
            if (player == null)
            {
                return;
            }
            pendingViewId = R.id.rlPlayRecord;
            recordState = 3;
            if (player.isPlaying())
            {
                player.stop();
            }
            try
            {
                player.reset();
                player.setDataSource(recordPath);
                player.prepare();
            }
            catch (IOException exception)
            {
                recordIcon.setImageResource(R.drawable.ic_record);
                markCachedImage(playRecordIcon);
                playbackReady = true;
                recordState = 0;
                String hint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", countdownSeconds);
                recordText.setText(hint);
                return;
            }
            if (!player.isPlaying())
            {
                // The opposite of PlayAudioClick: the recording icon switches to level 0 and the
                // model audio icon returns to level 1.
                playRecordIcon.setImageLevel(0);
                audioIcon.setImageLevel(1);
                player.start();
            }
        }
    }

    public class RecordClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (recordState != 0)
            {
                return;
            }
            // Moving to state 1 before the permission check blocks further clicks while the system
            // permission dialog is open.
            recordState = 1;
            boolean hasPermission = activity.hasPermission(Manifest.permission.RECORD_AUDIO);
            if (hasPermission)
            {
                startRecording();
            }
            else
            {
                RecordPermissionCallback callback = new RecordPermissionCallback();
                String[] requestedPermissions = {Manifest.permission.RECORD_AUDIO};
                // The callback is stored in a static field on BaseActivity; the activity is
                // expected to forward results there, and request code 9 identifies this request.
                BaseActivity.permissionCallback = callback;
                ActivityCompat.requestPermissions(activity, requestedPermissions, 9);
            }
        }
        public class RecordPermissionCallback implements BaseActivity.PermissionCallback
        {
            @Override
            public void onPermissionResult(int requestCode, @NonNull int[] grantResults)
            {
                if (requestCode == 9)
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        startRecording();
                    }
                    else
                    {
                        // On denial the state goes back to idle so the record button works again.
                        recordState = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        public final void startRecording()
        {
            playRecordIcon.setImageLevel(0);
            recordIcon.setImageResource(R.drawable.ic_record_u);

            // The file base is user id plus word id, so each user keeps one recording per word and
            // a new take overwrites the old one.
            final String uniqueId = MainApp.userInfo.m_UserID + "_" + currentWord.word_id;
            final String basePath = AppUtils.appendToString(new StringBuilder(), audioDir, uniqueId);
            if (recorder == null)
            {
                // The recorder comes from a shared instance and is cleared again in
                // RecordCountdown.onFinish, so each recording fetches it anew.
                recorder = AudioRecorder.RecorderBuilder.instance;
            }
            recorder.prepare(basePath, new AudioRecorder.EvaluationListener()
            {
                @Override
                public void onRecordFinished()
                {
                    // Nothing runs if the activity is finishing or the fragment is stopped,
                    // leaving recordState as it was.
                    if (!activity.isFinishing() && !stopped)
                    {
                        String pcmPath = AppUtils.appendToString(new StringBuilder(), basePath, "_out.pcm");
                        final String wavPath = basePath + ".wav";
                        // The recorder writes raw PCM at basePath_out.pcm; it is converted to
                        // basePath.wav, the file playback and scoring use.
                        AudioConverter.pcmToWav(pcmPath, wavPath, true);
                        recordState = 2;
                        // Both flags are cleared for the new take so the later score result and
                        // playback end decide afresh who restores the hint.
                        hasResult = false;
                        playbackReady = false;
                        boolean exists = AppUtils.fileExists(wavPath);
                        if (exists)
                        {
                            // The request gets the displayed word text, the file id, the WAV path
                            // and a callback; its result is handled in ScoreRequestCallback.
                            new ScoreRequest(wordEnText.getText().toString(), uniqueId, wavPath, 0, "pcm", new ScoreRequestCallback());
                            // update UI on main thread
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (!activity.isFinishing())
                                    {
                                        if (!stopped)
                                        {
                                            recordState = 3;
                                            recordText.setText("正在播放您的录音。");
                                            if (mediaPlayer.isPlaying())
                                            {
                                                mediaPlayer.stop();
                                            }
                                            mediaPlayer.reset();
                                            try
                                            {
                                                mediaPlayer.setDataSource(wavPath);
                                                mediaPlayer.prepare();
                                            }
                                            catch (IOException e)
                                            {
                                                e.printStackTrace();
                                                recordState = 0;
                                                recordIcon.setImageResource(R.drawable.ic_record);
                                                markCachedImage(playRecordIcon);
                                                playbackReady = true;
                                                // A failed load only restores the hint if the score
                                                // has already come in; otherwise the score callback
                                                // will.
                                                if (hasResult)
                                                {
                                                    recordText.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", countdownSeconds));
                                                }
                                                return;
                                            }
                                            if (!mediaPlayer.isPlaying())
                                            {
                                                // Marked as a recording playback so completion
                                                // restores the recording icon.
                                                pendingViewId = R.id.rlPlayRecord;
                                                mediaPlayer.start();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                        else
                        {
                            // Without a WAV file no score is requested and the state returns to
                            // idle with the normal record icon.
                            activity.runOnUiThread(() -> { recordState = 0; recordIcon.setImageResource(R.drawable.ic_record); });
                        }
                    }
                }
            });

            // Ticks every second for countdownSeconds; e.g. 3 seconds gives a 3000 ms timer and
            // ticks near 3, 2 and 1 seconds left.
            countdownTimer = new RecordCountdown(countdownSeconds * 1000, 1000);
            countdownTimer.start();
            // The recorder starts after the countdown is scheduled; the countdown's onFinish is
            // what stops it.
            recorder.start(null);
        }
        public class RecordCountdown extends CountDownTimer
        {
            public final int totalSeconds;
            public RecordCountdown(long millisInFuture, long countDownInterval)
            {
                super(millisInFuture, countDownInterval);
                // Whole seconds of the full run, used to drop tick values above the start.
                totalSeconds = (int) (millisInFuture / 1000);
            }
            @Override
            public void onTick(long millisUntilFinished)
            {
                if (!activity.isFinishing())
                {
                    if (!stopped)
                    {
                        if (recorder == null)
                        {
                            return;
                        }
                        // The countdown text is shown only while in recording state 1.
                        if (recordState == 1)
                        {
                            // Integer division truncates, so 1999 ms left shows as 1 second.
                            int secondsLeft = (int) (millisUntilFinished / 1000);
                            if (secondsLeft < 0)
                            {
                                return;
                            }
                            if (secondsLeft > totalSeconds)
                            {
                                return;
                            }
                            String text = String.format(Locale.CHINESE, "%d秒后结束", secondsLeft);
                            recordText.setText(text);
                        }
                    }
                }
            }
            @Override
            public void onFinish()
            {
                if (!activity.isFinishing())
                {
                    if (!stopped)
                    {
                        if (recorder != null)
                        {
                            try
                            {
                                // Stopping is expected to lead to onRecordFinished; an
                                // IllegalStateException from a recorder in the wrong state is
                                // printed and the reference is still cleared.
                                recorder.stop();
                            }
                            catch (IllegalStateException e)
                            {
                                e.printStackTrace();
                            }
                            recorder = null;
                        }
                    }
                }
            }
        }
    }
    /**
     * Receives the score result and fills the shield row, score and comment; the shields are shown
     * only when resultCode is 0.
     */
    public class ScoreRequestCallback implements ScoreRequest.ScoreListener
    {
        @Override
        public void onResult(int resultCode, String score, int shields, String comment)
        {
            if (!activity.isFinishing())
            {
                if (!stopped)
                {
                    if (resultCode == 0)
                    {
                        // Each of the five shields is drawn filled when the count reaches its
                        // position, e.g. shields = 3 fills the first three and draws the last two
                        // with the other image.
                        if (shields >= 1)
                        {
                            shieldImage1.setImageResource(R.drawable.ic_shield_full_d);
                        }
                        else
                        {
                            shieldImage1.setImageResource(R.drawable.ic_shield_full_u);
                        }
                        if (shields >= 2)
                        {
                            shieldImage2.setImageResource(R.drawable.ic_shield_full_d);
                        }
                        else
                        {
                            shieldImage2.setImageResource(R.drawable.ic_shield_full_u);
                        }
                        if (shields >= 3)
                        {
                            shieldImage3.setImageResource(R.drawable.ic_shield_full_d);
                        }
                        else
                        {
                            shieldImage3.setImageResource(R.drawable.ic_shield_full_u);
                        }
                        if (shields >= 4)
                        {
                            shieldImage4.setImageResource(R.drawable.ic_shield_full_d);
                        }
                        else
                        {
                            shieldImage4.setImageResource(R.drawable.ic_shield_full_u);
                        }
                        if (shields >= 5)
                        {
                            shieldImage5.setImageResource(R.drawable.ic_shield_full_d);
                        }
                        else
                        {
                            shieldImage5.setImageResource(R.drawable.ic_shield_full_u);
                        }
                        shieldLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        shieldLayout.setVisibility(View.INVISIBLE);
                    }
                    // The score and comment are shown whatever resultCode was, using the strings
                    // passed in.
                    scoreLayout.setVisibility(View.VISIBLE);
                    String displayScore = String.format(Locale.CHINESE, "得分：%s", score);
                    scoreText.setText(displayScore);
                    commentText.setText(comment);
                    hasResult = true;
                    // If playback already finished, this callback is the second one and restores
                    // the idle hint and icons; otherwise the completion listener does it.
                    if (playbackReady)
                    {
                        String hint = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", countdownSeconds);
                        recordText.setText(hint);
                        recordIcon.setImageResource(R.drawable.ic_record);
                        markCachedImage(playRecordIcon);
                    }
                }
            }
        }
    }

}
