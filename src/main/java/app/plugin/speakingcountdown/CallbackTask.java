package app.plugin.speakingcountdown;

import app.webview.js.JsInterfaceManager;

import java.util.Map;

/**
 * Sends params to the plugin's state callback. The id is read at run time, and nothing happens
 * when none is registered.
 */
public final class CallbackTask implements java.lang.Runnable
{
    public CallbackTask(SpeakingCountDownPlugin plugin, Map params)
    {
        this.owner = plugin;
        this.$r = params;
    }

    public final SpeakingCountDownPlugin owner;

    public final Map $r;

    @Override
    public final void run()
    {
        String callbackId = this.owner.stateCallbackId;
        if (callbackId != null)
        {
            JsInterfaceManager.callJavascript$default(this.owner.manager, callbackId, $r, true, false, false, 16, null);
        }
    }

}
