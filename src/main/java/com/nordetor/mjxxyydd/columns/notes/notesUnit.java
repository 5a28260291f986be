/*
 * Shows the current book's units that have notes as a list with cover icons, and opens a unit's
 * notes when its row is tapped. onViewCreated either builds the list at once from
 * MainApp.bookInfo.m_unitlist or, when that list is empty, shows a waiting popup and requests the
 * units. onDataReceived then fills m_unitlist from the response and calls loadUnits. loadUnits
 * filters and annotates the units, stores the visible ones in m_Studyingunitlist, and attaches
 * UnitAdapter and UnitClickListener. Tapping a locked unit opens a purchase dialog; tapping any
 * other unit records it in MainApp.bookInfo before navigating.
 */
package com.nordetor.mjxxyydd.columns.notes;

import app.core.base.PurchaseDialog;
import app.media.BitmapLoader;
import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.base.core.tools.media.AudioConverter;
import app.common.util.text.AppUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * unitFolder must be set in onViewCreated before the adapter binds any row, because every icon
 * path is built from it.
 */
public class notesUnit extends HostFragment
{
    public ListView listView;
    public String unitFolder;

    /**
     * A userType at or below zero marks a locked unit (see loadUnits), and tapping it only opens
     * the purchase dialog.
     */
    public class UnitClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> listView,View vItem,int position,long lId)
        {
            BookInfo.UnitInfo unit = (BookInfo.UnitInfo) listView.getItemAtPosition(position);
            // A null item ends the tap without any action.
            if(unit ==null){ return; }

            if(unit.userType <=0)
            {
                new PurchaseDialog(activity).show();
            }
            else
            {
                activity.dismissOverlays();

                MainApp.bookInfo.m_CurrentUnit=unit;
                // This position indexes the filtered list kept in m_Studyingunitlist, not
                // m_unitlist; the unit's _index keeps its place in the full list.
                MainApp.bookInfo.m_StudyingUnitIndex=position;

                activity.navController.navigate(R.id.id_noteslist);
            }
        }
    }

    /**
     * Adapter over the list passed in, which it holds without copying.
     */
    public class UnitAdapter extends BaseAdapter
    {
        public ArrayList<BookInfo.UnitInfo> units;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> items)
        {
            units = items;
            inflater = LayoutInflater.from(context);
        }

        public int getCount(){ return units.size(); }
        public Object getItem(int nIndex){ return units.get(nIndex); }
        public long getItemId(int nIndex){ return nIndex; }

        @Override
        public View getView(int nIndex, View convertView, ViewGroup parent)
        {
            UnitViewHolder holder;
            // Rows are recycled: a new row is inflated and its views are cached in a
            // UnitViewHolder stored as the row's tag, while a reused row reads that holder back
            // from the tag.
            if(convertView==null)
            {
                convertView = inflater.inflate(R.layout.item_dianduunit,parent,false);
                holder=new UnitViewHolder();

                holder.icon=convertView.findViewById(R.id.ivUnitface);
                holder.textEn=convertView.findViewById(R.id.tven);
                holder.textCn=convertView.findViewById(R.id.tvcn);
                holder.textFree=convertView.findViewById(R.id.tvFree);

                convertView.setTag(holder);
            }
            else { holder=(UnitViewHolder)convertView.getTag(); }

            BookInfo.UnitInfo info = units.get(nIndex);
            final UnitViewHolder captured=holder;

            // The cover is looked for at unitFolder plus the unit's photo name. A missing path, a
            // directory or an empty file counts as absent, and BitmapLoader then fetches it from
            // photourl with the local path passed along.
            String file=unitFolder+info.photo;
            File f=new File(file);
            boolean fromNet=(!f.exists() || !f.isFile() || f.length()<=0);
            // The row's icon is tagged with the unit it currently shows, so a late download only
            // binds if the row has not been reused for another unit.
            holder.icon.setTag(info);

            if(fromNet)
            {
                new BitmapLoader(bm -> { if(captured.icon.getTag()==info) { bindUnitIcon(notesUnit.this,bm,info.userType,captured.icon,captured.textFree); } }, true)
                    .executeOnExecutor(HttpRequestTask.cachedPool,info.photourl, file);
            }
            else
            {
                Bitmap bm = BitmapFactory.decodeFile(file);
                bindUnitIcon(notesUnit.this,bm,info.userType,holder.icon,holder.textFree);
            }

            holder.textEn.setText(info.fullName);
            holder.textCn.setText(info.namecn);

            return convertView;
        }

        public class UnitViewHolder
        {
            public ImageView icon;
            public TextView textEn;
            public TextView textCn;
            public TextView textFree;
        }
    }

    /**
     * Puts bm into icon and sets the free label; thiz supplies the activity used to load
     * drawables, and nSize (the App_size_dp60 dimension in pixels) is both their width and height.
     */
    public static void bindUnitIcon(notesUnit thiz, Bitmap bm,int nUserType,ImageView icon,TextView txtFree)
    {
        int nSize = icon.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);

        // locked units get a lock mark drawn over the cover
        if(nUserType<=0)
        {
            Bitmap forbidbm = AudioConverter.loadScaledBitmap(thiz.activity, R.drawable.ic_locked, nSize, nSize, false);
            AudioConverter.loadScaledBitmap(thiz.activity, R.drawable.ic_square, nSize, nSize, false);
            bm = AudioConverter.overlayBitmap(bm, forbidbm, 90, 0.5f);
        }

        icon.setImageBitmap(bm);

        if(txtFree !=null)
        {
            // The free label is shown only for userType 1 to 99. With the values loadUnits
            // assigns, only userType 1 (is_notes of 1) shows it, while 101, 102 and locked values
            // hide it.
            if(nUserType>0 && nUserType<100) { txtFree.setVisibility(View.VISIBLE); }
            else { txtFree.setVisibility(View.INVISIBLE); }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        currentPath = "NotesUnit";
        return inflater.inflate(R.layout.fragment_dianduunit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(null,"学霸笔记");

        listView=rootView.findViewById(R.id.lvUnitlist);

        // Covers live in a per-book folder under MainApp.filesPath, built from "/book", the book
        // ID and "/unit/". If the folder is absent and mkdirs fails, setup stops with no list and
        // no request.
        unitFolder = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/unit/");
        File unitPath=new File(unitFolder);
        if(!unitPath.exists() && !unitPath.mkdirs()) { return; }

        // A non-empty cached unit list is shown at once. Otherwise a focusable waiting popup is
        // centred on the window and the units are requested with type 100, which onDataReceived
        // matches.
        if(MainApp.bookInfo.m_unitlist!=null && MainApp.bookInfo.m_unitlist.size()>0) { loadUnits(); }
        else
        {
            popup=new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);

            View popupView = View.inflate(getActivity(), R.layout.popwindow_waiting,null);
            popup.setContentView(popupView);
            popup.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            new HttpRequestTask(activity).loadAllUnits(String.valueOf(100));
        }
    }

    @Override
    public void onDataReceived(int requestType, String message, JSONArray results, String attachTxt, byte[] atttachBin)
    {
        // Only type 100 is handled. A result replaces the cached m_unitlist with the parsed units;
        // a null result leaves it unchanged and draws nothing. In both cases the waiting popup is
        // closed.
        if(requestType==100)
        {
            if(results!=null)
            {
                MainApp.bookInfo.m_unitlist = new Gson().fromJson(results.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {}.getType());
                loadUnits();
            }

            if(popup!=null) { popup.dismiss(); popup=null; }
        }
    }

    /**
     * Expects m_unitlist to be non-null, as its two callers check or set. _index is set on every
     * unit, including skipped ones, and units with is_notes at or below zero are hidden. fullName
     * joins name and title with a space only when they differ: "Unit 1" and "Hello" give "Unit 1
     * Hello", while equal values give just "Unit 1". An empty list shows a toast and leaves the
     * list view without an adapter.
     */
    public final void loadUnits()
    {
        if(MainApp.bookInfo.m_unitlist.size() >0)
        {
            ArrayList<BookInfo.UnitInfo> viewUnits = new ArrayList<>();
            for(int i = 0; i< MainApp.bookInfo.m_unitlist.size(); i++)
            {
                BookInfo.UnitInfo unit = MainApp.bookInfo.m_unitlist.get(i);
                unit._index = i;
                if(unit.is_notes<=0) { continue; }
                unit.fullName = !unit.unittitle.equals(unit.unitname)?(unit.unitname+" "+unit.unittitle):unit.unitname;
                // This gives 102 when ads are disabled, otherwise 101 when the book is activated,
                // otherwise 2 - is_notes. For example, is_notes 1 gives 1 (free, opens), and
                // is_notes 2 gives 0 (locked: lock overlay and purchase dialog).
                unit.userType = MainApp.adsDisabled ? 102 : (MainApp.bookInfo.m_actived ? 101 : 2-unit.is_notes);
                viewUnits.add(unit);
            }

            MainApp.bookInfo.m_Studyingunitlist = viewUnits;

            UnitAdapter adapter = new UnitAdapter(getActivity(), viewUnits);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new UnitClickListener());
        }
        else { Toast.makeText(getActivity(), "没有单元信息。", Toast.LENGTH_LONG).show(); }

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // If the view is destroyed while the waiting popup is up, it is closed here and nulled, so
        // a later response skips it.
        if(popup!=null) { popup.dismiss(); popup=null; }
    }
}
