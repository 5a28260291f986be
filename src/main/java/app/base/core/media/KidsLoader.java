package app.base.core.media;

import android.app.AlertDialog;
import android.text.Html;

import com.nordetor.mjxxyydd.MainActivity;

/**
 * Shows the children's privacy policy (reply 108)
 * that productInfo fetched through Ufiles/gethtml: the HTML as text in a dialog.
 */
public class KidsLoader {
    public final MainActivity activity;
    public final String html;

    public KidsLoader(MainActivity activity, String html) {
        this.activity = activity;
        this.html = html;
    }

    public void execute() {
        new AlertDialog.Builder(activity)
                .setTitle("儿童隐私保护指引")
                .setMessage(Html.fromHtml(html))
                .setPositiveButton("确定", null)
                .show();
    }
}
