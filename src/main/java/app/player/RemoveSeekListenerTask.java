/*
 * Clears the time callback of the player found from the callback id and params, and answers the
 * requesting callback id once, with an empty map and success true, or NO_PLAYER and success false.
 */
package app.player;

import app.plugin.error.ErrorCodes;
import app.webview.js.JsInterfaceManager;
import java.util.Map;
import kotlin.collections.MapsKt;

/**
 * Unregisters the time callback. progressUpdates already set on the current player stays on.
 */
public final class RemoveSeekListenerTask implements Runnable {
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
            // Written under the wrapper's lock, which play() also holds while it reads the id.
            synchronized (player) {
                // Any registered id is dropped regardless of its value; a new SetSeekListenerTask
                // sets timeCallbackId again.
                player.timeCallbackId = null;
            }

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

        // Reached on both branches, so every run ends with exactly one reply.
        jsManager.callJavascript(callbackId, result, success);
    }

    public RemoveSeekListenerTask(PlayerPlugin manager, String callbackId, Map params) {
        this.manager = manager;
        this.callbackId = callbackId;
        this.params = params;
    }
}
