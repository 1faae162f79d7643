/*
 * Enables or disables a view. An enabled view is brought to the front, while a disabled one has
 * its siblings brought in front of it, and then it is redrawn.
 */
package app.player;

import android.view.View;

import app.util.ViewUtil;

public final class ViewEnableTask implements Runnable {

    public final View view;
    public final boolean enabled;

    public ViewEnableTask(View view, boolean enabled) {
        this.view = view;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        view.setEnabled(enabled);
        if(enabled) {
            ViewUtil.INSTANCE.bringToFront(view);
        } else {
            ViewUtil.INSTANCE.bringSiblingsToFront(view);
        }
        view.invalidate();
    }
}
