/*
 * Shows the word-game menu with two entries, whose click listeners are attached only once the game
 * parameters are on MainApp.bookInfo. If m_hasGamePara is false, onViewCreated sends a request
 * with funcid 121, and onDataReceived reads six values from the first row of the reply, sets the
 * flag and then attaches the listeners. Otherwise the listeners are attached at once. Until then,
 * tapping either entry does nothing.
 */
package com.nordetor.mjxxyydd.columns.games;

import app.ui.gamedialog.NormalModeClickListener;
import app.ui.gamedialog.CrossModeClickListener;
import app.media.HostFragment;
import app.media.HttpRequestTask;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;

import java.util.HashMap;

import org.json.JSONArray;

public class gameHome extends HostFragment {
    public LinearLayout linkLinkLayout;
    public LinearLayout crossWordLayout;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        currentPath="GameHome";
        View root = inflater.inflate(R.layout.fragment_gamehome, container, false);
        return root;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.bookInfo.m_BookName, "单词游戏");

        linkLinkLayout = rootView.findViewById(R.id.llLinkLink);
        crossWordLayout = rootView.findViewById(R.id.llCrossWord);

        ImageView ivLink = rootView.findViewById(R.id.ivLinkLink);
        ImageView ivCross = rootView.findViewById(R.id.ivCrossword);
        if (!MainApp.bookInfo.m_hasGamePara) {
            // The request is built by hand with the common parameters and mode 1, and runs on the
            // shared cachedPool executor.
            HttpRequestTask task = new HttpRequestTask(activity);
            String funcId = String.valueOf(121);
            HashMap<String, String> params = new HashMap<>();
            params.put("funcid", funcId);
            task.addCommonParams(params);
            task.mode = 1;
            task.url = "https://app.example/v2/game/gamepara";
            task.executeOnExecutor(HttpRequestTask.cachedPool, new String[0]);
        }
        else
        {
            linkLinkLayout.setOnClickListener(new NormalModeClickListener(this));
            crossWordLayout.setOnClickListener(new CrossModeClickListener(this));
        }
        // The pictures are set on both branches, so they show even while the parameters are still
        // loading.
        ivLink.setImageResource(R.drawable.pic_link);
        ivCross.setImageResource(R.drawable.pic_cross);
    }
    @Override
    public void onDataReceived(int url_type, String uuid, JSONArray result, String func,byte[] body) {
        if (url_type== 121) {
            // A null or empty reply leaves the flag false and the entries without listeners, so
            // the request is sent again the next time this view is created.
            if (result != null&&result.length()>0) {
                JSONArray paramrray=result.optJSONArray(0);
                // Each value is taken by position, with a default when it is absent. A first row
                // of just [45] gives 45 for m_ContinueStartSecond and 95, 120, 95, 70 and 98 for
                // the rest.
                MainApp.bookInfo.m_ContinueStartSecond=paramrray.optInt(0,60);
                MainApp.bookInfo.m_ContinueDecRate=paramrray.optInt(1,95);
                MainApp.bookInfo.m_ContinueStartCross=paramrray.optInt(2,120);
                MainApp.bookInfo.m_ContinueDecCross=paramrray.optInt(3,95);
                MainApp.bookInfo.m_ContinueShowRate=paramrray.optInt(4,70);
                MainApp.bookInfo.m_ContinueDecLetter=paramrray.optInt(5,98);
                // The flag is set only after all six values are stored, and later visits then skip
                // the request.
                MainApp.bookInfo.m_hasGamePara=true;
                linkLinkLayout.setOnClickListener(new NormalModeClickListener(this));
                crossWordLayout.setOnClickListener(new CrossModeClickListener(this));
            }
        }
    }
}
