/*
 * Restarts the wrapper found from the request parameters and replies on the callback id. The reply
 * is an empty map on success, UNKNOWN_ERROR when the wrapper has no prepared player, and NO_PLAYER
 * when the lookup returns null.
 */
package app.player;

import app.plugin.error.ErrorCodes;
import app.webview.js.JsInterfaceManager;
import java.util.Map;
import kotlin.collections.MapsKt;

/**
 * Calls restart() on a loaded wrapper; MediaPlayerWrapper implements that as rewind-and-play.
 */
public final class RestartTask implements Runnable {
    public final PlayerPlugin manager;
    public final String callbackId;
    public final Map params;

    @Override
    public final void run() {
        PlayerWrapper player = PlayerPlugin.findPlayer(this.manager, this.callbackId, this.params);
        JsInterfaceManager jsManager;
        String callbackId;
        Map result;
        boolean success;
        if (player != null) {
            // The early return keeps this error from being followed by the shared reply below.
            if (!player.isLoaded()) {
                this.manager.manager.callJavascript(this.callbackId, ErrorCodes.UNKNOWN_ERROR, false);
                return;
            }


            player.restart();
            jsManager = this.manager.manager;
            callbackId = this.callbackId;
            result = MapsKt.emptyMap();
            success = true;
        }
        else {
            // A null from findPlayer selects this branch, which answers NO_PLAYER.
            jsManager = this.manager.manager;
            callbackId = this.callbackId;
            result = ErrorCodes.NO_PLAYER;
            success = false;
        }

        jsManager.callJavascript(callbackId, result, success);
    }

    public RestartTask(PlayerPlugin manager, String callbackId, Map params) {
        this.manager = manager;
        this.callbackId = callbackId;
        this.params = params;
    }
}
