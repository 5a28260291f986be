package com.nordetor.mjxxyydd;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Host configuration: Robolectric's MediaPlayer has no playback parameters (getPlaybackParams is
 * native and answers null), so this shadow keeps the speed the app sets.
 */
@Implements(MediaPlayer.class)
public class SpeedPlayerShadow extends ShadowMediaPlayer {
    private PlaybackParams params = new PlaybackParams().setSpeed(1f);

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams p) {
        params = p;
    }
}
