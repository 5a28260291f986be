package app.base.core.media;

import android.app.AlertDialog;
import android.text.Html;

import com.nordetor.mjxxyydd.MainActivity;

/**
 * Shows the policy (reply 101)
 * that productInfo fetched through Ufiles/gethtml: the HTML as text in a dialog.
 */
public class PolicyLoader {
    public final MainActivity activity;
    public final String html;

    public PolicyLoader(MainActivity activity, String html) {
        this.activity = activity;
        this.html = html;
    }

    public void execute() {
        new AlertDialog.Builder(activity)
                .setTitle("隐私政策")
                .setMessage(Html.fromHtml(html))
                .setPositiveButton("确定", null)
                .show();
    }
}
