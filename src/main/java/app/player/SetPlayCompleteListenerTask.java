package app.player;

import app.plugin.error.ErrorCodes;
import app.webview.js.JsInterfaceManager;
import java.util.Map;

/**
 * Registers the wrapper id as the state callback, under the wrapper's lock.
 */
public final class SetPlayCompleteListenerTask implements Runnable{
    public final PlayerPlugin manager;
    public final String wrapperId;
    public final Map params;

    @Override
    public final void run() {
        PlayerWrapper player = PlayerPlugin.findPlayer(this.manager, this.wrapperId, this.params);

        // On success no reply is sent here; only a missing player gets NO_PLAYER.
        if (player != null)
        {

            String callbackId = this.wrapperId;
            synchronized (player) {
                player.stateCallbackId = callbackId;
            }
        }
        else
        {
            JsInterfaceManager jsManager = this.manager.manager;
            String callbackId = this.wrapperId;
            jsManager.callJavascript(callbackId, ErrorCodes.NO_PLAYER, false);
        }
    }

    public SetPlayCompleteListenerTask(PlayerPlugin manager, String wrapperId, Map params) {
        this.manager = manager;
        this.wrapperId = wrapperId;
        this.params = params;
    }
}
