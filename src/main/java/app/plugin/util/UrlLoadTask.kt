package app.plugin.util

import android.net.Uri
import android.util.Log
import app.plugin.error.ErrorCodes

class UrlLoadTask(private val plugin: UtilPlugin, url: String, private val type: String,
    private val keepScreenOn: Boolean, private val isPortrait: Boolean, private val callbackId: String) : Runnable {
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
            val currentUri = Uri.parse(this.plugin.manager.webView.url)
            val finalPathBuilder = StringBuilder()
            finalPathBuilder.append(currentUri.scheme)
            finalPathBuilder.append("://")
            finalPathBuilder.append(currentUri.encodedAuthority)
            val depth = currentUri.pathSegments.size
            var count = 0
            for(path in currentUri.pathSegments) {
                Log.d("UtilPlugin", "Path : $path")
                // The last segment is the current page's file name, so it is dropped and only its
                // directory is kept; a path ending in "/" is a directory and keeps all of them.
                if (count < depth-1 || currentUri.path!!.endsWith("/")) { //Skip Last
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

        // "Activity" opens a new window activity (useTwiceBackToFinish true). Any other type adds
        // a child fragment, whose window id is the one recorded for it in childWindows.
        if(type == "Activity") { //Open Activity
            val windowId = plugin.manager.fragment.openNewWindow(url, keepScreenOn, true, isPortrait)
            if(windowId != null)
            {
                val response : Map<String, Int> = hashMapOf("windowId" to windowId as Int)
                plugin.manager.callJavascript(callbackId, response, true)
                return
            }
        }
        else
        {
            val fragment = plugin.manager.fragment
            val child = fragment.addChildFragment(fragment, url)
            val windowId = if(child != null) fragment.childWindows.last { it.fragment === child }.windowId else null
            if(windowId != null)
            {
                val response : Map<String, Int> = hashMapOf("windowId" to windowId as Int)
                plugin.manager.callJavascript(callbackId, response, true)
                return
            }
        }

        // This is reached only when no window was opened, so the event fires exactly once
        // either way.
        plugin.manager.callJavascript(callbackId, ErrorCodes.UNKNOWN_ERROR, false)
    }
}
