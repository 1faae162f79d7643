/*
 * Answers small device questions: whether the active network is Wi-Fi or mobile, which directory
 * holds documents, and the device and screen details for the debug log. The document directory is
 * resolved once into a shared field, so the first getDocPath call fixes the path for every later
 * caller, whatever arguments they pass.
 */
package app.util

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import java.io.File

object AppUtil {
    private val TAG = AppUtil::class.java.simpleName
    /**
     * Null until the first getDocPath call; once set, it is returned as is.
     */
    var cachedDocPath: String? = null

    var defaultValue = 6.5

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityTypes = intArrayOf(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE)
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            for (connectivityType in connectivityTypes) {
                val ni = cm.activeNetworkInfo
                // True only when the active network is Wi-Fi or mobile; no network, another type
                // or any exception gives false.
                if (ni != null && ni.type == connectivityType) {
                    return true
                }
            }
        } catch (e: Exception) {
            return false
        }

        return false
    }

    /**
     * With attemptInternal, uses internal storage unless it is missing or unwritable, and
     * otherwise external; without it, the reverse. The backup directory is taken without a write
     * check.
     */
    fun getDocPath(context: Context, attemptInternal: Boolean): String {
        if (cachedDocPath == null) {
            var f: File?
            val logMessage: String

            if (attemptInternal) {
                f = context.filesDir
                if (f != null && f.canWrite()) {
                    logMessage = "Internal Doc Path : " + f.absolutePath
                } else {
                    // attempt to use external as a backup
                    f = context.getExternalFilesDir(null)
                    logMessage = "External Doc Path : " + f!!.absolutePath
                }
            } else {
                f = context.getExternalFilesDir(null)
                if (f == null || !f.canWrite()) {
                    // attempt to use internal as a backup
                    f = context.filesDir
                    logMessage = "Internal Doc Path : " + f!!.absolutePath
                } else {
                    logMessage = "External Doc Path : " + f.absolutePath
                }
            }

            Log.d(TAG, logMessage)

            cachedDocPath = f!!.absolutePath
        }
        return cachedDocPath!!
    }

    fun printDeviceInfo(context: Context) {
        val metrics = context.resources.displayMetrics
        Log.d(TAG, "Device : ${Build.MANUFACTURER} ${Build.MODEL}, SDK ${Build.VERSION.SDK_INT}, " +
                "${metrics.widthPixels}x${metrics.heightPixels} ${metrics.densityDpi}dpi")
    }
}
