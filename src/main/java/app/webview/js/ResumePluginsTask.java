/*
 * Marks the manager as resumed and then forwards the resume to its plugins list.
 */
package app.webview.js;

import java.util.Iterator;

/**
 * Calls onResume on every registered plugin, in registration order.
 */
public final class ResumePluginsTask implements Runnable {
    public final JsInterfaceManager manager;

    @Override
    public final void run() {
        // Set before any onResume runs, so a plugin checking the manager during its callback
        // already sees it as resumed.
        manager.setResumed(true);
        Iterator iterator = manager.plugins.iterator();

        while(iterator.hasNext()) {
            JsPlugin plugin = (JsPlugin)iterator.next();
            plugin.onResume();
        }

    }

    public ResumePluginsTask(JsInterfaceManager manager) {
        this.manager = manager;
    }
}
