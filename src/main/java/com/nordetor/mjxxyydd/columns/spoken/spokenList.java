/*
 * Shows the spoken lessons of the current unit as a list. onViewCreated builds the book's spoken
 * folder, then either requests the lesson list from the server or, when wordVideos already holds
 * items, goes straight to populateList. onDataReceived turns the reply into QuanoViaData rows and
 * also ends in populateList. SpokenUnitAdapter draws each row from the local thumbnail or
 * downloads it first, and applyLockState marks the row as free, locked or unlocked from
 * needbuystate. UnitClickListener opens a purchase dialog for locked rows; otherwise it stores the
 * index and list in DataSave and navigates to id_spokenmain, which reads them.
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
import com.nordetor.mjxxyydd.userdata.QuanoViaData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * 口语课程列表页：从服务器获取当前单元的口语课程，显示缩略图、免费/锁定状态及中英文名称，
 * 点击已解锁的课程进入 id_spokenmain。
 */
public class spokenList extends HostFragment {
    public ListView listView;
    /**
     * Lesson rows in server order; the position of a row here is the index handed to the detail
     * page.
     */
    public ArrayList<QuanoViaData> wordVideos;
    /**
     * Folder for thumbnails, ending in /spoken/ so that file names are appended with no extra
     * separator; set in onViewCreated before any row is drawn.
     */
    public String spokenDir;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        currentPath = "SpokenList";
        return inflater.inflate(R.layout.fragment_spokenunit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(null, "");
        spokenDir = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/spoken/");
        File dir = new File(spokenDir);
        // If the folder can't be created, the view stays empty: no request is sent and no adapter
        // is set.
        if(!dir.exists()) {
            if(!dir.mkdirs()) {
                return;
            }
        }
        listView = rootView.findViewById(R.id.lvUnitlist);
        // Only a missing or empty list triggers a fetch; a list already filled is shown again as
        // it is.
        if(wordVideos == null || wordVideos.size() <= 0) {
            HttpRequestTask httpRequest = new HttpRequestTask(activity);
            // The request carries funcid 141, which onDataReceived checks as the reply code before
            // reading the list.
            String funcId = String.valueOf(141);
            String unitId = String.valueOf(DataSave.spoken_unit_id);
            HashMap<String, String> params;
            params = AppUtils.mapOf("funcid", funcId, "marketid", "");
            params.put("unitid", unitId);
            httpRequest.addCommonParams(params);
            httpRequest.mode = 1;
            httpRequest.url = "https://books.example/v2/bookdata/spokenlist";
            // The reply arrives later in onDataReceived; listView is looked up before this so that
            // populateList can use it.
            httpRequest.executeOnExecutor(HttpRequestTask.cachedPool);
        }else {
            populateList();
        }
    }

