/*
 * Shows the word-video entries of the current unit as a list and opens a portrait video player for
 * the tapped entry. onViewCreated builds the photo folder path, wires the back button and posts
 * funcid 117 with the unit id. onDataReceived turns the matching JSON rows into QuanoViaData
 * objects, stores them in quanoViaList and attaches QuanoViaAdapter and WordClickListener. The
 * adapter and the listener both index into that one list, so a row position is also the list
 * index. Photos and videos are read from local files when a non-empty file exists, and are
 * otherwise fetched or proxied from their URLs.
 */
package com.nordetor.mjxxyydd.columns.quanovia;

import app.common.util.text.AppUtils;
import app.media.BitmapLoader;
import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.BookInfo;
import com.nordetor.mjxxyydd.userdata.QuanoViaData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class QuanoviaList extends HostFragment {

    /**
     * Kept from onCreateView so the adapter can inflate rows without holding its own inflater.
     */
    public LayoutInflater inflater;
    public ListView listView;
    public TextView titleView;
    /**
     * Filled only by onDataReceived: it is null until a funcid 117 reply with a non-null array
     * arrives, and each such reply replaces it with a new list.
     */
    public ArrayList<QuanoViaData> quanoViaList;
    /**
     * Folder for cached word photos, ending in "/img/" so the adapter can append a photo file name
     * directly.
     */
    public String filePath;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                                ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;
        currentPath = "QuanoviaList";
        return inflater.inflate(R.layout.fragment_wordvideolist, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a chosen unit there is no id to request, so the user is sent back to the unit
        // screen before any view is wired.
        if (MainApp.bookInfo.m_CurrentUnit == null) {
            activity.navController.navigate(R.id.id_wordvideounit);
            return;
        }

        activity.setTitles("", MainApp.bookInfo.m_CurrentUnit.unitname);
        // The folder path is built from filesPath, "/book", the book id and "/img/".
        filePath = AppUtils.appendToString(new StringBuilder().append(MainApp.filesPath).append("/book"), MainApp.bookInfo.m_BookID, "/img/");
        File unitDir = new File(filePath);
        // If the folder neither exists nor can be created, the method returns before the list, the
        // title and the request are set up, so the screen stays empty.
        if (!(unitDir.exists() || unitDir.mkdirs())) return;

        listView = rootView.findViewById(R.id.lvWords);
        titleView = rootView.findViewById(R.id.tvTitle);

        titleView.setText(MainApp.bookInfo.m_CurrentUnit.unitname);

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.stopPlaying();
                activity.navController.navigate(R.id.id_wordvideounit);
            }
        });

        // onDataReceived checks for this same 117 value, so the two must change together.
        int funcid = 117;
        HttpRequestTask taskLoadVideoList = new HttpRequestTask(activity);
        HashMap<String, String> postData = AppUtils.mapOf("funcid", String.valueOf(funcid));
        AppUtils.putAndAttach(MainApp.bookInfo.m_CurrentUnit._id, postData, "unitid", taskLoadVideoList, postData);
        taskLoadVideoList.mode = 1;
        taskLoadVideoList.url = "https://api.example/v2/worddata/wordvideolist";
        taskLoadVideoList.executeOnExecutor(HttpRequestTask.cachedPool);
    }

    /**
     * Opens the tapped entry's video and records the entry as studied in shared preferences.
     */
    public class WordClickListener implements AdapterView.OnItemClickListener {
        WordClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
            String videoPath;
            String rawUrl;
            String videoName;

            activity.stopPlaying();
            // Stores the tapped position on the shared current unit before the player starts.
            MainApp.bookInfo.m_CurrentUnit.StudyingIndex = i;
            QuanoViaData quanoViaData = quanoViaList.get(i);
            // The cached file name is the book id, "_" and the video name appended to
            // videoCachePath; for example, book 12 with video "a.mp4" gives videoCachePath
            // followed by "12_a.mp4".
            videoPath = MainApp.videoCachePath + MainApp.bookInfo.m_BookID + "_" + quanoViaData.video;
            File file = new File(videoPath);
            // A missing or zero-length cached file falls back to a proxy URL built from videourl
            // with "&filename=" and the video name appended. If either of those is empty, the
            // local path is passed on even though the file is not there.
            if (!(file.exists() && file.length() > 0)) {
                rawUrl = quanoViaData.videourl;
                videoName = quanoViaData.video;
                if (!TextUtils.isEmpty(rawUrl) && !TextUtils.isEmpty(videoName)) {
                    videoPath = MainApp.getProxyServer().getProxyUrl(rawUrl + "&filename=" + videoName);
                }
            }

            Intent intent = new Intent(activity, FilmPlayPortrait.class);
            intent.putExtra("title", quanoViaData.worden);
            intent.putExtra("url", videoPath);
            startActivity(intent);

            // The "ItemStudied" key gets the activity's requestState appended, and the value is a
            // message built around the English word.
            SharedPreferences.Editor editor = AppUtils.editPrefs(activity, "YSMJFiles", 0);
            editor.putString(AppUtils.newBuilder("ItemStudied").append(activity.requestState).toString(), AppUtils.newBuilder("您学习了单词“").append(quanoViaData.worden).append("").toString());
            editor.apply();
        }
    }

    /**
     * Binds QuanoViaData entries to the word, meaning and picture views of each row, and reuses
     * recycled rows through ViewHolder.
     */
    public class QuanoViaAdapter extends BaseAdapter {
        public final ArrayList<QuanoViaData> videoList;

        public QuanoViaAdapter(ArrayList arrayList) {
            this.videoList = arrayList;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list view shows no rows instead of failing.
            if (videoList != null)
                return videoList.size();
            return 0;
        }

        @Override
        public Object getItem(int i) {
            return videoList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.item_wordvideolist, parent, false);
                holder = new ViewHolder();
                holder.wordView = convertView.findViewById(R.id.tvWord);
                holder.wordCnView = convertView.findViewById(R.id.tvWordcn);
                holder.imageView = convertView.findViewById(R.id.ivWord);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            QuanoViaData data = videoList.get(position);
            // Tagging the image view with this row's data lets a late download check that the
            // recycled view still shows the same entry.
            holder.imageView.setTag(data);
            holder.wordView.setText(data.worden);

            // Alternatives separated by "|" become spaces, and the phonetic goes in front. For
            // example, "/kæt/" and "cat|kitten" give "/kæt/ cat kitten", which is then rendered as
            // HTML.
            String wordcn = data.wordcn.replace("|", " ");
            wordcn = data.phonetic + " " + wordcn;
            holder.wordCnView.setText(Html.fromHtml(wordcn));

            // A picture is shown only when both the file name and the URL are present; otherwise
            // the image is cleared so a recycled row does not keep an earlier picture.
            if (!(TextUtils.isEmpty(data.photo) || TextUtils.isEmpty(data.photourl))) {
                String photoPath = filePath + data.photo;
                File file = new File(photoPath);
                // Without a non-empty cached file, BitmapLoader gets the URL and the target path,
                // and the result is applied only if the view's tag is still this entry.
                if (!(file.exists() && file.isFile() && file.length() > 0)) {
                    ImageView imageView = holder.imageView;
                    new BitmapLoader(new BitmapLoader.BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            if (imageView.getTag() == data) imageView.setImageBitmap(bitmap);
                        }
                    }, true).executeOnExecutor(HttpRequestTask.cachedPool, data.photourl, photoPath);
                } else {
                    holder.imageView.setImageBitmap(
                            BitmapFactory.decodeFile(photoPath));
                }
            } else {
                holder.imageView.setImageDrawable(null);
            }

            return convertView;
        }

        // 辅助类
        public class ViewHolder {
            public TextView wordView;
            public TextView wordCnView;
            public ImageView imageView;
        }

    }

    /**
     * Handles only funcid 117. Each element of jsonArray is itself an array holding, in order,
     * word id, English word, meaning, phonetic, photo name, photo URL, video name and video URL,
     * with 0 or "" for any missing position.
     */
    @Override
    public void onDataReceived(int funcid, String data, JSONArray jsonArray, String sha1, byte[] encrypted) {
        int wordid = 0;
        String worden, wordcn, phonetic, photo, photourl, video, videourl;
        if (117 == funcid) {
            if (jsonArray != null) {
                quanoViaList = new ArrayList<>();
                JSONArray jsonArray2;

                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonArray2 = jsonArray.optJSONArray(i);
                    QuanoViaData quanoViaData = new QuanoViaData();

                    wordid = jsonArray2.optInt(0, 0);
                    worden = jsonArray2.optString(1, "");
                    wordcn = jsonArray2.optString(2, "");
                    phonetic = jsonArray2.optString(3, "");
                    photo = jsonArray2.optString(4, "");
                    photourl = jsonArray2.optString(5, "");
                    video = jsonArray2.optString(6, "");
                    videourl = jsonArray2.optString(7, "");

                    // Line breaks and "^" characters are removed from the meaning before it is
                    // stored.
                    wordcn = wordcn.replace("\r\n", "");
                    wordcn = wordcn.replace("^", "");
                    wordcn = wordcn.replace("", "");

                    quanoViaData.wordid = wordid;
                    quanoViaData.worden = worden;
                    quanoViaData.wordcn = wordcn;
                    quanoViaData.phonetic = phonetic;
                    quanoViaData.photo = photo;
                    quanoViaData.photourl = photourl;
                    quanoViaData.video = video;
                    quanoViaData.videourl = videourl;
                    quanoViaList.add(quanoViaData);
                }
            }

            // When the reply has no array, quanoViaList keeps its earlier value. An empty or
            // still-null list clears the title instead of attaching an adapter.
            if (quanoViaList != null && quanoViaList.size() > 0) {
                QuanoViaAdapter quanoViaAdapter = new QuanoViaAdapter(quanoViaList);
                listView.setAdapter(quanoViaAdapter);
                // The click listener is attached only together with an adapter, so taps index into
                // a filled quanoViaList.
                listView.setOnItemClickListener(new WordClickListener());
            } else {
                titleView.setText("");
            }
        }
    }
}
