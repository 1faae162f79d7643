/*
 * Records audio to a file with Android's MediaRecorder and reports each outcome through callbacks.
 * Start and stop requests run either directly on the caller's thread or as Runnables on one shared
 * worker thread. Their success or failed results come back the same way, or through
 * externalHandler. Starting checks the record-audio permission, then releases any previous
 * recorder, prepares a new one from the configured fields, starts it and polls its amplitude every
 * 50 ms on a Timer thread. Stopping hands the finished file or an error to the FileCallback given
 * at start, after which the recorder is released.
 */
package app.voice.recorder

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.core.content.ContextCompat
import app.permission.PermissionCallback
import app.permission.PermissionResult
import app.plugin.error.FileCallback
import java.io.File
import java.util.Timer
import java.util.TimerTask

/**
 * 녹음을 처리하는 class. 녹음 설정, 녹음 시작/종료 등.
 */
class VoiceRecorder(private val context: Context) {
    /**
     * Null selects MediaRecorder.AudioSource.DEFAULT in prepareRecorder.
     */
    var audioSource: Int? = null
    /**
     * Only mp4, m4a and mp3 set an output format, and all three choose MPEG_4.
     */
    var fileExtension: String? = null
    /**
     * Null selects AAC.
     */
    var audioEncoder: Int? = null
    /**
     * Channels, sampling rate and bit rate are applied only when non-null. A value the recorder
     * rejects is logged and skipped rather than failing the start.
     */
    private var audioChannels: Int? = null
    private var audioSamplingRate: Int? = null
    var audioBitRate: Int? = null
    /**
     * Must be assigned before any call with isSync false, since postResult posts results to it.
     */
    lateinit var externalHandler: Handler
    private var recorder: MediaRecorder? = null
    private var outputPath: String? = null
    private var recordListener: FileCallback? = null
    private var amplitudeTimer: Timer? = null
    private var amplitudeTask: TimerTask? = null
    /**
     * Holds at most the 10 most recent maxAmplitude readings, oldest first, and is replaced with
     * an empty list each time polling starts.
     */
    private var amplitudeSamples = ArrayList<Double>()
    /**
     * Receives the level on the polling thread while this object's monitor is held; by default it
     * does nothing.
     */
    var amplitudeCallback: (amplitude: Double) -> Unit = {}
    /**
     * The previous raw reading, used to decide whether the level is rising.
     */
    private var lastAmplitude: Double = 0.0
    var isRecording: Boolean = false
        private set

    /**
     * 녹음을 시작한다. 녹음의 시작은, 녹음 파일의 위치, 녹음 파일을 생성에 성공하는지에 따른 콜백, 녹음의 종료를 `stopRecording` 으로 요청한
     * 경우의 녹음 처리 방법을 핸들링 하기 위한 리스너를 받는다.
     * @param toFile [String] : 녹음될 파일 경로.
     * @param callback [FileCallback] : 녹음중 발생한 이벤트를 수신하기 위한 콜백.
     */
    fun startRecording(toFile: String, callback: FileCallback, success: (callbackId: Int) -> Unit, failed: (callbackId: Int) -> Unit,
                       isSync:Boolean) {
        val task = RecordStartTask(toFile, callback, success, failed, isSync)
        // With isSync the permission check and start run on the caller's thread and callbacks are
        // invoked directly; otherwise the task runs on the shared worker thread and results go
        // through externalHandler.
        if(isSync)
            task.run()
        else
            workerHandler.post(task)
    }

