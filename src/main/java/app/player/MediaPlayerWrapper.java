/*
 * Adapts an AudioPlayer, which holds an Android MediaPlayer, to the PlayerWrapper operations
 * driven from JS. load() builds a fresh AudioPlayer, registers this object as its state, playback
 * and visualizer listener, and prepares it with the blocking prepare(). Only onPrepared stores it
 * in player, so isLoaded and the control methods do nothing until then. Progress, audio level,
 * end-of-media and error events arrive through the listener methods and go to JS through the base
 * class's send and notify helpers. pause, play, restart, setVolume, setPlaybackRate and clear
 * synchronize on this.
 */
package app.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import app.media.player.AudioPlayer;
import app.media.player.ListenerDelegate;
import app.media.player.PlayerBase;
import app.media.player.PlayerListener;
import app.media.player.PreparedListener;
import app.util.ViewUtil;
import app.webview.js.JsInterfaceManager;
import com.brabezo.april30.android.components.webview_interface.player.PlayerViewContainer;
import java.io.File;

public final class MediaPlayerWrapper extends PlayerWrapper implements PlayerListener, AudioPlayer.PlayerListener, AudioPlayer.VisualizerListener
{
    public MediaPlayerWrapper(Context context, JsInterfaceManager manager, String id, PlayerViewContainer containerView)
    {
        super(context, manager, id, containerView);
    }

    /**
     * Set only in onPrepared and reset to null by clear() and load(), so a non-null value means a
     * prepared player.
     */
    public AudioPlayer player;

    @Override
    public void setPlaybackRate(double playbackRate)
    {
        synchronized (this)
        {
            // The rate is kept even when no player is loaded; play() applies the wrapper's rate
            // again each time it starts playback.
            this.playbackRate = playbackRate;

            if (player != null)
            {
                player.setSpeed((float)playbackRate);
            }
        }
    }

