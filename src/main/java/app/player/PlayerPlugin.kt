/*
 * Receives player commands from JavaScript running in a web view and drives native player
 * wrappers. execute dispatches on the command string, checks the parameters it needs, and usually
 * posts a task to the web view's message queue. Either the task or the check itself answers the
 * call through manager.callJavascript with the same callbackId. Wrappers are kept in the players
 * list and found by id through getPlayer or findPlayer. onInit and onDestroy both post
 * WrapperClearTask.
 */
package app.player

import android.content.Context
import android.net.Uri
import android.util.Log
import app.plugin.error.ErrorCodes
import app.util.toBoolean
import app.util.toDoubleOr
import app.util.toStringOr
import app.webview.js.JsInterfaceManager
import app.webview.js.JsPlugin
import java.io.File
import kotlin.jvm.internal.Ref

class PlayerPlugin(context: Context, manager: JsInterfaceManager) : JsPlugin(context, manager) {

    val pluginName = "PlayerPlugin"

    /**
     * Player objects.
     */
    @JvmField var players = ArrayList<PlayerWrapper>()

    /**
     * Posts the same clear task that onDestroy posts.
     */
    override fun onInit() { manager.webView.post(WrapperClearTask(this)) }

    /**
     * A command that matches no branch falls through the when and sends no reply to its
     * callbackId.
     */
    override fun execute(callbackId: String, command: String, params: Map<String, Any>) {
        when (command) {
            "load" -> {
                val playerId = getPlayerId(callbackId,params) ?: return
                // Example: "/sdcard/a.mp3" has no scheme and contains a slash, so it becomes a
                // file Uri; "a.mp3" has no slash and stays a relative Uri; a value with an http
                // scheme is kept as parsed.
                var playUri = (params["src"] as String?)?.let {
                    // Paths without a scheme are treated as local files
                    val parsed = Uri.parse(it).let { p ->
                        if (p.scheme.isNullOrEmpty()) {
                            if (it.contains("/")) {
                                Uri.fromFile(File(it))
                            } else p
                        } else p
                    }
                    Log.d(pluginName, "Play Uri : $parsed")
                    parsed
                }
                // A missing src leaves playUri null and the call is answered with PARAMETER_ERROR.
                playUri?.let {
                    manager.webView.post(LoadTask(it,this,playerId,callbackId))
                }?: manager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false)
            }
            "setRect" -> {
                val playerId = getPlayerId(callbackId,params) ?: return
                getPlayer(playerId)?.let {
                    // Returning callJavascript's result leaves execute entirely after the error
                    // reply, so no task is posted for an unparseable rect.
                    val dim = manager.parseConvertedRect(params) ?: return manager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false)
                    manager.webView.post(SetRectTask(dim,it,this,params,false,callbackId))
                }?: manager.callJavascript(callbackId, ErrorCodes.NO_PLAYER, false)
            }
            "play" ->
                manager.webView.post(PlayTask(this,callbackId,params))
            "playAtStart" ->
                manager.webView.post(RestartTask(this,callbackId,params))
            "pause" ->
                manager.webView.post(PauseTask(this,callbackId,params))
            "addPlayerView" -> {
                val playerId = getPlayerId(callbackId,params) ?: return
                // An id that is already registered gets an immediate success reply, so repeating
                // addPlayerView with the same id does not set up a second player.
                if (getPlayer(playerId) != null)
                    manager.callJavascript(callbackId, emptyMap(), true)
                else {
                    val dim = manager.parseConvertedRect(params)
                    // The setup task is posted even without a rect; it receives hasRect false
                    // and a null dim.
                    val hasRect = dim != null
                    // playerType is read after audioType, so when both are given playerType wins;
                    // with neither key present the value stays MEDIAPLAYER.
                    var playerType = "MEDIAPLAYER"
                    try {
                        (params["audioType"])?.let { playerType = it.toStringOr("MEDIAPLAYER") }
                        (params["playerType"])?.let { playerType = it.toStringOr("MEDIAPLAYER") }
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // The rect flag and the player type are passed in Kotlin Ref holders rather
                    // than as plain values.
                    manager.webView.post(PlayerSetupTask(this,Ref.BooleanRef().also { it.element = hasRect },playerId,dim,Ref.ObjectRef<String>().also { it.element = playerType },callbackId))
                }
            }
            "removePlayerView" -> {
                manager.webView.post(RemoveWrapperTask(this,callbackId,params))
            }
            "setPlayCompleteListener" -> {
                manager.webView.post(SetPlayCompleteListenerTask(this,callbackId,params))
            }
            "removePlayCompleteListener" -> {
                manager.webView.post(RemovePlayCompleteListenerTask(this,callbackId,params))
            }
            "setSeekListener" -> {
                manager.webView.post(SetSeekListenerTask(this,callbackId,params))
            }
            "removeSeekListener" -> {
                manager.webView.post(RemoveSeekListenerTask(this,callbackId,params))
            }
            "setCurrentTime" -> {
                // This is a direct cast, so only a Double passes: 5.0 is accepted, but an integer
                // 5 fails the cast, becomes null and gets PARAMETER_ERROR.
                val value = params["currentTime"]?.let {
                    try {
                        it as Double
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                }
                value?.let {
                    manager.webView.post(SeekTask(it,this,callbackId,params))
                }?: manager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false)
            }
            "setMeterListener" -> {
                manager.webView.post(SetMeterListenerTask(this,callbackId,params))
            }
            "removeMeterListener" -> {
                manager.webView.post(RemoveMeterListenerTask(this,callbackId,params))
            }
            "setVolume" -> {
                val value = params["volume"]?.let {
                    try {
                        it.toDoubleOr()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                }?.let {
                    // Negative values clamp to zero and there is no upper bound: -0.5 becomes 0.0
                    // and 2.0 is passed on unchanged.
                    if (it < 0) 0.0 else it
                }
                value?.let {
                    manager.webView.post(SetPlayerVolumeTask(Ref.DoubleRef().also { r -> r.element = it },this,callbackId,params))
                }?: manager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false)
            }
            "setPlaybackRate" -> {
                // The same strict Double cast as setCurrentTime applies here.
                val value = params["playbackRate"]?.let {
                    try {
                        it as Double
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                }
                value?.let {
                    manager.webView.post(SetPlaybackRateTask(it,this,callbackId,params))
                }?: manager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false)
            }
            "setControlsVisiblity" -> {
                val value = params["show"]?.let {
                    try {
                        // The value must already be a Boolean; a string such as "true" fails the
                        // cast and gets PARAMETER_ERROR.
                        it as Boolean
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                }
                value?.let {
                    manager.webView.post(SetControlsVisibilityTask(this,callbackId,params,Ref.ObjectRef<Any>().also { r -> r.element = it }))
                }?: manager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false)
            }
            "setViewVisibility" -> {
                val playerId = getPlayerId(callbackId,params) ?: return
                val player = getPlayer(playerId)
                // Unlike setControlsVisiblity, this branch converts show with toBoolean(false)
                // instead of a strict cast.
                val show = try {
                    (params["show"])?.toBoolean(false)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                // A missing player and an invalid show both get the same PARAMETER_ERROR, not
                // NO_PLAYER.
                if (player != null && show != null) {
                    // The enable task is posted to the container view itself rather than to the
                    // web view. Success is reported even when containerView is null and nothing is
                    // posted.
                    player.containerView?.let {
                        it.post(ViewEnableTask(it,show))
                    }
                    manager.callJavascript(callbackId, emptyMap(), true)
                } else manager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false)
            }
            "getMediaDuration" -> {
                // Uses the same scheme-less-path-to-file rule as load, but needs no playerId.
                var playUri: Uri? = (params["src"] as String?)?.let {
                    // Paths without a scheme are treated as local files
                    val parsed = Uri.parse(it).let { p ->
                        if (p.scheme.isNullOrEmpty()) {
                            if (it.contains("/")) {
                                Uri.fromFile(File(it))
                            } else p
                        } else p
                    }
                    Log.d(pluginName, "Play Uri : $parsed")
                    parsed
                }
                playUri?.let {
                    manager.webView.post(DurationLoadTask(it,this,callbackId))
                }?: manager.callJavascript(callbackId, ErrorCodes.PARAMETER_ERROR, false)
            }
        }
    }

    override fun onDestroy() { manager.webView.post(WrapperClearTask(this)) }

    /**
     * Adds the player if its not added already.
     */
    fun addPlayer(player: PlayerWrapper) {
        // When the id is already present the call does nothing, so the first wrapper registered
        // for an id stays.
        if (!players.any { it.id == player.id }) {
            players.add(player)
        }
    }

    /**
     * This gets playerId from the params for the method.
     */
    fun getPlayerId(callbackId: String, params: Map<String, Any>): String? {
        // A present value is cast to String. A missing key sends NO_PLAYER itself, so callers only
        // need to return on null.
        params["playerId"]?.let { return it as String }
        manager.callJavascript(callbackId, ErrorCodes.NO_PLAYER, false)
        return null
    }

    /**
     * Gets player using playerId.
     */
    fun getPlayer(playerId: String): PlayerWrapper? =
        players.firstOrNull { it.id == playerId }

    /**
     * The id is the same string used as the log tag.
     */
    override fun getPluginId(): String {
        return pluginName
    }

    companion object {

        /**
         * Common method to get player and validate it.
         */
        @JvmStatic fun findPlayer(plugin: PlayerPlugin, callbackId: String, params: Map<String, Any>): PlayerWrapper? {
            (params["playerId"] as String?)?.let { plugin.getPlayer(it)?.let { player -> return player } }
            // Reached when playerId is absent or matches no registered wrapper; both cases report
            // NO_PLAYER and return null.
            plugin.manager.callJavascript(callbackId, ErrorCodes.NO_PLAYER, false)
            return null
        }
    }
}
