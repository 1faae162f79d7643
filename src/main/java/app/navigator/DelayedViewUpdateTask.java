/*
 * Bridges a java.util.Timer to the UI. When the timer fires on its own background thread, run()
 * hands the callback and the stored view to the activity's UI thread, where view changes have to
 * happen.
 */
package app.navigator;

import android.view.View;

import com.brabezo.april30.android.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.TimerTask;

public final class DelayedViewUpdateTask extends TimerTask {

    public final MainActivity activity;

    public final Function1<View, Unit> callback;

    public final View view;

    public DelayedViewUpdateTask(MainActivity activity, Function1<View, Unit> callback, View view) {
        super();
        this.activity = activity;
        this.callback = callback;
        this.view = view;
    }

    @Override
    public void run() {
        // The callback is not invoked inside run(); it runs later, from the UI thread's message
        // queue.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                DelayedViewUpdateTask.this.callback.invoke(DelayedViewUpdateTask.this.view);
            }
        });
    }
}
