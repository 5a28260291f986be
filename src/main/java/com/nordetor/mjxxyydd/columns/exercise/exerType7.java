/*
 * Runs one fill-in-the-blank exercise screen for the current unit held by MainApp. onViewCreated
 * takes the exercise at the unit's StudyingIndex and lays out the question as wrapped rows of word
 * labels around an answer box. It builds a shuffled letter keypad from the answer's letters plus
 * distractors, restores any earlier attempt, and plays the exercise audio. Letter keys append to
 * the answer box, and the clear, delete and confirm keys edit it or grade it. checkAnswer scores
 * against the slash-separated answers, stores the result on the exercise and reports it for units
 * with a positive id. Navigation listeners change StudyingIndex on the unit object and then route
 * by the target exercise's qtype.
 */
package com.nordetor.mjxxyydd.columns.exercise;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.ExerData;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.media.HostFragment;
import app.media.HttpRequestTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

import app.common.util.text.AppUtils;

public class exerType7 extends HostFragment {
    /**
     * Read once from MainApp.bookInfo when the fragment is constructed. StudyingIndex and the
     * exercise list are read and written on this object, so index changes made here remain on it
     * after navigating away.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.bookInfo.m_CurrentUnit; // 当前
    /**
     * Null only when StudyingIndex is at or past the list size. In that case onViewCreated
     * navigates away before wiring any view.
     */
    public ExerData currentExer;
    public ImageView resultIcon;
    public Button prevButton;
    public Button nextButton;
    public MediaPlayer mediaPlayer;
    public ImageView audioIcon;
    public TextView tipsText;
    /**
     * Created near the end of onViewCreated, which is why checkAnswer and onDestroyView null-check
     * it.
     */
    public HintTimer hintTimer;
    /**
     * A new box is created for each word containing three underscores, so with several blanks only
     * the last one stays referenced and receives keypad input. Stays null when the question has no
     * blank.
     */
    public TextView answerView;
    /**
     * Raw length of the longest slash-separated answer. Letter keys stop appending once the box
     * holds answerMaxLength + 2 characters.
     */
    public int answerMaxLength;
    /**
     * Returned by addExercise. onDataReceived drops code-132 replies whose id differs, so only the
     * latest request produces a toast.
     */
    public String requestId;

    /**
     * Routes by the qtype of the exercise at index, not by the current screen. Types 11 and 13
     * share one destination, and any other unlisted type (for example 10 or 12) does nothing.
     * onViewCreated reads StudyingIndex from the unit, so callers update it before navigating. An
     * index outside the list makes get throw.
     */
    public static void navigateToExercise(exerType7 fragment, int index){
        switch(fragment.unitInfo.m_exerlist.get(index).qtype){
            case 1: fragment.activity.navController.navigate(R.id.id_exertype1);break;
            case 2: fragment.activity.navController.navigate(R.id.id_exertype2);break;
            case 3: fragment.activity.navController.navigate(R.id.id_exertype3);break;
            case 4: fragment.activity.navController.navigate(R.id.id_exertype4);break;
            case 5: fragment.activity.navController.navigate(R.id.id_exertype5);break;
            case 6: fragment.activity.navController.navigate(R.id.id_exertype6);break;
            case 7: fragment.activity.navController.navigate(R.id.id_exertype7);break;
            case 8: fragment.activity.navController.navigate(R.id.id_exertype8);break;
            case 9: fragment.activity.navController.navigate(R.id.id_exertype9);break;
            case 11:
            case 13:
                fragment.activity.navController.navigate(R.id.id_exertype11);break;
            case 14: fragment.activity.navController.navigate(R.id.id_exertype14);break;
            case 15: fragment.activity.navController.navigate(R.id.id_exertype15);break;
            case 16: fragment.activity.navController.navigate(R.id.id_exertype16);break;
            default:break;
        }
    }

