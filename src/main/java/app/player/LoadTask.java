/*
 * Looks up a wrapper by id and hands it the URI and callback id to load. An id with no wrapper
 * gets an immediate PARAMETER_ERROR reply instead.
 */
package app.player;

import android.net.Uri;
import app.plugin.error.ErrorCodes;
import app.webview.js.JsInterfaceManager;

public final class LoadTask implements Runnable {
    public final Uri uri;
    public final PlayerPlugin manager;
    public final String wrapperId;
    public final String callbackId;

    @Override
    public final void run() {
        PlayerWrapper player = this.manager.getPlayer(this.wrapperId);
        if (player != null) {
            // No reply is sent here; answering the callback is left to the wrapper's load().
            player.load(this.callbackId, this.uri);
        }
        else {
            JsInterfaceManager jsManager = this.manager.manager;
            String callbackId = this.callbackId;
            jsManager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false);
        }
    }

    public LoadTask(Uri uri, PlayerPlugin manager, String wrapperId, String callbackId) {
        this.uri = uri;
        this.manager = manager;
        this.wrapperId = wrapperId;
        this.callbackId = callbackId;
    }
}
