/*
 * Applies a requested playback rate to the player found from the callback id and params and
 * answers once. setPlaybackRate is called only after findPlayer returns a wrapper and its isReady
 * check passes, so neither failure path touches the player. The rate is a plain double fixed at
 * construction, unlike the Ref-held values of the volume and visibility tasks.
 */
package app.player;

import app.plugin.error.ErrorCodes;
import app.webview.js.JsInterfaceManager;
import java.util.Map;
import kotlin.collections.MapsKt;

/**
 * Replies NOT_SUPPORTED for wrappers that are not ready and NO_PLAYER for an unknown id. The
 * callbackId field is both the lookup key and the reply target.
 */
public final class SetPlaybackRateTask implements Runnable {
    public final PlayerPlugin manager;
    public final String callbackId;
    public final Map params;
    /**
     * Not range-checked here: 0, a negative value or NaN reaches setPlaybackRate as given.
     */
    public final double rate;

    @Override
    public final void run() {
        PlayerWrapper player = PlayerPlugin.findPlayer(this.manager, this.callbackId, this.params);

        JsInterfaceManager jsManager;
        String callbackId;
        Map result;
        boolean success;
        if (player != null) {
            // MediaPlayerWrapper always reports ready, so for it this branch is always taken.
            if (player.isReady()) {
                // If this throws, the reply below is skipped.
                player.setPlaybackRate(this.rate);
                jsManager = this.manager.manager;
                callbackId = this.callbackId;
                result = MapsKt.emptyMap();
                success = true;
            }
            else {
                jsManager = this.manager.manager;
                callbackId = this.callbackId;
                result = ErrorCodes.NOT_SUPPORTED;
                success = false;
            }
        }
        else {
            jsManager = this.manager.manager;
            callbackId = this.callbackId;
            result = ErrorCodes.NO_PLAYER;
            success = false;
        }

        jsManager.callJavascript(callbackId, result, success);
    }

    public SetPlaybackRateTask(double rate, PlayerPlugin manager, String callbackId, Map params) {
        this.rate = rate;
        this.manager = manager;
        this.callbackId = callbackId;
        this.params = params;
    }
}
