/*
 * Hosts the app's fragment navigation as a NavigatorActivity and sets up its window when created:
 * orientation and fullscreen are chosen from the runtime class name, the intent extras and the
 * screen's size and density, and a splash fragment is shown when required. The root fragment is a
 * PluginWebViewFragment built from the launch intent, with its cookies flagged for clearing when a
 * marker file is found in storage. Runtime permission requests and activity results are routed to
 * registered handlers and listeners. System bars are hidden one second after creation, resume and
 * focus changes, and back presses go through a splash guard and an optional press-twice-to-exit
 * rule.
 */
package com.brabezo.april30.android

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.navigator.DelayedViewUpdateTask
import app.navigator.GlobalLayoutListener
import app.navigator.KeyboardVisibilityListener
import app.navigator.NavigatorActivity
import app.permission.PermissionCallback
import app.permission.PermissionResult
import app.util.AppUtils
import app.util.HttpClientHolder
import app.webview.CountryFragment
import app.webview.SplashFragment
import app.webview.UpdateFragment
import app.webview.PluginWebViewFragment
import okhttp3.OkHttpClient
import java.io.File
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * Behaviour in onCreate depends on whether the runtime class name ends in MainActivity or
 * SubActivity. Any other subclass name keeps the default orientation and window flags.
 */
open class MainActivity : NavigatorActivity(), PermissionCallback, View.OnSystemUiVisibilityChangeListener {

    /**
     * handleBackPress swallows back while splashFragment is set and updateFragment is null, and
     * onCreate only creates a splash when splashFragment is still null.
     */
    var splashFragment: SplashFragment? = null
    var updateFragment: UpdateFragment? = null
    var countryFragment: CountryFragment? = null

    /**
     * Each call builds a new CountryFragment, replaces what the container holds with it and keeps
     * the new instance in countryFragment.
     */
    fun showCountryFragment() {
        Log.e("COUNTRY", "showCountry()")
        countryFragment = CountryFragment()
        replaceFragment(containerId, countryFragment!!, false, 0)
    }

    /**
     * Listeners receive the current goBackHidden value each time refreshBackButton runs.
     */
    interface VisibilityListener {
        fun onVisibilityChanged(visible: Boolean)
    }

    /**
     * Backs isInstantDeviceEnabled. Because it starts true, initialFragment probes storage for the
     * marker file unless a subclass overrides that property.
     */
    private var instantDeviceCheck = true
    /**
     * Set whenever onCreate chooses portrait. hideSystemUi then returns early, so the status and
     * navigation bars stay visible.
     */
    private var forcedPortrait = false

    /**
     * Read from the "isPortrait" extra, and only consulted when the class name ends in
     * SubActivity.
     */
    private var isPortrait = false

    /**
     * Holds the time of the back press that last showed the exit toast. It stays null until the
     * first unhandled back press.
     */
    private var lastBackPressTime: Date? = null
    /**
     * Read by refreshBackButton. JvmField exposes it as a plain field to Java callers.
     */
    @JvmField var goBackHidden = false

    companion object {

        /**
         * Passes goBackHidden to the top fragment when it is a PluginWebViewFragment, and to every
         * registered visibility listener.
         */
        @JvmStatic
        fun refreshBackButton(activity: MainActivity) {
            val f = activity.currentFragment
            if (f is PluginWebViewFragment) {
                f.refreshBackButton(activity.goBackHidden)
            }
            for (l in activity.visibilityListeners) {
                l.onVisibilityChanged(activity.goBackHidden)
            }
        }

        /**
         * The immersive sticky flag lets a swipe bring the bars back for a moment before they hide
         * again. The method is posted one second after onPostCreate, onResume and every focus
         * change.
         */
        @JvmStatic
        fun hideSystemUi(activity: MainActivity) {
            if (activity.forcedPortrait) {
                return
            }
            val w = activity.window
            val decorView = w.decorView
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }


    /**
     * Kept as fields so that a later onCreate and onDestroy can cancel the running layout
     * re-check.
     */
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null

    /**
     * Taken from the "keepScreenOn" extra in onCreate and applied to the window in every onResume.
     */
    private var keepScreenOn = false

    /**
     * Assigned inside the initialFragment getter, so it stays null until that getter has run with
     * a non-null intent.
     */
    var launchIntent: Intent? = null

    /**
     * Only requests that need the system dialog use up a code. For example, two such requests get
     * codes 1 and 2, while a request that is already fully granted takes none.
     */
    private var nextRequestCode: Int = 1

    /**
     * Handlers waiting for onRequestPermissionsResult, matched there by requestCode and removed
     * once answered.
     */
    private var pendingPermissionRequests = ArrayList<PermissionResult>()

    /**
     * Every asked permission goes into requested, and already-granted ones go straight into
     * granted. For example, asking for camera and microphone with camera already granted puts
     * camera in granted and sends only microphone to the system.
     */
    override fun onResult(permissions: Array<String>, resultHandler: PermissionResult) {
        resultHandler.requested.addAll(listOf(*permissions))

        val pendingPermissions = ArrayList<String>()
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(permission)
            } else {
                resultHandler.granted.add(permission)
            }
        }

