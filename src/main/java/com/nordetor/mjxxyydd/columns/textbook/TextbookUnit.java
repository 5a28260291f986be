/*
 * Shows the textbook units of the current book in a grid and keeps the fetched list on
 * MainApp.bookInfo, so later visits skip the request. onViewCreated shows the cached list, or
 * opens a waiting popup and asks for the units; onDataReceived parses the reply with Gson, stores
 * it, renders it and closes the popup. showUnits drops units that are not texts, gives each kept
 * unit an access level and publishes the filtered list as m_Studyingunitlist. TextbookAdapter
 * draws covers from disk or the network through setUnitState, and TextbookClickListener either
 * offers a purchase or records the chosen unit and navigates.
 */
package com.nordetor.mjxxyydd.columns.textbook;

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
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Grid of the current book's textbook units. The full unit list is cached on MainApp.bookInfo.
 * A waiting popup shows while it is fetched.
 */
@SuppressWarnings("unused")
public class TextbookUnit extends HostFragment {

    public GridView unitGrid;
    /**
     * Cover folder for the current book; it ends in a slash so photo file names can be appended
     * directly.
     */
    public String unitDir;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentPath = "TextbookUnit";
        return inflater.inflate(R.layout.fragment_wordunit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.bookInfo.m_BookName,"课文详解");
        unitGrid = rootView.findViewById(R.id.gvUnitlist);
        unitDir = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/unit/");

        File dir = new File(unitDir);
        // When the folder cannot be created, neither the cached list nor a fetch is shown, and no
        // popup opens.
        if (!dir.exists() && !dir.mkdirs())
            return;

