/*
 * Answers the given callback id once, always with success true, with an "available" entry holding
 * AppUtil's network check for the plugin's context at the moment run executes.
 */
package app.plugin.action;

import app.util.AppUtil;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class NetworkStateTask implements Runnable {
    public final DevicePlugin host;
    public final String callbackId;

    public NetworkStateTask(DevicePlugin host, String callbackId) {
        this.host = host;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        host.manager.callJavascript(
                callbackId, MapsKt.hashMapOf(new Pair[]{new Pair<>("available", Boolean.valueOf(AppUtil.INSTANCE.isNetworkAvailable(host.context)))}), true);
    }
}
