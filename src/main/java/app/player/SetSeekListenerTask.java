/*
 * Resolves the player from the callback id and data when run executes and makes that callback id
 * its timeCallbackId; a later SetSeekListenerTask overwrites it and RemoveSeekListenerTask clears
 * it under the same monitor.
 */
package app.player;

import app.plugin.error.ErrorCodes;
import app.webview.js.JsInterfaceManager;

import java.util.Map;

/**
 * Makes callbackId the player's time-update target, so replies to it come later from
 * sendTimeUpdate. When no player matches, NO_PLAYER is sent at once.
 */
public final class SetSeekListenerTask implements Runnable {

    public final PlayerPlugin registry;
    public final String callbackId;
    public final Map callbackData;

    @Override
    public final void run() {
        // The lookup is deferred to run, so the request map is read at that point rather than at
        // construction.
        PlayerWrapper player = PlayerPlugin.findPlayer(this.registry, this.callbackId, this.callbackData);
        String targetCallbackId;
        if(player != null) {
            targetCallbackId = this.callbackId;
            // Locks the player's monitor because getTimeCallbackId reads this field under the same
            // monitor.
            synchronized (player) {
                player.timeCallbackId = targetCallbackId;
            }

        } else {
            // This is the task's only direct reply: NO_PLAYER with success false, sent to the id
            // that would have been registered.
            JsInterfaceManager jsManager = this.registry.manager;
            targetCallbackId = this.callbackId;
            ErrorCodes.Companion companion = ErrorCodes.Companion;
            jsManager.callJavascript(targetCallbackId, ErrorCodes.NO_PLAYER, false);
        }
    }

    public SetSeekListenerTask(PlayerPlugin registry, String callbackId, Map callbackData) {
        super();
        this.registry = registry;
        this.callbackId = callbackId;
        this.callbackData = callbackData;
    }
}
