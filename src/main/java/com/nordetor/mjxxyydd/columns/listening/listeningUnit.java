/*
 * Lists a book's listening units and opens one of them. On view creation it makes sure the
 * unit-image folder exists, then either reuses the units it already holds or requests them as
 * function 140. onDataReceived turns each row into SmallUnitData, and finishUnits binds the list
 * to the ListView through UnitAdapter. The adapter shows a cached cover or loads it in the
 * background, and setUnitImage overlays a lock on units whose userType is not positive. Clicking a
 * locked unit opens a purchase dialog, while other units store their id and name in DataSave and
 * navigate to the start screen.
 */
package com.nordetor.mjxxyydd.columns.listening;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.DataSave;
import com.nordetor.mjxxyydd.userdata.SmallUnitData;

import app.core.base.PurchaseDialog;
import app.base.core.tools.media.AudioConverter;
import app.media.BitmapLoader;
import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class listeningUnit extends HostFragment {

    public ListView listView;
    /**
     * Kept for the fragment's lifetime, so a recreated view reuses it without a new request.
     */
    public ArrayList<SmallUnitData> units;
    public String unitImageDir;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentPath = "ListeningUnit";
        return inflater.inflate(R.layout.fragment_spokenunit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(null, "听力练习");

        unitImageDir = MainApp.filesPath + "/book" + MainApp.bookInfo.m_BookID + "/unit/";
        File fp = new File(unitImageDir);
        if (!fp.exists()) {
            // If the folder cannot be created, the method returns before the list view is looked
            // up or any request is sent.
            if (!fp.mkdirs()) return;
        }

        listView = rootView.findViewById(R.id.lvUnitlist);
        // 读取听力单元列表
        if (units == null || units.size() <= 0) {
            HttpRequestTask httpRequestTask = new HttpRequestTask(activity);
            HashMap<String, String> taskMap = new HashMap<>();
            taskMap.put("funcid", String.valueOf(140));
            taskMap.put("marketid", "");
            taskMap.put("bookid", String.valueOf(MainApp.bookInfo.m_BookID));
            httpRequestTask.addCommonParams(taskMap);
            httpRequestTask.mode = 1;
            httpRequestTask.url = "https://api.textbook.example/v2/bookdata/listeningunit";
            httpRequestTask.executeOnExecutor(HttpRequestTask.cachedPool);
        } else {
            finishUnits();
        }
    }

    @Override
    public void onDataReceived(int funcId, String command, JSONArray jsonArray, String jsonStr, byte[] data) {
        if (funcId == 140) {
            if (jsonArray != null) {
                // Row layout: 0 id, 1 unit name, 2 English course name, 3 Chinese course name, 4
                // userType, 5 cover file name, 6 cover URL. A null reply changes nothing and shows
                // no message.
                units = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray unit = jsonArray.optJSONArray(i);
                    Integer _id = unit.optInt(0, 0);
                    String unitname = unit.optString(1, ""); // 单元英文名字
                    String nameen = unit.optString(2, ""); // 课程英文名
                    String namecn = unit.optString(3, ""); // 课程中文名
                    int userType = unit.optInt(4, 0);
                    String photo = unit.optString(5, "");
                    String photoUrl = unit.optString(6, "");
                    SmallUnitData smallUnit = new SmallUnitData();
                    smallUnit.photo = photo;
                    smallUnit.photourl = photoUrl;
                    smallUnit.userType = userType;
                    smallUnit.unitname = unitname;
                    smallUnit.nameen = nameen;
                    smallUnit.namecn = namecn;
                    smallUnit._id = _id;
                    units.add(smallUnit);
                }
                finishUnits();
            }
        }
    }

    public final void finishUnits() {
        // An empty list, or a recreated view whose units are missing, produces the "no units"
        // toast instead of an adapter.
        if (units != null && units.size() > 0) {
            UnitAdapter adapter = new UnitAdapter(getActivity(), units);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new UnitClickListener());
            adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(getActivity(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Holds the same list object the fragment owns rather than a copy made here.
     */
    public class UnitAdapter extends BaseAdapter {
        public ArrayList<SmallUnitData> units;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<SmallUnitData> units) {
            this.units = units;
            /*布局构造解析器*/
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
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 加载布局
            UnitAdapter.ViewHolder holder;
            // New rows get a ViewHolder stored as the view's tag, and recycled rows read it back
            // instead of searching the layout again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dianduunit, parent, false);
                holder = new UnitAdapter.ViewHolder();
                holder.layout = convertView.findViewById(R.id.llBase);
                holder.icon = convertView.findViewById(R.id.ivUnitface);
                holder.nameEn = convertView.findViewById(R.id.tven);
                holder.nameCn = convertView.findViewById(R.id.tvcn);
                TextView tvFreeName = convertView.findViewById(R.id.tvFree);
                convertView.setTag(holder);
            } else {
                holder = (UnitAdapter.ViewHolder) convertView.getTag();
            }

            SmallUnitData unit = units.get(position);

            String url = listeningUnit.this.unitImageDir + unit.photo;
            // The tag records which path this ImageView should show, so a background load that
            // finishes after the row was recycled can be ignored.
            holder.icon.setTag(url);
            File file = new File(url);
            boolean inDir = isInDir(listeningUnit.this.unitImageDir, unit.photo);
            // A cover is decoded directly only if its name stays inside the folder and it is an
            // existing, non-empty file. Otherwise an in-folder name is fetched from photourl into
            // that path, and a name that escapes the folder gets no image.
            if (inDir && file.exists() && file.isFile() && file.length() > 0) {
                Bitmap bitmap = BitmapFactory.decodeFile(url);
                listeningUnit.setUnitImage(listeningUnit.this, bitmap, unit.userType, holder.icon, holder.layout);
            } else if (inDir) {
                UnitAdapter.ViewHolder current = holder;
                BitmapLoader bitmapLoader = new BitmapLoader(new BitmapLoader.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // Applies the bitmap only if the row still expects this path.
                        if (url.equals(current.icon.getTag())) {
                            listeningUnit.setUnitImage(listeningUnit.this, bitmap, unit.userType, current.icon, current.layout);
                        }
                    }
                }, true);
                bitmapLoader.executeOnExecutor(HttpRequestTask.cachedPool, unit.photourl, url);
            }
            holder.nameEn.setText(unit.unitname);
            holder.nameCn.setText(unit.namecn);
            return convertView;
        }

        public class ViewHolder {
            public LinearLayout layout;
            public ImageView icon;
            public TextView nameEn; // 单元名字
            public TextView nameCn; // 课程名字
        }
    }

    public class UnitClickListener implements android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 得到用户单击位置上的单元列表项数据
            SmallUnitData smallUnitData = (SmallUnitData) parent.getItemAtPosition(position);
            if (smallUnitData == null) {
                return;
            }
            // A userType of zero or less counts as locked and leads to the purchase dialog instead
            // of the unit.
            if (smallUnitData.userType <= 0) {
                PurchaseDialog dialogPurchase = new PurchaseDialog(activity);
                dialogPurchase.show();
                return;
            }
            activity.dismissOverlays();
            DataSave.listening_unit_id = smallUnitData._id;
            DataSave.listening_unit_name = smallUnitData.unitname;
            activity.navController.navigate(R.id.id_listeningstart);
        }
    }

    /**
     * Accepts a name only if folder+name, canonically resolved, lies below the folder; an
     * IOException yields false.
     */
    private static boolean isInDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir + name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static void setUnitImage(listeningUnit thiz, Bitmap bitmap, int userType, ImageView iv, LinearLayout layout) {
        // A background load can complete after the fragment is detached, when getResources would
        // fail, so such results are dropped.
        if (!thiz.isAdded()) {
            return;
        }
        Resources resources = thiz.getResources();
        // The lock icon is scaled to the pixel size of a 60dp dimension.
        int size = resources.getDimensionPixelSize(R.dimen.App_size_dp60);
        if (userType <= 0) {
            Bitmap imglock = AudioConverter.loadScaledBitmap(thiz.activity, R.drawable.ic_locked, size, size, false);
            Bitmap baseface = AudioConverter.loadScaledBitmap(thiz.activity, R.drawable.ic_square, size, size, false);
            bitmap = AudioConverter.overlayBitmap(bitmap, imglock, 90, 0.5f);
        }
        iv.setImageBitmap(bitmap);
        // The free label is hidden for every unit, locked or not.
        TextView freeView = layout.findViewById(R.id.tvFree);
        if (freeView != null) {
            freeView.setVisibility(View.GONE);
        }
    }
}
