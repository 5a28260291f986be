/*
 * Shows the user's book of wrongly answered exercises for the current book, counts the questions
 * by type, and lets the user start practice or open a review screen. When the book's refresh flag
 * is set or the current unit has no list yet, onViewCreated shows a loading popup and sends a
 * request. onDataReceived then turns each reply row into an ExerData, appends it to the unit's
 * list, and queues downloads of missing images and audio through downloadFile. downloadTotal and
 * downloadDone track those downloads, and onLoadComplete runs once the done count catches up,
 * setting dataReady, removing the popup and enabling the buttons. Otherwise the list already in
 * memory is counted directly, and the start and check buttons do nothing until dataReady is true.
 */
package com.nordetor.mjxxyydd.columns.exercise;

import app.base.core.tools.media.AudioConverter;
import app.media.DownloadTask;
import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Uses popup, activity, rootView and currentPath, which are not declared here and come from
 * HostFragment. activity supplies the titles, the navigation controller and the dismissOverlays
 * call made before each navigation. onDataReceived overrides a HostFragment method and is where
 * this screen handles the server reply.
 */
public class exerBook extends HostFragment {

    /**
     * Captured once, when the fragment object is built, so every method here works on the unit
     * that was current at that moment, even if MainApp.bookInfo.m_CurrentUnit is later reassigned.
     * Its m_exerlist is the list this screen fills, and the list's first entry picks the screen
     * the start button opens.
     */
    public final BookInfo.UnitInfo unitInfo=MainApp.bookInfo.m_CurrentUnit;
    /**
     * Incremented by downloadFile once per queued file, before the task starts. onDataReceived
     * zeroes it at the start of each reply.
     */
    public int downloadTotal; // 需要下载的文件总数
    /**
     * Incremented in each download's onFinished callback, and loading completes when it reaches
     * downloadTotal. For example, with 3 queued files the third callback brings it to 3 and calls
     * onLoadComplete.
     */
    public int downloadDone; // 已经下载好的文件数
    public ProgressBar loadingBar; // 下载进度条
    /**
     * Both directories end with a slash so that a stored file name can be appended directly, as in
     * imageDir + media.
     */
    public String imageDir;
    public String audioDir;
    /**
     * File names, not paths, already present in imageDir or audioDir. They are seeded from the
     * folder listing and extended as soon as a download is queued, so a file shared by several
     * questions is fetched only once.
     */
    public List<String> downloadedImages; // 已下载的图片名称
    public List<String> downloadedAudios; // 已下载的音频名称

    /**
     * Gate for the start and check buttons. It is set only by onLoadComplete and is cleared when a
     * reload request is sent.
     */
    public boolean dataReady; // 标记数据是否已经接收并处理完毕
    // 不同错题类型的计数文本
    public TextView exerCountText,type1Count,type2Count,type3Count,type4Count,type5Count,type6Count,type7Count,type8Count,type9Count;
    /**
     * Each label is made visible only when its count is above zero, so a label for a type without
     * questions keeps the visibility the layout gives it.
     */
    public TextView type14Count,type15Count,type16Count;

