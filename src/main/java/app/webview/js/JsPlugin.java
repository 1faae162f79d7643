/*
 * Base class for native features reached from page javascript: a subclass is registered with
 * JsInterfaceManager.addPlugin, found through getPluginId and invoked through execute.
 */
package app.webview.js;

import android.content.Context;
import android.view.ViewGroup;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public abstract class JsPlugin {
    public ViewGroup parentView;
    public final Context context;
    public final JsInterfaceManager manager;
    public final String pluginId;

    /**
     * Called by callFromJavascript on the bridge thread; callId is the page's callbackId, which
     * callJavascript sends back to the page.
     */
    public abstract void execute(String callId, String command, Map<String, ? extends Object> params);

    public void onInit() {}
    public void onPause() {}
    public void onResume() {}
    public void onDestroy() {}

    public String getPluginId() {
        return pluginId;
    }

    /**
     * Throws when parentView was never assigned.
     */
    public final ViewGroup getParentView() {
        ViewGroup current = this.parentView;
        if (current != null) {
            return current;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("parentView");
            throw null;
        }
    }

    public JsPlugin( Context context, JsInterfaceManager manager) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(manager, "manager");

        this.context = context;
        this.manager = manager;
        this.pluginId = "";
    }
}
