/*
 * Shows the result sheet for a finished listening exercise, built from the question list shared
 * through DataSave. Each question becomes a tappable circle coloured by its score, laid out in
 * rows of five with a range label per row, while the total score and right rate are added up. It
 * also sends any answers not yet submitted and picks a pass animation by score.
 * DataSave.listening_exercise_state is raised by 10 once results are shown and lowered by 10 on
 * restart, which controls whether answers are sent again.
 */
package com.nordetor.mjxxyydd.columns.listening;

import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.media.PassMovieRes;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.userdata.DataSave;
import com.nordetor.mjxxyydd.userdata.ListeningData;
import com.nordetor.mjxxyydd.utilitis.GifView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class listeningFinish extends HostFragment {
    public Button btnPre;
    public Button btnNext;
    /**
     * Bound once when the fragment is built, so it keeps pointing to the list object DataSave held
     * at that moment; the restart listener changes these same items in place.
     */
    public final ArrayList<ListeningData> exerciseList = DataSave.listening_exercise_list;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        currentPath="ListeningFinish";
        return inflater.inflate(R.layout.fragment_listeningfinish, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles("听力练习",DataSave.listening_unit_name);

        // A null or empty list leaves the screen before any drawing; returning here also keeps the
        // later division by size from hitting zero. A unit id of -400 sends the user back to the
        // exercise book instead of the unit list.
        if (exerciseList == null || exerciseList.size() <= 0) {
            if (DataSave.listening_unit_id == -400)
                activity.navController.navigate(R.id.id_exerbook);
            else
                activity.navController.navigate(R.id.id_listeningunit);
            return;
        }

        TextView tvWord = rootView.findViewById(R.id.tvWorden);
        btnPre = rootView.findViewById(R.id.btPre);
        btnNext = rootView.findViewById(R.id.btNxt);
        TextView tvScore = rootView.findViewById(R.id.tvScore);
        TextView tvRightRate = rootView.findViewById(R.id.tvRightrate);
        LinearLayout ll = rootView.findViewById(R.id.llResult);

        tvWord.setText("测验成绩单");

        // score sums the clamped score5 values and rightCount counts questions scoring 3 or more;
        // both feed the totals below the loop.
        int size = exerciseList.size(),score=0,rightCount=0;
        if (size > 0) {
            ItemClickListener listener = new ItemClickListener();
            LinearLayout llItem = null; TextView tvLable = null;//开头一次
            for (int i = 0; i < size; i++) {
                // Every fifth question opens a new row, followed by a divider line and that row's
                // range label, so llItem and tvLable always hold the current row when circles are
                // added.
                if (i % 5 == 0) {
                    llItem = new LinearLayout(activity);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER;
                    llItem.setLayoutParams(layoutParams);
                    llItem.setOrientation(LinearLayout.HORIZONTAL);
                    llItem.setGravity(Gravity.CENTER);
                    llItem.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    llItem.setBackgroundColor(getResources().getColor(R.color.colorPrimaryBK));
                    ll.addView(llItem);

                    View viewdiv=new View(activity);
                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    layoutParams1.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp4),0);
                    viewdiv.setLayoutParams(layoutParams1);
                    viewdiv.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                    ll.addView(viewdiv);

                    // Adding 100 and dropping the first digit pads to two digits while numbers
                    // stay below 100: for i = 5 this gives "06" and "10", so the label reads
                    // 06到10题：.
                    String strText= String.valueOf((i/5)*5+100+1).substring(1)+"到"+
                            String.valueOf((i/5+1)*5+100).substring(1)+"题：";
                    tvLable = new TextView(activity);
                    LinearLayout.LayoutParams layoutParamsTv = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParamsTv.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                    tvLable.setLayoutParams(layoutParamsTv);
                    tvLable.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    tvLable.setText(strText);
                    tvLable.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    llItem.addView(tvLable);
                }
                TextView tv = new TextView(activity);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp32)
                        , getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                tv.setLayoutParams(layoutParams);
                tv.setTextColor(getResources().getColor(R.color.colorAndroidText));

                // A negative score5 marks an unanswered question; Math.max makes it add nothing to
                // the total.
                ListeningData item=exerciseList.get(i);
                score+=Math.max(item.score5,0);
                int id;
                //灰背景：未答题，right：对，wrong：错
                if (item.score5<0) id=R.drawable.shape_oval_gray;
                else if (item.score5>=3) {//3分对
                    rightCount++; id=R.drawable.shape_oval_right;
                }
                else id=R.drawable.shape_oval_wrong;

                tv.setBackgroundResource(id);
                // ItemClickListener reads this tag back to know which question to reopen.
                tv.setTag(i);//代替index
                tv.setOnClickListener(listener);
                llItem.addView(tv);

                //没有提交成功的,补充提交
                if (DataSave.listening_exercise_state<10){
                    if (!item.submited){
                        item.submited=true;
                        HttpRequestTask pht=new HttpRequestTask(activity);
                        pht.submitListen(String.valueOf(144), String.valueOf(DataSave.listening_unit_id),
                                String.valueOf(i), String.valueOf(item._id),
                                String.valueOf(item.score5),String.valueOf(item.score100),item.useranswer);
                    }
                }
            }

            // The last row may hold fewer than five questions, so its label is rewritten to end at
            // the real last question: with size 7, startIndex is 106 and the end is 107, giving
            // 06到07题：. tvLable is the last row's label because rows are created in order.
            int startIndex=(size-1)/5*5+100+1; //标尾标记 到几
            tvLable.setText(String.valueOf(startIndex).substring(1)+"到"+String.
                    valueOf(startIndex+(size-1)%5).substring(1)+"题：");
        }

        if (score>size*5) score=size*5; //无故加分会超过100分
        // Scales a maximum of 5 per question to 100: with 4 questions and score 15, a is 15*20/4 =
        // 75.0.
        double  a= (double) score*20/size,b;
        // Locale.ROOT fixes the dot as decimal separator, which Double.parseDouble below needs to
        // read the text back.
        DecimalFormat dcf=new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        String str_score=dcf.format(a);
        tvScore.setText(str_score);

        // Uses the default locale; 3 right out of 4 shows as 75.0%.
        DecimalFormat dcf1=new DecimalFormat("0.0%");
        String str_rightRate=dcf1.format(1.0*rightCount/size);
        tvRightRate.setText(str_rightRate);

        GifView gv=rootView.findViewById(R.id.ivPass);
        int id;
        // Parsing the rounded text makes the threshold match what the user sees, so 80.04 shows as
        // 80.0 and falls in the low-score group.
        b=Double.parseDouble(str_score);
        //按分数随机选取动画
        if (b > 80) {
            Random rand = new Random();
            int index = rand.nextInt(PassMovieRes.highScoreMovies.length);
            id = PassMovieRes.highScoreMovies[index];
        } else {
            Random rand = new Random();
            int index = rand.nextInt(PassMovieRes.lowScoreMovies.length);
            id = PassMovieRes.lowScoreMovies[index];
        }
        gv.setMovieResource(id);

        // Raising the state by 10 marks this round as shown, so later visits skip the resubmission
        // in the loop.
        if (DataSave.listening_exercise_state<10){
            DataSave.listening_exercise_state+=10;
        }

        btnNext.setText("重来");
        btnPre.setText("返回");

        NavButtonListener navListener = new NavButtonListener();
        btnPre.setOnClickListener(navListener);
        btnNext.setOnClickListener(navListener);

    }

    //自定义内部类作为监听器
    public class NavButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == btnPre) {
                activity.dismissOverlays();
                // Goes back the way the exercise was entered: the exercise book for unit id -400,
                // otherwise the listening start screen.
                if (DataSave.listening_unit_id == -400)
                    activity.navController.navigate(R.id.id_exerbook);
                else
                    activity.navController.navigate(R.id.id_listeningstart);
            } else if (v == btnNext) {
                activity.dismissOverlays();
                //所有重新来过
                int size = exerciseList.size();
                if (size <= 0) return;

                // Each item is reset to the unanswered state: score5 of -1 shows grey next time,
                // and submited false lets the next results screen send it again.
                for (int i = 0; i < size; i++) {
                    ListeningData file = exerciseList.get(i);
                    file.submited = false;
                    file.score5=-1;
                    file.score100=0;
                    file.useranswer="";
                }
                DataSave.listening_current_index = 0;
                // Undoes the +10 from onViewCreated so the next results screen treats the round as
                // unsent; the check keeps the value from going below its base.
                if (DataSave.listening_exercise_state >= 10)
                    DataSave.listening_exercise_state -= 10;

                activity.navController.navigate(R.id.id_listeningmain);
            }
        }
    }

    //自定义内部类作为监听器
    public class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            activity.dismissOverlays();

            //回目标题
            DataSave.listening_current_index=(int) v.getTag();

            activity.navController.navigate(R.id.id_listeningmain);
        }
    }

}
