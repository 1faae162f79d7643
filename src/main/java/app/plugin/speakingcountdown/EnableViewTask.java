/*
 * Enables or disables a view when run. An enabled view is brought to the front; for a disabled one
 * its siblings are brought in front of it. The view is then redrawn.
 */
package app.plugin.speakingcountdown;

import android.view.View;

import app.util.ViewUtil;

public final class EnableViewTask implements Runnable
{
    public EnableViewTask(View view, boolean enabled)
    {
        this.view = view;
        this.enabled = enabled;
    }

    public final View view;

    public final boolean enabled;

    @Override
    public final void run()
    {
        this.view.setEnabled(this.enabled);
        if (this.enabled)
        {
            ViewUtil.INSTANCE.bringToFront(this.view);
        }
        else
        {
            ViewUtil.INSTANCE.bringSiblingsToFront(this.view);
        }

        this.view.invalidate();
    }
}
