/*
 * Shows the intro drawable in this fragment's ImageView through Glide and then hands control back
 * to MainActivity. ImageLoadListener reacts to the load result. A failed load schedules
 * finishIntro through the fragment's PausableScheduler. A GIF is played once, and a SplashStarter
 * is posted after 100 ms. The scheduler is created lazily on first use, resumed in onResume,
 * paused in onPause and cleared in onDestroy. finishIntro then shows an UpdateFragment on older
 * devices with an outdated system WebView; otherwise it removes the splash and may open the
 * country screen.
 */
package app.webview

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.brabezo.april30.android.MainActivity
import com.brabezo.april30.android.R
import scheduling.PausableScheduler
import scheduling.ScheduledTask

class SplashFragment : BaseFragment() { // 다른 객체 추가 없이 이미지만 출력하는 splahsFragment
    override fun shouldKeepAlive(): Boolean = false
    override fun clearViewCache() {}
    /**
     * Created on the first getQueue call and shared by the listener and the lifecycle callbacks.
     */
    private var queue: PausableScheduler? = null

    class ImageLoadListener(
        val owner: SplashFragment
    ) : RequestListener<Drawable> {

        /**
         * Reaches the fragment through the listener's owner, so running it calls finishIntro on
         * the fragment that started the load.
         */
        class FinishIntroTask(
            private val listener: ImageLoadListener
        ) : Runnable {
            override fun run() {
                listener.owner.finishIntro()
            }
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            // getQueue creates the scheduler if it does not exist yet, so a failure that arrives
            // before onResume still has a queue to use.
            val queue = owner.getQueue() // 직접 큐에 넣음
            val task = FinishIntroTask(this)
            // The task is wrapped together with the pending list it is added to below.
            val chain = ScheduledTask(queue.pending, task)

            // 일시정지가 아니라면 바로 실행될 수 있도록 큐에 넣고 시작
            if (!queue.paused) {
                queue.pending.add(chain)
                queue.handler.post(chain)
            } else queue.deferred.add(chain)

            // Returning false lets Glide go on with its normal failure handling for the target.
            return false
        }

        override fun onResourceReady(
            resource: Drawable, model: Any,
            target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean
        ): Boolean {
            Log.e("SPLASH", "onStart() - 33")
            if (resource is GifDrawable) {
                Log.e("SPLASH", "onStart() - 44")
                // Limits the animation to a single pass instead of looping.
                resource.setLoopCount(1)
                resource.start()
                Log.e("SPLASH", "onStart() - 55")

                val thread = SplashThread(this, resource)
                val starter = SplashStarter(thread)
                // Only a GIF schedules anything here; for any other drawable this listener posts
                // nothing.
                owner.getQueue().postDelayed(starter, 100)
            }
            return false
        }

    }

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (viewGroup == null) return null
        if (isDetached) return null
        if (context == null) return null

        val view: View = inflater.inflate(R.layout.fragment_splash, viewGroup, false)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return view
    }

    override fun onStart() {
        Log.e("SPLASH", "onStart() - 11")
        super.onStart()
        Log.e("SPLASH", "onStart() - 22")

        val resourceId: Int = R.drawable.intro
        Glide.with(this)
            .load(resourceId)
            .listener(ImageLoadListener(this))
            .into(view!!.findViewById<ImageView>(R.id.imageView))
    }

    /**
     * This only acts when the context is a MainActivity.
     */
    fun finishIntro() {
        Log.e("SPLASH", "finishIntro() - 11")
        if (context != null && context is MainActivity) {
            Log.e("SPLASH", "finishIntro() - 22")
            val activity = context as MainActivity
            Log.e("SPLASH", "removeSplash() - 11")
            // Android 7.0 미만에서 시스템 WebView 버전이 낮으면 업데이트 화면을 표시
            val isNeedUpdate = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                val packageManager = activity.packageManager
                try {
                    val packageInfo = packageManager.getPackageInfo("com.google.android.webview", 0)
                    Log.d("MainActivity", "webview version name: ${packageInfo.versionName}")
                    Log.d("MainActivity", "webview version code: ${packageInfo.versionCode}")
                    // True when the installed WebView's version code is below this fixed
                    // threshold.
                    packageInfo.versionCode < 353801760
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.e("MainActivity", "Android System WebView is not found")
                    // A missing WebView package is treated as needing no update.
                    false
                }
            } else false
            if (isNeedUpdate) {
                Log.e("SPLASH", "removeSplash() - 22")
                // updateFragment is set before the replace so the activity already points at the
                // update screen.
                val updateFragment = UpdateFragment().also { activity.updateFragment = it }
                activity.replaceFragment(R.id.fragment_container, updateFragment, false)
            } else {
                Log.e("SPLASH", "removeSplash() cnt - ${activity.backStackCount}")
                val currentFragment = activity.currentFragment
                if (currentFragment != null) Log.e("SPLASH", "removeSplash() - ${currentFragment::class.simpleName}")

                // 스플래쉬 이미지 삭제 //
                Log.e("SPLASH", "removeSplash() - 33")
                // If the activity holds no splash reference, the removal is skipped and only the
                // country check below runs.
                activity.splashFragment?.let {
                    Log.e("SPLASH", "removeSplash() - 44")
                    activity.removeFragment(it)
                    Log.e("SPLASH", "removeSplash() - 55")
                    activity.splashFragment = null
                    Log.e("SPLASH", "removeSplash() - 66")
                }
                Log.w("SPLASH", "removeSplash() cnt - ${activity.backStackCount}")
                val sharedPrefs = activity.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                // Defaults to true when the key was never written, so the country screen is shown
                // unless the flag was stored as false.
                val isShowCountry = sharedPrefs.getBoolean("sel_country", true)
                Log.w("SPLASH", "removeSplash() isShowCountry - ${isShowCountry}")
                if (isShowCountry) activity.showCountryFragment()
            }
        }
    }

    fun getQueue(): PausableScheduler {
        if (queue == null) queue = PausableScheduler()
        // The non-null assertion holds because the line above assigns the field whenever it is
        // null.
        return queue!!
    }

    override fun onResume() {
        super.onResume()
        // Resuming lets work queued while the fragment was paused proceed.
        getQueue().resume()
    }
    override fun onPause() {
        super.onPause()
        // While paused, the failure path places new tasks in the deferred list instead of posting
        // them.
        getQueue().pause()
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
    override fun onDestroy() {
        super.onDestroy()
        // The field keeps the same scheduler instance, so a later getQueue call returns the
        // cleared one rather than a new one.
        getQueue().clearAll()
    }
}
