/*
 * Hosts a stack of fragments in one container, with subclasses choosing the container through
 * containerId and the first fragment through initialFragment. Each fragment is tagged with the
 * back stack count at the moment it is added, and currentFragment looks up the tag one below the
 * count, which finds the newest back stack entry. showFragment and replaceFragment also save the
 * new fragment's class name in preferences, and onCreate rebuilds that class on a fresh start when
 * no initial fragment is given. The back key pops the stack unless the top BaseFragment asks to
 * keep it.
 */
package app.navigator

import android.content.Context
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.util.AppUtil
import app.webview.BaseFragment
import com.brabezo.april30.android.R

open class NavigatorActivity : AppCompatActivity() {

    val backStackCount: Int
        get() = supportFragmentManager.backStackEntryCount

    /**
     * Example: three fragments shown with addToBackStack got tags "0", "1" and "2", so with a
     * count of 3 the lookup uses "2". With an empty back stack it returns null, even when a
     * fragment added without a back stack entry is showing.
     */
    val currentFragment: Fragment?
        get() {
            val topFragIndex = backStackCount - 1
            if (backStackCount > 0) return supportFragmentManager.findFragmentByTag(topFragIndex.toString())
            return null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppUtil.printDeviceInfo(this)

        initViews()

        /* Listen for back stack change */
        supportFragmentManager.addOnBackStackChangedListener {
            Log.d(TAG, "Back Stack Entry Changed : $backStackCount")
        }

        /* Check on restore state */
        if (savedInstanceState == null) {
            // Reached only on a fresh start, because after recreation the fragment manager
            // restores its fragments itself. A subclass's initial fragment takes precedence over
            // the remembered one.
            val root = initialFragment
            if (root == null) {
                val pref = getSharedPreferences("PREF", Context.MODE_PRIVATE)
                val fragName = pref.getString("__LAST_FRAG__", null)
                if (fragName != null) {
                    val containerId = containerId
                    var fragment: Any? = null
                    // Rebuilds the last shown fragment from its class name through a no-argument
                    // constructor. If the class is missing or can't be instantiated, the exception
                    // is only printed, fragment stays null and nothing is shown.
                    try {
                        val frgClass = Class.forName(fragName)
                        fragment = frgClass.newInstance()
                    } catch (e: InstantiationException) {
                        e.printStackTrace()
                    } catch (e: IllegalAccessException) {
                        e.printStackTrace()
                    } catch (e: ClassNotFoundException) {
                        e.printStackTrace()
                    }
                    (fragment as Fragment?)?.let { showFragment(containerId, it, true) }
                }
            } else {
                showFragment(containerId, root, true)
            }
        }
    }

