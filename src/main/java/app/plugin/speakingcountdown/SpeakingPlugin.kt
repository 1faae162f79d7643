/*
 * A JavaScript plugin that runs the page's speaking commands. initView checks the study params and
 * posts an InitViewTask. close and onInit tear the view down, and setViewVisibility, setPosition
 * and setRect adjust the hosted view. uploadStudyData and notifyEvent forward events through the
 * fragment's sendEvent. InitViewTask fills the shared container, pluginView and speakingFragment
 * and removeView clears them, while the commands that need them check for null and reply with an
 * error.
 */
package app.plugin.speakingcountdown

import android.content.Context
import android.widget.FrameLayout
import app.permission.ViewPositioner
import app.plugin.error.ErrorCodes
import app.util.ViewUtil
import app.util.toStringValue
import app.webview.js.JsInterfaceManager
import app.webview.js.JsPlugin
import com.brabezo.april30.android.MainActivity
import geometry.Rect2

class SpeakingPlugin (context: Context, manager : JsInterfaceManager) : JsPlugin(context, manager) {
    private val pluginName = "SpeakingPlugin"
    override fun getPluginId() : String {
        return pluginName
    }

    /**
     * The cast throws if the context is not a MainActivity.
     */
    val activity = context as MainActivity

    var pluginView: ViewPositioner? = null
    var container: FrameLayout? = null
    /**
     * Set by setStateListener without any reply; cleared by onInit and removeStateListener.
     */
    @JvmField var stateCallbackId : String? = null

    var speakingFragment : SpeakingFragment? = null

    /**
     * On init, teardown runs right away instead of being posted.
     */
    override fun onInit() {
        stateCallbackId = null
        removeView(false)
    }

