package app.wechat.login;

import android.widget.Toast;

import com.nordetor.mjxxyydd.MainActivity;

import org.json.JSONArray;

/**
 * Reports what WXpay/findpay (96) answers for the scanned WeChat account: [state, book id, trade
 * no]. It only tells the user; the book's activation comes from the backend at the next start.
 */
public class AuthResultHandler {
    public final MainActivity activity;
    public final JSONArray result;

    public AuthResultHandler(MainActivity activity, JSONArray result) {
        this.activity = activity;
        this.result = result;
    }

    public void handle() {
        if (result != null && "SUCCESS".equals(result.optString(0)))
            Toast.makeText(activity, "已找到本账号的购买记录。", Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(activity, "没有找到本课本的购买记录。", Toast.LENGTH_SHORT).show();
    }
}
