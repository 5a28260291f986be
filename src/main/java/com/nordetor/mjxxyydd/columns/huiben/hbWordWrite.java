/*
 * A spelling exercise screen for one picture-book word: it shows one "_ " slot per letter of the
 * word, with its meaning and phonetic text, under a shuffled keyboard built from the word's own
 * letters plus extra lowercase letters. Letter touches fill the first open slot, delete reopens
 * the slot before it, and clear restores the blank template; each of these sets answered to false
 * so that gradeAnswer will score again. Every letter, delete and peek adds to hintCount, which
 * gradeAnswer uses to scale the score before resetting it. The word position and word list live in
 * DataSave, and both navigation buttons grade first, then change the position and navigate.
 */
package com.nordetor.mjxxyydd.columns.huiben;

import app.common.util.text.AppUtils;
import app.base.core.tools.media.AudioConverter;
import app.media.HostFragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.DataSave;
import com.nordetor.mjxxyydd.userdata.HBWord;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class hbWordWrite extends HostFragment {
    /**
     * Holds the same list object as DataSave.hb_wordlist at construction time, so later changes to
     * that list show up here.
     */
    public final ArrayList<HBWord> wordList;
    public HBWord currentWord;
    public ImageView audioIcon;
    public MediaPlayer mediaPlayer;           //!< 语音播放器对象
    public Button prevButton, nextButton;
    public TextView wordView;
    public LinearLayout shieldLayout, scoreLayout;
    public TextView scoreText, commentText, spyView;
    public ImageView shield1, shield2, shield3, shield4, shield5;
    /**
     * Counts letter taps, deletes and peeks since the last clear or grade; gradeAnswer divides by
     * it when it is above zero.
     */
    public int hintCount;
    /**
     * One "_ " pair per letter, so letter i of any answer sits at index i*2, with a space at
     * i*2+1.
     */
    public String blankTemplate;
    /**
     * Blocks repeat grading. It starts true, so leaving a word that was never touched skips
     * scoring.
     */
    public boolean answered;

    /**
     * Restores the peek label three seconds after each peek.
     */
    public SpyTimer spyTimer;

    public hbWordWrite()
    {
        wordList = DataSave.hb_wordlist;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mediaPlayer != null){
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(spyTimer != null) spyTimer.cancel();
    }
    public @Override View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        currentPath = "HBWordWrite";
        return inflater.inflate(R.layout.fragment_hbwordwrite, container, false);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(DataSave.hb_select_bookname, "绘本单词"); //!< 设置标题栏

        // Resets an out-of-range stored position to the first word so that wordList.get below
        // cannot fail.
        if(DataSave.hb_select_wordposition >= wordList.size() || DataSave.hb_select_wordposition < 0)
            DataSave.hb_select_wordposition = 0;

        //! [1] 设置语音播放器的属性
        mediaPlayer = new MediaPlayer();
        // 媒体准备完成事件
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Image level 0 shows the playing state; level 1, set on completion, shows the
                // icon as ready again.
                audioIcon.setImageLevel(0);
            }
        });
        // 媒体播放完成事件
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer){
                // Skips the icon update once the inherited stopped flag is set.
                if(stopped) return;

                audioIcon.setImageLevel(1);
            }
        });
        //! [1] end

        TextView lbTitle = rootView.findViewById(R.id.tvTitle);
        wordView = rootView.findViewById(R.id.tvWorden);
        TextView wordCn = rootView.findViewById(R.id.tvWordcn);
        TextView wordKk = rootView.findViewById(R.id.tvPhonetic);
        audioIcon = rootView.findViewById(R.id.ivAudio0);

        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);

        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        shield1 = rootView.findViewById(R.id.ivShield1);
        shield2 = rootView.findViewById(R.id.ivShield2);
        shield3 = rootView.findViewById(R.id.ivShield3);
        shield4 = rootView.findViewById(R.id.ivShield4);
        shield5 = rootView.findViewById(R.id.ivShield5);
        LinearLayout lettersLayout = rootView.findViewById(R.id.llLetters);
        hintCount = 0;
        answered = true;

        currentWord = wordList.get(DataSave.hb_select_wordposition);

        //! [1] 点击导航栏事件处理
        // 返回ページタッチイベント処理
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // Leaves the screen without grading the current answer.
                activity.navController.navigate(R.id.id_huibenwordread);
            }
        });
        //! [1] end

        //! [2] 设置页面标题栏
        int nCount = wordList.size();
        // Shows the position as 1-based, e.g. index 2 of 10 words reads 3/10.
        lbTitle.setText(String.format(Locale.CHINESE, "单词拼写（第%d/%d个）", DataSave.hb_select_wordposition + 1, nCount));
        //! [2] end

        //! [3] 按钮响应事件定义
        if(DataSave.hb_select_wordposition == 0)
            prevButton.setVisibility(View.INVISIBLE);
        else prevButton.setVisibility(View.VISIBLE);

        // NavClickListener and ActionTouchListener choose their action by button text, so these
        // labels must match the strings in their switch statements.
        if(DataSave.hb_select_wordposition == nCount - 1)
            nextButton.setText("结束");
        else nextButton.setText("下一个");

        NavClickListener navClickListener = new NavClickListener();
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);
        //! [3] end

        //! [4] 设置随机字母
        //! [5] 设置单词模式

        blankTemplate = "";
        // An empty word leaves blankTemplate empty and builds no keyboard.
        int nLen = currentWord.worden.length();
        if (nLen > 0) {
            StringBuilder blankBuilder = new StringBuilder();
            ArrayList<String> randomKeys = new ArrayList<>();
            for (int i = 0; i < nLen; i++) {
                blankBuilder.append("_ ");

                //! 收集不重复的字母
                String ch = currentWord.worden.substring(i, i + 1);
                // Keeps each distinct character of the word once, as typed, so the keyboard never
                // shows a letter twice.
                if (!randomKeys.contains(ch)) {
                    randomKeys.add(ch);
                }
            }
            blankTemplate = blankBuilder.toString();
            // Example: "apple" gives a, p, l, e, so 4 keys; with m_AddLetter 4, nTotal is 8, and 8
            // < 22 sends it down the random branch, which adds 4 new letters.
            int nTotal = randomKeys.size() + MainApp.bookInfo.m_AddLetter;
            if (nTotal < 26 - MainApp.bookInfo.m_AddLetter) {
                //! 添加其他随机字母
                while (randomKeys.size() < nTotal) {
                    // Math.random() is below 1, so the char is always in 'a'..'z'; letters already
                    // present are skipped, so the loop runs until nTotal distinct keys exist.
                    String letter = String.valueOf((char) (97 + Math.random() * 26));
                    if (!randomKeys.contains(letter))
                        randomKeys.add(letter);
                }
            } else {
                //! 把全部26个字母键全部收集起来
                for (int i = 0; i < 26; i++) {
                    // When the wanted count nears the alphabet size, every missing lowercase
                    // letter is added instead of picking at random.
                    String letter = String.valueOf((char) (97 + i));
                    if (!randomKeys.contains(letter))
                        randomKeys.add(letter);
                }
            }
            // Shuffles the keys so the word's letters are not in spelling order.
            Collections.shuffle(randomKeys);

            //! 创建随机字母键盘，按屏幕宽度计算行数和每行按键数
            int nKeyWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp44); //!< 页面默认为44dp大小
            int nKeyTotalWidth = nKeyWidth + getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;  //!< 加上按键左右两侧的外间隔
            //! 在当前页面上计算最多可以容纳的字母键个数，为避免向上取整造成界面重叠，总屏幕宽度扣除掉左右两边的外间隔各12dp
            int nPerRowKeys = (MainApp.screenWidth - getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2) / nKeyTotalWidth;
            // Rows needed at full width, e.g. 14 keys with 8 per row gives 2 rows.
            int nKeyRows = (int)Math.ceil((double)randomKeys.size() / (double)nPerRowKeys);
            // Spreads the keys evenly over those rows: 14 keys in 2 rows gives 7 per row rather
            // than 8 and 6.
            int nEachRowKeys = (int)Math.ceil((double)randomKeys.size() / (double)nKeyRows); //!< 计算每一行最多可以容纳的按键个数

            LinearLayout layout = null;
            LetterTouchListener touchListener = new LetterTouchListener();
            for (int i = 0; i < randomKeys.size(); i++)
            {
                // Starts a new row every nEachRowKeys keys; at i = 0 this creates the first row,
                // so layout is never null when the key is added.
                if (i % nEachRowKeys == 0) {
                    layout = new LinearLayout(activity);
                    LinearLayout.LayoutParams layoutParams = AppUtils.createLayoutParams(layout,
                            0, 17,
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER;
                    layout.setLayoutParams(layoutParams);
                    lettersLayout.addView(layout);
                }

                TextView textView = new TextView(activity);
                textView.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams tvParam = new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44), getResources().getDimensionPixelSize(R.dimen.App_size_dp44)
                );
                tvParam.gravity = Gravity.CENTER;
                tvParam.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                textView.setLayoutParams(tvParam);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                textView.setText(randomKeys.get(i));
                textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                textView.setBackgroundResource(R.drawable.gradual_blue);
                textView.setOnTouchListener(touchListener);

                layout.addView(textView);
            }
        }

        //! [4] end

        //! [5] 显示单词
        wordView.setText(blankTemplate);
        //! [5] end

        //! [6] 显示单词释义及音标
        wordCn.setText(Html.fromHtml(currentWord.wordzh.replace("|", "<br>")));
        // Meaning lines are split by "|" in the data; the line above turns each one into an HTML
        // line break.
        wordKk.setText(currentWord.phonetic);
        //! [6] end

        //! [7] 发音按钮设置
        if(!TextUtils.isEmpty(currentWord.audio)) {
            // Only words with an audio name get a clickable speaker; otherwise the icon is
            // disabled at level 0.
            audioIcon.setImageLevel(1);
            audioIcon.setEnabled(true);
            AudioClickListener audioClickListener = new AudioClickListener();
            audioIcon.setOnClickListener(audioClickListener);
        } else {
            audioIcon.setImageLevel(0);
            audioIcon.setEnabled(false);
        }
        //! [7] end

        //! [8] 评分档次
        shieldLayout.setVisibility(View.INVISIBLE); //!< 隐藏等级状态
        scoreLayout.setVisibility(View.INVISIBLE);  //!< 隐藏评分和评语
        //! [8] end

        //! [10] 创建功能按键
        ActionTouchListener actTouchListener = new ActionTouchListener();
        // Labels are set here in code because ActionTouchListener dispatches on exactly these
        // strings.
        Button btClear = rootView.findViewById(R.id.btClear);
        btClear.setText("清空");
        Button btDel = rootView.findViewById(R.id.btDel);
        btDel.setText("删除");
        Button btOK = rootView.findViewById(R.id.btOK);
        btOK.setText("确定");

        btClear.setOnTouchListener(actTouchListener);
        btDel.setOnTouchListener(actTouchListener);
        btOK.setOnTouchListener(actTouchListener);

        //! [10] end
        spyView = rootView.findViewById(R.id.tvSpy);
        spyView.setOnClickListener(new SpyClickListener());
        // The tick interval equals the duration, so only onFinish matters.
        spyTimer = new SpyTimer(3000, 3000);
    }
    /**
     * Scores the current answer against the word with a case-insensitive comparison, letter by
     * letter. It reads each typed letter from index i*2 of the shown text, so the text must still
     * follow the blankTemplate layout; open slots hold '_' and count as wrong.
     */
    public static void gradeAnswer(hbWordWrite write){
        // Returns at once if nothing has changed since the last grade.
        if(write.answered) return;
        write.answered = true;

        String knownWord = write.currentWord.worden;
        String inputWord = write.wordView.getText().toString();

        //! [1] 计算得分
        StringBuilder sbComplete = new StringBuilder();
        SpannableString spannableString = new SpannableString(inputWord);
        int nTotal = 0, nCorrect = 0;
        for(int i = 0; i < knownWord.length(); i++){
            nTotal++;
            String ch1 = knownWord.substring(i, i + 1);
            String ch2 = inputWord.substring(i * 2, i * 2 + 1);
            sbComplete.append(ch2);

            ForegroundColorSpan colorSpan;
            // Each slot pair, letter plus space, is colored green if correct and red if not.
            if(ch1.toLowerCase().equals(ch2.toLowerCase())){
                nCorrect++;
                colorSpan = new ForegroundColorSpan(Color.GREEN);
            } else {
                colorSpan = new ForegroundColorSpan(Color.RED);
            }
            spannableString.setSpan(colorSpan, i * 2, i * 2 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        //! 显示标记对错后的单词
        write.wordView.setText(spannableString);

        // Base accuracy is a fraction, e.g. 2 of 3 letters right gives about 0.667.
        double accuracy = nTotal > 0 ? (double)nCorrect / (double)nTotal : 0;
        //! 按单词长度与操作次数之比折算得分
        if(write.hintCount > 0) {
            // Scales by word length over operations: "cat" typed in 3 taps gives 1.0*100*3/3 =
            // 100, while one delete and one retype make hintCount 5, giving 100*3/5 = 60. With
            // hintCount 0 the value stays a fraction between 0 and 1.
            accuracy = accuracy * 100 * ((double)write.currentWord.worden.length()) / ((double)write.hintCount);
        }

        // The rounded value sets how many of the five shields are drawn filled; the unrounded
        // accuracy is shown with one decimal.
        int nStart = AudioConverter.roundScore(accuracy);
        String comment = AudioConverter.getComment(accuracy);
        DecimalFormat df = new DecimalFormat("0.0");
        String scoreStr = df.format(accuracy);
        scoreStr = String.format(Locale.CHINESE, "得分：%s", scoreStr);
        write.scoreText.setText(scoreStr);
        write.commentText.setText(comment);

        if(nStart >= 1) write.shield1.setImageResource(R.drawable.ic_shield_full_d);
        else write.shield1.setImageResource(R.drawable.ic_shield_full_u);

        if(nStart >= 2) write.shield2.setImageResource(R.drawable.ic_shield_full_d);
        else write.shield2.setImageResource(R.drawable.ic_shield_full_u);

        if(nStart >= 3) write.shield3.setImageResource(R.drawable.ic_shield_full_d);
        else write.shield3.setImageResource(R.drawable.ic_shield_full_u);

        if(nStart >= 4) write.shield4.setImageResource(R.drawable.ic_shield_full_d);
        else write.shield4.setImageResource(R.drawable.ic_shield_full_u);

        if(nStart >= 5) write.shield5.setImageResource(R.drawable.ic_shield_full_d);
        else write.shield5.setImageResource(R.drawable.ic_shield_full_u);

        write.scoreLayout.setVisibility(View.VISIBLE);
        write.shieldLayout.setVisibility(View.VISIBLE);

        // Resets the count so the next attempt on this word starts fresh.
        write.hintCount = 0;
        //! [1] end
    }
    /**
     * Post-increment, so it returns the count before this operation; callers use only the side
     * effect.
     */
    public static int useHint(hbWordWrite write){ return write.hintCount++;}
    /**
     * Handles the clear, delete and confirm buttons; press and release swap the yellow
     * backgrounds, and the action runs only on ACTION_UP.
     */
    public class ActionTouchListener implements View.OnTouchListener{
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() ==MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (motionEvent.getAction() ==MotionEvent.ACTION_UP || motionEvent.getAction() ==MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                // A cancelled gesture only restores the background and does no action.
                if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) return true;
                Button b = (Button)view;
                String action = b.getText().toString();
                switch (action) {
                    case "清空":
                        activity.playClickSound();
                        // Any edit makes the answer gradable again; clear also resets the
                        // operation count.
                        answered = false;
                        hintCount = 0;
                        wordView.setText(blankTemplate);
                        break;

                    case "删除": {
                        activity.playClickSound();
                        answered = false;
                        useHint(hbWordWrite.this);

                        String wordText = wordView.getText().toString();
                        // Slots are two characters wide, so the first "_ " is at an even index and
                        // nPos is never 1.
                        int nPos = wordText.indexOf("_ ");
                        // With open slots after filled ones, the pair just before the first blank
                        // becomes blank: "c a _ " turns into "c _ _ ".
                        if(nPos >= 2) {
                            wordText = wordText.substring(0, nPos - 2) + "_ " + wordText.substring(nPos);
                        } else {
                            // With no open slot (nPos -1) the last pair is blanked; when every
                            // slot is already open (nPos 0) the text stays the same.
                            wordText = wordText.substring(0, wordText.length() - 2) + "_ ";
                        }
                        wordView.setText(wordText);
                    }
                        break;

                    case "确定":
                        activity.playClickSound();
                        gradeAnswer(hbWordWrite.this);
                        break;
                }
            }

            return true;
        }
    }
    /**
     * Handles letter keys: press and release swap the blue backgrounds, and on ACTION_UP the key's
     * letter goes into the first open slot.
     */
    public class LetterTouchListener implements View.OnTouchListener{
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() ==MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (motionEvent.getAction() ==MotionEvent.ACTION_UP || motionEvent.getAction() ==MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_blue);
                if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) return true;
                String wordText = wordView.getText().toString();
                // indexOf returns -1 once every slot is filled, and then the tap counts as wrong
                // and is not used.
                int nPos = wordText.indexOf("_ ");
                if(nPos > -1) {
                    answered = false;
                    activity.playClickSound();
                    TextView tTextView = (TextView)view;
                    String ch = tTextView.getText().toString();
                    useHint(hbWordWrite.this);
                    // Replaces only the underscore and keeps the trailing space, so letter i stays
                    // at index i*2.
                    wordText = wordText.substring(0, nPos) + ch + wordText.substring(nPos + 1);
                    wordView.setText(wordText);
                } else {
                    activity.onAnswerWrong();
                }
            }

            return true;
        }
    }
    /**
     * Both buttons grade the current word (where allowed) only when moving forward. Moving back
     * skips grading and re-enters through the word main screen.
     */
    public class NavClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view){
            if(view == prevButton){
                activity.playClickSound();
                // Never goes below the first word.
                if (DataSave.hb_select_wordposition > 0)
                    DataSave.hb_select_wordposition--;
                activity.navController.navigate(R.id.id_huibenwordmain);

            } else if(view == nextButton) {
                activity.playClickSound();
                String nextText = nextButton.getText().toString();
                // "结束" is shown only on the last word; it grades and opens the word list instead
                // of stepping past the end.
                switch (nextText) {
                    case "结束":
                        gradeAnswer(hbWordWrite.this);
                        activity.navController.navigate(R.id.id_huibenwordlist);
                        break;

                    case "下一个":
                        gradeAnswer(hbWordWrite.this);
                        DataSave.hb_select_wordposition++;
                        activity.navController.navigate(R.id.id_huibenwordmain);
                        break;
                }
            }
        }
    }

    /**
     * Plays the word audio on demand and ignores taps while it is already playing or after the
     * player is released.
     */
    public class AudioClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view){
            // reset returns the player to its idle state so a new data source can be set after an
            // earlier play.
            if(mediaPlayer == null || mediaPlayer.isPlaying()) return;

            mediaPlayer.reset();
            try {
                // The cache file name is the book id, an underscore and the word's audio name.
                String audioPath = MainApp.videoCachePath + MainApp.bookInfo.m_BookID + "_" + currentWord.audio;
                File audioFile = new File(audioPath);
                //! 优先使用本地缓存播放，只有存在媒体文件且文件大小大于0才使用本地文件
                if (!audioFile.exists() || audioFile.length() <= 0) {
                    // A missing or empty cached file falls back to the remote audio URL through
                    // the app's proxy server, passing the file name as an extra query parameter.
                    audioPath = MainApp.getProxyServer().getProxyUrl(currentWord.audiourl + "&filename=" + currentWord.audio);
                }
                mediaPlayer.setDataSource(audioPath);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            mediaPlayer.start();
        }
    }

    /**
     * A peek shows the full word for three seconds and counts as one operation.
     */
    public class SpyClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view){
            // Taps made while the word is showing do nothing, because the label no longer matches,
            // so each peek counts once.
            if(spyView.getText().equals("点此偷看")) {
                //! 偷看同样计入操作次数
                useHint(hbWordWrite.this);
                spyView.setText(currentWord.worden);
                spyTimer.cancel();
                spyTimer.start();
            }
        }
    }
    /**
     * One-shot countdown used only for its finish callback; onTick does nothing.
     */
    public class SpyTimer extends CountDownTimer {

        public SpyTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Skips the label reset if the fragment has stopped or is detached, which avoids
            // touching a view that is gone.
            if(stopped) return;
            if(getActivity() != null && spyView != null) {
                spyView.setText("点此偷看");
            }
        }
    }
}
