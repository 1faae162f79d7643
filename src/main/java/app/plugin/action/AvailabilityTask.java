/*
 * Reports a finished permission request back to JavaScript. If every permission was granted, the
 * callback gets an empty map with success true. Otherwise it gets the shared PERMISSION_DENIED
 * error map with success false.
 */
package app.plugin.action;

import app.permission.PermissionResult;
import app.webview.js.JsInterfaceManager;
import app.plugin.error.ErrorCodes;

import kotlin.collections.MapsKt;

import java.util.Map;

public final class AvailabilityTask extends PermissionResult {
    public final DevicePlugin host;
    public final String callbackId;

    public AvailabilityTask(DevicePlugin host, String callbackId) {
        this.host = host;
        this.callbackId = callbackId;
    }

    @Override
    public void onFinished() {
        JsInterfaceManager manager;
        Map map;
        boolean success;
        // Anything short of isAllGranted returning true sends the failure reply.
        if (isAllGranted()) {
            manager = host.manager;
            map = MapsKt.emptyMap();
            success = true;
        } else {
            manager = host.manager;
            map = ErrorCodes.PERMISSION_DENIED;
            success = false;
        }
        manager.callJavascript(callbackId, map, success);
    }
}
