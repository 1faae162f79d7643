/*
 * Turns the raw upload reply into a map or an exception: Gson failures and a missing or non-String
 * result become DataFormatError, and any other result string becomes ServerError carrying it.
 * parsePluginError builds the reply map for a failure.
 */
package app.plugin.speakingcountdown

import com.google.gson.Gson

/** The upload reply is not a JSON object with a String "result". */
class DataFormatError(message: String?, cause: Throwable? = null) : Exception(message, cause)

/** The upload reply is well formed, but its "result" is not "ok". */
class ServerError(message: String?) : Exception(message)

/**
 * Reads the reply to uploadStudyData. A reply whose "result" equals "ok", ignoring case, is
 * returned whole, and the plugin takes file_format, subscript and total_score from it.
 */
object ResponseParser {
	@Throws(DataFormatError::class, ServerError::class)
	fun parse(responseStr: String): Map<String, Any?> {
		val reply: Map<String, Any?>? = try {
			// An empty input makes Gson return null, which the check below reports as no result.
			Gson().fromJson(responseStr, ResultTypeToken().type)
		} catch (e: Exception) {
			throw DataFormatError(e.message, e)
		}
		val result = reply?.get("result")
		if (result !is String) {
			throw DataFormatError("No result in reply: $responseStr")
		}
		if (!result.equals("ok", ignoreCase = true)) {
			// For example "OK" passes, while "fail" throws ServerError("fail").
			throw ServerError(result)
		}
		return reply
	}
}

/**
 * The reply for a failed call: the code of the given ErrorCodes entry, with the error's own message
 * when it has one, else the entry's message.
 */
fun parsePluginError(error: Map<String, Any>, err: Throwable): Map<String, Any?> {
	return mapOf("code" to error["code"], "message" to (err.message ?: error["message"]))
}