    // 开始和查看按钮
    public Button startButton,checkButton;
    @Override
        public View onCreateView( @NonNull LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle)
        {
            currentPath = "ExerBook";
            return inflater.inflate(R.layout.fragment_exerbook,viewGroup,false);
        }
        @Override
        public void onViewCreated(@NonNull View view, @Nullable  Bundle bundle)
        {
            super.onViewCreated(view,bundle);
            activity.setTitles(MainApp.bookInfo.m_BookName,"错题本");
            // 获取按钮控件
            startButton=rootView.findViewById(R.id.btStart);
            checkButton=rootView.findViewById(R.id.btCheck);
            // 设置标题文本
            TextView title = rootView.findViewById(R.id.tvTitle);
            title.setText("错题本");
            // 初始化各类型题目计数文本
            exerCountText = rootView.findViewById(R.id.tvExerCount);
            type1Count = rootView.findViewById(R.id.tvType1Count);
            type2Count = rootView.findViewById(R.id.tvType2Count);
            type3Count = rootView.findViewById(R.id.tvType3Count);
            type4Count = rootView.findViewById(R.id.tvType4Count);
            type5Count = rootView.findViewById(R.id.tvType5Count);
            type6Count = rootView.findViewById(R.id.tvType6Count);
            type7Count = rootView.findViewById(R.id.tvType7Count);
            type8Count = rootView.findViewById(R.id.tvType8Count);
            type9Count = rootView.findViewById(R.id.tvType9Count);
            type14Count = rootView.findViewById(R.id.tvType14Count);
            type15Count = rootView.findViewById(R.id.tvType15Count);
            type16Count = rootView.findViewById(R.id.tvType16Count);
            // 初始化图片和音频目录
            imageDir = MainApp.filesPath+"/book" + MainApp.bookInfo.m_BookID +"/img/";
            audioDir = MainApp.filesPath+"/book" + MainApp.bookInfo.m_BookID + "/audio/";
            // The folders are created before they are listed, so a first visit lists an existing,
            // empty folder. mkdirs leaves folders that already exist untouched.
            new File(imageDir).mkdirs(); new File(audioDir).mkdirs();

            // 获取已有的图片和音频文件列表
            downloadedImages = AudioConverter.listFileNames(imageDir);
            downloadedAudios = AudioConverter.listFileNames(audioDir);

            // 检查是否需要刷新错题本数据
            if(MainApp.bookInfo.m_exerbookrefresh||unitInfo.m_exerlist==null){
                // The flag is cleared as soon as the reload starts, so returning to this screen
                // later reuses the list instead of requesting it again, unless other code sets the
                // flag once more.
                MainApp.bookInfo.m_exerbookrefresh= false;
                // 禁用开始和检查按钮
                startButton.setEnabled(false);
                // Both buttons stay disabled until onLoadComplete re-enables them, which happens
                // only after the reply and all of its downloads have finished.
                checkButton.setEnabled(false);
                // 初始化并显示加载弹窗
                popup = new PopupWindow();
                popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
                // The popup takes neither focus nor touches, so it only covers the screen
                // visually. To block leaving while loading, the back button handler below checks
                // popup instead.
                popup.setFocusable(false);
                popup.setOutsideTouchable(false);
                popup.setTouchable(false);
                View loadView =View.inflate(getActivity(), R.layout.popwindow_loading,null);
                loadingBar = loadView.findViewById(R.id.pbLoading);
                // The bar starts at zero here, and its maximum is set in onDataReceived once the
                // number of downloads is known.
                loadingBar.setProgress(0);
                popup.setContentView(loadView);
                popup.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER,0,0);
                // 初始化错题列表并发起网络请求
                unitInfo.m_exerlist=new ArrayList<>();
                // A fresh list replaces any old one before the request goes out, because
                // onDataReceived only appends. Keeping the old list would repeat the entries of an
                // earlier load.
                dataReady=false;
                HttpRequestTask getRequestTask = new HttpRequestTask(activity);
                // onDataReceived acts only when ecode equals this same 133, which is how the reply
                // to this request is recognised.
                String funcId=String.valueOf( 133);//获取用户的错题本。
                HashMap<String,String>parmas=new HashMap<>();
                parmas.put("funcid",funcId);
                getRequestTask.addCommonParams(parmas);
                getRequestTask.mode=1;
                getRequestTask.url="https://api.service.example/v2/exerdata/getexerbook";
                // The request runs on the shared cached pool, the same executor that the file
                // downloads use.
                getRequestTask.executeOnExecutor(HttpRequestTask.cachedPool, new String[0]);

            }else{
                // With a list already in memory nothing is fetched. The types are counted again
                // and, if there are any questions, the buttons are enabled at once, since no
                // downloads are pending.
                int totalCount = unitInfo.m_exerlist.size();
                // When the list is empty, the summary says the book has no records and
                // onLoadComplete is not called. dataReady then stays false, so both buttons ignore
                // clicks.
                if(totalCount>0){
                    // 初始化计数器
                    int type1c = 0;
                    int type2c = 0;
                    int type3c = 0;
                    int type4c = 0;
                    int type5c = 0;
                    int type6c = 0;
                    int type7c = 0;
                    int type8c = 0;
                    int type9c = 0;
                    int type14c = 0;
                    int type15c = 0;
                    int type16c = 0;
                    // 根据题目类型增加对应计数
                    for(int i=0;i<totalCount;i++){
                        // Types 9, 11 and 13 share one counter and one label. A type outside the
                        // listed cases raises only the total. For qtypes 1, 1, 11, 13 and 0, the
                        // total is 5, type1c is 2, type9c is 2, and the 0 appears in no per-type
                        // label.
                        switch (unitInfo.m_exerlist.get(i).qtype){
                            case 1://选择题
                                type1c++;
                                break;
                            case 2://选图题
                                type2c++;
                                break;
                            case 3://排序题
                                type3c++;
                                break;
                            case 4://听力题
                                type4c++;
                                break;
                            case 5://配对题
                                type5c++;
                                break;
                            case 6://图片匹配题
                                type6c++;
                                break;
                            case 7://填空题
                                type7c++;
                                break;
                            case 8://语音测评题
                                type8c++;
                                break;
                            case 9://提示输入
                            case 11:
                            case 13:
                                type9c++;
                                break;
                            case 14://单词填空
                                type14c++;
                                break;
                            case 15://阅读理解
                                type15c++;
                                break;
                            case 16://完形填空
                                type16c++;
                        }
                    }
                    // 更新UI显示统计结果
                    exerCountText.setText(String.format(Locale.CHINESE,"您的错题本共%d题。其中：",totalCount));
                    if(type1c>0){
                        String countStr="    选择题"+type1c+"题；";
                        type1Count.setText(countStr);
                        type1Count.setVisibility(View.VISIBLE);
                    }
                    if(type2c>0){
                        String countStr="    选图题"+type2c+"题；";
                        type2Count.setText(countStr);
                        type2Count.setVisibility(View.VISIBLE);
                    }
                    if(type3c>0){
                        String countStr="    排序题"+type3c+"题；";
                        type3Count.setText(countStr);
                        type3Count.setVisibility(View.VISIBLE);
                    }
                    if(type4c>0){
                        String countStr="    听力选择题"+type4c+"题；";
                        type4Count.setText(countStr);
                        type4Count.setVisibility(View.VISIBLE);
                    }
                    if(type5c>0){
                        String countStr="    匹配题"+type5c+"题；";
                        type5Count.setText(countStr);
                        type5Count.setVisibility(View.VISIBLE);
                    }
                    if(type6c>0){
                        String countStr="    图片匹配题"+type6c+"题；";
                        type6Count.setText(countStr);
                        type6Count.setVisibility(View.VISIBLE);
                    }
                    if(type7c>0){
                        String countStr="    填空题"+type7c+"题；";
                        type7Count.setText(countStr);
                        type7Count.setVisibility(View.VISIBLE);
                    }
                    if(type8c>0){
                        String countStr="    语音测评题"+type8c+"题；";
                        type8Count.setText(countStr);
                        type8Count.setVisibility(View.VISIBLE);
                    }
                    if(type9c>0){
                        String countStr="    提示填空题"+type9c+"题；";
                        type9Count.setText(countStr);
                        type9Count.setVisibility(View.VISIBLE);
                    }
                    if(type14c>0){
                        String countStr="    单词填空题"+type14c+"题；";
                        type14Count.setText(countStr);
                        type14Count.setVisibility(View.VISIBLE);
                    }
                    if(type15c>0){
                        String countStr="    阅读理解题"+type15c+"题；";
                        type15Count.setText(countStr);
                        type15Count.setVisibility(View.VISIBLE);
                    }
                    if(type16c>0){
                        String countStr="    完形填空题"+type16c+"题；";
                        type16Count.setText(countStr);
                        type16Count.setVisibility(View.VISIBLE);
                    }
                    // 加载完成处理
                    onLoadComplete();
                }else{
                    // 显示空错题本提示
                    exerCountText.setText("您的错题本中还没有记录。");
                }
            }

