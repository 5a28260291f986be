/*
 * Builds an exercise dialog whose layout and behaviour depend on ExerData.qtype. Types 1, 2 and 4
 * let the learner tap text or image options, with an optional picture or audio clip. Types 3, 5
 * and 6 fill blanks by dragging word chips across an overlay layer. The constructor inflates the
 * layout, parses the exercise strings (options split on CRLF, answers on "^", passages on "##")
 * and attaches the inner listeners, which all share the outer instance's view fields, mediaPlayer,
 * hintTimer and drag state. checkAnswers grades the blanks when OK is pressed, fitAllText shrinks
 * blank text once layout is done, and dismissing the dialog cancels the timer, releases the player
 * and notifies the callback.
 */
package app.exercise.dialog;

import app.common.util.text.AppUtils;
import app.base.core.tools.media.AudioConverter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nordetor.mjxxyydd.MainActivity;
import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.ExerData;
import com.nordetor.mjxxyydd.utilitis.WordWrapView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * All fields are public and mutable because the inner listener classes and the two static helpers,
 * which receive the instance as a parameter, read and change them after the constructor returns.
 */
public class ExerciseDialog {

    /**
     * May be null; the dismiss listener checks it before calling exerComplete.
     */
    public final ExerciseCallback callback;
    public final Dialog dialog;
    public final Context context;

    //资源
    public final Resources resources;
    /**
     * Filled by casting the Context passed to the constructor, so that Context must be a
     * MainActivity or construction fails with a ClassCastException.
     */
    public final MainActivity activity;
    public final View rootView;
    public final ExerData exerData;
    /**
     * Every media, image and audio name taken from the exercise is appended straight onto this
     * prefix to form a file path, with no separator added in between.
     */
    public final String mediaBaseDir;

    //持有的控件
    public TextView tipsView;
    /**
     * For qtype 3, holds one blank TextView per answer token, in the token order of
     * exerData.answer; checkAnswers and the drag listener look these up by child index.
     */
    public WordWrapView questionWordWrap;
    /**
     * Container for qtype 5 sentence rows and qtype 6 image rows; it is hidden for qtype 3.
     */
    public LinearLayout questionLayout;
    /**
     * Holds the shuffled word chips for drag types; each chip's tag is its hidden twin in
     * dragLayout.
     */
    public WordWrapView answerWordWrap;
    /**
     * Overlay layer that holds the draggable copies of the chips and receives every drag touch
     * through DragTouchListener.
     */
    public RelativeLayout dragLayout;
    public ImageView audioIcon;
    /**
     * For choice types, holds option TextViews (qtype 1 and 4) or rows of two ImageViews (qtype
     * 2); child order matches each option's tag index.
     */
    public LinearLayout itemsLayout;

    //媒体播放器
    public MediaPlayer mediaPlayer;

    //数据
    public String[] itemsArray;
    /**
     * Created only where a HintClickListener is also attached to tipsView, so the listener can
     * call cancel and start on it without a null check.
     */
    public HintTimer hintTimer;

    //拖动区域的大小
    public int areaWidth;
    /**
     * Size of dragLayout in pixels, used to clamp drag positions; stays 0 until the runnable
     * posted to dragLayout runs after layout.
     */
    public int areaHeight;
    /**
     * Last raw screen coordinates of the finger, so each ACTION_MOVE shifts the dragged view by
     * the movement since the previous event.
     */
    public float lastTouchX;
    public float lastTouchY;
    //当前的拖拽视图
    public TextView dragView;
    //全部填空视图
    public ArrayList<TextView> optionViews;
    //临时储存默认文字大小
    public float defaultTextSize;
    //存储当前选择的索引
    public int selectedIndex;

