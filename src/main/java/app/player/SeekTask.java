/*
 * Seeks the wrapper found from the request parameters to a position in seconds and replies once:
 * an empty map on success, NO_PLAYER when nothing matched. Unlike play and restart, there is no
 * isLoaded check, so a seek on an unprepared wrapper still reports success.
 */
package app.player;

import app.plugin.error.ErrorCodes;
import app.webview.js.JsInterfaceManager;
import java.util.Map;
import kotlin.collections.MapsKt;

public final class SeekTask implements Runnable {
    public final PlayerPlugin manager;
    public final String callbackId;
    public final Map params;
    public final double seconds;

    @Override
    public final void run() {
        PlayerWrapper player = PlayerPlugin.findPlayer(this.manager, this.callbackId, this.params);
        JsInterfaceManager jsManager;
        String callbackId;
        Map result;
        boolean success;
        if (player != null) {
            // seconds is passed on unchanged; MediaPlayerWrapper turns 2.5 into 2500 ms.
            player.seekTo(this.seconds);
            jsManager = this.manager.manager;
            callbackId = this.callbackId;
            result = MapsKt.emptyMap();
            success = true;
        }
        else {
            jsManager = this.manager.manager;
            callbackId = this.callbackId;
            result = ErrorCodes.NO_PLAYER;
            success = false;
        }

        jsManager.callJavascript(callbackId, result, success);
    }

    public SeekTask(double seconds, PlayerPlugin manager, String callbackId, Map params) {
        this.seconds = seconds;
        this.manager = manager;
        this.callbackId = callbackId;
        this.params = params;
    }
}
