package app.player;

import app.webview.js.JsInterfaceManager;
import java.util.Map;
import kotlin.collections.MapsKt;

/**
 * Pauses the wrapper and replies on the callback id. The reply reports success even if nothing was
 * playing.
 */
public final class PauseTask implements Runnable {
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
            player.pause();
            jsManager = this.manager.manager;
            callbackId = this.callbackId;
            result = MapsKt.emptyMap();
            success = true;
        }
        else {
            // findPlayer has already replied NO_PLAYER.
            return;
        }

        jsManager.callJavascript(callbackId, result, success);
    }

    public PauseTask(PlayerPlugin manager, String callbackId, Map params) {
        this.manager = manager;
        this.callbackId = callbackId;
        this.params = params;
    }
}
