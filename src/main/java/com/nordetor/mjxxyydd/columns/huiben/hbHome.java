/*
 * Shows the current book's picture books as a grid of covers and opens the one the user taps.
 * onViewCreated makes a local image folder for the book and sends request 134; the rows that come
 * back reach onDataReceived, which turns them into HBBookData and attaches BookAdapter and
 * ItemClickListener to the grid. The adapter draws each cover from the local folder when the file
 * is there, or starts a BitmapLoader with the photo URL and local path. Every entry after the
 * first is locked until the book is activated. A tap stores the chosen book in DataSave and the
 * preferences, then navigates to the picture-book page.
 */
package com.nordetor.mjxxyydd.columns.huiben;

import app.common.util.text.AppUtils;
import app.core.base.PurchaseDialog;
import app.media.BitmapLoader;
import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.DataSave;
import com.nordetor.mjxxyydd.userdata.HBBookData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

//绘本首页
public class hbHome extends HostFragment {

    /**
     * Filled in onViewCreated; onDataReceived uses it, so the response must arrive after the view
     * is created.
     */
    public GridView gridBooks;
    /**
     * Built from the files path, "/book", the book ID and "/img/", so it ends with a separator and
     * a cover name can be appended directly.
     */
    public String bookDir;

    public hbHome() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        currentPath = "HBHome";

        return inflater.inflate(R.layout.fragment_hbhome, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //标题栏
        activity.setTitles(MainApp.bookInfo.m_BookName,"");

        gridBooks=rootView.findViewById(R.id.gvHBbook);

        //本地目录
        bookDir= AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID , "/img/");
        File dir = new File(bookDir);
        // If the folder can't be created, the method returns before any request is sent, so the
        // grid stays empty.
        if (!dir.exists()){
            if (!dir.mkdirs()){
                return;
            }
        }

        //获取绘本列表
        HttpRequestTask task = new HttpRequestTask( activity);
        // Function id 134 must match the check in onDataReceived, or the response is ignored.
        HashMap<String, String> params = AppUtils.mapOf("funcid", String.valueOf(134),
                "marketid", "");
        AppUtils.putTwo(MainApp.bookInfo.m_BookID,params,  "bookid", "groupid", "1");
        task.addCommonParams(params);

        task.mode = 1;
        task.url = "https://app.nordetor.cn/v2/bookdata/bookinbook";
        task.executeOnExecutor(HttpRequestTask.cachedPool);

    }


    @Override
    public void onDataReceived(int FuncID, String diagURL, JSONArray data, String strings,byte[] bytes) {

        // Responses with any other function id, or with null data, are ignored.
        if (FuncID==134 && data!=null){
            ArrayList<HBBookData> books=new ArrayList<>();
            //解析网络数据
            for (int i=0;i<data.length();i++){
                // Each row is an array read by position (id, name, grade, cover file name, cover
                // URL), and a missing field becomes 0 or "".
                JSONArray bk=data.optJSONArray(i);
                int ID=bk.optInt(0,0);
                String name=bk.optString(1,"");
                String grade=bk.optString(2,"");
                String photo=bk.optString(3,"");
                String photourl=bk.optString(4,"");

                HBBookData item=new HBBookData();
                item._id=ID;
                item.name=name;
                item.grade=grade;
                item.photo=photo;
                item.photourl=photourl;
                // Index is the row's place in the list, so the third parsed row gets 2.
                item.index=books.size();
                books.add(item);
            }

            if (books.size()>0){
                BookAdapter adap = new BookAdapter(getActivity(), books);
                gridBooks.setAdapter(adap);
                gridBooks.setOnItemClickListener(new ItemClickListener());
            }else {
                Toast.makeText(getActivity(), "" , Toast.LENGTH_LONG).show();
            }

        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Canonical paths resolve ".." and links, so a cover name like "../x.png" ends up outside the
     * folder and fails. The added separator stops a sibling such as ".../img2/a.png" from passing
     * for base ".../img". A path that can't be resolved counts as outside.
     */
    private static boolean isInsideDir(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HBBookData clickitem=(HBBookData) parent.getItemAtPosition(position);
            if (clickitem==null) return;

            // Only the first entry opens without activation; any other entry shows the purchase
            // dialog and stops.
            if (position>0 && !MainApp.bookInfo.m_actived) {
                //未购买，不显示更多图书
                PurchaseDialog dial=new PurchaseDialog(activity);
                dial.show();
                return;
            }

            activity.dismissOverlays();
            DataSave.hb_select_bookid= clickitem._id;
            DataSave.hb_select_bookname= clickitem.name;
            SharedPreferences.Editor editor = AppUtils.editPrefs( activity,"YSMJFiles", Context.MODE_PRIVATE);
            // The key is "ItemStudied" plus the activity's requestState, so a later tap under the
            // same state overwrites the earlier entry.
            editor.putString(AppUtils.newBuilder("ItemStudied").append(activity.requestState).toString(), AppUtils.newBuilder("您学习了绘本 ").append(clickitem.name).toString() );
            editor.apply();
            //进入绘本主页
            activity.navController.navigate(R.id.id_huibenmain);
        }
    }


    public class BookAdapter extends BaseAdapter {

        public ArrayList<HBBookData> books;
        public LayoutInflater inflater;

        public BookAdapter(Context context, ArrayList<HBBookData> books) {
            this.books = books;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.books.size();
        }

        @Override
        public Object getItem(int position) {
            return this.books.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their holder in the view tag, so the lookups run once per
            // inflated row.
            BookViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.item_hbbook, parent, false);
                holder = new BookViewHolder();
                holder.lockLayout = convertView.findViewById(R.id.lock_ll);
                holder.image = convertView.findViewById(R.id.iv);
                convertView.setTag(holder);
            }else {
                holder = (BookViewHolder) convertView.getTag();
            }

            HBBookData book = this.books.get(position);

            //显示图片
            String imgfile=bookDir+book.photo;
            // The image view's tag holds the path it should show; a recycled view gets a new tag,
            // and the async callback below then ignores stale results.
            holder.image.setTag(imgfile);
            File imgf=new File(imgfile);
            // A cover path outside the book folder is cleared and never loaded or fetched.
            if (!isInsideDir(new File(bookDir), imgf)) {
                holder.image.setImageDrawable(null);
            } else if (imgf.exists() && imgf.isFile() && imgf.length()>0){
                Bitmap bitmapt= BitmapFactory.decodeFile(imgfile);
                holder.image.setImageBitmap(bitmapt);
            } else {
                //非阻塞读取图片
                BitmapLoader bl=new BitmapLoader(new BitmapLoader.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        if (imgfile.equals(holder.image.getTag())) holder.image.setImageBitmap(bitmap);
                    }

                }, true);
                bl.executeOnExecutor(HttpRequestTask.cachedPool, book.photourl, imgfile);
            }
            //判断lock
            if (position>0 && !MainApp.bookInfo.m_actived && !MainApp.adsDisabled) {
                //未购买，显示锁
                holder.lockLayout.setVisibility(View.VISIBLE);
            } else {
                holder.lockLayout.setVisibility(View.GONE);
            }

            return convertView;
        }

        public class BookViewHolder {
            public LinearLayout lockLayout;
            public ImageView image;
        }
    }


}
