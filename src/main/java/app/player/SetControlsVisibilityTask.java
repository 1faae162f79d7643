/*
 * Forwards a controls-visibility flag to the player that findPlayer resolves from the callback id
 * and params, then answers that callback id once: an empty map with success true, or NO_PLAYER
 * with success false.
 */
package app.player;

import app.plugin.error.ErrorCodes;
import app.webview.js.JsInterfaceManager;
import java.util.Map;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

/**
 * Passes a boolean flag to setControlsVisible. MediaPlayerWrapper ignores it, but the reply still
 * reports success.
 */
public final class SetControlsVisibilityTask implements Runnable {
    public final PlayerPlugin manager;
    public final String callbackId;
    public final Map params;
    /**
     * Read only inside run, so the flag applied is whatever the ref holds at that point; a
     * non-Boolean element fails the cast with ClassCastException.
     */
    public final Ref.ObjectRef flagValue;

    @Override
    public final void run() {
        PlayerWrapper player = PlayerPlugin.findPlayer(this.manager, this.callbackId, this.params);
        JsInterfaceManager jsManager;
        String callbackId;
        Map result;
        boolean success;
        if (player != null) {
            // Unboxing throws a NullPointerException if the ref holds null.
            player.setControlsVisible((Boolean)this.flagValue.element);
            // If setControlsVisible throws, this line is never reached and no reply is sent.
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

        jsManager.callJavascript(callbackId, result, success);
    }

    public SetControlsVisibilityTask(PlayerPlugin manager, String callbackId, Map params, Ref.ObjectRef flagValue) {
        this.manager = manager;
        this.callbackId = callbackId;
        this.params = params;
        this.flagValue = flagValue;
    }
}
