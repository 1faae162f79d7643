/*
 * Hosts one in-app browser window: a PermissionWebView set up for JavaScript, multiple windows,
 * cookies and file upload, plus a hidden debug toolbar that opens after a secret sequence of
 * corner taps. When a page asks for a new window, onCreateWindow gives the engine a hidden
 * WebView, and DummyPageClient passes the captured URL to addChildFragment. That method puts a
 * child WebViewFragment into this fragment's child container and records it in childWindows, so
 * windows form a parent/child tree keyed by windowId. The tree is saved by id only and relinked in
 * onActivityCreated. The back key (shouldKeepAlive) walks the tree before the page history, and
 * onActivityResult2 answers the WebView's pending file-chooser callbacks from camera or picker
 * results.
 */
package app.webview

import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import com.brabezo.april30.android.MainActivity
import com.brabezo.april30.android.R
import com.brabezo.april30.android.SubActivity
import com.brabezo.april30.android.components.view.TransparentButton
import app.navigator.NavigatorActivity
import app.permission.PermissionWebView
import app.util.ViewUtil
import config.Logger
import lib.webview.FileChooserWebView
import lib.webview.MultiFileReadyTask
import lib.webview.MultiFileTimeoutTask
import lib.webview.SingleFileReadyTask
import lib.webview.SingleFileTimeoutTask
import java.io.File
import java.lang.ref.WeakReference
import java.util.Date
import kotlin.jvm.internal.Ref

open class WebViewFragment : BaseFragment(), FileChooserWebView.Listener, MainActivity.ActivityResultListener {

    companion object {
        /**
         * Last id handed out; onActivityCreated raises it past any restored id so new windows
         * never reuse one.
         */
        var nextWindowId = 0
        /**
         * Request code the WebView uses for its file chooser; onActivityResult2 only handles
         * results that carry this code.
         */
        const val INPUT_FILE_REQUEST_CODE = 51426

        /**
         * Increments before returning, so the first id is 1 and ids only grow within a process.
         */
        @Synchronized
        fun generateWindowId(): Int {
            nextWindowId += 1
            return nextWindowId
        }
    }

    /**
     * Every instance takes a fresh id when it is built; a restored fragment then overwrites it
     * with the saved id.
     */
    private var windowId: Int = generateWindowId()
    /**
     * A generated view id given to this fragment's child container in onCreateView, so that
     * children and hidden popup WebViews land in this fragment's own container even when several
     * fragments inflate the same layout.
     */
    internal var childContainerId: Int = 0
    /**
     * Set by addChildFragment or by the relinking in onActivityCreated; onDetach uses it to
     * unregister this window from its parent.
     */
    var parentWebViewFragment: WebViewFragment? = null
    /**
     * Child windows in the order they were opened; shouldKeepAlive walks it newest first. Entries
     * for windows opened as activities keep a null fragment.
     */
    var childWindows: ArrayList<ChildWindowData> = arrayListOf()

    /**
     * False for fragments created by addChildFragment; it decides whether closeWindow finishes the
     * activity or only removes this fragment.
     */
    internal var isRootFragment = true
    internal var handleBackKeyWithHistory = true
    internal var handleBackKeyWithChildWebView = true

    /**
     * Replaced with a new instance on every onCreateView, so references to it must not be kept
     * across view recreation.
     */
    var webView: PermissionWebView? = null
    /**
     * Handles fullscreen custom views from the chrome client; created in onCreateView, so chrome
     * callbacks assume it is non-null.
     */
    internal var customViewHolder: FullscreenHelper? = null
    var restored = false
    var initialUrl: String? = null
    /**
     * Written just before each load by LoadUrlRunnable and saved in onSaveInstanceState, so a
     * recreated fragment reloads the last requested page.
     */
    internal var lastAttemptedUrl = ""

    /**
     * Posts the delayed reset of the tap sequence on the main thread.
     */
    private val toolbarHandler = Handler(Looper.getMainLooper())
    /**
     * The secret order of corner taps, seven taps in all: LT, RT, LT, RB, LT, RT, LT. The LB
     * button never appears in it, so tapping LB always spoils the sequence.
     */
    private val openToolbarButtonIds: ArrayList<Int> = arrayListOf(
        R.id.openToolbarBtnLT,
        R.id.openToolbarBtnRT,
        R.id.openToolbarBtnLT,
        R.id.openToolbarBtnRB,
        R.id.openToolbarBtnLT,
        R.id.openToolbarBtnRT,
        R.id.openToolbarBtnLT
    )
    /**
     * Ids of the corner buttons tapped so far; it is cleared when a second passes without a tap or
     * when the sequence matches.
     */
    var clickedToolbarButtonIds: ArrayList<Int> = ArrayList()
    var cancelToolbarOpening: Runnable = Runnable {
        Logger.debugTagged(logTag, "Cancel toolbar opening ability")
        clickedToolbarButtonIds.clear()
    }

    // Inner classes
    //------------------------------------------------------------------------------------------------------------------------------------------------------------

