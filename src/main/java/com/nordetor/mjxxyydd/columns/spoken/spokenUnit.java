/*
 * Lists the current book's spoken-practice units in a ListView, fetching them from a web service
 * on first display and keeping cover images on disk in a per-book folder. onViewCreated either
 * shows units already held in the units field or starts a request, and onDataReceived parses the
 * reply into SmallUnitData rows and calls showUnits. UnitAdapter binds each row, reading a cover
 * from disk or downloading it, and setUnitCover finishes the cover. UnitClickListener applies the
 * same userType test as setUnitCover to choose between a purchase dialog and navigation.
 */
package com.nordetor.mjxxyydd.columns.spoken;

import app.common.util.text.AppUtils;
import app.core.base.PurchaseDialog;
import app.base.core.tools.media.AudioConverter;
import app.media.BitmapLoader;
import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.content.Context;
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

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.DataSave;
import com.nordetor.mjxxyydd.userdata.SmallUnitData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class spokenUnit extends HostFragment {

    public ListView unitListView;
    /**
     * Only onDataReceived fills this list, and it lives on the fragment instance, so a non-empty
     * list survives view recreation and is shown again without a new request.
     */
    public ArrayList<SmallUnitData> units;
    /**
     * Ends in a slash so a unit's photo file name can be appended directly.
     */
    public String unitDir;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentPath = "SpokenUnit";
        return inflater.inflate(R.layout.fragment_spokenunit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(null, "口语指导");
        // Combines MainApp.filesPath, "/book", the book ID and "/unit/", so each book keeps its
        // covers in its own folder.
        unitDir = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/unit/");

        File dir = new File(unitDir);
        // If the folder is missing and cannot be created, the method stops before finding the list
        // view or requesting data, and the screen stays empty.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        unitListView = rootView.findViewById(R.id.lvUnitlist);
        // A list kept from an earlier view is reused; a null or empty one triggers a fresh fetch.
        if (units != null && units.size() > 0)
            showUnits();
        else {
            HttpRequestTask ms = new HttpRequestTask(activity);
            // funcid 140 is the same code onDataReceived checks for, so only that reply is turned
            // into units.
            HashMap<String, String> sms = AppUtils.mapOf("funcid", String.valueOf(140), "marketid", "A");
            AppUtils.putAndAttach(MainApp.bookInfo.m_BookID, sms, "bookid", ms, sms);
            ms.mode = 1;
            ms.url = "https://service.example/v2/bookdata/spokenunit";
            ms.executeOnExecutor(HttpRequestTask.cachedPool);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDataReceived(int what, String receivedSmg, JSONArray listData, String fileName, byte[] fileData) {
        // Replies with any other code are ignored, and a null listData leaves units untouched with
        // no message shown.
        if (what == 140) {
            if (listData != null) {
                units = new ArrayList<>();
                // Each row is a positional array of ID, unit name, English name, Chinese name,
                // access level, photo file name and photo URL; missing entries fall back to 0 or
                // the empty string.
                for (int i = 0; i < listData.length(); i++) {
                    JSONArray data = listData.optJSONArray(i);
                    int unitid = data.optInt(0, 0);
                    String unitname = data.optString(1, "");
                    String nameen = data.optString(2, "");
                    String namecn = data.optString(3, "");
                    int userType = data.optInt(4, 0);
                    String photo = data.optString(5, "");
                    String photourl = data.optString(6, "");

                    SmallUnitData unit = new SmallUnitData();
                    unit.photo = photo;
                    unit.photourl = photourl;
                    unit.userType = userType;
                    unit.unitname = unitname;
                    unit.nameen = nameen;
                    unit.namecn = namecn;
                    unit._id = unitid;
                    units.add(unit);
                }
                showUnits();
            }
        }
    }

    /**
     * Builds a new adapter and click listener on every call, so calling it again after a refresh
     * replaces the old rows rather than appending to them.
     */
    public final void showUnits() {
        if (units != null && units.size() > 0) {
            UnitAdapter adapter = new UnitAdapter(getActivity(), units);
            unitListView.setAdapter(adapter);
            unitListView.setOnItemClickListener(new UnitClickListener());
            adapter.notifyDataSetChanged();
        } else
            Toast.makeText(getActivity(), "没有单元信息。", Toast.LENGTH_LONG).show();

    }

    /**
     * Adapter over a list of SmallUnitData that recycles row views through a ViewHolder stored as
     * each row's tag.
     */
    public class UnitAdapter extends BaseAdapter {

        public ArrayList<SmallUnitData> units;
        public LayoutInflater inflater;

        public class ViewHolder {
            public LinearLayout layout;
            public ImageView cover;
            public TextView tvEnglish;
            public TextView tvChinese;
        }

        public UnitAdapter(Context context, ArrayList<SmallUnitData> obj) {
            units = obj;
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
            final ViewHolder holder;
            // Views are inflated and looked up only when the list has no recycled row to hand
            // over; otherwise the holder saved in the tag is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dianduunit, parent, false);
                holder = new ViewHolder();
                holder.layout = convertView.findViewById(R.id.llBase);
                holder.cover = convertView.findViewById(R.id.ivUnitface);
                holder.tvEnglish = convertView.findViewById(R.id.tven);
                holder.tvChinese = convertView.findViewById(R.id.tvcn);
                TextView tvFree = convertView.findViewById(R.id.tvFree);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            final SmallUnitData unitData = units.get(position);
            final String filePath = unitDir + unitData.photo;
            // Tagging the cover with its expected file path lets a late download detect that the
            // row was recycled for another unit.
            holder.cover.setTag(filePath);

            File file = new File(filePath);
            // A zero-length file counts as missing, so the cover is downloaded again.
            if (file.exists() && file.isFile() && file.length() > 0) {
                Bitmap bmp = BitmapFactory.decodeFile(filePath);
                setUnitCover(spokenUnit.this, bmp, unitData.userType, holder.cover, holder.layout);
            } else {
                BitmapLoader loader = new BitmapLoader(new BitmapLoader.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // If the row now shows a different unit, this bitmap belongs to the old
                        // one and is dropped.
                        if (!filePath.equals(holder.cover.getTag()))
                            return;
                        setUnitCover(spokenUnit.this, bitmap, unitData.userType, holder.cover, holder.layout);
                    }
                }, true);
                // Passes the remote URL together with the local path that the disk check above
                // looked at.
                loader.executeOnExecutor(HttpRequestTask.cachedPool, unitData.photourl, filePath);
            }
            holder.tvEnglish.setText(unitData.unitname);
            holder.tvChinese.setText(unitData.namecn);
            return convertView;
        }
    }

    // Locked units get a lock icon drawn over their cover
    public static void setUnitCover(spokenUnit unit, Bitmap bitmap, int userLevel, ImageView cover, LinearLayout layout) {
        // The overlay size comes from a dp dimension resource, so it is converted to pixels for
        // the current screen density.
        int size = cover.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        // Zero or negative levels mean locked, which matches the test in UnitClickListener.
        if (userLevel <= 0) {
            Bitmap locker = AudioConverter.loadScaledBitmap(unit.activity, R.drawable.ic_locked, size, size, false);
            AudioConverter.loadScaledBitmap(unit.activity, R.drawable.ic_square, size, size, false);
            bitmap = AudioConverter.overlayBitmap(bitmap, locker, 90, (float) 0.5);
        }
        cover.setImageBitmap(bitmap);

        // The free badge is hidden for every unit in this list, whatever its level.
        TextView tvFree = layout.findViewById(R.id.tvFree);
        if (tvFree != null)
            tvFree.setVisibility(View.GONE);
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SmallUnitData unit = (SmallUnitData) parent.getItemAtPosition(position);
            if (unit == null)
                return;
            // Example: a row parsed with userType 0 opens the purchase dialog, while userType 1
            // navigates.
            if (unit.userType <= 0) {
                new PurchaseDialog(activity).show();
            } else {
                activity.dismissOverlays();
                // The chosen unit ID is written to the static DataSave field before navigating,
                // and navigate is called without arguments.
                DataSave.spoken_unit_id = unit._id;
                activity.navController.navigate(R.id.id_spokenlist);
            }
        }
    }
}
