/*
 * Shows the current unit's notes as a list of titles, fetching them once per unit and caching them
 * on the shared unit object. onViewCreated reuses an already filled m_noteslist. Otherwise it
 * shows a waiting popup, starts an empty list and fires a background request whose reply arrives
 * in onDataReceived, which fills the list, calls showNotes and closes the popup. showNotes opens
 * the note page directly when there is exactly one note, and otherwise binds the titles to the
 * ListView. A tap records the chosen position in StudyingIndex, which notesMain then reads.
 */
package com.nordetor.mjxxyydd.columns.notes;

import app.common.util.text.AppUtils;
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

//单元笔记列表
public class notesList extends HostFragment {

    /**
     * Captured once at construction from the app-wide current unit, so reassigning
     * MainApp.bookInfo.m_CurrentUnit later does not change this instance; the fetched notes stay
     * cached on this unit object across visits.
     */
    public final BookInfo.UnitInfo currentUnit;
    public ListView listView;

    public notesList() {
        currentUnit = MainApp.bookInfo.m_CurrentUnit;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        currentPath = "NotesList";

        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles("", currentUnit.unitname);

        listView = rootView.findViewById(R.id.lvSectionlist);

        // A non-empty cached list skips both the popup and the network request; a null or empty
        // list triggers a fresh fetch.
        if(currentUnit.m_noteslist != null && currentUnit.m_noteslist.size() > 0) {
            showNotes();
            return;
        }

        popup = new PopupWindow(); //加载中的等待提示框
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        final View viewPopup = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
        popup.setContentView(viewPopup);
        popup.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // The list is replaced before the request starts so that onDataReceived can append into
        // it; if no reply arrives the list stays empty, and the next visit fetches again.
        currentUnit.m_noteslist = new ArrayList<>();

        //获取此单元的笔记列表
        HttpRequestTask connection = new HttpRequestTask(activity);
        HashMap<String, String> data = new HashMap<>();
        data.put("funcid", String.valueOf(145)); //获取单元笔记
        AppUtils.putAndAttach(MainApp.bookInfo.m_CurrentUnit._id, data, "unitid", connection, data);
        connection.mode = 1;
        String url = "https://api.notes.example/v2/bookdata/XBNotes";
        connection.url = url;
        connection.executeOnExecutor(HttpRequestTask.cachedPool);
    }

    @Override
    public void onDataReceived(int funcid, String contentType, JSONArray data, String rep, byte[] bindata) {
        // Only replies for request 145 are handled here; any other funcid leaves the list and the
        // popup untouched.
        if(funcid == 145) {
            // A null payload still closes the popup below but never calls showNotes. Each element
            // is itself an array holding the title then the body, and a missing entry becomes the
            // empty string.
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONArray onetalk = data.optJSONArray(i);
                    HashMap<String, Object> note = AppUtils.mapOf
                            (
                                    "NoteTitle", onetalk.optString(0, ""),
                                    "NoteData", onetalk.optString(1, "")
                            );
                    currentUnit.m_noteslist.add(note);
                }
                showNotes();
            }
            // Cleared after dismissal so that onDestroyView does not dismiss it a second time.
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }
    }

    public final void showNotes() {
        // With a single note the list is bypassed: index 0 is selected and the note page opens at
        // once. Zero notes fall to the else branch and bind an empty adapter.
        if(currentUnit.m_noteslist.size() == 1)
        {
            currentUnit.StudyingIndex = 0;
            activity.navController.navigate(R.id.id_notesmain);
        }
        else {
            String from[] = {"NoteTitle"};
            int item[] = {R.id.tvSectionName};
            //这里就需要写一个SimpleAdapter来完成ListView数据的填充
            SimpleAdapter adapter = new SimpleAdapter(activity, currentUnit.m_noteslist, R.layout.item_simplesection, from, item);
            // The adapter maps only NoteTitle to tvSectionName, so each bound value is a String
            // and goes through the binder's TextView case.
            adapter.setViewBinder(new NoteSectionBinder());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new NoteSectionClickListener());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes a waiting popup that is still open if the view is torn down before the reply
        // arrives.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    public static class NoteSectionBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            if (view instanceof TextView && data instanceof String) {
                ((TextView)view).setText((String)data);
                return true;
            }
            else if(view instanceof RelativeLayout && data instanceof Integer) {
                RelativeLayout rl = (RelativeLayout)view;
                ImageView iv = rl.findViewById(R.id.ivLock);
                TextView tv = rl.findViewById(R.id.tvFree);
                iv.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);
                return true;
            }
            return false;
        }
    }

    public class NoteSectionClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            activity.dismissOverlays();

            // The list position equals the index into m_noteslist because the adapter is built
            // directly from that list.
            currentUnit.StudyingIndex = position;

            activity.navController.navigate(R.id.id_notesmain);
        }
    }
}
