/*
 * Shows the current book's units as a grid of covers and opens the class list of a tapped unit.
 * onViewCreated prepares the cover cache directory and then builds the grid from
 * MainApp.bookInfo.m_unitlist. If that list is empty, it shows a waiting popup and requests the
 * units instead. onDataReceived stores the parsed units, rebuilds the grid and closes the popup.
 * refreshUnitList keeps lesson units and gives each an access level in userType, which UnitAdapter
 * and updateCover turn into a lock, a gray overlay or a free tag. The click listener either opens
 * PurchaseDialog or records the chosen unit in MainApp.bookInfo and navigates.
 */
package com.nordetor.mjxxyydd.columns.ganhuo;

import app.common.util.text.AppUtils;
import app.core.base.PurchaseDialog;
import app.media.BitmapLoader;
import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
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

public class classUnit extends HostFragment {
    /**
     * Cache directory for cover images, set in onViewCreated and read by the adapter to build each
     * cover's file path.
     */
    public String unitDir;

    public GridView gridView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentPath = "ClassUnit";
        return inflater.inflate(R.layout.fragment_wordunit, container, false);
    }

    @Override
    public void onDataReceived(int code, String errcode, JSONArray data, String pts, byte[] photodata) {
        // Only code 100 is handled, the same value passed to loadAllUnits in onViewCreated. The
        // popup is closed even when data is null.
        if (code == 100) {
            if (data != null) {
                MainApp.bookInfo.m_unitlist = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
                }.getType());
                refreshUnitList();
            }
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }

        }
    }

    /**
     * Builds the studying list from the full unit list, keeping only entries with is_lesson above
     * zero. Each kept unit gets its display name and access level before the grid gets a new
     * adapter and click listener.
     */
    public final void refreshUnitList() {
        if (MainApp.bookInfo.m_unitlist.size() > 0) {
            ArrayList<BookInfo.UnitInfo> pd = new ArrayList<BookInfo.UnitInfo>();
            for (int i = 0; i < MainApp.bookInfo.m_unitlist.size(); i++) {
                BookInfo.UnitInfo e = MainApp.bookInfo.m_unitlist.get(i);
                BookInfo.UnitInfo e2 = e;
                 // _index keeps the position in the full list, while the grid position (later
                 // stored as m_StudyingUnitIndex) counts only the kept units.
                 e2._index = i;
                if (e2.is_lesson > 0) {
                    e2.fullName = (e2.unittitle.equals(e2.unitname)) ? e2.unitname : e2.unitname + " " + e2.unittitle;
                    // Gives 102 when ads are disabled and 101 when the book is activated; both are
                    // 100 or more, so no free tag shows. Otherwise the value is 2 - is_lesson:
                    // is_lesson 1 gives 1 (open, with free tag) and is_lesson 2 gives 0 (locked).
                    e2.userType = MainApp.adsDisabled ? 102 : (MainApp.bookInfo.m_actived ? 101 : 2 - e2.is_lesson);
                    pd.add(e2);
                }
            }
            MainApp.bookInfo.m_Studyingunitlist = pd;
            UnitAdapter adapter = new UnitAdapter(getActivity(), pd);
            gridView.setAdapter(adapter);
            //点击事件监听
            gridView.setOnItemClickListener(new UnitItemClickListener());
        }else {
            Toast.makeText(getActivity(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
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
        activity.setTitles(null, "干货课堂");

        gridView = rootView.findViewById(R.id.gvUnitlist);

        // The cover directory is built from filesPath, "/book", the book ID and "/unit/". If it is
        // missing and can't be created, the method returns before any list is shown or requested.
        unitDir = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/unit/");
        File pf = new File(unitDir);
        if (!pf.exists()) {
            if (!pf.mkdirs()) {
                return;
            }
        }

        if (MainApp.bookInfo.m_unitlist != null && MainApp.bookInfo.m_unitlist.size() > 0) {
            refreshUnitList();
        } else {
            // With no cached unit list, a centered waiting popup stays up until onDataReceived or
            // onDestroyView dismisses it.
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            View contentView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            popup.setContentView(contentView);
            popup.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            new HttpRequestTask(activity).loadAllUnits(String.valueOf(100));
        }
    }

    public class UnitAdapter extends BaseAdapter {
        public ArrayList<BookInfo.UnitInfo> units;
        public LayoutInflater inflater;    //布局装载器对象

        /**
         * Holds a row's child views so recycled rows skip the lookups; photoPath records which
         * cover the row is currently bound to.
         */
        public class ViewHolder{
            public FrameLayout base;
            public ImageView cover, lock;
            public TextView title, en, cn;
            public TextView free;
            public String photoPath;
        }

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> usr) {
            units = usr;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int i) {
            return units.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            if(view == null){
                //获取list_item布局文件的视图
                view = inflater.inflate(R.layout.item_textbookunit, viewGroup, false);

                holder = new ViewHolder();//获取控件对象
                holder.base = view.findViewById(R.id.flBase);
                holder.cover = view.findViewById(R.id.ivUnitface);
                holder.lock = view.findViewById(R.id.ivLock);
                holder.title = view.findViewById(R.id.tvTitle);
                holder.en = view.findViewById(R.id.tven);
                holder.cn = view.findViewById(R.id.tvcn);
                holder.free = view.findViewById(R.id.tvFree);
                //设置给view
                view.setTag(holder);
            }else {
                holder = (ViewHolder) view.getTag();
            }
            final BookInfo.UnitInfo unitInfo = units.get(i);

            String saveFileName = unitDir + unitInfo.photo;
            holder.photoPath = saveFileName;
            File faceFile = new File(saveFileName);
            // True when the cover file is absent or empty, so it is downloaded to saveFileName;
            // otherwise the cached file is decoded directly.
            boolean isFileExist = !(faceFile.exists() && faceFile.isFile() && faceFile.length() > 0);
            if (isFileExist) {

                final ViewHolder capturedHolder = holder;
                BitmapLoader task = new BitmapLoader(new BitmapLoader.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // A recycled row may be rebound to another unit before the download
                        // finishes, and comparing paths drops the bitmap meant for the old unit.
                        if (!saveFileName.equals(capturedHolder.photoPath))
                            return;
                        updateCover(classUnit.this, capturedHolder.base, bitmap, unitInfo.userType, capturedHolder.cover, capturedHolder.lock, capturedHolder.free);
                    }
                }, true);
                task.executeOnExecutor(HttpRequestTask.cachedPool, unitInfo.photourl, saveFileName);
            }else {
                Bitmap bitmap = BitmapFactory.decodeFile(saveFileName);
                updateCover(classUnit.this, holder.base, bitmap, unitInfo.userType, holder.cover, holder.lock, holder.free);
            }
            holder.title.setText(unitInfo.unitname);
            // Empty English or Chinese titles fall back to unitname.
            holder.en.setText(unitInfo.unittitle.length() > 0 ? unitInfo.unittitle : unitInfo.unitname);
            holder.cn.setText(unitInfo.namecn.length() > 0 ? unitInfo.namecn : unitInfo.unitname);
            return view;
        }
    }

    // 根据单元可用状态设置遮罩、锁图标、封面和免费标记
    public static void updateCover(classUnit unit, FrameLayout frameLayout, Bitmap cover, int usr, ImageView imgView, ImageView lockView, TextView freeTip) {
        // usr is the unit's userType: zero or below shows the lock and a gray foreground, 1 to 99
        // shows the free tag, and 100 and above shows neither. For open units the foreground is
        // set to null, which clears an overlay left on a recycled row.
        Drawable framePic = null;
        if (usr <= 0) {
            lockView.setVisibility(View.VISIBLE);
            framePic = frameLayout.getResources().getDrawable(R.drawable.shape_transgray);
        }else {
            lockView.setVisibility(View.GONE);
        }
        frameLayout.setForeground(framePic);

        if (imgView != null) {
            imgView.setImageBitmap(cover);
        }
        if (freeTip != null) {
            if (usr > 0 && usr < 100) {
                freeTip.setVisibility(View.VISIBLE);
            }else {
                freeTip.setVisibility(View.INVISIBLE);
            }
        }
    }

    //自定义一个 单元点击事件 监听类
    public class UnitItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item comes from UnitAdapter.getItem, so position indexes the filtered studying
            // list, not the full unit list.
            BookInfo.UnitInfo temp = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if (temp == null) {
                return;
            }
            // A locked unit opens the purchase dialog; any other becomes the current unit before
            // navigating to the class list.
            if (temp.userType <= 0) {
                PurchaseDialog pd = new PurchaseDialog(activity);
                pd.show();
            }else {
                activity.dismissOverlays();
                MainApp.bookInfo.m_CurrentUnit =  temp;
                MainApp.bookInfo.m_StudyingUnitIndex = position;
                activity.navController.navigate(R.id.id_classlist);
            }
        }

    }

}
