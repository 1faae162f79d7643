/*
 * Finishes the activity it was built with when run; constructing the task does nothing.
 */
package app.plugin.action;

import android.app.Activity;

public final class ExitAppTask implements Runnable {
    public final Activity activity;

    public ExitAppTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.finish();
    }
}
