/*
 * Prepares one listening unit before an exercise starts: it shows a progress popup, requests the
 * unit's question list (function 142) and, unless already held, the user's last attempt (function
 * 141), and downloads any audio or image files missing from the book's local folders. Both
 * responses arrive in onDataReceived, which builds ListeningData lists and queues downloads.
 * finishLoading dismisses the popup and enables the buttons only once itemsLoaded and
 * exerciseLoaded are set and finishedDownloads has caught up with pendingDownloads. Each button
 * hands a list, start index and state code to DataSave and navigates, and the radio group chooses
 * exam or practice mode, which picks those state codes.
 */
package com.nordetor.mjxxyydd.columns.listening;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.DataSave;
import com.nordetor.mjxxyydd.userdata.ListeningData;

import app.base.core.tools.media.AudioConverter;
import app.media.DownloadTask;
import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class listeningStart extends HostFragment {

    public ProgressBar progressBar;
    public Button startButton;
    public Button tryAgainButton;
    public Button checkButton;
    /**
     * Fresh questions from function 142 in server order; each item's index field equals its
     * position here.
     */
    public ArrayList<ListeningData> listeningItems;
    /**
     * Last attempt from function 141; it stays null if that reply was empty, and pressing Start
     * replaces it with listeningItems.
     */
    public ArrayList<ListeningData> exerciseList;
    public String imageDir;
    public String audioDir;
    /**
     * File names already on disk plus names queued in this session, so a file shared by several
     * questions or sub-items is downloaded only once.
     */
    public List<String> existingImages;
    public List<String> existingAudios;
    /**
     * Downloads started; it is also the progress bar's maximum, while finishedDownloads counts
     * completions and drives the bar's position.
     */
    public int pendingDownloads;
    public int finishedDownloads;
    /**
     * Set only after the whole 142 reply has been parsed, so a download that completes while later
     * downloads are still being queued cannot end loading early.
     */
    public boolean itemsLoaded;
    public boolean exerciseLoaded;
    public boolean examMode;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentPath = "ListeningStart";
        return inflater.inflate(R.layout.fragment_listeningstart, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("听力练习", DataSave.listening_unit_name);

        // The popup is neither focusable nor touchable, so it only displays progress;
        // finishLoading or onDestroyView dismisses it and sets it to null.
        popup = new PopupWindow();
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(false);
        popup.setOutsideTouchable(false);
        popup.setTouchable(false);
        View contentView = View.inflate(getActivity(), R.layout.popwindow_loading, null);
        progressBar = contentView.findViewById(R.id.pbLoading);
        popup.setContentView(contentView);
        popup.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        listeningItems = new ArrayList<>();

        // Files live per book under filesPath/book<id>/img/ and /audio/, and both folders must
        // exist before their names are listed.
        imageDir = MainApp.filesPath + "/book" + MainApp.bookInfo.m_BookID + "/img/";
        audioDir = MainApp.filesPath + "/book" + MainApp.bookInfo.m_BookID + "/audio/";
        File fp = new File(imageDir);
        if (!fp.exists()) {
            // If a folder cannot be created the method returns here, before any request is sent or
            // any button is wired.
            if (!fp.mkdirs()) return;
        }
        fp = new File(audioDir);
        if (!fp.exists()) {
            if (!fp.mkdirs()) return;
        }

        existingImages = AudioConverter.listFileNames(imageDir);
        existingAudios = AudioConverter.listFileNames(audioDir);
        // Counters and flags are reset on every view creation because the fragment's fields can
        // outlive its view.
        pendingDownloads = 0;
        finishedDownloads = 0;
        progressBar.setProgress(0);
        itemsLoaded = false;

        // The reply reaches onDataReceived with funcId 142.
        HttpRequestTask httpRequestTask = new HttpRequestTask(activity);
        HashMap<String, String> taskMap = new HashMap<>();
        taskMap.put("funcid", String.valueOf(142));
        taskMap.put("marketid", "");
        taskMap.put("bookid", String.valueOf(MainApp.bookInfo.m_BookID));
        taskMap.put("unitid", String.valueOf(DataSave.listening_unit_id));
        httpRequestTask.addCommonParams(taskMap);
        httpRequestTask.mode = 1;
        httpRequestTask.url = "https://api.textbook.example/v2/bookdata/listeninglist";
        httpRequestTask.executeOnExecutor(HttpRequestTask.cachedPool);

        // A previous-attempt list kept from an earlier view is reused and counts as loaded without
        // asking the server again.
        if (exerciseList == null) {
            exerciseLoaded = false;
            HttpRequestTask task_requestExercise = new HttpRequestTask(activity);
            HashMap<String, String> exerciseMap = new HashMap<>();
            exerciseMap.put("funcid", String.valueOf(141));
            exerciseMap.put("unitid", String.valueOf(DataSave.listening_unit_id));
            task_requestExercise.addCommonParams(exerciseMap);
            task_requestExercise.mode = 1;
            task_requestExercise.url = "https://api.textbook.example/v2/exerdata/getlastlistening";
            task_requestExercise.executeOnExecutor(HttpRequestTask.cachedPool);
        } else {
            exerciseLoaded = true;
        }
        startButton = rootView.findViewById(R.id.btStart);
        checkButton = rootView.findViewById(R.id.btCheck);

        // Stores a message naming the unit under the key "ItemStudied" plus the activity's
        // requestState.
        SharedPreferences.Editor prefs_editor = activity.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
        prefs_editor.putString("ItemStudied" + activity.requestState, "您练习了听力“" + DataSave.listening_unit_name + "");
        prefs_editor.apply();

        RadioButton btExam = rootView.findViewById(R.id.rbExam);
        // Initial mode comes from the exam radio button; the group listener below updates it
        // afterwards.
        examMode = btExam.isChecked();

        // Start, Try Again and Check stay disabled until finishLoading runs.
        startButton.setEnabled(false);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissOverlays();

                // The old attempt is dropped and the fresh questions take its place, so from here
                // on exerciseList and listeningItems are the same list.
                if (exerciseList != null) {
                    exerciseList.clear();
                    exerciseList.trimToSize();
                    exerciseList = null;
                }
                exerciseList = listeningItems;

                // Sends function 143 with the unit id, the count and one itemN entry per question
                // id; for ids 7, 9 and 12 that is size=3, item0=7, item1=9, item2=12. Navigation
                // does not wait for this reply.
                HashMap<String, String> params_init = new HashMap<String, String>();
                params_init.put("unitid", String.valueOf(DataSave.listening_unit_id));
                int size = listeningItems.size();
                params_init.put("size", String.valueOf(size));
                for (int i = 0; i < size; i++) {
                    ListeningData data = listeningItems.get(i);
                    params_init.put("item" + i, String.valueOf(data._id));
                }
                HttpRequestTask httpRequestTask = new HttpRequestTask(activity);
                params_init.put("funcid", String.valueOf(143));
                httpRequestTask.addCommonParams(params_init);
                httpRequestTask.mode = 1;
                httpRequestTask.url = "https://api.textbook.example/v2/userdata/listeninit";
                httpRequestTask.executeOnExecutor(HttpRequestTask.cachedPool);

                // With zero questions nothing is navigated to, although the request above has
                // already been sent.
                if (exerciseList.size() > 0) {
                    DataSave.listening_current_index = 0;
                    // State 0 means exam and 1 means practice when answering; the Check button
                    // uses 10 and 11 for the finish screen.
                    DataSave.listening_exercise_state = examMode ? 0 : 1;
                    DataSave.listening_exercise_list = exerciseList;
                    activity.navController.navigate(R.id.id_listeningmain);
                }
            }
        });
        tryAgainButton = rootView.findViewById(R.id.btTryagain);
        tryAgainButton.setEnabled(false);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores clicks until the previous-attempt reply has been handled.
                if (exerciseLoaded == false) return;
                activity.dismissOverlays();
                int size = exerciseList.size();
                if (size > 0) {
                    // Scores and answers are cleared in place on the previous attempt's own
                    // objects, which are then replayed from the first question.
                    for (int i = 0; i < size; i++) {
                        ListeningData data = exerciseList.get(i);
                        data.score5 = -1;
                        data.score100 = -1;
                        data.useranswer = "";
                    }
                    DataSave.listening_current_index = 0;
                    DataSave.listening_exercise_state = examMode ? 0 : 1;
                    DataSave.listening_exercise_list = exerciseList;
                    activity.navController.navigate(R.id.id_listeningmain);
                }
            }
        });
        checkButton.setEnabled(false);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exerciseLoaded == false) return;
                activity.dismissOverlays();
                // Shows the stored results from function 141 on the finish screen instead of
                // answering again.
                DataSave.listening_exercise_state = examMode ? 10 : 11;
                DataSave.listening_exercise_list = exerciseList; // the last results (141)
                activity.navController.navigate(R.id.id_listeningfinish);
            }
        });

        RadioGroup rgExerMode = rootView.findViewById(R.id.rgExerMode);
        rgExerMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String tips = "";
                TextView tvTips = rootView.findViewById(R.id.tvTips);
                // Any checked id other than the practice button is treated as exam mode.
                if (checkedId == R.id.rbExer) {
                    examMode = false;
                    tips = "练习模式：已确认的题可以反复修改。";
                } else {
                    examMode = true;
                    tips = "考试模式：已确认的题可返回查看，但不能再修改。";
                }
                tvTips.setText(tips);
            }
        });
    }

    /**
     * Resolves the folder and folder+name to canonical paths and requires the target to lie below
     * the folder. For example, "a.mp3" passes, "../img/x.png" resolves outside and fails, and an
     * empty name resolves to the folder itself, which lacks the trailing separator and fails. An
     * IOException also yields false.
     */
    private static boolean isInDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir + name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public final void downloadFile(final String url, final String path) {
        // The counter and bar maximum grow before the task starts, so the bar always reflects
        // every file queued so far.
        ++pendingDownloads;
        progressBar.setMax(pendingDownloads);
        DownloadTask task = new DownloadTask(new DownloadTask.DownloadListener() {
            @Override
            public void onProgress(final Integer... progress) {}

            @Override
            public void onFinished(final String pathname) {
                ++finishedDownloads;
                progressBar.setProgress(finishedDownloads);
                // The last download ends loading only if both server replies have already been
                // handled; otherwise the reply handler performs the check.
                if (finishedDownloads >= pendingDownloads && itemsLoaded && exerciseLoaded) {
                    finishLoading();
                }
            }
        });
        task.executeOnExecutor(HttpRequestTask.cachedPool, url, path);
    }

    /**
     * It can be reached from a download callback or from either reply, so the null check on popup
     * makes any repeat harmless.
     */
    public final void finishLoading() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        startButton.setEnabled(true);
        // Try Again and Check are enabled only when a non-empty previous attempt exists.
        if (exerciseList != null && exerciseList.size() > 0) {
            tryAgainButton.setEnabled(true);
            checkButton.setEnabled(true);
        }
    }

    @Override
    public void onDataReceived(int funcId, String command, JSONArray jsonArray, String jsonStr, byte[] data) {
        // Row layout: 0 id, 1 audio file name, 2 audio URL, 3 start time, 4 end time, 5 repeat
        // count (default 1), 6 to 8 instruction and question texts, 9 sub-item array.
        if (funcId == 142) {
            int count = 0;
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    ++count;
                    JSONArray jsonArray1 = jsonArray.optJSONArray(i); // 一道听力题
                    Integer _id = jsonArray1.optInt(0, 0); // 听力题id
                    String media = jsonArray1.optString(1, ""); // 音频
                    String mediaurl = jsonArray1.optString(2, ""); // 音频下载路径
                    String timestart = jsonArray1.optString(3, ""); // 听力题开始时间
                    String timeend = jsonArray1.optString(4, ""); // 听力题模拟结束时间
                    Integer repeatcount = jsonArray1.optInt(5, 1); // 重复次数

                    String instruction = jsonArray1.optString(6, "");
                    String question = jsonArray1.optString(7, "");
                    String questioncn = jsonArray1.optString(8, "");
                    JSONArray subItems = jsonArray1.optJSONArray(9); // 小题内容
                    ListeningData data1 = new ListeningData();
                    data1._id = _id;
                    data1.media = media;
                    data1.mediaurl = mediaurl;
                    data1.timestart = timestart;
                    data1.timeend = timeend;
                    data1.repeatcount = repeatcount;
                    data1.instruction = instruction;
                    data1.question = question;
                    data1.questioncn = questioncn;
                    data1.items = subItems;
                    // The title is the 1-based position as text, such as "1", "2" and so on.
                    data1.title = "" + count + "";
                    // A fresh question starts unscored, with score5 -1, score100 0 and an empty
                    // answer.
                    data1.score5 = -1;
                    data1.score100 = 0;
                    data1.useranswer = "";
                    int subItemCount = subItems.length();
                    data1.itemcount = subItemCount;
                    data1.index = listeningItems.size();
                    listeningItems.add(data1);
                    // A file is queued only if its URL is longer than two characters, its name is
                    // not already known and the name stays inside audioDir. Adding the name then
                    // stops duplicates.
                    if (mediaurl.length() > 2 && !existingAudios.contains(media) && isInDir(audioDir, media)) {
                        downloadFile(mediaurl, audioDir + media);
                        existingAudios.add(media);
                    }
                    for (int j = 0; j < subItemCount; j++) {
                        JSONArray subItem = subItems.optJSONArray(j);
                        String subMedia = subItem.optString(1, "");
                        String subMediaUrl = subItem.optString(2, "");
                        String subInstruction = subItem.optString(6, "");
                        String subQuestion = subItem.optString(7, "");
                        int answerType = subItem.optInt(9, -1);
                        if (subMediaUrl.length() > 2 && !existingAudios.contains(subMedia) && isInDir(audioDir, subMedia)) {
                            downloadFile(subMediaUrl, audioDir + subMedia);
                            existingAudios.add(subMedia);
                        }
                        /*依题目类型处理可能存在的图片*/
                        if (answerType == 1 && subInstruction != null && subInstruction.trim().length() > 0 && subQuestion != null && subQuestion.trim().length() > 0) {
                            String[] subImgs = subInstruction.split("\r\n");
                            String[] Urls = subQuestion.split("\r\n");
                            int kind = Urls.length;
                            for (int k = 0; k < kind; k++) {
                                if (Urls[k].length() > 2 && !existingImages.contains(subImgs[k]) && isInDir(imageDir, subImgs[k])) {
                                    downloadFile(Urls[k], imageDir + subImgs[k]);
                                    existingImages.add(subImgs[k]);
                                }
                            }
                        }
                    }
                }
            }
            // Set even when the reply is null, in which case the count shown is 0.
            itemsLoaded = true;
            TextView tv = rootView.findViewById(R.id.tvExerCount);
            tv.setText(String.format(Locale.CHINESE, "        本次测验共%d题。", count));
            // This check covers the case where no downloads were queued at all or all of them had
            // already finished.
            if (finishedDownloads >= pendingDownloads && exerciseLoaded) {
                finishLoading();
            }
        } else if (funcId == 141) {
            // Rows reuse fields 0 to 8 of the question layout, then 10 score5 (default -1), 11
            // score100 (default 0), 12 the user's answer and 13 sub-items. A null or empty reply
            // leaves exerciseList unchanged.
            if (jsonArray != null && jsonArray.length() > 0) {
                exerciseList = new ArrayList<>();
                int count = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    ++count;
                    JSONArray exerItem = jsonArray.optJSONArray(i);
                    Integer questionid = exerItem.optInt(0, 0);
                    String userMedia = exerItem.optString(1, "");
                    String userMediaurl = exerItem.optString(2, "");
                    String userTimestart = exerItem.optString(3, "");
                    String userTimeend = exerItem.optString(4, "");
                    int userRepeatcount = exerItem.optInt(5, 1);

                    String userInstruction = exerItem.optString(6, "");
                    String userQuestion = exerItem.optString(7, "");
                    String userQuestioncn = exerItem.optString(8, "");

                    int userScore_5 = exerItem.optInt(10, -1);
                    int userScore_100 = exerItem.optInt(11, 0);
                    String userAnswer = exerItem.optString(12, "");

                    JSONArray subItems = exerItem.optJSONArray(13);
                    ListeningData data1 = new ListeningData();
                    data1._id = questionid;
                    data1.media = userMedia;
                    data1.mediaurl = userMediaurl;
                    data1.timestart = userTimestart;
                    data1.timeend = userTimeend;
                    data1.repeatcount = userRepeatcount;
                    data1.instruction = userInstruction;
                    data1.question = userQuestion;
                    data1.questioncn = userQuestioncn;
                    data1.items = subItems;
                    data1.title = "" + count + "";
                    data1.score5 = userScore_5;
                    data1.score100 = userScore_100;
                    data1.useranswer = userAnswer;
                    int subItemCount = subItems.length();
                    data1.itemcount = subItemCount;
                    data1.index = exerciseList.size();
                    exerciseList.add(data1);

                    // Same download rules as for the fresh list; names already queued by the 142
                    // reply are skipped here.
                    if (userMediaurl.length() > 2 && !existingAudios.contains(userMedia) && isInDir(audioDir, userMedia)) {
                        downloadFile(userMediaurl, audioDir + userMedia);
                        existingAudios.add(userMedia);
                    }
                    for (int j = 0; j < subItemCount; j++) {
                        JSONArray subItem = subItems.optJSONArray(j);
                        String subMedia = subItem.optString(1, "");
                        String subMediaUrl = subItem.optString(2, "");
                        String subInstruction = subItem.optString(6, "");
                        String subQuestion = subItem.optString(7, "");
                        int answerType = subItem.optInt(9, -1);
                        if (subMediaUrl.length() > 2 && !existingAudios.contains(subMedia) && isInDir(audioDir, subMedia)) {
                            downloadFile(subMediaUrl, audioDir + subMedia);
                            existingAudios.add(subMedia);
                        }
                        /*依题目类型处理可能存在的图片*/
                        if (answerType == 1 && subInstruction != null && subInstruction.trim().length() > 0 && subQuestion != null && subQuestion.trim().length() > 0) {
                            String[] subImgs = subInstruction.split("\r\n");
                            String[] Urls = subQuestion.split("\r\n");
                            int kind = Urls.length;
                            for (int k = 0; k < kind; k++) {
                                if (Urls[k].length() > 2 && !existingImages.contains(subImgs[k]) && isInDir(imageDir, subImgs[k])) {
                                    downloadFile(Urls[k], imageDir + subImgs[k]);
                                    existingImages.add(subImgs[k]);
                                }
                            }
                        }
                    }
                }
            }
            // Marked loaded even for an empty reply, so loading can finish without a previous
            // attempt.
            exerciseLoaded = true;
            if (finishedDownloads >= pendingDownloads && itemsLoaded) {
                finishLoading();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Covers leaving the screen before loading finished, when finishLoading never dismissed
        // the popup.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
}
