/*
 * Hosts a plugin-backed page in a WebViewFragment. setupWebView wraps the web view in a
 * JsInterfaceManager bridge, registers the plugins on it, and installs a client that routes
 * "jsntif" URLs to the bridge, shows a local error page for failed main-frame loads and cancels
 * certificate errors. Lifecycle callbacks post pause, resume and reset tasks through the bridge's
 * handler, and each page start clears plugins, resends the display size and recomputes the back
 * button. The back key runs through shouldKeepAlive: custom view, the last child window with a
 * fragment, the DevicePlugin handler, then the superclass.
 */
package app.webview

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import app.navigator.NavigatorActivity
import app.navigator.ResourceIds
import app.permission.PermissionWebView
import app.plugin.action.DevicePlugin
import app.plugin.file.FilePlugin
import app.plugin.speakingcountdown.SpeakingCountDownPlugin
import app.plugin.speakingcountdown.SpeakingPlugin
import app.plugin.util.UtilPlugin
import app.http.download.HttpPlugin
import app.player.PlayerPlugin
import app.stt.socket.AndroidAppInterface
import app.stt.socket.ConnectionListener
import app.stt.socket.SttClient
import app.util.ViewUtil
import app.voice.recorder.VoiceRecorderPlugin
import app.webview.js.JsInterfaceManager
import app.webview.js.PausePluginsTask
import app.webview.js.ResetPluginsTask
import app.webview.js.ResumePluginsTask
import com.brabezo.april30.android.MainActivity
import com.brabezo.april30.android.R
import config.Logger
import config.ServerConfig
import java.net.URI

open class PluginWebViewFragment : WebViewFragment() {
    /**
     * Returned by getLogTag and used for this class's own log lines.
     */
    val tag2 = PluginWebViewFragment::class.java.simpleName

    /**
     * Copied into each child in addChildFragment, so a later change here does not reach existing
     * children.
     */
    private var historyBackEnabled = false
    private var childNavigationEnabled = true
    /**
     * Never reassigned in this class, so isUserBackEnabled returns true unless a subclass
     * overrides it.
     */
    private var userBackEnabled = true
    /**
     * Also the lock object when lifecycle tasks are posted to its handler.
     */
    lateinit var webBridge: JsInterfaceManager
    /**
     * Set in setupWebView and null before it; shouldKeepAlive checks it before reading the back
     * key handler id.
     */
    var devicePlugin: DevicePlugin? = null
    /**
     * Set in setupWebView; removeChildWindow, closeWindow and onDestroyView all tolerate it being
     * null.
     */
    var utilPlugin: UtilPlugin? = null
    /**
     * The URL of the latest page start, kept so refreshBackButton can recompute the button without
     * a new page load.
     */
    var currentUrl: String? = null

    /**
     * Stays null when setupWebView gets a context that is not an Activity.
     */
    private var androidAppInterface: AndroidAppInterface? = null

    override fun getLogTag(): String {
        return tag2
    }

    /**
     * Children are built as this class too, so the overrides here apply to them.
     */
    override fun createChildFragment(): WebViewFragment {
        return PluginWebViewFragment()
    }

    override fun addChildFragment(parentFragment: WebViewFragment, url: String?): WebViewFragment? {
        val subFragment = super.addChildFragment(parentFragment, url)
        if (subFragment != null) {
            // Children take over this fragment's back key settings when they are created.
            subFragment.setHandleBackKeyWithHistory(historyBackEnabled)
            subFragment.setHandleBackKeyWithChildWebView(this.childNavigationEnabled)
        }
        return subFragment
    }

    /**
     * Only stores the flag; it is read by shouldKeepAlive and copied to children made afterwards.
     */
    override fun setHandleBackKeyWithChildWebView(enabled: Boolean) {
        this.childNavigationEnabled = enabled
    }

    override fun isHandleBackKeyWithChildWebView(): Boolean {
        return this.childNavigationEnabled
    }

    override fun isHandleBackKeyWithHistory(): Boolean {
        return historyBackEnabled
    }

    open fun isUserBackEnabled(): Boolean {
        return userBackEnabled
    }

    /**
     * The base removal runs first, then the closed window id is queued on the UtilPlugin.
     */
    override fun removeChildWindow(childWindowId: Int) {
        super.removeChildWindow(childWindowId)
        // Nothing is queued when setupWebView has not created the UtilPlugin.
        utilPlugin?.queueClosedWindow(childWindowId)
    }

