/*
 * Runs Runnables on an Android Handler after a delay, with pause and resume that keep each task's
 * remaining time. A task sits in one of two lists. Pending tasks are posted to the handler, and
 * deferred tasks wait while the scheduler is paused. pause() moves every pending task to deferred
 * with its delay cut to what is left, resume() posts them again, and clearAll() empties both
 * lists.
 */
package scheduling;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PausableScheduler {
    public boolean paused = false;
    public long pausedAt;
    public Handler handler = new Handler();
    public List<ScheduledTask> pending = new ArrayList<ScheduledTask>();
    public List<ScheduledTask> deferred = new ArrayList<ScheduledTask>();

    // Stops all pending tasks and keeps their remaining delay until resume()
    public void pause() {
        if(paused)
            return;

        paused = true;
        long now = new Date().getTime();
        ScheduledTask task;

        deferred.clear();

        int i=0, len=pending.size();
        while(i < len) {
            task = pending.get(i);

            // Example: a task with delay 1000 created at t=0 and paused at t=300 keeps 700. A task
            // already overdue is clamped to 0.
            int remaining = task.delay - (int)(now - task.scheduledAt);
            if(remaining < 0) remaining = 0;
            task.delay = remaining;

            handler.removeCallbacks(task);
            deferred.add(task);
            i++;
        }

        pending.clear();
        pausedAt = now;
    }

    public void postDelayed(Runnable run, int delay) {
        // The task gets the pending list so it can remove itself when it runs. Its scheduledAt is
        // taken now even when it goes to deferred.
        ScheduledTask task = new ScheduledTask(pending, run);
        task.delay = delay;

        if(!paused) {
            pending.add(task);
            handler.postDelayed(task, task.delay);
        } else {
            // While paused, the task keeps its full delay, which starts counting only on resume.
            deferred.add(task);
        }
    }

    public void resume() {
        if(!paused) return;
        paused = false;

        ScheduledTask task;
        // diff is how long the scheduler stayed paused, so pausedAt + diff below is the current
        // time.
        long diff = new Date().getTime() - pausedAt;

        int i=0, len=deferred.size();
        while(i < len) {
            task = deferred.get(i);
            // The delay kept by pause() is what is left, so it counts from this resume.
            task.scheduledAt = pausedAt + diff;

            // Tasks with no time left are posted to run as soon as the handler gets to them.
            if(task.delay <= 0) {
                pending.add(task);
                handler.post(task);
            } else {
                pending.add(task);
                handler.postDelayed(task, task.delay);
            }
            i++;
        }

        deferred.clear();
    }

    public void clearAll() {
        ScheduledTask task;
        Log.v("a", "Clear RunnableWrappers");
        // Only pending tasks have handler callbacks. Deferred tasks were either never posted or
        // were already removed by pause().
        int i=pending.size();
        while(i-- > 0) {
            task = pending.get(i);
            handler.removeCallbacks(task);
        }

        pending.clear();
        deferred.clear();
    }
}
