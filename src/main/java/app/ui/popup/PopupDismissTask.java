/*
 * Runnable that dismisses the unit's popup when one is open and then clears the field, so a
 * repeated or late run does nothing.
 */
package app.ui.popup;

import android.widget.PopupWindow;

import com.nordetor.mjxxyydd.columns.exercise.exerUnit;

// 弹出窗口隐藏任务
public class PopupDismissTask implements Runnable {
    public final exerUnit unit;

    public PopupDismissTask(exerUnit unit) {
        this.unit = unit;
    }

    @Override
    public void run() {
        PopupWindow popup = unit.popup;
        if (popup != null) {
            popup.dismiss();
            unit.popup = null;
        }
    }
}
