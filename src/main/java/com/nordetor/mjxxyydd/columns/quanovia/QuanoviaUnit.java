/*
 * Lists the current book's units that have word videos, shows each one with a cover and a lock or
 * free marker, and opens the word-video list for an unlocked unit. onViewCreated uses
 * MainApp.bookInfo.m_unitlist when it is already filled. Otherwise it shows a waiting popup and
 * requests the units with funcid 100; onDataReceived then parses the reply into that list, calls
 * populateUnits and dismisses the popup. populateUnits filters and annotates the units and builds
 * UnitAdapter, whose covers are drawn by applyCover. UnitClickListener reads the annotated
 * userType to choose between a purchase dialog and navigation.
 */
package com.nordetor.mjxxyydd.columns.quanovia;

import app.common.util.text.AppUtils;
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
import java.util.ArrayList;

import org.json.JSONArray;

public class QuanoviaUnit extends HostFragment {

    public ListView unitListView;
    /**
     * Folder for cached unit covers, ending in "/unit/" so photo names can be appended directly.
     */
    public String unitDir;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentPath = "QuanoviaUnit";
        return inflater.inflate(R.layout.fragment_dianduunit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(MainApp.bookInfo.m_BookName, "");

        unitListView = rootView.findViewById(R.id.lvUnitlist);
        unitDir = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/unit/");
        File unitLibDir = new File(unitDir);
        // If the folder neither exists nor can be created, nothing is loaded or shown.
        if (!(unitLibDir.exists() || unitLibDir.mkdirs())) return;

        // A non-empty cached unit list skips both the popup and the network request.
        if (null != MainApp.bookInfo.m_unitlist && MainApp.bookInfo.m_unitlist.size() > 0) {
            populateUnits();
        } else {
            popup = new PopupWindow();
            // -2 is WRAP_CONTENT, so the popup takes the size of the waiting layout.
            popup.setHeight(-2);
            popup.setWidth(-2);
            popup.setFocusable(true);
            View popupView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            popup.setContentView(popupView);
            popup.showAtLocation(requireActivity().getWindow().getDecorView(),
                    Gravity.CENTER, 0, 0);

            HttpRequestTask taskLoadUnits = new HttpRequestTask(activity);
            // onDataReceived matches this same "100" code.
            taskLoadUnits.loadAllUnits(String.valueOf(100));
        }
    }

