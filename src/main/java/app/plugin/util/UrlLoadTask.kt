package app.plugin.util

import android.net.Uri
import android.util.Log
import app.plugin.error.ErrorCodes

class UrlLoadTask(private val manager: UtilPlugin, url: String, private val type: String,
    private val windowRef: Int, private val extraData: Int, private val eventName: String) : Runnable {
    private var url : String

    init {
        this.url = url
    }

    override fun run() {
        // A string counts as an absolute URI only if it has a non-empty scheme. A relative path
        // parses with a null scheme, so the !! throws and the catch gives false.
        val isURI = try
        {
            val uri=Uri.parse(url)
            uri.scheme!!.isNotEmpty()
        }
        catch (e: Exception){
            e.printStackTrace()
            false
        }
        // Relative paths are resolved against the directory of the page now in the WebView. Paths
        // starting with "/" are left unchanged.
        if(!(isURI) && (url.startsWith("./") || !url.startsWith("/")))
        {
            val currentUri = Uri.parse(this.manager.manager.webView.url)
            val finalPathBuilder = StringBuilder()
            finalPathBuilder.append(currentUri.scheme)
            finalPathBuilder.append("://")
            finalPathBuilder.append(currentUri.host)
            val depth = currentUri.pathSegments.size
            var count = 0
            for(path in currentUri.pathSegments) {
                Log.d("UtilPlugin", "Path : $path")
                // The last segment is the current page's file name, so it is dropped and only its
                // directory is kept.
                if (count < depth-1) { //Skip Last
                    finalPathBuilder.append("/")
                    finalPathBuilder.append(path)
                }
                count += 1
            }

            if(url.startsWith("./")) {
                // Dropping only the dot keeps the leading slash, so no separator is added here.
                val secondPart = url.substring(1)
                finalPathBuilder.append(secondPart)
            }
            else {
                finalPathBuilder.append("/")
                finalPathBuilder.append(url)
            }
            Log.d("UtilPlugin", "Build Path : $finalPathBuilder")
            url = finalPathBuilder.toString()
        }

        // Both branches differ only in the flag passed to openWindow, which is true for
        // "Activity".
        if(type == "Activity") { //Open Activity
            val windowId = manager.manager.fragment.openWindow(url, windowRef, true, extraData)
            if(windowId != null)
            {
                val response : Map<String, Int> = hashMapOf("windowId" to windowId as Int)
                manager.manager.callJavascript(eventName, response, true)
                return
            }
        }
        else
        {
            val windowId = manager.manager.fragment.openWindow(url, windowRef, false, extraData)
            if(windowId != null)
            {
                val response : Map<String, Int> = hashMapOf("windowId" to windowId as Int)
                manager.manager.callJavascript(eventName, response, true)
                return
            }
        }

        // This is reached only when openWindow returned null, so the event fires exactly once
        // either way.
        manager.manager.callJavascript(eventName, ErrorCodes.UNKNOWN_ERROR, false)
    }
}
