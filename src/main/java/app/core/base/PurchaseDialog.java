package app.core.base;

import android.app.AlertDialog;

import com.nordetor.mjxxyydd.MainActivity;
import com.nordetor.mjxxyydd.R;

/**
 * Tells the user that the book is not activated yet and offers the buy screen.
 */
public class PurchaseDialog {
    public final MainActivity activity;

    public PurchaseDialog(MainActivity activity) {
        this.activity = activity;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle("课本未激活")
                .setMessage("本课本尚未激活，激活后可使用全部内容。")
                .setPositiveButton("激活使用", (dialog, which) -> {
                    activity.dismissOverlays();
                    activity.navController.navigate(R.id.id_goBuy);
                })
                .setNegativeButton("以后再说", null)
                .show();
    }
}
