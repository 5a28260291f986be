/*
 * Runs one listening exercise: it plays an audio segment with a seek bar and a timer-driven time
 * label, builds the current exercise's questions as views from a JSON array, and grades, stores
 * and posts the learner's answers. onViewCreated picks the entry at
 * DataSave.listening_current_index, wires the controls, calls renderQuestions and then starts the
 * main audio through an AudioClickListener. Playback state is shared: one MediaPlayer, one
 * PlaybackTimer, audioOffset and audioDuration, which the play button, the seek bar and every
 * audio icon read and rewrite. Answers live in the blanks list; the letter pool, keypad and option
 * listeners edit the current blank, and submitAnswers grades them all.
 * DataSave.listening_exercise_state gates editing: in state 0 after submission, or in state 10,
 * the input listeners refuse touches.
 */
package com.nordetor.mjxxyydd.columns.listening;

import app.common.util.text.AppUtils;
import app.base.core.tools.media.AudioConverter;
import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.DataSave;
import com.nordetor.mjxxyydd.userdata.ListeningData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Most fields are set in onViewCreated and are only valid after it. renderQuestions needs blanks,
 * items, optionClickListener and textView to be set before it runs.
 */
public class listeningMain extends HostFragment {

    public String audioDir;
    public String imageDir;
    /**
     * Holds the same list object as DataSave.listening_exercise_list, so changes to an entry's
     * fields, such as those submitAnswers makes to currentData, are seen through that list too. It
     * is indexed by DataSave.listening_current_index.
     */
    public final ArrayList<ListeningData> exerciseList = DataSave.listening_exercise_list;

    /**
     * Created in onViewCreated, then released and set to null in onDestroyView. PlaybackTimer and
     * AudioClickListener return early when it is null.
     */
    public MediaPlayer mediaPlayer;
    public TextView textView;//原文内容，默认隐藏

    /**
     * The exercise entry on screen, taken from exerciseList in onViewCreated. renderQuestions
     * reads its items and saved answers; submitAnswers writes its scores and answer string.
     */
    public ListeningData currentData;

