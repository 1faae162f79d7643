/*
 * Helpers that move views within their parent's drawing order or detach them from it.
 */
package app.util

import android.annotation.TargetApi
import android.os.Build
import android.view.View
import android.view.ViewGroup

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
object ViewUtil {
    private val TAG = ViewUtil::class.java.simpleName

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    fun bringToFront(view: View) {
        view.bringToFront()
    }

    /**
     * Does nothing when the view is null, detached, or its parent is not a ViewGroup.
     */
    fun removeFromParent(child: View?) {
        if (child == null) {
            return
        }
        if (child.parent == null) {
            return
        }
        if (child.parent !is ViewGroup) {
            return
        }
        val parent = child.parent as ViewGroup
        parent.removeView(child)
    }

    fun bringSiblingsToFront(child: View) {
        val parent = child.parent
        if (parent != null) {
            // Siblings are gathered first because bringToFront moves a view to the end of the
            // parent's children, which would shift indices mid-loop. Afterwards the child is
            // behind every sibling, and the siblings keep their order.
            val siblings = ArrayList<View>()
            if (parent is ViewGroup) {
                val count = parent.childCount
                for (i in 0..count - 1) {
                    val sibling = parent.getChildAt(i)
                    if (sibling != child) {
                        siblings.add(sibling)
                    }
                }
                for (sibling in siblings) {
                    bringToFront(sibling)
                }
            }
        }
    }
}
