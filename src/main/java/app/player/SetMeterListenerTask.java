/*
 * Looks the player up at run time from the callback id and params and stores that same callback id
 * in its ampCallbackId under the wrapper's monitor; each run overwrites the field, so only the
 * latest registration is kept.
 */
package app.player;

import app.plugin.error.ErrorCodes;
import app.webview.js.JsInterfaceManager;
import java.util.Map;

/**
 * Registers the callback id as the amplitude callback. It takes effect on the player at the next
 * load or play.
 */
public final class SetMeterListenerTask implements Runnable {
    public final PlayerPlugin manager;
    public final String callbackId;
    public final Map params;

    @Override
    public final void run() {
        PlayerWrapper player = PlayerPlugin.findPlayer(this.manager, this.callbackId, this.params);
        // On success no reply is sent here; only a missing player gets one.
        if (player != null) {
            String callbackId = this.callbackId;
            synchronized (player) {
                player.ampCallbackId = callbackId;
            }
        }
        else {
            JsInterfaceManager jsManager = this.manager.manager;
            String callbackId = this.callbackId;
            // The failure goes to the id that would have been registered, with success false.
            jsManager.callJavascript(callbackId, ErrorCodes.NO_PLAYER, false);
        }
    }

    public SetMeterListenerTask(PlayerPlugin manager, String callbackId, Map params) {
        this.manager = manager;
        this.callbackId = callbackId;
        this.params = params;
    }
}
