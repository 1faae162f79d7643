/*
 * Marks the manager as not resumed and then forwards the pause to its plugins list.
 */
package app.webview.js;

import java.util.Iterator;

/**
 * Calls onPause on every registered plugin, in registration order.
 */
public final class PausePluginsTask implements Runnable {
    public final JsInterfaceManager manager;

    @Override
    public final void run() {
        // The flag is set before any onPause runs, so plugins see the paused state during their
        // callback.
        manager.setResumed(false);
        Iterator iterator = manager.plugins.iterator();

        while(iterator.hasNext()) {
            JsPlugin plugin = (JsPlugin)iterator.next();
            plugin.onPause();
        }

    }

    public PausePluginsTask(JsInterfaceManager manager) {
        this.manager = manager;
    }
}
