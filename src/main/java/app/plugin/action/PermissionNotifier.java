package app.plugin.action;

import app.util.AppUtil;
import app.webview.js.JsInterfaceManager;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class PermissionNotifier implements Runnable {
    public final DevicePlugin host;
    public final String callbackId;

    public PermissionNotifier(DevicePlugin host, String callbackId) {
        this.host = host;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        JsInterfaceManager.callJavascriptWithDefaults(host.manager,
                callbackId, MapsKt.hashMapOf(new Pair[]{new Pair<>("available", Boolean.valueOf(AppUtil.INSTANCE.isNetworkAvailable(host.context)))}), true, false, false, 24);
    }
}
