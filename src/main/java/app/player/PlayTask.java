/*
 * Checks isLoaded before calling play(), so a wrapper with no prepared player gets an
 * UNKNOWN_ERROR reply rather than a silent no-op. On success, an empty map is sent after play()
 * returns.
 */
package app.player;

import app.plugin.error.ErrorCodes;
import app.webview.js.JsInterfaceManager;
import java.util.Map;
import kotlin.collections.MapsKt;

/**
 * Starts playback on a wrapper and replies once on the callback id.
 */
public final class PlayTask implements Runnable {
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
            // The early return skips the shared reply at the end, so the callback gets only this
            // error.
            if (!player.isLoaded()) {
                this.manager.manager.callJavascript(this.callbackId, ErrorCodes.UNKNOWN_ERROR, false);
                return;
            }


            player.play();
            jsManager = this.manager.manager;
            callbackId = this.callbackId;
            result = MapsKt.emptyMap();
            success = true;
        }
        else {
            // findPlayer has already replied NO_PLAYER.
            return;
        }

        // Only the successful branch reaches this line.
        jsManager.callJavascript(callbackId, result, success);
    }

    public PlayTask(PlayerPlugin manager, String callbackId, Map params) {
        this.manager = manager;
        this.callbackId = callbackId;
        this.params = params;
    }
}
