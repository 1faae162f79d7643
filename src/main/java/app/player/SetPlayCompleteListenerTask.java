/*
 * Resolves the player from the callback id and params when run executes and makes that callback id
 * its stateCallbackId; a later registration replaces it, and RemovePlayCompleteListenerTask clears
 * it.
 */
package app.player;

import app.plugin.error.ErrorCodes;
import app.webview.js.JsInterfaceManager;
import java.util.Map;

/**
 * Registers the callback id as the state callback, under the wrapper's lock.
 */
public final class SetPlayCompleteListenerTask implements Runnable{
    public final PlayerPlugin manager;
    public final String callbackId;
    public final Map params;

    @Override
    public final void run() {
        PlayerWrapper player = PlayerPlugin.findPlayer(this.manager, this.callbackId, this.params);

        // On success no reply is sent here; only a missing player gets NO_PLAYER.
        if (player != null)
        {

            String callbackId = this.callbackId;
            // The same monitor guards the clear in RemovePlayCompleteListenerTask, so a set and a
            // clear never interleave.
            synchronized (player) {
                player.stateCallbackId = callbackId;
            }
        }
        else
        {
            JsInterfaceManager jsManager = this.manager.manager;
            String callbackId = this.callbackId;
            jsManager.callJavascript(callbackId, ErrorCodes.NO_PLAYER, false);
        }
    }

    public SetPlayCompleteListenerTask(PlayerPlugin manager, String callbackId, Map params) {
        this.manager = manager;
        this.callbackId = callbackId;
        this.params = params;
    }
}
