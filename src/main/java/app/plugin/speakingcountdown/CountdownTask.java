/*
 * Timer tick that subtracts the time since the owner's startTime from remainingDuration, refreshes
 * the display and moves startTime to now. For example, 5000 ms left with 1000 ms elapsed leaves
 * 4000. At zero or below it clamps to 0, calls the complete callback, cancels this task and the
 * owner's timer, and disables the container. Each access to remainingDuration locks the owner.
 */
package app.plugin.speakingcountdown;

import kotlin.collections.MapsKt;

import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public final class CountdownTask extends TimerTask
{
    public CountdownTask(SpeakingCountDownPlugin plugin)
    {
        this.owner = plugin;
    }


    public final SpeakingCountDownPlugin owner;

    @Override
    public void run()
    {
        long now = System.nanoTime();
        // startTime holds a System.nanoTime value, so the difference is converted to milliseconds.
        long timeElapsed = TimeUnit.NANOSECONDS.toMillis(now - this.owner.startTime);
        long remaining;
        synchronized (this.owner)
        {
            remaining = this.owner.remainingDuration;
        }
        synchronized (this.owner)
        {
            this.owner.remainingDuration = remaining - timeElapsed;
        }
        long current;
        synchronized (this.owner)
        {
            current = this.owner.remainingDuration;
        }
        if (current <= 0L)
        {
            synchronized (this.owner)
            {
                this.owner.remainingDuration = 0L;
            }
            String callbackId = this.owner.completeCallbackId;
            if (callbackId != null)
            {
                this.owner.manager.callJavascript(callbackId, MapsKt.emptyMap(), true, false);
            }

            cancel();
            this.owner.cancelTimer();
            this.owner.setViewEnabled(this.owner.container, false);
        }

        // Runs on the final tick as well, so the display shows 0.
        this.owner.updateCountDown(false);
        this.owner.startTime = now;
    }

}
