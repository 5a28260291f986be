package app.ui.roleselect;

import app.core.kit.ui.dialog.RoleSelectListener;

/** After a role is chosen, scrolls the dialogue to that role's line. */
public class ScrollToRoleTask implements Runnable {
    public final RoleSelectListener callback;
    public final int position;

    public ScrollToRoleTask(RoleSelectListener callback, int position) {
        this.callback = callback;
        this.position = position;
    }

    @Override
    public void run() {
        callback.main.contentListView.smoothScrollToPosition(position);
    }
}
