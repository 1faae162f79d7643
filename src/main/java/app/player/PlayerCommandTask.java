package app.player;

import android.graphics.Point;

import app.permission.ViewPositioner;
import app.plugin.error.ErrorCodes;
import app.webview.js.JsInterfaceManager;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

/**
 * Applies the stored positioner state to the player's view and answers the JS callback. If the
 * player has no positioner state it replies UNKNOWN_ERROR rather than NO_PLAYER.
 */
public final class PlayerCommandTask implements Runnable {

    public final JsInterfaceManager.ConvertedFrame manager;
    public final PlayerWrapper player;
    public final PlayerPlugin registry;
    public final boolean playWhenReady;
    public final String callbackId;

    @Override
    public final void run() {
        JsInterfaceManager jsManager;
        String targetCallbackId;
        Map result;
        boolean success;
        ViewPositioner positioner = this.player.state;
        if(positioner != null) {
            if(positioner == null) {
                Intrinsics.throwNpe();
                throw null;
            } else {
                // The plugin manager's display size supplies the bounds that applyDimen lays the
                // view out in.
                Point displaySize = this.registry.manager.displaySize;
                positioner.applyDimen(this.manager, this.playWhenReady, displaySize.x, displaySize.y);
                jsManager = this.registry.manager;
                targetCallbackId = this.callbackId;
                result = MapsKt.emptyMap();
                success = true;
            }
        } else {
            jsManager = this.registry.manager;
            targetCallbackId = this.callbackId;
            ErrorCodes.Companion companion = ErrorCodes.Companion;
            result = ErrorCodes.UNKNOWN_ERROR;
            success = false;
        }

        // Either branch sends exactly one reply, and the success flag always matches the result
        // map.
        JsInterfaceManager.callJavascript(jsManager, targetCallbackId, result, success, false, false, 24);
    }

    public PlayerCommandTask(JsInterfaceManager.ConvertedFrame manager, PlayerWrapper player, PlayerPlugin registry, Map payload, boolean playWhenReady, String callbackId) {
        super();
        this.manager = manager;
        this.player = player;
        this.registry = registry;
        this.playWhenReady = playWhenReady;
        this.callbackId = callbackId;
    }
}