    data class ChildWindowData(
        var windowId: Int,
        var fragment: WebViewFragment?
    ) : Parcelable {
        /**
         * Only windowId goes into the parcel, so a restored entry has a null fragment until
         * onActivityCreated finds the live fragment with that id.
         */
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            null
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(windowId)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<ChildWindowData> {
            override fun createFromParcel(parcel: Parcel): ChildWindowData {
                return ChildWindowData(parcel)
            }

            override fun newArray(size: Int): Array<ChildWindowData?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * A start listener that does nothing, added to child fragments in addChildFragment.
     */
    private class NoOpFragmentListener : BaseFragment.StartListener {
        override fun onInitialized() {}
    }

    private class LoadUrlRunnable(
        val webView: PermissionWebView,
        val fragment: WebViewFragment,
        val url: String
    ) : Runnable {
        /**
         * The URL is recorded before loading so that state saved while the page is still loading
         * keeps it.
         */
        override fun run() {
            fragment.lastAttemptedUrl = url
            webView.loadUrl(url)
        }
    }

    /**
     * Posted when the view is destroyed, so the WebView drops its page and any running scripts or
     * media.
     */
    private class BlankPageRunnable(val webView: PermissionWebView) : Runnable {
        override fun run() {
            webView.loadUrl("about:blank")
        }
    }

    // Lifecycle
    //------------------------------------------------------------------------------------------------------------------------------------------------------------

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns no view when there is no container, the fragment is detached or there is no
        // context, so later code that checks view == null skips its work.
        container ?: return null
        if (isDetached) return null

        context ?: return null

        val root: View = inflater.inflate(R.layout.fragment_web_view, container, false)

        // Remove Old WebView
        ViewUtil.removeFromParent(
            webView
        )

        // Create New WebView
        webView = PermissionWebView(context!!)
        // The helper needs the activity to show fullscreen custom views over it.
        customViewHolder = FullscreenHelper().apply {
            activity = requireActivity()
        }

        // Must run after the new WebView is assigned, because setupWebView and clearWebCache
        // dereference webView with !!.
        setupWebView(context!!)
        root.findViewById<ViewGroup>(R.id.webViewContainer).addView(
            webView
        )

        // The layout's fixed id is replaced with a unique generated one, kept in childContainerId
        // for child fragments and hidden popup WebViews.
        val childWebViewContainer = root.findViewById<View>(R.id.childWebViewContainer)
        childContainerId = View.generateViewId()
        childWebViewContainer.id = childContainerId

        (context as MainActivity).activityResultListeners.add(this)

        return root
    }

    /**
     * Loading a blank page is posted to the WebView's queue, so it runs after the current message
     * rather than during teardown.
     */
    override fun onDestroyView() {
        webView?.let { wv ->
            wv.post(BlankPageRunnable(wv))
        }
        super.onDestroyView()

        (context as MainActivity).activityResultListeners.remove(this)
    }

    /**
     * Removes this window's entry from the parent's childWindows; nothing happens if there is no
     * parent.
     */
    override fun onDetach() {
        super.onDetach()
        this.parentWebViewFragment?.removeChildWindow(windowId)
    }

    // Handlers
    //------------------------------------------------------------------------------------------------------------------------------------------------------------

    override fun onResume() {
        super.onResume()
        // Lifecycle calls can arrive when onCreateView returned null; without a view there is no
        // WebView to resume or pause.
        if (view == null) return
        webView!!.onResume()
    }

    override fun onPause() {
        super.onPause()
        if (view == null) return
        webView!!.onPause()
    }

    /**
     * Parent and child links are saved by windowId, because fragments themselves cannot be
     * parcelled; onActivityCreated reads back these same keys.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("windowId", windowId)
        outState.putParcelableArrayList("childWindows", ArrayList(childWindows))
        // The key is spelled the same way here and in onActivityCreated; renaming only one side
        // would lose the restored URL.
        outState.putString("lastAttempedUrl", lastAttemptedUrl)
        outState.putBoolean("isRootFragment", isRootFragment)
        outState.putBoolean("handleBackKeyWithHistory", isHandleBackKeyWithHistory())
        outState.putBoolean("handleBackKeyWithChildWebView", isHandleBackKeyWithChildWebView())
    }

    /**
     * Restores the state saved by onSaveInstanceState and, when the activity is a
     * NavigatorActivity, relinks this fragment with live parent and child fragments by matching
     * windowIds.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            // An empty saved URL means nothing was loaded yet, so no reload is posted.
            lastAttemptedUrl = savedInstanceState.getString("lastAttempedUrl", "")
            if (lastAttemptedUrl.isNotEmpty()) {
                Logger.debugTagged(logTag, "Restore WebView URL : $lastAttemptedUrl")
                loadUrl(lastAttemptedUrl)
            }
            restored = true
            isRootFragment = savedInstanceState.getBoolean("isRootFragment")
            setHandleBackKeyWithHistory(savedInstanceState.getBoolean("handleBackKeyWithHistory"))
            setHandleBackKeyWithChildWebView(savedInstanceState.getBoolean("handleBackKeyWithChildWebView"))
            // -1 marks state saved without a window id; then the fresh id and the empty child list
            // are kept.
            val tempWindowId = savedInstanceState.getInt("windowId", -1)
            if (tempWindowId != -1) {
                this.windowId = tempWindowId
                // Example: restored id 5 while nextWindowId is 2 sets it to 6, so the next
                // generated id is 7 and cannot clash.
                if (nextWindowId <= tempWindowId) nextWindowId = tempWindowId + 1
                val restoredChildWindows = savedInstanceState.getParcelableArrayList<ChildWindowData>("childWindows")

                // The list was saved together with windowId, so it is expected to exist whenever
                // the id does.
                this.childWindows = restoredChildWindows!!

                // 현재 살아있는 Fragment들 중 ParentFragment가 있다면 싱크 맞춰준다.
                if(context is NavigatorActivity) {
                    // Each live WebViewFragment is checked both ways: as a child listed in this
                    // fragment's childWindows, and as a parent whose childWindows lists this
                    // fragment's id.
                    val fragmentManager = (context as NavigatorActivity).supportFragmentManager
                    val fragments = fragmentManager.fragments
                    for(fragment in fragments){
                        if(fragment is WebViewFragment){
                            for(childData in this.childWindows){
                                if(childData.windowId == fragment.windowId){
                                    Logger.debugTagged(logTag, "Restored target ParentFragment!")
                                    fragment.parentWebViewFragment = this
                                    childData.fragment = fragment
                                }
                            }
                            for(childData in fragment.childWindows){
                                if(childData.windowId == this.windowId){
                                    Logger.debugTagged(logTag, "Restored My ParentFragment!")
                                    this.parentWebViewFragment = fragment
                                    childData.fragment = this
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Toolbar setup
    //------------------------------------------------------------------------------------------------------------------------------------------------------------

    override fun initialize() {
        // Sets up the toolbar buttons and hides the toolbar, leaving only the transparent corner
        // buttons that open it.
        super.initialize()
        val root = view ?: return

        root.findViewById<Button>(R.id.closeToolBtn).setOnClickListener(ToolbarClickListener(4, this))
        // The close-window button is hidden only for a root fragment outside SubActivity, where
        // closing would finish the main window.
        if (isRootFragment && context !is SubActivity) {
            root.findViewById<Button>(R.id.closeWindowToolBtn).visibility = View.GONE
        } else {
            root.findViewById<Button>(R.id.closeWindowToolBtn).visibility = View.VISIBLE
        }
        root.findViewById<Button>(R.id.closeWindowToolBtn).setOnClickListener(ToolbarClickListener(5, this))
        root.findViewById<FrameLayout>(R.id.userGoBackBtn).setOnClickListener(ToolbarClickListener(6, this))
        root.findViewById<Button>(R.id.goBackBtn).setOnClickListener(ToolbarClickListener(7, this))
        root.findViewById<Button>(R.id.goForwardBtn).setOnClickListener(ToolbarClickListener(8, this))
        root.findViewById<Button>(R.id.reloadBtn).setOnClickListener(ToolbarClickListener(9, this))
        root.findViewById<Button>(R.id.openBtn).setOnClickListener(ToolbarClickListener(10, this))
        root.findViewById<Button>(R.id.changeStartPageBtn).setOnClickListener(ToolbarClickListener(11, this))
        root.findViewById<Button>(R.id.testBtn).setOnClickListener(ToolbarClickListener(12, this))
        // The four corner buttons all go to onOpenToolbarButtonClick; the kind numbers here must
        // match the branches in ToolbarClickListener.
        root.findViewById<TransparentButton>(R.id.openToolbarBtnLT).setOnClickListener(ToolbarClickListener(0, this))
        root.findViewById<TransparentButton>(R.id.openToolbarBtnRT).setOnClickListener(ToolbarClickListener(1, this))
        root.findViewById<TransparentButton>(R.id.openToolbarBtnLB).setOnClickListener(ToolbarClickListener(2, this))
        root.findViewById<TransparentButton>(R.id.openToolbarBtnRB).setOnClickListener(ToolbarClickListener(3, this))

        root.findViewById<TransparentButton>(R.id.openToolbarBtnLT).visibility = View.VISIBLE
        root.findViewById<TransparentButton>(R.id.openToolbarBtnRT).visibility = View.VISIBLE
        root.findViewById<TransparentButton>(R.id.openToolbarBtnLB).visibility = View.VISIBLE
        root.findViewById<TransparentButton>(R.id.openToolbarBtnRB).visibility = View.VISIBLE
        // The toolbar starts hidden on every initialize and is shown only by a matching tap
        // sequence.
        root.findViewById<HorizontalScrollView>(R.id.toolbarView).visibility = View.GONE
    }

    // The toolbar is shown once the corner buttons are tapped in the order of openToolbarButtonIds,
    // each tap following the previous one within a second.
    private fun onOpenToolbarButtonClick(view: View) {
        // Each tap cancels the pending reset, so the one-second window restarts from this tap.
        toolbarHandler.removeCallbacks(cancelToolbarOpening)
        clickedToolbarButtonIds.add(view.id)
        Logger.info("DEBUG_BTN : ${view.id}")

        // Compares the taps one by one from the start; fewer than seven taps, or any mismatch,
        // counts as no match. Example: LT, RT, LT, RB, LT, RT, LT matches on the seventh tap,
        // while LT, LB fails at index 1 and simply waits for the reset.
        var sequenceMatched = true
        for (i in 0 until openToolbarButtonIds.size) {
            val expectedId = openToolbarButtonIds[i]
            if (i >= clickedToolbarButtonIds.size || clickedToolbarButtonIds[i] != expectedId) {
                sequenceMatched = false
                break
            }
        }

        // On a match the list is cleared at once, so the next tap starts a new sequence.
        if (sequenceMatched) {
            cancelToolbarOpening.run()
            requireView().findViewById<HorizontalScrollView>(R.id.toolbarView).visibility = View.VISIBLE
        } else {
            // Without a match the list keeps growing until a second passes with no tap; then the
            // reset clears it.
            toolbarHandler.postDelayed(cancelToolbarOpening, 1000L)
        }
    }

    // Set Listeners
    //------------------------------------------------------------------------------------------------------------------------------------------------------------

    open fun setupWebView(context: Context) {
        // Configures the already-created webView: cache, file and content access, cookies,
        // multiple windows, JavaScript, user agent, the chrome client that opens child windows,
        // and the SSL-aware WebViewClient.
        clearWebCache()

        webView!!.apply {
            // The WebView keeps only a weak reference to the activity and a link back to this
            // fragment for permission and file chooser handling.
            this.activityRef = WeakReference<Activity>(context as Activity)
            fragment = this@WebViewFragment
            webViewCallbackId = WebViewFragment.INPUT_FILE_REQUEST_CODE
            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            val s: WebSettings? = settings
            s!!.allowContentAccess = true
            s.allowFileAccess = true
            // File URLs may not read other files or other origins, while file and content access
            // themselves stay on.
            s.allowFileAccessFromFileURLs = false
            s.blockNetworkImage = false
            s.blockNetworkLoads = false
            s.allowUniversalAccessFromFileURLs = false
            s.mediaPlaybackRequiresUserGesture = false

            this.setCookiesEnabled(true)
            this.setThirdPartyCookiesEnabled(true)

            // Multiple windows together with automatic window opening make window.open and
            // target=_blank reach onCreateWindow below.
            this.settings.setSupportMultipleWindows(true)
            this.settings.javaScriptEnabled = true
            this.settings.javaScriptCanOpenWindowsAutomatically = true
            this.settings.domStorageEnabled = true

            this.settings.useWideViewPort = true
            this.settings.loadWithOverviewMode = true

            // Nothing is cached; along with clearWebCache before reloads, every page is fetched
            // from the network.
            this.settings.cacheMode = WebSettings.LOAD_NO_CACHE

            // Add user agent
            val userAgent = webView!!.settings.userAgentString
            // Appends the package name, the word InAppBrowser and the app's versionName to the
            // default agent, separated by spaces. If the package lookup fails, the !! below
            // throws.
            val packageName = context.packageName
            val packageManager = context.packageManager
            var packageInfo: PackageInfo? = null
            try {
                packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            val appVersion = packageInfo!!.versionName
            webView!!.settings.userAgentString =
                "$userAgent $packageName InAppBrowser $appVersion"
        }

        // WebView Listeners
        webView!!.apply {

            webChromeClient = object : WebChromeClient() {

                // Returns false, so no window is opened, unless this fragment's view is attached;
                // otherwise the hidden WebView is handed to the engine through the
                // WebViewTransport.
                override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {

                    // Called by DummyPageClient with the URL the new window tries to load; it
                    // opens that URL in a child fragment.
                    val onCapturedDummyWebViewPage: (String) -> Unit = { destinationUrl ->
                        addChildFragment(this@WebViewFragment, destinationUrl)
                    }

                    var newWebView: PermissionWebView? = null

                    // The new window is loaded into a hidden web view; its client passes the captured URL on.
                    val fragmentView = this@WebViewFragment.view
                    if (fragmentView != null && fragmentView.isAttachedToWindow) {
                        newWebView = PermissionWebView(context)

                        // The hidden view exists only to catch the first URL the new window loads;
                        // its chrome client does nothing.
                        newWebView.visibility = View.INVISIBLE
                        newWebView.webChromeClient = BlankChromeClient()
                        // A mutable flag shared with DummyPageClient, starting false.
                        val pageIsForDummyWebView = Ref.BooleanRef()
                        pageIsForDummyWebView.element = false
                        newWebView.webViewClient = DummyPageClient(this@WebViewFragment, pageIsForDummyWebView, onCapturedDummyWebViewPage)

                        this@WebViewFragment.view?.let {
                            it.findViewById<ViewGroup>(this@WebViewFragment.childContainerId).addView(newWebView)
                        }
                    }

                    return if (newWebView == null) {
                        false
                    } else {
                        // The transport tells the engine which WebView hosts the new window;
                        // sendToTarget completes the handoff.
                        if (resultMsg != null) {
                            val result = resultMsg.obj
                            if (result is WebView.WebViewTransport) {
                                result.webView = newWebView
                                resultMsg.sendToTarget()
                            }
                        }
                        true
                    }
                }

                // Both overloads hand the fullscreen view to the helper, ignoring the requested
                // orientation; null arguments are ignored.
                override fun onShowCustomView(view: View?, requestedOrientation: Int, callback: CustomViewCallback?) {
                    if (view == null || callback == null) return
                    customViewHolder!!.showCustomView(view, callback)
                }

                override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                    if (view == null || callback == null) return
                    customViewHolder!!.showCustomView(view, callback)
                }

                override fun onHideCustomView() {
                    customViewHolder!!.hideCustomView()
                }

                // A script calling window.close() closes this fragment's window, without a parent
                // refresh.
                override fun onCloseWindow(window: WebView?) {
                    closeWindow()
                }

                // Handle JavaScript Dialog
                // If WebView is in paused status, should cancel dialog.
                override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?) : Boolean {
                    // Dialogs run through the default handling only when the fragment is not
                    // paused and the WebView is attached; otherwise the result is cancelled and
                    // true is returned so no dialog is shown.
                    if (!isPaused() && (view != null && view.isAttachedToWindow)) {
                        return super.onJsAlert(view, url, message, result)
                    }
                    else {
                        Logger.debugTagged(logTag, "Cancel Alert")
                        result?.cancel()
                        return true
                    }
                }

                override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?) : Boolean {
                    if (!isPaused() && (view != null && view.isAttachedToWindow)) {
                        return super.onJsConfirm(view, url, message, result)
                    }
                    else {
                        Logger.debugTagged(logTag, "Cancel Confirm")
                        result?.cancel()
                        return true
                    }
                }

                override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?) : Boolean {
                    if (!isPaused() && (view != null && view.isAttachedToWindow)) {
                        return super.onJsPrompt(view, url, message, defaultValue, result)
                    }
                    else {
                        Logger.debugTagged(logTag, "Cancel Prompt")
                        result?.cancel()
                        return true
                    }
                }
            }

            // The client is built with the activity context because it shows AlertDialogs.
            webViewClient = SslWebViewClient(context)
        }
    }

    /**
     * Shows a dialog on SSL errors and lets every other URL load inside the WebView.
     */
    internal class SslWebViewClient(private val context: Context) : WebViewClient() {

        /**
         * kind 0 calls proceed and kind 1 calls cancel on the SslErrorHandler passed as target;
         * any other kind throws.
         */
        internal class SslDialogClickListener(private val kind: Int, private val target: Any?) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                when (kind) {
                    0 -> {
                        (target as SslErrorHandler?)!!.proceed()
                    }
                    1 -> {
                        (target as SslErrorHandler?)!!.cancel()
                    }
                    else -> throw NullPointerException()
                }
            }
        }

        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            return super.shouldInterceptRequest(view, request)
        }

        /**
         * The dialog's buttons must answer the handler, because the load stays paused until
         * proceed or cancel is called.
         */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(R.string.notification_error_ssl_cert_invalid_msg)
            builder.setPositiveButton(
                android.R.string.ok, SslDialogClickListener(
                    1, handler
                )
            )
            builder.setNegativeButton(
                "cancel", SslDialogClickListener(
                    1, handler
                )
            )
            val dialog: AlertDialog = builder.create()
            dialog.show()
        }

        /**
         * Returning false from both overloads keeps every navigation inside the WebView.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            request ?: return false
            val url = request.url.toString()
            return false
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return false
        }
    }

    /**
     * Removes the first entry with the given id; an unknown id makes first throw
     * NoSuchElementException, which is caught, so nothing changes.
     */
    open fun removeChildWindow(childWindowId: Int) {
        val removeTarget: ChildWindowData?
        try {
            removeTarget = childWindows.first {
                it.windowId == childWindowId
            }
            childWindows.let { cw ->
                cw.remove(removeTarget)
            }
        }
        catch (e: NoSuchElementException) {
            // no child window with this id
        }
    }

    /**
     * Returns true only when a fullscreen custom view was showing and has now been hidden.
     */
    fun hideCustomView(): Boolean {
        if (customViewHolder != null) {
            if (customViewHolder!!.customView != null) {
                customViewHolder!!.hideCustomView()
                return true
            }
        }
        return false
    }

    // ------------------------------------------------------------------------------------------------------------------------------

    override fun shouldKeepAlive(): Boolean {
        // Back handling in order: leave fullscreen, then deal with the newest child window, then
        // go back in history; false means the caller may close this window.
        if (hideCustomView()) return true

        if (isHandleBackKeyWithChildWebView()) {
            // Newest first, and only the first child with a live fragment is handled: it handles
            // back itself or is closed; either way the back press is used up. Entries with a null
            // fragment are skipped.
            childWindows.reversed().forEach {
                val childFragment = it.fragment
                if (childFragment != null)  {
                    if(childFragment.shouldKeepAlive()) {
                        return true
                    }
                    else {
                        childFragment.closeWindow()
                        return true
                    }
                }
            }
        }

        // Only after fullscreen and child windows are dealt with is the WebView's own history
        // used.
        if (isHandleBackKeyWithHistory()) {
            webView!!.let { wv ->
                if (wv.canGoBack()) {
                    wv.goBack()
                    return true
                }
            }
        }

        return false
    }

    /**
     * Synchronized on the fragment, like addChildWindowData.
     */
    @Synchronized
    fun isRootFragment(): Boolean {
        return isRootFragment
    }

    /**
     * These getters and setters are open so subclasses can change back-key behaviour;
     * onSaveInstanceState and onActivityCreated go through them.
     */
    open fun isHandleBackKeyWithChildWebView(): Boolean {
        return this.handleBackKeyWithChildWebView
    }

    open fun isHandleBackKeyWithHistory(): Boolean {
        return this.handleBackKeyWithHistory
    }

    open fun setHandleBackKeyWithHistory(withHistory: Boolean) {
        this.handleBackKeyWithHistory = withHistory
    }

    open fun setHandleBackKeyWithChildWebView(withChildWebView: Boolean) {
        this.handleBackKeyWithChildWebView = withChildWebView
    }

    // create new WebViewFragment
    open fun createChildFragment(): WebViewFragment? {
        // Subclasses can override this to supply their own fragment type; a null result makes
        // addChildFragment return null.
        Logger.debugTagged(logTag, "CreateWebViewFragment")
        return WebViewFragment()
    }

    /**
     * Works only inside a NavigatorActivity; otherwise returns null. The child is registered in
     * this fragment's childWindows before it is placed in childContainerId, and initialUrl is only
     * stored on the child here.
     */
    open fun addChildFragment(parentFragment: WebViewFragment, initialUrl: String?) : WebViewFragment? {
        Logger.error("SSRADD add Fragment")
        // Add ChildFragment
        if(context is NavigatorActivity) {

            // NavigatorActivity
            val activity = context as NavigatorActivity

            // Create ChildFragment
            val childWebViewFragment = createChildFragment()

            // IF-NONNULL: (supported only for WebViewFragment)
            if (childWebViewFragment != null) {
                // Registered before replaceFragment, so the child's entry exists before the child
                // is attached.
                addChildWindowData(childWebViewFragment.windowId, childWebViewFragment)
                // A non-root child only removes itself on closeWindow instead of finishing the
                // activity.
                childWebViewFragment.isRootFragment = false
                childWebViewFragment.parentWebViewFragment = parentFragment
                childWebViewFragment.initialUrl = initialUrl

                // Get Container Id
                val parentContainerId = childContainerId

                // Puts the child into this fragment's own child container.
                activity.replaceFragment(parentContainerId, childWebViewFragment, false)
                childWebViewFragment.startListeners.add(NoOpFragmentListener())
                Logger.debugTagged(logTag, "return true with fully supported")
            }
            else {
                return null
            }

            return childWebViewFragment
        }
        else {
            return null
        }
    }

    /**
     * Opens the URL in a separate activity through an intent action and returns the new window's
     * id, or null when the context is not an Activity. The entry is stored with a null fragment,
     * since the window lives in another activity.
     */
    open fun openNewWindow(url: String?, keepScreenOn: Boolean, useTwiceBackToFinish: Boolean, isPortrait: Boolean) : Int? {
        Logger.error("SSRADD add Activity")
        if(context is Activity) {
            val intent = Intent()
            // The action is resolved by the system, so some activity must declare this action in
            // an intent filter.
            intent.action = "com.brabezo.april30.android.OpenNewWindow"
            intent.putExtra("url", url)
            val newWindowId = generateWindowId()
            intent.putExtra("windowId", newWindowId)
            intent.putExtra("keepScreenOn", keepScreenOn)
            intent.putExtra("useTwiceBackToFinish", useTwiceBackToFinish)
            intent.putExtra("isPortrait", isPortrait)
            // Recorded before starting the activity, so the id is already in childWindows when the
            // result comes back.
            addChildWindowData(newWindowId, null)
            (context as Activity).startActivityForResult(intent, 111)
            return newWindowId
        }
        else {
            return null
        }
    }

    /**
     * Always returns true. Only does anything when the context is a MainActivity, and the work
     * runs on the UI thread. A root window finishes the activity, putting doRefreshWindow into the
     * launch intent under autoRefreshParentWindow; a child inside a NavigatorActivity removes only
     * itself.
     */
    open fun closeWindow(doRefreshWindow: Boolean = false): Boolean {
        Logger.debugTagged(logTag, "Should Finish this window with isRootFragment : $isRootFragment")
        // IS-A: MainActivity
        if (context is MainActivity) {
            (context as Activity).runOnUiThread { ->
                if (isRootFragment()) {
                    if (context is MainActivity) {
                        val mainContext = context as MainActivity
                        val launchIntent = mainContext.launchIntent
                        launchIntent?.also {
                            it.putExtra("autoRefreshParentWindow", doRefreshWindow)
                        }
                        mainContext.finish()
                    }
                }
                else if (context is NavigatorActivity) {
                    // Removing the fragment leads to onDetach, which drops its entry from the
                    // parent's childWindows.
                    val activity = context as NavigatorActivity
                    activity.removeFragment(this)
                }
            }
        }
        return true
    }

    // Navigation
    //------------------------------------------------------------------------------------------------------------------------------------------------------------

    open fun onChangeStartPage() {

    }

    /**
     * The load is posted to the WebView's queue and recorded in lastAttemptedUrl; with no WebView
     * the call does nothing.
     */
    fun loadUrl(url: String) {
        Logger.info("WEBLOAD WebView url : $url")
        // The WebView is made fully opaque before loading.
        webView?.let { wv ->
            wv.alpha = 1f
            wv.post(LoadUrlRunnable(wv, this, url))
        }
    }

    /**
     * Returns true only when there was history to go back to.
     */
    fun goBackInWebView(): Boolean {
        val wv = webView ?: return false
        if (wv.canGoBack()) {
            wv.goBack()
            return true
        }
        return false
    }

    /**
     * Requires webView to be set; clears both the memory and disk caches.
     */
    fun clearWebCache() {
        webView!!.clearCache(true)
    }

    // Activity Result Handler
    //------------------------------------------------------------------------------------------------------------------------------------------------------------

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        // Answers the WebView's pending file-chooser callback. fileUploadCallbackFirst takes one
        // Uri and fileUploadCallbackSecond takes an array; each is cleared after use so it is
        // answered only once.
        webView?.let { wv ->
            Logger.infoTagged("WebView", "requestCode : $requestCode, resultCode : $resultCode")
            Logger.infoTagged("WebView", "intent : $data")
            // Results with other request codes belong to other listeners and are ignored.
            if (requestCode == wv.webViewCallbackId) {

                // A set photoUri means the camera was offered; the chosen Uri starts as the
                // photo's Uri.
                var resultUri: Uri? = wv.photoUri

                if (resultCode == Activity.RESULT_OK) {
                    // Camera branch: a data string in the returned intent replaces the photo Uri,
                    // and photoUri is used again if nothing is left.
                    if (resultUri != null) {
                        // A photo was taken: the callback is answered once the photo file is available
                        if (wv.fileUploadCallbackFirst == null) {
                            if (wv.fileUploadCallbackSecond != null) {
                                if (data != null) {
                                    resultUri = if (data.dataString != null) Uri.parse(data.dataString) else null
                                }
                                if (resultUri == null) resultUri = wv.photoUri
                                val callback = wv.fileUploadCallbackSecond
                                // Waits up to 10000 ms from now for the photo file at
                                // cameraPhotoPath, then runs the ready task or, on timeout, the
                                // timeout task with the callback and Uri.
                                wv.waitForFile(
                                    Handler(), File(wv.cameraPhotoPath),
                                    MultiFileReadyTask(wv, callback, resultUri), MultiFileTimeoutTask(wv, callback, resultUri),
                                    Date().time, 10000
                                )
                                // The callback is cleared here; the waiting tasks keep their own
                                // reference to answer it.
                                wv.fileUploadCallbackSecond = null
                            }
                        } else {
                            if (data != null) {
                                resultUri = if (data.dataString != null) Uri.parse(data.dataString) else null
                            }
                            if (resultUri == null) resultUri = wv.photoUri
                            val callback = wv.fileUploadCallbackFirst
                            wv.waitForFile(
                                Handler(), File(wv.cameraPhotoPath),
                                SingleFileReadyTask(wv, callback, resultUri), SingleFileTimeoutTask(wv, callback, resultUri),
                                Date().time, 10000
                            )
                            // The single-Uri callback is handed to the waiting tasks and cleared
                            // here.
                            wv.fileUploadCallbackFirst = null
                        }
                    } else if (data == null) {
                        // OK without photo or data: both callbacks get null, which ends the
                        // chooser with no file.
                        Logger.debugTagged("WebView", "Intent is null")
                        wv.fileUploadCallbackFirst?.onReceiveValue(null)
                        wv.fileUploadCallbackFirst = null
                        wv.fileUploadCallbackSecond?.onReceiveValue(null)
                        wv.fileUploadCallbackSecond = null
                    } else {
                        // Picker branch with data: a single-Uri callback gets data.data, an array
                        // callback gets an array.
                        val callbackFirst = wv.fileUploadCallbackFirst
                        if (callbackFirst == null) {
                            if (wv.fileUploadCallbackSecond != null) {
                                var results: Array<Uri?>? = null
                                try {
                                    // A data string gives a one-item array; otherwise each
                                    // clipData item fills one slot. Example: picking 3 files gives
                                    // an array of 3 Uris. With neither, or if reading throws, null
                                    // is passed.
                                    if (data.dataString != null) {
                                        results = arrayOf(Uri.parse(data.dataString))
                                    } else if (data.clipData != null) {
                                        val count = data.clipData!!.itemCount
                                        results = arrayOfNulls(count)
                                        for (i in 0 until count) {
                                            results[i] = data.clipData!!.getItemAt(i).uri
                                        }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                                wv.fileUploadCallbackSecond!!.onReceiveValue(results)
                                wv.fileUploadCallbackSecond = null
                            }
                        } else {
                            callbackFirst.onReceiveValue(data.data)
                            wv.fileUploadCallbackFirst = null
                        }
                    }
                } else {
                    // Any non-OK result, such as a cancelled chooser, answers the pending callback
                    // with null.
                    val callbackFirst = wv.fileUploadCallbackFirst
                    if (callbackFirst == null) {
                        val callbackSecond = wv.fileUploadCallbackSecond
                        if (callbackSecond != null) {
                            callbackSecond.onReceiveValue(null)
                            wv.fileUploadCallbackSecond = null
                        }
                    } else {
                        callbackFirst.onReceiveValue(null)
                        wv.fileUploadCallbackFirst = null
                    }
                }
                // The camera fields are reset after every matching result so the next chooser
                // starts clean.
                wv.photoUri = null
                wv.cameraPhotoPath = null
            }
        }
    }

    // Extra Event Listeners
    //------------------------------------------------------------------------------------------------------------------------------------------------------------

    open fun onTestClick() {}
    /**
     * Only logs the request; the URL is not opened.
     */
    override fun externalPageRequest(url: String?) {
        Logger.debugTagged(logTag, "ExternalPageRequest $url")
    }

    /**
     * Downloads are ignored here.
     */
    override fun download(url: String?, filename: String?, mimetype: String?, contentLength: Long, contentDisposition: String?, userAgent: String?) {}

    override fun pageError(errorCode: Int, description: String?, failingUrl: String?) {
        Logger.debugTagged(logTag, "Page error $errorCode, $description, $failingUrl")
    }

    /**
     * Shows the finished page's URL in the toolbar's URL field; null becomes an empty string.
     * Skipped when detached or without a view.
     */
    override fun pageFinished(url: String?) {
        if(isDetached || view == null) {
            Logger.debugTagged(logTag, "isDetached")
            return
        }
        Logger.debugTagged(logTag, "Page Finished $url")

        run {
            val editableUrl = Editable.Factory.getInstance().newEditable(url ?: "")
            requireView().findViewById<EditText>(R.id.urlField).setText(editableUrl)
        }
    }

    /**
     * Shows the URL as soon as loading starts, so the field changes even if the page never
     * finishes.
     */
    override fun pageStarted(url: String?, favIcon: Bitmap?) {
        if(isDetached || view == null) {
            Logger.debugTagged(logTag, "isDetached")
            return
        }
        Logger.debugTagged(logTag, "Page Started $url")

        val urlField = view!!.findViewById<EditText>(R.id.urlField) ?: return
        run {
            val editableUrl = Editable.Factory.getInstance().newEditable(url ?: "")
            urlField.setText(editableUrl)
        }
    }

    // Child window data
    //------------------------------------------------------------------------------------------------------------------------------------------------------------

    open fun addChildWindowData(windowId: Int, fragment: WebViewFragment?) {
        // Synchronized so that concurrent adds cannot corrupt the list.
        Logger.error("SSRADD add Data")
        synchronized(this) {
            childWindows.add(ChildWindowData(windowId, fragment))
        }
    }

    // Toolbar click handling
    //------------------------------------------------------------------------------------------------------------------------------------------------------------

    private inner class ToolbarClickListener(private val kind: Int, private val target: Any) : View.OnClickListener {

        /**
         * Maps each kind from initialize to an action: 0 to 3 are corner taps, 4 hides the
         * toolbar, 5 closes the window, 6 and 7 go back, 8 goes forward, 9 reloads, 10 opens the
         * typed URL, 11 changes the start page, 12 is the test hook; any other kind throws.
         */
        override fun onClick(v: View) {
            when (kind) {
                0 -> (target as WebViewFragment).onOpenToolbarButtonClick(v)
                1 -> (target as WebViewFragment).onOpenToolbarButtonClick(v)
                2 -> (target as WebViewFragment).onOpenToolbarButtonClick(v)
                3 -> (target as WebViewFragment).onOpenToolbarButtonClick(v)
                4 -> {
                    val fragment = target as WebViewFragment
                    run {
                        val drawer = fragment.requireView().findViewById<HorizontalScrollView>(R.id.toolbarView)
                        drawer.visibility = View.GONE
                    }
                }
                5 -> closeWindow(false)
                6 -> goBackInWebView()
                7 -> goBackInWebView()
                // Goes forward only when the WebView exists and has forward history.
                8 -> {
                    val fragment = target as WebViewFragment
                    if (fragment.webView != null && fragment.webView!!.canGoForward()) {
                        fragment.webView!!.goForward()
                    }
                }
                // Clears the cache first, so the reload fetches everything again.
                9 -> {
                    val fragment = target as WebViewFragment
                    clearWebCache()
                    fragment.webView!!.reload()
                }
                // Loads whatever is in the URL field as typed, after clearing the cache.
                10 -> {
                    val fragment = target as WebViewFragment
                    clearWebCache()
                    run {
                        val urlField = requireView().findViewById<EditText>(R.id.urlField)
                        val url = urlField.text.toString()
                        fragment.loadUrl(url)
                    }
                }
                // Does nothing unless a subclass overrides onChangeStartPage.
                11 -> onChangeStartPage()
                12 -> {
                    val fragment = target as WebViewFragment
                    fragment.onTestClick()
                }
                else -> throw NullPointerException()
            }
        }

    }

}