    /**
     * Score is -1 when the exercise has no answer. Otherwise it is 5 on an exact, case-sensitive
     * match with any trimmed alternative and 0 otherwise. For answers "color/colour" and typed "
     * colour ", the trimmed input equals the second part and scores 5. Sound plays only when
     * playsound is true; the next button passes false, so moving on grades silently.
     */
    public static void checkAnswer(exerType7 fragment, boolean playsound){
        int score = -1;
        String answer =  fragment.answerView.getText().toString().trim();
        String answers = fragment.currentExer.answer; // 答案，可能有多个，用/隔开
        if(answers != null) {
            score = 0;
            // Alternatives are trimmed before comparison, so spaces around the slashes do not
            // affect the match.
            String[] slist = answers.split("/");
            for (String s : slist) {
                if (answer.equals(s.trim())) {
                    score = 5;
                    break;
                }
            }

            if(score > 0){
                if(playsound)
                    fragment.activity.onAnswerRight(); // 能点击确定按钮才播放声音
                fragment.answerView.setTextColor(fragment.getResources().getColor(R.color.colorRight));
            }
            else{
                if(playsound)
                    fragment.activity.onAnswerWrong();
                fragment.answerView.setTextColor(fragment.getResources().getColor(R.color.colorWrong));
            }

            // The trimmed input is what gets stored, which is why onViewCreated can later compare
            // the saved answer without trimming it.
            fragment.currentExer.score5 = score;
            fragment.currentExer.useranswer = answer;

            // The hint timer is cancelled first so that a pending onFinish cannot replace this
            // correct-answer text with the prompt a few seconds later.
            String res = String.format(Locale.CHINESE,"正确答案：%s", answers.trim());
            if(fragment.hintTimer != null) fragment.hintTimer.cancel();
            fragment.tipsText.setText(res);
        }

        // Level 1 for a score of 3 or more, 0 for lower scores, 2 when there was no answer to
        // grade. onViewCreated uses the same mapping when it restores an attempt.
        if(score >= 0){
            if(score >= 3)
                fragment.resultIcon.setImageLevel(1);
            else fragment.resultIcon.setImageLevel(0);
        }
        else fragment.resultIcon.setImageLevel(2);

        // Only units with a positive id report results and set dataupdated. The wrong-answer book
        // unit (-400) and other non-positive units keep the score on the exercise only.
        if(fragment.unitInfo._id > 0){
            fragment.unitInfo.dataupdated = true;
            String stateNo   = String.valueOf(fragment.currentExer.index);
            String exerciseID = String.valueOf(fragment.currentExer._id);
            String score5 = String.valueOf(fragment.currentExer.score5);
            HttpRequestTask task = new HttpRequestTask(fragment.activity);
            // submitExercise receives request code 130, the exercise's index and id, the score and
            // the user's answer, all as strings.
            task.submitExercise(String.valueOf(130),stateNo,exerciseID,score5,"0",fragment.currentExer.useranswer);
        }

        // Set even when the score stayed -1 because the exercise had no answer.
        fragment.currentExer.submited = true;
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,  ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Sets the host's currentPath before inflating the layout.
        currentPath = "ExerType7";
        return inflater.inflate(R.layout.fragment_exertype7, container, false);
    }

    /**
     * Handles only code 132, the code addExercise is sent with below. A reply body of exactly "OK"
     * counts as success, and anything else shows the retry message. The toast's verb is removal
     * for the wrong-answer book unit (-400) and adding for any other unit.
     */
    @Override
    public void onDataReceived(int responsecode, String requestid, JSONArray jArray,
                String jsonString, byte[] jsonBytes) {
        // 页面回调
        if(responsecode == 132) {
            if (!requestid.equals(requestId)) {
                return;
            }

            String title;
            if(unitInfo._id == -400) title = "移出";
            else title = "添加";
            String text;
            if(jsonString.equals("OK")) text = AppUtils.newBuilder(title) +"错题本成功。";
            else text = AppUtils.joinBuilder("未能正确",title) +"错题本，请稍后再试。";
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops the player if it is playing, then releases it and sets it to null, so
     * AudioClickListener's null check skips any later tap. The hint timer is cancelled so it does
     * not fire after the views are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if(hintTimer != null) hintTimer.cancel();
    }

    /**
     * Builds the screen in this order: titles, exercise lookup, fixed controls, question layout,
     * keypad, restored answer, audio and the wrong-book button. The question layout must run
     * before the restore step, because restoring writes into answerView.
     */
    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String tt;
        if(unitInfo._id == -400) tt = "错题本";
        else tt = "同步练习";

        activity.setTitles(tt, "填空题");

        // An index at or past the list size leaves currentExer null, and the screen then returns
        // to the wrong-answer book or the start screen.
        if(unitInfo.StudyingIndex < unitInfo.m_exerlist.size())
            currentExer =  unitInfo.m_exerlist.get(unitInfo.StudyingIndex);
        else currentExer = null;

        if(currentExer == null) {
            if (unitInfo._id == -400) {
                activity.navController.navigate(R.id.id_exerbook);
            } else activity.navController.navigate(R.id.id_exerstart);
            return;
        }

        TextView title = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);

