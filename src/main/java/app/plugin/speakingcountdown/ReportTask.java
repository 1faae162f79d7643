/*
 * Passes params to the SpeakingPlugin's state callback in JavaScript when run, and sends nothing
 * if no stateCallbackId is set. The id is read when the task runs.
 */
package app.plugin.speakingcountdown;

import java.util.Map;

public final class ReportTask implements java.lang.Runnable
{
    public ReportTask(SpeakingPlugin plugin, Map params)
    {
        this.owner = plugin;
        this.params = params;
    }

    public final SpeakingPlugin owner;

    public final Map params;

    @Override
    public final void run()
    {
        String callbackId = this.owner.stateCallbackId;
        if (callbackId != null)
        {
            this.owner.manager.callJavascript(callbackId, params, true, false);
        }
    }

}
