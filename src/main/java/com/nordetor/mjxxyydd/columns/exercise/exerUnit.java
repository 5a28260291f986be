/*
 * Shows the current book's units that have exercises as a list, each with its lock state, a free
 * badge and the last exercise score, and opens the exercise start screen for a tapped unit.
 * onViewCreated shows a waiting popup and requests either the full unit list (type 100), when
 * MainApp.bookInfo holds none, or only the scores (type 126). onDataReceived stores a parsed unit
 * list and chains to the score request, then merges the scores into the shared UnitInfo objects by
 * id, filters and marks the units, and fills the ListView. MainApp.bookInfo is the shared state
 * that this screen both reads and writes.
 */
package com.nordetor.mjxxyydd.columns.exercise;

import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.ui.popup.PopupDismissTask;
import app.core.base.PurchaseDialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.BookInfo.UnitInfo;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class exerUnit extends HostFragment {
    public ListView listView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        currentPath="ExerUnit";
        View root = inflater.inflate(R.layout.fragment_dictationunit, container, false);
        return root;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here means a popup still showing when the view is torn down does not outlive
        // it, and nulling it makes the empty-list branch of onDataReceived skip the dismiss.
        if(popup!=null) {
            popup.dismiss();
            popup=null;
        }
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.bookInfo.m_BookName, "同步练习");

        listView = rootView.findViewById(R.id.lvUnitlist);
        // The waiting popup stays up until PopupDismissTask runs once the list is filled. On the
        // empty-list branch it is dismissed directly.
        popup = new PopupWindow();
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable, the popup takes input focus while it is shown.
        popup.setFocusable(true);
        View popup_view = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
        popup.setContentView(popup_view);
        popup.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // The unit list is fetched once and kept on MainApp.bookInfo; later visits only refresh
        // the scores. Both paths end in the type 126 response, which is what builds the list.
        if (MainApp.bookInfo.m_unitlist==null||MainApp.bookInfo.m_unitlist.size() <=0) {
            HttpRequestTask task = new HttpRequestTask(activity);
            task.loadAllUnits(String.valueOf(100));
        }
        else
        {
            HttpRequestTask task = new HttpRequestTask(activity);
            task.loadUnitScore(String.valueOf(126));
        }
    }
    @Override
    public void onDataReceived(int url_type, String uuid, JSONArray result, String func,byte[] body) {
        // The parsed list replaces m_unitlist before the score request is sent, so findUnitByID
        // can match the score rows. A null result ends the chain here, and the waiting popup stays
        // shown.
        if (url_type== 100) {
            if (result != null) {
                String code_str = result.toString();
                Gson gson = new Gson();
                MainApp.bookInfo.m_unitlist = gson.fromJson(code_str, new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
                }.getType());
                HttpRequestTask task = new HttpRequestTask(activity);
                task.loadUnitScore(String.valueOf(126));
            }
        }
        else if(url_type==126)
        {
            if (result != null) {
                // Each row is an array of unit id, last score and right rate, read with the
                // defaults 0, -1 and "0.0%". A score of -1 is shown by the adapter as untested.
                // Rows whose id matches no unit are skipped.
                for (int i=0;i<result.length();i++)
                {
                    JSONArray para=result.optJSONArray(i);
                    int unitid=para.optInt(0,0);
                    int lastscore=para.optInt(1,-1);
                    String exerRate=para.optString(2,"0.0%");
                    UnitInfo info=MainApp.bookInfo.findUnitByID(unitid);
                    if(info!=null)
                    {
                        info.exerlastscore=lastscore;
                        info.exerrightrate=exerRate;
                    }
                }
            }
            if (MainApp.bookInfo.m_unitlist.size() > 0) {
                ArrayList<BookInfo.UnitInfo> temp_list=new ArrayList<>();
                for (int i = 0; i < MainApp.bookInfo.m_unitlist.size(); i++) {
                    UnitInfo info=MainApp.bookInfo.m_unitlist.get(i);
                    // _index records the position in the full list, which can differ from the
                    // position in temp_list. If unit 0 has no exercise, the unit with _index 1
                    // sits at list position 0.
                    info._index=i;
                    if(info.is_exercise>0) {
                        // With unitname "Unit 1" and unittitle "Hello" this gives "Unit 1 Hello".
                        // When both are equal, the name appears only once.
                        info.fullName = (info.unittitle.equals(info.unitname)) ? info.unitname : (info.unitname + " " + info.unittitle);

                        // userType <= 0 marks a locked unit
                        info.userType = MainApp.adsDisabled ? 102 : MainApp.bookInfo.m_actived ? 101 : 2 - info.is_exercise;
                        temp_list.add(info);
                    }
                }
                // m_StudyingUnitIndex, set on click, is a position in this filtered list, not in
                // m_unitlist.
                MainApp.bookInfo.m_Studyingunitlist=temp_list;
                UnitAdapter adapter = new UnitAdapter(getActivity(), temp_list);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new UnitClickListener());
                // The popup is dismissed by PopupDismissTask 100 ms after the adapter is set,
                // posted on the list view.
                listView.postDelayed(new PopupDismissTask(this), 100);
            } else {
                if(popup!=null)
                    popup.dismiss();
                // The toast text says that there is no unit information.
                Toast.makeText(getActivity(), "没有单元信息。", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Locked units (userType <= 0) only open the purchase dialog. Otherwise overlays are
     * dismissed, and the unit and its list position are stored on bookInfo before navigating to
     * the exercise start screen.
     */
    public class UnitClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UnitInfo selunit = (UnitInfo) parent.getItemAtPosition(position);
            if (selunit == null) return;
            if (selunit.userType<=0) {
                PurchaseDialog purchase_dlg = new PurchaseDialog(activity);
                purchase_dlg.show();
                return;
            }
            activity.dismissOverlays();
            MainApp.bookInfo.m_CurrentUnit = selunit;
            MainApp.bookInfo.m_StudyingUnitIndex=position;
            activity.navController.navigate(R.id.id_exerstart);
        }
    }
    /**
     * Adapts the filtered unit list to rows. Each item id is simply its position.
     */
    public class UnitAdapter extends BaseAdapter {
        public ArrayList<UnitInfo> unitList;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<UnitInfo> unitList) {
            this.unitList = unitList;
            this.inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return unitList.size();
        }
        @Override
        public Object getItem(int position) {
            return unitList.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Row views are inflated once and their child views are cached in a ViewHolder tag, so
            // recycled rows skip the findViewById calls. Every field set below must therefore be
            // set on both paths.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_exerunit, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.frameLayout=convertView.findViewById(R.id.flUnit);
                viewHolder.nameView = convertView.findViewById(R.id.tvUnitName);
                viewHolder.indexView = convertView.findViewById(R.id.tvUnitIndex);
                viewHolder.titleView = convertView.findViewById(R.id.tvUnitTitle);
                viewHolder.cnView = convertView.findViewById(R.id.tvUnitCn);
                viewHolder.freeView = convertView.findViewById(R.id.tvFree);
                LinearLayout ll_done=convertView.findViewById(R.id.llDone);
                viewHolder.doneIcon=convertView.findViewById(R.id.ivDone);
                viewHolder.doneView=convertView.findViewById(R.id.tvDone);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final UnitInfo unit = unitList.get(position);
            // Split a trailing number (optionally preceded by a dash) off the unit name
            Pattern patternWithDash = Pattern.compile("\\s*-\\s*\\d+$");
            Matcher matcherWithDash = patternWithDash.matcher(unit.unitname);

            String numberPart;
            String namePart;
            if (matcherWithDash.find()) {
                numberPart = matcherWithDash.group().replaceAll("-", "");
                namePart = matcherWithDash.replaceAll("").trim();
            } else {
                Pattern patternWithoutDash = Pattern.compile("\\s*\\d+$");
                Matcher matcherWithoutDash = patternWithoutDash.matcher(unit.unitname);

                if (matcherWithoutDash.find()) {
                    numberPart = matcherWithoutDash.group();
                    namePart = matcherWithoutDash.replaceAll("").trim();
                } else {
                    numberPart = "";
                    namePart = unit.unitname;
                }
            }
            // The title falls back to unitname when unittitle is null or empty.
            String unittitle = TextUtils.isEmpty(unit.unittitle)?unit.unitname:unit.unittitle;
            viewHolder.nameView.setText(namePart);
            viewHolder.indexView.setText(numberPart);
            viewHolder.titleView.setText(unittitle);
            viewHolder.cnView.setText(unit.namecn);

            // Locked rows get the lock drawable as the frame's foreground. Passing null clears it
            // on a recycled row.
            viewHolder.frameLayout.setForeground(unit.userType <=0?getResources().getDrawable(R.drawable.ic_locked3):null);
            // The free badge shows only for userType 1 to 99, that is, free units. Units unlocked
            // by activation (101) or ads disabled (102) show none.
            if(unit.userType>0&&unit.userType<100)
                viewHolder.freeView.setVisibility(View.VISIBLE);
            else
                viewHolder.freeView.setVisibility(View.INVISIBLE);
            // -1, the default when the unit has no score row, shows as untested.
            if(unit.exerlastscore<0)
            {
                viewHolder.doneView.setText("未测");
            }
            else{
                // The score is stored in tenths
                String scoreStr="得分：";
                // Example: 875 shows as "87.5" and 10 as "1.0". Any stored value from 0 to 9 is
                // shown as "0." followed by that digit.
                if(unit.exerlastscore<=9)
                    scoreStr+="0."+unit.exerlastscore;
                else {
                    String scoreval=String.valueOf(unit.exerlastscore);
                    scoreStr += scoreval.substring(0, scoreval.length() - 1) + "." + scoreval.substring(scoreval.length() - 1);
                }
                viewHolder.doneView.setText(scoreStr);
            }
            // The image level switches the done icon between scored (1) and untested (0).
            viewHolder.doneIcon.setImageLevel(unit.exerlastscore>=0?1:0);
            return convertView;
        }
        public class ViewHolder {
            public FrameLayout frameLayout;

            public TextView nameView;
            public TextView indexView;

            public TextView titleView;
            public TextView cnView;
            public TextView freeView;
            public ImageView doneIcon;
            public TextView doneView;
        }
    }
}
