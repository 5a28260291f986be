/*
 * Shows one cloze exercise, the entry at the current unit's StudyingIndex, and lets the user pick
 * one lettered option for each blank, then scores, stores and submits the answers. onViewCreated
 * splits the exercise's caret-separated items, answers, notes and any saved user answers into one
 * option container per blank, and tags each container with an OptionHolder. OptionTouchListener
 * writes the picked index into that holder. showResult later reads every holder back from
 * questionLayout, so it only works after onViewCreated has built the blanks. The confirm,
 * previous, next and menu actions all move through the unit's StudyingIndex, and navigateToType
 * then opens the fragment that matches the target exercise's qtype.
 */
package com.nordetor.mjxxyydd.columns.exercise;

import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.base.core.tools.media.AudioConverter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.ExerData;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class exerType16 extends HostFragment {
    /**
     * Read once, when the fragment instance is built. If m_CurrentUnit is replaced later, this
     * fragment keeps using the unit it started with.
     */
    public final BookInfo.UnitInfo currentUnit = MainApp.bookInfo.m_CurrentUnit;
    /**
     * Assigned in onViewCreated only after the index and null checks pass. The listeners,
     * showResult and the add-to-book handler all read it after that point.
     */
    public ExerData currentExer;
    public Button prevButton, nextButton;
    public ImageView resultIcon;
    public LinearLayout questionLayout;

    /**
     * One holder per blank, stored as the tag of that blank's option LinearLayout. The options
     * list keeps display order, so a list position, the Integer tag on the option view and the
     * letter offset are the same number (0 is A). A value of -1 in answerIndex or selectedIndex
     * means no answer or no selection.
     */
    public static class OptionHolder {
        public final ArrayList<TextView> options = new ArrayList<>();
        public TextView noteView = null;
        public int answerIndex = -1, selectedIndex = -1;
    }
    @Override public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        currentPath = "ExerType16";
        return inflater.inflate(R.layout.fragment_exertype16, container, false);
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String subtilte="同步练习";
        // A unit _id of -400 switches the subtitle, the back target and the add button's label to
        // the 错题本 variants.
        if (currentUnit._id == -400) subtilte="错题本";
        activity.setTitles(subtilte,"完形填空题");
        //---------------------------------------------------------
        // 数据有效性验证
        //---------------------------------------------------------
        boolean bback = true;
        // A StudyingIndex at or past the end of the list, or a null entry at that index, leaves
        // bback true. In that case the user goes back to the start page (or to the 错题本 page for
        // unit -400) and nothing else is built.
        if(currentUnit.StudyingIndex < currentUnit.m_exerlist.size()){
            currentExer = currentUnit.m_exerlist.get(currentUnit.StudyingIndex);
            if(currentExer != null) bback = false;
        }
        if(bback){
            int leftmenuindex = R.id.id_exerstart;
            if (currentUnit._id==-400) leftmenuindex = R.id.id_exerbook;
            activity.navController.navigate(leftmenuindex);
            // Because of this return, currentExer is non-null in all the code below.
            return;
        }
        //---------------------------------------------------------
        // 完成对象声明
        //---------------------------------------------------------
        TextView tvTitleTop = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button btBack = rootView.findViewById(R.id.btGoback);
        resultIcon = rootView.findViewById(R.id.ivIfdo);
        questionLayout = rootView.findViewById(R.id.llQuestions);
        //---------------------------------------------------------
        // 返回按键初始化
        //---------------------------------------------------------
        ImageView ivback = rootView.findViewById(R.id.ivBack);
        ivback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.hideKeyboard();
                int leftmenuindex;
                // While m_Exerstate is 0 the back icon leaves to the start page or the 错题本 page.
                // Any other value goes to the finish page.
                if (currentUnit.m_Exerstate==0) {
                    leftmenuindex = R.id.id_exerstart;
                    if (currentUnit._id==-400) leftmenuindex = R.id.id_exerbook;
                }
                else
                    leftmenuindex = R.id.id_exerfinish;
                activity.navController.navigate(leftmenuindex);
            }
        });
        //---------------------------------------------------------
        //  MENU LIST
        //---------------------------------------------------------
        ImageView ivMenu = rootView.findViewById(R.id.ivMenu);
        // The popup built by MenuClickListener lets the user jump to any exercise in the unit.
        ivMenu.setOnClickListener(new MenuClickListener());
        //---------------------------------------------------------
        //  下方上一题下一题按键和返回按键的处理
        //---------------------------------------------------------
        int totalCount = currentUnit.m_exerlist.size();
        // The position is shown as one-based. For example, StudyingIndex 2 in a list of 10 shows
        // "3/10".
        tvTitleTop.setText(String.format(Locale.CHINESE,"同步测验（完形填空） %d/%d",currentUnit.StudyingIndex +1 , totalCount));
        prevButton.setText("上一题");
        // The previous button is hidden on the first exercise. The next button's label is compared
        // as exact text in NavClickListener, so "结束" and "继续" here must match the strings used
        // there.
        if (currentUnit.StudyingIndex ==0) prevButton.setVisibility(View.INVISIBLE);
        else prevButton.setVisibility(View.VISIBLE);
        if (currentUnit.StudyingIndex ==totalCount -1) nextButton.setText("结束");
        else nextButton.setText("继续");

        // The spacer is hidden and shown together with the back button so the bottom row keeps its
        // spacing in both states.
        Space spGoback = rootView.findViewById(R.id.spGoback);
        if (currentUnit.m_Exerstate==0) {//在做题过程中需要隐藏结束按键
            btBack.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        }else{//在练习结果中需要显示结束按键
            btBack.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            btBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            });
        }
        TextView tvExerInfo = rootView.findViewById(R.id.tvExerciseInfo);
        tvExerInfo.setText("    请为空格处选择最恰当的选项完成文章。");
        //---------------------------------------------------------
        //  对前一题后一题按键出发的事件进行处理
        //---------------------------------------------------------
        NavClickListener navClickListener = new NavClickListener();
        // A single listener serves both buttons and tells them apart by comparing view references.
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);
        //---------------------------------------------------------
        //  确认按键的展示题目构成
        //---------------------------------------------------------
        ConfirmTouchListener confirmTouchListener =new ConfirmTouchListener();
        Button btOK = rootView.findViewById(R.id.btOK);
        btOK.setText("确认");
        // A touch listener is used instead of a click listener because it swaps the pressed
        // background itself and scores on ACTION_UP.
        btOK.setOnTouchListener(confirmTouchListener);
        //---------------------------------------------------------
        //  加入或者移除习题本的按键逻辑
        //---------------------------------------------------------
        int exerId = currentExer._id;
        final Button btAdd = rootView.findViewById(R.id.btAddexercise);
        // For unit -400 the button reads as a removal and gets the remove icon. Otherwise it reads
        // as an addition. The handler below is the same in both cases.
        if (currentUnit._id == -400){
            btAdd.setText("移出错题本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_remove_word);
            // setCompoundDrawables draws a drawable only inside its bounds, so the 24dp square has
            // to be set before the icon is attached.
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));// 设置边界
            // 将 Drawable 作为顶部图标
            btAdd.setCompoundDrawables(null, drawable, null, null);
        }else{
            btAdd.setText("加入错题本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));// 设置边界
            // 将 Drawable 作为顶部图标
            btAdd.setCompoundDrawables(null, drawable, null, null);
        }
        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Ids of 0 or below make the click do nothing. The refresh flag is raised before
                // the request goes out.
                if (exerId>0) {
                    MainApp.bookInfo.m_exerbookrefresh = true;//需要同步刷新错题本
                    HttpRequestTask httpTask = new HttpRequestTask(activity);
                    // The literal 132 matches the case handled in onDataReceived. The returned key
                    // is kept so that only the reply to this latest request produces a toast.
                    pendingRequest = httpTask.addExercise(String.valueOf(132),String.valueOf(exerId),String.valueOf(currentUnit._id));
                }
            }
        });
        //---------------------------------------------------------
        //  加入或者移除习题本end
        //---------------------------------------------------------
        TextView tvPrompt = rootView.findViewById(R.id.tvPrompt);
        String prompt = currentExer.prompt;
        if(!TextUtils.isEmpty(prompt)){
            //转换为HTML文本，并且高亮显示空格
            prompt = prompt.replace("_____", "<span style=\"background-color: #BDFD60;\">_____</span>");
            tvPrompt.setText(Html.fromHtml(prompt));
            // 设置 OnGlobalLayoutListener
            tvPrompt.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // 移除 OnGlobalLayoutListener，避免重复调用
                    tvPrompt.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // 获取 TextView 的实际高度
                    int actualHeight = tvPrompt.getMeasuredHeight();
                    // The cap is 30% of MainApp.screenHeight; for example, a value of 2000 gives 600
                    // px.
                    int height = (int)(MainApp.screenHeight * 0.3);
                    // 如果高度超过指定高度，启用滚动功能
                    if (actualHeight > height) {
                        tvPrompt.setHeight(height); // 设置固定高度
                        // With a fixed height, the movement method lets the user scroll the
                        // passage inside the TextView.
                        tvPrompt.setMovementMethod(LinkMovementMethod.getInstance()); // 支持滚动
                    }
                }
            });
        }
        //---------------------------------------------------------
        //  题目等信息的获取和处理
        //---------------------------------------------------------
        String querys = currentExer.items;
        String answer = currentExer.answer;
        String notes = currentExer.note;
        // If items or answer is empty, or note is null, the screen keeps the prompt and buttons
        // but shows no blanks. An empty note string still passes this check.
        if(TextUtils.isEmpty(querys)||TextUtils.isEmpty(answer)||notes==null) return;

        //---------------------------------------------------------
        //  按照参数判断各个按键的显示模式
        //---------------------------------------------------------
        boolean bColor_Answer = false;
        // A negative score5 marks an exercise that has not been scored: icon level 2, with no
        // marks drawn. Otherwise a score of 3 or more shows level 1 and lower scores show level 0.
        // Saved answers are drawn with marks only when useranswer is non-null.
        int nDo = currentExer.score5;
        String[] useranswer = null;
        if(nDo >= 0 ){
            if (nDo >= 3) resultIcon.setImageLevel(1);
            else resultIcon.setImageLevel(0);
            if(currentExer.useranswer != null){
                useranswer = currentExer.useranswer.split("\\^");
                bColor_Answer = true;
            }
        }else{//未完成答题
            resultIcon.setImageLevel(2);//画出一个问号类型的图标
        }
        int padding = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
        OptionTouchListener optionTouchListener = new OptionTouchListener();
        // The three strings are parallel, with one caret-separated entry per blank. For example,
        // items "x\r\ny^p\r\nq\r\nr" with answer "1^2" gives two blanks whose keys are B and C.
        // Java's split drops trailing empty entries, so "1^2^" also yields two answers.
        String[] querySplit = querys.split("\\^");
        String[] answerSplit = answer.split("\\^");
        String[] noteSplit = notes.split("\\^");
        // Each blank adds, in order: a "(n)." label, a tagged option container, an optional note
        // and a divider. Only the containers are LinearLayouts, which is how showResult finds the
        // blanks.
        for(int i = 0; i< querySplit.length;i++){
            OptionHolder holder = new OptionHolder();
            TextView textView = new TextView(activity);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0); // 设置外边距
            textView.setLayoutParams(layoutParams);
            textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
            textView.setText("(" + (i + 1) + ").");
            questionLayout.addView(textView);

            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout.setTag(holder);
            linearLayout.setPadding(0,0, getResources().getDimensionPixelSize(R.dimen.App_size_dp72),0);
            // The container is added before the checks below. A blank whose item is empty, or that
            // has no answer entry, still counts in showResult's total but holds no options.
            questionLayout.addView(linearLayout);

            //--------------------------------------------
            if(i < answerSplit.length) {
                String item = querySplit[i];
                if(!TextUtils.isEmpty(item)) {
                    //--------------------------------------------
                    int nanswer = AudioConverter.parseInt(answerSplit[i], -1);
                    holder.answerIndex = nanswer;
                    int nuseranswer = -1;
                    // useranswer is always non-null when bColor_Answer is true, so only its length
                    // needs checking here. The parsed value becomes the blank's starting
                    // selection.
                    if (bColor_Answer && i < useranswer.length) nuseranswer = AudioConverter.parseInt(useranswer[i], -1);
                    holder.selectedIndex = nuseranswer;
                    //--------------------------------------------
                    Drawable drawable_none = ContextCompat.getDrawable(activity, R.drawable.shape_none);
                    if(drawable_none != null) drawable_none.setBounds(0, 0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp32));//空白占位图标
                    // Options within a blank are separated by CRLF. Letters come from 'A'+j, so
                    // the third option (j = 2) is labelled "C. ".
                    String itemsplit[] = item.split("\r\n");
                    for(int j = 0; j< itemsplit.length ; j++){
                        String option = (char)('A'+j)+". "+itemsplit[j];
                        TextView textItem = new TextView(activity);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, padding, 0, padding); // 设置上下外边距
                        textItem.setLayoutParams(params);
                        textItem.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
                        textItem.setText(option);
                        textItem.setTextColor(Color.BLACK);
                        textItem.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                        textItem.setPadding(0, padding,padding, padding);
                        textItem.setOnTouchListener(optionTouchListener);
                        // The boxed j is read back by OptionTouchListener as the selected index.
                        textItem.setTag(j);
                        holder.options.add(textItem);
                        linearLayout.addView(textItem);
                        //----------------------------
                        Drawable  drawable = drawable_none;
                        // In review mode the chosen option is light blue, with a right or wrong
                        // icon inset 4dp. An unchosen option that is the key gets the key icon.
                        // For example, answer 1 and user choice 2 put the key icon on B and the
                        // wrong icon on C.
                        if (bColor_Answer){//
                            if(nuseranswer == j){
                                textItem.setBackgroundResource(R.drawable.gradual_lblue);
                                if(nuseranswer == nanswer) drawable = ContextCompat.getDrawable(activity, R.drawable.ic_right);
                                else  drawable = ContextCompat.getDrawable(activity, R.drawable.ic_wrong);
                                if(drawable != null) drawable.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp16)+getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                                textItem.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4));

                            }else {
                                textItem.setBackgroundResource(R.drawable.gradual_blue);
                                if(j == nanswer) {
                                    drawable = ContextCompat.getDrawable(activity, R.drawable.ic_key_answer);
                                    if(drawable != null) drawable.setBounds(0, 0,
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                                }
                                textItem.setCompoundDrawablePadding(0);
                            }
                        }else{
                            textItem.setBackgroundResource(R.drawable.gradual_blue);
                            textItem.setCompoundDrawablePadding(0);
                        }
                        //----------------------------
                        textItem.setCompoundDrawables(drawable,null,drawable_none,null);
                    }//题目的选项Option处理完成。
                    //-------------------------------------------------------------
                    //  怎增加习题的解析内容
                    //-------------------------------------------------------------
                    if(i < noteSplit.length) {
                        String note = noteSplit[i];
                        // Notes of three characters or fewer are skipped, which leaves noteView
                        // null. A note is added to questionLayout after the container, visible
                        // only in review mode until showResult reveals it.
                        if(note.length() > 3) {
                            TextView tvNote = new TextView(activity);
                            if(bColor_Answer) tvNote.setVisibility(View.VISIBLE);
                            else tvNote.setVisibility(View.GONE);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.setMargins(0, padding, 0, padding); // 设置上下外边距
                            tvNote.setLayoutParams(params);
                            tvNote.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
                            tvNote.setText(Html.fromHtml(note));
                            tvNote.setPadding(0, padding,padding, padding);
                            holder.noteView = tvNote;
                            questionLayout.addView(tvNote);
                        }
                    }
                    //-------------------------------------------------------------
                    //  增加习题的解析内容end
                    //-------------------------------------------------------------
                }
            }
            // No divider follows the last blank. Dividers are plain Views, so showResult ignores
            // them.
            if(i == querySplit.length-1) continue;//最后一题不需要分割线

            View view_line = new View(activity);
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
            layoutParam.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp12)
            );
            view_line.setLayoutParams(layoutParam);
            view_line.setBackgroundColor(getResources().getColor(R.color.colorLightText));
            questionLayout.addView(view_line);
        }
    }
    //----------------------------------------------------
    //  加入错题本的返回值
    //----------------------------------------------------
    public String pendingRequest;
    @Override
    public void onDataReceived(int taskType,String rspkey, JSONArray  jsonarray,String rspret, byte[] bytes) {
        switch (taskType){
            case 132:
                if (!rspkey.equals(pendingRequest)) return;
                String msg="添加";
                if (currentUnit._id==-400) msg="移出";
                if (rspret.equals("OK"))
                    msg = msg + "错题本成功。";
                else
                    msg = "未能正确" + msg + "错题本，请稍后再试。";
                Toast.makeText(activity,msg,Toast.LENGTH_SHORT).show();
                break;

        }
    }
    //----------------------------------------------------
    //  加入错题本的返回值 end
    //----------------------------------------------------

    // 确认按键处理类
    public class ConfirmTouchListener implements View.OnTouchListener{
        /**
         * Every event is consumed, so the button shows its pressed background on ACTION_DOWN and
         * no click listener on it would fire.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Both UP and CANCEL restore the background, and only UP scores the exercise while the
            // label is "确认".
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) view.setBackgroundResource(R.drawable.gradual_yellow_d);
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
                view.setBackgroundResource(R.drawable.gradual_yellow);
                // A cancelled touch only restores the background and returns before any scoring.
                if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL) return true;
                String text = ((Button)view).getText().toString();
                // Scoring runs only while the label reads exactly "确认". willContinue is true here,
                // so the activity's right or wrong feedback runs.
                if("确认".equals(text)){
                    //隐藏小键盘
                    activity.hideKeyboard();
                    //-----------------------------------------------------
                    // 判分并显示答题结果
                    //-----------------------------------------------------
                    showResult(exerType16.this,true);
                }
            }
            return true;
        }
    }
    /**
     * Walks questionLayout's children. Each LinearLayout is one blank: its marks are redrawn as in
     * review mode, its note is revealed and its selection is appended to the answer string. The
     * result is then scored, stored on currentExer and, for units with a positive id, submitted.
     * willContinue only controls whether the activity's feedback calls run.
     */
    public static void showResult(exerType16 host, boolean willContinue) {
        StringBuilder stanswer = new StringBuilder();
        int nTotal = 0;
        int nTrue = 0;
        for (int i = 0; i < host.questionLayout.getChildCount(); i++) {
            View view = host.questionLayout.getChildAt(i);
            if (view instanceof LinearLayout) {
                nTotal++;
                OptionHolder optionHolder = (OptionHolder) view.getTag();
                // A fresh placeholder is made for each blank, with the same 20x32dp bounds used
                // when the options were built.
                Drawable drawable_none = ContextCompat.getDrawable(host.activity, R.drawable.shape_none);
                if (drawable_none != null)
                    drawable_none.setBounds(0, 0, host.getResources().getDimensionPixelSize(R.dimen.App_size_dp20), host.getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                for (int j = 0; j < optionHolder.options.size(); j++) {
                    TextView textItem = optionHolder.options.get(j);
                    Drawable drawable = drawable_none;
                    if (optionHolder.selectedIndex == j) {
                        if (optionHolder.selectedIndex == optionHolder.answerIndex) {
                            drawable = ContextCompat.getDrawable(host.activity, R.drawable.ic_right);
                            // A hit is counted only when the selected index equals the key. A
                            // blank with no selection (-1) never counts, since no option index is
                            // -1.
                            nTrue++;
                        } else {
                            drawable = ContextCompat.getDrawable(host.activity, R.drawable.ic_wrong);
                        }
                        if (drawable != null)
                            drawable.setBounds(host.getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                    host.getResources().getDimensionPixelSize(R.dimen.App_size_dp16) + host.getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                    host.getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                        textItem.setCompoundDrawablePadding(host.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                    } else {
                        if (optionHolder.answerIndex == j){
                            drawable = ContextCompat.getDrawable(host.activity, R.drawable.ic_key_answer);
                            if (drawable != null)
                                drawable.setBounds(0, 0,
                                        host.getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                                        host.getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                        }
                        textItem.setCompoundDrawablePadding(0);
                    }
                    textItem.setCompoundDrawables(drawable, null, drawable_none, null);
                }
                //----------------------------------
                if (optionHolder.noteView != null) optionHolder.noteView.setVisibility(View.VISIBLE);
                // Unselected blanks are recorded as -1. For example, selections 0, none and 2
                // produce "0^-1^2" once the trailing caret is removed.
                stanswer.append(optionHolder.selectedIndex);
                stanswer.append("^");
            }
        }

        // Both scores round the fraction correct. For example, 3 of 4 right gives round(3.75) = 4
        // and round(750.0) = 750. With no blanks both scores are 0.
        int nDo = nTotal > 0 ? (int) Math.round(nTrue * 5d / nTotal) : 0;
        int score100 = nTotal > 0 ? (int) Math.round(nTrue * 1000d / nTotal) : 0;
        if (nDo >= 0) {//完成了全部答题
            // Math.round rounds halves up, so 2 of 4 right gives round(2.5) = 3 and passes.
            if (nDo >= 3) {
                host.resultIcon.setImageLevel(1);//画出一个打勾图标的背景
                if (willContinue) host.activity.onAnswerRight();
            } else {
                host.resultIcon.setImageLevel(0);//画出一个打叉图标的背景
                if (willContinue) host.activity.onAnswerWrong();
            }
        } else {//未完成答题
            host.resultIcon.setImageLevel(2);//画出一个问号类型的图标
        }
        // 去掉末尾的分隔符
        host.currentExer.useranswer = stanswer.length() > 0 ? stanswer.substring(0, stanswer.length() - 1) : "";
        host.currentExer.score5 = nDo;
        host.currentExer.score100 = score100;
        // Only units with a positive id mark data as updated and send the submission, with 130 as
        // the origin argument. For unit -400 the results stay in memory. In both cases submited is
        // set afterward.
        if (host.currentUnit._id > 0){//需要联网做的事情提交判断
            host.currentUnit.dataupdated = true;
            String origin = String.valueOf(130);
            String index = String.valueOf(host.currentExer.index);
            String exerId = String.valueOf(host.currentExer._id);
            String finalDo = String.valueOf(host.currentExer.score5);
            String score100_s = String.valueOf(host.currentExer.score100);
            String useranswer = host.currentExer.useranswer;

            HttpRequestTask httpTask = new HttpRequestTask(host.activity);
            httpTask.submitExercise(origin,index,exerId,finalDo,score100_s,useranswer);
        }
        host.currentExer.submited = true;
    }

    /**
     * Lists every exercise title in unit order. Each item id is index + 1 and the click handler
     * subtracts 1 to get the index back, so the two must stay in step.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(currentUnit.m_exerlist == null) return;
            activity.hideKeyboard();
            PopupMenu popupMenu = new PopupMenu(activity, v);

            // 获取菜单对象
            Menu menu = popupMenu.getMenu();
            // 动态添加菜单项
            int len = currentUnit.m_exerlist.size();
            for(int i=0;i< len;i++){
                ExerData unitInfo = currentUnit.m_exerlist.get(i);
                menu.add(0,i+1,i,unitInfo.title);
            }
            // 设置菜单项点击事件
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.hideKeyboard();
                    int index = item.getItemId()-1;
                    // StudyingIndex is set before navigating, because the destination fragment
                    // reads it from the shared unit when its view is created.
                    currentUnit.StudyingIndex = index;
                    navigateToType(exerType16.this,index);
                    return true;
                }
            });
            // 显示菜单
            popupMenu.show();
        }
    }
    /**
     * Opens the fragment for the target exercise's qtype. Types 11 and 13 share one destination,
     * and a qtype not listed here leaves the screen unchanged. For qtype 16 a new instance of this
     * fragment is opened, which reads the updated StudyingIndex.
     */
    public static void navigateToType(exerType16 host,int exerciseIndex) {
        switch (host.currentUnit.m_exerlist.get(exerciseIndex).qtype) {
            case 1:
                host.activity.navController.navigate(R.id.id_exertype1);
                break;
            case 2:
                host.activity.navController.navigate(R.id.id_exertype2);
                break;
            case 3:
                host.activity.navController.navigate(R.id.id_exertype3);
                break;
            case 4:
                host.activity.navController.navigate(R.id.id_exertype4);
                break;
            case 5:
                host.activity.navController.navigate(R.id.id_exertype5);
                break;
            case 6:
                host.activity.navController.navigate(R.id.id_exertype6);
                break;
            case 7:
                host.activity.navController.navigate(R.id.id_exertype7);
                break;
            case 8:
                host.activity.navController.navigate(R.id.id_exertype8);
                break;
            case 9:
                host.activity.navController.navigate(R.id.id_exertype9);
                break;
            case 13:
            case 11:
                host.activity.navController.navigate(R.id.id_exertype11);
                break;
            case 14:
                host.activity.navController.navigate(R.id.id_exertype14);
                break;
            case 15:
                host.activity.navController.navigate(R.id.id_exertype15);
                break;
            case 16:
                host.activity.navController.navigate(R.id.id_exertype16);
                break;
        }
    }

    public class NavClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            if (v == prevButton) {
                activity.hideKeyboard();//隐藏软键盘
                // The index is only decremented above 0, so on the first exercise this re-opens
                // the same exercise.
                if (currentUnit.StudyingIndex > 0) {
                    currentUnit.StudyingIndex--;
                }
                navigateToType(exerType16.this,currentUnit.StudyingIndex);
            } else if (v == nextButton) {
                // Moving on always scores first, with feedback turned off, so the current
                // selections are stored and submitted even when no option was picked.
                showResult(exerType16.this,false);
                if(nextButton.getText().equals("继续")||nextButton.getText().equals("结束")){
                    // The pre-increment stores the new index on the unit before navigateToType
                    // reads it.
                    if (nextButton.getText().equals("继续"))
                        navigateToType(exerType16.this,++currentUnit.StudyingIndex);
                    else
                        activity.navController.navigate(R.id.id_exerfinish);
                }
            }
        }
    }
    // 选项的按键的触摸变化事件
    public class OptionTouchListener implements View.OnTouchListener{
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            LinearLayout linearLayout = (LinearLayout) view.getParent();
            // Touches on a view without a parent or a holder tag are consumed and ignored.
            if(linearLayout == null) return true;
            OptionHolder optionHolder = (OptionHolder)linearLayout.getTag();
            if(optionHolder == null) return true;
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) view.setBackgroundResource(R.drawable.gradual_blue_d);
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
                // The tag is the boxed option index set when the option was built, unboxed here.
                int id = (int)view.getTag();
                if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
                    // A cancelled press puts back the background that matches the current
                    // selection and leaves the selection unchanged.
                    view.setBackgroundResource(id == optionHolder.selectedIndex ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
                    return true;
                }
                optionHolder.selectedIndex = id;
                Drawable drawable_none = ContextCompat.getDrawable(activity, R.drawable.shape_none);
                if(drawable_none != null) drawable_none.setBounds(0, 0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp32));//空白占位图标
                for(int i = 0; i< optionHolder.options.size(); i++) {
                    TextView optionView = optionHolder.options.get(i);
                    if(i == id) optionView.setBackgroundResource(R.drawable.gradual_lblue);
                    else optionView.setBackgroundResource(R.drawable.gradual_blue);
                    //----------------------------
                    optionView.setCompoundDrawablePadding(0);
                    optionView.setCompoundDrawables(drawable_none,null,drawable_none,null);
                }
            }
            // Every event is consumed, which keeps the DOWN, UP and CANCEL sequence with this
            // listener.
            return true;
        }
    }
    @Override public void onDestroyView() {
        super.onDestroyView();
    }
}
