package app.player;

import app.plugin.error.ErrorCodes;
import app.webview.js.JsInterfaceManager;
import java.util.Map;

/**
 * Registers the wrapper id as the amplitude callback. It takes effect on the player at the next
 * load or play.
 */
public final class SetMeterListenerTask implements Runnable {
    public final PlayerPlugin manager;
    public final String wrapperId;
    public final Map params;

    @Override
    public final void run() {
        PlayerWrapper player = PlayerPlugin.findPlayer(this.manager, this.wrapperId, this.params);
        // On success no reply is sent here; only a missing player gets one.
        if (player != null) {
            String callbackId = this.wrapperId;
            synchronized (player) {
                player.ampCallbackId = callbackId;
            }
        }
        else {
            JsInterfaceManager jsManager = this.manager.manager;
            String callbackId = this.wrapperId;
            jsManager.callJavascript(callbackId, ErrorCodes.NO_PLAYER, false);
        }
    }

    public SetMeterListenerTask(PlayerPlugin manager, String wrapperId, Map params) {
        this.manager = manager;
        this.wrapperId = wrapperId;
        this.params = params;
    }
}