    @Override
    public void onDataReceived(int funcid, String data, JSONArray jsonArray, String sha1, byte[] encrypted) {

        if (100 == funcid) {
            if (jsonArray != null) {
                // Gson maps the array to UnitInfo objects by field name and replaces any unit list
                // already stored for the book.
                MainApp.bookInfo.m_unitlist = new Gson().fromJson(
                        jsonArray.toString(),
                        new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
                        }.getType());
                populateUnits();
            }

            //关闭菊花屏
            if (null != popup) {
                popup.dismiss();
                popup = null;
            }
        }
    }

    public final void populateUnits() {
        // Callers only reach this point with a non-null m_unitlist. The toast appears only when
        // that list is empty; if no unit passes the filter, an empty adapter is set instead.
        if (MainApp.bookInfo.m_unitlist.size() > 0) {
            ArrayList<BookInfo.UnitInfo> wordunits = new ArrayList<>();
            for (int i = 0; i < MainApp.bookInfo.m_unitlist.size(); ++i) {
                BookInfo.UnitInfo unitInfo = MainApp.bookInfo.m_unitlist.get(i);
                // _index keeps the unit's position in the full list, while adapter and click
                // positions count only the filtered units.
                unitInfo._index = i;
                if (unitInfo.is_word2 > 0) {
                    unitInfo.fullName = unitInfo.unitname;
                    // The title is appended only when it differs from the name. For example, "Unit
                    // 1" with title "Hello" gives "Unit 1 Hello", while a matching title gives
                    // just "Unit 1".
                    if (!unitInfo.unittitle.equals(unitInfo.unitname))
                        unitInfo.fullName += (" " + unitInfo.unittitle);
                    // 102 when ads are disabled, 101 when the book is activated, otherwise 2 -
                    // is_word2. So is_word2 of 1 gives 1 (free), and 2 gives 0 (locked).
                    unitInfo.userType = MainApp.adsDisabled ? 102 :
                            (MainApp.bookInfo.m_actived ? 101 : 2 - unitInfo.is_word2);
                    wordunits.add(unitInfo);
                }
            }
            // The filtered list replaces the book's studying list, and the adapter shows the same
            // list.
            MainApp.bookInfo.m_Studyingunitlist = wordunits;
            unitListView.setAdapter(new UnitAdapter(getActivity(),
                    wordunits));
            unitListView.setOnItemClickListener(new UnitClickListener());
        } else {
            Toast.makeText(getActivity(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroyView() {
        // Dismissing the popup here as well stops it from outliving the view when no reply has
        // arrived yet.
        super.onDestroyView();

        //关闭菊花屏
        if (null != popup) {
            popup.dismiss();
            popup = null;
        }
    }

    /**
     * Adapater
     */
    public class UnitAdapter extends BaseAdapter {

        public LayoutInflater inflater;
        public ArrayList<BookInfo.UnitInfo> unitList;

        public UnitAdapter(Context cxt, ArrayList<BookInfo.UnitInfo> bookInfos) {
            unitList = bookInfos;
            inflater = LayoutInflater.from(cxt);
        }

        @Override
        public int getCount() {
            return unitList.size();
        }

        @Override
        public Object getItem(int i) {
            return unitList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UnitViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dianduunit, parent, false);
                holder = new UnitViewHolder();
                holder.baseLayout = convertView.findViewById(R.id.llBase);
                holder.faceView = convertView.findViewById(R.id.ivUnitface);
                holder.enView = convertView.findViewById(R.id.tven);
                holder.cnView = convertView.findViewById(R.id.tvcn);
                TextView freeVip = convertView.findViewById(R.id.tvFree);
                convertView.setTag(holder);
            } else {
                holder = (UnitViewHolder) convertView.getTag();
            }

            final BookInfo.UnitInfo unitInfo = unitList.get(position);
            String photoPath = unitDir + unitInfo.photo;
            // The tag lets a late cover download check that the recycled row still shows this
            // unit.
            holder.faceView.setTag(unitInfo);
            File imgFile = new File(photoPath);
            // A non-empty cached cover is decoded at once; otherwise it is downloaded to photoPath
            // and applied only if the tag still matches.
            if (imgFile.exists() && imgFile.isFile() && imgFile.length() > 0) {
                Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
                QuanoviaUnit.applyCover(QuanoviaUnit.this, bitmap, unitInfo.userType, holder.faceView,
                        holder.baseLayout);
            } else {
                final UnitViewHolder finalHolder = holder;
                new BitmapLoader(new BitmapLoader.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        if (finalHolder.faceView.getTag() == unitInfo) {
                            QuanoviaUnit.applyCover(QuanoviaUnit.this, bitmap, unitInfo.userType, finalHolder.faceView,
                                    finalHolder.baseLayout);
                        }
                    }
                }, true).executeOnExecutor(HttpRequestTask.cachedPool, unitInfo.photourl, photoPath);
            }

            holder.enView.setText(unitInfo.fullName);
            holder.cnView.setText(unitInfo.namecn);

            return convertView;
        }

        public class UnitViewHolder {
            public LinearLayout baseLayout;
            public ImageView faceView;
            public TextView enView;
            public TextView cnView;
        }
    }

    /**
     * Draws a unit cover and its marker. A userType of 0 or below overlays a lock icon, 1 to 99
     * shows the tvFree view, and 100 or above (such as 101 and 102) hides it.
     */
    public static void applyCover(QuanoviaUnit unit, Bitmap unitFaceImge, int unitAuthority, ImageView unitFaceWidget, LinearLayout unitBaseLayout) {

        // Downloads can finish after the fragment is detached, when getResources would throw, so
        // nothing is drawn then.
        if (!unit.isAdded()) {
            return;
        }
        Resources resources = unit.getResources();
        // The lock icon is scaled to the App_size_dp60 dimension, in pixels, both wide and high.
        int html = resources.getDimensionPixelSize(R.dimen.App_size_dp60);
        if (unitAuthority <= 0) {
            Bitmap unit_lock = AudioConverter.loadScaledBitmap(unit.activity,
                    R.drawable.ic_locked,
                    html,
                    html,
                    false);

            Bitmap unit_bg = AudioConverter.loadScaledBitmap(unit.activity,
                    R.drawable.ic_square,
                    html,
                    html,
                    false);

            unitFaceImge = AudioConverter.overlayBitmap(unitFaceImge,
                    unit_lock,
                    90,
                    0.5f);

        }

        unitFaceWidget.setImageBitmap(unitFaceImge);

        // tvFree is looked up inside the row's base layout; a row without it gets no marker.
        TextView freeVipView = unitBaseLayout.findViewById(R.id.tvFree);

        if (null != freeVipView) {
            if (unitAuthority > 0 && unitAuthority < 100) {
                freeVipView.setVisibility(View.VISIBLE);
            } else {
                freeVipView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The item comes from UnitAdapter, so it is one of the filtered units.
            BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) adapterView.getItemAtPosition(i);
            if (unitInfo == null) return;

            // A locked unit opens the purchase dialog and leaves the current unit unchanged.
            if (unitInfo.userType <= 0)
                new PurchaseDialog(activity).show();
            else {
                activity.stopPlaying();
                // The word-video list reads m_CurrentUnit, so it is set before navigating;
                // m_StudyingUnitIndex gets the filtered position, not _index.
                MainApp.bookInfo.m_CurrentUnit = unitInfo;
                MainApp.bookInfo.m_StudyingUnitIndex = i;
                activity.navController.navigate(R.id.id_wordvideolist);
            }
        }
    }
}