    override fun onDestroy() {
        // The fragment's view is always gone by onDestroy; the web view (made with webBridge) stays.
        if (webView == null) {
            // View is destroyed
            super.onDestroy()
            return
        }

        // The reset task is queued before super runs, and only while a view exists.
        synchronized(webBridge) {
            // Posting queues ResetPluginsTask on the bridge's handler instead of running it inside
            // this call.
            webBridge.mainHandler.post(ResetPluginsTask(webBridge))
        }
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()

        if (view == null) {
            // View is destroyed and not loaded
            return
        }

        synchronized(webBridge) {
            // Same pattern as onDestroy: the pause reaches the plugins later through the bridge's
            // handler, posted under the bridge's lock.
            webBridge.mainHandler.post(PausePluginsTask(webBridge))
        }
    }

    override fun onResume() {
        super.onResume()

        if (view == null) {
            // View is destroyed and not loaded
            return
        }

        synchronized(webBridge) {
            // Resume is posted the same way, so pause and resume reach the plugins in the order
            // the handler receives them.
            webBridge.mainHandler.post(ResumePluginsTask(webBridge))
        }
    }

    fun isRemoteDebuggingEnabled(context: Context): Boolean {
        // False until test menu item 0 writes the preference.
        return context.getSharedPreferences("PREF", Context.MODE_PRIVATE)
            .getBoolean("webRemoteDebuggingEnabled", false)
    }

    /** While the keyboard shows (goBackHidden) the back button is hidden; otherwise the rules decide. */
    fun refreshBackButton(goBackHidden: Boolean) {
        // GONE removes the button from layout; with goBackHidden false the URL rules in
        // updateBackButton decide.
        if (goBackHidden) view?.findViewById<FrameLayout>(ResourceIds.userGoBackBtn)?.visibility = View.GONE
        else updateBackButton(currentUrl)
    }

    fun updateBackButton(url: String?) {
        // Nothing to update when the view or the button is absent.
        if (view?.findViewById<FrameLayout>(ResourceIds.userGoBackBtn) == null) {
            return
        }
        // A fragment with user back disabled hides the button whatever the URL.
        if (!isUserBackEnabled()) {
            requireView().findViewById<FrameLayout>(ResourceIds.userGoBackBtn).visibility =
                View.GONE
            return
        }

        var isBackButtonShow = false

        // A null URL leaves the back button hidden.
        url?.let {
            // Both "include" and "exclude" must be present in domainRules or this throws, and
            // "include" must also be an ArrayList.
            val excludeCount = ServerConfig.domainRules["exclude"]?.size ?: throw NullPointerException()

            val includeList : ArrayList<String> = ServerConfig.domainRules["include"] as ArrayList<String>?: throw NullPointerException()
            var isInclude = false
            loop@ for (i in includeList) {
                Log.i("setBackBtn", it)
                Log.i("setBackBtn", i)
                if(it.contains(i)){
                    Log.i("setBackBtn", "contains")
                    isInclude = true
                    break@loop
                }
            }

            // Counts the exclude entries the URL does not contain, so it equals excludeCount only
            // when the URL matches none of them. With exclude ["a.com", "b.com"] and a URL on
            // "c.com", the count is 2 and the button shows.
            var notExcludedCount = 0
            // Exclude entries are counted only when no include matched; otherwise the count stays
            // 0 and isInclude alone decides.
            if(!isInclude){
                for (i in ServerConfig.domainRules["exclude"]?: throw NullPointerException()) {
                    if(!it.contains(i)){
                        notExcludedCount++
                    }
                }
            }
            Log.i("setBackBtn", "isInclude : ${isInclude}")
            Log.i("setBackBtn", "notExcludedCount : ${notExcludedCount}, excludeCount : ${excludeCount}")

            // The button shows when the URL matches an include entry or matches no exclude entry.
            // An empty exclude list gives 0 == 0, so every URL that is not included shows it.
            if (isInclude || notExcludedCount == excludeCount) {
                isBackButtonShow = true
                Log.w("setBackBtn", "show back button")
            }
        }

        // Both branches set the visibility explicitly, so a button shown for the previous URL is
        // hidden again when the new one does not qualify.
        if (isBackButtonShow) {
            requireView().findViewById<FrameLayout>(ResourceIds.userGoBackBtn).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<FrameLayout>(ResourceIds.userGoBackBtn).visibility =
                View.GONE
        }
    }

