/*
 * Runnable that JsInterfaceManager.callJavascript posts to the WebView. On the UI thread it logs
 * the command stored for the callback when debug is on, drops that entry when removeAfter is set,
 * then evaluates the reply script and ignores its result.
 */
package app.webview.js;

import android.util.Log;

public final class EvalScriptTask implements Runnable {
    public final JsInterfaceManager manager;
    public final boolean debug;
    public final String callbackId;
    public final String script;
    public final boolean  removeAfter;

    @Override
    public final void run() {
        if (debug) {
            Log.d("JSInterfaceManager", "callFromNative : " + manager.callbackCommands.get(callbackId) + " : " + script);
        }

        // Removal comes after the debug log so the log can still show the command name for this
        // callback.
        if (removeAfter) {
            manager.callbackCommands.remove(callbackId);
        }

        manager.webView.evaluateJavascript(script, NoOpValueCallback.INSTANCE);
    }

    public EvalScriptTask(JsInterfaceManager manager, boolean debug, String callbackId, String script, boolean removeAfter) {
        this.manager = manager;
        this.debug = debug;
        this.callbackId = callbackId;
        this.script = script;
        this.removeAfter = removeAfter;
    }
}
