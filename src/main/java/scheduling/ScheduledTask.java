/*
 * Runnable wrapper that records its delay and the time it was created. It removes itself from the
 * list it was given and then runs the wrapped task.
 */
package scheduling;

import java.util.Date;
import java.util.List;

public class ScheduledTask implements Runnable {
    public List<ScheduledTask> queue;
    public Runnable task;
    public int delay = -1;
    public long scheduledAt;

    public ScheduledTask(List<ScheduledTask> queue, Runnable task) {
        this.queue = queue;
        this.task = task;
        scheduledAt = new Date().getTime();
    }

    @Override
    public void run() {
        queue.remove(this);
        task.run();
    }
}
