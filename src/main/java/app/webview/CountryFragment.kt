/*
 * Shows a country picker whose choice sets the start address of the host's web view. onStart fills
 * a spinner with RegionConfig.countryNames, and the next button takes the URL at the same position
 * in RegionConfig.allowedUrls, so the two lists are read as parallel. A click clears the
 * sel_country preference and removes the host's country fragment. When the top fragment is a
 * PluginWebViewFragment, it also stores the URL as homeUrl and loads it there. A PausableScheduler
 * follows the fragment's pause, resume and destroy.
 */
package app.webview

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import config.RegionConfig
import config.Logger
import scheduling.PausableScheduler
import com.brabezo.april30.android.MainActivity
import com.brabezo.april30.android.R

class CountryFragment : BaseFragment() {

    /**
     * Backing field for tracker, which stays null until the getter first runs.
     */
    private var cachedTracker: PausableScheduler? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // With no view returned, onStart returns early on its null view check.
        if (parent == null) return null
        if (isDetached) return null
        val ctx = context ?: return null

        val view = inflater.inflate(R.layout.fragment_country, parent, false)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        if (view == null) return
        if (isDetached) return
        val ctx = context ?: return

        // Runs on every start, so the adapter and the click listener are rebuilt each time the
        // fragment becomes visible.
        val regionList = RegionConfig.countryNames
        val adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, regionList)
        val spinner: Spinner = requireView().findViewById(R.id.spinner_country)
        spinner.adapter = adapter
        val btnNext: TextView = requireView().findViewById(R.id.btn_next)
        btnNext.setOnClickListener {
            Logger.info("COUNTRY : ${requireView().findViewById<Spinner>(R.id.spinner_country).selectedItemPosition}")
            // The host is read again at click time, and nothing happens unless it is a
            // MainActivity.
            val ctx = context
            if (ctx is MainActivity) {
                val selIndex = requireView().findViewById<Spinner>(R.id.spinner_country).selectedItemPosition
                // The bound check keeps a position past the end of allowedUrls from being used.
                // Example: with four country names and three URLs, choosing the fourth country
                // does nothing.
                if (selIndex < RegionConfig.allowedUrls.size) {
                    Log.e("SPLASH", "finishIntro() - 22")

                    val actHost = ctx as MainActivity
                    val finalUrl = RegionConfig.allowedUrls[requireView().findViewById<Spinner>(R.id.spinner_country).selectedItemPosition]
                    val prefEdit = actHost.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit()
                    // The sel_country flag is written with a synchronous commit before any
                    // fragment is removed.
                    prefEdit.putBoolean("sel_country", false)
                    prefEdit.commit()

                    Log.e("COUNTRY", "removeCountry() - 33")

                    // The fragment removed is the one the host holds in countryFragment, which
                    // need not be this instance. Clearing the field afterwards keeps a later click
                    // from removing it a second time.
                    val country = actHost.countryFragment
                    if (country != null) {
                        Log.e("COUNTRY", "removeCountry() - 44")
                        actHost.removeFragment(country)
                        Log.e("COUNTRY", "removeCountry() - 55")
                        actHost.countryFragment = null
                        Log.e("COUNTRY", "removeCountry() - 66")
                    }

                    Log.w("COUNTRY", "removeCountry() cnt - ${actHost.backStackCount}")
                    Log.e("COUNTRY", "removeCountry() - 77")

                    // removeFragment adds no back stack entry, so currentFragment reads the same
                    // top tag as before the removal.
                    val last = actHost.currentFragment
                    if (last is PluginWebViewFragment) {
                        Log.e("COUNTRY", "removeCountry() - 88")

                        val sp = actHost.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                        val homeEdit = sp.edit()
                        homeEdit.putString("homeUrl", finalUrl)
                        homeEdit.commit()

                        Log.v("WEBLOAD", "555")
                        // loadUrl runs only while the web fragment has a context and a view;
                        // otherwise only the homeUrl preference changes.
                        if (last.context != null && last.view != null) {
                            last.clearWebCache()
                            Log.v("WEBLOAD", "eee")
                            last.loadUrl(finalUrl)
                        }
                    }
                    Log.e("COUNTRY", "removeCountry() - 99")
                }
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The getter creates the scheduler on demand, so this call creates one if none exists yet.
        tracker.clearAll()
    }

    override fun onPause() {
        super.onPause()
        tracker.pause()
    }

    override fun onResume() {
        super.onResume()
        tracker.resume()
    }

    /* Created on first use */
    val tracker: PausableScheduler
        get() {
            // Lifecycle order puts onResume before onPause and onDestroy, so the scheduler is
            // usually created in onResume.
            if (cachedTracker == null) {
                cachedTracker = PausableScheduler()
            }
            return cachedTracker!!
        }

}
