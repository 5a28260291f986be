/*
 * Shows ic_playdd on the PhoneticSayfast icon when its clip ends, unless that screen has stopped.
 */
package app.phonetic.listener;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.columns.phonetic.PhoneticSayfast;

public class SayfastPlayCompletionListener implements MediaPlayer.OnCompletionListener {
    public final PhoneticSayfast sayfast;
    public final ImageView icon;

    public SayfastPlayCompletionListener(PhoneticSayfast sayfast, ImageView imageView) {
        this.sayfast = sayfast;
        icon = imageView;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A callback that arrives after stop returns here, so the view is not changed.
        if (sayfast.stopped) return;
        icon.setImageResource(R.drawable.ic_playdd);
    }
}
