/*
 * Click handler that sets the shared book state's game type to 1, then navigates the home screen's
 * activity to the unit-selection destination.
 */
package app.ui.gamedialog;

import android.view.View;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.columns.games.gameHome;

// 设置游戏类型1并进入单元选择
public class CrossModeClickListener implements View.OnClickListener {
    public final gameHome home;

    public CrossModeClickListener(gameHome gh) {
        home = gh;
    }

    @Override
    public void onClick(View view) {
        MainApp.bookInfo.m_gametype = 1;
        home.activity.navController.navigate(R.id.id_gameunit);
    }
}
