/*
 * Builds the countdown overlay on the UI thread. It inflates the frame, makes it follow the
 * converted rectangle and hosts an asset-backed web page in it. Each piece is stored on the plugin
 * before the JavaScript callback is answered.
 */
package app.plugin.speakingcountdown

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import app.webview.js.JsInterfaceManager
import com.brabezo.april30.android.R

class CountDownViewInitTask(
	val plugin: SpeakingCountDownPlugin,
	val position: JsInterfaceManager.ConvertedFrame,
	val show: Boolean,
	val callbackId: String?
): Runnable {
	override fun run() {
		val inflater = plugin.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		// The view is inflated against the parent for its layout params but left unattached, so
		// addFollower places it.
		val layout = inflater.inflate(
			R.layout.plugin_speaking_count_down_view,
			plugin.getParentView(),
			false
		) as FrameLayout
		plugin.container = layout

		// 카운트다운 뷰 위치 설정
		val positioner = plugin.manager.addFollower(layout, plugin.getParentView(), position.convertedRect, false)
		plugin.viewHandle = positioner
		plugin.setViewEnabled(layout, show)

		// 카운트다운 웹 뷰 초기화
		val webPage = AssetWebFragment()
		plugin.webPage = webPage
		webPage.dataFileName = "topical_speaking_counter.html"
		webPage.setViewFrame(position.convertedRect)
		// The view frame gets the converted rectangle, while the web frame gets the raw one.
		webPage.setWebFrame(position.rect)
		plugin.activity.replaceFragment(
			R.id.speakingCountDownWebViewContainer,
			webPage,
			false
		)
		layout.requestLayout()
		plugin.manager.callJavascript(callbackId, mapOf<String, Any>(), true)
	}
}
