/*
 * Runnable that answers a JavaScript callback with an empty success map. It does so only while the
 * plugin's context is a MainActivity that is neither destroyed nor finishing; otherwise the reply
 * is dropped without notice.
 */
package app.plugin.action;

import android.content.Context;

import com.brabezo.april30.android.MainActivity;

import kotlin.collections.MapsKt;

public final class SafeCallbackTask implements Runnable {
    public final String callbackId;
    public final DevicePlugin host;

    public SafeCallbackTask(String str, DevicePlugin host) {
        this.callbackId = str;
        this.host = host;
    }

    @Override
    public final void run() {
        Context context = host.context;
        if ((context instanceof MainActivity)
                && !((MainActivity) context).isDestroyed()
                && !((MainActivity) host.context).isFinishing()) {
            host.manager.callJavascript(this.callbackId, MapsKt.emptyMap(), true, false);
        }
    }
}