            // 设置返回按钮点击事件
            rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 如果有弹窗显示则不响应
                    if(popup!=null){
                        // Going back is refused while the loading popup exists. popup becomes null
                        // only in onLoadComplete or onDestroyView, so the user must wait for the
                        // reply and every download.
                        return;
                    }
                    activity.dismissOverlays();
                    activity.navController.navigate(R.id.id_home);
                }
            });
            // 设置开始练习按钮点击事件
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 检查数据是否准备完成
                    if(!dataReady)return;
                    // The size check also guards the get(0) below, which would throw on an empty
                    // list.
                    if(unitInfo.m_exerlist.size()<=0)return;
                    activity.dismissOverlays();
                    // Practice always starts at the first question with exercise state 0. The
                    // check button sets the state to 1 instead, so the two buttons differ by this
                    // value as well as by destination.
                    unitInfo.StudyingIndex=0;
                    unitInfo.m_Exerstate=0;
                    // Only the first question's type picks the screen. Unlike the counters, type 9
                    // and types 11/13 go to different screens. A type not listed here, such as 0,
                    // leaves the user on this screen after the overlays have been dismissed.
                    switch(unitInfo.m_exerlist.get(unitInfo.StudyingIndex).qtype){
                        case 1://选择题
                            activity.navController.navigate(R.id.id_exertype1);
                            break;
                        case 2://选图题
                            activity.navController.navigate(R.id.id_exertype2);
                            break;
                        case 3://排序题
                            activity.navController.navigate(R.id.id_exertype3);
                            break;
                        case 4://听力题
                            activity.navController.navigate(R.id.id_exertype4);
                            break;
                        case 5://配对题
                            activity.navController.navigate(R.id.id_exertype5);
                            break;
                        case 6://图片匹配题
                            activity.navController.navigate(R.id.id_exertype6);
                            break;
                        case 7://填空题
                            activity.navController.navigate(R.id.id_exertype7);
                            break;
                        case 8://语音测评题
                            activity.navController.navigate(R.id.id_exertype8);
                            break;
                        case 9://提示输入
                            activity.navController.navigate(R.id.id_exertype9);
                            break;
                        case 11:
                        case 13:
                            activity.navController.navigate(R.id.id_exertype11);
                            break;
                        case 14://单词填空
                            activity.navController.navigate(R.id.id_exertype14);
                            break;
                        case 15://阅读理解
                            activity.navController.navigate(R.id.id_exertype15);
                            break;
                        case 16://完形填空
                            activity.navController.navigate(R.id.id_exertype16);
                            break;
                    }
                }
            });
            // 设置查看按钮点击事件
            checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 检查数据是否准备完成
                    if(!dataReady)return;
                    if(unitInfo.m_exerlist.size()<=0)return;
                    activity.dismissOverlays();
                    activity.navController.navigate(R.id.id_exerfinish);
                    // The state is set after navigate returns. It is this value, 1 here and 0 for
                    // practice, that separates the review path from the practice path.
                    unitInfo.m_Exerstate=1;
                }
            });
        }
        /**
         * Handles the reply to the request from onViewCreated. Each element of datas is itself a
         * JSON array whose positions carry the fields: 0 id, 1 type, 2 question, 3 items, 4 texts,
         * 5 answer, 6 media name, 7 media URL, 8 instruction, 9 note, 10 hints, 11 and 12 the two
         * scores, and 13 the user's answer. Rows become ExerData records that are appended to the
         * unit's list, and their media is queued for download. The labels are then set, and
         * loading completes at once if nothing is pending.
         */
        @Override
        // 处理从服务器获取的数据
        public void onDataReceived(int ecode, String emsg, JSONArray datas, String rbmp, byte[] resp){
            if(ecode==133){
                // 重置下载计数
                downloadTotal = 0;
                // Both counters are reset together, so the comparison at the end of this method
                // starts from 0 and 0 for this reply.
                downloadDone = 0;
                loadingBar.setProgress(0);
                // 初始化计数器
                int exerCount = 0;
                int type1c = 0;
                int type2c = 0;
                int type3c = 0;
                int type4c = 0;
                int type5c = 0;
                int type6c = 0;
                int type7c = 0;
                int type8c = 0;
                int type9c = 0;
                int type14c = 0;
                int type15c = 0;
                int type16c = 0;
                // A null datas leaves the list empty and exerCount at 0. That shows the empty-book
                // text and, with nothing queued, completes loading at once.
                if(datas!=null){
                    int itemCount=datas.length();
                    for(int j = 0; j < itemCount; j++){
                        JSONArray thisdata = datas.optJSONArray(j);
                        // optInt returns the given default when a position is missing or not a
                        // number, so a row without a type gets qType 0.
                        int _id = thisdata.optInt(0, 0);
                        int qType = thisdata.optInt(1, 0);
                        // Kept types are 9 or below plus 11, 13, 14, 15 and 16. Types 10, 12 and
                        // anything above 16 are dropped before counting or numbering, so they get
                        // no title number and no list entry. Types 0 and below pass this test and
                        // are stored, though no counter or download branch matches them.
                        if(qType > 9 && qType != 11 && qType != 13&& qType != 14&& qType != 15&& qType != 16){
                            continue;
                        }
                        // 解析题目各个字段
                        String question = thisdata.optString(2, "");
                        String items = thisdata.optString(3, "");
                        String texts = thisdata.optString(4, "");
                        String answer = thisdata.optString(5, "");
                        String media = thisdata.optString(6, "");
                        String mediaUrl = thisdata.optString(7, "");
                        String instruction = thisdata.optString(8, "");
                        String note = thisdata.optString(9, "");
                        String hints = thisdata.optString(10, "");
                        // When a position is absent, score5 defaults to -1, score100 to 0 and
                        // useranswer to the string -1. texts and mediaUrl are used only to find
                        // download URLs and are not stored on the record.
                        int score5 = thisdata.optInt(11, -1);
                        int score100 = thisdata.optInt(12, 0);
                        String useranswer = thisdata.optString(13, "-1");
                        // exerCount counts kept rows only, so it equals the number of records
                        // appended by this reply.
                        exerCount++;
                        // 创建题目对象
                        ExerData record = new ExerData();
                        record._id = _id;
                        record.qtype = qType;
                        record.question = question;
                        record.items = items;
                        record.answer = answer;
                        record. media = media;
                        // Titles are numbered from 1 in kept order, so the third kept row gets 第3题
                        // even if a dropped row came before it.
                        record.title = "第" + exerCount + "题";
                        record.instruction = instruction;
                        record.note = note;
                        record.prompt = hints;
                        record.score5 = score5;
                        record.score100 = score100;
                        record.useranswer = useranswer;
                        switch (qType) {
                            case 1: //选择题
                                type1c++;
                                break;
                            case 2: //选图题
                                type2c++;
                                break;
                            case 3: //排序题
                                type3c++;
                                break;
                            case 4: //听力题
                                type4c++;
                                break;
                            case 5: //匹配题
                                type5c++;
                                break;
                            case 6: //图片匹配题
                                type6c++;
                                break;
                            case 7: //填空题
                                type7c++;
                                break;
                            case 8: //语音测评题
                                type8c++;
                                break;
                            case 9: //提示输入
                            case 11:
                            case 13:
                                type9c++;
                                break;
                            case 14://单词填空
                                type14c++;
                                break;
                            case 15://阅读理解
                                type15c++;
                                break;
                            case 16://完形填空
                                type16c++;
                                break;
                        }
                        // 将题目添加到列表
                        record.index=unitInfo.m_exerlist.size();
                        unitInfo.m_exerlist.add(record);
                        // 根据题目类型处理相关资源
                        if (qType == 1||qType==15) // 选择题
                        {
                            //只加载图片
                            if(mediaUrl.length()>2&&(!downloadedImages.contains(media))&&isInsideDir(imageDir, media)){
                                // 下载图片
                                downloadFile(mediaUrl,imageDir + media);
                                // The name is recorded when the download is queued, not when it
                                // completes, so a later row naming the same file does not queue it
                                // again. A name that fails the isInsideDir check is neither
                                // downloaded nor recorded.
                                downloadedImages.add(media);
                            }
                            // Types 1 and 15 fetch a single image, saved under the media name,
                            // from mediaUrl. A URL of two characters or fewer counts as absent.
                            continue;
                        }
                        // 处理选图题资源
                        if (qType == 2) {
                            // 下载题目中需要的图片
                            if (items.trim().length() > 0 && texts.trim().length() > 0) {
                                // items and texts are parallel lists separated by CRLF: line i of
                                // items is the local file name, and line i of texts is the URL to
                                // fetch it from. For items a.png\r\nb.png and two URLs in texts,
                                // the files are saved as imageDir + a.png and imageDir + b.png.
                                String[] itemList = items.split("\r\n");
                                String[] textList = texts.split("\r\n");
                                for (int i = 0; i < textList.length; i++) {
                                    // A line is skipped when its URL has two characters or fewer,
                                    // when the file is already known, or when the name would
                                    // resolve outside imageDir.
                                    if (textList[i].length() <= 2 || downloadedImages.contains(itemList[i]) || !isInsideDir(imageDir, itemList[i])) {
                                        continue;
                                    }
                                    downloadFile(textList[i], imageDir + itemList[i]);
                                    downloadedImages.add(itemList[i]);
                                }

                            }
                            // 下载音频
                            if (mediaUrl.length() > 2 && !downloadedAudios.contains(media) && isInsideDir(audioDir, media)) {
                                // Besides its images, type 2 also needs its audio, saved under
                                // audioDir with the media name.
                                downloadFile(mediaUrl, audioDir + media);
                                downloadedAudios.add(media);
                            }
                            continue;
                        }
                        // 处理排序题、听力题、填空题、语音测评题等的音频资源
                        if (qType == 3 || qType == 7 || qType == 8||qType==4||qType==11) {
                            // 下载音频
                            if (mediaUrl.length() > 2&&(!downloadedAudios.contains(media))&&isInsideDir(audioDir, media)) {
                                // Types 3, 4, 7, 8 and 11 fetch only audio. Types 5, 9, 13, 14 and
                                // 16 match no branch and queue no downloads.
                                downloadFile(mediaUrl, audioDir + media);
                                downloadedAudios.add(media);
                            }
                            continue;
                        }
                        // 处理图片匹配题资源
                        if (qType == 6) {
                            // 下载图片
                            if (items != null && items.trim().length() > 0 && texts != null && texts.trim().length() > 0) {
                                // Type 6 uses the same paired lists as type 2 but has no audio.
                                String[] itemList = items.split("\r\n");
                                String[] textList = texts.split("\r\n");
                                for (int i = 0; i < textList.length; i++) {
                                    if (textList[i].length() <= 2 || downloadedImages.contains(itemList[i]) || !isInsideDir(imageDir, itemList[i])) {
                                        continue;
                                    }
                                    downloadFile(textList[i], imageDir + itemList[i]);
                                    downloadedImages.add(itemList[i]);
                                }
                            }
                            continue;
                        }
                    }
                }
                // 设置进度条最大值并更新UI显示
                loadingBar.setMax(downloadTotal);
                // 更新UI显示题目数量统计
                if (exerCount > 0) {
                    exerCountText.setText(String.format(Locale.CHINESE, "您的错题本共%d题。其中：", exerCount));
                } else {
                    exerCountText.setText("您的错题本中还没有记录。");
                }
                if (type1c > 0) {
                    String countStr = "    选择题" + type1c + "题；";
                    type1Count.setText(countStr);
                    type1Count.setVisibility(View.VISIBLE);
                }
                if (type2c > 0) {
                    String countStr = "    选图题" + type2c + "题；";
                    type2Count.setText(countStr);
                    type2Count.setVisibility(View.VISIBLE);
                }
                if (type3c > 0) {
                    String countStr = "    排序题" + type3c + "题；";
                    type3Count.setText(countStr);
                    type3Count.setVisibility(View.VISIBLE);
                }
                if (type4c > 0) {
                    String countStr = "    听力选择题" + type4c + "题；";
                    type4Count.setText(countStr);
                    type4Count.setVisibility(View.VISIBLE);
                }
                if (type5c > 0) {
                    String countStr = "    匹配题" + type5c + "题；";
                    type5Count.setText(countStr);
                    type5Count.setVisibility(View.VISIBLE);
                }
                if (type6c > 0) {
                    String countStr = "    图片匹配题" + type6c + "题；";
                    type6Count.setText(countStr);
                    type6Count.setVisibility(View.VISIBLE);
                }
                if (type7c > 0) {
                    String countStr = "    填空题" + type7c + "题；";
                    type7Count.setText(countStr);
                    type7Count.setVisibility(View.VISIBLE);
                }
                if (type8c > 0) {
                    String countStr = "    语音测评题" + type8c + "题；";
                    type8Count.setText(countStr);
                    type8Count.setVisibility(View.VISIBLE);
                }
                if (type9c > 0) {
                    String countStr = "    提示填空题" + type9c + "题；";
                    type9Count.setText(countStr);
                    type9Count.setVisibility(View.VISIBLE);
                }
                if (type14c > 0) {
                    String countStr = "    单词填空题" + type14c + "题；";
                    type14Count.setText(countStr);
                    type14Count.setVisibility(View.VISIBLE);
                }
                if (type15c > 0) {
                    String countStr = "    阅读理解题" + type15c + "题；";
                    type15Count.setText(countStr);
                    type15Count.setVisibility(View.VISIBLE);
                }
                if (type16c > 0) {
                    String countStr = "    完形填空题" + type16c + "题；";
                    type16Count.setText(countStr);
                    type16Count.setVisibility(View.VISIBLE);
                }
                // 如果没有待下载的资源，直接完成加载
                if (downloadDone >= downloadTotal) {
                    // When the reply queued nothing, downloadTotal is 0 and no onFinished callback
                    // will arrive, so this check is what completes loading. For example, when
                    // every file is already in the folders, 0 >= 0 completes at once.
                    onLoadComplete();
                }
                }
        }

        /**
         * 下载单个文件的方法
         * @param url 文件的URL地址
         * @param outFile 输出文件路径
         */
        public final void downloadFile(String url, String outFile) {
            // 增加待下载文件计数
            downloadTotal++;
            // 创建并执行下载任务
            DownloadTask task = new DownloadTask(new DownloadTask.DownloadListener() {
                // Counts this file as done and completes loading once the done count reaches the
                // queued count. The msg argument is not examined, so every callback raises the
                // count.
                @Override
                public void onFinished(String msg) {
                    // 下载完成后增加已完成计数
                    downloadDone++;
                    // 更新进度条
                    loadingBar.setProgress(downloadDone);
                    // 如果所有文件都已下载完成，则调用加载完成方法
                    if (downloadDone >= downloadTotal) {
                        // onLoadComplete may be called both here and at the end of onDataReceived.
                        // A second call only sets the flag and enables the buttons again, because
                        // the popup is dismissed only while the field is non-null.
                        onLoadComplete();
                    }
                }
                // Progress within a file is ignored, so the bar moves only by whole files.
                @Override
                public void onProgress(Integer... elem) {
                    // 不处理进度回调
                }
            });
            // 在线程池中启动下载任务
            task.executeOnExecutor(HttpRequestTask.cachedPool, url, outFile);
        }

        /**
         * Checks that name, joined to dir, stays inside dir after resolving '..' and symbolic
         * links, so a file name taken from the reply cannot place a file elsewhere.
         */
        private static boolean isInsideDir(String dir, String name) {
            try {
                // The separator is appended so that a sibling folder sharing the prefix does not
                // match. With dir /f/img, the name ../img2/x resolves to /f/img2/x, which starts
                // with /f/img but not with /f/img/.
                String base = new File(dir).getCanonicalPath() + File.separator;
                String target = new File(dir, name).getCanonicalPath();
                // The name a.png resolves to dir/a.png and passes, while ../a.png resolves into
                // the parent folder and fails.
                return target.startsWith(base);
            } catch (IOException e) {
                // If the paths cannot be resolved, the name is treated as outside, so the file is
                // not downloaded.
                return false;
            }
        }

        /**
         * 加载完成时调用的方法
         * 用于标记数据已准备就绪，关闭加载弹窗，并启用界面按钮
         */
        public final void onLoadComplete() {
            // 标记数据已准备就绪
            dataReady = true;
            // 如果弹窗存在，则关闭它
            if (popup != null) {
                // Clearing the popup reference also re-enables the back button, whose handler
                // returns early while popup is non-null.
                popup.dismiss();
                // 清空弹窗引用
                popup = null;
            }
            // 启用页面上的开始和检查按钮
            startButton.setEnabled(true);
            // The buttons are enabled on both paths: when the list is already in memory and after
            // a reload completes.
            checkButton.setEnabled(true);
        }

        /**
         * 视图销毁时清理资源
         * 关闭并释放弹出窗口资源
         */
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // 在视图销毁时关闭弹出窗口并释放资源
            if (popup != null) {
                // The popup is shown on the activity's window, not inside this fragment's view, so
                // it is dismissed here to keep it from staying on screen after the fragment's view
                // is gone.
                popup.dismiss();
                popup = null;
            }
        }
}
