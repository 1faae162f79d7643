/*
 * When run, sends the held activity's task to the background, even if the activity is not the task
 * root.
 */
package app.plugin.action;

import android.app.Activity;

public final class MoveToBackTask implements Runnable {
    public final Activity activity;

    public MoveToBackTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.moveTaskToBack(true);
    }
}
