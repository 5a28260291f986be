package app.base.core.media;

import com.nordetor.mjxxyydd.MainActivity;

/**
 * Shows the licence (reply 102) that productInfo fetched, as PolicyLoader does.
 */
public class LicenseLoader extends PolicyLoader {
    public LicenseLoader(MainActivity activity, String html) {
        super(activity, html, "用户许可协议");
    }
}
