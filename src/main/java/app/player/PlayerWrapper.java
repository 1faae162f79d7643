/*
 * Base player bound to a web view's JavaScript bridge, with subclasses such as
 * PlayerWrapperExoPlayer. It keeps the callback ids the page registers for load, state, time and
 * amplitude events, along with time, duration, rate and amplitude. The notify and send methods
 * post a Runnable to the web view, so each JavaScript reply runs on that view's thread. Each
 * posted Runnable reads its callback id when it runs, under the instance lock, and sends nothing
 * if the id is null. The load callback is one-shot, because notifyLoaded and notifyEnded both
 * clear it after replying. The time, amplitude and state ids stay set until clear().
 */
package app.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.permission.ViewPositioner;
import app.plugin.error.ErrorCodes;
import app.webview.js.JsInterfaceManager;
import com.brabezo.april30.android.components.webview_interface.player.PlayerViewContainer;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public class PlayerWrapper {

    public final JsInterfaceManager manager;
    public final String id;
    public final Context context;
    public final PlayerViewContainer containerView;
    public ViewPositioner state;
    public float amplitude;
    public double playbackRate;

    /**
     * A null id means no page callback is registered for that event.
     */
    public String ampCallbackId;
    public String timeCallbackId;
    public String stateCallbackId;
    public String loadCallbackId;

    /**
     * Both start at -1 until a load reports values; ExoPlayerListener stores the duration in
     * seconds.
     */
    public double currentTime;
    public double duration;

    /**
     * These accessors lock so that Runnables on the web view thread see values written by player
     * threads.
     */
    public final synchronized double getPlaybackRate() {
        return this.playbackRate;
    }

    public final synchronized void setAmplitude(float amplitude) {
        this.amplitude = amplitude;
    }

    public final synchronized String getAmpCallbackId() {
        return this.ampCallbackId;
    }

    public final synchronized String getTimeCallbackId() {
        return this.timeCallbackId;
    }

    /**
     * Posted Runnables that run after this find null ids and send nothing; time, duration and rate
     * are kept.
     */
    public synchronized void clear() {
        Log.d("PlayerWrapper", "Clear Player : " + this.id);
        this.timeCallbackId = null;
        this.ampCallbackId = null;
        this.stateCallbackId = null;
        this.loadCallbackId = null;
    }

    /**
     * The base reports never ready or loaded; subclasses override these.
     */
    public boolean isReady() {
        return false;
    }

    public boolean isLoaded() {
        return false;
    }

    public void seekTo(double position) {
    }

    /**
     * Null arguments raise an exception before the id is stored; the base only records the load
     * callback for a later notifyLoaded or notifyEnded.
     */
    public synchronized void load(String loadCommandCallbackId, Uri uri) {
        Intrinsics.checkNotNullParameter(loadCommandCallbackId, "loadCommandCallbackId");
        Intrinsics.checkNotNullParameter(uri, "uri");
        this.loadCallbackId = loadCommandCallbackId;
    }

    public synchronized void play() {
    }

    public synchronized void pause() {
    }

    /**
     * No-op in the base, so the update bridges do nothing unless a subclass overrides this.
     */
    public void updateProgress(boolean sendUpdate) {
    }

    public synchronized void restart() {
    }

    public void setControlsVisible(boolean visible) {
    }

    /**
     * The base only stores the rate; it drives no player.
     */
    public synchronized void setPlaybackRate(double speed) {
        this.playbackRate = speed;
    }

    public synchronized void setVolume(double volume) {
    }

    // Default-argument bridge: bit 0 of the mask selects the default (true).
    public static void updateProgressWithDefault(PlayerWrapper player, boolean sendUpdate, int mask, Object marker) {
        // With mask 1 a passed false becomes true, as DeferredStopTask relies on; mask 0 passes
        // the argument through; marker is never read.
        if((mask & 1) != 0) {
            sendUpdate = true;
        }
        player.updateProgress(sendUpdate);
    }

    // Default-argument bridge: bit 0 of the mask selects the default (true).
    public static void notifyLoadedWithDefault(PlayerWrapper player, boolean refreshProgress, int mask, Object marker) {
        if((mask & 1) != 0) {
            refreshProgress = true;
        }

        player.notifyLoaded(refreshProgress);
    }

    /**
     * The method lock is held only while posting; the reply itself runs later on the web view
     * thread without it.
     */
    public final synchronized void notifyLoaded(final boolean refreshProgress) {
        this.manager.webView.post(new Runnable() {
            @Override
            public final void run() {
                // Updates with false before the reply. After the reply, updateProgressWithDefault
                // with mask 1 calls updateProgress(true).
                if(refreshProgress) {
                    PlayerWrapper.this.updateProgress(false);
                }

                String loadId;
                PlayerWrapper wrapper = PlayerWrapper.this;
                synchronized(wrapper) {
                    loadId = wrapper.loadCallbackId;
                }

                if(loadId != null) {
                    // Time and duration are read when the Runnable runs, not when it was posted,
                    // so they reflect any changes made in between.
                    Pair[] entries = new Pair[]{new Pair("currentTime", PlayerWrapper.this.currentTime), new Pair("duration", PlayerWrapper.this.duration)};
                    Map data = MapsKt.hashMapOf(entries);
                    wrapper.manager.callJavascript(loadId, data, true);
                }

                // Cleared even when no id was set, so one load produces at most one reply.
                synchronized(wrapper) {
                    wrapper.loadCallbackId = null;
                }

                if(refreshProgress) {
                    updateProgressWithDefault(PlayerWrapper.this, false, 1, null);
                }
            }
        });
    }

    /**
     * Unlike the load callback, the state id is not cleared, so each play can answer it again.
     */
    public final synchronized void notifyPlayCallback() {
        this.manager.webView.post(new Runnable() {
            @Override
            public final void run() {
                // Mask 1 makes this updateProgress(true), run before answering the state callback.
                updateProgressWithDefault(PlayerWrapper.this, false, 1, null);
                String stateId;
                synchronized(PlayerWrapper.this) {
                    stateId = PlayerWrapper.this.stateCallbackId;
                }

                if(stateId != null) {
                    // The state reply carries no data, only the signal.
                    PlayerWrapper.this.manager.callJavascript(stateId, MapsKt.emptyMap(), true, false);
                }

            }
        });
    }

    /**
     * Sends nothing unless the page registered a time callback.
     */
    public final synchronized void sendTimeUpdate() {
        this.manager.webView.post(new Runnable() {
            @Override
            public final void run() {
                String timeId = PlayerWrapper.this.getTimeCallbackId();
                if(timeId != null) {
                    Pair[] entries = new Pair[]{new Pair("currentTime", PlayerWrapper.this.currentTime), new Pair("duration", PlayerWrapper.this.duration)};
                    Map data = MapsKt.hashMapOf(entries);
                    PlayerWrapper.this.manager.callJavascript(timeId, data, true, false);
                }

            }
        });
    }

    // Reports a failed load to the pending load callback and clears it.
    public final synchronized void notifyEnded() {
        this.manager.webView.post(new Runnable() {
            @Override
            public final void run() {
                String loadId;
                synchronized(PlayerWrapper.this) {
                    loadId = PlayerWrapper.this.loadCallbackId;
                }

                if(loadId != null) {
                    JsInterfaceManager jsManager = PlayerWrapper.this.manager;
                    ErrorCodes.Companion companion = ErrorCodes.Companion;
                    // The failure reply carries ErrorCodes.UNKNOWN_ERROR, and its third argument
                    // is false where the success reply passes true.
                    jsManager.callJavascript(loadId, ErrorCodes.UNKNOWN_ERROR, false);
                }

                // Clearing here means a notifyLoaded that runs later finds no id and sends no
                // success reply.
                synchronized(PlayerWrapper.this) {
                    PlayerWrapper.this.loadCallbackId = null;
                }

            }
        });
    }

    /**
     * Sends nothing unless the page registered an amplitude callback.
     */
    public final synchronized void sendAmplitude() {
        this.manager.webView.post(new Runnable() {
            @Override
            public final void run() {
                String ampId = PlayerWrapper.this.getAmpCallbackId();
                if(ampId != null) {
                    Pair[] entries = new Pair[1];
                    String key = "amp";
                    Float value;
                    synchronized(PlayerWrapper.this) {
                        // Read under the lock because setAmplitude writes it from other threads.
                        value = PlayerWrapper.this.amplitude;
                    }

                    entries[0] = new Pair(key, value);
                    Map data = MapsKt.hashMapOf(entries);
                    PlayerWrapper.this.manager.callJavascript(ampId, data, true, false);
                }

            }
        });
    }

    /**
     * All four arguments must be non-null; the rate starts at 1.0, and time and duration start at
     * -1.
     */
    public PlayerWrapper(Context context, JsInterfaceManager manager, String id, PlayerViewContainer containerView) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(manager, "manager");
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(containerView, "containerView");
        this.currentTime = (double) -1;
        this.duration = (double) -1;
        this.playbackRate = 1.0D;
        this.manager = manager;
        this.id = id;
        this.context = context;
        this.containerView = containerView;
    }
}