        // Nothing is left to ask, so the handler finishes at once and no system request is made.
        if (pendingPermissions.size < 1) {
            resultHandler.onFinished()
            return
        }
        // The code is stored on the handler before it is queued, because
        // onRequestPermissionsResult finds the handler by this value.
        resultHandler.requestCode = nextRequestCode
        nextRequestCode++
        pendingPermissionRequests.add(resultHandler)
        ActivityCompat.requestPermissions(this, pendingPermissions.toTypedArray(), resultHandler.requestCode!!)
    }

    /**
     * Reads the extras before choosing orientation, because the SubActivity path depends on
     * isPortrait.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent != null) {
            keepScreenOn = intent.getBooleanExtra("keepScreenOn", false)
            useTwiceBackToFinish = intent.getBooleanExtra("useTwiceBackToFinish", true)
            isPortrait = intent.getBooleanExtra("isPortrait", false)
        }

        // Uses the runtime class, so subclasses are matched by their own names. The false argument
        // makes endsWith case-sensitive.
        val className = AppUtils.getKotlinClass(javaClass).simpleName!!
        Log.d("MainActivity", "SSRADD OnCreate : ${AppUtils.getKotlinClass(javaClass).simpleName}")

        Log.i("AABBCC", "11111")

        if (className.endsWith("MainActivity", false)) {
            Log.i("AABBCC", "2222")

            // MainMobile Activity : Tablet 체크부터 함.
            var isTablet = true
            // These models skip the size and density test, and isTablet stays true for them.
            if (Build.MODEL != "SM-T733" &&
                    Build.MODEL != "SM-T735" &&
                    Build.MODEL != "SM-T730" &&
                    Build.MODEL != "SM-T736" &&
                    Build.MODEL != "SM-T870" &&
                    Build.MODEL != "SM-T875" &&
                    Build.MODEL != "SM-T878" &&
                    Build.MODEL != "SM-T970" &&
                    Build.MODEL != "SM-T975" &&
                    Build.MODEL != "SM-T976" ) {

                Log.i("AABBCC", "3333")

                // Both flags compare the size bits of screenLayout. Only large or xlarge screens
                // go on to the density test, and any smaller size counts as a phone.
                val xlarge = (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
                val large = (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE


                Log.e("CHECK TABLET", "screenLayout : " + (resources.configuration.screenLayout))
                Log.e("CHECK TABLET", "xlarge : " + xlarge)
                Log.e("CHECK TABLET", "large : " + large)

                if (xlarge || large) {
                    val metrics = DisplayMetrics()
                    windowManager.defaultDisplay.getMetrics(metrics)

                    Log.e("CHECK TABLET", "densityDpi : " + metrics.densityDpi)

                    // The density must equal one of the listed values exactly. A large screen with
                    // any other densityDpi takes the portrait phone path.
                    isTablet = metrics.densityDpi in listOf<Int>(160, 240, 213, 280, 320, 340, 360, 400, 420, 440, 480, 640)
                } else {
                    isTablet = false
                }
            }

            if (isTablet) {
                Log.i("MainActivity", "SSRADD Main, Tablet -> Landscape")

                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                setFullscreen(true)
            } else {
                Log.i("MainActivity", "SSRADD Main, Mobile -> Portrait")

                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                forcedPortrait = true

                setFullscreen(false)
            }
        } else if (className.endsWith("SubActivity", false)) {
            if (!isPortrait) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                setFullscreen(true)
            } else {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                forcedPortrait = true

                setFullscreen(false)
            }
        }

        // Uses the platform's default certificate and hostname validation
        val client = OkHttpClient.Builder()
        // Each onCreate replaces the shared client with a new default-built one.
        HttpClientHolder.client = client.build()

        // Registers this activity, but onSystemUiVisibilityChange is empty, so visibility changes
        // cause no action here.
        window.decorView.setOnSystemUiVisibilityChangeListener(this)

        val visibilityListener: KeyboardVisibilityListener
        visibilityListener = KeyboardVisibilityListener(this)

        // R.id.main_layout must already be in the content view. If the id is missing, rootView is
        // null and the next call throws.
        val rootView = findViewById<View>(R.id.main_layout)
        val vto: ViewTreeObserver = rootView.getViewTreeObserver()
        vto.addOnGlobalLayoutListener(GlobalLayoutListener(visibilityListener, rootView))

        // Re-check the layout every second, replacing any earlier timer
        timerTask?.cancel()
        timer?.cancel()
        // This local timer shadows the field and is stored into it after scheduling, so the cancel
        // calls above act on the previous instance.
        val task = DelayedViewUpdateTask(this, visibilityListener, rootView)
        val timer = Timer()
        timer.schedule(task, 0, 1000)

        this.timer = timer
        this.timerTask = task


        // Each onCreate starts with no visibility listeners, so listeners must register again
        // after creation.
        visibilityListeners.clear()

        Log.e("SPLASH", "isSplashRequired : ${isSplashRequired()}")
        Log.e("SPLASH", "splashFragment : " + if (splashFragment == null) "null" else "exist")

        // The flag is cleared before the splash is created, and a non-null splashFragment also
        // blocks a second one. Subclasses can override isSplashRequired to skip the splash
        // entirely.
        if (isSplashRequired() && splashFragment == null) {
            setSplashRequired(false)
            Log.e("SPLASH", "showSplash()")
            splashFragment = SplashFragment()
            replaceFragment(containerId, splashFragment!!, false, 0)
        }
    }

    /**
     * The no-argument Handler binds to the looper of the creating thread, which is where the
     * delayed hideSystemUi calls run.
     */
    private var handler: Handler = Handler()
    /**
     * Every focus change queues another delayed hide. Earlier posts are not cancelled, so several
     * can be pending at once.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        handler.postDelayed(
            {
                Log.i("KEY11", "hide onWindowFocusChanged")

                hideSystemUi(this)
            }, 1000L
        )
    }

    override fun onSystemUiVisibilityChange(visibility: Int) {
    }


    /**
     * grantResults is read at the same index as permissions. A requestCode with no matching
     * handler is ignored.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        for (r in pendingPermissionRequests) {
            if (r.requestCode!! != requestCode) {
                continue
            }
            // The loop breaks right after this removal, so the list is not iterated again after it
            // changes, which would otherwise throw ConcurrentModificationException.
            pendingPermissionRequests.remove(r)
            for (i in permissions.indices) {
                val p = permissions[i]
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    r.granted.add(p)
                } else {
                    r.denied.add(p)
                }
            }
            r.onFinished()
            break
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        handler.postDelayed(
            {
                Log.i("KEY11", "hide onPostCreate")
                hideSystemUi(this)
            }, 1000L
        )
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the window flag follows keepScreenOn even after the window has
        // been recreated.
        applyKeepScreenOn()

        handler.postDelayed(
            {
                Log.i("KEY11", "hide onResume")
                hideSystemUi(this)
            }, 1000L
        )
    }

    /**
     * One flag is added or cleared each call, so calling it again after keepScreenOn changes
     * switches the window to the new setting.
     */
    fun applyKeepScreenOn() {
        if (keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Only logs the new orientation; layout and fullscreen state are left untouched here.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientation = newConfig.orientation
        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> Log.d("OrientationMyApp", "Current Orientation : Portrait")
            Configuration.ORIENTATION_LANDSCAPE -> Log.d("OrientationMyApp", "Current Orientation : Landscape")
        }
    }


    /**
     * Filled through addVisibilityListener, emptied in onCreate and onDestroy, and called from
     * refreshBackButton.
     */
    var visibilityListeners = ArrayList<VisibilityListener>()

    fun addVisibilityListener(listener: VisibilityListener) {
        visibilityListeners.add(listener)
    }

    fun removeVisibilityListener(listener: VisibilityListener) {
        visibilityListeners.remove(listener)
    }

    /**
     * The container that receives the splash, country and navigator fragments.
     */
    override val containerId: Int
        get() = R.id.fragment_container

    /**
     * Builds the root PluginWebViewFragment from the launch intent. The "url" extra becomes its start
     * page, and the same intent is set as the RESULT_OK result.
     */
    override val initialFragment: Fragment?
        get() {
            // root fragment
            val f = PluginWebViewFragment()
            f.isRootFragment = true
            val i: Intent? = getIntent()

            if (i != null) {
                launchIntent = i
                if (i.hasExtra("url")) {
                    f.initialUrl = i.getStringExtra("url")
                }
                // Looks for cslp/april30.property under external storage first, then under three
                // fixed roots, stopping at the first hit. Exceptions are printed and skipped, so a
                // failed lookup leaves isInstant false.
                if (isInstantDeviceEnabled) {
                    var isInstant = false
                    try {
                        val ex = Environment.getExternalStorageDirectory()
                        val cslp = File(ex, "cslp")
                        val installSetting = File(cslp, "april30.property")
                        Log.d(
                            "MainActivity",
                            "Is instant device with path ? : " + installSetting.absolutePath + ", exists ? " + installSetting.exists()
                        )
                        if (installSetting.exists()) {
                            isInstant = true
                        }
                    } catch (ignore: Exception) {
                        ignore.printStackTrace()
                    }
                    try {
                        val paths: List<String> = AppUtils.arrayListOf(
                            arrayOf(
                                "/storage/sdcard",
                                "/storage",
                                "/"
                            )
                        )
                        for (path in paths) {
                            val ex = File(path)
                            val cslp = File(ex, "cslp")
                            val installSetting = File(cslp, "april30.property")
                            Log.d(
                                "MainActivity",
                                "Is instant device with path ? : " + installSetting.absolutePath + ", exists ? " + installSetting.exists()
                            )
                            if (installSetting.exists()) {
                                isInstant = true
                                break
                            }
                        }
                    } catch (ignore: Exception) {
                        ignore.printStackTrace()
                    }
                    if (isInstant) {
                        f.clearCookiesPending = true
                    }
                }
                // Only set when an intent exists. With no intent, the activity result is left
                // unchanged.
                setResult(Activity.RESULT_OK, i)
            }
            return f
        }

    /**
     * Super handles the back press first. Only when it returns false does the exit rule apply, and
     * this method then always reports the press as handled.
     */
    override fun handleBackPress(): Boolean {
        if (splashFragment != null && updateFragment == null) {
            return true
        }
        var handled = super.handleBackPress()
        if (!handled) {
            if (useTwiceBackToFinish) {
                var showExitToast = false
                val now = Date()
                if (lastBackPressTime == null) {
                    // first.
                    lastBackPressTime = now
                    showExitToast = true
                } else {
                    // For example, a first press at 0 ms shows the toast. A second press at 600 ms
                    // gives diff 600, which is under 1000, so the activity finishes. A press at
                    // 1500 ms instead shows the toast again and resets the timestamp.
                    val diff = now.time - lastBackPressTime!!.time
                    if (diff < 1000) { // 2 times back pressed within 1 sec. (just exit)
                        showExitToast = false
                    } else { // 2 times back pressed but passed 1 sec. (show toast)
                        lastBackPressTime = now
                        showExitToast = true
                    }
                }
                if (showExitToast) {
                    Toast.makeText(
                        this,
                        getString(R.string.exitConfirm),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    finish()
                }
            } else {
                finish()
            }
            handled = true
        }
        return handled
    }

    /**
     * Overwritten in onCreate from the "useTwiceBackToFinish" extra, which defaults to true when
     * absent.
     */
    private var useTwiceBackToFinish = true


    override fun initViews() {
        // The layout must contain main_layout and fragment_container, which onCreate and
        // containerId look up.
        setContentView(R.layout.activity_main)
    }

    /**
     * Open, so subclasses can turn the storage probe in initialFragment on or off.
     */
    open val isInstantDeviceEnabled: Boolean
        get() = instantDeviceCheck

    private var splashRequired = true
    /**
     * Open together with isSplashRequired, so a subclass can keep its own splash state.
     */
    open fun setSplashRequired(splashRequired: Boolean) {
        this.splashRequired = splashRequired
    }

    open fun isSplashRequired(): Boolean {
        return splashRequired
    }

    /**
     * The two window flags are switched as a pair, so the opposite flag never stays set.
     * requestLayout on the decor view's first child makes the new flags apply to the content.
     */
    fun setFullscreen(fullscreen: Boolean) {
        val win = window
        // 뷰트리 안에 첫 번째 자식 뷰 가져오기
        val decorView = win.decorView as ViewGroup
        val contentView = decorView.getChildAt(0)
        if (fullscreen) {
            win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN) // 전체화면
            win.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) // 일반화면 해제
        } else {
            win.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) // 일반화면
            win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN) // 전체화면 해제
        }
        contentView.requestLayout()
    }

    /**
     * Filled by callers. Each listener gets every result delivered to onActivityResult.
     */
    var activityResultListeners = ArrayList<ActivityResultListener>()

    interface ActivityResultListener {
        fun onActivityResult2(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("MainActivity", "OnActivityResult")
        // Iterates over a copy, so listeners can add or remove themselves during the callback
        // without breaking the loop.
        val listeners = ArrayList(activityResultListeners)
        for (l in listeners) {
            l.onActivityResult2(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the listeners and stops the layout re-check, so neither outlives this activity
        // instance.
        visibilityListeners.clear()
        // The layout re-check belongs to this activity and stops with it
        timerTask?.cancel()
        timer?.cancel()
    }
}
