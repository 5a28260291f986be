/*
 * Lists the book's units that have diandu content and opens a chosen unit's section screen, or a
 * purchase dialog when the unit is locked. onViewCreated requests the unit list through
 * loadAllUnits when none is cached, and the reply with status 100 is parsed in onDataReceived.
 * Either way, showUnits filters the units, computes each one's display name and userType, stores
 * the filtered list on MainApp.bookInfo, and binds a UnitAdapter. The adapter draws covers from
 * the book's unit folder or downloads them there. applyUnitCover and the click listener both use
 * userType <= 0 as the locked case.
 */
package com.nordetor.mjxxyydd.columns.diandu;

import app.core.base.PurchaseDialog;
import app.base.core.tools.media.AudioConverter;
import app.media.BitmapLoader;
import app.media.HostFragment;
import app.media.HttpRequestTask;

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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

public class DianduUnit extends HostFragment {
    public ListView lvUnitList;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.currentPath="DianduUnit";
        return inflater.inflate(R.layout.fragment_dianduunit, container, false);
    }

    @Override
    public void onDataReceived(int status,String message,JSONArray data,String folder,byte[] compressed) {
        // Status 100 matches the value passed to loadAllUnits in onViewCreated. Other replies are
        // ignored.
        if(status==100){

            // On null data the unit list is left unchanged and nothing is bound, but the popup is
            // still dismissed.
            if(data!=null) {
                // 使用 Gson 将 JSONArray 转换为 List<UnitInfo>
                MainApp.bookInfo.m_unitlist = new Gson().fromJson(
                        data.toString(),  // 将 JSONArray 转换为 String
                        new TypeToken<ArrayList<BookInfo.UnitInfo>>() {}.getType()
                );

                showUnits();
            }

            if(popup!=null) {
                popup.dismiss();
                popup = null;
            }
        }
    }

    public final void showUnits() {
        // The list must be non-null. onViewCreated only calls this method with a non-empty list,
        // and onDataReceived calls it right after parsing.
        if (MainApp.bookInfo.m_unitlist.size() > 0) {
            ArrayList<BookInfo.UnitInfo> unitList=new ArrayList<>();
            for(int i=0;i<MainApp.bookInfo.m_unitlist.size();i++){
                BookInfo.UnitInfo u=MainApp.bookInfo.m_unitlist.get(i);
                // _index records the position in the full list before filtering, so it can differ
                // from the ListView position.
                u._index=i;
                if(u.is_diandu2>0){
                    // The title is appended only when it differs from the name. For example, "Unit
                    // 1" with title "Hello" gives "Unit 1 Hello", while a title equal to the name
                    // gives just "Unit 1".
                    u.fullName=!u.unittitle.equals(u.unitname)? u.unitname+" "+u.unittitle:u.unitname;
                    // With ads disabled the value is 102, and for an activated book it is 101.
                    // Otherwise it is 2 - is_diandu2: 1 gives 1 (unlocked, free label shown),
                    // while 2 gives 0 and higher values give negatives (both locked).
                    u.userType = MainApp.adsDisabled?102:(MainApp.bookInfo.m_actived?101:2-u.is_diandu2);
                    unitList.add(u);
                }
            }
            // The filtered list is stored, so the click position saved as m_StudyingUnitIndex
            // indexes into this list, not into m_unitlist.
            MainApp.bookInfo.m_Studyingunitlist=unitList;

            UnitAdapter adapter = new UnitAdapter(getActivity(), unitList);
            lvUnitList.setAdapter(adapter);

            lvUnitList.setOnItemClickListener(new UnitItemClickListener());
        } else {
            Toast.makeText(getActivity(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    public class UnitItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if (unitInfo == null) {
                return;
            }

            // 点击单元封面，查看单元下的课文点读
            if (unitInfo.userType <= 0) {
                // userType <= 0 is the locked case set in showUnits, so such units get the
                // purchase dialog instead of navigation.
                PurchaseDialog purchaseDialog = new PurchaseDialog(activity);
                purchaseDialog.show();
            } else {
                activity.dismissOverlays();
                // The unit is set before navigating because DianduSection reads m_CurrentUnit in
                // its field initializer.
                MainApp.bookInfo.m_CurrentUnit = unitInfo;
                MainApp.bookInfo.m_StudyingUnitIndex = position;
                activity.navController.navigate(R.id.id_diandusection);
            }
        }
    }

    public String unitDir;

    /**
     * This is the same containment check as in DianduSection, applied to unitDir: names that
     * resolve outside the folder are rejected, and so is any IOException.
     */
    private static boolean isInsideDir(String dir, String fileName) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir + fileName).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static void applyUnitCover(DianduUnit self, Bitmap srcBitmap, int usertype, ImageView imgView, LinearLayout baseLayout) {

        // The method can run from a download callback after the fragment is detached. getResources
        // on a detached fragment throws, so it returns early instead.
        if (!self.isAdded()) {
            return;
        }
        int lockSize = self.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);

        // Locked units get the lock icon overlaid on the cover. Unlocked covers are shown
        // unchanged.
        if (usertype <= 0) {
            Bitmap bmpLock = AudioConverter.loadScaledBitmap(self.activity, R.drawable.ic_locked, lockSize, lockSize, false);
            Bitmap bmpTrans = AudioConverter.loadScaledBitmap(self.activity, R.drawable.ic_square, lockSize, lockSize, false);
            srcBitmap = AudioConverter.overlayBitmap(srcBitmap, bmpLock,90,0.5f);
        }

        imgView.setImageBitmap(srcBitmap);

        TextView tvFree = baseLayout.findViewById(R.id.tvFree);
        if(tvFree!=null) {
            // The free label shows only for userType 1 to 99. With the values from showUnits, that
            // means is_diandu2 == 1 on a book that is neither activated nor ad-free. 101 and 102
            // hide the label.
            if(usertype > 0 && usertype < 100)
                tvFree.setVisibility(View.VISIBLE);
            else
                tvFree.setVisibility(View.INVISIBLE);
        }
    }

    public class UnitAdapter extends BaseAdapter {
        public ArrayList<BookInfo.UnitInfo> units;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> list) {
            units = list;
            inflater = LayoutInflater.from(context);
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
            UnitViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dianduunit, parent, false);
                holder = new UnitViewHolder();
                holder.container = convertView.findViewById(R.id.llBase);
                holder.coverView = convertView.findViewById(R.id.ivUnitface);
                holder.titleEnView = convertView.findViewById(R.id.tven);
                holder.titleCnView = convertView.findViewById(R.id.tvcn);
                TextView tvFree = convertView.findViewById(R.id.tvFree);

                convertView.setTag(holder);
            } else {
                holder = (UnitViewHolder) convertView.getTag();
            }

            BookInfo.UnitInfo unitinfo = units.get(position);
            String diskFileName = unitDir + unitinfo.photo;
            // The row's UnitInfo is the tag, compared by identity in the download callback so that
            // a late bitmap does not land on a recycled row.
            holder.coverView.setTag(unitinfo);
            File diskFile = new File(diskFileName);
            // A photo name that escapes unitDir gets the placeholder and is never read or
            // downloaded.
            if (!isInsideDir(unitDir, unitinfo.photo)) {
                holder.coverView.setImageResource(R.drawable.ic_launcher_playstore);
            } else if (diskFile.exists() && diskFile.isFile() && diskFile.length() > 0) {
                Bitmap bitmap = BitmapFactory.decodeFile(diskFileName);
                applyUnitCover(DianduUnit.this, bitmap, unitinfo.userType,
                        holder.coverView, holder.container);
            } else {
                // 磁盘文件不存在或出错，从网络下载
                UnitViewHolder viewHolder = holder;
                BitmapLoader imgloader = new BitmapLoader(
                        bitmap -> {
                            // The cover is drawn only if the view still belongs to this unit,
                            // because the ListView may have rebound the view to another unit
                            // during the download.
                            if (viewHolder.coverView.getTag() == unitinfo) {
                                applyUnitCover(DianduUnit.this, bitmap, unitinfo.userType,
                                        viewHolder.coverView, viewHolder.container);
                            }
                        }, true);

                // The cover URL and the disk path are passed to the loader, so later binds read
                // the saved file instead of downloading again.
                imgloader.executeOnExecutor(HttpRequestTask.cachedPool, unitinfo.photourl, diskFileName);
            }

            holder.titleEnView.setText(unitinfo.fullName);
            holder.titleCnView.setText(unitinfo.namecn);

            return convertView;
        }

        public class UnitViewHolder {
            public LinearLayout container;
            public ImageView coverView;
            public TextView titleEnView;
            public TextView titleCnView;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.bookInfo.m_BookName,"课文点读");

        lvUnitList = rootView.findViewById(R.id.lvUnitlist);
        // The path ends with a separator because photo names are appended directly, matching how
        // isInsideDir builds its target path.
        unitDir = MainApp.filesPath + "/book" + MainApp.bookInfo.m_BookID + "/unit/";
        File d = new File(unitDir);
        if(!d.exists()) {
            if(!d.mkdirs()) {
                return;
            }
        }

        // This screen refetches when the cached list is null or empty. DianduSection refetches
        // only on null.
        if (MainApp.bookInfo.m_unitlist == null || MainApp.bookInfo.m_unitlist.size() <= 0) {
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            View popView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            popup.setContentView(popView);
            popup.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            HttpRequestTask dlTask = new HttpRequestTask(activity);
            // The "100" passed here is the status that onDataReceived checks for.
            dlTask.loadAllUnits(String.valueOf(100));
        }else{
            showUnits();
        }
    }
}
