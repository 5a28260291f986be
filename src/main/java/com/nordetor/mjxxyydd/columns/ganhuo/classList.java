/*
 * Lists the lessons of the current unit and opens the one the user picks. If the unit already
 * holds a lesson list it is shown at once; otherwise a waiting popup appears and a funcid 146
 * request is sent. The reply reaches onDataReceived, which fills the unit's list and shows it.
 * UserType drives both the row look in LessonItemBinder and the click gate in ItemClickListener,
 * and an allowed click stores the row index as the unit's StudyingIndex before navigating.
 */
package com.nordetor.mjxxyydd.columns.ganhuo;

import app.common.util.text.AppUtils;
import app.core.base.PurchaseDialog;
import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class classList extends HostFragment {
    public final BookInfo.UnitInfo currentUnit = MainApp.bookInfo.m_CurrentUnit;

    public ListView listView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentPath = "ClassList";

        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles("干货课堂", currentUnit.unitname);
        listView = rootView.findViewById(R.id.lvSectionlist);

        // A list already loaded for this unit is reused, so the server is asked only when the list
        // is null or empty.
        if (currentUnit.m_classlist != null && currentUnit.m_classlist.size() > 0) {
            populateList();
        }
        else {
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            View layout = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            popup.setContentView(layout);
            popup.showAtLocation(
                    requireActivity().getWindow().getDecorView(),
                    Gravity.CENTER,
                    0, 0);

            // 向主机提交任务
            currentUnit.m_classlist = new ArrayList<HashMap<String, Object>>();
            HttpRequestTask task = new HttpRequestTask(activity);
            HashMap params = AppUtils.mapOf("funcid", String.valueOf(146), "marketid", "A");
            params.put("bookid", String.valueOf(MainApp.bookInfo.m_BookID));
            AppUtils.putAndAttach(MainApp.bookInfo.m_CurrentUnit._id, params, "unitid", task, params);
            task.mode = 1; task.url = "https://lessons.example/v2/Lesson/lessonlist2";
            task.executeOnExecutor(HttpRequestTask.cachedPool);
        }
    }

    @Override
    public void onDataReceived(int funcid, String sign, JSONArray datalist, String data, byte[] bytes) {
        switch (funcid) {
            case 146: {
                // 课程ID，文件名，文件URL，课程名，副标题，课程介绍，教师介绍，用户类型，课程类型
                if (datalist != null) {
                    for (int i = 0; i < datalist.length(); i++) {
                        JSONArray item = datalist.optJSONArray(i);

                        int lessonID = item.optInt(0, 0);
                        String bookCode = item.optString(1, "");
                        String bookFile = item.optString(2, "");
                        String lessonName = item.optString(3, "");
                        String subName = item.optString(4, "");
                        String description = item.optString(5, "");
                        String detailedDescription = item.optString(6, "");
                        int position = item.optInt(7, 0);
                        int lessonType = item.optInt(8, 0);

                        HashMap<String, Object> section = new HashMap<>();
                        section.put("LessonID", lessonID);
                        section.put("LessonName", lessonName);
                        section.put("SubName", subName);
                        section.put("FileName", bookCode);
                        section.put("FileURL", bookFile);
                        section.put("LessonInfo", description);
                        section.put("TeacherInfo", detailedDescription);
                        section.put("UserType", position);
                        section.put("LessonType", lessonType);

                        currentUnit.m_classlist.add(section);
                    }
                    // The list is bound once, after every row has been appended.
                    populateList();
                }
            }
            // The waiting popup is closed even when the reply carries no list.
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
            break;
        }
    }

    public final void populateList() {
        // The adapter wraps m_classlist itself, so a row's position is also its index in the
        // unit's list; UserType is bound to the row layout and the two names to text views.
        SimpleAdapter listAdapter = new SimpleAdapter(activity,
                currentUnit.m_classlist,
                R.layout.item_videosection,
                // HashMap信息来源key
                new String[] {"UserType", "LessonName", "SubName"},
                // 赋予信息的UI theme
                new int[]{ R.id.rlSection, R.id.tvSectionName, R.id.tvSubName });
        listAdapter.setViewBinder(new LessonItemBinder());
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new ItemClickListener());
    }

    public static class LessonItemBinder implements SimpleAdapter.ViewBinder {
        LessonItemBinder() {
        }
        @Override
        public boolean setViewValue(View view, Object data, String key) {
            // Returning true tells SimpleAdapter the view is already bound; any other pairing
            // returns false and is left to the adapter's default binding.
            if((view instanceof TextView) & (data instanceof String)) {
                ((TextView)view).setText((String)data);
                return true;
            }
            else if((view instanceof RelativeLayout) & (data instanceof Integer)) {
                RelativeLayout item = (RelativeLayout)view;
                int lockAndFree = (int)data;
                ImageView ivLock = item.findViewById(R.id.ivLock);
                TextView tvFree = item.findViewById(R.id.tvFree);
                // Zero or negative shows the lock, as the click gate below. For example, 0 gives a
                // dark row with the lock, 50 a light row marked free, and 100 neither.
                if (lockAndFree <= 0)  { // 未购买课程，显示锁
                    item.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimaryDark));
                    ivLock.setVisibility(View.VISIBLE);
                }
                else {
                    item.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimary));
                    ivLock.setVisibility(View.GONE);
                    // 小于100时显示"免费"
                    if (lockAndFree < 100) {
                        tvFree.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                tvFree.setVisibility(View.GONE);
                return true;
            } else {
                return false;
            }
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
            // Zero or below opens the purchase dialog, matching the lock shown on the row; any
            // positive value opens the lesson.
            int usertype = (int)item.get("UserType");
            if (usertype <= 0) {
                // 如果不是已购买也不是免费试听就弹出购买提示窗口
                PurchaseDialog dialog = new PurchaseDialog(activity);
                dialog.show();
            }
            else {
                // StudyingIndex is set before navigating, because the lesson screens read the
                // chosen lesson from the unit through that index.
                activity.dismissOverlays();
                // 记住打开节名
                currentUnit.StudyingIndex = position;
                activity.navController.navigate(R.id.id_classmain);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // 退出时关闭等待窗口
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
}
