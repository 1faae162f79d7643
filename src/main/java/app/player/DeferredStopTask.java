package app.player;

/**
 * Calls updateProgress(true) on whichever thread runs it. Mask 1 overrides the false argument.
 */
public final class DeferredStopTask implements Runnable {

    public final PlayerWrapperExoPlayer wrapper;

    @Override
    public final void run() {
        PlayerWrapper.updateProgressWithDefault(this.wrapper, false, 1, null);
    }

    public DeferredStopTask(PlayerWrapperExoPlayer wrapper) {
        super();
        this.wrapper = wrapper;
    }
}
