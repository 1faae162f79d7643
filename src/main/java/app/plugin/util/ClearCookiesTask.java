package app.plugin.util;

import android.webkit.CookieManager;

import app.webview.js.JsInterfaceManager;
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
        cookieManager.removeAllCookies(null);
        cookieManager.flush();

        JsInterfaceManager.callJavascript(this.owner.manager, this.callbackId, MapsKt.emptyMap(), true, false, false, 24);
    }

    public final UtilPlugin owner;
    public final String callbackId;
}
