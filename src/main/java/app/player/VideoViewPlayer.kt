/*
 * Wraps an Android VideoView placed inside the given container and drives it from JavaScript
 * through the manager. load posts the URI to the WebView's thread; the prepared listener then
 * captures the MediaPlayer, wires completion and seek callbacks, sets up amplitude capture if
 * requested, records time and duration, rewinds and reports loaded. play starts playback, applies
 * the stored rate and starts a 50 ms timer and the visualizer when time or amplitude callbacks are
 * registered. Timer ticks and FFT captures are both re-posted to the WebView's thread before
 * touching player state. clear undoes everything and removes the follower.
 */
package app.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView
import androidx.core.content.ContextCompat
import app.permission.PermissionCallback
import app.permission.PermissionResult
import app.util.ViewUtil
import app.webview.js.JsInterfaceManager
import com.brabezo.april30.android.components.webview_interface.player.PlayerViewContainer
import java.util.Timer
import java.util.TimerTask

@Suppress("DEPRECATION")
internal class VideoViewPlayer(context: Context,
                               manager: JsInterfaceManager,
                               id: String,
                               containerView: PlayerViewContainer)
    : PlayerWrapper(context, manager, id, containerView) {

    val videoView = VideoView(context)
    /**
     * Null until the prepared listener runs and reset to null by load, so it doubles as the loaded
     * flag read by isLoaded.
     */
    var mediaPlayer: MediaPlayer? = null
    var controller: MediaController? = null

    /**
     * The timer and its task are always replaced or cleared together by startTimer and
     * cancelTimer.
     */
    var timer: Timer? = null
    var timerTask: TimerTask? = null
    /**
     * Remembers that a not-playing state was already seen, so updateProgress reports a pause at
     * most once.
     */
    var paused = false
    var visualizer: Visualizer? = null

    /**
     * Turns FFT captures from the Visualizer into a 0..1 amplitude pushed to JavaScript.
     */
    class VisualizerCapture(
        val mediaPlayer: MediaPlayer,
        val videoPlayer: VideoViewPlayer
    ) : Visualizer.OnDataCaptureListener {
        /**
         * Left empty because the listener is registered with waveform capture off and FFT capture
         * on.
         */
        override fun onWaveFormDataCapture(
            visualizer: Visualizer,
            waveform: ByteArray,
            samplingRate: Int
        ) {
        }

        override fun onFftDataCapture(
            visualizer: Visualizer,
            fft: ByteArray,
            samplingRate: Int
        ) {
            // Captures arrive on the Visualizer's thread; posting moves the isPlaying check and
            // the amplitude send onto the WebView's thread.
            videoPlayer.manager.webView.post {
                try {
                    if (mediaPlayer.isPlaying) {
                        // amplitude 값 계산
                        var sum = if (fft.isNotEmpty()) fft[0] * fft[0] else 0

                        // Pairs from index 2 are real and imaginary parts; index 1 is skipped.
                        // Example: fft = [10, 0, 3, 4] gives sum = 100 + 9 + 16 = 125.
                        var i = 2
                        while (i < fft.size) {
                            val re: Int = fft[i].toInt()
                            val im: Int = fft[i + 1].toInt()
                            sum += re * re + im * im
                            i += 2
                        }

                        // Continuing the example, 125 / 32768.0 is about 0.0038; large sums are
                        // capped at 1.0 below.
                        var amplitude: Double = sum / 32768.0

                        if (amplitude > 1) amplitude = 1.0
                        if (amplitude > 1.0) amplitude = 1.0

                        videoPlayer.setAmplitude(amplitude.toFloat())
                        videoPlayer.sendAmplitude()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    init {
        // The video fills the container and is centred inside it.
        videoView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT).apply {
            gravity = Gravity.CENTER
        }

        containerView.addView(videoView)

        // The player is stored under the lock because setPlaybackRate, play and setVolume
        // read it while holding it.
        videoView.setOnPreparedListener { mp ->
            synchronized(this) {
                mediaPlayer = mp
            }

            // Playback reaching the end fires the play callback.
            mp.setOnCompletionListener {
                super.notifyPlayCallback()
            }

            mp.setOnSeekCompleteListener {
                Log.d("PlayerPlugin", "SeekComplete : ${it.currentPosition}")
                super.sendTimeUpdate()
            }

            // A registered amplitude callback means amplitude was requested before or during
            // loading.
            if (ampCallbackId != null) {
                val v = synchronized(this) { visualizer }

                // startVisualizer may return early while permissions are requested, leaving
                // visualizer null, so the enable calls use safe access.
                if (v == null) {
                    startVisualizer()
                    if (visualizer?.enabled == false) {
                        visualizer?.enabled = true
                    }
                } else {
                    // The old visualizer belongs to the previous player; a new one follows it.
                    releaseVisualizer()
                    startVisualizer()
                    visualizer?.enabled = true
                }
            } else {
                releaseVisualizer()
            }

            // Milliseconds to seconds, e.g. 1500 ms becomes 1.5; negative values such as an
            // unknown duration leave the stored values unchanged.
            var ds = videoView.currentPosition.toDouble() * 0.001
            var duration = videoView.duration.toDouble() * 0.001
            if (duration >= 0.0 && ds >= 0.0) {
                this.currentTime = ds
                this.duration = duration
            }

            // Amplitude is reset and playback rewound to the start before loaded is reported.
            this.setAmplitude(0.0f)
            videoView.seekTo(0)

            notifyLoaded(true)
        }
    }

    /**
     * The rate is always stored but applied now only while playing; play applies the stored rate
     * later.
     */
    override fun setPlaybackRate(rate: Double) {
        synchronized(this) {
            this.playbackRate = rate
            mediaPlayer?.let {
                if (it.isPlaying) {
                    it.playbackParams = it.playbackParams.setSpeed(rate.toFloat())
                }
            }
        }
    }

    override fun updateProgress(sendTime: Boolean) {
        // Nothing is measured before the player is prepared.
        if (mediaPlayer == null) {
            return
        }

        val oldTime = this.currentTime

        val ds = videoView.currentPosition.toDouble() * 0.001
        val duration = videoView.duration.toDouble() * 0.001

        if (duration >= 0.0 && ds >= 0.0) {
            this.currentTime = ds
            this.duration = duration
        }

        // Keeps the reported time within the known duration.
        if (this.currentTime > this.duration) {
            this.currentTime = this.duration
        }

        if (videoView.isPlaying) {
            if (paused) {
                paused = false
            }
        } else {
            // A repeated update while already paused returns without sending a time update.
            if (paused) {
                return
            }
            paused = true
        }

        // A time update is sent only when the time actually changed and the caller asked for it.
        if (oldTime != currentTime) {
            if (sendTime) {
                super.sendTimeUpdate()
            }
        }
    }

    /**
     * Always releases any existing visualizer first, then creates a new one only when both audio
     * permissions are granted.
     */
    fun startVisualizer() {
        releaseVisualizer()

        // 권한 체크하고 startVisualizer 처리.
        val ctx = context

        // When a permission request finishes with everything granted, this retries and enables the
        // new visualizer.
        var result = object : PermissionResult() {
            override fun onFinished() {
                if (isAllGranted()) {
                    startVisualizer()
                    visualizer?.enabled = true
                }
            }
        }

        val permissionList = mutableListOf<String>()

        if (ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.RECORD_AUDIO
            )
            != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.RECORD_AUDIO)
        }

        if (ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.MODIFY_AUDIO_SETTINGS
            )
            != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.MODIFY_AUDIO_SETTINGS)
        }

        if (permissionList.size > 0) {
            // If the context is not a PermissionCallback, no request is made and no visualizer is
            // created.
            if (ctx is PermissionCallback) {
                ctx.onResult(permissionList.toTypedArray(), result)
            }
            return
        }

        // Without a prepared player there is no audio session, so nothing is created.
        mediaPlayer?.let {
            try {
                val audioSessionId = it.audioSessionId
                Log.d("PlayerWrapper", "Set Visualizer for sessionId : ${audioSessionId}")

                try {
                    // Peak/RMS measurement is turned on and FFT data is captured at half the
                    // maximum rate the device allows.
                    visualizer = Visualizer(audioSessionId).apply {
                        measurementMode = Visualizer.MEASUREMENT_MODE_PEAK_RMS

                        setDataCaptureListener(
                            VisualizerCapture(it, this@VideoViewPlayer),
                            Visualizer.getMaxCaptureRate() / 2, false, true)
                    }
                } catch (e: Exception) {
                    visualizer = null
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Ticks every 50 ms on the Timer's thread, each posting updateProgress to the WebView's
     * thread; one extra update is posted right away so the first report does not wait for a tick.
     */
    fun startTimer() {
        synchronized(this@VideoViewPlayer) {
            cancelTimer()
            Log.d("PlayerWrapper", "startTimer")
            timerTask = object : TimerTask() {
                override fun run() {
                    manager.webView.post {
                        updateProgress(true)
                    }
                }
            }
            timer = Timer()
            timer!!.schedule(timerTask, 0, 50)

            manager.webView.post {
                updateProgress(true)
            }
            Log.d("PlayerWrapper", "startTimerEnd")
        }
    }

    /**
     * Precondition: state must have been set by follower registration, or the !! throws after
     * playback and the visualizer are already torn down.
     */
    override fun clear() {
        synchronized(this@VideoViewPlayer) {
            super.clear()

            paused = false

            this.releaseVisualizer()
            this.cancelTimer()

            if (videoView.isPlaying) {
                videoView.stopPlayback()
            }

            videoView.visibility = View.INVISIBLE
            ViewUtil.removeFromParent(containerView)

            manager.removeFollower(this.state!!)
            this.state = null
        }
    }

    /**
     * Clearing mediaPlayer makes isLoaded false until the new source is prepared, and stops the
     * timer and visualizer tied to the old player.
     */
    override fun load(loadCommandCallbackId: String, uri: Uri) {
        super.load(loadCommandCallbackId, uri)
        mediaPlayer = null
        this.cancelTimer()
        this.releaseVisualizer()

        manager.webView.post {
            videoView.setVideoURI(uri)
        }
    }

    /**
     * The rate is reapplied on every start, and the timer is restarted only when a time callback
     * is registered.
     */
    override fun play() {
        synchronized(this) {
            videoView.start()
            mediaPlayer?.let {
                it.playbackParams = it.playbackParams.setSpeed(playbackRate.toFloat())
            }

            cancelTimer()
            if (timeCallbackId != null) {
                startTimer()
            }

            if (ampCallbackId != null) {
                if (visualizer == null) {
                    startVisualizer()
                    if (visualizer?.enabled == false) {
                        visualizer?.enabled = true
                    }
                }
            }
        }
    }

    override fun restart() {
        synchronized(this) {
            currentTime = 0.0
            videoView.seekTo(0)
            play()
        }
    }

    /**
     * Seconds to milliseconds, e.g. 2.5 becomes 2500.
     */
    override fun seekTo(second: Double) {
        currentTime = second
        videoView.seekTo((second * 1000.0).toInt())
    }

    /**
     * The controller is created once and anchored to the container; hiding removes it from its
     * parent and drops it, so showing again builds a new one.
     */
    override fun setControlsVisible(value: Boolean) {
        if (value) {
            if (controller == null) {
                controller = MediaController(videoView.context).apply {
                    videoView.setMediaController(this)
                    setAnchorView(containerView)
                }
            }
        } else {
            ViewUtil.removeFromParent(controller)
            controller = null
        }
    }

    /**
     * The same level is set on both channels; before preparation mediaPlayer is null and nothing
     * changes.
     */
    override fun setVolume(volume: Double) {
        synchronized(this) {
            try {
                mediaPlayer?.setVolume(
                    volume.toFloat(),
                    volume.toFloat())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun isLoaded(): Boolean {
        return mediaPlayer != null
    }

    override fun isReady(): Boolean {
        return true
    }

    /**
     * Pausing before preparation does nothing.
     */
    override fun pause() {
        synchronized(this) {
            if (mediaPlayer != null) {
                videoView.pause()
            }
        }
    }

    fun cancelTimer() {
        synchronized(this@VideoViewPlayer) {
            Log.d("PlayerWrapper", "cancelTimer")
            timerTask?.cancel()
            timerTask = null
            timer?.cancel()
            timer = null
        }
    }

    /**
     * The visualizer is disabled before release, and the field is cleared whether or not one
     * existed.
     */
    fun releaseVisualizer() {
        visualizer?.let {
            if (it.enabled) {
                it.enabled = false
            }
            it.release()
        }

        visualizer = null
    }
}
