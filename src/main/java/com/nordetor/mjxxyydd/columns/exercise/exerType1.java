/*
 * Shows one multiple-choice exercise, the one at the current unit's StudyingIndex, as a fragment.
 * It draws the stem, an optional image, an optional hint and one lettered option per line. If the
 * exercise was already scored it restores the earlier pick. Touch releases on options and hint
 * reveals update attemptCount and wrongCount. The next button turns these counts into a score,
 * stores it on the exercise the first time, and moves on through navigateToExercise. That method
 * chooses a destination by each exercise's qtype, so all exercise screens share the unit's
 * StudyingIndex as their common cursor.
 */
package com.nordetor.mjxxyydd.columns.exercise;

import app.common.util.text.AppUtils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import androidx.core.content.ContextCompat;

import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.base.core.tools.media.AudioConverter;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.ExerData;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Fragment for one choice question; its inner listeners share the fields below, which
 * onViewCreated fills in before any listener can run.
 */
public class exerType1 extends HostFragment {
    /**
     * Index of the picked option, matching the tag set on each option view; -1 until the user
     * releases a touch on an option.
     */
    public int selectedIndex;
    public LinearLayout itemsLayout;
    public TextView tipsView;
    public ImageView ic_ifdo;
    public ExerData curExer;
    public Button btPre;
    public Button btNxt;

    /**
     * attemptCount counts option releases plus hint reveals, and wrongCount counts wrong releases
     * plus hint reveals; both are reset in onViewCreated and used only for the score in
     * NavClickListener.
     */
    public int attemptCount;
    public int wrongCount;

    /**
     * Request id returned by addExercise, kept so onDataReceived can ignore replies to other
     * requests.
     */
    public String ReqExerbook;

