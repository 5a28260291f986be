/*
 * Prepares a unit exercise session: on view creation it shows a progress popup and requests a
 * fresh list of up to 20 questions (funcid 128). If the unit holds no earlier list, it also
 * requests the last attempt (funcid 127). onDataReceived turns each response into ExerData entries
 * and queues missing image and audio files through downloadFile, counting them in taskCount and
 * finishedCount. finishLoading runs only once both responses are handled and every queued download
 * has finished; the check sits in three places and reads the shared flags listLoaded and
 * hasExerList. Until then the popup stays up and the buttons stay disabled; afterwards start,
 * retry and review each lead into the exercise screens.
 */
package com.nordetor.mjxxyydd.columns.exercise;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.ExerData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

import app.media.DownloadTask;
import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.base.core.tools.media.AudioConverter;

/**
 * 单元练习开始
 */

public class exerStart extends HostFragment {
    /**
     * Read once in the constructor and final, so this screen stays tied to the unit that was
     * current when it was built.
     */
    public final BookInfo.UnitInfo unit; //当前的话题对象

    public ProgressBar progressBar;
    public Button startButton;
    public Button tryAgainButton;
    public Button checkButton;

    /**
     * Per-book folders; imageFiles and audioFiles start as the names already on disk and grow as
     * downloads are queued, so no name is fetched twice in one load.
     */
    public String imageDir;
    public String audioDir;
    public List<String> imageFiles;
    public List<String> audioFiles;

    /**
     * taskCount rises as each download is queued and finishedCount as each completes; loading ends
     * once finishedCount reaches taskCount.
     */
    public int taskCount;
    public int finishedCount;
    /**
     * Set only after the funcid 128 response has been parsed; a finish check needs it, so
     * downloads that end early cannot close loading.
     */
    public boolean listLoaded;
    /**
     * Fresh questions from funcid 128; they become unit.m_exerlist only when the start button is
     * pressed.
     */
    public ArrayList<ExerData> exerDataList;

