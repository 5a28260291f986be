/*
 * Fragment for choosing a textbook, in two steps: pick a category tab, then pick a book name, then
 * pick a book from a cover grid. onViewCreated requests the categories (function 61).
 * onDataReceived turns that reply into TagGroup tabs, and selecting a tab lays out the group's
 * names three per row. Clicking a name requests its book list (function 62) and records the
 * request nonce, so onDataReceived keeps only the newest reply before refreshing GridAdapter.
 * Confirming a book in the dialog stores its id and restarts the app at Advert.
 */
package com.nordetor.mjxxyydd.columns;

import app.media.BitmapLoader;
import app.media.ConfirmDialog;
import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.common.util.text.AppUtils;

import com.nordetor.mjxxyydd.Advert;
import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class selectBook extends HostFragment {

    /**
     * Nonce of the latest book-list request, set in TagClickListener.onClick; function-62 replies
     * carrying any other nonce are dropped.
     */
    public String pendingNonce;
    public LayoutInflater inflater;
    public TabLayout tabLayout;
    public LinearLayout tagContainer;
    /**
     * Pixel height given to each grid title, computed once in onViewCreated and applied in
     * getView.
     */
    public int itemHeight;
    /**
     * Directory under the app files path where cover images are cached; it ends with a slash so a
     * cover file name can be appended directly.
     */
    public String coverDir;
    public List<TagGroup> tags;
    public ArrayList<BookItem> books;
    public GridAdapter adapter;

    @Override
    public void onDataReceived(int funcId, String nonce, JSONArray data, String errMsg, byte[] rawData) {
        // Replies are told apart by function id: 61 carries the category rows and 62 carries the
        // book list for one name.
        if (funcId == 61) {
            // book categories, one tab per category
            tags.clear();
            if (data != null) {
                String lastBook = "";
                TagGroup currentTag = null;
                // Rows are grouped only while consecutive rows share a category, so the data must
                // arrive sorted. For example, rows (A,x),(A,y),(B,z) give groups A[x,y] and B[z],
                // while A,B,A would give two separate A tabs.
                for (int i = 0; i < data.length(); i++) {
                    JSONArray row = data.optJSONArray(i);
                    String category = row.optString(0, "");
                    String bookName = row.optString(1, "");
                    // Rows with an empty category are skipped. The first non-empty category always
                    // differs from the initial empty value, so currentTag is set before any name
                    // is added to it.
                    if (category.length() > 0) {
                        if (!category.equals(lastBook)) {
                            currentTag = new TagGroup(category);
                            tags.add(currentTag);
                        }
                        currentTag.books.add(bookName);
                        lastBook = category;
                    }
                }
            }
            if (tags != null) {
                // Each tab carries its TagGroup as its tag, which is what onTabSelected reads
                // back.
                for (TagGroup tag : tags) {
                    TabLayout.Tab tab = tabLayout.newTab();
                    tab.setText(tag.name);
                    tab.setTag(tag);
                    tabLayout.addTab(tab);
                }
            }
        } else if (funcId == 62) {
            // ignore responses to anything but the latest book list request
            if (!pendingNonce.equals(nonce)) return;
            books.clear();
            // Shrinks the backing array after clearing, so a long earlier list does not keep its
            // capacity.
            books.trimToSize();
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    BookItem item = new BookItem();
                    JSONArray row = data.optJSONArray(i);
                    // Missing columns fall back to the same defaults BookItem declares, so a price
                    // of -1 means no price is shown.
                    item.id = row.optInt(0, 0);
                    item.name = row.optString(1, "");
                    item.version = row.optString(2, "");
                    item.coverFile = row.optString(3, "");
                    item.coverUrl = row.optString(4, "");
                    item.label = row.optString(5, "");
                    item.price = row.optInt(6, -1);
                    books.add(item);
                }
            }
            // Notifying here makes the grid re-query getCount and getView against the refilled
            // books list.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept for GridAdapter.getView, which inflates grid cells after this method returns.
        this.inflater = inflater;
        currentPath = "SelectBook";
        return inflater.inflate(R.layout.fragment_selectbook, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.bookInfo.m_BookName, "\u9009\u62E9\u8BFE\u672C");
        // rootView and activity are inherited fields and must already be set by the time
        // super.onViewCreated returns.
        tagContainer = rootView.findViewById(R.id.llBase);
        tabLayout = rootView.findViewById(R.id.tlTitle);
        GridView gridView = rootView.findViewById(R.id.gvBooks);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs added in onDataReceived carry a TagGroup as their tag; a tab without one
                // does nothing.
                TagGroup tagGroup = (TagGroup) tab.getTag();
                if (tagGroup == null || tags == null) return;
                tagContainer.removeAllViews();
                int count = tagGroup.books.size();
                TagClickListener clickListener = new TagClickListener();
                TextView firstTag = null;
                LinearLayout row = null;
                for (int i = 0; i < count; i++) {
                    String bookName = tagGroup.books.get(i);
                    // The displayed text drops three fixed substrings, but the tag keeps the full
                    // name, and the full name is what goes into the request.
                    String displayName = bookName
                            .replace("\u521D\u4E2D\u82F1\u8BED", "")
                            .replace("\u5C0F\u5B66\u82F1\u8BED", "")
                            .replace("\u9AD8\u4E2D\u82F1\u8BED", "");
                    // three entries per row
                    if (i % 3 == 0) {
                        row = new LinearLayout(activity);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        tagContainer.addView(row);
                    }
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                    int margin = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    lp.setMargins(margin, margin, margin, margin);
                    TextView tv = new TextView(activity);
                    tv.setBackgroundColor(Color.WHITE);
                    tv.setGravity(Gravity.CENTER);
                    tv.setLayoutParams(lp);
                    int pad = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    tv.setPadding(pad, pad, pad, pad);
                    tv.setText(displayName);
                    tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    tv.setTag(bookName);
                    tv.setOnClickListener(clickListener);
                    row.addView(tv);
                    if (firstTag == null) firstTag = tv;
                }
                // pad the last row so its entries keep the same width
                int remainder = count % 3;
                if (remainder > 0) {
                    for (int r = 0; r < 3 - remainder; r++) {
                        Space space = new Space(activity);
                        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        int m = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                        slp.setMargins(m, m, m, m);
                        space.setLayoutParams(slp);
                        row.addView(space);
                    }
                }
                // Selecting a tab immediately highlights its first name and requests that name's
                // books. If the group is empty, no request is made and the grid keeps its previous
                // list.
                if (firstTag != null) {
                    clickListener.onClick(firstTag);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        {
            // height of three lines of 14sp text
            Paint tp = new Paint();
            tp.setTextSize((14f * activity.getResources().getDisplayMetrics().scaledDensity) + 0.5f);
            Paint.FontMetrics fm = tp.getFontMetrics();
            // The ceiling is taken before multiplying. For example, if ascent plus descent were
            // 33.4 px, the result would be 34 × 3 = 102.
            itemHeight = (int) Math.ceil((Math.abs(fm.ascent) + fm.descent)) * 3;
        }
        coverDir = AppUtils.appendToString(new StringBuilder(), MainApp.filesPath, "/app/");
        {
            File dir = new File(coverDir);
            // If the cover directory can neither be found nor created, setup stops here. Then
            // tags, books and the adapter stay unset and no categories are requested.
            if (!dir.exists() && !dir.mkdirs()) return;
        }
        tags = new ArrayList<>();
        {
            HttpRequestTask task = new HttpRequestTask(activity);
            // The request carries function id 61 and market A, the same values used for the
            // book-list request apart from its function id.
            AppUtils.applyParams("funcid", String.valueOf(61), "marketid", "A", task);
            task.mode = 1;
            task.url = "https://api.textbooks.example/v2/bookdata/getbooktype";
            task.executeOnExecutor(HttpRequestTask.cachedPool, new String[0]);
        }
        books = new ArrayList<>();
        adapter = new GridAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new BookClickListener());
    }

    /**
     * Holds one category and its book names, in the order they arrived.
     */
    public static class TagGroup {
        public String name;
        public List<String> books = new ArrayList<>();

        public TagGroup(String name) {
            this.name = name;
        }
    }

    /**
     * Holds one row of the function-62 reply. The price is an integer shown divided by 100.
     */
    public static class BookItem {
        public int id = 0;
        public String name = "";
        public String version = "";
        public String coverFile = "";
        public String coverUrl = "";
        public String label = "";
        public int price = -1;
    }

    public class TagClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clears the highlight on every TextView entry in every row; the padding Spaces are
            // skipped by the instanceof check.
            for (int rowIdx = 0; rowIdx < tagContainer.getChildCount(); rowIdx++) {
                LinearLayout row = (LinearLayout) tagContainer.getChildAt(rowIdx);
                for (int col = 0; col < row.getChildCount(); col++) {
                    if (row.getChildAt(col) instanceof TextView) {
                        TextView tv = (TextView) row.getChildAt(col);
                        tv.setBackgroundColor(Color.WHITE);
                        tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    }
                }
            }
            ((TextView) v).setTextColor(Color.WHITE);
            v.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

            // The tag holds the full book name, not the shortened display text.
            String bookName = (String) v.getTag();
            HttpRequestTask task = new HttpRequestTask(selectBook.this.activity);
            HashMap<String, String> params = AppUtils.mapOf(
                    "funcid", String.valueOf(62),
                    "marketid", "A");
            params.put("bookname", bookName);
            task.addCommonParams(params);
            task.mode = 1;
            task.url = "https://api.textbooks.example/v2/bookdata/getbooklist";
            task.executeOnExecutor(HttpRequestTask.cachedPool, new String[0]);
            // The nonce is recorded after the task is started. Any reply to an earlier click then
            // fails the nonce check in onDataReceived.
            pendingNonce = task.nonce;
        }
    }

    public class BookClickListener implements AdapterView.OnItemClickListener {
        /**
         * Kept in a field because ConfirmCallback runs later and reads the book chosen here.
         */
        public BookItem selected;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selected = books.get(position);
            StringBuilder sb = AppUtils.newBuilder("\u60A8\u9009\u62E9\u7684\u662F\uFF1A");
            sb.append(selected.name).append("\uFF0C").append(selected.version);
            // Dialog type 8 is the same value that ConfirmCallback checks, which ties the callback
            // to this dialog.
            new ConfirmDialog(activity, sb.toString(), "\u786E\u8BA4\u8BFE\u672C", null, 8, new ConfirmCallback()).show();
        }

        public class ConfirmCallback implements ConfirmDialog.ResultListener {
            @Override
            public void onResult(int id, int type, String content) {
                // Acts only when the dialog type is 8 and the dialog reports id 1. Any other
                // result leaves the current book unchanged.
                if (type == 8 && id == 1) {
                    BookInfo.setBookID(MainApp.instance, selected.id);
                    // Every open activity is finished before Advert starts, so the app starts
                    // again with the new book id.
                    MainApp.instance.finishAllActivities();
                    Intent intent = new Intent(MainApp.instance, Advert.class);
                    intent.putExtra("hasadv", 0);
                    startActivity(intent);
                }
            }
        }
    }

    public class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem always returns null, so the click listener reads books by position directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are recycled with a ViewHolder, so every field of a reused view is overwritten
            // below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_bookinfo, parent, false);
                holder = new ViewHolder();
                holder.cover = convertView.findViewById(R.id.ivBook);
                holder.title = convertView.findViewById(R.id.tvBook);
                holder.price = convertView.findViewById(R.id.tvPrice);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BookItem item = books.get(position);
            String path = coverDir + item.coverFile;
            File f = new File(path);
            // download the cover unless a non-empty copy is cached
            boolean needDownload = !f.exists() || !f.isFile() || f.length() <= 0;
            // The path tag marks which book this recycled ImageView currently shows. The download
            // callback compares against it before setting the bitmap.
            holder.cover.setTag(path);
            // Only paths that resolve inside coverDir get an image. An empty coverFile resolves to
            // coverDir itself, which fails the prefix check and leaves the cover blank, and so
            // does a name containing ".." that points outside.
            if (!isInCoverDir(f)) {
                holder.cover.setImageBitmap(null);
            } else if (needDownload) {
                ImageView cover = holder.cover;
                cover.setImageBitmap(null);
                BitmapLoader loader = new BitmapLoader(new BitmapLoader.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // By the time the download finishes, the view may have been recycled for
                        // another row; the bitmap is set only if the tag still matches.
                        if (path.equals(cover.getTag())) cover.setImageBitmap(bitmap);
                    }
                }, true);
                // The cover URL and the local target path are passed to the loader as its two
                // arguments.
                loader.executeOnExecutor(HttpRequestTask.cachedPool, item.coverUrl, path);
            } else {
                holder.cover.setImageBitmap(BitmapFactory.decodeFile(path));
            }

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    itemHeight);
            lp.addRule(RelativeLayout.BELOW, R.id.ivBook);
            holder.title.setLayoutParams(lp);
            holder.title.setText(item.label);

            // price is in cents
            if (item.price > 0) {
                holder.price.setVisibility(View.VISIBLE);
                holder.price.setText(String.format(Locale.CHINESE, "\uFFE5%.2f\u5143", item.price / 100.0));
            } else {
                holder.price.setVisibility(View.GONE);
                holder.price.setText("");
            }
            return convertView;
        }

        private boolean isInCoverDir(File f) {
            try {
                String base = new File(coverDir).getCanonicalPath();
                // Comparing canonical paths resolves ".." and symbolic links before the check. The
                // added separator makes a sibling directory such as "app2" fail the prefix test.
                return f.getCanonicalPath().startsWith(base + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        public class ViewHolder {
            public ImageView cover;
            public TextView title;
            public TextView price;
        }
    }
}
