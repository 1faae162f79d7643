package app.webview.js;

import java.util.Iterator;

/**
 * Marks the manager not resumed, then requests a clear without destroy. That clear is only
 * posted, so the loop below still sees the current plugins.
 */
public final class ResetPluginsTask implements Runnable {
    public final JsInterfaceManager manager;

    @Override
    public final void run() {
        this.manager.setResumed(false);
        manager.clearPlugins(false);
        Iterator iterator = this.manager.plugins.iterator();

        while(iterator.hasNext()) {
            JsPlugin plugin = (JsPlugin)iterator.next();
            if (plugin == null) {
                throw null;
            }
        }

    }

    public ResetPluginsTask(JsInterfaceManager manager) {
        this.manager = manager;
    }
}
