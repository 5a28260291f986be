package app.base.core.media;

import android.app.AlertDialog;
import android.text.Html;

import com.nordetor.mjxxyydd.MainActivity;

/**
 * Shows the policy (reply 101) that productInfo fetched through Ufiles/gethtml: the HTML as text
 * in a dialog. LicenseLoader and KidsLoader show the other two texts under their own titles.
 */
public class PolicyLoader {
    public final MainActivity activity;
    public final String html, title;

    public PolicyLoader(MainActivity activity, String html) {
        this(activity, html, "隐私政策");
    }

    PolicyLoader(MainActivity activity, String html, String title) {
        this.activity = activity;
        this.html = html;
        this.title = title;
    }

    public void execute() {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(Html.fromHtml(html))
                .setPositiveButton("确定", null)
                .show();
    }
}
