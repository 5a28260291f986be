/*
 * Lists the songs of the unit chosen on the home screen, marks each as locked, free or open, and
 * hands the chosen one to the id_rhymemain destination. onViewCreated reuses sections still held
 * from an earlier view, or starts an empty list, shows a waiting popup and requests the videos
 * tagged 80 for the unit id in DataSave. onDataReceived appends one map per row and builds a
 * SimpleAdapter whose SectionViewBinder styles each row from its UserType. A tap on an unlocked
 * row stores the index, the name and the whole list in DataSave before navigating.
 */
package com.nordetor.mjxxyydd.columns.rhyme;

import app.core.base.PurchaseDialog;
import app.base.core.tools.media.AudioConverter;
import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.nordetor.mjxxyydd.userdata.DataSave;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class rhymeList extends HostFragment {

    /**
     * Created empty in onViewCreated just before the request, because onDataReceived appends to it
     * rather than creating it. Each map holds one video under fixed keys.
     */
    public ArrayList<HashMap<String, Object>> sections;
    public ListView sectionList;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        currentPath="RhymeList";
        return inflater.inflate(R.layout.fragment_videolist,container,false);
    }

    @Override
    public void onDataReceived(int cmd, String iSostr, JSONArray jDataArray, String sValue, byte[] sData)
    {
        // Only the reply tagged 80 is handled; a reply without data still closes the popup.
        if (cmd == 80) {
            if (jDataArray != null) {
                for (int i = 0; i < jDataArray.length(); i++) {
                    // Row cells by position: id, name, file name, file URL, media type, script,
                    // part, subtitle. Missing cells become 0 or an empty string.
                    JSONArray video = jDataArray.optJSONArray(i);
                    int videoid = video.optInt(0, 0);
                    String videoname = video.optString(1, "");
                    String filename = video.optString(2, "");
                    String fileurl = video.optString(3, "");
                    int mediatype = video.optInt(4, 0);
                    String script = video.optString(5, "");
                    int part = video.optInt(6, 0);
                    String subtitle = video.optString(7, "");
                    video.optInt(8, 0);
                    // only the first item is free without activation
                    int userType = MainApp.adsDisabled ? 102 : MainApp.bookInfo.m_actived ? 101 : (i < 1 ? 1 : 0);

                    // Without activation or disabled ads the first row gets 1 and every later row
                    // gets 0. 101 and 102 stay at or above 100.
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("VideoID", videoid);
                    map.put("VideoName", videoname);
                    map.put("SubName", subtitle);
                    map.put("FileName", filename);
                    map.put("FileURL", fileurl);
                    map.put("MediaType", mediatype);
                    map.put("UserType", userType);
                    map.put("Script", script);
                    map.put("Part", part);
                    sections.add(map);
                }
                // The adapter is rebuilt once, after all rows of this reply have been added.
                showSectionList();
            }
            if(popup!=null)
            {
                popup.dismiss();
                popup=null;
            }
        }
    }

    public final void showSectionList(){

        // Only UserType, VideoName and SubName are shown. The other keys travel with the list
        // passed on through DataSave.
        SimpleAdapter listAdapter = new SimpleAdapter(activity, sections, R.layout.item_videosection,
                new String[]{"UserType", "VideoName", "SubName"},
                new int[]{R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});
        // Needed so the integer UserType can style the row container rather than being bound as
        // text.
        listAdapter.setViewBinder(new SectionViewBinder());
        sectionList.setAdapter(listAdapter);

        sectionList.setOnItemClickListener(new SectionClickListener());
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if(popup!=null)
        {
            popup.dismiss();
            popup=null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view,savedInstanceState);
        // The subtitle is the unit name that rhymeHome's click listener stored.
        activity.setTitles("经典童谣",DataSave.rhyme_unit_name);
        sectionList = rootView.findViewById(R.id.lvSectionlist);
        if (sections!=null && sections.size()>0)
            showSectionList();
        else {
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            View popupView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            popup.setContentView(popupView);
            Window window = requireActivity().getWindow();
            popup.showAtLocation(window.getDecorView(), Gravity.CENTER, 0, 0);

            sections = new ArrayList<>();
            new HttpRequestTask(activity).loadVideoList(String.valueOf(80), "137", String.valueOf(DataSave.rhyme_unit_id));
        }
    }

    /**
     * Returns true when it bound the view itself; false leaves the pair to SimpleAdapter's default
     * binding.
     */
    public static class SectionViewBinder implements SimpleAdapter.ViewBinder{

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            if( (view instanceof TextView) & (data instanceof String) ){
                TextView tv = (TextView) view;
                tv.setText((String)data);
                return true;
            }
            // The row container gets UserType. 0 gives the dark background and lock icon. Other
            // values give the normal background, and values below 100 (the free first row, 1) also
            // show the free tag, while 101 and 102 show neither.
            if( (view instanceof RelativeLayout) & (data instanceof Integer) ){
                RelativeLayout tv = (RelativeLayout) view;
                Integer type = (Integer)data;
                ImageView mIvLock = tv.findViewById(R.id.ivLock);
                TextView mTvFree = tv.findViewById(R.id.tvFree);
                if (type==0){
                    tv.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimaryDark));
                    mIvLock.setVisibility(View.VISIBLE);
                    mTvFree.setVisibility(View.GONE);
                    return true;
                }
                tv.setBackgroundColor(MainApp.instance.getResources().getColor(R.color.colorPrimary));
                mIvLock.setVisibility(View.GONE);
                if (type<100)
                    mTvFree.setVisibility(View.VISIBLE);
                else
                    mTvFree.setVisibility(View.GONE);
                return true;
            }
            return false;
        }

    }

    public class SectionClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            HashMap<String, Object> section = (HashMap<String, Object>)(adapterView.getItemAtPosition(i));
            if (section==null) return;
            // UserType is turned to text and read back as an int; 0 or less opens the purchase
            // dialog instead of navigating.
            if (AudioConverter.parseInt(String.valueOf(section.get("UserType")), 0)<=0) {
                PurchaseDialog dialog = new PurchaseDialog(activity);
                dialog.show();
                return;
            }
            activity.dismissOverlays();
            // The index and the same sections list are stored together, so the destination can
            // find the song by position in that list.
            DataSave.rhyme_selected_index=i;
            DataSave.rhyme_song_name=(String)section.get("VideoName");
            DataSave.rhyme_videolist=sections;
            activity.navController.navigate(R.id.id_rhymemain);
        }
    }
}
