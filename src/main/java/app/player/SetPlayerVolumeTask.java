/*
 * One PlayerPlugin serves both roles: findPlayer resolves the wrapper from it with the callback id
 * and data, and its manager bridge sends the reply. The volume goes to setVolume unchanged, with
 * no clamping or range check here, so a value such as 1.5 or -1 is passed through as is.
 */
package app.player;

import app.plugin.error.ErrorCodes;
import app.webview.js.JsInterfaceManager;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

import java.util.Map;

/**
 * Sets the matched player's volume and answers the callback. When no player matches, it
 * replies NO_PLAYER instead.
 */
public final class SetPlayerVolumeTask implements Runnable {

    public final Ref.DoubleRef volume;
    public final PlayerPlugin registry;
    public final String callbackId;
    /**
     * Only handed to findPlayer; this task reads nothing from it itself.
     */
    public final Map data;

    @Override
    public final void run() {
        PlayerWrapper player = PlayerPlugin.findPlayer(this.registry, this.callbackId, this.data);
        JsInterfaceManager jsManager;
        boolean success;
        Map response;
        String targetCallbackId;
        if(player != null) {
            // The DoubleRef is read only when run executes, so any value written to it before then
            // is the one applied.
            player.setVolume(this.volume.element);
            // Reached only after setVolume returns, so a throwing setVolume leaves the callback
            // unanswered.
            jsManager = this.registry.manager;
            targetCallbackId = this.callbackId;
            response = MapsKt.emptyMap();
            success = true;
        } else {
            jsManager = this.registry.manager;
            targetCallbackId = this.callbackId;
            ErrorCodes.Companion companion = ErrorCodes.Companion;
            response = ErrorCodes.NO_PLAYER;
            success = false;
        }

        // Exactly one reply per task, with success true only when a player was found.
        jsManager.callJavascript(targetCallbackId, response, success);
    }

    public SetPlayerVolumeTask(Ref.DoubleRef volume, PlayerPlugin registry, String callbackId, Map data) {
        super();
        this.volume = volume;
        this.registry = registry;
        this.callbackId = callbackId;
        this.data = data;
    }
}
