/*
 * Shows the current unit's video list in a ListView, loading it from the server when the cached
 * list is missing, empty or flagged for refresh. onViewCreated either binds the cached list at
 * once, or shows a waiting popup and starts a request with funcid 105. The reply arrives in
 * onDataReceived, which turns each row into a map, appends it to unitInfo.m_videolist, clears the
 * refresh flag and binds the list. Each row's UserType drives the lock/free badge in the binder
 * and decides in the click listener between playback and a purchase dialog.
 */
package com.nordetor.mjxxyydd.columns.video;

import app.common.util.text.AppUtils;
import app.core.base.PurchaseDialog;
import app.base.core.tools.media.AudioConverter;
import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class favoriteList extends HostFragment {
    public ListView sectionList;
    public TextView tipsView;

    /**
     * This is read once, when the fragment instance is created, so this instance keeps the unit
     * that was current at that moment.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.bookInfo.m_CurrentUnit;

    @Override
    public View onCreateView(@NonNull LayoutInflater Inflater, ViewGroup Container, Bundle SavedInstanceState) {
        currentPath = "FavoriteList";
        return Inflater.inflate(R.layout.fragment_videolist, Container, false);
    }

    @Override
    public void onViewCreated(@NonNull View View, @Nullable Bundle SavedInstanceState) {
        super.onViewCreated(View, SavedInstanceState);

        // Without a current unit nothing below can run, and the screen stays empty after the
        // toast.
        if (unitInfo == null) {
            Toast.makeText(getActivity(), "单元信息出错。", Toast.LENGTH_LONG).show();
            return;
        }
        this.activity.setTitles(null, unitInfo.unitname);
        sectionList = rootView.findViewById(R.id.lvSectionlist);
        tipsView = rootView.findViewById(R.id.tvTips);

        tipsView.setVisibility(View.GONE);

        ArrayList<HashMap<String, Object>> favlist = unitInfo.m_videolist;
        // A refetch happens when there is no cached list, the cached list is empty, or the
        // book-wide refresh flag is set.
        if (favlist == null || favlist.size() <= 0 || MainApp.bookInfo.m_videobookrefresh) {
            popup = new PopupWindow();
            popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            View view = View.inflate(getActivity(), R.layout.popwindow_waiting, null);

            popup.setContentView(view);
            popup.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // The old list is emptied and replaced with a fresh one, so onDataReceived always
            // appends to an empty list.
            if (unitInfo.m_videolist != null) {
                unitInfo.m_videolist.clear();
                unitInfo.m_videolist.trimToSize();
                unitInfo.m_videolist = null;
            }
            unitInfo.m_videolist = new ArrayList<>();

            MainApp.bookInfo.m_CurrentUnit.StudyingPage = 1;
            HttpRequestTask task = new HttpRequestTask(activity);
            // onDataReceived matches funcid 105 to recognise this reply.
            HashMap params = AppUtils.mapOf("funcid", String.valueOf(105));
            AppUtils.putTwo(MainApp.bookInfo.m_BookID, params, "bookid", "pageindex", "0");
            params.put("pagesize", "0");
            task.addCommonParams(params);
            task.mode = 1;
            task.url = "https://api.service.example/v2/userdata/videobook";
            // The request runs on the shared pool, and its result comes back through
            // onDataReceived.
            task.executeOnExecutor(HttpRequestTask.cachedPool);
        } else {
            setupList();
        }
    }

    @Override
    public void onDataReceived(int funcID, String json, JSONArray data, String bin, byte[] binData) {
        // Replies for other function ids are ignored, including for dismissing the popup.
        if (funcID == 105) {
            // The tips view is shown first and hidden only once at least one row was added. A
            // null, empty or zero-count reply therefore leaves it visible.
            tipsView.setVisibility(View.VISIBLE);
            if (data != null) {
                data.optInt(0, 0);
                data.optInt(1, 20);
                // The reply is positional: index 2 holds the total pages, 3 the total records and
                // 4 the row array. Both counts must be positive before any row is read.
                int totalPages = data.optInt(2, 0);
                int totalRecords = data.optInt(3, 0);
                JSONArray videolist = data.optJSONArray(4);
                if (videolist != null && totalPages > 0 && totalRecords > 0) {
                    for (int i = 0; i < videolist.length(); i++) {
                        JSONArray video = videolist.optJSONArray(i);
                        // Each row is itself a positional array, running from the id at 0 to the
                        // add time at 8. Missing cells fall back to 0 or "".
                        int videoID = video.optInt(0, 0);
                        String videoName = video.optString(1, "");
                        String fileName = video.optString(2, "");
                        String fileURL = video.optString(3, "");
                        int mediaType = video.optInt(4, 0);
                        String script = video.optString(5, "");
                        int part = video.optInt(6, 0);
                        String subName = video.optString(7, "");
                        String addTime = video.optString(8, "");
                        // Ads disabled gives 102 and an activated book gives 101. Otherwise the
                        // first freecount rows get 1 (free) and the rest get 0 (locked). With
                        // freecount 3, rows 0–2 get 1 and row 3 onward gets 0.
                        int userType = MainApp.adsDisabled ? 102 :
                                MainApp.bookInfo.m_actived ? 101 :
                                        (i < unitInfo.freecount ? 1 : 0);
                        HashMap<String, Object> poem = new HashMap<>();
                        poem.put("VideoID", videoID);
                        poem.put("VideoName", videoName);
                        poem.put("SubName", subName);
                        poem.put("FileName", fileName);
                        poem.put("FileURL", fileURL);
                        poem.put("MediaType", mediaType);
                        poem.put("UserType", userType);
                        poem.put("Script", script);
                        poem.put("Part", part);
                        poem.put("AddTime", addTime);
                        unitInfo.m_videolist.add(poem);
                    }
                    // The flag is cleared only after a usable reply, so a failed load triggers
                    // another fetch the next time the view is created.
                    MainApp.bookInfo.m_videobookrefresh = false;
                    if (unitInfo.m_videolist.size() > 0) {
                        tipsView.setVisibility(View.GONE);
                        setupList();
                    }
                }
            }
            // The popup closes for every 105 reply, including one with null data.
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }
    }

    public final void setupList() {
        // Only three keys are bound. UserType goes to the row's RelativeLayout, so the binder, not
        // plain text binding, decides how it looks.
        SimpleAdapter simpleAdapter = new SimpleAdapter(this.activity, unitInfo.m_videolist, R.layout.item_videosection, new String[]{"UserType", "VideoName", "SubName"}, new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        simpleAdapter.setViewBinder(new FavoriteLockBinder());
        sectionList.setAdapter(simpleAdapter);
        sectionList.setOnItemClickListener(new FavoriteItemClickListener());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps the popup from outliving the fragment's view if the reply never
        // arrives.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    public class FavoriteItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The item is the same map stored in m_videolist at position i.
            HashMap map = (HashMap) adapterView.getItemAtPosition(i);
            if (map == null) return;
            // UserType is parsed from its string form and defaults to 0, so a missing value is
            // treated as locked.
            int member = AudioConverter.parseInt(String.valueOf(map.get("UserType")), 0);
            if (member <= 0) {
                new PurchaseDialog(activity).show();
            } else {
                activity.dismissOverlays();
                // StudyingIndex records which row to play before navigating to the video screen.
                unitInfo.StudyingIndex = i;
                activity.navController.navigate(R.id.id_videomain);
            }
        }
    }

    public static class FavoriteLockBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // String columns are set directly, and returning true skips SimpleAdapter's default
            // binding.
            if (view instanceof TextView && data instanceof String) {
                ((TextView) view).setText((String) data);
                return true;
            }
            if (view instanceof RelativeLayout && data instanceof Integer) {
                int viewtag = (Integer) data;
                RelativeLayout rl_section = (RelativeLayout) view;
                ImageView lock = rl_section.findViewById(R.id.ivLock);
                TextView free = rl_section.findViewById(R.id.tvFree);
                // 0 gives the dark background with the lock icon. Values 1–99 give the light
                // background with the free label. Values of 100 or more (101, 102) give the light
                // background with no badge.
                if (viewtag == 0) { // locked
                    rl_section.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimaryDark));
                    lock.setVisibility(View.VISIBLE);
                } else { // unlocked
                    rl_section.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimary));
                    lock.setVisibility(View.GONE);
                    if (viewtag < 100) {
                        free.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                free.setVisibility(View.GONE);
                return true;
            }
            // Returning false lets SimpleAdapter apply its own binding for any other view or data
            // type.
            return false;
        }
    }
}
