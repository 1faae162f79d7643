package app.plugin.action;

import app.permission.PermissionResult;
import app.webview.js.JsInterfaceManager;
import app.plugin.error.ErrorCodes;

import kotlin.collections.MapsKt;

import java.util.Map;

public final class AvailabilityTask extends PermissionResult {
    public final DevicePlugin host;
    public final String callbackId;

    public AvailabilityTask(DevicePlugin host, String str) {
        this.host = host;
        this.callbackId = str;
    }

    @Override
    public void onFinished() {
        JsInterfaceManager manager;
        String str;
        Map map;
        boolean z;
        if (isAllGranted()) {
            manager = host.manager;
            str = callbackId;
            map = MapsKt.emptyMap();
            z = true;
        } else {
            manager = host.manager;
            str = callbackId;
            map = ErrorCodes.PERMISSION_DENIED;
            z = false;
        }
        JsInterfaceManager.callJavascriptWithDefaults(manager, str, map, z, false, false, 24);
    }
}
