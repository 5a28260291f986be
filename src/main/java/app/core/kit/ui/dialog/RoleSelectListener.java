package app.core.kit.ui.dialog;

import com.nordetor.mjxxyydd.columns.diandu.DianduMain;

import app.ui.roleselect.RoleSelectDialog;

/**
 * RoleSelectDialog's callback for the point-reading screen: carries the screen the chosen role is
 * applied to.
 */
public class RoleSelectListener implements RoleSelectDialog.RoleSelectCallback {
    public final DianduMain main;

    public RoleSelectListener(DianduMain main) {
        this.main = main;
    }
}