        Button btnGoBack = rootView.findViewById(R.id.btGoback);
        resultIcon = rootView.findViewById(R.id.ivIfdo);

        LinearLayout llQuestions = rootView.findViewById(R.id.llQuestions);
        audioIcon = rootView.findViewById(R.id.ivAudio);
        tipsText = rootView.findViewById(R.id.tvTips);

        LinearLayout llLetters = rootView.findViewById(R.id.llLetters);

        // Once m_Exerstate is non-zero, back leads to the finish screen. Otherwise it returns to
        // the book list or the start screen, depending on the unit.
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();
                if (unitInfo.m_Exerstate != 0){
                    activity.navController.navigate(R.id.id_exerfinish);
                }
                else  {
                    if(unitInfo._id == -400)
                        activity.navController.navigate(R.id.id_exerbook);
                    else activity.navController.navigate(R.id.id_exerstart);
                }
            }
        });

        rootView.findViewById(R.id.ivMenu).setOnClickListener(new ExerciseMenuListener());

        int exenumber = unitInfo.m_exerlist.size();
        // StudyingIndex is zero-based, so index 2 of 10 exercises shows "3/10".
        String str = String.format(Locale.CHINESE, "同步测验（单空格填空） %d/%d",unitInfo.StudyingIndex+1, exenumber);
        title.setText(str);
        prevButton.setText("上一题");
        // The previous button is hidden on the first exercise, and the next button reads "结束" on
        // the last one. NavClickListener chooses its action from this label text, so the two must
        // stay in sync.
        if(unitInfo.StudyingIndex  == 0) prevButton.setVisibility(View.INVISIBLE);
        else prevButton.setVisibility(View.VISIBLE);

        if(unitInfo.StudyingIndex  == exenumber -1) nextButton.setText("结束");
        else nextButton.setText("继续");

        Space sp = rootView.findViewById(R.id.spGoback);
        // The go-back button and its spacer appear only when m_Exerstate is non-zero, and then
        // they lead to the finish screen.
        if (unitInfo.m_Exerstate == 0){
            btnGoBack.setVisibility(View.GONE);
            sp.setVisibility(View.GONE);
        }
        else {
            btnGoBack.setVisibility(View.VISIBLE);
            sp.setVisibility(View.VISIBLE);
            btnGoBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            });
        }

        TextView ifo = rootView.findViewById(R.id.tvExerciseInfo);
        ifo.setText("    请在空格处填空。完成后点击确认按钮。");

        NavClickListener navListener = new NavClickListener();
        prevButton.setOnClickListener(navListener);
        nextButton.setOnClickListener(navListener);

        // ControlKeyListener tells these three keys apart by the labels set just below, not by
        // their ids.
        ControlKeyListener fixedButtonListener = new ControlKeyListener();
        Button Clear = rootView.findViewById(R.id.btClear);
        Button Delete  = rootView.findViewById(R.id.btDel);
        Button OK     = rootView.findViewById(R.id.btOK);
        Clear.setText("清空");
        OK.setText("确定");
        Delete.setText("删除");

        Clear.setOnTouchListener(fixedButtonListener);
        Delete.setOnTouchListener(fixedButtonListener);
        OK.setOnTouchListener(fixedButtonListener);

        // 制作可变按钮
        String answers = currentExer.answer;
        // With a null answer, nothing below this point runs: no question, no keypad and no
        // restored attempt are shown, and the result icon is left unset.
        if(answers != null) {
            // Ties keep the first alternative found. For "cat/horse", answerMaxLength becomes 5
            // and theLongAnswer becomes "horse", which then sizes the blank box.
            answerMaxLength = 0;
            String[] slist = answers.split("/");
            String theLongAnswer = "";
            for (String s : slist) {
                if (s.length() > answerMaxLength) {
                    answerMaxLength = s.length();
                    theLongAnswer = s;
                }
            }

            String question = currentExer.question;
            if (question != null && question.trim().length() > 0) {
                // The text before "##" is the sentence, and the text after it is an optional hint.
                // "I ___ a cat.##Use a verb" gives q "I ___ a cat." and the hint "Use a verb".
                int t = question.indexOf("##");

                String q = question.substring(0, t);
                String hint = question.substring(t + 2);

                if (hint.length() > 0) {
                    tipsText.setVisibility(View.VISIBLE);
                    tipsText.setText("点击提示");
                    // The hint text is kept in the tag, and HintClickListener reads it from there
                    // while the label shows the prompt.
                    tipsText.setTag(hint);
                    tipsText.setOnClickListener(new HintClickListener());
                } else tipsText.setVisibility(View.GONE);

                int linewidth = 0;
                LinearLayout ll = null;
                // Line budget is MainApp.screenWidth less 32dp on each side. With scale 2.0 that
                // removes (int)(128 + 0.5) = 128 px.
                int maxwidth = MainApp.screenWidth - (int) (MainApp.scale * 32.0f * 2 + 0.5f);

                // Wraps word by word. Each item's width, including its margins, is added to
                // linewidth; when there is no row yet or the sum exceeds maxwidth, a new
                // left-aligned row starts with linewidth reset to that item's width.
                String[] wlist = q.split(" "); // 拆分单词
                for (String w : wlist) {
                    String word = w.trim();
                    if (word.indexOf("___") >= 0) {
                        answerView = new TextView(activity);
                        answerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        answerView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        answerView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1));

                        answerView.setGravity(Gravity.CENTER);
                        answerView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        // The box width is the longest answer plus "XXXX", measured with the box's
                        // own 20sp paint, so the box is sized for the widest alternative rather
                        // than for what is typed.
                        int dw = (int)answerView.getPaint().measureText(theLongAnswer+"XXXX");
                        LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(dw, ViewGroup.LayoutParams.WRAP_CONTENT);
                        ly.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                        ly.gravity = Gravity.CENTER;
                        answerView.setLayoutParams(ly);
                        answerView.setBackgroundResource(R.drawable.layer_edit);

                        // dw adds both 4dp margins for the wrapping arithmetic only; the box's
                        // layout width stays the measured text width.
                        dw += getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2;
                        linewidth += dw;
                        if (ll == null || linewidth > maxwidth) {
                            ll = new LinearLayout(activity);

                            LinearLayout.LayoutParams lp = AppUtils.createLayoutParams(ll, 0, Gravity.LEFT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp.gravity = Gravity.LEFT;
                            ll.setLayoutParams(lp);
                            llQuestions.addView(ll);

                            linewidth = dw;
                        }
                        ll.addView(answerView);

                        // Punctuation at the end of the blank word, as in "___.", is shown as its
                        // own margin-free label just after the box. It can still wrap alone onto a
                        // new row. Only the last character is checked.
                        String symbal = word.substring(word.length()-1);
                        if(symbal.equals(".") || symbal.equals("?") || symbal.equals("!") || symbal.equals(",") ||
                           symbal.equals("。") || symbal.equals("？") || symbal.equals("！") || symbal.equals("，")){
                            TextView lastword = new TextView(activity);

                            lastword.setGravity(Gravity.CENTER);
                            lastword.setPadding(0, 0, 0, 0);
                            LinearLayout.LayoutParams lwly = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lastword.setLayoutParams(lwly);
                            lastword.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            lastword.setText(symbal);
                            lastword.setTextColor(getResources().getColor(R.color.colorAndroidText));
                            dw = lastword.getPaddingLeft() + lastword.getPaddingRight() + (int)lastword.getPaint().measureText(symbal);
                            linewidth += dw;
                            if (linewidth > maxwidth) {
                                ll = new LinearLayout(activity);

                                LinearLayout.LayoutParams lp = AppUtils.createLayoutParams(ll, 0, Gravity.LEFT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                lp.gravity = Gravity.LEFT;
                                ll.setLayoutParams(lp);
                                llQuestions.addView(ll);

                                linewidth = dw;
                            }
                            ll.addView(lastword);
                        }
                    } else {
                        // Plain words keep any punctuation attached and have 4dp margins on each
                        // side, which dw counts along with the text width.
                        TextView lastword = new TextView(activity);

                        lastword.setGravity(Gravity.CENTER);
                        lastword.setPadding(0, 0, 0, 0);
                        LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        ly.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                        lastword.setLayoutParams(ly);
                        lastword.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        lastword.setText(word);
                        lastword.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        int dw = lastword.getPaddingLeft() + lastword.getPaddingRight() + getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2 + (int) lastword.getPaint().measureText(word);

                        linewidth += dw;
                        if (ll == null || linewidth > maxwidth) {
                            ll = new LinearLayout(activity);

                            LinearLayout.LayoutParams lp = AppUtils.createLayoutParams(ll, 0, Gravity.LEFT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp.gravity = Gravity.LEFT;
                            ll.setLayoutParams(lp);
                            llQuestions.addView(ll);

                            linewidth = dw;
                        }
                        ll.addView(lastword);
                    }
                }
            }

            // Keys come from the answer's characters with the slashes removed, de-duplicated in
            // first-seen order. For "cat/cut" this gives c, a, t, u.
            String buttons = answers.trim().replaceAll("/","");
            int bsize = buttons.length();
            if(bsize > 0){
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < bsize; i++){
                    String l = buttons.substring(i,i+1);
                    if(!list.contains(l)) list.add(l);
                }

                // m_AddLetter random lowercase letters are added as distractors. With 4 unique
                // letters and m_AddLetter 6, bsize is 10, which is below 20, so distinct letters
                // are drawn until the list holds 10. When bsize reaches the limit instead, every
                // missing letter a to z is added.
                bsize = list.size() + MainApp.bookInfo.m_AddLetter;
                if(bsize < 26 -MainApp.bookInfo.m_AddLetter) {
                    while (list.size() < bsize) {
                        // 97 is 'a', so m covers 'a' through 'z'; duplicates are simply redrawn.
                        int m = (int) (Math.random() * 26 + 97);
                        String l = String.valueOf((char)m);
                        if(!list.contains(l)) list.add(l);
                    }
                }
                else{
                    for(int i = 0; i < 26; i++){
                        String l = String.valueOf((char)(i + 97));
                        if(!list.contains(l)) list.add(l);
                    }
                }

                Collections.shuffle(list); // 打乱

                // One key occupies 44dp plus a 1dp margin on each side.
                int unitsize = 2*getResources().getDimensionPixelSize(R.dimen.App_size_dp1) + getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
                // Despite the name, this is how many keys fit in one row across screenWidth less
                // 12dp on each side.
                int rows = (MainApp.screenWidth - 2*getResources().getDimensionPixelSize(R.dimen.App_size_dp12))/unitsize;
                int maxRows = (int)Math.ceil(((double)list.size())/rows);
                // Rows are balanced rather than filled. If 10 keys fit per row and there are 13
                // keys, maxRows is ceil(13/10) = 2 and rowunit is ceil(13/2) = 7, giving rows of 7
                // and 6.
                int rowunit = (int)Math.ceil(((double)list.size())/maxRows) ; // 每行单元数

                LetterTouchListener letterTouchListener = new LetterTouchListener(); // 网格里字母监听
                LinearLayout myRow = null;
                for (int i=0; i<list.size(); i++) {

                    // Index 0 always starts a row, so myRow is set before the first addView.
                    if(i%rowunit == 0){
                        myRow = new LinearLayout(activity);

                        LinearLayout.LayoutParams lp = AppUtils.createLayoutParams(myRow, 0, Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        lp.gravity = Gravity.CENTER;
                        myRow.setLayoutParams(lp);
                        llLetters.addView(myRow);
                    }

                    TextView letter = new TextView(activity);
                    int size = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
                    letter.setGravity(Gravity.CENTER);

                    LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(size, size);
                    lp0.gravity = Gravity.CENTER;
                    lp0.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    letter.setLayoutParams(lp0);
                    letter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    letter.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    letter.setText(list.get(i));
                    letter.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    letter.setBackgroundResource(R.drawable.gradual_blue);

                    // One listener instance serves every key and reads the letter from the touched
                    // view.
                    letter.setOnTouchListener(letterTouchListener);
                    myRow.addView(letter);
                }
            }

            // 填上次答案
            int score5 = currentExer.score5;

            if (score5 >= 0) {
                if (score5 >= 3)
                    resultIcon.setImageLevel(1);
                else resultIcon.setImageLevel(0);

                // The saved answer is compared untrimmed against the trimmed alternatives;
                // checkAnswer stored it already trimmed. The correct answers replace the hint
                // prompt in the tips label.
                if(answerView != null  && currentExer.useranswer != null){
                    answerView.setText(currentExer.useranswer);
                    boolean res = false;
                    for (String s : slist) {
                        if (currentExer.useranswer.equals(s.trim())) {
                            res = true;
                            break;
                        }
                    }

                    if(res) answerView.setTextColor(getResources().getColor(R.color.colorRight));
                    else answerView.setTextColor(getResources().getColor(R.color.colorWrong));

                    String myanswer = String.format(Locale.CHINESE,"正确答案：%s", answers.trim());
                    tipsText.setText(myanswer);
                }
            }
            else resultIcon.setImageLevel(2);
        }

        // 3000 ms with a single tick interval, so only onFinish does any work.
        hintTimer = new HintTimer(3000, 3000);

        String backsound = currentExer.media;
        AudioClickListener audioClickListener = new AudioClickListener();
        // The path is built from filesPath, "/book", the book id, "/audio/" and the exercise's
        // media name.
        String audiourl  = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"),MainApp.bookInfo.m_BookID, "/audio/",backsound);

        File musicfile = new File(audiourl);
        // Audio is set up only for an existing non-empty regular file. Otherwise the icon is
        // hidden and mediaPlayer stays null.
        if(musicfile.exists() && musicfile.isFile() && musicfile.length() > 0) { // 检查文件是否存在
            audioIcon.setVisibility(View.VISIBLE);

            audioIcon.setTag(audiourl);
            // Level 1 while the clip loads; the prepared callback switches it to 0.
            audioIcon.setImageLevel(1);
            audioIcon.setOnClickListener(audioClickListener);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    audioIcon.setImageLevel(0);
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Ignored once the fragment is stopped. Otherwise the icon is passed to the
                    // host's markCachedImage.
                    if (stopped) return;
                    if(audioIcon != null){
                        markCachedImage(audioIcon);
                    }
                }
            });

            // Plays the clip once right away, through the same listener a tap uses.
            audioClickListener.onClick(audioIcon);
        } else{
            audioIcon.setImageLevel(0);
            audioIcon.setVisibility(View.GONE);
        }

        Button addexercise = rootView.findViewById(R.id.btAddexercise);

        // Copied to a local so the click listener sends this exercise's id.
        int exerID = currentExer._id;
        if(unitInfo._id == -400){
            addexercise.setText("移出错题本");
            Drawable ico = getResources().getDrawable(R.drawable.ic_remove_word);
            ico.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addexercise.setCompoundDrawables(null, ico, null, null);
        }
        else{
            addexercise.setText("加入错题本");
            Drawable ico = getResources().getDrawable(R.drawable.ic_add_word);
            ico.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addexercise.setCompoundDrawables(null, ico, null, null);
        }
        addexercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view4) {
                // Nothing is sent for a non-positive id. Otherwise the wrong-answer book is
                // flagged for refresh, and the request goes out with code 132 and the unit id; its
                // reply is matched through requestId.
                if (exerID > 0) {
                    MainApp.bookInfo.m_exerbookrefresh = true;   // 错题刷新

                    HttpRequestTask task = new HttpRequestTask(activity);
                    requestId = task.addExercise(String.valueOf(132), String.valueOf(exerID), String.valueOf(unitInfo._id));
                }
            }
        });
    }

    /**
     * Menu item ids are the list index plus 1, and each item's order equals its index, labelled
     * with the exercise title. Choosing item id 3 sets StudyingIndex to 2 and opens that
     * exercise's screen type.
     */
    public class ExerciseMenuListener implements View.OnClickListener {
       @Override
        public void onClick(View view) {
           if(unitInfo.m_exerlist == null) return;

            activity.playClickSound();
            PopupMenu popup = new PopupMenu(activity, view);
            Menu popMenu = popup.getMenu();

            int count = unitInfo.m_exerlist.size(); // 练习数量
            for(int i = 0; i < count; i++){
                ExerData info = unitInfo.m_exerlist.get(i);
                popMenu.add(Menu.NONE, i + 1, i, info.title);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    int item_id = item.getItemId();
                    unitInfo.StudyingIndex = item_id -1;
                    navigateToExercise(exerType7.this, item_id -1);
                    return true;
                }
            });
            popup.show();
        }
    }

    /**
     * Previous moves back without grading and stays at 0 on the first exercise. Next first grades
     * silently, then either increments StudyingIndex before navigating or opens the finish screen,
     * chosen by the button label set in onViewCreated.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == prevButton) {
                activity.playClickSound();
                if(unitInfo.StudyingIndex > 0) unitInfo.StudyingIndex--;
                navigateToExercise(exerType7.this, unitInfo.StudyingIndex);
            } else if (view == nextButton) {
                checkAnswer(exerType7.this, false);

                if (nextButton.getText().equals("继续")) {
                    navigateToExercise(exerType7.this, ++unitInfo.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            }
        }
    }

    /**
     * Only onFinish does any work. It puts the prompt back in the tips label, and skips this when
     * the fragment is stopped or no longer attached.
     */
    public class HintTimer extends CountDownTimer {
        public HintTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            if (stopped) return;

            if ((getActivity() != null)) {
                if (tipsText != null) {
                    tipsText.setText("点击提示");
                }
            }
        }
    };

    /**
     * Acts only while the label shows the prompt. Taps while the hint is showing, or after grading
     * has put the correct answers there, do nothing. Restarting the timer gives a full three
     * seconds before the prompt returns.
     */
    public class HintClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if(tipsText.getText().equals("点击提示")){
                String msg = (String)view.getTag();
                tipsText.setText(msg);

                hintTimer.cancel();
                hintTimer.start();
            }
        }
    }

    /**
     * Does nothing when the tag or the file is missing, when mediaPlayer is null, or while a clip
     * is playing. Otherwise it resets the player, loads and prepares the clip synchronously, then
     * starts it. An IOException leaves the player unstarted.
     */
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String musicfile = (String)view.getTag();
            if(musicfile == null) return;
            boolean res = AppUtils.fileExists(musicfile); // 检查文件是否存在
            if(!res) return;

            if(mediaPlayer != null){
                if(mediaPlayer.isPlaying()) return;
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(musicfile);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                mediaPlayer.start();
            }
        }
    }

    /**
     * Keys append on release, with pressed styling on touch down; a cancel only restores the
     * look. Returning true keeps the key receiving the rest of the touch.
     */
    public class LetterTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if ((event.getAction() == MotionEvent.ACTION_DOWN)) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if ((event.getAction() == MotionEvent.ACTION_UP) || 
                       (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                view.setBackgroundResource(R.drawable.gradual_blue);
                if (event.getAction() == MotionEvent.ACTION_CANCEL) return true;

                TextView tb = (TextView) view;
                String Phoneme = tb.getText().toString();

                // The limit is answerMaxLength + 2 characters. With "horse" as the longest answer
                // (5), up to 7 letters can be typed, and further taps play the wrong-answer sound
                // instead of appending.
                String answer = answerView.getText().toString();
                if(answer.length() < answerMaxLength + 2) {
                    activity.playClickSound();
                    answer += Phoneme;
                    answerView.setText(answer);
                }
                else activity.onAnswerWrong();
            }

            return true;
        }
    }

    /**
     * Control keys act on release, not on cancel, and are told apart by their visible labels. The
     * labels must match those set in onViewCreated.
     */
    public class ControlKeyListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if ((event.getAction() == MotionEvent.ACTION_DOWN)) {
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if ((event.getAction() == MotionEvent.ACTION_UP) || 
                       (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                if (event.getAction() == MotionEvent.ACTION_CANCEL) return true;

                Button button = (Button) view;
                String mj = button.getText().toString();
                switch (mj) {
                    case "确定":
                        // Grades with sound. Confirming again re-grades, overwriting the stored
                        // score and user answer, and reports it again for units with a positive
                        // id.
                        checkAnswer(exerType7.this, true);
                        break;
                    case "清空":
                        activity.playClickSound();
                        answerView.setText("");
                        break;
                    case "删除":
                        activity.playClickSound();
                        String answer = answerView.getText().toString();
                        if (answer.length() > 0) {
                            // Drops one character from the end; an empty box is left unchanged.
                            answer = answer.substring(0, answer.length() - 1);
                            answerView.setText(answer);
                        }
                        break;
                    default:
                        break;
                }
            }

            return true;
        }
    }
}
