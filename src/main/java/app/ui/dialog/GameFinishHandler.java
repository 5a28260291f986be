/*
 * Turns the finish dialog's result into action on the hbGameLink: both branches stop the
 * activity's playback first, then true starts a new game and false navigates to the
 * id_huibenwordlist destination.
 */
package app.ui.dialog;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.columns.huiben.hbGameLink;

public class GameFinishHandler implements GameFinishDialog.GameFinishListener, app.ui.gamedialog.GameFinishDialog.GameFinishListener {
    public final hbGameLink link;

    public GameFinishHandler(hbGameLink link) {
        this.link = link;
    }

    public void onResult(boolean pContinueGame){
        if(pContinueGame){
            this.link.activity.stopPlaying();
            this.link.startNewGame();
        }else{
            this.link.activity.stopPlaying();
            this.link.activity.navController.navigate(R.id.id_huibenwordlist);
        }
    }
}
