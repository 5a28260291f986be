/*
 * Shows the result screen of an exercise unit. It draws one colored dot per question in rows of
 * five, turns the per-question 0–5 scores into a 100-point score and a right rate, and plays a
 * random animation chosen by the score. It also sends any unsent answers and the unit summary to
 * the server. All handlers share the unit object in unitInfo and change its state fields. Opening
 * a question from a dot, the drop-down menu or the redo button goes through navigateToExercise,
 * which picks the screen by question type.
 */
package com.nordetor.mjxxyydd.columns.exercise;

import app.common.util.text.AppUtils;

import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.media.PassMovieRes;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.ExerData;
import com.nordetor.mjxxyydd.utilitis.GifView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class exerFinish extends HostFragment {

    /**
     * Captured once when the fragment object is created; every handler below reads and mutates
     * this same unit object.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.bookInfo.m_CurrentUnit;
    /**
     * Kept as fields so NavButtonListener can tell the two buttons apart by identity.
     */
    public Button prevButton;
    public Button nextButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentPath = "ExerFinish";
        return inflater.inflate(R.layout.fragment_exerfinish, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Unit id -400 selects the other title pair here and other back destinations below.
        activity.setTitles(unitInfo._id == -400 ? "错题本" : "同步练习", "测验结果");

        //如果没有练习题的话就返回
        if(unitInfo.m_exerlist == null || unitInfo.m_exerlist.size() <= 0){
            // Returning here skips every later step, so no score is computed, nothing is submitted
            // and the two buttons get no listeners.
            activity.navController.navigate(unitInfo._id == -400 ? R.id.id_home : R.id.id_exerciseunit);
            return;
        }

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        TextView tvWords = rootView.findViewById(R.id.tvWorden);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        TextView tvscore = rootView.findViewById(R.id.tvScore);
        TextView tvrightrate = rootView.findViewById(R.id.tvRightrate);
        LinearLayout llResult = rootView.findViewById(R.id.llResult);

        tvTitle.setText(unitInfo.fullName);

        //点击返回练习首页事件
        View ivBack = rootView.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissOverlays();
                activity.navController.navigate(unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart);
            }
        });

        //下拉菜单
        View ivMenu = rootView.findViewById(R.id.ivMenu);
        ivMenu.setOnClickListener(new MenuClickListener());

        tvWords.setText("成绩单");

        // Current row and its range label; the first loop pass (i = 0) always creates both before
        // they are used.
        LinearLayout llresult = null; //一行的结果列表
        TextView tvrange = null;
        LinearLayout.LayoutParams params;

        ExerciseItemClickListener itemClickListener = new ExerciseItemClickListener();

        int size = unitInfo.m_exerlist.size();
        int totalscore = 0;
        int rightnum = 0;
        if(size > 0){
            int from_to_id;
            for (int i = 0; i < size; i++) {

                //每增加5个，增加一行
                if(i % 5 == 0){
                    llresult = new LinearLayout(activity);
                    params = new LinearLayout.LayoutParams(-1, -2);
                    params.gravity = Gravity.CENTER;
                    llresult.setLayoutParams(params);
                    llresult.setOrientation(LinearLayout.HORIZONTAL);
                    llresult.setGravity(Gravity.CENTER);
                    llresult.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    llresult.setBackgroundColor(getResources().getColor(R.color.colorAccentBKLT));
                    llResult.addView(llresult);

                    View divider = new View(activity);
                    params = new LinearLayout.LayoutParams(-1, getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                    divider.setLayoutParams(params);
                    divider.setBackgroundColor(getResources().getColor(R.color.colorLTGray));
                    llResult.addView(divider);

                    // Adding 100 and then dropping the first digit gives two-digit labels: for i =
                    // 5, from_to_id is 105, so the label reads 06到10. This holds for question
                    // numbers up to 99.
                    from_to_id = 100 + i / 5 * 5;
                    String range = String.valueOf(from_to_id + 1).substring(1) + "到" + String.valueOf(from_to_id + 5).substring(1) + "题：";
                    tvrange = new TextView(activity);
                    params = new LinearLayout.LayoutParams(-2, -2);
                    params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    tvrange.setLayoutParams(params);
                    tvrange.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                    tvrange.setText(range);
                    tvrange.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    llresult.addView(tvrange);
                }

                // One 32dp dot per question; its tag holds the question index that
                // ExerciseItemClickListener reads back.
                TextView tvresult = new TextView(activity);
                params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp32),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                params.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                tvresult.setLayoutParams(params);
                tvresult.setTextColor(getResources().getColor(R.color.colorAndroidText));

                ExerData exerData = unitInfo.m_exerlist.get(i);
                // A negative score5 marks an unanswered question, which adds nothing and gets a
                // gray dot; 3 or more counts as right, and 0 to 2 keeps the wrong dot.
                totalscore += Math.max(exerData.score5, 0);
                int drawableid = R.drawable.shape_oval_wrong;
                if(exerData.score5 < 0)
                    drawableid = R.drawable.shape_oval_gray;
                else if(exerData.score5 >= 3) {
                    drawableid = R.drawable.shape_oval_right;
                    rightnum++;
                }
                tvresult.setBackgroundResource(drawableid);
                tvresult.setTag(i);
                tvresult.setOnClickListener(itemClickListener);

                llresult.addView(tvresult);

                //提交成绩到服务器
                if(unitInfo._id > 0 && unitInfo.m_Exerstate != 1 && !exerData.submited){
                    new HttpRequestTask(activity).submitExercise(String.valueOf(130),
                            String.valueOf(i), String.valueOf(exerData._id),
                            String.valueOf(exerData.score5),
                            String.valueOf(exerData.score100), exerData.useranswer);
                    exerData.submited = true;
                    }
                }
            // The last row's label was written for a full group of five, so it is rewritten with
            // the real end. For 12 questions, from_to_id is 110 and the end is 110 + 1 + 1 = 112,
            // giving 11到12.
            from_to_id = 100 + (size - 1) / 5* 5;
            String range = String.valueOf(from_to_id + 1).substring(1) + "到" + String.valueOf(from_to_id + (size - 1) % 5 + 1).substring(1) + "题：";
            tvrange.setText(range);
        }

        // Capping at five points per question keeps the score at 100 or below. For example, 12
        // questions totalling 45 give 45 × 20 / 12 = 75.0, and 9 right out of 12 give 75.0%.
        totalscore = Math.min(totalscore, size * 5);
        double score = 1.0 * totalscore * 20 / size; //100分制
        // Locale.ROOT keeps a dot as the decimal separator, so Double.parseDouble below can read
        // the formatted text back. The right-rate format uses the default locale because its text
        // is only displayed and sent.
        DecimalFormat decimalFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        String strscore = decimalFormat.format(score);
        tvscore.setText(strscore);

        decimalFormat = new DecimalFormat("0.0%");
        String strrightrate = decimalFormat.format(1.0 * rightnum / size);
        tvrightrate.setText(strrightrate);

        //成绩高于80分与否，随机显示不同组的动画
        GifView gifView = rootView.findViewById(R.id.ivPass);
        // The test reads the one-decimal text, so a score of exactly 80.0, or one that rounds to
        // it, gets the low-score set.
        if(Double.parseDouble(strscore) > 80){
            Random random = new Random();
            int index = random.nextInt(PassMovieRes.highScoreMovies.length);
            gifView.setMovieResource(PassMovieRes.highScoreMovies[index]);
        }
        else{
            Random random = new Random();
            int index = random.nextInt(PassMovieRes.lowScoreMovies.length);
            gifView.setMovieResource(PassMovieRes.lowScoreMovies[index]);
        }

        //提交本测验结果
        if(unitInfo._id > 0 && unitInfo.dataupdated){
            //测验用时计算
            Date date = new Date();
            // Whole seconds since m_ExerStarttime, which the redo button resets.
            int usetimes = (int) ((date.getTime() - unitInfo.m_ExerStarttime.getTime()) / 1000);

            HttpRequestTask requestTask = new HttpRequestTask(activity);
            HashMap map = AppUtils.mapOf("funcid", String.valueOf(131));
            AppUtils.putTwo(MainApp.bookInfo.m_CurrentUnit._id, map, "unitid", "score",
                    String.valueOf((int)Math.round(score * 10)));
            map.put("rightrate", strrightrate);
            map.put("usetimes", String.valueOf(usetimes));
            requestTask.addCommonParams(map);
            requestTask.mode = 1;
            requestTask.url = "https://api.learning.example/v2/exerdata/submitexerunit";
            requestTask.executeOnExecutor(HttpRequestTask.cachedPool, new String[0]);

            unitInfo.exerlastscore = (int)Math.round(score * 10);
            unitInfo.exerrightrate = strrightrate;
            unitInfo.dataupdated = false;
        }

        // Marking the unit finished stops the per-question submission above on later visits, until
        // redo sets the state back to 0.
        unitInfo.m_Exerstate = 1;

        nextButton.setText("重来");
        prevButton.setText("返回");
        NavButtonListener buttonListener = new NavButtonListener();
        prevButton.setOnClickListener(buttonListener);
        nextButton.setOnClickListener(buttonListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    //点击某一题的结果圆点
    public class ExerciseItemClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            activity.dismissOverlays();
            // The tag was set to the boxed question index when the dot was built.
            int index = (int) v.getTag();
            unitInfo.StudyingIndex = index;
            navigateToExercise(exerFinish.this, index);
        }
    }

    //点击下拉按钮的事件
    public class MenuClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {

            // Only null is guarded; an empty list gives an empty menu.
            if(unitInfo.m_exerlist == null)
                return;

            activity.dismissOverlays();
            //创建弹出式菜单对象
            PopupMenu popup = new PopupMenu(activity, view);

            Menu menu = popup.getMenu();
            int size = unitInfo.m_exerlist.size();
            for(int i = 0; i < size; i++){
                ExerData examdata = unitInfo.m_exerlist.get(i);
                // Item ids are the index plus one, and the click handler subtracts one to get the
                // index back.
                menu.add(0, i + 1, i, examdata.title);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.dismissOverlays();
                    int index = item.getItemId() - 1;
                    unitInfo.StudyingIndex = index;
                    navigateToExercise(exerFinish.this, index);
                    return true;
                }
            });

            popup.show();
        }

    }

    public class NavButtonListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            if(view == prevButton){
                activity.dismissOverlays();
                activity.navController.navigate(unitInfo._id == -400 ? R.id.id_exerbook : R.id.id_exerstart);
            }
            else if(view == nextButton){
                activity.dismissOverlays();
                int size = unitInfo.m_exerlist.size();
                if(size > 0){
                    for(int i = 0; i < size; i++){
                        ExerData exerData = unitInfo.m_exerlist.get(i);
                        // Setting -1 returns each question to the unanswered state, and clearing
                        // submited lets the next finish send every answer again.
                        exerData.score5 = -1;
                        exerData.score100 = -1;
                        exerData.useranswer = "";
                        exerData.submited = false;
                    }
                    unitInfo.StudyingIndex = 0;
                    unitInfo.m_Exerstate = 0;
                    // Restarting the clock makes the next usetimes cover only the new attempt.
                    unitInfo.m_ExerStarttime = new Date();
                    navigateToExercise(exerFinish.this, 0);
                }
            }
        }
    }

    /**
     * Opens the screen for the question type at index. Types 11 and 13 share one screen, and any
     * type without a case leaves the current screen in place. Callers set StudyingIndex first and
     * must pass an index within the list.
     */
    public static void navigateToExercise(exerFinish fragment, int index){
        switch (fragment.unitInfo.m_exerlist.get(index).qtype) {
            case 1:
                fragment.activity.navController.navigate(R.id.id_exertype1); break;
            case 2:
                fragment.activity.navController.navigate(R.id.id_exertype2); break;
            case 3:
                fragment.activity.navController.navigate(R.id.id_exertype3); break;
            case 4:
                fragment.activity.navController.navigate(R.id.id_exertype4); break;
            case 5:
                fragment.activity.navController.navigate(R.id.id_exertype5); break;
            case 6:
                fragment.activity.navController.navigate(R.id.id_exertype6); break;
            case 7:
                fragment.activity.navController.navigate(R.id.id_exertype7); break;
            case 8:
                fragment.activity.navController.navigate(R.id.id_exertype8); break;
            case 9:
                fragment.activity.navController.navigate(R.id.id_exertype9); break;
            case 11:
                fragment.activity.navController.navigate(R.id.id_exertype11); break;
            case 13:
                fragment.activity.navController.navigate(R.id.id_exertype11); break;
            case 14:
                fragment.activity.navController.navigate(R.id.id_exertype14); break;
            case 15:
                fragment.activity.navController.navigate(R.id.id_exertype15); break;
            case 16:
                fragment.activity.navController.navigate(R.id.id_exertype16); break;
        }
    }
}
