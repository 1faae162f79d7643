/*
 * Runnable that deletes every WebView cookie, flushes the cookie store, and then answers its
 * stored JavaScript callback with an empty success map.
 */
package app.plugin.util;

import android.webkit.CookieManager;

import config.Logger;

import kotlin.collections.MapsKt;

public final class ClearCookiesTask implements Runnable {

    public ClearCookiesTask(UtilPlugin owner, String callbackId) {
        this.owner = owner;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        String tag = this.owner.manager.getFragment().getTag();
        Logger.debugTagged(tag, "Using clearCookies code for API >=22");
        CookieManager cookieManager = CookieManager.getInstance();
        // Passing null means no completion callback is wanted; the flush right after writes the
        // cleared cookie state to persistent storage.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();

        this.owner.manager.callJavascript(this.callbackId, MapsKt.emptyMap(), true);
    }

    public final UtilPlugin owner;
    public final String callbackId;
}