    /**
     * super runs before the bridge work, so the base class sees the page start first.
     */
    override fun pageStarted(url: String?, bitmap: Bitmap?) {
        super.pageStarted(url, bitmap)
        // Plugins are cleared on every page start, including later navigations in the same
        // fragment.
        webBridge.clearPlugins(true)
        // webView must exist here. The bridge gets the current scroll offset along with the
        // display size.
        webBridge.updateDisplaySize(webView!!, webView!!.scrollX, webView!!.scrollY)
        // Stored after the bridge calls, and the button is recomputed from it for the new page.
        currentUrl = url
        updateBackButton(url)
    }

    override fun shouldKeepAlive(): Boolean {
        // Hidden, paused or view-less fragments never consume the back key.
        if (isHidden || view == null || isPaused) return false

        // Closing a custom view takes precedence over child windows and back key handlers.
        if (this.hideCustomView()) return true

        val stateContainer = requireView().findViewById<FrameLayout>(ResourceIds.webStateContainer)

        val stateVisibility = stateContainer.visibility

        if (this.childNavigationEnabled) {
            // Only the first child window that has a fragment is considered. The back key is
            // consumed either way, and the child is finished when it has nothing left to handle
            // the key.
            for (c in childWindows.reversed()) {
                val frag = c.fragment
                if (frag != null) {
                    if (!frag.shouldKeepAlive()) frag.closeWindow()
                    return true
                }
            }
        }

        // A pending back key handler consumes the back key and keeps the fragment alive
        if (devicePlugin != null && devicePlugin!!.backKeyHandlerId != null) {
            // The event is fired and the key consumed regardless of what the handler does with it.
            devicePlugin!!.fireHandleBackKeyEvent()
            return true
        }

        // Reached only when no custom view, child window or back key handler took the key.
        return super.shouldKeepAlive()
    }

    override fun initialize() {
        super.initialize()

        // Without a view the plugins get no parent and no start listener is added, so no home page
        // loads.
        if (view == null) return

        // Runs only when the view exists. Each plugin uses the content container as its parent
        // view.
        for (plugin in webBridge.plugins) {
            plugin.parentView =
                    requireView().findViewById<FrameLayout>(ResourceIds.contentContainer)
        }
        Log.w("WEBLOAD","111")
        // Home loading is deferred to this listener's onInitialized instead of running inline
        // here.
        startListeners.add(object : StartListener {
            override fun onInitialized() {
                Log.w("WEBLOAD","222 : " + restored)
                // A restored fragment keeps its page; loading home and clearing cookies happen
                // only on a fresh start.
                if (!restored) {
                    Log.w("WEBLOAD","333")
                    // One-shot: the flag is reset so the next start does not clear again.
                    if (clearCookiesPending) {
                        clearCookiesPending = false
                        if (view != null) {
                            // History is cleared only with a view present; the cookie removal
                            // below runs either way.
                            webView?.clearHistory()
                        }

                        Logger.debugTagged(tag2, "Using clearCookies code for API >=22")
                        // A null callback removes cookies without any completion notice.
                        CookieManager.getInstance().removeAllCookies(null)
                        // flush writes the cookie removal to persistent storage right away.
                        CookieManager.getInstance().flush()
                    }
                    loadHomeUrl()
                }
                Log.w("WEBLOAD","444")
            }
        })

    }

