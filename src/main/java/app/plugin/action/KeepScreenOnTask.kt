package app.plugin.action

import android.app.Activity
import android.view.WindowManager

class KeepScreenOnTask(@JvmField val mode: Int, @JvmField val owner: Any, @JvmField val callbackId: Any):Runnable
{
    /*
     * Overrides
     */
    override fun run()
    {
        // Mode 0 adds the flag and 1 clears it; any other mode throws NullPointerException.
        when (mode)
        {
            0 -> addFlag()
            1 -> clearFlag()
            else -> throw NullPointerException()
        }
    }


    /*
     * Add the flag KEEP_SCREEN_ON to the owner's activity window
     */
    private fun addFlag()
    {
        // The owner must be a DevicePlugin whose context is an Activity, or the cast throws
        // ClassCastException.
        val activity: Activity = (owner as DevicePlugin).context as Activity

        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The script is called only after the flag is set, and the callback id must be a String.
        owner.manager.callJavascript(callbackId as String, emptyMap<String, Any>(), true, false, false)
    }


    /*
     * Clear the flag KEEP_SCREEN_ON from the owner's activity window
     */
    private fun clearFlag()
    {
        val activity: Activity = (owner as DevicePlugin).context as Activity

        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        owner.manager.callJavascript(callbackId as String, emptyMap<String, Any>(), true, false, false)
    }
}
