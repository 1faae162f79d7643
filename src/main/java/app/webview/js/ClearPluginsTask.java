/*
 * Two Runnables act on a JsInterfaceManager's plugins and followers collections, reading both
 * through the manager reference. The destroy flag is fixed at construction, so one instance always
 * does the same kind of clear.
 */
package app.webview.js;

import app.permission.ViewPositioner;
import app.util.ViewUtil;

import java.util.Iterator;

/**
 * Calls onInit on every plugin, and also onDestroy when destroy is set. Plugins stay registered.
 * Follower views are detached and the follower list is emptied.
 */
public final class ClearPluginsTask implements Runnable {
    public final JsInterfaceManager manager;
    /**
     * When true, each plugin also gets onDestroy after its onInit.
     */
    public final boolean destroy;

    @Override
    public final void run() {
        Iterator iterator = manager.plugins.iterator();

        while(iterator.hasNext()) {
            // With destroy set, each plugin gets onInit then onDestroy before the next plugin
            // starts, so calls are paired per plugin rather than all inits before all destroys.
            JsPlugin plugin = (JsPlugin)iterator.next();
            plugin.onInit();
            if (destroy) {
                plugin.onDestroy();
            }
        }

        iterator = manager.followers.iterator();

        while(iterator.hasNext()) {
            ViewPositioner follower = (ViewPositioner)iterator.next();
            // Only the target view is detached; the follower objects themselves are dropped by the
            // clear below.
            ViewUtil.INSTANCE.removeFromParent(follower.target);
        }

        // Cleared after detaching, so no detached view is repositioned by a later size change.
        manager.followers.clear();
    }

    public ClearPluginsTask(JsInterfaceManager manager, boolean destroy) {
        this.manager = manager;
        this.destroy = destroy;
    }
}
