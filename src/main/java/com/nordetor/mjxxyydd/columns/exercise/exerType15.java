/*
 * Shows one reading-comprehension exercise of the current unit, builds its questions and lettered
 * options at runtime, grades them and saves the result. onViewCreated reads the exercise at the
 * unit's StudyingIndex, wires the buttons and fills questionsLayout. For each question it adds a
 * stem TextView, a LinearLayout of options tagged with a QuestionTag, an optional hidden
 * explanation and a divider. OptionTouchListener writes the user's choice into that QuestionTag.
 * submitAnswers later walks the same LinearLayout children, marks right, wrong and key answers,
 * stores the scores in the shared ExerData and, for units with a positive id, posts them. Moving
 * between exercises goes through navigateToExercise, and the wrong-book request is answered in
 * onDataReceived.
 */
package com.nordetor.mjxxyydd.columns.exercise;

import app.common.util.text.AppUtils;
import app.base.core.tools.media.AudioConverter;
import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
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
import androidx.core.view.GravityCompat;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.ExerData;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Keeps the built views and the current exercise in public fields so the static helpers below,
 * which take the fragment as self, can reach them.
 */
public class exerType15 extends HostFragment {
    /**
     * Id returned by the last add/remove wrong-book request; onDataReceived shows a toast only for
     * a reply carrying this same id.
     */
    public String requestId;
    /**
     * Read once from MainApp.bookInfo when the fragment is created, so a later replacement of
     * m_CurrentUnit is not seen here; its StudyingIndex is the cursor that both navigation and
     * onViewCreated use.
     */
    public final BookInfo.UnitInfo currentUnit = MainApp.bookInfo.m_CurrentUnit;

    public Button prevButton, nextButton;
    /**
     * Exercise at StudyingIndex, set in onViewCreated; submitAnswers writes the scores and the
     * answer string into it.
     */
    public ExerData currentExer;
    /**
     * Status icon whose image level encodes the grade: 1 for a score5 of 3 or more, 0 below that,
     * 2 for a negative score5.
     */
    public ImageView ifdoImage;
    /**
     * Holds every generated question view; submitAnswers treats each LinearLayout child of it as
     * one question.
     */
    public LinearLayout questionsLayout;

    /**
     * Per-question state stored as the tag of its options LinearLayout, linking the option views
     * to the answer key and the user's pick.
     */
    public static class QuestionTag {
        /**
         * Option views in display order, so index 0 is option A and matches the integer tag set on
         * each view.
         */
        public final ArrayList<TextView> options = new ArrayList<>();
        /**
         * Index parsed from the answer key; stays -1 when the key is not a number, and then no
         * option is ever marked as correct.
         */
        public int correctIndex = -1;
        /**
         * The user's choice, -1 when nothing is chosen; set from the saved answer on load and by
         * OptionTouchListener on release.
         */
        public int selectedIndex = -1;
        /**
         * Explanation view revealed by submitAnswers; null when the explanation was absent or 3
         * characters or shorter.
         */
        public TextView noteView = null;
    }

    /**
     * Opens the screen for the exercise at index according to its qtype. 11 and 13 share one
     * screen, and a qtype not listed, such as 10 or 12, leaves the current screen as it is.
     * Callers move StudyingIndex first, because onViewCreated takes its exercise from that cursor.
     */
    public static void navigateToExercise(final exerType15 self, int index) {
        switch (self.currentUnit.m_exerlist.get(index).qtype) {
            case 1:
                self.activity.navController.navigate(R.id.id_exertype1);
                break;
            case 2:
                self.activity.navController.navigate(R.id.id_exertype2);
                break;
            case 3:
                self.activity.navController.navigate(R.id.id_exertype3);
                break;
            case 4:
                self.activity.navController.navigate(R.id.id_exertype4);
                break;
            case 5:
                self.activity.navController.navigate(R.id.id_exertype5);
                break;
            case 6:
                self.activity.navController.navigate(R.id.id_exertype6);
                break;
            case 7:
                self.activity.navController.navigate(R.id.id_exertype7);
                break;
            case 8:
                self.activity.navController.navigate(R.id.id_exertype8);
                break;
            case 9:
                self.activity.navController.navigate(R.id.id_exertype9);
                break;
            case 11:
            case 13:
                self.activity.navController.navigate(R.id.id_exertype11);
                break;
            case 14:
                self.activity.navController.navigate(R.id.id_exertype14);
                break;
            case 15:
                self.activity.navController.navigate(R.id.id_exertype15);
                break;
            case 16:
                self.activity.navController.navigate(R.id.id_exertype16);
                break;
        }
    }

