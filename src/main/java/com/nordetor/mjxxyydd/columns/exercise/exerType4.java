/*
 * Shows one listening multiple-choice exercise from the current unit's list, picked by the unit's
 * StudyingIndex, and moves the learner between exercises by each one's qtype. onViewCreated builds
 * the screen: it auto-plays the exercise audio when the file exists, renders the question as HTML,
 * adds one lettered option view per "\r\n"-separated item, and restores the marks of an exercise
 * that already has a score. Option taps and tip views update the shared attemptTimes, failureTimes
 * and selectedItem fields, and the next button turns them into a score that is stored on the
 * ExerData once. A unit id of -400 switches titles, button text, back target and add/remove
 * wording to the error-book mode. onDestroyView cancels the timer and releases the player that the
 * view created.
 */
package com.nordetor.mjxxyydd.columns.exercise;

import app.common.util.text.AppUtils;
import app.base.core.tools.media.AudioConverter;
import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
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

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.ExerData;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Fields are public so the inner listener classes can share them; the two counters and
 * selectedItem are reset each time the view is created and feed the score formula in
 * NavClickListener.
 */
public class exerType4 extends HostFragment {
    /**
     * Created only when the exercise has a non-empty note; it puts the tip prompt back three
     * seconds after the note is shown through the tip link.
     */
    public TipCountDownTimer m_timer4Tip;
    public ExerData currentExer;
    public TextView tvTips;
    public Button btPre, btNxt;
    public LinearLayout llItems;
    public ImageView ivIfdo;
    public int attemptTimes, failureTimes;
    /**
     * Zero-based index of the chosen option, matching the option views' tags and the digit form of
     * currentExer.answer; -1 means nothing has been chosen yet.
     */
    public int selectedItem;
    /**
     * Read once when the fragment object is constructed; its StudyingIndex is the shared position
     * that the menu and the navigation buttons change before navigating.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.bookInfo.m_CurrentUnit;
    /**
     * Owned by this fragment: created in onViewCreated, then stopped, released and nulled in
     * onDestroyView, which is why the play handler checks it for null.
     */
    public MediaPlayer pl_1;

    /**
     * Navigates to the screen for the qtype of the exercise at exerIndex; 11 and 13 share one
     * destination, and a qtype with no case, such as 10 or 12, leaves the current screen in place.
     * onViewCreated reads its exercise from StudyingIndex, so callers set that index before
     * calling this.
     */
    public static void turnFrag(exerType4 exerfrag, int exerIndex){
        switch (exerfrag.unitInfo.m_exerlist.get(exerIndex).qtype) {

            case 1:
                exerfrag.activity.navController.navigate(R.id.id_exertype1);
                break;
            case 2:
                exerfrag.activity.navController.navigate(R.id.id_exertype2);
                break;
            case 3:
                exerfrag.activity.navController.navigate(R.id.id_exertype3);
                break;
            case 4:
                exerfrag.activity.navController.navigate(R.id.id_exertype4);
                break;
            case 5:
                exerfrag.activity.navController.navigate(R.id.id_exertype5);
                break;
            case 6:
                exerfrag.activity.navController.navigate(R.id.id_exertype6);
                break;
            case 7:
                exerfrag.activity.navController.navigate(R.id.id_exertype7);
                break;
            case 8:
                exerfrag.activity.navController.navigate(R.id.id_exertype8);
                break;
            case 9:
                exerfrag.activity.navController.navigate(R.id.id_exertype9);
                break;
            case 11:
            case 13:
                exerfrag.activity.navController.navigate(R.id.id_exertype11);
                break;
            case 14:
                exerfrag.activity.navController.navigate(R.id.id_exertype14);
                break;
            case 15:
                exerfrag.activity.navController.navigate(R.id.id_exertype15);
                break;
            case 16:
                exerfrag.activity.navController.navigate(R.id.id_exertype16);
                break;
        }
    }

