package app.player;

import app.plugin.error.ErrorCodes;
import app.webview.js.JsInterfaceManager;
import java.util.Map;
import kotlin.collections.MapsKt;

/**
 * Unregisters the amplitude callback. A visualizer already enabled on the current player stays
 * enabled, because play() only ever sets the flag.
 */
public final class RemoveMeterListenerTask implements Runnable {
    public final PlayerPlugin manager;
    public final String wrapperId;
    public final Map params;

    @Override
    public final void run() {
        PlayerWrapper player = PlayerPlugin.findPlayer(this.manager, this.wrapperId, this.params);
        JsInterfaceManager jsManager;
        String callbackId;
        Map result;
        boolean success;
        if (player != null) {
            // Written under the wrapper's lock, which play() also holds while it reads the
            // callback id.
            synchronized (player) {
                player.ampCallbackId = null;
            }

            jsManager = this.manager.manager;
            callbackId = this.wrapperId;
            result = MapsKt.emptyMap();
            success = true;
        }
        else {
            jsManager = this.manager.manager;
            callbackId = this.wrapperId;
            result = ErrorCodes.NO_PLAYER;
            success = false;
        }

        jsManager.callJavascript(callbackId, result, success);
    }

    public RemoveMeterListenerTask(PlayerPlugin manager, String wrapperId, Map params) {
        this.manager = manager;
        this.wrapperId = wrapperId;
        this.params = params;
    }
}
