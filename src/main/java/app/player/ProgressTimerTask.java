package app.player;

import java.util.TimerTask;

/**
 * Runs on the Timer's thread. Each firing queues one updateProgress(true) on the web view's thread.
 */
public final class ProgressTimerTask extends TimerTask {

    public final PlayerWrapperExoPlayer wrapper;

    @Override
    public void run() {
        // Hand the stop over to the web view's thread.
        this.wrapper.manager.webView.post(new Runnable() {
            @Override
            public final void run() {
                // Mask 1 selects the default, so this is updateProgress(true) despite the false.
                PlayerWrapper.updateProgressWithDefault(ProgressTimerTask.this.wrapper, false, 1, null);
            }
        });
    }

    public ProgressTimerTask(PlayerWrapperExoPlayer wrapper) {
        super();
        this.wrapper = wrapper;
    }
}
