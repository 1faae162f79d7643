/*
 * Passes params to the plugin's state callback in JavaScript when run, and sends nothing if no
 * stateCallbackId is set. The id is read at run time, not when the task is built.
 */
package app.plugin.speakingcountdown;

import java.util.Map;

public final class CallbackTask implements java.lang.Runnable
{
    public CallbackTask(SpeakingCountDownPlugin plugin, Map params)
    {
        this.owner = plugin;
        this.params = params;
    }

    public final SpeakingCountDownPlugin owner;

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
