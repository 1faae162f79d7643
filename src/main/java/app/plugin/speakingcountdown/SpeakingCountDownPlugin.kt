/*
 * Bridges JavaScript commands to a native speaking countdown. execute dispatches on the command
 * name, posts view work to the web view's thread and answers each call through
 * manager.callJavascript with a result map or an error code. A java.util.Timer drives the
 * countdown, ticking every 100 ms. The timer fields, remainingDuration and startTime are shared
 * between the command thread and the timer thread under the plugin's monitor. Study data is
 * uploaded as an OkHttp multipart request, and HttpCallback relays its reply.
 */
package app.plugin.speakingcountdown

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import app.http.download.HttpPlugin
import app.permission.ViewPositioner
import app.plugin.error.ErrorCodes
import app.util.HttpClientHolder
import app.util.ViewUtil
import app.util.toLongValue
import app.util.toStringValue
import app.webview.js.JsInterfaceManager
import app.webview.js.JsPlugin
import com.brabezo.april30.android.MainActivity
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

class SpeakingCountDownPlugin(
	context: Context,
	manager: JsInterfaceManager,
): JsPlugin(context, manager) {
	val pluginName = "SpeakingChildPlugin"
	override fun getPluginId(): String = pluginName
	val activity = context as MainActivity
	@JvmField var container: FrameLayout? = null
	@JvmField var viewHandle: ViewPositioner? = null
	@JvmField var webPage: AssetWebFragment? = null
	/**
	 * Must be assigned before getStudyParams arrives; reading it earlier throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var studyParams: Map<String, Any?>
	@JvmField var completeCallbackId: String? = null
	var stateListener: SpeakingFragment.SpeakingCallback? = null
	var timer: Timer? = null
	var timerTask: TimerTask? = null
	var totalDuration: Long = 0
	/**
	 * Milliseconds still to run; each tick reduces it by the time measured from startTime.
	 */
	@JvmField var remainingDuration: Long = 0
	/**
	 * Whole seconds last sent to the page; each tick compares against it so the page is updated
	 * only when the number changes.
	 */
	var lastShownSeconds: Long = 0
	/**
	 * Nanosecond reference of the last tick; it advances only by whole milliseconds consumed.
	 */
	@JvmField var startTime: Long = System.nanoTime()
	@JvmField var stateCallbackId: String? = null

	override fun execute(
		callbackId: String,
		command: String,
		parameters: Map<String, Any?>
	) {
		if (command == "getStudyParams") {
			manager.callJavascript(callbackId, studyParams, true)
		} else if (command == "initCountDownView") {
			val position = manager.parseConvertedRect(parameters)
			// A missing show key means hidden; a present non-Boolean value fails the cast.
			val show = parameters["show"] != null && parameters["show"] as Boolean

			if (position == null) {
				manager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false)
			} else {
				// View creation is posted to the web view's thread, and the task answers the
				// callback itself.
				manager.webView.post(CountDownViewInitTask(this, position, show, callbackId))
			}
		} else if (command == "closeCountDownView") {
			manager.webView.post {
				releaseView()
				manager.callJavascript(callbackId, mapOf<String, Any>(), true)
			}
		} else if (command == "setCountDownViewVisibility") {
			val show = parameters["show"]
			if (show != null) {
				setViewEnabled(container, show as Boolean)
				if (container != null)
					// BringToFrontTask is queued after the setViewEnabled post, so it runs after
					// that change.
					container!!.post(BringToFrontTask(container!!))
				manager.callJavascript(callbackId, mapOf<String, Any>(), true)
			} else {
				manager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false)
			}
		} else if (command == "startCountDown") {
			val durationObj = parameters["duration"]
			if (durationObj != null) {
				val duration = durationObj.toLongValue()
				// This is the same monitor CountdownTask holds, so a tick never sees the new task
				// with the old durations.
				synchronized(
					this)
				{
					// A tick of the old task waiting for the lock then returns, because timerTask
					// no longer points to it.
					cancelTimer()
					timerTask = app.plugin.speakingcountdown.CountdownTask(this)
					remainingDuration = duration
					totalDuration = duration
					startTime = System.nanoTime()
					// Forced so the page shows the starting number at once; duration 5000 shows 5.
					updateCountDown(true)
					timer = Timer()
					// The first run is immediate, then one every 100 ms.
					timer!!.schedule(timerTask, 0L, 100L)
					setViewEnabled(container, true)
				}
				manager.callJavascript(callbackId, mapOf<String, Any>(), true)
			} else {
				manager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false)
			}
		} else if (command == "cancelCountDown") {
			cancelTimer()
			remainingDuration = 0
			// With remainingDuration 0, the forced update calls setCount() with no argument.
			updateCountDown(true)
			manager.callJavascript(callbackId, mapOf<String, Any>(), true)
		} else if (command == "setCountDownCompleteListener") {
			// No reply now; the id is answered when a countdown reaches zero.
			completeCallbackId = callbackId
		} else if (command == "downloadFile") {
			// Spread parameters
			val remoteUrl = parameters["url"]
			val fileName = parameters["fileName"]
			if (remoteUrl is String && fileName is String) {
				// props
				val httpParams = HashMap<String, Any>()
				// HttpPlugin reads the address as remoteUrl, so url is renamed; expires is copied
				// only when given.
				httpParams["remoteUrl"] = remoteUrl
				httpParams["fileName"] = fileName

				val expires = parameters["expires"]
				if (expires != null) {
					httpParams["expires"] = expires
				}

				// execute
				val httpPlugin = manager.findPlugin("HttpPlugin")
				if (httpPlugin != null) {
					(httpPlugin as HttpPlugin).execute(callbackId, command, httpParams)
				}
			} else {
				manager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false)
			}
		} else if (command == "notifyState") {
			if (parameters["event"] != null) {
				if (stateListener != null) {
					// The whole parameter map, not just event, is passed to the listener.
					stateListener?.receiveStateEvent(this, parameters)
				}
				manager.callJavascript(callbackId, mapOf<String, Any>(), true)
			} else {
				manager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false)
			}
		} else if (command == "setStateListener") {
			// No reply now; the id is kept for later state messages.
			stateCallbackId = callbackId
		} else if (command == "removeStateListener") {
			stateCallbackId = null
			manager.callJavascript(callbackId, mapOf<String, Any>(), true)
		} else if (command == "uploadStudyData") {
			var imageList: MutableList<Map<String, Any>> = ArrayList()
			var videoList: MutableList<Map<String, Any>> = ArrayList()
			// studyData, url and uploadParams are required; remoteItems and localItems default to
			// empty lists.
			val studyData = parameters["studyData"] as Map<String, Any>?

			val images = parameters["remoteItems"]
			if (images != null) {
				imageList = images as ArrayList<Map<String, Any>>
			}

			val videos = parameters["localItems"]
			if (videos != null) {
				videoList = videos as ArrayList<Map<String, Any>>
			}

			val uploadUrl = parameters["url"] as String?
			val requestParams = parameters["uploadParams"] as Map<String, Any>?
			if (studyData != null && uploadUrl != null && requestParams != null) {
				val boundary = UUID.randomUUID().toString()
				val multipart = MultipartBody.Builder(boundary).setType(MultipartBody.FORM)
				"video/mp4".toMediaType()

				// Every remote and local item becomes an upFile part and needs String fileName,
				// mimeType and localPath; if one is missing, the cast fails.
				for (imageItem in imageList) {
					val imageFileName = imageItem["fileName"] as String
					val imageMimeType = imageItem["mimeType"] as String
					val imageLocalPath = imageItem["localPath"] as String
					val imageBody = File(imageLocalPath).asRequestBody(imageMimeType.toMediaType())
					multipart.addFormDataPart("upFile", imageFileName, imageBody)
				}

				for (videoItem in videoList) {
					val videoFileName = videoItem["fileName"] as String
					val videoMimeType = videoItem["mimeType"] as String
					val videoLocalPath = videoItem["localPath"] as String
					val videoBody = File(videoLocalPath).asRequestBody(videoMimeType.toMediaType())
					multipart.addFormDataPart("upFile", videoFileName, videoBody)
				}

				// 스터디데이터, json
				val json = Gson()
				// uploadParams must contain com_id; with com_id 42, the study data part is named
				// 42.json.
				val jsonFileName = "" + requestParams["com_id"]!!.toStringValue() + ".json"
				val studyDataBody = json.toJson(studyData)
					.toRequestBody(
						"application/octet-stream".toMediaType())
				multipart.addFormDataPart("upFile", jsonFileName,
					studyDataBody)
				// params json
				val requestParamsBody: RequestBody = json.toJson(requestParams)
					.toRequestBody(null)
				// The upload parameters travel as a separate json field with no filename and no
				// media type.
				multipart.addFormDataPart("json", null,
					requestParamsBody)

				// request
				val request = Request.Builder()
					.url(uploadUrl)
					.addHeader("Content-Type", "multipart/form-data")
					.method("POST", multipart.build())
					.build()

				// enqueue returns at once, and HttpCallback answers the JavaScript callback later
				// on OkHttp's thread.
				HttpClientHolder.client.newCall(request)
					.enqueue(HttpCallback(this, callbackId))
			} else {
				manager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false)
			}
		} else if (command == "setCountDownViewRect") {
			val position = manager.parseConvertedRect(parameters, null, null, false)
			if (position == null) {
				manager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false)
			} else {
				manager.webView.post(ViewUpdateTask(this, position, false, callbackId))
			}
		}
	}

	/**
	 * Resets the plugin: drops the completion listener, stops any countdown and removes the views.
	 */
	override fun onInit() {
		completeCallbackId = null
		cancelTimer()
		releaseView()
	}

	override fun onDestroy() {

	}

	/**
	 * Removes the web fragment, the follower registration and the container, and clears each
	 * reference so a later initCountDownView starts fresh.
	 */
	fun releaseView() {
		if (webPage != null) {
			activity.removeFragment(webPage!!)
		}
		webPage = null
		if (viewHandle != null) {
			manager.removeFollower(viewHandle!!)
		}
		viewHandle = null
		ViewUtil.removeFromParent(container)
		container = null
	}

	@Synchronized
	fun cancelTimer() {
		if (timerTask != null) {
			timerTask!!.cancel()
			timerTask = null
		}
		if (timer != null) {
			timer!!.cancel()
			timer = null
		}
	}

	/**
	 * Converts remainingDuration to shown seconds as one plus the whole seconds, capped at the
	 * total. With total 5000, remaining 5000 gives 6, capped to 5; 4000 gives 5; 3999 gives 4; 1
	 * gives 1; 0 gives 0. Unless force is set, nothing is posted when the number is unchanged.
	 */
	fun updateCountDown(force: Boolean) {
		val lastShown = lastShownSeconds
		if (remainingDuration > 0) {
			lastShownSeconds = 1L + remainingDuration / 1000
			if (lastShownSeconds > totalDuration/1000)
				lastShownSeconds = totalDuration/1000
		} else {
			lastShownSeconds = 0L
		}
		if (!force && lastShown == this.lastShownSeconds)
			return
		// Copied so the posted block uses this value, not a later tick's.
		val shownSeconds = lastShownSeconds
		if (webPage != null) {
			val webView = webPage!!.webView!!
			webView.post {
				if (shownSeconds > 0) {
					webView.evaluateJavascript(("setCount('${shownSeconds}')")) { }
				} else {
					webView.evaluateJavascript( ("setCount()")) { }
				}
			}
		}
	}

	/**
	 * Each tick subtracts the milliseconds elapsed since startTime and advances startTime by
	 * exactly that many, so the sub-millisecond remainder carries over. At 150.4 ms, 150 is taken
	 * off and 0.4 ms counts toward the next tick. Reaching zero cancels the timer and calls the
	 * completion callback, if set.
	 */
	private inner class CountdownTask(
		private val plugin: SpeakingCountDownPlugin
	): TimerTask() {
		override fun run() {
			synchronized(plugin) {
				// A task replaced by a newer startCountDown or cancelled may still run once; this
				// check ignores it.
				if (plugin.timerTask != this) {
					return
				}
				val now = System.nanoTime()
				// 지난 틱 이후 경과 시간(ms)
				val elapsed = (now - plugin.startTime) / 1000000
				if (elapsed < plugin.remainingDuration) {
					plugin.remainingDuration -= elapsed
					plugin.startTime += elapsed * 1000000
				} else {
					plugin.remainingDuration = 0
					plugin.cancelTimer()
					if (plugin.completeCallbackId != null) {
						manager.callJavascript(plugin.completeCallbackId, mapOf<String, Any>(), true, true, true)
					}
				}
				// Not forced, so the page changes only when the shown second does.
				plugin.updateCountDown(false)
			}
		}

	}

	/**
	 * Maps the upload outcome to the callback. A transport failure or missing body gives
	 * NETWORK_ERROR, and a parsed reply returns file_format, subscript and total_score.
	 * DataFormatError gives RESPONSE_ERROR and ServerError gives SERVER_ERROR.
	 */
	private inner class HttpCallback(
		private val plugin: SpeakingCountDownPlugin,
		private val callbackId: String
	):
		Callback {
		override fun onFailure(call: Call, error: IOException) {
			plugin.manager.callJavascript(
				callbackId,
				parsePluginError(ErrorCodes.NETWORK_ERROR, error),
				false, false, false)
		}

		@Throws(IOException::class)
		override fun onResponse(call: Call, response: Response) {
			if (response.body == null) {
				plugin.manager.callJavascript(callbackId, ErrorCodes.NETWORK_ERROR, false, false, false)
			} else {
				try {
					val responseStr = response.body!!.string()

					val result = ResponseParser.parse(responseStr)

					plugin.manager.callJavascript(
						callbackId, mapOf<String, Any?>(
							"file_format" to result["file_format"],
							"subscript" to result["subscript"],
							"total_score" to result["total_score"]
						), true, false, false)

				} catch (err: DataFormatError) {
					plugin.manager.callJavascript(
						callbackId,
						parsePluginError(ErrorCodes.RESPONSE_ERROR, err),
						false, false, false)
				} catch (err: ServerError) {
					plugin.manager.callJavascript(
						callbackId,
						parsePluginError(ErrorCodes.SERVER_ERROR, err),
						false, false, false)
				}
			}
		}
	}

	/**
	 * Runs on the view's thread. Enabling calls ViewUtil.bringToFront on the view, and disabling
	 * calls ViewUtil.bringSiblingsToFront. A null view is ignored, so this can be called before
	 * the view exists.
	 */
	fun setViewEnabled(view: View?, enabled: Boolean) {
		if (view != null) {
			view.post {
				view.setEnabled(enabled)
				if (enabled)
					ViewUtil.bringToFront(view)
				else
					ViewUtil.bringSiblingsToFront(view)
			}
		}
	}
}
