/*
 * Runs as a Runnable, so the container inflation, player construction and callback all happen on
 * whatever thread executes run(); hasRect and playerType are Ref holders, so their values are read
 * when run executes, not when the task is built. The VideoView path also registers the container
 * with the manager as a follower at the frame's rect and stores the returned state on the player.
 * The other two paths only register the player with the host.
 */
package app.player

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import app.plugin.error.ErrorCodes
import app.webview.js.JsInterfaceManager.ConvertedFrame
import com.brabezo.april30.android.R
import com.brabezo.april30.android.components.webview_interface.player.PlayerViewContainer
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Builds the player container and the player chosen by the flag or the type name, then reports to
 * JavaScript under callbackId. Each run sends exactly one callback: an error for an unknown type,
 * or success.
 */
internal class PlayerSetupTask(
    val host: PlayerPlugin,
    val hasRect: Ref.BooleanRef,
    val playerId: String,
    val config: ConvertedFrame?,
    val playerType: Ref.ObjectRef<String>,
    val callbackId: String
) : Runnable {
    override fun run() {
        val inflater = host.context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater

        // attachToRoot is false, so parentView only supplies layout parameters here; attaching the
        // container is left to the follower registration or the player.
        val containerView = inflater.inflate(
            R.layout.player_view_container,
            host.parentView, false
        ) as PlayerViewContainer
        containerView.setBackgroundColor(Color.BLACK)

        // A rect chooses the VideoView player regardless of playerType.
        if (hasRect.element) {
            val player: PlayerWrapper = VideoViewPlayer(
                host.context, host.manager, playerId, containerView)
            host.addPlayer(player)

            // Inside this branch hasRect.element is true, so isOnWebview is always false here.
            val isOnWebview = !hasRect.element
            // Precondition: config must be non-null whenever hasRect is set, or the !! throws
            // before any callback is sent.
            val state = host.manager.addFollower(
                player.containerView, host.parentView,
                config!!.convertedRect,
                isOnWebview)

            player.state = state
        } else {
            val player: PlayerWrapper?

            when ((playerType.element as String).uppercase(Locale.getDefault())) {
                "MEDIAPLAYER" -> {
                    player = MediaPlayerWrapper(
                        host.context, host.manager, playerId, containerView)
                    host.addPlayer(player)
                }
                "EXOPLAYER" -> {
                    player = PlayerWrapperExoPlayer(
                        host.context, host.manager, playerId, containerView)
                    host.addPlayer(player)
                }
                else -> {
                    // The container inflated above is left unused on this path.
                    host.manager.callJavascript(callbackId, ErrorCodes.NOT_SUPPORTED, false)
                    return
                }
            }
        }

        host.manager.callJavascript(callbackId, mapOf<String, Any>(), true)
    }
}
