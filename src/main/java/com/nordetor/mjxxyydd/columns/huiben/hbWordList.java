/*
 * Lists the words of the selected picture book and leads to word study or the word game.
 * onViewCreated sets the title to the selected book name, wires the back, study and play buttons,
 * and either reuses words already loaded or requests them with function 135 for
 * DataSave.hb_select_bookid. onDataReceived parses each row into HBWord and calls showWords, which
 * attaches WordAdapter and a row click listener. Before navigating, each study or play action
 * hands the shared list, and for study a start position, to DataSave.
 */
package com.nordetor.mjxxyydd.columns.huiben;

import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.userdata.DataSave;
import com.nordetor.mjxxyydd.userdata.HBWord;

import java.util.ArrayList;

import org.json.JSONArray;

public class hbWordList extends HostFragment {


    /**
     * Stays null until the first response arrives; onViewCreated reuses it when it isn't empty, so
     * the request runs once per fragment instance.
     */
    public ArrayList<HBWord> words;
    public ListView wordListView;

    public hbWordList() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                              ViewGroup container, Bundle savedInstanceState) {

        currentPath = "HBWordlist";
        return inflater.inflate(R.layout.fragment_hbword_list, container, false);
    }


    @Override
    public void onDataReceived(int FuncID, String diagURL, JSONArray data, String strings,byte[] bytes) {

        // Only function 135 is handled, the same id passed to loadHbWords.
        if (FuncID == 135) {
            if ( data!=null){
                //解析网络数据
                words=new ArrayList<>();
                for (int i=0;i<data.length();i++){
                    JSONArray bk=data.optJSONArray(i);
                    // Columns are read by position; columns 3, 9 and 10 are skipped, and a missing
                    // value becomes 0 or "".
                    int book_id=bk.optInt(0,0);
                    int unit_id=bk.optInt(1,0);
                    int word_id=bk.optInt(2,0);
                    String worden=bk.optString(4,"");
                    String wordzh=bk.optString(5,"");
                    String phonetic=bk.optString(6,"");
                    String audio=bk.optString(7,"");
                    String photo=bk.optString(8,"");
                    String audiourl=bk.optString(11,"");
                    String photourl=bk.optString(12,"");
                    //清理多余空格
                    wordzh=wordzh.replaceAll("#", "");
                    wordzh=wordzh.replaceAll("  "," ");
                    wordzh=wordzh.replaceAll("","");
                    wordzh=wordzh.replaceAll("","");

                    HBWord item=new HBWord();
                    item.book_id=book_id;
                    item.unit_id=unit_id;
                    item.word_id=word_id;
                    item.worden=worden;
                    item.wordzh=wordzh;
                    item.phonetic=phonetic;
                    item.photo=photo;
                    item.photourl=photourl;
                    item.audio=audio;
                    item.photourl=photourl;
                    item.photourl=photourl;
                    item.audiourl=audiourl;
                    // Index matches the word's list position, which is also the position the list
                    // view reports.
                    item.index=words.size();
                    words.add(item);
                }

            } else {
                // With null data the method returns here, and words keeps its previous value,
                // which is null on the first load.
                Toast.makeText(activity, "未获取到单词！", Toast.LENGTH_SHORT).show();
                return;
            }

            if (words.size()>0){
                showWords();
            }else {
                Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Creates a new adapter over the same list on each call; the click listener stores the tapped
     * position as the starting word.
     */
    public final void showWords(){
        WordAdapter adap = new WordAdapter(activity, words);
        wordListView.setAdapter(adap);

        wordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                activity.dismissOverlays();
                //更新以选择单词
                DataSave.hb_select_wordposition=position;
                // DataSave gets the reference to this list, not a copy, so changes on either side
                // are shared.
                DataSave.hb_wordlist=words;
                //进入单词学习
                activity.navController.navigate(R.id.id_huibenwordmain);
            }
        });
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(DataSave.hb_select_bookname,"");

        wordListView = rootView.findViewById(R.id.lvWordlist);

        TextView Title= rootView.findViewById(R.id.tvTitle);
        Button BtPlay= rootView.findViewById(R.id.btPlay);
        Button BtStudy= rootView.findViewById(R.id.btStudy);
        Title.setText("");

        View back= rootView.findViewById(R.id.ivBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.dismissOverlays();
                //返回绘本主页
                activity.navController.navigate(R.id.id_huibenmain);
            }
        });

        BtStudy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.dismissOverlays();
                //更新以选择单词
                DataSave.hb_select_wordposition=0;
                DataSave.hb_wordlist=words;
                //进入单词学习
                activity.navController.navigate(R.id.id_huibenwordmain);
            }
        });

        BtPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.dismissOverlays();
                //更新以选择单词
                DataSave.hb_wordlist=words;
                //启动单词游戏
                activity.navController.navigate(R.id.id_huibengamelink);
            }
        });

        // Tapping Study or Play before the response arrives stores a null list in DataSave.
        if (words==null || words.size()==0) {
            HttpRequestTask task = new HttpRequestTask(activity);
            //获取绘本单词
            task.loadHbWords(String.valueOf(135), String.valueOf(DataSave.hb_select_bookid), "");
        }else {
            showWords();
        }

    }

    //显示单词列表
    public static class WordAdapter extends BaseAdapter {

        public final ArrayList<HBWord> words;
        public LayoutInflater inflater;

        public WordAdapter(Context context, ArrayList<HBWord> words) {
            this.words = words;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Returns 0 for a null list, so the list view shows nothing.
            return words!=null? words.size():0;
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
            WordViewHolder holder;

            // A new row inflates the layout and keeps its three text views in the tag; a recycled
            // row reads them back from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_wordlist_simple, parent, false);
                holder = new WordViewHolder();
                holder.wordText = convertView.findViewById(R.id.tv);
                holder.phoneticText = convertView.findViewById(R.id.tv2);
                holder.zhText = convertView.findViewById(R.id.tv3);

                convertView.setTag(holder);
            } else {
                holder = (WordViewHolder) convertView.getTag();
            }

            HBWord word = this.words.get(position);
            holder.wordText.setText(word.worden);
            holder.phoneticText.setText(word.phonetic);
            holder.zhText.setText(word.wordzh);

            return convertView;
        }

        public static class WordViewHolder {
            public TextView wordText;
            public TextView phoneticText;
            public TextView zhText;
        }
    }

}
