/*
 * A web view fragment that hosts the speaking page. loadHomeUrl reads an HTML asset, rewrites its
 * viewport to the webFrame size and loads it. initialize finds the child plugin and passes it the
 * study params and state listener. sendEvent then forwards events to that child plugin through a
 * CallbackTask on the manager's callback handler, so the lateinit fields must be filled before the
 * fragment initializes.
 */
package app.plugin.speakingcountdown

import app.webview.PluginWebViewFragment
import com.brabezo.april30.android.MainActivity
import geometry.Rect2

class SpeakingFragment : PluginWebViewFragment() {

    abstract class SpeakingCallback {
        /** Receives the events the child page reports through the child plugin's notifyState. */
        abstract fun receiveStateEvent(plugin: SpeakingCountDownPlugin, params: Map<String, Any?>)
    }

    /**
     * viewFrame holds the converted rect and webFrame the raw one; SpeakingPlugin.updateRect
     * rewrites both.
     */
    lateinit var viewFrame: Rect2
    lateinit var webFrame: Rect2
    lateinit var studyParams : Map<String, Any>
    lateinit var dataFileName : String
    var baseUrl: String? = null
    /**
     * Assigned only in initialize; calling sendEvent before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var speakingSandboxPlugin: SpeakingCountDownPlugin

    private var callback : SpeakingCallback? = null

    /**
     * The listener is only stored here; it reaches the child plugin when initialize runs, so a
     * later call does not change the child's listener.
     */
    @Synchronized
    fun setStateListener(callback: SpeakingCallback?) {
        this.callback = callback
    }

    fun sendEvent(eventData: Map<String, Any>) {
        speakingSandboxPlugin.manager.callbackHandler.post(CallbackTask(speakingSandboxPlugin, eventData))
    }

    override fun isUserBackEnabled(): Boolean {
        return false
    }

    override fun initialize() {
        super.initialize()
        // Without a view the child plugin is never looked up and speakingSandboxPlugin stays
        // unset.
        if (view == null) return

        speakingSandboxPlugin = webBridge!!.findPlugin("SpeakingChildPlugin") as SpeakingCountDownPlugin
        speakingSandboxPlugin.studyParams = this.studyParams
        speakingSandboxPlugin.stateListener = this.callback
    }

    fun applyKeepScreenOn() {
        (activity as MainActivity).applyKeepScreenOn()
    }

    override fun loadHomeUrl() {
        val inFile = dataFileName
        var data = try {
            val stream = context?.let {
                it.assets.open(inFile)
            }
            if (stream != null) {
                val buffer = ByteArray(stream.available())
                stream.read(buffer)
                stream.close()
                String(buffer)
            } else {
                ""
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            ""
        }

        // Only this exact text is replaced; for example, a webFrame with right 360 and bottom 640
        // gives "width=360,height=640".
        data = data.replace("width=device-width,height=device-height", "width=${webFrame.right},height=${webFrame.bottom}")
        // Relative links resolve against the asset folder, and the baseUrl field is passed as the
        // history URL.
        webView!!.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", baseUrl)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
