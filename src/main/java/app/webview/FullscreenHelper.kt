/*
 * Shows a web page's fullscreen view above the activity's content and restores the activity when
 * that view closes. showCustomView saves the requested orientation, wraps the view in a black,
 * touch-absorbing frame added to the decor view, and sets FLAG_FULLSCREEN. hideCustomView undoes
 * each step and notifies the web view through the saved callback. activity is lateinit and must be
 * assigned before either call.
 */
package app.webview

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import config.Logger

class FullscreenHelper {

    /**
     * Non-null while a fullscreen view is showing, and both show and hide test it to decide
     * whether to act.
     */
    var customView: View? = null
    var viewCallback: WebChromeClient.CustomViewCallback? = null
    var originalOrientation: Int? = null
    var fullscreenContainer: FrameLayout? = null
    var savedWindowFlags: Int? = null
    var layoutParams: ViewGroup.LayoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    lateinit var activity: Activity

    fun hideCustomView() {
        if (customView == null) return

        Logger.debugTagged("AAAAAAA", "SSRADD setFullscreen false")
        // setFullscreen runs before customView is cleared, so it can still reset that view's
        // system UI flags.
        setFullscreen(false)

        val decor = activity.window.decorView as ViewGroup
        decor.removeView(fullscreenContainer)
        fullscreenContainer = null
        customView = null
        // viewCallback and originalOrientation are set by showCustomView, so a hide must follow a
        // show.
        viewCallback!!.onCustomViewHidden()
        activity.requestedOrientation = originalOrientation!!
    }

    fun showCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {

        // if a view already exists then immediately terminate the new one
        if (customView != null && true) {
            callback.onCustomViewHidden()
            return
        }

        originalOrientation = activity.requestedOrientation
        val decor = activity.window.decorView as ViewGroup

        val frame = FullscreenFrameLayout(activity)
        fullscreenContainer = frame
        frame.setBackgroundColor(Color.BLACK)
        frame.addView(view, layoutParams)
        decor.addView(frame, layoutParams)
        customView = view

        Logger.debugTagged("AAAAAAA", "SSRADD setFullscreen true")
        setFullscreen(true)

        viewCallback = callback
    }

    fun setFullscreen(enabled: Boolean) {
        Logger.debug("SSRRAA enabled : ${enabled}")

        val win = activity.window
        val winParams = win.attributes
        val bits = WindowManager.LayoutParams.FLAG_FULLSCREEN

        if (enabled) {
            // Example: with window flags F, enabling saves F and applies F plus FLAG_FULLSCREEN.
            // Disabling writes F back and clears the saved copy, so a second disable leaves the
            // flags alone.
            savedWindowFlags = winParams.flags
            winParams.flags = winParams.flags or bits
        } else {
            if (savedWindowFlags != null) {
                winParams.flags = savedWindowFlags!!
                savedWindowFlags = null
            }
            if (customView != null) {
                customView!!.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }
        win.attributes = winParams
    }

    class FullscreenFrameLayout(ctx: Context) : FrameLayout(ctx) {
        override fun onTouchEvent(evt: MotionEvent): Boolean {
            // Touches that no child consumes stop here instead of reaching the views beneath it in
            // the decor view.
            return true // absorb all touches
        }
    }

}
