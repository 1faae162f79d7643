/*
 * When the MediaPlayer finishes preparing, marks the owning AudioPlayer as Prepared and then calls
 * onPrepared on each listener in a snapshot of its listener list.
 */
package app.media.player;

import android.media.MediaPlayer;

public class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final AudioPlayer player;

    public PreparedListener(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.player.setState(AudioPlayer.PlayerState.Prepared);
        PlayerBase base = this.player;
        for (PlayerListener it : base.getListeners()) {
            it.onPrepared(base);
        }
    }
}
