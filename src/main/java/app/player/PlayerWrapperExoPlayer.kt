package app.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.PlaybackParams
import android.media.audiofx.Visualizer
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.TextureView
import app.util.AppUtils
import app.util.ViewUtil
import app.webview.js.JsInterfaceManager
import app.permission.PermissionCallback
import app.permission.PermissionResult
import com.brabezo.april30.android.components.webview_interface.player.PlayerViewContainer
import d.d.a.a.h0
import d.d.a.a.n0
import java.util.Collections
import java.util.Timer
import java.util.TimerTask

class PlayerWrapperExoPlayer(
        context: Context,
        manager: JsInterfaceManager,
        id: String,
        containerView: PlayerViewContainer
        ): PlayerWrapper(context, manager, id, containerView) {

    lateinit var exoPlayer: n0
    private val eventListener: h0.a
    private var loading: Boolean = false
    private var prepared: Boolean = false
    private var visualizer: Visualizer? = null
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    private var ended: Boolean = false

    init {
        val trackSelector = d.d.a.a.z0.d_2()

        val loadControl = d.d.a.a.p()
        val renderersFactory = d.d.a.a.r(context)
        // Falls back to the main looper when the constructing thread has none.
        val defaultLooper = Looper.myLooper() ?: Looper.getMainLooper()
        val analyticsCollector = d.d.a.a.p0.a.a_2()
        val bandwidthMeter = AppUtils.getBandwidthMeter(context)

        exoPlayer = n0(context, renderersFactory, trackSelector, loadControl, null, bandwidthMeter, analyticsCollector, defaultLooper)
        eventListener = ExoPlayerListener(this)

        exoPlayer.s()
        exoPlayer.c.g.addIfAbsent(d.d.a.a.m_2.a(eventListener))

        // Audio listener, used to attach the visualizer once the audio session is known
        exoPlayer.k.retainAll(Collections.singleton(exoPlayer.m))
        exoPlayer.k.add(object: d.d.a.a.q0.o {
            override fun k(counters: d.d.a.a.r0.d_2?) {

            }

            override fun r(decoderName: String?, initializedTimestampMs: Long, initializationDurationMs: Long) {

            }

            override fun o(counters: d.d.a.a.r0.d_2?) {

            }

            override fun G(format: d.d.a.a.w?) {
                //Nothing to do.
            }

            override fun d(audioSessionId: Int) {
                // Session id 0 is ignored. The work is posted to the web view so the callback
                // check and the visualizer run on that view's thread. Without an amplitude
                // callback, any existing visualizer is released.
                if (audioSessionId != 0) {
                    Log.d("PlayerWrapperExoPlayer", "onAudioSessionID : $audioSessionId")
                    manager.webView.post(object: Runnable {
                        override fun run() {
                            if (hasAmplitudeCallback()) {
                                startVisualizer()
                                visualizer?.let {
                                    if (!it.enabled) {
                                        it.enabled = true
                                    }
                                }
                            } else {
                                releaseVisualizer()
                            }
                        }
                    })
                }
            }
        })
    }

    override fun isLoaded(): Boolean {
        var result = false
        // True only after prepared is set while no load is in progress. load() resets prepared and
        // sets loading only when the open succeeds.
        if (prepared && !loading) {
            result = true
        }
        return result
    }

    override fun isReady(): Boolean {
        return true
    }

    fun isPlaying(): Boolean {
        if (exoPlayer.l()) {
            return true
        }
        return false
    }

    /**
     * The rate is always stored, but it is pushed to the player only while l() is true. play()
     * pushes the stored value later.
     */
    override fun setPlaybackRate(playbackRate: Double) {
        synchronized(this) {
            this.playbackRate = playbackRate
        }
        if (exoPlayer.l()) {
            val params = PlaybackParams()
            params.speed = this.playbackRate.toFloat()

            exoPlayer.p(params)
        }
    }

    override fun setCurrentTime(volume: Double) {
        synchronized(this) {
        }

        exoPlayer.s()
        var vol = d.d.a.a.c1.a0.m(volume.toFloat(), 0.0f, 1.0f)
        // Repeating the current value skips the component loop.
        if (exoPlayer.z != vol) {
            exoPlayer.z = vol
            exoPlayer.n()
            for (component in exoPlayer.g) {
                component.D(vol)
            }
        }
    }

    override fun stop(sendUpdate: Boolean) {
        val oldTime = currentTime
        // Both values are scaled by 0.001, so 12500 becomes 12.5, the unit that seekTo multiplies
        // back by 1000. If either result is negative, both fields keep their previous values.
        val cTime = ((exoPlayer.f()).toDouble() * 0.001)
        val dTime = ((exoPlayer.k()).toDouble() * 0.001)
        if (dTime >= 0 && cTime >= 0) {
            currentTime = cTime
            duration = dTime
        }

        // The first call after playback stops sets ended and carries on, so the final time still
        // goes out. Later calls return early until playing resumes and clears the flag.
        if (!isPlaying()) {
            if (ended) {
                return
            } else {
                ended = true
            }
        } else {
            if (ended) {
                ended = false
            }
        }
        // Once the position reaches the duration it is pinned there. If still playing, the same
        // o(false) call as pause() runs and the play callback fires.
        if (currentTime >= duration) {
            currentTime = duration

            if (isPlaying()) {
                exoPlayer.o(false)
                this.notifyPlayCallback()
            }
        }

        // A time update goes out only when the position actually changed and the caller asked for
        // one.
        if (oldTime != currentTime && sendUpdate) {
            this.sendTimeUpdate()
        }
    }

    override fun pause() {
        synchronized(this) {
        }
        exoPlayer.o(false)
    }

    override fun play() {
        synchronized(this) {

        }

        exoPlayer.o(true)
        val params = PlaybackParams()
        params.speed = this.playbackRate.toFloat()

        exoPlayer.p(params)

        // cancelTimer runs first so a repeated play() never leaves two timers. The new task runs
        // at once and then every 50 ms.
        synchronized(this) {
            cancelTimer()
            Log.d("PlayerWrapper", "startTimer")
            timerTask =
                    ProgressTimerTask(this)

            timer = Timer()
            timer!!.schedule(timerTask, 0, 50)

            jsInterfaceManager.webView.post(
                    DeferredStopTask(this))
            Log.d("PlayerWrapper", "startTimerEnd")
        }
    }

    override fun release() {
        synchronized(this) {
        }
        this.seekTo(0.0)
        play()
    }

    /**
     * Seconds to milliseconds: 2.5 becomes 2500.
     */
    override fun seekTo(currentTime: Double) {
        this.currentTime = currentTime
        exoPlayer.m(exoPlayer.e(), (currentTime * 1000).toLong())
    }

    override fun load(loadCommandCallbackId: String, uri: Uri) {
        super.load(loadCommandCallbackId, uri)

        val url = uri
        var result: Boolean
        val dataSpec = d.d.a.a.b1.j_2(url, 0L, -1L, null, 0)
        val dataSource = d.d.a.a.b1.n()
        // The source is opened before any player state changes. If this throws, the swap block is
        // skipped and only notifyEnded() runs.
        try {
            dataSource.a(dataSpec)
            result = true
        } catch (e: Exception) {
            e.printStackTrace()
            result = false
        }

        prepared = false
        loading = false

        if (result) {
            // The factory hands back this already-opened instance instead of creating a new
            // source.
            val dashFactory = ExtractorDataSourceFactory(dataSource)
            val source: d.d.a.a.x0.l_2 = d.d.a.a.x0.r(dataSource.f, dashFactory, d.d.a.a.t0.e(), null, null)

            exoPlayer.q(false)
            exoPlayer.m(exoPlayer.e(), 0L)

            loading = true

            exoPlayer.s()

            // The old source is detached and m.Q() is called before the new source is attached to
            // m.
            val oldSource = exoPlayer.A
            if (oldSource != null) {
                oldSource.e(exoPlayer.m)
                exoPlayer.m.Q()
            }
            exoPlayer.A = source
            source.h(exoPlayer.d_4, exoPlayer.m)

            val audioFocusManager = exoPlayer.n
            val playWhenReady = exoPlayer.l()
            val playerCommand = if (playWhenReady) {
                if (audioFocusManager.d_4 != 0) {
                    audioFocusManager.a(true)
                }
                1
            } else {
                -1
            }
            exoPlayer.r(exoPlayer.l(), playerCommand)

            // Hand the new source to the internal player thread
            val i = exoPlayer.c

            val playbackInfo = i.i(true, true, 2)
            i.o_2 = true
            i.n++
            i.e.i.a
                    .obtainMessage(0, 1, 1, source)
                    .sendToTarget()
            i.v(playbackInfo, false, 4, 1, false)

            val params = PlaybackParams()
            params.speed = this.playbackRate.toFloat()

            exoPlayer.p(params)
        } else {
            this.notifyEnded()
        }
    }

    override fun clear() {
        super.clear()
        ended = false

        // The visualizer and timer are stopped before teardown, so no amplitude or progress work
        // is scheduled afterwards.
        releaseVisualizer()
        cancelTimer()
        if (exoPlayer.l()) {
            exoPlayer.o(false)
        }

        exoPlayer.s()
        exoPlayer.n.a(true)
        val impl = exoPlayer.c
        Log.i("ExoPlayerImpl",
                "Release ${Integer.toHexString(System.identityHashCode(impl))} [ExoPlayerLib/2.10.1] [${d.d.a.a.c1.a0.e}] [${d.d.a.a.v.b()}]")
        val internalPlayer = impl.e
        synchronized(internalPlayer) {
            if (!internalPlayer.y) {
                internalPlayer.i.b(7)
                var wasInterrupted = false
                // Waits on the internal player's monitor until y is set. An interrupt does not end
                // the wait early; it is recorded and raised again afterwards so the caller still
                // sees it.
                while (!internalPlayer.y) {
                    try {
                        (internalPlayer as java.lang.Object).wait()
                    } catch (e: InterruptedException) {
                        wasInterrupted = true
                    }
                }
                if (wasInterrupted) {
                    Thread.currentThread().interrupt()
                }
            }
        }
        impl.d_4.removeCallbacksAndMessages(null)
        impl.r = impl.i(false, false, 1)

        val textureView: TextureView? = exoPlayer.t
        if (textureView != null) {
            // The listener is cleared only if it is still the player's own e_3; a replacement set
            // elsewhere is left in place.
            if (textureView.surfaceTextureListener != exoPlayer.e_3) {
                Log.w("SimpleExoPlayer", "SurfaceTextureListener already unset or replaced.")
            } else {
                exoPlayer.t.surfaceTextureListener = null
            }
            exoPlayer.t = null
        }
        val surfaceHolder: SurfaceHolder? = exoPlayer.s
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(exoPlayer.e_3)
            exoPlayer.s = null
        }
        val surface: Surface? = exoPlayer.q
        if (surface != null) {
            // The surface is released only when r is set; otherwise just the reference is dropped.
            if (exoPlayer.r) {
                surface.release()
            }
            exoPlayer.q = null
        }

        val mediaSource = exoPlayer.A
        if (mediaSource != null) {
            mediaSource.e(exoPlayer.m)
            exoPlayer.A = null
        }
        if (exoPlayer.E) {
            throw NullPointerException()
        }
        exoPlayer.l.d(exoPlayer.m)

        Collections.emptyList<Any>()

        ViewUtil.removeFromParent(containerView)
    }

    /**
     * Releasing first keeps at most one Visualizer per player across repeated calls.
     */
    fun startVisualizer() {
        releaseVisualizer()

        var permitVisualizerStart = false
        var permissions: ArrayList<String> = arrayListOf()
        if (i.e.e.a.a(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.RECORD_AUDIO)
        }
        if (i.e.e.a.a(context, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS)
        }

        // With permissions missing, the method stops here and restarts itself only after the
        // delegate reports all granted. If the context is not a PermissionCallback, nothing is
        // requested and no visualizer starts.
        if (permissions.size > 0) {
            if (context is PermissionCallback) {
                (context as PermissionCallback).onResult(permissions.toTypedArray(), object : PermissionResult() {
                    override fun onFinished() {
                        if (isAllGranted) {
                            startVisualizer()
                        }
                    }
                })
            }
        } else {
            permitVisualizerStart = true
        }

        if (!permitVisualizerStart) {
            return
        }
        val aSessionId = exoPlayer.y

        // An id of 0 is skipped, as in the audio listener in init, which calls this again once a
        // nonzero id arrives.
        if (0 == aSessionId) {
            return
        }

        try {
            Log.d("PlayerWrapper", "Set Visualizer for sessionId : $aSessionId")
            visualizer = Visualizer(aSessionId)
            visualizer!!.measurementMode = Visualizer.MEASUREMENT_MODE_PEAK_RMS

            // Captures at half the maximum rate with FFT data only. Each result is posted to the
            // web view, where the amplitude is computed and sent.
            visualizer!!.setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                override fun onFftDataCapture(visualizer: Visualizer, fft: ByteArray,
                                              samplingRate: Int) {
                    jsInterfaceManager.webView.post(object: Runnable {
                        override fun run() {
                            try {
                                if (exoPlayer.l()) {
                                    exoPlayer.s()
                                    if (exoPlayer.c.r.f == 3) {
                                        // Sum of squared FFT magnitudes
                                        var v = 0
                                        // Byte 0 is squared alone, index 1 is skipped, and each
                                        // later pair counts as re and im. For fft = [10, 7, 3, 4]
                                        // the sum is 100 + 9 + 16 = 125, and 125 / 32768 is about
                                        // 0.0038.
                                        if (fft.isNotEmpty()) {
                                            v = fft[0] * fft[0]
                                            var n = 2
                                            while (n < fft.size) {
                                                val re = fft[n]
                                                val im = fft[n + 1]
                                                v += im * im + re * re
                                                n += 2
                                            }
                                        }
                                        var vf = v / 32768.0
                                        if (vf > 1.0) {
                                            vf = 0.0 // Ignoring over 1.0
                                        }

                                        vf = if (vf > 1) 1.0 else vf
                                        amplitude = vf.toFloat()
                                        this@PlayerWrapperExoPlayer.sendAmplitude()
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })
                }

                override fun onWaveFormDataCapture(visualizer: Visualizer, waveform: ByteArray,
                                                   samplingRate: Int) {

                }
            }, Visualizer.getMaxCaptureRate() / 2, false, true)
        } catch (e: Exception) {
            // Leaves the field null after any failure, so later calls see no visualizer.
            visualizer = null
            e.printStackTrace()
        }
    }

    private fun releaseVisualizer() {
        visualizer?.apply {
            if (this.enabled) {
                this.enabled = false
            }
            release()
        }
        visualizer = null
    }

    /**
     * Works with no timer running; both fields end up null either way.
     */
    private fun cancelTimer() {
        synchronized(this) {
            Log.d("PlayerWrapper", "cancelTimer")

            if (null != timerTask) {
                timerTask!!.cancel()
            }
            timerTask = null

            if (null != timer) {
                timer!!.cancel()
            }
            timer = null
        }
    }

    // Hands out the data source that was already opened in load()
    class ExtractorDataSourceFactory(val dataSource: d.d.a.a.b1.n) : d.d.a.a.b1.h_2.a {
        override fun a(): d.d.a.a.b1.h_2 {
            return dataSource
        }
    }
}
