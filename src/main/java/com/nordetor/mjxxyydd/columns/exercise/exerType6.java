/*
 * Runs a picture-matching exercise: each image named in the exercise's items gets an empty blank
 * under it, and the "^"-separated answer words are shuffled into a bank that the user drags onto
 * the blanks. onViewCreated checks the current exercise, builds the image grid, the word bank and
 * an invisible twin for each bank word, restores an earlier attempt and wires the buttons.
 * DragTouchListener, attached to the drag area, lifts a bank word or a filled blank, moves its
 * twin and drops it on the blank it overlaps most. checkAnswer compares blank k with answer word
 * k, marks each blank right or wrong, scores the attempt, stores it and may submit it.
 * navigatetopage, MenuClickListener and NavClickListener move between the unit's exercises by
 * question type; all parts share the public fields, so the grid and bank must exist before any
 * touch or check runs.
 */
package com.nordetor.mjxxyydd.columns.exercise;

import app.common.util.text.AppUtils;
import app.base.core.tools.media.AudioConverter;
import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.ExerData;
import com.nordetor.mjxxyydd.utilitis.WordWrapView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The fields are public because the static helpers receive the fragment as a host argument and
 * read and write them directly.
 */
public class exerType6 extends HostFragment {
    /**
     * Picked from currUnitInfo.m_exerlist at StudyingIndex in onViewCreated; checkAnswer writes
     * score5, useranswer and submited back into this same object.
     */
    public ExerData currfetdata;
    /**
     * Read once when the fragment object is constructed, so a later change to m_CurrentUnit does
     * not reach a screen that already exists.
     */
    public final BookInfo.UnitInfo currUnitInfo = MainApp.bookInfo.m_CurrentUnit;
    /**
     * Receives every touch of the exercise and holds the floating twins, whose setX/setY positions
     * are relative to it.
     */
    public RelativeLayout dragarea;
    /**
     * The word bank; each child is a TextView whose tag is its invisible twin in dragarea.
     */
    public WordWrapView wwAnswer;
    public Button btPre,btNxt;

    /**
     * Status icon: image level 2 means not yet attempted, 1 a score of 3 or more, 0 anything
     * lower.
     */
    public ImageView ivIfdo;
    public LinearLayout llQuestions;
    /**
     * Blanks in item order, so index k must match the k-th "^" word of the answer. A filled
     * blank's tag is the twin whose word it shows; an empty blank's tag is null.
     */
    public ArrayList<TextView> stuanswers;

    /**
     * Raw screen coordinates of the previous touch event; ACTION_MOVE shifts the twin by the
     * change from these and then updates them.
     */
    public float lastX;
    public float lastY;

    /**
     * Number of accepted drops plus blanks restored with text; checkAnswer divides by it for the
     * bonus part of the score.
     */
    public int errorcount;

    /**
     * Pixel text size of the first blank, captured after layout; changetextsize always starts
     * shrinking from this value.
     */
    public float txtsize;

    /**
     * The twin currently being dragged, or null when no drag is in progress; MOVE, UP and CANCEL
     * return false while it is null.
     */
    public TextView wtvTouched;
    /**
     * Size of dragarea in pixels, read in posted runnables because it is 0 before layout;
     * ACTION_MOVE clamps twin positions against it.
     */
    public int drawareaheight,drawareawidth;