    @Override
    public void onDataReceived(int code, String message, JSONArray list,String path, byte[] bytes) {
        int cssFuncId = 141;
        // Replies whose code is not 141 are ignored, as is a 141 reply with no list; both leave
        // wordVideos unchanged.
        if(code == cssFuncId) {
            if(list != null) {
                // Each accepted reply replaces any earlier list with a fresh one.
                wordVideos = new ArrayList<>();
                final int count = list.length();
                for (int i = 0; i < count; ++i) {
                    // Each row is an array read by position: id, English name, Chinese name, photo
                    // name, photo URL, video name, video URL and purchase state; a missing entry
                    // falls back to 0 or an empty string.
                    JSONArray src = list.optJSONArray(i);
                    QuanoViaData dest = new QuanoViaData();
                    dest.wordid = src.optInt(0, 0);
                    dest.worden = src.optString(1, "");
                    dest.wordcn = src.optString(2, "");
                    dest.photo = src.optString(3, "");
                    dest.photourl = src.optString(4, "");
                    dest.video = src.optString(5, "");
                    dest.videourl = src.optString(6, "");
                    dest.needbuystate = src.optInt(7,0);
                    // 已激活的书，购买状态加 100 表示已解锁
                    if(MainApp.bookInfo.m_actived)
                        dest.needbuystate = dest.needbuystate + 100;
                    // By here a state of 3 on an activated book has become 103 and counts as
                    // unlocked; a free 0 has become 100, so its free label is hidden too.
                    wordVideos.add(dest);
                }
                populateList();
            }
        }
    }
    /**
     * Needs listView to be set; a null or empty list shows a toast and leaves the list view
     * without an adapter.
     */
    public final void populateList() {
        if(wordVideos == null || wordVideos.size() <= 0) {
            Toast.makeText(getActivity(), "没有口语课程信息。", Toast.LENGTH_LONG).show();
            return;   
        }
        BaseAdapter adapter = new SpokenUnitAdapter(getActivity(), wordVideos);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new UnitClickListener());
        adapter.notifyDataSetChanged();
    }

    public class  SpokenUnitAdapter extends BaseAdapter {
        public ArrayList<QuanoViaData> words;
        public LayoutInflater inflater;
        public SpokenUnitAdapter(Context context, ArrayList<QuanoViaData> forlist) {
            // The adapter holds the same list object as wordVideos, not a copy.
            words = forlist;
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return words.size();
        }
        @Override
        public Object getItem(int position) {
            return words.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View v= convertView;
            if ( v == null) {
                v = inflater.inflate(R.layout.item_dianduunit, parent, false);
                holder = new ViewHolder();
                holder.base = v.findViewById(R.id.llBase);
                holder.face = v.findViewById(R.id.ivUnitface);
                holder.enText = v.findViewById(R.id.tven);
                holder.cnText = v.findViewById(R.id.tvcn);
                TextView tvFree = v.findViewById(R.id.tvFree);
                v.setTag(holder);
            }else {
                holder = (ViewHolder) v.getTag();
            }
            QuanoViaData word = words.get(position);
            String face = spokenDir + word.photo;
            holder.face.setTag(face);
            File fileface = new File(face);
            // A photo name that resolves outside spokenDir, such as one containing ../, clears the
            // image and downloads nothing. So does an empty name, because the path then resolves
            // to spokenDir itself.
            if(!isInsideDir(spokenDir, face)) {
                holder.face.setImageDrawable(null);
            }else if(fileface.exists() && fileface.isFile() && fileface.length() > 0) {
                Bitmap bitmap = BitmapFactory.decodeFile(face);
                applyLockState(spokenList.this, bitmap, word.needbuystate, holder.face, holder.base);
            }else {
                // 本地没有缩略图时先下载到 face 路径再显示
                ViewHolder cacheHolder = holder;
                BitmapLoader task = new BitmapLoader(new BitmapLoader.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // Rows are recycled while scrolling. If row 0's view has been reused for
                        // row 8 before the download ends, its tag now holds row 8's path, so row
                        // 0's bitmap is dropped.
                        if (!face.equals(cacheHolder.face.getTag()))
                            return;
                        applyLockState(spokenList.this, bitmap, word.needbuystate, cacheHolder.face, cacheHolder.base);
                    }
                }, true);
                task.executeOnExecutor(HttpRequestTask.cachedPool, word.photourl, face);
            }
            holder.enText.setText(word.worden);
            holder.cnText.setText(word.wordcn);
            return v;
        }
        public class ViewHolder{
            public LinearLayout base;
            public ImageView face;
            public TextView enText;
            public TextView cnText;
        }
    }

    /**
     * Compares canonical paths, so .. and symbolic links are resolved first; the target must lie
     * strictly below baseDir. Example: base /a/spoken with path /a/spoken/../x.jpg resolves to
     * /a/x.jpg, which lacks the prefix /a/spoken/, so the result is false. An IOException also
     * gives false.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // needBuyState: 0 为免费，1~99 为未购买（叠加锁图标），>=100 为已解锁
    public static void applyLockState(spokenList host, Bitmap baseBitmap, int needBuyState, ImageView targetImageView, LinearLayout baseLayout) {
        TextView tvFree = baseLayout.findViewById(R.id.tvFree);
        // Negative states also land in the locked branch, since only 0 counts as free below 100.
        // For a locked row, a lock icon App_size_dp60 pixels square is overlaid on the thumbnail,
        // and the result replaces baseBitmap. The free label is visible only for state 0.
        if (needBuyState < 100) {
            if(needBuyState == 0) {
                tvFree.setVisibility(View.VISIBLE);
            }else {
                int dp60 = targetImageView.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
                Bitmap lock = AudioConverter.loadScaledBitmap(host.activity, R.drawable.ic_locked, dp60, dp60, false);
                Bitmap square = AudioConverter.loadScaledBitmap(host.activity, R.drawable.ic_square, dp60, dp60, false);
                Bitmap finalBm = AudioConverter.overlayBitmap(baseBitmap, lock, 90, 0.5f);
                tvFree.setVisibility(View.GONE);
                baseBitmap = finalBm;
            }
        }else {
            tvFree.setVisibility(View.GONE);
        }
        targetImageView.setImageBitmap(baseBitmap);
    }

    /**
     * Applies the same rule as applyLockState: states 1 to 99, and negative states, open the
     * purchase dialog; 0 and 100 or more open the lesson.
     */
    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos_dian, long id) {
            QuanoViaData listdata = (QuanoViaData) parent
                    .getItemAtPosition(pos_dian);
            if (listdata == null) {
                return;
            }else if(listdata.needbuystate<100&&listdata.needbuystate!=0){
                PurchaseDialog purchaseDialog=new PurchaseDialog(activity);
                purchaseDialog.show();
            }else {
                activity.dismissOverlays();
                // Both values must be set before navigating, because spokenMain reads the list
                // when it is constructed and the index in onViewCreated.
                DataSave.spoken_spokenindex = pos_dian;
                DataSave.spoken_spokenlist = wordVideos;
                activity.navController.navigate(R.id.id_spokenmain);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