    /**
     * Captured once when the fragment is built, so this instance keeps working on the unit that
     * was current at that moment.
     */
    public final BookInfo.UnitInfo m_CurUnit = MainApp.bookInfo.m_CurrentUnit;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the path field inherited from HostFragment before the layout is inflated.
        currentPath = "ExerType1";
        return inflater.inflate(R.layout.fragment_exertype1, container, false);
    }

    @Override
    public void onDataReceived(int reqaction, String reqid, JSONArray datas, String rspmsg, byte[] imagedata) {
        // 132 is the same action code this fragment passes to addExercise, so only exercise-book
        // replies are handled here.
        if (reqaction == 132) {
            if (!reqid.equals(ReqExerbook))
                return;

            // Unit id -400 marks the exercise book, where the button removes items, so the message
            // wording switches between removing and adding.
            String ad = (m_CurUnit._id == -400)? "移出":"添加";

            // A reply text of exactly "OK" counts as success; any other text gives the retry
            // message.
            String msg = rspmsg.equals("OK")? AppUtils.newBuilder(ad).append("错题本成功。").toString()
                    : AppUtils.joinBuilder("未能正确",ad).append("错题本，请稍后再试。").toString();

            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs once for its full length and does nothing per tick; when it ends it puts the
     * tap-for-hint prompt back so TipClickListener will accept another tap.
     */
    public class TipTimer extends CountDownTimer
    {
        public TipTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Returns early when the inherited stopped flag is set, and also skips the reset if
            // the fragment has no activity or the hint view was never found.
            if (stopped)
                return;

            if (getActivity() != null && tipsView != null)
                tipsView.setText("点击提示");
        }
    }

    public TipTimer timer;
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (timer != null)
            timer.cancel();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Unit id -400 selects the exercise-book titles; any other id uses the
        // synchronized-practice titles.
        if (m_CurUnit._id == -400)  //错题本unitID == -400
            activity.setTitles("错题本", "选择题");
        else
            activity.setTitles("同步练习", "选择题");

        // The assignment inside the condition sets curExer; an index past the list end or a null
        // entry sends the user back to the exercise book or the start screen without building the
        // view.
        if (m_CurUnit.StudyingIndex >= m_CurUnit.m_exerlist.size() ||
         (curExer = m_CurUnit.m_exerlist.get(m_CurUnit.StudyingIndex)) == null)
        {
            if (m_CurUnit._id == -400)
                activity.navController.navigate(R.id.id_exerbook);
            else
                activity.navController.navigate(R.id.id_exerstart);
            return;
        }

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        btPre = rootView.findViewById(R.id.btPre);
        btNxt = rootView.findViewById(R.id.btNxt);
        Button btGoback = rootView.findViewById(R.id.btGoback);
        ic_ifdo = rootView.findViewById(R.id.ivIfdo);

        // Counters and the selection start fresh each time the view is built, including when the
        // same exercise is shown again.
        attemptCount = wrongCount = 0;
        selectedIndex = -1;
        //---------------------------------
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();
                // A nonzero m_Exerstate sends the back icon to the finish screen; otherwise it
                // goes to the book or start screen, chosen by unit id as above.
                if (m_CurUnit.m_Exerstate != 0)
                    activity.navController.navigate(R.id.id_exerfinish);
                else
                    activity.navController.navigate((m_CurUnit._id == -400) ? R.id.id_exerbook : R.id.id_exerstart);
            }
        });

        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        //---------------------------------
        int count = m_CurUnit.m_exerlist.size();
        // Shows the 1-based position, for example index 2 of 10 shows 3/10.
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（选择题） %d/%d",m_CurUnit.StudyingIndex+1, count));
        btPre.setText("上一题");

        // The previous button is hidden on the first exercise, so NavClickListener never sees a
        // press on it there.
        if (m_CurUnit.StudyingIndex == 0)
            btPre.setVisibility(View.INVISIBLE);
        else
            btPre.setVisibility(View.VISIBLE);

        // The label set here decides later navigation: NavClickListener compares the button text,
        // so the last exercise gets the finish label and all others get the continue label.
        if (m_CurUnit.StudyingIndex == count-1)
            btNxt.setText("结束");
        else
            btNxt.setText("继续");

        Space spGoback = rootView.findViewById(R.id.spGoback);
        // The go-back button and its spacer show, and lead to the finish screen, only when
        // m_Exerstate is nonzero.
        if (m_CurUnit.m_Exerstate == 0) {
            btGoback.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        } else {
            btGoback.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            btGoback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            });
        }

        String media = curExer.media;
        ImageView ivImage = rootView.findViewById(R.id.ivExercise);
        TextView tvInfo = rootView.findViewById(R.id.tvExerciseInfo);

        // A media name longer than two characters is treated as an image file; shorter or null
        // hides the image view.
        if (media != null && media.length() > 2)
        {
            tvInfo.setText("    "+"请根据题干和图片，选出正确的选项。");

            // The image width is screenWidth minus 152 dp and the height is three quarters of it.
            // With screenWidth 1080 and scale 3, 152*3+0.5 rounds down to 456, so w = 624 and h =
            // 468.
            int w = MainApp.screenWidth-(int) (152 * MainApp.scale + 0.5f);
            int h = (int)(w*0.75);

            // Only the height is forced; the width comes from the layout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)ivImage.getLayoutParams();
            params.height = h;
            ivImage.setLayoutParams(params);

            // The image path is built from filesPath, "/book", the book id, "/img/" and the media
            // name.
            File file = new File(AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"),
                    MainApp.bookInfo.m_BookID, "/img/", media));

            if (file.exists())
            {
                ivImage.setImageURI(Uri.fromFile(file));
            }
            else
            {
                // When the image file is absent, a failure placeholder scaled to the same w by h
                // is shown instead.
                Bitmap bitmap = ((AudioConverter) null).loadScaledBitmap(activity, R.drawable.img_load_failure, w, h,false);

                ivImage.setImageBitmap(bitmap);
            }
        }
        else
        {
            tvInfo.setText("请根据题干，选出正确的选项。");
            ivImage.setVisibility(View.GONE);
        }
        //---------------------------------
        TextView tvQuestion = rootView.findViewById(R.id.tvQuestion);
        String question = curExer.question;
        boolean hasTips = false;

        if (!TextUtils.isEmpty(question))
        {
            // The question text holds the stem before the first "^" and the hint after it; a hint
            // shows only if the part after "^" is non-blank once trimmed.
            hasTips = (TextUtils.isEmpty(question.substring(question.indexOf("^")+1).trim())) ? false : true;
            // Each "___" blank in the stem is turned into a five-underscore span with a
            // highlighted background, then the stem is rendered as HTML.
            question = question.substring(0, question.indexOf("^")).replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>");
            tvQuestion.setText(Html.fromHtml(question));
        }
        else
        {
            tvQuestion.setText("");
        }

        tipsView = rootView.findViewById(R.id.tvTips);
        if (hasTips) {
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setOnClickListener(new TipClickListener());
            // The timer is only created here; TipClickListener starts it after each hint reveal.
            timer = new TipTimer(3000, 3000);
        }
        else
            tipsView.setVisibility(View.INVISIBLE);

        //---------------------------------
        final AnswerTouchListener listener = new AnswerTouchListener();
        itemsLayout = rootView.findViewById(R.id.llItems);
        TextView[] textViews;

        String items = curExer.items;
        if (items != null && items.trim().length() > 0) {
            int i=0;
            String line;
            String[] lines;
            // Options are split on CRLF only, one option per line, and each line becomes one
            // TextView in order.
            lines = items.split("\r\n");
            textViews = new TextView[lines.length];

            for (String s : lines)
            {
                // 65 is the char code of 'A', so option i gets a letter label, for example i = 2
                // gives "C. " before the option text.
                line = (char) (65 + i) + ". " + lines[i];

                textViews[i] = new TextView(activity);
                textViews[i].setGravity(Gravity.START);
                textViews[i].setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,  // 宽度
                        ViewGroup.LayoutParams.WRAP_CONTENT); // 高度
                params.gravity= Gravity.START;
                params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp4)); // 设置外部margin的值
                textViews[i].setLayoutParams(params);

                textViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);  // 设置文本大小为20sp
                textViews[i].setPadding(0,getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0,getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                textViews[i].setText(line);
                textViews[i].setTextColor(getResources().getColor(R.color.colorAndroidText)); // 设置文本颜色
                textViews[i].setBackgroundResource(R.drawable.gradual_blue);

                // Each option starts with a blank left drawable, 24dp square like the key-answer
                // icon, so the same left slot is later replaced by an answer icon.
                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.shape_none);
                if (drawable != null)
                    drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp24));

                textViews[i].setCompoundDrawablePadding(0);
                textViews[i].setCompoundDrawables(drawable, null, null, null);
                //-----------------------------
                textViews[i].setOnTouchListener(listener);
                // The tag holds the option's position, which AnswerTouchListener reads back as
                // selectedIndex and compares to the answer string.
                textViews[i].setTag(i);
                itemsLayout.addView(textViews[i]);
                i++;
            }
        }

        // A score5 of zero or more means this exercise was already scored, so the earlier pick and
        // the right answer are redrawn.
        if (curExer.score5 >= 0) {

            // Level 1 is the level the touch listener sets for a right answer and level 0 for a
            // wrong one; a stored score of 3 or more is shown as level 1.
            if (curExer.score5 >= 3)
                ic_ifdo.setImageLevel(1);
            else
                ic_ifdo.setImageLevel(0);

            // useranswer was stored by NavClickListener as the selected index in decimal text, so
            // it parses back to that index.
            selectedIndex = Integer.parseInt(curExer.useranswer);

            for (int i = 0; i < itemsLayout.getChildCount(); i++) {
                // The answer string is compared with option positions written in decimal; a null
                // answer becomes "-1", which matches no option.
                String corrAnswer = (curExer.answer != null) ? curExer.answer.trim() : "-1";

                // The earlier pick gets a right or wrong icon and the lighter background; when the
                // pick was wrong, the correct option gets the key icon in the next branch.
                if (i == selectedIndex) {
                    TextView textView = (TextView) itemsLayout.getChildAt(i);
                    Drawable drawable = ContextCompat.getDrawable(activity, (corrAnswer.equals(String.valueOf(selectedIndex)))
                            ? R.drawable.ic_right : R.drawable.ic_wrong);
                    if (drawable != null)
                        drawable.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0
                                , getResources().getDimensionPixelSize(R.dimen.App_size_dp4) + getResources().getDimensionPixelSize(R.dimen.App_size_dp16)
                                , getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    textView.setCompoundDrawables(drawable, null, null, null);
                    textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    textView.setBackgroundResource(R.drawable.gradual_lblue);
                } else if (corrAnswer.equals(String.valueOf(i))) {
                    TextView textView = (TextView) itemsLayout.getChildAt(i);
                    Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.ic_key_answer);
                    if (drawable != null)
                        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));

                    textView.setCompoundDrawablePadding(0);
                    textView.setCompoundDrawables(drawable, null, null, null);
                }
            }
        }
        else
             ic_ifdo.setImageLevel(2);

        // Copied into a local so the click listener below can capture it.
        int exerid = curExer._id;

