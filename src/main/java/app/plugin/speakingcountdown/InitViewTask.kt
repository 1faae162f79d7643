/*
 * A Runnable that SpeakingPlugin posts to the web view when it handles initView. It inflates a
 * container and registers it as a follower placed at the converted rect. It then builds a
 * SpeakingFragment from the frames and study params, puts the fragment into the activity and
 * reports success to the JavaScript callback. It writes container, pluginView and speakingFragment
 * straight into the plugin, and the plugin's later commands read them there.
 */
package app.plugin.speakingcountdown

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import app.webview.js.JsInterfaceManager.ConvertedFrame
import com.brabezo.april30.android.R

internal class InitViewTask(private val plugin: SpeakingPlugin, private val viewParams: ConvertedFrame,  private val showFlag : Boolean,
                                    private val studyParamsRef: Map<String, Any>, private val callbackId: String) : Runnable {

    override fun run() {
        val inflater: LayoutInflater =
            plugin.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is false, so the inflated container is not attached here; addFollower gets
        // it into place in parentView.
        plugin.container = inflater.inflate(R.layout.plugin_speaking_view, plugin.parentView, false) as FrameLayout
        plugin.pluginView = plugin.manager.addFollower(plugin.container!!, plugin.parentView, viewParams.convertedRect, false)

        // The visibility change is posted, so it runs after the container has been added rather
        // than inside this task.
        plugin.container?.post(EnableViewTask(plugin.container!!, showFlag))

        plugin.speakingFragment = SpeakingFragment()

        plugin.speakingFragment!!.dataFileName = "topical_speaking.html"
        plugin.speakingFragment!!.baseUrl = "file:///android_asset/topical_speaking_tester.html"
        plugin.speakingFragment!!.viewFrame = viewParams.convertedRect
        // webFrame keeps the unconverted rect; loadHomeUrl writes its right and bottom into the
        // page viewport.
        plugin.speakingFragment!!.webFrame = viewParams.rect
        plugin.speakingFragment!!.studyParams = studyParamsRef

        // Events the child page reports go to this page's state listener.
        plugin.speakingFragment!!.setStateListener(object : SpeakingFragment.SpeakingCallback() {
            override fun receiveStateEvent(childPlugin: SpeakingCountDownPlugin, params: Map<String, Any?>) {
                plugin.manager.callbackHandler.post(ReportTask(plugin, params))
            }
        })

        val activity = plugin.activity
        // initialize copies studyParams and the listener into the child plugin once, so both are
        // set before the fragment is handed to the activity.
        activity.replaceFragment(R.id.speakingWebViewContainer, plugin.speakingFragment!!, false)

        plugin.container!!.requestLayout()
        // Success is reported at once with an empty map, while the fragment's page may still be
        // loading.
        plugin.manager.callJavascript(callbackId, emptyMap(), true)
    }
}