    //初始化View
    @SuppressLint({"InflateParams", "ClickableViewAccessibility", "SetTextI18n"})
    public ExerciseDialog(Context context, ExerData exercise, ExerciseCallback callback) {
        //使用一个名为DialogTools的主题创建一个Dialog对象
        dialog = new Dialog(context, R.style.DialogTools);
        //从传入的Context中获取对应的Activity
        activity = (MainActivity) context;
        //从传入的Context中获取资源对象
        resources = context.getResources();
        //从传入的Context中创建一个LayoutInflater对象，并使用该对象加载对应的布局
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_test, null);
        // The rest of the class uses the inflated view's context rather than the parameter; c
        // below is a final alias for the anonymous classes and view builders.
        this.context = rootView.getContext();
        this.exerData = exercise;
        this.callback = callback;
        //设置Dialog消失时回调
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Dismissing is the cleanup point for this object: stop the hint countdown, free the
            // player, then report completion.
            @Override// 10.当此对话框关闭
            public void onDismiss(DialogInterface dialog) {
                if (hintTimer != null) {
                    hintTimer.cancel();
                }
                if (mediaPlayer != null) {
                    // Nulling the field after release makes the listeners' null checks skip
                    // playback if a view event still arrives afterwards.
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                // Called on every dismissal, whether the exercise was answered or not.
                if (callback != null) {
                    callback.exerComplete();
                }
            }
        });
        // 由应用存储路径和书籍ID拼出课程媒体目录
        mediaBaseDir = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/lesson/");

        // Instruction line above the exercise; each branch below sets its text to match the
        // question type.
        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);//题目
        String media = exercise.media;
        String items = exercise.items;
        ScrollView svtype1_2_4 = rootView.findViewById(R.id.svtype1_2_4);
        ScrollView svtype3_5_6 = rootView.findViewById(R.id.svtype3_5_6);
        // Types 1, 2 and 4 use the choice scroll view, types 3, 5 and 6 use the drag scroll view,
        // and any other value only switches to the drag view with nothing built in it.
        int qtype = exercise.qtype;
        final Context c = this.context;
        if (qtype == 1 || qtype == 2 || qtype == 4) {//选择类题型
            tipsView = rootView.findViewById(R.id.tvTips_1_2_4);
            audioIcon = rootView.findViewById(R.id.ivAudio);
            itemsLayout = rootView.findViewById(R.id.llItems);
            ImageView ivExercise = rootView.findViewById(R.id.ivExercise);
            TextView tvQuestion = rootView.findViewById(R.id.tvQuestion);
            String question = exercise.question;

            svtype1_2_4.setVisibility(View.VISIBLE);
            svtype3_5_6.setVisibility(View.GONE);
            if (qtype == 1) {
                audioIcon.setVisibility(View.GONE);//关闭听力图标
                // A media name longer than two characters counts as a picture to show; shorter
                // values hide the image and change the instruction text.
                if (media != null && media.length() > 2) {
                    tvExerciseInfo.setText("请根据题干和图片，选出正确的选项。");
                    // 图片尺寸：高度为宽度的0.75倍
                    int imagewidth = MainApp.screenWidth - (int) (152 * MainApp.scale + 0.5f);
                    int imageheight = (int) (imagewidth * 0.75);
                    // 重设ImageView尺寸
                    LinearLayout.LayoutParams imageparams = (LinearLayout.LayoutParams) ivExercise.getLayoutParams();
                    imageparams.height = imageheight;
                    ivExercise.setLayoutParams(imageparams);
                    // 设定图片
                    File image = new File(AppUtils.concat(mediaBaseDir, media));
                    // A missing picture file is replaced by a placeholder bitmap scaled to the
                    // same size, so the layout keeps its height.
                    if (image.exists()) {
                        ivExercise.setImageURI(Uri.fromFile(image));
                    } else {
                        Bitmap bitmap = AudioConverter.loadScaledBitmap(c, R.drawable.img_load_failure, imagewidth, imageheight, false);
                        ivExercise.setImageBitmap(bitmap);
                    }
                } else {
                    tvExerciseInfo.setText("请根据题干，选出正确的选项。");
                    ivExercise.setVisibility(View.GONE);
                }
                // The question is stored as "stem^hint". For example "She ___ tall.^use is" shows
                // "She ___ tall." with the blank highlighted, and the text after "^" decides
                // whether the hint button is shown.
                boolean hastips = false;
                if (!TextUtils.isEmpty(question)) {
                    String strtype = question.substring(0, question.indexOf("^"));
                    // Each "___" in the stem is rendered through Html.fromHtml as a
                    // five-underscore span with a green background.
                    tvQuestion.setText(Html.fromHtml(strtype.replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>")));
                    // Whitespace after "^" does not count as a hint, so "She ___ tall.^ " leaves
                    // the hint button invisible.
                    hastips = !TextUtils.isEmpty(question.substring(question.indexOf("^") + 1).trim());
                } else {
                    tvQuestion.setText("");
                }
                if (hastips) {
                    tipsView.setVisibility(View.VISIBLE);
                    tipsView.setOnClickListener(new HintClickListener());
                    // Total time and interval are both 3000 ms, so a revealed hint stays for three
                    // seconds before HintTimer.onFinish restores the prompt.
                    hintTimer = new HintTimer(3000, 3000);
                } else {
                    tipsView.setVisibility(View.INVISIBLE);
                }
                // One listener instance serves every option; it tells them apart by each view's
                // integer tag.
                TextOptionTouchListener listener = new TextOptionTouchListener();
                if (items != null && items.trim().length() > 0) {
                    // One option per CRLF-separated line; a file with bare LF line endings would
                    // give a single option.
                    String[] optionsarray = items.split("\r\n");
                    for (int i = 0; i < optionsarray.length; i++) {
                        // Option letters come from the index: 65 is 'A', so index 0 is labelled
                        // "A. " and index 2 "C. ".
                        String letter = String.valueOf((char) (i + 65));
                        String strmp3 = letter + ". " + optionsarray[i];
                        TextView option = new TextView(c);
                        option.setGravity(Gravity.START);
                        option.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp4), 0, resources.getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.START;
                        params.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp1), resources.getDimensionPixelSize(R.dimen.App_size_dp4), resources.getDimensionPixelSize(R.dimen.App_size_dp1), resources.getDimensionPixelSize(R.dimen.App_size_dp4));
                        option.setLayoutParams(params);
                        option.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        option.setPadding(0, resources.getDimensionPixelSize(R.dimen.App_size_dp4), 0, resources.getDimensionPixelSize(R.dimen.App_size_dp4));
                        option.setText(strmp3);
                        option.setTextColor(resources.getColor(R.color.colorAndroidText));
                        option.setBackgroundResource(R.drawable.gradual_blue);
                        // Reserves a 24dp left drawable slot, the same slot
                        // TextOptionTouchListener later fills with the key, right or wrong icon,
                        // so option text does not shift when marked.
                        Drawable icon = ContextCompat.getDrawable(c, R.drawable.shape_none);
                        if (icon != null) {
                            icon.setBounds(0, 0,
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp24), resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                        }
                        option.setCompoundDrawablePadding(0);
                        option.setCompoundDrawables(icon, null, null, null); // 将icon设置在文字左
                        option.setOnTouchListener(listener);
                        // The tag is the option's zero-based index, which TextOptionTouchListener
                        // compares with exerData.answer as a string.
                        option.setTag(i);
                        itemsLayout.addView(option);
                    }
                }
            } else if (qtype == 2) {
                // Listening type: no picture, a speaker icon, and image options arranged two per
                // row.
                ivExercise.setVisibility(View.GONE);
                audioIcon.setVisibility(View.VISIBLE);
                mediaPlayer = new MediaPlayer();
                // Level 0 is shown once playback is prepared; the completion listener sets level 1
                // again when the audio file is still valid.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        audioIcon.setImageLevel(0);
                    }
                });
                // Only the enabled icon with a path tag of at least three characters pointing to a
                // non-empty file is switched back to level 1.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        ImageView icon = audioIcon;
                        // 音频文件有效时恢复可播放图标
                        if (icon != null && icon.isEnabled()) {
                            String path = (String) icon.getTag();
                            if (path != null && path.length() >= 3) {
                                File file = new File(path);
                                if (file.exists() && file.isFile() && file.length() > 0L) {
                                    icon.setImageLevel(1);
                                }
                            }
                        }
                    }
                });
                AudioClickListener listener = new AudioClickListener();
                // 音频文件路径
                String path = AppUtils.concat(mediaBaseDir, media);
                // 启用音频播放
                File file = new File(path);
                // Only a real, non-empty file gets the path tag, the level-1 icon and the click
                // listener; otherwise the icon shows level 0 and tapping it does nothing.
                if (file.exists() && file.isFile() && file.length() > 0L) {
                    audioIcon.setTag(path);
                    audioIcon.setImageLevel(1);
                    audioIcon.setOnClickListener(listener);
                } else {
                    audioIcon.setImageLevel(0);
                }
                boolean hastips = false;
                if (!TextUtils.isEmpty(question)) {
                    // A "^" at position 0 or no "^" at all shows the whole question and disables
                    // hints; only a "^" after at least one character splits stem from hint.
                    int indexOf = question.indexOf("^");
                    if (indexOf > 0) {
                        tvQuestion.setText(question.substring(0, question.indexOf("^")));
                        indexOf++;
                        hastips = !TextUtils.isEmpty(question.substring(indexOf).trim());
                    } else {
                        tvQuestion.setText(question);
                        hastips = false;
                    }
                    tvQuestion.setTag(audioIcon.getTag()); // the listener plays the view's tag path
                    // Tapping the question text replays the audio through the same
                    // AudioClickListener, which reads the path from the tag copied just above.
                    tvQuestion.setOnClickListener(listener);
                } else {
                    tvQuestion.setText("");
                }
                tvExerciseInfo.setText("请根据题干，选出正确的图片。");

                if (items != null && items.trim().length() > 0) {
                    // Kept in a field because ImageOptionTouchListener reloads these files by
                    // index when it marks the pictures.
                    itemsArray = items.split("\r\n");
                    LinearLayout.LayoutParams params;
                    LinearLayout.LayoutParams lp;
                    LinearLayout row = null;
                    ImageOptionTouchListener listener1 = new ImageOptionTouchListener();

                    for (int i = 0; i < itemsArray.length; i++) {
                        // 每行2个
                        if (i % 2 == 0) {
                            // 创建线性布局
                            row = new LinearLayout(c);
                            params = AppUtils.createLayoutParams(row, 0, Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.gravity = Gravity.CENTER;
                            row.setLayoutParams(params);
                            itemsLayout.addView(row);
                        }
                        ImageView iv = new ImageView(c);
                        lp = new LinearLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.App_size_dp128), resources.getDimensionPixelSize(R.dimen.App_size_dp96));
                        lp.gravity = Gravity.CENTER;
                        lp.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp8), resources.getDimensionPixelSize(R.dimen.App_size_dp8),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp8), resources.getDimensionPixelSize(R.dimen.App_size_dp8));
                        iv.setLayoutParams(lp);
                        iv.setBackgroundResource(R.drawable.gradual_bluefull);
                        // 设定图片
                        File image = new File(mediaBaseDir + itemsArray[i]);
                        if (image.exists()) {
                            iv.setImageURI(Uri.fromFile(image));
                        } else {
                            final Bitmap bitmap = AudioConverter.loadScaledBitmap(c, R.drawable.img_load_failure, resources.getDimensionPixelSize(R.dimen.App_size_dp128), resources.getDimensionPixelSize(R.dimen.App_size_dp96), false);
                            iv.setImageBitmap(bitmap);
                        }
                        iv.setScaleType(ImageView.ScaleType.FIT_XY);
                        iv.setOnTouchListener(listener1);
                        // The tag is the image's index in itemsArray and is compared with the
                        // number at the start of exerData.answer.
                        iv.setTag(i);
                        row.addView(iv);
                    }

                }

                if (hastips) {
                    tipsView.setVisibility(View.VISIBLE);
                    tipsView.setOnClickListener(new HintClickListener());
                    hintTimer = new HintTimer(3000, 3000);
                } else {
                    tipsView.setVisibility(View.INVISIBLE);
                }
            } else if (qtype == 4) {
                // Listen-and-choose type: a small 32dp play/pause icon replaces the picture, and
                // the options are text, as in qtype 1.
                audioIcon.setVisibility(View.GONE);//关闭听力图标
                ivExercise.setLayoutParams(new LinearLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.App_size_dp32), resources.getDimensionPixelSize(R.dimen.App_size_dp32)));
                ivExercise.setVisibility(View.VISIBLE);
                // The tag tracks playback state: 0 means stopped, 1 means playing, and null (set
                // below) means no usable audio file.
                ivExercise.setTag(0);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        ivExercise.setTag(0);
                        ivExercise.setImageResource(R.drawable.ic_playdd);
                    }
                });
                // Returning false lets MediaPlayer also call the completion listener after an
                // error, so the icon is reset either way.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        ivExercise.setTag(0);
                        ivExercise.setImageResource(R.drawable.ic_playdd);
                        return false;
                    }
                });

                if (media != null && media.length() > 2) {
                    tvExerciseInfo.setText("听语音，选答案。");//听录音
                    String path = mediaBaseDir + media;
                    File file = new File(path);
                    if (file.exists() && file.isFile() && file.length() > 0L) {
                        // The clip is prepared synchronously and starts playing while the dialog
                        // is still being constructed; if preparation fails the icon shows the play
                        // state.
                        boolean audioStarted = false;
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                            mediaPlayer.reset();
                            try {
                                mediaPlayer.setDataSource(path);
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                                audioStarted = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        ivExercise.setTag(audioStarted ? 1 : 0);
                        ivExercise.setImageResource(audioStarted ? R.drawable.ic_pausedd : R.drawable.ic_playdd);
                        // Toggles with the tag: from 0 the player is reset, re-prepared from the
                        // same path and started; from 1 it is stopped and the icon returns to
                        // play.
                        ivExercise.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                if ((int) view.getTag() == 0) {//播放
                                    if (mediaPlayer == null) return;
                                    if (mediaPlayer.isPlaying()) {
                                        mediaPlayer.stop();
                                    }
                                    mediaPlayer.reset();
                                    try {
                                        mediaPlayer.setDataSource(path);
                                        mediaPlayer.prepare();
                                        mediaPlayer.start();
                                        ivExercise.setTag(1);
                                        ivExercise.setImageResource(R.drawable.ic_pausedd);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Stopping leaves the player in the stopped state; the next
                                    // play tap calls reset before setting the data source again.
                                    if (mediaPlayer == null) return;
                                    if (mediaPlayer.isPlaying()) {
                                        mediaPlayer.stop();
                                    }
                                    ivExercise.setTag(0);
                                    ivExercise.setImageResource(R.drawable.ic_playdd);
                                }
                            }
                        });

                    } else {
                        // A missing or empty file shows the unavailable icon and gets no click
                        // listener.
                        ivExercise.setTag(null);
                        ivExercise.setImageResource(R.drawable.ic_playdd_u);
                    }
                } else {
                    tvExerciseInfo.setText("请根据题干，选出正确的选项。");
                    ivExercise.setVisibility(View.GONE);
                }
                // Unlike qtype 1, the whole question is rendered as HTML with no "^" split; the
                // hint for this type comes from exerData.note instead.
                tvQuestion.setText(!TextUtils.isEmpty(question) ? Html.fromHtml(question) : "");
                if (!TextUtils.isEmpty(exercise.note)) {
                    tipsView.setVisibility(View.VISIBLE);
                    tipsView.setOnClickListener(new HintClickListener());
                    hintTimer = new HintTimer(3000, 3000);
                } else {
                    tipsView.setVisibility(View.GONE);
                }
                // Options are built exactly as in qtype 1, so TextOptionTouchListener handles both
                // types the same way.
                TextOptionTouchListener listener = new TextOptionTouchListener();
                if (items != null && items.trim().length() > 0) {
                    String[] optionsarray = items.split("\r\n");
                    for (int i = 0; i < optionsarray.length; i++) {
                        String letter = String.valueOf((char) (i + 65));
                        String strmp3 = letter + ". " + optionsarray[i];
                        TextView option = new TextView(c);
                        option.setGravity(Gravity.START);
                        option.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp4), 0, resources.getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.START;
                        params.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp1), resources.getDimensionPixelSize(R.dimen.App_size_dp4), resources.getDimensionPixelSize(R.dimen.App_size_dp1), resources.getDimensionPixelSize(R.dimen.App_size_dp4));
                        option.setLayoutParams(params);
                        option.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        option.setPadding(0, resources.getDimensionPixelSize(R.dimen.App_size_dp4), 0, resources.getDimensionPixelSize(R.dimen.App_size_dp4));
                        option.setText(strmp3);
                        option.setTextColor(resources.getColor(R.color.colorAndroidText));
                        option.setBackgroundResource(R.drawable.gradual_blue);
                        Drawable icon = ContextCompat.getDrawable(c, R.drawable.shape_none);
                        if (icon != null) {
                            icon.setBounds(0, 0,
                                    resources.getDimensionPixelSize(R.dimen.App_size_dp24), resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                        }
                        option.setCompoundDrawablePadding(0);
                        option.setCompoundDrawables(icon, null, null, null); // 将icon设置在文字左
                        option.setOnTouchListener(listener);
                        option.setTag(i);
                        itemsLayout.addView(option);
                    }

                }

            }
        } else if (qtype == 3 || qtype == 5 || qtype == 6) {//单词排序，选词填空、图片选词
            // Drag types share one layout: blanks, a chip area (answerWordWrap) and the overlay
            // dragLayout in which the moving word is drawn.
            svtype1_2_4.setVisibility(View.GONE);
            svtype3_5_6.setVisibility(View.VISIBLE);
            tipsView = rootView.findViewById(R.id.tvTips_3);
            View splitline = rootView.findViewById(R.id.vsplit);

            questionWordWrap = rootView.findViewById(R.id.wwQuestion);
            questionLayout = rootView.findViewById(R.id.llQuestions);
            answerWordWrap = rootView.findViewById(R.id.wwAnswer_3_5_6);
            dragLayout = rootView.findViewById(R.id.rlDrag);
            // 1.获取拖动区域的大小
            dragLayout.post(new Runnable() {
                public void run() {
                    areaHeight = dragLayout.getHeight();
                    areaWidth = dragLayout.getWidth();
                }
            });
            // 2.拖拽监听器
            dragLayout.setOnTouchListener(new DragTouchListener());
            // 3.构造界面
            String answer = exercise.answer;
            Button btOK = rootView.findViewById(R.id.btOK);
            // Word ordering: one blank per answer token; the learner drags shuffled words into the
            // blanks in sentence order.
            if (qtype == 3) {//单词排序
                questionLayout.setVisibility(View.GONE);
                splitline.setVisibility(View.GONE);
                tipsView.setVisibility(View.VISIBLE);
                questionWordWrap.setVisibility(View.VISIBLE);
                // This player is used only by the OK button, which plays the exercise audio when
                // media is set.
                mediaPlayer = new MediaPlayer();
                tvExerciseInfo.setText("拖动单词到空格排序，放错重新拖放。");
                // 创建单词视图输入格
                if (answer != null && answer.trim().length() > 0) {
                    // Answer tokens are separated by "^"; for "I^am^a^boy." the tokens are "I",
                    // "am", "a" and "boy." and four blanks are created.
                    String[] answersarray = answer.split("\\^");
                    for (String text : answersarray) {
                        String trim = text.trim();
                        TextView wordQuestionView = new TextView(c);// 创建一个tv对象
                        wordQuestionView.setGravity(Gravity.CENTER);
                        wordQuestionView.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        wordQuestionView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        wordQuestionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        // A blank keeps the token's final punctuation mark, so the token "boy."
                        // gives the blank "_____." while "am" gives "_____".
                        String end = trim.substring(trim.length() - 1);
                        if (end.equals(".") || end.equals("?") || end.equals("!") || end.equals(",") || end.equals("。") || end.equals("？") || end.equals("！") || end.equals("，")) {
                            end = AppUtils.concat("_____", end);
                        } else {
                            end = "_____";
                        }
                        wordQuestionView.setText(end);
                        wordQuestionView.setTextColor(resources.getColor(R.color.colorAndroidText));
                        wordQuestionView.setBackgroundResource(R.drawable.shape_wordquestion);
                        questionWordWrap.addView(wordQuestionView);// 给wwQuestion动态添加视图
                    }
                    tipsView.setText("点击提示");
                    tipsView.setOnClickListener(new HintClickListener());
                    hintTimer = new HintTimer(3000, 3000);
                    // 创建具体单词
                    List<String> wordAnswerList = Arrays.asList(answersarray);
                    Collections.shuffle(wordAnswerList);//打乱单词顺序
                    int size = wordAnswerList.size();
                    for (int j = 0; j < size; j++) {
                        String text = wordAnswerList.get(j);
                        String trim = text.trim();
                        TextView wordAnswerView = new TextView(c);// 创建一个tv对象
                        wordAnswerView.setGravity(Gravity.CENTER);
                        wordAnswerView.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        wordAnswerView.setLayoutParams(lp);
                        wordAnswerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        // The chip shows the word without its final punctuation; the drop code
                        // re-adds the blank's punctuation so "boy" dropped on "_____." becomes
                        // "boy.".
                        String end = trim.substring(trim.length() - 1);
                        String word;
                        if (end.equals(".") || end.equals("?") || end.equals("!") || end.equals(",") || end.equals("。") || end.equals("？") || end.equals("！") || end.equals("，")) {
                            word = trim.substring(0, trim.length() - 1);
                        } else {
                            word = trim;
                        }
                        wordAnswerView.setText(word);
                        wordAnswerView.setTextColor(resources.getColor(R.color.colorAndroidText));
                        wordAnswerView.setBackgroundResource(R.drawable.shape_clicktext);
                        answerWordWrap.addView(wordAnswerView);
                        // 创建拖拽单词Word-Answer
                        TextView wordDragView = new TextView(c);// 创建一个tv对象
                        wordDragView.setGravity(Gravity.CENTER);
                        wordDragView.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        // The drag copy starts with the same size and text as its chip so that it
                        // can be drawn exactly over the chip when picked up.
                        wordDragView.setLayoutParams(lp);
                        wordDragView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        wordDragView.setText(word);
                        wordDragView.setTextColor(resources.getColor(R.color.colorAndroidText));
                        wordDragView.setBackgroundResource(R.drawable.shape_clicktext);
                        // The drag copy stays invisible except while the word is being dragged.
                        wordDragView.setVisibility(View.INVISIBLE);
                        dragLayout.addView(wordDragView);
                        // Chip and drag copy point at each other through their tags;
                        // DragTouchListener uses the chip's tag to find the copy and the copy's
                        // tag to show the chip again.
                        wordAnswerView.setTag(wordDragView);
                        wordDragView.setTag(wordAnswerView);
                    }
                }

                // The pressed background is applied on DOWN and removed on UP or CANCEL; only UP
                // grades the answer.
                btOK.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            view.setBackgroundResource(R.drawable.gradual_yellow_d);
                        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            view.setBackgroundResource(R.drawable.gradual_yellow);
                            if (event.getAction() == MotionEvent.ACTION_CANCEL) return false;
                            // If media is longer than 3 characters, OK plays that audio instead of
                            // playing the click sound. The check below runs either way.
                            if (media == null || media.length() <= 3) {
                                activity.playClickSound();
                            } else {
                                if (mediaPlayer != null) {
                                    if (mediaPlayer.isPlaying()) {
                                        mediaPlayer.stop();
                                    }
                                    mediaPlayer.reset();
                                    try {
                                        mediaPlayer.setDataSource(mediaBaseDir + media);
                                        mediaPlayer.prepare();
                                        mediaPlayer.start();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // 判定正误
                            checkAnswers(ExerciseDialog.this);
                        }
                        // Returning false does not consume the event, so the button's own touch
                        // handling still runs.
                        return false;
                    }
                });
            } else if (qtype == 5) {//选词补全
                // Sentence completion: each "##" item becomes a numbered row with one blank, and
                // the answer words are shuffled below.
                questionLayout.setVisibility(View.VISIBLE);
                splitline.setVisibility(View.VISIBLE);
                tipsView.setVisibility(View.GONE);
                questionWordWrap.setVisibility(View.GONE);
                tvExerciseInfo.setText("拖动选项到空格，放错重新拖放。");
                optionViews = new ArrayList<>(); // 添加存储空格的容器
                // 创建单词视图输入格 item View
                if (items != null && items.trim().length() > 0) {
                    // (1)显示短文；
                    String[] itemsarray = items.split("##");
                    for (int i = 0; i < itemsarray.length; i++) {
                        LinearLayout textRow = new LinearLayout(c);
                        LinearLayout.LayoutParams params = AppUtils.createLayoutParams(textRow, 0, Gravity.START, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        params.gravity = Gravity.START;
                        textRow.setLayoutParams(params);
                        textRow.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp4), resources.getDimensionPixelSize(R.dimen.App_size_dp4), resources.getDimensionPixelSize(R.dimen.App_size_dp4), resources.getDimensionPixelSize(R.dimen.App_size_dp4));
                        textRow.setBackgroundResource(R.drawable.shape_item_view);
                        questionLayout.addView(textRow);
                        String paragraph = itemsarray[i].trim();
                        // A "^" inside a sentence is turned into a space, since "^" is the answer
                        // separator elsewhere.
                        paragraph = paragraph.replaceAll("\\^", " ");
                        String line;
                        // A sentence without "___" gets a blank appended after two spaces;
                        // otherwise "___" becomes the five-underscore blank, for example "I ___ a
                        // boy" becomes "I _____ a boy".
                        if (!paragraph.contains("___")) {
                            // 创建缺省填空
                            line = AppUtils.concat(paragraph, "  _____");
                        } else {
                            // 替换原有填空
                            line = paragraph.replace("___", "_____");
                        }
                        // The head drops the character just before the blank and the foot starts
                        // right after it; for "I _____ a boy", pos is 2, head is "I" and foot is "
                        // a boy".
                        int pos = line.indexOf("_____");
                        String head = line.substring(0, pos - 1);
                        String foot = line.substring(pos + 5);
                        TextView textNO = new TextView(c);
                        textNO.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp4), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        textNO.setLayoutParams(lp);
                        textNO.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        // Rows are numbered from 1 in item order.
                        textNO.setText((i + 1) + ". ");
                        textNO.setTextColor(resources.getColor(R.color.colorAndroidText));
                        textRow.addView(textNO);
                        TextView textLeft = new TextView(c);
                        textLeft.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        textLeft.setLayoutParams(lp);
                        textLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        textLeft.setText(head);
                        textLeft.setTextColor(resources.getColor(R.color.colorAndroidText));
                        textRow.addView(textLeft);
                        TextView wordQuestionView = new TextView(c);// 创建一个tv对象
                        wordQuestionView.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp8), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp8), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        wordQuestionView.setLayoutParams(lp);
                        wordQuestionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        wordQuestionView.setText("_____");
                        wordQuestionView.setTextColor(resources.getColor(R.color.colorAndroidText));
                        wordQuestionView.setBackgroundResource(R.drawable.shape_wordquestion);
                        textRow.addView(wordQuestionView);
                        // Blank i is filled by the user and later compared with answer token i.
                        optionViews.add(wordQuestionView); // 保存每个空的 View
                        if (foot.length() > 0) {
                            TextView textRight = new TextView(c);
                            textRight.setPadding(0, resources.getDimensionPixelSize(R.dimen.App_size_dp2), 0, resources.getDimensionPixelSize(R.dimen.App_size_dp2));//设置左、顶、右、下内边距
                            textRight.setLayoutParams(lp);
                            textRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            textRight.setText(foot);
                            textRight.setTextColor(resources.getColor(R.color.colorAndroidText));
                            textRow.addView(textRight);
                        }
                    }
                    // (2)显示选词
                    if (answer != null && answer.trim().length() > 0) {
                        // Shuffled in place as in qtype 3; the sentence blanks are already built,
                        // so only the chip order changes.
                        String[] answersarray = answer.split("\\^");
                        List<String> wordAnswerList = Arrays.asList(answersarray);
                        Collections.shuffle(wordAnswerList);//打乱单词顺序
                        int size = wordAnswerList.size();
                        for (int j = 0; j < size; j++) {
                            String text = wordAnswerList.get(j);
                            String trim = text.trim();
                            // 创建具体单词
                            TextView wordAnswerView = new TextView(c);// 创建一个tv对象
                            wordAnswerView.setGravity(Gravity.CENTER);
                            wordAnswerView.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            wordAnswerView.setLayoutParams(lp);
                            wordAnswerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            wordAnswerView.setText(trim);
                            wordAnswerView.setTextColor(resources.getColor(R.color.colorAndroidText));
                            wordAnswerView.setBackgroundResource(R.drawable.shape_clicktext);
                            answerWordWrap.addView(wordAnswerView);
                            // 创建拖拽单词Word-Answer
                            TextView wordDragView = new TextView(c);// 创建一个tv对象
                            wordDragView.setGravity(Gravity.CENTER);
                            wordDragView.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                            wordDragView.setLayoutParams(lp);
                            wordDragView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            wordDragView.setText(trim);
                            wordDragView.setTextColor(resources.getColor(R.color.colorAndroidText));
                            wordDragView.setBackgroundResource(R.drawable.shape_clicktext);
                            wordDragView.setVisibility(View.INVISIBLE);
                            dragLayout.addView(wordDragView);
                            // 关联选项和拖拽视图
                            wordAnswerView.setTag(wordDragView);
                            wordDragView.setTag(wordAnswerView);
                        }
                    }
                }
                // Grades without playing the exercise audio; the click sound is played instead.
                btOK.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            view.setBackgroundResource(R.drawable.gradual_yellow_d);
                        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            view.setBackgroundResource(R.drawable.gradual_yellow);
                            if (event.getAction() == MotionEvent.ACTION_CANCEL) return false;
                            activity.playClickSound();
                            // 判定正误
                            checkAnswers(ExerciseDialog.this);
                        }
                        return false;
                    }
                });
                // Posted so that the row widths exist when the rows are shrunk; each sentence row
                // must fit on one line.
                questionLayout.post(new Runnable() {
                    public void run() {
                        fitAllText(ExerciseDialog.this);// 在布局完成后添加自适应文字大小逻辑
                    }
                });

            } else if (qtype == 6) {//图片选词
                // Picture matching: every image gets a blank below it, and each word is dragged
                // under the image it names.
                questionLayout.setVisibility(View.VISIBLE);
                splitline.setVisibility(View.VISIBLE);
                tipsView.setVisibility(View.GONE);
                questionWordWrap.setVisibility(View.GONE);
                tvExerciseInfo.setText("请将选项拖拽到正确图片的下方空格处，放错可重新拖放，确认之后不能修改。");
                optionViews = new ArrayList<>(); // 添加存储空格的容器
                // 创建单词视图输入格 item View
                if (items != null && items.trim().length() > 0) {
                    // One image file name per CRLF-separated line.
                    String[] itemsarray = items.split("\r\n");
                    //图片宽度：不超过4张时每行2张，否则每行3张
                    int imagewidth;
                    int imageheight;
                    int columns;
                    // Up to four images are fixed at 128x88dp, two per row. More images go three
                    // per row, sized from MainApp.screenWidth: minus 16dp on each side,
                    // divided by 3, minus 8dp margins on each side, with height at two thirds.
                    // With 2 px per dp and 1080, that gives (1080-64)/3 - 32 = 306 by 204.
                    if (itemsarray.length <= 4) {
                        imagewidth = resources.getDimensionPixelSize(R.dimen.App_size_dp128);
                        imageheight = resources.getDimensionPixelSize(R.dimen.App_size_dp88);
                        columns = 2;
                    } else {
                        imagewidth = (MainApp.screenWidth - resources.getDimensionPixelSize(R.dimen.App_size_dp16) * 2) / 3 - resources.getDimensionPixelSize(R.dimen.App_size_dp8) * 2;
                        imageheight = imagewidth * 2 / 3;
                        columns = 3;
                    }
                    LinearLayout.LayoutParams llParams;
                    LinearLayout.LayoutParams params;//图片长宽
                    LinearLayout.LayoutParams lp;
                    LinearLayout imageRow = null;
                    for (int i = 0; i < itemsarray.length; i++) {
                        // A row starts every columns images, so with 5 images and 3 columns the
                        // rows hold 3 and 2.
                        if (i % columns == 0) {
                            imageRow = new LinearLayout(c);
                            llParams = AppUtils.createLayoutParams(imageRow, LinearLayout.HORIZONTAL, Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            llParams.gravity = Gravity.CENTER;
                            imageRow.setLayoutParams(llParams);
                            questionLayout.addView(imageRow);
                        }
                        // Weight 1 with zero width splits each row into equal columns, each
                        // holding an image above its blank.
                        LinearLayout imageColumn = new LinearLayout(c);
                        imageColumn.setOrientation(LinearLayout.VERTICAL);
                        imageColumn.setGravity(Gravity.CENTER);
                        lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        lp.gravity = Gravity.CENTER;
                        imageColumn.setLayoutParams(lp);
                        imageRow.addView(imageColumn);
                        // 图片
                        ImageView image = new ImageView(c);
                        params = new LinearLayout.LayoutParams(imagewidth, imageheight);
                        params.gravity = Gravity.CENTER;
                        params.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp8), resources.getDimensionPixelSize(R.dimen.App_size_dp4), resources.getDimensionPixelSize(R.dimen.App_size_dp8), resources.getDimensionPixelSize(R.dimen.App_size_dp1));
                        image.setLayoutParams(params);
                        image.setBackgroundResource(R.drawable.gradual_bluefull);
                        // A missing image file shows the load-failure bitmap at the same computed
                        // size.
                        File temp = new File(mediaBaseDir + itemsarray[i]);
                        if (temp.exists()) {
                            image.setImageURI(Uri.fromFile(temp));
                        } else {
                            final Bitmap bitmap = AudioConverter.loadScaledBitmap(c, R.drawable.img_load_failure, imagewidth, imageheight, false);
                            image.setImageBitmap(bitmap);
                        }
                        image.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageColumn.addView(image);
                        // 单词答案框
                        TextView wordQuestionView = new TextView(c);// 创建一个tv对象
                        wordQuestionView.setGravity(Gravity.CENTER);
                        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        wordQuestionView.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        wordQuestionView.setLayoutParams(lp1);
                        wordQuestionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        wordQuestionView.setText("_____");
                        wordQuestionView.setTextColor(resources.getColor(R.color.colorAndroidText));
                        wordQuestionView.setBackgroundResource(R.drawable.shape_wordquestion);
                        imageColumn.addView(wordQuestionView);
                        // Blank i sits under image i and is compared with answer token i.
                        optionViews.add(wordQuestionView); // 保存每个空的 View
                    }
                }
                // (2)显示选词
                if (answer != null && answer.trim().length() > 0) {
                    String[] answersarray = answer.split("\\^");
                    List<String> wordAnswerList = Arrays.asList(answersarray);
                    Collections.shuffle(wordAnswerList);//打乱单词顺序
                    int size = wordAnswerList.size();
                    for (int j = 0; j < size; j++) {
                        String trim = wordAnswerList.get(j).trim();
                        // 创建具体单词Word-Answer
                        TextView wordAnswerView = new TextView(c);// 创建一个tv对象
                        wordAnswerView.setGravity(Gravity.CENTER);
                        wordAnswerView.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        wordAnswerView.setLayoutParams(lp);
                        wordAnswerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        wordAnswerView.setText(trim);
                        wordAnswerView.setTextColor(resources.getColor(R.color.colorAndroidText));
                        wordAnswerView.setBackgroundResource(R.drawable.shape_clicktext);
                        answerWordWrap.addView(wordAnswerView);
                        // 创建拖拽单词Word-Answer
                        TextView wordDragView = new TextView(c);// 创建一个tv对象
                        wordDragView.setGravity(Gravity.CENTER);
                        wordDragView.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        wordDragView.setLayoutParams(lp);
                        wordDragView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        wordDragView.setText(trim);
                        wordDragView.setTextColor(resources.getColor(R.color.colorAndroidText));
                        wordDragView.setBackgroundResource(R.drawable.shape_clicktext);
                        wordDragView.setVisibility(View.INVISIBLE);
                        dragLayout.addView(wordDragView);
                        // 关联选项和拖拽视图
                        wordAnswerView.setTag(wordDragView);
                        wordDragView.setTag(wordAnswerView);
                    }
                    // Grades, then measures the drag area again, because checkAnswers can add
                    // correct-answer labels under images and so change the layout.
                    btOK.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                view.setBackgroundResource(R.drawable.gradual_yellow_d);
                            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                view.setBackgroundResource(R.drawable.gradual_yellow);
                                if (event.getAction() == MotionEvent.ACTION_CANCEL) return false;
                                activity.playClickSound();
                                // 判定正误
                                checkAnswers(ExerciseDialog.this);
                                // 重新获取拖动区域的大小
                                dragLayout.post(new Runnable() {
                                    public void run() {
                                        areaHeight = dragLayout.getHeight();
                                        areaWidth = dragLayout.getWidth();
                                    }
                                });
                            }
                            return false;
                        }
                    });
                }
                // Posted so the image columns have widths when each blank's text is fitted.
                questionLayout.post(new Runnable() {
                    public void run() {
                        fitAllText(ExerciseDialog.this);// 在布局完成后添加自适应文字大小逻辑
                    }
                });
            }
        } else {
            // Unknown question type: only the scroll view visibility is set, and no controls are
            // built.
            svtype1_2_4.setVisibility(View.GONE);
            svtype3_5_6.setVisibility(View.VISIBLE);

        }

        // The back button dismisses the dialog, which runs the cleanup in the dismiss listener.
        Button btBack = rootView.findViewById(R.id.btBack);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    //7.提示计时器
    public class HintTimer extends CountDownTimer {
        /**
         * Only onFinish matters; with the interval equal to the total time, no intermediate tick
         * is used.
         */
        public HintTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//总时长、间隔时间
        }

        /**
         * Puts the prompt text back so the next tap on tipsView can reveal the hint again.
         */
        public void onFinish() {
            if (activity != null && tipsView != null) {
                tipsView.setText("点击提示");
            }
        }

        public void onTick(long l) {
        }
    }

    //8.提示监听点击事件
    public class HintClickListener implements View.OnClickListener {//分析当前题型，显示正确的提示文本
        /**
         * Shows the hint for the current question type, then restarts the 3-second countdown that
         * puts the prompt back.
         */
        public void onClick(View v) {
            // Acts only while the prompt text is shown; a tap while a hint or the correct answer
            // is displayed does nothing.
            if (tipsView.getText().equals("点击提示")) {
                String strtips = null;
                int qtype = exerData.qtype;
                // Hint sources: qtype 4 uses note, qtype 3 uses the whole question, and types 1
                // and 2 use the text after "^"; other types find no hint.
                if (qtype == 4) {
                    strtips = exerData.note;
                } else if (qtype == 3) {
                    strtips = exerData.question;
                } else if (qtype == 1 || qtype == 2) {
                    String question = exerData.question;
                    if (!TextUtils.isEmpty(question)) {
                        int indexOf = question.indexOf("^");
                        if (indexOf > 0) {
                            strtips = question.substring(indexOf + 1);
                        }
                    }
                }
                // An empty hint leaves the prompt text, but the timer is still restarted below.
                if (!TextUtils.isEmpty(strtips)) {
                    tipsView.setText(strtips);
                }
                hintTimer.cancel();
                hintTimer.start();
            }
        }
    }

    //字体大小自适应布局
    public static void fitAllText(ExerciseDialog context) {
        // Precondition: optionViews must be set, which happens only in the qtype 5 and 6 branches
        // that post this call.
        int qtype = context.exerData.qtype;
        int optionViewsSize = context.optionViews.size();
        if (qtype == 6) {//图片选词（每个空格独立调整）
            // 关键步骤1：获取初始字体大小
            if (optionViewsSize > 0) {
                // getTextSize is in pixels, so the 18sp blank size is stored already converted,
                // for example 36 px at scale 2.
                context.defaultTextSize = context.optionViews.get(0).getTextSize();
            }
            // 遍历调整所有TextView字体大小
            for (int index = 0; index < optionViewsSize; index++) {
                TextView option = context.optionViews.get(index);
                context.shrinkTextToFit(option);
            }
        } else {
            // 遍历所有选项
            for (int index = 0; index < optionViewsSize; index++) {
                TextView textView = context.optionViews.get(index);
                // In qtype 5 every row holds exactly one blank, so each sentence row is shrunk
                // once.
                LinearLayout linearLayout = (LinearLayout) textView.getParent();
                context.shrinkLineText(linearLayout);
            }
        }
    }

    // 通用文本自适应方法
    public final void shrinkTextToFit(TextView optionView) {
        // The parent is the column or row that holds the blank, and its width bounds the text.
        LinearLayout parentLayout = (LinearLayout) optionView.getParent();
        // 1. 获取容器可用宽度（需提前测量）
        float availableWidth = parentLayout.getWidth() - parentLayout.getPaddingLeft() - parentLayout.getPaddingRight() - optionView.getPaddingLeft() - optionView.getPaddingRight();
        // 2. 初始化起始字体大小
        float currentSize = defaultTextSize;
        // 3. 循环缩小字体直到适应
        do {
            // Each pass applies currentSize, then lowers it by 2 px for the next pass; the loop
            // ends when the text just applied fits or the next size would be 2 px or less. From 36
            // px with a word that fits at 30 px, sizes 36, 34, 32 and 30 are applied.
            optionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
            currentSize -= 2f; // 每次递减2像素
        } while (currentSize > 2 && optionView.getPaint().measureText(optionView.getText().toString()) > availableWidth);
    }

    /**
     * Shrinks every TextView in a sentence row by 2 px per pass until the row's measured width
     * fits in one line.
     */
    public final void shrinkLineText(LinearLayout linearLayout) {
        int childCount = linearLayout.getChildCount();
        // 2. 计算当前总宽度
        float totalWidth = 0;
        for (int i = 0; i < childCount; i++) {
            // Each child is cast to TextView, which holds for qtype 5 rows: number, head, blank,
            // optional foot and the correct-answer label added by checkAnswers.
            TextView textView = (TextView) linearLayout.getChildAt(i);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
            // 包含文本宽度 + 内边距 + 外边距
            totalWidth += textView.getPaint().measureText(textView.getText().toString()) + textView.getPaddingLeft() + textView.getPaddingRight() + params.leftMargin + params.rightMargin;
        }

        // Before layout the width is 0 and availableWidth is 1 or less, so the loop below does not
        // run.
        float availableWidth = linearLayout.getWidth() - linearLayout.getPaddingLeft() - linearLayout.getPaddingRight();
        // 1. 缩小字体循环
        while (totalWidth > 1f && availableWidth > 1f && totalWidth > availableWidth) {
            totalWidth = 0;
            for (int i = 0; i < childCount; i++) {
                TextView textView = (TextView) linearLayout.getChildAt(i);
                // 3. 缩小字体
                float newSize = textView.getTextSize() - 2f;
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                // 重新测量所有TextView
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
                // 包含文本宽度 + 内边距 + 外边距
                totalWidth += textView.getPaint().measureText(textView.getText().toString()) + textView.getPaddingLeft() + textView.getPaddingRight() + params.leftMargin + params.rightMargin;
            }
        }
    }

    /* 拖拽选项到空格的触摸监听 */
    public class DragTouchListener implements View.OnTouchListener {
        /**
         * Handles the whole drag gesture on the overlay: DOWN picks up a word from a chip or from
         * a filled blank, MOVE drags it, UP drops it on the blank it overlaps most or returns it,
         * and CANCEL returns it.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates and getLocationOnScreen are both in screen space, so they
                    // can be compared directly.
                    float touchX = event.getRawX();
                    float touchY = event.getRawY();
                    int[] location = new int[2];

                    // 遍历所有选项TextView
                    TextView target = null;
                    // Chips are tested first; an invisible chip (a word already placed or in use)
                    // still matches here, and the touch then ends without checking the blanks.
                    int size = answerWordWrap.getChildCount();
                    for (int i = 0; i < size; i++) {
                        TextView textView = (TextView) answerWordWrap.getChildAt(i);
                        textView.getLocationOnScreen(location);
                        float minX = location[0];
                        float minY = location[1];
                        float maxX = minX + textView.getWidth();
                        float maxY = minY + textView.getHeight();
                        // Strict comparisons mean a touch exactly on a view's edge does not hit
                        // it.
                        if (touchX > minX && touchX < maxX && touchY > minY && touchY < maxY) {
                            target = textView;
                            break;
                        }
                    }
                    if (target == null) {
                        //在question视图中查找
                        if (exerData.qtype == 3) {
                            size = questionWordWrap.getChildCount();//线性布局
                        } else {
                            size = optionViews.size();//图片、词句
                        }
                        for (int i = 0; i < size; i++) {
                            TextView textView;
                            if (exerData.qtype == 3) {
                                textView = (TextView) questionWordWrap.getChildAt(i);
                            } else {
                                textView = optionViews.get(i);
                            }
                            textView.getLocationOnScreen(location);
                            float minX = location[0];
                            float minY = location[1];
                            float maxX = minX + textView.getWidth();
                            float maxY = minY + textView.getHeight();
                            if (touchX > minX && touchX < maxX && touchY > minY && touchY < maxY) {
                                target = textView;
                                break;
                            }
                        }
                        if (target == null) {
                            // Returning true even when nothing was hit keeps the gesture here; the
                            // following MOVE and UP return false because dragView stays null.
                            return true;
                        } else {
                            // A filled blank carries the drag copy of its word as its tag; an
                            // empty blank has a null tag and cannot be picked up.
                            if (target.getTag() instanceof TextView) {
                                if (target.getVisibility() == View.INVISIBLE) {
                                    return true;
                                }
                                // The blank's tag gives the drag copy, and the copy's tag gives
                                // the chip, which stays hidden while the word is dragged out of
                                // the blank.
                                dragView = (TextView) target.getTag();
                                TextView dragView_tag = (TextView) dragView.getTag();//答案重新添加
                                // 清空空格，把答案移到拖拽层
                                String remove;//消除选项时，需要不破坏空格
                                // Emptying a word-ordering blank restores its punctuation, so
                                // "boy." becomes "_____." again and a later drop can re-append the
                                // mark.
                                if (exerData.qtype == 3) {
                                    String old = target.getText().toString();
                                    //提取末尾符号
                                    String end = old.substring(old.length() - 1);
                                    if (end.equals(".") || end.equals("?") || end.equals("!") || end.equals(",") || end.equals("。") || end.equals("？") || end.equals("！") || end.equals("，")) {
                                        remove = AppUtils.concat("_____", end);
                                    } else {
                                        remove = "_____";
                                    }
                                    // The drag copy is placed over the blank by adding the blank's
                                    // offset to its parents' offsets: one level (questionWordWrap)
                                    // for qtype 3, the row for qtype 5, and column plus row for
                                    // qtype 6.
                                    float left = questionWordWrap.getX();
                                    dragView.setX(left + target.getX());
                                    dragView.setY(questionWordWrap.getY() + target.getY());
                                } else if (exerData.qtype == 5) {
                                    remove = "_____";
                                    float left = ((ViewGroup) target.getParent()).getX();
                                    dragView.setX(left + target.getX());
                                    dragView.setY(((ViewGroup) target.getParent()).getY() + target.getY());
                                } else {
                                    remove = "_____";
                                    ViewGroup parent = (ViewGroup) target.getParent();
                                    ViewGroup parent2 = (ViewGroup) parent.getParent();
                                    float left = parent.getX() + parent2.getX();
                                    dragView.setX(left + target.getX());
                                    dragView.setY(parent.getY() + parent2.getY() + target.getY());
                                }
                                // The blank goes back to its placeholder at once; if the word is
                                // not dropped elsewhere, UP shows the chip again in the answer
                                // area.
                                target.setText(remove);
                                if (exerData.qtype == 6) {
                                    shrinkTextToFit(target);
                                }
                                // A null tag marks the blank empty for the drop logic and for
                                // later pick-ups.
                                target.setTag(null);
                                dragView.setVisibility(View.VISIBLE);
                                dragView_tag.setVisibility(View.INVISIBLE);
                                // 记录起始坐标
                                lastTouchX = event.getRawX();
                                lastTouchY = event.getRawY();
                                return true;
                            } else {
                                return true;
                            }
                        }
                    } else {
                        // Only a visible chip with a linked drag copy can be picked up; touching a
                        // hidden chip does nothing.
                        if (target.getTag() instanceof TextView) {
                            if (target.getVisibility() == View.INVISIBLE) {
                                return true;
                            }
                            // （1）答案消除，恢复拖拽位置
                            dragView = (TextView) target.getTag();
                            // The chip is hidden and its copy is shown in the same place, so the
                            // word appears to lift out of the answer area.
                            target.setVisibility(View.INVISIBLE);
                            float left = answerWordWrap.getX();
                            dragView.setX(left + target.getX());
                            dragView.setY(answerWordWrap.getY() + target.getY());
                            dragView.setVisibility(View.VISIBLE);
                            // 记录起始坐标
                            lastTouchX = event.getRawX();
                            lastTouchY = event.getRawY();
                            return true;
                        } else {
                            return true;
                        }
                    }

                // Drops the dragged word into the blank it overlaps most, if the overlap is large
                // enough; otherwise it returns the word to its chip.
                case MotionEvent.ACTION_UP:
                    //检查是否拖动中
                    if (dragView == null) return false;
                    // 1. 计算交叉面积
                    Rect dragRect = new Rect();
                    // Visible rectangles are in window coordinates, so the drag copy and every
                    // blank can be compared in one space.
                    dragView.getGlobalVisibleRect(dragRect);
                    double dragArea = dragRect.width() * dragRect.height();
                    double maxOverlap = 0;
                    double maxTargetArea = 0;
                    TextView mostOverlapView = null;
                    TextView targetView;
                    // 2. 遍历所有想填的空
                    int index = 0;
                    if (exerData.qtype == 3) {
                        index = questionWordWrap.getChildCount();
                    } else {
                        index = optionViews.size();
                    }
                    for (int i = 0; i < index; i++) {
                        if (exerData.qtype == 3) {
                            targetView = (TextView) questionWordWrap.getChildAt(i);
                        } else {
                            targetView = optionViews.get(i);
                        }
                        Rect targetRect = new Rect();
                        targetView.getGlobalVisibleRect(targetRect);
                        double overlap = AudioConverter.overlapArea(dragRect, targetRect);
                        // Keeps the blank with the largest overlap as reported by
                        // AudioConverter.overlapArea, remembering that blank's area; on a tie the
                        // earlier blank is kept.
                        if (overlap > maxOverlap) {
                            maxTargetArea = targetRect.width() * targetRect.height();
                            maxOverlap = overlap;
                            mostOverlapView = targetView;
                        }
                    }
                    // 3. 判断
                    if (maxOverlap > 1 &&//重叠面积过小忽略
                            (maxOverlap > dragArea * 0.5 || maxOverlap > maxTargetArea * 0.5)) {

                        // 吸附到重叠最大的空格
                        targetView = mostOverlapView;

                    } else {
                        // 没碰上，弹回原位置
                        // 1. 恢复拖拽控件
                        ((TextView) dragView.getTag()).setVisibility(View.VISIBLE);
                        // Reached when the best overlap is 1 or less, or is no more than half of
                        // both the dragged area and that blank's area. For a 200x60 drag over a
                        // 180x60 blank, an overlap of 7000 exceeds half of 12000 and snaps, while
                        // 5000 returns the word.
                        dragView.setVisibility(View.INVISIBLE);
                        dragView = null;
                        return true;
                    }
                    // 4.放置答案
                    if (targetView != null) {
                        // (1) 空格已有答案，先让之前的答案返回原位

                        if (targetView.getTag() != null) {
                            // A word already in the blank is displaced: its chip is shown again
                            // and its drag copy stays hidden, so the blank holds only the new
                            // word.
                            TextView dragView_old;
                            dragView_old = (TextView) targetView.getTag();
                            TextView dragView_old_tag = (TextView) dragView_old.getTag();//答案重新添加
                            dragView_old_tag.setVisibility(View.VISIBLE);
                            dragView_old.setVisibility(View.INVISIBLE);

                        }
                        // (2) 放置答案
                        targetView.setTag(dragView);
                        // The blank shows the dragged word's text and keeps the copy as its tag,
                        // so the word can be picked up again later.
                        String end = dragView.getText().toString();
                        // (3) 单词排序保留空格末尾的符号
                        if (exerData.qtype == 3) {
                            String old = targetView.getText().toString();
                            // The blank still shows its placeholder with punctuation here, so
                            // "_____." gives "." and "boy" is displayed as "boy.".
                            String lastchar = old.substring(old.length() - 1);
                            if (lastchar.equals(".") || lastchar.equals("?") || lastchar.equals("!") || lastchar.equals(",") || lastchar.equals("。") || lastchar.equals("？") || lastchar.equals("！") || lastchar.equals("，")) {
                                end = AppUtils.concat(end, lastchar);
                            }
                        }
                        targetView.setText(end);
                        if (exerData.qtype == 6) {
                            // Picture blanks are refitted to their column, starting again from
                            // defaultTextSize.
                            shrinkTextToFit(targetView);
                        }
                        // After a drop both the chip and the drag copy are hidden; the word is
                        // shown only as the blank's text.
                        TextView tag = (TextView) dragView.getTag();//答案消除
                        tag.setVisibility(View.INVISIBLE);
                        dragView.setVisibility(View.INVISIBLE);
                        dragView = null;
                        questionLayout.postInvalidate();
                    } else {
                        // 弹回原处，恢复答案
                        // 1. 恢复拖拽控件
                        ((TextView) dragView.getTag()).setVisibility(View.VISIBLE);
                        dragView.setVisibility(View.INVISIBLE);
                        dragView = null;
                    }
                    return true;
                // Moves the copy by the finger's movement since the previous event and keeps it
                // inside the drag area.
                case MotionEvent.ACTION_MOVE:
                    if (dragView == null) {
                        return false;
                    }
                    // The deltas are previous minus current, so subtracting them below moves the
                    // view with the finger.
                    float dx = lastTouchX - event.getRawX();
                    float dy = lastTouchY - event.getRawY();
                    // (1) 计算dragView在父布局中的新位置,上移减小，下移增加；
                    float newY = dragView.getY() - dy;
                    float newX = dragView.getX() - dx;
                    // (2) 限制dragView不能拖出拖动区域
                    if (newY < 0) {//上
                        // Clamps to the area; for a 1000 px wide area and a 150 px wide word, x
                        // stays between 0 and 850, and likewise for y with the heights.
                        newY = 0;
                    } else if (newY > areaHeight - dragView.getHeight()) {
                        newY = areaHeight - dragView.getHeight();//下
                    }
                    if (newX < 0) {
                        newX = 0;//左
                    } else if (newX > areaWidth - dragView.getWidth()) {
                        newX = areaWidth - dragView.getWidth();//右
                    }
                    // (3) 更新位置
                    dragView.setX(newX);
                    dragView.setY(newY);
                    // 记录起始坐标
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    return true;
                // A cancelled gesture returns the word to its chip, as a failed drop does.
                case MotionEvent.ACTION_CANCEL:
                    if (dragView != null) {
                        // 1. 恢复拖拽控件
                        ((TextView) dragView.getTag()).setVisibility(View.VISIBLE);
                        dragView.setVisibility(View.INVISIBLE);
                        dragView = null;
                        return true;
                    }
            }
            return false;
        }
    }

    /*5.1文字选项触摸监听*/
    public class TextOptionTouchListener implements View.OnTouchListener {
        /**
         * Marks a tapped text option right or wrong and shows the key icon on the correct option
         * when a wrong one was picked.
         */
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View optionView, MotionEvent event) {
            // DOWN only shows the pressed background; grading happens on UP, so each release
            // re-grades and replaces the previous marks.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                optionView.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                optionView.setBackgroundResource(R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                TextView option = (TextView) optionView;
                // The option's tag is its index, which equals its child position in itemsLayout
                // because options were added in index order.
                selectedIndex = (int) optionView.getTag();
                int text_1_2_4;
                String answer = exerData.answer;
                // Every other option gets its normal background again and either the key icon (if
                // it is the correct one) or the empty 24dp slot.
                for (int s = 0; s < itemsLayout.getChildCount(); s++) {
                    if (s == selectedIndex) continue;
                    TextView option_s = (TextView) itemsLayout.getChildAt(s);
                    option_s.setBackgroundResource(R.drawable.gradual_blue);
                    Drawable icon_s = null;
                    // The answer is the correct option's zero-based index as text, for example "2"
                    // for option C.
                    if (!TextUtils.isEmpty(answer) && answer.equals(String.valueOf(s))) {//没选对答案的地方也要显示答案
                        icon_s = ContextCompat.getDrawable(context, R.drawable.ic_key_answer);
                    } else {
                        icon_s = ContextCompat.getDrawable(context, R.drawable.shape_none);
                    }
                    if (icon_s != null) {
                        icon_s.setBounds(0, 0,
                                resources.getDimensionPixelSize(R.dimen.App_size_dp24), resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                    }
                    option_s.setCompoundDrawables(icon_s, null, null, null);
                    option_s.setCompoundDrawablePadding(0);

                }
                Drawable icon;
                // The chosen option is graded the same way, and the activity's right or wrong
                // handler is called.
                if (!TextUtils.isEmpty(answer) && answer.equals(String.valueOf(selectedIndex))) {
                    activity.onAnswerRight();
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_right);
                } else {
                    activity.onAnswerWrong();
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_wrong);
                }
                if (icon != null) {
                    // The result icon is 16dp square, drawn 4dp in from the left, with 8dp before
                    // the text.
                    text_1_2_4 = resources.getDimensionPixelSize(R.dimen.App_size_dp4);
                    icon.setBounds(text_1_2_4, 0,
                            resources.getDimensionPixelSize(R.dimen.App_size_dp16) + text_1_2_4,
                            resources.getDimensionPixelSize(R.dimen.App_size_dp16));
                }
                option.setCompoundDrawables(icon, null, null, null); // 将icon设置在文字左
                option.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
                option.setBackgroundResource(R.drawable.gradual_lblue);
                // For qtype 4 the note is shown as feedback right away and the hint timer is
                // cancelled, so the prompt does not come back.
                if (exerData.qtype == 4) {
                    String tip = exerData.note;
                    if (!TextUtils.isEmpty(tip)) {
                        if (hintTimer != null) {
                            hintTimer.cancel();
                        }
                        tipsView.setText(tip);
                    }
                }
            }
            // Returning true consumes the whole gesture so that this listener receives the UP
            // event.
            return true;
        }
    }

    /*6.图片选项触摸监听*/
    public class ImageOptionTouchListener implements View.OnTouchListener {
        /**
         * Marks a tapped picture right or wrong by drawing a badge on a copy of its bitmap, and
         * marks the correct picture with a key when a wrong one was chosen.
         */
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_bluefull_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_bluefull);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                selectedIndex = (int) (v.getTag());
                v.setBackgroundResource(R.drawable.gradual_bluefull);
                // 选中图片：点击修改图片，添加R/W角标
                ImageView image = (ImageView) v;
                // 拷贝原始图片
                Bitmap bitmap = null;
                // The tag equals selectedIndex and is checked against itemsArray before the file
                // is read.
                int itemIndex = (int) image.getTag();
                if (itemIndex >= 0 && itemIndex < itemsArray.length) {
                    // 构建文件路径：基础目录 + 图片文件名
                    bitmap = BitmapFactory.decodeFile(mediaBaseDir + itemsArray[itemIndex]);
                }
                // If the picture cannot be decoded from the file, nothing is graded and the tap
                // only resets the background.
                if (bitmap == null) return true;
                int intrinsicWidth = bitmap.getWidth();
                int intrinsicHeight = bitmap.getHeight();
                int widthFull = resources.getDimensionPixelSize(R.dimen.App_size_dp120);
                int heightFull = resources.getDimensionPixelSize(R.dimen.App_size_dp88);
                // 角标尺寸
                int frameWidth = (int) (intrinsicWidth * 1.0 / widthFull * (widthFull / 6.0));
                int frameHeight = (int) (intrinsicHeight * 1.0 / heightFull * (widthFull / 6.0));
                Bitmap options;
                String answer = exerData.answer;//获取
                int optionIndex;
                if (answer != null) {
                    // For picture options the answer starts with the correct index before "^", for
                    // example "1^" for the second image; a null answer matches no image.
                    optionIndex = Integer.parseInt(answer.substring(0, answer.indexOf("^")));
                } else {
                    optionIndex = -1;
                }
                if (optionIndex == selectedIndex) {
                    activity.onAnswerRight();
                    options = AudioConverter.loadScaledBitmap(context, R.drawable.ic_right, frameWidth, frameHeight, false);
                } else {
                    activity.onAnswerWrong();
                    options = AudioConverter.loadScaledBitmap(context, R.drawable.ic_wrong, frameWidth, frameHeight, false);
                }

                // 在左上角绘制角标
                if (options != null) {
                    // Drawing needs a mutable bitmap, so a decoded immutable one is first copied
                    // as ARGB_8888.
                    if (!bitmap.isMutable()) {
                        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }
                    Canvas canvas = new Canvas(bitmap);
                    canvas.save();
                    // The right or wrong badge is drawn 4 px from the top-left corner of the
                    // full-resolution picture.
                    canvas.drawBitmap(options, 4, 4, new Paint());
                }
                image.setImageBitmap(bitmap);
                // 除本图片外
                for (int r = 0; r < itemsLayout.getChildCount(); r++) {
                    LinearLayout row = (LinearLayout) itemsLayout.getChildAt(r);
                    for (int c = 0; c < row.getChildCount(); c++) {
                        // 除本图片外
                        int opindex = r * 2 + c;
                        if (opindex == selectedIndex) continue;
                        image = (ImageView) row.getChildAt(c);
                        // 增加正确选项标记
                        if (opindex == optionIndex) {
                            itemIndex = (int) (image.getTag());
                            // 正确的图片添加钥匙标记
                            bitmap = null;
                            if (itemIndex >= 0 && itemIndex < itemsArray.length) {
                                bitmap = BitmapFactory.decodeFile(mediaBaseDir + itemsArray[itemIndex]);
                            }
                            if (bitmap != null) {
                                intrinsicWidth = bitmap.getWidth();
                                intrinsicHeight = bitmap.getHeight();
                                // 边框缩放
                                widthFull = resources.getDimensionPixelSize(R.dimen.App_size_dp120);
                                heightFull = resources.getDimensionPixelSize(R.dimen.App_size_dp88);
                                // 角标尺寸
                                frameWidth = (int) (intrinsicWidth * 1.0 / widthFull * (widthFull / 4.0));
                                frameHeight = (int) (intrinsicHeight * 1.0 / heightFull * (widthFull / 4.0));
                                options = AudioConverter.loadScaledBitmap(context, R.drawable.ic_key_answer, frameWidth, frameHeight, false);
                                // 在左上角绘制角标
                                if (options != null) {
                                    if (!bitmap.isMutable()) {
                                        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                    }
                                    Canvas canvas = new Canvas(bitmap);
                                    canvas.save();
                                    canvas.drawBitmap(options, 0.0f, 0.0f, new Paint());
                                }
                                image.setImageBitmap(bitmap);
                            }
                        } else {
                            // Every other picture is reloaded from its file, which clears badges
                            // left by an earlier tap.
                            File temp = new File(mediaBaseDir + itemsArray[opindex]);
                            if (temp.exists()) {
                                image.setImageURI(Uri.fromFile(temp));
                            } else {
                                final Bitmap imageview = AudioConverter.loadScaledBitmap(context, R.drawable.img_load_failure, resources.getDimensionPixelSize(R.dimen.App_size_dp120), resources.getDimensionPixelSize(R.dimen.App_size_dp88), false);
                                image.setImageBitmap(imageview);
                            }
                        }
                    }
                }
            }
            return true;
        }
    }

    /*6.1听力点击播放*/
    public class AudioClickListener implements View.OnClickListener {
        /**
         * Plays the audio file whose path is stored in the tapped view's tag; views without a path
         * tag or with a missing file are ignored.
         */
        @Override
        public void onClick(View v) {
            String path = (String) v.getTag();
            if (path == null) {
                return;
            }
            if (!AppUtils.fileExists(path)) {
                return;
            }
            if (mediaPlayer != null) {
                // Taps are ignored while audio is already playing rather than restarting it.
                if (mediaPlayer.isPlaying()) {
                    return;
                }
                // Reset, synchronous prepare, then start; the prepared and completion listeners in
                // the constructor switch the speaker icon level around playback.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 自定义练习对话框回调接口
     */
    public interface ExerciseCallback {
        /**
         * Called from the dismiss listener each time the dialog is closed.
         */
        void exerComplete();//对话框关闭时回调
    }

    /* 判断答案是否正确 */
    public static void checkAnswers(ExerciseDialog context) {
        // Colours each blank green or red by comparing its text with the answer token at the same
        // position; for types 5 and 6 it shows the correct word next to each wrong blank.
        String answer = context.exerData.answer;
        if (answer != null && answer.trim().length() > 0) {
            // The answer string is split again here, so the order is the original token order
            // regardless of how the chips were shuffled.
            String[] answersarray = answer.split("\\^");
            int size = answersarray.length;
            for (int i = 0; i < size; i++) {
                String trim = answersarray[i].trim();
                TextView option;
                // Blank i is taken by position, so the number of answer tokens must not exceed the
                // number of blanks.
                if (context.exerData.qtype == 3) {
                    option = (TextView) context.questionWordWrap.getChildAt(i);//第i个空格对应的TextView
                } else {
                    option = context.optionViews.get(i);
                }
                // Both sides are trimmed; an empty blank shows "_____" and never matches, and in
                // qtype 3 "boy." matches only once the punctuation has been re-appended on drop.
                if (option.getText().toString().trim().equals(trim)) {
                    option.setBackgroundResource(R.drawable.shape_wordquestionright);
                } else {
                    option.setBackgroundResource(R.drawable.shape_wordquestionwrong);

                    // 判断是否已添加过
                    int qtype = context.exerData.qtype;
                    if (qtype == 5 || qtype == 6) {//选词补全、图片选词
                        // 在option所属的父容器中查找正确答案视图，不存在则创建
                        LinearLayout parent = (LinearLayout) option.getParent();
                        // The blank's parent (a sentence row or picture column) keeps the added
                        // label in its tag, so pressing OK again does not add a second label.
                        TextView textView = (TextView) parent.getTag();
                        if (textView == null) {
                            TextView answerView = new TextView(context.context);
                            LinearLayout.LayoutParams answerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // Sentence rows get the correct word at 12sp to the right of the row;
                            // picture columns get it centred below the blank.
                            if (context.exerData.qtype == 5) {//选词添加到右侧
                                answerParams.setMargins(context.resources.getDimensionPixelSize(R.dimen.App_size_dp8), 0, 0, context.resources.getDimensionPixelSize(R.dimen.App_size_dp4));//左、上、右、下
                                answerView.setLayoutParams(answerParams);
                                answerView.setPadding(context.resources.getDimensionPixelSize(R.dimen.App_size_dp4), context.resources.getDimensionPixelSize(R.dimen.App_size_dp1),
                                        context.resources.getDimensionPixelSize(R.dimen.App_size_dp4), context.resources.getDimensionPixelSize(R.dimen.App_size_dp1));
                                answerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            } else {
                                answerParams.setMargins(0, context.resources.getDimensionPixelSize(R.dimen.App_size_dp2), 0, 0);//（图片选词添加到底部）
                                answerView.setLayoutParams(answerParams);
                                answerView.setGravity(Gravity.CENTER);
                                answerView.setPadding(context.resources.getDimensionPixelSize(R.dimen.App_size_dp2), context.resources.getDimensionPixelSize(R.dimen.App_size_dp1),
                                        context.resources.getDimensionPixelSize(R.dimen.App_size_dp2), context.resources.getDimensionPixelSize(R.dimen.App_size_dp1));
                            }
                            answerView.setText(trim);
                            answerView.setTextColor(context.resources.getColor(R.color.colorAndroidText));
                            answerView.setBackgroundColor(context.resources.getColor(R.color.colorLightText));
                            parent.addView(answerView);
                            parent.setTag(answerView);
                        }
                        if (context.exerData.qtype == 5) {
                            // The added label widens the sentence row, so the row is shrunk again
                            // to stay on one line.
                            context.shrinkLineText(parent);//图片选词不调整
                        }
                    }

                }
            }
            if (context.exerData.qtype == 3) {
                String rightanswer = "正确答案：" + answer.replaceAll("\\^", " ");
                if (context.hintTimer != null) {
                    context.hintTimer.cancel();
                }
                context.tipsView.setText(rightanswer);
            }
        }
    }

}