    @Override
    public void updateProgress(boolean emitTimeUpdateEvent)
    {
        if (player == null)
        {
            return;
        }

        double current = currentTime;

        // MediaPlayer reports milliseconds, so 0.001 gives seconds, e.g. 42500 ms becomes 42.5. A
        // player with no MediaPlayer counts as 0.
        double p = (player.mediaPlayer == null ? 0 : player.mediaPlayer.getCurrentPosition()) * 0.001;
        double d = (player.mediaPlayer == null ? 0 : player.mediaPlayer.getDuration()) * 0.001;

        // MediaPlayer.getDuration returns -1 when the length is unknown; d is then -0.001 and
        // neither stored value changes.
        if (d >= 0 && p >= 0)
        {
            currentTime = p;
            duration = d;
        }

        // Clamps a position reported past the end, e.g. 61.2 s against a 61.0 s duration becomes
        // 61.0.
        if (currentTime > duration)
        {
            currentTime = duration;
        }

        // A time update is sent only when the clamped time really changed and the caller asked for
        // the event.
        if (current != currentTime)
        {
            if (emitTimeUpdateEvent)
            {
                sendTimeUpdate();
            }
        }
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onStateChanged(AudioPlayer audioPlayer, AudioPlayer.PlayerState state)
    {
        Log.d("PlayerWrapperMediaPlayer", "Status Change : " + id + "," + state);

        // Only StoppedAtEnd reaches the play callback; other states are just logged.
        if (state == AudioPlayer.PlayerState.StoppedAtEnd)
        {
            notifyPlayCallback();
        }
    }

    @Override
    public void onAudioLevel(AudioPlayer player, float level)
    {
        // amplitude is written under the lock, but sendAmplitude runs outside it.
        synchronized (this)
        {
            amplitude = level;
        }

        sendAmplitude();
    }

    @Override
    public synchronized void clear()
    {
        super.clear();

        // The old player goes through release() before its reference is dropped.
        if (player != null)
            player.release();

        player = null;

        // Taking the container off its parent touches Android views, so it is posted to the web
        // view's thread along with dropping the follower state.
        manager.webView.post(new Runnable()
        {
            @Override
            public void run()
            {
                ViewUtil.INSTANCE.removeFromParent(containerView);

                if (state != null)
                {
                    manager.removeFollower(state);
                }

                state = null;
            }
        });
    }

    @Override
    public boolean isReady()
    {
        return true;
    }

    @Override
    public void load(String loadCommandCallbackId, Uri uri)
    {
        super.load(loadCommandCallbackId, uri);

        // The previous player is released before the new one is built, so this wrapper never holds
        // two native players.
        if (player != null)
        {
            player.release();
            player = null;
        }

        // the new player is only kept once it reports being prepared
        AudioPlayer p = new AudioPlayer(this.context);

        // The URI is stored on the player's state and read back below for logging and
        // setDataSource.
        p.state.value = uri;
        p.listeners.add(this);

        if (!p.playbackListeners.contains(this))
            p.playbackListeners.add(this);

        p.fftListener = this;

        // Progress polling and the visualizer are only turned on when JS has registered a callback
        // for them.
        if (this.getTimeCallbackId() != null)
        {
            p.progressUpdates = true;
        }

        if (this.getAmpCallbackId() != null)
        {
            p.visualizerRequested = true;
        }

        // Each listener of the new player gets onReset, including this wrapper, whose onReset does
        // nothing.
        for (PlayerListener listener : p.getListeners())
        {
            listener.onReset(p);
        }

        PreparedListener preparedListener = new PreparedListener(p);

        p.stopPending = false;

        p.mediaPlayer = new MediaPlayer();

        try
        {
            Uri u = (Uri)p.state.value;

            if (u != null)
            {
                Log.d(AudioPlayer.TAG, "Media Scheme : " + u.getScheme() + ", Uri : " + u.toString());
                File f = new File(u.toString());
                Log.d(AudioPlayer.TAG, "Media file info : " + "exists ? " + f.exists() + ", length : " + f.length());
            }

            p.mediaPlayer.setDataSource(p.context, (Uri)p.state.value);

            p.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // The prepared event goes through a ListenerDelegate around a PreparedListener for p;
            // buffering, completion, error and seek events go straight to p.
            p.mediaPlayer.setOnPreparedListener(new ListenerDelegate(p, preparedListener));
            p.mediaPlayer.setOnBufferingUpdateListener(p);
            p.mediaPlayer.setOnCompletionListener(p);
            p.mediaPlayer.setOnErrorListener(p);
            p.mediaPlayer.setOnSeekCompleteListener(p);

            p.mediaPlayer.setVolume(p.volume, p.volume);

            // prepare() blocks until the source is ready or throws; the visualizer is only set up
            // after it succeeds.
            p.mediaPlayer.prepare();

            if (p.visualizerRequested)
            {
                p.startVisualizer();
            }
            else
            {
                p.releaseVisualizer();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // p.state.value was set above, so this log line has the URI even when setDataSource
            // fails.
            Log.d(AudioPlayer.TAG, "PrepareFailed for : " + ((Uri)p.state.value).toString());

            // Any failure during setup or preparation is reported as onError, which ends playback
            // for JS.
            for (PlayerListener l : p.getListeners())
            {
                l.onError(p);
            }
        }
    }

    @Override
    public void onPrepared(PlayerBase myPlayer)
    {
        this.player = (AudioPlayer)myPlayer;
        // JS is told the load finished only after the prepared player has been stored.
        PlayerWrapper.notifyLoadedWithDefault(this, false, 1, null);
    }

    @Override
    public void onError(PlayerBase myPlayer)
    {
        // The failed player is released and JS gets an ended event; the player field is not
        // touched here.
        myPlayer.release();
        notifyEnded();
    }

    @Override
    public void onStart(PlayerBase myPlayer)
    {
    }

    @Override
    public void onStop(PlayerBase myPlayer)
    {
    }

    @Override
    public void onReset(PlayerBase myPlayer)
    {
    }

    @Override
    public synchronized void pause()
    {
        AudioPlayer p = this.player;

        if (p != null)
        {
            // Pause only acts on a player that is playing right now; for a stopped or already
            // paused player, neither the MediaPlayer nor the state changes.
            if ((p.mediaPlayer != null) && p.mediaPlayer.isPlaying())
            {
                if (p.mediaPlayer != null)
                {
                    if (p.mediaPlayer.isPlaying())
                    {
                        p.mediaPlayer.pause();
                    }

                    p.setState(AudioPlayer.PlayerState.Paused);
                }

            }
        }
    }

    @Override
    public void setControlsVisible(boolean visible)
    {
    }

    @Override
    public void play()
    {
        synchronized (this)
        {
            AudioPlayer p = this.player;

            if (p != null)
            {
                // Rate and callback flags are applied again before every play, so changes made
                // while stopped take effect.
                p.setSpeed((float)this.getPlaybackRate());

                if (this.getTimeCallbackId() != null)
                {
                    p.progressUpdates = true;
                }

                if (this.getAmpCallbackId() != null)
                {
                    p.visualizerRequested = true;
                }

                p.play();
            }
        }
    }

    @Override
    public void onProgress(AudioPlayer player, float rate)
    {
        // Every progress tick runs updateProgress; the rate argument is not used.
        PlayerWrapper.updateProgressWithDefault(this, false, 1, null);
    }

    @Override
    public synchronized void restart()
    {
        AudioPlayer p = this.player;

        if (p != null)
        {
            // Rewinds to 0 ms, then play() takes the monitor again, which works because Java locks
            // are reentrant.
            if (p.mediaPlayer != null)
                p.mediaPlayer.seekTo(0);

            play();
        }
    }

    @Override
    public void seekTo(double time)
    {
        // currentTime takes the requested value even with no player loaded.
        currentTime = time;

        AudioPlayer p = this.player;

        if (p != null)
        {
            // Seconds to whole milliseconds, cut toward zero, e.g. 12.3456 becomes 12345.
            int position = (int)(time * 1000);
            if (p.mediaPlayer != null)
                p.mediaPlayer.seekTo(position);
        }
    }

    @Override
    public synchronized void setVolume(double volume)
    {
        if (player != null)
        {
            // With no player, the volume is neither applied nor stored.
            player.setVolume((float)volume);
        }
    }

    @Override
    public boolean isLoaded()
    {
        return player != null;
    }
}
