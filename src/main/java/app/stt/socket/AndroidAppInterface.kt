/*
 * Connects a WebView page to native recording, MP3 encoding and recognition. The page calls the
 * @JavascriptInterface methods, and native code answers by posting "appInterface.*" JavaScript
 * calls back to the WebView. Slow work is posted to workerHandler. State is shared through the
 * SttSession statics (cache, pending, handler, maxFrames, running) and through arr_record_buffer,
 * which holds finished MP3 takes in the order they timed out. onStartRecord must come first: it
 * sets maxTimeSec, clears the takes when the index is 0, then runs startSession. A 1003 message
 * appends a take, and onSendRecordFile later reads that take by its index.
 */
package app.stt.socket

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.util.AndroidRuntimeException
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.ContextCompat
import app.audio.log.AudioLog
import app.permission.PermissionCallback
import app.stt.socket.model.SttOptions
import app.stt.socket.model.SttRequest
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.allelor.stt.MediaLib.Mp3util
import config.Logger
import java.nio.ByteBuffer
import java.nio.ByteOrder

class AndroidAppInterface(val activity : Activity, val mWebView : WebView) {

    fun startSession() {
        // Registered as SttSession.handler so the session can post here. Returning true marks a
        // message as handled; unknown codes return false and pass on to the Handler's default
        // handling.
        callbackHandler = Handler {message ->

            when (message.what) {
                1000 -> true

                // Recording hit its time limit: the page is told, and the pending samples become
                // the next entry of arr_record_buffer, so take indexes follow the order of
                // timeouts.
                1003 -> {
                    mWebView.post(JsEvalTask(this, "appInterface.RecordTimeout();"))
                    logToWeb("sendTimeout")
                    arr_record_buffer.add(encodeRecordedMp3())

                    true
                }

                1002 -> {
                    // Reports the mean absolute amplitude. For example, samples [100, -300] give
                    // (100 + 300) / 2 = 200.0. An empty array divides 0 by 0 and sends NaN.
                    val samples = message.obj as ShortArray

                    var result = 0.0f
                    for (sample in samples) {
                        result += Math.abs(sample.toInt())
                    }
                    result /= samples.size

                    evaluateJs("appInterface.ReceiveVolume(" + result + ");")
                    true
                }

                else -> false
            }
        }

        val currentSession = SttSession.instance
        AudioLog.info("[EDU]RegisterCallback")
        SttSession.handler = callbackHandler
        SttSession.cache.listener = currentSession.listener

        // Runs on the looper of the thread that built this object, not on the JavaScript bridge
        // thread. For example, with maxTimeSec = 5, maxFrames = 5 * 1000 / 50 = 100.
        workerHandler.post {
            Logger.info("STT runChungDhamRecord : $maxTimeSec")
            // number of 50 ms frames to record
            SttSession.maxFrames = maxTimeSec * 1000 / 50
            Logger.info("STT recordStart")
            AudioLog.info("[EDU]Record_Start")
            SttSession.running = true
            // Stops any earlier take before the counters are reset, so the new take starts from
            // zero.
            SttSession.cache.stop()
            AudioLog.info("[EDU]Record_Start true")

            val audioIn = SttSession.cache
            audioIn.count = 0
            audioIn.readCount = 0
            audioIn.running = 1
            try {
                // The existing recorder is tried first. It is replaced only when it is null or
                // fails to enter RECORDSTATE_RECORDING.
                if (audioIn.recorder != null) {
                    audioIn.recorder.startRecording()
                }
                if (audioIn.recorder == null || audioIn.recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                    Log.e("AudioIn.start()", "recreate audioRecord")
                    audioIn.releaseRecorder()
                    audioIn.recorder = AudioRecord(audioIn.audioSource, audioIn.sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, audioIn.bufferSize)
                    if (audioIn.recorder.state != AudioRecord.STATE_INITIALIZED) {
                        throw AndroidRuntimeException("AudioIn INITIAL ERROR. Check Manifest Permission")
                    }
                    audioIn.recorder.startRecording()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any start failure, including the uninitialized-recorder exception, reaches the
                // page as RecordResult(-1), and no record thread is started.
                reportRecordResult(-1)
                return@post
            }

            // A new RecordThread is made for each take. Success is reported only after the thread
            // has started.
            audioIn.recordThread = audioIn.RecordThread()
            audioIn.recordThread.priority = Thread.MAX_PRIORITY
            audioIn.recordThread.start()
            if (audioIn.listener != null) {
                audioIn.handler.sendEmptyMessage(1)
            }
            reportRecordResult(1)
        }
    }

    var listener : SttClient.ResultListener? = null
    var engine : SttClient? = null

    private var callbackHandler : Handler? = null
    private val noIndex = -1

    val serverUrl = "wss://rec.example:9550/"
    private val workerHandler = Handler()

    val failCode = -1
    private var maxTimeSec = 5

    private val arr_record_buffer = ArrayList<ByteArray>()

    /**
     * Joins every pending frame into one PCM array and encodes it to MP3 in a single call. The
     * array holds 800 samples per frame, which is 50 ms at the encoder's 16000 Hz and matches the
     * frame length behind maxFrames. For example, 100 frames give 80,000 samples and 160,000 PCM
     * bytes.
     */
    fun encodeRecordedMp3(): ByteArray {
        val sampleBuffer = ShortArray(800 * SttSession.pending.size)
        var inoutIdx = 0

        SttSession.pending.forEach {
            it.forEach { s -> sampleBuffer[inoutIdx++] = s }
        }

        /* pcm to mp3 */
        val mp3Encoder = Mp3util()
        // pcmBuffer only supplies its byte capacity as the size bound for mp3Buffer. The encoder
        // reads sampleBuffer directly.
        val pcmBuffer = ByteBuffer.allocate(sampleBuffer.size * Short.SIZE_BYTES)
        pcmBuffer.order(ByteOrder.LITTLE_ENDIAN)
        pcmBuffer.asShortBuffer().put(sampleBuffer)
        pcmBuffer.position(0)

        val mp3Buffer = ByteArray(pcmBuffer.capacity())
        Log.d("mp3util", "initializeEncoder::: numChannels: 1 /sampleRate: 16000 /bitRate: 32 /mode: 1 /quality: 2")
        mp3Encoder.index = 1
        mp3Encoder.count = 0
        mp3Encoder.total = 0
        // The arguments follow the order shown in the log line above: channels, sample rate, bit
        // rate, mode and quality.
        mp3Encoder.initEncoder(1, 16000, 32, 1, 2)
        var mp3OutBytes = 0
        // With no samples, mp3OutBytes stays 0 and the take is empty.
        if (mp3Encoder.index == 1 && sampleBuffer.size > 0) {
            mp3Encoder.count += sampleBuffer.size
            mp3OutBytes = mp3Encoder.encodeBuffer(sampleBuffer, mp3Buffer)
            mp3Encoder.total += mp3OutBytes
        }

        Logger.info("[EDU] batchRecordTest org_Buffer pMP3Byte.length: ${mp3Buffer.size}")
        // Trims the output to the bytes the encoder actually wrote.
        val sendBuffer = ByteArray(mp3OutBytes)
        System.arraycopy(mp3Buffer, 0, sendBuffer, 0, mp3OutBytes)
        Logger.info("[EDU] batchFilePCMtoMP3Test sendBuffer.length : ${sendBuffer.size}")

        return sendBuffer
    }

    /**
     * Plays engine.resultBytes only when an engine is set, and a playback failure is only logged.
     * The Gson round trip then turns aRet into compact JSON that is embedded as a JavaScript
     * literal. Invalid JSON throws from fromJson here, and ConnectionListener turns that into a
     * failure report.
     */
    fun playAndReport(aRet: String) {
        Logger.info("STT ${aRet}")
        Logger.info("STT play")
        try {
            if(engine != null) {
                Logger.info("STT play.......")
                AudioSender.decodeAndPlay(engine?.resultBytes)
            }
        } catch (e: Exception) {
            Logger.error("[EDU]Exception : $e")
            e.printStackTrace()
        }
        val gson = Gson()
        val result = gson.toJson(gson.fromJson(aRet, JsonElement::class.java))
        evaluateJs("appInterface.RecogResult(" + result + ");")
    }

    /**
     * evaluateJavascript has to run on the WebView's thread, so callers post this task instead of
     * calling it directly. The script's return value is discarded.
     */
    private class JsEvalTask(private val anInterface: AndroidAppInterface, private val script : String) : Runnable {
        override fun run() {
            anInterface.mWebView.evaluateJavascript(script, null)
        }
    }

    private class JsRecordTask(private val anInterface: AndroidAppInterface, private val record : String) : Runnable {
        override fun run() {
            anInterface.evaluateJs("appInterface.appGetRecordToByteArray($record);")
        }
    }

    /**
     * Deferred startSession, handed to the permission callback so recording can start once access
     * is granted.
     */
    private class ConnectionCheckTask(val appInterface: AndroidAppInterface) : Runnable {
        override fun run() {
            appInterface.startSession()
        }
    }
    /*-----------------------------------------------------------------------------*/

    @JavascriptInterface
    fun getRecordToByteArray() {

        // Encodes the current pending samples fresh rather than reading arr_record_buffer. Gson
        // writes the ByteArray as a JSON array of numbers.
        val params = hashMapOf(Pair("data", encodeRecordedMp3()), Pair("mimeType", "audio/mpeg"))
        val json = Gson().toJson(params)

        Logger.info("appInterface.appGetRecordToByteArray($json);")

        mWebView.post(app.stt.socket.JsRecordTask(this, json))
    }

    private fun evaluateJs(script : String) {
        mWebView.post(JsEvalTask(this, script))
    }

    fun logToWeb(msg : String) {
        // escape the text so it stays inside the single-quoted JS string
        val escaped = msg.replace("\\", "\\\\").replace("\'", "\\\'").replace("\n", "\\n").replace("\r", "\\r")
        val script = "appInterface.log(\'$escaped\');"
        evaluateJs(script)
    }

    /*-----------------------------------------------------------------------------*/

    fun reportRecogFail(aFail : Int) {
        evaluateJs("appInterface.RecogResultFail(" + aFail + ");")
    }

    fun reportRecordResult(aResult : Int) {
        evaluateJs("appInterface.RecordResult(" + aResult + ");")
    }

    @JavascriptInterface
    fun getRecDuration(strUrl : String) {
        workerHandler.post() {
            // MediaPlayer.create returns null when the source cannot be prepared; that reports -1,
            // as MediaPlayer does for an unknown duration. Duration is in milliseconds.
            val player = MediaPlayer.create(activity, Uri.parse(strUrl))
            val duration = player?.duration ?: -1
            player?.release()
            Logger.infoTagged("SSR", "duration : $duration, url : $strUrl")

            evaluateJs("appInterface.RecordDuration("+ duration + ");")

            return@post
        }
    }

    @JavascriptInterface
    fun onBatch(
            aInputText: String,
            refText: String,
            aVoicePath: String,
            aMode: Int,
            aResultCode: Int) {

        Logger.verbose("CHROMIUM: $aInputText")
        Logger.verbose("CHROMIUM: $refText")
        Logger.verbose("CHROMIUM: $aVoicePath")
        Logger.verbose("CHROMIUM: $aMode")
        Logger.verbose("CHROMIUM: $aResultCode")

        workerHandler.post() {
            Logger.info("[EDU] runChungDhamLevel input_text : $aInputText")

            if(engine != null) {

                val rawAudio = encodeRecordedMp3()
                val request = SttRequest()
                request.resultCode = aResultCode
                request.text = aInputText
                request.audio = rawAudio
                request.isFinal = true
                request.refText = refText
                request.useSsl = true
                request.sessionId = aVoicePath
                val options= SttOptions()

                options.mode = aMode
                request.options = options

                val message = Message()

                message.what = 1
                message.obj = request

                engine!!.handler.sendMessage(message)
            }

            return@post
        }
    }

    @JavascriptInterface
    fun onStartRecord(aMaxTime: Int, aRecordIdx: Int) {

        Logger.info("STT aMaxTime : $aMaxTime")
        Logger.info("STT aRecordIdx : $aRecordIdx")

        maxTimeSec = aMaxTime

        // Only index 0 starts a new series of takes; other indexes append to the existing list.
        if(aRecordIdx == 0) {
            arr_record_buffer.clear()
        }

        // With permission already granted, recording starts at once. Otherwise ConnectionCheckTask
        // is passed to the activity's permission flow.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startSession()
        } else {
            val permissions = ArrayList<String>()
            permissions.add(Manifest.permission.RECORD_AUDIO)
            val task = app.stt.socket.ConnectionCheckTask(this)

            // If the activity is not a PermissionCallback, nothing happens and the page gets no
            // RecordResult.
            if (permissions.size > 0) {
                (activity as? PermissionCallback)?.onResult(permissions.toTypedArray(), task)
            }
        }
    }

    @JavascriptInterface
    fun onStopRecord() {
        workerHandler.post() {
            AudioLog.info("[EDU]Record_Stop")
            // The return value of stop is sent to the page as a literal.
            val bResult = SttSession.cache.stop()
            evaluateJs("appInterface.RecordStopResult(" + bResult + ");")
        }
    }

    @JavascriptInterface
    fun onSendRecordFile(aRecordIdx: Int) {
        // Any index at or past the number of stored takes reports RecordSendFileResultFail instead
        // of data.
        if(aRecordIdx >= arr_record_buffer.size) {
            mWebView.post(JsEvalTask(this, "appInterface.RecordSendFileResultFail();"))
            return
        }

        val buff = arr_record_buffer[aRecordIdx]
        val json = Gson().toJson(hashMapOf(Pair("data", buff), Pair("mimeType", "audio/mpeg")))
        evaluateJs("appInterface.RecordSendFileResult($json);")
    }

    @JavascriptInterface
    override fun toString(): String {
        return "AndroidApp"
    }
}
