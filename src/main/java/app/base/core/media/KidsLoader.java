package app.base.core.media;

import com.nordetor.mjxxyydd.MainActivity;

/**
 * Shows the children's privacy policy (reply 108) that productInfo fetched, as PolicyLoader does.
 */
public class KidsLoader extends PolicyLoader {
    public KidsLoader(MainActivity activity, String html) {
        super(activity, html, "儿童隐私保护指引");
    }
}
