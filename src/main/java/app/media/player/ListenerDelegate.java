/*
 * Forwards each MediaPlayer prepared callback to the listener passed at construction, handing over
 * the same MediaPlayer unchanged.
 */
package app.media.player;

import android.media.MediaPlayer;

public class ListenerDelegate implements MediaPlayer.OnPreparedListener {
    public final MediaPlayer.OnPreparedListener delegate;

    public ListenerDelegate(AudioPlayer player, MediaPlayer.OnPreparedListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        delegate.onPrepared(player);
    }
}
