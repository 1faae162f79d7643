/*
 * Replaces the plugin's keyboard listener with a fresh KeyboardStateListener, and attaches it to
 * MainActivity only while that activity is neither destroyed nor finishing.
 */
package app.plugin.action

import com.brabezo.april30.android.MainActivity

class AddKeyboardListenerTask(
    private val plugin: DevicePlugin
) : Runnable {
    override fun run() {
        plugin.removeKeyboardListener()
        plugin.keyboardListener = KeyboardStateListener(plugin)
        val context = plugin.context
        if( context is MainActivity ) {
            if( !context.isDestroyed && !context.isFinishing ) {
                context.addVisibilityListener(plugin.keyboardListener!!)
            }
        }
    }
}