    override fun execute(callbackId: String, command: String, params: Map<String, Any>) {
        if (command == "initView") {
            val convertedRect = manager.parseConvertedRect(params)
            var show = false
            var parsedStudyParams : Map<String, Any>? = null
            try {
                val studyParams = params["studyParams"]
                // Study params pass only when all five keys are non-null and uploadParam is a map
                // with a non-empty com_id; for example, {com_id: ""} leaves parsedStudyParams null
                // and gives PARAMETER_ERROR.
                if (studyParams is Map<*, *> && studyParams["meta"] != null && studyParams["downloadURL"] != null
                        && studyParams["uploadURL"] != null && studyParams["uploadParam"] != null
                        && studyParams["componentInfo"] != null) {

                    val uploadParams = studyParams["uploadParam"]
                    if (uploadParams is Map<*, *>) {
                        if (uploadParams["com_id"] != null && uploadParams["com_id"]!!.toStringValue().isNotEmpty()) {
                            @Suppress("UNCHECKED_CAST")
                            parsedStudyParams = studyParams as Map<String, Any>
                        }
                    }
                }
                val displayObj = params["show"]
                if (displayObj != null)
                    // A non-Boolean show throws ClassCastException, which is caught;
                    // parsedStudyParams is already set by then, so the view still opens with show
                    // false.
                    show = displayObj as Boolean
            } catch (ex : Exception) {
                ex.printStackTrace()
            }
            if (convertedRect == null || parsedStudyParams == null) {
                manager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false)
                return
            }

            manager.webView.post(InitViewTask(this, convertedRect, show, parsedStudyParams, callbackId))

        } else if (command == "close") {
            // The fields are cleared at once, and the actual removal is posted to the web view.
            removeView(true)
            manager.callJavascript(callbackId, emptyMap(), true)

        } else if (command == "setStateListener") {
            // No reply is sent; the callback id is kept for later state reports.
            stateCallbackId = callbackId

        } else if (command == "removeStateListener") {
            stateCallbackId = null
            manager.callJavascript(callbackId, emptyMap(), true)

        } else if (command == "setViewVisibility") {
            var result: Map<String, Any>
            var resp = false

            val showObj = params["show"]
            if (showObj != null) {
                val show = showObj as Boolean
                // When no container exists the post is skipped, yet the reply below still reports
                // success.
                container?.post(EnableViewTask(container as FrameLayout, show))

                if (speakingFragment != null) {
                    speakingFragment!!.sendEvent(mapOf<String, Any>("event" to "onVisibilityChange", "data" to show))
                }

                resp = true
                result = emptyMap()
            } else {
                result = ErrorCodes.PARAMETER_ERROR
            }
            manager.callJavascript(callbackId, result, resp)

        } else if (command == "setPosition") {
            updateRect(callbackId, params, true)

        } else if (command == "setRect") {
            updateRect(callbackId, params, false)

        }
        else if (command == "uploadStudyData") {
            if (speakingFragment == null) {
                manager.callJavascript(callbackId, ErrorCodes.UNKNOWN_ERROR, false)
            } else {
                // The whole params map is forwarded as the event's data.
                speakingFragment!!.sendEvent(mapOf("event" to "uploadStudyData", "data" to params))
                manager.callJavascript(callbackId, emptyMap(), true)
            }
        }
        else if (command == "notifyEvent") {
            if (speakingFragment == null) {
                manager.callJavascript(callbackId, ErrorCodes.UNKNOWN_ERROR, false)
            } else {
                val event = params["event"]
                if (event == null || event !is String) {
                    manager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false)
                } else {
                    val data = params["data"]
                    var jsonData : Map<String, Any> = emptyMap()
                    // Data that is missing or not a map is sent as an empty map.
                    if (data != null && data is Map<*,*>) {
                        @Suppress("UNCHECKED_CAST")
                        jsonData = data as Map<String, Any>
                    }
                    speakingFragment!!.sendEvent(mapOf("event" to event, "data" to jsonData))
                    manager.callJavascript(callbackId, emptyMap(), true)
                }
            }
        }
    }

    private fun updateRect(callbackId: String, params: Map<String, Any>, isPosition : Boolean) {
        val converted = manager.parseConvertedRect(params, null, null, isPosition)
        if (converted == null) {
            manager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false)
            return
        }

        // The null checks run inside the posted task, because removeView may clear the fields
        // before it executes.
        manager.webView.post(Runnable {
            val positioner = pluginView
            val fragment = speakingFragment
            var result : Map<String, Any>
            var done = false

            if (container == null || positioner == null || fragment == null) {
                result = ErrorCodes.UNKNOWN_ERROR
            } else {
                val displayOf = manager.displaySize
                positioner.applyDimen(converted, isPosition, displayOf.x.toFloat(), displayOf.y.toFloat())

                // setPosition keeps the current right and bottom and replaces only left and top;
                // for example, viewFrame (0,0,300,400) moved to (50,60) becomes (50,60,300,400).
                val frameRect = if (isPosition) {
                    fragment.viewFrame = Rect2(converted.convertedRect.left, converted.convertedRect.top, fragment.viewFrame.right, fragment.viewFrame.bottom)
                    Rect2(converted.rect.left, converted.rect.top , fragment.webFrame.right, fragment.webFrame.bottom)
                } else {
                    fragment.viewFrame = converted.convertedRect
                    converted.rect
                }
                fragment.webFrame = frameRect
                container!!.requestLayout()
                result = emptyMap()
                done = true
            }
            manager.callJavascript(callbackId, result, done)
        })
    }

    /**
     * References are copied and the fields nulled first, so commands issued afterwards see no view
     * while the old fragment, follower and container are removed through the copies.
     */
    private fun removeView(delay: Boolean) {
        val tmpActivity = activity
        val tmpFragment = speakingFragment
        val tmpPluginView = pluginView
        val frameContainer = container

        speakingFragment = null
        pluginView = null
        container = null

        val removeTask = fun () {
            if (tmpFragment != null) {
                tmpActivity.removeFragment(tmpFragment)
            }

            if (tmpPluginView != null) {
                manager.removeFollower(tmpPluginView)
            }

            ViewUtil.removeFromParent(frameContainer)
        }

        if (delay) {
            manager.webView.post(removeTask)
        } else {
            removeTask.invoke()
        }
    }

    override fun onDestroy() {

    }
}