        // The list sits on the static MainApp.bookInfo, so a non-empty list from any earlier visit
        // is shown immediately.
        if (MainApp.bookInfo.m_unitlist != null && MainApp.bookInfo.m_unitlist.size() > 0)
            showUnits();
        else {
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            // The focusable popup stays centred over the decor view until the reply arrives or the
            // view is destroyed.
            popup.setFocusable(true);
            final View vw = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            popup.setContentView(vw);
            popup.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            HttpRequestTask ms = new HttpRequestTask(activity);
            // The code 100 sent here is the one onDataReceived waits for.
            ms.loadAllUnits(String.valueOf(100));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here stops the popup from outliving the view when the user leaves before the
        // reply arrives.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public void onDataReceived(int what, String receivedSmg, JSONArray listData, String fileName, byte[] fileData) {
        if (what == 100) {
            // A null list leaves the cache empty, so the next visit fetches again, but the popup
            // is still closed below.
            if (listData != null) {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // UnitInfo objects rather than maps.
                Type type = new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
                }.getType();
                MainApp.bookInfo.m_unitlist = gson.fromJson(listData.toString(), type);
                showUnits();
            }
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }

    }

    public final void showUnits() {
        // Relies on m_unitlist being set; both callers only reach here after checking it or
        // filling it.
        if (MainApp.bookInfo.m_unitlist.size() > 0) {
            ArrayList<BookInfo.UnitInfo> units = new ArrayList<>();
            for (int i = 0; i < MainApp.bookInfo.m_unitlist.size(); i++) {
                BookInfo.UnitInfo unit = MainApp.bookInfo.m_unitlist.get(i);
                // _index keeps the unit's place in the full list, while the grid position used on
                // click indexes the filtered list.
                unit._index = i;
                // Units whose is_text is zero or less are left out of the grid entirely.
                if (unit.is_text > 0) {
                    // Example: unit name "Unit 1" with title "Hello" gives "Unit 1 Hello"; if both
                    // are "Unit 1", the full name stays "Unit 1".
                    unit.fullName = unit.unittitle.equals(unit.unitname) ? unit.unitname : unit.unitname + " " + unit.unittitle;
                    // Access level is 102 when ads are disabled, 101 when the book is activated,
                    // and otherwise 2 - is_text, so is_text 1 gives 1 (open) and is_text 2 gives 0
                    // (locked).
                    if (MainApp.adsDisabled) {
                        unit.userType = 102;
                    } else {
                        if (MainApp.bookInfo.m_actived)
                            unit.userType = 101;
                        else
                            unit.userType = 2 - unit.is_text;
                    }

                    units.add(unit);
                }
            }
            // The filtered list is published as the adapter's data, so the position stored as
            // m_StudyingUnitIndex on click indexes into it and not into m_unitlist.
            MainApp.bookInfo.m_Studyingunitlist = units;
            TextbookAdapter adapter = new TextbookAdapter(getActivity(), units);
            unitGrid.setAdapter(adapter);
            unitGrid.setOnItemClickListener(new TextbookClickListener());
        }
        else
            Toast.makeText(getActivity(), "没有单元信息。", Toast.LENGTH_LONG).show();

    }

    public class TextbookClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BookInfo.UnitInfo unit = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if (unit == null)
                return;
            // Locked units open the purchase dialog and leave m_CurrentUnit unchanged.
            if (unit.userType <= 0) {
                new PurchaseDialog(activity).show();
            } else {
                activity.dismissOverlays();
                MainApp.bookInfo.m_CurrentUnit = unit;
                MainApp.bookInfo.m_StudyingUnitIndex = position;
                activity.navController.navigate(R.id.id_textbookmain);
            }
        }
    }

    public class TextbookAdapter extends BaseAdapter {

        public ArrayList<BookInfo.UnitInfo> units;
        public LayoutInflater inflater;

        /**
         * photoPath records which cover the row currently expects, so a download that finishes
         * after the row was recycled can be ignored.
         */
        public class TextbookViewHolder {
            public FrameLayout layout;
            public ImageView cover;
            public ImageView lockIcon;
            public TextView tvTitle;
            public TextView tvEnglish;
            public TextView tvChinese;
            public TextView tvFreeBadge;
            public String photoPath;
        }

        public TextbookAdapter(Context context, ArrayList<BookInfo.UnitInfo> obj) {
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            final TextbookViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_textbookunit, parent, false);
                holder = new TextbookViewHolder();
                holder.layout = convertView.findViewById(R.id.flBase);
                holder.cover = convertView.findViewById(R.id.ivUnitface);
                holder.lockIcon = convertView.findViewById(R.id.ivLock);
                holder.tvTitle = convertView.findViewById(R.id.tvTitle);
                holder.tvEnglish = convertView.findViewById(R.id.tven);
                holder.tvChinese = convertView.findViewById(R.id.tvcn);
                holder.tvFreeBadge = convertView.findViewById(R.id.tvFree);
                convertView.setTag(holder);
            } else
                holder = (TextbookViewHolder) convertView.getTag();

            final BookInfo.UnitInfo unitInfo = units.get(position);
            final String filePath = unitDir + unitInfo.photo;
            holder.photoPath = filePath;

            File file = new File(filePath);
            // An empty file counts as absent, so the cover is downloaded again.
            boolean hasFile = file.exists() && file.isFile() && file.length() > 0;
            if (hasFile) {
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                setUnitState(TextbookUnit.this, holder.layout, bitmap, unitInfo.userType, holder.cover, holder.lockIcon, holder.tvFreeBadge);
            } else {
                BitmapLoader loader = new BitmapLoader(new BitmapLoader.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // If the row has been rebound to another unit, this bitmap is stale and is
                        // dropped.
                        if (!filePath.equals(holder.photoPath))
                            return;
                        setUnitState(TextbookUnit.this, holder.layout, bitmap, unitInfo.userType, holder.cover, holder.lockIcon, holder.tvFreeBadge);
                    }
                }, true);
                loader.executeOnExecutor(HttpRequestTask.cachedPool, unitInfo.photourl, filePath);
            }

            holder.tvTitle.setText(unitInfo.unitname);
            // An empty English title or an empty Chinese name falls back to the unit name, so
            // these lines show the unit name instead.
            if (unitInfo.unittitle.length() > 0)
                holder.tvEnglish.setText(unitInfo.unittitle);
            else
                holder.tvEnglish.setText(unitInfo.unitname);
            if (unitInfo.namecn.length() > 0)
                holder.tvChinese.setText(unitInfo.namecn);
            else
                holder.tvChinese.setText(unitInfo.unitname);
            return convertView;
        }
    }

    // Locked units are grayed out with a lock icon; units with level 1..99 show the free badge
    public static void setUnitState(TextbookUnit unit, FrameLayout layout, Bitmap bitmap, int userLevel, ImageView cover, ImageView icon, TextView tvFree) {
        Drawable foreground = null;

        // Zero or below means locked, the same threshold TextbookClickListener uses to offer a
        // purchase.
        if (userLevel <= 0) {
            icon.setVisibility(View.VISIBLE);
            foreground = layout.getResources().getDrawable(R.drawable.shape_transgray);
        } else
            icon.setVisibility(View.GONE);
        // The foreground is set every time, even to null, which clears any gray tint a recycled
        // row kept from a locked unit.
        layout.setForeground(foreground);
        // Null views are skipped, so layouts without a cover or a badge still work.
        if (cover != null) {
            cover.setImageBitmap(bitmap);
        }
        if (tvFree != null) {
            // Levels of 100 or more, such as 101 and 102 from showUnits, hide the badge as
            // INVISIBLE, so it still keeps its space in the layout.
            if (userLevel > 0 && userLevel < 100) {
                tvFree.setVisibility(View.VISIBLE);
            } else
                tvFree.setVisibility(View.INVISIBLE);
        }
    }
}
