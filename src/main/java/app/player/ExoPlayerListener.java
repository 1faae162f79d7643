/*
 * Adapts ExoPlayer listener events to a PlayerWrapperExoPlayer, and most callbacks only log. Two
 * callbacks act, and only while the wrapper's loading flag is set. A ready state with a known
 * duration finishes the load: it clears loading, marks the player prepared, resets amplitude and
 * time, stores the duration and posts the load reply. An error during a load instead posts a
 * failure reply through notifyEnded and clears both flags. Every read or write of loading and
 * prepared locks the wrapper, the same monitor that PlayerWrapper's synchronized methods use.
 */
package app.player;

import android.util.Log;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import text.StringHelper;

public final class ExoPlayerListener implements Player.Listener {

    /**
     * The wrapper whose load flags, time fields and callbacks these events update.
     */
    public final PlayerWrapperExoPlayer wrapper;

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        Log.d("PlayerWrapperExoPlayer", "onTimelineChanged : " + timeline);
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        Log.d("PlayerWrapperExoPlayer", StringHelper.newBuilder("onTracksChanged : ").append(this.wrapper.id).toString());
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Used only to make the log line readable; an unknown state logs an empty name.
        String which = "";
        if(playbackState == Player.STATE_ENDED) {
            which = "ExoPlayer.STATE_ENDED";
        } else if(playbackState == Player.STATE_READY) {
            which = "ExoPlayer.STATE_READY";
        } else if(playbackState == Player.STATE_BUFFERING) {
            which = "ExoPlayer.STATE_BUFFERING";
        } else if(playbackState == Player.STATE_IDLE) {
            which = "ExoPlayer.STATE_IDLE";
        }

        Log.i("PlayerWrapperExoPlayer", StringHelper.newBuilder("onPlayerStateChanged : ").append(this.wrapper.id).append(" : playWhenReady = ").append(String.valueOf(playWhenReady)).append(". playbackState = ").append(which).toString());
        // Only STATE_READY is acted on; buffering, idle and ended states are just logged.
        switch (playbackState) {
            default:
                break;
            case Player.STATE_READY:
                Log.i("PlayerWrapperExoPlayer", StringHelper.newBuilder("onPlayerStateChanged : Duration : ").append(this.wrapper.getExoPlayer().getDuration()).toString());
                // ExoPlayer reports an unknown duration as a negative value (C.TIME_UNSET), so the
                // check below waits until a real duration is known.
                long duration = this.wrapper.getExoPlayer().getDuration();
                PlayerWrapperExoPlayer target = this.wrapper;
                boolean loading = false;
                // The flag is copied out under the wrapper's lock so the test below does not hold
                // the lock while it calls into the wrapper.
                synchronized(target) {
                    loading = target.loading;
                }

                // First ready state after a load: report the loaded media once.
                if(loading && duration >= (long) 0) {
                    synchronized(target) {
                        target.loading = false;
                    }

                    synchronized(target) {
                        target.prepared = true;
                    }

                    this.wrapper.setAmplitude(0.0F);
                    target.currentTime = 0.0;
                    // ExoPlayer gives milliseconds and the wrapper keeps seconds: 184500 ms
                    // becomes 184.5.
                    target.duration = duration * 0.001;
                    target.seekTo(0.0);
                    // Passing false skips the progress updates around the load reply.
                    this.wrapper.notifyLoaded(false);
                }
                break;
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Errors outside a load only reach this log and do not change the wrapper's state.
        Log.d("PlayerWrapperExoPlayer", StringHelper.newBuilder("onPlayerError : ").append(this.wrapper.id).toString());
        PlayerWrapperExoPlayer target = this.wrapper;
        boolean loading = false;
        synchronized(target) {
            loading = target.loading;
        }

        if(loading) {
            // notifyEnded only posts the failure reply to the web view; the posted code reads the
            // load callback id, not the loading flag, so clearing the flags afterwards on this
            // thread does not affect the reply.
            this.wrapper.notifyEnded();
            synchronized(target) {
                target.loading = false;
            }

            synchronized(target) {
                // A failed load leaves the player unprepared, so a ready state that comes later is
                // not treated as loaded.
                target.prepared = false;
            }
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Log.d("PlayerWrapperExoPlayer", "onPositionDiscontinuity : " + reason);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Delegates to the interface's empty default, so speed changes have no effect here.
        Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.d("PlayerWrapperExoPlayer", "onLoadingChanged : " + isLoading);
    }

    /**
     * Each listener serves a single wrapper, set once here.
     */
    public ExoPlayerListener(PlayerWrapperExoPlayer wrapper) {
        super();

        this.wrapper = wrapper;
    }
}
