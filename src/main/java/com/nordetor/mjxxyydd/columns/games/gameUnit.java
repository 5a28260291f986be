/*
 * Shows the game units of the current book in a grid, filled from a server reply. onViewCreated
 * hides the continuous-mode panel, shows a waiting popup, starts a request with func id 122, the
 * book id and game type, and binds an adapter to the still empty units list. onDataReceived turns
 * each reply row into a GameUnit, or into the continuous-mode summary when its unit id is 0, then
 * refreshes the grid, wires the panel and dismisses the popup. Tapping a unit or the panel either
 * opens a PurchaseDialog or writes the choice into DataSave statics and navigates to one of two
 * game screens picked by the book's game type.
 */
package com.nordetor.mjxxyydd.columns.games;

import app.core.base.PurchaseDialog;
import app.base.core.tools.media.AudioConverter;
import app.common.util.text.AppUtils;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.media.HostFragment;
import app.media.HttpRequestTask;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.userdata.DataSave;
import com.nordetor.mjxxyydd.userdata.GameUnit;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class gameUnit extends HostFragment
{
    /**
     * Filled only by onDataReceived, in reply order, so each unit's index equals its grid
     * position; the same list object is later assigned to DataSave.Game_unitlist.
     */
    public ArrayList<GameUnit> units;
    /**
     * Kept so the adapter's getView can inflate rows.
     */
    public LayoutInflater inflater;
    public GameUnitAdapter adapter;

    public LinearLayout continueLayout;
    public TextView continueCountView;
    public TextView continueRateView;



    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;
        currentPath = "GameUnit";

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_gameunit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.bookInfo.m_BookName, "单词游戏");

        continueLayout = rootView.findViewById(R.id.llContinue);
        continueCountView = rootView.findViewById(R.id.tvContinueCount);
        continueRateView = rootView.findViewById(R.id.tvContinueRate);
        // INVISIBLE rather than GONE keeps the panel's space, so the grid does not shift when the
        // reply makes it visible.
        continueLayout.setVisibility(View.INVISIBLE);

        //show waiting popwindow
        popup = new PopupWindow();
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        // The popup is dismissed when func id 122 is handled, or in onDestroyView if the view goes
        // away first.
        popup.setFocusable(true);
        View contentview = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
        popup.setContentView(contentview);
        popup.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // Starts empty, so the adapter shows no cells until the reply is parsed.
        units = new ArrayList<>();

        //在线读取数据
        HttpRequestTask task = new HttpRequestTask(this.activity);
        final String api_funcid = "122";
        final String api_gametype = String.valueOf(MainApp.bookInfo.m_gametype);
        // onDataReceived matches on the same func id 122 sent here.
        HashMap<String, String> params = (HashMap<String, String>) AppUtils.mapOf("funcid", api_funcid, "marketid", "A");
        AppUtils.putTwo(MainApp.bookInfo.m_BookID, params,"bookid", "gametype", api_gametype);

        task.addCommonParams(params);
        task.mode = 1;
        task.url = "https://api.wordgame.example/v2/game/gameunit";
        task.executeOnExecutor(HttpRequestTask.cachedPool, new String[0]);

        //gridview list
        GridView gridView = rootView.findViewById(R.id.gvGameUnit);
        // Bound before any data arrives; onDataReceived calls notifyDataSetChanged once units is
        // filled.
        adapter = new GameUnitAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new UnitClickListener());

        // The column count is how many whole 78dp cells fit into MainApp.screenWidth, and integer
        // division drops any remainder. For example, 1080 / 234 (78dp at density 3) gives 4
        // columns.
        gridView.setNumColumns(MainApp.screenWidth / AudioConverter.dpToPx(activity, 78.0F));

    }

    @Override
    public void onDataReceived(int funcid, String jsondata, JSONArray array, String url, byte[] bytes)
    {
        // Replies for any other func id are ignored, and the popup stays up.
        if(funcid == 122) {
            int continue_count = 0;
            int avgrate = 0;

            // With a null array no units are added, yet the panel below is still shown with a
            // count of 0 and a rate of 0%.
            if(array != null) {
                for (int i = 0; i < array.length(); i++) {

                    // Each row is a positional array of user type, unit id, name, rate and time;
                    // absent fields fall back to the defaults given, so a missing user type of -1
                    // shows as locked.
                    JSONArray objItem = array.optJSONArray(i);
                    int usertype = objItem.optInt(0, -1);
                    int unitid = objItem.optInt(1, 0);
                    String unitname = objItem.optString(2, "");
                    int gamerate = objItem.optInt(3, 0);
                    int gametime = objItem.optInt(4, 0);

                    // unit id 0 carries the summary for the continuous mode
                    if(unitid == 0){
                        // The summary row reuses the time column as the count of levels passed and
                        // the rate column as the average rate.
                        continue_count = gametime;
                        avgrate = gamerate;
                        continue;
                    }

                    GameUnit unit = new GameUnit();
                    unit.unitname = unitname;
                    // The rate is divided by 100 with integer division, so 8750 shows as "87%" and
                    // 50 as "0%"; only an exact 0 shows "--".
                    if (gamerate == 0)
                        unit.gamerate = "--";
                    else
                        unit.gamerate = gamerate / 100 + "%";

                    // The value is split by 60 into the parts before and after the quote marks,
                    // with no zero padding, so 125 shows as 2'5".
                    if (gametime == 0)
                        unit.gametime = "--";
                    else
                        unit.gametime = gametime / 60 + "\'" + gametime % 60 + "\"";

                    unit.usertype = usertype;
                    unit.unitid = unitid;
                    // Taken before add, so the first unit gets 0 and each index matches its
                    // adapter position.
                    unit.index = units.size();
                    units.add(unit);

                }     //for

            }


            adapter.notifyDataSetChanged();

            continueLayout.setVisibility(View.VISIBLE);
            String s = "已连过" + continue_count + "关";
            continueCountView.setText(s);
            // The average uses the same divide-by-100 scaling as the unit rates, e.g. 6400 shows
            // as 64%.
            s = "总正确率" + avgrate/100 + "%";
            continueRateView.setText(s);

            FrameLayout fl = rootView.findViewById(R.id.flContinueTitle);
            // The lock overlay shows unless the book is activated or ads are disabled; the click
            // handler checks the same condition again when tapped.
            if(MainApp.bookInfo.m_actived || MainApp.adsDisabled)
                fl.setForeground(null);
            else
                fl.setForeground(getResources().getDrawable(R.drawable.ic_locked));

            continueLayout.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if(MainApp.bookInfo.m_actived || MainApp.adsDisabled) {
                                activity.prepareGame();
                                // Continuous mode uses unit id "0", index -100 and zeroed
                                // counters, unlike a single unit, which sets the continue index to
                                // -1.
                                DataSave.Game_select_unitid = "0";
                                DataSave.Game_select_unitindex = -100;
                                DataSave.Game_continue_index = 0;
                                DataSave.Game_continue_answercount = 0;
                                DataSave.Game_continue_correctcount = 0;

                                // Game type 0 opens the link game; any other value opens the cross
                                // game.
                                if(MainApp.bookInfo.m_gametype == 0)
                                    activity.navController.navigate(R.id.id_gamelink);
                                else
                                    activity.navController.navigate(R.id.id_gamecross);

                            }else{
                                PurchaseDialog pd = new PurchaseDialog(activity);
                                pd.show();
                            }
                        }
                    }
            );

            if (popup != null) {
                popup.dismiss();
                // Cleared so onDestroyView does not dismiss it a second time.
                popup = null;
            }
        }

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Covers leaving the screen before the reply arrives.
        if(popup != null) {
            popup.dismiss();
            popup = null;
        }
    }




    /**
     * Reads units directly, so its count always matches the list's current size.
     */
    public class GameUnitAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Rows are recycled, and the holder stored in the tag avoids repeated findViewById
            // calls.
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.item_gameunit, parent, false);
                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.tvTitle);
                holder.rateView = convertView.findViewById(R.id.tvRate);
                holder.timeView = convertView.findViewById(R.id.tvTime);
                holder.lockLayout = convertView.findViewById(R.id.flGameUnit);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            GameUnit unit = units.get(position);

            holder.titleView.setText(unit.unitname);
            holder.rateView.setText(unit.gamerate);
            holder.timeView.setText(unit.gametime);
            // A user type of 0 or less marks the unit locked; the else branch clears the overlay a
            // recycled row may still carry.
            if(unit.usertype <=0 )
                holder.lockLayout.setForeground(getResources().getDrawable(R.drawable.ic_locked));
            else
                holder.lockLayout.setForeground(null);

            return convertView;
        }


        public class ViewHolder{
            public TextView titleView;
            public TextView rateView;
            public TextView timeView;
            public FrameLayout lockLayout;
        }
    }


    public class UnitClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes units directly, since the adapter shows them in list order.
            GameUnit unit = units.get(position);
            if(unit == null)
                return;

            // Locked units open the PurchaseDialog instead of a game.
            if(unit.usertype <=0 ) {
                PurchaseDialog pd = new PurchaseDialog(activity);
                pd.show();
            }else {
                activity.prepareGame();
                // The game screens get the whole list plus the chosen id and index; a continue
                // index of -1 marks single-unit play.
                DataSave.Game_unitlist = units;
                DataSave.Game_select_unitid = String.valueOf(unit.unitid);
                DataSave.Game_select_unitindex = unit.index;
                DataSave.Game_continue_index = -1;

                if(MainApp.bookInfo.m_gametype == 0)
                    activity.navController.navigate(R.id.id_gamelink);
                else
                    activity.navController.navigate(R.id.id_gamecross);

            }


        }
    }
}