    /**
     * Swaps the confirm button's background between pressed and normal drawables and submits with
     * feedback on release.
     */
    public class SubmitTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            }
            else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                // A cancelled gesture only restores the look; submission happens only on a real
                // release.
                if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL) return true;
                String buttonText = ((Button)view).getText().toString();
                // Submits only while the label matches the one set in onViewCreated, so changing
                // that text there disables submission.
                if("确认".equals(buttonText)) {
                    activity.playClickSound();

                    // submit all exercise.
                    submitAnswers(exerType15.this, true);
                }
            }
            // Consuming every event keeps the view's own touch handling, including click dispatch,
            // from running.
            return true;
        }
    }

    /**
     * Pops up a list of all exercises in the unit and jumps to the one picked.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Without an exercise list there is nothing to offer, so the tap is ignored before any
            // sound plays.
            if(currentUnit.m_exerlist == null) return;

            activity.playClickSound();

            PopupMenu popupMenu = new PopupMenu(activity, view);
            final Menu menu = popupMenu.getMenu();
            int size = currentUnit.m_exerlist.size();
            for(int i = 0; i < size; i++) {
                ExerData exer = currentUnit.m_exerlist.get(i);
                // Item ids are the 1-based position and the order is the 0-based position; the
                // click handler subtracts 1 to get the list index back, e.g. the third title has
                // id 3 and index 2.
                menu.add(Menu.NONE, (i + 1), i, exer.title);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();

                    int index = item.getItemId() - 1;
                    // The cursor is moved before navigating so the new screen loads the chosen
                    // exercise.
                    currentUnit.StudyingIndex = index;
                    navigateToExercise(exerType15.this, index);

                    return true;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Handles both the previous and the next button, which share one instance and are told apart
     * by identity.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if(view == prevButton) {
                activity.playClickSound();

                // At the first exercise the index stays 0 and the same exercise is opened again.
                if(currentUnit.StudyingIndex > 0)
                    currentUnit.StudyingIndex--;

                navigateToExercise(exerType15.this, currentUnit.StudyingIndex);
            }
            else if(view == nextButton) {
                // Next always grades and saves without the right/wrong reaction before leaving,
                // even if the user already confirmed, so each press submits again.
                submitAnswers(exerType15.this, false);

                // The action follows the label set in onViewCreated: "继续" advances the cursor and
                // opens that exercise, "结束" opens the finish screen.
                if(nextButton.getText().equals("继续"))
                    navigateToExercise(exerType15.this, ++currentUnit.StudyingIndex);
                else if(nextButton.getText().equals("结束"))
                    activity.navController.navigate(R.id.id_exerfinish);
            }
        }
    }

    /**
     * Marks an option as chosen on release and repaints all options of its question.
     */
    public class OptionTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Options sit directly inside their question's LinearLayout, whose tag holds the
            // QuestionTag; if either is missing the event is swallowed with no change.
            LinearLayout questionLayout = (LinearLayout) view.getParent();
            if(questionLayout == null) {
                return true;
            }
            QuestionTag questionTag = (QuestionTag) questionLayout.getTag();
            if(questionTag == null) {
                return true;
            }

            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                // The tag is the option's 0-based position, set when the option was created.
                int chosenIndex = (int) view.getTag();
                if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    // On cancel the option goes back to the selected or the normal background,
                    // depending on whether it already was the choice.
                    view.setBackgroundResource(chosenIndex == questionTag.selectedIndex ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
                    return true;
                }
                // The choice is stored at once but graded only later in submitAnswers, so picks
                // can be changed after a submit and are regraded on the next one.
                questionTag.selectedIndex = chosenIndex;
                Drawable blankDrawable;

                {
                    // A 20x32dp transparent drawable fills both sides so the text stays aligned
                    // whether or not an icon is shown.
                    blankDrawable = ContextCompat.getDrawable(activity, R.drawable.shape_none);
                    if(blankDrawable != null) {
                        blankDrawable.setBounds(0, 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                    }
                }
                // Every option is repainted, which also clears any right, wrong or key icons left
                // by an earlier submit.
                for(int i=0; i<questionTag.options.size(); i++) {
                    TextView optionTextView = questionTag.options.get(i);
                    optionTextView.setBackgroundResource(i == chosenIndex ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
                    optionTextView.setCompoundDrawablePadding(0);
                    optionTextView.setCompoundDrawables(blankDrawable, null, blankDrawable, null);
                }
            }
            return true;
        }
    }

    /**
     * Grades every question currently in questionsLayout, marks the options, stores the scores and
     * the answer string in currentExer and, for units with a positive id, posts them to the
     * server. showFeedback decides whether the activity's right/wrong reaction runs; the next
     * button passes false and the confirm button passes true.
     */
    public static void submitAnswers(final exerType15 self, boolean showFeedback) {
        int totalQuestions = 0;
        int correctAnswers = 0;
        StringBuilder answerBuilder = new StringBuilder();

        // Process all question options
        for(int i = 0; i < self.questionsLayout.getChildCount(); i++) {
            View child = self.questionsLayout.getChildAt(i);
            // Stems, explanations and dividers are not LinearLayouts, so only option containers
            // count; a question whose options were never built still counts and can only lower the
            // score.
            if(!(child instanceof LinearLayout)) {
                continue;
            }
            totalQuestions++;
            
            QuestionTag tag = (QuestionTag) child.getTag();
            Drawable blankDrawable;
            {
                blankDrawable = ContextCompat.getDrawable(self.activity, R.drawable.shape_none);
                if(blankDrawable != null)
                    blankDrawable.setBounds(0, 0,
                            self.getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                            self.getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
            }
            
            Drawable icon;
            for(int j = 0; j < tag.options.size(); j++) {
                TextView option = tag.options.get(j);
                icon = blankDrawable;
                
                // The chosen option gets a right or wrong icon that is 16dp wide at a 4dp offset;
                // with 4dp of drawable padding it takes 20dp, the same as the blank placeholder,
                // so the text does not shift.
                if(tag.selectedIndex == j) {
                    // User selected this option
                    if(tag.selectedIndex == tag.correctIndex) {
                        icon = ContextCompat.getDrawable(self.activity, R.drawable.ic_right);
                        // correctAnswers rises at most once per question, because only one j can
                        // equal selectedIndex.
                        correctAnswers++;
                    } else {
                        icon = ContextCompat.getDrawable(self.activity, R.drawable.ic_wrong);
                    }
                    
                    if(icon != null) {
                        int marginLeft = self.getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                        int marginRight = self.getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                        int iconWidth = self.getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
                        int iconHeight = self.getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
                        
                        icon.setBounds(marginLeft, 0, iconWidth + marginRight, iconHeight);
                    }
                    option.setCompoundDrawablePadding(self.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                } else {
                    // Option not selected by user
                    if(tag.correctIndex == j) {
                        // This is the correct answer, show a hint
                        icon = ContextCompat.getDrawable(self.activity, R.drawable.ic_key_answer);
                        // An unchosen correct option shows the 20x20dp key icon with no padding,
                        // again 20dp wide; other unchosen options keep the blank placeholder.
                        if(icon != null)
                            icon.setBounds(0, 0,
                                    self.getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                                    self.getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                    }
                    option.setCompoundDrawablePadding(0);
                }
                
                // The right side always gets the blank placeholder, so the same width is reserved
                // on both sides of every option.
                option.setCompoundDrawables(icon, null, blankDrawable, null);
            }
            // The explanation, if there is one, is revealed once grading is done.
            if(tag.noteView != null)
                tag.noteView.setVisibility(View.VISIBLE);
            // Collect answer for storage
            answerBuilder.append(tag.selectedIndex).append("^");
        }

        // Calculate scores based on correct answers
        int score5 = 0;
        int score100 = 0;
        if(totalQuestions > 0) {
            // Rounded share on a 0 to 5 scale, e.g. 3 of 4 correct gives 15.0/4 = 3.75, which
            // rounds to 4; with no questions it stays 0.
            score5 = (int) Math.round((5.0 * correctAnswers) / totalQuestions);
        }
        if(totalQuestions > 0) {
            // Same share times 1000, e.g. 3 of 4 correct gives 750 and 1 of 3 gives 333.
            score100 = (int) Math.round((1000.0 * correctAnswers) / totalQuestions);
        }

        // Update UI based on score
        if(score5 >= 0) {
            // A score5 of 3 or more means at least half were right after rounding: 2 of 4 gives
            // 2.5, which rounds to 3, while 5 of 11 gives 2.27, which rounds to 2.
            if(score5 >= 3) {
                self.ifdoImage.setImageLevel(1);

                if(showFeedback) self.activity.onAnswerRight();
            } else {
                self.ifdoImage.setImageLevel(0);

                if(showFeedback) self.activity.onAnswerWrong();
            }
        } else {
            self.ifdoImage.setImageLevel(2);
        }

        // Each question adds its selectedIndex and a '^', so B on the first question and nothing
        // on the second gives "1^-1^" before trimEnd; onViewCreated splits this back on '^' in the
        // same order.
        String savedString = AppUtils.trimEnd(answerBuilder, 1, 0);
        self.currentExer.score5 = score5;
        self.currentExer.score100 = score100;
        self.currentExer.useranswer = savedString;

        // Only units with a positive id are sent; for the wrong-question book (-400) and other
        // non-positive ids the result stays in currentExer.
        if(self.currentUnit._id > 0) {
            self.currentUnit.dataupdated = true;

            String index = String.valueOf(self.currentExer.index);
            String _id = String.valueOf(self.currentExer._id);
            String score5Str = String.valueOf(self.currentExer.score5);
            String score100Str = String.valueOf(self.currentExer.score100);
            String useranswer = self.currentExer.useranswer;

            // submit to server.
            new HttpRequestTask(self.activity).submitExercise(
                    String.valueOf(130), index, _id, score5Str, score100Str, useranswer);
        }
        // Marked as submitted whether or not anything was sent.
        self.currentExer.submited = true;
    }

    /**
     * Records the screen's path name on the base class and inflates the layout; all content is
     * filled in onViewCreated.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentPath = "ExerType15";
        return inflater.inflate(R.layout.fragment_exertype15, container, false);
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // main info; unit id -400 is the wrong-question book.
        activity.setTitles(
                ((currentUnit._id == -400) ? "错题本" : "同步练习"),
                "阅读理解题");

        boolean invalidExer = false;
        // Only the upper bound is checked; an index past the end or a null entry sends the user
        // back to the wrong book or the start screen instead of showing anything.
        if(currentUnit.StudyingIndex < currentUnit.m_exerlist.size()) {
            currentExer = currentUnit.m_exerlist.get(currentUnit.StudyingIndex);
            if(currentExer == null) invalidExer = true;
        }
        else invalidExer = true;
        if(invalidExer) {
            if(currentUnit._id == -400)
                activity.navController.navigate(R.id.id_exerbook);
            else
                activity.navController.navigate(R.id.id_exerstart);

            return;
        }

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        TextView tvMidInfo = rootView.findViewById(R.id.tvExerciseInfo);

        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button backButton = rootView.findViewById(R.id.btGoback);
        ifdoImage = rootView.findViewById(R.id.ivIfdo);
        questionsLayout = rootView.findViewById(R.id.llQuestions);

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();

                // With exercise state 0 the user goes back to the wrong book or the start screen,
                // depending on the unit; any other state goes to the finish screen.
                if(currentUnit.m_Exerstate == 0)
                    activity.navController.navigate((currentUnit._id == -400) ? R.id.id_exerbook : R.id.id_exerstart);
                else
                    activity.navController.navigate(R.id.id_exerfinish);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        int count = currentUnit.m_exerlist.size();
        // Shows the 1-based position, e.g. StudyingIndex 2 of 5 exercises reads 3/5.
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（阅读理解） %d/%d", currentUnit.StudyingIndex+1, count));
        prevButton.setText("上一题");
        // On the first exercise the previous button is hidden but still takes up its space.
        if(currentUnit.StudyingIndex == 0)
            prevButton.setVisibility( View.INVISIBLE);
        else prevButton.setVisibility( View.VISIBLE);

        // NavClickListener checks this label, so it decides between moving on and finishing.
        nextButton.setText(currentUnit.StudyingIndex == (count-1) ? "结束" : "继续");

        // the back button and its space are only shown when the exercise state is not 0.
        Space space = rootView.findViewById(R.id.spGoback);
        if(currentUnit.m_Exerstate != 0) {
            backButton.setVisibility(View.VISIBLE);
            space.setVisibility(View.VISIBLE);

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            });
        }
        else {
            backButton.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
        }

        // content info.
        tvMidInfo.setText("    请仔细阅读材料，然后做题。");

        // add onclick listener.
        NavClickListener navClickListener = new NavClickListener();
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        // Add submit button handler
        SubmitTouchListener submitTouchListener = new SubmitTouchListener();
        Button okButton = rootView.findViewById(R.id.btOK);
        okButton.setText("确认");
        okButton.setOnTouchListener(submitTouchListener);

        // Copied into a final local for the click handler below, which sends only positive ids.
        final int exerId = currentExer._id;
        Button btAddexercise = rootView.findViewById(R.id.btAddexercise);
        final Drawable drawable;
        // In the wrong-question book the same button removes instead of adding; onDataReceived
        // uses the same -400 check to word its toast.
        if (currentUnit._id == -400) {

            btAddexercise.setText("移出错题本");
            drawable  = getResources().getDrawable(R.drawable.ic_remove_word);
        } else {

            btAddexercise.setText("加入错题本");

            drawable  = getResources().getDrawable(R.drawable.ic_add_word);
        }
        // setCompoundDrawables draws the drawable at exactly the bounds set here, 24x24dp, so the
        // bounds must be set before the call.
        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btAddexercise.setCompoundDrawables(null, drawable, null, null);

        // Add listener for add/remove exercise buttons
        btAddexercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(exerId > 0) {
                    // Sets the book's refresh flag and keeps the returned request id so
                    // onDataReceived can match the reply.
                    MainApp.bookInfo.m_exerbookrefresh = true;

                    requestId = new HttpRequestTask(activity).addExercise(
                            String.valueOf(132),
                            String.valueOf(exerId),
                            String.valueOf(currentUnit._id));
                }
            }
        });

        // Set the prompt of the question.
        TextView promptTextView = rootView.findViewById(R.id.tvPrompt);
        // The prompt may carry HTML markup, which Html.fromHtml renders.
        promptTextView.setText(Html.fromHtml(currentExer.prompt));

        // set a picture.
        String fileName = currentExer.media;
        ImageView ivExercise = rootView.findViewById(R.id.ivExercise);
        // A media name of 2 characters or fewer counts as no image, and the image view is hidden.
        if(fileName != null && fileName.length() > 2) {
            // Image width: the available width minus 32dp of padding
            int padding = (int) (MainApp.scale * 32 + 0.5f);
            // The 32dp padding is converted to pixels with rounding; e.g. with scale 3 on a 1080px
            // screen the padding is 96, the width 984 and the 4:3 height 738.
            int optionWidth = MainApp.screenWidth - padding;
            
            // Set a reasonable height based on the width (maintain aspect ratio)
            int imageHeight = (int)(optionWidth * 0.75); // 4:3 aspect ratio
            
            // Modify the LayoutParams to set the height
            LinearLayout.LayoutParams ivParams = (LinearLayout.LayoutParams) ivExercise.getLayoutParams();
            ivParams.height = imageHeight; // Set calculated height
            ivExercise.setLayoutParams(ivParams);

            // The path is built from the files directory, "/book", the book id, "/img/" and the
            // media name.
            File file = new File(AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/img/", fileName));
            // When the file is missing, a failure image scaled to the same width and height takes
            // its place, so the layout keeps its size.
            if(file.exists()) {
                ivExercise.setImageURI(Uri.fromFile(file));
            } else {
                // Show the load-failure image in the same size
                Bitmap errorBitmap = AudioConverter.loadScaledBitmap(activity, R.drawable.img_load_failure, optionWidth, imageHeight, false);
                ivExercise.setImageBitmap(errorBitmap);
            }
        }
        else ivExercise.setVisibility(View.GONE);

        // Get all required exercise data
        String question = currentExer.question;
        String items = currentExer.items;
        String rightkey = currentExer.answer;
        String explain = currentExer.note;
        
        // Check if essential data is available
        if (TextUtils.isEmpty(question) || TextUtils.isEmpty(items) || 
            TextUtils.isEmpty(rightkey) || explain == null) {
            // If any of the four texts is missing, no questions are built; the buttons stay wired,
            // and a submit then finds no questions and records a score of 0.
            return;
        }

        // Process previous answers if exercise was already done
        boolean done = false;
        String[] oldAnswers = null;
        // A non-negative score5 means the exercise was graded; if a saved answer string exists
        // too, the screen opens in review mode with the old picks marked.
        if(currentExer.score5 >= 0) {
            if(currentExer.score5 >= 3) {
                ifdoImage.setImageLevel(1);
            } else {
                ifdoImage.setImageLevel(0);
            }

            String useranswer = currentExer.useranswer;
            if (useranswer != null) {
                done = true;
                oldAnswers = useranswer.split("\\^");
            }
        } else {
            ifdoImage.setImageLevel(2);
        }
        
        // Define margins and padding
        int margin = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
        int padding = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
        OptionTouchListener optionTouchListener = new OptionTouchListener();
        
        // Split question, options, answers, and explanations
        String[] questions = question.split("\\^");
        String[] optionsList = items.split("\\^");
        String[] answers = rightkey.split("\\^");
        String[] explains = explain.split("\\^");
        
        // Create layouts for each question
        for (int i = 0; i < questions.length; i++) {
            String quesStem = questions[i];
            QuestionTag tag = new QuestionTag();
            
            // Create question TextView
            TextView questionTextView = new TextView(activity);
            questionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            LinearLayout.LayoutParams qLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            qLayoutParams.setMargins(margin, 0, margin, 0);
            questionTextView.setLayoutParams(qLayoutParams);
            questionTextView.setTextColor(getResources().getColor(R.color.colorAndroidText));
            // Each "___" in the stem becomes a five-underscore blank inside a span with a light
            // green background.
            quesStem = quesStem.replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>");
            questionTextView.setText(Html.fromHtml(quesStem));
            questionsLayout.addView(questionTextView);
            
            // Create options layout for this question
            LinearLayout optionsLayout = new LinearLayout(activity);
            optionsLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams oLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            optionsLayout.setLayoutParams(oLayoutParams);
            // The QuestionTag is stored on this container, which is where OptionTouchListener and
            // submitAnswers look for it.
            optionsLayout.setTag(tag);
            optionsLayout.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp48), 0);
            questionsLayout.addView(optionsLayout);
            
            // Add options
            if (i < optionsList.length && i < answers.length) {
                // If this question has no options text or no answer key entry, the container stays
                // empty but submitAnswers still counts it.
                String options = optionsList[i];
                if (!TextUtils.isEmpty(options)) {
                    // Process rightkey answer
                    tag.correctIndex = AudioConverter.parseInt(answers[i], -1);
                    
                    // Process user's previous answer if available
                    int oldAnswer = -1;
                    // A saved answer list shorter than the question list leaves the remaining
                    // questions unanswered (-1).
                    if (done && i < oldAnswers.length) {
                        oldAnswer = AudioConverter.parseInt(oldAnswers[i], -1);
                    }
                    tag.selectedIndex = oldAnswer;
                    
                    // Get blank drawable for alignment
                    Drawable blankDrawable = ContextCompat.getDrawable(activity, R.drawable.shape_none);
                    if (blankDrawable != null) {
                        blankDrawable.setBounds(0, 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                    }
                    
                    // Split options
                    String[] optionArray = options.split("\r\n");
                    
                    // Process each option
                    for (int j = 0; j < optionArray.length; j++) {
                        // Options are separated by CRLF within one question and lettered from A by
                        // position, e.g. "cat\r\ndog" gives "A. cat" and "B. dog".
                        String optionText = (char) ('A' + j) + ". " + optionArray[j];
                        
                        // Create option TextView
                        TextView optionTextView = new TextView(activity);
                        LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        optionParams.setMargins(0, margin, 0, margin);
                        optionTextView.setLayoutParams(optionParams);
                        optionTextView.setGravity(GravityCompat.START | Gravity.CENTER_VERTICAL);
                        optionTextView.setText(optionText);
                        tag.options.add(optionTextView);
                        optionTextView.setTextColor(Color.BLACK);
                        optionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        optionTextView.setPadding(0, padding, padding, padding);
                        optionTextView.setOnTouchListener(optionTouchListener);
                        // OptionTouchListener reads this position tag back as the chosen index.
                        optionTextView.setTag(j);
                        optionsLayout.addView(optionTextView);
                        
                        // Set background and icon based on rightkey/user answer
                        Drawable icon;
                        // In review mode the marks match the ones submitAnswers draws, with the
                        // same icon sizes, so a reopened exercise looks as it did after grading.
                        if (done) {
                            // Show markers for correct/incorrect answers
                            if (oldAnswer == j) {
                                // User's previous answer
                                optionTextView.setBackgroundResource(R.drawable.gradual_lblue);
                                
                                icon = (oldAnswer == tag.correctIndex) ?
                                        ContextCompat.getDrawable(activity, R.drawable.ic_right) :
                                        ContextCompat.getDrawable(activity, R.drawable.ic_wrong);
                                
                                if (icon != null) {
                                    int leftMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                                    int rightMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                                    int iconWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
                                    int iconHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
                                    
                                    icon.setBounds(leftMargin, 0, iconWidth + rightMargin, iconHeight);
                                }
                                optionTextView.setCompoundDrawablePadding(
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                            } else {
                                // Not user's answer
                                optionTextView.setBackgroundResource(R.drawable.gradual_blue);
                                
                                icon = blankDrawable;
                                if (j == tag.correctIndex) {
                                    // Correct answer
                                    icon = ContextCompat.getDrawable(activity, R.drawable.ic_key_answer);
                                    if (icon != null) {
                                        icon.setBounds(0, 0,
                                                getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                                                getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                                    }
                                }
                                optionTextView.setCompoundDrawablePadding(0);
                            }
                        } else {
                            // Not answered yet
                            optionTextView.setBackgroundResource(R.drawable.gradual_blue);
                            // Unanswered options get placeholders on both sides and no icon.
                            icon = blankDrawable;
                            optionTextView.setCompoundDrawablePadding(0);
                        }
                        
                        optionTextView.setCompoundDrawables(icon, null, blankDrawable, null);
                    }
                    
                    // Add explanation if available
                    if (i < explains.length) {
                        String explanation = explains[i];
                        // Explanations of 3 characters or fewer are skipped and leave noteView
                        // null.
                        if (explanation.length() > 3) {
                            TextView explanationTextView = new TextView(activity);
                            if (done)  {
                                explanationTextView.setVisibility(View.VISIBLE);
                            } else {
                                explanationTextView.setVisibility(View.GONE);
                            }
                            LinearLayout.LayoutParams explainParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            explainParams.setMargins(0, margin, 0, margin);
                            explanationTextView.setLayoutParams(explainParams);
                            explanationTextView.setGravity(GravityCompat.START | Gravity.CENTER_VERTICAL);
                            explanationTextView.setText(Html.fromHtml(explanation));
                            explanationTextView.setPadding(0, padding, padding, padding);
                            tag.noteView = explanationTextView;
                            // The explanation goes into questionsLayout after the options
                            // container, not inside it, so it never joins the option list or its
                            // touch handling.
                            questionsLayout.addView(explanationTextView);
                        }
                    }
                }
            }
            
            // Add divider between questions (except last one)
            if (i != questions.length - 1) {
                // A 1dp divider separates consecutive questions, with none after the last.
                View divider = new View(activity);
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                dividerParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12));
                divider.setLayoutParams(dividerParams);
                divider.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                questionsLayout.addView(divider);
            }
        }
    }

    @Override
    public void onDataReceived(int taskType, String requestId, JSONArray result, String resultString, byte[] datas) {
        switch (taskType) {
            case 132:
                // Replies to other requests of the same type are ignored because their id differs
                // from the stored one.
                if(requestId.equals(this.requestId)) {
                    String oprString = (currentUnit._id == -400) ? "移出" : "添加";
                    // The toast reports success only when the reply text is exactly "OK"; anything
                    // else asks the user to try again later.
                    String prompt = resultString.equals("OK") ? AppUtils.newBuilder(oprString) + "错题本成功。" : AppUtils.joinBuilder("未能正确", oprString) + "错题本，请稍后再试。";
                    Toast.makeText(activity, prompt, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Only the base class teardown runs; the view fields keep their references.
        super.onDestroyView();
    }
}
