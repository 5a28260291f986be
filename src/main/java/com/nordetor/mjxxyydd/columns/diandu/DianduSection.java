/*
 * Shows the sections of the current unit in a grid and opens the chosen one for reading.
 * onViewCreated either sends a request for the unit's section list, whose reply is handled in
 * onDataReceived under status 112, or uses the list already cached on the unit. Both paths end in
 * showSections, which binds a SectionAdapter and a click listener. The adapter reads each section
 * photo from the book's section folder, or downloads it into that folder when it is missing. A
 * click stores the chosen section on the shared unit object and then navigates.
 */
package com.nordetor.mjxxyydd.columns.diandu;

import app.common.util.text.AppUtils;
import app.media.BitmapLoader;
import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.nordetor.mjxxyydd.userdata.SectionData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class DianduSection extends HostFragment {
    public GridView lvSectionlist;
    /**
     * Read once, when the fragment is constructed. DianduUnit sets m_CurrentUnit before navigating
     * here, so this instance keeps the unit that was current on arrival.
     */
    public final BookInfo.UnitInfo unit = MainApp.bookInfo.m_CurrentUnit;

    @Override
    public void onDestroyView() {
        // The waiting popup is dismissed here so it does not stay on screen if the view is torn
        // down before the reply arrives.
        super.onDestroyView();
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.currentPath="DianduSection";
        return inflater.inflate(R.layout.fragment_diandusection, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("课文点读",unit.unitname);

        lvSectionlist = rootView.findViewById(R.id.gvSectionlist);
        // The path ends with a separator because section photo names are appended to it directly,
        // for example bookDir + "a.jpg". The adapter's isInsideDir check depends on this form.
        bookDir = MainApp.filesPath + "/book" + MainApp.bookInfo.m_BookID + "/section/";
        File destDir = new File(bookDir);
        if (!destDir.exists()) {
            // If the folder cannot be created, the method returns before fetching or binding, and
            // the grid stays empty.
            if(!destDir.mkdirs()) {
                return;
            }
        }

        // Only a null list triggers a fetch. A cached empty list goes to showSections, which shows
        // the toast instead of asking the server again.
        if (unit.m_sectionlist == null) {
            popup = new PopupWindow();
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            View popView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            popup.setContentView(popView);
            // The popup is centered on the activity's decor view and is focusable, so it holds
            // input until onDataReceived or onDestroyView dismisses it.
            popup.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            HttpRequestTask dlTask = new HttpRequestTask(activity);
            HashMap<String,String> payload = AppUtils.mapOf("funcid",String.valueOf(112));
            AppUtils.putAndAttach(MainApp.bookInfo.m_CurrentUnit._id,payload,"unitid",dlTask,payload);
            dlTask.mode = 1;
            dlTask.url = "https://app.example/v2/diandu2/getddsection";
            dlTask.executeOnExecutor(HttpRequestTask.cachedPool);
        }else{
            showSections();
        }
    }

    @Override
    public void onDataReceived(int status,String message,JSONArray data,String folder,byte[] compressed) {
        // Replies with any other status are ignored, and the popup is left as it is.
        if(status==112){

            // On null data the list stays null, so a later visit to this screen fetches again. The
            // popup is still dismissed below.
            if(data!=null) {
                // 使用 Gson 将 JSONArray 转换为 List<SectionData>
                unit.m_sectionlist = new Gson().fromJson(
                        data.toString(),  // 将 JSONArray 转换为 String
                        new TypeToken<ArrayList<SectionData>>() {}.getType()
                );

                showSections();
            }

            if(popup!=null) {
                popup.dismiss();
                popup = null;
            }
        }
    }

    public final void showSections() {
        // The list must be non-null here. Both callers guarantee this: onViewCreated checks for
        // null, and onDataReceived assigns the list first.
        if (unit.m_sectionlist.size() > 0) {
            SectionAdapter adapter = new SectionAdapter(getActivity(), unit.m_sectionlist);
            lvSectionlist.setAdapter(adapter);
            lvSectionlist.setOnItemClickListener(new SectionItemClickListener());
        } else {
            Toast.makeText(getActivity(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    public class SectionItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItemAtPosition returns the SectionAdapter's getItem value, which is the
            // SectionData at that grid position.
            SectionData sectionData = (SectionData) parent.getItemAtPosition(position);
            if (sectionData == null) {
                return;
            }

            activity.dismissOverlays();
            // The selection is stored before navigating so the destination screen can read it from
            // the shared unit.
            unit.m_cursection = sectionData;
            activity.navController.navigate(R.id.id_diandumain);
        }
    }

    public String bookDir;

    /**
     * Both paths are resolved canonically, so ".." segments in the name are collapsed before
     * comparing. A separator is appended to the base so that only entries strictly below it pass.
     * For example, "../unit/a.jpg" under ".../section/" resolves to ".../unit/a.jpg" and returns
     * false. An IOException also yields false.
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

    public class SectionAdapter extends BaseAdapter {
        public ArrayList<SectionData> sections;
        public LayoutInflater inflater;

        public SectionAdapter(Context context, ArrayList<SectionData> list) {
            sections = list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return sections.size();
        }

        @Override
        public Object getItem(int position) {
            return sections.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SectionViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_diandusection, parent, false);
                holder = new SectionViewHolder();
                holder.titleView = convertView.findViewById(R.id.tvTitle);
                holder.subtitleView = convertView.findViewById(R.id.tvCn);
                holder.photoView = convertView.findViewById(R.id.ivPhotoface);

                convertView.setTag(holder);
            } else {
                holder = (SectionViewHolder) convertView.getTag();
            }

            SectionData sectiondata = sections.get(position);
            // This stays true unless the photo name and URL are both present and the name stays
            // inside bookDir. In that case the placeholder is shown below.
            boolean errorHappened = true;
            // Clearing the tag makes any pending download that was started for this recycled view
            // fail its equality check.
            holder.photoView.setTag(null);
            if(!TextUtils.isEmpty(sectiondata.photo) && !TextUtils.isEmpty(sectiondata.photourl)
                    && isInsideDir(bookDir, sectiondata.photo)) {
                errorHappened = false;
                String diskFileName = bookDir + sectiondata.photo;
                File diskFile = new File(diskFileName);
                // A zero-length file counts as missing and is downloaded again.
                if (diskFile.exists() && diskFile.isFile() && diskFile.length() > 0) {
                    Bitmap bitmap = BitmapFactory.decodeFile(diskFileName);
                    holder.photoView.setImageBitmap(bitmap);
                } else {
                    // 磁盘文件不存在或出错，从网络下载
                    SectionViewHolder finalholder = holder;
                    holder.photoView.setImageResource(R.drawable.ic_launcher_playstore);
                    // The destination path is the tag. The callback draws only if the view still
                    // carries this path, because the row may have been reused for another section
                    // meanwhile.
                    holder.photoView.setTag(diskFileName);
                    BitmapLoader imgloader = new BitmapLoader(bitmap -> {
                        if (diskFileName.equals(finalholder.photoView.getTag())) {
                            finalholder.photoView.setImageBitmap(bitmap);
                        }
                    }, true);
                    // The photo URL and the disk path are passed to the loader, so the next bind
                    // of this row finds the file on disk.
                    imgloader.executeOnExecutor(HttpRequestTask.cachedPool, sectiondata.photourl, diskFileName);
                }
            }

            if(errorHappened){
                holder.photoView.setImageResource(R.drawable.ic_launcher_playstore);
            }

            holder.titleView.setText(sectiondata.sectionname);

            // 添加课文页面区间
            String pagestr = "";
            // A range is shown only when both pages are positive. A reversed range is written
            // smaller page first: start 12 and end 10 give 10 then 12. Equal pages, such as 5 and
            // 5, give a single page.
            if (sectiondata.page_start > 0 && sectiondata.page_end > 0) {
                if (sectiondata.page_start == sectiondata.page_end) {
                    pagestr = AppUtils.appendToString(AppUtils.newBuilder("（第"), sectiondata.page_start, "页）");
                } else if (sectiondata.page_start < sectiondata.page_end) {
                    pagestr = AppUtils.appendToString(AppUtils.newBuilder("（第").append(sectiondata.page_start).append("-"), sectiondata.page_end, "页）");
                } else {
                    pagestr = AppUtils.appendToString(AppUtils.newBuilder("（第").append(sectiondata.page_end).append("-"), sectiondata.page_start, "页）");
                }
            }

            // The subtitle is the Chinese name followed by the page range. When no range applies,
            // pagestr is empty.
            String cnstr = AppUtils.appendToString(new StringBuilder(), sectiondata.sectioncn, pagestr);
            holder.subtitleView.setText(cnstr);

            return convertView;
        }

        /**
         * The holder caches the three views looked up once per inflated row, so recycled rows skip
         * findViewById.
         */
        public class SectionViewHolder {
            public TextView titleView;
            public TextView subtitleView;
            public ImageView photoView;
        }
    }
}
