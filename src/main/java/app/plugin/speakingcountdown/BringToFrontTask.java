/*
 * Raises the given FrameLayout above its siblings in its parent when run.
 */
package app.plugin.speakingcountdown;

import android.widget.FrameLayout;

public final class BringToFrontTask implements java.lang.Runnable
{
    public BringToFrontTask(FrameLayout frame)
    {
        this.frame = frame;
    }


    public final FrameLayout frame;

    @Override
    public final void run()
    {
        frame.bringToFront();
    }

}
