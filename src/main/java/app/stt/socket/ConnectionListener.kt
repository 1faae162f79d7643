/*
 * Receives results from SttClient and forwards them to the page through AndroidAppInterface,
 * always switching to the UI thread first. Type 1 carries a JSON recognition result, which is
 * checked, played, reported and logged; any exception there reports failCode. Type 4 carries a
 * server status string. Its prefix up to and including the first colon is mapped to a ResultCode,
 * and that code's ordinal is reported as a recognition failure. Other types are ignored.
 */
package app.stt.socket

import android.os.Message
import app.stt.socket.model.EvaluationResult
import com.google.gson.Gson
import config.Logger

class ConnectionListener(private val appInterface: AndroidAppInterface) : SttClient.ResultListener {

    override fun onResult(aType: Int, status: Int, message: Message?) {
        Logger.info("[EDU]onMessage aType : $aType, aLParam : $status")

        appInterface.activity.runOnUiThread {
            // Defaults to failCode (-1), which is what the page receives when handling a type 1
            // result throws.
            var errorCode = appInterface.failCode

            when (aType) {
                // recognition result as a JSON string
                1 -> try {
                    // A null message or a non-String obj makes this cast throw, which lands in the
                    // catch and reports failCode.
                    val szJsonString = message?.obj as String
                    val gson = Gson()
                    // Parsing into EvaluationResult only validates the shape. The raw string is
                    // what gets forwarded.
                    val pRecognitionResult: EvaluationResult = gson.fromJson(szJsonString, EvaluationResult::class.java)
                    appInterface.playAndReport(szJsonString)
                    appInterface.logToWeb(szJsonString)
                } catch (e: Exception) {
                    Logger.error("[EDU][FAIL]$e")
                    e.printStackTrace()
                    appInterface.reportRecogFail(errorCode)
                }

                // processing failure reported by the server
                4 -> {
                    val message = message?.obj as String
                    Logger.error("[EDU][FAIL] message $message")

                    // With no colon, indexOf returns -1, start becomes 0 and the whole message is
                    // used. For example, "set_grade_fail:bad level" becomes "set_grade_fail:".
                    // This is why "init_voice_ok" matches only a message with no colon at all.
                    val start = message.indexOf(":")+1
                    val finMsg = when {
                        start > 0 -> message.substring(0, start)
                        else -> message
                    }

                    val type = when(finMsg) {
                        "init_voice_ok" -> SttClient.ResultCode.RES_INIT_VOICE_OK
                        "init_voice_fail:" -> SttClient.ResultCode.RES_INIT_VOICE_FAIL

                        "req_set_command_ok:" -> SttClient.ResultCode.RES_SET_COMMAND_OK
                        "req_set_command_fail:" -> SttClient.ResultCode.RES_SET_COMMAND_FAIL
                        "set_text_return:" -> SttClient.ResultCode.RES_SET_TEXT_OK
                        "r_result_return:" -> SttClient.ResultCode.RES_R_RESULT_OK
                        "frame_proc_return:" -> SttClient.ResultCode.RES_FRAME_PROC_RETURN
                        "set_ref_return:" -> SttClient.ResultCode.RES_SET_REFERENCE_RETURN

                        "res_set_ref_id_ok:" -> SttClient.ResultCode.RES_REF_ID_RESIST_OK
                        "req_set_ref_id_fail:" -> SttClient.ResultCode.RES_REF_RESIST_FAIL

                        "assessment_return:" -> SttClient.ResultCode.RES_ASSESSMENT_RETURN

                        "res_set_params_ok:" -> SttClient.ResultCode.RES_SET_PARAM_OK
                        "res_set_params_fail:" -> SttClient.ResultCode.RES_SET_PARAM_FAIL
                        "res_get_params_ok:" -> SttClient.ResultCode.RES_GET_PARAM_OK
                        "res_get_params_fail:" -> SttClient.ResultCode.RES_GET_PARAM_FAIL

                        "set_grade_ok:" -> SttClient.ResultCode.RES_SET_GRADE_OK
                        "set_grade_fail:" -> SttClient.ResultCode.RES_SET_GRADE_FAIL

                        "set_voice_path_ok:" -> SttClient.ResultCode.RES_SET_VOICE_PATH_OK
                        "set_voice_path_fail:" -> SttClient.ResultCode.RES_SET_VOICE_PATH_FAIL
                        else -> SttClient.ResultCode.RES_UNKWON
                    }

                    // The number sent to the page is the enum ordinal, so reordering or inserting
                    // ResultCode constants changes the codes the page receives.
                    val rt = type.ordinal
                    Logger.error("[EDU][FAIL] RES_INDEX $rt")

                    appInterface.reportRecogFail(rt)
                    appInterface.logToWeb("[M_PROCESS_FAIL] $message, Type : $rt")
                }

                else -> {
                }
            }
        }
    }
}
