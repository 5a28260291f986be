package app.ui.roleselect;

import com.nordetor.mjxxyydd.columns.diandu.DianduMain;

/** After a line was scored, keeps that line in view so its stars show. */
public class ScoreUpdateTask implements Runnable {
    public final DianduMain.DialogListener listener;

    public ScoreUpdateTask(DianduMain.DialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.main.contentListView.smoothScrollToPosition(listener.item.index);
    }
}
