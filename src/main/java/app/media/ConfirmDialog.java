/*
 * Builds the AlertDialog once in the constructor; show() only displays it. Both buttons report to
 * one listener with the tag and extra captured at construction, so a shared listener can tell
 * several dialogs apart by tag.
 */
package app.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A yes/no question. The listener gets result 1 for OK, 0 for cancel, with the tag and extra the
 * dialog was made with.
 */
public class ConfirmDialog {
    public interface ResultListener {
        void onResult(int result, int tag, String extra);
    }

    /**
     * Closing with back or an outside touch presses neither button, so the listener hears nothing.
     */
    final AlertDialog dialog;

    public ConfirmDialog(Activity activity, String message, String title, final String extra, final int tag, final ResultListener listener) {
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // A null listener is allowed; the button then just closes the dialog.
                        if (listener != null) listener.onResult(1, tag, extra);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) listener.onResult(0, tag, extra);
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }
}