//动作--------------------------------------------------------------------------
        Button btExerbook = rootView.findViewById(R.id.btAddexercise);

        Drawable drawable;
        // In the exercise book the button removes the exercise; elsewhere it adds it, and
        // onDataReceived words its message the same way.
        if (m_CurUnit._id == -400) {
            btExerbook.setText("移出错题本");
            drawable=getResources().getDrawable(R.drawable.ic_remove_word);}
        else {
            btExerbook.setText("加入错题本");
            drawable=getResources().getDrawable(R.drawable.ic_add_word);}

        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                              getResources().getDimensionPixelSize(R.dimen.App_size_dp24));

        btExerbook.setCompoundDrawables(null,  // 左边图原理
                drawable,  // 顶上小图
                null,   // 右边图原理
                null);  // 底部图原理

        btExerbook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exercises with an id of zero or less are never sent to the exercise book.
                if (exerid <= 0)
                    return;

                // Sets the book's refresh flag before the request is sent.
                MainApp.bookInfo.m_exerbookrefresh = true;
                HttpRequestTask task = new HttpRequestTask(activity);
                // The returned id is kept so the reply can be matched in onDataReceived.
                ReqExerbook = task.addExercise(String.valueOf(132), String.valueOf(exerid), String.valueOf(m_CurUnit._id));
            }
        });

        NavClickListener navListener = new NavClickListener();

        btPre.setOnClickListener(navListener);
        btNxt.setOnClickListener(navListener);
    }

    /**
     * Reveals the hint text on tap and restarts the timer that later puts the prompt back; each
     * reveal is charged as one attempt and one wrong answer.
     */
    public class TipClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            String question;

            // Only a tap while the prompt is showing does anything; taps while the hint is visible
            // are ignored until TipTimer resets the text.
            if (tipsView.getText().equals("点击提示"))
            {
                attemptCount++;
                wrongCount++;
                question = curExer.question;
                if (!TextUtils.isEmpty(question)) {
                    int qql = question.indexOf("^");
                    question = question.substring(qql + 1);
                }
                tipsView.setText(question);
                // Cancel then start restarts the full three-second countdown.
                timer.cancel();
                timer.start();
            }
        }
    }

    /**
     * Lists every exercise of the unit by title in a popup, so the user can jump to any of them.
     */
    public class MenuClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if (m_CurUnit.m_exerlist == null)
                return;

            activity.playClickSound();

            PopupMenu popupMenu = new PopupMenu(activity, view);
            Menu menu = popupMenu.getMenu();

            int icount = m_CurUnit.m_exerlist.size();
            for (int index=0; index < icount; index++) {
                ExerData stuExer = m_CurUnit.m_exerlist.get(index);
                // Menu item ids are the list index plus one, and the item click handler subtracts
                // one to get the index back.
                menu.add(0, index + 1, index, stuExer.title);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    // Moves the shared cursor first, because the target screen reads StudyingIndex
                    // when it builds its view.
                    m_CurUnit.StudyingIndex = item.getItemId()-1;
                    navigateToExercise(exerType1.this, m_CurUnit.StudyingIndex);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Handles option picks: a press darkens the option, a cancel restores it, and a release scores
     * the pick and redraws all options.
     */
    public class AnswerTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Returning true consumes every event, so the option views get no click callbacks. The
            // answer is handled here on release; a cancelled touch only restores the look.
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            }
            else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                if (event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    // A cancelled touch gives back the lighter background only if this option is
                    // the current pick.
                    v.setBackgroundResource((Integer)v.getTag() == selectedIndex ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
                    return true;
                }
                Drawable drawable;
                TextView selectedView = (TextView)v;
                // Every touch release on an option counts as an attempt, including
                // repeat taps after the question was answered, so each one lowers the final score
                // share.
                attemptCount++;
                selectedIndex = (Integer)v.getTag();
                String corrAnswer = curExer.answer;

                // Each option other than the pick is reset to the plain background, and the
                // correct one gets the key icon, so any release shows the right answer.
                for (int i=0; i < itemsLayout.getChildCount(); i++)  {
                    if (i != selectedIndex) {
                        TextView tv = (TextView) itemsLayout.getChildAt(i);
                        tv.setBackgroundResource(R.drawable.gradual_blue);
                        drawable = ContextCompat.getDrawable(activity, (!TextUtils.isEmpty(corrAnswer) && corrAnswer.equals(String.valueOf(i))) ? R.drawable.ic_key_answer : R.drawable.shape_none);
                        if (drawable != null)
                            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));

                        tv.setCompoundDrawables(drawable, null, null, null);
                        tv.setCompoundDrawablePadding(0);
                    }
                }

                // An empty or null answer string makes every pick wrong.
                boolean ret = (!TextUtils.isEmpty(corrAnswer) && corrAnswer.equals(String.valueOf(selectedIndex)));
                if (ret)
                {
                    ic_ifdo.setImageLevel(1);
                    // The activity is told the pick was right or wrong before the picked option's
                    // icon is set.
                    activity.onAnswerRight();
                    drawable = ContextCompat.getDrawable(activity, R.drawable.ic_right);
                }
                else
                {
                    ic_ifdo.setImageLevel(0);
                    activity.onAnswerWrong();
                    drawable = ContextCompat.getDrawable(activity, R.drawable.ic_wrong);
                    wrongCount++;
                }

                if (drawable != null)
                    drawable.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0
                            , getResources().getDimensionPixelSize(R.dimen.App_size_dp4)+getResources().getDimensionPixelSize(R.dimen.App_size_dp16)
                            , getResources().getDimensionPixelSize(R.dimen.App_size_dp16));

                selectedView.setCompoundDrawables(drawable,  // 左边图原理
                        null,  // 顶上小图
                        null,   // 右边图原理
                        null);  // 底部图原理

                selectedView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                selectedView.setBackgroundResource(R.drawable.gradual_lblue);
            }

            return true;
        }
    }

    /**
     * Handles both bottom buttons: previous moves back without scoring, and next scores the
     * current exercise before moving on or finishing.
     */
    public class NavClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v)
        {
            if (v == btPre) {
                activity.playClickSound();
                // At index 0 the cursor stays put and the same exercise is shown again.
                if (m_CurUnit.StudyingIndex > 0)
                    m_CurUnit.StudyingIndex -= 1;
                navigateToExercise(exerType1.this, m_CurUnit.StudyingIndex);
            }
            else if (v == btNxt)
            {
                // The score stays -1 when nothing was picked.
                int s5 = -1;
                if (selectedIndex >= 0)
                {
                    // A right pick is worth 60 and the rest of 40 is scaled by the share of
                    // attempts that were not wrong. For example, one wrong tap then the right one
                    // gives 60 + 40*(2-1)/2 = 80 before roundScore; a first-try right pick gives
                    // 100. A pick means attemptCount is at least 1, so the division never divides
                    // by zero.
                    double k = TextUtils.isEmpty(curExer.answer)?0:(curExer.answer.equals(String.valueOf(selectedIndex))?60:0);
                    s5 = AudioConverter.roundScore(k+(40.0*(attemptCount-wrongCount)/attemptCount));
                }

                activity.playClickSound();
                // Only the first scoring is kept; an exercise that already has a score is not
                // rescored or sent again on later visits.
                if (curExer.score5 < 0)
                {
                    curExer.score5 = s5;
                    curExer.useranswer = String.valueOf(selectedIndex);
                    // Only units with a positive id send the result with action code 130;
                    // exercise-book units, id -400, keep it locally only.
                    if (m_CurUnit._id > 0) //不是错题本的才提交
                   {
                       m_CurUnit.dataupdated = true;

                   HttpRequestTask task = new HttpRequestTask(activity);
                   task.submitExercise(String.valueOf(130), String.valueOf(curExer.index),
                           String.valueOf(curExer._id), String.valueOf(curExer.score5), "0", curExer.useranswer);
                   }
                    // Marked as submitted whether or not a request was sent.
                    curExer.submited = true;
                }
                // The text set in onViewCreated decides this: continue moves the cursor one step
                // forward, and the finish label is used only on the last exercise, so the new
                // index stays inside the list.
                if (btNxt.getText().equals("继续")) {
                    m_CurUnit.StudyingIndex += 1;
                    navigateToExercise(exerType1.this, m_CurUnit.StudyingIndex);
                }
                else if (btNxt.getText().equals("结束"))
                    activity.navController.navigate(R.id.id_exerfinish);
            }
        }
    }

    /**
     * Opens the screen for the exercise at index, chosen by its qtype. Type 13 shares the type 11
     * screen, and any qtype without a case, such as 10 or 12, does not navigate at all. The index
     * must be valid for m_exerlist.
     */
    public static void navigateToExercise(exerType1 fragment, int index) {
        int nextId = 0;
        switch (fragment.m_CurUnit.m_exerlist.get(index).qtype) {
            case 1:
                nextId = R.id.id_exertype1;
                fragment.activity.navController.navigate(nextId);
                break;
            case 2:
                nextId = R.id.id_exertype2;
                fragment.activity.navController.navigate(nextId);
                break;
            case 3:
                nextId = R.id.id_exertype3;
                fragment.activity.navController.navigate(nextId);
                break;
            case 4:
                nextId = R.id.id_exertype4;
                fragment.activity.navController.navigate(nextId);
                break;
            case 5:
                nextId = R.id.id_exertype5;
                fragment.activity.navController.navigate(nextId);
                break;
            case 6:
                nextId = R.id.id_exertype6;
                fragment.activity.navController.navigate(nextId);
                break;
            case 7:
                nextId = R.id.id_exertype7;
                fragment.activity.navController.navigate(nextId);
                break;
            case 8:
                nextId = R.id.id_exertype8;
                fragment.activity.navController.navigate(nextId);
                break;
            case 9:
                nextId = R.id.id_exertype9;
                fragment.activity.navController.navigate(nextId);
                break;
            case 11:
                nextId = R.id.id_exertype11;
                fragment.activity.navController.navigate(nextId);
                break;
            case 13:
                nextId = R.id.id_exertype11;
                fragment.activity.navController.navigate(nextId);
                break;
            case 14:
                nextId = R.id.id_exertype14;
                fragment.activity.navController.navigate(nextId);
                break;
            case 15:
                nextId = R.id.id_exertype15;
                fragment.activity.navController.navigate(nextId);
                break;
            case 16:
                nextId = R.id.id_exertype16;
                fragment.activity.navController.navigate(nextId);
                break;
        }
    }
}
