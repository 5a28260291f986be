/*
 * When an example clip on the read screen ends, shows the play image, marks the example as not
 * playing and refreshes the read adapter so its rows redraw.
 */
package app.phonetic.listener;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.columns.phonetic.PhoneticRead;
import com.nordetor.mjxxyydd.userdata.ExampleData;

public class ReadPlayCompletionListener implements MediaPlayer.OnCompletionListener {
    public final PhoneticRead read;
    public final ImageView icon;
    public final ExampleData example;

    public ReadPlayCompletionListener(PhoneticRead read, ImageView imageView, ExampleData exampleData) {
        this.read = read;
        icon = imageView;
        example = exampleData;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (read.stopped) return;
        icon.setImageResource(R.drawable.ic_playdd);
        example.isplaying = false;
        // Refreshing after isplaying is cleared lets the adapter redraw from the updated example
        // state.
        read.adapter.notifyDataSetChanged();
    }
}
