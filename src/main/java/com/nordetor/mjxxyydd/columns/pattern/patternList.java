/*
 * Lists the key sentence patterns of a unit and opens the pattern screen for the tapped one. The
 * unit is read from MainApp.bookInfo.m_CurrentUnit when the fragment is constructed, and its
 * m_patternlist serves as a cache. onViewCreated shows the cache directly when it is non-empty;
 * otherwise it resets it to a new empty list, shows a waiting popup and starts a request of type
 * 150. onDataReceived parses each returned row into a PatternData, appends it to that list, then
 * calls populateList, which binds PatternAdapter and PatternClickListener to the list view.
 */
package com.nordetor.mjxxyydd.columns.pattern;

import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.common.util.text.AppUtils;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.PatternData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class patternList extends HostFragment
{
    /**
     * Fixed at construction; if no unit was current then, onViewCreated only shows a toast.
     */
    public final BookInfo.UnitInfo currentUnit;
    public ListView listView;

    public patternList(){ currentUnit = MainApp.bookInfo.m_CurrentUnit; }

    public class PatternClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> listView,View vItem,int position,long lId)
        {
            PatternData course = (PatternData) listView.getItemAtPosition(position);
            if(course==null) { return; }

            activity.dismissOverlays();

            // StudyingIndex is an index into m_patternlist, because the adapter wraps that list
            // directly.
            currentUnit.StudyingIndex = position;
            activity.navController.navigate(R.id.id_patternmain);
        }
    }

    /**
     * Adapter over the given list without copying it, where a null list counts as empty. Rows are
     * recycled through a PatternViewHolder kept in the row's tag.
     */
    public static class PatternAdapter extends BaseAdapter
    {
        public final ArrayList<PatternData> patterns;
        public LayoutInflater inflater;

        public PatternAdapter(Context context, ArrayList<PatternData> items)
        {
            patterns = items;
            inflater = LayoutInflater.from(context);
        }

        public int getCount() { return (patterns!=null)? patterns.size() : 0; }
        public Object getItem(int nIndex){ return patterns.get(nIndex); }
        public long getItemId(int nIndex){ return nIndex; }

        @Override
        public View getView(int nIndex, View convertView, ViewGroup parent)
        {
            PatternViewHolder holder;
            if(convertView==null)
            {
                convertView = inflater.inflate(R.layout.item_pattern,parent,false);

                holder= new PatternViewHolder();

                holder.textEn=convertView.findViewById(R.id.tvShowen);
                holder.textCn=convertView.findViewById(R.id.tvTxtcn);

                convertView.setTag(holder);
            }
            else { holder=(PatternViewHolder)convertView.getTag(); }

            PatternData item = patterns.get(nIndex);

            holder.textEn.setText(item.pattern);
            holder.textCn.setText(item.patterncn);

            return convertView;
        }

        public static class PatternViewHolder
        {
            public TextView textEn;
            public TextView textCn;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        currentPath = "PatternList";
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        // With no current unit, only the toast is shown and no request is made.
        if(currentUnit ==null)
        {
            Toast.makeText(getActivity(), "单元信息出错。", Toast.LENGTH_LONG).show();
            return;
        }

        super.onViewCreated(view, savedInstanceState);

        activity.setTitles("重点句型",currentUnit.unitname);
        listView=rootView.findViewById(R.id.lvSectionlist);

        // A null or empty cache triggers a fresh load, so a unit whose response had no rows is
        // requested again each time the view is created.
        if(currentUnit.m_patternlist==null || currentUnit.m_patternlist.size()<=0)
        {
            popup=new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);

            View popupView = View.inflate(getActivity(), R.layout.popwindow_waiting,null);
            popup.setContentView(popupView);
            popup.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // The old list is cleared and replaced so that response rows are appended to an empty,
            // non-null list, which onDataReceived relies on.
            if(currentUnit.m_patternlist !=null)
            {
                currentUnit.m_patternlist.clear();
                currentUnit.m_patternlist.trimToSize();
                currentUnit.m_patternlist =null;
            }

            currentUnit.m_patternlist=new ArrayList<>();

            // The request carries funcid 150 and the unit ID under unitid through params, and
            // execute gets no arguments. The unit ID is read from MainApp.bookInfo.m_CurrentUnit
            // at this moment.
            HttpRequestTask httpTask = new HttpRequestTask(activity);
            HashMap params = AppUtils.mapOf("funcid",String.valueOf(150));
            AppUtils.putAndAttach(MainApp.bookInfo.m_CurrentUnit._id, params,"unitid",httpTask,params);
            httpTask.mode = 1;
            httpTask.url = "https://api.lessons.example/v2/Lesson/patternlist";
            httpTask.executeOnExecutor(HttpRequestTask.cachedPool, new String[0]);
        }
        else { populateList(); }
    }

    @Override
    public void onDataReceived(int requestType, String message, JSONArray results, String attachTxt, byte[] atttachBin)
    {
        // Only type 150 is handled, and the waiting popup is closed whatever the result.
        if(requestType==150)
        {
            if(results!=null)
            {
                // Each row is a JSON array of 13 positional columns: id, pattern, patterncn,
                // audio, audiourl, photo, photoUrl, mediatype, media, mediaUrl, mediaen, mediazh
                // and notes. Missing columns default to 0 or an empty string, so a short row still
                // yields a PatternData.
                for(int i=0;i<results.length();i++)
                {
                    PatternData pattern = new PatternData();
                    JSONArray cols = results.optJSONArray(i);

                    int nCol=0;
                    int id = cols.optInt(nCol++,0);
                    String pattern1 = cols.optString(nCol++,"");
                    String patterncn = cols.optString(nCol++,"");
                    String audio = cols.optString(nCol++,"");
                    String audiourl = cols.optString(nCol++,"");
                    String photo = cols.optString(nCol++,"");
                    String photoUrl = cols.optString(nCol++,"");
                    int mediatype = cols.optInt(nCol++,0);
                    String media = cols.optString(nCol++,"");
                    String mediaUrl = cols.optString(nCol++,"");
                    String mediaen = cols.optString(nCol++,"");
                    String mediazh = cols.optString(nCol++,"");
                    // The last column is read at index 12 without advancing nCol.
                    String notes = cols.optString(nCol,"");

                    pattern._id=id;
                    pattern.pattern =pattern1;
                    pattern.patterncn=patterncn;
                    pattern.audio=audio;
                    pattern.audiourl=audiourl;
                    pattern.photo=photo;
                    pattern.photoUrl=photoUrl;
                    pattern.mediatype=mediatype;
                    pattern.media=media;
                    pattern.mediaUrl=mediaUrl;
                    pattern.mediaen=mediaen;
                    pattern.mediazh=mediazh;
                    pattern.notes=notes;

                    currentUnit.m_patternlist.add(pattern);
                }

                // A response with zero rows leaves the list empty and shows a toast instead of
                // binding; a null result shows a different toast.
                if(currentUnit.m_patternlist.size() >0) { populateList(); }
                else { Toast.makeText(activity, "内容整理中...", Toast.LENGTH_SHORT).show(); }
            }
            else { Toast.makeText(activity, "未获取到句型！", Toast.LENGTH_SHORT).show(); }

            if(popup!=null) { popup.dismiss(); popup=null; }
        }
    }

    /**
     * Needs listView from onViewCreated; the adapter shares the unit's m_patternlist.
     */
    public final void populateList()
    {
        PatternAdapter adapter = new PatternAdapter(activity, currentUnit.m_patternlist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new PatternClickListener());
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Closes the waiting popup if the view is destroyed before the response arrives, and nulls
        // it so onDataReceived skips it.
        if(popup!=null) { popup.dismiss(); popup=null; }
    }
}