    /**
     * Chooses the screen from the qtype of the first question. Types 11 and 13 share one screen,
     * and any value without a case navigates nowhere. Callers check that the list is not empty
     * before calling.
     */
    public static void openFirstExercise(exerStart af)
    {
        switch (af.unit.m_exerlist.get(0).qtype)
        {
            case 1: af.activity.navController.navigate(R.id.id_exertype1); break;
            case 2: af.activity.navController.navigate(R.id.id_exertype2); break;
            case 3: af.activity.navController.navigate(R.id.id_exertype3); break;
            case 4: af.activity.navController.navigate(R.id.id_exertype4); break;
            case 5: af.activity.navController.navigate(R.id.id_exertype5); break;
            case 6: af.activity.navController.navigate(R.id.id_exertype6); break;
            case 7: af.activity.navController.navigate(R.id.id_exertype7); break;
            case 8: af.activity.navController.navigate(R.id.id_exertype8); break;
            case 9: af.activity.navController.navigate(R.id.id_exertype9); break;
            case 11: case 13: af.activity.navController.navigate(R.id.id_exertype11); break;
            case 14: af.activity.navController.navigate(R.id.id_exertype14); break;
            case 15: af.activity.navController.navigate(R.id.id_exertype15); break;
            case 16: af.activity.navController.navigate(R.id.id_exertype16); break;
        }
    }
    /**
     * MainApp.bookInfo.m_CurrentUnit must be set before this fragment is created, because it is
     * captured here.
     */
    public exerStart() {
        super();
        unit = MainApp.bookInfo.m_CurrentUnit;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        currentPath= "ExerStart";
        return inflater.inflate(R.layout.fragment_exerstart, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable  Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // A unit whose _id is -400 gets a different title from ordinary units.
        activity.setTitles((unit._id == -400) ? "错题本" : "同步练习", "");
        // The popup takes neither focus nor touches, so it only shows progress. While the field is
        // non-null, the back and menu handlers return early, so the screen cannot be left
        // mid-load.
        popup = new PopupWindow();
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(false);
        popup.setOutsideTouchable(false);
        popup.setTouchable(false);
        View popupView = View.inflate(getActivity(),R.layout.popwindow_loading,null);
        progressBar = popupView.findViewById(R.id.pbLoading);
        progressBar.setProgress(0);
        popup.setContentView(popupView);
        popup.showAtLocation(requireActivity().getWindow().getDecorView(),Gravity.CENTER,0,0);

        exerDataList = new ArrayList<>();
        // The folders are created before listing so the listing works on a first run.
        imageDir = MainApp.filesPath + "/book" + MainApp.bookInfo.m_BookID + "/img/";
        audioDir = MainApp.filesPath + "/book" + MainApp.bookInfo.m_BookID + "/audio/";
        new File(imageDir).mkdirs(); new File(audioDir).mkdirs();
        // Files kept from earlier sessions are listed here and are not downloaded again.
        imageFiles = AudioConverter.listFileNames(imageDir);
        audioFiles = AudioConverter.listFileNames(audioDir);
        taskCount = 0;
        finishedCount = 0;
        ArrayList<ExerData> exerlist = unit.m_exerlist;
        // Only a unit with no cached list asks for its last attempt. hasExerList stays false until
        // that response arrives, which holds back finishLoading and the retry and review buttons.
        if ( ((exerlist == null) || (exerlist.size() == 0)))
        {
            hasExerList = false;
            HttpRequestTask task = new HttpRequestTask(activity);
            Map<String, String> params = new HashMap<>();
            params.put("funcid", "127");
            params.put("unitid", String.valueOf(MainApp.bookInfo.m_CurrentUnit._id));
            task.addCommonParams(params);
            task.mode = 1;
            String uri = "https://service.example/v2/exerdata";
            task.url = uri + "/getlastexer";
            task.executeOnExecutor(HttpRequestTask.cachedPool);
        }
        else hasExerList = true;
        //请求数据
        listLoaded = false;
        // Asks for a random set of 20 questions for the current unit; the answer comes back
        // through onDataReceived with funcID 128.
        HttpRequestTask task = new HttpRequestTask(activity);
        Map<String, String> params = new HashMap<>();
        params.put("funcid", "128");
        params.put("marketid", "");
        params.put("bookid", String.valueOf(MainApp.bookInfo.m_BookID));
        params.put("unitid", String.valueOf(MainApp.bookInfo.m_CurrentUnit._id));
        params.put("type", "0");
        params.put("typelist", "");
        params.put("count", "20");
        params.put("random", "1");
        task.addCommonParams(params);
        task.mode = 1;
        String uri = "https://service.example/v2/exerdata";
        task.url = uri + "/exerlist";
        task.executeOnExecutor(HttpRequestTask.cachedPool);

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        startButton = rootView.findViewById(R.id.btStart);
        checkButton = rootView.findViewById(R.id.btCheck);
        tvTitle.setText(unit.fullName);

        // Stores the unit's full name under a key ending in activity.requestState. apply writes in
        // the background.
        SharedPreferences.Editor editor = activity.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
        editor.putString("ItemStudied" + activity.requestState, "" + unit.fullName + "");
        editor.apply();

        //返回到练习"页"按钮
        View ivBack = rootView.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until finishLoading or onDestroyView clears popup.
                if (popup != null) return;
                activity.dismissOverlays();
                activity.navController.navigate(R.id.id_exerciseunit);
            }
        });
        View ivMenu = rootView.findViewById(R.id.ivMenu);
        ivMenu.setOnClickListener(new UnitMenuListener());

        //开始测验按钮
        startButton.setEnabled(false);
        // Enabled only by finishLoading, after all media for the fresh list is in place.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissOverlays();

                // The fresh list replaces the unit's list, so a later retry or review works on
                // this set.
                unit.m_exerlist = exerDataList;

                // Sends the chosen ids in order as item0, item1 and so on. For ids 7 and 9 this
                // gives size=2, item0=7, item1=9. The request is sent even when the list is empty;
                // navigation is not.
                int size = exerDataList.size();
                Map<String, String> params = new HashMap<>();
                params.put("unitid",String.valueOf(unit._id));
                params.put("size", String.valueOf(size));
                for (int i=0;i<size;i++)
                {
                    ExerData exer = exerDataList.get(i);
                    params.put("item" + i, String.valueOf(exer._id));
                }
                HttpRequestTask task = new HttpRequestTask(activity);
                params.put("funcid", "129");
                task.addCommonParams(params);
                task.mode = 1;
                String uri = "https://service.example/v2/exerdata";
                task.url = uri + "/exerinit";
                task.executeOnExecutor(HttpRequestTask.cachedPool);

                if (unit.m_exerlist.size() > 0)
                {
                    // Starts from the first question in state 0, with the start time set to now.
                    unit.StudyingIndex = 0;
                    unit.m_Exerstate = 0;
                    unit.m_ExerStarttime = new Date();
                    openFirstExercise(exerStart.this);
                }
            }
        });
        //重新测试按钮
        tryAgainButton = rootView.findViewById(R.id.btTryagain);
        tryAgainButton.setEnabled(false);
        // Replays the unit's current list without a server call. Each answer is cleared to score5
        // -1, score100 -1, an empty answer and not submitted, and then the same start state as the
        // start button is set.
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasExerList) return;
                activity.dismissOverlays();

                int size = unit.m_exerlist.size();
                if (size > 0)
                {
                    for (int i=0;i<size;i++)
                    {
                        ExerData exer = unit.m_exerlist.get(i);
                        exer.score5 = -1;
                        exer.useranswer = "";
                        exer.score100 = -1;
                        exer.submited = false;
                    }
                    unit.StudyingIndex = 0;
                    unit.m_Exerstate = 0;
                    unit.m_ExerStarttime = new Date();
                    openFirstExercise(exerStart.this);
                }
            }
        });
        //查看上次测验按钮
        checkButton.setEnabled(false);
        // Opens the results screen for the unit's list and marks the unit state as 1.
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasExerList) return;
                activity.dismissOverlays();
                activity.navController.navigate(R.id.id_exerfinish);
                unit.m_Exerstate = 1;
                unit.m_ExerStarttime = new Date();
            }
        });
    }
    /**
     * True once an earlier list is known, either cached on the unit or from the funcid 127
     * response, even when that response was empty.
     */
    public boolean hasExerList;

    @Override
    public void onDataReceived(int funcID, String response, JSONArray dataList,
                               String params, byte[] blob){
        // Each row is a positional JSONArray: 0 id, 1 qtype, 2 question, 3 items, 4 texts, 5
        // answer, 6 media, 7 speech, 8 instruction, 9 note, 10 prompt. Missing cells default to 0
        // or an empty string.
        if (funcID == 128)
        {
            progressBar.setProgress(0);
            int count = 0;
            if (dataList != null)
            {
                for (int i=0; i<dataList.length(); i++)
                {
                    JSONArray row = dataList.optJSONArray(i);
                    int _id = row.optInt(0,0);
                    int qtype = row.optInt(1,0);
                    // Rows of type 10, 12 or above 16 are skipped and use up no title number.
                    if (!((qtype <= 9) || (qtype == 11) || (qtype == 13) || (qtype == 14) || (qtype == 15) || (qtype == 16) )) continue;
                    String question = row.optString(2, "");
                    String items = row.optString(3, "");
                    String texts = row.optString(4, "");
                    String answer = row.optString(5, "");
                    String media = row.optString(6, "");
                    String speech = row.optString(7, "");
                    String instruction = row.optString(8, "");
                    String note = row.optString(9, "");
                    String prompt = row.optString(10, "");

                    ExerData exer = new ExerData();
                    exer._id = _id;
                    exer.qtype = qtype;
                    exer.question = question;
                    exer.items = items;
                    exer.answer = answer;
                    exer.media = media;
                    // The title is a running 1-based count of kept rows. For rows of types 1, 12
                    // and 3, the first gets "1", the type 12 row is dropped, and the last gets
                    // "2".
                    exer.title = "" + (++count) + "";
                    exer.instruction = instruction;
                    exer.note = note;
                    exer.prompt = prompt;
                    exer.index = exerDataList.size();
                    exerDataList.add(exer);

                    String[] itemArray,textsArray;
                    // Media rules by type. Types 1 and 15 fetch the speech URL into the image
                    // folder under the media name. Type 2 fetches paired images plus audio. Types
                    // 3, 4, 7, 8 and 11 fetch audio. Type 6 fetches paired images. A URL of two
                    // characters or fewer counts as none.
                    if ((qtype == 1) || (qtype == 15))
                    {
                        if ((speech.length() > 2) && (!imageFiles.contains(media)))
                        {
                            downloadFile(speech, imageDir + media);
                            // The name is recorded at once, so a later question in the same
                            // response that uses the same file does not queue it again.
                            imageFiles.add(media);
                        }
                    }
                    else if (qtype == 2)
                    {
                        // 图片下载
                        if (!TextUtils.isEmpty(items) && !TextUtils.isEmpty(texts)) {
                            // Lines of items and texts pair by position. For items
                            // "a.png\r\nb.png" and texts "u1\r\nu2", u1 is saved as a.png and u2
                            // as b.png.
                            itemArray = items.split("\r\n");
                            textsArray = texts.split("\r\n");
                            for (int ittIndex = 0; ittIndex < textsArray.length; ittIndex++) {
                                if (textsArray[ittIndex].length() > 2)
                                {
                                    if (!imageFiles.contains(itemArray[ittIndex])) {
                                        downloadFile(textsArray[ittIndex], imageDir + itemArray[ittIndex]);
                                        imageFiles.add(itemArray[ittIndex]);
                                    }
                                }
                            }
                        }
                        // audio下载
                        if ((speech.length() > 2) && (!audioFiles.contains(media)) ) {
                            downloadFile(speech, audioDir + media);
                            audioFiles.add(media);
                        }
                    }
                    else if ((qtype == 3) || (qtype == 4) || (qtype == 7) || (qtype == 8) || (qtype == 11))
                    {
                        if ((speech.length() > 2) && (!audioFiles.contains(media)))
                        {
                            downloadFile(speech, audioDir + media);
                            audioFiles.add(media);
                        }
                    }
                    else if (qtype == 6)
                    {
                        // Same pairing as type 2, but type 6 fetches images only and skips blank
                        // or whitespace-only fields.
                        if (items != null && items.trim().length() > 0 && texts != null && texts.trim().length() > 0) {
                            itemArray = items.split("\r\n");
                            textsArray = texts.split("\r\n");
                            for (int ii = 0; ii < textsArray.length; ii++) {
                                if (textsArray[ii].length() > 2 && (!imageFiles.contains(itemArray[ii]))) {
                                    downloadFile(textsArray[ii], imageDir + itemArray[ii]);
                                    imageFiles.add(itemArray[ii]);
                                }
                            }
                        }
                    }
                }
            }
            // If no downloads were queued, or all have finished, and the earlier list is known,
            // loading ends here; otherwise the last finishing download or the funcid 127 handler
            // ends it.
            listLoaded = true;
            // The bar's maximum is the number of downloads queued so far; each finished download
            // moves it by one.
            progressBar.setMax(taskCount);
            TextView textView = rootView.findViewById(R.id.tvExerCount);
            // Shows how many questions were kept after the type filter, the same number stored in
            // m_exerCount.
            textView.setText(String.format(Locale.CHINESE,"    "+"本次测验共%d题。", count));
            unit.m_exerCount = count;
            if ((finishedCount >= taskCount) && hasExerList) finishLoading();
        }
        else if (funcID == 127)
        {
            // Rebuilds the unit's list from the last attempt only when at least one row came back;
            // otherwise the unit keeps what it had.
            if (dataList != null)
            {
                int max =  dataList.length();
                if (max > 0)
                {
                    unit.m_exerlist = new ArrayList<>();
                    int count = 0;
                    for (int i=0; i<max; i++)
                    {
                        JSONArray row = dataList.optJSONArray(i);
                        int _id = row.optInt(0,0);
                        int qtype = row.optInt(1,0);
                        if (!((qtype <= 9) || (qtype == 11) || (qtype == 13) || (qtype == 14) || (qtype == 15) || (qtype == 16) )) continue;
                        String question = row.optString(2, "");
                        String items = row.optString(3, "");
                        String texts = row.optString(4, "");
                        String answer = row.optString(5, "");
                        String media = row.optString(6, "");
                        String speech = row.optString(7, "");
                        String instruction = row.optString(8, "");
                        String note = row.optString(9, "");
                        String prompt = row.optString(10, "");
                        // Columns 11 to 13 carry the earlier result, defaulting to -1, 0 and "-1"
                        // when absent.
                        int score5 = row.optInt(11, -1);
                        int score100 = row.optInt(12, 0);
                        String useranswer = row.optString(13, "-1");

                        ExerData exer = new ExerData();
                        exer._id = _id;
                        exer.qtype = qtype;
                        exer.question = question;
                        exer.items = items;
                        exer.answer = answer;
                        exer.media = media;
                        exer.title = "" + (++count) + "";
                        exer.instruction = instruction;
                        exer.note = note;
                        exer.prompt = prompt;
                        exer.index = exerDataList.size();
                        exer.score5 = score5;
                        exer.score100 = score100;
                        exer.useranswer = useranswer;
                        // The index kept is the position within unit.m_exerlist, because this
                        // assignment comes last.
                        exer.index = unit.m_exerlist.size();
                        unit.m_exerlist.add(exer);

                        // Same download rules as the fresh list, sharing imageFiles, audioFiles
                        // and the counters, so a file named in both responses is fetched once.
                        String[] itemArray,textsArray;
                        if ((qtype == 1) || (qtype == 15))
                        {
                            if ((speech.length() > 2) && (!imageFiles.contains(media)))
                            {
                                downloadFile(speech, imageDir + media);
                                imageFiles.add(media);
                            }
                        }
                        else if (qtype == 2)
                        {
                            // 图片下载
                            if (!TextUtils.isEmpty(items) && !TextUtils.isEmpty(texts)) {
                                itemArray = items.split("\r\n");
                                textsArray = texts.split("\r\n");
                                for (int ittIndex = 0; ittIndex < textsArray.length; ittIndex++) {
                                    if (textsArray[ittIndex].length() > 2) {
                                        if (!imageFiles.contains(itemArray[ittIndex])) {
                                            downloadFile(textsArray[ittIndex], imageDir + itemArray[ittIndex]);
                                            imageFiles.add(itemArray[ittIndex]);
                                        }
                                    }
                                }
                            }
                            // audio下载
                            if ((speech.length() > 2) && (!audioFiles.contains(media)) ) {
                                downloadFile(speech, audioDir + media);
                                audioFiles.add(media);
                            }
                        }
                        else if ((qtype == 3) || (qtype == 4) || (qtype == 7) || (qtype == 8) || (qtype == 11))
                        {
                            if ((speech.length() > 2) && (!audioFiles.contains(media)))
                            {
                                downloadFile(speech, audioDir + media);
                                audioFiles.add(media);
                            }
                        }
                        else if (qtype == 6)
                        {
                            if (items != null && items.trim().length() > 0 && texts != null && texts.trim().length() > 0) {
                                itemArray = items.split("\r\n");
                                textsArray = texts.split("\r\n");
                                for (int ii = 0; ii < textsArray.length; ii++) {
                                    if (textsArray[ii].length() > 2 && !imageFiles.contains(itemArray[ii])) {
                                        downloadFile(textsArray[ii], imageDir + itemArray[ii]);
                                        imageFiles.add(itemArray[ii]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Set even when no rows arrived, so loading can still end. finishLoading then enables
            // retry and review only for a non-empty list.
            hasExerList = true;
            progressBar.setMax(taskCount);
            if ((finishedCount >= taskCount) && listLoaded) finishLoading();
        }
    }
    /**
     * Compares canonical paths, which resolve ".." and links. The separator appended to the base
     * stops a sibling such as ".../img2/x" from matching ".../img".
     */
    private static boolean isInsideDir(String dir, String fileName)
    {
        try {
            String base = new File(dir).getCanonicalPath() + File.separator;
            return new File(fileName).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
    public final void downloadFile(String url, String fileName)
    {
        // A name that resolves outside both folders, such as "../x", is dropped without being
        // counted, so it cannot hold loading open.
        if (!isInsideDir(imageDir, fileName) && !isInsideDir(audioDir, fileName)) return;
        // Counted before the task starts, so a completion check never sees a finished download the
        // total does not yet include.
        taskCount++;
        DownloadTask task = new DownloadTask(new DownloadTask.DownloadListener() {
            @Override
            public void onFinished(String downTime) {
                // Each finished download moves the bar; the one that brings finishedCount up to
                // taskCount ends loading if both responses are in.
                finishedCount++;
                progressBar.setProgress(finishedCount);
                if ((finishedCount >= taskCount) && listLoaded && hasExerList) finishLoading();
            }
            @Override
            public void onProgress(Integer... progress) {}
        });
        task.executeOnExecutor(HttpRequestTask.cachedPool, url, fileName);
    }
    /**
     * Clearing popup unlocks back and the unit menu. Start is enabled even with no questions;
     * retry and review also need a non-empty unit list. The null check means a repeat call only
     * re-enables buttons.
     */
    public final void finishLoading()
    {
        if (popup != null)
        {
            popup.dismiss();
            popup = null;
        }
        startButton.setEnabled(true);
        if ((unit.m_exerlist != null) && (unit.m_exerlist.size() > 0))
        {
            tryAgainButton.setEnabled(true);
            checkButton.setEnabled(true);
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup is shown on the activity's window, so it is dismissed here to keep it from
        // staying on screen after this view is gone.
        if (popup != null)
        {
            popup.dismiss();
            popup = null;
        }
    }

    /*由话题菜单监听器*/
    public class UnitMenuListener implements View.OnClickListener
    {
        public UnitMenuListener() 	{
            super();
        }
        @Override
        public void onClick(View v) {
            if (popup != null) return;
            // Nothing opens while loading is still shown or before the studying list exists.
            if (MainApp.bookInfo.m_Studyingunitlist == null) return;
            activity.dismissOverlays();
            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();
            int size = MainApp.bookInfo.m_Studyingunitlist.size();
            for (int i = 0; i < size; i++)
            {
                BookInfo.UnitInfo unitinfo = MainApp.bookInfo.m_Studyingunitlist.get(i);
                MenuItem item = menu.add(Menu.NONE, Menu.FIRST + i, i, unitinfo.fullName);
                if (unitinfo.userType <= 0) item.setEnabled(false);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (popup != null) return false;
                    activity.dismissOverlays();
                    // Undoes the id offset: the third entry has id Menu.FIRST + 2 and maps to
                    // index 2.
                    int itemIndex = item.getItemId() - Menu.FIRST;
                    MainApp.bookInfo.m_CurrentUnit = MainApp.bookInfo.m_Studyingunitlist.get(itemIndex);
                    MainApp.bookInfo.m_StudyingUnitIndex = itemIndex;
                    activity.navController.navigate(R.id.id_exerstart);
                    return true;
                }
            });
            popupMenu.show();
        }
    }
}