    /**
     * 녹음을 종료한다. 결과는 리스너로 전달된다.
     * @param stopForced [Boolean] : 현재까지 녹음된 내용을 무시
     */
    fun stopRecording(stopForced: Boolean) {
        // Calling this when not recording does nothing, so a repeated stop delivers no second
        // result to the listener.
        if(isRecording == false)
            return
        val recorder = recorder
        if (recorder != null) {
            Log.d(LOG_TAG, "Stop Media Recorder")
            try {
                // If stop throws, the partial file is deleted and outputPath cleared, so the
                // non-forced branch below reports onFileError(null).
                recorder.stop()
            }catch (e:Exception){
                e.printStackTrace()
                val out = outputPath
                if (out != null) {
                    val f= File(out)
                    f.delete()
                }
                outputPath = null
            }
        }
        val listener = recordListener
        if(listener != null) {
            // A forced stop always discards the file and reports onFileError(null), whatever was
            // recorded.
            if(stopForced) {
                Log.d(LOG_TAG, "Forced Stop")
                val out = outputPath
                if(out != null) {
                    val f = File(out)
                    Log.d(LOG_TAG, "Delete Forced Stoped file : $out")
                    f.delete()
                }
                listener.onFileError(null)
            }else{
                val out = outputPath
                if(out!= null) {
                    val f = File(out)
                    // Only an existing, non-empty file counts as a recording. An empty one is
                    // deleted and still passed to onFileError, so the caller learns which path
                    // failed.
                    if(f.exists() && f.length()>0) {
                        listener.onFileLoaded(f)
                    }else{
                        f.delete()
                        listener.onFileError(f)
                    }
                }else {
                    listener.onFileError(null)
                }
            }
        }
        // Clearing these means each started recording gives its listener at most one result.
        recordListener = null
        outputPath = null
        isRecording = false
    }

