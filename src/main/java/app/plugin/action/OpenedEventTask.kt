/*
 * Sends MainActivity's goBackHidden value to the page under the "opened" key; it sends nothing
 * unless the context is a MainActivity that is not destroyed or finishing.
 */
package app.plugin.action

import com.brabezo.april30.android.MainActivity

class OpenedEventTask(
    private val callbackId: String,
    private val plugin: DevicePlugin
) : Runnable {
    override fun run() {
        val context = plugin.context
        if( context is MainActivity ) {
            if( !context.isDestroyed && !context.isFinishing ) {
                plugin.manager.callJavascript(callbackId, mapOf(
                    Pair("opened", context.goBackHidden)
                ), true, false)
            }
        }
    }
}
