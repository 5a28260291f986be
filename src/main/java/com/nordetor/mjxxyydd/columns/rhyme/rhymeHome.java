/*
 * Shows the song units of one book as a list and sends each tap either to a purchase dialog or to
 * the song list screen. onViewCreated redraws units already held in the field, or shows a waiting
 * popup and sends a request tagged 120. The reply arrives in onDataReceived, which keeps only rows
 * with a positive song flag and gives each a lock level. It then hands them to UnitAdapter and
 * closes the popup. A tap on an unlocked row stores its id and name in DataSave for rhymeList.
 */
package com.nordetor.mjxxyydd.columns.rhyme;

import app.media.HostFragment;
import app.media.HttpRequestTask;

import app.core.base.PurchaseDialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.DataSave;
import com.nordetor.mjxxyydd.userdata.SmallUnitData;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class rhymeHome extends HostFragment {

    /**
     * Assigned in onViewCreated before the request goes out, so showUnitList can use it when the
     * reply arrives.
     */
    public ListView unitListView;
    /**
     * Null until the first reply with data, and replaced wholesale by each later one. It outlives
     * the view, so a recreated view can redraw without a new request.
     */
    public ArrayList<SmallUnitData> units ;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        currentPath="RhymeHome";
        return inflater.inflate(R.layout.fragment_videounit,container,false);
    }

    @Override
    public void onDataReceived(int cmd, String iSostr, JSONArray jDataArray, String sValue, byte[] sData)
    {
        // Only the reply to the request tagged 120 is handled; other commands leave the popup up.
        if (cmd == 120) {
            if (jDataArray != null) {
                units = new ArrayList<>();
                for (int i = 0; i < jDataArray.length(); i++) {
                    JSONArray student = jDataArray.optJSONArray(i);
                    // Each row is a positional array: id, name, photo, photo URL, word flag, song
                    // flag. Missing cells fall back to 0 or an empty string.
                    int id = student.optInt(0, 0);
                    String unitname = student.optString(1, "");
                    String photo = student.optString(2, "");
                    String php = student.optString(3, "");
                    int is_word = student.optInt(4, 0);
                    int is_song = student.optInt(5, 0);
                    if (is_song > 0) {
                        SmallUnitData d = new SmallUnitData();
                        d._id = id;
                        d.unitname = unitname;
                        d.photo = photo;
                        d.photourl = php;
                        d.is_word = is_word;
                        d.is_song = is_song;
                        // The lock level is 102 with ads disabled and 101 with the book activated.
                        // Otherwise it is 2 minus the song flag, so flag 1 gives 1 (open) and flag
                        // 2 gives 0 (locked). Any value at or below 0 counts as locked.
                        d.userType = MainApp.adsDisabled ? 102 : MainApp.bookInfo.m_actived ? 101 : (2 - is_song);
                        // This is the position in the filtered list, not the row number in the
                        // reply.
                        d.index = units.size();
                        units.add(d);
                    }
                }
                // At least one song unit is needed to show anything; none shows the toast instead.
                if (units.size() > 0) {
                    showUnitList();
                }
                else
                    Toast.makeText(getActivity(),"没有单元信息。",Toast.LENGTH_LONG).show();
            }
            // Closed even when no data came back, so an empty reply doesn't leave the waiting
            // window on screen.
            if(popup!=null)
            {
                popup.dismiss();
                popup=null;
            }
        }
    }

    /**
     * Repeats the emptiness check because onViewCreated also calls it. It builds a new adapter on
     * every call.
     */
    public final void showUnitList(){
        if (units.size()>0) {
            UnitAdapter listAdapter = new UnitAdapter(getActivity(), units);
            unitListView.setAdapter(listAdapter);
        }
        else
            Toast.makeText(getActivity(),"没有单元信息。",Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroyView()
    {
        // Keeps a popup from an unanswered request from outliving the view it was shown over.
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
        activity.setTitles(null,"经典童谣");
        // If this folder is missing and can't be created, setup stops: no list view, listener or
        // request.
        String releasepath = MainApp.filesPath + "/book137/unit/";
        File myfolder = new File(releasepath);
        if (!myfolder.exists()) {
            if (!myfolder.mkdirs()) return;
        }
        unitListView = rootView.findViewById(R.id.lvUnitlist);
        unitListView.setOnItemClickListener(new UnitClickListener());
        if (units!=null && units.size()>0)
            showUnitList();
        else {
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            View popupView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            popup.setContentView(popupView);
            Window window = requireActivity().getWindow();
            popup.showAtLocation(window.getDecorView(), Gravity.CENTER, 0, 0);

            new HttpRequestTask(activity).loadSmallUnits(String.valueOf(120), "137");
        }
    }

    public static class UnitAdapter extends BaseAdapter {
        public ArrayList<SmallUnitData> units;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<SmallUnitData> units) {
            this.units = units;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int position) {
            return units.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final UnitViewHolder unitViewHolder;

            // A new row caches its two views in a holder kept as its tag, and a recycled row reads
            // them back.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_simpleunit, parent, false);
                unitViewHolder = new UnitViewHolder();
                unitViewHolder.title = convertView.findViewById(R.id.tvUnitName);
                unitViewHolder.lockLayout = convertView.findViewById(R.id.llLock);
                convertView.setTag(unitViewHolder);
            } else {
                unitViewHolder = (UnitViewHolder) convertView.getTag();
            }

            SmallUnitData item = units.get(position);
            unitViewHolder.title.setText(item.unitname);
            // For example, a unit with song flag 2 and no activation has level 0 and shows the
            // lock.
            if (item.userType<=0)
                unitViewHolder.lockLayout.setVisibility(View.VISIBLE);
            else
                unitViewHolder.lockLayout.setVisibility(View.GONE);

            return convertView;
        }

        public static class UnitViewHolder {
            public TextView title;
            public LinearLayout lockLayout;
        }
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            SmallUnitData unitData= (SmallUnitData)(adapterView.getItemAtPosition(i));
            if (unitData==null) return;
            if (unitData.userType<=0) {
                PurchaseDialog dialog = new PurchaseDialog(activity);
                dialog.show();
                return;
            }
            activity.dismissOverlays();
            // These statics carry the choice to rhymeList, which uses the id for its request and
            // the name for its title.
            DataSave.rhyme_unit_id=unitData._id;
            DataSave.rhyme_unit_name=unitData.unitname;
            activity.navController.navigate(R.id.id_rhymelist);
        }
    }
}
