package app.webview.js;

import java.util.Iterator;

/**
 * Calls onResume2 on every registered plugin, in registration order.
 */
public final class StartPluginsTask implements Runnable {
    public final JsInterfaceManager manager;

    @Override
    public final void run() {
        manager.setResumed(true);
        Iterator iterator = manager.plugins.iterator();

        while(iterator.hasNext()) {
            JsPlugin plugin = (JsPlugin)iterator.next();
            plugin.onResume2();
        }

    }

    public StartPluginsTask(JsInterfaceManager manager) {
        this.manager = manager;
    }
}
