package app.plugin.speakingcountdown;

import app.webview.js.JsInterfaceManager;

import java.util.Map;

/**
 * Sends params to the SpeakingPlugin state callback. The id is read at run time, and nothing
 * happens when none is set.
 */
public final class ReportTask implements java.lang.Runnable
{
    public ReportTask(SpeakingPlugin plugin, Map params)
    {
        this.owner = plugin;
        this.$r = params;
    }

    public final SpeakingPlugin owner;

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