    /**
     * Opens the screen for the question type of the exercise at index, which must be a valid index
     * into m_exerlist. Types 11 and 13 share one destination; any type not listed, such as 10 or
     * 12, leaves the user on this screen because the switch has no default.
     */
    public static void navigatetopage(exerType6 host,int index){
        switch (host.currUnitInfo.m_exerlist.get(index).qtype) {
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
            case 11:
            case 13:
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
    /**
     * Grades the blanks against currfetdata.answer: blank k is compared with trimmed answer word
     * k, so stuanswers must hold at least as many blanks as the answer has words. With a null or
     * blank answer nothing is graded, stored or marked submitted.
     */
    public static void checkAnswer(exerType6 host){
        int score = 0;
        String answer = host.currfetdata.answer;
        if (answer != null && answer.trim().length()>0) {
            String[] truewords = answer.split("\\^");
            int ttc = truewords.length;
            StringBuilder sb = new StringBuilder();
            // Every blank's trimmed text is appended with a "^" after it, so an unfilled blank is
            // recorded as "_____" in the saved answer.
            for(int wi=0;wi <ttc;wi++){
                String stueans = truewords[wi].trim();
                TextView strans = host.stuanswers.get(wi);
                String stuans = strans.getText().toString().trim();
                sb.append(stuans);
                sb.append("^");
                if (stuans.trim().equals(stueans)){
                    score ++;
                    strans.setBackgroundResource(R.drawable.shape_wordquestionright);
                }else {
                    // A wrong blank gets a small label with the correct word placed under it in
                    // the same column layout.
                    strans.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                    // The column layout's tag remembers its correction label, so a second check,
                    // or a label already added while restoring, never adds another one.
                    LinearLayout wordlayout = (LinearLayout) strans.getParent();
                    TextView corrent = (TextView) wordlayout.getTag();
                    if (corrent==null){
                        corrent = new TextView(host.activity);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0,host.getResources().getDimensionPixelSize(R.dimen.App_size_dp2),0,0);
                        corrent.setLayoutParams(params);
                        corrent.setGravity(Gravity.CENTER);
                        corrent.setPadding(host.getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                host.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                host.getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                host.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        corrent.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                        corrent.setText(stueans);
                        corrent.setTextColor(host.getResources().getColor(R.color.colorAndroidText));
                        corrent.setBackgroundColor(host.getResources().getColor(R.color.colorLightText));
                        wordlayout.addView(corrent);
                        wordlayout.setTag(corrent);
                    }
                }
            }

            // The joined text, which still ends with a "^", is passed to AppUtils.trimEnd, and its
            // result becomes the stored user answer.
            String myans = AppUtils.trimEnd(sb,1,0);
            // 正确数占60分，另40分按正确数与拖放次数之比计算
            double coreect = score*60d/ttc;
            // errorcount counts every accepted drop, right or wrong, and each restored filled
            // blank, so refilling blanks lowers the bonus. When it is 0 the bonus is skipped,
            // which also avoids dividing by zero.
            int toterr = host.errorcount;
            if (toterr > 0) {
                coreect += 40d * score/toterr;
            }
            // The value from AudioConverter.roundScore is what gets stored in score5 and compared
            // against 3 for the icon.
            score = AudioConverter.roundScore(coreect);
            if (score >=3)
                host.ivIfdo.setImageLevel(1);
            else
                host.ivIfdo.setImageLevel(0);

            host.currfetdata.score5 = score;
            host.currfetdata.useranswer = myans;
            
            // Only units with a positive _id upload the result and set dataupdated; the -400 unit
            // and others keep the result only in currfetdata.
            if(host.currUnitInfo._id>0){
                host.currUnitInfo.dataupdated = true;
                
                String ids = String.valueOf(host.currfetdata.index);
                String type = String.valueOf(host.currfetdata._id);
                String left =String.valueOf(host.currfetdata.score5);
                final String right = "0";
                // Sends action 130 with the exercise index, its _id, score5, a fixed "0" and the
                // saved answer as the request fields.
                new HttpRequestTask(host.activity).submitExercise(String.valueOf(130), ids, type, left, right, host.currfetdata.useranswer);
            }
            
            // Set whether or not the upload above ran.
            host.currfetdata.submited = true;
        } // 答案为空，将跳题，不计分
    }

    /**
     * Tag returned by the latest addExercise request; onDataReceived ignores any 132 reply whose
     * nextstep differs from it.
     */
    public String responsetag;
    /**
     * Sets the HostFragment path label and inflates the layout; every view is set up later in
     * onViewCreated.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentPath = "ExerType6";
        return inflater.inflate(R.layout.fragment_exertype6, container, false);
    }

    /**
     * Handles only action 132, the reply to the add or remove request from btAddexercise. A
     * message of exactly "OK" builds the success toast and anything else the failure toast; the
     * -400 unit uses the "remove" wording and other units the "add" wording.
     */
    @Override
    public void onDataReceived(int action, String nextstep, JSONArray json, String message, byte[] data) {
        if (action== 132){
            if (!nextstep.equals(responsetag)){
                return;
            }
            String notifyinfo = currUnitInfo._id==-400?"移出":"添加";
            if (message.equals("OK"))
                notifyinfo = AppUtils.newBuilder(notifyinfo).append("错题本成功。").toString();
            else
                notifyinfo = AppUtils.joinBuilder("未能正确",notifyinfo).append("错题本，请稍后再试。").toString();
            Toast.makeText(activity,notifyinfo, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shrinks a blank's text until it fits its column: the usable width is the column's width
     * minus both layouts' horizontal padding. The parent must be a laid-out LinearLayout, or the
     * width is 0.
     */
    public final void changetextsize(TextView textView){
        LinearLayout parentlayout = (LinearLayout) textView.getParent();
        float txtwidth = parentlayout.getWidth() - parentlayout.getPaddingLeft() - parentlayout.getPaddingRight()
                - textView.getPaddingLeft() - textView.getPaddingRight();
        // Restarting from txtsize each time lets a blank grow back to full size when a shorter
        // word replaces a longer one.
        float ts = txtsize;
        // Size is set first and tested after, in 2 px steps. Example: from 48 px with text too
        // wide until 40 px, sizes 48, 46, 44, 42, 40 are set and the loop stops; starting from an
        // even size the smallest ever set is 4 px.
        do{
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,ts);
            ts -= 2f;
        } while (ts>2f && textView.getPaint().measureText(textView.getText().toString())>txtwidth) ;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Attached to dragarea, so it hit-tests the bank words and blanks itself using screen
     * coordinates. ACTION_DOWN always returns true, which keeps MOVE and UP of the same gesture
     * coming to this listener.
     */
    public class DragTouchListener implements View.OnTouchListener{

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are screen pixels, the same frame as getLocationOnScreen
                    // below, so the two can be compared directly.
                    float touchx = event.getRawX();
                    float touchy = event.getRawY();
                    int pos[] = new int[2];

                    // 得到要检查的View的宽、高
                    TextView currWTVtouched = null;
                    // The bank is tested first; the first child whose bounds strictly contain the
                    // point wins, so a touch exactly on an edge misses.
                    int count=wwAnswer.getChildCount();
                    for(int i=0;i<count;i++){
                        TextView v_temp=(TextView) wwAnswer.getChildAt(i);
                        v_temp.getLocationOnScreen(pos);// 获得View的左上角的坐标
                        float left = pos[0];// 左上角x
                        float top = pos[1];// 左上角y。均含paddingTop
                        float right = left + v_temp.getWidth();
                        float bottom = top + v_temp.getHeight();

                        if (touchx > left && touchx < right && touchy > top
                                && touchy < bottom) {
                            currWTVtouched = v_temp;
                            break;
                        }
                    }
                    // The touch is not on a bank word, so the blanks are tried next, which lets a
                    // placed word be lifted back out.
                    if (currWTVtouched == null) {
                        count = stuanswers.size();
                        for(int i=0;i<count;i++){
                            TextView v_temp = stuanswers.get(i);
                            v_temp.getLocationOnScreen(pos);// 获得View的左上角的坐标
                            float left = pos[0];// 左上角x
                            float top = pos[1];// 左上角y。均含paddingTop
                            float right = left + v_temp.getWidth();
                            float bottom = top + v_temp.getHeight();

                            if (touchx > left && touchx < right && touchy > top
                                    && touchy < bottom) {
                                currWTVtouched = v_temp;
                                break;
                            }
                        }
                        if (currWTVtouched != null){
                            // Only a blank whose tag is a twin can be lifted; an empty blank, or
                            // one filled by restoring a saved answer, has no tag and just consumes
                            // the touch.
                            if (currWTVtouched.getTag() instanceof TextView) {
                                if (currWTVtouched.getVisibility()==View.INVISIBLE)
                                    return true;
                                wtvTouched = (TextView) currWTVtouched.getTag();
                                TextView stans = (TextView) wtvTouched.getTag();
                                // The blank is reset, refitted and untagged, so a later drop
                                // treats it as empty and does not try to restore a word into the
                                // bank.
                                currWTVtouched.setText("_____");
                                changetextsize(currWTVtouched);
                                currWTVtouched.setTag(null);
                                ViewGroup wordlayout = (ViewGroup) currWTVtouched.getParent();
                                ViewGroup stulayout = (ViewGroup) wordlayout.getParent();
                                // The twin is placed over the blank by adding the row's offset,
                                // the column's offset within the row and the blank's offset within
                                // the column.
                                float currx = stulayout.getX();
                                float curry = stulayout.getY();
                                currx += wordlayout.getX();
                                curry += wordlayout.getY();

                                currx += currWTVtouched.getX();
                                curry += currWTVtouched.getY();
                                wtvTouched.setX(currx);
                                wtvTouched.setY(curry);
                                wtvTouched.setVisibility(View.VISIBLE);
                                // The bank word belonging to this twin stays hidden while it is
                                // dragged; UP or CANCEL decides whether it reappears.
                                stans.setVisibility(View.INVISIBLE);
                                lastX = event.getRawX();
                                lastY = event.getRawY();
                                return true;
                            }
                        }
                        return true;
                    }
                    // A bank word was hit; its tag is the twin that will follow the finger.
                    TextView dragged = (TextView) currWTVtouched.getTag();
                    // An invisible bank word already sits in a blank, so its old screen area is
                    // ignored.
                    if (currWTVtouched.getVisibility()==View.INVISIBLE)
                        return true;
                    // The bank word is hidden and its twin shown at the same spot, offset by
                    // wwAnswer's position inside dragarea, so the word seems to lift off.
                    currWTVtouched.setVisibility(View.INVISIBLE);
                    dragged.setX(currWTVtouched.getX()+wwAnswer.getX());
                    dragged.setY(currWTVtouched.getY()+wwAnswer.getY());
                    dragged.setVisibility(View.VISIBLE);
                    wtvTouched = dragged;
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    return true;

                case MotionEvent.ACTION_UP:
                    if (wtvTouched == null)
                        return false;
                    // The drop target is the blank whose value from AudioConverter.overlapArea
                    // with the twin's visible rect is largest; with the strict comparison, a tie
                    // keeps the earlier blank.
                    Rect rfd = new Rect();

                    wtvTouched.getGlobalVisibleRect(rfd);
                    double swtv = rfd.width()*rfd.height();
                    double asxw = 0;

                    double swtvi=0;
                    int swti = 0;
                    TextView swtvw=null;
                    Rect rtv;
                    for(int i=0,c=stuanswers.size();i<c;i++){
                        rtv = new Rect();
                        TextView tv = stuanswers.get(i);
                        tv.getGlobalVisibleRect(rtv);
                        double s = AudioConverter.overlapArea(rfd,rtv);
                        if (s > swtvi){ // 连一个像素的连接都算是有缘啦☯
                            swtvi = s;
                            swtvw = tv;
                            swti = i;
                            asxw = rtv.width()*rtv.height();
                        }
                    }

                    // A drop is accepted when the overlap exceeds 1 and more than half of the
                    // twin's area or of the blank's. Example: twin 200x60 = 12000, blank 300x80 =
                    // 24000: an overlap of 7000 is accepted, while 5000 is rejected and the word
                    // returns to the bank.
                    if (swtvi>1 && (swtvi>swtv*0.5d || swtvi>asxw*0.5d)){
                        swtvw = stuanswers.get(swti);
                    }else {
                        swtvw = null;
                    }

                    if (swtvw != null){
                        // Every accepted drop counts, including a wrong word or a blank that
                        // already held one, and this lowers the bonus in checkAnswer.
                        errorcount++;
                        if (swtvw.getTag()!= null){ // 如果是替换了词语，原词语本体/真身将复原
                            // The displaced word's bank entry becomes visible again and its twin
                            // is hidden, so each word is only ever in the bank or in one blank.
                            TextView oldawv = (TextView) swtvw.getTag();
                            TextView ocwtv = (TextView) oldawv.getTag();
                            ocwtv.setVisibility(View.VISIBLE);
                            oldawv.setVisibility(View.INVISIBLE);
                        }
                        swtvw.setTag(wtvTouched);
                        String wtvtxt = wtvTouched.getText().toString();

                        swtvw.setText(wtvtxt);
                        changetextsize(swtvw);
                        // The tag of the dragged twin is its bank word, which stays hidden while
                        // its word sits in the blank.
                        TextView ctw = (TextView) wtvTouched.getTag();
                        ctw.setVisibility(View.INVISIBLE);
                        wtvTouched.setVisibility(View.INVISIBLE);
                        wtvTouched = null;
                        llQuestions.postInvalidate();
                    }else{
                        // With no accepted target the word goes back to the bank and the twin is
                        // hidden.
                        TextView ctw = (TextView) wtvTouched.getTag();
                        ctw.setVisibility(View.VISIBLE);
                        wtvTouched.setVisibility(View.INVISIBLE);
                        wtvTouched = null;
                    }
                    return true;
                // A cancelled gesture is treated like a rejected drop: the bank word reappears and
                // nothing is counted.
                case MotionEvent.ACTION_CANCEL:
                    if (wtvTouched == null)
                        return false;
                    TextView cwtv = (TextView) wtvTouched.getTag();
                    cwtv.setVisibility(View.VISIBLE);
                    wtvTouched.setVisibility(View.INVISIBLE);
                    wtvTouched = null;
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (wtvTouched == null)
                        return false;
                    // Delta is previous minus current, so subtracting it moves the twin with the
                    // finger. Example: drawareawidth 1000 and twin width 200 turn a new left of
                    // 850 into 800, and a negative value into 0.
                    float df_l=lastX - event.getRawX();
                    float df_t = lastY - event.getRawY();
                    float newt = wtvTouched.getY()-df_t;
                    float newl=wtvTouched.getX()-df_l;
                    if (newt < 0 ){ // 到极限
                        newt = 0;
                    }else if (newt>drawareaheight-wtvTouched.getHeight()){
                        newt = drawareaheight - wtvTouched.getHeight();
                    }
                    if (newl < 0){
                        newl = 0;
                    }else if (newl>drawareawidth-wtvTouched.getWidth()){
                        newl = drawareawidth - wtvTouched.getWidth();
                    }
                    wtvTouched.setX(newl);
                    wtvTouched.setY(newt);

                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Builds the whole exercise for currUnitInfo.StudyingIndex; a bad index or a null entry sends
     * the user away before any view is touched.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        activity.setTitles(currUnitInfo._id==-400?"错题本":"同步练习","图片匹配题");
        // sti is reused as a flag: 0 means a valid exercise was loaded, 1 means it was not.
        int sti = currUnitInfo.StudyingIndex;
        int totalq = currUnitInfo.m_exerlist.size();


        if (sti < totalq) {
            currfetdata = currUnitInfo.m_exerlist.get(currUnitInfo.StudyingIndex);
            if (currfetdata != null)
                sti = 0;
            else
                sti = 1;
        } else{
            sti = 1;
        }
        if (sti != 0){
            if (currUnitInfo._id==-400)
                activity.navController.navigate(R.id.id_exerbook);
            else
                activity.navController.navigate(R.id.id_exerstart);
            return;
        }

        TextView title = rootView.findViewById(R.id.tvTitle);
        btPre = rootView.findViewById(R.id.btPre);
        btNxt = rootView.findViewById(R.id.btNxt);
        final Button btGoback = rootView.findViewById(R.id.btGoback);
        ivIfdo = rootView.findViewById(R.id.ivIfdo);
        wwAnswer = rootView.findViewById(R.id.wwAnswer);

        dragarea = rootView.findViewById(R.id.rlDrag);
        // The size is read in a posted runnable because dragarea has no height or width before its
        // first layout.
        dragarea.post(new Runnable() {
            @Override
            public void run() {
                drawareaheight = dragarea.getHeight();
                drawareawidth = dragarea.getWidth();
            }
        });
        dragarea.setOnTouchListener(new DragTouchListener());

        // Reset on every view creation; restoring a saved answer below adds to it.
        errorcount = 0;

        // Picture folder built from MainApp.filesPath, "/book", the book ID and "/img/"; each item
        // name is appended to it.
        String picpath = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"),
                MainApp.bookInfo.m_BookID, "/img/");

        // Before the exercise is finished (m_Exerstate 0) back returns to the book or start screen
        // depending on the -400 unit; afterwards it opens the finish screen.
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideKeyboard();
                if (currUnitInfo.m_Exerstate == 0){
                    if (currUnitInfo._id==-400)
                        activity.navController.navigate(R.id.id_exerbook);
                    else
                        activity.navController.navigate(R.id.id_exerstart);
                }else
                    activity.navController.navigate(R.id.id_exerfinish);
            }
        });

        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        final int nTotalCount = currUnitInfo.m_exerlist.size();
        // The counter is 1-based, for example StudyingIndex 2 of 10 shows 3/10.
        title.setText(String.format(Locale.CHINESE,"同步测验（图片匹配题） %d/%d", currUnitInfo.StudyingIndex + 1, nTotalCount));

        btPre.setText("上一题");
        if (currUnitInfo.StudyingIndex == 0)
            btPre.setVisibility(View.INVISIBLE);
        else
            btPre.setVisibility(View.VISIBLE);
        // NavClickListener decides by comparing this label text, so the two strings here and there
        // must stay identical.
        btNxt.setText(currUnitInfo.StudyingIndex == nTotalCount - 1 ? "结束" : "继续");

        Space spGoback = rootView.findViewById(R.id.spGoback);
        // The return button and its spacer are shown only once m_Exerstate is non-zero.
        if (currUnitInfo.m_Exerstate == 0){
            btGoback.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        }else{
            btGoback.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            btGoback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            });
        }