    open fun loadHomeUrl() {
        Log.v("WEBLOAD", "555")

        // Without a context or a view nothing is loaded and the alpha is left unchanged.
        if(context == null  || view == null) return
        val prefs = context!!.getSharedPreferences("PREF", Context.MODE_PRIVATE)
        // "sel_country" defaults to true; in that case the page is made fully transparent and
        // nothing is loaded.
        if(prefs.getBoolean("sel_country", true)){
            if (webView != null) {
                // Alpha 0 hides the page but keeps its layout and visibility; nothing in this
                // class sets it back.
                webView!!.setAlpha(0F)
            }
        } else{
            Log.v("WEBLOAD", "666")
            val url = initialUrl
            if (url != null) {
                Log.v("WEBLOAD", "777")
                // When initialUrl is given, restore url
                loadUrl(url)
            } else {
                Log.v("WEBLOAD", "888")
                // Child fragments without an initialUrl load nothing.
                if (!isRootFragment) {
                    Log.v("WEBLOAD", "999")
                    return
                }
                Log.v("WEBLOAD", "aaa")
                Log.v("WEBLOAD", "ccc")
                // Falls back to this default until a home URL is picked from the server list.
                val homeUrl = context!!.getSharedPreferences("PREF", Context.MODE_PRIVATE).getString("homeUrl", "https://home.example/")!!
                Log.v("WEBLOAD", "ddd")
                // Only the root home path clears the cache; an initialUrl load skips it.
                clearWebCache()
                Log.v("WEBLOAD", "eee")
                loadUrl(homeUrl)
            }
        }
    }

    override fun setHandleBackKeyWithHistory(enabled: Boolean) {
        this.historyBackEnabled = enabled
    }

    override fun onChangeStartPage() {
        // URLs and labels are built in parallel, so the tapped index picks the same server in
        // both.
        val listItems = ArrayList<String>()
        val labels = ArrayList<String>()
        for (server in ServerConfig.servers) {
            listItems.add(server.url)
            labels.add("* [" + server.environment + "] " + server.url)
        }

        val builder = AlertDialog.Builder(activity)
        // Tapping an item dismisses the dialog by itself; the lambda only saves and restarts.
        builder.setItems(labels.toTypedArray()) { dialog, which ->
            val url = listItems[which]
            // An empty URL in the server list is ignored: nothing is saved and no restart happens.
            if (url.isEmpty()) return@setItems
            // commit writes synchronously, so the new home URL is stored before restartApp ends
            // the process.
            val editor = context!!.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit()
            editor.putString("homeUrl", url)
            editor.commit()
            // The saved homeUrl is used by loadHomeUrl on the next fresh start, when sel_country
            // is false.
            restartApp()
        }
        builder.setTitle("HOME")
        builder.create().show()
    }