    open fun initViews() {}

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key never reaches the superclass here, so a false result from handleBackPress
        // is simply reported as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "On Key Back : $backStackCount")
            return handleBackPress()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyUp(keyCode, event)
    }

    open fun handleBackPress(): Boolean {

        // Decides in two steps. First, a top fragment that is a BaseFragment whose shouldKeepAlive
        // returns true consumes the press. Otherwise the stack is popped only when it holds more
        // than one entry, so the last entry is never popped here. Example: a count of 3 pops to 2
        // and returns true, while a count of 1 returns false.
        val count = backStackCount
        Log.d(TAG, "Check back stack entry count : $count")
        if (count > 0) {
            val current = currentFragment

            Log.d(TAG, "current fragment : ${current.toString()}")
            if (current is BaseFragment) {
                Log.d(TAG, "Ask to Front fragment : ${current.javaClass.simpleName}")
                if (current.shouldKeepAlive()) {
                    Log.d(TAG, "Back button was handled by current fragment")
                    return true
                }
            }
        }

        if (count > 1) {
            if (backStackCount > 0) {
                supportFragmentManager.popBackStack()
            }
            return true
        }

        return false
    }

    /* Override for specifying initial fragment */
    open val initialFragment: Fragment?
        get() = null

    /**
     * Subclasses override this with the id of the view that holds the fragments, and onCreate
     * passes it to showFragment.
     */
    open val containerId: Int
        get() = 0

    /* Adds the fragment to the container and remembers it as the last shown fragment */
    fun replaceFragment(containerId: Int,
                        newFragment: Fragment,
                        addToBackStack: Boolean,
                        enter: Int = R.anim.slide_in_up,
                        exit: Int = R.anim.slide_in_down) {

        containerId.toString()
        // Unlike showFragment, add keeps the fragments already in the container and places the new
        // one above them. The tag is the count before this commit, which matches the lookup in
        // currentFragment once the entry is added. Without addToBackStack the count doesn't grow,
        // so the next fragment gets the same tag.
        val current = supportFragmentManager.beginTransaction()
        // The two zero pop animations mean popping plays no animation, while adding uses enter and
        // exit, which default to slide resources.
        current.setCustomAnimations(enter, exit, DISABLE_ANIM_ID, DISABLE_ANIM_ID)
        val nextTag = backStackCount.toString()
        current.add(containerId, newFragment, nextTag)
        if (addToBackStack) {
            current.addToBackStack(null)
        }

        // commit throws once state has been saved, so a finishing or destroyed activity uses
        // commitAllowingStateLoss and accepts that the change may not be kept.
        if (isFinishing || isDestroyed) {
            current.commitAllowingStateLoss()
        } else {
            current.commit()
        }

        // The class name is written with a synchronous commit so that onCreate can rebuild the
        // fragment on the next fresh start. Only the class is saved, not the fragment's arguments
        // or state.
        val prefEdit = getSharedPreferences("PREF", Context.MODE_PRIVATE).edit()
        val lastFragName = newFragment::class.java.name
        prefEdit.putString("__LAST_FRAG__", lastFragName)
        prefEdit.commit()

        // commit only schedules the transaction, so the count logged here can still be the one
        // from before it.
        Log.d(TAG, "Back stack entry count : $backStackCount")
    }

    /* Remove the given fragment */
    fun removeFragment(fragment: Fragment,
                       immediate: Boolean = false) {
        // Removes without a back stack entry, so backStackCount and the tags read by
        // currentFragment stay the same. The immediate flag only switches to
        // commitAllowingStateLoss; the transaction is still scheduled rather than run at once.
        val current = supportFragmentManager.beginTransaction()
        current.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_down)
        current.remove(fragment)
        if (isFinishing || isDestroyed) {
            current.commitAllowingStateLoss()
        } else if (immediate) {
            current.commitAllowingStateLoss()
        } else {
            current.commit()
        }

        Log.d(TAG, "Back stack entry count : $backStackCount")
    }

    /* Replaces the container content with the fragment and remembers it as the last shown fragment */
    fun showFragment(
        containerId: Int,
        newFragment: Fragment,
        addToBackStack: Boolean
    ) {
        containerId.toString()
        val current = supportFragmentManager.beginTransaction()
        current.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_down)

        val nextTag = backStackCount.toString()
        // replace removes every fragment now in the container before adding the new one. The tag
        // and preference handling are the same as in replaceFragment.
        current.replace(containerId, newFragment, nextTag)
        if (addToBackStack) {
            current.addToBackStack(null)
        }

        if (isFinishing || isDestroyed) {
            current.commitAllowingStateLoss()
        } else {
            current.commit()
        }

        val prefEdit = getSharedPreferences("PREF", Context.MODE_PRIVATE).edit()
        val lastFragName = newFragment::class.java.name
        prefEdit.putString("__LAST_FRAG__", lastFragName)
        prefEdit.commit()

        Log.d(TAG, "Back stack entry count : $backStackCount")
    }

    public override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
    }

    public override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
    }

    public override fun onResume() {
        super.onResume()
    }

    public override fun onStart() {
        super.onStart()
    }

    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }

    public override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
    }

    public override fun onSaveInstanceState(outState: Bundle?, outPersistentState: PersistableBundle?) {
        super.onSaveInstanceState(outState, outPersistentState)
    }

    public override fun onStop() {
        super.onStop()
    }

    companion object {
        private val TAG = NavigatorActivity::class.java.simpleName

        /**
         * Passed as an animation resource, 0 means no animation.
         */
        val DISABLE_ANIM_ID = 0
    }

}
