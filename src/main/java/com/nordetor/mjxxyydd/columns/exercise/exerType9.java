/*
 * Shows one fill-in-the-blank exercise in which the learner spells each blank by tapping letter
 * keys. onViewCreated takes the exercise at the unit's StudyingIndex and lays out question words
 * and blank slots in rows limited by screen width. It then builds the letter pad for the first
 * blank through selectBlank and restores any saved attempt. The letter and keypad touch listeners
 * edit the selected blank's text, and the confirm and next paths go through submitAnswers, which
 * scores, stores and uploads the attempt. Navigation listeners change the shared StudyingIndex and
 * route to the screen for that exercise's qtype; server replies arrive in onDataReceived.
 */
package com.nordetor.mjxxyydd.columns.exercise;

import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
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

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.ExerData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Holds the per-screen state the listeners share: the blanks built in onViewCreated, the selected
 * index the keypads write into, and the hint timer that the submit path cancels.
 */
public class exerType9 extends HostFragment {

    /**
     * Blank selected when the view is first built, so typing starts in the first slot.
     */
    public static final int DEFAULT_INDEX = 0;
    /**
     * Read once when the fragment instance is created. Every read and StudyingIndex change in this
     * class acts on that unit object, which is reached through MainApp.bookInfo.
     */
    public final BookInfo.UnitInfo currentUnit = MainApp.bookInfo.m_CurrentUnit;
    public Button prevButton, nextButton;
    public ImageView statusImage;
    public ExerData exerData;
    public HintTimer hintTimer;
    public TextView tipsView; //提示信息或者HINT按钮
    public LinearLayout letterLayout; //安排字母按钮的Layout
    /**
     * Filled in the order the "___" tokens appear, so a Blank's index equals the position of its
     * answer in the caret-split answer string.
     */
    public ArrayList<Blank> blanks; //所有的待输入内容
    /**
     * Can point past the list when selectBlank gets an index that matches no blank; both touch
     * listeners check the range before using it.
     */
    public int selectedIndex; //当前选中的待输入内容索引
    public LetterTouchListener letterListener;
    /**
     * Key returned by the last add/remove request. onDataReceived drops replies whose key differs,
     * and while this is null it drops every reply.
     */
    public String pendingRequest;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentPath = "ExerType9";
        return inflater.inflate(R.layout.fragment_exertype9, container, false);
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A unit id of -400 switches the title, the exercise-book button wording and the back and
        // fallback navigation to the mistake-book variants throughout this class.
        activity.setTitles(currentUnit._id == -400 ?
                "错题本" : "同步练习", "提示填空题");
        // Guards the list lookup. An index past the end, or a null entry, falls through to the
        // fallback navigation at the end of the method.
        if (currentUnit.StudyingIndex < currentUnit.m_exerlist.size()) {
            exerData = currentUnit.m_exerlist.get(currentUnit.StudyingIndex);
            if (exerData != null) {
                //获得页面主控件
                TextView exerciseTitle = rootView.findViewById(R.id.tvTitle);
                //获得控制按钮
                prevButton = rootView.findViewById(R.id.btPre);
                nextButton = rootView.findViewById(R.id.btNxt);
                Button btGoback = rootView.findViewById(R.id.btGoback);
                //获得等级标识
                statusImage = rootView.findViewById(R.id.ivIfdo);
                //获得问题列表容器
                LinearLayout questions = rootView.findViewById(R.id.llQuestions);
                //获得提示信息控件
                tipsView = rootView.findViewById(R.id.tvTips);
                //获得字母按钮容器
                letterLayout = rootView.findViewById(R.id.llLetters);
                //Titlebar事件
                rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.playClickSound();
                        //判断练习状态
                        if (currentUnit.m_Exerstate == 0) {
                            if (currentUnit._id == -400) {
                                activity.navController.navigate(R.id.id_exerbook);
                            } else {
                                activity.navController.navigate(R.id.id_exerstart);
                            }
                        } else {
                            activity.navController.navigate(R.id.id_exerfinish);
                        }
                    }
                });
                rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
                //设置习题练习进度
                int totalExercise = currentUnit.m_exerlist.size();
                // StudyingIndex is zero-based, so the first of 10 exercises shows 1/10.
                exerciseTitle.setText(String.format(Locale.CHINESE,
                        "同步测验（提示填空） %d/%d",
                        currentUnit.StudyingIndex + 1, totalExercise));
                //设置翻页按钮
                prevButton.setText("上一题");
                if (currentUnit.StudyingIndex == 0) {
                    prevButton.setVisibility(View.INVISIBLE);
                } else {
                    prevButton.setVisibility(View.VISIBLE);
                }
                // The label doubles as the action selector: NavClickListener compares the text
                // with these exact strings, so changing one here needs the same change there.
                nextButton.setText(currentUnit.StudyingIndex == (totalExercise - 1) ?
                        "结束" : "继续");
                //设置回到测验结果页面的按钮
                Space spGoback = rootView.findViewById(R.id.spGoback);
                if (currentUnit.m_Exerstate == 0) {
                    btGoback.setVisibility(View.GONE);
                    spGoback.setVisibility(View.GONE);
                } else {
                    btGoback.setVisibility(View.VISIBLE);
                    spGoback.setVisibility(View.VISIBLE);
                    btGoback.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.navController.navigate(R.id.id_exerfinish);
                        }
                    });
                }
                //设置习题说明
                TextView exerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
                exerciseInfo.setText(exerData.instruction + "点击对应空格后填写，完成后点击确认按钮。");
                //设置页面事件
                NavClickListener navClickListener = new NavClickListener();
                prevButton.setOnClickListener(navClickListener);
                nextButton.setOnClickListener(navClickListener);
                //设置特殊按钮事件
                KeypadTouchListener keypadTouchListener = new KeypadTouchListener();
                letterListener = new LetterTouchListener();
                // All three special keys share one listener that dispatches on their button text,
                // so these labels must stay equal to the case strings in KeypadTouchListener.
                Button btClear = rootView.findViewById(R.id.btClear);
                Button btDel = rootView.findViewById(R.id.btDel);
                Button btOK = rootView.findViewById(R.id.btOK);
                //设置控件效果
                btClear.setText("清空");
                btOK.setText("确定");
                btDel.setText("删除");
                btClear.setOnTouchListener(keypadTouchListener);
                btDel.setOnTouchListener(keypadTouchListener);
                btOK.setOnTouchListener(keypadTouchListener);
                //设置错题本相关内容
                final int exerId = exerData._id;
                Button btExerBook = rootView.findViewById(R.id.btAddexercise);
                btExerBook.setText(currentUnit._id == -400
                        ? "移出错题本" : "加入错题本");
                Drawable drawable = getResources().getDrawable(currentUnit._id == -400
                        ? R.drawable.ic_remove_word : R.drawable.ic_add_word);
                drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                btExerBook.setCompoundDrawables(null, drawable, null, null);
                btExerBook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only positive exercise ids are sent, and the mistake-book refresh flag
                        // is raised at the same moment. Request number 132 matches the only case
                        // handled in onDataReceived.
                        if (exerId > 0) {
                            MainApp.bookInfo.m_exerbookrefresh = true;
                            pendingRequest = new HttpRequestTask(activity)
                                    .addExercise(String.valueOf(132),
                                            String.valueOf(exerId),
                                            String.valueOf(currentUnit._id));
                        }
                    }
                });

                //设置题目信息
                String hint = exerData.prompt;
                String content = exerData.question;
                String answer = exerData.answer;
                //显示提示
                if (!TextUtils.isEmpty(hint)) {
                    // Carets in the prompt are shown as slashes. The text is parked in the view's
                    // tag and revealed by HintClickListener only while the label reads the
                    // placeholder.
                    final String hintText = hint.replace("^", "/");
                    tipsView.setVisibility(View.VISIBLE);
                    tipsView.setText("点击提示");
                    tipsView.setTag(hintText);
                    tipsView.setOnClickListener(new HintClickListener());
                    // Created only when there is a hint, so every later use checks for null.
                    // onTick does nothing, so only onFinish matters; it fires three seconds after
                    // each start().
                    hintTimer = new HintTimer(3000, 3000);
                } else {
                    tipsView.setVisibility(View.GONE);
                }
                //生成问题
                blanks = new ArrayList<>();
                // An empty content or answer leaves blanks empty and skips the layout, the initial
                // selection and the record restoring. Example: content "I ___ a pen^He ___ tall"
                // with answer "am^is" gives two phrase rows, each closed by a separator, with
                // blanks 0 and 1 taking "am" and "is" in token order.
                if (!TextUtils.isEmpty(answer) && !TextUtils.isEmpty(content)) {
                    String[] answers = answer.split("\\^");
                    String[] words, phrases = content.split("\\^");
                    for (String phrase : phrases) {
                        // Each caret-separated phrase starts on a fresh row because line is reset
                        // to null here.
                        LinearLayout line = null;
                        int lineWidth = 0;
                        // Row width limit for the question text: MainApp.screenWidth taken as pixels,
                        // less 64dp rounded to the nearest pixel.
                        int ssc = MainApp.screenWidth - (int) (MainApp.scale * 64.0F + 0.5F);
                        words = phrase.split(" ");
                        for (String word : words) {
                            // Only a token exactly equal to three underscores becomes a blank;
                            // punctuation attached to it makes it an ordinary word.
                            if (word.equals("___")) {
                                int p = blanks.size();
                                // A blank is created only while an answer remains for it; surplus
                                // underscore tokens produce no view at all.
                                if (p < answers.length) {
                                    final Blank blank = new Blank();
                                    blank.answer = answers[p];
                                    blank.longestLength = 0;
                                    blank.longestPart = "";
                                    // isCorrect accepts every slash-separated alternative, and the
                                    // longest one sizes the slot and caps input length. Example:
                                    // "color/colour" gives options of length 5 and 6, so
                                    // longestPart is "colour". On a tie the first one is kept
                                    // because the test is strictly greater.
                                    blank.options = blank.answer.split("/");
                                    for (String v : blank.options) {
                                        if (v.length() > blank.longestLength) {
                                            blank.longestLength = v.length();
                                            blank.longestPart = v;
                                        }
                                    }
                                    blank.index = blanks.size();
                                    blanks.add(blank);
                                    blank.textView = new TextView(activity);
                                    blank.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                    blank.textView.setTextColor(getResources().getColor(R.color.colorLightBlack));
                                    blank.textView.setPadding(
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                                    blank.textView.setGravity(Gravity.CENTER);
                                    // Slot width is the longest option plus four X glyphs,
                                    // measured with this view's 16sp paint. It stays fixed
                                    // whatever is typed.
                                    float ww = blank.textView.getPaint().measureText(blank.longestPart + "XXXX");
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) ww, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    lp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0,
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                                    lp.gravity = Gravity.CENTER;
                                    blank.textView.setLayoutParams(lp);
                                    // Row accounting adds 4dp per side to the measured width.
                                    // Example: with ssc 1000px, lineWidth 950 and wx 80, the sum
                                    // 1030 exceeds 1000, so a new row starts with lineWidth 80; a
                                    // sum within the limit keeps the row and becomes the new
                                    // lineWidth.
                                    int wx = (int) (ww + getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2);
                                    int alw = lineWidth + wx;
                                    if (line == null || alw > ssc) {
                                        line = new LinearLayout(activity);
                                        line.setOrientation(LinearLayout.HORIZONTAL);
                                        line.setGravity(Gravity.LEFT);
                                        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                        llp.gravity = Gravity.LEFT;
                                        line.setLayoutParams(llp);
                                        questions.addView(line);
                                        lineWidth = wx;
                                    } else {
                                        lineWidth = alw;
                                    }
                                    line.addView(blank.textView);
                                    // The listener captures this blank, so tapping a slot selects
                                    // it and rebuilds the letter pad for its answer.
                                    blank.textView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            selectBlank(blank.index);
                                        }
                                    });
                                }
                            } else {
                                TextView wordTextView = new TextView(activity);
                                wordTextView.setGravity(Gravity.CENTER);
                                wordTextView.setPadding(0, 0, 0, 0);
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                lp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0,
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0);
                                lp.gravity = Gravity.BOTTOM;
                                wordTextView.setLayoutParams(lp);
                                wordTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                wordTextView.setText(word);
                                wordTextView.setGravity(Gravity.BOTTOM);
                                wordTextView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                // Words use the same wrap rule as blanks: measured text, plus zero
                                // padding, plus 4dp per side.
                                int wx = (int) (wordTextView.getPaint().measureText(word) + wordTextView.getPaddingLeft()
                                        + wordTextView.getPaddingRight() + getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2);
                                int alw = lineWidth + wx;
                                if (line == null || alw > ssc) {
                                    line = new LinearLayout(activity);
                                    line.setOrientation(LinearLayout.HORIZONTAL);
                                    line.setGravity(Gravity.LEFT);
                                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                                    llp.gravity = Gravity.LEFT;
                                    line.setLayoutParams(llp);
                                    questions.addView(line);
                                    lineWidth = wx;
                                } else {
                                    lineWidth = alw;
                                }
                                line.addView(wordTextView);
                            }
                        }
                        //新增行分隔符
                        View split = new View(activity);
                        LinearLayout.LayoutParams sps = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 1);
                        sps.setMargins(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp1), 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                        split.setLayoutParams(sps);
                        split.setBackgroundColor(getResources().getColor(R.color.colorSplitGray));
                        questions.addView(split);
                    }
                    //选中待输入项
                    selectBlank(DEFAULT_INDEX);
                    //检查记录情况
                    if (exerData.score5 >= 0) {
                        if (exerData.score5 >= 3) {
                            statusImage.setImageLevel(1);
                        } else {
                            statusImage.setImageLevel(0);
                        }
                        //回填用户既往记录
                        if (blanks != null) {
                            String userAnswer = exerData.useranswer;
                            if (userAnswer != null) {
                                // The -1 limit keeps trailing empty entries, so "ab^" yields two
                                // items and still lines up with two blanks. When the count does
                                // not match, the typed text is not restored but the correct answer
                                // is still shown.
                                String[] ansList = userAnswer.split("\\^", -1);
                                if (blanks.size() == ansList.length) {
                                    for (int i = 0; i < blanks.size(); i++) {
                                        Blank b = blanks.get(i);
                                        String s = ansList[i];
                                        // Restored text is wrapped in bold exactly as typing does;
                                        // its color comes from isCorrect on the plain string.
                                        b.textView.setText(Html.fromHtml("<b>" + s + "</b>"));
                                        b.textView.setTextColor(b.isCorrect(s) ?
                                                getResources().getColor(R.color.colorRight)
                                                : getResources().getColor(R.color.colorWrong));
                                    }
                                }
                            }
                            String ans = answer.replace("^", "/");
                            String info = String.format(Locale.CHINESE, "正确答案：%s", ans);
                            // Replacing the tip label also stops HintClickListener from revealing
                            // the hint, because it acts only while the label reads the
                            // placeholder.
                            tipsView.setText(info);
                        }
                    } else {
                        statusImage.setImageLevel(2);
                    }
                }
                return;
            }
        }
        //出现数据错误，回退到同步练习列表
        if (currentUnit._id == -400) {
            activity.navController.navigate(R.id.id_exerbook);
        } else {
            activity.navController.navigate(R.id.id_exerstart);
        }
    }

    @Override
    public void onDataReceived(int sn, String key, JSONArray entries, String message, byte[] signature) {
        // Only request number 132, the one the exercise-book button sends, is handled; other
        // numbers are ignored.
        switch (sn) {
            case 132:
                if (!key.equals(pendingRequest)) {
                    return;
                }
                String act = currentUnit._id == -400 ?
                        "移出" : "添加";
                // Any message other than "OK" is reported as a failure, using the same add/remove
                // verb.
                String rsp = message.equals("OK") ? act + "错题本成功。"
                        : "未能正确" + act + "错题本，请稍后再试。";
                Toast.makeText(activity, rsp, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void selectBlank(int index) {
        // Returns early when called before onViewCreated has created the list or found the pad
        // container.
        if (blanks == null) {
            return;
        }
        if (letterLayout == null) {
            return;
        }
        selectedIndex = index;
        Blank b = null;
        for (int x = 0; x < blanks.size(); x++) {
            Blank s = blanks.get(x);
            if (x == index) {
                s.textView.setBackgroundResource(R.drawable.layer_editing);
                b = s;
            } else {
                s.textView.setBackgroundResource(R.drawable.layer_edit);
            }
        }
        if (b == null) {
            return;
        }
        letterLayout.removeAllViews();
        // The pad is built from the answer with its alternatives joined. Example: "color/colour"
        // becomes "colorcolour", whose distinct characters in first-seen order are c, o, l, r, u.
        // Inner spaces or capitals would become keys too.
        String letters = b.answer.trim().replace("/", ""),
                s;
        int count, x;
        if (letters.length() > 0) {
            //生成选项池
            ArrayList<String> options = new ArrayList<>();
            // x is advanced inside the substring call, so each pass takes exactly one character.
            for (x = 0; x < letters.length(); ) {
                s = letters.substring(x++, x);
                if (!options.contains(s)) {
                    options.add(s);
                }
            }
            //将无关字母添加到选项池
            count = options.size() + MainApp.bookInfo.m_AddLetter;
            if (count < (26 - MainApp.bookInfo.m_AddLetter)) {
                while (options.size() < count) {
                    s = String.valueOf((char) ((int) (Math.random() * 26) + 97));
                    if (!options.contains(s)) {
                        options.add(s);
                    }
                }
            } else {
                // When the target is not below the limit, every lowercase letter not already
                // present is added, so the pad holds all 26 plus any other characters from the
                // answer.
                for (x = 0; x < 26; x++) {
                    s = String.valueOf((char) (x + 97));
                    if (!options.contains(s)) {
                        options.add(s);
                    }
                }
            }
            //乱序选项池
            Collections.shuffle(options);
            //生成字母按钮组
            count = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
            count += getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;
            // Buttons that fit on one row: the usable width (MainApp.screenWidth, taken as pixels,
            // less 12dp on each side) divided by one cell of 44dp plus a 1dp margin on each side.
            x = (MainApp.screenWidth - getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2) / count;
            // Two passes balance the rows: the first gives the number of rows needed, the second
            // the keys per row. Example: 10 keys with 7 fitting per row gives 2 rows, then 5 per
            // row, laying out 5 + 5 instead of 7 + 3.
            x = (int) Math.ceil((double) options.size() / x);
            x = (int) Math.ceil((double) options.size() / x);
            LinearLayout line = null;
            for (int i = 0; i < options.size(); i++) {
                // A new centered row starts whenever i reaches a multiple of the per-row count.
                if (i % x == 0) {
                    line = new LinearLayout(activity);
                    line.setOrientation(LinearLayout.HORIZONTAL);
                    line.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    llp.gravity = Gravity.CENTER;
                    line.setLayoutParams(llp);
                    letterLayout.addView(line);
                }
                TextView letterTextView = new TextView(activity);
                letterTextView.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                lp.gravity = Gravity.CENTER;
                lp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                letterTextView.setLayoutParams(lp);
                letterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                letterTextView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                letterTextView.setText(options.get(i));
                letterTextView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                letterTextView.setBackgroundResource(R.drawable.gradual_blue);
                // All keys share one listener, which reads the key's own text as the letter to
                // type.
                letterTextView.setOnTouchListener(letterListener);
                line.addView(letterTextView);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling the timer keeps a pending onFinish from writing to the tip view after the
        // view is torn down.
        super.onDestroyView();
        if (hintTimer != null) {
            hintTimer.cancel();
        }
    }

    /**
     * Per-slot data: its position in blanks, the raw answer, its slash-separated alternatives, the
     * longest alternative and its length, and the view that holds the typed text.
     */
    public static class Blank {
        public int index;
        public String answer;
        public String longestPart;
        public int longestLength;
        public TextView textView;
        public String[] options;

        /**
         * Exact, case-sensitive match against any alternative. An empty string counts as correct
         * only if one alternative is empty, as happens when an answer ends in a slash.
         */
        public boolean isCorrect(String answer) {
            boolean i = false;
            for (String option : options) {
                if (option.equals(answer)) {
                    i = true;
                    break;
                }
            }
            return i;
        }
    }

    /**
     * Prev lowers StudyingIndex, never below 0, and opens whatever screen the new exercise's qtype
     * needs. Next first saves the current attempt without sound feedback, then advances or
     * finishes according to the button label.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == prevButton) {
                activity.playClickSound();
                if (currentUnit.StudyingIndex > 0) {
                    --currentUnit.StudyingIndex;
                }
                navigateToExer(exerType9.this,
                        currentUnit.StudyingIndex);
            } else if (view == nextButton) {
                //保存结果
                submitAnswers(exerType9.this, false);
                //执行下一步操作
                if (nextButton.getText().equals("继续")) {
                    // Stays within the list because the label reads "继续" only when the current
                    // index is below the last.
                    ++currentUnit.StudyingIndex;
                    navigateToExer(exerType9.this,
                            currentUnit.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            }
        }
    }

    /**
     * Routes by the target exercise's qtype: 11 and 13 share a screen, and a qtype with no case,
     * such as 10 or 12, leaves navigation unchanged. The index must be within m_exerlist.
     */
    public static void navigateToExer(exerType9 fragment, int index) {
        switch (fragment.currentUnit.m_exerlist.get(index).qtype) {
            case 1:
                fragment.activity.navController.navigate(R.id.id_exertype1);
                break;
            case 2:
                fragment.activity.navController.navigate(R.id.id_exertype2);
                break;
            case 3:
                fragment.activity.navController.navigate(R.id.id_exertype3);
                break;
            case 4:
                fragment.activity.navController.navigate(R.id.id_exertype4);
                break;
            case 5:
                fragment.activity.navController.navigate(R.id.id_exertype5);
                break;
            case 6:
                fragment.activity.navController.navigate(R.id.id_exertype6);
                break;
            case 7:
                fragment.activity.navController.navigate(R.id.id_exertype7);
                break;
            case 8:
                fragment.activity.navController.navigate(R.id.id_exertype8);
                break;
            case 9:
                fragment.activity.navController.navigate(R.id.id_exertype9);
                break;
            case 11:
            case 13:
                fragment.activity.navController.navigate(R.id.id_exertype11);
                break;
            case 14:
                fragment.activity.navController.navigate(R.id.id_exertype14);
                break;
            case 15:
                fragment.activity.navController.navigate(R.id.id_exertype15);
                break;
            case 16:
                fragment.activity.navController.navigate(R.id.id_exertype16);
                break;
        }
    }

    /**
     * Scores the typed text of every blank and stores it on exerData. immediate true, passed by
     * the confirm key, also plays the right or wrong feedback; the next button passes false. With
     * no blanks nothing happens.
     */
    public static void submitAnswers(exerType9 fragment, boolean immediate) {
        if (fragment.blanks != null) {
            if (fragment.blanks.size() > 0) {
                StringBuilder sb = new StringBuilder();
                int answers = 0;
                for (Blank b : fragment.blanks) {
                    String s = b.textView.getText().toString();
                    // Answers are joined with carets and the final caret is removed, matching the
                    // -1 split used when restoring. Example: "am", "", "is" become "am^^is".
                    sb.append(s).append("^");
                    if (b.isCorrect(s)) {
                        ++answers;
                        b.textView.setTextColor(fragment.getResources().getColor(R.color.colorRight));
                    } else {
                        b.textView.setTextColor(fragment.getResources().getColor(R.color.colorWrong));
                    }
                }
                //去掉末尾的分隔符
                fragment.exerData.useranswer = sb.substring(0, sb.length() - 1);
                // Integer division runs before the rounding. Examples: 3 of 3 correct gives 3003/3
                // = 1001 and a score5 of 5; 2 of 3 gives 2002/3 = 667 and a score5 of 3; 1 of 3
                // gives 333 and a score5 of 1; none gives 0.
                fragment.exerData.score100 = Math.round(1001 * answers / fragment.blanks.size());
                fragment.exerData.score5 = fragment.exerData.score100 / 200;
                String answer = fragment.exerData.answer.replace("^", "/");
                String info = String.format(Locale.CHINESE, "正确答案：%s", answer);
                // The timer is cancelled so its onFinish cannot replace the correct-answer text
                // with the hint placeholder.
                if (fragment.hintTimer != null) {
                    fragment.hintTimer.cancel();
                }
                fragment.tipsView.setText(info);
                if (fragment.exerData.score5 >= 0) {
                    if (fragment.exerData.score5 >= 3) {
                        fragment.statusImage.setImageLevel(1);
                        if (immediate) {
                            fragment.activity.onAnswerRight();
                        }
                    } else {
                        fragment.statusImage.setImageLevel(0);
                        if (immediate) {
                            fragment.activity.onAnswerWrong();
                        }
                    }
                } else {
                    fragment.statusImage.setImageLevel(2);
                }
                // Upload (request 130) happens only for positive unit ids; submited is set whether
                // or not anything was sent.
                if (fragment.currentUnit._id > 0) {
                    fragment.currentUnit.dataupdated = true;
                    String st = String.valueOf(fragment.exerData.index),
                            id = String.valueOf(fragment.exerData._id),
                            s5 = String.valueOf(fragment.exerData.score5),
                            s100 = String.valueOf(fragment.exerData.score100);
                    new HttpRequestTask(fragment.activity).submitExercise(
                            String.valueOf(130),
                            st, id, s5, s100, fragment.exerData.useranswer);
                }
                fragment.exerData.submited = true;
            }
        }
    }

    /**
     * Puts the placeholder back three seconds after a hint is shown. It skips this while the
     * inherited stopped flag is set, when the fragment is detached, or when the tip view is
     * missing.
     */
    public class HintTimer extends CountDownTimer {
        public HintTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            //do nothing
        }

        @Override
        public void onFinish() {
            if (!stopped) {
                if (getActivity() != null) {
                    if (tipsView != null) {
                        tipsView.setText("点击提示");
                    }
                }
            }
        }
    }

    /**
     * Types into the selected blank on finger up. Input is capped at two characters beyond the
     * longest option: for "colour" (6), up to 8 characters are accepted, and any further tap plays
     * the wrong-answer feedback instead of typing.
     */
    public class LetterTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every touch is consumed even without a valid selection, so a key does nothing then.
            if (blanks == null) {
                return true;
            }
            if (selectedIndex < 0 || selectedIndex >= blanks.size()) {
                return true;
            }
            Blank l = blanks.get(selectedIndex);
            //字母按钮
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                //设定按下效果
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // ACTION_CANCEL only restores the button; ACTION_UP also types its letter.
                // Returning true consumes the whole gesture, so no click event follows.
                v.setBackgroundResource(R.drawable.gradual_blue);
                if (event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                String letter = ((TextView) v).getText().toString();
                String output = l.textView.getText().toString();
                if (output.length() < (l.longestLength + 2)) {
                    activity.playClickSound();
                    output += letter;
                    l.textView.setText(Html.fromHtml("<b>" + output + "</b>"));
                } else {
                    activity.onAnswerWrong();
                }
            }
            return true;
        }
    }

    /**
     * Reveals the stored hint only while the label shows the placeholder, then restarts the timer
     * so the label reverts three seconds later. Once answers are shown the label differs and taps
     * do nothing.
     */
    public class HintClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (tipsView.getText().equals("点击提示")) {
                String hintText = (String) view.getTag();
                tipsView.setText(hintText);
                if (hintTimer != null) {
                    hintTimer.cancel();
                    hintTimer.start();
                }
            }
        }
    }

    /**
     * Lists every exercise by title. Item ids are index + 1 and are converted back on selection,
     * which sets StudyingIndex without first submitting the current attempt.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (currentUnit.m_exerlist == null) {
                return;
            }
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, view);
            Menu menu = popupMenu.getMenu();
            for (int i = 0; i < currentUnit.m_exerlist.size(); i++) {
                ExerData data = currentUnit.m_exerlist.get(i);
                menu.add(Menu.NONE, i + 1, i, data.title);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    int targetIndex = item.getItemId() - 1;
                    currentUnit.StudyingIndex = targetIndex;
                    navigateToExer(exerType9.this, targetIndex);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Dispatches on the pressed button's text: clear empties the slot, delete drops its last
     * character, and confirm scores all blanks with audible feedback. As with the letter keys, the
     * edit happens on finger up, while cancel only restores the background.
     */
    public class KeypadTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (blanks == null) {
                return true;
            }
            if (selectedIndex < 0 || selectedIndex >= blanks.size()) {
                return true;
            }
            Blank l = blanks.get(selectedIndex);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                //设定按下效果
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                //恢复按钮
                v.setBackgroundResource(R.drawable.gradual_yellow);
                if (event.getAction() == MotionEvent.ACTION_CANCEL) return true;
                //处理按钮行为
                String action = ((Button) v).getText().toString();
                switch (action) {
                    case "清空":
                        activity.playClickSound();
                        l.textView.setText("");
                        break;
                    case "删除":
                        activity.playClickSound();
                        String s = l.textView.getText().toString();
                        // Delete on an empty slot still plays the click but changes nothing.
                        if (s.length() > 0) {
                            s = s.substring(0, s.length() - 1);
                            l.textView.setText(Html.fromHtml("<b>" + s + "</b>"));
                        }
                        break;
                    case "确定":
                        submitAnswers(exerType9.this, true);
                        break;
                }
            }
            return true;
        }
    }
}