    /**
     * Replaced on every add/remove click, so only the reply to the latest request produces a
     * toast.
     */
    public String currentRequest_id;//用于识别错题本请求的返回结果。
    /**
     * Reacts only to tag 132 with a matching request id; the toast uses 移出 (remove) in error-book
     * mode and 添加 (add) otherwise, and any status other than OK gives the try-again message.
     */
    @Override
    public void onDataReceived(int tag, String request_id, JSONArray jsonArray, String status, byte[] filecontent) {//处理http返回结果
        switch (tag){
            case 132://加入或移出错题本的返回结果。
                if (request_id.equals(this.currentRequest_id)) {
                    String info = unitInfo._id == -400 ? "移出" : "添加";
                    String strOK = status.equals("OK") ? AppUtils.newBuilder(info) + "错题本成功。" : AppUtils.joinBuilder("未能正确", info) + "错题本，请稍后再试。";
                    Toast.makeText(activity, strOK, Toast.LENGTH_SHORT).show();
                }
                break;
        }}

    /**
     * Cancelling the timer and freeing the player keeps neither firing into a destroyed view;
     * nulling pl_1 makes later play clicks return early.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (m_timer4Tip != null)
            m_timer4Tip.cancel();

        if (pl_1 != null) {
            if (pl_1.isPlaying()) {
                pl_1.stop();
            }
            pl_1.release();
            pl_1 = null;
        }

    }

    /**
     * Sets the base class path label before inflating the layout; all wiring of the views waits
     * for onViewCreated.
     */
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        currentPath = "ExerType4";
        return inflater.inflate(R.layout.fragment_exertype4, container, false);
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n", "ResourceAsColor"})
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(unitInfo._id == -400? "错题本" : "同步练习", "听力选择题");
        // Leaves when StudyingIndex is past the end or the entry is null, going back to the error
        // book or the start screen; the assignment inside the condition is what sets currentExer
        // for the rest of the method.
        if (unitInfo.StudyingIndex >= unitInfo.m_exerlist.size() || (currentExer = unitInfo.m_exerlist.get(unitInfo.StudyingIndex)) == null) {
            if (unitInfo._id == -400) {
                activity.navController.navigate(R.id.id_exerbook);
            }
            else
                activity.navController.navigate(R.id.id_exerstart);
            return;
        }

        final TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        btPre = rootView.findViewById(R.id.btPre);
        btNxt = rootView.findViewById(R.id.btNxt);
        Button btGoback = rootView.findViewById(R.id.btGoback);
        ivIfdo = rootView.findViewById(R.id.ivIfdo);

