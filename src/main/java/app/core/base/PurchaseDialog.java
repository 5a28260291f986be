package app.core.base;

import android.app.AlertDialog;

import com.nordetor.mjxxyydd.MainActivity;
import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.application.MainApp;

import app.common.util.text.AppUtils;
import app.media.HttpRequestTask;

/**
 * Tells the user that the book is not activated yet and offers the buy screen, or a WeChat QR
 * login that finds a purchase made under that WeChat account (request 95; MainActivity shows the
 * WechatLoginDialog from its reply).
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
                .setNeutralButton("微信扫码登录", (dialog, which) -> {
                    HttpRequestTask task = new HttpRequestTask(activity);
                    AppUtils.applyParams("funcid", String.valueOf(95), "deviceid", MainApp.deviceId, task);
                    task.mode = 1;
                    task.url = "https://app.example/v2/WXpay/loginqcode";
                    task.executeOnExecutor(HttpRequestTask.cachedPool);
                })
                .setNegativeButton("以后再说", null)
                .show();
    }
}
