/*
 * Shows a picture book as swipeable pages, each with a picture and a list of sentences to hear,
 * record and score. onViewCreated requests the book's rows; onDataReceived builds one HBContent
 * (one ExampleBean per sentence) and one page view per row; ExamplePagerAdapter fills each page
 * and gives it an ExampleListAdapter. PageChangeListener tracks currentPage, releases the audio of
 * the page being left and flags it scrollout, which recorder, timer and scoring callbacks check
 * before acting. contents and pageViews outlive the view, so a recreated view reuses them and
 * restores the saved page.
 */
package com.nordetor.mjxxyydd.columns.huiben;

import app.media.AudioRecorder;
import app.media.BitmapLoader;
import app.media.HostFragment;
import app.media.HttpRequestTask;
import app.ui.dialog.ImageViewBitmapTarget;
import app.ui.dialog.NoOpClickListener;
import app.ui.dialog.RecordCompletionListener;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nordetor.mjxxyydd.MainActivity;
import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.DataSave;
import com.nordetor.mjxxyydd.userdata.HBContent;
import com.nordetor.mjxxyydd.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class hbMain extends HostFragment {
    public TextView titleView;
    public ViewPager pager;
    public String photoDir;
    public String recordDir;
    /**
     * currentPage is the index PageChangeListener last selected. onDestroyView saves it to
     * DataSave.hb_select_pageposition, and the reuse path in onViewCreated reads it back.
     */
    public int currentPage;
    public static final int FIRST_PAGE = 0;
    /**
     * contents and pageViews are built together in onDataReceived, with one view per HBContent at
     * the same index. They stay on the fragment after its view is destroyed, and onViewCreated
     * reloads only when either is null.
     */
    public ArrayList<HBContent> contents;
    public List<View> pageViews;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentPath="HBMain";
        return inflater.inflate(R.layout.fragment_hbmain, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("绘本故事",DataSave.hb_select_bookname);
        titleView = rootView.findViewById(R.id.tvTitle);
        pager = rootView.findViewById(R.id.vpHBMain);
        // Back dismisses overlays before going to the book home screen. The menu button and the
        // last page's button both open the word list.
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissOverlays();
                activity.navController.navigate(R.id.id_huibenhome);
            }
        });
        rootView.findViewById(R.id.llMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.navController.navigate(R.id.id_huibenwordlist);
            }
        });

        if(contents==null || pageViews ==null) {
            // Pictures and recordings live under filesPath/book<BookID>/<selected book id>/img/
            // and /hbrecord/. instantiateItem reads pictures from photoDir, and toggleRecording
            // writes takes into recordDir.
            photoDir = MainApp.filesPath + "/book" + MainApp.bookInfo.m_BookID + "/" + DataSave.hb_select_bookid + "/img/";
            File hbDir = new File(photoDir);
            if (!hbDir.exists()) {
                // If a folder cannot be created, the method returns before the request, so
                // contents stays null and the next onViewCreated tries again.
                if (!hbDir.mkdirs()) {
                    return;
                }
            }

            recordDir = MainApp.filesPath + "/book" + MainApp.bookInfo.m_BookID + "/" + DataSave.hb_select_bookid + "/hbrecord/";
            hbDir = new File(recordDir);
            if (!hbDir.exists()) {
                if (!hbDir.mkdirs()) {
                    return;
                }
            }

            HttpRequestTask ht=new HttpRequestTask(activity);
            // The result is handled by onDataReceived, which acts only on taskid 135, the same
            // value sent here.
            ht.loadHbWords(String.valueOf(135),String.valueOf(DataSave.hb_select_bookid),"hb");
        }
        else {
            // Reuse path: the saved page views go to a new adapter, and instantiateItem detaches
            // each one from the old pager before adding it. A list left empty by an earlier load
            // leaves the pager blank.
            if (contents.size() > 0) {
                String title = contents.get(FIRST_PAGE).en + "/" + contents.size();
                titleView.setText(title);
                ExamplePagerAdapter adapter = new ExamplePagerAdapter(pageViews);
                pager.setAdapter(adapter);
                PageChangeListener pageChangeListener = new PageChangeListener();
                pager.addOnPageChangeListener(pageChangeListener);

                // Restore the page that was shown before the view was destroyed
                pageChangeListener.onPageSelected(currentPage = Math.max(DataSave.hb_select_pageposition, 0));
                pager.setCurrentItem(currentPage, false);
                // Posted so playSample runs after the pager has had a chance to instantiate the
                // page and attach its new ExampleListAdapter. Before that, textadapter may still
                // point at the adapter from the old view.
                pager.post(new Runnable() {
                    @Override
                    public void run() {
                        HBContent cur = contents.get(currentPage);
                        if (cur != null && cur.textadapter != null) {
                            cur.textadapter.playSample();
                        }
                    }
                });
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The page index is saved even when contents is null, so the next view can restore it. The
        // range check guards the lookup. Setting scrollout makes pending recorder, timer and
        // scoring callbacks for this page return early.
        int it=currentPage;
        DataSave.hb_select_pageposition =it;
        if(it>=0 && contents != null && it < contents.size()) {
            HBContent tmp = contents.get(it);
            if (tmp != null) {
                tmp.scrollout = true;
                if (tmp.textadapter != null)
                    tmp.textadapter.releasePlayers();
            }
        }
    }

    @Override
    public void onDataReceived(int taskid, String result1, JSONArray result2, String result3, byte[] result4) {
        // Each row of result2 is one page. Columns are read by position with defaults, so a short
        // row gives zero ids and empty strings instead of failing.
        if(taskid==135){
           if(result2!=null) {
               contents = new ArrayList<HBContent>();
               pageViews = new ArrayList<>();
               for (int i = 0; i < result2.length(); i++) {
                   JSONArray row = result2.optJSONArray(i);
                   int book_id = row.optInt(0, 0);
                   int unit_id = row.optInt(1, 0);
                   int word_id = row.optInt(2, 0);
                   String example_list = row.optString(3, "");
                   String example_list_tran = row.optString(4, "");
                   String example_list_init = row.optString(5, "");
                   String exampleImage = row.optString(8, "");
                   String example_sound = row.optString(9, "");
                   String example_sound_mp3 = row.optString(10, "");
                   String exampleImageUrl = row.optString(12, "");
                   String example_sound_mp3_url = row.optString(13, "");
                   HBContent newdata = new HBContent();
                   newdata.book_id = String.valueOf(book_id);
                   newdata.unit_id = String.valueOf(unit_id);
                   newdata.word_id = String.valueOf(word_id);
                   newdata.name = example_list;
                   newdata.en = example_list_tran;
                   newdata.zh = example_list_init;
                   newdata.photo = exampleImage;
                   newdata.photourl = exampleImageUrl;
                   ArrayList<HBContent.ExampleBean> example = new ArrayList<>();
                   // Column 9 holds one sentence per CRLF line. Columns 10 and 13 hold mp3 names
                   // and URLs split on "##", matched to sentences by index. An empty column 9
                   // still yields one bean with empty text, since splitting an empty string gives
                   // one empty element.
                   String list[] = example_sound.split("\r\n");
                   String mp3[] = example_sound_mp3.split("##");
                   String mp3_url[] = example_sound_mp3_url.split("##");
                   for (int j = 0; j < list.length; j++) {
                       String snden = list[j];
                       // Missing entries, and entries of three characters or fewer, become empty.
                       // For example, mp3 "a.mp3##x" gives "a.mp3" to the first sentence and "" to
                       // the second. An empty name or URL rules out the network source in
                       // playSample and in the row tap.
                       String sndmp3 = (j < mp3.length && mp3[j].length() > 3) ? mp3[j] : "";
                       String sndmp3url = (j < mp3_url.length && mp3_url[j].length() > 3) ? mp3_url[j] : "";
                       String sndzh = "";
                       // Each line holds "english##chinese"
                       int idx = snden.indexOf("##");
                       // Example: the line "Good morning##X" splits into en "Good morning" and zh
                       // "X". A line without "##" keeps all its text as en, with an empty zh.
                       if (idx >= 0) {
                           sndzh = snden.substring(idx + 2);
                           snden = snden.substring(0, idx);
                       }
                       HBContent.ExampleBean tmp = new HBContent.ExampleBean();
                       tmp.en = snden;
                       tmp.zh = sndzh;
                       tmp.mp3 = sndmp3;
                       tmp.mp3url=sndmp3url;
                       // All flags start false and the score at 0, so getView shows neither score
                       // nor play icon until a take is both recorded and scored.
                       tmp.score = 0;
                       tmp.if_playing_record=false;
                       tmp.if_recording=false;
                       tmp.if_recorded=false;
                       tmp.if_scoreed=false;
                       example.add(tmp);
                   }
                   newdata.example = example;
                   contents.add(newdata);
                   // Page views are inflated once here without a parent and tagged with their
                   // HBContent, which is how instantiateItem finds the data for a page.
                   View v = getLayoutInflater().inflate(R.layout.item_hbpage, null);
                   v.setTag(newdata);
                   pageViews.add(v);
               }

               if (contents.size() > 0) {
                   String title = contents.get(FIRST_PAGE).en + "/" + contents.size();
                   titleView.setText(title);
                   ExamplePagerAdapter adapter = new ExamplePagerAdapter(pageViews);
                   pager.setAdapter(adapter);
                   PageChangeListener pageChangeListener = new PageChangeListener();
                   pager.addOnPageChangeListener(pageChangeListener);

                   // Called directly so currentPage, scrollout and the title match the first page
                   // without waiting for a swipe.
                   pageChangeListener.onPageSelected(FIRST_PAGE);

                   // textadapter is assigned only in instantiateItem. The sample chain therefore
                   // starts here only if the first page is already instantiated; otherwise the
                   // null check skips it.
                   HBContent cur = contents.get(FIRST_PAGE);
                   if (cur != null && cur.textadapter != null)
                                cur.textadapter.playSample();
               } else {
                   // An empty result leaves the pager without an adapter and shows a short toast.
                   Toast.makeText(activity, "内容整理中...", Toast.LENGTH_SHORT).show();
               }
           }
        }
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When a swipe or drag settles, the current page's sample chain starts again from its
            // selectedIndex. playSample resets its player, so a drag that returns to the same page
            // restarts the sentence.
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE: {
                    HBContent cur = contents.get(currentPage);
                    if (cur != null && cur.textadapter != null)
                        cur.textadapter.playSample();
                }
                break;
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The outgoing page must be handled before currentPage is overwritten. Its players,
            // recorder and timer are released, and scrollout is set so late callbacks for it do
            // nothing.
            if(currentPage>=0) {
                HBContent tmp = contents.get(currentPage);
                if (tmp != null) {
                    tmp.scrollout = true;
                    if (tmp.textadapter != null)
                        tmp.textadapter.releasePlayers();
                }
            }
            HBContent cur = contents.get(position);
            if (cur != null) {
                currentPage = position;
                cur.scrollout=false;
                // The title is "<page en>/<page count>", for example "Page text/12" in a
                // twelve-page book.
                String title = cur.en + "/"+pageViews.size();
                titleView.setText(title);
            }
        }
    }

    public class ExamplePagerAdapter extends PagerAdapter {
        public final List<View> pageViews;

        public ExamplePagerAdapter(List<View> pageViews) {
            this.pageViews = pageViews;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is only removed from the pager. It stays in pageViews and is added again on
            // the next instantiateItem.
            container.removeView(pageViews.get(position));
        }

        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A view can have only one parent, so it is detached first. This matters when a new
            // pager reuses the list after the fragment's view was recreated.
            ViewGroup oldParent = (ViewGroup) pageViews.get(position).getParent();
            if (oldParent != null) oldParent.removeView(pageViews.get(position));
            container.addView(pageViews.get(position));
            View v = pageViews.get(position);
            HBContent bean = (HBContent) v.getTag();
            ImageView iv = v.findViewById(R.id.ivhbPage);

            final RelativeLayout rlWordList = v.findViewById(R.id.rlWordlist);

            // Only the last page shows the word list button
            if (position == hbMain.this.pageViews.size() - 1) {
                rlWordList.setVisibility(View.VISIBLE);
                Button btWordList = v.findViewById(R.id.btWordlist);
                btWordList.setOnClickListener(v1 -> activity.navController.navigate(R.id.id_huibenwordlist));
            } else {
                rlWordList.setVisibility(View.GONE);
            }

            // The picture is decoded from photoDir when a non-empty file exists. Otherwise
            // BitmapLoader gets the image URL and that same local path, runs on
            // HttpRequestTask.cachedPool, and updates the ImageView through ImageViewBitmapTarget.
            String tmp = photoDir + bean.photo;
            File bm = new File(tmp);
            if (bm.exists() && bm.isFile() && bm.length() > 0)
                iv.setImageBitmap(BitmapFactory.decodeFile(tmp));
            else
                new BitmapLoader(new ImageViewBitmapTarget(hbMain.this, iv), true).executeOnExecutor(HttpRequestTask.cachedPool, bean.photourl, tmp);
            ListView lv = v.findViewById(R.id.lvTextlist);
            // Each instantiation builds a new ExampleListAdapter, with selectedIndex -1 and no
            // players. It is stored on the HBContent so the fragment, the page listener and the
            // callbacks reach the most recently instantiated list.
            bean.textadapter=new ExampleListAdapter(activity, bean.example, bean);
            lv.setAdapter(bean.textadapter);

            return pageViews.get(position);
        }
    }

    public class ExampleListAdapter extends BaseAdapter {
        public ArrayList<HBContent.ExampleBean> examples;
        /**
         * selectedIndex -1 means no row is selected; playSample turns it into 0. togglePlayback,
         * toggleRecording and the completion callbacks all act on the row it names.
         */
        public int selectedIndex=-1;
        public LayoutInflater inflater;
        public final HBContent content;
        /**
         * recordingPlayer plays the user's takes in togglePlayback and also a row's sample when
         * the row is tapped. samplePlayer runs only the automatic sentence chain. Both are created
         * lazily, reset for reuse and set to null by releasePlayers.
         */
        public MediaPlayer recordingPlayer;
        public MediaPlayer samplePlayer;
        /**
         * recorder is taken from AudioRecorder.RecorderBuilder.instance when needed, and set to
         * null after each stop or release.
         */
        public AudioRecorder recorder;
        public RecordTimer recordTimer;

        public ExampleListAdapter(Context context, ArrayList<HBContent.ExampleBean> list, HBContent cont) {
            examples = list;
            this.content=cont;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return examples.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ItemViewHolder vh;
            // Rows are recycled through an ItemViewHolder kept in the view tag. Every branch below
            // must set each icon's visibility and image explicitly, or state from the previously
            // shown row would remain.
            if (view == null) {
                view = inflater.inflate(R.layout.item_hbtext, viewGroup, false);
                vh = new ItemViewHolder();
                vh.enText = view.findViewById(R.id.tv1);
                vh.zhText=view.findViewById(R.id.tv2);
                vh.scoreIcon60=view.findViewById(R.id.iv_s1);
                vh.scoreIcon0=view.findViewById(R.id.iv_s2);
                vh.starLeft=view.findViewById(R.id.iv_s4);
                vh.starRight=view.findViewById(R.id.iv_s5);
                vh.scoreIcon80=view.findViewById(R.id.iv_s6);
                vh.playIcon=view.findViewById(R.id.hf_iv);
                vh.rowLayout=view.findViewById(R.id.ll1);
                vh.scoreLayout =view.findViewById(R.id.score_ll);
                vh.recordIcon=view.findViewById(R.id.record_iv);

                view.setTag(vh);
            } else {
                vh = (ItemViewHolder) view.getTag();
            }
            HBContent.ExampleBean bean = examples.get(i);
            vh.enText.setText(bean.en);
            vh.zhText.setText(bean.zh);
            // Only the selected row's English text is drawn in the accent colour.
            vh.enText.setTextColor(selectedIndex == i ? getResources().getColor(R.color.colorAccentDark) : Color.BLACK);

            if (bean.if_recording) {
                vh.recordIcon.setImageResource(R.drawable.ic_pause_primary);
                vh.playIcon.setVisibility(View.GONE);
            } else {
                vh.recordIcon.setImageResource(R.drawable.ic_record);
            }

            // Score icons appear only after a take exists and has been scored. Bands: 80 and up
            // shows both stars with scoreIcon80; 60 to 79 shows both stars with scoreIcon60; below
            // 60 shows one star with scoreIcon60 and scoreIcon0. A floored 79 lands in the 60
            // band.
            if (!TextUtils.isEmpty(bean.audiopath)&&bean.if_recorded&&bean.if_scoreed) {
                vh.scoreIcon60.setVisibility(View.GONE);
                vh.scoreIcon0.setVisibility(View.GONE);
                vh.starLeft.setVisibility(View.GONE);
                vh.starRight.setVisibility(View.GONE);
                vh.scoreIcon80.setVisibility(View.GONE);

                if (bean.score >= 80) {
                    vh.starLeft.setVisibility(View.VISIBLE);
                    vh.starRight.setVisibility(View.VISIBLE);
                    vh.scoreIcon80.setVisibility(View.VISIBLE);
                } else if (bean.score >= 60) {
                    vh.starLeft.setVisibility(View.VISIBLE);
                    vh.starRight.setVisibility(View.VISIBLE);
                    vh.scoreIcon60.setVisibility(View.VISIBLE);
                } else {
                    vh.starLeft.setVisibility(View.VISIBLE);
                    vh.scoreIcon60.setVisibility(View.VISIBLE);
                    vh.scoreIcon0.setVisibility(View.VISIBLE);
                }
                vh.scoreLayout.setVisibility(View.VISIBLE);
                vh.playIcon.setVisibility(View.VISIBLE);

                if (bean.if_playing_record) {
                    vh.playIcon.setImageResource(R.drawable.ic_pause_primary);
                } else {
                    vh.playIcon.setImageResource(R.drawable.ic_play);
                }

                vh.playIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Ignore the click while another row is recording or playing
                        boolean others=false;
                        for(int j=0;j<examples.size();j++)    {
                            if(j!=i&&(examples.get(j).if_recording||examples.get(j).if_playing_record)){
                                others=true;
                                break;
                            }
                        }
                        if(!others) {
                            selectedIndex = i;
                            if (!TextUtils.isEmpty(examples.get(selectedIndex).audiopath)) {
                                togglePlayback();
                            }
                        }
                    }
                });
            }
            else{
                vh.scoreIcon60.setVisibility(View.INVISIBLE);
                vh.scoreIcon0.setVisibility(View.INVISIBLE);
                vh.starLeft.setVisibility(View.INVISIBLE);
                vh.starRight.setVisibility(View.INVISIBLE);
                vh.scoreIcon80.setVisibility(View.INVISIBLE);
                vh.scoreLayout.setVisibility(View.GONE);
                vh.playIcon.setVisibility(View.GONE);
            }
            vh.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedIndex = i;
                    // A tap always moves the selection, but plays the row's sample only while the
                    // sentence chain is not playing. During the chain, the next completion
                    // continues from the row after the tapped one, because onCompletion advances
                    // selectedIndex.
                    if(samplePlayer==null||(!samplePlayer.isPlaying())) {
                        if (recordingPlayer == null) {
                            recordingPlayer = new MediaPlayer();
                        } else {
                            // Resetting the shared recordingPlayer also ends a take that was
                            // playing through it.
                            recordingPlayer.reset();
                        }
                        try {
                            if (selectedIndex == -1) selectedIndex = 0;
                            notifyDataSetChanged();
                            HBContent.ExampleBean tmp = examples.get(selectedIndex);
                            // The sample source is a non-empty cached file named videoCachePath +
                            // BookID + "_" + mp3, or else the proxy URL for mp3url with the file
                            // name appended. With neither, no data source is set, prepare fails
                            // and the exception is caught, so nothing plays.
                            String videopath = MainApp.videoCachePath + MainApp.bookInfo.m_BookID + "_" + tmp.mp3;
                            File tmpF = new File(videopath);
                            if (tmpF.exists() && tmpF.length() > 0) {
                                // 路径一：使用本地文件作为数据源
                                recordingPlayer.setDataSource(videopath);
                            } else {
                                if (!TextUtils.isEmpty(tmp.mp3url) && !TextUtils.isEmpty(tmp.mp3)) {
                                    // 路径二：使用网络流作为数据源
                                    String proxyUrl = MainApp.getProxyServer().getProxyUrl(tmp.mp3url + "&filename=" + tmp.mp3);
                                    recordingPlayer.setDataSource(proxyUrl);
                                }
                            }

                            recordingPlayer.prepare();
                            recordingPlayer.start();
                        } catch (IOException | IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }

                    notifyDataSetChanged();
                }
            });
            vh.recordIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Recording is refused while any other row is recording or playing its take,
                    // the same rule the play icon uses.
                    boolean others=false;
                    for(int j=0;j<examples.size();j++)    {
                        if(j!=i&&(examples.get(j).if_recording||examples.get(j).if_playing_record)){
                            others=true;
                            break;
                        }
                    }
                    if(!others) {
                        selectedIndex = i;
                        // Without microphone permission, RecordPermissionHandler is set as the
                        // activity's static callback and request code 9 is sent. On grant, it
                        // calls toggleRecording, which acts on selectedIndex as set just above.
                        if (outerHbMain().activity.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                            toggleRecording();
                        } else {
                            MainActivity mainActivity = outerHbMain().activity;
                            BaseActivity.PermissionCallback rPermHandler = new RecordPermissionHandler();
                            String[] permissions = {Manifest.permission.RECORD_AUDIO};
                            BaseActivity.permissionCallback = rPermHandler;
                            ActivityCompat.requestPermissions(mainActivity, permissions, 9);
                        }
                    }
                }
            });
            return view;
        }

        public void togglePlayback() {
            // Returns when selectedIndex is past the end. A call that finds the player playing
            // pauses it and clears this row's flag. A later call resets and plays the take from
            // the start rather than resuming.
            if(selectedIndex>=examples.size()) return;
            HBContent.ExampleBean tmp = examples.get(selectedIndex);
            if(recordingPlayer == null){
                recordingPlayer = new MediaPlayer();
            }else{
                if (recordingPlayer.isPlaying()) {
                    recordingPlayer.pause();
                    tmp.if_playing_record=false;
                    notifyDataSetChanged();
                    return;
                }else {
                    recordingPlayer.reset();
                }
            }
            try {
                recordingPlayer.setDataSource(tmp.audiopath);
                // The flag is set and the list refreshed before prepare, so the pause icon shows
                // at once. An IOException from the source or from prepare clears the flag again.
                // Completion goes to RecordCompletionListener with this row's bean.
                recordingPlayer.setOnCompletionListener(new RecordCompletionListener(this,tmp));
                tmp.if_playing_record=true;
                notifyDataSetChanged();
                recordingPlayer.prepare();
                recordingPlayer.start();
            }
            catch (IOException e) {
                e.printStackTrace();
                tmp.if_playing_record=false;
                notifyDataSetChanged();
            }
        }

        public void playSample() {
            if(samplePlayer==null){
                samplePlayer = new MediaPlayer();
            }else{
                samplePlayer.reset();
            }
            try {
                // Starts from the selected row, or from row 0 when nothing is selected, and
                // refreshes so that row is highlighted while it plays.
                if(selectedIndex==-1) selectedIndex=0;
                notifyDataSetChanged();
                HBContent.ExampleBean tmp = examples.get(selectedIndex);
                    String videopath = MainApp.videoCachePath + MainApp.bookInfo.m_BookID + "_" + tmp.mp3;
                    File tmpF = new File(videopath);
                    if (tmpF.exists() && tmpF.length() > 0) {
                        // 路径一：使用本地文件作为数据源
                        samplePlayer.setDataSource(videopath);
                    } else {
                        if (!TextUtils.isEmpty(tmp.mp3url)&&!TextUtils.isEmpty(tmp.mp3)){
                            // 路径二：使用网络流作为数据源
                            String proxyUrl = MainApp.getProxyServer().getProxyUrl(tmp.mp3url+"&filename="+tmp.mp3);
                            samplePlayer.setDataSource(proxyUrl);
                        }
                    }

                // Play the sentences one after another, then go back to the first one
                samplePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                    // Example with three sentences started at row 1: rows 1 and 2 play, then
                    // selectedIndex returns to 0 and the list refreshes without playing row 0.
                    if (selectedIndex < examples.size() - 1) {
                        selectedIndex++;
                        playSample();
                    } else {
                        selectedIndex = 0;
                        notifyDataSetChanged();
                    }
                    }
                });

                samplePlayer.prepare();
                samplePlayer.start();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void toggleRecording() {
            if(selectedIndex>=examples.size()) return;
            // Both players are paused first so no playback runs during the take.
            if (recordingPlayer != null&&recordingPlayer.isPlaying()) recordingPlayer.pause();
            if (samplePlayer != null&&samplePlayer.isPlaying()) samplePlayer.pause();
            HBContent.ExampleBean cur = examples.get(selectedIndex);
            // Stopping here does not clear if_recording.
            // RecordCompleteListener.onRecordFinished clears it once the WAV file exists.
            if (cur.if_recording) {
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    recorder = null;
                }
            } else {
                cur.if_recording = true;
                notifyDataSetChanged();

                Date utilDate = new Date();
                // The current time in milliseconds names the take. RecordCompleteListener reads
                // basePath + "_out.pcm", writes basePath + ".wav", and uses the same number as the
                // score task id.
                String fname = String.valueOf(utilDate.getTime());
                String basePath = recordDir + fname;
                // Recording time in seconds grows with the sentence length
                int duration = cur.en.length() / 12 + 2;
                if (recorder == null) {
                    recorder = AudioRecorder.RecorderBuilder.instance;
                }
                recorder.prepare(basePath, new RecordCompleteListener(this, basePath, cur, fname));
                // Any earlier timer is cancelled so it cannot stop this new take. A timer still
                // running after a manual stop finds recorder null and does nothing.
                if (recordTimer != null) recordTimer.cancel();
                recordTimer = new RecordTimer(duration * 1000, 1000);
                recordTimer.start();
                recorder.start(null);
            }
        }

        public class RecordTimer extends CountDownTimer {

            public RecordTimer(long millisInFuture, long countDownInterval) {
                super(millisInFuture, countDownInterval);
            }

            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // Returns once the page is scrolled out, where releasePlayers handles teardown.
                // Otherwise the take is stopped like a second tap on the record icon.
                if(content.scrollout) return;
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    recorder = null;
                }
            }

        }

        public class ItemViewHolder {
            public TextView enText;
            public TextView zhText;
            public ImageView scoreIcon60;
            public ImageView scoreIcon0;
            public ImageView playIcon;
            public ImageView starLeft;
            public ImageView starRight;
            public ImageView scoreIcon80;
            public ImageView recordIcon;
            public LinearLayout rowLayout;
            public LinearLayout scoreLayout;
        }

        /**
         * Called for the page being left and when the view is destroyed. Each member is set to
         * null, so the next use creates a new player or fetches the recorder again.
         */
        public void releasePlayers() {
            if(recordingPlayer!=null) {
                if(recordingPlayer.isPlaying()) {
                    recordingPlayer.stop();
                }
                recordingPlayer.release();
                recordingPlayer=null;
            }
            if(samplePlayer!=null) {
                if(samplePlayer.isPlaying()) {
                    samplePlayer.stop();
                }
                samplePlayer.release();
                samplePlayer=null;
            }
            if(recorder!=null) {
                recorder.release();
                recorder=null;
            }
            if(recordTimer!=null) {
                recordTimer.cancel();
                recordTimer = null;
            }
        }

        public class RecordPermissionHandler implements BaseActivity.PermissionCallback {
            @Override
            public void onPermissionResult(int requestCode, @NonNull int[] grantResults) {
                // Only request code 9, the one sent from the record icon, is handled. A denial or
                // an empty result shows a toast instead.
                if(requestCode==9) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        toggleRecording();
                    } else {
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        /**
         * Gives RecordCompleteListener and this adapter's click handlers access to the fragment
         * and its activity.
         */
        final hbMain outerHbMain(){
            return hbMain.this;
        }
    }

}
