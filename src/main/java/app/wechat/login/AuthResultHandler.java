package app.wechat.login;

import android.widget.Toast;

import com.nordetor.mjxxyydd.MainActivity;
import com.nordetor.mjxxyydd.application.MainApp;

import org.json.JSONArray;

/**
 * Handles the reply of WXpay/findpay (96): [state, book id, trade no]. State "SUCCESS" means the
 * WeChat user has bought this book, which activates it on this device.
 */
public class AuthResultHandler {
    public final MainActivity activity;
    public final JSONArray result;

    public AuthResultHandler(MainActivity activity, JSONArray result) {
        this.activity = activity;
        this.result = result;
    }

    public void handle() {
        if (result != null && "SUCCESS".equals(result.optString(0)) && result.optInt(1) == MainApp.bookInfo.m_BookID) {
            MainApp.bookInfo.m_actived = true;
            MainApp.userInfo.m_CurTradeNo = result.optString(2);
            activity.refreshBackMenuTitle();
            Toast.makeText(activity, "已找回购买记录，课本已激活。", Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(activity, "没有找到本课本的购买记录。", Toast.LENGTH_SHORT).show();
    }
}
