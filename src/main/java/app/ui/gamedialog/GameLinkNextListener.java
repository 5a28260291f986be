/*
 * Acts on the link game's end-of-game result. Back stops playback and returns to unit selection;
 * Next stops playback and then starts another board or routes to purchase. In continue mode,
 * marked by a unit index of -100, an unactivated book with ads enabled gets the purchase dialog;
 * otherwise the continue index advances by one.
 */
package app.ui.gamedialog;

import app.core.base.PurchaseDialog;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.columns.games.gameLink;
import com.nordetor.mjxxyydd.userdata.DataSave;
import com.nordetor.mjxxyydd.userdata.GameUnit;

// 游戏完成对话框结果监听器
public class GameLinkNextListener implements GameFinishDialog.GameFinishListener {

    public final gameLink link;

    public GameLinkNextListener(gameLink gl) {
        link = gl;
    }

    @Override
    public void onResult(boolean isnext) {
        if (isnext) {
            // 下一个游戏
            link.activity.stopPlaying();
            if (DataSave.Game_select_unitindex == -100) { // 继续游戏
                if (!MainApp.bookInfo.m_actived && !MainApp.adsDisabled) {
                    PurchaseDialog pd = new PurchaseDialog(link.activity);
                    pd.show();
                } else {
                    DataSave.Game_continue_index += 1;
                    link.startNewBoard();
                }
            } else {
                // The unit after the current index is looked up. A null entry means there is no
                // next unit. A usertype above zero lets its id and index become the selection
                // before the new board starts; any other value goes to unit selection and opens
                // the purchase dialog.
                GameUnit gameunit = DataSave.Game_unitlist.get(DataSave.Game_select_unitindex + 1);
                if (gameunit != null) {
                    if (gameunit.usertype > 0) {
                        DataSave.Game_select_unitid = String.valueOf(gameunit.unitid);
                        DataSave.Game_select_unitindex = gameunit.index;
                        link.startNewBoard();
                    } else {
                        link.activity.navController.navigate(R.id.id_gameunit);
                        PurchaseDialog pd = new PurchaseDialog(link.activity);
                        pd.show();
                    }
                } else {
                    // 没有下一单元，返回单元选择页面
                    link.activity.navController.navigate(R.id.id_gameunit);
                }
            }
        } else {
            // 返回单元选择页面
            link.activity.stopPlaying();
            link.activity.navController.navigate(R.id.id_gameunit);
        }
    }
}