    @SuppressLint("ObsoleteSdkInt")
    override fun setupWebView(context: Context) {
        super.setupWebView(context)

        // Read only at setup, so a changed preference takes effect after the restart done by the
        // test menu.
        WebView.setWebContentsDebuggingEnabled(isRemoteDebuggingEnabled(context))

        // Throws if super.setupWebView has left no web view.
        val webView = webView!!

        // webBridge is lateinit and assigned only here, so members that use it before setup throw.
        webBridge = JsInterfaceManager(webView)
        webView.setInitialScale(1)

        val bridge = webBridge
        // The bridge holds a reference back to this fragment.
        bridge.fragment = this
        // The same plugin list is walked later in initialize to give each plugin its parent view.
        bridge.addPlugin(PlayerPlugin(context, bridge))
        bridge.addPlugin(SpeakingPlugin(context, bridge))
        bridge.addPlugin(SpeakingCountDownPlugin(context, bridge))
        bridge.addPlugin(HttpPlugin(context, bridge))
        bridge.addPlugin(FilePlugin(context, bridge))

        // Kept in fields: devicePlugin serves the back key in shouldKeepAlive, and
        // utilPlugin receives closed child windows and the parent auto-refresh flag.
        devicePlugin = DevicePlugin(context, bridge)

        bridge.addPlugin(devicePlugin!!)
        bridge.addPlugin(VoiceRecorderPlugin(context, bridge))

        utilPlugin = UtilPlugin(context, bridge)
        bridge.addPlugin(utilPlugin!!)


        // AndroidAppInterface is created only when the context is an Activity.
        if (context is Activity) {
            // Built before the settings below so it can be registered as the AndroidApp interface.
            androidAppInterface = AndroidAppInterface(context, webView)

            (androidAppInterface as AndroidAppInterface).listener =
                ConnectionListener(androidAppInterface as AndroidAppInterface)

            // If the STT client cannot be built, for example from an unparsable URL, the error is
            // logged and engine stays unset.
            try {
                (androidAppInterface as AndroidAppInterface).engine = SttClient(
                    URI((androidAppInterface as AndroidAppInterface).serverUrl), (androidAppInterface as AndroidAppInterface).activity.applicationContext
                )
                    (androidAppInterface as AndroidAppInterface).engine?.listener =
                    (androidAppInterface as AndroidAppInterface).listener
            } catch (e: Exception) {
                Logger.error("[EDU]" + "Exception : $e")
                e.printStackTrace()
            }
        }

        // Wide viewport and overview mode make the page lay out at its own width and then fit the
        // screen.
        val webSettings = webView.settings
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true

        // Page scripts reach the bridge under the name jsntifAndroid, beside the jsntif URLs that
        // shouldHandleJsUrl intercepts.
        webView.addJavascriptInterface(webBridge, "jsntifAndroid");

        webView.addJavascriptInterface(androidAppInterface, "AndroidApp")

        webView.onScrollChangedListenerCompat = (object : PermissionWebView.ScrollListener {
                override fun onScrolled(v: WebView, scrollX: Int, scrollY: Int, previousScrollX: Int, previousScrollY: Int) {
                    Log.d(tag2, "OnScrollChange:" + scrollX.toString() + "," + scrollY)
                    // Each scroll resends the display size with the new offsets, in the same form
                    // pageStarted uses.
                    bridge.updateDisplaySize(v, scrollX, scrollY)
                }
            })

        webView.setWebViewClient(object : WebViewClient() {
            // On newer API levels this callback also reports failed subresources; only a failed
            // page (main frame) replaces it with the error page.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                Log.d(tag2, error.toString())
                if (request == null || request.isForMainFrame) showErrorPage()
            }

            // The older callback has no request to test, so every error it reports shows the error
            // page.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                showErrorPage()
            }

            override fun onReceivedSslError(
                view: WebView, handler: SslErrorHandler,
                error: SslError
            ) {
                // The load is cancelled for every certificate error; the dialog only informs the
                // user.
                handler.cancel()
                val builder = AlertDialog.Builder(context)
                builder.setMessage(R.string.notification_error_ssl_cert_invalid_msg)
                builder.setPositiveButton(android.R.string.ok, null)
                val dialog = builder.create()
                dialog.show()
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A null request gives a null URL, which loads normally.
                return shouldHandleJsUrl(request?.url?.toString())
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return shouldHandleJsUrl(url)
            }
        })
    }

    private fun shouldHandleJsUrl(url: String?): Boolean {
        // URLs starting with "jsntif" go to the bridge and are never loaded; all other URLs load
        // normally.
        if (url != null && url.startsWith("jsntif")) {
            webBridge.callFromJavascript(url)

            // Returning true stops the web view from loading the URL.
            return true
        }
        return false
    }

    override fun onTestClick() {
        // The label order must match the when branches below, since which is the tapped index.
        val remembered = ArrayList<String>()

        remembered.add(if (!isRemoteDebuggingEnabled(context!!)) "Chrome 디버깅 ON" else "Chrome 디버깅 OFF")
        remembered.add("Plugin 테스트")
        remembered.add("Speaking 테스트")
        remembered.add("Playlist 테스트")
        remembered.add("Crash 테스트")

        // The test menu requires the web view to be set up
        webView!!
        AlertDialog.Builder(activity)
            .setItems(remembered.toTypedArray<CharSequence>()) { dialog, which ->
                when (which) {
                    0 -> {
                        // The menu label at index 0 names the state this toggle switches to.
                        val toggle = !isRemoteDebuggingEnabled(context!!)
                        val prefs = context!!
                            .getSharedPreferences("PREF", Context.MODE_PRIVATE).edit()
                        prefs.putBoolean("webRemoteDebuggingEnabled", toggle)
                        // Written with commit for the same reason: the process exits right after.
                        prefs.commit()
                        restartApp()
                    }

                    // Test pages load into this fragment's own web view, replacing the current
                    // page.
                    1 -> loadUrl("file:///android_asset/tester.html")
                    2 -> loadUrl("file:///android_asset/topical_speaking_tester.html")
                    3 -> loadUrl("file:///android_asset/playlist_tester.html")
                }
            }
            .create()
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The UtilPlugin made with this view stops taking the activity's results, as the fragment does.
        utilPlugin?.let { (context as? MainActivity)?.activityResultListeners?.remove(it) }
    }

    private fun restartApp() {
        // With any other context nothing happens and the process keeps running.
        if (context is Activity) {
            (context as Activity).runOnUiThread(object : Runnable {
                override fun run() {
                    val i = Intent(context, MainActivity::class.java)
                    // The launch is scheduled 100 ms ahead so it fires after System.exit(0) has
                    // ended this process.
                    val pendIntent = PendingIntent.getActivity(context, 123456, i, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                    val mgr = context!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendIntent)
                    System.exit(0)
                }
            })
        }
    }

    /**
     * Read once by the start listener in initialize and reset there, so it must be set before that
     * listener fires to take effect.
     */
    var clearCookiesPending: Boolean = false

    /**
     * Made lazily by showErrorPage and kept for reuse across errors.
     */
    var errorWebView: WebView? = null

    private fun showErrorPage() {
        // Created once and reused for later errors, so the main WebView and its page stay
        // untouched.
        var errorWebView = errorWebView

        if (errorWebView == null) {

            // Created with the fragment's context, and it fills its parent in both directions.
            errorWebView = WebView(context)
            errorWebView.layoutParams =
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

            // Unlike the main view, no JavaScript interface is added here, so the error page
            // cannot reach the plugins.
            errorWebView.setWebViewClient(UrlOverrideClient(this))
            val chromeClient = BlankChromeClient()

            // Multiple windows and script-opened windows are off, so the error page cannot spawn
            // new windows.
            errorWebView.settings.setSupportMultipleWindows(false)

            val webSettings = errorWebView.settings
            webSettings.javaScriptEnabled = true
            webSettings.javaScriptCanOpenWindowsAutomatically = false
            webSettings.domStorageEnabled = true
            webSettings.useWideViewPort = true
            webSettings.loadWithOverviewMode = true
            errorWebView.setWebChromeClient(chromeClient)

            this.errorWebView = errorWebView
        }

        // A reused view may still be attached from an earlier error, and addView throws for a view
        // that already has a parent.
        ViewUtil.removeFromParent(errorWebView)

        // Appended last, so in the FrameLayout it draws above whatever the state container already
        // holds.
        requireView().findViewById<FrameLayout>(ResourceIds.webStateContainer)
            .addView(errorWebView)

        val stateContainer = requireView().findViewById<FrameLayout>(ResourceIds.webStateContainer)
        // The state container may be hidden, and the error page is only seen once it is visible.
        stateContainer.visibility = View.VISIBLE

        // Reloaded on every error, even when the view is reused.
        errorWebView!!.loadUrl("file:///android_asset/error.html")
    }

    override fun closeWindow(autoRefresh: Boolean): Boolean {
        Log.d(tag2, "Should Finish this window with isRootFragment : " + isRootFragment)

        // Only a MainActivity context schedules anything, and the work runs on its UI thread.
        if (context is MainActivity) (context as Activity).runOnUiThread(object : Runnable {
            override fun run() {

                if (isRootFragment) {
                    // context is checked again on the UI thread, since it can change before the
                    // runnable runs.
                    if (context !is MainActivity) return

                    val activity = context as MainActivity

                    val i = activity.launchIntent
                    // The auto-refresh flag travels on the launch intent. Nothing is set when
                    // launchIntent is null.
                    i?.putExtra("autoRefreshParentWindow", autoRefresh)
                    // A root window closes by finishing the whole activity.
                    activity.finish()
                } else {
                    // A non-root window hands the flag to the parent's UtilPlugin instead, then
                    // removes itself.
                    val p = this@PluginWebViewFragment.parentWebViewFragment
                    // Only a PluginWebViewFragment parent with a UtilPlugin receives the flag;
                    // otherwise it is dropped.
                    if (p != null && p is PluginWebViewFragment) {
                        if (p.utilPlugin != null) {
                            synchronized(p.utilPlugin!!) {
                                synchronized(p.utilPlugin!!) {
                                    p.utilPlugin!!.autoRefreshParent = autoRefresh
                                }
                            }
                        }
                    }

                    // Only a NavigatorActivity removes the fragment; inside any other activity the
                    // window stays open.
                    if (context is NavigatorActivity) (context as NavigatorActivity).removeFragment(this@PluginWebViewFragment)
                }
            }
        })

        // Returns true even when context is not MainActivity and nothing is scheduled.
        return true
    }
}
