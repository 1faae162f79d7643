/*
 * Plays audio through one MediaPlayer and tracks its lifecycle as a PlayerState, which is pushed
 * to playbackListeners only when it changes. The player's callbacks drive that state: preparing
 * moves it to Prepared, completion moves it to StoppedAtEnd (or to a pending stop while paused),
 * and an error moves it back to None. play() starts output, re-applies the stored speed and
 * volume, and starts a ProgressHandler loop that reports progress every 20 ms while playing. An
 * optional Visualizer on the player's audio session turns FFT frames into one level value for
 * fftListener, once the needed audio permissions are granted. release() tears all of this down and
 * clears playbackListeners.
 */
package app.media.player

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.media.audiofx.Visualizer
import android.os.Handler
import android.os.Message
import android.util.Log
import androidx.core.content.ContextCompat
import app.permission.PermissionCallback
import app.permission.PermissionResult

/**
 * Wraps one MediaPlayer and reports state changes and progress to playbackListeners. It can also
 * report an audio level through a Visualizer on the same session.
 */
open class AudioPlayer @SuppressLint("HandlerLeak") constructor(context: Context?) : PlayerBase(
    context!!
), MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnSeekCompleteListener {
    /**
     * Set when playback completes while paused; the next play() uses it to end instead of
     * starting.
     */
    @JvmField var stopPending = false

    @JvmField var mediaPlayer: MediaPlayer? = null
    /**
     * Read by play() to decide whether to start or release the visualizer.
     */
    @JvmField var visualizerRequested = false
    private var visualizer: Visualizer? = null

    private var seekCallback: Runnable? = null

    @JvmField var fftListener: VisualizerListener? = null

    /**
     * Kept in the range 0..1 by setVolume and re-applied by every play().
     */
    @JvmField var volume = 1.0f
    @JvmField protected var speed = 1.0f

    /**
     * When true, play() starts the progress loop and ProgressHandler keeps posting itself.
     */
    @JvmField var progressUpdates = false

    /**
     * Compared by setState to suppress duplicate notifications, and checked by ProgressHandler to
     * stop the loop.
     */
    private var playbackState = PlayerState.None
    @JvmField val playbackListeners: MutableList<PlayerListener> = ArrayList()

    /**
     * Listeners in the inherited listeners list get onStart first, and notifyListeners runs on
     * both paths, so the same bracketing happens whether or not a player exists.
     */
    public override fun release() {
        for (listener in listeners) {
            listener.onStart(this)
        }
        if (mediaPlayer == null) {
            notifyListeners()
            return
        }

        // Inside run the MediaPlayer is the receiver, so stop, reset and release here are its own
        // methods, while setState and releaseVisualizer resolve to this AudioPlayer. Callbacks are
        // detached first so that none arrive during teardown.
        mediaPlayer?.run {
            // The state is reset while playbackListeners are still registered, so they hear None
            // before they are cleared at the end.
            setState(PlayerState.None)
            setOnPreparedListener(null)
            setOnBufferingUpdateListener(null)
            setOnCompletionListener(null)
            setOnErrorListener(null)
            setOnSeekCompleteListener(null)
            setDisplay(null)
            stop()
            reset()
            release()

            // The visualizer is attached to this player's audio session, so it is released with
            // it.
            releaseVisualizer()
            mediaPlayer = null
        }

        notifyListeners()
        playbackListeners.clear()
    }

    fun startVisualizer() {
        // Any earlier visualizer is released first, so calling this again replaces capture rather
        // than stacking it.
        releaseVisualizer()
        val sessionId: Int
        val context = this.context
        // When the request finishes with every permission granted, this calls startVisualizer
        // again, which checks again and then builds the visualizer.
        val resultHandler: PermissionResult = object : PermissionResult() {
            override fun onFinished() {
                if (this.isAllGranted) {
                    startVisualizer()
                }
            }
        }
        run {
            val permissions = ArrayList<String>()
            // With a null context, the permission check is skipped and setup continues.
            if (context != null) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.RECORD_AUDIO)
                }
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS)
                }

                var isReady = true
                // Missing permissions always stop setup here. The request is forwarded only when
                // the context implements PermissionCallback; otherwise nothing retries.
                if (permissions.size > 0) {
                    if (context is PermissionCallback) {
                        context.onResult(permissions.toTypedArray(), resultHandler)
                    }
                    isReady = false
                }
                if (!isReady) return
            }
        }

        if (mediaPlayer != null) {
            sessionId = mediaPlayer!!.audioSessionId
            Log.d(TAG, "Set Visualizer for sessionId : $sessionId")

            val range: IntArray = Visualizer.getCaptureSizeRange()
            // Index 1 of the range, the largest supported capture size, is used below.
            if (range.size < 2) return

            visualizer = Visualizer(sessionId)
            visualizer!!.captureSize = Visualizer.getCaptureSizeRange()[1]
            visualizer!!.measurementMode = Visualizer.MEASUREMENT_MODE_PEAK_RMS
            // The trailing arguments set capture at half the maximum rate, with waveform capture
            // off and FFT capture on.
            visualizer!!.setDataCaptureListener(
                object : Visualizer.OnDataCaptureListener {
                    override fun onWaveFormDataCapture(
                        visualizer: Visualizer,
                        waveform: ByteArray,
                        samplingRate: Int
                    ) { } //Not supported

                    override fun onFftDataCapture(
                        visualizer: Visualizer,
                        fft: ByteArray,
                        samplingRate: Int
                    ) {
                        try {
                            // Frames are ignored unless the player exists and is playing, so a
                            // paused player reports no level.
                            if (mediaPlayer == null || !mediaPlayer!!.isPlaying) return
                            if (fft.size < 1) return
                            if (fftListener != null) {
                                var sum = 0
                                val length = fft.size

                                if (length != 0) {
                                    // Sum of squared magnitudes: DC term, then real/imaginary pairs
                                    sum = fft[0] * fft[0]
                                    // Index 1 is skipped and pairs start at 2. For fft = [4, 0, 3,
                                    // 4], the sum is 16 + 9 + 16 = 41.
                                    var i = 2
                                    while (i < fft.size) {
                                        val r = fft[i]
                                        val im = fft[i + 1]
                                        sum += (r*r) + (im*im)
                                        i += 2
                                    }
                                }

                                // Continuing that example, 41 / 32768 gives a level of about
                                // 0.00125.
                                var power = (sum.toDouble() / 32768.0)
                                if(power > 1.0)
                                    power = 0.0

                                fftListener?.onAudioLevel(this@AudioPlayer, power.toFloat())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                },
                Visualizer.getMaxCaptureRate() / 2,
                false,
                true
            )
            if (visualizer != null) {
                if (!visualizer!!.enabled) {
                    visualizer!!.enabled = true
                }
            }
        }
    }

    open fun play() {
        if (mediaPlayer == null) return
        // Instead of restarting output, this reports StoppedAtEnd and clears the flag.
        if (stopPending) {
            stopPending = false
            setState(PlayerState.StoppedAtEnd)
            return
        }

        mediaPlayer?.start()
        // Speed is applied after start because setSpeed only pushes PlaybackParams while the
        // player is playing.
        setSpeed(speed)
        setVolume(volume)
        setState(PlayerState.Playing)

        // The first progress message goes out with no delay, and ProgressHandler then posts the
        // next one every 20 ms. Removing queued messages first keeps only one loop running.
        if (progressUpdates) {
            val msg = Message.obtain(handler, MESSAGE_PROGRESS)
            handler.removeMessages(MESSAGE_PROGRESS)
            handler.sendMessageDelayed(msg, 0)
        }


        //We don't want to capture Audio level until needed.
        if(visualizerRequested) { // a visualizer started by load() is restarted, not dropped, when playback starts
            startVisualizer()
        }
        else
        {
            releaseVisualizer()
        }
    }

    /**
     * Does nothing when no visualizer exists, so callers can invoke it at any time.
     */
    fun releaseVisualizer() {
        if (this.visualizer != null) {
            if (this.visualizer!!.enabled) {
                this.visualizer!!.enabled = false
            }
            this.visualizer!!.release()
            this.visualizer = null
        }
    }

    open fun setSpeed(speedValue: Float) {
        // The value is stored even when not playing, and play() applies it after start.
        speed = speedValue

        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            val playbackParam = PlaybackParams()
            playbackParam.speed = speedValue
            mediaPlayer!!.playbackParams = playbackParam
        }
    }

    fun setState(state: PlayerState) {
        // Listeners are notified only on a real change, so setting the current state again is
        // silent.
        if (playbackState != state) {
            playbackState = state
            for (listener in playbackListeners) {
                listener.onStateChanged(this, state)
            }
        }
    }

    open fun setVolume(volumeValue: Float) {
        // The value is clamped to 0..1 and used for both channels. For example, 1.5 becomes 1.0
        // and -0.2 becomes 0.
        volume = volumeValue
        if (volume > 1.0f) volume = 1.0f
        if (volume < 0.0f) volume = 0f
        mediaPlayer?.setVolume(volume, volume)
    }

    interface VisualizerListener {
        fun onAudioLevel(player: AudioPlayer?, level: Float)
    }

    interface PlayerListener {
        fun onStateChanged(player: AudioPlayer?, state: PlayerState)
        fun onProgress(player: AudioPlayer?, progress: Float)
    }

    enum class PlayerState {
        None, Prepared, Playing, Paused, StoppedAtEnd, Stopped
    }

    override fun onPrepared(mediaPlayer: MediaPlayer) {
        Log.d(TAG, "Media Prepared : ${this.mediaPlayer!!.videoHeight},${this.mediaPlayer!!.videoWidth}")
        setState(PlayerState.Prepared)
    }

    @SuppressLint("HandlerLeak")
    inner class ProgressHandler() : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            if (msg.what == MESSAGE_PROGRESS) {
                if (mediaPlayer == null) return

                // The loop ends on its own once the state leaves Playing, and only play() posts a
                // new first message.
                if (playbackState != PlayerState.Playing) return

                // Progress is a fraction of the duration. For example, 30000 ms of 120000 ms gives
                // 0.25.
                val progress =
                    mediaPlayer!!.currentPosition.toFloat() / mediaPlayer!!.duration.toFloat()

                for (listener in playbackListeners) listener.onProgress(this@AudioPlayer, progress)

                if (progressUpdates) {
                    val msg = Message.obtain(handler, MESSAGE_PROGRESS)
                    handler.removeMessages(MESSAGE_PROGRESS)
                    handler.sendMessageDelayed(msg, 20)
                }
            }
        }
    }

    private val handler = ProgressHandler()

    override fun onCompletion(mediaPlayer: MediaPlayer) {
        Log.d(TAG, "Media Complete, current Status : $playbackState")
        // Completing while paused leaves the state unchanged and sets stopPending instead, so the
        // next play() ends rather than starts.
        if (playbackState != PlayerState.Paused) {
            setState(PlayerState.StoppedAtEnd)
        } else {
            stopPending = true
        }
    }

    override fun onSeekComplete(mediaPlayer: MediaPlayer) {
        Log.d(TAG, "Seek Complete")
        if (seekCallback != null) {
            seekCallback!!.run()
            seekCallback = null
        }
    }

    override fun onBufferingUpdate(mediaPlayer: MediaPlayer, percent: Int) {
        Log.d(TAG, "Media BUFF : $percent")
    }

    override fun onError(mediaPlayer: MediaPlayer, eventType: Int, extra: Int): Boolean {
        // Returning false tells MediaPlayer the error was not handled, which makes it call
        // onCompletion next. The state therefore goes to None and then to StoppedAtEnd.
        setState(PlayerState.None)
        return false
    }

    companion object {
        @JvmField val TAG: String = AudioPlayer::class.java.simpleName

        internal const val MESSAGE_PROGRESS = 1

        var defaultSpeed = 1.0f
    }
}