    /**
     * At most one timer runs, because startPlayback and stopPlayback cancel and clear the previous
     * one first. The timer callbacks also return early while this field is null.
     */
    public PlaybackTimer playbackTimer;
    /**
     * Drives the time label and seek bar during playback and ends the segment. The player is
     * paused by onFinish once the remaining segment time has passed, not when the file ends, so a
     * segment that starts at audioOffset can stop in the middle of a longer file.
     */
    public class PlaybackTimer extends CountDownTimer {
        public PlaybackTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Nothing is touched once the fragment reports stopped or the activity is finishing.
            // Otherwise the bar is forced to audioDuration and the end label is copied, so the
            // display shows the exact end even if the last tick fell short. PlayClickListener then
            // sees progress equal to audioDuration and rewinds on the next press.
            if (stopped || activity.isFinishing()) return;
            if (mediaPlayer == null || playbackTimer == null) return;
            stopPlayback(listeningMain.this);
            progressTextView.setText(endTimeView.getText());
            progressBar.setProgress(audioDuration);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (activity.isFinishing()) return;
            if (mediaPlayer == null || playbackTimer == null) return;
            // Positions are shown relative to the segment start, so audioOffset is subtracted.
            // Example: a player position of 76932 ms with offset 1500 gives 75432, that is 75
            // seconds, 1 minute and 432 ms, and the label 1:15.432.
            int position = mediaPlayer.getCurrentPosition() - audioOffset;
            int seconds = position / 1000;
            int minutes = seconds / 60;
            int millis = position % 1000;
            String time = String.format(Locale.CHINESE, "%d:%02d.%03d", minutes, seconds - minutes * 60, millis);
            progressTextView.setText(time);
            // setProgress also fires ProgressSeekListener.onProgressChanged with fromUser false,
            // which writes the same label again.
            progressBar.setProgress(position);
        }
    }
    /**
     * Starts the player from wherever it was last seeked to and runs a fresh timer for duration
     * ms, ticking every 17 ms. Callers must seek first, because this method only starts the
     * player. A zero or negative duration does nothing: the player is not started and the button
     * keeps its icon. This happens when the bar is dragged to the very end.
     */
    public static void startPlayback(listeningMain self, long duration)
    {
        if (duration <= 0) return;
        self.mediaPlayer.start();
        self.playButton.setImageResource(R.drawable.ic_pause);
        // The previous timer is cancelled first so that its onFinish cannot pause the player
        // partway through the new run.
        if (self.playbackTimer != null)
        {
            self.playbackTimer.cancel();
            self.playbackTimer = null;
        }
        self.playbackTimer = self.new PlaybackTimer(duration, 17);
        self.playbackTimer.start();
    }
    /**
     * Pauses rather than stops, so the player stays prepared and a later seekTo followed by start
     * resumes the same source. It works when nothing is playing, since each step except the
     * playButton update checks its own object first.
     */
    public static void stopPlayback(listeningMain self)
    {
        if (self.playbackTimer != null)
        {
            self.playbackTimer.cancel();
            self.playbackTimer = null;
        }

        if (self.playAnimation != null)
        {
            // Frame 0 is selected before stop so the icon rests on its first frame rather than on
            // whichever frame was showing.
            self.playAnimation.selectDrawable(0);
            self.playAnimation.stop();
        }

        if (self.mediaPlayer != null && self.mediaPlayer.isPlaying()) self.mediaPlayer.pause();
        self.playButton.setImageResource(R.drawable.ic_bottom_play);
    }

    /**
     * On a player error the timer and animation are stopped and the button is reset. Returning
     * false tells MediaPlayer that the error was not handled here.
     */
    public class ErrorListener implements MediaPlayer.OnErrorListener
    {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            stopPlayback(listeningMain.this);
            return false;
        }
    }
    /**
     * Toggles playback of the loaded segment. Resuming starts from the seek bar's value: it seeks
     * to audioOffset plus that value and runs the timer for the rest. Example: with offset 1500,
     * duration 2750 and the bar at 1000, it seeks to 2500 and plays for 1750 ms.
     */
    public class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (mediaPlayer.isPlaying())
            {
                stopPlayback(listeningMain.this);
            }
            else
            {
                if (playAnimation != null)
                {
                    playAnimation.start();
                }
                int startPos = progressBar.getProgress();
                // Progress equal to audioDuration means the segment played to its end, since
                // PlaybackTimer.onFinish sets exactly that value. The press then rewinds to 0
                // instead of asking for a zero-length run, which startPlayback would ignore.
                if (startPos == audioDuration)
                {
                    progressTextView.setText("0:00.000");
                    startPos = 0;
                    progressBar.setProgress(0);
                }
                mediaPlayer.seekTo(audioOffset + startPos);
                long duration = audioDuration - startPos;
                startPlayback(listeningMain.this, duration);
            }
        }
    }
    /**
     * Lets the user scrub within the segment. Touching the bar pauses; releasing it seeks and
     * plays from the new spot, whether or not audio was playing before the drag.
     */
    public class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Uses the same m:ss.mmm format as PlaybackTimer.onTick and runs on every change,
            // including the changes the timer makes.
            int ss = progress / 1000;
            int minutes = ss / 60;
            int millis = progress % 1000;
            String time = String.format(Locale.CHINESE, "%d:%02d.%03d", minutes, ss - minutes * 60, millis);
            progressTextView.setText(time);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            stopPlayback(listeningMain.this);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // Releasing the thumb at audioDuration gives a duration of 0, so startPlayback does
            // nothing and playback stays paused.
            int startPos = seekBar.getProgress();
            mediaPlayer.seekTo(audioOffset + startPos);
            long duration = audioDuration - startPos;
            startPlayback(listeningMain.this, duration);
        }
    }
    /**
     * Loads and plays one audio segment. The file path comes from the clicked view's tag, and
     * startTime and endTime are second values held as text by each listener, so every question's
     * icon carries its own segment. Playing rewrites the shared audioOffset, audioDuration, time
     * labels and seek bar, so the play button and seek bar then act on whichever segment was
     * started last.
     */
    public class AudioClickListener implements View.OnClickListener
    {
        public final String startTime;
        public final String endTime;

        public AudioClickListener(String start, String end)
        {
            super();
            startTime = start;
            endTime = end;
        }

        @Override
        public void onClick(View v)
        {
            // Does nothing once onDestroyView has released the player.
            if (mediaPlayer == null) return;

            String audioPath = (String) v.getTag();
            // A missing tag or a path shorter than three characters is ignored. This is what
            // happens to the main icon when currentData.media is null.
            if (audioPath != null && audioPath.length() >= 3)
            {
                // 停止功能
                if (mediaPlayer.isPlaying())
                {
                    // The previous animation is stopped before playAnimation is replaced, because
                    // after the reassignment this code no longer holds a reference to it.
                    mediaPlayer.stop();
                    if (playAnimation != null)
                    {
                        playAnimation.selectDrawable(0);
                        playAnimation.stop();
                    }
                }

                // 动画播放
                if (v instanceof ImageView)
                {
                    // For an ImageView the drawable must be an AnimationDrawable; the icons built
                    // in renderQuestions use animation_playaudio. For a TextView the left compound
                    // drawable is used. Any other view type returns with nothing loaded.
                    playAnimation = (AnimationDrawable) ((ImageView) v).getDrawable();
                }
                else if (v instanceof TextView)
                {
                    playAnimation = (AnimationDrawable) ((TextView) v).getCompoundDrawables()[0];
                }
                else
                {
                    return;
                }
                if (playAnimation != null)
                {
                    playAnimation.start();
                }

                // 重新加载
                try
                {
                    // reset returns the player to idle so it accepts a new data source. prepare is
                    // synchronous, so getDuration below is valid right after it. On IOException
                    // the animation is reset and audioOffset and audioDuration keep their previous
                    // values.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(audioPath);
                    mediaPlayer.prepare();
                }
                catch (IOException e)
                {
                    if (playAnimation != null)
                    {
                        playAnimation.selectDrawable(0);
                        playAnimation.stop();
                    }
                    e.printStackTrace();
                    return;
                }

                // An empty or unparsable time falls back to 0, so a bad start time means the file
                // start.
                double start = 0;
                if (!TextUtils.isEmpty(startTime))
                {
                    try
                    {
                        start = Double.parseDouble(startTime);
                    }
                    catch (Exception ignored) {}
                }
                double end = 0d;
                if (!TextUtils.isEmpty(endTime))
                {
                    try
                    {
                        end = Double.parseDouble(endTime);
                    }
                    catch (Exception ignored) {}
                }

                // Seconds become milliseconds. Example: a start of 1.5 and an end of 4.25 give
                // audioOffset 1500 and audioDuration 2750, shown as 0:02.750. An end of 0.001 or
                // less counts as no end, so the segment runs to the end of the file: a 60000 ms
                // file with a start of 1.5 gives 58500.
                audioOffset = (int) (start * 1000);
                if (end > 0.001)
                {
                    audioDuration = (int) ((end - start) * 1000);
                }
                else
                {
                    audioDuration = mediaPlayer.getDuration() - audioOffset;
                }

                startTimeView.setText("0:00.000");
                progressTextView.setText("0:00.000");

                int ss = audioDuration / 1000;
                int minutes = ss / 60;
                int millis = audioDuration % 1000;
                String time = String.format(Locale.CHINESE, "%d:%02d.%03d", minutes, ss - minutes * 60, millis);
                endTimeView.setText(time);

                // The bar's range is the segment length in ms, so progress values are offsets
                // within the segment and never absolute file positions.
                progressBar.setMax(audioDuration);
                progressBar.setProgress(0);

                startPlayback(listeningMain.this, audioDuration);
            }
        }
    }

    /**
     * The animation of the icon clicked last. stopPlayback resets it and PlayClickListener
     * restarts it, so the main play button animates the icon whose segment is loaded.
     */
    public AnimationDrawable playAnimation;
    public TextView startTimeView, endTimeView;
    public TextView progressTextView;
    /**
     * Seek bar over the loaded segment, in ms counted from audioOffset. Its maximum is set by
     * AudioClickListener.
     */
    public SeekBar progressBar;
    public ImageButton playButton;

    /**
     * Emptied and refilled by renderQuestions with one block per item, each followed by a divider.
     */
    public LinearLayout questionLayout;
    /**
     * Holds the letter tiles for the selected input blank. LetterPoolClickListener refills it and
     * submitAnswers empties it.
     */
    public LinearLayout letterLayout;

    /**
     * Starts from currentData.submited and becomes true after the keypad's confirm. Together with
     * state 0 it locks all input listeners, and btNext submits only while it is false.
     */
    public boolean submitted;
    /**
     * Array of items; each item is itself a JSON array that renderQuestions reads by position.
     */
    public JSONArray items;
    /**
     * Number of "___" input blanks made by the latest renderQuestions. onViewCreated preselects
     * the blank when this is exactly 1.
     */
    public int blankCount;
    /**
     * One gradable answer slot. An input item makes one per "___" token, each holding the item's
     * whole answer; a choice item makes one for its whole option list. Its position in blanks
     * decides which entry of the saved ';'-joined answer string belongs to it.
     */
    public static class AnswerBlank
    {
        public final int kind;//0:输入，1:选择图片，2:选择文字
        /**
         * The input TextView for kind 0. It is null for the choice kinds, whose options sit in
         * letterViews instead, and renderQuestions sets it to null when discarding old blanks.
         */
        public TextView view;
        /**
         * Option labels for kinds 1 and 2. Entry i stands for letter 'A' + i, which is how input
         * and answer are matched to views.
         */
        public ArrayList<TextView> letterViews = new ArrayList<>();
        public final String answer;
        /**
         * For kind 0 this is filled from the view's text at submission. For the choice kinds it is
         * the selected letter, or empty when nothing was picked.
         */
        public String input;
        public AnswerBlank(int _kind, TextView v, String s)
        {
            super();
            kind = _kind;
            view = v;
            answer = s;
            input = "";
        }
    }
    /**
     * The blank that the letter pool and keypad write to. LetterPoolClickListener and
     * OptionTouchListener set it; submitAnswers and renderQuestions clear it.
     */
    public AnswerBlank currentBlank;
    /**
     * Every blank of the latest render, in creation order. The list is created once in
     * onViewCreated and cleared and refilled by each renderQuestions.
     */
    public ArrayList<AnswerBlank> blanks;
    /**
     * First input blank built, or null if the exercise has none. onViewCreated uses it to choose
     * between the input and choice setups of the controls.
     */
    public TextView firstBlankView;
    /**
     * Grades every blank, marks the results on screen, stores the scores and answer string in
     * currentData and posts them through HttpRequestTask.submitListen. The answer string holds
     * each blank's input followed by ';' in blanks order, the same order renderQuestions uses to
     * read it back. Callers set submitted themselves. btNext calls this only while submitted is
     * false; the keypad's confirm calls it whenever it is pressed with a blank selected.
     */
    public static void submitAnswers(listeningMain self)
    {
        // 清除正在填写的地方
        if (self.currentBlank != null)
        {
            // The selected blank's editing frame is swapped for the idle frame before grading.
            if (self.currentBlank.view != null) self.currentBlank.view.setBackgroundResource(R.drawable.layer_edit);
            self.currentBlank = null;
        }

        int count = self.blanks.size();
        int rightCount = 0;
        StringBuilder sb = new StringBuilder();
        for (AnswerBlank blank : self.blanks)
        {
            switch (blank.kind)
            {
                case 0:
                {
                    if (blank.view != null)
                    {
                        // The typed text is copied into input and compared after trimming, so
                        // surrounding spaces do not make an answer wrong.
                        blank.input = blank.view.getText().toString();
                        if (blank.answer.equals(blank.input.trim()))
                        {
                            blank.view.setTextColor(self.getResources().getColor(R.color.colorRight));
                        }
                        else
                        {
                            blank.view.setTextColor(self.getResources().getColor(R.color.colorWrong));
                        }
                    }
                    break;
                }
                case 1:
                case 2:
                {
                    // shape_none, sized 20×32 dp, is the right-hand drawable of every option and
                    // the left-hand one of options that get no mark. This way every label reserves
                    // the same drawable space.
                    Drawable defDraw = ContextCompat.getDrawable(self.activity, R.drawable.shape_none);
                    if (defDraw != null)
                    {
                        defDraw.setBounds(0, 0, self.getResources().getDimensionPixelSize(R.dimen.App_size_dp20), self.getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                    }

                    // Option i is letter 'A' + i. The chosen option gets a right or wrong mark
                    // inset by 4 dp, an unchosen correct option gets the key mark, and the rest
                    // get shape_none. Example: answer "B" with input "C" marks C as wrong and B
                    // with the key.
                    for (int i = 0; i < blank.letterViews.size(); i++)
                    {
                        TextView tv = blank.letterViews.get(i);
                        String letter = "" + (char)(i + 65);
                        Drawable img;
                        if (blank.input.equals(letter)) // my answer
                        {
                            if (blank.input.equals(blank.answer))
                            {
                                img = ContextCompat.getDrawable(self.activity, R.drawable.ic_right);
                            }
                            else
                            {
                                img = ContextCompat.getDrawable(self.activity, R.drawable.ic_wrong);
                            }
                            if (img != null)
                            {
                                int x_min = self.getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                                int x_max = self.getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
                                int y_max = self.getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
                                img.setBounds(x_min, 0, x_min + x_max, y_max);
                            }
                            tv.setCompoundDrawablePadding(self.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                        }
                        else if (blank.answer.equals(letter)) // right answer
                        {
                            img = ContextCompat.getDrawable(self.activity, R.drawable.ic_key_answer);
                            if (img != null)
                            {
                                int x_max = self.getResources().getDimensionPixelSize(R.dimen.App_size_dp20);
                                int y_max = self.getResources().getDimensionPixelSize(R.dimen.App_size_dp20);
                                img.setBounds(0, 0, x_max, y_max);
                            }
                            tv.setCompoundDrawablePadding(0);
                        }
                        else
                        {
                            img = defDraw;
                            tv.setCompoundDrawablePadding(0);
                        }
                        tv.setCompoundDrawables(img, null, defDraw, null);
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }

            // Every kind is counted here: a blank is right when its answer equals its trimmed
            // input. An unselected choice has input "", which matches only an empty answer.
            if (blank.answer.equals(blank.input.trim()))
            {
                rightCount++;
            }
            // Inputs are written untrimmed, each followed by ';'. Example: three blanks answered
            // "cat", "B" and nothing give "cat;B;;".
            sb.append(blank.input).append(";");
        }
        int _new = 0;
        double g5 = 0;
        double g100 = 0;
        // With no blanks both scores stay 0. Otherwise rightCount is scaled by 5 and by 1000 over
        // count, and each result is rounded. Example: 2 right out of 3 gives 3.33, rounded to 3,
        // and 666.67, rounded to 667.
        if (count > 0)
        {
            g5 = (double)rightCount * 5d / (double)count;
            g100 = (double)rightCount * 1000d / (double)count;
            _new = (int)Math.round(g5);
            g100 = Math.round(g100);
        }
        self.currentData.score5 = _new;
        self.currentData.score100 = (int)g100;
        self.currentData.useranswer = sb.toString();
        self.currentData.submited = true;
        // The request carries the fixed value 144, the unit id, the exercise index, the item id,
        // both scores and the answer string, all as text.
        HttpRequestTask task = new HttpRequestTask(self.activity);
        task.submitListen(String.valueOf(144), String.valueOf(DataSave.listening_unit_id), String.valueOf(DataSave.listening_current_index), String.valueOf(self.currentData._id), String.valueOf(self.currentData.score5), String.valueOf(self.currentData.score100), self.currentData.useranswer);

        // The letter pool is removed so no more letters can be typed into the graded blank.
        self.letterLayout.removeAllViews();
    }

    /**
     * Start of the loaded segment within its file, in ms. Every seek adds it to a progress value.
     */
    public int audioOffset;
    /**
     * Length of the loaded segment. PlaybackTimer.onFinish sets the bar to this value, and
     * PlayClickListener treats progress equal to it as finished.
     */
    public int audioDuration;//毫秒时间
    /**
     * renderQuestions attaches this to every input blank, and onViewCreated calls it directly to
     * preselect a lone blank.
     */
    public LetterPoolClickListener optionClickListener;
    /**
     * Selects an input blank and builds its letter pool. The pool holds the answer's distinct
     * characters, a few random digits when the answer has digits, and random or all lowercase
     * letters as distractors, shuffled into rows of tiles.
     */
    public class LetterPoolClickListener implements View.OnClickListener//要提供的备选字母
    {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onClick(View v)
        {
            // A second tap on the blank already selected keeps the existing pool instead of
            // reshuffling it. Editing is locked in state 0 once submitted, and always in state 10.
            if (currentBlank != null && currentBlank.view == v) return;
            if (DataSave.listening_exercise_state == 0 && submitted) return;
            if (DataSave.listening_exercise_state == 10) return;

            if (currentBlank != null)
            {
                // The previous blank returns to the idle frame so that only one blank shows the
                // editing frame.
                if (currentBlank.view != null) currentBlank.view.setBackgroundResource(R.drawable.layer_edit);
            }

            TextView curView = (TextView) v;
            currentBlank = (AnswerBlank) curView.getTag();
            // The text turns black, replacing the right or wrong color a graded blank may carry.
            curView.setTextColor(Color.BLACK);
            curView.setBackgroundResource(R.drawable.layer_editing);
            letterLayout.removeAllViews();
            // The pool is built from the trimmed answer. An empty answer leaves letterLayout
            // empty, so no letters can be typed.
            String answerLetters = currentBlank.answer.trim();
            int length = answerLetters.length();
            if (length > 0)
            {
                boolean hasNum = false;
                ArrayList<String> allLetters = new ArrayList<>();
                // Each character is added once, in order of first appearance, so "hello"
                // contributes h, e, l and o. Case and punctuation are kept as they are.
                for (int i = 0; i < length; i++)
                {
                    String letter = answerLetters.substring(i, i + 1);
                    if (!allLetters.contains(letter))
                    {
                        allLetters.add(letter);
                    }
                    if (Character.isDigit(answerLetters.charAt(i))) hasNum = true;
                }

                // Up to three extra digits from '0' to '9' that are not already present are drawn.
                // The loop stops after 50 draws, which matters when the answer already uses most
                // digits.
                if (hasNum)
                {
                    int fillNum = 0;
                    int failNum = 0;
                    while (fillNum < 3 && failNum < 50)
                    {
                        failNum++;
                        String letter = String.valueOf((char)(Math.random() * 10d + 48));
                        if (!allLetters.contains(letter))
                        {
                            fillNum++;
                            allLetters.add(letter);
                        }
                    }
                }

                // max is the pool size plus m_AddLetter. When max is below 26 minus m_AddLetter,
                // random letters from 'a' to 'z' are drawn until the pool reaches max or 50 draws
                // have passed; otherwise every missing lowercase letter is added. Example: "cat"
                // with m_AddLetter 4 gives max 7, and since 7 < 22, up to four random letters
                // join.
                int max = allLetters.size() + MainApp.bookInfo.m_AddLetter;
                if (max < 26 - MainApp.bookInfo.m_AddLetter) // 方法1：随机再加
                {
                    int failNum = 0;
                    while (allLetters.size() < max && failNum < 50)
                    {
                        failNum++;
                        String letter = String.valueOf((char)(Math.random() * 26d + 97));
                        if (!allLetters.contains(letter))
                        {
                            allLetters.add(letter);
                        }
                    }
                }
                else // 方法2：补全所有字母
                {
                    for (int i = 0; i < 26; i++)
                    {
                        String letter = String.valueOf((char)(i + 97));
                        if (!allLetters.contains(letter))
                        {
                            allLetters.add(letter);
                        }
                    }
                }
                // Shuffling hides which tiles belong to the answer. The order changes each time a
                // blank is selected.
                Collections.shuffle(allLetters);

                // Each tile is 36 dp plus a 1 dp margin on each side. showSize is how many tiles
                // fit in MainApp.screenWidth less 2 dp, taken as the width in pixels. The rows are
                // then balanced: 10 tiles with a showSize of 8 give 2 rows of 5 instead of 8 and
                // 2.
                int letterWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp36) + getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;
                int showSize = (MainApp.screenWidth - getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2) / letterWidth;
                int rows = (int) Math.ceil((double)allLetters.size() / (double)showSize);
                int colum = (int) Math.ceil((double)allLetters.size() / (double)rows);

                // One touch listener serves all tiles and reads the letter from each tile's text.
                LetterTouchListener letterTouchListener = new LetterTouchListener();

                LinearLayout.LayoutParams layoutTextLetter = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutTextLetter.gravity = Gravity.CENTER;

                LinearLayout.LayoutParams layoutButton = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp36), getResources().getDimensionPixelSize(R.dimen.App_size_dp36));
                layoutButton.gravity = Gravity.CENTER;
                layoutButton.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));

                LinearLayout rowLayout = null;
                for (int index = 0; index < allLetters.size(); index++)
                {
                    // A new row starts every colum tiles, so with 10 tiles and colum 5, indexes 0
                    // and 5 open rows.
                    if (index % colum == 0)
                    {
                        rowLayout = new LinearLayout(activity);
                        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                        rowLayout.setGravity(Gravity.CENTER);
                        rowLayout.setLayoutParams(layoutTextLetter);
                        letterLayout.addView(rowLayout);
                    }

                    TextView button = new TextView(activity);
                    button.setGravity(Gravity.CENTER);
                    button.setLayoutParams(layoutButton);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    button.setText(allLetters.get(index));
                    button.setBackgroundResource(R.drawable.gradual_blue);
                    button.setOnTouchListener(letterTouchListener);
                    button.setTextColor(Color.BLACK);
                    rowLayout.addView(button);
                }
                letterLayout.invalidate();
            }
        }
    }
    /**
     * Appends the touched tile's letter to the selected input blank on release. A touch with no
     * selected blank is consumed and ignored. When input is locked the listener returns false and
     * leaves the event to the tile.
     */
    public class LetterTouchListener implements View.OnTouchListener //要提供的备选字母
    {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (currentBlank == null) return true;
            if (currentBlank.view == null) return true;
            if (DataSave.listening_exercise_state == 0 && submitted) return false;
            if (DataSave.listening_exercise_state == 10) return false;

            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                // ACTION_CANCEL only clears the pressed look; ACTION_UP also appends the letter.
                v.setBackgroundResource(R.drawable.gradual_blue);
                if (event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                TextView button = (TextView) v;
                String letter = button.getText().toString();
                String cur = currentBlank.view.getText().toString();
                // The text may run up to three characters past the answer length, so answer "cat"
                // allows six. Beyond that, a tap calls onAnswerWrong instead of adding a letter.
                if (cur.length() < currentBlank.answer.length()+3)
                {
                    activity.playClickSound();
                    cur += letter;
                    currentBlank.view.setText(cur);
                }
                else
                {
                    activity.onAnswerWrong();
                }
            }
            return true;
        }
    }
    /**
     * Serves the clear, delete and confirm buttons and picks the action from the button's text, so
     * their labels must match the three case strings. Every action, confirm included, needs a
     * selected blank; without one the touch is consumed and nothing happens.
     */
    public class KeypadTouchListener implements View.OnTouchListener
    {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (currentBlank == null) return true;
            if (DataSave.listening_exercise_state == 0 && submitted) return false;
            if (DataSave.listening_exercise_state == 10) return false;

            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                if (event.getAction() == MotionEvent.ACTION_CANCEL) return true;

                Button button = (Button)v;
                String text = button.getText().toString();
                switch(text)
                {
                    // 删除 (delete) removes the last character of the selected blank; an empty blank
                    // stays empty. 清空 (clear) empties it.
                    case "删除":
                    {
                        if (currentBlank.view == null) return true;
                        activity.playClickSound();
                        String curText = currentBlank.view.getText().toString();
                        int len = curText.length();
                        if (len > 0)
                        {
                            curText = curText.substring(0, len-1);
                            currentBlank.view.setText(curText);
                        }
                        break;
                    }
                    case "清空":
                    {
                        if (currentBlank.view == null) return true;
                        activity.playClickSound();
                        currentBlank.view.setText("");
                        break;
                    }
                    // 确认 (confirm) grades everything and sets submitted, which locks further input
                    // in state 0. submitAnswers also clears currentBlank, so later keypad touches
                    // are ignored until a blank is selected again.
                    case "确认":
                    {
                        activity.playClickSound();
                        submitAnswers(listeningMain.this);
                        submitted = true;
                        break;
                    }
                }
            }
            return true;
        }
    }
    /**
     * Handles taps on choice labels. The blank comes from the tag of the label's parent container,
     * which renderQuestions sets to the item's AnswerBlank; the option index comes from the
     * label's own tag. currentBlank switches to that blank on every touch, before the lock checks.
     */
    public class OptionTouchListener implements View.OnTouchListener //选择项点击事件
    {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // 只需要改当前填空或选择的
            LinearLayout parent = (LinearLayout) v.getParent();
            if (parent == null) return true;
            currentBlank = (AnswerBlank) parent.getTag();
            if (currentBlank == null) return true;
            if (DataSave.listening_exercise_state == 0 && submitted) return false;
            if (DataSave.listening_exercise_state == 10) return false;

            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                // Index i maps to letter 'A' + i. A cancelled touch restores the light-blue look
                // only if that option is already the chosen one.
                int selectIndex = (int) v.getTag();
                if (event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    boolean chosen = currentBlank.input.equals("" + (char)(selectIndex + 65));
                    v.setBackgroundResource(chosen ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
                    return true;
                }
                // A new choice replaces any earlier one, and all options are redrawn: the chosen
                // one light blue, the rest plain. Any right, wrong or key marks from grading are
                // cleared.
                currentBlank.input = "" + (char)(selectIndex + 65);

                Drawable defDraw = ContextCompat.getDrawable(activity, R.drawable.shape_none);
                if (defDraw != null)
                {
                    defDraw.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                }

                for (int i = 0; i < currentBlank.letterViews.size(); i++)
                {
                    TextView textView = currentBlank.letterViews.get(i);
                    if (i == selectIndex)
                    {
                        textView.setBackgroundResource(R.drawable.gradual_lblue);
                    }
                    else
                    {
                        textView.setBackgroundResource(R.drawable.gradual_blue);
                    }
                    textView.setCompoundDrawablePadding(0);
                    textView.setCompoundDrawables(defDraw, null, defDraw, null);
                }
            }
            return true;
        }
    }

    /**
     * Rebuilds questionLayout from items. For each item it reads the fields by position, skips
     * items with no type, and builds an input, image-choice or text-choice block followed by a
     * divider, registering blanks in order. Saved answers are restored when currentData.score5 is
     * not negative. It runs on first display and each time the original text is toggled, because
     * the extra text lines depend on textView's visibility. Each call discards the earlier blanks
     * and any selection.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void renderQuestions()
    {
        String[] userAnswer = null;
        currentBlank = null;
        boolean isAnswered = false;
        firstBlankView = null;
        blankCount = 0;

        // Old blanks drop their view references before the list is cleared.
        for (AnswerBlank blank : blanks)
        {
            blank.letterViews.clear();
            blank.letterViews = null;
            blank.view = null;
        }

        blanks.clear();
        questionLayout.removeAllViews();

        if (currentData.score5 >= 0)
        {
            isAnswered = true;
            // submitAnswers saves the answers as entries that each end in ";". String.split drops
            // trailing empty strings, so "cat;;" yields one entry, and the index checks below fall
            // back to "" for the missing tail. Entry i is read as the answer of blank i, as written.
            userAnswer = currentData.useranswer.split(";");
        }

        int count = items.length();
        for (int index = 0; index < count; index++)
        {
            // Positions used: 1 audio file, 3 and 4 segment start and end, 5 question text, 6
            // options, 8 answer, 9 type, and 10 the line shown while textView is visible. Missing
            // text fields read as "" and a missing type as -1.
            JSONArray item = items.optJSONArray(index);
            String dubbing = item.optString(1,"");
            String dubstarttime = item.optString(3,"");
            String dubendtime = item.optString(4,"");
            String question = item.optString(5,"");
            String options = item.optString(6,"");
            String answer = item.optString(8,"");
            int _answertype = item.optInt(9,-1);
            String questioncn = item.optString(10,"");

            // Items with a negative or missing type are skipped. continue leaves the loop body, so
            // a skipped item gets no divider, while an unknown type goes through default and still
            // gets one.
            if (_answertype < 0 || answer == null) continue;

            switch (_answertype) // 0:输入，1:选择图片，2:选择文字
            {
                // Input item: the question is split on single spaces into tokens, laid out left to
                // right in horizontal lines. Each token containing "___" becomes one blank; every
                // other token becomes a word label.
                case 0:
                {
                    if (question == null) continue;
                    if (question.trim().length() == 0) continue;

                    // maxWidth is MainApp.screenWidth less 8 dp, rounded to whole pixels. With a
                    // scale of 2.0 that is screenWidth - 16.
                    int maxWidth = MainApp.screenWidth - (int) (8 * MainApp.scale + 0.5f);
                    String[] thisLine = question.split(" ");
                    int width = 0;
                    LinearLayout line = null;
                    LinearLayout.LayoutParams layoutParams;
                    LinearLayout firstLine = null;
                    for (String lineData : thisLine)
                    {
                        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lineParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                        lineParams.topMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                        lineParams.gravity = Gravity.BOTTOM;
                        // A new line starts for the first token, for a token that is exactly
                        // "\r\n" (possible only when spaces surround it), or when width is still
                        // past maxWidth. A "\r\n" token itself adds nothing to the line.
                        if (lineData.equals("\r\n") || line == null || (width > maxWidth))
                        {
                            line = new LinearLayout(activity);
                            line.setOrientation(LinearLayout.HORIZONTAL);
                            line.setGravity(Gravity.BOTTOM);
                            line.setLayoutParams(lineParams);
                            questionLayout.addView(line);
                            width = 0;
                            if (lineData.equals("\r\n")) continue;
                        }

                        lineData = lineData.trim();
                        // The whole token becomes the blank; characters around "___" in the same
                        // token are not shown.
                        int startIndex = lineData.indexOf("___");
                        if (startIndex >= 0) // 遇到输入式填空
                        {
                            blankCount++;
                            TextView tvShowBlankStr = new TextView(activity);
                            AnswerBlank blank = new AnswerBlank(0, tvShowBlankStr, answer);
                            blanks.add(blank);
                            tvShowBlankStr.setTag(blank);
                            if (firstBlankView == null) firstBlankView = tvShowBlankStr;
                            tvShowBlankStr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            tvShowBlankStr.setTextColor(getResources().getColor(R.color.colorAndroidText));
                            tvShowBlankStr.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                            boolean isRight = false;
                            // When answers are saved, the entry at this blank's position in
                            // blanks, counting all kinds, is shown in the blank if it is not
                            // empty. Its color depends on whether it equals the trimmed answer.
                            if (isAnswered)
                            {
                                String ans = "";
                                if (blanks.size() - 1 < userAnswer.length)
                                {
                                    ans = userAnswer[blanks.size() - 1];
                                }
                                if (!ans.equals(""))
                                {
                                    if (ans.equals(answer.trim()))
                                    {
                                        isRight = true;
                                        tvShowBlankStr.setTextColor(getResources().getColor(R.color.colorPrimary));
                                    }
                                    else
                                    {
                                        tvShowBlankStr.setTextColor(getResources().getColor(R.color.colorAccent));
                                    }
                                    tvShowBlankStr.setText(ans);
                                }
                            }
                            else
                            {
                                tvShowBlankStr.setTextColor(getResources().getColor(R.color.colorLightBlack));
                            }
                            tvShowBlankStr.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                            // The box width is measured from the answer plus four X's with the
                            // blank's own paint, so longer answers get wider boxes. The 4 dp side
                            // margins are added to width below.
                            float width2 = tvShowBlankStr.getPaint().measureText(answer + "XXXX");
                            layoutParams = new LinearLayout.LayoutParams((int) width2, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                            layoutParams.gravity = Gravity.BOTTOM;
                            tvShowBlankStr.setLayoutParams(layoutParams);
                            tvShowBlankStr.setBackgroundResource(R.drawable.layer_edit);
                            width2 += getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2;
                            width += (int) width2;
                            // Each view is measured first and the line checked afterwards. If the
                            // running width now passes maxWidth, the view goes on a new line and
                            // width restarts at the view's own size.
                            if (width > maxWidth)
                            {
                                line = new LinearLayout(activity);
                                line.setOrientation(LinearLayout.HORIZONTAL);
                                line.setGravity(Gravity.BOTTOM);
                                line.setLayoutParams(lineParams);
                                questionLayout.addView(line);
                                width = (int) width2;
                            }
                            line.addView(tvShowBlankStr);
                            tvShowBlankStr.setOnClickListener(optionClickListener);

                            // States above 1 show the answer beside every blank not answered
                            // right. The label is sized for the larger of a hint string and the
                            // answer.
                            if (DataSave.listening_exercise_state > 1 && !isRight)
                            {
                                TextView showRightAnsTextView = new TextView(activity);
                                showRightAnsTextView.setText(answer);
                                showRightAnsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                showRightAnsTextView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                                showRightAnsTextView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                                showRightAnsTextView.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                                showRightAnsTextView.setTextColor(Color.WHITE);
                                width2 = Math.max(showRightAnsTextView.getPaint().measureText("点击提示X"), showRightAnsTextView.getPaint().measureText(answer + "X")) + getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2;
                                layoutParams = new LinearLayout.LayoutParams((int)width2, ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutParams.gravity = Gravity.BOTTOM;
                                showRightAnsTextView.setLayoutParams(layoutParams);
                                width += (int)width2;
                                if (width > maxWidth)
                                {
                                    line = new LinearLayout(activity);
                                    line.setOrientation(LinearLayout.HORIZONTAL);
                                    line.setGravity(Gravity.BOTTOM);
                                    line.setLayoutParams(lineParams);
                                    width = (int) width2;
                                    questionLayout.addView(line);
                                }
                                line.addView(showRightAnsTextView);
                            }
                        }
                        else
                        {
                            TextView tv = new TextView(activity);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            tv.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                            tv.setPadding(0, 0, 0, 0);
                            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                            tv.setLayoutParams(layoutParams);
                            tv.setText(lineData);
                            tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                            float width2 = tv.getPaint().measureText(lineData) + tv.getPaddingLeft() + tv.getPaddingRight() + getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2;
                            width += (int)width2;
                            if (width > maxWidth)
                            {
                                line = new LinearLayout(activity);
                                line.setOrientation(LinearLayout.HORIZONTAL);
                                line.setGravity(Gravity.BOTTOM);
                                line.setLayoutParams(lineParams);
                                width = (int)width2;
                                questionLayout.addView(line);
                            }
                            line.addView(tv);
                        }
                        if (firstLine == null) firstLine = line;
                    }

                    // If the item has audio, its play icon is inserted at the start of the first
                    // line built for this item.
                    if (firstLine != null)
                    {
                        if (!dubbing.equals(""))
                        {
                            String file = audioDir + dubbing;
                            ImageView audioPlayIm = new ImageView(activity);
                            LinearLayout.LayoutParams layoutButton = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                            layoutButton.gravity = Gravity.CENTER;
                            audioPlayIm.setLayoutParams(layoutButton);
                            firstLine.addView(audioPlayIm, 0);
                            audioPlayIm.setImageResource(R.drawable.animation_playaudio);
                            audioPlayIm.setTag(file);
                            audioPlayIm.setOnClickListener(new AudioClickListener(dubstarttime, dubendtime));
                        }
                    }

                    // This extra line appears only while the original text is open, which is why
                    // toggling the original re-renders the questions.
                    if (textView.getVisibility() == View.VISIBLE)
                    {
                        TextView tv = new TextView(activity);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                        tv.setLayoutParams(layoutParams);
                        tv.setTextColor(getResources().getColor(R.color.colorLightText));
                        tv.setText(questioncn);
                        questionLayout.addView(tv);
                    }

                    break;
                }
                // Image choice: one blank for the whole item. The options, split on "\r\n", are
                // image file names under imageDir, shown two per row, each above a letter label.
                case 1:
                {
                    if (options == null) continue;
                    if (options.trim().length() == 0) continue;

                    AnswerBlank blank = new AnswerBlank(1, null, answer);
                    blanks.add(blank);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                    layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                    layoutParams.gravity = Gravity.BOTTOM;
                    LinearLayout firstLine = new LinearLayout(activity);
                    firstLine.setOrientation(LinearLayout.HORIZONTAL);
                    firstLine.setLayoutParams(layoutParams);
                    questionLayout.addView(firstLine);

                    if (!dubbing.equals(""))
                    {
                        String file = audioDir + dubbing;
                        ImageView audioPlayIm = new ImageView(activity);
                        layoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                        layoutParams.gravity = Gravity.CENTER;
                        audioPlayIm.setLayoutParams(layoutParams);
                        firstLine.addView(audioPlayIm);
                        audioPlayIm.setImageResource(R.drawable.animation_playaudio);
                        audioPlayIm.setTag(file);
                        audioPlayIm.setOnClickListener(new AudioClickListener(dubstarttime, dubendtime));
                    }

                    if (question.trim().length() > 0)
                    {
                        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                        TextView tv = new TextView(activity);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        tv.setLayoutParams(layoutParams);
                        tv.setText(question);
                        tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        firstLine.addView(tv);

                        if (textView.getVisibility() == View.VISIBLE)
                        {
                            TextView textView2 = new TextView(activity);
                            textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            textView2.setLayoutParams(layoutParams);
                            textView2.setTextColor(getResources().getColor(R.color.colorLightText));
                            textView2.setText(questioncn);
                            questionLayout.addView(textView2);
                        }
                    }

                    LinearLayout.LayoutParams layoutImage = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp128), getResources().getDimensionPixelSize(R.dimen.App_size_dp96));
                    layoutImage.gravity = Gravity.CENTER;
                    LinearLayout.LayoutParams layoutText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutText.gravity = Gravity.CENTER;
                    LinearLayout.LayoutParams layoutButton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutButton.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    layoutButton.gravity = Gravity.CENTER;
                    String[] needShowOptions = options.split("\r\n");
                    OptionTouchListener clickListener = new OptionTouchListener();
                    LinearLayout layout = null, layout2 = null;
                    for (int i = 0; i < needShowOptions.length; i++)
                    {
                        String s = needShowOptions[i];
                        // Even indexes open a new centered row, so options 0 and 1 share the first
                        // row and 2 and 3 the next.
                        if (i % 2 == 0)
                        {
                            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                            layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                            layoutParams.gravity = Gravity.CENTER;
                            layout = new LinearLayout(activity);
                            layout.setOrientation(LinearLayout.HORIZONTAL);
                            layout.setGravity(Gravity.CENTER);
                            layout.setLayoutParams(layoutParams);
                            questionLayout.addView(layout);
                        }

                        layout2 = new LinearLayout(activity);
                        layout2.setOrientation(LinearLayout.VERTICAL);
                        layout2.setGravity(Gravity.CENTER);
                        layout2.setLayoutParams(layoutButton);
                        layout.addView(layout2);
                        // Each option container carries the blank, which OptionTouchListener reads
                        // through the label's parent.
                        layout2.setTag(blank);

                        ImageView imageView = new ImageView(activity);
                        imageView.setLayoutParams(layoutImage);
                        imageView.setBackgroundResource(R.drawable.gradual_bluefull);
                        File file = new File(imageDir + s);
                        // If the image file is missing, the failure picture is shown instead,
                        // scaled to the 128×96 dp slot.
                        if (file.exists())
                        {
                            imageView.setImageURI(Uri.fromFile(file));
                        }
                        else
                        {
                            imageView.setImageBitmap(AudioConverter.loadScaledBitmap(activity, R.drawable.img_load_failure, getResources().getDimensionPixelSize(R.dimen.App_size_dp128), getResources().getDimensionPixelSize(R.dimen.App_size_dp96), false));
                        }
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        layout2.addView(imageView);

                        TextView textView = new TextView(activity);
                        textView.setLayoutParams(layoutText);
                        textView.setGravity(Gravity.CENTER);
                        textView.setText("" + (char)(i + 65));
                        textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        textView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                        Drawable defDraw = ContextCompat.getDrawable(activity, R.drawable.shape_none);
                        if (defDraw != null)
                        {
                            defDraw.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                        }
                        textView.setOnTouchListener(clickListener);
                        textView.setTag(i);
                        blank.letterViews.add(textView);
                        layout2.addView(textView);

                        Drawable img;
                        // Restores a saved answer: the entry at this blank's position is compared
                        // with letter 'A' + i. Only the matching option sets input, so a later
                        // submitAnswers keeps that answer. Marks follow the same rules as in
                        // submitAnswers.
                        if (isAnswered)
                        {
                            String myAnswer = "";
                            if (blanks.size() - 1 < userAnswer.length)
                            {
                                myAnswer = userAnswer[blanks.size() - 1];
                            }
                            String letter = "" + (char)(i + 65);
                            if (myAnswer.equals(letter))
                            {
                                blank.input = myAnswer;
                                textView.setBackgroundResource(R.drawable.gradual_lblue);

                                if (myAnswer.equals(answer.trim()))
                                {
                                    img = ContextCompat.getDrawable(activity, R.drawable.ic_right);
                                }
                                else
                                {
                                    img = ContextCompat.getDrawable(activity, R.drawable.ic_wrong);
                                }
                                if (img != null)
                                {
                                    int x_min = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                                    int x_max = getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
                                    int y_max = getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
                                    img.setBounds(x_min, 0, x_min + x_max, y_max);
                                }
                                textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                            }
                            else
                            {
                                textView.setBackgroundResource(R.drawable.gradual_blue);
                                if (letter.equals(answer.trim()))
                                {
                                    img = ContextCompat.getDrawable(activity, R.drawable.ic_key_answer);
                                    if (img != null)
                                    {
                                        int x_max = getResources().getDimensionPixelSize(R.dimen.App_size_dp20);
                                        int y_max = getResources().getDimensionPixelSize(R.dimen.App_size_dp20);
                                        img.setBounds(0, 0, x_max, y_max);
                                    }
                                }
                                else
                                {
                                    img = defDraw;
                                }
                                textView.setCompoundDrawablePadding(0);
                            }
                        }
                        else
                        {
                            textView.setBackgroundResource(R.drawable.gradual_blue);
                            img = defDraw;
                            textView.setCompoundDrawablePadding(0);
                        }
                        textView.setCompoundDrawables(img, null, defDraw, null);
                    }
                    break;
                }
                // Text choice: like the image choice, but each option line is its own full-width
                // label inside one vertical container that carries the blank.
                case 2:
                {
                    if (options == null) continue;
                    if (options.trim().length() == 0) continue;

                    AnswerBlank blank = new AnswerBlank(2, null, answer);
                    blanks.add(blank);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                    layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                    layoutParams.gravity = Gravity.BOTTOM;
                    LinearLayout firstLine = new LinearLayout(activity);
                    firstLine.setOrientation(LinearLayout.HORIZONTAL);
                    firstLine.setLayoutParams(layoutParams);
                    questionLayout.addView(firstLine);

                    if (!dubbing.equals(""))
                    {
                        String file = audioDir + dubbing;
                        ImageView audioPlayIm = new ImageView(activity);
                        LinearLayout.LayoutParams layoutAudioPlay = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                        layoutAudioPlay.gravity = Gravity.CENTER;
                        audioPlayIm.setLayoutParams(layoutAudioPlay);
                        firstLine.addView(audioPlayIm);
                        audioPlayIm.setImageResource(R.drawable.animation_playaudio);
                        audioPlayIm.setTag(file);
                        audioPlayIm.setOnClickListener(new AudioClickListener(dubstarttime, dubendtime));
                    }

                    if (question.trim().length() > 0)
                    {
                        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                        TextView tv = new TextView(activity);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        tv.setLayoutParams(layoutParams);
                        tv.setText(question);
                        tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        firstLine.addView(tv);

                        if (textView.getVisibility() == View.VISIBLE)
                        {
                            TextView textView2 = new TextView(activity);
                            textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            textView2.setLayoutParams(layoutParams);
                            textView2.setTextColor(getResources().getColor(R.color.colorLightText));
                            textView2.setText(questioncn);
                            questionLayout.addView(textView2);
                        }
                    }

                    int x = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    LinearLayout.LayoutParams layoutButton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutButton.setMargins(x, x, x, x);
                    LinearLayout layout2 = new LinearLayout(activity);
                    layout2.setOrientation(LinearLayout.VERTICAL);
                    layout2.setLayoutParams(layoutButton);
                    layout2.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp48), 0);
                    questionLayout.addView(layout2);
                    layout2.setTag(blank);
                    String[] needShowOptions = options.split("\r\n");
                    OptionTouchListener clickListener = new OptionTouchListener();
                    for (int i = 0; i < needShowOptions.length; i++)
                    {
                        String s = needShowOptions[i];
                        TextView textView = new TextView(activity);
                        layoutButton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutButton.setMargins(0, x, 0, x);
                        textView.setLayoutParams(layoutButton);
                        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                        textView.setText(s);
                        textView.setTextColor(Color.BLACK);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        textView.setPadding(0, x, x, x);
                        Drawable defDraw = ContextCompat.getDrawable(activity, R.drawable.shape_none);
                        if (defDraw != null)
                        {
                            defDraw.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                        }
                        textView.setOnTouchListener(clickListener);
                        textView.setTag(i);
                        blank.letterViews.add(textView);
                        layout2.addView(textView);

                        Drawable img;
                        if (isAnswered)
                        {
                            String myAnswer = "";
                            if (blanks.size() - 1 < userAnswer.length)
                            {
                                myAnswer = userAnswer[blanks.size() - 1];
                            }
                            String letter = "" + (char)(i + 65);
                            if (myAnswer.equals(letter))
                            {
                                blank.input = myAnswer;
                                textView.setBackgroundResource(R.drawable.gradual_lblue);

                                if (myAnswer.equals(answer.trim()))
                                {
                                    img = ContextCompat.getDrawable(activity, R.drawable.ic_right);
                                }
                                else
                                {
                                    img = ContextCompat.getDrawable(activity, R.drawable.ic_wrong);
                                }
                                if (img != null)
                                {
                                    int x_min = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                                    int x_max = getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
                                    int y_max = getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
                                    img.setBounds(x_min, 0, x_min + x_max, y_max);
                                }
                                textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                            }
                            else
                            {
                                textView.setBackgroundResource(R.drawable.gradual_blue);
                                if (letter.equals(answer.trim()))
                                {
                                    img = ContextCompat.getDrawable(activity, R.drawable.ic_key_answer);
                                    if (img != null)
                                    {
                                        int x_max = getResources().getDimensionPixelSize(R.dimen.App_size_dp20);
                                        int y_max = getResources().getDimensionPixelSize(R.dimen.App_size_dp20);
                                        img.setBounds(0, 0, x_max, y_max);
                                    }
                                }
                                else
                                {
                                    img = defDraw;
                                }
                                textView.setCompoundDrawablePadding(0);
                            }
                        }
                        else
                        {
                            textView.setBackgroundResource(R.drawable.gradual_blue);
                            img = defDraw;
                            textView.setCompoundDrawablePadding(0);
                        }
                        textView.setCompoundDrawables(img, null, defDraw, null);
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }

            // A 1 dp divider ends each item block, including blocks of unknown type.
            View view = new View(activity);
            LinearLayout.LayoutParams layoutSplit = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
            layoutSplit.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp12));
            view.setLayoutParams(layoutSplit);
            view.setBackgroundColor(getResources().getColor(R.color.colorLightText));
            questionLayout.addView(view);
        }
    }

    /**
     * Only inflates the layout and sets currentPath. All wiring waits for onViewCreated, which
     * looks views up through rootView.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        currentPath = "ListeningMain";
        return inflater.inflate(R.layout.fragment_listeningmain, container, false);
    }

    /**
     * Releases the player and cancels the timer. Both fields become null, so later PlaybackTimer
     * and AudioClickListener callbacks return early.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (mediaPlayer != null)
        {
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (playbackTimer != null)
        {
            playbackTimer.cancel();
            playbackTimer = null;
        }
    }

    /**
     * Sets up the screen for the exercise at DataSave.listening_current_index. It checks the
     * index, creates the player and media folders, wires navigation, the mode-dependent controls
     * and the keypad, renders the questions, and finally starts the main audio. The order matters:
     * blanks, items and optionClickListener must exist before renderQuestions, and the player must
     * exist before the closing onClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("听力练习", DataSave.listening_unit_name);

        // An index past the list or a null entry leaves this screen: unit id -400 goes to
        // id_exerbook and any other unit to id_listeningstart. Nothing else is set up.
        if (DataSave.listening_current_index >= exerciseList.size() || null == (currentData = exerciseList.get(DataSave.listening_current_index)))
        {
            if (DataSave.listening_unit_id == -400)
            {
                activity.navController.navigate(R.id.id_exerbook);
            }
            else
            {
                activity.navController.navigate(R.id.id_listeningstart);
            }
            return;
        }

        super.onViewCreated(view, savedInstanceState);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener(new ErrorListener());

        // Media folders are per book under MainApp.filesPath. Audio and image names from the items
        // are appended to them as they are.
        imageDir = MainApp.filesPath + "/book" + MainApp.bookInfo.m_BookID + "/img/";
        audioDir = MainApp.filesPath + "/book" + MainApp.bookInfo.m_BookID + "/audio/";
        File file = new File(imageDir);
        if (!file.exists())
        {
            // If a folder cannot be created, the method returns and leaves the controls below
            // unwired.
            if (!file.mkdirs()) return;
        }
        file = new File(audioDir);
        if (!file.exists())
        {
            if (!file.mkdirs()) return;
        }

        TextView countTextView = rootView.findViewById(R.id.tvExerCount);//例1/20~20/20。
        TextView tvIllustration = rootView.findViewById(R.id.tvIllustration);//题目说明及操作提示
        TextView tvChecker = rootView.findViewById(R.id.tvOriginText);//查看原文按钮。
        textView = rootView.findViewById(R.id.tvShowText);//查看原文后可见的原文内容
        View vvParsingLine = rootView.findViewById(R.id.vvShowText);//原文内容下面的分割线。
        progressBar = rootView.findViewById(R.id.sbAudio);
        LinearLayout llSeekBar = rootView.findViewById(R.id.llSeekBar);
        playButton = rootView.findViewById(R.id.ibtPalyAudio);
        ImageView ImAudio = rootView.findViewById(R.id.ivPlaymain);

        startTimeView = rootView.findViewById(R.id.tvStart);//源材的时间
        endTimeView = rootView.findViewById(R.id.tvEnd);//源材的时间
        progressTextView = rootView.findViewById(R.id.tvProgress);//源材的播放进度

        letterLayout = rootView.findViewById(R.id.llLetters);//备选字母列表

        Button showLetterButton = rootView.findViewById(R.id.btShowModal);//显示当前模式

        questionLayout = rootView.findViewById(R.id.llQuestions);

        KeypadTouchListener padClickListener = new KeypadTouchListener();
        Button btClear = rootView.findViewById(R.id.btClear);
        Button btDel = rootView.findViewById(R.id.btDel);
        Button btOK = rootView.findViewById(R.id.btOK);
        Button btTips = rootView.findViewById(R.id.btTips);//提示或返回按钮
        // Only these three buttons get the keypad listener, which tells them apart by their text.
        btClear.setOnTouchListener(padClickListener);
        btDel.setOnTouchListener(padClickListener);
        btOK.setOnTouchListener(padClickListener);

        Button btNext = rootView.findViewById(R.id.btNextSection);
        Button btBack = rootView.findViewById(R.id.btPreSection);
        int max = exerciseList.size();
        // The index was already checked above, so this branch is taken. On the last exercise the
        // button is relabelled 结束 (finish).
        if (DataSave.listening_current_index < max)
        {
            btNext.setVisibility(View.VISIBLE);
            if (DataSave.listening_current_index == max - 1) btNext.setText("结束");
        }
        else
        {
            btNext.setVisibility(View.INVISIBLE);
        }
        btNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Moving on first grades the current exercise if it has not been submitted. On the
                // last exercise the finish screen opens; otherwise the shared index is advanced
                // and this destination is opened again, which shows the next exercise.
                if (DataSave.listening_current_index < max)
                {
                    activity.playClickSound();
                    if (!submitted)
                    {
                        submitAnswers(listeningMain.this);
                    }
                    if (DataSave.listening_current_index == max - 1)
                    {
                        activity.navController.navigate(R.id.id_listeningfinish);
                    }
                    else
                    {
                        DataSave.listening_current_index++;
                        activity.navController.navigate(R.id.id_listeningmain);
                    }
                }
            }
        });
        if (DataSave.listening_current_index > 0)
        {
            btBack.setVisibility(View.VISIBLE);
        }
        else
        {
            btBack.setVisibility(View.INVISIBLE);
        }
        btBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (DataSave.listening_current_index > 0)
                {
                    // Going back does not submit; it only lowers the shared index and reopens this
                    // screen.
                    DataSave.listening_current_index--;
                    activity.navController.navigate(R.id.id_listeningmain);
                }
            }
        });
        int exam_count = exerciseList.size();
        // The count is shown one-based, so index 0 of 20 reads 1/20.
        countTextView.setText(String.format(Locale.CHINESE, "%d/%d", DataSave.listening_current_index + 1, exam_count));
        // State 0 hides the player controls and the original text. Other states show them, label
        // the mode, and attach the play and seek listeners, which exist only in those states.
        if (DataSave.listening_exercise_state == 0)
        {
            progressBar.setVisibility(View.GONE);
            llSeekBar.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            tvChecker.setText("");
            textView.setVisibility(View.GONE);
            vvParsingLine.setVisibility(View.GONE);
            Drawable img = ContextCompat.getDrawable(activity, R.drawable.ic_state_exam);
            if (img != null)
            {
                img.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
            }
            showLetterButton.setCompoundDrawablesRelative(null, null, img, null);
            showLetterButton.setText("考试模式");
        }
        else
        {
            if (DataSave.listening_exercise_state == 1)
            {
                Drawable img = ContextCompat.getDrawable(activity, R.drawable.ic_state_exer);
                if (img != null)
                {
                    img.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                }
                showLetterButton.setCompoundDrawablesRelative(null, null, img, null);
                showLetterButton.setText("练习模式");
            }
            else
            {
                Drawable img = ContextCompat.getDrawable(activity, R.drawable.ic_state_check);
                if (img != null)
                {
                    img.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                }
                showLetterButton.setCompoundDrawablesRelative(null, null, img, null);
                showLetterButton.setText("检查模式");
            }
            progressBar.setVisibility(View.VISIBLE);
            llSeekBar.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(new PlayClickListener());
            progressBar.setOnSeekBarChangeListener(new ProgressSeekListener());

            tvChecker.setText("查看原文，再点收起");
            String text = currentData.questioncn;
            text = AppUtils.concat(text, "\r\n", text);
            textView.setText(text);
            textView.setVisibility(View.GONE);
            vvParsingLine.setVisibility(View.GONE);
            tvChecker.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Flips the visibility of the original text and its divider together, then
                    // re-renders so the questions' extra lines follow.
                    int vis = textView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
                    textView.setVisibility(vis);
                    vvParsingLine.setVisibility(vis);
                    renderQuestions();
                }
            });
        }

        // These fields are set before rendering because renderQuestions reads blanks, items and
        // optionClickListener.
        submitted = currentData.submited;
        optionClickListener = new LetterPoolClickListener();
        blanks = new ArrayList<>();//要提交的答案
        items = currentData.items;//该子题项
        currentBlank = null;//最近选中的文本框
        renderQuestions(); // 题目呈现
        String showInfoText = currentData.instruction;
        String funcInfoTxt;
        // A non-null firstBlankView means the exercise has at least one input blank. Only then are
        // clear and delete shown and the fill-in hint added.
        if (firstBlankView != null)
        {
            btClear.setVisibility(View.VISIBLE);
            btDel.setVisibility(View.VISIBLE);
            funcInfoTxt = "请点击空格，再填空。";
            showInfoText = showInfoText + "\r\n" + funcInfoTxt;
            if (currentData.itemcount > 1)
            {
                showInfoText = showInfoText + "本题共";
                showInfoText = showInfoText + currentData.itemcount + "小题。";
            }
            // A single input blank is selected at once below state 10, so its letter pool appears
            // without a tap. The call still goes through the lock checks of
            // LetterPoolClickListener.
            if (blankCount == 1 && DataSave.listening_exercise_state < 10)
            {
                optionClickListener.onClick(firstBlankView);
            }
        }
        else
        {
            btClear.setVisibility(View.GONE);
            btDel.setVisibility(View.GONE);
            if (currentData.itemcount > 1)
            {
                showInfoText = showInfoText + "\r\n本题共";
                showInfoText = showInfoText + currentData.itemcount + "小题。";
            }
        }
        btTips.setVisibility(View.GONE);
        // States 10 and above turn the tips button into a return to the finish screen. State 1
        // with input blanks turns it into a hint that toasts the selected blank's answer.
        // Otherwise it stays hidden.
        if (DataSave.listening_exercise_state >= 10)
        {
            btTips.setText("返回");
            btTips.setBackgroundResource(R.drawable.selector_button_app);
            btTips.setVisibility(View.VISIBLE);
            btTips.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    activity.navController.navigate(R.id.id_listeningfinish);
                }
            });
        }
        else
        {
            if (DataSave.listening_exercise_state == 1 && firstBlankView != null) // 练习模式
            {
                btTips.setText("提示");
                btTips.setTextColor(Color.WHITE);
                btTips.setBackgroundResource(R.drawable.gradual_yellow);
                btTips.setVisibility(View.VISIBLE);
                btTips.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (currentBlank == null) return;
                        Toast.makeText(activity, currentBlank.answer, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        tvIllustration.setText(showInfoText);
        String audioFile = currentData.media;
        String start_time = currentData.timestart;
        String end_time = currentData.timeend;
        // With no media the icon gets no tag, so the click below loads nothing.
        if (audioFile != null) ImAudio.setTag(audioDir + audioFile);
        AudioClickListener click = new AudioClickListener(start_time, end_time);
        ImAudio.setOnClickListener(click);
        // Calling the listener directly starts the main segment as soon as the screen opens.
        click.onClick(ImAudio);
    }
}
