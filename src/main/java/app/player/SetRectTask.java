/*
 * Unlike the other player tasks, the wrapper is passed in already resolved, so there is no lookup
 * and no NO_PLAYER reply. run reads player.state once; when it is set, applyDimen receives the
 * converted frame, the isNewCoordinator flag and the display width and height, and an empty map
 * with success true follows. When state is null, UNKNOWN_ERROR with success false is sent instead.
 */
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
public final class SetRectTask implements Runnable {

    public final JsInterfaceManager.ConvertedFrame frame;
    public final PlayerWrapper player;
    public final PlayerPlugin registry;
    public final boolean isNewCoordinator;
    public final String callbackId;

    @Override
    public final void run() {
        JsInterfaceManager jsManager;
        String targetCallbackId;
        Map result;
        boolean success;
        // Copied to a local, so the branch and the call below see one value even if the field
        // changes meanwhile.
        ViewPositioner positioner = this.player.state;
        if(positioner != null) {
            if(positioner == null) {
                Intrinsics.throwNpe();
                throw null;
            } else {
                // The plugin manager's display size supplies the bounds that applyDimen lays the
                // view out in.
                Point displaySize = this.registry.manager.displaySize;
                // Point.x and Point.y become the width and height arguments, for example 1080 and
                // 1920 for a 1080 by 1920 size.
                positioner.applyDimen(this.frame, this.isNewCoordinator, displaySize.x, displaySize.y);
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
        jsManager.callJavascript(targetCallbackId, result, success);
    }

    public SetRectTask(JsInterfaceManager.ConvertedFrame frame, PlayerWrapper player, PlayerPlugin registry, Map payload, boolean isNewCoordinator, String callbackId) {
        super();
        this.frame = frame;
        this.player = player;
        this.registry = registry;
        this.isNewCoordinator = isNewCoordinator;
        this.callbackId = callbackId;
    }
}