        ((TextView)rootView.findViewById(R.id.tvExerciseInfo)).setText(
                "    请将选项拖拽到正确图片的下方空格处，放错可重新拖放，确认之后不能修改。"
        );
        // Rebuilt on each view creation in item order, which keeps blank k paired with answer word
        // k.
        stuanswers = new ArrayList<>();

        llQuestions = rootView.findViewById(R.id.llQuestions);
        String ques = currfetdata.items;
        if (ques!=null && ques.trim().length()>0){
            // Items are split on CRLF; each line names an image file in the picture folder.
            String[] questions = ques.split("\r\n");
            int perline = 2;
            int qheight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88),
                qwidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp128);
            // Up to 4 images use two per row at fixed 128x88 dp; more use three per row sized from
            // the screen. Example: screen 1080 px with dp16 = 48 and dp8 = 24 gives (1080-96)/3 -
            // 48 = 280 px wide and 186 px high.
            if (questions.length<=4){ // 每行两个
                perline = 2;
            } else{
                perline = 3;
                qwidth = (MainApp.screenWidth-getResources().getDimensionPixelSize(R.dimen.App_size_dp16)*2)/3-getResources().getDimensionPixelSize(R.dimen.App_size_dp8)*2;
                qheight = qwidth*2/3;
            }
            LinearLayout currlinear = null;
            for(int i=0,lc=questions.length;i<lc;i++){
                // A new row starts every perline images, so the last row may be only partly
                // filled.
                if (i%perline==0){
                    currlinear = new LinearLayout(activity);
                    LinearLayout.LayoutParams params = AppUtils.createLayoutParams(currlinear,0, Gravity.CENTER,-1, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.gravity=Gravity.CENTER;
                    currlinear.setLayoutParams(params);
                    llQuestions.addView(currlinear);
                }
                LinearLayout nolinear = new LinearLayout(activity);
                nolinear.setOrientation(LinearLayout.VERTICAL);
                nolinear.setGravity(Gravity.CENTER);
                // Zero width with weight 1 makes the columns in a row share its width equally,
                // which is the width changetextsize fits the blank text into.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT,1f);
                params.gravity=Gravity.CENTER;
                nolinear.setLayoutParams(params);
                currlinear.addView(nolinear);
                ImageView ivPic = new ImageView(activity);
                LinearLayout.LayoutParams picparams = new LinearLayout.LayoutParams(qwidth,qheight);
                picparams.gravity=Gravity.CENTER;
                picparams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                ivPic.setLayoutParams(picparams);
                ivPic.setBackgroundResource(R.drawable.gradual_bluefull);
                // A missing file shows the failure placeholder, scaled to the cell size, instead.
                File imgfile = new File(AppUtils.newBuilder(picpath).append(questions[i]).toString());
                if (imgfile.exists()) {
                    ivPic.setImageURI(Uri.fromFile(imgfile));
                } else {
                    ivPic.setImageBitmap(AudioConverter.loadScaledBitmap(activity, R.drawable.img_load_failure, qwidth, qheight,
                            false));
                }
                ivPic.setScaleType(ImageView.ScaleType.FIT_XY);
                nolinear.addView(ivPic);

                TextView stwv = new TextView(activity);
                stwv.setGravity(Gravity.CENTER);

                LinearLayout.LayoutParams stwvparams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                stwv.setPadding(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                stwv.setLayoutParams(stwvparams);
                stwv.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                stwv.setText("_____");
                stwv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                stwv.setBackgroundResource(R.drawable.shape_wordquestion);
                nolinear.addView(stwv);
                // The blank's index in stuanswers equals its item index.
                stuanswers.add(stwv);
            }
        }

        btPre.setOnClickListener(new NavClickListener());
        btNxt.setOnClickListener(new NavClickListener());
        String answers = currfetdata.answer;
        if (answers!=null && answers.trim().length()>0){
            // Shuffling the Arrays.asList view gives a new bank order each time the view is
            // created, while the blanks keep item order.
            List<String> dboxitems = Arrays.asList(answers.split("\\^"));
            Collections.shuffle(dboxitems);
            for(int i=0;i<dboxitems.size();i++){
                String q = dboxitems.get(i).trim();
                // Visible bank word, laid out by wwAnswer.
                TextView currwtv = new TextView(activity);
                currwtv.setGravity(Gravity.CENTER);
                currwtv.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                currwtv.setLayoutParams(params);
                currwtv.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                currwtv.setText(q);
                currwtv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                currwtv.setBackgroundResource(R.drawable.shape_clicktext);
                wwAnswer.addView(currwtv);

                // Invisible twin in dragarea with the same text and style; it is what the user
                // actually drags.
                TextView twtv = new TextView(activity);
                twtv.setGravity(Gravity.CENTER);
                twtv.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                twtv.setLayoutParams(params);
                twtv.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                twtv.setText(q);
                twtv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                twtv.setBackgroundResource(R.drawable.shape_clicktext);
                dragarea.addView(twtv);
                // The two views are cross-tagged, bank word to twin and twin to bank word, and the
                // drag handler relies on this pairing in both directions.
                currwtv.setTag(twtv);
                twtv.setTag(currwtv);
                twtv.setVisibility(View.INVISIBLE);

            }
            // A negative score5 means the exercise was never attempted, so only the "not done"
            // icon is shown.
            int usc = currfetdata.score5;
            if (usc < 0){
                ivIfdo.setImageLevel(2);
            }
            else{ // 已做了的
                if (usc >= 3)
                    ivIfdo.setImageLevel(1);
                else
                    ivIfdo.setImageLevel(0);

                // Restores a saved attempt: each blank shows its saved word and any non-empty one
                // adds to errorcount. Restored blanks get no tag, so they cannot be lifted, and
                // their words stay visible in the bank.
                String ua = currfetdata.useranswer;
                if (ua != null && ua.trim().length()>0){
                    String[] stua = answers.split("\\^");
                    int ttc = stua.length;
                    String[] userans = ua.split("\\^");
                    for(int i=0;i<ttc;i++){
                        String stueans = stua[i].trim();
                        TextView strans = stuanswers.get(i);
                        String stuans = userans[i].trim();
                        strans.setText(stuans);
                        if (!stuans.equals("_____"))
                            errorcount++;
                        if (stuans.equals(stueans)){
                            strans.setBackgroundResource(R.drawable.shape_wordquestionright);
                        }else {
                            strans.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                            TextView corrent = new TextView(activity);
                            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            params1.setMargins(0,getResources().getDimensionPixelSize(R.dimen.App_size_dp2),0,0);
                            corrent.setLayoutParams(params1);
                            corrent.setGravity(Gravity.CENTER);
                            corrent.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                            corrent.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                            corrent.setText(stueans);
                            corrent.setTextColor(getResources().getColor(R.color.colorAndroidText));
                            corrent.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                            LinearLayout words = (LinearLayout) strans.getParent();
                            words.addView(corrent);
                            // Tagging the column lets a later checkAnswer find this label instead
                            // of adding another.
                            words.setTag(corrent);
                        }
                    }

                }

            }


            // The OK button is wired only when the exercise has an answer.
            rootView.findViewById(R.id.btOK).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the pressed background changes on down; grading runs on up, not on
                    // cancel, and the listener always returns false.
                    if (event.getAction()== MotionEvent.ACTION_DOWN){
                        v.setBackgroundResource(R.drawable.gradual_yellow_d);
                    }else if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()== MotionEvent.ACTION_CANCEL){
                        v.setBackgroundResource(R.drawable.gradual_yellow);
                        if (event.getAction()== MotionEvent.ACTION_CANCEL)
                            return false;
                        activity.hideKeyboard();
                        checkAnswer(exerType6.this);
                        // The drag area size is read again after grading, once the correction
                        // labels have been added.
                        dragarea.post(new Runnable() {
                            @Override
                            public void run() {
                                drawareaheight = dragarea.getHeight();
                                drawareawidth = dragarea.getWidth();
                            }
                        });

                    }
                    return false;
                }
            });
        }

        // Runs after layout so column widths are known; txtsize takes the first blank's 18 sp in
        // pixels, then every blank, restored text included, is fitted.
        llQuestions.post(new Runnable() {
            @Override
            public void run() {
                if (stuanswers.size()>0){
                    txtsize = stuanswers.get(0).getTextSize();
                }
                for (TextView tv:stuanswers) {
                    changetextsize(tv);
                }
            }
        });

        // Captured as a final local so the click handler below can use it.
        final int exerciseID = currfetdata._id;
        final Button btAddexercise = rootView.findViewById(R.id.btAddexercise);
        final Drawable mailimage;

        // The -400 unit offers removal from the book, other units offer adding; the 24 dp icon is
        // drawn above the text.
        if (currUnitInfo._id==-400){
            btAddexercise.setText("移出错题本");
            mailimage = getResources().getDrawable(R.drawable.ic_remove_word);
        }else{
            btAddexercise.setText("加入错题本");
            mailimage = getResources().getDrawable(R.drawable.ic_add_word);
        }
        mailimage.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btAddexercise.setCompoundDrawables(null, mailimage, null, null);

        btAddexercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Exercises without a positive ID send nothing; otherwise action 132 is sent and
                // the returned tag is kept for onDataReceived to match.
                if (exerciseID>0){
                    MainApp.bookInfo.m_exerbookrefresh = true;
                    responsetag = new HttpRequestTask(activity).addExercise(
                            String.valueOf(132),
                            String.valueOf(exerciseID),
                            String.valueOf(currUnitInfo._id));
                }
            }
        });
    }

    /**
     * Lists every exercise of the unit by title, with item id equal to index + 1 and order equal
     * to index; choosing one jumps there without grading the current exercise.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (currUnitInfo.m_exerlist==null)
                return;
            activity.hideKeyboard();
            PopupMenu popupMenu = new PopupMenu(activity,view);
            Menu sbMenu = popupMenu.getMenu();
            int menui=0;
            for (int i=0,lc =currUnitInfo.m_exerlist.size();i<lc;i++){
                ExerData exermenu = currUnitInfo.m_exerlist.get(i);
                sbMenu.add(0,menui+1,i,exermenu.title);
                menui++;
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    activity.hideKeyboard();
                    // Subtracting 1 undoes the offset added when the items were created.
                    int index = menuItem.getItemId()-1;
                    currUnitInfo.StudyingIndex = index;
                    navigatetopage(exerType6.this,index);
                    return true;
                }
            });
            popupMenu.show();
        }
    }
    /**
     * Previous and Next share one listener and tell the buttons apart by identity.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view==btPre){
                activity.hideKeyboard();
                // At index 0 the index stays put and the same exercise is opened again.
                if (currUnitInfo.StudyingIndex>0){
                    currUnitInfo.StudyingIndex--;
                }
                navigatetopage(exerType6.this,currUnitInfo.StudyingIndex);
            }else if (view==btNxt){
                activity.hideKeyboard();
                // Next always grades the current state before moving on, whether or not OK was
                // pressed earlier.
                checkAnswer(exerType6.this);
                // The label set in onViewCreated decides between the next exercise and the finish
                // screen.
                if (btNxt.getText().equals("继续")){
                    currUnitInfo.StudyingIndex++;
                    navigatetopage(exerType6.this,currUnitInfo.StudyingIndex);
                }else if (btNxt.getText().equals("结束")){
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            }
        }
    }
}
