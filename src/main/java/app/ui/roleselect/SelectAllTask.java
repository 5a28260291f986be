package app.ui.roleselect;

import app.core.kit.ui.dialog.RoleSelectListener;

/** After "select all", shows the dialogue from its first line. */
public class SelectAllTask implements Runnable {
    public final RoleSelectListener callback;

    public SelectAllTask(RoleSelectListener callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.main.contentListView.setSelection(0);
    }
}
