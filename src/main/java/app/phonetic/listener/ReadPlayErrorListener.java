/*
 * On a read-screen playback error, resets the player, forgets the playing icon, clears the
 * example's playing flag and refreshes the adapter; it does none of this once the screen is
 * stopped.
 */
package app.phonetic.listener;

import android.media.MediaPlayer;

import com.nordetor.mjxxyydd.columns.phonetic.PhoneticRead;
import com.nordetor.mjxxyydd.userdata.ExampleData;

public class ReadPlayErrorListener implements MediaPlayer.OnErrorListener {
    public final PhoneticRead read;
    public final ExampleData example;

    public ReadPlayErrorListener(PhoneticRead read, ExampleData exampleData) {
        this.read = read;
        example = exampleData;
    }
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (read.stopped) return false;
        mp.reset();
        read.playingIcon = null;
        example.isplaying = false;
        read.adapter.notifyDataSetChanged();
        // Returning false leads MediaPlayer on to its completion listener, if one is set.
        return false;
    }
}
