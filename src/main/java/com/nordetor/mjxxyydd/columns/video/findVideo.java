/*
 * Searches the current book's videos and shows the results with lock/free badges. The query button
 * sends the trimmed text with funcid 107. onDataReceived parses the reply into
 * unitInfo.m_videolist, binds the list and saves the query and results as JSON in the "YSMJFiles"
 * preferences. onViewCreated reads those preferences back, so reopening the screen restores the
 * last search and its results without a request. Tapping a row opens the video screen when its
 * UserType is positive, and the purchase dialog otherwise.
 */
package com.nordetor.mjxxyydd.columns.video;

import app.common.util.text.AppUtils;
import app.core.base.PurchaseDialog;
import app.base.core.tools.media.AudioConverter;
import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class findVideo extends HostFragment {
    public ListView sectionList;
    public TextView tipsView;
    public Button clearButton;
    public View splitView;
    public EditText inputField;

    /**
     * This holds the last search text. It is loaded from preferences on start, replaced by the
     * input field on each search, and saved with the results.
     */
    public String query;

    /**
     * This is read once, when the fragment instance is created. Results are stored in this unit's
     * video list.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.bookInfo.m_CurrentUnit;

    @Override
    public View onCreateView(@NonNull LayoutInflater Inflater, ViewGroup Container, Bundle SavedInstanceState) {
        currentPath = "FindVideo";
        return Inflater.inflate(R.layout.fragment_findvideo, Container, false);
    }

    @Override
    public void onDataReceived(int funcID, String json, JSONArray data, String bin, byte[] binData) {
        // Only replies for the search request (107) are handled.
        if (funcID == 107) {
            if (data != null) {
                // The reply is a flat array of rows, each positional from the id at 0 to the
                // sub-name at 7. Missing cells fall back to 0 or "".
                for (int i = 0; i < data.length(); i++) {
                    JSONArray video = data.optJSONArray(i);
                    int videoID = video.optInt(0, 0);
                    String videoName = video.optString(1, "");
                    String fileName = video.optString(2, "");
                    String fileURL = video.optString(3, "");
                    int mediaType = video.optInt(4, 0);
                    String script = video.optString(5, "");
                    int part = video.optInt(6, 0);
                    String subName = video.optString(7, "");
                    // This uses the same unlock rule as the favourites screen: 102, then 101, then
                    // 1 for the first freecount rows, and 0 for the rest.
                    int userType = MainApp.adsDisabled ? 102 :
                            MainApp.bookInfo.m_actived ? 101 :
                                    (i < unitInfo.freecount ? 1 : 0);
                    HashMap<String, Object> poem = new HashMap<>();
                    AppUtils.putTwo(videoID, poem, "VideoID", "VideoName", videoName);
                    poem.put("SubName", subName);
                    poem.put("FileName", fileName);
                    poem.put("FileURL", fileURL);
                    // MediaType, UserType and Part are stored as strings. The binder and click
                    // listener parse UserType back with a default of 0.
                    poem.put("MediaType", String.valueOf(mediaType));
                    poem.put("UserType", String.valueOf(userType));
                    poem.put("Script", script);
                    poem.put("Part", String.valueOf(part));
                    unitInfo.m_videolist.add(poem);
                }
                // Both branches rebind, so an empty result also replaces the old list. Only the
                // tips visibility differs.
                if (unitInfo.m_videolist.size() > 0) {
                    tipsView.setVisibility(View.GONE);
                    setupList();
                } else {
                    tipsView.setVisibility(View.VISIBLE);
                    setupList();
                }
                // Each reply with data overwrites the saved query and results. onViewCreated
                // restores them from these two keys.
                SharedPreferences.Editor editor = AppUtils.editPrefs(activity, "YSMJFiles", 0);
                editor.putString("FindSongString", query);
                editor.putString("FindSongList", new Gson().toJson(unitInfo.m_videolist));
                editor.apply();
            }
            // Any waiting popup is closed once the search reply arrives, even when the data is
            // null.
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }
    }

    public final void setupList() {
        SimpleAdapter simpleAdapter = new SimpleAdapter(this.activity, unitInfo.m_videolist, R.layout.item_videosection, new String[]{"UserType", "VideoName", "SubName"}, new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        simpleAdapter.setViewBinder(new FindLockBinder());
        sectionList.setAdapter(simpleAdapter);
        sectionList.setOnItemClickListener(new FindItemClickListener());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.activity.setTitles(null, "");

        sectionList = rootView.findViewById(R.id.lvSectionlist);
        tipsView = rootView.findViewById(R.id.tvTips);
        clearButton = rootView.findViewById(R.id.btClear);
        splitView = rootView.findViewById(R.id.vvSplit);
        inputField = rootView.findViewById(R.id.edInput);
        Button queryButton = rootView.findViewById(R.id.btQuery);

        tipsView.setVisibility(View.GONE);

        // These are the same preferences file and keys that onDataReceived writes.
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        query = prefs.getString("FindSongString", "");
        String list = prefs.getString("FindSongList", "");
        if (!TextUtils.isEmpty(list)) {
            // The TypeToken keeps the generic list type for Gson. Numbers inside the maps come
            // back as Double, which FindLockBinder accepts.
            Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
            }.getType();
            Gson gson = new Gson();
            // The list is replaced only when saved JSON exists. Otherwise the unit's current list
            // is left as it is.
            unitInfo.m_videolist = gson.fromJson(list, type);
        }

        // With a saved query, the input and clear controls are restored. The list is bound only if
        // restored results exist, and the tips show otherwise.
        if (!TextUtils.isEmpty(query)) {
            inputField.setText(query);
            clearButton.setVisibility(View.VISIBLE);
            splitView.setVisibility(View.VISIBLE);
            if (unitInfo.m_videolist != null && unitInfo.m_videolist.size() > 0) {
                tipsView.setVisibility(View.GONE);
                setupList();
            } else {
                tipsView.setVisibility(View.VISIBLE);
            }
        } else {
            inputField.setText("");
            clearButton.setVisibility(View.GONE);
            splitView.setVisibility(View.GONE);
        }

        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is trimmed, so a blank or whitespace-only query sends nothing.
                query = inputField.getText().toString().trim();
                if (query.length() > 0) {
                    unitInfo.clearData();
                    HttpRequestTask task = new HttpRequestTask(activity);
                    HashMap params = AppUtils.mapOf("funcid", String.valueOf(107), "querystring", query);
                    AppUtils.putTwo(MainApp.bookInfo.m_BookID, params, "bookid", "videoonly", "0");
                    params.put("mediatype", "-1");
                    task.addCommonParams(params);
                    task.mode = 1;
                    task.url = "https://api.service.example/v2/Lesson/findsong";
                    task.executeOnExecutor(HttpRequestTask.cachedPool);
                    // On API 23 and above, the keyboard is hidden, but only when some view holds
                    // focus to supply a window token.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null && activity.getCurrentFocus() != null) {
                            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                    clearButton.setVisibility(View.VISIBLE);
                    splitView.setVisibility(View.VISIBLE);
                    MainApp.instance.showAdIfDue(activity, 3);
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing resets only the input and the two controls. The shown list and the
                // saved preferences stay as they are.
                inputField.setText("");
                clearButton.setVisibility(View.GONE);
                splitView.setVisibility(View.GONE);
            }
        });
    }

    public class FindItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The item is the map stored at position i of m_videolist.
            HashMap map = (HashMap) adapterView.getItemAtPosition(i);
            if (map == null) return;
            // A missing or unparsable UserType becomes 0 and opens the purchase dialog.
            int member = AudioConverter.parseInt(String.valueOf(map.get("UserType")), 0);
            if (member <= 0) {
                new PurchaseDialog(activity).show();
            } else {
                activity.dismissOverlays();
                // StudyingIndex records the tapped position before navigating to the video screen.
                unitInfo.StudyingIndex = i;
                activity.navController.navigate(R.id.id_videomain);
            }
        }
    }

    public static class FindLockBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            if (view instanceof RelativeLayout) {
                // UserType can arrive as an Integer, a String (from a fresh search) or a Double
                // (restored through Gson). Any other type leaves 0, which shows the row as locked.
                int viewtag = 0;
                if (data instanceof Integer) {
                    viewtag = (Integer) data;
                } else if (data instanceof String) {
                    viewtag = AudioConverter.parseInt((String) data, 0);
                } else if (data instanceof Double) {
                    viewtag = ((Double) data).intValue();
                }
                RelativeLayout rl_section = (RelativeLayout) view;
                ImageView lock = rl_section.findViewById(R.id.ivLock);
                TextView free = rl_section.findViewById(R.id.tvFree);
                // Thresholds: 0 is locked. Values 1–99 are free, with the label shown. Values of
                // 100 or more are unlocked with no badge. For example, "101" parses to 101 and
                // hides both the lock and the label.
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
            // Text views fall through to SimpleAdapter's default binding, which sets the string
            // value.
            return false;
        }
    }
}