    fun stopAndNotify(stopForced: Boolean, success: (callbackId: Int) -> Unit, failed: (callbackId: Int) -> Unit, isSync: Boolean) {
        val task = object: Runnable{
            override fun run() {
                // Reads isRecording under the same monitor that startRecording uses to set it, so
                // a start running on another thread is seen consistently.
                if(synchronized(this@VoiceRecorder) { isRecording }) {
                    // The amplitude timer is cancelled before the recorder it polls is stopped.
                    stopTimer()
                    try {
                        // Exceptions thrown from a listener callback are logged here, so release
                        // and the success result still follow.
                        stopRecording(stopForced)
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                    release()
                    // Id 0 means stopped after recording. Id 1 on failed means nothing was
                    // recording, though the recorder is still released.
                    postResult(success, 0, isSync)
                }else{
                    release()
                    postResult(failed, 1, isSync)
                }
            }
        }
        if(isSync)
            task.run()
        else
            workerHandler.post(task)
    }

    /**
     * Can be called repeatedly. After the first call recorder is null and isRecording false, so
     * later calls only log and cancel an absent timer. A recording still in progress is discarded
     * through a forced stop, and its listener gets onFileError(null).
     */
    fun release() {
        Log.d(LOG_TAG, "Release Media Recorder")
        stopTimer()
        if(isRecording) {
            stopRecording(true)
        }
        val recorder = recorder
        if(recorder != null) {
            try {
                recorder.reset()
                recorder.release()
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
        isRecording = false
        this.recorder = null
    }

    @Synchronized
    fun setAudioSamplingRate(sampleRate: Int?) {
        audioSamplingRate = sampleRate
    }

    @Synchronized
    fun setAudioChannels(channels: Int?) {
        audioChannels = channels
    }

    /**
     * 녹음 퍼미션 획득 및 녹음 시작을 담당하는 Runnable 클래스.
     */
    private inner class RecordStartTask(val toFile: String, val listener: FileCallback, val success: (callbackId: Int) -> Unit, val failed: (callbackId: Int) -> Unit, val isSync: Boolean): Runnable {
        override fun run() {
            val perCallback = PermissionHandler(toFile, listener, success, failed, isSync)
            val permissions = ArrayList<String>()
            // Only RECORD_AUDIO is checked. When it is already granted, recording starts at once
            // on this thread.
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.RECORD_AUDIO)
            //Permission Callback 실행
            if(permissions.size > 0) {
                val c = context
                // When the context cannot ask for permissions, the task returns without calling
                // success or failed.
                if(c !is PermissionCallback)
                    return
                c.onResult(permissions.toTypedArray(), perCallback)
            }else{
                startRecording()
            }
        }

        /**
         * 퍼미션을 허가 받았다면 녹음을 시작한다. MediaRecorder를 준비하면서 시작하기 앞서 MediaRecorder 인스턴스를 release 시킨다.
         */
        fun startRecording() {
            // Releasing first stops and discards any recording in progress, so a new start
            // replaces the old one.
            release()
            try {
                if(!prepareRecorder(toFile)) {
                    release()
                    // A failed prepare is reported through failed with id 1. Id 2 on failed means
                    // permission was denied.
                    postResult(failed, 1, isSync)
                    return
                }
                // outputPath and recordListener are set only after a successful prepare, so a
                // failed start leaves no listener for stopRecording to notify.
                synchronized(this@VoiceRecorder) {
                    outputPath = toFile
                }
                synchronized(this@VoiceRecorder) {
                    recordListener = listener
                }
                synchronized(this@VoiceRecorder) {
                    // A null recorder here throws, which sends it to the catch below: release and
                    // failed with id 1.
                    recorder
                }?.start()?:throw NullPointerException()
                // isRecording becomes true only after start returns, so a stopAndNotify that runs
                // before this point takes its failed path.
                synchronized(this@VoiceRecorder) {
                    isRecording = true
                }
                // Polling begins only once recording has started, because maxAmplitude is read
                // from the running recorder.
                startAmplitudeTimer()
                postResult(success, 0, isSync)
            }catch (e:Exception){
                e.printStackTrace()
                release()
                postResult(failed, 1, isSync)
            }
        }

        /**
         * 녹음 권한에 대해 콜백이 Granted/Denied 호출되면 각각 처리한다.
         * Granted : 녹음 시작 요청.
         * Denied : 퍼미션 ERROR 콜백
         */
        private inner class PermissionHandler(val toFile: String, val listener: FileCallback, val success: (callbackId: Int) -> Unit, val failed: (callbackId: Int) -> Unit, val isSync: Boolean): PermissionResult() {
            override fun onFinished() {
                if(isAllGranted()) {
                    Log.d(LOG_TAG, "Granted")
                    // On grant the whole start is re-entered through the outer method, which
                    // checks the permission again before recording.
                    this@VoiceRecorder.startRecording(toFile, listener, success, failed, isSync)
                }else{
                    Log.d(LOG_TAG, "Denied")
                    postResult(failed, 2, isSync)
                }
            }
        }
    }


    /**
     * MediaRecorder를 생성하고 설정값을 적용한 뒤 prepare 한다. 실패하면 release 후 false를 반환한다.
     */
    private fun prepareRecorder(toFile: String): Boolean {
        Log.d(LOG_TAG, "Prepare Media Recorder")
        // The new instance is stored before configuration so that release, called on any failure
        // below, frees it.
        val recorder = MediaRecorder()
        this.recorder = recorder
        val audioSource = this.audioSource
        if (audioSource != null) {
            //audio source 가 설정된 경우
            recorder.setAudioSource(audioSource)
        }else{
            recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT)
        }
        val output = File(toFile)
        // A leftover file at the path is removed so an earlier recording is not mistaken for this
        // one.
        if(output.exists()) {
            Log.d(LOG_TAG, "Delete a file : ${output.absolutePath}")
            output.delete()
        }
        Log.d(LOG_TAG, "Record to file : ${output.absolutePath}")
        try{
            val fileExtension = fileExtension
            if(fileExtension != null) {
                // MediaRecorder needs the source, then the output format, then the encoder. With a
                // null or other extension no format is set, so setAudioEncoder throws
                // IllegalStateException and the outer catch returns false.
                when {
                    //Set output file format
                    fileExtension == "mp4" -> recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    fileExtension == "m4a" -> recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    fileExtension == "mp3" -> recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                }
            }

            //Audio encoder가 정의된 경우
            val audioEncoder = audioEncoder
            if (audioEncoder != null) {
                recorder.setAudioEncoder(audioEncoder)
            } else {
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            }
            try{
                this.audioChannels?.let {
                    recorder.setAudioChannels(it)
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
            try{
                this.audioBitRate?.let {
                    recorder.setAudioEncodingBitRate(it)
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
            try{
                this.audioSamplingRate?.let {
                    recorder.setAudioSamplingRate(it)
                }
            }catch (e:Exception){
                e.printStackTrace()
            }

            recorder.setOutputFile(toFile)
            try {
                // A failed prepare releases the recorder here and returns false, which
                // startRecording reports as failed with id 1.
                recorder.prepare()
            }catch (e: IllegalStateException) {
                e.printStackTrace()
                release()
                return false
            }catch (e: java.io.IOException) {
                e.printStackTrace()
                release()
                return false
            }
            Log.d(LOG_TAG, "Prepare Complete")
            return true
        }catch(e: Exception) {
            e.printStackTrace()
            release()
            return false
        }

    }

    /**
     * isSync decides the thread of every result: the current one, or externalHandler's.
     */
    private fun postResult(callback: (callbackId: Int) -> Unit, id: Int, isSync: Boolean) {
        if(isSync)
            callback(id)
        else
            externalHandler.post(IntCallbackTask(callback, id))
    }

    @Synchronized
    fun stopTimer() {
        // A sample that is already running finishes first, because stopTimer and sampleAmplitude
        // share the same monitor.
        amplitudeTask?.cancel()
        amplitudeTask = null

        amplitudeTimer?.cancel()
        amplitudeTimer = null
    }

    /**
     * 값이 커지면 현재 값을, 아니면 최근 샘플의 가중 평균(인덱스 제곱 가중치)을 32767로 나눠 콜백에 전달한다.
     */
    @Synchronized
    fun sampleAmplitude() {
        // Once the recorder is gone this returns without calling the callback.
        val recorder = recorder?:return
        val value = recorder.maxAmplitude.toDouble()
        amplitudeSamples.add(value)
        if(amplitudeSamples.size  > 10)
            amplitudeSamples.removeAt(0)

        var amplitude: Double
        // Rises show at once. For example, a reading that climbs to 16384 gives 16384/32767, about
        // 0.5.
        if(value > lastAmplitude) {
            amplitude = value / Short.MAX_VALUE
        }else {
            var sampleSum = 0.0
            val average:Double = if(amplitudeSamples.size > 0) {
                for (i in 0..amplitudeSamples.size - 1) {
                    sampleSum += amplitudeSamples[i]
                }
                // Otherwise a weighted mean with weight i squared favours newer samples. Readings
                // 100, 200, 300 give (0*100+1*200+4*300)/(0+1+4) = 1400/5 = 280, which is then
                // divided by 32767.
                var weightedSum = 0.0
                val size = amplitudeSamples.size
                var sumX = 0.0
                for (i in 0..size - 1) {
                    val x = i.toDouble()
                    val y = amplitudeSamples[i]
                    sumX += Math.pow(x, 2.0)
                    weightedSum += y * Math.pow(x, 2.0)
                }
                // With a single sample every weight is 0, so the plain mean is used. An all-zero
                // history also falls back to the mean, which is 0.
                if(weightedSum == 0.0 || sumX == 0.0) {
                    sampleSum / amplitudeSamples.size
                }else{
                    weightedSum / sumX
                }
            }else {
                0.0
            }
            amplitude = average / Short.MAX_VALUE
        }
        lastAmplitude = value
        amplitudeCallback(amplitude)
    }

    fun startAmplitudeTimer() {
        // Holding the monitor through the reset and the first sample keeps the timer's immediate
        // first run waiting until the fresh list exists, so no reading from an earlier recording
        // remains.
        synchronized(this) {
            stopTimer()
            amplitudeTask = object : TimerTask() {
                override fun run() {
                    sampleAmplitude()
                }
            }
            amplitudeTimer = Timer()
            // A delay of 0 and a period of 50 ms give about 20 samples per second on the Timer's
            // own thread.
            amplitudeTimer?.schedule(amplitudeTask, 0, 50)
            amplitudeSamples = ArrayList()
            sampleAmplitude()
        }
    }



    companion object {
        private const val LOG_TAG = "VoiceRecorder"

        /**
         * One worker thread is shared by every VoiceRecorder, so asynchronous starts and stops
         * from all instances run one after another, in posting order.
         */
        private val workerThread = HandlerThread("MediaRecorderWorker")
        val workerHandler by lazy {
            // The thread is started on first use and marked as a daemon so it does not keep the
            // process alive.
            workerThread.isDaemon = true
            workerThread.start()
            Handler(workerThread.looper)
        }
    }
}
