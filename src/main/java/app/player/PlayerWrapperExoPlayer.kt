/*
 * Wraps an ExoPlayer instance behind the PlayerWrapper base and reports to a web view through
 * JsInterfaceManager. load() opens a local file, builds a progressive media source from that
 * opened source and prepares the player; play() sets playWhenReady, pushes the stored rate and
 * starts a 50 ms repeating ProgressTimerTask. updateProgress() turns player milliseconds into
 * seconds, pins the position at the duration and sends time updates. When audio is enabled and an
 * amp callback id exists, a Visualizer is attached to the audio session and its FFT energy is
 * posted to the web view's thread as an amplitude. clear() tears down the visualizer, the timer
 * and the player.
 */
package app.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.PlaybackParams
import android.media.audiofx.Visualizer
import android.net.Uri
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import app.util.AppUtils
import app.util.ViewUtil
import app.webview.js.JsInterfaceManager
import app.permission.PermissionCallback
import app.permission.PermissionResult
import com.brabezo.april30.android.components.webview_interface.player.PlayerViewContainer
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.util.Clock
import com.google.android.exoplayer2.util.Util
import java.util.Timer
import java.util.TimerTask

class PlayerWrapperExoPlayer(
        context: Context,
        manager: JsInterfaceManager,
        id: String,
        containerView: PlayerViewContainer
        ): PlayerWrapper(context, manager, id, containerView) {

    /**
     * Built once in init; nothing in this class rebuilds it, so after clear() releases it the
     * wrapper cannot play again.
     */
    lateinit var exoPlayer: SimpleExoPlayer
    private val eventListener: Player.Listener
    /**
     * load() resets both flags to false and sets loading to true once a source is prepared;
     * isLoaded() is true only when prepared is set and loading is cleared.
     */
    @JvmField var loading: Boolean = false
    @JvmField var prepared: Boolean = false
    private var visualizer: Visualizer? = null
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    /**
     * Lets exactly one updateProgress() pass run after playback stops, so the final time reaches
     * the web view; later passes while stopped return early.
     */
    private var ended: Boolean = false

    init {
        val trackSelector = DefaultTrackSelector(context)

        val loadControl = DefaultLoadControl()
        val renderersFactory = DefaultRenderersFactory(context)
        // Looper.myLooper() is null on a thread without a looper, so the player falls back to the
        // main looper and must then be used from that thread.
        val defaultLooper = Looper.myLooper() ?: Looper.getMainLooper()
        val analyticsCollector = DefaultAnalyticsCollector(Clock.DEFAULT)
        val bandwidthMeter = AppUtils.getBandwidthMeter(context)

        exoPlayer = SimpleExoPlayer.Builder(context, renderersFactory, trackSelector, DefaultMediaSourceFactory(context), loadControl, bandwidthMeter, analyticsCollector).setLooper(defaultLooper).build()
        eventListener = ExoPlayerListener(this)

        exoPlayer.addListener(eventListener)

        // Audio listener, used to attach the visualizer once the audio session is known
        exoPlayer.addAnalyticsListener(object: AnalyticsListener {
            // Feeds the player's current session id into onAudioSessionIdChanged so the visualizer
            // path runs whenever audio is enabled.
            override fun onAudioEnabled(eventTime: AnalyticsListener.EventTime, counters: DecoderCounters) {
                onAudioSessionIdChanged(eventTime, exoPlayer.audioSessionId) // ExoPlayer 2.19 fixes the session at build and never reports it
            }

            override fun onAudioDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {

            }

            override fun onAudioDisabled(eventTime: AnalyticsListener.EventTime, counters: DecoderCounters) {

            }

            override fun onAudioInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format) {
                //Nothing to do.
            }

            override fun onAudioSessionIdChanged(eventTime: AnalyticsListener.EventTime, audioSessionId: Int) {
                // A zero id means no session is known; startVisualizer() makes the same check
                // before building a Visualizer.
                if (audioSessionId != 0) {
                    Log.d("PlayerWrapperExoPlayer", "onAudioSessionID : $audioSessionId")
                    // Posted to the web view's thread, so creating and releasing the visualizer
                    // happen on the thread where its FFT results are also handled.
                    manager.webView.post(object: Runnable {
                        override fun run() {
                            // The visualizer is kept only while an amp callback id is registered;
                            // otherwise any existing one is released.
                            if (getAmpCallbackId() != null) {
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
        if (prepared && !loading) {
            result = true
        }
        return result
    }

    override fun isReady(): Boolean {
        return true
    }

    /**
     * Reflects playWhenReady only, so a player that is buffering or not yet prepared still counts
     * as playing.
     */
    fun isPlaying(): Boolean {
        if (exoPlayer.playWhenReady) {
            return true
        }
        return false
    }

    /**
     * The rate is always stored, but it is pushed to the player only while playWhenReady is true.
     * play() pushes the stored value later.
     */
    override fun setPlaybackRate(playbackRate: Double) {
        synchronized(this) {
            this.playbackRate = playbackRate
        }
        // The new rate applies to the player only while playWhenReady is true; otherwise play()
        // applies it later.
        if (exoPlayer.playWhenReady) {
            val params = PlaybackParams()
            params.speed = this.playbackRate.toFloat()

            exoPlayer.playbackParameters = PlaybackParameters(params.speed)
        }
    }

    override fun setVolume(volume: Double) {
        synchronized(this) {
        }

        // Clamps the value into the player's range: 1.5 becomes 1.0 and -0.2 becomes 0.0.
        var vol = Util.constrainValue(volume.toFloat(), 0.0f, 1.0f)
        // Repeating the current value leaves the player untouched.
        exoPlayer.volume = vol
    }

    override fun updateProgress(sendUpdate: Boolean) {
        val oldTime = currentTime
        // Milliseconds become seconds: 12345 ms gives 12.345. While ExoPlayer's duration is still
        // unset it is negative, so neither time is updated until it becomes known.
        val cTime = ((exoPlayer.currentPosition).toDouble() * 0.001)
        val dTime = ((exoPlayer.duration).toDouble() * 0.001)
        if (dTime >= 0 && cTime >= 0) {
            currentTime = cTime
            duration = dTime
        }

        // While stopped, the first call sets ended and carries on; every later call returns here
        // until playback resumes and ended is cleared.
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
        // playWhenReady = false call as pause() runs and the play callback fires.
        if (currentTime >= duration) {
            currentTime = duration

            if (isPlaying()) {
                exoPlayer.playWhenReady = false
                this.notifyPlayCallback()
            }
        }

        // The web view hears about the time only when it actually changed and the caller asked for
        // an update.
        if (oldTime != currentTime && sendUpdate) {
            this.sendTimeUpdate()
        }
    }

    override fun pause() {
        synchronized(this) {
        }
        exoPlayer.playWhenReady = false
    }

    override fun play() {
        synchronized(this) {

        }

        // playWhenReady is set before the rate is pushed, matching setPlaybackRate(), which only
        // pushes while it is true.
        exoPlayer.playWhenReady = true
        val params = PlaybackParams()
        params.speed = this.playbackRate.toFloat()

        exoPlayer.playbackParameters = PlaybackParameters(params.speed)

        synchronized(this) {
            // Cancels any running timer first so only one progress timer exists; the nested lock
            // in cancelTimer() is reentrant on the same thread.
            cancelTimer()
            Log.d("PlayerWrapper", "startTimer")
            timerTask =
                    ProgressTimerTask(this)

            timer = Timer()
            // No initial delay and a 50 ms period, about 20 ticks a second, run on the Timer's own
            // background thread.
            timer!!.schedule(timerTask, 0, 50)

            manager.webView.post(
                    DeferredStopTask(this))
            Log.d("PlayerWrapper", "startTimerEnd")
        }
    }

    override fun restart() {
        synchronized(this) {
        }
        this.seekTo(0.0)
        play()
    }

    override fun seekTo(currentTime: Double) {
        // Seconds become milliseconds within the current item: 2.5 gives 2500 ms. currentTime is
        // stored at once, so the next updateProgress() compares against the sought value.
        this.currentTime = currentTime
        exoPlayer.seekTo(exoPlayer.currentMediaItemIndex, (currentTime * 1000).toLong())
    }

    override fun load(loadCommandCallbackId: String, uri: Uri) {
        super.load(loadCommandCallbackId, uri)

        var result: Boolean
        // Reads from position 0 with length -1, ExoPlayer's unset length, so the whole file is
        // read.
        val dataSpec = DataSpec(uri, 0L, -1L)
        val dataSource = FileDataSource()
        try {
            // Opening the file first checks that it can be read; if it cannot, the player is left
            // alone and notifyEnded() is called instead.
            dataSource.open(dataSpec)
            result = true
        } catch (e: Exception) {
            e.printStackTrace()
            result = false
        }

        prepared = false
        loading = false

        if (result) {
            // The factory hands ExoPlayer the same source that was just opened, rather than a new
            // one.
            val dashFactory = ExtractorDataSourceFactory(dataSource)
            val source: MediaSource = ProgressiveMediaSource.Factory(dashFactory, DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(dataSource.uri))

            // Stops any current playback and moves to the start before the new source is prepared.
            exoPlayer.stop()
            exoPlayer.seekTo(exoPlayer.currentMediaItemIndex, 0L)

            loading = true

            // Replaces any old source and hands the new one to the internal player thread
            exoPlayer.prepare(source, true, true)

            val params = PlaybackParams()
            params.speed = this.playbackRate.toFloat()

            // Reapplies the stored rate so the new source plays at the rate the web view last set.
            exoPlayer.playbackParameters = PlaybackParameters(params.speed)
        } else {
            this.notifyEnded()
        }
    }

    override fun clear() {
        super.clear()
        ended = false

        // The visualizer and the timer are stopped before the player is released, because both of
        // them read exoPlayer.
        releaseVisualizer()
        cancelTimer()
        if (exoPlayer.playWhenReady) {
            exoPlayer.playWhenReady = false
        }

        exoPlayer.release()

        ViewUtil.removeFromParent(containerView)
    }

    /**
     * Always drops any existing visualizer first, so at most one is attached to the session.
     */
    fun startVisualizer() {
        releaseVisualizer()

        var permitVisualizerStart = false
        var permissions: ArrayList<String> = arrayListOf()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.RECORD_AUDIO)
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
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
                            // Enabled here as the audio listener does after its own call.
                            visualizer?.enabled = true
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
        // Reached only with both permissions granted; a zero session id means there is nothing to
        // attach to yet.
        val aSessionId = exoPlayer.audioSessionId

        if (0 == aSessionId) {
            return
        }

        try {
            Log.d("PlayerWrapper", "Set Visualizer for sessionId : $aSessionId")
            visualizer = Visualizer(aSessionId)
            // Peak and RMS measurement is switched on for the visualizer.
            visualizer!!.measurementMode = Visualizer.MEASUREMENT_MODE_PEAK_RMS

            visualizer!!.setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                // Runs on the Visualizer's callback thread, so the work is posted to the web
                // view's thread before it reads the player.
                override fun onFftDataCapture(visualizer: Visualizer, fft: ByteArray,
                                              samplingRate: Int) {
                    manager.webView.post(object: Runnable {
                        override fun run() {
                            try {
                                // Amplitude is sent only while the player is meant to play and is
                                // in STATE_READY.
                                if (exoPlayer.playWhenReady) {
                                    if (exoPlayer.playbackState == Player.STATE_READY) {
                                        // Sum of squared FFT magnitudes
                                        var v = 0
                                        if (fft.isNotEmpty()) {
                                            // In the Visualizer FFT layout, index 0 is the real DC
                                            // term and index 1 the real Nyquist term, which is
                                            // skipped; from index 2 the bytes come in real and
                                            // imaginary pairs. Bytes are signed, and multiplying
                                            // them yields Int.
                                            v = fft[0] * fft[0]
                                            var n = 2
                                            while (n < fft.size) {
                                                val re = fft[n]
                                                val im = fft[n + 1]
                                                v += im * im + re * re
                                                n += 2
                                            }
                                        }
                                        // Example: fft[0]=10, fft[2]=3, fft[3]=4 gives v = 100 + 9
                                        // + 16 = 125, so vf = 125/32768, about 0.0038.
                                        var vf = v / 32768.0
                                        if (vf > 1.0) {
                                            vf = 1.0 // Capped at 1.0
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
            // If the Visualizer cannot be built or set up, the field is cleared so later code sees
            // no visualizer.
            visualizer = null
            e.printStackTrace()
        }
    }

    /**
     * Disables the visualizer before releasing it; with no visualizer, only the field is reset.
     */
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
     * Locks on the wrapper, the same lock play() holds, so cancelling cannot interleave with
     * scheduling a new timer.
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
    class ExtractorDataSourceFactory(val dataSource: FileDataSource) : DataSource.Factory {
        override fun createDataSource(): DataSource {
            return dataSource
        }
    }
}