        //初始化答题进度跟踪。
        attemptTimes = 0;
        // Reset per view creation, so coming back to an exercise starts its attempt count from
        // zero.
        failureTimes = 0;
        selectedItem = -1;

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.dismissOverlays();
                // State 0 returns to the screen that started the run; any other state goes to the
                // finish screen.
                if(unitInfo.m_Exerstate == 0){
                    int backId = unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart;
                    activity.navController.navigate(backId);
                }
                else{
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            }
        });

        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        final int exerCount = unitInfo.m_exerlist.size();

        // Shows a one-based position, e.g. StudyingIndex 2 in a list of 10 gives 3/10.
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（听力选择题）"+" %d/%d", unitInfo.StudyingIndex + 1, exerCount));

        btPre.setText("上一题");
        if (unitInfo.StudyingIndex == 0)
            btPre.setVisibility(View.INVISIBLE);
        else
            btPre.setVisibility(View.VISIBLE);

        // NavClickListener chooses between moving on and finishing by comparing this exact button
        // text, so these strings must match the ones it checks.
        if (unitInfo.StudyingIndex == exerCount - 1)
            btNxt.setText("结束");
        else
            btNxt.setText("继续");

        Space spGoback = rootView.findViewById(R.id.spGoback);
        // The extra finish button appears only when m_Exerstate is non-zero, the same case in
        // which the back arrow also leads to the finish screen.
        if(unitInfo.m_Exerstate == 0) {
            btGoback.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        }
        else {
            btGoback.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            btGoback.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            });
        }

        final ImageView ivExercise = (ImageView)rootView. findViewById(R.id.ivExercise);
        // The play icon's tag holds the player state: 0 stopped, 1 playing; it becomes null when
        // the audio file is missing, and then no click listener is attached.
        ivExercise.setTag(0);
        pl_1 = new MediaPlayer();
        pl_1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Skips icon updates once the base fragment's stopped flag is set.
                if (stopped) return;

                ivExercise.setTag(0);
                ivExercise.setImageResource(R.drawable.ic_playdd);
            }
        });
        // Returning false makes MediaPlayer also call the completion listener, which sets the same
        // stopped icon again.
        pl_1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ivExercise.setTag(0);
                ivExercise.setImageResource(R.drawable.ic_playdd);
                return false;
            }
        });

        final String audioFile = currentExer.media;
        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        // Audio is used only when the media name is longer than two characters; otherwise the play
        // icon is hidden and the text-only instruction is shown.
        if (audioFile != null && audioFile.length() > 2) {
            tvExerciseInfo.setText("听语音，选答案。");
            // The file is looked up under the app files path, in a folder named "book" plus the
            // book id, then in its audio subfolder.
            final String audioPath = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/audio/", audioFile);
            File wavfl = new File(audioPath);
            if (!wavfl.exists() || !wavfl.isFile() || wavfl.length() <= 0) {
                ivExercise.setTag(null);
                ivExercise.setImageResource(R.drawable.ic_playdd);
            } else {
                // Playback starts as soon as the view is built; if setDataSource or prepare throws
                // IOException, the icon stays stopped with tag 0.
                boolean audioStarted = false;
                if (pl_1 != null) {
                    if (pl_1.isPlaying()) {
                        pl_1.stop();
                    }
                    pl_1.reset();
                    try {
                        pl_1.setDataSource(audioPath);
                        pl_1.prepare();
                        pl_1.start();
                        audioStarted = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                ivExercise.setTag(audioStarted ? 1 : 0);
                ivExercise.setImageResource(audioStarted ? R.drawable.ic_pausedd : R.drawable.ic_playdd);
                ivExercise.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The stopped branch resets and prepares the player again, so each press
                        // replays the file from its start; the playing branch uses stop, which
                        // needs that new prepare before playing again.
                        int tag = (int) v.getTag();
                        if (tag == 0) {//当前是停止状态。
                            if (pl_1 == null) return;
                            if (pl_1.isPlaying()) {
                                pl_1.stop();
                            }
                            pl_1.reset();
                            try {
                                pl_1.setDataSource(audioPath);
                                pl_1.prepare();
                                pl_1.start();
                                v.setTag(1);
                                ivExercise.setImageResource(R.drawable.ic_pausedd);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (pl_1 == null) return;
                            if (pl_1.isPlaying()) {
                                pl_1.stop();
                            }
                            v.setTag(0);
                            ivExercise.setImageResource(R.drawable.ic_playdd);
                        }
                    }
                });
            }
        }
        else{
            tvExerciseInfo.setText("请根据题干，选出正确的选项。");
            ivExercise.setVisibility(View.GONE);
        }
        TextView tvQuestion = rootView.findViewById(R.id.tvQuestion);
        String question = currentExer.question;
        // Parsed as HTML so markup in the question is rendered; a null or empty question shows
        // nothing.
        CharSequence ques_txt = TextUtils.isEmpty(question) ? "" : Html.fromHtml(question);
        tvQuestion.setText(ques_txt);

        tvTips = rootView.findViewById(R.id.tvTips);

        // The tip link and its timer exist only with a non-empty note, and the touch handler uses
        // m_timer4Tip only under the same check.
        if (!TextUtils.isEmpty(currentExer.note)) {
            tvTips.setVisibility(View.VISIBLE);
            tvTips.setOnClickListener(new TipClickListener());
            m_timer4Tip = new TipCountDownTimer(3000, 3000);
        }
        else
        {
            tvTips.setVisibility(View.GONE);
        }

        OptionTouchListener mOptionTouchListener = new OptionTouchListener();

        llItems = rootView.findViewById(R.id.llItems);
        String itemsAll = currentExer.items;
        if (itemsAll != null && itemsAll.trim().length() > 0) {
            String[] items = itemsAll.split("\r\n");
            for (int i = 0; i < items.length; i++) {
                // Each option is lettered by position: 65 is 'A', so i = 2 gives "C. " before the
                // item text.
                String item = (char) (65 + i) + ". " + items[i];
                TextView itemView = new TextView(activity);
                itemView.setGravity(Gravity.START);
                itemView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params1.gravity = Gravity.START;
                params1.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                itemView.setLayoutParams(params1);
                itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                itemView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                itemView.setText(item);
                itemView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                itemView.setBackgroundResource(R.drawable.gradual_blue);

                // Every option starts with a 24dp left drawable, the same size later used for the
                // key-answer icon.
                Drawable drawable = ContextCompat.getDrawable(activity,R.drawable.shape_none);
                if (drawable != null)
                    drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                itemView.setCompoundDrawablePadding(0);
                itemView.setCompoundDrawables(drawable, null,null, null);

                itemView.setOnTouchListener(mOptionTouchListener);
                // The tag is the zero-based index that the touch handler copies into selectedItem
                // and compares with the answer string.
                itemView.setTag(i);
                llItems.addView(itemView);
            }
        }

        // A saved score of 3 or more shows level 1 on the result image, below 3 level 0; an
        // unscored exercise shows level 2.
        if(currentExer.score5 >= 0){//本题已答过，直接显示答题统计结果。
            if(currentExer.score5 >= 3) {
                ivIfdo.setImageLevel(1);
            }
            else
                ivIfdo.setImageLevel(0);

            //显示用户答题选项
            selectedItem = Integer.parseInt(currentExer.useranswer);//标记用户选择了第几项
            // The saved useranswer is the chosen index: that option gets a right or wrong icon and
            // the selected background, and a different correct option gets the key icon. A null
            // answer becomes -1, which matches no index, so the chosen option is marked wrong.
            for (int i = 0; i < llItems.getChildCount(); i++) {//设置用户答题后，选项的样式
                String answer = currentExer.answer;
                String ansRight = answer!=null ? answer.trim() : "-1";
                if (i == selectedItem) {
                    TextView textView = (TextView) llItems.getChildAt(selectedItem);
                    Drawable drawable = ContextCompat.getDrawable(activity, ansRight.equals(String.valueOf(selectedItem)) ? R.drawable.ic_right : R.drawable.ic_wrong);
                    if (drawable != null)
                        drawable.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4) + getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    textView.setCompoundDrawables(drawable, null, null,null);
                    textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    textView.setBackgroundResource(R.drawable.gradual_lblue);
                }
                else if(ansRight.equals(String.valueOf(i))){
                    TextView textView = (TextView) llItems.getChildAt(i);
                    Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.ic_key_answer);
                    if (drawable != null)
                        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                    textView.setCompoundDrawablePadding(0);
                    textView.setCompoundDrawables(drawable, null,null, null);
                }
            }

        }
        else{
            ivIfdo.setImageLevel(2);
        }

        int exerId = currentExer._id;
        Button btAddexercise = rootView.findViewById(R.id.btAddexercise);
        Drawable drawable_add = unitInfo._id == -400 ? getResources().getDrawable(R.drawable.ic_remove_word) : getResources().getDrawable(R.drawable.ic_add_word);
        btAddexercise.setText(unitInfo._id == -400 ? "移出错题本":"加入错题本");
        drawable_add.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp24),getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btAddexercise.setCompoundDrawables(null,drawable_add,null,null);
        btAddexercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only positive exercise ids are sent; the book's m_exerbookrefresh flag is set
                // and the returned request id kept so onDataReceived can match the reply.
                if (exerId > 0) {
                    MainApp.bookInfo.m_exerbookrefresh = true;
                    currentRequest_id = new HttpRequestTask(activity).addExercise(String.valueOf(132), String.valueOf(exerId), String.valueOf(unitInfo._id));
                }
            }
        });

        NavClickListener navListener = new NavClickListener();
        btPre.setOnClickListener(navListener);
        btNxt.setOnClickListener(navListener);
    }

    /**
     * Lists every exercise title in a popup in list order; picking one moves StudyingIndex there
     * and navigates by that exercise's qtype.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(null == unitInfo.m_exerlist)
                return;

            activity.dismissOverlays();

            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();
            int index0 = 0;
            for(ExerData exer : unitInfo.m_exerlist){
                int groupId = 0;
                int order = index0;
                int item_id = ++index0;//保证每个子项目的id > 0
                menu.add(groupId, item_id, order, exer.title);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.dismissOverlays();
                    // Undoes the +1 offset of the menu ids, so id 1 maps back to index 0.
                    int exerIndex = item.getItemId() - 1;
                    unitInfo.StudyingIndex = exerIndex;
                    turnFrag(exerType4.this, exerIndex);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Previous only moves back; next first stores the score of this exercise and then moves on or
     * finishes.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(v == btPre){
                activity.dismissOverlays();
                // The previous button is hidden at index 0, and this guard also keeps the index
                // from going below zero.
                if (unitInfo.StudyingIndex > 0)
                    unitInfo.StudyingIndex --;
                turnFrag(exerType4.this, unitInfo.StudyingIndex);
            }
            else if(v == btNxt){//提交并转入下一步
                //提交成绩，转入下一题或完成界面。
                int score5 = -1;
                // A correct final choice gives 60 plus 40 times the share of attempts that were
                // not failures, rounded by roundScore. For example, a tip view then a correct tap
                // gives attempts 2 and failures 1, so 20 + 60 = 80; a correct first tap gives 40 +
                // 60 = 100; one wrong tap gives 0. With no chosen option the score stays -1.
                if (selectedItem >= 0) {
                    String answer = currentExer.answer;
                    double rightScore = !TextUtils.isEmpty(answer) && answer.equals(String.valueOf(selectedItem)) ? 60 : 0;
                    score5 = AudioConverter.roundScore((attemptTimes - failureTimes) * 40.0 / attemptTimes + rightScore);
                }
                activity.dismissOverlays();
                // Only the first scored submission is kept: once score5 is non-negative, later
                // visits keep the old score and answer. Leaving with no choice stores -1, so the
                // exercise can still be scored on a later visit.
                if(currentExer.score5 < 0) {//用户答题且未提交，上载并标记。
                    currentExer.score5 = score5;
                    currentExer.useranswer = String.valueOf(selectedItem);
                    // Results are uploaded with tag 130 only for units with a positive id, so in
                    // error-book mode (-400) the score is kept only on the local ExerData.
                    if (unitInfo._id > 0) {
                        unitInfo.dataupdated = true;
                        String unit = String.valueOf(currentExer.index);
                        String exer = String.valueOf(currentExer._id);
                        String score = String.valueOf(currentExer.score5);
                        new HttpRequestTask(activity).submitExercise(String.valueOf(130), unit, exer, score, "0", currentExer.useranswer);
                    }
                    // Marked as submitted even when nothing was uploaded or chosen.
                    currentExer.submited = true;
                }

                //提交完成，转到下一个。
                if (btNxt.getText().equals("继续")) {
                    // The 继续 text is set only when this is not the last exercise, so the increment
                    // stays inside the list.
                    unitInfo.StudyingIndex ++;
                    turnFrag(exerType4.this, unitInfo.StudyingIndex);
                } else if (btNxt.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            }
        }
    }

    /**
     * Acts only while the prompt text is shown; each viewing of the note counts as one attempt and
     * one failure, which lowers the 40-point part of the score. Restarting the timer brings the
     * prompt back three seconds later.
     */
    public class TipClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (tvTips.getText().equals("点击提示")) {
                ++attemptTimes;
                ++failureTimes;
                String note = currentExer.note;
                if (!TextUtils.isEmpty(note))
                    tvTips.setText(note);
                m_timer4Tip.cancel();
                m_timer4Tip.start();
            }
        }
    }

    /**
     * The interval equals the total length, so onTick has nothing to do and only onFinish matters.
     */
    public class TipCountDownTimer extends CountDownTimer {
        public TipCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Does nothing once the fragment is stopped or detached, since tvTips belongs to its
            // view.
            if (stopped) return;

            if (getActivity() != null && tvTips != null) {
                tvTips.setText("点击提示");
            }
        }
    }

    //选项触摸：标记所选项并显示对错。
    public class OptionTouchListener implements View.OnTouchListener {
        /**
         * Returns true for every event, so the option views never get click events and the choice
         * is made on ACTION_UP.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A cancelled touch only restores the look. Every release adds an attempt, so
            // repeated taps are all counted, and each wrong one adds a failure.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Pressed look while the finger is down.
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Which background comes back depends on whether this option is the current
                    // choice.
                    v.setBackgroundResource((int) v.getTag() == selectedItem ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
                    return true;
                }
                ++attemptTimes;
                TextView itemView = (TextView) v;
                // selectedItem follows the latest tap, so the last option tapped is the one scored
                // on next.
                selectedItem = (int) v.getTag();
                String answer = currentExer.answer;

                // All other options get the plain background, and the correct one among them gets
                // the key icon, so the answer is revealed after any tap.
                for (int i = 0; i < llItems.getChildCount(); i++) {
                    if (i != selectedItem) {//避免改变当前元素的背景
                        TextView textView = (TextView) llItems.getChildAt(i);
                        textView.setBackgroundResource(R.drawable.gradual_blue);
                        Drawable drawable = ContextCompat.getDrawable(activity, TextUtils.isEmpty(answer) ? R.drawable.shape_none :
                                answer.equals(String.valueOf(i)) ? R.drawable.ic_key_answer : R.drawable.shape_none);
                        if (drawable != null)
                            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                        textView.setCompoundDrawables(drawable, null,null, null);
                        textView.setCompoundDrawablePadding(0);
                    }
                }

                //显示本题答案情况。
                Drawable drawable;
                // An empty answer string always counts as wrong; the activity's right and wrong
                // hooks run on every release, not just the first.
                if (!TextUtils.isEmpty(answer) && answer.equals(String.valueOf(selectedItem))) {
                    ivIfdo.setImageLevel(1);
                    activity.onAnswerRight();
                    drawable = ContextCompat.getDrawable(activity, R.drawable.ic_right);
                }
                else {
                    ivIfdo.setImageLevel(0);
                    activity.onAnswerWrong();
                    drawable = ContextCompat.getDrawable(activity, R.drawable.ic_wrong);
                    ++failureTimes;
                }

                if (drawable != null)
                    drawable.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4) + getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                itemView.setCompoundDrawables(drawable, null,null, null);
                itemView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                itemView.setBackgroundResource(R.drawable.gradual_lblue);

                // After any answer the note is shown and the timer cancelled, so the note stays
                // instead of going back to the prompt, and tip clicks are ignored from then on.
                String note = currentExer.note;
                if (!TextUtils.isEmpty(note)) {
                    m_timer4Tip.cancel();
                    tvTips.setText(note);
                }
            }
            return true;
        }
    }
}
