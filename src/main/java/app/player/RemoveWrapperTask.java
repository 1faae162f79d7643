/*
 * Takes the wrapper found from the request parameters out of the plugin's list and clears it. The
 * empty success reply is then sent whether or not a wrapper was found.
 */
package app.player;

import app.webview.js.JsInterfaceManager;
import java.util.Map;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class RemoveWrapperTask implements Runnable {
    public final PlayerPlugin manager;
    public final String callbackId;
    public final Map params;

    @Override
    public final void run() {
        PlayerWrapper wrapper = PlayerPlugin.findPlayer(this.manager, this.callbackId, this.params);
        if (wrapper != null) {
            // drop the first registered wrapper with the same id and release it
            for (PlayerWrapper player : this.manager.players) {
                if (Intrinsics.areEqual(player.id, wrapper.id)) {
                    // The break right after remove() ends the loop before the list's iterator is
                    // used again.
                    this.manager.players.remove(player);
                    player.clear();
                    break;
                }
            }
        }

        this.manager.manager.callJavascript(this.callbackId, MapsKt.emptyMap(), true);
    }

    public RemoveWrapperTask(PlayerPlugin manager, String callbackId, Map params) {
        this.manager = manager;
        this.callbackId = callbackId;
        this.params = params;
    }
}
